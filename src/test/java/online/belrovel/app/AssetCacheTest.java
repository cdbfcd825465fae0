/*
 * Checks how GET requests for game assets are intercepted by the activity's WebViewClient and by
 * the service worker client. Bodies come from GameServer, and a repeat request is answered without
 * a second server hit. The MIME type and charset are split out of Content-Type, or taken from the
 * file extension when that header is missing. A changed assetsVersion, stored in the
 * belrovel_cache preferences, makes the next request go back to the server. The tests also pin
 * which requests get null back, leaving them to the WebView. Before each test, main.js is answered
 * with a one-hour max-age and the version file with "a", and then the app is launched.
 */
package online.belrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import online.belrovel.stubs.WebViewProvider;

/** Game assets come through OkHttp's disk cache, emptied on a new assetsVersion. */
@RunWith(RobolectricTestRunner.class)
public class AssetCacheTest {
    /**
     * The asset sits under cdn/ on the game's host; the same path on another host is not
     * intercepted, as everythingElseIsLeftToTheWebView shows.
     */
    private static final String JS = BuildConfig.SERVER_URL + "cdn/main.js";
    /**
     * GameServer keys its answers and hit counts by path plus query string, so the query is part
     * of this constant.
     */
    private static final String VERSION = "/assetsVersions.json?app=1";
    private GameServer server;
    private App app;

    @Before
    public void start() throws Exception {
        server = GameServer.start();
        server.answer("/cdn/main.js", new MockResponse().setBody("var juego;")
                .setHeader("Content-Type", "text/javascript; charset=utf-8")
                .setHeader("Cache-Control", "max-age=3600"));
        server.answer(VERSION, "{\"assetsVersion\":\"a\"}");
        // Launching already runs the version check, which is why the preferences hold "a" at the
        // start of aNewAssetsVersionEmptiesTheCache.
        app = App.launch();
    }

    @After
    public void stop() throws Exception {
        server.mock.shutdown();
    }

    @Test
    public void pageAndServiceWorkerAssetsAreServedAndTheSecondComesFromDisk() throws Exception {
        WebResourceResponse response = app.client().shouldInterceptRequest(app.webView, App.resource(JS));
        assertEquals("text/javascript", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals(200, response.getStatusCode());
        assertEquals("var juego;", read(response));
        // The service worker client, reached through the stub provider, reads from the same cache
        // as the page client: two reads give one server hit.
        response = WebViewProvider.serviceWorkerClient().shouldInterceptRequest(App.resource(JS));
        assertEquals("var juego;", read(response));
        assertEquals(1, server.hits("/cdn/main.js"));
    }

    @Test
    public void aNewAssetsVersionEmptiesTheCache() throws Exception {
        assertEquals("a", prefs().getString("assetsVersion", null));
        read(app.client().shouldInterceptRequest(app.webView, App.resource(JS)));
        // The version file now answers "b". Going online first matters because the retry button
        // (offline child 3) checks the network before doing anything else, and settle lets the
        // version check finish. The second hit on main.js shows the cached copy was dropped.
        server.answer(VERSION, "{\"assetsVersion\":\"b\"}");
        App.online(true);
        app.offlineView.getChildAt(3).performClick();
        app.settle();
        assertEquals("b", prefs().getString("assetsVersion", null));
        read(app.client().shouldInterceptRequest(app.webView, App.resource(JS)));
        assertEquals(2, server.hits("/cdn/main.js"));
    }

    @Test
    public void versionCheckFailsOnlyOnServerErrors() {
        AssetCache cache = new AssetCache(RuntimeEnvironment.getApplication(), BuildConfig.SERVER_URL);
        server.answer(VERSION, new MockResponse().setResponseCode(404));
        // A missing version file (404) still counts as a successful check, while a 503 makes it
        // fail.
        assertTrue(cache.checkAssetsVersion());
        server.answer(VERSION, new MockResponse().setResponseCode(503));
        assertFalse(cache.checkAssetsVersion());
    }

    @Test
    public void noContentTypeTakesTheTypeFromTheExtension() throws Exception {
        // With no Content-Type header, even the upper-case .PNG extension maps to image/png, and
        // the encoding stays null.
        server.answer("/uiassets/Logo.PNG", new MockResponse().setBody("png"));
        WebResourceResponse response = app.client().shouldInterceptRequest(app.webView,
                App.resource(BuildConfig.SERVER_URL + "uiassets/Logo.PNG"));
        assertEquals("image/png", response.getMimeType());
        assertNull(response.getEncoding());
    }

    @Test
    public void everythingElseIsLeftToTheWebView() throws Exception {
        server.answer("/build/moved.js", new MockResponse().setResponseCode(302));
        // These are an API path on the game host, the cdn path on another host, and a path the
        // server answers with a 302 redirect; none of them is intercepted.
        String[] others = {BuildConfig.SERVER_URL + "api/estado", "https://other.example/cdn/main.js",
                BuildConfig.SERVER_URL + "build/moved.js"};
        for (String url : others) assertNull(app.client().shouldInterceptRequest(app.webView, App.resource(url)));
        // A Range header or a method other than GET also leaves the request to the WebView.
        assertNull(app.client().shouldInterceptRequest(app.webView,
                App.request(JS, "GET", Map.of("Range", "bytes=0-1"), false)));
        assertNull(app.client().shouldInterceptRequest(app.webView, App.request(JS, "POST", Map.of(), false)));
        // With the server down, the client returns null rather than an error response. The zero
        // count shows that neither the Range request nor the POST for main.js reached the server.
        server.mock.shutdown();
        assertNull(app.client().shouldInterceptRequest(app.webView, App.resource(JS)));
        assertEquals(0, server.hits("/cdn/main.js"));
    }

    private static String read(WebResourceResponse response) throws Exception {
        // The stream is closed once read, and the bytes are decoded as UTF-8.
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static android.content.SharedPreferences prefs() {
        // This is the preferences file the app writes assetsVersion into; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("belrovel_cache", 0);
    }
}
