/*
 * Shared base for the SDK's login and binding fragments. It captures the host activity and its
 * resources in onCreate and gives subclasses helpers that complete a login. Fast Google and
 * Facebook logins go through NetWorkMgr with mFastLoginCallback. On success that callback calls
 * notifyFastLoginByFragment, which turns on auto-login, records the login type, closes the host
 * activity and reports the result to EGLoginMgr. regAccDone and newBindInfoByVistorBound update
 * the locally stored account and bind data after a registration or a bind.
 */
package com.rensara.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.AccountMgr;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.sdk.third.facebook.FbAppEvent;
import com.rensara.sdk.third.firebase.FirebaseEvent;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

/**
 * @Description (fragment base)
 */

@SuppressLint("NewApi")
public class BaseFragment extends Fragment {
       private static String TAG = "BaseFragment";
       /**
        * Host activity captured in onCreate and used by every helper here. It stays null if
        * getActivity() returned null at that point, and res is then left unset as well.
        */
       protected Activity context;
       protected Resources res;

       public void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
              EGUtil.log(TAG, "--->onCreate");
              context = getActivity();
              if(context!=null){
                     res = context.getResources();
              }
       }
       
       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
              EGUtil.log(TAG, "--->onCreateView");
              return super.onCreateView(inflater, container, savedInstanceState);
       }

       public void onActivityCreated(Bundle savedInstanceState) {
              super.onActivityCreated(savedInstanceState);
              EGUtil.log(TAG, "--->onActivityCreated");
       }

       /**
        * Replaces the back button background only when the device language is not zh-CN, compared
        * ignoring case. Otherwise the layout's own image is kept.
        */
       public void setBackImage(ImageButton mBackBtn1) {
		Drawable mBackBg = RUtils.getDrawable(context, "eg_new_findpwd_back_bg_english");
		if(!EGUtil.getLanguage(context).equalsIgnoreCase("zh-CN")){
			mBackBtn1.setBackground(mBackBg);
		}
	}
       
       //one step google
       public void gpLogin(){
              NetWorkMgr.getInstance().loginFastGoogle(mFastLoginCallback);
       }
       
       //one step fb
       public void fbLogin(){
              NetWorkMgr.getInstance().loginFastFbInternal(mFastLoginCallback);
       }

       /**
        * Saves a newly registered account as the default, carrying md5(pwd + acc) and md5(pwd).
        * For acc "abc" and pwd "123", the first hash is taken of "123abc". Auto-login and the EG
        * login type are set before notifyLoginDone, so listeners see the updated state; the
        * registration events are logged afterwards.
        */
       public void regAccDone(String acc,String pwd, int stateCode, EGUserInfo userInfo){
              AccountMgr.Account account =  new AccountMgr.Account(acc,EGUtil.md5(pwd+acc),EGUtil.md5(pwd),"0");
              AccountMgr.getInstance().addDefault(account);
              EGLoginMgr.getInstance().setAutoLogin(true);
              EGLoginMgr.getInstance().setLastLoginType(EGLoginMgr.EG_LOGIN_TYPE);
              EGLoginMgr.getInstance().notifyLoginDone(stateCode,userInfo);
              FbAppEvent.logRegEventWithParams(context, "EGAccount");
              FirebaseEvent.getInstance().firelogRegEventByAcc();
       }
       
       //bindType: key in the bind info map
       public void newBindInfoByVistorBound(String bindType,EGUserInfo userInfo){
              BindInfo mbi = EGLoginBindMgr.getInstance().mBindInfo;
              if(mbi == null){
                     mbi = new BindInfo();
              }
              mbi.getBindInfoMap().put(bindType, userInfo.account);
              EGLoginBindMgr.getInstance().mBindInfo = mbi;
       }
       
       /**
        * login done after fast
        */
       public void notifyFastLoginByFragment(int code, EGUserInfo userInfo) {
              // thirdAccountType must be a decimal integer string, because Integer.valueOf throws
              // otherwise. The host activity is finished before listeners are told the login is
              // done.
              EGLoginMgr.getInstance().setAutoLogin(true);
              EGLoginMgr.getInstance().setLastLoginType(Integer.valueOf(userInfo.thirdAccountType));
              context.finish();
              EGLoginMgr.getInstance().notifyLoginDone(code, userInfo);
       }

      
       /**
        * Result handler shared by gpLogin and fbLogin. Code 0 revokes Google access for account
        * type "4", then completes through notifyFastLoginByFragment. Code 2 only shows a Facebook
        * login tip. Any other code turns auto-login off, starts the SDK login again and shows the
        * message mapped from the code.
        */
       public EGCallback.LoginCallback mFastLoginCallback = new EGCallback.LoginCallback() {

              public void onLoginResult(int stateCode, EGUserInfo userInfo) {
                     EGUtil.log(TAG, TAG+"loginInUI:code=" + stateCode);
                     UiUtil.dissmissLoading(context);
                     if (stateCode == 0) {
                            if(userInfo.thirdAccountType.equals("4")){
                                   Gp.getInstance().revokeAccess();
                            }
                            notifyFastLoginByFragment(stateCode, userInfo);
                     } else if(stateCode == 2){
                            UiUtil.showToast(context, RUtils.getString(context,"eg_new_error_get_fb_login_tips"));
                     } else {
                            EGLoginMgr.getInstance().setAutoLogin(false);
                            EGSDKImpl.getInstance().login();
                            if (context != null)
                                   UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, stateCode));
                     }
              }
              
       };
}
