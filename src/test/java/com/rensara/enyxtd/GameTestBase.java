/*
 * Base class for the Robolectric tests. Before each test, resetProgram starts a GameServer once
 * per sandbox and points the eg.api.url property at it. It then clears the recorded requests, sets
 * the listed static singleton fields to null by reflection, puts a few other static fields at
 * fixed values, and empties the Lua and TalkingData logs. The SDK answers on its own threads, so
 * the helpers wait by polling with waitFor, which runs the main looper on each pass. The view
 * helpers look up views by resource name through RUtils.
 */
package com.rensara.enyxtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.selvodex.sdk.SDKEg;
import com.tendcloud.tenddata.TalkingDataGA;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.GameServer;

/**
 * Runs the program as AppActivity joins it, against the game-server stand-in: every test starts
 * with fresh SDK singletons, an empty server and an empty Lua log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * The field is static, so one server serves every test in the same class loader; it is started
     * only while the field is still null.
     */
    protected static GameServer server;
    /**
     * The URL is kept so the system property can be set again before every test.
     */
    private static String serverUrl;
    protected Application app;

    /**
     * Each row holds a class name followed by one or more of its static fields to set to null. For
     * example, the EGSDKMgr row nulls both mInstance and cpResumeDialog.
     */
    private static final String[][] SINGLETONS = {
            {"com.rensara.sdk.api.EGSDK", "mEGSDK"},
            {"com.rensara.sdk.api.EGSDKImpl", "mInstance"},
            {"com.rensara.sdk.mgr.EGSDKMgr", "mInstance", "cpResumeDialog"},
            {"com.rensara.sdk.mgr.EGLoginMgr", "mInstance"},
            {"com.rensara.sdk.mgr.EGLoginBindMgr", "mInstance"},
            {"com.rensara.sdk.mgr.EGPayMgr", "mInstance"},
            {"com.rensara.sdk.mgr.AdvMgr", "mInstance"},
            {"com.rensara.sdk.mgr.AccountMgr", "mInstance"},
            {"com.rensara.sdk.mgr.NetWorkMgr", "mInstance"},
            {"com.rensara.sdk.third.facebook.Fb", "mFb", "mFeedInfo"},
            {"com.rensara.sdk.third.google.Gp", "mGp"},
            {"com.rensara.sdk.third.firebase.Firebase", "mFirebase"},
            {"com.rensara.sdk.third.firebase.FirebaseEvent", "mFirebaseEvent"},
            {"com.rensara.sdk.third.firebase.FirebaseIndex", "mFirebaseIndex"},
            {"com.rensara.sdk.pay.gp.GGPay", "mGGPay"},
            {"com.rensara.sdk.activity.NewMainDialogActivity", "mInstance"},
            {"com.rensara.utils.UiUtil", "mDialog"},
            {"com.selvodex.sdk.SDKEg", "_sEgSdkInstance"},
            {"com.selvodex.sdk.SDKTalkingdata", "_sInstance", "mTDAccountInfo"},
            {"com.selvodex.sdk.SDKappsflyer", "_sInstance"},
    };

    @Before
    public void resetProgram() throws Exception {
        if (server == null) {
            server = new GameServer();
            serverUrl = server.start();
        }
        // a test class with its own shadows runs in another sandbox with its own server
        System.setProperty("eg.api.url", serverUrl);
        server.clear();
        for (String[] entry : SINGLETONS) {
            // i starts at 1 to skip the class name in each row.
            for (int i = 1; i < entry.length; i++) {
                setStatic(Class.forName(entry[0]), entry[i], null);
            }
        }
        // These three fields are set to fixed non-null values rather than to null.
        setStatic(Class.forName("com.rensara.sdk.mgr.EGSDKMgr"), "showPerDialog", -1);
        setStatic(Class.forName("com.rensara.sdk.mgr.NetWorkMgr"), "egpoint", "-100");
        setStatic(Class.forName("com.rensara.utils.PermissionUtils"), "fragShow", true);
        Cocos2dxLuaJavaBridge.calls.clear();
        TalkingDataGA.records.clear();
        // The Facebook token is cleared only after Facebook's SDK has been initialized.
        if (com.facebook.FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, and setAccessible lets
        // a private field be written. The null target means the field must be static.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the game activity as the launcher does and waits for the SDK's start-up requests. */
    protected AppActivity startGame() {
        // setup() runs the activity through create, start and resume. The wait then needs both
        // start-up requests, confirm and google_key/get, to be recorded, and the final idle runs
        // whatever their answers posted.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        waitFor(() -> server.requests("/gameusersdk/param/confirm").size() > 0
                && server.requests("/gamepaysdk/google_key/get").size() > 0);
        idle();
        return game;
    }

    /** Waits for the program to start an activity, checks its class and builds it. */
    protected <T extends Activity> T next(Class<T> cls) {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Taking the intent from the queue means the following call to next sees the activity
        // started after this one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The activity is built from the started intent, so it receives its extras.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static void idle() {
        // Runs only the main-looper tasks that are due now; delayed tasks need the clock to be
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the SDK's background threads, running the main looper meanwhile. */
    protected static void waitFor(BooleanSupplier done) {
        // The deadline is 10 seconds. With a 20 ms sleep between passes, a condition that turns
        // true on the third pass returns after about 40 ms of sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Guest login from SDKEg.login through the entry screen, as the game starts it. */
    protected EGUserInfo guestLogin(int cb) {
        // Login is requested only after the advertising-id lookup reports done.
        waitFor(EGUtil::isGetAdidDone);
        SDKEg.login(cb);
        click(next(NewMainDialogActivity.class), "eg_new_login_entry_firstlogin");
        waitForLogin(cb);
        // Clears any activities still queued, so a later next sees only activities started after
        // the login.
        shadowOf(app).clearNextStartedActivities();
        return EGLoginMgr.getInstance().getUserInfo();
    }

    /** Lua cb gets "uid;token;uid" of the logged-in user. */
    protected static void waitForLogin(int cb) {
        waitFor(() -> luaAnswered(cb));
        EGUserInfo u = EGLoginMgr.getInstance().getUserInfo();
        assertTrue(EGLoginMgr.getInstance().isLogined());
        assertTrue(u.uid.matches("\\d+") && u.token.length() > 0);
        // For example, cb 1 with uid 123 and token abc must appear in the log as "1=123;abc;123".
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains(cb + "=" + u.uid + ";" + u.token + ";" + u.uid));
    }

    protected static boolean luaAnswered(int cb) {
        // The list is locked while it is streamed, so no thread holding the same lock can add to
        // it during the stream.
        synchronized (Cocos2dxLuaJavaBridge.calls) {
            // The "=" in the prefix keeps callback 1 from matching an entry for callback 12.
            return Cocos2dxLuaJavaBridge.calls.stream().anyMatch(c -> c.startsWith(cb + "="));
        }
    }

    /** What Google's sign-in screen hands back for a signed-in account. */
    protected static Intent googleResult(String id, String name) {
        try {
            return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(
                    "{\"id\":\"" + id + "\",\"displayName\":\"" + name + "\",\"expirationTime\":\"0\","
                            + "\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[]}"));
        } catch (org.json.JSONException e) {
            // A parse failure becomes an AssertionError, so the test fails instead of carrying on
            // with no result.
            throw new AssertionError(e);
        }
    }

    protected static void waitForLua(String call) {
        // Needs an exact entry such as "2=suc"; a prefix is not enough.
        waitFor(() -> Cocos2dxLuaJavaBridge.calls.contains(call));
    }

    protected static void waitForToast(String text) {
        // Only the latest toast is compared, so an expected toast that another toast replaces
        // before the next poll is never seen.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected String string(String name) {
        return RUtils.getString(app, name);
    }

    protected static View view(Activity activity, String idName) {
        View v = activity.findViewById(RUtils.getViewId(activity, idName));
        // The id name is the failure message, so a missing view is reported by its name.
        assertNotNull(idName, v);
        return v;
    }

    protected static void click(Activity activity, String idName) {
        view(activity, idName).performClick();
        // The looper is idled after the click so the handlers it posted run before the test reads
        // the screen; type does not idle.
        idle();
    }

    protected static void type(Activity activity, String idName, String text) {
        ((TextView) view(activity, idName)).setText(text);
    }

    protected static String text(Activity activity, String idName) {
        return ((TextView) view(activity, idName)).getText().toString();
    }
}
