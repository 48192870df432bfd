/*
 * Shows the first login screen and routes each of four buttons to a login method: account login,
 * guest login, or one of two third-party logins. A click stores the method in loginType and calls
 * loginType(), which for an old game first asks for storage permission. If that request must wait
 * for the user, onRequestPermissionsResult resumes with the stored method. Guest login calls the
 * network layer and then shows either bind tips or a guest-bound dialog, depending on whether the
 * returned user is a visitor.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGUtil;
import com.rensara.utils.PermissionUtils;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

public class LoginEntryNewFragment extends BaseFragment {

	private static String TAG = "LoginEntryNewFragment";

	private View view;
	private Button fastLogin,egLogin;
	private ImageButton fbLogin,gpLogin;
	private Activity mActivity;
	/**
	 * Holds the method chosen by the last click; it has to be a field because a permission grant
	 * can resume the login later from onRequestPermissionsResult.
	 */
	private String loginType="eg";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity=getActivity();
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_account_first_login_fragment_layout"), null);
		fastLogin=(Button)getView("eg_new_login_entry_firstlogin");
		egLogin=(Button)getView("eg_new_login_entry_eglogin");
		fbLogin=(ImageButton)getView("eg_new_login_entry_facebook");
		gpLogin=(ImageButton)getView("eg_new_login_entry_google");
		return view;
	}
	
	private View getView(String name) {
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PermissionUtils.PERMISSION_MULTIPLE: {
				// The stored login only continues when PermissionUtils reports the request as
				// granted; otherwise nothing further happens on this screen.
				if (PermissionUtils.getRequestPermissionsResult(this, mActivity, permissions, grantResults)) {
					doLoginByType();
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	/**
	 * 旧游戏需先申请存储权限，其余直接按登录方式登录
	 */
	private void loginType(){
		if(EGSDKMgr.getInstance().getIsOldGame()){
			loginByOldGame();
		}else{
			doLoginByType();
		}
	}

	/**
	 * 旧游戏登录时调用
	 */
	private void loginByOldGame(){

		// A true result means the permission is already held, so login proceeds at once; otherwise
		// the answer arrives through onRequestPermissionsResult with PERMISSION_MULTIPLE.
		if(PermissionUtils.requestPermission(this, mActivity, PermissionUtils.perForSdStore, PermissionUtils.PERMISSION_MULTIPLE)){
			doLoginByType();
		}
	}

	/**
	 * 根据登录方式（游客、账号、或者第三方登录）调用对应的函数
	 */
	private void doLoginByType(){
		if("eg".equals(loginType))
			egLogin();
		else
			fastDoLoginByType();
	}

	private void fastDoLoginByType(){
		// Values other than the three listed do nothing, so a new login method needs its own
		// branch here.
		if("fast".equals(loginType))
			fastLogin();
		else if("fb".equals(loginType))
			fbLogin();
		else if("gp".equals(loginType))
			gpLogin();
	}


	private void egLogin(){
		NewMainDialogActivity.getInstance().createFragmentForDialog("Login");
	}

	private void fastLogin(){
		loginGuest();
	}

	//游客登录成功后的回调接口
	private void witchShowIsVisitor(EGUserInfo info){
		// A visitor result goes to the bind-tips check; any other result clears isGameGuestLogin
		// and shows the guest-bound dialog instead.
		if(info.isVisitor()) {
			showBindTipsByFragment(context, info);
		}else{
			EGLoginBindMgr.getInstance().isGameGuestLogin = false;
			EGLoginBindMgr.getInstance().showGuestBoundDialog(context);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		initListeners();
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint("NewApi")
	private void initListeners() {
		EGUtil.log(TAG, TAG+"--------->initListeners");
		EGLoginMgr.getInstance().setAutoLogin(false);
		egLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, TAG+"---- egLogin");
				loginType = "eg";
				loginType();
			}
		});

		fastLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, TAG+"---- fastLogin");
				loginType = "fast";
				loginType();
			}
		});

		fbLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, TAG+"---- facebookLogin");
				loginType = "fb";
				loginType();
			}
		});

		gpLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginType = "gp";
				loginType();
			}
		});

	}

	/**
	 * Fragment的实现
	 * @param activity
	 */
	private void showBindTipsByFragment(Activity activity,EGUserInfo userInfo){
		UiUtil.dissmissLoading(activity);
		// When bind tips are due, the BindTips fragment replaces this screen; otherwise the fast
		// login is reported straight away with state 0 and the given user info.
		if (EGLoginBindMgr.getInstance().isShowBindTips(activity)) {
			NewMainDialogActivity.getInstance().createFragmentForDialog("BindTips");
		} else {
			notifyFastLoginByFragment(0, userInfo);
		}
	}

	private void loginGuest(){
		UiUtil.showLoading(context);
		NetWorkMgr.getInstance().loginFastDeviceInternal(new EGCallback.LoginCallback() {
			@Override
			public void onLoginResult(int stateCode, EGUserInfo currentUserInfo) {
				// On failure, auto login is turned off and EGSDKImpl.login() is called again. The
				// toast is only shown while the fragment is still attached to an activity.
				if (stateCode != 0) {
					UiUtil.dissmissLoading(context);
					EGLoginMgr.getInstance().setAutoLogin(false);
					EGSDKImpl.getInstance().login();
					if(getActivity()!=null){
						UiUtil.showToast(context, StateCodeUtil.getStringByCode(getActivity(), stateCode));
					}
					return;
				} else {
					String thirdUid = currentUserInfo.thirdUid;
					// The returned thirdUid is saved under EG_SDK_DEVICEID twice, through
					// saveString with the context and through updateFileByKey, before the visitor
					// check runs.
					EGFileUtils.saveString(context, EGFileUtils.EG_SDK_DEVICEID, thirdUid);
					EGFileUtils.updateFileByKey(EGFileUtils.EG_SDK_DEVICEID, thirdUid);
					witchShowIsVisitor(currentUserInfo);
				}
			}
		});
	}

}
