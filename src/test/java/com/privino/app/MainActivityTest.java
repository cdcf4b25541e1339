/*
 * Checks MainActivity under Robolectric. The shared helpers launch it (from the launcher or from a
 * notification-style intent), advance the main looper, and expose the WebView shadow, the
 * "PriviNoPrefs" preferences and the messaging token. The other test classes reuse these helpers.
 * The tests drive the WebViewClient and WebChromeClient callbacks directly and check the results:
 * which addresses stay inside the WebView, progress-bar visibility, token storage and injection,
 * the notification permission request, notification deep links and back navigation. Each check
 * reads the WebView's last loaded URL or the next started activity, so it depends on the order of
 * calls before it.
 */
package com.privino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base address the launch is expected to load; notification paths are checked as suffixes of
     * it.
     */
    static final String WEB_URL = "https://privino.example/app";

    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Advancing the clock two seconds also runs delayed posts, not just the tasks due now.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /**
     * The file name must match the one the app writes, since the tests read and clear its
     * "fcm_token" key.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PriviNoPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The task is already complete, so getResult returns at once; getInstance always returns the
     * same object with one fixed token, so repeated calls agree.
     */
    static String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    /**
     * Takes alternating keys and values; an odd count throws on keyValues[i + 1]. The explicit
     * MainActivity component matches the intent a notification tap delivers.
     */
    static Intent notificationIntent(String... keyValues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return intent;
    }

    /**
     * Only the URL and the main-frame flag vary; the other answers are fixed at GET, no redirect
     * and a user gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchLoadsTheSiteWithJavaScriptAndTheBridge() {
        MainActivity activity = launch().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(WEB_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidApp") instanceof WebAppInterface);
        // With notifications enabled, no permission is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void appAddressesStayInTheWebViewOthersOpenTheBrowser() {
        MainActivity activity = launch().get();
        WebViewClient client = webView(activity).getWebViewClient();
        WebView view = activity.findViewById(R.id.webview);
        // false means the WebView keeps the load: subpaths of the app address and the storefront
        // host both stay inside.
        assertFalse(client.shouldOverrideUrlLoading(view, request(WEB_URL + "/perfil", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://storefront.example/p/1", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other host returns true and is handed to an ACTION_VIEW intent carrying the same
        // address.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/x", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/x", browser.getDataString());
        // A host that only begins with "storefront.example" but belongs to another domain still
        // counts as external, so the match is on the whole host.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://storefront.example.other.example/x", true)));
        assertEquals("https://storefront.example.other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());

        // From here startActivity throws when nothing can handle the intent; the tel: case passes
        // only if that failure is absorbed and true is still returned.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:+34900000000", true)));
    }

    @Test
    public void progressBarFollowsThePageAndAMainFrameErrorShowsAMessage() {
        MainActivity activity = launch().get();
        WebView view = activity.findViewById(R.id.webview);
        View progress = activity.findViewById(R.id.loading_progress);
        WebViewClient client = webView(activity).getWebViewClient();

        client.onPageStarted(view, WEB_URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(view, WEB_URL);
        assertEquals(View.GONE, progress.getVisibility());

        // The chrome client shows the bar below 100 percent and hides it at 100, for example 40
        // shows and 100 hides.
        webView(activity).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        webView(activity).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, progress.getVisibility());

        client.onPageStarted(view, WEB_URL, null);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a sub-resource (mainFrame false) leaves the bar as it was; only the
        // main-frame error hides it and shows the error_loading toast.
        client.onReceivedError(view, request(WEB_URL + "/logo.png", false), error);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onReceivedError(view, request(WEB_URL, true), error);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(activity.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedPageGetsTheTokenStoredAndInjected() {
        MainActivity activity = launch().get();
        // Clearing after launch ensures the value checked later was written by onPageFinished
        // rather than by the launch.
        prefs().edit().clear().commit();
        webView(activity).getWebViewClient().onPageFinished(activity.findViewById(R.id.webview), WEB_URL);
        // Lets the token task's callbacks run before the stored value is read.
        idle();
        assertEquals(token(), prefs().getString("fcm_token", null));
        assertTrue(webView(activity).getLastEvaluatedJavascript()
                .contains("window.androidFCMToken = '" + token() + "';"));
    }

    @Test
    public void resumeInjectsTheTokenOnlyWhenThePageLacksIt() {
        ActivityController<MainActivity> controller = launch();
        ShadowWebView webView = webView(controller.get());
        // The launch itself already injected the token and stored it.
        assertTrue(webView.getLastEvaluatedJavascript().contains(token()));
        assertEquals(token(), prefs().getString("fcm_token", null));

        // Answers the last script's callback with the JavaScript string "null"; after the
        // preferences are cleared, a pause and resume is expected to leave fcm_token unwritten.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        prefs().edit().clear().commit();
        controller.pause().resume();
        idle();
        assertNull(prefs().getString("fcm_token", null));
    }

    @Test
    public void notificationPermissionIsRequestedWhenNotificationsAreOff() {
        // Notifications must be off before launch so onCreate sees them disabled.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .setNotificationsEnabled(false);
        MainActivity activity = launch().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void notificationAddressOpensAtStartAndWhenAlreadyOpen() {
        // A path that already starts with "/app" is joined to the base without repeating it:
        // "/app/ofertas" gives WEB_URL + "/ofertas".
        ActivityController<MainActivity> controller = launch(notificationIntent("url", "/app/ofertas"));
        assertEquals(WEB_URL + "/ofertas", webView(controller.get()).getLastLoadedUrl());
        // A notification arriving while the activity is open reaches it through onNewIntent and
        // loads at once.
        controller.newIntent(notificationIntent("url", "/perfil"));
        assertEquals(WEB_URL + "/perfil", webView(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void notificationAddressForms() {
        ActivityController<MainActivity> controller = launch();
        // Each row holds the extra's key, its value and the address expected; a bare "ofertas"
        // gains its slash, a full app address is kept as is, and chat_id 7 alone builds
        // chat.php?chat_id=7.
        String[][] cases = {
                {"url", "/app/chat.php?chat_id=3", WEB_URL + "/chat.php?chat_id=3"},
                {"url", "/ofertas", WEB_URL + "/ofertas"},
                {"url", "ofertas", WEB_URL + "/ofertas"},
                {"url", WEB_URL + "/alertas", WEB_URL + "/alertas"},
                {"chat_id", "7", WEB_URL + "/chat.php?chat_id=7"},
        };
        for (String[] form : cases) {
            controller.newIntent(notificationIntent("notification_type", "new_message", form[0], form[1]));
            // The value is used as the failure message, so it names the row that failed.
            assertEquals(form[1], form[2], webView(controller.get()).getLastLoadedUrl());
        }
        // An external address from a notification leaves the WebView on the previous row's chat
        // page and opens the browser instead.
        controller.newIntent(notificationIntent("url", "https://other.example/x"));
        assertEquals(WEB_URL + "/chat.php?chat_id=7", webView(controller.get()).getLastLoadedUrl());
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/x", browser.getDataString());

        // With unresolvable intents throwing, an external notification address must neither crash
        // nor change the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller.newIntent(notificationIntent("url", "https://storefront.example.other.example/x"));
        assertEquals(WEB_URL + "/chat.php?chat_id=7", webView(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        MainActivity activity = launch().get();
        webView(activity).setCanGoBack(true);
        // With history, back calls goBack once and the activity stays; without history, the
        // activity finishes and goBack is not called again.
        activity.onBackPressed();
        assertEquals(1, webView(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, webView(activity).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
