/*
 * Plays one start-up as a script that prints each step and asserts nothing of its own. It builds
 * the launcher, advances the main looper two seconds so the launcher starts AppActivity, and waits
 * until the param/confirm request reaches the server. It then calls SDKEg.login(1), taps the
 * first-login entry and prints the toast, the user info and the Lua bridge log. The helpers from
 * GameTestBase pull each started activity and keep the looper running while the SDK's threads
 * work.
 */
package com.rensara.enyxtd;


import android.app.Activity;

import com.selvodex.sdk.SDKEg;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LauchActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command: the program from its launcher under Robolectric, against the
 * game-server stand-in, with the game's first calls played as the Lua scripts would make them.
 */
public class AppRun extends GameTestBase {

    @Test
    public void run() {
        Activity launch = Robolectric.buildActivity(LauchActivity.class).setup().get();
        show("screen", launch.getClass().getSimpleName() + " (logo)");
        // The launcher starts the game activity at the 2000 ms mark; at 1900 ms it has started
        // nothing yet.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        AppActivity game = next(AppActivity.class);
        show("screen", game.getClass().getSimpleName());
        // Login is only requested once the SDK's start-up request has reached the server.
        waitFor(() -> server.requests("/gameusersdk/param/confirm").size() > 0);

        SDKEg.login(1);
        Activity dialog = next(com.rensara.sdk.activity.NewMainDialogActivity.class);
        show("screen", "login entry: " + text(dialog, "eg_new_login_entry_firstlogin") + " / "
                + text(dialog, "eg_new_login_entry_eglogin"));
        click(dialog, "eg_new_login_entry_firstlogin");
        // The Lua log stays empty until the login callback arrives, so the first entry in it marks
        // the end of the login.
        waitFor(() -> !Cocos2dxLuaJavaBridge.calls.isEmpty());
        show("toast", ShadowToast.getTextOfLatestToast());

        show("user info", SDKEg.getUserInfo());
        show("lua", String.valueOf(Cocos2dxLuaJavaBridge.calls));
    }

    /**
     * Each line is prefixed with "[run]" so it can be picked out of the test output.
     */
    private static void show(String what, String text) {
        System.out.println("[run] " + what + ": " + text);
    }
}
