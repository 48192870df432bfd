/*
 * Hosts the Cocos2d-x game and connects it to the SDKs. onCreate records this instance and the OBB
 * version and path, then registers the activity with EGSDK and starts the EG, TalkingData and
 * AppsFlyer wrappers in that order. Afterwards every lifecycle callback, activity result and saved
 * state goes on to SDKEg, and permission results go to EGSDK. initPermission is static so the game
 * can call it without holding the activity. It does nothing until onCreate has set sInstance, and
 * the list it asks for is kept so each later onResume can pass it on again.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.rensara.enyxtd.BuildConfig;
import com.rensara.sdk.api.EGSDK;
import com.rensara.utils.PermissionUtils;
import com.selvodex.sdk.SDKEg;
import com.selvodex.sdk.SDKTalkingdata;
import com.selvodex.sdk.SDKappsflyer;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity: starts the SDKs the Lua scripts call and forwards its lifecycle, activity
 * results and permission results to them.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Empty until onCreate fills it. For version code 12 and package p the path is <external
     * storage>/Android/obb/p/main.12.p.obb.
     */
    public static String FATE_OBB_PATH = "";
    public static String FATE_OBB_VERSION = "";
    private static AppActivity sInstance;
    private static String[] sRequestedPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the SDKs start, so a later initPermission call from the game has an activity
        // to ask from.
        sInstance = this;
        FATE_OBB_VERSION = String.valueOf(BuildConfig.VERSION_CODE);
        FATE_OBB_PATH = Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName() + "/main." + FATE_OBB_VERSION + "." + getPackageName() + ".obb";

        EGSDK.getInstance().addActivity(this);
        SDKEg.getInstance().init(this, savedInstanceState);
        SDKTalkingdata.getInstance().init(this);
        SDKappsflyer.getInstance().init(this);
    }

    /**
     * Called by the game through SDKUtil.checkPermission; a non-zero value asks for the storage
     * permission the OBB and unpacked resources need.
     */
    public static void initPermission(int i) {
        // A zero argument, or a call before onCreate, asks for nothing and leaves any earlier list
        // as it was.
        if (i != 0 && sInstance != null) {
            sRequestedPermissions = PermissionUtils.perForSdStore;
            EGSDK.getInstance().requestPermission(sInstance, sRequestedPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EGSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKEg.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKEg.getInstance().onResume();
        // Null until initPermission has asked once. From then on every resume passes the same list
        // to EGSDK again.
        if (sRequestedPermissions != null) {
            EGSDK.getInstance().onPermissionResume(sRequestedPermissions);
        }
    }

    @Override
    protected void onPause() {
        // Going down, the SDK hears of pause, stop and destroy before super runs. Going up, it
        // hears after super.
        SDKEg.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        SDKEg.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SDKEg.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKEg.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKEg.getInstance().onSaveInstanceState(outState);
    }
}
