/*
 * Robolectric tests that drive the SDK's web screens (user center, terms page, customer-service
 * form, adverts and activity page) through the SDKEg and EGSDK entry points. They check the
 * results through toasts, started intents, WebView shadows, the requests the test server records
 * and the calls logged by Cocos2dxLuaJavaBridge. Each test starts with startGame and, where a user
 * is needed, guestLogin, then takes the screen that was started with next. The JavaScript object
 * registered as eg_user is fetched from the shadow WebView and called directly, the way the page's
 * script would call it. Login state lives in the EGLoginMgr singleton, so a screen's actions can
 * change what later steps see.
 */
package com.rensara.enyxtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.rensara.sdk.activity.AdvertiseActivity;
import com.rensara.sdk.activity.CSForm;
import com.rensara.sdk.activity.Center;
import com.rensara.sdk.activity.DisclaimersNewActivity;
import com.rensara.sdk.activity.HrefWebActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.activity.PageActivity;
import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCenterPlugin;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;
import com.selvodex.sdk.SDKEg;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** User center, customer-service form, adverts, activity page. */
public class WebTest extends GameTestBase {

    @Test
    public void webScreensNeedALogin() {
        startGame();
        SDKEg.openEgCenter();
        waitForToast(string("eg_string_check_no_login"));
        EGSDK.getInstance().openCSForm(new HashMap<>());
        EGSDK.getInstance().openActivityPage(new HashMap<>());
        idle();
        // Each of the three entry points refuses with its own toast; none of them starts an
        // activity or asks the server for an activity-page URL.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertTrue(server.requests("/gameusersdk/activity/gene_url").isEmpty());
    }

    @Test
    public void userCenterLoadsTheUsersPageAndAnswersItsCalls() {
        startGame();
        EGUserInfo user = guestLogin(1);
        SDKEg.openEgCenter();
        Center center = next(Center.class);
        assertEquals(string("eg_new_center_title"), text(center, "eg_new_web_title_tv"));
        ShadowWebView web = shadowOf((WebView) view(center, "eg_new_center_webview"));
        Uri url = Uri.parse(web.getLastLoadedUrl());
        // The user page gets the long uid as uid and the short uid as cp_uid, and is_center marks
        // it as opened from the center.
        assertTrue(url.toString(), url.toString().startsWith("https://center.studio-portal.example/index.php/user?"));
        assertEquals(user.longUid, url.getQueryParameter("uid"));
        assertEquals(user.uid, url.getQueryParameter("cp_uid"));
        assertEquals(user.token, url.getQueryParameter("access_token"));
        assertEquals("yes", url.getQueryParameter("is_center"));

        EGCenterPlugin page = (EGCenterPlugin) web.getJavascriptInterface("eg_user");
        assertEquals(user.token, page.getToken());
        // The clipboard gets the trimmed text. The toast repeats the argument untrimmed, followed
        // by a space and the success message.
        page.toCopy(" 12345 ");
        idle();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12345", clip.getText().toString());
        waitForToast(" 12345  " + string("eg_ucenter_tocope_success"));
        // The count is read first so the check below proves that a result of 0 causes exactly one
        // reload; a result of 1 gives only an error toast.
        int reloads = web.getReloadInvocations();
        page.SuccessRecharge(0);
        waitForToast(string("eg_new_pay_center_plugin"));
        assertEquals(reloads + 1, web.getReloadInvocations());
        page.SuccessRecharge(1);
        waitForToast(string("eg_string_pay_err_eg_fortume_order"));
        // With the self target the link opens in HrefWebActivity. The expected extra ends in uid=
        // followed by the user's long uid, so from uid=0&x=1 neither the 0 nor the x=1 part is
        // kept.
        page.clickBanner("self", "https://center.studio-portal.example/news?uid=0&x=1");
        Intent banner = shadowOf(app).getNextStartedActivity();
        assertEquals(HrefWebActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("https://center.studio-portal.example/news?uid=" + user.longUid, banner.getStringExtra("href_url"));
        // Any other target, here blank, goes out through a chooser whose wrapped intent carries
        // the link as its data.
        page.clickBanner("blank", "https://www.example.org/a");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent browse = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://www.example.org/a"), browse.getData());

        // a page whose certificate is not trusted is not loaded: the dialog's button cancels it
        List<String> ssl = new ArrayList<>();
        // The error argument is null; the handler only records which of its methods is called, so
        // the list shows whether the page was allowed to load.
        web.getWebViewClient().onReceivedSslError((WebView) view(center, "eg_new_center_webview"), new SslErrorHandler() {
            @Override public void proceed() { ssl.add("proceed"); }
            @Override public void cancel() { ssl.add("cancel"); }
        }, null);
        AlertDialog sslDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string("eg_new_ssl_erro_tips"), ((TextView) sslDialog.findViewById(android.R.id.message)).getText().toString());
        sslDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("cancel"), ssl);
        // Closing the page ends the center but keeps the user logged in. A logout from the page,
        // below, also tells Lua quitUser=.
        page.cancel();
        assertTrue(center.isFinishing());
        assertTrue(EGLoginMgr.getInstance().isLogined());

        // The first center is finishing, so a new one is opened for the logout check.
        SDKEg.openEgCenter();
        center = next(Center.class);
        page = (EGCenterPlugin) shadowOf((WebView) view(center, "eg_new_center_webview")).getJavascriptInterface("eg_user");
        page.logout();
        idle();
        assertTrue(center.isFinishing());
        assertFalse(EGLoginMgr.getInstance().isLogined());
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains("quitUser="));
    }

    @Test
    public void registerTermsLinkOpensTheTermsPage() {
        startGame();
        SDKEg.login(1);
        Activity dialog = next(NewMainDialogActivity.class);
        click(dialog, "eg_new_login_entry_eglogin");
        click(dialog, "eg_new_fragment_header_right_btn");
        click(dialog, "eg_reg_btn_service_text");
        DisclaimersNewActivity terms = next(DisclaimersNewActivity.class);
        // The terms URL carries the language EGUtil derives for the terms activity itself.
        assertEquals("https://center.studio-portal.example/index.php/html?lang=" + EGUtil.getLanguage(terms),
                shadowOf((WebView) view(terms, "eg_new_center_webview")).getLastLoadedUrl());
    }

    @Test
    public void csFormSendsTheFeedbackOrSaysItFailed() throws Exception {
        startGame();
        EGUserInfo user = guestLogin(1);
        Map<String, String> game = new HashMap<>();
        game.put("server_id", "s7");
        game.put("role_id", "r9");
        EGSDK.getInstance().openCSForm(game);
        CSForm form = next(CSForm.class);
        type(form, "csform_edit_content", "Lost my sword");
        // The counter shows typed length over the limit: "Lost my sword" is 13 characters, so
        // 13/2000.
        assertEquals("13/2000", text(form, "csform_tv_count"));
        // Content without a subject and, below, a subject with empty content are each rejected
        // locally, and nothing reaches /gameusersdk/feedback.
        click(form, "eg_new_csform_confirm_img");
        waitForToast(string("eg_csform_confirm_error"));
        type(form, "csform_edit_subject", "Items");
        type(form, "csform_edit_content", "");
        click(form, "eg_new_csform_confirm_img");
        waitForToast(string("eg_csform_confirm_error"));
        assertTrue(server.requests("/gameusersdk/feedback").isEmpty());

        type(form, "csform_edit_content", "Lost my sword");
        click(form, "eg_new_csform_confirm_img");
        waitForToast(string("eg_csform_confirm_success"));
        // The feedback carries the form's fields, the server_id and role_id from the map given to
        // openCSForm, and the short uid.
        Map<String, String> sent = server.feedback().get(0);
        assertEquals("Items", sent.get("subject"));
        assertEquals("Lost my sword", sent.get("content"));
        assertEquals("s7", sent.get("server_id"));
        assertEquals("r9", sent.get("role_id"));
        assertEquals(user.uid, sent.get("uid"));
        assertTrue(form.isFinishing());

        // A null map is accepted, as the form still opens.
        EGSDK.getInstance().openCSForm(null);
        form = next(CSForm.class);
        String api = System.getProperty("eg.api.url");
        int closedPort;
        // Port 0 makes the socket take a free port; try-with-resources closes the socket again, so
        // connecting to that port then fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("eg.api.url", "http://127.0.0.1:" + closedPort);
        try {
            type(form, "csform_edit_subject", "Items");
            type(form, "csform_edit_content", "Again");
            click(form, "eg_new_csform_confirm_img");
            waitForToast(string("eg_csform_confirm_failed"));
        } finally {
            // The address is restored in finally so that the steps below reach the test server
            // even if the wait fails.
            System.setProperty("eg.api.url", api);
        }
        // A failed send also closes the form, and the server still holds only the first feedback.
        assertTrue(form.isFinishing());
        assertEquals(1, server.feedback().size());

        // logged out while the form is open: the server refuses it
        EGSDK.getInstance().openCSForm(new HashMap<>());
        CSForm last = next(CSForm.class);
        SDKEg.logout(2);
        type(last, "csform_edit_subject", "Items");
        type(last, "csform_edit_content", "Again");
        click(last, "eg_new_csform_confirm_img");
        waitFor(last::isFinishing);
        assertEquals(1, server.feedback().size());
    }

    @Test
    public void advertShowsTheServersAdsUntilHiddenForToday() throws Exception {
        // With ad_times 1, one game start is enough for the advert to show; the wait lets the
        // value fetched at start reach the preferences.
        server.setParam("ad_times", "1");
        server.addAdvert("a1", "https://cdn.example/a1.png", "https://www.example.org/a1");
        Activity game = startGame();
        waitFor(() -> "1".equals(EGPreference.getAdServerTimes(game)));

        SDKEg.openAdvertise(7);
        AdvertiseActivity ad = next(AdvertiseActivity.class);
        WebView adView = (WebView) view(ad, "eg_new_center_webview");
        ShadowWebView web = shadowOf(adView);
        assertEquals("https://www.studio-portal.example/template/ad_pic.html", web.getLastLoadedUrl());
        // Calling onPageFinished makes the client load a javascript: URL that hands the ad data to
        // the template page.
        web.getWebViewClient().onPageFinished(adView, web.getLastLoadedUrl()); // the page has loaded
        String js = web.getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:AndroidData('") && js.endsWith("')"));
        // The prefix javascript:AndroidData(' is 24 characters and the suffix ') is 2, so the
        // substring is the JSON argument. Ads come as an array of arrays, hence the two getJSON
        // calls.
        JSONArray data = new JSONArray(unescape(js.substring(24, js.length() - 2)));
        JSONObject first = data.getJSONArray(0).getJSONObject(0);
        assertEquals("a1", first.getString("id"));
        assertEquals("https://www.example.org/a1", first.getString("url"));
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
        // Lua gets the id passed to openAdvertise followed by =nilAdv once the ad is closed, here
        // with Back.
        waitForLua("7=nilAdv");

        SDKEg.openAdvertise(8);
        ad = next(AdvertiseActivity.class);
        EGCenterPlugin page = (EGCenterPlugin) shadowOf((WebView) view(ad, "eg_new_center_webview")).getJavascriptInterface("eg_user");
        // Marking a1 as not to be shown again is done before closing, so the next open finds no
        // advert to show.
        page.noMoreShow("a1", true);
        page.close("adv");
        assertTrue(ad.isFinishing());
        waitForLua("8=nilAdv");

        SDKEg.openAdvertise(9);
        waitForLua("9=nilAdv");
        // The third open still asks the server, giving three requests in all, but starts no
        // activity because its only advert is hidden.
        assertEquals(3, server.requests("/gameusersdk/ad/get").size());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // the server now has another advert: it is shown though a1 stays hidden for today
        server.clear();
        server.addAdvert("a2", "https://cdn.example/a2.png", "https://www.example.org/a2");
        SDKEg.openAdvertise(10);
        next(AdvertiseActivity.class);
    }

    @Test
    public void advertSkippedBeforeEnoughStartsOrInReview() {
        // With ad_times 2, one start is too few, so the advert is skipped with nilAdv. On the
        // second start in_review yes skips it as well, and neither skip asks the server for
        // adverts.
        server.setParam("ad_times", "2");
        server.addAdvert("a1", "https://cdn.example/a1.png", "https://www.example.org/a1");
        Activity game = startGame();
        waitFor(() -> "2".equals(EGPreference.getAdServerTimes(game)));
        SDKEg.openAdvertise(3);
        waitForLua("3=nilAdv");

        server.setParam("in_review", "yes");
        Activity again = startGame();
        waitFor(() -> "yes".equals(EGPreference.getAdisInReview(again)));
        SDKEg.openAdvertise(4);
        waitForLua("4=nilAdv");
        assertTrue(server.requests("/gameusersdk/ad/get").isEmpty());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void activityPageLoadsTheServersUrlOrToastsItsError() {
        server.setActivityPage("https://center.studio-portal.example/event");
        startGame();
        EGUserInfo user = guestLogin(1);
        Map<String, Object> game = new HashMap<>();
        game.put("role_id", "r9");
        EGSDK.getInstance().openActivityPage(game);
        PageActivity page = next(PageActivity.class);
        Uri url = Uri.parse(shadowOf((WebView) view(page, "eg_new_center_webview")).getLastLoadedUrl());
        // Splitting at the first ? leaves the server's page address without the query the SDK
        // adds.
        assertEquals("https://center.studio-portal.example/event", url.toString().split("[?]")[0]);
        assertEquals(user.token, url.getQueryParameter("token"));
        assertEquals("r9", url.getQueryParameter("role_id"));
        assertEquals(user.longUid, url.getQueryParameter("uid"));

        server.clear(); // the server forgets the user's token
        EGSDK.getInstance().openActivityPage(new HashMap<>());
        // Without a valid token the page is not opened and only the token error toast appears.
        waitForToast(string("eg_new_string_access_token_error"));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    private static String unescape(String js) {
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(js);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(sb).toString();
    }
}
