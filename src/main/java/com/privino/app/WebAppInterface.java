/*
 * Exposes methods to JavaScript in a WebView so the loaded page can store and read the FCM token,
 * query the app version, show toasts, close the activity and forward events. The token lives in
 * PriviNoPrefs under fcm_token, the same entry MyFirebaseMessagingService.onNewToken writes, so
 * getFCMToken returns whichever side wrote last. Methods marked @JavascriptInterface are called on
 * a WebView background thread, not the main thread.
 */
package com.privino.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Interfaz para comunicación entre JavaScript y Android
 *
 * Permite que la web se comunique con la app nativa
 * para funcionalidades como notificaciones push
 */
public class WebAppInterface {
    /**
     * The context serves preferences, package lookups and toasts; the activity is needed for
     * finish and for forwarding web events.
     */
    private Context mContext;
    private MainActivity mActivity;

    private static final String TAG = "WebAppInterface";
    private static final String PREFS_NAME = "PriviNoPrefs";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    public WebAppInterface(Context context, MainActivity activity) {
        mContext = context;
        mActivity = activity;
    }

    /**
     * Registrar token FCM desde la web
     */
    @JavascriptInterface
    public void registerFCMToken(String token) {
        Log.d(TAG, "========== REGISTRO DE TOKEN DESDE WEB ==========");
        Log.d(TAG, "Token recibido: " + (token != null ? (token.substring(0, Math.min(30, token.length())) + "...") : "NULL"));

        // A null or empty token leaves any stored token unchanged.
        if (token != null && !token.isEmpty()) {
            // Guardar localmente
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_FCM_TOKEN, token).apply();
            Log.d(TAG, "Token guardado localmente");
            Log.d(TAG, "El JavaScript de la web registrará el token en el backend después del login");
        } else {
            Log.w(TAG, "Token recibido está vacío o es null");
        }
        Log.d(TAG, "========== FIN REGISTRO DE TOKEN ==========");
    }

    /**
     * Obtener token FCM almacenado
     */
    @JavascriptInterface
    public String getFCMToken() {
        Log.d(TAG, "========== getFCMToken LLAMADO ==========");
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null rather than an empty string when nothing is stored, so the page can test
        // for absence.
        String token = prefs.getString(KEY_FCM_TOKEN, null);
        if (token != null && !token.isEmpty()) {
            Log.d(TAG, "Token obtenido (local): " + (token.substring(0, Math.min(20, token.length())) + "..."));
            Log.d(TAG, "========== FIN getFCMToken (Local) ==========");
            return token;
        } else {
            Log.w(TAG, "No hay token guardado localmente. MainActivity debería haberlo guardado.");
            Log.d(TAG, "========== FIN getFCMToken (null) ==========");
            return null;
        }
    }

    /**
     * Obtener información del dispositivo
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("platform", "android");
            // Both values come from looking up this app's own package; any failure returns "{}" so
            // the caller always gets parseable JSON.
            deviceInfo.put("app_version", mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName);
            deviceInfo.put("app_version_code", mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode);
            return deviceInfo.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error obteniendo información del dispositivo", e);
            return "{}";
        }
    }

    /**
     * Mostrar toast desde JavaScript
     */
    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cerrar la aplicación
     */
    @JavascriptInterface
    public void closeApp() {
        // Finishes only the hosting activity passed to the constructor.
        mActivity.finish();
    }

    /**
     * Evento recibido desde la web
     */
    @JavascriptInterface
    public void onWebEvent(String event, String data) {
        Log.d(TAG, "Evento recibido desde web: " + event + " - " + data);

        // Only notification_received is forwarded to MainActivity; any other event name is just
        // logged.
        if ("notification_received".equals(event)) {
            mActivity.onNotificationReceived(data);
        }
    }
}
