/*
 * Checks the offline screen that the WebViewClient raises on main-frame failures. A network error
 * without internet shows the network texts, an HTTP 503 or 502 on the main document shows the
 * server texts, and the other failures tried here leave the screen hidden. Three things lead to a
 * reload of SERVER_URL after settle: a network callback, a retry after fifteen seconds, and the
 * retry button. onPageFinished for the game then hides the screen.
 */
package online.belrovel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A failed main document shows the error screen, which retries and goes away. */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {
    private App app;

    @Before
    public void launch() throws Exception {
        GameServer.none();
        app = App.launch();
    }

    @Test
    public void networkFailureShowsNetworkTextsAndTheNetworkComingBackReloads() {
        // Internet is removed first, so the screen picks the network texts rather than the server
        // ones.
        App.online(false);
        app.client().onReceivedError(app.webView, App.page(BuildConfig.SERVER_URL), null);
        assertEquals(View.VISIBLE, app.offlineView.getVisibility());
        assertEquals("Sin conexión", app.offlineTitle());
        assertEquals(text(R.string.offline_text_network), app.offlineText());

        App.online(true);
        // Loading about:blank first means the later last-loaded-URL assertion can only pass if a
        // new reload happened.
        app.webView.loadUrl("about:blank");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Each registered network callback is invoked by hand, as the system would when the
        // network comes back.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the callback, the screen shows its connecting texts; the reload itself
        // appears only after settle.
        assertEquals("BelroVel", app.offlineTitle());
        assertEquals("Conectando…", app.offlineText());
        app.settle();
        assertEquals(BuildConfig.SERVER_URL, shadowOf(app.webView).getLastLoadedUrl());
        app.client().onPageFinished(app.webView, BuildConfig.SERVER_URL);
        assertEquals(View.GONE, app.offlineView.getVisibility());
    }

    @Test
    public void serverFailureShowsServerTextsAndRetriesEveryFifteenSeconds() {
        App.online(true);
        app.client().onReceivedHttpError(app.webView, App.page(BuildConfig.SERVER_URL), status(503));
        // onPageFinished after an HTTP error must leave the screen visible.
        app.client().onPageFinished(app.webView, BuildConfig.SERVER_URL);
        assertEquals(View.VISIBLE, app.offlineView.getVisibility());
        assertEquals(text(R.string.offline_title_server), app.offlineTitle());
        assertEquals(text(R.string.offline_text_server), app.offlineText());

        app.webView.loadUrl("about:blank");
        // At 14 seconds nothing has been reloaded yet; the extra second reaches 15 and triggers
        // the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        app.settle();
        assertEquals("about:blank", shadowOf(app.webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.settle();
        assertEquals(BuildConfig.SERVER_URL, shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void onlyMainDocumentFailuresAndServerErrorsShowTheScreen() {
        // A failed subresource, a 404 on the main document, and a 500 on a subresource: none of
        // these shows the screen.
        app.client().onReceivedError(app.webView,
                App.resource(BuildConfig.SERVER_URL + "cdn/a.png"), null);
        app.client().onReceivedHttpError(app.webView, App.page(BuildConfig.SERVER_URL), status(404));
        app.client().onReceivedHttpError(app.webView,
                App.resource(BuildConfig.SERVER_URL + "x"), status(500));
        assertEquals(View.GONE, app.offlineView.getVisibility());
    }

    @Test
    public void retryButtonChecksTheNetworkFirst() {
        App.online(true);
        app.client().onReceivedHttpError(app.webView, App.page(BuildConfig.SERVER_URL), status(502));
        // The network is dropped after the server error, so the retry button switches to the
        // network texts instead of reloading.
        App.online(false);
        app.offlineView.getChildAt(3).performClick();
        assertEquals("Sin conexión", app.offlineTitle());

        App.online(true);
        app.webView.loadUrl("about:blank");
        app.offlineView.getChildAt(3).performClick();
        app.settle();
        assertEquals(BuildConfig.SERVER_URL, shadowOf(app.webView).getLastLoadedUrl());
    }

    private static WebResourceResponse status(int code) {
        // Only the status code matters to these callbacks; the body is null.
        return new WebResourceResponse("text/html", "utf-8", code, "Error", null, null);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
