/*
 * Checks WebAppInterface as the page sees it. The bridge is fetched from the WebView under the
 * name "AndroidApp" after a normal launch, and its methods are called directly. The tests cover
 * token storage and reading, device info as JSON, toasts, web events that are logged under the
 * MainActivity tag, and closing the activity.
 */
package com.privino.app;

import static com.privino.app.MainActivityTest.launch;
import static com.privino.app.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private static WebAppInterface bridge(MainActivity activity) {
        return (WebAppInterface) webView(activity).getJavascriptInterface("AndroidApp");
    }

    /**
     * Matches whole messages logged under the "MainActivity" tag.
     */
    private static boolean activityLogged(String message) {
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void tokenFromThePageIsStoredAndAnEmptyOneIsLeftOut() {
        WebAppInterface bridge = bridge(launch().get());
        bridge.registerFCMToken("token-de-la-web");
        assertEquals("token-de-la-web", bridge.getFCMToken());
        // An empty token is ignored, so the earlier one stays.
        bridge.registerFCMToken("");
        assertEquals("token-de-la-web", bridge.getFCMToken());
    }

    @Test
    public void noStoredTokenGivesNull() {
        MainActivity activity = launch().get();
        // With the preferences cleared, no token is stored, so the bridge returns null.
        MainActivityTest.prefs().edit().clear().commit();
        assertNull(bridge(activity).getFCMToken());
    }

    @Test
    public void deviceInfoReportsTheManifestVersion() throws Exception {
        JSONObject info = new JSONObject(bridge(launch().get()).getDeviceInfo());
        assertEquals("android", info.getString("platform"));
        // These values must match the manifest's versionName and versionCode.
        assertEquals("1.0", info.getString("app_version"));
        assertEquals(1, info.getInt("app_version_code"));
    }

    @Test
    public void toastCloseAndWebEventsReachTheApp() {
        MainActivity activity = launch().get();
        WebAppInterface bridge = bridge(activity);
        bridge.showToast("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());

        bridge.onWebEvent("page_view", "{}");
        // Only "notification_received" events are logged; others such as page_view leave no
        // message.
        assertFalse(activityLogged("Notificación recibida desde web: {}"));
        bridge.onWebEvent("notification_received", "{\"id\":5}");
        assertTrue(activityLogged("Notificación recibida desde web: {\"id\":5}"));

        bridge.closeApp();
        assertTrue(activity.isFinishing());
    }
}
