/*
 * Launches MainActivity with no reachable server and checks the window set-up. That means
 * keep-screen-on, status and navigation bars hidden until swiped in, a black WebView background,
 * JavaScript on, a user agent ending with the app token and version, and SERVER_URL loaded. Here
 * the shell script is evaluated in onPageFinished, and only for pages on the game's host. Other
 * tests check that pause, resume and destroy reach the WebView, that focus hides the bars again,
 * and that destroying the activity during the version check loads nothing.
 */
package online.belrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity starts full screen, loads the game, and follows its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void noServer() throws Exception {
        GameServer.none();
    }

    @Test
    public void launchLoadsTheGameAndInjectsTheShellOnSameOriginPages() {
        App app = App.launch();
        ShadowWebView web = shadowOf(app.webView);

        assertTrue((app.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(barsHidden(app));
        // 0xFF000000 is opaque black.
        assertEquals(0xFF000000, web.getBackgroundColor());
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertTrue(app.webView.getSettings().getUserAgentString().endsWith(" BelroVelApp/1.0.0"));
        assertEquals(BuildConfig.SERVER_URL, web.getLastLoadedUrl());

        // A page on another host gets no script evaluated.
        app.client().onPageFinished(app.webView, "https://other.example/");
        assertNull(web.getLastEvaluatedJavascript());
        app.client().onPageFinished(app.webView, BuildConfig.SERVER_URL + "juego");
        String shell = web.getLastEvaluatedJavascript();
        assertTrue(shell.contains("'1.0.0'"));
        assertTrue(shell.contains("__belroVelBack"));
    }

    @Test
    public void lifecycleReachesTheWebViewAndFocusHidesTheBarsAgain() {
        App app = App.launch();
        WindowInsetsController insets = app.activity.getWindow().getInsetsController();
        // The bars are shown first, so hiding them again on focus is something the test can
        // observe.
        insets.show(WindowInsets.Type.systemBars());
        app.activity.onWindowFocusChanged(true);
        assertTrue(barsHidden(app));

        // Pausing and resuming the activity must call the WebView's onPause and onResume, and
        // destroying it must call destroy.
        app.controller.pause().resume();
        assertTrue(shadowOf(app.webView).wasOnPauseCalled());
        assertTrue(shadowOf(app.webView).wasOnResumeCalled());
        app.controller.pause().stop().destroy();
        assertTrue(shadowOf(app.webView).wasDestroyCalled());
    }

    @Test
    public void closingWhileTheVersionCheckRunsLoadsNothing() throws Exception {
        GameServer server = GameServer.start();
        // The one-second header delay keeps the version check running while the activity is torn
        // down.
        server.answer("/assetsVersions.json?app=1",
                new MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS));
        try {
            // The activity is built without App.launch, so the first settle happens after destroy,
            // when io is already shut down and settle awaits termination.
            App app = new App(Robolectric.buildActivity(MainActivity.class).setup());
            app.controller.pause().stop().destroy();
            app.settle();
            assertNull(shadowOf(app.webView).getLastLoadedUrl());
        } finally {
            server.mock.shutdown();
        }
    }

    private static boolean barsHidden(App app) {
        WindowInsetsController insets = app.activity.getWindow().getInsetsController();
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Both bar types must be requested hidden, and the behaviour must be the
        // swipe-to-show-transient one.
        return (insets.getRequestedVisibleTypes() & bars) == 0
                && insets.getSystemBarsBehavior()
                        == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
    }
}
