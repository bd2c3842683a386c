/*
 * Checks MainActivity's bridge between the game page and the SDKs. Before each test, a fresh
 * activity is launched and the object registered as JSInterface is fetched. Tests call that object
 * as the page would, advance the main looper by set amounts, and check the last URL the WebView
 * loaded, the logs under the "test", "Fb" and "EGSDK" tags, AppsFlyer's debug log and the started
 * intents. PaidSdk replaces the EGSDK singleton for a paid order, and @After puts the saved
 * instance back.
 */
package com.zenralix.yingzhuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.enjoygame.sdk.api.EGSDK;
import com.manmanman3.ysrh5.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A full order. payReportsAPurchaseOnlyWhenPaid shows that an order with only goods_id and fee
     * never reaches EGSDK.pay, but this one does.
     */
    private static final String ORDER = "{\"goods_id\":\"gem60\",\"goods_name\":\"60 gems\",\"role_id\":\"r1\","
            + "\"role_level\":\"12\",\"server_id\":\"s1\",\"pay_description\":\"60 gems\","
            + "\"notify_cp_url\":\"https://game.gameserver.example/notify\",\"fee\":\"0.99\"}";
    /**
     * Read when JUnit builds the test instance, before any test swaps in PaidSdk, so restoreSdk
     * can put it back.
     */
    private final EGSDK sdk = EGSDK.getInstance();
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private MainActivity.JSInterface page;

    /** An SDK that takes every payment; only the tests set it in. */
    static class PaidSdk extends EGSDK {
        static void use(EGSDK sdk) {
            // Writes the protected static field that getInstance returns, so the app's next
            // getInstance call gets this SDK.
            instance = sdk;
        }

        @Override
        public void pay(Map payInfo, PayCallback callback) {
            // Result 0 is what the app treats as paid: only then does it log a Facebook purchase,
            // while the stub's pay reports 1.
            callback.onPayResult(0);
        }
    }

    @Before
    public void launch() {
        // Makes AppsFlyer write the "data: " log lines that appsFlyerSent searches.
        AppsFlyerLib.getInstance().setDebugLog(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // idleFor(0) runs only the main-looper tasks that are already due. Delayed ones wait for
        // later idle calls.
        idle(0);
        webView = controller.get().findViewById(R.id.webview);
        page = (MainActivity.JSInterface) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    @After
    public void restoreSdk() {
        PaidSdk.use(sdk);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The user JSON in a javascript:_loginCheck("...") URL. */
    private JSONObject userSent(String url) throws Exception {
        assertTrue(url, url.startsWith("javascript:_loginCheck("));
        // The URL prefix is 23 characters long, and the final ")" is dropped. What is left is a
        // JSON string literal, so nextValue yields the user JSON as text, which is then parsed.
        // For example, javascript:_loginCheck("{\"uid\":\"a\"}") gives {"uid":"a"}.
        return new JSONObject((String) new JSONTokener(url.substring(23, url.length() - 1)).nextValue());
    }

    /** What AppsFlyer's debug log says it sends for the event, waiting for its worker thread. */
    private String appsFlyerSent(String event) throws InterruptedException {
        // AppsFlyer sends from its own thread, which looper idling does not drive. This polls in
        // real time, up to 200 scans 50 ms apart (about 10 s), sleeping only after a scan finds
        // nothing.
        for (int tries = 0; tries < 200; tries++, Thread.sleep(50)) {
            for (String msg : logs(AppsFlyerLib.LOG_TAG)) {
                if (msg.startsWith("data: ") && msg.contains("\"eventName\":\"" + event + "\"")) return msg;
            }
        }
        throw new AssertionError("AppsFlyer sent no " + event);
    }

    @Test
    public void launchLoadsTheGameAndShowsItOnceThePageHasFinished() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(lastUrl(), lastUrl().trim().startsWith("https://game.gameserver.example?p=prod_eg"));
        assertNotNull(page);
        View splash = controller.get().findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Called directly so the splash can be seen both before and after the page finishes
        // loading.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, lastUrl());
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("javascript:tdOnEvent('SDK_Finish','data:1')", lastUrl());
    }

    @Test
    public void onlyTheFirstLaunchReportsFirstopen() {
        // The launch in @Before logged Firstopen. A second launch in the same test adds nothing,
        // so the app remembers that it has been opened.
        assertEquals(Arrays.asList("Firstopen"), logs("test"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList("Firstopen"), logs("test"));
    }

    @Test
    public void loginSendsTheSignedInUserToThePageAfterTheDelay() throws Exception {
        page.login();
        // After 1400 ms no result has been sent, and after 1500 ms one has, which pins the app's
        // login delay between the two.
        idle(1400);
        assertFalse(lastUrl().startsWith("javascript:_loginCheck"));
        idle(100);
        JSONObject user = userSent(lastUrl());
        assertFalse(user.getString("uid").isEmpty());
        assertFalse(user.getString("token").isEmpty());
        assertEquals(104, user.getInt("channelId"));
        assertFalse(user.getBoolean("isBindAccount"));
        assertFalse(user.getBoolean("isBindEmail"));
    }

    @Test
    public void logoutAndSwitchAccountReloadThePage() {
        page.login();
        idle(1500);
        page.logout();
        idle(0);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        page.switchAccount();
        idle(0);
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void payReportsAPurchaseOnlyWhenPaid() throws Exception {
        // Clears the launch logs so that the tag lists below hold only this test's calls. The
        // two-field order logs nothing under EGSDK, so it never reaches pay.
        ShadowLog.clear();
        page.pay("{\"goods_id\":\"gem60\",\"fee\":\"0.99\"}");
        idle(0);
        assertTrue(logs("EGSDK").isEmpty());

        page.pay(ORDER);
        idle(0);
        assertTrue(logs("EGSDK").get(0).startsWith("pay {"));
        assertTrue(logs("Fb").isEmpty());

        PaidSdk.use(new PaidSdk());
        page.pay(ORDER);
        idle(0);
        assertEquals(Arrays.asList("logPurchase 0.99 USD"), logs("Fb"));
        // The af_revenue value appears with backslash-escaped quotes in AppsFlyer's debug message,
        // so the expected text carries them too.
        assertTrue(appsFlyerSent("af_purchase").contains("af_revenue\\\":\\\"0.99\\\""));
    }

    @Test
    public void createdRoleIsReported() {
        ShadowLog.clear();
        // dataType "1" reports nothing. dataType "2" gives two "test" entries and one Facebook
        // CreateRole event.
        page.updateRoloInfo("{\"dataType\":\"1\"}");
        assertTrue(logs("test").isEmpty());
        page.updateRoloInfo("{\"dataType\":\"2\"}");
        assertEquals(Arrays.asList("create_platformid", "createrole"), logs("test"));
        assertEquals(Arrays.asList("logEvent CreateRole"), logs("Fb"));
    }

    @Test
    public void gameEventsAreReported() throws Exception {
        ShadowLog.clear();
        page.onEvent("Tutorials_Complete", "");
        page.onEvent("Tutorials_begin", "");
        page.onEvent("Tutorials_begin", "");
        page.onEvent("onShowLoadingUI", "");
        page.onEvent("LoadFinish", "");
        // Five calls give four "test" entries in this order. Only Tutorials_Complete also reaches
        // Facebook.
        assertEquals(Arrays.asList("Tutorial_Complete", "Tutorials_begin", "firstlogin", "ResFinish"), logs("test"));
        assertEquals(Arrays.asList("logEvent Tutorials_Complete"), logs("Fb"));

        page.onAfEvent("Lvl70", "");
        // The page's "Lvl70" reaches AppsFlyer as "lvl70".
        appsFlyerSent("lvl70");
        page.onFBEvent("Level_up", "");
        // Index 1, because index 0 holds the Tutorials_Complete event logged above.
        assertEquals("logEvent Level_up", logs("Fb").get(1));
    }

    @Test
    public void facebookStoreAndUserCenterAreOpened() {
        page.shareFaceBook();
        assertTrue(logs("Fb").get(0).startsWith("feed "));
        page.trackFaceBook();
        Intent facebook = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://www.facebook.com/examplegamepage", facebook.getDataString());
        page.goodComment();
        assertEquals("https://play.google.com/store/apps/details?id=com.manmanman3.ysrh5",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        page.openUCenter();
        // Index 1, because this test does not clear the logs and the SDK's init log from launch is
        // at index 0.
        assertTrue(logs("EGSDK").get(1).startsWith("openUCenter"));
    }

    @Test
    public void bindingSendsTheBoundUserOnlyForASignedInUser() throws Exception {
        String before = lastUrl();
        // Nobody is signed in yet, so the SDK reports a failed bind and the page gets no new URL.
        page.bindingUser("facebook");
        idle(0);
        assertEquals(before, lastUrl());
        page.login();
        idle(1500);
        String uid = userSent(lastUrl()).getString("uid");
        page.bindingUser("facebook");
        idle(0);
        JSONObject user = userSent(lastUrl());
        assertEquals(uid, user.getString("uid"));
        assertTrue(user.getBoolean("isBindAccount"));
    }

    @Test
    public void pauseAndResumeAreSentToThePage() {
        // No idling is needed: the pause and resume calls reach the page right away, inside the
        // lifecycle calls.
        controller.pause();
        assertEquals("javascript:_onPause()", lastUrl());
        controller.resume();
        assertEquals("javascript:_onResume()", lastUrl());
    }
}
