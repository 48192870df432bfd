/*
 * Handles new-account registration: it checks the typed username and password, refuses while the
 * terms toggle is tagged "no", sends a register request with the MD5 of the password, and on
 * success logs straight in with the same hash. The fields username, pwd and md5Pwd carry the input
 * from doReg to regNetCallback and its nested login callback. The header tabs behave like the
 * login screen's but start with the right-hand registration tab selected, and the back button and
 * tabs switch the dialog to other fragments by name.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensara.sdk.activity.DisclaimersNewActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

@SuppressLint("DefaultLocale")
public class LoginRegNewFragment extends BaseFragment {

	private final static String TAG = "LoginRegNewFragment";

	private Activity mActivity;

	private View view;

	private Button reg_btn;

	private Button reg_service;

	private ImageButton reg_image;

	private EditText et_username;

	private EditText et_pwd;

	private ImageButton mBackBtn;

	/**
	 * Set in doReg so that the network callbacks can read the submitted values when the request
	 * returns.
	 */
	private String md5Pwd;

	private String username;

	private String pwd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = this.getActivity();
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_account_reg_fragment_layout"), null);
		reg_btn = (Button) getView("eg_reg_btn_register");
		reg_service = (Button) getView("eg_reg_btn_service_text");
		reg_image = (ImageButton) getView("eg_reg_btn_service_image");
		et_username = (EditText) getView("eg_reg_et_input_username");
		et_pwd = (EditText) getView("eg_reg_et_input_pwd");
		mBackBtn = (ImageButton) getView("eg_new_reg_back_btn");
		return view;
	}

	private View getView(String id) {
		return view.findViewById(RUtils.getViewId(mActivity, id));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		initListeners();
		changeHeaderListeners();
		super.onActivityCreated(savedInstanceState);
		setBackImage(mBackBtn);
	}

	@SuppressLint("NewApi")
	private void initListeners() {
		// Auto-login is turned off while registering; doReg turns it off again on each attempt.
		EGLoginMgr.getInstance().setAutoLogin(false);
		final Drawable selected = RUtils.getDrawable(context, "eg_new_reg_fuwu_selected_gb");
		final Drawable unSelected = RUtils.getDrawable(context, "eg_new_reg_fuwu_unselected_gb");

		reg_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag toggles between "yes" and "no", and the background follows it; any tag
				// other than "yes", including none, becomes "yes" on the next tap.
				if ("yes".equals(reg_image.getTag())) {
					reg_image.setTag("no");
					reg_image.setBackground(unSelected);
				} else {
					reg_image.setTag("yes");
					reg_image.setBackground(selected);
				}
			}
		});

		reg_service.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "LoginRegNewFragment----> open DisclaimersNewActivity.class");
				// Opens the terms screen in a separate activity, leaving this fragment in place
				// underneath it.
				Intent intent = new Intent(context, DisclaimersNewActivity.class);
				context.startActivity(intent);
			}
		});

		reg_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doReg();
			}
		});

		mBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				NewMainDialogActivity.getInstance().createFragmentForDialog("Loginentry");
			}
		});

	}

	/**
	 * Reads and validates the input, checks the terms toggle, then starts the register request;
	 * the loading indicator stays up until regNetCallback ends the flow.
	 */
	private void doReg() {

		EGLoginMgr.getInstance().setAutoLogin(false);

		username = et_username.getText().toString().trim();
		pwd = et_pwd.getText().toString().trim();

		// A non-null message means the input failed validation; it is shown as a toast and nothing
		// is sent.
		String msg = EGUtil.checkRegisterPwd(context, username, pwd);
		if (msg != null) {
			UiUtil.showToast(context, msg);
			return;
		}
		// Only an explicit "no" tag blocks; any other tag value lets registration go on.
		if ("no".equals(reg_image.getTag())) {
			UiUtil.showToast(context, RUtils.getString(context, "eg_string_user_reg_not_checked_hint"));
			return;
		}

		UiUtil.showLoading(context);
		// A single MD5 of the password, the same form the login screen sends as new_pwd, so the
		// follow-up login uses the same hash.
		md5Pwd = EGUtil.md5(pwd);
		NetWorkMgr.getInstance().doRegister(username, md5Pwd, regNetCallback);
	}

	@SuppressLint("NewApi")
	private void changeHeaderListeners() {
		final LinearLayout left_ll = (LinearLayout) getView("eg_new_fragment_header_left_btn");
		final ImageView left_image = (ImageView) getView("eg_new_fragment_header_left_image");
		final TextView left_tv = (TextView) getView("eg_new_fragment_header_left_tv");
		final LinearLayout right_ll = (LinearLayout) getView("eg_new_fragment_header_right_btn");
		final ImageView right_image = (ImageView) getView("eg_new_fragment_header_right_image");
		final TextView right_tv = (TextView) getView("eg_new_fragment_header_right_tv");

		final Drawable drawable_blue = RUtils.getDrawable(context, "eg_new_login_unselected_logo");
		final Drawable drawable_white = RUtils.getDrawable(context, "eg_new_login_selected_logo");
		final int selected = RUtils.getColor(context, "eg_color_title_main_white");
		final int unSelected = RUtils.getColor(context, "eg_color_title_login_bule");
		final Drawable bg_selected = RUtils.getDrawable(context, "eg_new_login_header_selected");
		left_ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				left_ll.setBackground(bg_selected);
				left_image.setBackground(drawable_white);
				left_tv.setTextColor(selected);

				right_ll.setBackground(null);
				right_image.setBackground(drawable_blue);
				right_tv.setTextColor(unSelected);

				NewMainDialogActivity.getInstance().createFragmentForDialog("Login");
			}
		});
		right_ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				right_ll.setBackground(bg_selected);
				right_image.setBackground(drawable_white);
				right_tv.setTextColor(selected);

				left_ll.setBackground(null);
				left_image.setBackground(drawable_blue);
				left_tv.setTextColor(unSelected);

				NewMainDialogActivity.getInstance().createFragmentForDialog("Reg");
			}
		});

		// Initial state: the registration tab is selected and the login tab is plain, matching the
		// screen being shown.
		right_ll.setBackground(bg_selected);
		right_image.setBackground(drawable_white);
		right_tv.setTextColor(selected);

		left_ll.setBackground(null);
		left_image.setBackground(drawable_blue);
		left_tv.setTextColor(unSelected);
	}

	/**
	 * Register result: state 0 chains a login with the same username and md5Pwd; any other state
	 * hides loading and shows that code's message.
	 */
	private NetWorkMgr.EGNetCallBack regNetCallback = new NetWorkMgr.EGNetCallBack() {
		@Override
		public void onResult(int state, NetWorkMgr.NetworkResult result) {
			if (state == 0) {
				NetWorkMgr.getInstance().doLogin(username, md5Pwd, new EGCallback.LoginCallback() {
					@Override
					public void onLoginResult(int gameResult, EGUserInfo data) {
						// Loading shown by doReg is dismissed here once, whatever the login result
						// is.
						UiUtil.dissmissLoading(context);
						if (gameResult == 0) {
							context.finish();
							// regAccDone receives the plain-text pwd, not md5Pwd, along with the
							// login result.
							regAccDone(username, pwd, gameResult, data);
						} else {
							UiUtil.showToast(context,
											StateCodeUtil.getStringByCode(context, gameResult));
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
