/*
 * Registers and binds an account from inside the pay flow. The bind button checks the account and
 * password and requires the agreement toggle. It then hashes the password with MD5 and sends a
 * binding-register request. If that succeeds, the callback logs in with the same account and hash,
 * passes the result to regAccDone and switches the pay view to the binding-success screen. The
 * account, plain password and hash are kept in fields between the click and the asynchronous
 * callbacks. The agreement toggle keeps its state in the image's tag, while the other buttons open
 * the disclaimer screen or step back in the pay view.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.rensara.sdk.activity.DisclaimersNewActivity;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.pay.egpoint.EGPointPay;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

@SuppressLint("NewApi")
public class PayBandingEGAccountFragment extends BaseFragment {
    private static final String TAG = "PayBandingEGAccountFragment";
    private ImageView selectIb;
    private Button bandingBtn;
    private ImageButton closeBtn;
    private Button serviceBtn;
    private EditText pwdEt;
    private EditText accountEt;
    private String pwd;
    private String md5pwd;
    private String account;
    private Activity mActivity;
    private View view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated into the view field first, because getView searches that field
        // for every widget.
        view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_pay_reg_or_banding_fragment_layout"), null);
        // This is set before the getView calls below, because getView resolves ids with it.
        mActivity = getActivity();
        bandingBtn = (Button) getView("eg_new_pay_reg_or_banding_btn");
        serviceBtn = (Button) getView("eg_new_pay_reg_banding_service_btn");
        selectIb = (ImageView) getView("eg_new_pay_reg_banding_select_ib");
        pwdEt = (EditText) getView("eg_new_pay_reg_banding_input_pwd_et");
        accountEt = (EditText) getView("eg_new_pay_reg_banding_account_et");
        closeBtn = (ImageButton) getView("eg_new_pay_reg_bind_close_btn");
        return view;
    }

    /**
     * Turns a resource name into an id through RUtils and searches the inflated layout for it; the
     * caller casts the result to the widget type it expects.
     */
    private View getView(String name) {
        return view.findViewById(RUtils.getViewId(mActivity, name));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has filled every widget field they use.
        initListeners();
    }


    private void initListeners() {
        EGUtil.log(TAG, "initListeners...");

        bandingBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pwd = pwdEt.getText().toString();
                account = accountEt.getText().toString();

                // Error Check
                String err = EGUtil.checkRegisterPwd(context, account, pwd);
                // A non-null string is the message to show, and in that case no request is sent.
                if (err != null) {
                    UiUtil.showToast(context, err);
                    return;
                }

                // Check Service
                if ("no".equals(selectIb.getTag())) {
                    // Only the exact tag "no" blocks the request; any other tag value lets it
                    // through.
                    UiUtil.showToast(context, RUtils.getString(context, "eg_string_user_reg_not_checked_hint"));
                    return;
                }


                // The hash is kept in a field so the login in the callback sends the same value as
                // the register request.
                md5pwd = EGUtil.md5(pwd);

                // The loading indicator stays up until the callback chain ends, either with a
                // failed register or with the login result.
                UiUtil.showLoading(context);
                NetWorkMgr.getInstance().doBindingRegister(account, md5pwd, callback);
            }
        });
        // Both drawables are loaded once and captured by the toggle listener.
        final Drawable selected = RUtils.getDrawable(context, "eg_new_reg_fuwu_selected_gb");
        final Drawable unselect = RUtils.getDrawable(context, "eg_new_reg_fuwu_unselected_gb");
        selectIb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the tag between "yes" and "no" and swaps the background to match; any tag
                // that is not "yes" becomes "yes".
                if ("yes".equals(selectIb.getTag())) {
                    selectIb.setTag("no");
                    selectIb.setBackground(unselect);
                } else {
                    selectIb.setTag("yes");
                    selectIb.setBackground(selected);
                }
            }
        });

        serviceBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DisclaimersNewActivity.class);
                context.startActivity(intent);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EGSDKMgr.getInstance().showPayviewByBack(mActivity);
            }
        });
    }

    /**
     * Handles the register result: state 0 means success, and any other value is shown as the
     * message StateCodeUtil maps it to.
     */
    private NetWorkMgr.EGNetCallBack callback = new NetWorkMgr.EGNetCallBack() {

        @Override
        public void onResult(int state, NetWorkMgr.NetworkResult result) {
            if (state == 0) {

                // Logs in with the account and hash stored at click time, so a second click before
                // this point would replace them.
                NetWorkMgr.getInstance().doLogin(account, md5pwd, new EGCallback.LoginCallback() {

                    @Override
                    public void onLoginResult(int stateCode, EGUserInfo uInfo) {
                        UiUtil.dissmissLoading(context);

                        if (stateCode == 0) {
                            regAccDone(account, pwd, stateCode, uInfo);
                            // After regAccDone, the pay view switches to the binding-success
                            // screen using the stored third-party pay setting.
                            EGPointPay.showView(EGPreference.getCfgThirdPay(context), EGPointPay.EGPOINT_PAY_BANDING_SUCCES);
                        } else {
                            UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, stateCode));
                        }
                    }
                });
            } else {
                UiUtil.dissmissLoading(context);
                UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, state));
            }
        }
    };

}
