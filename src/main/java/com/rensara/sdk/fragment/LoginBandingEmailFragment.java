/*
 * Binds an email address to the logged-in account and reports the outcome to the SDK listener. The
 * commit button trims and validates the address, shows a loading indicator and sends the bind
 * request; the callback dismisses the indicator, and on success marks the user info from the login
 * manager as email-bound before notifying. The back button closes the activity and reports a
 * cancel with no user info.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

public class LoginBandingEmailFragment extends BaseFragment {

	private static String TAG = "LoginBandingEmailFragment";

	private View view;
	private ImageButton backBtn;
	private Button commitBtn;
	private EditText emailAddr;
	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity=getActivity();
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_account_bind_email_fragment_layout"), null);
		emailAddr=(EditText)getView("eg_new_account_bind_et_email_add");
		backBtn=(ImageButton)getView("eg_new_account_bind_email_back_btn");
		commitBtn=(Button)getView("eg_new_account_bind_email_btn");
		return view;
	}

	private View getView(String name) {
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListeners();
		setBackImage(backBtn);
	}

	private void initListeners() {
		EGUtil.log(TAG, "initListeners...");
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is finished before the cancel is reported, the same order the
				// success path uses.
				mActivity.finish();
				EGSDKMgr.getInstance().notifyBindFinalResult(EGSDK.EG_CODE_CANCEL,null);
			}
		});
		commitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email=emailAddr.getText().toString().trim();
				// Validation and the request both use the trimmed text, so an address typed with
				// surrounding spaces is checked and sent without them.
				String errorMsg=EGUtil.checkEmail(mActivity, email);
				if(errorMsg!=null){
					UiUtil.showToast(context, errorMsg);
				}else {
					UiUtil.showLoading(context);
					NetWorkMgr.getInstance().doBindingEmail(email, bindEmailCallback);
				}
			}
		});
	}

	private NetWorkMgr.EGNetCallBack bindEmailCallback=new NetWorkMgr.EGNetCallBack() {
		@Override
		public void onResult(int stateCode, NetWorkMgr.NetworkResult cr) {
			UiUtil.dissmissLoading(context);
			if(stateCode != 0) {
				UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, stateCode));
			} else {
				UiUtil.showToast(context, RUtils.getString(mActivity, "eg_new_account_binding_email_success"));
				mActivity.finish();
				// The user info comes from the login manager, not from the network result, so
				// emailBound is set on that object before it is handed to the listener with the
				// email-success code.
				EGUserInfo userInfo = EGLoginMgr.getInstance().getUserInfo();
				userInfo.emailBound = true;
				EGSDKMgr.getInstance().notifyBindFinalResult(EGSDK.EG_BIND_EMAIL_SUCESS,userInfo);
			}
		}
	};
}
