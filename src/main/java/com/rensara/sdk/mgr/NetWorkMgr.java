/*
 * Builds parameter maps for the SDK's account, login, binding, payment and configuration requests,
 * signs them with EGUtil.getMd5Sign, sends them through EGHttpUtil and passes the parsed reply to
 * a callback or a parser. Most requests run inside a Runnable given to
 * EGTurAsyncTask.runAsyncParallel, either directly or through doReqForEGNetCall and
 * doReqForEGNetCallWithDeviceId; handleGGPayByServer instead blocks its caller until the reply is
 * parsed. In each signed map the sign is computed after the other fields are in place and is added
 * last. The login paths write the resulting EGUserInfo into EGLoginMgr.mUserInfo, and the
 * bind-info and store-goods requests cache their results in EGLoginBindMgr and EGPayMgr, so later
 * calls read session state that earlier ones stored.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.ActInfo;
import com.rensara.sdk.bean.AdvInfo;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.pay.gp.Purchase;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGHttpUtil;
import com.rensara.utils.EGParserJson;
import com.rensara.utils.EGTurAsyncTask;
import com.rensara.utils.EGUtil;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding no per-request state: every request builds a fresh parameter map, except
 * doPostCSFormContent, which writes into the map shared by EGLoginMgr.
 */
public class NetWorkMgr {

    /**
     * Log tag passed to EGUtil.log by every method here.
     */
    private static String TAG = "NetWorkMgr";
    private static NetWorkMgr mInstance;
    /**
     * Fixed error texts for NetworkResult: index 0 is used by networkErr and index 1 by serverErr.
     */
    private static String[] reasons = new String[]{"please check your network", "server is error"};
    public static String egpoint = "-100";

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static NetWorkMgr getInstance() {
        if (mInstance == null) {
            mInstance = new NetWorkMgr();
        }
        return mInstance;
    }

    /**
     * Generic sender for maps that callers have already signed. GET appends params to the URL with
     * pingGetUrl and parses the reply with parserGetResult, while POST sends params as the body
     * and parses it with parserPostJson. Any other method value leaves networkResult null, and
     * then the callback is never invoked.
     */
    public void doReqForEGNetCall(final EGHttpUtil.Method method, final String url,
                                  final Map<String, String> params, final EGNetCallBack callback) {
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                String result = null;
                NetworkResult networkResult = null;
                if (method == EGHttpUtil.Method.GET) {
                    result = EGHttpUtil.doGet(EGHttpUtil.pingGetUrl(url, params));
                    networkResult = EGParserJson.parserGetResult(result);
                } else if (method == EGHttpUtil.Method.POST) {
                    result = EGHttpUtil.doPost(url, params);
                    networkResult = EGParserJson.parserPostJson(result);
                }
                // The raw response is logged before parsing is checked, so a failed parse still
                // leaves the reply in the log.
                EGUtil.log(TAG, "doReqForEGNetCall " + url + " " + result);
                // The callback is skipped when the parser returns null, so callers get no
                // notification at all in that case. When it is invoked, it runs from inside this
                // Runnable rather than on the caller's thread.
                if (callback != null && networkResult != null) {
                    callback.onResult(networkResult.code, networkResult);
                }
            }
        });

    }

    /**
     * Same flow as doReqForEGNetCall, except that the device id and the sign are added inside the
     * Runnable just before sending. Callers therefore pass an unsigned map, and that map is
     * modified in place.
     */
    public void doReqForEGNetCallWithDeviceId(final EGHttpUtil.Method method, final String url,
                                              final Map<String, String> params, final EGNetCallBack callback) {
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                // This must come before pingGetUrl or doPost so that device_id and sign are part
                // of what is sent.
                addDeviceIdAndSign(params);
                String result = null;
                NetworkResult networkResult = null;
                if (method == EGHttpUtil.Method.GET) {
                    result = EGHttpUtil.doGet(EGHttpUtil.pingGetUrl(url, params));
                    networkResult = EGParserJson.parserGetResult(result);
                } else if (method == EGHttpUtil.Method.POST) {
                    result = EGHttpUtil.doPost(url, params);
                    networkResult = EGParserJson.parserPostJson(result);
                }
                EGUtil.log(TAG, "doReqForEGNetCall " + url + " " + result);
                if (callback != null && networkResult != null) {
                    callback.onResult(networkResult.code, networkResult);
                }
            }
        });

    }

    /**
     * Adds device_id and then the sign, in that order, so device_id is covered by the sign.
     * Example: a map {uid, token} becomes {uid, token, device_id} and is then signed, and the sign
     * is put last. If a NullPointerException is thrown on the way, the trace is printed and the
     * request still goes out with whatever fields were already added, possibly without a sign.
     */
    private void addDeviceIdAndSign(Map<String, String> params) {
        Activity mContext = EGSDKImpl.getInstance().getContext();
        try {
            params.put("device_id", EGUtil.getAdvertiseIdInThread(mContext));
            String sign = EGUtil.getMd5Sign(params);
            params.put("sign", sign);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Signs on the caller's thread and then sends an async GET with no device id. The goods id is
     * read from EGPayMgr.mPayInfo under the key goods_id but sent under the key good_id.
     */
    public void doRequestEGPointAndPrice(final EGNetCallBack back) {
        EGUtil.log(TAG, "doRequestEGPointAndPrice.........");
        Map<String, String> mPayInfo = EGPayMgr.getInstance().mPayInfo;
        EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();

        Map<String, String> params = new HashMap<String, String>();
        // Without a logged-in user, uid and access_token are simply left out and the request is
        // still sent.
        if (ui != null) {
            params.put("uid", ui.longUid);
            params.put("access_token", ui.token);
        }
        params.put("good_id", mPayInfo.get("goods_id"));
        String sign = EGUtil.getMd5Sign(params);
        params.put("sign", sign);
        String https = "https://api.gamesdk.example/gamepaysdk/eg_pay/pre_data";
        doReqForEGNetCall(EGHttpUtil.Method.GET, https, params, back);

    }

    /**
     * Creates a purchase order from the pay info stored in EGPayMgr.mPayInfo, then posts it with
     * the device id and sign added asynchronously.
     */
    public void doGetPurchaseOrderId(String order_type, final EGNetCallBack back) {
        EGUtil.log(TAG, "doGetPurchaseOrderId ......");
        EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> payInfo = EGPayMgr.getInstance().mPayInfo;

        Map<String, String> params = new HashMap<String, String>();
        if (ui != null) {
            params.put("uid", ui.longUid);
            params.put("cp_uid", ui.uid);
        }
        // With no pay info stored, the method returns before any request is made, and the callback
        // is never called.
        if (payInfo == null) {
            return;
        }
        params.put("order_type", order_type);
        params.put("goods_count", "1");
        params.put("app_id", EGSDKImpl.getInstance().getAppId());
        params.put("app_platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        params.put("os", "android ");
        params.put("phone_model", EGUtil.getLocalInfo());
        params.put("pay_description", payInfo.get("pay_description"));
        params.put("server_id", payInfo.get("server_id"));
        params.put("role_id", payInfo.get("role_id"));
        params.put("goods_id", payInfo.get("goods_id"));
        params.put("notify_cp_url", payInfo.get("notify_cp_url"));
        if (ui != null) {
            // access_token is added last among the caller-side fields. The sign is still computed
            // over it later in addDeviceIdAndSign.
            params.put("access_token", ui.token);
        }
        String http = "https://api.gamesdk.example/gamepaysdk/purchase_order/create";

        doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, http, params, back);

    }

    /**
     * Posts the order id and the entered password together with uid and token, plus the device id
     * and sign added in the background.
     */
    public void doResumeEGPoint(String orderId, String eg_pointpwd, EGNetCallBack back) {
        EGUtil.log(TAG, "doResumeEGPoint ...... orderId = " + orderId);

        EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> params = new HashMap<String, String>();
        if (ui != null) {
            params.put("uid", ui.longUid);
            params.put("access_token", ui.token);
        }
        params.put("order_id", orderId);
        params.put("password", eg_pointpwd);
        params.put("app_id", EGSDKImpl.getInstance().getAppId());
        params.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);

        String http = "https://api.gamesdk.example/gamepaysdk/pay/sdk/purchase_order/eg_pay";
        doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, http, params, back);
    }

    /**
     * Requests a password reset for the given username and email. No session fields are sent, so
     * this works without a logged-in user.
     */
    public void doChgPwdByEmail(String account, String email, EGNetCallBack back) {
        EGUtil.log(TAG, "doChgPwdByEmail account = " + account + " email=" + email);
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", account);
        params.put("email", email);
        params.put("app_id", EGSDKImpl.getInstance().getAppId());
        params.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        String http = "https://api.gamesdk.example/gameusersdk/user/email_reset_password";
        doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, http, params, back);
    }

    /**
     * Registers a new account with no session fields. The value "android" is sent both as os and
     * as phone_pattern.
     */
    public void doRegister(String account, String new_pwd, EGNetCallBack back) {
        EGUtil.log(TAG, "doRegister .....");
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", account);
        params.put("password", new_pwd);
        params.put("os", "android");
        params.put("phone_pattern", "android");
        params.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        params.put("app_id", EGSDKImpl.getInstance().getAppId());
        params.put("phone_model", EGUtil.getLocalInfo());
        String http = "https://api.gamesdk.example/gameusersdk/user/regist";
        doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, http, params, back);
    }

    /**
     * Same fields as doRegister, plus the current uid and access_token when a user exists, so the
     * new account is tied to the current session.
     */
    public void doBindingRegister(String account, String new_pwd, EGNetCallBack back) {
        EGUtil.log(TAG, "doBindingRegister .....");

        EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", account);
        params.put("password", new_pwd);
        if (ui != null) {
            params.put("uid", ui.longUid);
            params.put("access_token", ui.token);
        }
        params.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        params.put("os", "android");
        params.put("phone_pattern", "android");
        params.put("app_id", EGSDKImpl.getInstance().getAppId());
        params.put("phone_model", EGUtil.getLocalInfo());
        String http = "https://api.gamesdk.example/gameusersdk/user/regist_bind";
        doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, http, params, back);
    }

    /**
     * Signed async GET carrying only uid. With no user the map is empty before signing, so sign is
     * the only field sent.
     */
    public void doGetBindEmail(EGNetCallBack back) {

        EGUtil.log(TAG, "doGetBindEmail .....");
        EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> params = new HashMap<String, String>();
        if (ui != null) {
            params.put("uid", ui.longUid);
        }
        String sign = EGUtil.getMd5Sign(params);
        params.put("sign", sign);
        String http = "https://api.gamesdk.example/gameusersdk/email/get";
        doReqForEGNetCall(EGHttpUtil.Method.GET, http, params, back);
    }

    /**
     * Signed async POST of uid and email. Unlike the register calls, it carries no device id and
     * no access token.
     */
    public void doBindingEmail(String email, EGNetCallBack back) {

        EGUtil.log(TAG, "doBindingEmail .....");
        EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> params = new HashMap<String, String>();
        if (ui != null) {
            params.put("uid", ui.longUid);
        }
        params.put("email", email);
        String sign = EGUtil.getMd5Sign(params);
        params.put("sign", sign);
        String http = "https://api.gamesdk.example/gameusersdk/email/bind";
        doReqForEGNetCall(EGHttpUtil.Method.POST, http, params, back);

    }

    /**
     * Third-party login. The map is built and signed entirely inside the Runnable, and the parsed
     * EGUserInfo is returned through the LoginCallback instead of an EGNetCallBack. The
     * third-party uid, type and silent flag are copied onto the parsed user because the reply
     * itself is not their source.
     */
    public void doFastRegister(final String third_uid, final String third_type, final String third_name,
                               final boolean silent, final EGCallback.LoginCallback callback) {
        EGUtil.log(TAG, "doFastRegister third_uid=" + third_uid + " third_type=" + third_type
                + " third_name=" + third_name);

        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("third_id", third_uid);
                params.put("third_name", third_name);
                params.put("third_type", third_type);
                params.put("app_id", EGSDKImpl.getInstance().getAppId());
                params.put("phone_model", EGUtil.getLocalInfo());
                params.put("client_plat", "android");
                params.put("app_channel", EGSDKImpl.getInstance().CHANNEL_ID);
                addDeviceIdAndSign(params);
                String http = "https://api.gamesdk.example/gameusersdk/login/third";
                String rst = EGHttpUtil.doPost(http, params);
                EGUtil.log(TAG,
                        "doFastRegister " + http + " " + rst);
                // The parsed object is used without a null check, so the code relies on
                // parserLoginJson returning an object even when the request fails.
                EGUserInfo userInfo = EGParserJson.parserLoginJson(rst);
                userInfo.thirdUid = third_uid;
                userInfo.thirdAccountType = third_type;
                userInfo.silent = silent;
                // silent 为 true 时不记录到 mUserInfo
                if (!silent) {
                    // When silent is false, the user is stored whatever userInfo.code is, so a
                    // failed login also replaces the current user. doLogin behaves differently.
                    EGLoginMgr.getInstance().mUserInfo = userInfo;
                }
                if (callback != null) {
                    callback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });
    }

    /**
     * Account and password login. Only a result with code 0 becomes the current user, and any
     * other code clears mUserInfo to null, so no stale session survives a failed login.
     */
    public void doLogin(final String account, final String new_pwd, final EGCallback.LoginCallback callback) {
        EGUtil.log(TAG, "doLogin .....");
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("login_name", account);
                params.put("password", new_pwd);
                params.put("app_id", EGSDKImpl.getInstance().getAppId());
                params.put("phone_model", EGUtil.getLocalInfo());
                params.put("client_plat", "android");
                params.put("app_channel", EGSDKImpl.getInstance().CHANNEL_ID);
                addDeviceIdAndSign(params);
                String http = "https://api.gamesdk.example/gameusersdk/login/eg";
                String rst = EGHttpUtil.doPost(http, params);
                EGUtil.log(TAG, "doLogin " + http + " " + rst);
                EGUserInfo userInfo = EGParserJson.parserLoginJson(rst);
                userInfo.silent = false;
                EGLoginMgr.getInstance().mUserInfo = userInfo.code == 0 ? userInfo : null;
                if (callback != null) {
                    callback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });
    }

    /**
     * Device login entry point. The current user is cleared first, so nothing earlier is left in
     * place while the request runs. A server-generated id is requested only when the saved id and
     * the new id are both empty or null and EGUtil.isGetAdidDone() returns true. In every other
     * case the two ids go straight to doFastDeviceLogin, even if both are empty.
     */
    public void loginFastDeviceInternal(final EGCallback.LoginCallback callback) {
        EGLoginMgr.getInstance().mUserInfo = null;
        final Context context = EGSDKImpl.getInstance().getContext();
        String device_id = EGLoginMgr.getInstance().getExistSaveDeviseId(context);
        final String newDeviceId = EGUtil.getAdvertiseIdBySave(context);
        boolean isGetAdidDownOk = EGUtil.isGetAdidDone();
        if (TextUtils.isEmpty(device_id) && TextUtils.isEmpty(newDeviceId) && isGetAdidDownOk) {
            getInstance().getFastLoginGeneId(new EGNetCallBack() {
                @Override
                public void onResult(int code, NetworkResult result) {
                    if (code == 0 && result != null) {
                        // The generated id is saved under EG_SDK_ADID before the login, so later
                        // calls to this method can find a local id. It is then sent as the new id
                        // with no old id.
                        EGFileUtils.saveString(context, EGFileUtils.EG_SDK_ADID, result.result);
                        getInstance().doFastDeviceLogin(null, result.result, callback);
                    } else {
                        // On failure the context is cast to Activity to dismiss the loading view
                        // and to show the text that StateCodeUtil maps from the code. The
                        // LoginCallback is not called on this path.
                        UiUtil.dissmissLoading((Activity) context);
                        UiUtil.showToast((Activity) context,
                                StateCodeUtil.getStringByCode((Activity) context, code));
                    }
                }
            });
        } else {
            getInstance().doFastDeviceLogin(device_id, newDeviceId, callback);
        }

    }

    /**
     * Posts old_device_id only when it is non-null. For the new id it falls back to
     * getAdvertiseIdByFastLogin when newDeviceid is null, and the whole map, excluding sign, is
     * signed.
     */
    private void doFastDeviceLogin(final String oldDeviceId, final String newDeviceid,
                                   final EGCallback.LoginCallback callback) {
        EGUtil.log(TAG, "doFastDeviceLogin ....." + oldDeviceId + " new " + newDeviceid);
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                EGSDKImpl sdkImpl = EGSDKImpl.getInstance();
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", sdkImpl.getAppId());
                params.put("phone_model", EGUtil.getLocalInfo());
                params.put("client_plat", "android");
                params.put("app_channel", sdkImpl.CHANNEL_ID);
                if (oldDeviceId != null) {
                    params.put("old_device_id", oldDeviceId);
                }
                String deviceid = newDeviceid;
                if (deviceid != null) {
                    params.put("new_device_id", deviceid);
                } else {
                    // 没有新设备 id 时，改用快速登录的设备 id
                    deviceid = EGUtil.getAdvertiseIdByFastLogin(EGSDKImpl.getInstance().getContext());
                    if (!TextUtils.isEmpty(deviceid)) {
                        params.put("new_device_id", deviceid);
                    }
                }
                String sign = EGUtil.getMd5Sign(params);
                params.put("sign", sign);
                String http = "https://api.gamesdk.example/gameusersdk/login/android/device/v2";
                String rst = EGHttpUtil.doPost(http, params);
                EGUtil.log(TAG,
                        "doFastDeviceLogin " + http + " " + rst);
                EGUserInfo userInfo = EGParserJson.parserLoginJson(rst);
                // These two lines give the new id priority over the old one. Example: old "A" and
                // new "B" give thirdUid "B"; old "A" and both new values null give "A"; both null
                // keep the parsed value.
                userInfo.thirdUid = oldDeviceId == null ? userInfo.thirdUid : oldDeviceId;
                userInfo.thirdUid = deviceid == null ? userInfo.thirdUid : deviceid;
                // Device logins record third account type "1", and the user becomes current
                // whatever the code is.
                userInfo.thirdAccountType = "1";
                userInfo.silent = false;
                EGLoginMgr.getInstance().mUserInfo = userInfo;

                if (callback != null) {
                    callback.onLoginResult(userInfo.code, userInfo);
                }

            }
        });
    }

    /**
     * Clears the current user and then starts Fb.getInstance().login. Only a result with code 0,
     * non-null info and a non-empty Btoken continues to doFbRegister, with the Btoken as the
     * third-party uid.
     */
    public void loginFastFbInternal(final EGCallback.LoginCallback tmpLoginCallback) {
        EGLoginMgr.getInstance().mUserInfo = null;
        Fb.getInstance().login(false, new Fb.LoginCallback() {
            @Override
            public void onLoginResult(Fb.FbUserInfo info, int code) {
                EGUtil.log(TAG, "loginFb result:" + code);
                if (code == 0 && info != null) {
                    if (Fb.FbUserInfo.getBtoken() != null && Fb.FbUserInfo.getBtoken().length() > 0) {
                        String uid = Fb.FbUserInfo.getBtoken();
                        doFbRegister(uid, Fb.FbUserInfo.FbId, Fb.FbUserInfo.Name, tmpLoginCallback);
                        return;
                    }

                }
                // Every other outcome reports code 2 with null user info. This callback is not
                // null-checked here.
                tmpLoginCallback.onLoginResult(2, null);
            }

        });
    }

    /**
     * Posts the Btoken as third_id and FbId as a separate fb_id. The user is stored with third
     * account type "2", whatever the code is.
     */
    private void doFbRegister(final String third_uid, final String fb_id, final String third_name,
                              final EGCallback.LoginCallback callback) {
        EGUtil.log(TAG, "doFbRegister third_uid=" + third_uid + " third_name=" + third_name);
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("third_id", third_uid);
                params.put("third_name", third_name);
                params.put("fb_id", fb_id);
                params.put("client_plat", "android");
                params.put("app_channel", EGSDKImpl.getInstance().CHANNEL_ID);
                params.put("app_id", EGSDKImpl.getInstance().getAppId());
                params.put("phone_model", EGUtil.getLocalInfo());
                addDeviceIdAndSign(params);
                String http = "https://api.gamesdk.example/gameusersdk/login/fb";
                String rst = EGHttpUtil.doPost(http, params);
                EGUtil.log(TAG, "doFbRegister " + http + " " + rst);
                EGUserInfo userInfo = EGParserJson.parserLoginJson(rst);
                userInfo.thirdUid = third_uid;
                userInfo.thirdAccountType = "2";
                userInfo.silent = false;
                EGLoginMgr.getInstance().mUserInfo = userInfo;
                if (callback != null) {
                    callback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });
    }


    /**
     * Clears the current user and then starts Gp.getInstance().login. A non-empty id is passed to
     * doFastRegister with third type "4" and silent false, so the result becomes the current user.
     * Any other outcome reports code 2 with null info.
     */
    public void loginFastGoogle(final EGCallback.LoginCallback tmpLoginCallback) {
        EGUtil.log(TAG, "loginFastGoogle....");
        EGLoginMgr.getInstance().mUserInfo = null;
        Context context = EGSDKImpl.getInstance().getContext();
        Gp.getInstance().login(false, new Gp.GpLoginCallback() {
            @Override
            public void OnLoginResult(Gp.GpUserInfo info, int code) {
                if (code == 0 && info != null) {
                    if (info.getId() != null && info.getId().length() > 0) {
                        String uid = info.getId();
                        EGUtil.log(TAG, "uid = " + uid);
                        doFastRegister(uid, "4", Gp.GpUserInfo.Name, false, tmpLoginCallback);
                        return;
                    }
                }
                tmpLoginCallback.onLoginResult(2, null);
            }
        });
    }

    /**
     * Runs synchronously: the POST and the parse both happen on the calling thread, and the
     * boolean returned is whatever parserGGJson makes of the reply. The purchase's original JSON
     * and its signature are sent unchanged, and the device id and sign are added last.
     */
    public boolean handleGGPayByServer(Purchase p, Activity act) {

        EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> params = new HashMap<String, String>();
        params.put("signed_data", p.getOriginalJson());
        params.put("google_signature", p.getSignature());
        params.put("app_id", EGSDKImpl.getInstance().getAppId());
        if (ui != null) {
            params.put("uid", ui.longUid);
            params.put("access_token", ui.token);
        }
        params.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        addDeviceIdAndSign(params);
        String https = "https://api.gamesdk.example/gamepaysdk/pay/sdk/google_pay";
        String json = EGHttpUtil.doPost(https, params);
        EGUtil.log(TAG, "handleGGPayByServer .... " + https + "---->" + json);
        return EGParserJson.parserGGJson(json, act);
    }

    /**
     * Sends an async POST for the configuration of the given platform and app. There is no
     * callback: parserSyncCfg receives the raw reply and the activity. device_id is sent as an
     * explicit empty field and is included in the sign.
     */
    public void doGetSyncCfg(final String platform_id, final String appId, final Activity mActivity) {
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", appId);
                params.put("platform_id", platform_id);
                params.put("version", "1");
                params.put("os", "android");
                params.put("device_id", "");
                String sign = EGUtil.getMd5Sign(params);
                params.put("sign", sign);
                String cfgUrl = "https://api.gamesdk.example/gameusersdk/param/confirm";
                String rst = EGHttpUtil.doPost(cfgUrl, params);
                EGUtil.log(TAG, "syncCfg " + cfgUrl + " " + rst);
                EGParserJson.parserSyncCfg(rst, mActivity);
            }
        });
    }

    /**
     * Async signed GET whose parameters are placed in the URL by pingGetUrl. The reply goes
     * straight to parserGoogleKeyJson with the activity, and no callback is involved.
     */
    public void doGetGoogleKey(final String platform_id, final String appId, final Activity mActivity) {
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("platform_id", platform_id);
                params.put("device_id", "");
                params.put("app_id", appId);
                String sign = EGUtil.getMd5Sign(params);
                params.put("sign", sign);
                String https = "https://api.gamesdk.example/gamepaysdk/google_key/get";
                String url = EGHttpUtil.pingGetUrl(https, params);
                String json = EGHttpUtil.doGet(url);
                EGUtil.log(TAG, "syncGetKey " + url + " GoogleKey json " + json);
                EGParserJson.parserGoogleKeyJson(json, mActivity);
            }
        });
    }

    /**
     * Looks up one goods item by id. The parsed EGPayMgr.Purchase, which is a different type from
     * the imported Purchase used in handleGGPayByServer, is cached in EGPayMgr.mPurchase only when
     * its code is 0; any other code clears it.
     */
    public void getOnestoreGoods(final String goods_id, final EGPayMgr.PurchaseCallback callback) {
        EGUtil.log(TAG, "getOnestoreGoods .....");
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("good_id", goods_id);
                String sign = EGUtil.getMd5Sign(params);
                params.put("sign", sign);
                String http = "https://api.gamesdk.example/gamepaysdk/one_store/good";
                String json = EGHttpUtil.doGet(EGHttpUtil.pingGetUrl(http, params));
                EGUtil.log(TAG, "get1storeGoods " + http + " " + json);
                EGPayMgr.Purchase purchase = EGParserJson.parserPurchaseJson(json);
                EGPayMgr.getInstance().mPurchase = purchase.code == 0 ? purchase : null;
                if (callback != null) {
                    callback.onPurchaseResult(purchase.code, purchase);
                }
            }
        });
    }

    /**
     * Signed GET of app_id, app_channel and client_plat. The parsed AdvInfo and its code go to the
     * callback, and nothing is cached.
     */
    public void getAdvertiseData(final EGCallback.AdvCallback callback) {
        EGUtil.log(TAG, "getAdvertiseData......");
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                EGSDKImpl sdkImpl = EGSDKImpl.getInstance();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("app_id", sdkImpl.getAppId());
                params.put("app_channel", sdkImpl.CHANNEL_ID);
                params.put("client_plat", "android");
                // getMd5Sign is called before sign is put, so the sign covers only the three
                // fields above it.
                params.put("sign", EGUtil.getMd5Sign(params));
                String http = "https://api.gamesdk.example/gameusersdk/ad/get";
                String url = EGHttpUtil.pingGetUrl(http, params);
                String response = EGHttpUtil.doGet(url);
                EGUtil.log(TAG, "" + http + " " + response);
                AdvInfo pi = EGParserJson.parseAdvJson(response);
                if (callback != null) {
                    callback.onAdvResult(pi.getCode(), pi);
                }
            }

        });
    }

    /**
     * The caller's JSON string is sent whole as a single params field, with the session token when
     * a user exists. Only the code and URL from the parsed ActInfo reach the callback.
     */
    public void doGetPage(final String jsonString, final EGCallback.ActCallBack callBack) {

        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("params", jsonString);
                EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
                if (ui != null) {
                    params.put("token", ui.token);
                }
                params.put("sign", EGUtil.getMd5Sign(params));
                String http = "https://api.gamesdk.example/gameusersdk/activity/gene_url";
                String rst = EGHttpUtil.doPost(http, params);
                EGUtil.log(TAG, http + "..." + rst);
                ActInfo info = EGParserJson.parseActPage(rst);
                int rscode = info.getCode();
                String url = info.getUrl();
                if (callBack != null) {
                    callBack.getActUrl(rscode, url);
                }
            }
        });
    }

    /**
     * Signs app_id and client_plat on the caller's thread and sends them as an async POST. The
     * reply reaches the callback through doReqForEGNetCall.
     */
    public void checkAudit(final EGNetCallBack back) {
        Map<String, String> params = new HashMap<String, String>();
        EGSDKImpl sdkImpl = EGSDKImpl.getInstance();
        params.put("app_id", sdkImpl.getAppId());
        params.put("client_plat", "android");
        String sign = EGUtil.getMd5Sign(params);
        params.put("sign", sign);
        String http = "https://api.gamesdk.example/gameusersdk/app/in_review";
        doReqForEGNetCall(EGHttpUtil.Method.POST, http, params, back);

    }


    /**
     * Fetches the current user's bindings. The BindInfo is cached in EGLoginBindMgr.mBindInfo only
     * when its code is 0, and any other code clears that cache, so the cache never holds a failed
     * reply.
     */
    public void doGetBindInfo(final EGCallback.BindInfoCallback callback) {

        EGUtil.log(TAG, "doGetBindInfo....");

        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
                Map<String, String> params = new HashMap<String, String>();
                if (ui != null) {
                    params.put("uid", ui.longUid);
                }
                String sign = EGUtil.getMd5Sign(params);
                params.put("sign", sign);
                String http = "https://api.gamesdk.example/gameusersdk/bind/info";
                String url = EGHttpUtil.pingGetUrl(http, params);
                String response = EGHttpUtil.doGet(url);
                EGUtil.log(TAG, "doGetBindInfo.." + http + "result " + response);
                BindInfo pi = EGParserJson.parseBindInfoJson(response);
                EGLoginBindMgr.getInstance().mBindInfo = pi.getCode() == 0 ? pi : null;
                if (callback != null) {
                    callback.onBindInfoResult(pi.getCode(), pi);
                }
            }

        });

    }

    /**
     * Removes the binding for the given third type. Only uid and third_type are signed; there is
     * no access token or device id.
     */
    public void doRemoveThirdBind(String thirdType, EGNetCallBack back) {
        Map<String, String> params = new HashMap<String, String>();
        EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
        if (ui != null) {
            params.put("uid", ui.longUid);
        }
        params.put("third_type", thirdType);
        String sign = EGUtil.getMd5Sign(params);
        params.put("sign", sign);
        String http = "https://api.gamesdk.example/gameusersdk/bind/rm";
        doReqForEGNetCall(EGHttpUtil.Method.POST, http, params, back);
    }

    /**
     * Shared by doBindFb and doBindGp. It binds the third-party id to the current uid through the
     * same signed-POST path that doRemoveThirdBind uses.
     */
    private void doThirdBind(String thirdId, String thirdType, String thirdName, EGNetCallBack back) {
        Map<String, String> params = new HashMap<String, String>();
        EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
        if (ui != null) {
            params.put("uid", ui.longUid);
        }
        params.put("third_id", thirdId);
        params.put("third_type", thirdType);
        params.put("third_name", thirdName);
        String sign = EGUtil.getMd5Sign(params);
        params.put("sign", sign);
        String http = "https://api.gamesdk.example/gameusersdk/bind/third";
        doReqForEGNetCall(EGHttpUtil.Method.POST, http, params, back);
    }

    /**
     * Binds rather than logs in: on a successful Fb login with a non-empty Btoken it calls
     * doThirdBind with type "2", the type doFbRegister also records. Unlike the login entry point,
     * it leaves mUserInfo untouched.
     */
    public void doBindFb(final EGNetCallBack callback) {
        EGSDKImpl sdkImpl = EGSDKImpl.getInstance();
        Context context = sdkImpl.getContext();
        Fb.getInstance().login(false, new Fb.LoginCallback() {
            @Override
            public void onLoginResult(Fb.FbUserInfo info, int code) {
                EGUtil.log(TAG, "loginFb result:" + code);
                if (code == 0 && info != null) {
                    if (Fb.FbUserInfo.getBtoken() != null && Fb.FbUserInfo.getBtoken().length() > 0) {
                        String uid = Fb.FbUserInfo.getBtoken();
                        doThirdBind(uid, "2", Fb.FbUserInfo.Name, callback);
                        return;
                    }
                }
                // Every failure path reports code 2 with null info through the EGNetCallBack.
                callback.onResult(2, null);
            }

        });
    }

    /**
     * Same shape as doBindFb, but uses the Gp login id with third type "4", matching
     * loginFastGoogle.
     */
    public void doBindGp(final EGNetCallBack tmpCallback) {
        EGUtil.log(TAG, "loginFastGoogle....");
        Gp.getInstance().login(false, new Gp.GpLoginCallback() {
            @Override
            public void OnLoginResult(Gp.GpUserInfo info, int code) {
                if (code == 0 && info != null) {
                    if (info.getId() != null && info.getId().length() > 0) {
                        String uid = info.getId();
                        EGUtil.log(TAG, "uid = " + uid);
                        doThirdBind(uid, "4", Gp.GpUserInfo.Name, tmpCallback);
                        return;
                    }
                }
                tmpCallback.onResult(2, null);
            }
        });
    }

    /**
     * Sends the fb_ids string exactly as the caller formatted it, together with app_id. The
     * callback receives the parsed map directly, with no status code.
     */
    public void doGetUidFromFB(final String fbids, final EGCallback.GetFbCPUidCallback uidCallback) {
        EGUtil.log(TAG, "doGetUidFromFB....");

        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fb_ids", fbids);
                params.put("app_id", EGSDKImpl.getInstance().getAppId());
                String sign = EGUtil.getMd5Sign(params);
                params.put("sign", sign);
                String http = "https://api.gamesdk.example/gameusersdk/login/cp_uid";
                String response = EGHttpUtil.doPost(http, params);
                EGUtil.log(TAG, "" + http + "get result.." + response);
                Map<String, String> fbidsMap = EGParserJson.parseGetFbCpUid(response);
                // Calling size() here relies on parseGetFbCpUid returning a map even for a failed
                // reply.
                EGUtil.log(TAG, "get parsre map.." + fbidsMap.size());
                if (uidCallback != null) {
                    uidCallback.onGetUidResult(fbidsMap);
                }
            }

        });
    }

    /**
     * The sign is computed over an empty map, so it is the only field posted. The reply text is
     * what loginFastDeviceInternal saves and uses as the new device id.
     */
    public void getFastLoginGeneId(EGNetCallBack back) {
        EGUtil.log(TAG, "getFastLoginGeneId .....");
        HashMap<String, String> params = new HashMap<>();
        String sign = EGUtil.getMd5Sign(params);
        params.put("sign", sign);
        String http = "https://api.gamesdk.example/gameusersdk/login/id/gene";
        doReqForEGNetCall(EGHttpUtil.Method.POST, http, params, back);
    }


    /**
     * Writes straight into the map held in EGLoginMgr.mCSFormInfo instead of a copy, so every
     * field set here, sign included, stays in that shared map after the call. The sender here is
     * the user's uid field, not the longUid used by the other requests.
     */
    public void doPostCSFormContent(final String subject, final String content, final EGNetCallBack callback) {
        EGUtil.log(TAG, "doPostCSFormContent .....");
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                EGUserInfo ui = EGSDKImpl.getInstance().getUserInfo();
                Map<String, String> params = EGLoginMgr.getInstance().mCSFormInfo;
                params.put("app_id", EGSDKImpl.getInstance().getAppId());
                if (ui != null) {
                    params.put("uid", ui.uid);
                }
                params.put("subject", subject);
                params.put("content", content);
                params.put("phone_model", EGUtil.getLocalInfo());
                params.put("client_plat", "android");
                String sign = EGUtil.getMd5Sign(params);
                params.put("sign", sign);
                String http = "https://api.gamesdk.example/gameusersdk/feedback";
                String response = EGHttpUtil.doPost(http, params);
                // Unlike doReqForEGNetCall, the result is used without a null check and the reply
                // is not logged.
                NetworkResult result = EGParserJson.parserPostJson(response);
                if (callback != null) {
                    callback.onResult(result.code, result);
                }
            }

        });
    }


    /**
     * Receives the status code and the parsed result. The Fb and Gp bind failure paths pass code 2
     * with a null info.
     */
    public interface EGNetCallBack {
        public void onResult(int result, NetworkResult info);
    }

    /**
     * Parsed reply of the generic requests. The code starts as StateCodeUtil.NO_NETWORK, so an
     * object the parser never updates reads as a network failure.
     */
    public static class NetworkResult {
        public int code = StateCodeUtil.NO_NETWORK;
        public String result;

        /**
         * Sets the no-network code and the first text in reasons.
         */
        public void networkErr() {
            code = StateCodeUtil.NO_NETWORK;
            result = reasons[0];
        }

        /**
         * Sets the server-error code and the second text in reasons.
         */
        public void serverErr() {
            code = StateCodeUtil.SERVER_ERROR;
            result = reasons[1];
        }

    }

}
