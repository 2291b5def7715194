/*
 * Drives WhiteboxActivity, the launcher activity, through listing recorded files, making the
 * client key, registering and sending to a local WhiteboxStandIn, deleting rows and deregistering.
 * Files are put on disk before startApp, so the list is built from them on start. Rows are taken
 * straight from the list's adapter rather than from laid-out views.
 */
package org.pelveno.totemopenhealth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import whitebox.WhiteboxStandIn;

public class WhiteboxActivityTest extends AppTest {

    /**
     * Passing no recycled view makes the adapter bind the row anew, so the Send state is read from
     * preferences at that moment.
     */
    private View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The two JPEG start bytes are enough for the file to be listed, unlike the zero-byte photo in
     * the first test.
     */
    private File photo(String name, long modified) throws Exception {
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});
        photo.setLastModified(modified);
        return photo;
    }

    @Test
    public void startListsRecordedFilesOldestFirst() throws Exception {
        // Recorded newest first, so the expected order must come from the modified times:
        // 1500000000000, 1550000000000 and 1600000000000 ms put older, then the photo, then newer.
        File newer = recordMeasurement(80F, 1600000000000L);
        File older = recordMeasurement(70F, 1500000000000L);
        photo("totem.jpg", 1550000000000L);
        // The count of three rows shows this zero-byte file is left out.
        new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "empty.jpg").createNewFile();

        WhiteboxActivity activity = startApp();

        ListAdapter rows = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        assertEquals(3, rows.getCount());
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            View row = row(activity, i);
            names[i] = text(row, R.id.file_name);
            System.out.println("WhiteboxActivity row " + i + ": " + names[i] + "  " + text(row, R.id.file_date));
        }
        assertArrayEquals(new String[]{older.getName(), "totem.jpg", newer.getName()}, names);
        // No key exists yet, so the key button is offered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gen_key).getVisibility());
    }

    @Test
    public void keyButtonMakesTheKeyAndEnablesRegister() throws Exception {
        WhiteboxActivity activity = startApp();
        Button register = activity.findViewById(R.id.goto_register_button);
        // performClick runs the listener even on a view that is not clickable, and here it only
        // shows a toast and starts nothing.
        assertFalse(register.isClickable());

        register.performClick();
        assertEquals("Initialze before connecting to the whitebox", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.gen_key).performClick();
        // The key is made off the UI thread, so the test polls until the button hides.
        await(() -> activity.findViewById(R.id.gen_key).getVisibility() == View.GONE);
        assertEquals("Initialization succeeded!", ShadowToast.getTextOfLatestToast());
        assertTrue(CertificateManager.getInstance().hasCert(app));
        assertTrue(register.isClickable());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void registerWithTheBoxThenSendAMeasurement() throws Exception {
        Path uploads = Files.createTempDirectory("uploads");
        HttpServer box = WhiteboxStandIn.start(0, "secret", uploads);
        String url = "http://127.0.0.1:" + box.getAddress().getPort();
        File measurement = recordMeasurement(72F, 1500000000000L);
        // A key must exist before the register button does more than show a toast.
        CertificateManager.getInstance().genCert(app);
        WhiteboxActivity activity = startApp();
        assertFalse(row(activity, 0).findViewById(R.id.send_button).isEnabled());

        activity.findViewById(R.id.goto_register_button).performClick();
        // Robolectric only records an activity started for a result, so the register screen is
        // built from that intent here.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        RegisterActivity register = start(RegisterActivity.class, request.intent);
        ((EditText) register.findViewById(R.id.edit_text_url)).setText(url + "/totem/register");
        ((EditText) register.findViewById(R.id.edit_text_password)).setText("secret");
        register.findViewById(R.id.register_button).performClick();
        await(register::isFinishing);

        SharedPreferences prefs = app.getSharedPreferences("TOTEM_WBX", 0);
        assertEquals(url + "/totem/register", prefs.getString("REGISTER_URL", null));
        // DATA_URL keeps the register URL's scheme, host and port, with /totem/upload as its path.
        assertEquals(url + "/totem/upload", prefs.getString("DATA_URL", null));
        // The result is handed back by hand, then the pause and resume make the activity show the
        // success toast and the Registered label.
        shadowOf(activity).receiveResult(request.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        reopen(activity);
        assertEquals("Connection success.", ShadowToast.getTextOfLatestToast());
        assertEquals("Registered", ((Button) activity.findViewById(R.id.goto_register_button)).getText().toString());

        row(activity, 0).findViewById(R.id.send_button).performClick();
        await(() -> "Send successfull".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores each part under its filename, so the upload is compared byte for byte
        // with the recorded file.
        assertArrayEquals(Files.readAllBytes(measurement.toPath()), Files.readAllBytes(uploads.resolve(measurement.getName())));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());

        // With the server stopped, the same send fails and shows the generic error toast.
        box.stop(0);
        row(activity, 0).findViewById(R.id.send_button).performClick();
        await(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteFromARowRemovesThatFile() throws Exception {
        File measurement = recordMeasurement(72F, 1500000000000L);
        File photo = photo("totem.jpg", 1600000000000L);
        WhiteboxActivity activity = startApp();

        // The measurement is older, so it is row 0; deleting it refreshes the list, and the photo
        // moves up.
        row(activity, 0).findViewById(R.id.delete_button).performClick();
        assertFalse(measurement.exists());
        assertEquals("totem.jpg", text(row(activity, 0), R.id.file_name));

        row(activity, 0).findViewById(R.id.delete_button).performClick();
        assertFalse(photo.exists());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void deregisterOnlyAfterConfirming() throws Exception {
        CertificateManager.getInstance().genCert(app);
        app.getSharedPreferences("TOTEM_WBX", 0).edit().putBoolean("IS_REGISTERED", true)
                .putString("REGISTER_URL", "https://box/totem/register").putString("DATA_URL", "https://box:443/totem/upload").commit();
        WhiteboxActivity activity = startApp();
        Button register = activity.findViewById(R.id.goto_register_button);

        register.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leaves both the key and the registration as they were.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !confirm.isShowing());
        assertTrue(CertificateManager.getInstance().hasCert(app));
        assertTrue(app.getSharedPreferences("TOTEM_WBX", 0).getBoolean("IS_REGISTERED", false));

        register.performClick();
        AlertDialog deregister = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the key, clears the flag, sets both URLs to empty strings rather than
        // removing them, and shows the key button again.
        deregister.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !deregister.isShowing());
        SharedPreferences prefs = app.getSharedPreferences("TOTEM_WBX", 0);
        assertFalse(CertificateManager.getInstance().hasCert(app));
        assertFalse(prefs.getBoolean("IS_REGISTERED", true));
        assertEquals("", prefs.getString("REGISTER_URL", null));
        assertEquals("", prefs.getString("DATA_URL", null));
        assertEquals("Register", register.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gen_key).getVisibility());
    }
}
