/*
 * Connects a game to the Facebook SDK for login, link and screenshot sharing, game requests,
 * friend lists and app-event logging, through one shared instance. Each public entry point (login,
 * request, feed, friendList) stores its callback and any input, sets pendingAction, then calls
 * getToken. getToken either reuses the current access token or starts a read-permission login,
 * whose result comes back through loginCallback once onActivityResult is forwarded.
 * getUserInfoByToken then fetches the /me profile, and handleUserInfoByPendingAction finishes
 * whatever pendingAction names. init must run first, because it creates the callbackManager and
 * dialogs that every later step relies on.
 */
package com.rensara.sdk.third.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGParserJson;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fb {

    /**
     * Facebook ids that getCpUidFromFbid serializes for the server uid lookup; cleared whenever an
     * installed-friends response arrives.
     */
    public List<String> fb_ids;
    /**
     * Names the operation that the next token or profile result must complete. Only LOGIN, FEED,
     * REQUEST and FRIEND_LIST have their own branches; any other value falls to the default cases.
     * It survives activity recreation through onSaveInstanceState and onCreate.
     */
    public enum PendingAction {
        NONE,
        LOGIN,
        REQUEST,
        FEED,
        POST_STATUS_UPDATE,
        POST_PHOTO,
        FRIEND_LIST
    }
    /**
     * code is 0 once token_for_business is stored, and -1 on any failure; user is null when no
     * profile was read.
     */
    public interface LoginCallback{
        void onLoginResult(FbUserInfo user, int code);
    }

    /**
     * Codes seen in this class: 0 shared, -1 error or dialog unavailable, -2 cancelled, -3
     * Facebook app absent, -4 no screenshot.
     */
    public interface FeedCallback{
        void onFeedResult(int code);
    }
    /**
     * On success, code is the number of request recipients (3 recipients gives 3); -2 means
     * cancelled and -1 means error.
     */
    public interface InviteCallback {
        void onInviteResult(int code);

    }
    /**
     * Codes: 0 with the merged list, 1 with null when both source lists are empty, -1 with null
     * when no token or profile, -3 with null when the bind check fails.
     */
    public interface FriendListCallback {
        void onGetFriendsResult(int code, List<FriendsInfo> friendsInfoList);
    }

    private static final String TAG = "Fb";

    /**
     * Bundle key that holds pendingAction.name() between onSaveInstanceState and onCreate.
     */
    private final String PENDING_ACTION_BUNDLE_KEY = "com.rensara.sdk.third.fb.any:PendingAction";
    private Activity mActivity;
    private Fb.LoginCallback mLoginCallback;
    /**
     * When false, getUserInfoByToken shows a loading dialog while /me is fetched; login sets it
     * for each call.
     */
    private boolean mLoginSilent = true;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static Fb mFb;

    private List<FriendsInfo> installInfoList;
    private List<FriendsInfo> invitableInfoList;

    /**
     * Static, so it is shared by every Fb instance; handleFbShare reads only its "Url" entry.
     */
    private static Map<String, String> mFeedInfo;
    private Fb.FeedCallback mFeedCallback;

    /**
     * request() puts only "Message" and "ToIds", so "ActionType" and "ObjectId" read in
     * handleRequest are null for maps built there.
     */
    private Map<String, String> mRequestInfo;

    private Fb.InviteCallback mInviteCallback ;
    private Fb.FriendListCallback mFriendListCallback;

    /**
     * Profile from the latest /me response; set to null by every failure path before callbacks
     * run.
     */
    public FbUserInfo mLastUser;
    /**
     * Created in init; onActivityResult forwards to it, so calling that before init has no manager
     * to use.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private GameRequestDialog requestDialog;

    /**
     * Snapshot taken at construction; the login and profile callbacks re-read it from EGLoginMgr
     * before using it.
     */
    private boolean autoLogin= EGLoginMgr.getInstance().isAutoLogin();

    public PendingAction pendingAction = PendingAction.NONE;
    AccessToken mToken;

    /**
     * Last merged friend list handed to the game; kept when a later merge produces nothing.
     */
    private List<FriendsInfo> friendsInfoList = new ArrayList<FriendsInfo>();
    /**
     * Installed friends that the server matched to a cp uid.
     */
    private List<FriendsInfo> installCpUidList = new ArrayList<FriendsInfo>();
    /**
     * Count passed to invitable_friends.limit(N); starts at 5 and is replaced by any non-negative
     * count parsed from the installed-friends response.
     */
    private int limit = 5;



    public Fb() {
        fb_ids = new ArrayList<String>();
    }

    public static Fb getInstance() {
        if(mFb == null) {
            mFb = new Fb();
        }
        return mFb;
    }

    /**
     * Changes the activity used for UI-thread work and toasts; the share and request dialogs stay
     * bound to the activity given to init.
     */
    public void setActivity(Activity activity){
        mActivity = activity;
    }
    /**
     * sdkInitialize runs before any other SDK call. The single callbackManager must exist before
     * the login, share and request callbacks are registered, because all three receive their
     * results through onActivityResult.
     */
    public void init (Activity activity) {
        mActivity = activity;
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        AppEventsLogger.activateApp(mActivity.getApplication());

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

        initShare(activity, callbackManager);
        initRequest(activity, callbackManager);
    }

    private void initShare(Activity activity, CallbackManager callbackManager){
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, shareCallback);
    }


    /**
     * Maps game-request dialog outcomes to InviteCallback: cancel gives -2, error shows a toast
     * and gives -1, and success gives the recipient count.
     */
    private void initRequest(Activity activity, CallbackManager callbackManager){
        requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onCancel() {
                EGUtil.log(TAG,"req result cancel");
                if(mInviteCallback != null) {
                    mInviteCallback.onInviteResult(-2);
                }
            }

            @Override
            public void onError(FacebookException error) {
                if(error != null) {
                    Toast.makeText(mActivity, "Request error:" + error.toString(), Toast.LENGTH_SHORT).show();
                }
                if(mInviteCallback != null) {
                    mInviteCallback.onInviteResult(-1);
                }
            }

            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                int size = result.getRequestRecipients().size();
                EGUtil.log(TAG,"req result ok " + size);
                if(mInviteCallback != null) {
                    mInviteCallback.onInviteResult(size);
                }
            }
        });
    }

    /**
     * Login results all end in getUserInfoByToken unless a cancelled auto-login is redirected to
     * the SDK's own login.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult result) {
            mToken = result.getAccessToken();
            EGUtil.log(TAG, "onSuccess token:" + mToken);
            getUserInfoByToken();
        }

        @Override
        public void onCancel() {
            // On cancel, mToken still holds what isHasToken read, so a missing token leads to the
            // pending action's failure callback.
            EGUtil.log(TAG, "onCancel == "+pendingAction+"autoLogin=="+autoLogin);
            autoLogin=EGLoginMgr.getInstance().isAutoLogin();
            if(autoLogin&& pendingAction == PendingAction.LOGIN){
                // Auto-login is switched off before EGSDK login, so a second cancel takes the else
                // branch instead of looping back here.
                EGLoginMgr.getInstance().setAutoLogin(false);
                EGSDK.getInstance().login();
            }else {
                getUserInfoByToken();
            }
        }

        @Override
        public void onError(FacebookException error) {
            EGUtil.log(TAG, "onError:" +error.getLocalizedMessage());
            // Clearing the token sends getUserInfoByToken down the null-token path, which reports
            // failure to the pending action's callback.
            mToken = null;
            getUserInfoByToken();
        }
    };

    /**
     * Shared by the link share in handleFbShare and the photo share in fbShareImg; both report
     * through mFeedCallback.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            EGUtil.log(TAG, "Canceled");
            if(mFeedCallback != null) {
                mFeedCallback.onFeedResult(-2);
            }
        }

        @Override
        public void onError(FacebookException error) {
            if(mFeedCallback != null) {
                mFeedCallback.onFeedResult(-1);
            }
            EGUtil.log(TAG, String.format("Error: %s", error.toString()));
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            EGUtil.log(TAG, "Success!" + result.getPostId());

            if(mFeedCallback != null) {
                mFeedCallback.onFeedResult(0);
            }
        }
    };

    /**
     * A usable cached token skips the login dialog. Otherwise the login is started on the UI
     * thread, and its result arrives through loginCallback.
     */
    private void getToken(){
        EGUtil.log(TAG, "1. getToken");

        if (isHasToken()) {
            EGUtil.log(TAG, "1. getToken cached");
            getUserInfoByToken();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EGUtil.log(TAG, "1. getToken by logInWithPublishPermissions");
                    LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile","user_friends","email"));
                }
            });
        }
    }


    /**
     *   获取当前access_token，判断是否可直接使用
     *
     */
    private boolean isHasToken(){
        // mToken is set here even when false is returned, so later steps see the current token or
        // null.
        boolean has = false;
        mToken = AccessToken.getCurrentAccessToken();
        //token不为null且未过期，并且是登录操作或已具备所需权限
        if(mToken !=null && !mToken.isExpired()) {

            // LOGIN accepts any unexpired token; other actions also need public_profile and
            // user_friends. For example, FEED with an unexpired token lacking user_friends returns
            // false and opens the login dialog.
            if (pendingAction == PendingAction.LOGIN || hasPublishPermission()) {
                has = true;
            }
        }
        return has;
    }
    /**
     * Reports the failure to the callback that belongs to the pending action. A FEED failure is
     * also sent to the invite callback when one is set; a REQUEST failure goes to the invite
     * callback; all other actions go through notifyResult with a null user, which reports -1 to
     * the login callback.
     */
    private void handleTokenIsNull(){

        // Cleared first so nothing reads a stale profile after the failure.
        mLastUser = null;
        switch (pendingAction){
            case FEED:
                if(mFeedCallback != null) {
                    mFeedCallback.onFeedResult(-1);
                }
                if(mInviteCallback != null) {
                    mInviteCallback.onInviteResult(-1);
                }
                break;
            case REQUEST:
                if(mInviteCallback != null) {
                    mInviteCallback.onInviteResult(-1);
                }
                break;
            // Friend-list failures report -1 with a null list.
            case FRIEND_LIST:
                if(mFriendListCallback != null) {
                    mFriendListCallback.onGetFriendsResult(-1,null);
                }

                break;
            default:
                notifyResult(null,-1);
                break;
        }
        EGUtil.log(TAG, "2. getUserInfoByToken null");

    }

    /**
     * Needs mToken set by isHasToken or loginCallback. It sends an asynchronous /me request, and
     * the response decides between the pending action, a login retry and failure reporting.
     */
    private void getUserInfoByToken(){

        EGUtil.log(TAG, "2. getUserInfoByToken");
        if(mToken == null) {
            handleTokenIsNull();
            return;
        }
        if (!mLoginSilent&&mActivity!=null) {
            UiUtil.showLoading(mActivity,"Loading");
        }
        EGUtil.log(TAG, "2. getUserInfoByToken token_for_business");
        GraphRequest request = GraphRequest.newMeRequest(mToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                EGUtil.log(TAG, "2. getUserInfoByToken requestme ok");
                // Re-read because the auto-login flag can change while the request is in flight.
                autoLogin=EGLoginMgr.getInstance().isAutoLogin();
                if (mActivity!=null) {
                    UiUtil.dissmissLoading(mActivity);
                }
                // Reset before parsing so a failed response cannot leave the previous profile in
                // place.
                mLastUser=null;
                if (object != null) {
                    EGUtil.log(TAG, "got user info:" + object.toString());
                    mLastUser = new FbUserInfo();
                    // optString yields an empty string for a missing field. FbUserInfo fields are
                    // static, so these writes change the values every FbUserInfo sees.
                    mLastUser.Name = object.optString("name");
                    mLastUser.FbId = object.optString("id");
                    handleUserInfoByPendingAction();
                }else if (autoLogin&&pendingAction == PendingAction.LOGIN){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EGUtil.log(TAG, "1. getToken by logInWithPublishPermissions");
                            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile","user_friends","email"));
                        }
                    });
                } else {
                    // No profile: the pending action's callback hears the failure.
                    handleTokenIsNull();
                }

            }
        });
        request.executeAsync();
    }
    /**
     * LOGIN needs one more request for token_for_business, FEED and REQUEST open dialogs, and
     * FRIEND_LIST starts the friend fetch; other actions do nothing here.
     */
    private void handleUserInfoByPendingAction(){
        EGUtil.log(TAG, "3. handleUserInfoByPendingAction");
        switch (pendingAction) {
            case LOGIN:
                getUserInfoAndNotify();
                break;
            case FEED:
                handleFbShare(mLastUser);
                break;

            case REQUEST:
                handleRequest(mLastUser);
                break;

            case FRIEND_LIST:
                handleFriendResult();
                break;
            default:
                break;
        }
    }

    private void handleFriendResult() {
        getInstallAppFriends(AccessToken.getCurrentAccessToken());
    }

    /**
     * Invitable friends come first, then cp-uid-matched installed friends, and duplicates are
     * removed through EGUtil. An invitable list whose first entry has FbId "-1" is left out. If
     * nothing is added, for example when that list is dropped and no installed friend matched,
     * code 0 is sent with the previously stored friendsInfoList.
     */
    private void notifyFriendsResult() {
        List<FriendsInfo> list = new ArrayList<FriendsInfo>();
        //两个列表都为空，直接返回null
        if (installCpUidList.size()==0&&invitableInfoList.size()==0){
            mFriendListCallback.onGetFriendsResult(1, null);
        }
        else {
            if (invitableInfoList.size()>0&&!invitableInfoList.get(0).getFbId().equals("-1")){
                list .addAll(invitableInfoList);
            }
            if (installCpUidList.size()>0){
                list .addAll(installCpUidList);
            }
            if (list.size()>0) {
                friendsInfoList=EGUtil.removeDuplicate(list);
            }
            mFriendListCallback.onGetFriendsResult(0, friendsInfoList);
        }
    }



    /**
     * 通过Fbid的集合获取CpUid
     */
    private void getCpUidFromFbid(final List<FriendsInfo> list){
        //根据集合去请求获取中台的cpuid列表
        String fbIdsJson = EGParserJson.jsonFromFbId(fb_ids);
        // The lookup serializes fb_ids, not list. A friend is kept when its FbId is a key in the
        // returned map: list [A, B] with map {B: x} gives installCpUidList [B with cp uid x]. The
        // invitable-friends request always follows.
        NetWorkMgr.getInstance().doGetUidFromFB(fbIdsJson, new EGCallback.GetFbCPUidCallback() {
            @Override
            public void onGetUidResult(Map<String, String> fbIdToCpUid) {
                //存储有cpuid的好友信息，传递给游戏
                if (fbIdToCpUid.size() > 0) {
                    // Rebuilt only when the map has entries; an empty map leaves the list as
                    // getInstallAppFriends cleared it.
                    installCpUidList.clear();
                    for (FriendsInfo friends : list) {
                        String fbId = friends.getFbId();
                        if(fbIdToCpUid.containsKey(fbId)){
                            String cpUid = fbIdToCpUid.get(fbId);
                            friends.setFbFriendsCpUid(cpUid);
                            installCpUidList.add(friends);
                        }
                    }
                }
                //最终进行不同数量限制的请求
                getInvitableFriends(AccessToken.getCurrentAccessToken(), limit);
            }
        });
    }



    /**
     * 获取安装了游戏的游戏好友信息
     */
    private void getInstallAppFriends(final AccessToken token){
        // Asks for friends with name and picture url. The parsed total becomes the invitable
        // limit, so a parsed count of 12 later requests invitable_friends.limit(12), while a
        // negative count keeps the old limit.
        UiUtil.showLoading(mActivity);
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                token, new GraphRequest.GraphJSONArrayCallback() {


                    @Override
                    public void onCompleted(JSONArray array, GraphResponse response) {
                        UiUtil.dissmissLoading(mActivity);
                        //处理返回的数据信息
                        String installAppFriendsResponse = response.getRawResponse();
                        EGUtil.log(TAG, "already install app friends..." + installAppFriendsResponse);
                        //返回获取游戏好友的最大数量
                        int num =EGParserJson.parseFbFriendsCount(installAppFriendsResponse);
                        if (num >= 0) {
                            limit = num;
                        }
                        // Cleared before parsing so ids and friends from an earlier friend list
                        // request are not sent or delivered again.
                        getInstance().fb_ids.clear();
                        installCpUidList.clear();
                        //获取安装游戏的好友信息集合实体
                        installInfoList = EGParserJson.parseFbInvitableFriend(installAppFriendsResponse, true);
                        //获取成功，并根据游戏中台请求获取cpuid
                        if (installInfoList.size()>0&&!installInfoList.get(0).getFbId().equals("-1")) {
                            getCpUidFromFbid(installInfoList);
                        }else{
                            //若失败了，直接继续获取可邀请的好友列表
                            getInvitableFriends(token, limit);

                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name,picture{url}");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * 获得要邀请好友的列表
     */
    private void getInvitableFriends(final AccessToken token, final int limit){
        // Sends GET /me/ with fields "invitable_friends.limit(N)"; limit 5 becomes
        // "invitable_friends.limit(5)". It must run after the cp uid step, because
        // notifyFriendsResult merges installCpUidList as that step left it.
        GraphRequest request =GraphRequest.newGraphPathRequest(
                token,
                "/me/",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        String invitableFriendsResponse = response.getRawResponse();
                        EGUtil.log(TAG, "invitable friends..." + invitableFriendsResponse);
                        //获取可邀请的未安装的好友信息集合实体
                        invitableInfoList = EGParserJson.parseFbInvitableFriend(invitableFriendsResponse, false);
                        //若之前获取的可邀请好友与安装的好友都不为空，组合属性之后传递好友列表,若之前的全为空，传递异常码
                        notifyFriendsResult();
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "invitable_friends.limit("+limit+")");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * A second /me request, made with the current token, reads token_for_business into
     * FbUserInfo.Btoken. Success notifies with code 0. A missing field, a missing JSON object or a
     * Graph error notifies with -1 and the profile still attached.
     */
    private void getUserInfoAndNotify(){

        Bundle params = new Bundle();
        params.putString("fields", "token_for_business");
        /* make the API call */
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        EGUtil.log(TAG, "response = " + response.toString());
                        /* handle the result */
                        if(response.getError() == null) {
                            try {
                                mLastUser.Btoken = response.getJSONObject().getString("token_for_business");
                                notifyResult(mLastUser, 0);
                            } catch (JSONException | NullPointerException e) {
                                // No token_for_business in the answer, or no JSON object at all.
                                e.printStackTrace();
                                notifyResult(mLastUser, -1);
                            }
                        }else{
                            notifyResult(mLastUser, -1);

                        }
                    }
                }
        ).executeAsync();
    }

    /**
     * Needs a profile, feed info and a showable link dialog, otherwise it reports -1. Only the
     * "Url" entry becomes the shared link. The dialog is shown on the UI thread because this runs
     * from a Graph callback.
     */
    private void handleFbShare(Fb.FbUserInfo user){

        boolean can = ShareDialog.canShow(ShareLinkContent.class);
        if (user == null ||mFeedInfo == null || !can) {
            if (mFeedCallback!=null) {
                mFeedCallback.onFeedResult(-1);
            }
            EGUtil.log(TAG,"feed failed. "+user+"/"+mFeedInfo+"/"+can);
            return;
        }
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            EGUtil.log(TAG, "feed can show now");
            final ShareLinkContent.Builder cb = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(mFeedInfo.get("Url")));
            EGUtil.log(TAG, " Url=" + mFeedInfo.get("Url"));
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareDialog.show(cb.build());
                }
            });
        }
    }

    /**
     * Action type rule: null gives TURN, "askfor" gives ASKFOR, "send" gives SEND, and any other
     * text sets none. Maps built by request() carry no ActionType, so they send TURN.
     */
    private void handleRequest(Fb.FbUserInfo user){

        if (user == null ||mRequestInfo == null) {
            EGUtil.log(TAG,"request failed");
            if (mInviteCallback!=null) {
                mInviteCallback.onInviteResult(-1);
            }

            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EGUtil.log(TAG,"request dialog now");
                String toIds = mRequestInfo.get("ToIds");
                String act = mRequestInfo.get("ActionType");
                String objId = mRequestInfo.get("ObjectId");
                GameRequestContent.Builder cb = new GameRequestContent.Builder();

                if (toIds != null) {
                    cb.setTo(toIds);
                }
                if (act !=null) {
                    if (act.contentEquals("askfor")) {
                        cb.setActionType(GameRequestContent.ActionType.ASKFOR);
                    } else if (act.contentEquals("send")) {
                        cb.setActionType(GameRequestContent.ActionType.SEND);
                    }
                } else {
                    cb.setActionType(GameRequestContent.ActionType.TURN);
                }
                if (objId != null) {
                    cb.setObjectId(objId);
                }
                cb.setMessage(mRequestInfo.get("Message"));
                requestDialog.show(cb.build());
            }
        });

    }
    /**
     * silent=true suppresses the loading dialog. Requires init, since getToken uses mActivity and
     * the login result needs callbackManager.
     */
    public void login(boolean silent,Fb.LoginCallback callback){
        EGUtil.log(TAG, "login");
        mLoginSilent = silent;
        mLoginCallback = callback;
        pendingAction = PendingAction.LOGIN;
        getToken();

    }


    /**
     * The callback is stored at once. A new info map and pendingAction are set on the UI thread
     * just before getToken, so the token check and any login also start there.
     */
    public void request(final String message, final String to, Fb.InviteCallback callback){
        EGUtil.log(TAG,"message="+message);
        mInviteCallback = callback;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRequestInfo = new HashMap<String, String>();
                mRequestInfo.put("Message", message);
                mRequestInfo.put("ToIds", to);
                pendingAction = PendingAction.REQUEST;
                getToken();
            }
        });
    }

    /**
     * The caller's map is stored as given; handleFbShare reads its "Url" entry after the token and
     * profile steps.
     */
    public void feed(final Map<String,String> info, FeedCallback callback){
        mFeedCallback = callback;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFeedInfo = info;
                pendingAction = PendingAction.FEED;
                getToken();
            }
        });
    }

    /**
     * If not logged in, a toast is shown and the callback is not called. Account type "2" goes
     * straight to the token step. Any other account needs bind info containing key "2"; without it
     * the callback gets -3.
     */
    public void friendList(FriendListCallback callback){
        mFriendListCallback = callback;
        final boolean isLogin = EGLoginMgr.getInstance().isLogined();
        if (!isLogin) {
            UiUtil.showToast(mActivity, RUtils.getString(mActivity,"eg_string_check_no_login"));;
            return;
        }
        //判断是否需要校验绑定信息
        boolean checkout = isCanGetFriends();
        if (checkout){
            pendingAction = PendingAction.FRIEND_LIST;
            getToken();
            return;
        }
        else {
            UiUtil.showLoading(mActivity);
            NetWorkMgr.getInstance().doGetBindInfo(new EGCallback.BindInfoCallback() {
                @Override
                public void onBindInfoResult(int code, BindInfo bindInfo) {
                    UiUtil.dissmissLoading(mActivity);
                    if(bindInfo != null && bindInfo.getBindInfoMap().size()!=0
                            && bindInfo.getBindInfoMap().containsKey("2")) {
                        pendingAction = PendingAction.FRIEND_LIST;
                        getToken();
                    }else {
                        mFriendListCallback.onGetFriendsResult(-3,null);
                    }
                }
            });
        }
    }


    /**
     * True only when thirdAccountType equals "2"; null or any other value gives false.
     */
    private boolean isCanGetFriends(){
        String accountType = EGLoginMgr.getInstance().getUserInfo().thirdAccountType;
        if (accountType != null) {
            if (accountType.equals("2")) {
                return true;
            }
        }
        return false;
    }


    /**
     * No callback is involved; when AppInviteDialog cannot show, nothing happens.
     */
    public void invite(final String appLinkUrl, final String previewImageUrl){

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(appLinkUrl)
                            .setPreviewImageUrl(previewImageUrl)
                            .build();

                    AppInviteDialog.show(mActivity, content);
                }
            }
        });
    }

    /**
     * Callback codes: -4 no screenshot, -3 Facebook app absent, -1 photo dialog cannot show. Other
     * results arrive through shareCallback, which sends 0, -1 or -2.
     */
    public void screenShotToShare(FeedCallback callback) {
        // Stored first, so the later photo-share result from shareCallback reaches this caller.
        mFeedCallback = callback;
        Bitmap bitmap = screenShot();

        if(bitmap == null) {
            if(callback != null) {
                callback.onFeedResult(-4);
            }
            return;
        }

        fbShareImg(bitmap);
    }

    /**
     * Returns the decor view's drawing cache, leaving caching enabled; null when there is no
     * activity or it is finishing.
     */
    private Bitmap screenShot(){

        if (mActivity != null && !mActivity.isFinishing()) {
            View decorView = mActivity.getWindow().getDecorView();
            decorView.setDrawingCacheEnabled(true);
            decorView.buildDrawingCache();
            return decorView.getDrawingCache();
        }
        return null;
    }

    /**
     * Checks that the Facebook app exists before building content, then shows the photo dialog
     * only when the SDK reports it can.
     */
    private void fbShareImg(final Bitmap bitmap){

        if (mActivity != null && !mActivity.isFinishing()) {
            if(!EGUtil.isFbExist(mActivity)) {
                if (mFeedCallback != null) {
                    mFeedCallback.onFeedResult(-3);
                }
                return;
            }

            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                shareDialog.show(content);
            } else if (mFeedCallback != null) {
                mFeedCallback.onFeedResult(-1);
            }
        }
    }

    /**
     * All three fields are static, so every FbUserInfo shares the same values, and a new instance
     * starts with what the last login stored; getBtoken reads that shared value.
     */
    public static class FbUserInfo{

        public static String Name;
        public static String FbId;
        public static String Btoken;

        public static String getBtoken() {
            return Btoken;
        }
    }

    /**
     * Restores pendingAction saved by onSaveInstanceState, so a result that arrives after
     * recreation is handled for the same action.
     */
    public void onCreate(Bundle savedInstanceState){

        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            if(!TextUtils.isEmpty(name)) {
                try {
                    pendingAction = PendingAction.valueOf(name);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The host activity must forward its results here; without this, login, share and request
     * callbacks never fire.
     */
    public void  onActivityResult(int requestCode,int resultCode,Intent data){
        EGUtil.log(TAG,"onActivityResult");
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy(){
    }

    public void onSaveInstanceState(Bundle outState)
    {
        EGUtil.log(TAG,"onSaveInstanceState");
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }


    /**
     * A null user always reports -1 whatever code was passed; otherwise the given code goes to the
     * login callback. mLastUser is updated in both cases.
     */
    private void notifyResult(Fb.FbUserInfo user,int code){

        EGUtil.log(TAG,"notifyResult:" + code+" user:"+user);
        mLastUser = user;
        if (user == null) {
            if (mLoginCallback!=null) {
                EGUtil.log(TAG,"Notify OnLoginCallback.onLoginResult");
                mLoginCallback.onLoginResult(user, -1);

            }
        } else {
            EGUtil.log(TAG,"Goet user.code:" + code+" user.name:" + user.Name+" user.token:" + FbUserInfo.Btoken);
            if (mLoginCallback!=null) {
                EGUtil.log(TAG,"Notify OnLoginCallback.onLoginResult");
                mLoginCallback.onLoginResult(user, code);
            }
        }
    }

    /**
     * True only when the current token grants both public_profile and user_friends; email is not
     * checked.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("public_profile")&&accessToken.getPermissions().contains("user_friends");
    }

    /**
     * 自定义log功能
     */
    public void loggerLevel(int loggerLevel) {
        // This and the other logging methods pass mActivity, so init or setActivity must have run
        // first.
        FbAppEvent.loggerLevel(mActivity, loggerLevel);
    }

    /**
     * 游戏完成新手任务
     */

    public void loggerTutorial() {
        FbAppEvent.loggerTutorial(mActivity);
    }

    /**
     * 游戏内购买
     */
    public void logPurchase(double purchaseAmount, String currency) {
        FbAppEvent.logPurchase(mActivity, purchaseAmount, currency);
    }

    public void logEvent(String eventName){
        FbAppEvent.logEvent(mActivity, eventName);
    }


}
