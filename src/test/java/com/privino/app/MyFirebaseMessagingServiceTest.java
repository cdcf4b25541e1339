/*
 * Checks MyFirebaseMessagingService by starting it with messaging-event intents whose extras are
 * the push's fields, then reading what Robolectric's NotificationManager recorded. The
 * notifications are checked for their channel, title and text, the extras carried by the tap
 * intent and the "Abrir chat" action. Opening notifications with MainActivityTest's launch helper
 * shows which page each tap loads. Notifications pile up across pushes within a test, so tests
 * that read a single one either push once or cancel all first. Another test checks that a token
 * refreshed in the service is the one the page's bridge returns.
 */
package com.privino.app;

import static com.privino.app.MainActivityTest.launch;
import static com.privino.app.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
    }

    /** Delivers a push as the push service does: a started intent with the push's fields. */
    private static void push(String... keyValues) {
        // The action must be the messaging event, or onStartCommand stops without calling
        // onMessageReceived.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Posts the push alone and returns its notification's title and text. */
    private static String shown(String... keyValues) {
        // Cancelling first leaves this push's notification as the only one, so get(0) is it.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        push(keyValues);
        Notification notification = notifications().get(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void dataPushPostsANotificationThatCarriesItsData() {
        push("notification_type", "new_offer", "offer_id", "9", "message", "2x1 hoy", "url", "/ofertas/9");
        Notification notification = notifications().get(0);
        assertEquals("webchat_notifications", notification.getChannelId());
        assertEquals("Nueva oferta", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2x1 hoy", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent targets MainActivity and carries the push's data fields as extras, such
        // as offer_id and url.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("9", tap.getStringExtra("offer_id"));
        assertEquals("/ofertas/9", tap.getStringExtra("url"));
    }

    @Test
    public void refreshedTokenIsWhatThePageReads() {
        MainActivity activity = launch().get();
        // The service is built with no intent and onNewToken is called directly; the bridge was
        // created at launch, so it must read the token when called for this to match.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-renovado");
        WebAppInterface bridge = (WebAppInterface) webView(activity).getJavascriptInterface("AndroidApp");
        assertEquals("token-renovado", bridge.getFCMToken());
    }

    @Test
    public void eachNotificationTapOpensItsOwnPage() {
        ActivityController<MainActivity> controller = launch();
        // Same chat, different message ids: both pages appear in the set only if each notification
        // keeps its own extras, and the set ignores the order of notifications.
        push("chat_id", "4", "message_id", "1", "url", "/chat.php?chat_id=4&m=1");
        push("chat_id", "4", "message_id", "2", "url", "/chat.php?chat_id=4&m=2");
        Set<String> opened = new HashSet<>();
        for (Notification notification : notifications()) {
            controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
            opened.add(webView(controller.get()).getLastLoadedUrl());
        }
        assertEquals(Set.of(MainActivityTest.WEB_URL + "/chat.php?chat_id=4&m=1",
                MainActivityTest.WEB_URL + "/chat.php?chat_id=4&m=2"), opened);
    }

    @Test
    public void titleAndTextFollowTheType() {
        // Fields of the notification part win over data title and body.
        assertEquals("Aviso | Texto", shown("gcm.notification.title", "Aviso", "gcm.notification.body", "Texto",
                "title", "Otro", "body", "Otro texto"));
        // For an "alert" type, the data title and body are used.
        assertEquals("Hola | Qué tal", shown("title", "Hola", "body", "Qué tal", "notification_type", "alert"));
        // For new_message, "message" is preferred over "content", then "content", then the default
        // text.
        assertEquals("Nuevo mensaje | uno", shown("notification_type", "new_message", "message", "uno", "content", "dos"));
        assertEquals("Nuevo mensaje | dos", shown("notification_type", "new_message", "content", "dos"));
        assertEquals("Nuevo mensaje | Tienes un nuevo mensaje", shown("notification_type", "new_message"));
        // 100 characters are kept whole; 150 are cut to 97 plus "..." to make 100.
        String hundred = "a".repeat(100);
        assertEquals("Nuevo mensaje | " + hundred, shown("notification_type", "new_message", "message", hundred));
        assertEquals("Nuevo mensaje | " + "b".repeat(97) + "...",
                shown("notification_type", "new_message", "message", "b".repeat(150)));
        // Each type has its own title: an offer takes its text from "description", replacement and
        // unknown types fall back to fixed text.
        assertEquals("Nueva oferta | Descuento", shown("notification_type", "new_offer", "description", "Descuento"));
        assertEquals("Reemplazo disponible | Tienes un reemplazo disponible", shown("notification_type", "replacement"));
        assertEquals("Digital Premium | Nueva notificación", shown("notification_type", "otro"));
    }

    @Test
    public void openChatActionOnlyForANewMessageWithItsChat() {
        // The action's intent carries the chat id, here "7".
        push("notification_type", "new_message", "chat_id", "7", "message_id", "1");
        Notification.Action action = notifications().get(0).actions[0];
        assertEquals("Abrir chat", action.title.toString());
        assertEquals("7", shadowOf(action.actionIntent).getSavedIntent().getStringExtra("chat_id"));

        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        // A new_message without a chat_id, and a new_offer even with one, get no actions.
        push("notification_type", "new_message", "message_id", "2");
        push("notification_type", "new_offer", "chat_id", "7", "offer_id", "3");
        for (Notification notification : notifications()) {
            assertNull(notification.actions);
        }
    }

    @Test
    public void sameChatAndMessageGiveOneNotification() {
        // The same chat and message id replace the earlier notification; a new message id adds a
        // second one.
        push("notification_type", "new_message", "chat_id", "7", "message_id", "11", "message", "Hola");
        push("notification_type", "new_message", "chat_id", "7", "message_id", "11", "message", "Hola");
        assertEquals(1, notifications().size());
        push("notification_type", "new_message", "chat_id", "7", "message_id", "12", "message", "Hola");
        assertEquals(2, notifications().size());
    }
}
