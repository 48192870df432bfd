/*
 * Robolectric tests that drive the game's account flows end to end. Each test starts the game
 * activity and calls SDKEg's login, logout or switch with a callback number. It then clicks
 * through NewMainDialogActivity's views by resource-id name and checks four things: what the fake
 * game server received, what AccountMgr and EGLoginMgr hold, which toasts appeared, and what
 * answers reached Lua. Server, waiting and view helpers come from GameTestBase. The local helpers
 * register accounts straight through NetWorkMgr, block on a NetWorkMgr callback and open the
 * account screen. Passwords are compared as their md5 hex, which is what the requests carry and
 * AccountMgr saves.
 */
package com.rensara.enyxtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.mgr.AccountMgr;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.selvodex.sdk.SDKEg;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.function.Consumer;

/** The account jobs from SDKEg, through the real login screens, against the game server. */
public class AccountTest extends GameTestBase {
    /**
     * Path of the EG-account login request. requests(path) gives the form parameters of each call,
     * in the order they were sent.
     */
    private static final String EG_LOGIN = "/gameusersdk/login/eg";

    @Test
    public void egLoginSavesTheAccountAndHandsTheUserToLua() {
        startGame();
        // Registering through NetWorkMgr means the account already exists on the server before the
        // login screen sends its request.
        register("alice_01", "secret1");
        Activity dialog = egLogin(5, "alice_01", "secret1");
        Map<String, String> sent = server.requests(EG_LOGIN).get(0);
        assertEquals("alice_01", sent.get("login_name"));
        assertEquals(EGUtil.md5("secret1"), sent.get("password"));
        assertEquals("alice_01", AccountMgr.getInstance().getDefault().account);
        assertEquals(EGUtil.md5("secret1"), AccountMgr.getInstance().getDefault().new_pwd);
        waitForToast("alice_01," + string("eg_string_welcome_back"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void egLoginRefusesBadInputWrongPasswordAndNoServer() {
        startGame();
        register("bob_0001", "secret1");
        // A saved default account prefills the name. Its password shows as eight stars, not as the
        // saved md5.
        AccountMgr.getInstance().addDefault(new AccountMgr.Account("bob_0001", "", EGUtil.md5("secret1"), "0"));
        Activity dialog = accountScreen(6);
        assertEquals("bob_0001", text(dialog, "eg_new_account_login_username"));
        assertEquals("********", text(dialog, "eg_new_account_login_pwd"));

        // The local checks run before any request. An empty name toasts. "b!" toasts too, because
        // it is two characters and contains '!', so it fails the 4 to 20 letters, digits or
        // underscore pattern. Neither sends a login.
        tryLogin(dialog, "", "");
        waitForToast(string("eg_string_check_account_empty"));
        tryLogin(dialog, "b!", "secret1");
        waitForToast(string("eg_string_check_account_format"));
        assertTrue(server.requests(EG_LOGIN).isEmpty());

        // "wrong99" is 7 characters, inside 6 to 20, so it passes the local checks and reaches the
        // server. The refusal clears both the saved md5 and the password field.
        tryLogin(dialog, "bob_0001", "wrong99");
        waitForToast(string("eg_new_string_password_error"));
        assertEquals("", AccountMgr.getInstance().getDefault().new_pwd);
        assertEquals("", text(dialog, "eg_new_account_login_pwd"));

        // eg.api.url sends API-host requests to another address. Port 1 on loopback makes the
        // connection fail, and that failure surfaces as the network-error toast. The finally block
        // restores the address so later steps reach the fake server again.
        String url = System.getProperty("eg.api.url");
        System.setProperty("eg.api.url", "http://127.0.0.1:1");
        try {
            tryLogin(dialog, "bob_0001", "secret1");
            waitForToast(string("eg_new_string_network_error"));
        } finally {
            System.setProperty("eg.api.url", url);
        }
        // Only the wrong-password attempt reached the server. No failed login sent any answer to
        // Lua.
        assertEquals(1, server.requests(EG_LOGIN).size());
        assertTrue(Cocos2dxLuaJavaBridge.calls.isEmpty());
    }

    @Test
    public void registerNeedsTheTermsThenLogsIn() {
        startGame();
        Activity dialog = accountScreen(4);
        // The header's right button opens the register screen. Without the terms image ticked,
        // pressing register only toasts.
        click(dialog, "eg_new_fragment_header_right_btn");
        type(dialog, "eg_reg_et_input_username", "carol_01");
        type(dialog, "eg_reg_et_input_pwd", "secret1");
        click(dialog, "eg_reg_btn_register");
        waitForToast(string("eg_string_user_reg_not_checked_hint"));
        assertTrue(server.requests("/gameusersdk/user/regist").isEmpty());

        click(dialog, "eg_reg_btn_service_image");
        click(dialog, "eg_reg_btn_register");
        // Once the terms are ticked, registering also logs the user in under callback 4 and saves
        // the account as the default.
        waitForLogin(4);
        assertEquals(EGUtil.md5("secret1"), server.requests("/gameusersdk/user/regist").get(0).get("password"));
        assertEquals("carol_01", EGLoginMgr.getInstance().getUserInfo().account);
        assertEquals("carol_01", AccountMgr.getInstance().getDefault().account);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void guestLoginShowsBindTipsAfterTheServersCount() {
        // Set before startup so the server's bind_times is already 1 when the first guest login
        // runs.
        server.setParam("bind_times", "1");
        AppActivity game = startGame();
        guestLogin(1);
        // The new_device_id the device request carries is the saved advertising id. By this point
        // only one id/gene request has been made.
        String deviceId = EGFileUtils.readString(game, EGFileUtils.EG_SDK_ADID);
        assertEquals(1, server.requests("/gameusersdk/login/id/gene").size());
        assertEquals(deviceId, server.requests("/gameusersdk/login/android/device/v2").get(0).get("new_device_id"));
        waitForToast(string("eg_string_user_guest") + "," + string("eg_string_welcome_back"));
        String uid = EGLoginMgr.getInstance().getUserInfo().uid;

        SDKEg.logout(2);
        guestLogin(3);
        assertEquals(2, EGPreference.getGuestLoginCount(game));

        SDKEg.logout(4);
        SDKEg.login(5);
        Activity dialog = next(NewMainDialogActivity.class);
        click(dialog, "eg_new_login_entry_firstlogin");
        // After two guest logins, the third guest entry stops on the bind tip. Lua gets no answer
        // until the tip's guest-login button is pressed, and then the same uid comes back.
        waitFor(() -> shown(dialog, "eg_new_login_bind_tip_guest_login"));
        assertFalse(luaAnswered(5));
        click(dialog, "eg_new_login_bind_tip_guest_login");
        waitForLogin(5);
        assertEquals(uid, EGLoginMgr.getInstance().getUserInfo().uid);
    }

    @Test
    @Config(shadows = SocialTest.ShadowGraph.class)
    public void facebookLoginHandsOffToTheFacebookSdkThenLogsInWithItsToken() {
        startGame();
        SDKEg.login(2);
        Activity dialog = next(NewMainDialogActivity.class);
        click(dialog, "eg_new_login_entry_facebook");
        Intent started = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());
        // A cancelled Facebook result toasts and sends no fb login and no Lua answer.
        shadowOf(dialog).receiveResult(started, Activity.RESULT_CANCELED, null);
        waitForToast(string("eg_new_error_get_fb_login_tips"));
        assertTrue(server.requests("/gameusersdk/login/fb").isEmpty());
        assertFalse(luaAnswered(2));

        // with Facebook's token, the profile and token_for_business come from Graph
        SocialTest.setToken();
        // SocialTest.graph holds canned Graph answers for the shadowed requests. third_id then
        // carries token_for_business and fb_id carries the profile id.
        SocialTest.graph.put("me null", "{\"id\":\"fb-1\",\"name\":\"Tester\"}");
        SocialTest.graph.put("/me/ token_for_business", "{\"token_for_business\":\"tfb-1\"}");
        click(dialog, "eg_new_login_entry_facebook");
        waitFor(() -> luaAnswered(2));
        Map<String, String> sent = server.requests("/gameusersdk/login/fb").get(0);
        assertEquals("tfb-1", sent.get("third_id"));
        assertEquals("fb-1", sent.get("fb_id"));
        assertEquals("2", EGLoginMgr.getInstance().getUserInfo().thirdAccountType);
    }

    @Test
    public void googleSignInResultLogsInAsThirdPartyType4() throws Exception {
        startGame();
        SDKEg.login(2);
        Activity dialog = next(NewMainDialogActivity.class);
        click(dialog, "eg_new_login_entry_google");
        Intent started = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.getAction());

        // A successful Google sign-in result logs in through the third-party request with type 4
        // and the Google id. The welcome toast uses the display name.
        shadowOf(dialog).receiveResult(started, Activity.RESULT_OK, googleResult("g-1001", "Gina"));
        waitForLogin(2);
        Map<String, String> sent = server.requests("/gameusersdk/login/third").get(0);
        assertEquals("4", sent.get("third_type"));
        assertEquals("g-1001", sent.get("third_id"));
        assertEquals(4, EGLoginMgr.getInstance().getLastLoginType());
        waitForToast("Gina," + string("eg_string_welcome_back"));
    }

    @Test
    public void findPasswordByEmailChecksInputThenReturnsToLogin() {
        startGame();
        register("dave_001", "secret1");
        // The account must be logged in to bind an email, which the find-password request later
        // needs.
        assertEquals(0, await(cb -> NetWorkMgr.getInstance().doLogin("dave_001", EGUtil.md5("secret1"),
                (code, user) -> cb.onResult(code, null))));
        assertEquals(0, await(cb -> NetWorkMgr.getInstance().doBindingEmail("dave@mail.example", cb)));

        Activity dialog = accountScreen(3);
        click(dialog, "eg_new_account_login_forgetpwd");
        type(dialog, "eg_new_email_change_pwd_et_account", "dave_001");
        // "dave@mail" has no dot and top-level part after the @, so it fails the email pattern and
        // no reset is sent.
        type(dialog, "eg_new_email_change_pwd_et_email_add", "dave@mail");
        click(dialog, "eg_new_email_findpwd_btn");
        waitForToast(string("eg_string_check_email_format"));
        String reset = "/gameusersdk/user/email_reset_password";
        assertTrue(server.requests(reset).isEmpty());

        type(dialog, "eg_new_email_change_pwd_et_email_add", "dave@mail.example");
        click(dialog, "eg_new_email_findpwd_btn");
        waitForToast(string("eg_new_string_find_pwd_success"));
        assertEquals("dave_001", server.requests(reset).get(0).get("username"));
        waitFor(() -> shown(dialog, "eg_new_account_login_eglogin"));

        // opened on the find-password screen itself, its back button has no screen to go back to
        Activity email = Robolectric.buildActivity(NewMainDialogActivity.class,
                new Intent().putExtra("Action", "Email")).setup().get();
        // The back button has no screen to go back to, so the find-password button stays shown.
        click(email, "eg_new_change_pwd_email_back_btn");
        assertTrue(shown(email, "eg_new_email_findpwd_btn"));
    }

    @Test
    public void nextLoginReplaysTheLastEgLoginAndAWrongSavedPasswordIsCleared() {
        startGame();
        register("erin_001", "secret1");
        egLogin(1, "erin_001", "secret1");

        SDKEg.login(8);
        waitForLogin(8);
        // The replayed login sends the saved md5 and starts no activity, because no screen is
        // needed.
        assertEquals(EGUtil.md5("secret1"), server.requests(EG_LOGIN).get(1).get("password"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // the password was changed elsewhere since it was saved
        AccountMgr.getInstance().getDefault().new_pwd = EGUtil.md5("stale99");
        AccountMgr.getInstance().save();
        SDKEg.login(9);
        // A replay the server refuses answers Lua with "9=fail", clears the saved md5, turns
        // auto-login off, and then shows the entry screen with only the name prefilled.
        waitForLua("9=fail");
        assertEquals("", AccountMgr.getInstance().getDefault().new_pwd);
        assertFalse(EGLoginMgr.getInstance().isAutoLogin());
        Activity dialog = next(NewMainDialogActivity.class);
        click(dialog, "eg_new_login_entry_eglogin");
        assertEquals("erin_001", text(dialog, "eg_new_account_login_username"));
        assertEquals("", text(dialog, "eg_new_account_login_pwd"));

        // the last login was an EG one, but its saved account is gone: the entry screen shows
        AccountMgr.getInstance().removeAt(0);
        // Auto-login is forced back on, so the entry screen that appears comes from the missing
        // account and not from the flag.
        EGLoginMgr.getInstance().setAutoLogin(true);
        // Clears the queue so next() sees the dialog started by login(10).
        shadowOf(app).clearNextStartedActivities();
        SDKEg.login(10);
        click(next(NewMainDialogActivity.class), "eg_new_login_entry_firstlogin");
        waitForLogin(10);
    }

    @Test
    public void switchAccountLogsOutThenShowsTheLogin() {
        startGame();
        guestLogin(1);
        // Switching first logs the user out and tells Lua quitUser. Only then does the entry
        // screen appear.
        SDKEg.switchEg(9);
        waitForLua("quitUser=");
        assertFalse(EGLoginMgr.getInstance().isLogined());
        Activity dialog = next(NewMainDialogActivity.class);
        click(dialog, "eg_new_login_entry_firstlogin");
        waitForLogin(9);
    }

    @Test
    public void logoutAnswersSucOrToastsWhenNotLoggedIn() {
        startGame();
        // With nobody logged in, logout only toasts and sends nothing to Lua.
        SDKEg.logout(3);
        waitForToast(string("eg_string_check_no_login"));
        assertTrue(Cocos2dxLuaJavaBridge.calls.isEmpty());

        guestLogin(1);
        SDKEg.logout(4);
        // A real logout answers "4=suc", and the next login opens the entry screen again.
        waitForLua("4=suc");
        assertFalse(EGLoginMgr.getInstance().isLogined());
        SDKEg.login(5);
        next(NewMainDialogActivity.class);
    }

    // ---- helpers ----

    /** Registers through the SDK's own request, as the register screen sends it. */
    private static void register(String name, String pwd) {
        // Result code 0 means the server accepted the registration. The password is sent as md5,
        // the same as the register screen sends it.
        assertEquals(0, await(cb -> NetWorkMgr.getInstance().doRegister(name, EGUtil.md5(pwd), cb)));
    }

    private static int await(Consumer<NetWorkMgr.EGNetCallBack> request) {
        // Integer.MIN_VALUE marks "not answered yet", so the wait ends on the first code of any
        // other value. The one-element array lets the lambda store the code.
        int[] code = {Integer.MIN_VALUE};
        request.accept((c, r) -> code[0] = c);
        waitFor(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    /** SDKEg.login(cb) → entry screen → account screen. */
    private Activity accountScreen(int cb) {
        SDKEg.login(cb);
        Activity dialog = next(NewMainDialogActivity.class);
        click(dialog, "eg_new_login_entry_eglogin");
        return dialog;
    }

    private Activity egLogin(int cb, String name, String pwd) {
        Activity dialog = accountScreen(cb);
        tryLogin(dialog, name, pwd);
        waitForLogin(cb);
        return dialog;
    }

    /** Types and presses log in; the screen takes one press a second. */
    private static void tryLogin(Activity dialog, String name, String pwd) {
        try {
            // 1100 ms leaves a margin over the one-second limit, so back-to-back tryLogin calls
            // are not ignored.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        type(dialog, "eg_new_account_login_username", name);
        type(dialog, "eg_new_account_login_pwd", pwd);
        click(dialog, "eg_new_account_login_eglogin");
    }

    private static boolean shown(Activity activity, String idName) {
        View v = activity.findViewById(RUtils.getViewId(activity, idName));
        // findViewById gives null when the id is not in this activity. isShown is true only when
        // the view and all its ancestors are visible.
        return v != null && v.isShown();
    }
}
