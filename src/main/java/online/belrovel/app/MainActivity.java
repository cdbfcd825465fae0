package online.belrovel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * BelroVel — WebView a pantalla completa con el juego.
 * Se apoya en {@link AssetCache} (caché local por Service Worker / interceptor) y en
 * {@link CredentialStore} (usuario/contraseña guardados). Ante fallo de conexión o del
 * servidor muestra un error con el logo y reintenta al recuperar la red, al pulsar
 * «Reintentar» o, si cayó el servidor, pasados unos segundos.
 */
public class MainActivity extends Activity
{
    private static final String TAG = "BelroVel";

    private WebView webView;
    private View offlineView;
    /** Textos de la pantalla de error con marca; se actualizan según la causa del fallo. */
    private TextView offlineTitle, offlineText;
    /** Copia del shell para inyectarlo a mano si no hay document-start script. */
    private String shellScript;
    /** True si el shell ya entra como documento-start script: no hay que inyectarlo a mano. */
    private boolean documentStartScript;
    /** El documento principal ha fallado → no ocultar la pantalla de error al terminar la carga. */
    private boolean mainFrameFailed;
    /** La actualización ya se consultó en esta sesión (si no, se consultaría en cada reintento). */
    private boolean updateChecked;
    /** Para no apilar cuadros de «¿salir?» si la tecla se pulsa varias veces seguidas. */
    private AlertDialog exitDialog;
    private AssetCache assetCache;
    private CredentialStore credentials;
    private ConnectivityManager.NetworkCallback networkCallback;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable autoRetry = this::retry;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        assetCache = new AssetCache(this, BuildConfig.SERVER_URL);
        credentials = new CredentialStore(this);
        shellScript = readAsset("belrovel-shell.js").replace("__APP_VERSION__", BuildConfig.VERSION_NAME);

        setupFullScreen();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        offlineView = buildOfflineView();
        offlineView.setVisibility(View.GONE);
        root.addView(offlineView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Producción: nunca web debugging (expondría la app y el juego a cualquier PC con adb).
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Identifica la app en el user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " BelroVelApp/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptCookie(true);

        // One origin set guards both the message bridge and the document-start shell.
        Set<String> allowedOrigins = Collections.singleton(origin(BuildConfig.SERVER_URL));

        // Puerta JS→Java con origen verificado (solo el backend del juego puede usarla).
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(webView, "BelroVelApp", allowedOrigins, this::onWebMessage);

        // Shell web en document-start.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
        {
            WebViewCompat.addDocumentStartJavaScript(webView, shellScript, allowedOrigins);
            documentStartScript = true;
        }

        webView.setWebViewClient(new Client());

        // Los Service Worker cuelgan del WebView (el interceptor no los alcanza).
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE))
        {
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(new ServiceWorkerClientCompat()
            {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request)
                {
                    // Service worker requests go through the same cache as page requests. If
                    // intercept() returns null, the WebView loads the request normally.
                    return assetCache.intercept(request);
                }
            });
        }

        registerNetworkCallback();
        startLoading();
    }

    /** Comprueba la versión de los assets en caché y carga la app (en segundo plano). */
    private void startLoading()
    {
        io.execute(() ->
        {
            // Runs before loadUrl, so the cache version is settled before any request reaches
            // intercept(). The single-thread executor also serializes it with clearCache.
            assetCache.checkAssetsVersion();
            main.post(() ->
            {
                // The activity may have been destroyed while the check ran; its WebView is gone.
                if (webView == null)
                    return;
                // The flag is reset on the main thread right before each new load, so a success
                // after a failure hides the error screen again.
                mainFrameFailed = false;
                webView.loadUrl(BuildConfig.SERVER_URL);
            });
            // Una sola vez por sesión.
            if (!updateChecked)
            {
                // Set before the network check, so retries queued while a check is pending see it
                // as done. The executor runs tasks one at a time, so this field is only touched
                // from that thread.
                updateChecked = true;
                AppUpdate.Info update = AppUpdate.check(BuildConfig.SERVER_URL, BuildConfig.VERSION_CODE);
                if (update != null)
                    main.post(() -> showUpdate(update));
            }
        });
    }

    /** Aviso de versión nueva. «Descargar» abre la página de descarga; si la actualización
     *  es obligatoria, solo deja descargar o salir. */
    private void showUpdate(AppUpdate.Info update)
    {
        // The update dialog is posted from the io thread and may arrive after the activity has
        // closed. Showing a dialog then would fail.
        if (isFinishing() || isDestroyed())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(update.required ? "Actualización obligatoria" : "Nueva versión de BelroVel")
                .setMessage(update.message)
                .setPositiveButton("Descargar", (d, which) ->
                {
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url)));
                    }
                    catch (Exception ignored)
                    {
                        // Sin gestor de enlaces web no hay nada que abrir; el juego sigue.
                    }
                    // A required update always closes the app after "Descargar", even if no
                    // browser could be opened.
                    if (update.required)
                        finish();
                });
        if (update.required)
            // Forzada: no se puede seguir jugando sin actualizar.
            builder.setCancelable(false).setNegativeButton("Salir", (d, which) -> finish());
        else
            builder.setNegativeButton("Más tarde", null);
        // El cuadro también a pantalla completa.
        hideSystemBarsOf(builder.show());
    }

    /** Botón ATRÁS: pregunta si se quiere cerrar la app y la conexión con el servidor. */
    @Override
    public void onBackPressed()
    {
        // When the error screen is up, the page cannot handle back, so only the exit question
        // remains.
        if (webView == null || offlineView.getVisibility() == View.VISIBLE)
        {
            confirmExit();
            return;
        }
        // El shell resuelve el atrás; si no lo gestiona (o no existe), se pregunta.
        webView.evaluateJavascript("(window.__belroVelBack ? window.__belroVelBack() : 'none')", result ->
        {
            // evaluateJavascript returns the result JSON-encoded, e.g. "\"handled\"", so a
            // substring test is used. A null result, or any other value, asks for confirmation.
            if (result == null || !result.contains("handled"))
                confirmExit();
        });
    }

    /** ¿Salir de BelroVel? (cierra también la conexión con el servidor). */
    private void confirmExit()
    {
        if (isFinishing())
            return;
        if (exitDialog != null && exitDialog.isShowing())
            return; // ya se está preguntando; no apilar cuadros

        exitDialog = hideSystemBarsOf(
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("¿Salir de BelroVel?")
                        .setMessage("Se cerrará el juego y la conexión con el servidor.")
                        .setPositiveButton("Salir", (d, which) -> finish())
                        .setNegativeButton("Seguir jugando", null)
                        .show());
    }

    /** Oculta las barras del sistema también en la ventana del cuadro. Devuelve el cuadro. */
    private AlertDialog hideSystemBarsOf(AlertDialog dialog)
    {
        // Dialogs have their own window, so the system bars must be hidden there too or they
        // appear over the game.
        if (dialog.getWindow() == null)
            return dialog;
        WindowInsetsControllerCompat ctl =
                WindowCompat.getInsetsController(dialog.getWindow(), dialog.getWindow().getDecorView());
        ctl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ctl.hide(WindowInsetsCompat.Type.systemBars());
        return dialog;
    }

    /** Reintenta cargar (botón Reintentar o vuelta de la red). */
    private void retry()
    {
        // Also cancels a pending 15 s retry, so a manual or network-triggered retry does not load
        // twice.
        main.removeCallbacks(autoRetry);
        if (!isOnline())
        {
            showOffline(true);
            return;
        }
        offlineTitle.setText(R.string.app_name);
        offlineText.setText("Conectando…");
        startLoading();
    }

    private void setupFullScreen()
    {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The ALWAYS cutout mode exists only from Android R; on P and Q, SHORT_EDGES is the
            // closest mode.
            lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        hideSystemBars();
    }

    private void hideSystemBars()
    {
        WindowInsetsControllerCompat ctl = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ctl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ctl.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Bars shown by a swipe or a dialog are hidden again whenever the game window regains
        // focus.
        if (hasFocus)
            hideSystemBars();
    }

    /** Mensaje JS→Java: solo desde el marco principal del juego y canales acotados. */
    private void onWebMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                              JavaScriptReplyProxy reply)
    {
        if (!isMainFrame)
            return;
        if (!origin(BuildConfig.SERVER_URL).equalsIgnoreCase(sourceOrigin.toString().replaceAll("/$", "")))
            return;
        try
        {
            // Null data turns into the text "null". JSONObject rejects that, so the message ends
            // up in the log below and gets no reply.
            JSONObject msg = new JSONObject(String.valueOf(message.getData()));
            final String type = msg.optString("type");
            switch (type)
            {
                case "getAccount":
                {
                    String[] account = credentials.load();
                    JSONObject out = new JSONObject().put("type", "account");
                    // With no stored account the reply holds only the type, so the page must treat
                    // missing user and password as "none saved".
                    if (account != null)
                        out.put("user", account[0]).put("password", account[1]);
                    reply.postMessage(out.toString());
                    break;
                }
                case "saveAccount":
                {
                    String user = msg.optString("user", "").trim();
                    String pass = msg.optString("password", "");
                    // The user name is trimmed but the password is not. If either is empty nothing
                    // is stored, but the page still receives "saved".
                    if (!user.isEmpty() && !pass.isEmpty())
                        credentials.save(user, pass);
                    reply.postMessage(new JSONObject().put("type", "saved").toString());
                    break;
                }
                case "forgetAccount":
                    credentials.clear();
                    reply.postMessage(new JSONObject().put("type", "forgotten").toString());
                    break;
                case "exit":
                    confirmExit();
                    break;
                case "info":
                    reply.postMessage(new JSONObject().put("type", "info")
                            .put("version", BuildConfig.VERSION_NAME).put("versionCode", BuildConfig.VERSION_CODE)
                            .put("cacheBytes", assetCache.sizeBytes()).toString());
                    break;
                case "clearCache":
                    // Cleared on the io thread, so it never overlaps with checkAssetsVersion.
                    io.execute(assetCache::clear);
                    break;
                default:
                    break; // canal desconocido → se ignora
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Mensaje de la página no válido: " + e.getMessage());
        }
    }

    /** Muestra la pantalla con logo. {@code network=true} si no hay red; false si el servidor no responde. */
    private void showOffline(boolean network)
    {
        offlineTitle.setText(network ? R.string.offline_title_network : R.string.offline_title_server);
        offlineText.setText(network ? R.string.offline_text_network : R.string.offline_text_server);
        offlineView.setVisibility(View.VISIBLE);

        // Only one automatic retry is ever pending. Each call drops the previous one before
        // posting a new one.
        main.removeCallbacks(autoRetry);
        // Server failures retry every 15 s for as long as showOffline(false) keeps being called.
        if (!network) // si no hay red ya saltará el NetworkCallback; si el server cae, reintento a los 15 s
            main.postDelayed(autoRetry, 15_000L);
    }

    /** Pantalla de error full-screen con el logo y un botón «Reintentar». Tocarla consume el gesto. */
    private View buildOfflineView()
    {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(getColor(R.color.offline_background));
        int pad = dp(24);
        col.setPadding(pad, pad, pad, pad);
        col.setClickable(true); // los toques no pasan a la WebView de debajo

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_belrovel);
        col.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));

        offlineTitle = new TextView(this);
        offlineTitle.setTextColor(Color.WHITE);
        offlineTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        offlineTitle.setGravity(Gravity.CENTER);
        offlineTitle.setPadding(0, dp(16), 0, dp(8));
        col.addView(offlineTitle);

        offlineText = new TextView(this);
        offlineText.setTextColor(0xFFD9CCE8);
        offlineText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        offlineText.setGravity(Gravity.CENTER);
        offlineText.setMaxWidth(dp(460));
        col.addView(offlineText);

        Button retry = new Button(this);
        retry.setText(R.string.offline_retry);
        retry.setAllCaps(false);
        retry.setTextColor(Color.WHITE);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(getColor(R.color.offline_accent));
        shape.setCornerRadius(dp(10));
        retry.setBackground(shape);
        retry.setPadding(dp(28), 0, dp(28), 0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        blp.topMargin = dp(20);
        retry.setOnClickListener(v -> retry());
        col.addView(retry, blp);

        return col;
    }

    /** Observa la red: al volver mientras se ve la pantalla de error, reintenta en caliente. */
    private void registerNetworkCallback()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null)
            return;
        networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network)
            {
                main.post(() ->
                {
                    // onAvailable runs off the main thread, hence the post. It reloads only while
                    // the error screen is shown, so a network switch during play does not restart
                    // the game.
                    if (offlineView.getVisibility() == View.VISIBLE)
                        retry();
                });
            }
        };
        try
        {
            cm.registerDefaultNetworkCallback(networkCallback);
        }
        catch (Exception ignored)
        {
            // sin el callback el botón Reintentar y el temporizador siguen valiendo
        }
    }

    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the device counts as online, so retry() still tries to load
        // instead of looping on the offline screen.
        if (cm == null)
            return true;
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        webView.onResume();
        hideSystemBars();
    }

    @Override
    protected void onPause()
    {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Drops the pending auto-retry and queued loads before the WebView is destroyed and set to
        // null.
        main.removeCallbacksAndMessages(null);
        if (networkCallback != null)
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null)
            {
                try
                {
                    cm.unregisterNetworkCallback(networkCallback);
                }
                catch (Exception ignored)
                {
                    // ya desregistrado
                }
            }
        }
        io.shutdown();
        // The global controller would otherwise keep the client, and with it this activity.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE))
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(null);
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private static String origin(String url)
    {
        Uri u = Uri.parse(url);
        String origin = u.getScheme() + "://" + u.getHost();
        return u.getPort() != -1 ? origin + ":" + u.getPort() : origin;
    }

    private int dp(int value)
    {
        // Rounds to whole pixels. For example dp(24) at density 2.75 is 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Lee un asset de texto empaquetado en la app. */
    private String readAsset(String name)
    {
        try (InputStream in = getAssets().open(name))
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        }
        catch (Exception e)
        {
            // A missing shell asset makes onCreate fail instead of starting without the shell.
            throw new IllegalStateException("Falta el asset " + name, e);
        }
    }

    /** Cliente de la WebView: caché local y salida del origen fuera de la app del juego. */
    private class Client extends WebViewClient
    {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            // Recursos → caché local.
            return assetCache.intercept(request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            // String.valueOf turns a missing scheme into "null", so the checks below need no null
            // guard.
            String scheme = String.valueOf(uri.getScheme());
            if (assetCache.sameOrigin(uri))
                return false; // la app se queda dentro
            // Enlaces a otros sitios / mail / tel → aplicación del sistema, fuera de la WebView.
            if (scheme.startsWith("http") || scheme.equals("mailto") || scheme.equals("tel"))
            {
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                catch (Exception ignored)
                {
                    // sin navegador disponible
                }
            }
            // Every URL outside the game origin is kept out of the WebView. Schemes other than
            // http(s), mailto and tel are dropped without opening anything.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Sin document-start script, el shell se inyecta al terminar de cargar.
            if (!documentStartScript && url != null && assetCache.sameOrigin(Uri.parse(url)))
                view.evaluateJavascript(shellScript, null);
            // onReceivedError and onReceivedHttpError set the flag before the load finishes.
            // Checking it here keeps the error screen up after a failed main document.
            if (!mainFrameFailed)
                offlineView.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // Solo el documento principal.
            if (request.isForMainFrame())
            {
                mainFrameFailed = true;
                // The current connectivity picks the message: no internet shows the network texts,
                // otherwise the server texts.
                showOffline(!isOnline());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response)
        {
            // Ante un 5xx del documento (el propio servidor del juego cayó), pantalla de error.
            if (request.isForMainFrame() && response.getStatusCode() >= 500)
            {
                mainFrameFailed = true;
                showOffline(false);
            }
        }
    }
}
