/*
 * Drives the account login screen: on each resume it fills the username and password fields from
 * the account store's default entry, lets the user pick or remove saved accounts from a dropdown,
 * and sends a login request whose result arrives in mLoginCallback. The field item_login carries
 * the account being tried from loginOperator to that callback, where a success saves it as the
 * default and finishes the hosting activity. A saved account is shown as the masked placeholder
 * "********" plus an Account tag on the username field; editing the username clears both, so only
 * an untouched saved entry reuses its stored hashes. Header tabs and the back button switch the
 * dialog to other fragments by name.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.AccountMgr;
import com.rensara.sdk.mgr.AccountMgr.Account;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.List;
import java.util.regex.Matcher;

@SuppressLint("NewApi")
public class LoginNewLoginFragment extends BaseFragment {

	private final static String TAG = "LoginNewLoginFragment";

	private Activity mActivity;

	private View view;

	private EditText account_username;

	private EditText account_pwd;

	private RelativeLayout popList;

	private Button egLogin;

	private Button forgetPwd;

	private Matcher matter;

	private LinearLayout list_ll;

	private PopupWindow popupWindow;
	
	/**
	 * Time in milliseconds of the last accepted login click, read and updated only by clickLimit;
	 * it starts at 0, so the first click always passes.
	 */
	private long lastClick;

	/**
	 * Account being logged in, set by loginOperator and read by mLoginCallback; it is reset to
	 * null after a successful login.
	 */
	private AccountMgr.Account item_login;

	private ImageButton backBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = this.getActivity();
		// Layout and view IDs are resolved by resource name through RUtils, so each getView call
		// below needs that name to exist among the resources.
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_account_login_fragment_layout"), null);
		account_username = (EditText) getView("eg_new_account_login_username");
		account_pwd = (EditText) getView("eg_new_account_login_pwd");
		// Sets the default typeface, then masks typed characters with
		// PasswordTransformationMethod.
		account_pwd.setTypeface(Typeface.DEFAULT);
		account_pwd.setTransformationMethod(new PasswordTransformationMethod());
		egLogin = (Button) getView("eg_new_account_login_eglogin");
		forgetPwd = (Button) getView("eg_new_account_login_forgetpwd");
		list_ll = (LinearLayout) getView("eg_new_login_list_ll");

		popList = (RelativeLayout) getView("eg_new_egaccount_list_image_btn");
		backBtn = (ImageButton) getView("eg_new_login_eg_back_btn");
		return view;
	}

	/**
	 * Finds a child of the inflated root by resource name; valid only after onCreateView has
	 * assigned both view and mActivity.
	 */
	private View getView(String id) {
		return view.findViewById(RUtils.getViewId(mActivity, id));
	}

	private void loginOperator() {
		String account = account_username.getText().toString().trim();
		String pwd = account_pwd.getText().toString().trim();
		// Placeholder path: when the password field still shows "********" and the username field
		// carries the Account set by initLoginInput or the dropdown, that account's stored hashes
		// are reused instead of hashing the placeholder text.
		if ("********".equals(pwd) && account_username.getTag() != null) {
			item_login = (Account) account_username.getTag();
            EGUtil.log(TAG, "item_login "+ item_login);
			
		} else {
			// A non-null message means the input failed validation; it is shown as a toast and no
			// request is sent.
			String msg = EGUtil.checkLoginNamePwd(mActivity, account, pwd);
			if (msg != null) {
				UiUtil.showToast(mActivity, msg);
				return;
			}
			item_login = new Account();
			item_login.account = account;
			// new_pwd is the MD5 of the password alone and is what doLogin sends; old_pwd hashes
			// the password followed by the account, e.g. password "abc" and account "user1" give
			// md5("abcuser1").
			item_login.new_pwd = EGUtil.md5(pwd);
			item_login.old_pwd = EGUtil.md5(pwd + account);
			item_login.type = "0";
		}
		// The loading indicator stays up until mLoginCallback dismisses it, including through a
		// WRONG_LOGIN_ENTRANCE retry.
		UiUtil.showLoading(mActivity );
		NetWorkMgr.getInstance().doLogin(item_login.account , item_login.new_pwd
,
				mLoginCallback);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		initListeners();
		changeHeaderListeners();
		super.onActivityCreated(savedInstanceState);
		setBackImage(backBtn);
	}

	/**
	 * Runs on every resume so the fields follow the current default account, e.g. after the
	 * dropdown changed it. The username text is set first because the TextWatcher clears the
	 * password and tag on every username change; setting the password and tag afterwards keeps
	 * them.
	 */
	private void initLoginInput() {
		AccountMgr.Account account = AccountMgr.getInstance().getDefault();
		if (account != null && (!TextUtils.isEmpty(account.account))) {
			account_username.setText(account.account);
			if (!TextUtils.isEmpty(account.new_pwd)) {
				account_pwd.setText("********");
			} else {
				// Null text empties the field when the saved account has no stored hash, so the
				// user has to type a password.
				account_pwd.setText((String) null);
			}
			account_username.setTag(account);
		}
	}

	@Override
	public void onResume() {
		initLoginInput();
		super.onResume();
	}

	private void initListeners() {
		EGUtil.log(TAG, "LoginNewLoginFragment--------->initListeners");
		// Auto-login stays off while this screen is used and is turned back on only by a
		// successful login in mLoginCallback.
		EGLoginMgr.getInstance().setAutoLogin(false);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				NewMainDialogActivity.getInstance().createFragmentForDialog("Loginentry");
			}
		});
		forgetPwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "LoginNewLoginFragment----> forget password btn");
				NewMainDialogActivity.getInstance().createFragmentForDialog("Email");
			}
		});

		egLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		        // Ignores a second tap within one second, so a double tap does not send two login
		        // requests.
		        if (clickLimit()) {
		            return;
		        }

				EGUtil.log(TAG, "eg login");
				loginOperator();
			}

		});

		account_username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on any username change, including setText from code, which is why callers
				// set the password and tag after the username.
				account_pwd.setText("");
				account_username.setTag(null);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable edt) {
			}
		});

		popList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Activity activity = context;
				ListView mListView = new ListView(activity);
				mListView.setBackgroundResource(RUtils.getDrawId(context, "eg_new_account_list_unselected"));
				mListView.setVerticalScrollBarEnabled(false);
				// The adapter receives the account store's own list object, so removing a row in
				// the popup also removes that account from AccountMgr.mAccounts.
				List<Account> mAccounts = AccountMgr.getInstance().mAccounts;
				mListView.setAdapter(new AccountAdapter(mAccounts));

				int width = list_ll.getWidth();
				// The popup is as wide as the input row and 3.5 rows tall, truncated to int: a 41
				// px row gives 143 px.
				int height = (int) (list_ll.getHeight() * 3.5);

				popupWindow = new PopupWindow(mListView, width, height);
				popupWindow.setOutsideTouchable(true);
				// A background drawable together with outside-touchable lets a tap outside the
				// popup dismiss it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setFocusable(true);

				popupWindow.showAsDropDown(list_ll, 0, 0);
			}
		});

	}
	
    /**
     * Returns true (ignore) when 1000 ms or less have passed since the last accepted click.
     * Example: accepted at 5000, a tap at 5600 gives 600 and is ignored without moving lastClick,
     * and a tap at 6200 gives 1200 and is accepted.
     */
    private boolean clickLimit() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClick > 1000) {
            lastClick = currentTime;
            return false;
        }
        return true;
    }

	/**
	 * Each header tab click restyles both tabs, giving the tapped one the selected background,
	 * white logo and selected color and the other the plain look, then asks the dialog activity to
	 * show the "Login" or "Reg" fragment.
	 */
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
	}

	/**
	 * Receives the result of every doLogin sent from this screen, including its own retries;
	 * stateCode 0 means success.
	 */
	private EGCallback.LoginCallback mLoginCallback = new EGCallback.LoginCallback() {

		@Override
		public void onLoginResult(int stateCode, EGUserInfo data) {


			EGUtil.log(TAG, "loginInUI:code=" + stateCode);
			if (stateCode == 0) {
				// Success: hide loading, record this login type, re-enable auto-login, store the
				// tried account as default, then close the activity before notifying listeners.
				UiUtil.dissmissLoading(context);
				EGLoginMgr.getInstance().setLastLoginType(EGLoginMgr.EG_LOGIN_TYPE);
				EGLoginMgr.getInstance().setAutoLogin(true);

				if (item_login != null) {
					AccountMgr.getInstance().addDefault(item_login);
				}
				// Cleared so that a later callback without a new loginOperator sees no stale
				// account.
				item_login = null;
				context.finish();
				EGLoginMgr.getInstance().notifyLoginDone(stateCode, data);

			} else if (stateCode == StateCodeUtil.WRONG_LOGIN_ENTRANCE) {
				// Sends the same account and hash again with this same callback, leaving the
				// loading indicator up, so the outcome comes back into this method.
				EGLoginMgr.getInstance().setLastLoginType(EGLoginMgr.EG_LOGIN_TYPE);
				NetWorkMgr.getInstance().doLogin(item_login.account, item_login.new_pwd, mLoginCallback);
			} else {
				// Any other code is a failure: auto-login is turned off, loading is hidden, and
				// the code's message is shown as a toast.
				EGLoginMgr.getInstance().setAutoLogin(false);

				UiUtil.dissmissLoading(context);
				AccountMgr.Account account = AccountMgr.getInstance().getDefault();
				if (stateCode == StateCodeUtil.PWD_ERROR) {
					// The stored default password is deleted only when the failed account name
					// equals the default account's name; other saved accounts keep theirs.
					if (account != null && item_login != null && item_login.account.equals(account.account)) {
						AccountMgr.getInstance().delDefaultPwd();
					}
					// Clearing the password field is posted through runOnUiThread.
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							account_pwd.setText((String) null);
						}
					});
				}
				UiUtil.showToast(context,
								StateCodeUtil.getStringByCode(context, stateCode));
			}

		}
	};

	/**
	 * Builds the dropdown rows for saved accounts, reusing row views through a ViewHolder stored
	 * in each row's tag.
	 */
	class AccountAdapter extends BaseAdapter {

		private List<Account> listDatas = null;

		public AccountAdapter(List<Account> listDatas) {
			this.listDatas = listDatas;

		}

		@Override
		public int getCount() {
			return listDatas.size();
		}

		@Override
		public Account getItem(int position) {
			return listDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(context, RUtils.getLayoutId(context, "eg_new_login_list_app_item"), null);

				LinearLayout linearlayout = (LinearLayout) convertView
						.findViewById(RUtils.getViewId(context, "eg_new_login_list_account_ll"));
				// Each new row is sized to the input row's current width and height, so rows line
				// up with the field.
				linearlayout.setLayoutParams(new LinearLayout.LayoutParams(list_ll.getWidth(), list_ll.getHeight()));

				viewHolder.accountTV = (TextView) convertView
						.findViewById(RUtils.getViewId(context, "eg_new_login_list_account_tv"));

				viewHolder.closeBtn = (RelativeLayout) convertView
						.findViewById(RUtils.getViewId(context, "eg_new_login_list_close_ib"));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final Account item = getItem(position);
			viewHolder.accountTV.setText(item.account);
			viewHolder.accountTV.setTag(item);
			viewHolder.accountTV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The username is set first because its TextWatcher clears the password and
					// tag; both are set afterwards.
					account_username.setText(item.account);
					account_username.setTag(item);
					if (!TextUtils.isEmpty(item.new_pwd)) {
						account_pwd.setText("********");
					} else {
						account_pwd.setText((String) null);
					}
					// Makes the picked entry the default, so the next onResume loads it.
					AccountMgr.getInstance().setDefault(position);
					popupWindow.dismiss();
				}

			});

			viewHolder.closeBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes by the position captured when this row was bound; the list is
					// AccountMgr's own, so the account leaves the store's list too.
					listDatas.remove(position);
					notifyDataSetChanged();
					// Closes the popup once no accounts remain.
					if (listDatas.size() == 0) {
						popupWindow.dismiss();
					}
				}

			});

			return convertView;
		}

		class ViewHolder {
			TextView accountTV;
			RelativeLayout closeBtn;
		}
	}

}
