/*
 * Collects the password for paying with EG points and shows the order amount and the current point
 * balance. On confirm it checks the password. It then either reuses the order id saved in
 * preferences or first requests a new one, and sends that id with the MD5 of the password to
 * resume the EG point payment. The order id is saved when it is created and cleared in onDestroy,
 * so retries on one screen reuse the same order. A success reports EG_CODE_SUCCESS and finishes,
 * and the third password error reports EG_CODE_FAIL and finishes.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

public class PayEGPointInputPwdFragment extends BaseFragment {
    private static String TAG = "PayEGPointInputPwdFragment";
    private Button confirmBtn;
    private EditText pwdEt;
    private String pwd;
    private TextView amountMoney;
    private TextView egpointTv;
    private Activity mActivity;
    private View view;
    /**
     * Counts PWD_ERROR results for this screen instance; the third one ends the payment.
     */
    private int numberFlag = 0;
    private ImageButton closeBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_pay_egpay_input_fragment_layout"), null);
        mActivity = getActivity();
        amountMoney = (TextView) getView("eg_new_pay_input_orderid_number_tv");
        pwdEt = (EditText) getView("eg_new_pay_egpoint_input_pwd_et");
        confirmBtn = (Button) getView("eg_new_pay_input_ensure_buy_btn");
        egpointTv = (TextView) getView("eg_new_pay_egpoint_remainder_tv");
        closeBtn = (ImageButton) getView("eg_new_egpay_close_img");
        return view;
    }

    private View getView(String name) {
        return view.findViewById(RUtils.getViewId(mActivity, name));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Data is filled before listeners are attached, and initDatas may hand off to
        // payEGPoint("only") when no server price is present.
        initDatas();
        initListeners();
    }


    private void initListeners() {
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwd = pwdEt.getText().toString();

                // check pwd
                String error = EGUtil.checkPwd(mActivity, pwd);
                if (error != null) {
                    UiUtil.showToast(context, error);
                    return;
                }

                // pay
                UiUtil.showLoading(context);

                // An empty or null stored id means no order has been created yet on this screen.
                String orderId = EGPreference.getOrderid(context);
                EGUtil.log(TAG, "orderId " + orderId);
                // orderId == null, to create a new...
                if (TextUtils.isEmpty(orderId)) {
                    NetWorkMgr.getInstance().doGetPurchaseOrderId(EGPayMgr.PAY_EGPOINT_TYPE, callback);
                } else {
                    // This is the retry path: the id saved by callback is reused, so a wrong
                    // password does not create a new order.
                    NetWorkMgr.getInstance().doResumeEGPoint(orderId, EGUtil.md5(pwd), payCallBack);
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EGSDKMgr.getInstance().showPayviewByBack(getActivity());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested on every resume, so the password field is ready for input whenever
        // the screen returns.
        pwdEt.setFocusable(true);
        pwdEt.setFocusableInTouchMode(true);
        pwdEt.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the saved id makes the next payment screen create a fresh order instead of
        // resuming this one.
        EGPreference.saveOrderId(context, "");
    }

    private void initDatas() {
        // The "+++" placeholder in the template is replaced with the balance string held in
        // NetWorkMgr.egpoint.
        String egpointTvText = RUtils.getString(context, "eg_new_pay_tv_eg_dian").replace("+++", NetWorkMgr.egpoint);
        egpointTv.setText(egpointTvText);

        Map<String, String> mPayInfo = EGPayMgr.getInstance().mPayInfo;
        // If server_price is missing or empty, control goes to payEGPoint("only") and the amount
        // label is never filled.
        if (!mPayInfo.containsKey("server_price") || mPayInfo.get("server_price").isEmpty()) {// 服务器商品真实金额
            EGPointPay.payEGPoint("only");
            return;
        }
        String motoRealValue = mPayInfo.get("server_price");

        // 订单金额
        String sOrderIdNumber = RUtils.getString(context, "eg_new_pay_choose_orderId_number");
        // 原价：xxx元
        BigDecimal b_motoRealValue = new BigDecimal(motoRealValue);
        // The pattern has no fraction digits, so the product is rounded to a whole number; for
        // example, a price of "1.5" gives 150.0, which prints as "150".
        DecimalFormat df = new DecimalFormat("######");
        String motoRealValueDiamond = df.format(b_motoRealValue.doubleValue() * 100);// motoRealValue * 100
        // The raw price fills "+++" and the scaled value fills "---"; for a price of "1.5" these
        // are "1.5" and "150".
        sOrderIdNumber = sOrderIdNumber.replace("+++", motoRealValue);
        sOrderIdNumber = sOrderIdNumber.replace("---", motoRealValueDiamond);
        amountMoney.setText(sOrderIdNumber);
        EGUtil.log(TAG, "sOrderIdNumber = " + sOrderIdNumber);
    }

    /**
     * Order-creation result: on success the id arrives in result.result, is saved, and the payment
     * is resumed with it while the loading indicator stays up.
     */
    private NetWorkMgr.EGNetCallBack callback = new NetWorkMgr.EGNetCallBack() {
        @Override
        public void onResult(int state, NetWorkMgr.NetworkResult result) {
            if (state == 0) {
                String orderId = result.result;
                EGPreference.saveOrderId(context, orderId);
                NetWorkMgr.getInstance().doResumeEGPoint(orderId, EGUtil.md5(pwd), payCallBack);
            } else {
                UiUtil.dissmissLoading(context);
                UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, state));
            }
        }
    };
    private NetWorkMgr.EGNetCallBack payCallBack = new NetWorkMgr.EGNetCallBack() {
        @Override
        public void onResult(int state, NetWorkMgr.NetworkResult result) {
            // Loading is dismissed on every payment result, whether it succeeded or not.
            UiUtil.dissmissLoading(context);
            if (state == 0) {
                EGPayMgr.getInstance().notifyPayFinalResult(EGSDK.EG_CODE_SUCCESS);
                context.finish();
            } else {
                // in case of name / pwd error 3 count, exit sdk;
                if (state == StateCodeUtil.PWD_ERROR) {
                    numberFlag = numberFlag + 1;
                    // Starting from 0, successive password errors raise the count to 1, 2 and then
                    // 3; only the third passes this check, reports failure and finishes, and the
                    // error toast is still shown afterwards.
                    if (numberFlag > 2) {
                        EGPayMgr.getInstance().notifyPayFinalResult(EGSDK.EG_CODE_FAIL);
                        context.finish();
                    }
                }
                UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, state));

            }
        }
    };


}
