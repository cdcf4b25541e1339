/*
 * Checks by hand what a user would see when the app starts. It builds MainActivity from the
 * package's launch intent and reads the WebView's last loaded address and the progress bar's
 * visibility. When the "push" property is set, it turns the property into the extras of a
 * messaging-event intent and starts MyFirebaseMessagingService with it. It then feeds each posted
 * notification's content intent back into the same activity controller, so the tap lands on the
 * activity whose WebView was looked up at launch.
 */
package com.privino.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on Robolectric as the launcher does and prints what the user sees:
 * mvn -q test -Dtest=LaunchApp [-Dpush="notification_type=new_message,chat_id=7,message=Hola"]
 * A push is delivered to MyFirebaseMessagingService as the push service does, and its
 * notification is then tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Runs the tasks queued during setup, so the address printed is the one the launch
        // actually loaded.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("WebView carga: " + shadowOf(webView).getLastLoadedUrl());
        boolean progress = activity.findViewById(R.id.loading_progress).getVisibility() == View.VISIBLE;
        System.out.println("Barra de progreso visible: " + (progress ? "sí" : "no"));

        String push = System.getProperty("push");
        // With no push requested, the run ends after the launch report.
        if (push == null || push.isEmpty()) {
            return;
        }
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Values cannot contain commas, because the property is split on them first.
        for (String field : push.split(",")) {
            // The limit of 2 keeps any later '=' in the value, so "message=a=b" gives key
            // "message" and value "a=b"; a field with no '=' becomes an extra with an empty value.
            String[] keyValue = field.split("=", 2);
            message.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        // Flags 0 and start id 1 run onStartCommand, which hands the extras to onMessageReceived
        // only because the action is the messaging event.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notificación: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // actions is null for a notification without buttons, so it is checked before looping.
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) {
                    System.out.println("Acción: " + action.title);
                }
            }
            // getSavedIntent unwraps the PendingIntent; newIntent delivers it to the activity
            // already open, as a tap does while the app runs.
            controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Al tocarla, WebView carga: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
