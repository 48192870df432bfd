/*
 * Screen that shows which account kinds (EG account, Facebook, Google) are linked to the current
 * user and lets the user bind or unbind Facebook and Google. Each row is built from a template
 * with a "+++" placeholder and starts as not bound. For a non-visitor, the bind map is fetched
 * from the server and refreshView fills the rows on the UI thread. The bind buttons set bindType
 * and call NetWorkMgr; thirdBindCallback then either fast-registers a visitor with the third-party
 * identity or refreshes the list. An unbind is refused while the saved bind time is within 1*60*60
 * of now; otherwise it is sent to the server.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.DateTimeUtils;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * @Description (login bind all)
 */
public class LoginBandAllFragment extends BaseFragment {

	private View mView;
	private TextView mEGAccTv, mFBAccTv, mGPAccTv;
	private ImageButton mBackBtn;
	private Button mEGBindBtn, mFBBindBtn, mGPBindBtn, mFBRmBindBtn,
			mGPRmBindBtn;
	private String bindAllEgTv, bindAllFbTv, bindAllGpTv;
	private static String TAG = "LoginBandAllFragment";
	private Activity mActivity;
	/**
	 * Third-party type of the bind in progress: 2 for Facebook, 4 for Google. The bind buttons set
	 * it, and thirdBindCallback and doLoginByVisitor read it when the server answers, so it holds
	 * the most recently pressed bind button.
	 */
	private int bindType = 2;

	private NetWorkMgr.EGNetCallBack thirdBindCallback = new NetWorkMgr.EGNetCallBack() {

		public void onResult(int stateCode, NetWorkMgr.NetworkResult data) {
			UiUtil.dissmissLoading(context);
			if (stateCode == 0) {
				// The bind time is saved under bindType before anything else, so that
				// doRemoveBindOrTips can later measure how long ago this bind happened.
				EGPreference.saveBindTimes(context,bindType);
				doLoginByVisitor();
			} else {
				UiUtil.showToast(context,
						StateCodeUtil.getStringByCode(context, stateCode));
				if(bindType == 4){
					Gp.getInstance().revokeAccess();
				}
			}
		}

	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// context was set in BaseFragment.onCreate. The layout and each view are looked up by
		// resource name through RUtils.
		mView = inflater.inflate(RUtils.getLayoutId(context,
				"eg_new_login_bind_all_fragment_layout"), null);
		mActivity = getActivity();
		mEGAccTv = (TextView) getView("eg_new_bind_all_eg_tv");
		mFBAccTv = (TextView) getView("eg_new_bind_all_fb_tv");
		mGPAccTv = (TextView) getView("eg_new_bind_all_gp_tv");
		mEGBindBtn = (Button) getView("eg_new_bind_all_eg_bind_btn");
		mFBBindBtn = (Button) getView("eg_new_bind_all_fb_bind_btn");
		mGPBindBtn = (Button) getView("eg_new_bind_all_gp_bind_btn");
		mBackBtn = (ImageButton) getView("eg_new_login_bind_all_back_btn");
		mFBRmBindBtn = (Button) getView("eg_new_bind_all_fb_remove_bind_btn");
		mGPRmBindBtn = (Button) getView("eg_new_bind_all_gp_remove_bind_btn");
		// Runs only after every view is found, because initText writes into these views.
		initText();
		return mView;
	}

	private View getView(String name) {
		return mView.findViewById(RUtils.getViewId(mActivity,
				name));
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		initListener();
		super.onActivityCreated(savedInstanceState);
		setBackImage(mBackBtn);
	}

	/**
	 * Loads the three row templates and shows every row as unbound. Real bind data is requested
	 * only for a logged-in non-visitor; a visitor or a missing user keeps the unbound view.
	 */
	private void initText() {
		bindAllEgTv = RUtils.getString(context,
				"eg_string_login_bind_all_eg_tv");
		bindAllFbTv = RUtils.getString(context,
				"eg_string_login_bind_all_fb_tv");
		bindAllGpTv = RUtils.getString(context,
				"eg_string_login_bind_all_gp_tv");
		initTextVisitor();
		EGUserInfo mEGUserInfo = EGLoginMgr.getInstance().getUserInfo();
		if(mEGUserInfo != null ){
			if(!mEGUserInfo.isVisitor()){
				initTextNoVisit();
			}
		}
		
	}

	/**
	 * Fetches the bind map behind a loading indicator. On success, a successful bind result for
	 * the current user is reported to EGSDKMgr before the rows are refreshed. On failure, the
	 * mapped message is shown and the rows stay as they are.
	 */
	private void initTextNoVisit() {
		UiUtil.showLoading(context);
		NetWorkMgr.getInstance().doGetBindInfo(new EGCallback.BindInfoCallback() {

			public void onBindInfoResult(int stateCode, BindInfo data) {
				EGUtil.log(TAG, "bind info ..." + stateCode);
				UiUtil.dissmissLoading(context);
				if (stateCode == 0) {
					final Map<String, String> mBindInfoMap = data.getBindInfoMap();
					EGSDKMgr.getInstance().notifyBindFinalResult(EGSDK.EG_CODE_SUCCESS,EGLoginMgr.getInstance().getUserInfo());
					refreshView(mBindInfoMap, bindAllEgTv, bindAllFbTv, bindAllGpTv);
				} else {
					UiUtil.showToast(context, StateCodeUtil
							.getStringByCode(context, stateCode));
				}
			}
		});
	}

	/**
	 * Resets the no-binding state. Each template's "+++" is replaced by the not-bound text, both
	 * unbind buttons are hidden, and all three bind buttons are shown.
	 */
	private void initTextVisitor() {
		mEGAccTv.setText(bindAllEgTv.replace("+++",
				RUtils.getString(context, "eg_string_login_bind_all_not_bind_tv")));
		
		mFBAccTv.setText(bindAllFbTv.replace("+++",
				RUtils.getString(context, "eg_string_login_bind_all_not_bind_tv")));
		
		mGPAccTv.setText(bindAllGpTv.replace("+++",
				RUtils.getString(context, "eg_string_login_bind_all_not_bind_tv")));
		
		//set visibility
		mFBRmBindBtn.setVisibility(View.GONE);
		mGPRmBindBtn.setVisibility(View.GONE);
		mEGBindBtn.setVisibility(View.VISIBLE);
		mFBBindBtn.setVisibility(View.VISIBLE);
		mGPBindBtn.setVisibility(View.VISIBLE);
	}

	private void refreshView(final Map<String, String> mBindInfoMap,
			final String bindAllEgTv, final String bindAllFbTv, final String bindAllGpTv) {
		// The view changes are posted to the UI thread rather than run on the callback's thread.
		// The rows are reset first, so any type absent from the map shows as unbound.
		context.runOnUiThread(new Runnable() {

			public void run() {
				initTextVisitor();
				initTextByBindType(mBindInfoMap, bindAllEgTv, bindAllFbTv, bindAllGpTv);
			}
		});

	}

	/**
	 * Key "0" fills the EG row with the account from the map. Keys "2" and "4" mark Facebook or
	 * Google as bound and swap the bind button for the unbind button. Any other key calls
	 * initTextVisitor, which resets all rows, including rows filled earlier in the loop. Example:
	 * the map {"0":"abc", "4":...} shows "abc" in the EG row and marks Google bound, while
	 * Facebook stays unbound.
	 */
	private void initTextByBindType(Map<String, String> mBindInfoMap,
			String bindAllEgTv, String bindAllFbTv, String bindAllGpTv) {
		Iterator<String> it = mBindInfoMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if(key.equals("0")){
				mEGBindBtn.setVisibility(View.GONE);
				String mAcc = mBindInfoMap.get("0");
				mEGAccTv.setText(bindAllEgTv.replace("+++", mAcc));
			}else if(key.equals("2")){
				showBindByType(mFBBindBtn,mFBRmBindBtn,mFBAccTv,bindAllFbTv);
			}else if(key.equals("4")){
				showBindByType(mGPBindBtn,mGPRmBindBtn,mGPAccTv,bindAllGpTv);
			}else{
				initTextVisitor();
			}
		}
	}

	private void showBindByType(Button bindBtn,Button rmBtn,TextView tvView,String bindText) {
		bindBtn.setVisibility(View.GONE);
		rmBtn.setVisibility(View.VISIBLE);
		tvView.setText(bindText.replace("+++",
				RUtils.getString(context, "eg_string_login_bind_all_bound_tv")));
	}

	private void initListener() {
		EGUtil.log(TAG, TAG + "--------->initListeners");
		//change the flag
		EGLoginMgr.getInstance().setAutoLogin(false);
		
		mEGBindBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, "call banding eg acc...");
				EGLoginMgr.getInstance().isGameBindEG = false;
				NewMainDialogActivity.getInstance().createFragmentForDialog(
						"BindAccount");
			}
		});

		mFBBindBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, "call banding Facebook acc...");
				bindType = 2;
				NetWorkMgr.getInstance().doBindFb(thirdBindCallback);
			}
		});

		mGPBindBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, "call banding google acc...");
				bindType = 4;
				NetWorkMgr.getInstance().doBindGp(thirdBindCallback);
			}
		});
		
		mFBRmBindBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, "call remove banding Facebook acc...");
				doRemoveBindOrTips(2);
			}
		});

		mGPRmBindBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EGUtil.log(TAG, "call remove banding google acc...");
				doRemoveBindOrTips(4);
			}
		});
		
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When isGameBind is set, the whole activity closes. Otherwise the dialog returns
				// to the BindTips fragment, whose relate button clears isGameBind before opening
				// this screen.
				if(EGLoginMgr.getInstance().isGameBind){
					mActivity.finish();
				}
				else{
					NewMainDialogActivity.getInstance().createFragmentForDialog(
							"BindTips");
				}
			}
		});
	}

	private void doRemoveBindOrTips(int type) {
		long currentTimes = DateTimeUtils.getCurrentUnixTimestamp();
		long bindTs = EGPreference.getBindTime(context,type);
		// 1*60*60 is 3600, in the same units as the timestamps. With a bind saved at 1000 and now
		// at 4600, the difference is 3600, so only a tip is shown. At 4601 the removal is sent.
		if(currentTimes - bindTs<=1*60*60){
			UiUtil.showToast(context, RUtils.getString(context, "eg_new_unbind_time_no_bind_tips"));
		}
		else{
			removeBindAcc(type);
		}
	}

	private void removeBindAcc(final int bindType) {
		UiUtil.showLoading(context);
		NetWorkMgr.getInstance().doRemoveThirdBind(bindType+"",
				new NetWorkMgr.EGNetCallBack() {

					public void onResult(int stateCode, NetWorkMgr.NetworkResult data) {
						UiUtil.dissmissLoading(context);
						// After a successful unbind, the rows are fetched again and auto-login is
						// re-enabled. The remembered last login type is cleared when it equals the
						// removed type.
						if (stateCode == 0) {
							initTextNoVisit();
							UiUtil.showToast(context, RUtils.getString(context, "eg_new_string_remove_bind_third"));
							EGLoginMgr.getInstance().setAutoLogin(true);
							if(EGLoginMgr.getInstance().getLastLoginType() == bindType){
								EGLoginMgr.getInstance().setLastLoginType(EGLoginMgr.NO_LOGIN_TYPE);
							}
							if(bindType == 4){
								Gp.getInstance().revokeAccess();
							}
						} else if(stateCode == StateCodeUtil.JUST_ONE_THIRD_LEFT){
							// For JUST_ONE_THIRD_LEFT, isGameGuestLogin is cleared and a tips
							// dialog is shown instead of a toast.
							EGLoginBindMgr.getInstance().isGameGuestLogin = false;
							UiUtil.showTipsGuestBound(context, RUtils.getString(context, "eg_new_string_remove_bind_dialog_tips"));
						} else{
							UiUtil.showToast(context, StateCodeUtil
									.getStringByCode(context, stateCode));
						}
					}
				});
	 }
	
	/**
	 * Used after a visitor binds Google: the cached Gp.GpUserInfo id and name go to doFastRegister
	 * with type "4". loginFbByBind does the same with the Facebook token and type "2". Both finish
	 * in mBindFastLoginCallback.
	 */
	private void loginGpByBind() {
		final String accId = Gp.GpUserInfo.UserId;
		final String nickName = Gp.GpUserInfo.Name;
		UiUtil.showLoading(context);
		NetWorkMgr.getInstance().doFastRegister(accId, "4",
				nickName, false, mBindFastLoginCallback);
	}

	private void loginFbByBind() {
		final String accId = Fb.FbUserInfo.getBtoken();
		final String nickName = Fb.FbUserInfo.Name;
		UiUtil.showLoading(context);
		NetWorkMgr.getInstance().doFastRegister(accId, "2",
				nickName, false, mBindFastLoginCallback);
	}

	private EGCallback.LoginCallback mBindFastLoginCallback = new EGCallback.LoginCallback() {

		public void onLoginResult(int stateCode, EGUserInfo userInfo) {
			UiUtil.dissmissLoading(context);
			// Success makes the third-party account the active login. The last login type comes
			// from thirdAccountType, which must parse as an integer. The bind is recorded locally,
			// listeners are notified, and the activity is closed last. On failure, a message is
			// shown only while the fragment is still attached.
			if (stateCode == 0) {
				EGLoginMgr.getInstance().setAutoLogin(true);
				EGLoginMgr.getInstance().setLastLoginType(Integer.valueOf(userInfo.thirdAccountType));
				if(userInfo.thirdAccountType.equals("4")){
					Gp.getInstance().revokeAccess();
				}
				//关联成功更新view
				initTextNoVisit();
				//保存一份当前的关联信息
				newBindInfoByVistorBound(userInfo.thirdAccountType, userInfo);
				EGLoginMgr.getInstance().notifyLoginDone(stateCode, userInfo);
				context.finish();
			} else {
				EGLoginMgr.getInstance().setAutoLogin(false);
				if(getActivity() != null){
					UiUtil.showToast(context, StateCodeUtil.getStringByCode(getActivity(), stateCode));
				}
			}
		}
	};

	/**
	 * Runs after a successful third-party bind. A visitor logs in through the newly bound account:
	 * Google for bindType 4, Facebook otherwise. A registered user keeps the session and sees the
	 * refreshed rows. A missing current user is reported as a server error.
	 */
	private void doLoginByVisitor() {
		EGUserInfo userInfo = EGLoginMgr.getInstance().getUserInfo();
		if(userInfo!=null){
			if(userInfo.isVisitor()){
				if(bindType == 4){
					loginGpByBind();
				}
				else{
					loginFbByBind();
				}
			}else{
				EGLoginMgr.getInstance().setAutoLogin(true);
				UiUtil.showToast(context, RUtils.getString(context, "eg_new_pay_banding_header"));
				initTextNoVisit();
				if(bindType == 4){
					Gp.getInstance().revokeAccess();
				}
			}
		}else{
			UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, StateCodeUtil.SERVER_ERROR));
		}
	}
}
