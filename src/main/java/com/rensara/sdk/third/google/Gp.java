/*
 * Wraps Google Sign-In for an Android activity through one shared instance. init builds the
 * sign-in options and API client, and must run before login, onStart or onStop touch the client.
 * login launches the sign-in intent; the host activity's onActivityResult must be forwarded here
 * so the result goes through handleSignInResult and notifyResult to the registered callback.
 * Connection failures are passed to BaseGameUtils for resolution, with mResolvingConnectionFailure
 * marking that one is already underway.
 */
package com.rensara.sdk.third.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.google.basegameutils.BaseGameUtils;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;

public class Gp implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks{
    private static final String TAG = "Gp";

    // request code used when resolving a connection failure
    private static final int RC_SIGN_IN = 9001;
    // request code of the Google sign-in intent
    private static final int RC_SIGN_IN_M = 9002;
    /**
     * Request code checked in onActivityResult; a RESULT_RECONNECT_REQUIRED response under it
     * disconnects the client.
     */
    private static final int RC_UNUSED = 5001;

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static Gp mGp = null;
    private GoogleApiClient client;
    private Activity mActivity;
    private GpLoginCallback mLoginCallback;
    public GpUserInfo mLastUser;
    /**
     * Set when a failure resolution starts; cleared if BaseGameUtils could not start one or when a
     * result with RC_SIGN_IN comes back.
     */
    public boolean mResolvingConnectionFailure = false;
    /**
     * Static, so the value read by the latest init call is the one in use.
     */
    private static String clientId;
    /**
     * Defaults to true, so no loading indicator appears unless login is called with silent false.
     */
    private boolean mSilent = true;

    private Player currentPlayer;

    public static Gp getInstance(){
        if(null == mGp){
            mGp = new Gp();
        }
        return mGp;
    }

    public void setActivity(Activity activity){
        this.mActivity = activity;
    }

    public void init(Activity activity){
        this.mActivity = activity;
        // Read from the "server_client_id" string resource and passed to requestIdToken, so a
        // successful account carries an ID token for that client.
        clientId = RUtils.getString(mActivity,"server_client_id");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        client = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        client.connect();
    }

    @Override
    public void onConnectionSuspended(int i) {
        client.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // While a resolution is already underway, a further failure only retries connect instead
        // of opening a second resolution.
        if (mResolvingConnectionFailure) {
            client.connect();
            return;
        }

        mResolvingConnectionFailure = true;
        // When resolveConnectionFailure returns false nothing is pending, so the flag is reset and
        // the next failure can try again.
        if (mActivity != null && client != null && !BaseGameUtils.resolveConnectionFailure(mActivity, client, connectionResult,
                RC_SIGN_IN, "There was an issue with sign-in, please try again later.")) {
            mResolvingConnectionFailure = false;
        }
    }

    /**
     * When silent is false a loading indicator is shown until onActivityResult runs. The callback
     * replaces any earlier one and receives only the next result.
     */
    public void login(boolean silent,GpLoginCallback callback) {
        mSilent = silent;
        mLoginCallback = callback;
        getGpAccount();
    }

    private void getGpAccount() {
        // Depends on init having set client and mActivity; the result arrives later in
        // onActivityResult under RC_SIGN_IN_M.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN_M);
        if(!mSilent && mActivity !=null)
            UiUtil.showLoading(mActivity,"Loading");
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent){
        EGUtil.log(TAG,"onActivityResult" + requestCode + responseCode);
        // The loading indicator is dismissed for every result, whatever its request code, so it
        // also closes after a silent login.
        if(mActivity !=null)
            UiUtil.dissmissLoading(mActivity);
        if (requestCode == RC_SIGN_IN) {
            mResolvingConnectionFailure = false;
            EGUtil.log(TAG,"onActivityResult 1 " + requestCode + responseCode);
        } else if(requestCode == RC_SIGN_IN_M){
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleSignInResult(result);
        } else if (requestCode == RC_UNUSED) {
            if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                if(client!=null) {
                    client.disconnect();
                }
            }
        } else if (mActivity != null && client != null
                && EGLoginMgr.getInstance().getLastLoginType() == EGLoginMgr.GP_LOGIN_TYPE
                && Fb.getInstance().pendingAction != Fb.PendingAction.FEED
                && Fb.getInstance().pendingAction != Fb.PendingAction.REQUEST) {

            // The error dialog is shown only for unknown request codes while the last login type
            // is Google and no Facebook feed or request action is pending, so those flows don't trigger
            // it.
            BaseGameUtils.showActivityResultError(mActivity, requestCode, responseCode,
                    RUtils.getStringId(mActivity, "signin_other_error"));
        }
    }

    /**
     * A null user is always reported with code -1, whatever result was passed; a non-null user is
     * reported with the given result. With no callback registered, only mLastUser changes.
     */
    private void notifyResult(GpUserInfo user, int result) {
        EGUtil.log(TAG,"notifyResult:" + result + " user:" + user );
        mLastUser = user;
        if(null == user){
            if (null != mLoginCallback) {
                EGUtil.log(TAG, "Notify OnLoginCallback.onLoginResult");
                mLoginCallback.OnLoginResult(mLastUser,-1);
            }
        } else if (null != mLoginCallback) {
            EGUtil.log(TAG,"Notify OnLoginCallback.onLoginResult");
            mLoginCallback.OnLoginResult(mLastUser, result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result){
        // A successful result with a null account still reports code 0, but with a GpUserInfo
        // whose name, id and token were not set here.
        if(result != null && result.isSuccess()){
            GoogleSignInAccount account = result.getSignInAccount();
            mLastUser = new GpUserInfo();
            try{
                if(null != account) {
                    mLastUser.Name = account.getDisplayName();
                    mLastUser.UserId = account.getId();
                    mLastUser.Idtoken = account.getIdToken();
                }
            } catch (NullPointerException e){
                e.printStackTrace();
            }

            notifyResult(mLastUser,0);
        }else{
            // Covers both a null result and an unsuccessful one; the callback then receives (null,
            // -1).
            notifyResult(null,-1);
        }
    }

    public void revokeAccess() {
        // Revocation runs only on a connected client; otherwise the call does nothing, and the
        // returned status is only logged.
        if(client != null && client.isConnected()){
            try {
                Auth.GoogleSignInApi.revokeAccess(client).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Log.d(TAG,"revokeAccess:onResult:"+status);
                            }
                        }
                );
            } catch (IllegalStateException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Disconnects the client if init has created it; onStart reconnects it.
     */
    public void onStop() {
        if(null != client) {
            client.disconnect();
        }
    }

    public void onStart() {
        if(null != client) {
            client.connect();
        }
    }

    public interface GpLoginCallback {
        /**
         * In the shown paths code is 0 for a successful sign-in and -1 for a failed one.
         */
        void OnLoginResult(GpUserInfo user, int code);
    }

    /**
     * The fields are static, so every GpUserInfo instance and its getters see the values from the
     * latest sign-in that set them.
     */
    public static class GpUserInfo {
        public static String Name;
        public static String UserId;
        public static String Idtoken;

        public String getIdtoken(){
            return Idtoken;
        };

        public String getId(){
            return UserId;
        };
    }

}
