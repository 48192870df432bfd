/*
 * Checks the launcher's timing and what starting the game sets up. The first test steps the
 * main-looper clock: the launcher has started nothing at 1900 ms, starts AppActivity at 2000 ms
 * and is finishing after another 1000 ms. The second test sets a server parameter before starting
 * the game, then checks the Cocos helper's activity, the Facebook SDK, the ad count and the stored
 * config values.
 */
package com.rensara.enyxtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.FacebookSdk;
import com.rensara.utils.EGPreference;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LauchActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Launch and game start. */
public class LaunchTest extends GameTestBase {

    @Test
    public void logoThenGameAfterTwoSecondsThenLogoCloses() {
        LauchActivity launch = Robolectric.buildActivity(LauchActivity.class).setup().get();
        assertTrue(shadowOf(launch).getContentView() != null);
        // At 1900 ms nothing has started; the next 100 ms, bringing the total to 2000 ms, starts
        // the game activity.
        ShadowLooper.idleMainLooper(1900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(launch.isFinishing());
        // One more second of looper time is enough for the launcher to be finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(launch.isFinishing());
    }

    @Test
    public void gameStartInitialisesTheSdk() {
        // The parameter is set before startGame, so the server's start-up answer already carries
        // thirdpay=only.
        server.setParam("thirdpay", "only");
        AppActivity game = startGame();
        assertSame(game, Cocos2dxHelper.getActivity());
        assertTrue(FacebookSdk.isInitialized());
        // A single game start leaves the stored ad count at 1.
        assertEquals(1, EGPreference.getAdCount(game));
        // The third-pay setting is stored after the answer arrives, so the test polls for it
        // instead of reading it once.
        waitFor(() -> "only".equals(EGPreference.getCfgThirdPay(game)));
        assertTrue(EGPreference.getCfgGoogleKey(game).length() > 100);
    }
}
