/*
 * Checks the update prompt driven by /apk-version.json, which the app fetches at launch. A higher
 * latestVersionCode with an https url gives an optional dialog carrying the server's message.
 * Below minVersionCode, the dialog is required and cannot be cancelled, and either button finishes
 * the activity. The same build, or a plain http link, gets no prompt. The manifest is fetched once
 * per launch and not again on retry.
 */
package online.belrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The /apk-version.json manifest, read once a session, may prompt for a newer build. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK = "https://server.example/belrovel.apk";
    private GameServer server;

    @Before
    public void start() throws Exception {
        server = GameServer.start();
    }

    @After
    public void stop() throws Exception {
        server.mock.shutdown();
    }

    @Test
    public void newerBuildOffersTheDownloadWithTheServersNoteOnce() {
        // The server's message is appended after a blank line to the fixed dialog text.
        server.answer("/apk-version.json",
                "{\"latestVersionCode\":2,\"url\":\"" + APK + "\",\"message\":\"Mapa nuevo\"}");
        App app = App.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nueva versión de BelroVel", shadowOf(dialog).getTitle().toString());
        assertEquals("Hay una versión nueva de la app BelroVel.\n\nMapa nuevo",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Más tarde", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // For an optional update, the positive button opens the APK URL with ACTION_VIEW and the
        // activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APK, intent.getDataString());
        assertFalse(app.activity.isFinishing());

        App.online(true);
        // The retry button runs again, but the manifest is not fetched a second time: the hit
        // count stays at 1.
        app.offlineView.getChildAt(3).performClick();
        app.settle();
        assertEquals(1, server.hits("/apk-version.json"));
    }

    @Test
    public void belowTheMinimumTheUpdateIsRequiredAndBothButtonsClose() {
        server.answer("/apk-version.json",
                "{\"latestVersionCode\":3,\"minVersionCode\":2,\"url\":\"" + APK + "\"}");
        // Each button gets a fresh launch, and both must finish the activity.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            App app = App.launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Actualización obligatoria", shadowOf(dialog).getTitle().toString());
            // Not cancelable, so the back key cannot dismiss a required update.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(app.activity.isFinishing());
        }
    }

    @Test
    public void noPromptForTheSameBuildOrAnInsecureLink() {
        server.answer("/apk-version.json", "{\"latestVersionCode\":1,\"url\":\"" + APK + "\"}");
        App.launch();
        // A higher version code is offered, but with an http link, so no prompt may follow.
        server.answer("/apk-version.json", "{\"latestVersionCode\":2,\"url\":\"http://server.example/a.apk\"}");
        App.launch();
        // Two launches make two fetches, once per session, and neither produced a dialog.
        assertEquals(2, server.hits("/apk-version.json"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
