/*
 * Checks the SDK's platform helpers through a started game. It covers the storage permission flow
 * with its tip, settings and quit paths, and the re-init that a grant triggers, as well as the
 * old-game login that asks for storage first. It also covers user info and the kept role data,
 * manifest and device values, notifications, unzip progress reported to Lua, the progress dialog
 * and saved event counts. Helpers edit the app's manifest meta-data in place, wait for the
 * re-init's server requests, and find and press alert dialogs, idling the looper after each click.
 */
package com.rensara.enyxtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.rensara.event.SDKCount;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.utils.EGHttpUtil;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.selvodex.sdk.ProgressUtil;
import com.selvodex.sdk.SDKEg;
import com.selvodex.sdk.SDKUtil;
import com.selvodex.tool.ZipProgressUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxNotification;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Permissions, role data, user info, device info, notification, unzip, progress dialog, event counts. */
public class PlatformTest extends GameTestBase {
    /**
     * Parallel arrays for the permission result callbacks: the permission, then its grant or its
     * denial.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checkPermissionShowsTheSdkDialogRequestsAndAGrantReinitsAndCallsBackAndQuitEndsTheGame() {
        AppActivity game = startGame();
        Dialog before = ShadowDialog.getLatestDialog();
        // Level 0 shows no dialog, so the latest dialog is still the one from before.
        SDKUtil.checkPermission(0);
        assertSame(before, ShadowDialog.getLatestDialog());

        // Level 1 shows the tip alert, and its positive button requests storage with request code
        // 200.
        SDKUtil.checkPermission(1);
        AlertDialog dialog = latestAlert();
        assertEquals(string("eg_string_user_permission_tips_content"), alertMessage(dialog));
        clickPositive(dialog);
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(STORAGE[0], request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(STORAGE);
        AtomicInteger code = new AtomicInteger(-1);
        // A grant answers the callback with 0 and re-inits, which raises the ad count from 1 to 2.
        EGSDK.getInstance().onRequestPermissionsResult(game, 200, STORAGE, GRANTED, code::set);
        assertEquals(0, code.get());
        assertEquals(2, EGPreference.getAdCount(game));
        // Lets the re-init's requests finish inside this test.
        waitForReinit();

        // Once storage is denied again, the negative button of the tip quits the game.
        shadowOf(app).denyPermissions(STORAGE);
        SDKUtil.checkPermission(1);
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void refusalForGoodShowsSettingsDialogAndResumeReinitsOnceGranted() {
        // Built directly so that the controller can pause and resume the game.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity game = controller.get();
        // The key request shows that the startup init is done before the permission check.
        waitFor(() -> server.requests("/gamepaysdk/google_key/get").size() > 0);
        SDKUtil.checkPermission(1);

        // A denial delivered straight to the activity is taken as refusal for good, and the SDK
        // offers the system settings.
        game.onRequestPermissionsResult(200, STORAGE, DENIED);
        AlertDialog settings = latestAlert();
        clickPositive(settings);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings screen opens on this app's details page.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());

        // Resuming while storage is still denied shows a new alert and does not re-init.
        controller.pause().resume();
        AlertDialog again = latestAlert();
        assertTrue(again != settings && again.isShowing());
        assertEquals(1, EGPreference.getAdCount(game));

        shadowOf(app).grantPermissions(STORAGE);
        // The first resume after a grant dismisses the alert and re-inits once; the next resume
        // leaves the count at 2.
        controller.pause().resume();
        assertFalse(again.isShowing());
        assertEquals(2, EGPreference.getAdCount(game));
        controller.pause().resume();
        assertEquals(2, EGPreference.getAdCount(game));
        waitForReinit();
    }

    @Test
    public void oldGameLoginAsksForStorageFirst() {
        // Marks the game as old before the start, so that login asks for storage first.
        metaData().putBoolean("isOldGame", true);
        startGame();
        SDKEg.login(1);
        NewMainDialogActivity entry = next(NewMainDialogActivity.class);
        click(entry, "eg_new_login_entry_firstlogin");
        clickPositive(latestAlert());
        // The request comes from the login screen, and no device login is sent until it is
        // answered.
        PermissionsRequest request = shadowOf(entry).getLastRequestedPermission();
        assertEquals(STORAGE[0], request.requestedPermissions[0]);
        assertTrue(server.requests("/gameusersdk/login/android/device/v2").isEmpty());

        shadowOf(app).grantPermissions(STORAGE);
        // After the grant, the guest login goes on and reports "1=" plus three fields, e.g.
        // 1=123;abc;456.
        entry.onRequestPermissionsResult(request.requestCode, STORAGE, GRANTED);
        waitFor(() -> !Cocos2dxLuaJavaBridge.calls.isEmpty());
        assertTrue(Cocos2dxLuaJavaBridge.calls.get(0).matches("1=\\d+;\\w+;\\d+"));
    }

    @Test
    public void userInfoIsErrorBeforeLoginThenTheUserAndRoleDataAreKept() throws Exception {
        startGame();
        assertEquals("error", SDKEg.getUserInfo());
        Map<String, String> reg = new HashMap<>();
        reg.put("username", "player01");
        // Registers the account straight on the server with the MD5 of the password; the login
        // screen below is typed the plain password.
        reg.put("password", EGUtil.md5("secret1"));
        EGHttpUtil.doPost("https://api.gamesdk.example/gameusersdk/user/regist", reg);

        SDKEg.login(1);
        NewMainDialogActivity dialog = next(NewMainDialogActivity.class);
        click(dialog, "eg_new_login_entry_eglogin");
        type(dialog, "eg_new_account_login_username", "player01");
        type(dialog, "eg_new_account_login_pwd", "secret1");
        click(dialog, "eg_new_account_login_eglogin");
        waitFor(() -> !Cocos2dxLuaJavaBridge.calls.isEmpty());
        // Strips the "1=" prefix, leaving suid and stoken as the first two fields.
        String[] lua = Cocos2dxLuaJavaBridge.calls.get(0).substring(2).split(";");

        JSONObject info = new JSONObject(SDKEg.getUserInfo());
        assertEquals(lua[0], info.getString("suid"));
        assertEquals(lua[1], info.getString("stoken"));
        assertTrue(info.getBoolean("isBindEg"));
        assertFalse(info.getBoolean("isBindEmail"));
        // The EG account is the first bind type listed.
        assertEquals("EG", info.getJSONArray("bindTypeList").getString(0));

        // The kept values come from setServerId and from submitRoleData's role id, role name,
        // level and last argument, the VIP level.
        SDKEg.setServerId("s3", "Zone 3");
        SDKEg.submitRoleData(lua[0], "player01", "r7", "Hero", "12", "s3", "Zone 3", "enterGame", "", "2");
        SDKEg sdk = SDKEg.getInstance();
        assertEquals("s3|Zone 3|r7|Hero|12|2", String.join("|", sdk.serverId, sdk.serverName,
                sdk.roleid, sdk.rolename, sdk.roleLevel, sdk.vipLevel));
    }

    @Test
    public void sdkUtilReadsManifestAndDeviceInfo() {
        startGame();
        // Pairs of getter value and resource name; each getter returns the string resource of that
        // name.
        String[][] meta = {
                {SDKUtil.getPlatformSdkName(), "platform_sdk_name"}, {SDKUtil.getPlatformName(), "platform_name"},
                {SDKUtil.getChannelId(), "platform_dwChannelId"}, {SDKUtil.getPackVer(), "platform_packVer"},
                {SDKUtil.getVersionUrl(), "platform_versionUrl"}, {SDKUtil.getDataBurUrl(), "platform_dataBuriedUrl"},
                {SDKUtil.getPayBurUrl(), "platform_payBuriedUrl"}, {SDKUtil.getBackPackId(), "platform_backPackId"},
                {SDKUtil.getShareSDKKeySecret(), "platform_shareSDKKeySecret"},
                {SDKUtil.getWechatAppId(), "platform_wechatAppId"}, {SDKUtil.getWechatSecret(), "platform_wechatKeySecret"},
                {SDKUtil.getPurchaseProductsType(), "platform_productstype"}};
        for (String[] m : meta) {
            // The resource name is the failure message, so a mismatch names its key.
            assertEquals(m[1], string(m[1]), m[0]);
        }
        assertEquals("com.rensara.enyxtd", SDKUtil.getPackageName());
        assertEquals("Enyx TD", SDKUtil.getAppName());
        // The pseudo id survives a round trip through UUID, so it is in canonical UUID form.
        assertEquals(SDKUtil.getUniquePsuedoID(), UUID.fromString(SDKUtil.getUniquePsuedoID()).toString());
        // No advertising id is available here, so it is empty.
        assertEquals("", SDKUtil.getGoogleAAID());
        assertEquals("12", SDKUtil.getAppVersionCode());
        // The path follows the main.<versionCode>.<package>.obb naming under the app's obb folder.
        assertTrue(SDKUtil.getObbPath(), SDKUtil.getObbPath().endsWith("/Android/obb/com.rensara.enyxtd/main.12.com.rensara.enyxtd.obb"));

        // Turning the obb flag off after the start still takes effect, so the flag is read on each
        // call.
        metaData().putString("android.platform.sdk.isobb", "0");
        assertEquals("", SDKUtil.getObbPath());
    }

    @Test
    public void notificationWithTextsAndIconOpensTheNamedActivity() {
        AppActivity game = startGame();
        // Notification id 7, with its ticker, title and text, opening the named activity class.
        Cocos2dxNotification.doNotify(game, AppActivity.class.getName(), "Ticker", "Energy full", "Come back", 7);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(7);
        assertEquals("Ticker", n.tickerText.toString());
        assertEquals("Energy full", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());

        // A class name that cannot be found posts nothing.
        Cocos2dxNotification.doNotify(game, "org.cocos2dx.lua.NoSuchActivity", "T", "T", "T", 8);
        assertNull(shadowOf(manager).getNotification(8));
    }

    @Test
    public void unzipUnpacksOnItsOwnThreadReportingProgressOrFailure() throws Exception {
        File zip = tmp.newFile("res.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One directory entry and two files; each of the three entries yields one progress
            // step.
            for (String name : new String[]{"res/", "res/a.txt", "res/b.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(("content of " + name).getBytes("UTF-8"));
                }
            }
        }
        File dest = tmp.newFolder("unpacked");
        // Unpacks on another thread, so the test waits for the final Lua call before it checks the
        // whole sequence.
        ZipProgressUtil.UnZipFileCocos(zip.getPath(), dest.getPath(), 1, 90, 10, 3, "1");
        waitForLua("zipSuccess=");
        assertEquals("[zipStart=, zipProgress=40, zipProgress=70, zipProgress=100, zipSuccess=]",
                Cocos2dxLuaJavaBridge.calls.toString());
        assertEquals("content of res/b.txt", new String(Files.readAllBytes(new File(dest, "res/b.txt").toPath()), "UTF-8"));

        File broken = tmp.newFile("broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes("UTF-8"));
        // A missing file and a file that is not a zip both fail right after zipStart, with no
        // progress.
        for (File archive : new File[]{new File(tmp.getRoot(), "missing.zip"), broken}) {
            Cocos2dxLuaJavaBridge.calls.clear();
            ZipProgressUtil.UnZipFileCocos(archive.getPath(), dest.getPath(), 1, 90, 10, 3, "0");
            waitForLua("zipFail=");
            assertEquals("[zipStart=, zipFail=]", Cocos2dxLuaJavaBridge.calls.toString());
        }
    }

    @Test
    public void progressDialogShownChangedDismissed() {
        AppActivity game = startGame();
        ProgressDialog dialog = ProgressUtil.show(game, "Updating", "Downloading");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        // A null title leaves the shown title in place, and only the message changes.
        ProgressUtil.setText(dialog, null, "Unpacking");
        assertEquals("Updating", shadowOf(dialog).getTitle().toString());
        assertEquals("Unpacking", shadowOf(dialog).getMessage().toString());
        ProgressUtil.dismiss(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void countsKeptPerKeyListedAndCleared() {
        AppActivity game = startGame();
        // Clearing first makes the totals equal exactly the three saves below.
        SDKCount.clearCount(game);
        SDKCount.saveSdkCount(game, "level_up");
        SDKCount.saveSdkCount(game, "level_up");
        SDKCount.saveSdkCount(game, "share");
        // Counts are kept per key, so two saves of level_up give 2.
        Map<String, Integer> counts = SDKCount.getAllSdkCount(game);
        assertEquals(2, counts.size());
        assertEquals(2, (int) counts.get("level_up"));
        assertEquals(1, (int) counts.get("share"));
        SDKCount.clearCount(game);
        assertTrue(SDKCount.getAllSdkCount(game).isEmpty());
    }

    private Bundle metaData() {
        // The mutable meta-data of the installed package, so changes reach any code that reads it
        // afterwards.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /** The re-init's own requests, so that none reaches the next test's server. */
    private static void waitForReinit() {
        // At least two of each, since the startup already sent one of each.
        waitFor(() -> server.requests("/gamepaysdk/google_key/get").size() >= 2
                && server.requests("/gameusersdk/param/confirm").size() >= 2);
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before the caller checks anything.
        idle();
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        // The SDK's dialogs are support AlertDialogs; any other dialog fails the cast.
        return (AlertDialog) dialog;
    }

    private static String alertMessage(AlertDialog dialog) {
        // android.R.id.message holds the alert's message text.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
