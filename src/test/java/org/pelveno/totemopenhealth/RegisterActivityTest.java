/*
 * Drives RegisterActivity's form against a local WhiteboxStandIn server. It checks the toast for
 * each outcome, that the loading overlay is hidden again afterwards, and that a failed attempt
 * stores nothing. It also checks that a stored URL is shown when the screen opens, and that a
 * scan's result or cancel reaches the form.
 */
package org.pelveno.totemopenhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import whitebox.WhiteboxStandIn;

public class RegisterActivityTest extends AppTest {

    private RegisterActivity open() {
        return start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
    }

    /**
     * ShadowToast.reset comes first, so a toast from an earlier call cannot end the wait for this
     * one.
     */
    private String register(RegisterActivity activity, String url, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.edit_text_url)).setText(url);
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText(password);
        ShadowToast.reset();
        activity.findViewById(R.id.register_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void failedRegistrationsSayWhyAndStoreNothing() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        HttpServer box = WhiteboxStandIn.start(0, "secret", Files.createTempDirectory("uploads"));
        String url = "http://127.0.0.1:" + box.getAddress().getPort() + "/totem/register";
        RegisterActivity activity = open();

        assertEquals("Register failed: wrong password", register(activity, url, "guess"));
        // With the server stopped, nothing listens on the port, and the same request is reported
        // as a wrong URL.
        box.stop(0);
        assertEquals("Register failed: wrong URL", register(activity, url, "secret"));
        // A socket with backlog 1 that never accepts or answers: the connection is made, but no
        // reply comes, so the request runs into its timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals("Register failed: connection timed out", register(activity, "http://127.0.0.1:" + silent.getLocalPort() + "/", "secret"));
        }
        // A URL of only a space counts as missing.
        assertEquals("Please enter URL of scan QR code", register(activity, " ", "secret"));
        assertEquals("Please enter password", register(activity, url, ""));

        assertFalse(activity.isFinishing());
        // Failed attempts leave the key absent altogether, not even stored as false.
        assertFalse(app.getSharedPreferences("TOTEM_WBX", 0).contains("IS_REGISTERED"));
    }

    @Test
    public void reopenedAfterRegisteringShowsTheStoredUrl() {
        app.getSharedPreferences("TOTEM_WBX", 0).edit().putBoolean("IS_REGISTERED", true)
                .putString("REGISTER_URL", "https://box/totem/register").commit();
        assertEquals("https://box/totem/register", ((EditText) open().findViewById(R.id.edit_text_url)).getText().toString());
    }

    @Test
    public void scanFillsTheUrlAndCancelSaysSo() {
        RegisterActivity activity = open();
        activity.findViewById(R.id.scan_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Starting the scanner from the recorded intent shows that the intent really opens the
        // ZXing scanner view.
        assertNotNull(start(ScannerActivity.class, scan.intent).findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "https://box/totem/register"));
        assertEquals("https://box/totem/register", ((EditText) activity.findViewById(R.id.edit_text_url)).getText().toString());

        // A cancelled scan arrives as RESULT_CANCELED with no data intent.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Scan Cancelled", ShadowToast.getTextOfLatestToast());
    }
}
