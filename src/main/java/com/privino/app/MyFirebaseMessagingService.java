/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a high-priority system
 * notification that opens MainActivity. onMessageReceived picks the title and body in this order:
 * the push's notification payload, then the data map's title and body keys, then text chosen by
 * notification_type, then fixed defaults. It then passes the data map to handleDataMessage for
 * per-type logging and to showNotification for display. showNotification copies the data into the
 * launch intent and derives a notification ID from chat, message or offer IDs, so a repeated push
 * replaces its earlier notification. onCreate registers the channel before any message arrives,
 * and onNewToken stores refreshed tokens in the same preferences that WebAppInterface reads.
 */
package com.privino.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMService";
    /**
     * Shared by createNotificationChannel and the builder in showNotification; on API 26+ a
     * notification posted to a channel that was never created is not shown.
     */
    private static final String CHANNEL_ID = "webchat_notifications";

    @Override
    public void onCreate() {
        super.onCreate();
        // Running here ensures the channel exists before onMessageReceived can post anything;
        // creating a channel whose ID already exists does not reset settings the user changed.
        createNotificationChannel();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "========== MENSAJE FCM RECIBIDO ==========");
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Message ID: " + remoteMessage.getMessageId());
        Log.d(TAG, "Data size: " + remoteMessage.getData().size());
        Log.d(TAG, "Has notification: " + (remoteMessage.getNotification() != null));

        // Extraer datos
        String title = null;
        String body = null;
        // The map may be empty but is never tested for null here; the data-based title branch and
        // handleDataMessage run only when it has entries.
        Map<String, String> data = remoteMessage.getData();

        // Log de todos los datos recibidos
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Datos completos del mensaje:");
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                Log.d(TAG, "  " + entry.getKey() + " = " + entry.getValue());
            }
        }

        // Priorizar notificación si está disponible
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Notificación recibida desde campo 'notification' - Título: " + title + ", Body: " + body);
        }

        // Si no hay título, construir desde los datos
        if ((title == null || title.isEmpty()) && data.size() > 0) {
            Log.d(TAG, "Creando notificación desde datos...");

            // PRIORIDAD 1: Intentar obtener título y body directamente de los datos
            title = data.get("title");
            body = data.get("body");

            // Si no hay título/body en los datos, construirlos desde notification_type
            if (title == null || title.isEmpty()) {
                String notificationType = data.get("notification_type");
                Log.d(TAG, "Tipo de notificación: " + notificationType);

                if ("new_message".equals(notificationType)) {
                    title = "Nuevo mensaje";

                    // Buscar contenido del mensaje en diferentes campos posibles
                    String messageContent = null;
                    // message wins over content even when it is an empty string, in which case
                    // content is ignored and the default body is used.
                    if (data.get("message") != null) {
                        messageContent = data.get("message");
                    } else if (data.get("content") != null) {
                        messageContent = data.get("content");
                    }

                    if (messageContent != null && !messageContent.isEmpty()) {
                        // Long content is cut to 97 characters plus "...", so the body is at most
                        // 100 characters; a 150-character message becomes 97 + 3, while a message
                        // of exactly 100 characters is kept whole.
                        body = messageContent.length() > 100 ? messageContent.substring(0, 97) + "..." : messageContent;
                    } else {
                        body = "Tienes un nuevo mensaje";
                    }
                } else if ("new_offer".equals(notificationType)) {
                    title = "Nueva oferta";
                    // Unlike new_message, an empty message or description is passed through here
                    // and only replaced by the empty-body check below.
                    body = data.get("message") != null ? data.get("message") :
                           (data.get("description") != null ? data.get("description") : "Tienes una nueva oferta disponible");
                } else if ("replacement".equals(notificationType)) {
                    title = "Reemplazo disponible";
                    body = data.get("message") != null ? data.get("message") : "Tienes un reemplazo disponible";
                } else if ("alert".equals(notificationType)) {
                    title = "Alerta";
                    body = data.get("message") != null ? data.get("message") : "Tienes una nueva alerta";
                } else {
                    title = "Digital Premium";
                    body = data.get("message") != null ? data.get("message") : "Nueva notificación";
                }
            }

            // Si body sigue vacío, usar un mensaje por defecto
            if (body == null || body.isEmpty()) {
                body = "Nueva notificación";
            }
        }

        // Si aún no hay título, usar uno por defecto
        if (title == null || title.isEmpty()) {
            title = "Digital Premium";
            Log.w(TAG, "Usando título por defecto");
        }

        // Si no hay body, usar uno por defecto
        if (body == null || body.isEmpty()) {
            body = "Nueva notificación";
            Log.w(TAG, "Usando cuerpo por defecto");
        }

        // Procesar datos adicionales si existen
        if (data.size() > 0) {
            Log.d(TAG, "Procesando datos del mensaje...");
            handleDataMessage(data);
        }

        // Mostrar notificación con título y body
        Log.d(TAG, "Mostrando notificación - Título: " + title + ", Body: " + body);
        showNotification(title, body, data);
        Log.d(TAG, "========== FIN PROCESAMIENTO MENSAJE ==========");
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "========== NUEVO TOKEN FCM RECIBIDO ==========");
        // Only the first 30 characters are logged; Math.min keeps substring in range for shorter
        // tokens.
        Log.d(TAG, "Token: " + (token.substring(0, Math.min(30, token.length())) + "..."));
        Log.d(TAG, "========== TOKEN COMPLETO (COPIA ESTO) ==========");
        Log.d(TAG, "========== FIN TOKEN COMPLETO ==========");
        Log.d(TAG, "El token se actualizará cuando MainActivity se reinicie o cuando el usuario inicie sesión");
        Log.d(TAG, "========== FIN NUEVO TOKEN ==========");

        // Guardar token localmente
        SharedPreferences prefs = getSharedPreferences("PriviNoPrefs", MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();
    }

    private void handleDataMessage(Map<String, String> data) {
        String notificationType = data.get("notification_type");
        Log.d(TAG, "Procesando mensaje de datos, tipo: " + notificationType);

        // A null type is handled apart, because a switch on a null String throws
        // NullPointerException.
        if (notificationType != null) {
            switch (notificationType) {
                case "new_message":
                    handleNewMessage(data);
                    break;
                case "new_offer":
                    handleNewOffer(data);
                    break;
                case "replacement":
                    // Manejar reemplazos
                    Log.d(TAG, "Reemplazo recibido - Datos: " + data);
                    break;
                case "alert":
                    // Manejar alertas
                    Log.d(TAG, "Alerta recibida - Datos: " + data);
                    break;
                default:
                    Log.d(TAG, "Tipo de notificación desconocido: " + notificationType);
                    break;
            }
        } else {
            Log.d(TAG, "No se especificó tipo de notificación en los datos");
        }
    }

    /**
     * Reads the identifiers only for logging; display and IDs are handled in showNotification and
     * generateNotificationId.
     */
    private void handleNewMessage(Map<String, String> data) {
        String chatId = data.get("chat_id");
        String messageId = data.get("message_id");
        Log.d(TAG, "Nuevo mensaje - Chat ID: " + chatId + ", Message ID: " + messageId);
    }

    private void handleNewOffer(Map<String, String> data) {
        String offerId = data.get("offer_id");
        Log.d(TAG, "Nueva oferta - Offer ID: " + offerId);
    }

    private void showNotification(String title, String body, Map<String, String> data) {
        Log.d(TAG, "========== CREANDO NOTIFICACIÓN ==========");
        Log.d(TAG, "Título: " + title);
        Log.d(TAG, "Body: " + body);
        Log.d(TAG, "Datos: " + (data != null ? data.toString() : "null"));

        // Crear intent para abrir la app
        Intent intent = new Intent(this, MainActivity.class);

        // Agregar datos adicionales si existen
        if (data != null && data.size() > 0) {
            Log.d(TAG, "Agregando " + data.size() + " extras al Intent");
            // Every data entry becomes a String extra, so MainActivity receives the push payload
            // under the same keys.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // También agregar como URL si viene una
        if (data != null && data.containsKey("url")) {
            String url = data.get("url");
            Log.d(TAG, "URL encontrada en datos: " + url);
            intent.putExtra("url", url);
        }

        // NEW_TASK is required to start an activity from a non-activity context such as this
        // service; CLEAR_TOP reuses an existing MainActivity instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
        // code, and Android 12+ requires an explicit mutability flag, hence IMMUTABLE.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Each content intent uses its notification's ID as request code, so notifications still
        // on screen keep their own extras.
        int notificationId = generateNotificationId(data);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, notificationId, intent, flags);

        // Obtener URI del sonido de notificación
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Log.d(TAG, "Sound URI: " + soundUri);

        // Construir la notificación
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title != null ? title : "Digital Premium")
                        .setContentText(body != null ? body : "Nueva notificación")
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setVibrate(new long[]{200, 100, 200})
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setContentIntent(pendingIntent);

        // Si es una notificación de mensaje, agregar botón de acción
        String notificationType = data != null ? data.get("notification_type") : null;
        Log.d(TAG, "Tipo de notificación para acciones: " + notificationType);

        if ("new_message".equals(notificationType)) {
            // data is non-null here because notificationType can only equal new_message when it
            // was read from data.
            String chatId = data.get("chat_id");
            if (chatId != null) {
                Log.d(TAG, "Agregando acción para abrir chat: " + chatId);
                Intent chatIntent = new Intent(this, MainActivity.class);
                chatIntent.putExtra("notification_type", "new_message");
                chatIntent.putExtra("chat_id", chatId);
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code chatId.hashCode() makes all notifications for one chat share a
                // single action PendingIntent; because its extras depend only on the chat,
                // updating it changes nothing.
                PendingIntent chatPendingIntent = PendingIntent.getActivity(
                        this, chatId.hashCode(), chatIntent, flags);

                notificationBuilder.addAction(R.mipmap.ic_launcher, "Abrir chat", chatPendingIntent);
            }
        }

        // Mostrar notificación
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting errors are logged rather than rethrown, so onMessageReceived always reaches its
        // final log.
        if (notificationManager != null) {
            Log.d(TAG, "Mostrando notificación con ID: " + notificationId);
            try {
                notificationManager.notify(notificationId, notificationBuilder.build());
                Log.d(TAG, "✅ Notificación mostrada exitosamente");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error al mostrar notificación", e);
            }
        } else {
            Log.e(TAG, "❌ NotificationManager es null");
        }
        Log.d(TAG, "========== FIN CREACIÓN NOTIFICACIÓN ==========");
    }

    /**
     * The result is both the notification ID and the content PendingIntent's request code. Chat
     * plus message IDs take precedence, e.g. "chat_42_7".hashCode(); offer_id is used only when
     * that pair is incomplete. Otherwise the low 32 bits of the current millisecond time are used,
     * so such pushes normally stack as separate notifications.
     */
    private int generateNotificationId(Map<String, String> data) {
        // Generar un ID basado en los identificadores del mensaje
        if (data != null) {
            String chatId = data.get("chat_id");
            String messageId = data.get("message_id");
            String offerId = data.get("offer_id");

            if (chatId != null && messageId != null) {
                return ("chat_" + chatId + "_" + messageId).hashCode();
            } else if (offerId != null) {
                return ("offer_" + offerId).hashCode();
            }
        }

        // Usar timestamp como fallback
        return (int) System.currentTimeMillis();
    }

    private void createNotificationChannel() {
        // Crear canal de notificación para Android 8.0+ (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            // Same pattern as the builder: wait 200 ms, vibrate 100 ms, pause 200 ms.
            channel.setVibrationPattern(new long[]{200, 100, 200});
            channel.enableLights(true);

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
