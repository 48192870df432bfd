/*
 * Offers a choice between EG point payment and Google payment, plus a back button. The EG button
 * starts the EG point flow through EGPointPay and leaves the host activity open. The Google button
 * starts the Google purchase through EGPayMgr and then finishes the host activity, and the back
 * button only finishes it.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

public class PayChoosePaymentFragment extends BaseFragment {
    private static String TAG = "PayChoosePaymentFragment";
    private View view;
    private Activity mActivity;
    private Button egPay;
    private Button googlePay;
    private ImageButton backBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_pay_choose_fragment_layout"), null);
        // This is set before the getView calls, because getView resolves ids with it.
        mActivity = getActivity();
        egPay = (Button) getView("eg_new_choose_payment_egpay_btn");
        googlePay = (Button) getView("eg_new_choose_payment_google_pay_btn");
        backBtn = (ImageButton) getView("eg_new_pay_choose_back_img");

        return view;
    }

    private View getView(String name) {
        // Resolves the id from a resource name and searches the inflated layout for it.
        return view.findViewById(RUtils.getViewId(mActivity, name));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListeners();
    }

    private void initListeners() {
        egPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EGUtil.log(TAG, TAG + "thirdpay ----> eg pay");
                // Unlike the Google branch, this branch does not finish the host activity after
                // starting the EG point flow.
                EGPointPay.payEGPoint("yes");
            }
        });
        googlePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EGUtil.log(TAG, TAG + "thirdpay ----> google pay");
                EGPayMgr.getInstance().payGoogle();
                // The host activity is finished right after the Google purchase is started.
                context.finish();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();// 关闭ACTIVITY
            }
        });
    }

}
