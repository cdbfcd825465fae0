/*
 * Calls shouldOverrideUrlLoading with main-frame requests and reads the intents the activity
 * started. Links to other https sites, mailto and tel are overridden and sent out as ACTION_VIEW
 * with the same URL. An intent: URL is overridden but starts nothing, and a SERVER_URL page stays
 * in the WebView.
 */
package online.belrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links leave the WebView for the system, except the game's own. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    @Test
    public void otherSitesMailAndPhoneOpenInTheSystemOtherSchemesAreDropped() throws Exception {
        GameServer.none();
        App app = App.launch();
        for (String url : new String[] {"https://other.example/news", "mailto:a@b.example", "tel:+34600000000"}) {
            assertTrue(app.client().shouldOverrideUrlLoading(app.webView, App.page(url)));
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // its own.
            Intent intent = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        assertTrue(app.client().shouldOverrideUrlLoading(app.webView, App.page("intent://x#Intent;end")));
        assertFalse(app.client().shouldOverrideUrlLoading(app.webView, App.page(BuildConfig.SERVER_URL + "mapa")));
        // Null here shows that neither the intent: URL nor the game page started an activity.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
