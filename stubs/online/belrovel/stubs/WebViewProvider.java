/*
 * Stand-in for the WebView provider (Chromium), which Robolectric does not have: Robolectric
 * shadows, listed in robolectric.properties so that every run loads them. The framework's
 * ServiceWorkerController comes from here and keeps the client that the app sets. WebViewFeature
 * answers as the device does, except for the features that a run turns on with support(); for
 * those, WebViewCompat keeps the message listeners and document-start scripts that the app adds,
 * and postMessage plays a page that posts to a listener, recording the replies.
 */
package online.belrovel.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

public final class WebViewProvider {
    private static final Set<String> supported = new HashSet<>();
    private static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    private static final Map<String, Set<String>> listenerOrigins = new HashMap<>();
    /** Document-start scripts in the order they were added, with their allowed origins. */
    private static final Map<String, Set<String>> scripts = new LinkedHashMap<>();
    private static final Controller controller = new Controller();

    private WebViewProvider() {}

    /** The provider of this run also offers these features (WebViewFeature names). */
    public static void support(String... features) {
        supported.addAll(List.of(features));
    }

    public static ServiceWorkerClient serviceWorkerClient() {
        return controller.client;
    }

    public static Set<String> listenerOrigins(String jsObjectName) {
        return listenerOrigins.get(jsObjectName);
    }

    public static Map<String, Set<String>> documentStartScripts() {
        return scripts;
    }

    /**
     * A frame of sourceOrigin posts data to the listener named jsObjectName; returns the replies
     * that the app posted back through the reply proxy.
     */
    public static List<String> postMessage(WebView view, String jsObjectName, String data,
            String sourceOrigin, boolean isMainFrame) {
        List<String> replies = new ArrayList<>();
        JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                replies.add(message);
            }

            @Override
            public void postMessage(byte[] message) {
                replies.add(new String(message));
            }
        };
        WebViewCompat.WebMessageListener listener = listeners.get(jsObjectName);
        if (listener != null) {
            listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse(sourceOrigin),
                    isMainFrame, reply);
        }
        return replies;
    }

    /** A new process starts with a provider that has nothing registered (DeviceApplication). */
    static void reset() {
        supported.clear();
        listeners.clear();
        listenerOrigins.clear();
        scripts.clear();
        controller.client = null;
    }

    /** The framework's service-worker controller, one per process as on a device. */
    static final class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return controller;
        }
    }

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class ShadowWebViewFeature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return supported.contains(feature)
                    || reflector(FeatureReflector.class).isFeatureSupported(feature);
        }
    }

    @ForType(WebViewFeature.class)
    interface FeatureReflector {
        @Static
        @Direct
        boolean isFeatureSupported(String feature);
    }

    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static class ShadowWebViewCompat {
        @Implementation
        public static void addWebMessageListener(WebView webView, String jsObjectName,
                Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
            listeners.put(jsObjectName, listener);
            listenerOrigins.put(jsObjectName, allowedOriginRules);
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
                Set<String> allowedOriginRules) {
            scripts.put(script, allowedOriginRules);
            return () -> scripts.remove(script);
        }
    }
}
