/*
 * Asks the server to recover a password for an account through its email address. The screen shows
 * the version text and a back button that returns through NewMainDialogActivity.goBack. The find
 * button trims both fields, checks them together, shows a loading indicator and sends the request.
 * The callback dismisses the indicator, then either opens the Login fragment on success or shows
 * the message for the state code.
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
import android.widget.TextView;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

public class LoginFindPwdByEmailFragment extends BaseFragment {
	private static String TAG = "LoginFindPwdByEmailFragment";
	
	private View view;
	private Activity mActivity;
	private ImageButton backBtn;
	private Button findPwdBtn;
	private EditText egAccount,emailAddr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_email_findpwd_fragment_layout"), null);
		// mActivity is set after the layout is inflated but before any getView call, which needs
		// it to resolve view ids.
		mActivity=getActivity();
		egAccount=(EditText)getView("eg_new_email_change_pwd_et_account");
		emailAddr=(EditText)getView("eg_new_email_change_pwd_et_email_add");
		backBtn=(ImageButton)getView("eg_new_change_pwd_email_back_btn");
		findPwdBtn=(Button)getView("eg_new_email_findpwd_btn");
		TextView tv=(TextView)getView("eg_new_version");
		tv.setText(EGUtil.getVersionCode());
		return view;
	}
	
	private View getView(String name){
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListeners();
		setBackImage(backBtn);
	}
	
	private void initListeners(){
		EGUtil.log(TAG, "initListeners...");
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewMainDialogActivity.getInstance().goBack();
			}
		});
		
		findPwdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account=egAccount.getText().toString().trim();
				String email=emailAddr.getText().toString().trim();
				// A non-null result is the message to show, and no request is sent in that case.
				String errorMsg=EGUtil.checkFindPwdAccEmail(context,account,email);
				if(errorMsg!=null){
					 UiUtil.showToast(context,errorMsg);
				}else {
					UiUtil.showLoading(context);
					NetWorkMgr.getInstance().doChgPwdByEmail(account,email,findPwdByEmailCallback);
				}
			}
		});
	}

	private NetWorkMgr.EGNetCallBack findPwdByEmailCallback=new NetWorkMgr.EGNetCallBack() {
		@Override
		public void onResult(int stateCode, NetWorkMgr.NetworkResult cr) {
			UiUtil.dissmissLoading(context);
			if(stateCode == 0) {
				UiUtil.showToast(context, RUtils.getString(context, "eg_new_string_find_pwd_success"));
				// Success moves to the Login fragment through the two-argument
				// createFragmentForDialog with true, unlike the one-argument calls the other
				// screens use.
				NewMainDialogActivity.getInstance().createFragmentForDialog("Login",true);
			} else {
				UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, stateCode));
			}

		}
	};
}
