/*
 * Tests the bind flows that SDKEg.bindEg(cb, mode) opens, where mode picks either account binding
 * or e-mail binding. Each test starts the game and logs in as a guest with callback 1. Later calls
 * use callback numbers 2, 3 and so on, so each waitForLua("n=suc") or ("n=cancel") matches exactly
 * one answer to Lua. Results are checked on three sides: the requests the server recorded per
 * path, the toasts shown, and the views of the NewMainDialogActivity screens the SDK starts.
 */
package com.rensara.enyxtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;
import com.selvodex.sdk.SDKEg;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Bind account and bind e-mail, from SDKEg.bindEg against the game-server stand-in. */
public class BindTest extends GameTestBase {

    @Test
    public void guestBindsAnEgAccountAndTheBindScreenShowsIt() {
        startGame();
        guestLogin(1);
        SDKEg.bindEg(2, "bindAccount");
        NewMainDialogActivity screen = next(NewMainDialogActivity.class);
        // The expected label is read from the app's resources, so the assertion follows whatever
        // text the resource holds.
        String notBound = string("eg_string_login_bind_all_not_bind_tv");
        assertEquals("EG account: " + notBound, text(screen, "eg_new_bind_all_eg_tv"));
        assertEquals("Google: " + notBound, text(screen, "eg_new_bind_all_gp_tv"));

        bindEgAccount(screen, "bindtester");
        // The register-bind answers callback 2 with "suc" and closes the bind screen.
        waitForLua("2=suc");
        assertTrue(screen.isFinishing());
        assertEquals("bindtester", server.requests("/gameusersdk/user/regist_bind").get(0).get("username"));

        // Opening the bind screen a second time, under callback 3, answers "suc" without any tap
        // and shows the bound account.
        SDKEg.bindEg(3, "bindAccount");
        NewMainDialogActivity again = next(NewMainDialogActivity.class);
        waitForLua("3=suc");
        assertEquals("EG account: bindtester", text(again, "eg_new_bind_all_eg_tv"));
        // With an EG account bound, the screen hides both the EG bind button and the Facebook
        // remove button.
        assertEquals(View.GONE, view(again, "eg_new_bind_all_eg_bind_btn").getVisibility());
        assertEquals(View.GONE, view(again, "eg_new_bind_all_fb_remove_bind_btn").getVisibility());
        assertNoLoadingLeft();
    }

    @Test
    public void guestBindsGoogleThroughTheSignInResultAndTheLastWayInCannotBeRemoved() {
        AppActivity game = startGame();
        guestLogin(1);
        SDKEg.bindEg(2, "bindAccount");
        NewMainDialogActivity screen = next(NewMainDialogActivity.class);
        click(screen, "eg_new_bind_all_gp_bind_btn");
        // The Google button starts an activity whose class name ends with SignInHubActivity; it is
        // taken from the queue so it is not built.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertTrue(signIn.getComponent().getClassName().endsWith("SignInHubActivity"));

        // Hands the sign-in result back to the bind screen, as if Google's screen had returned
        // with RESULT_OK and account g-77.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, googleResult("g-77", "Gina"));
        waitForLua("2=suc");
        // The Google bind sends both bind/third and login/third, each with third_type 4 and the
        // Google id as third_id.
        Map<String, String> bind = server.requests("/gameusersdk/bind/third").get(0);
        assertEquals("4", bind.get("third_type"));
        assertEquals("g-77", bind.get("third_id"));
        Map<String, String> login = server.requests("/gameusersdk/login/third").get(0);
        assertEquals("4", login.get("third_type"));
        assertEquals("g-77", login.get("third_id"));
        waitFor(screen::isFinishing);
        waitFor(() -> SDKEg.getUserInfo().contains("GP"));

        // Asks to remove the Google bind (type 4) from the game activity. The test expects the
        // remove-bind tips toast and one bind/rm request with third_type 4.
        EGLoginBindMgr.getInstance().removeBindAcc(game, 4);
        waitForToast(string("eg_new_string_remove_bind_dialog_tips"));
        assertEquals("4", server.requests("/gameusersdk/bind/rm").get(0).get("third_type"));
    }

    @Test
    @Config(shadows = SocialTest.ShadowGraph.class)
    public void facebookBindRunsToTheFacebookLoginThenBindsWithItsToken() {
        startGame();
        guestLogin(1);
        SDKEg.bindEg(2, "bindAccount");
        NewMainDialogActivity screen = next(NewMainDialogActivity.class);
        click(screen, "eg_new_bind_all_fb_bind_btn");
        Intent login = shadowOf(app).getNextStartedActivity();
        // With no Facebook token set, the first tap opens Facebook's login activity.
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());

        // with Facebook's token, the profile and token_for_business come from Graph
        SocialTest.setToken();
        SocialTest.graph.put("me null", "{\"id\":\"fb-1\",\"name\":\"Tester\"}");
        SocialTest.graph.put("/me/ token_for_business", "{\"token_for_business\":\"tfb-1\"}");
        click(screen, "eg_new_bind_all_fb_bind_btn");
        waitForLua("2=suc");
        Map<String, String> bind = server.requests("/gameusersdk/bind/third").get(0);
        assertEquals("2", bind.get("third_type"));
        // third_id is the token_for_business value from Graph, not the profile id "fb-1".
        assertEquals("tfb-1", bind.get("third_id"));
        waitFor(() -> SDKEg.getUserInfo().contains("FB"));
    }

    @Test
    public void egUserBindsGoogleThenRemovesIt() {
        startGame();
        guestLogin(1);
        SDKEg.bindEg(2, "bindAccount");
        // The guest first becomes an EG-account user, so the later remove attempt is made by a
        // user who still has another way in.
        bindEgAccount(next(NewMainDialogActivity.class), "bindtester");
        waitForLua("2=suc");

        SDKEg.bindEg(3, "bindAccount");
        NewMainDialogActivity screen = next(NewMainDialogActivity.class);
        waitForLua("3=suc");
        click(screen, "eg_new_bind_all_gp_bind_btn");
        Intent signIn = shadowOf(app).getNextStartedActivity();
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, googleResult("g-88", "Gus"));
        // Exactly one bind/third request is awaited, because a second one would mean the result
        // was handled twice.
        waitFor(() -> server.requests("/gameusersdk/bind/third").size() == 1);
        waitForToast(string("eg_new_pay_banding_header"));
        waitFor(() -> text(screen, "eg_new_bind_all_gp_tv").equals("Google: " + string("eg_string_login_bind_all_bound_tv")));
        assertEquals(View.VISIBLE, view(screen, "eg_new_bind_all_gp_remove_bind_btn").getVisibility());
        click(screen, "eg_new_bind_all_gp_remove_bind_btn"); // within the hour of the bind
        // The remove tap made within the hour of the bind shows the time-limit toast and sends no
        // bind/rm request.
        waitForToast(string("eg_new_unbind_time_no_bind_tips"));
        assertTrue(server.requests("/gameusersdk/bind/rm").isEmpty());

        // Calling removeBindAcc directly for type 4 shows the remove-third toast.
        EGLoginBindMgr.getInstance().removeBindAcc(screen, 4);
        waitForToast(string("eg_new_string_remove_bind_third"));
    }

    @Test
    public void bindEmailForAnEgAccount() {
        startGame();
        guestLogin(1);
        SDKEg.bindEg(2, "bindAccount");
        bindEgAccount(next(NewMainDialogActivity.class), "mailtester");
        waitForLua("2=suc");

        SDKEg.bindEg(3, "bindEmail");
        // The e-mail screen is only started after the SDK's request is answered, so nextScreen
        // waits for it first.
        NewMainDialogActivity screen = nextScreen();
        click(screen, "eg_new_account_bind_email_back_btn");
        waitForLua("3=cancel");

        SDKEg.bindEg(4, "bindEmail");
        screen = nextScreen();
        // A malformed address is rejected on the screen itself: a format toast appears and no
        // email/bind request is sent.
        type(screen, "eg_new_account_bind_et_email_add", "not-an-address");
        click(screen, "eg_new_account_bind_email_btn");
        waitForToast(string("eg_string_check_email_format"));
        assertTrue(server.requests("/gameusersdk/email/bind").isEmpty());
        type(screen, "eg_new_account_bind_et_email_add", "mail@example.com");
        click(screen, "eg_new_account_bind_email_btn");
        waitForToast(string("eg_new_account_binding_email_success"));
        assertTrue(screen.isFinishing());
        waitForLua("4=suc");

        // Once an e-mail is bound, bindEmail answers "suc" at once and starts no screen.
        SDKEg.bindEg(5, "bindEmail");
        waitForLua("5=suc");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void guestAskedToBindAnEgAccountBeforeAnEmail() {
        startGame();
        guestLogin(1);
        // A guest asking to bind an e-mail gets a toast and the EG bind screen instead; closing
        // that screen answers "cancel".
        SDKEg.bindEg(2, "bindEmail");
        waitForToast(string("eg_new_account_binding_email_no_acc"));
        NewMainDialogActivity screen = next(NewMainDialogActivity.class);
        click(screen, "eg_new_bind_eg_close_btn");
        waitForLua("2=cancel");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notLoggedInIsToldToLogIn() {
        startGame();
        // Callback 2 can be used twice here because nothing is logged to Lua while no user is
        // logged in.
        SDKEg.bindEg(2, "bindAccount");
        waitForToast(string("eg_string_check_no_login"));
        SDKEg.bindEg(2, "bindEmail");
        idle();
        // bindEmail without a login starts no activity and makes no Lua call.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Cocos2dxLuaJavaBridge.calls.isEmpty());
    }

    /** The one loading dialog of the SDK's screens: shown twice, or shown and dismissed off the UI thread. */
    @Test
    public void loadingDialogShownTwiceOrOffTheUiThreadIsDismissed() throws Exception {
        AppActivity game = startGame();
        UiUtil.showLoading(game);
        UiUtil.showLoading(game);
        // Two shows followed by one dismiss must still leave no loading dialog showing.
        UiUtil.dissmissLoading(game);
        assertNoLoadingLeft();
        Thread worker = new Thread(() -> {
            UiUtil.showLoading(game);
            UiUtil.dissmissLoading(game);
        });
        worker.start();
        // join waits for the worker thread to finish; assertNoLoadingLeft then idles the main
        // looper, so anything the worker posted to it runs before the check.
        worker.join();
        assertNoLoadingLeft();
    }

    /** No loading dialog is left on screen once the SDK's requests are answered. */
    private static void assertNoLoadingLeft() {
        idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog counts as the loading dialog when it contains the eg_progress_text view;
            // any other dialog that is showing passes this check.
            assertFalse(d.isShowing() && d.findViewById(RUtils.getViewId(d.getContext(), "eg_progress_text")) != null);
        }
    }

    /** The dialog screen the program starts once its request is answered. */
    private NewMainDialogActivity nextScreen() {
        // peek waits without taking the intent from the queue, so next can still take it and check
        // its class.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next(NewMainDialogActivity.class);
    }

    /** From the bind screen: its EG button, then register-bind with the terms ticked. */
    private void bindEgAccount(Activity screen, String name) {
        click(screen, "eg_new_bind_all_eg_bind_btn");
        type(screen, "eg_new_pay_reg_banding_account_et", name);
        type(screen, "eg_new_pay_reg_banding_input_pwd_et", "secret1");
        click(screen, "eg_new_pay_reg_banding_select_ib");
        click(screen, "eg_new_pay_reg_or_banding_btn");
    }
}
