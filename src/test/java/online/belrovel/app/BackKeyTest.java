/*
 * Drives onBackPressed and answers the __belroVelBack() script the activity evaluates, using the
 * callback stored by the shadow WebView. A "handled" reply leaves the game alone, and any other
 * reply opens the exit dialog. A further back press while that dialog is open does not create a
 * second one. On the error screen, the dialog opens without asking the page. GameServer.none makes
 * every network request fail at once.
 */
package online.belrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The back key goes to the page first, then asks whether to leave. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    private App app;

    @Before
    public void launch() throws Exception {
        GameServer.none();
        app = App.launch();
    }

    @Test
    public void pageThatHandlesBackKeepsTheGameAndOtherAnswersAskOnce() {
        // The reply includes the quotes because evaluateJavascript hands back the result as a JSON
        // literal.
        pageAnswers("\"handled\"");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        pageAnswers("\"none\"");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Salir de BelroVel?", shadowOf(dialog).getTitle().toString());
        // A null result, with the dialog already showing, must not replace it: the latest dialog
        // is still the same instance.
        pageAnswers(null);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // The positive button finishes the activity once the looper has run the click's effects.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void errorScreenAsksWithoutThePage() {
        // Puts the activity on its error screen. Back must then evaluate no script at all, which
        // the null last-evaluated JavaScript shows.
        app.client().onReceivedError(app.webView, App.page(BuildConfig.SERVER_URL), null);
        app.activity.onBackPressed();
        assertNull(shadowOf(app.webView).getLastEvaluatedJavascript());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Seguir jugando", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    private void pageAnswers(String result) {
        app.activity.onBackPressed();
        assertTrue(shadowOf(app.webView).getLastEvaluatedJavascript().contains("__belroVelBack()"));
        // This callback belongs to the last evaluateJavascript call; idling runs whatever the
        // reply posts to the main thread.
        shadowOf(app.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
