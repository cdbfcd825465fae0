/*
 * Routes the WebView's game-asset GETs through an OkHttp client backed by a disk cache, so
 * repeated loads can come from disk. handles selects same-origin, non-Range GETs under /cdn/,
 * /uiassets/ or /build/. intercept replays them through OkHttp and wraps the result as a
 * WebResourceResponse, or returns null to let the WebView load the request itself.
 * checkAssetsVersion compares the server's assetsVersion with the copy in SharedPreferences and
 * empties the cache when it changes; clear and sizeBytes give direct control over the same cache.
 */
package online.belrovel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Caché persistente de recursos del juego que sirve las peticiones GET del
 * WebView a través de OkHttp y su caché en disco. Si el "assetsVersion" del
 * servidor cambia respecto al guardado, se vacía la caché.
 */
final class AssetCache {
    private static final String TAG = "BelroVelCache";
    private static final String PREFS = "belrovel_cache";

    /**
     * Size cap for the OkHttp cache; once it is exceeded, the least recently used entries are
     * evicted.
     */
    private static final long MAX_BYTES = 1024L * 1024L * 1024L; // 1 GB

    private final Uri server;
    private final Cache cache;
    private final OkHttpClient client;
    private final SharedPreferences prefs;

    AssetCache(Context context, String serverUrl) {
        this.server = Uri.parse(serverUrl);
        // Kept in the no-backup directory, so cached assets are left out of automatic backups.
        this.cache = new Cache(new File(context.getNoBackupFilesDir(), "recursos-juego"), MAX_BYTES);
        this.client = new OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Decide si este GET es un asset del juego que conviene servir desde caché. */
    boolean handles(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) return false;
        Uri uri = request.getUrl();
        if (!sameOrigin(uri)) return false;
        // Las peticiones parciales (Range) las resuelve el WebView por su cuenta.
        for (String header : request.getRequestHeaders().keySet()) {
            if ("range".equalsIgnoreCase(header)) return false;
        }
        String path = uri.getPath();
        // A request with no path is never handled.
        return path != null && (path.startsWith("/cdn/")
                || path.startsWith("/uiassets/")
                || path.startsWith("/build/"));
    }

    /** Mismo scheme://host:port desde el que se carga la web. */
    boolean sameOrigin(Uri uri) {
        // serverUrl must have a scheme and host, or this throws. String.valueOf turns a missing
        // scheme or host on the request into "null", so the comparison fails instead of throwing.
        return server.getScheme().equalsIgnoreCase(String.valueOf(uri.getScheme()))
                && server.getHost().equalsIgnoreCase(String.valueOf(uri.getHost()))
                && port(server) == port(uri);
    }

    private static int port(Uri uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Pide el recurso vía OkHttp, que aplica su caché en disco. Devuelve null si
     * la petición no se maneja, si es una redirección o si no hay red; en ese
     * caso el WebView la resuelve por su cuenta.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        if (!handles(request)) return null;
        try {
            Request.Builder builder = new Request.Builder().url(request.getUrl().toString());
            for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                String name = entry.getKey();
                // La compresión y la revalidación las gestiona OkHttp con su caché.
                if (name.equalsIgnoreCase("accept-encoding")
                        || name.equalsIgnoreCase("if-none-match")
                        || name.equalsIgnoreCase("if-modified-since")
                        || name.equalsIgnoreCase("cache-control")
                        || name.equalsIgnoreCase("pragma")) {
                    continue;
                }
                builder.header(name, entry.getValue());
            }
            // On success the response is not closed here: its body stream goes to the WebView,
            // which reads and closes it.
            Response response = client.newCall(builder.build()).execute();
            ResponseBody body = response.body();
            // Any 3xx that reaches this point, including one OkHttp did not follow, is left to the
            // WebView, as is a missing body.
            if (body == null || (response.code() >= 300 && response.code() < 400)) {
                response.close();
                return null;
            }

            MediaType mediaType = body.contentType();
            // For example, "text/html; charset=utf-8" gives mime "text/html" and encoding "UTF-8".
            // With no Content-Type, the type is guessed from the extension and the encoding stays
            // null.
            String mime = mediaType != null
                    ? mediaType.type() + '/' + mediaType.subtype()
                    : guessMime(request.getUrl().getPath());
            String encoding = (mediaType != null && mediaType.charset() != null)
                    ? mediaType.charset().name() : null;

            Map<String, String> headers = new HashMap<>();
            // OkHttp has already decoded the body, so these headers would describe bytes the
            // stream no longer has. When a header repeats, response.header keeps only its last
            // value.
            for (String name : response.headers().names()) {
                if (name.equalsIgnoreCase("content-encoding")
                        || name.equalsIgnoreCase("content-length")
                        || name.equalsIgnoreCase("transfer-encoding")) continue;
                headers.put(name, response.header(name));
            }

            // WebResourceResponse exige un texto de estado no vacío.
            String reason = response.message().isEmpty()
                    ? (response.isSuccessful() ? "OK" : "Error") : response.message();
            return new WebResourceResponse(mime, encoding, response.code(), reason, headers,
                    body.byteStream());
        } catch (IOException network) {
            Log.w(TAG, "Sin red para " + request.getUrl() + ": " + network.getMessage());
            return null;
        }
    }

    /**
     * Lee assetsVersions.json del servidor y, si trae una versión distinta a la
     * guardada, vacía la caché de recursos. Bloqueante: llamar desde un hilo de
     * fondo.
     *
     * @return true si el servidor respondió sin error 5xx; false si respondió
     *         con 5xx o no se pudo conectar.
     */
    boolean checkAssetsVersion() {
        // The path is replaced outright and the query "app=1" is added. FORCE_NETWORK keeps a
        // cached copy from hiding a new version.
        Request request = new Request.Builder()
                .url(server.buildUpon().path("/assetsVersions.json")
                        .appendQueryParameter("app", "1").build().toString())
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
        // newBuilder shares the connection pool and the disk cache with the main client, and only
        // the timeouts are shorter.
        OkHttpClient client = this.client.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                // Un 4xx indica que hay red; un 5xx cuenta como fallo.
                return response.code() < 500;
            }
            JSONObject json = new JSONObject(response.body().string());
            String version = json.optString("assetsVersion", "");
            String stored = prefs.getString("assetsVersion", null);
            // On the first run, stored is null, so the version is only recorded. With stored "a"
            // and server "b", the cache is emptied and "b" is saved. An empty version changes
            // nothing.
            if (!version.isEmpty() && stored != null && !stored.equals(version)) {
                Log.i(TAG, "assetsVersion " + stored + " -> " + version
                        + ": se vacía la caché de recursos");
                // If evictAll throws, the catch below returns false and the new version is not
                // saved, so the next check tries again.
                cache.evictAll();
            }
            if (!version.isEmpty()) prefs.edit().putString("assetsVersion", version).apply();
            return true;
        } catch (Exception error) {
            Log.w(TAG, "No se pudo comprobar assetsVersions.json: " + error.getMessage());
            return false;
        }
    }

    /** Borra todos los recursos cacheados. */
    void clear() {
        // Failure is ignored; the caller gets no signal.
        try {
            cache.evictAll();
        } catch (IOException ignored) {
        }
    }

    /** Bytes actualmente en disco; -1 si no se sabe. */
    long sizeBytes() {
        try {
            return cache.size();
        } catch (IOException ignored) {
            return -1;
        }
    }

    /**
     * Used only when the response has no Content-Type. The path is lowercased first, so ".PNG"
     * still matches.
     */
    private static String guessMime(String path) {
        if (path == null) return "application/octet-stream";
        String clean = path.toLowerCase();
        if (clean.endsWith(".js")) return "application/javascript";
        if (clean.endsWith(".css")) return "text/css";
        if (clean.endsWith(".png")) return "image/png";
        if (clean.endsWith(".jpg") || clean.endsWith(".jpeg")) return "image/jpeg";
        if (clean.endsWith(".webp")) return "image/webp";
        if (clean.endsWith(".json")) return "application/json";
        if (clean.endsWith(".mp3")) return "audio/mpeg";
        if (clean.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }
}
