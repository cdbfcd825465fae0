/*
 * Wraps a MainActivity launched by Robolectric so tests can reach its WebView, its offline screen
 * and the WebViewClient the activity installed, and can call that client directly as the WebView
 * would. launch builds the activity through setup and then calls settle. settle waits on the
 * activity's private io executor and then idles the main looper, so background work and whatever
 * it posts back to the main thread have both run before a test asserts. request, page and resource
 * build requests for the client callbacks, and online switches the default network's internet
 * capability.
 */
package online.belrovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** MainActivity as Robolectric launches it; the test plays the WebView's part through it. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final ViewGroup offlineView;

    App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // The layout is read by position: the content view's first child is a container whose
        // child 0 is the WebView and whose child 1 is the offline screen. Reordering those views
        // in the layout breaks these casts and every test that uses them.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        offlineView = (ViewGroup) root.getChildAt(1);
    }

    static App launch() {
        // Settling right after setup means work the activity started while being created and
        // resumed has finished before the caller inspects it.
        App app = new App(Robolectric.buildActivity(MainActivity.class).setup());
        app.settle();
        return app;
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    String offlineTitle() {
        // The offline screen's children are also read by index: 1 is the title and 2 the text,
        // while the tests click child 3 as the retry button.
        return ((TextView) offlineView.getChildAt(1)).getText().toString();
    }

    String offlineText() {
        return ((TextView) offlineView.getChildAt(2)).getText().toString();
    }

    /** Lets the app's io thread finish its queue, then runs what it posted to the main thread. */
    void settle() {
        try {
            // The executor field is private, so it is read by reflection; if the field is renamed,
            // the NoSuchFieldException surfaces as an AssertionError.
            Field field = MainActivity.class.getDeclaredField("io");
            field.setAccessible(true);
            ExecutorService io = (ExecutorService) field.get(activity);
            // A shut-down executor would reject submit, so after destroy the method waits for
            // termination instead. On a live executor, an empty task is queued behind earlier work
            // and waited for, up to 30 seconds.
            if (io.isShutdown()) {
                if (!io.awaitTermination(30, TimeUnit.SECONDS)) throw new TimeoutException();
            } else {
                io.submit(() -> { }).get(30, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The looper is idled only after io has drained, so callbacks that io work posted to the
        // main thread also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, String method, Map<String, String> headers,
            boolean mainFrame) {
        // isRedirect and hasGesture are fixed at false, and the headers map is returned exactly as
        // passed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceRequest page(String url) {
        return request(url, "GET", Map.of(), true);
    }

    /** A GET for something the page loads, not the page itself. */
    static WebResourceRequest resource(String url) {
        return request(url, "GET", Map.of(), false);
    }

    /** The default network gets (or loses) the internet capability. */
    static void online(boolean online) {
        ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // newInstance yields capabilities with nothing set, and internet is added only when online
        // is true, so false leaves the active network without internet. Idling the looper then
        // delivers any callbacks the change triggers.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
