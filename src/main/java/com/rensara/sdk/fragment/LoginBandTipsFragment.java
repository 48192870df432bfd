/*
 * Dialog screen with two choices: continue with the current login as it is, or open the BindAll
 * screen to link accounts. Auto-login is turned off when the listeners are attached.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

public class LoginBandTipsFragment extends BaseFragment {

	private View mView;
	private Activity mActivity;
	private Button guestLoginBtn,relateBtn;
	private static String TAG = "LoginBandTipsFragment";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(RUtils.getLayoutId(context, "eg_new_login_guest_bind_tips_fragment_layout"), null);
		mActivity = getActivity();
		guestLoginBtn = (Button) getView("eg_new_login_bind_tip_guest_login");
		relateBtn = (Button) getView("eg_new_login_bind_tip_relate_btn");
		return mView;
	}

	private View getView(String name) {
		return mView.findViewById(RUtils.getViewId(mActivity, name));
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		initListener();
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initListener() {
		//change the flag
		EGLoginMgr.getInstance().setAutoLogin(false);
		
		guestLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, TAG+"-->click guest login again...");
				// Continuing reuses the current user with code 0. notifyFastLoginByFragment then
				// enables auto-login, closes the activity and reports success. The user's
				// thirdAccountType must parse as an integer.
				EGUserInfo userInfo = EGLoginMgr.getInstance().getUserInfo();
				notifyFastLoginByFragment(0,userInfo);
			}
		});
		
		relateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, TAG+"-->click relate...");
				// Clearing isGameBind makes the BindAll screen's back button return here instead
				// of closing the activity.
				EGLoginMgr.getInstance().isGameBind = false;
				NewMainDialogActivity.getInstance().createFragmentForDialog(
						"BindAll");
			}
		});
		
	}
}
