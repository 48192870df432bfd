/*
 * Exercises the SDK's sharing, event tracking, Firebase page indexing and Facebook friend features
 * through a started game. Robolectric shadows take the place of Graph requests, the Facebook event
 * logger, AppsFlyer and Firebase Analytics. The shadows write what they receive to the shared
 * logged list as text, and ShadowGraph answers requests from the graph map on the main looper.
 * Before each test both are reset, the profile answer for "me" is put back, and the Firebase index
 * and user-action records are cleared. Facebook dialogs are found as FacebookActivity starts and
 * answered with protocol result intents.
 */
package com.rensara.enyxtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.NativeProtocol;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.rensara.event.SDKCount;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.facebook.FriendsInfo;
import com.rensara.sdk.third.firebase.Firebase;
import com.selvodex.sdk.SDKEg;
import com.selvodex.sdk.SDKTalkingdata;
import com.selvodex.sdk.SDKappsflyer;
import com.tendcloud.tenddata.TalkingDataGA;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Share, Facebook events, TalkingData, AppsFlyer, Firebase, Facebook friends.
 * The shadows record what the libraries are given and answer the Graph API as Facebook would.
 */
@Config(shadows = {SocialTest.ShadowGraph.class, SocialTest.ShadowFbLogger.class,
        SocialTest.ShadowAppsFlyer.class, SocialTest.ShadowAnalytics.class})
public class SocialTest extends GameTestBase {
    // Static so that the shadows, which Robolectric creates, can reach it; synchronized for writes
    // from any thread.
    static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
    // Graph answers keyed by path and fields; a missing key answers with no JSON.
    static final Map<String, String> graph = new HashMap<>();

    @Before
    public void clearRecords() {
        logged.clear();
        graph.clear();
        // The profile answer: its fields parameter is absent, which the key writes as "null".
        graph.put("me null", "{\"id\":\"fb-1\",\"name\":\"Tester\"}");
        FirebaseAppIndex.getInstance().indexed.clear();
        FirebaseUserActions.getInstance().active.clear();
        // INTERNET is granted, so any code that checks it finds it granted.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    /** A link share opens Facebook's share dialog; its success, error and cancel reach Lua. */
    @Test
    public void linkShareOpensTheDialogAndItsResultsReachLua() {
        AppActivity game = startGame();
        // Puts a Facebook login in place before sharing.
        setToken();
        FacebookException[] outcomes = {null, new FacebookException("down"), new FacebookOperationCanceledException()};
        String[] lua = {"suc", "fail", "cancel"};
        for (int i = 0; i < 3; i++) {
            // Callback ids 1 to 3 pair with success, error and cancel.
            SDKEg.callShare(i + 1, "https://game.example/share");
            Intent dialog = dialogOf(game);
            Bundle args = NativeProtocol.getMethodArgumentsFromIntent(dialog);
            assertEquals("feed", args.getString("action"));
            assertEquals("https://game.example/share", args.getBundle("params").getString("link"));
            // A result with no error answers RESULT_OK; an exception travels in the protocol
            // result, and a cancel exception becomes Lua cancel.
            shadowOf(game).receiveResult(dialog, outcomes[i] == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    NativeProtocol.createProtocolResultIntent(dialog, new Bundle(), outcomes[i]));
            waitForLua((i + 1) + "=" + lua[i]);
        }
    }

    /** A screenshot share needs the Facebook app (else Lua `cancel`), then shares the picture. */
    @Test
    public void screenShareCancelsWithoutTheFacebookApp() {
        AppActivity game = startGame();
        setToken();
        // Without the Facebook app installed, the screenshot share reports cancel at once.
        SDKEg.callShare(7, "sceenShare");
        waitForLua("7=cancel");
        PackageInfo fbApp = new PackageInfo();
        fbApp.packageName = "com.facebook.katana";
        // Installing the Facebook app package lets the next screenshot share open the dialog.
        shadowOf(app.getPackageManager()).installPackage(fbApp);
        SDKEg.callShare(8, "sceenShare");
        Bundle args = NativeProtocol.getMethodArgumentsFromIntent(dialogOf(game));
        assertEquals("share", args.getString("action"));
        assertTrue(args.getBundle("params").containsKey("media")); // the screenshot, attached
    }

    /** Purchase (empty currency → USD), level, guide and named events reach the logger. */
    @Test
    public void facebookEventsReachTheLogger() {
        startGame();
        // Each call logs synchronously, since the list is checked without waiting.
        SDKEg.logFbEvent("purchase", "{\"price\":0.99,\"currencyType\":\"EUR\"}");
        SDKEg.logFbEvent("purchase", "{\"price\":4.99,\"currencyType\":\"\"}");
        // A payload that is not JSON logs nothing.
        SDKEg.logFbEvent("purchase", "not json");
        // A level is logged as the level event, with its number as the double 7.0.
        SDKEg.logFbEvent("level", "7");
        SDKEg.logFbEvent("guide", "");
        SDKEg.logFbEvent("event", "open_shop");
        assertEquals(Arrays.asList("purchase 0.99 EUR", "purchase 4.99 USD", "fb_mobile_level_achieved 7.0",
                "fb_mobile_tutorial_completion", "open_shop"), logged);
    }

    /** TalkingData gets the parsed values; resume reuses the last account; a level alone updates it. */
    @Test
    public void talkingDataGetsTheParsedValues() {
        ActivityController<AppActivity> game = launch(new Intent());
        // Drops the records from startup so that only the calls below are compared.
        TalkingDataGA.records.clear();
        SDKTalkingdata.setAccountData("{\"roleId\":\"r1\",\"suid\":\"u1\",\"serverId\":\"s1\",\"level\":5}");
        List<String> account = Arrays.asList("setAccount r1", "setAccountType REGISTERED", "setAccountName u1",
                "setGameServer s1", "setLevel 5");
        assertEquals(account, TalkingDataGA.records);
        TalkingDataGA.records.clear();
        // Resuming replays the same five account calls.
        game.pause().resume();
        assertEquals(account, TalkingDataGA.records);
        TalkingDataGA.records.clear();
        // A level alone sends only setLevel.
        SDKTalkingdata.setAccountData("{\"level\":6}");
        assertEquals(Arrays.asList("setLevel 6"), TalkingDataGA.records);
        TalkingDataGA.records.clear();

        SDKTalkingdata.logGuide("guide_1", "{\"step\":3}");
        // The empty currency becomes USD, and the cash of 100 is passed as 100.0.
        SDKTalkingdata.logPay("request", "{\"orderId\":\"o1\",\"productId\":\"p1\",\"price\":0.99,\"cash\":100,"
                + "\"currencyType\":\"\",\"paymentType\":\"gp\"}");
        SDKTalkingdata.logPay("rechargesuc", "{\"orderId\":\"o1\"}");
        SDKTalkingdata.logPay("rewardvc", "{\"cash\":50,\"reason\":\"daily\"}");
        SDKTalkingdata.logPay("purchase", "{\"reason\":\"sword\",\"count\":2,\"price\":30}");
        SDKTalkingdata.logPay("useitem", "{\"reason\":\"potion\",\"count\":1}");
        // The fight results begin, suc and fail become onBegin, onCompleted and onFailed, the last
        // with "fail" as its reason.
        for (String fight : new String[]{"begin", "suc", "fail"}) {
            SDKTalkingdata.logFight(fight, "m1");
        }
        SDKTalkingdata.onKill();
        assertEquals(Arrays.asList("onEvent guide_1 {step=3}", "onChargeRequest o1 p1 0.99 USD 100.0 gp",
                "onChargeSuccess o1", "onReward 50.0 daily", "onPurchase sword 2 30.0", "onUse potion 1",
                "onBegin m1", "onCompleted m1", "onFailed m1 fail", "onKill"), TalkingDataGA.records);
    }

    /** Guide and pay events are tracked by AppsFlyer with their values. */
    @Test
    public void appsFlyerTracksGuideAndPay() {
        startGame();
        SDKappsflyer.requestGuideLog("tutorial", "{\"step\":2,\"name\":\"intro\"}");
        // The price serves as both price and revenue, in USD, with the product name as af_param_1.
        SDKappsflyer.requestPayLog("p1", "Gems", "0.99");
        assertEquals(Arrays.asList("tutorial {name=intro, step=2}",
                "af_purchase {af_content_id=p1, af_currency=USD, af_param_1=Gems, af_price=0.99, af_revenue=0.99}"), logged);
    }

    /** Firebase events are logged through Analytics and counted. */
    @Test
    public void firebaseEventsAreLoggedAndCounted() {
        AppActivity game = startGame();
        SDKCount.clearCount(game);
        Firebase.getInstance().logLevelUpEvent("hero", 3);
        Firebase.getInstance().logTutorialEndEvent();
        Firebase.getInstance().logCustomEvent("open_shop");
        // Analytics gets a Bundle for level up and null parameters for the other two events.
        assertEquals(Arrays.asList("level_up Bundle[{level=3, character=hero}]", "tutorial_complete null", "open_shop null"), logged);
        Map<String, ?> counts = SDKCount.getAllSdkCount(game);
        // Each event adds one to a firebase_ count; the custom event is counted under
        // firebase_event_name, not under its own name.
        assertEquals("1 1 1", counts.get("firebase_level_up") + " " + counts.get("firebase_tutorial_complete")
                + " " + counts.get("firebase_event_name"));
    }

    /** A page opened by a VIEW intent is indexed, viewed from onStart to onStop. */
    @Test
    public void viewedPageIsIndexedWhileShown() {
        // The URL of the VIEW intent is what gets indexed.
        AppActivity game = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/article/42"))).get();
        Firebase.getInstance().initFireIndex("https://game.example/article", "Article", game);
        // onStart indexes the page and starts a view action; onStop ends that action.
        Firebase.getInstance().onStart();
        idle();
        assertEquals("https://game.example/article/42", FirebaseAppIndex.getInstance().indexed.get(0).url);
        assertEquals(Arrays.asList("ViewAction Article https://game.example/article/42"),
                FirebaseUserActions.getInstance().active);
        Firebase.getInstance().onStop();
        assertTrue(FirebaseUserActions.getInstance().active.isEmpty());

        // a later screen opened without a link indexes nothing
        AppActivity plain = launch(new Intent()).get();
        Firebase.getInstance().initFireIndex("https://game.example/article", "Other", plain);
        Firebase.getInstance().onStart();
        idle();
        // Still only the first page is indexed.
        assertEquals(1, FirebaseAppIndex.getInstance().indexed.size());
        assertTrue(FirebaseUserActions.getInstance().active.isEmpty());
    }

    /** The friend list needs a login, then a Facebook bind (-3 without one). */
    @Test
    public void friendListNeedsLoginAndFacebook() {
        startGame();
        List<Integer> codes = new ArrayList<>();
        // Before login only a toast appears; the final check shows that this callback added no
        // code.
        Fb.getInstance().friendList((code, list) -> codes.add(code));
        waitForToast(string("eg_string_check_no_login"));
        guestLogin(1);
        Fb.getInstance().friendList((code, list) -> codes.add(code));
        waitFor(() -> !codes.isEmpty());
        // A guest login without a Facebook bind gives -3.
        assertEquals(Arrays.asList(-3), codes);
    }

    /** After a Facebook login, friends come from Graph and a request opens its dialog. */
    @Test
    public void facebookFriendsAndRequests() {
        AppActivity game = startGame();
        // A current token with user id fb-1, which matches the profile answer.
        setToken();
        graph.put("/me/ token_for_business", "{\"token_for_business\":\"tfb-1\"}");
        // One friend who already plays, and below it one invitable friend.
        graph.put("me/friends name,picture{url}", "{\"data\":[" + friend("fb-2") + "],\"summary\":{\"total_count\":1}}");
        graph.put("/me/ invitable_friends.limit(1)", "{\"invitable_friends\":{\"data\":[" + friend("fb-3") + "]}}");
        SDKEg.login(1);
        click(next(NewMainDialogActivity.class), "eg_new_login_entry_facebook");
        // User info turns from error to JSON once the Facebook login completes.
        waitFor(() -> SDKEg.getUserInfo().startsWith("{"));

        List<FriendsInfo> friends = new ArrayList<>();
        Fb.getInstance().friendList((code, list) -> friends.addAll(list));
        waitFor(() -> !friends.isEmpty());
        // The callback gets the invitable friend, while the playing friend's id goes to the server
        // in the cp_uid request.
        assertEquals("fb-3", friends.get(0).getFbId());
        assertEquals("[\"fb-2\"]", server.requests("/gameusersdk/login/cp_uid").get(0).get("fb_ids"));

        Fb.getInstance().request("Join me", "fb-2", code -> { });
        Bundle args = NativeProtocol.getMethodArgumentsFromIntent(dialogOf(game));
        assertEquals("apprequests", args.getString("action"));
        assertEquals("Join me", args.getBundle("params").getString("message"));

        // App Invites are retired in Facebook 4.41 (AppInviteDialog.canShow() is false): nothing opens.
        while (shadowOf(game).getNextStartedActivityForResult() != null) { }
        Fb.getInstance().invite("https://game.example/app", "https://game.example/preview.png");
        idle();
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    /** A cancelled Facebook login, a failed profile or a missing token_for_business is reported. */
    @Test
    public void facebookFailuresReachTheRequestShareAndLoginCallbacks() {
        AppActivity game = startGame();
        List<Integer> invites = new ArrayList<>();
        Fb.getInstance().request("Join me", "fb-2", invites::add);
        // A cancelled request dialog with no result data gives -1.
        shadowOf(game).receiveResult(dialogOf(game), Activity.RESULT_CANCELED, null);
        waitFor(() -> !invites.isEmpty());
        assertEquals(Arrays.asList(-1), invites);

        setToken();
        // Without a profile answer the Graph response has no JSON, and the share fails.
        graph.remove("me null");
        SDKEg.callShare(3, "https://game.example/share");
        waitForLua("3=fail");

        graph.put("me null", "{\"id\":\"fb-1\",\"name\":\"Tester\"}");
        // A profile without token_for_business fails the login before any login request reaches
        // the server.
        graph.put("/me/ token_for_business", "{}");
        SDKEg.login(4);
        click(next(NewMainDialogActivity.class), "eg_new_login_entry_facebook");
        waitForToast(string("eg_new_error_get_fb_login_tips"));
        assertTrue(server.requests("/gameusersdk/login/fb").isEmpty());
    }

    private ActivityController<AppActivity> launch(Intent intent) {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, intent).setup();
        // Waits until both startup requests were sent, so the game's init is done before the test
        // goes on.
        waitFor(() -> server.requests("/gameusersdk/param/confirm").size() > 0
                && server.requests("/gamepaysdk/google_key/get").size() > 0);
        return game;
    }

    static void setToken() {
        // User id fb-1 matches the profile answer in graph.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-1",
                Arrays.asList("public_profile", "user_friends", "email"), null, null, null, null, null));
    }

    private static Intent dialogOf(Activity activity) {
        // Waits until the next activity started for a result is FacebookActivity, then takes it
        // off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null && FacebookActivity.class.getName()
                .equals(shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static String friend(String id) {
        // A Graph friend whose name is its id, with a picture URL.
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"picture\":{\"data\":{\"url\":\"https://p.example/" + id + "\"}}}";
    }

    /** Answers Graph requests from {@link #graph} (keyed "path fields") on the main thread. */
    @Implements(GraphRequest.class)
    public static class ShadowGraph {
        @RealObject GraphRequest real;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() throws Exception {
            // The key is the path, a space and the fields; a missing fields parameter gives the
            // text "null".
            String raw = graph.get(real.getGraphPath() + " " + real.getParameters().getString("fields"));
            // GraphResponse is built through its non-public constructor, with no connection, the
            // raw text, and the parsed JSON or null.
            Constructor<GraphResponse> c = GraphResponse.class.getDeclaredConstructor(GraphRequest.class,
                    HttpURLConnection.class, String.class, JSONObject.class);
            c.setAccessible(true);
            GraphResponse response = c.newInstance(real, null, raw, raw == null ? null : new JSONObject(raw));
            // Posting the callback makes it run only when the main looper idles, not inside
            // executeAsync.
            new Handler(Looper.getMainLooper()).post(() -> real.getCallback().onCompleted(response));
            return null;
        }
    }

    // Each overload logs one line: the name, the name and its value, or "purchase" with the amount
    // and currency code.
    @Implements(AppEventsLogger.class)
    public static class ShadowFbLogger {
        @Implementation
        protected void logEvent(String name) {
            logged.add(name);
        }

        @Implementation
        protected void logEvent(String name, double value) {
            logged.add(name + " " + value);
        }

        @Implementation
        protected void logPurchase(BigDecimal amount, Currency currency) {
            logged.add("purchase " + amount + " " + currency.getCurrencyCode());
        }
    }

    @Implements(AppsFlyerLib.class)
    public static class ShadowAppsFlyer {
        @Implementation
        protected void trackEvent(Context context, String name, Map<String, Object> values) {
            // Sorting the values by key makes the logged text independent of map order.
            logged.add(name + " " + new TreeMap<>(values));
        }
    }

    @Implements(FirebaseAnalytics.class)
    public static class ShadowAnalytics {
        @Implementation
        protected void logEvent(String name, Bundle params) {
            // A Bundle prints as Bundle[{...}], and null parameters print as "null".
            logged.add(name + " " + params);
        }
    }
}
