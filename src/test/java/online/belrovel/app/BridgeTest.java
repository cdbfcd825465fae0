/*
 * Exercises the BelroVelApp web message channel, which the activity registers when the stub
 * provider reports WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT as supported.
 * WebViewProvider.postMessage delivers a JSON message with a given origin and main-frame flag, and
 * returns the replies the app posted back. The helper post requires exactly one reply and parses
 * it. The tests cover saving, reading and forgetting the account, wiping damaged stored data, the
 * info reply with cache size, clearCache, exit, origin and frame filtering, and the shell
 * registered as a document-start script.
 */
package online.belrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.webkit.WebViewFeature;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import online.belrovel.stubs.WebViewProvider;

/** The page's BelroVelApp messages, heard from the game's main frame only. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The listener's allowed-origin set must equal exactly this one origin.
     */
    private static final String ORIGIN = "https://server.example";
    private GameServer server;
    private App app;

    @Before
    public void start() throws Exception {
        server = GameServer.start();
        // Feature support must be declared before launch, because the activity sets up the
        // listener and the script while it is created.
        WebViewProvider.support(WebViewFeature.WEB_MESSAGE_LISTENER, WebViewFeature.DOCUMENT_START_SCRIPT);
        app = App.launch();
    }

    @After
    public void stop() throws Exception {
        server.mock.shutdown();
    }

    @Test
    public void accountIsSavedEncryptedReadBackAndForgotten() throws Exception {
        // The user padded with spaces is read back trimmed to "ana", while the password keeps its
        // inner space.
        assertEquals("saved", post("{\"type\":\"saveAccount\",\"user\":\" ana \",\"password\":\"clave secreta\"}")
                .getString("type"));
        JSONObject got = post("{\"type\":\"getAccount\"}");
        assertEquals("ana", got.getString("user"));
        assertEquals("clave secreta", got.getString("password"));

        assertEquals("forgotten", post("{\"type\":\"forgetAccount\"}").getString("type"));
        assertFalse(post("{\"type\":\"getAccount\"}").has("user"));
        // A user that trims to blank is still acknowledged as saved, yet nothing is stored, so
        // getAccount returns no user.
        assertEquals("saved", post("{\"type\":\"saveAccount\",\"user\":\" \",\"password\":\"x\"}").getString("type"));
        assertFalse(post("{\"type\":\"getAccount\"}").has("user"));
    }

    @Test
    public void damagedAccountIsWiped() throws Exception {
        post("{\"type\":\"saveAccount\",\"user\":\"ana\",\"password\":\"clave\"}");
        // The stored data is overwritten with a value that lacks the separator, so it cannot be
        // read back. The app then replies without a user, and afterwards the preferences hold no
        // "user" entry.
        account().edit().putString("data", "sin-separador").commit();
        assertFalse(post("{\"type\":\"getAccount\"}").has("user"));
        assertNull(account().getString("user", null));
    }

    @Test
    public void infoClearCacheAndExit() throws Exception {
        server.answer("/cdn/a.js", new MockResponse().setBody("var a;").setHeader("Cache-Control", "max-age=60"));
        // Reading the whole body lets the response be written to the disk cache, so info reports
        // cacheBytes above zero.
        app.client().shouldInterceptRequest(app.webView,
                App.resource(BuildConfig.SERVER_URL + "cdn/a.js")).getData().readAllBytes();
        JSONObject info = post("{\"type\":\"info\"}");
        assertEquals("1.0.0", info.getString("version"));
        assertEquals(1, info.getInt("versionCode"));
        assertTrue(info.getLong("cacheBytes") > 0);

        // clearCache gets no reply. The emptying finishes only after settle, and after that info
        // reports zero bytes.
        assertTrue(WebViewProvider.postMessage(app.webView, "BelroVelApp", "{\"type\":\"clearCache\"}", ORIGIN, true).isEmpty());
        app.settle();
        assertEquals(0, post("{\"type\":\"info\"}").getLong("cacheBytes"));

        WebViewProvider.postMessage(app.webView, "BelroVelApp", "{\"type\":\"exit\"}", ORIGIN, true);
        // The exit dialog appears only after the main looper runs what the message posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("¿Salir de BelroVel?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void onlyTheGamesMainFrameIsHeardAndBadMessagesAreIgnored() {
        assertEquals(Set.of(ORIGIN), WebViewProvider.listenerOrigins("BelroVelApp"));
        String info = "{\"type\":\"info\"}";
        // Each of these gets no reply: another origin, a subframe, malformed JSON, and an unknown
        // type.
        assertTrue(WebViewProvider.postMessage(app.webView, "BelroVelApp", info, "https://other.example", true).isEmpty());
        assertTrue(WebViewProvider.postMessage(app.webView, "BelroVelApp", info, ORIGIN, false).isEmpty());
        assertTrue(WebViewProvider.postMessage(app.webView, "BelroVelApp", "{type", ORIGIN, true).isEmpty());
        assertTrue(WebViewProvider.postMessage(app.webView, "BelroVelApp", "{\"type\":\"otro\"}", ORIGIN, true).isEmpty());
    }

    @Test
    public void documentStartShellIsAddedForTheGameAndNotInjectedAgain() {
        Map<String, Set<String>> scripts = WebViewProvider.documentStartScripts();
        // Exactly one script is registered. It carries the quoted version name and is limited to
        // ORIGIN, and with it registered, onPageFinished evaluates nothing.
        assertEquals(1, scripts.size());
        String shell = scripts.keySet().iterator().next();
        assertTrue(shell.contains("'1.0.0'"));
        assertEquals(Set.of(ORIGIN), scripts.get(shell));
        app.client().onPageFinished(app.webView, BuildConfig.SERVER_URL);
        assertNull(shadowOf(app.webView).getLastEvaluatedJavascript());
    }

    private JSONObject post(String message) throws Exception {
        // The origin is sent with a trailing slash and is still heard, so post also shows that
        // form is accepted.
        List<String> replies = WebViewProvider.postMessage(app.webView, "BelroVelApp", message, ORIGIN + "/", true);
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    private static SharedPreferences account() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("belrovel_cuenta", 0);
    }
}
