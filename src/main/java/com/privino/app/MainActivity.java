package com.privino.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Actividad principal que carga el sitio web en un WebView
 * y maneja notificaciones push de Firebase Cloud Messaging
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final String PREFS_NAME = "PriviNoPrefs";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_TOKEN_REGISTERED = "token_registered";

    private WebView webView;
    private ProgressBar progressBar;
    private String webUrl;
    private OkHttpClient httpClient;
    private boolean isTokenInjected = false;
    private String lastInjectedToken = null; // Último token inyectado para comparar

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webUrl = getString(R.string.web_url);
        
        // Inicializar cliente HTTP
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        
        // Reinicializar banderas de inyección al iniciar la actividad
        isTokenInjected = false;
        lastInjectedToken = null;

        initializeWebView();
        setupFirebaseMessaging();
        
        // Verificar si hay intent con URL de notificación
        handleIntent(getIntent());
    }

    private void initializeWebView() {
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.loading_progress);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setMediaPlaybackRequiresUserGesture(true);

        // No permitir contenido mixto (HTTP en páginas HTTPS)
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Agregar interfaz JavaScript para notificaciones push
        webView.addJavascriptInterface(new WebAppInterface(this, this), "AndroidApp");

        // Configurar cookies para mantener sesión de login
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Mostrar barra de progreso cuando inicia la carga
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ocultar barra de progreso cuando termina la carga
                progressBar.setVisibility(View.GONE);
                // Inyectar token FCM en JavaScript después de que la página cargue completamente
                // Usar delay para asegurar que JavaScript se haya cargado
                view.postDelayed(() -> {
                    Log.d(TAG, "Página cargada: " + url + " - Reinyectando token FCM...");
                    isTokenInjected = false; // Resetear solo cuando cambia la página
                    injectAndroidDetection();
                }, 500);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, R.string.error_loading, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                
                // Permitir URLs del dominio principal
                if (isAppUrl(url)) {
                    return false; // Cargar en el WebView
                }
                
                // Abrir otros URLs en el navegador externo
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Ninguna app puede abrir: " + url, e);
                }
                return true;
            }
        });

        // Configurar WebChromeClient para mostrar progreso
        webView.setWebChromeClient(new WebChromeClient() {
            private boolean tokenInjectedAt100 = false;
            
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    tokenInjectedAt100 = false; // Resetear cuando vuelve a cargar
                } else {
                    progressBar.setVisibility(View.GONE);
                    // Inyectar token FCM cuando el progreso llega a 100% (página completamente cargada)
                    // Solo una vez por carga completa
                    if (!tokenInjectedAt100) {
                        tokenInjectedAt100 = true;
                        view.postDelayed(() -> {
                            Log.d(TAG, "Página completamente cargada (100%), inyectando token FCM...");
                            // Solo reinyectar si no se ha inyectado recientemente
                            if (!isTokenInjected || lastInjectedToken == null) {
                                isTokenInjected = false; // Resetear para re-inyectar
                                injectAndroidDetection();
                            } else {
                                Log.d(TAG, "Token ya inyectado recientemente, omitiendo inyección duplicada");
                            }
                        }, 1000); // Delay más largo para asegurar que JavaScript esté listo
                    }
                }
            }
        });

        webView.loadUrl(webUrl);
    }

    /**
     * Inyecta el detector de app de Android y el token FCM en JavaScript
     * Esto permite que el HTML muestre el panel solo en apps nativas y guarde el token
     */
    private void injectAndroidDetection() {
        // Obtener token FCM de forma asíncrona para inyectarlo en JavaScript
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    Log.d(TAG, "========== TOKEN FCM OBTENIDO ==========");
                    Log.d(TAG, "Token FCM obtenido para JavaScript: " + token.substring(0, Math.min(20, token.length())) + "...");
                    
                    if (lastInjectedToken != null && lastInjectedToken.equals(token) && isTokenInjected) {
                        Log.d(TAG, "ℹ️ Token no ha cambiado, pero reinyectando para asegurar disponibilidad...");
                    }
                    
                    // SIEMPRE guardar el token más reciente en SharedPreferences
                    // Esto asegura que AndroidApp.getFCMToken() devuelva el token correcto
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    String savedToken = prefs.getString(KEY_FCM_TOKEN, null);
                    
                    // Guardar/actualizar el token más reciente (SIEMPRE, incluso si ya existe)
                    prefs.edit().putString(KEY_FCM_TOKEN, token).apply();
                    
                    if (savedToken != null && savedToken.equals(token)) {
                        Log.d(TAG, "ℹ️ Token ya guardado, asegurando disponibilidad para AndroidApp.getFCMToken()...");
                    } else {
                        Log.d(TAG, "✅ Token nuevo detectado, guardado y listo para inyectar en JavaScript...");
                    }
                    
                    // Reinyectar SIEMPRE, incluso si el token no ha cambiado
                    
                    // Escapar token para JavaScript
                    String escapedToken = token
                        .replace("'", "\\'")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r");
                    
                    // Inyectar código JavaScript que:
                    // 1. Establezca las variables globales para que AndroidApp.getFCMToken() funcione
                    // 2. Verifique si el usuario ya está autenticado y registre el token automáticamente
                    String javascript = "javascript:(function() {" +
                        "  try {" +
                        "    window.isAndroidApp = true;" +
                        "    window.androidFCMToken = '" + escapedToken + "';" +
                        "    console.log('[Android App] ✅ Token FCM inyectado: ' + window.androidFCMToken.substring(0, 20) + '...');" +
                        "    console.log('[Android App] Token completo disponible para registro después del login');" +
                        "    if (typeof window.AndroidApp !== 'undefined') {" +
                        "      window.AndroidApp.getDeviceInfo();" +
                        "    }" +
                        "    /* Función para intentar registrar el token (con reintentos) */" +
                        "    function tryRegisterToken(maxAttempts) {" +
                        "      let attempts = 0;" +
                        "      const interval = setInterval(function() {" +
                        "        attempts++;" +
                        "        const userIdMeta = document.querySelector('meta[name=\"webchat-user-id\"]');" +
                        "        const hasUserId = userIdMeta && userIdMeta.content && userIdMeta.content !== '0';" +
                        "        if (typeof window.WebChatFCM !== 'undefined' && window.WebChatFCM.registerTokenAfterLogin) {" +
                        "          console.log('[Android App] Intentando registrar token (intento ' + attempts + '/' + maxAttempts + ')...');" +
                        "          window.WebChatFCM.registerTokenAfterLogin();" +
                        "          if (hasUserId) {" +
                        "            clearInterval(interval);" +
                        "            console.log('[Android App] ✅ Token registrado para usuario ' + userIdMeta.content);" +
                        "          }" +
                        "        }" +
                        "        if (attempts >= maxAttempts) {" +
                        "          clearInterval(interval);" +
                        "          if (!hasUserId) {" +
                        "            console.log('[Android App] ⚠️ Usuario no autenticado aún, token se registrará cuando inicie sesión');" +
                        "          }" +
                        "        }" +
                        "      }, 1000);" +
                        "    }" +
                        "    /* Intentar registrar inmediatamente */" +
                        "    if (typeof window.WebChatFCM !== 'undefined' && window.WebChatFCM.registerTokenAfterLogin) {" +
                        "      console.log('[Android App] WebChatFCM disponible, llamando a registerTokenAfterLogin...');" +
                        "      window.WebChatFCM.registerTokenAfterLogin();" +
                        "    }" +
                        "    /* Verificar si el usuario ya está autenticado */" +
                        "    const userIdMeta = document.querySelector('meta[name=\"webchat-user-id\"]');" +
                        "    if (userIdMeta && userIdMeta.content && userIdMeta.content !== '0') {" +
                        "      console.log('[Android App] Usuario ya autenticado (userId: ' + userIdMeta.content + '), registrando token inmediatamente...');" +
                        "      if (typeof window.WebChatFCM !== 'undefined' && window.WebChatFCM.registerTokenAfterLogin) {" +
                        "        window.WebChatFCM.registerTokenAfterLogin();" +
                        "      }" +
                        "      /* También intentar múltiples veces para asegurar registro */" +
                        "      tryRegisterToken(5);" +
                        "    } else {" +
                        "      console.log('[Android App] Usuario no autenticado aún, intentando registrar cuando esté listo...');" +
                        "      /* Intentar registrar cuando el usuario inicie sesión (hasta 10 intentos) */" +
                        "      tryRegisterToken(10);" +
                        "    }" +
                        "  } catch(e) {" +
                        "    console.error('[Android App] ❌ Error inyectando token:', e);" +
                        "  }" +
                        "})();";
                    
                    webView.evaluateJavascript(javascript, result -> {
                        if (result != null) {
                            Log.d(TAG, "JavaScript ejecutado, resultado: " + result);
                        }
                        // Marcar como inyectado después de ejecutar JavaScript
                        isTokenInjected = true;
                        lastInjectedToken = token;
                        Log.d(TAG, "========== FIN INYECCIÓN TOKEN ==========");
                    });
                    
                } else {
                    Log.e(TAG, "❌ Error obteniendo token FCM para JavaScript", task.getException());
                    if (task.getException() != null) {
                        Log.e(TAG, "Excepción: " + task.getException().getMessage());
                    }
                }
            });
    }
    
    /**
     * Reinyecta el token si no ha sido inyectado o si ha cambiado
     */
    private void checkAndReinjectTokenIfNeeded() {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    if (lastInjectedToken != null && lastInjectedToken.equals(token)) {
                        Log.d(TAG, "ℹ️ Token sin cambios, no es necesario reinyectar");
                    } else {
                        Log.d(TAG, "🔄 Token cambió, reinyectando...");
                        isTokenInjected = false;
                        injectAndroidDetection();
                    }
                }
            });
    }

    /**
     * Configura Firebase Cloud Messaging y solicita el permiso de notificaciones
     */
    private void setupFirebaseMessaging() {
        // Solicitar permisos de notificación en Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            if (!notificationManager.areNotificationsEnabled()) {
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 
                    1001);
                Log.d(TAG, "Solicitando permiso de notificaciones");
            } else {
                Log.d(TAG, "Permisos de notificaciones ya concedidos");
            }
        }

        // NO obtener el token aquí, se obtendrá cuando la página cargue
        Log.d(TAG, "Firebase Messaging configurado. El token se pasará al JavaScript después de cargar la página.");
    }


    /**
     * Registra el token FCM en el backend
     * Nota: Actualmente se registra desde JavaScript, aquí solo se registra en el log
     */
    public void registerTokenInBackend(String token) {
        // El token se registra desde JavaScript (HTML) usando WebChatFCM.registerTokenAfterLogin()
        Log.d(TAG, "registerTokenInBackend llamado (token se registrará desde JavaScript)");
    }

    /**
     * Maneja intents con URLs de notificaciones
     * Cuando el usuario toca una notificación, Android abre MainActivity con la URL en el intent
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            
            // Verificar si hay una URL en el intent (desde notificación)
            if (extras.containsKey("url") || extras.containsKey("notification_type")) {
                String url = extras.getString("url");
                String notificationType = extras.getString("notification_type");
                
                if (url != null && !url.isEmpty()) {
                    // Construir URL completa y manejar /app/ correctamente
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        // Si ya tiene /app/ en la URL, solo concatenar sin duplicar
                        if (url.startsWith("/app/")) {
                            // La URL ya tiene /app/, solo necesitamos el dominio
                            url = this.webUrl + url.substring(4); // Remover /app y concatenar
                            Log.d(TAG, "URL con /app/ detectada, procesada: " + url);
                        } else if (url.startsWith("/")) {
                            // URL relativa que empieza con /
                            url = this.webUrl + url;
                            Log.d(TAG, "URL relativa detectada, concatenada: " + url);
                        } else {
                            // URL sin /, agregar /
                            url = this.webUrl + "/" + url;
                            Log.d(TAG, "URL sin / detectada, procesada: " + url);
                        }
                    } else {
                        Log.d(TAG, "URL completa detectada, usando directamente: " + url);
                    }
                    
                    if (!isAppUrl(url)) {
                        // URLs de otros dominios se abren en el navegador externo
                        Log.d(TAG, "URL externa desde notificación, abriendo en navegador: " + url);
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "Ninguna app puede abrir: " + url, e);
                        }
                        return;
                    }
                    
                    Log.d(TAG, "Cargando URL desde notificación: " + url);
                    webView.loadUrl(url);
                } else if ("new_message".equals(notificationType)) {
                    // Si no hay URL pero es un mensaje nuevo, intentar abrir el chat
                    String chatId = extras.getString("chat_id");
                    if (chatId != null) {
                        String chatUrl = this.webUrl + "/chat.php?chat_id=" + chatId;
                        Log.d(TAG, "Abriendo chat desde notificación: " + chatUrl);
                        webView.loadUrl(chatUrl);
                    }
                }
            }
        }
    }

    /**
     * Indica si la URL pertenece al sitio que se carga dentro del WebView
     */
    private boolean isAppUrl(String url) {
        return url.startsWith(webUrl) || (url.startsWith("https://storefront.example")
                && "storefront.example".equals(Uri.parse(url).getHost()));
    }

    /**
     * Método llamado cuando se recibe una notificación desde la web
     * Solo registra los datos en el log
     */
    public void onNotificationReceived(String data) {
        Log.d(TAG, "Notificación recibida desde web: " + data);
    }

    @Override
    public void onBackPressed() {
        // Manejar botón atrás en el WebView
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAndReinjectTokenIfNeeded();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Maneja nuevos intents cuando la app ya está abierta y el usuario toca una notificación
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }
}
