/*
 * Drives SDKEg.pay end to end against the test server and a billing binder registered with
 * Robolectric. Each test then checks what reached Lua through Cocos2dxLuaJavaBridge.calls as
 * "callbackId=result", along with the toasts, the started screens and the requests the server
 * recorded. Helpers build the pay JSON, start the game and log in as a guest, install Play and
 * bind its billing service, and walk the EG-points bind screen. installPlay must follow the game's
 * start, and startAndLogin clears the Lua calls so that each test sees only its pay results.
 */
package com.rensara.enyxtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.rensara.sdk.activity.H5PayActivity;
import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.pay.gp.PayGooglePayActivity;
import com.rensara.utils.RUtils;
import com.selvodex.sdk.SDKEg;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Pay by Google, pay by EG points, choose payment: SDKEg.pay against the stand-ins. */
public class PayTest extends GameTestBase {
    /**
     * Each password submitted on the EG-points screen sends one request here, which the
     * wrong-password test counts.
     */
    private static final String EG_PAY = "/gamepaysdk/pay/sdk/purchase_order/eg_pay";
    /**
     * The server's purchase check; an empty request list here means no purchase ever reached
     * verification.
     */
    private static final String GOOGLE_CHECK = "/gamepaysdk/pay/sdk/google_pay";
    /**
     * Written by the billing override in installPlay and read by the test thread, so it is a
     * copy-on-write list; JUnit makes a new test instance per method, so entries never carry over
     * between tests.
     */
    private final List<String> buys = new CopyOnWriteArrayList<>(); // getBuyIntent calls: "sku payload"

    @Test
    public void googlePayRefusesBadPayInfoOrARefusedOrderAndNeedsPlay() throws Exception {
        // Nobody is logged in here: the first three calls fail on the pay info or on the missing
        // Play app, and the last order is refused by the server.
        server.setParam("thirdpay", "no");
        startGame();
        // An empty product name fails at once, since the Lua call is checked without waiting.
        SDKEg.pay(2, payJson("5").put("productName", "").toString());
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains("2=fail"));
        // Play is not installed yet, so the SDK only shows the install tip and starts no screen.
        SDKEg.pay(3, payJson("5").toString());
        idle();
        assertEquals(string("eg_string_install_gg_tip"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        SDKEg.pay(4, payJson("high").toString()); // a role level that is no number
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains("4=fail"));
        // with Play but nobody logged in, the server refuses the order
        installPlay();
        // The Google pay screen opens first; the refused order then finishes it and no purchase
        // check is sent.
        SDKEg.pay(5, payJson("5").toString());
        PayGooglePayActivity pay = next(PayGooglePayActivity.class);
        waitForLua("5=fail");
        assertTrue(pay.isFinishing());
        assertTrue(server.requests(GOOGLE_CHECK).isEmpty());
    }

    @Test
    public void googlePayUnpaidAnswerEndsInFail() throws Exception {
        // With a null offer, billing has no purchase intent to hand over, so the pay screen fails
        // without any purchase.
        PayGooglePayActivity pay = googlePay(null);
        waitForLua("2=fail");
        waitForToast(string("ggpay_buy_failed"));
        waitFor(pay::isFinishing);
        // The order is created with order_type 1 before billing is asked for a buy intent.
        assertEquals("1", server.requests("/gamepaysdk/purchase_order/create").get(0).get("order_type"));
        // Billing saw exactly one buy request, whose payload is the SDK's own order id, e.g. "[gem
        // 123]" for order 123.
        assertEquals("[gem " + EGPayMgr.getInstance().mPayInfo.get("order_id") + "]", buys.toString());
        assertTrue(server.requests(GOOGLE_CHECK).isEmpty());
    }

    @Test
    public void googlePurchaseHandedBackIsRefusedByTheServerCheck() throws Exception {
        PayGooglePayActivity pay = googlePay(PendingIntent.getActivity(app, 0, new Intent("buy"),
                PendingIntent.FLAG_IMMUTABLE));
        // The pay screen launches the offered PendingIntent for a result; its request code is
        // reused below so that onActivityResult accepts the answer.
        waitFor(() -> shadowOf(pay).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest buy = shadowOf(pay).getLastIntentSenderRequest();
        String orderId = EGPayMgr.getInstance().mPayInfo.get("order_id");
        // Purchase data in the in-app billing shape, with developerPayload set to the order id
        // that was passed to getBuyIntent.
        String data = new JSONObject().put("orderId", "GPA.1").put("packageName", app.getPackageName())
                .put("productId", "gem").put("purchaseToken", "tok").put("developerPayload", orderId).toString();
        // RESPONSE_CODE 0 is the billing success code, so the SDK goes on to ask the server to
        // check the purchase.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        pay.onActivityResult(buy.requestCode, Activity.RESULT_OK, result);
        waitForLua("2=fail");
        // The check carries the purchase JSON and the signature verbatim; the test server refuses
        // it, which ends in fail.
        Map<String, String> check = server.requests(GOOGLE_CHECK).get(0);
        assertEquals(data, check.get("signed_data"));
        assertEquals("c2lnbmF0dXJl", check.get("google_signature"));
        waitForToast(string("ggpay_buy_failed"));
        waitFor(pay::isFinishing);
    }

    @Test
    public void egPointsBindThenPayWithEnoughPoints() throws Exception {
        // At a price of 0.29, a balance of 29 points is exactly enough.
        NewMainDialogActivity dialog = egPayBound("buyer1", 29);
        assertEquals("Your EG points: 29", text(dialog, "eg_new_pay_egpoint_remainder_tv"));
        assertTrue(text(dialog, "eg_new_pay_input_orderid_number_tv").contains("0.29"));
        type(dialog, "eg_new_pay_egpoint_input_pwd_et", "secret1");
        // A correct password spends the whole balance: 0.29 costs 29 points, one point per cent,
        // leaving 0.
        click(dialog, "eg_new_pay_input_ensure_buy_btn");
        waitForLua("2=suc");
        assertEquals(0, server.balance("buyer1"));
        waitFor(dialog::isFinishing);
    }

    @Test
    public void egPointsThirdWrongPasswordEndsInFail() throws Exception {
        NewMainDialogActivity dialog = egPayBound("buyer2", 100);
        // Each pass submits a different wrong password and waits for its own request and its error
        // toast.
        for (int i = 1; i <= 3; i++) {
            type(dialog, "eg_new_pay_egpoint_input_pwd_et", "wrong" + i + "x");
            click(dialog, "eg_new_pay_input_ensure_buy_btn");
            // The lambda needs an effectively final copy of the loop counter.
            int n = i;
            waitFor(() -> server.requests(EG_PAY).size() == n);
            waitForToast(string("eg_new_string_password_error"));
            // Resetting the toast record makes the next pass wait for a fresh error toast instead
            // of matching this one.
            ShadowToast.reset();
            // Only the third wrong password closes the dialog.
            assertEquals(i == 3, dialog.isFinishing());
        }
        assertTrue(Cocos2dxLuaJavaBridge.calls.contains("2=fail"));
        // A refused attempt spends no points.
        assertEquals(100, server.balance("buyer2"));
    }

    /** 0.29 costs 29 cents: a balance of 28 is not enough (through double it counted as 28). */
    @Test
    public void egPointsNotEnoughLeadsToTheH5RechargePage() throws Exception {
        NewMainDialogActivity dialog = egPay("only", "buyer3", 28);
        // With 28 points against the 29 needed, the screen after the bind offers the recharge
        // button instead of the password field.
        waitFor(() -> dialog.findViewById(RUtils.getViewId(app, "eg_new_pay_recharge2h5_btn")) != null);
        assertEquals("Your EG points: 28", text(dialog, "eg_new_pay_eg_dian_tv"));
        click(dialog, "eg_new_pay_recharge2h5_btn");
        H5PayActivity h5 = next(H5PayActivity.class);
        WebView web = (WebView) view(h5, "eg_new_center_webview");
        assertTrue(shadowOf(web).getLastLoadedUrl()
                .startsWith("https://center.studio-portal.example/index.php/recharge/index"));
        // Opening the recharge page also closes the pay dialog.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void choosePaymentAboveTheRoleLevelElseGoogleDirectly() throws Exception {
        // Role level 20 is above the configured 10, so the SDK shows the payment choice; egPay has
        // already picked EG points to reach the bind.
        NewMainDialogActivity dialog = egPay("yes", "buyer4", 50);
        installPlay();
        // Leaving the bind-success screen returns to the payment choice.
        click(dialog, "eg_new_pay_banding_success_btn");
        click(dialog, "eg_new_choose_payment_egpay_btn");
        waitFor(() -> dialog.findViewById(RUtils.getViewId(app, "eg_new_pay_egpoint_input_pwd_et")) != null);
        assertEquals("Your EG points: 50", text(dialog, "eg_new_pay_egpoint_remainder_tv"));
        // Closing the EG pay screen returns to the choice, where Google is picked this time.
        click(dialog, "eg_new_egpay_close_img");
        click(dialog, "eg_new_choose_payment_google_pay_btn");
        assertStarted(PayGooglePayActivity.class);
        assertTrue(dialog.isFinishing());

        // Role level 10 is not above the configured 10, so the pay goes straight to Google.
        SDKEg.pay(3, payJson("10").toString());
        assertStarted(PayGooglePayActivity.class);
    }

    // ---- helpers ----

    private static JSONObject payJson(String roleLevel) throws Exception {
        // The role level stays a string so that a test can pass a non-number.
        return new JSONObject().put("productId", "gem").put("productName", "Gems").put("roleId", "r1")
                .put("serverId", "s1").put("rolelevel", roleLevel).put("orderId", "cp-1")
                .put("notifyUrl", "https://game.example/notify");
    }

    /** Starts the game with these config params and logs in as a guest through the real screens. */
    private void startAndLogin(String thirdPay) {
        server.setParam("thirdpay", thirdPay);
        // The configured level that a pay's rolelevel is compared with to decide whether the
        // payment choice is shown.
        server.setParam("rolelevel", "10");
        startGame();
        guestLogin(1);
        // Drops the login's Lua call so that tests see only their pay results.
        Cocos2dxLuaJavaBridge.calls.clear();
    }

    /** Installs Play after the start (AppsFlyer would bind Play's referrer service at the start). */
    private BillingServiceStandIn installPlay() {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // With this package installed, the SDK treats Play as present.
        shadowOf(app.getPackageManager()).installPackage(play);
        BillingServiceStandIn billing = new BillingServiceStandIn() {
            @Override
            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
                // Records each buy request as sku and payload, then answers the same way the base
                // class does.
                buys.add(sku + " " + payload);
                return super.getBuyIntent(api, pkg, sku, type, payload);
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric connects any bindService call with an equal intent to the given binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
        return billing;
    }

    /** Play present, thirdpay "no", logged in: SDKEg.pay opens the Google pay screen. */
    private PayGooglePayActivity googlePay(PendingIntent offer) throws Exception {
        startAndLogin("no");
        // The billing is given this purchase intent to offer, or null for none.
        installPlay().offerPurchase(offer);
        SDKEg.pay(2, payJson("20").toString());
        return next(PayGooglePayActivity.class);
    }

    /**
     * A guest pays with EG points: the pay-bind screen registers and binds "name" (password
     * secret1), which has this balance; waits for the screen that follows the bind.
     */
    private NewMainDialogActivity egPay(String thirdPay, String name, int points) throws Exception {
        startAndLogin(thirdPay);
        // Sets the price of gem to 0.29, which costs 29 points.
        server.setPrice("gem", "0.29");
        server.setBalance(name, points);
        SDKEg.pay(2, payJson("20").toString());
        NewMainDialogActivity dialog = next(NewMainDialogActivity.class);
        // With thirdpay "yes" the payment choice comes first, and EG points must be picked to
        // reach the bind.
        if ("yes".equals(thirdPay)) {
            click(dialog, "eg_new_choose_payment_egpay_btn");
        }
        type(dialog, "eg_new_pay_reg_banding_account_et", name);
        type(dialog, "eg_new_pay_reg_banding_input_pwd_et", "secret1");
        click(dialog, "eg_new_pay_reg_banding_select_ib");
        click(dialog, "eg_new_pay_reg_or_banding_btn");
        // With "yes" the bind ends on a success screen to wait for; with "only" the login request
        // alone marks the bind as done.
        String after = "yes".equals(thirdPay) ? "eg_new_pay_banding_success_btn" : null;
        waitFor(() -> server.requests("/gameusersdk/login/eg").size() == 1 && (after == null
                || dialog.findViewById(RUtils.getViewId(app, after)) != null));
        // The bind registered the given name.
        assertEquals(name, server.requests("/gameusersdk/user/regist_bind").get(0).get("username"));
        return dialog;
    }

    private NewMainDialogActivity egPayBound(String name, int points) throws Exception {
        NewMainDialogActivity dialog = egPay("only", name, points);
        // The password field is the pay screen that follows the bind, and it appears only when the
        // balance is enough.
        waitFor(() -> dialog.findViewById(RUtils.getViewId(app, "eg_new_pay_egpoint_input_pwd_et")) != null);
        return dialog;
    }

    private void assertStarted(Class<? extends Activity> cls) {
        // Runs posted work so that the start is recorded; getNextStartedActivity consumes it, so a
        // second call needs a new start.
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }
}
