/*
 * Asks the server for a JSON version manifest and turns it into an optional update prompt. check
 * derives the manifest URL from the server URL, fetches it with short timeouts and without using
 * any HTTP cache, and returns an Info only when a newer build with an https download link exists.
 * Every failure path returns null, so callers cannot tell "no update" from "could not check".
 */
package online.belrovel.app;

import android.net.Uri;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Comprueba si el servidor tiene una versión más nueva de la APK, leyendo el
 * manifiesto {@code /apk-version.json} de ese servidor. Si falla o no hay
 * versión nueva, devuelve null y la app sigue con normalidad.
 */
final class AppUpdate {
    /**
     * Immutable result. required means the running build is below the server's minimum; url is the
     * https download link; message is the text ready to show.
     */
    static final class Info {
        final boolean required;
        final String url;
        final String message;

        Info(boolean required, String url, String message) {
            this.required = required;
            this.url = url;
            this.message = message;
        }
    }

    private AppUpdate() {}

    /**
     * OkHttp's execute blocks, so this must run off the main thread.
     */
    static Info check(String serverUrl, int currentVersionCode) {
        String versionUrl = Uri.parse(serverUrl).buildUpon()
                .path("/apk-version.json")
                .build()
                .toString();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(versionUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            JSONObject version = new JSONObject(response.body().string());
            // Missing fields default to 0. A manifest without latestVersionCode therefore never
            // prompts any build whose code is 0 or higher.
            int latestVersionCode = version.optInt("latestVersionCode", 0);
            int minVersionCode = version.optInt("minVersionCode", 0);
            String url = version.optString("url", "");
            // An empty or non-https url discards the whole manifest. With current 5: latest 5
            // returns null, and latest 6 goes on.
            if (!url.startsWith("https://") || latestVersionCode <= currentVersionCode) {
                return null;
            }
            // With current 5: min 6 makes the update required, while a missing min (0) keeps it
            // optional.
            boolean required = currentVersionCode < minVersionCode;
            String note = version.optString("message", "");
            String message = required
                    ? "Esta versión de la app ya no funciona con el servidor. Descarga la nueva para seguir jugando."
                    : "Hay una versión nueva de la app BelroVel.";
            // The server's own note follows the fixed text after a blank line.
            if (!note.isEmpty()) message += "\n\n" + note;
            return new Info(required, url, message);
        } catch (Exception error) {
            // Sin conexión o respuesta no válida: se omite el aviso de actualización.
            Log.i("BelroVel", "Sin aviso de versión: " + error.getMessage());
            return null;
        }
    }
}
