/*
 * Lets a user bind the game session to a new account by registering an account name and password,
 * then logs in with the same credentials and reports the result to the SDK. onCreateView inflates
 * the layout and finds its widgets by resource name, and onActivityCreated then wires the click
 * handlers. The bind button checks the input and the agreement box, shows a loading indicator and
 * starts registration. The shared callback chains a login on success.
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
import android.widget.ImageView;

import com.rensara.sdk.activity.DisclaimersNewActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

@SuppressLint("NewApi")
public class LoginBandingEGAccountFragment extends BaseFragment{

    private static String TAG="LoginBandingEGAccountFragment";

    private View view;
    private ImageView closeBtn;
    private Button bandingBtn,serviceBtn;
    private ImageView selectIb;
    private EditText pwdEt;
    private EditText accountEt;
    /**
     * Set from the input fields only when the bind button is clicked, and read again by the
     * registration callback for the follow-up login, so both requests use the same credentials.
     */
    private String account;
    private String pwd;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity=getActivity();
        view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_account_banding_eg_fragment_layout"), null);

        bandingBtn=(Button)getView("eg_new_pay_reg_or_banding_btn");
        serviceBtn=(Button)getView("eg_new_pay_reg_banding_service_btn");
        selectIb=(ImageView)getView("eg_new_pay_reg_banding_select_ib");
        pwdEt=(EditText)getView("eg_new_pay_reg_banding_input_pwd_et");
        accountEt=(EditText)getView("eg_new_pay_reg_banding_account_et");
        closeBtn=(ImageView)getView("eg_new_bind_eg_close_btn");

        return view;
    }

    /**
     * Looks a view up by its resource name through RUtils; it needs both view and mActivity set,
     * so it is only called after both assignments in onCreateView.
     */
    private View getView(String name) {
        return view.findViewById(RUtils.getViewId(mActivity, name));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListeners();
    }

    private void initListeners() {
        //注册界面注册按钮
        EGUtil.log(TAG, "initListeners...");
        bandingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwd = pwdEt.getText().toString();
                account = accountEt.getText().toString();
                String errorMsg=EGUtil.checkRegisterPwd(context,account,pwd);
                if(errorMsg!=null){
                    UiUtil.showToast(context, errorMsg);
                }else if("no".equals(selectIb.getTag())){
                    UiUtil.showToast(context, RUtils.getString(context, "eg_string_user_reg_not_checked_hint"));
                }else {
                    UiUtil.showLoading(context);
                    // The password goes through EGUtil.md5 here and again in the follow-up login,
                    // so both requests must use the same transform.
                    NetWorkMgr.getInstance().doBindingRegister(account, EGUtil.md5(pwd), callback);
                }
            }

        });

        final Drawable selected=RUtils.getDrawable(context, "eg_new_reg_fuwu_selected_gb");
        final Drawable unSelected=RUtils.getDrawable(context, "eg_new_reg_fuwu_unselected_gb");

        selectIb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag doubles as the checkbox state: a tap on "yes" switches to "no" with the
                // unselected image, and any other value, including none, switches to "yes" with
                // the selected image.
                if("yes".equals(selectIb.getTag())){
                    selectIb.setTag("no");
                    selectIb.setBackground(unSelected);
                }else{
                    selectIb.setTag("yes");
                    selectIb.setBackground(selected);
                }
            }
        });

        serviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it=new Intent(context,DisclaimersNewActivity.class);
                context.startActivity(it);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the game itself started the bind flow, closing reports a cancel and ends
                // the activity; otherwise the dialog switches to the "BindAll" fragment without
                // notifying anyone.
                if(EGLoginMgr.getInstance().isGameBindEG){
                    EGSDKMgr.getInstance().notifyBindFinalResult(EGSDK.EG_CODE_CANCEL,null);
                    mActivity.finish();
                }else{
                    NewMainDialogActivity.getInstance().createFragmentForDialog("BindAll");
                }
            }
        });
    }


    /**
     * Handles the registration reply: only state 0 goes on to log in. The loading indicator shown
     * on click is dismissed either here on failure or inside the login callback, so each path
     * dismisses it once.
     */
    private NetWorkMgr.EGNetCallBack callback=new NetWorkMgr.EGNetCallBack() {

        @Override
        public void onResult(int stateCode, final NetWorkMgr.NetworkResult cr) {
            if( 0 == stateCode ){
                NetWorkMgr.getInstance().doLogin(account, EGUtil.md5(pwd), new EGCallback.LoginCallback() {
                    @Override
                    public void onLoginResult(final int stateCode, final EGUserInfo userInfo) {
                        UiUtil.dissmissLoading(context);
                        if(stateCode != 0) {
                            UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, stateCode));
                        } else {
                            UiUtil.showToast(context, RUtils.getString(context, "eg_new_pay_banding_header"));
                            // After a successful login the bind info and registration results are
                            // recorded, the SDK listener gets state 0 with the new user info, and
                            // the host activity is closed last.
                            newBindInfoByVistorBound("0", userInfo);
                            regAccDone(account, pwd, stateCode, userInfo);
                            EGSDKMgr.getInstance().notifyBindFinalResult(stateCode, userInfo);
                            context.finish();
                        }
                    }
                });
            } else {
                UiUtil.dissmissLoading(context);
                UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, stateCode));
            }

        }
    };
}
