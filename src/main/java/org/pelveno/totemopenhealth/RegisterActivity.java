/*
 * Registers the device with a server. The user types or scans a registration URL, enters a
 * password, and the password is POSTed as JSON through the shared Volley queue. On success the
 * URL, the registered flag and an upload URL built from that URL are saved to preferences, and the
 * activity finishes with RESULT_OK. On failure it shows a toast chosen by error type and hides the
 * loading overlay.
 */
package org.pelveno.totemopenhealth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    private ConnectionManager connectionManager;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor editor;
    private EditText URLView;
    private EditText passwordView;
    private FrameLayout loadingOverlay;
    private TextView loadingOverlayText;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        connectionManager = ConnectionManager.getInstance();

        queue = connectionManager.getQueue(this);
        URLView = findViewById(R.id.edit_text_url);
        passwordView = findViewById(R.id.edit_text_password);

        // Uses the same TOTEM_WBX preferences file from which WhiteboxActivity reads IS_REGISTERED
        // and DATA_URL.
        sharedPrefs = getSharedPreferences("TOTEM_WBX", MODE_PRIVATE);
        editor = sharedPrefs.edit();

        loadingOverlay = findViewById(R.id.loading_overlay);
        loadingOverlayText = findViewById(R.id.overlayText);

        // The overlay starts hidden; register shows it, and both response callbacks hide it again.
        setOverlayState(false, "");

        Button scanButton = findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentIntegrator integrator = new IntentIntegrator(RegisterActivity.this);
                // The scan result comes back through onActivityResult, which copies the scanned
                // text into the URL field.
                integrator.setCaptureActivity(ScannerActivity.class);
                integrator.initiateScan();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pre-fills the saved registration URL only when a registration has been stored.
        if (sharedPrefs.getBoolean(getString(R.string.IS_REGISTERED),false)) {
            URLView.setText(sharedPrefs.getString(getString(R.string.REGISTER_URL),""));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner; those
        // are passed on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Scan Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Scan Success", Toast.LENGTH_LONG).show();
                URLView.setText(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    private void setOverlayState(boolean state, String text) {
        loadingOverlay.setVisibility(state ? View.VISIBLE : View.GONE);
        loadingOverlayText.setText(text);
    }

    private String createUploadURL(String stringUrl) throws MalformedURLException {
        URL url = new URL(stringUrl);
        URL uploadURL = new URL(url.getProtocol(), url.getHost(), url.getPort() == -1 ? 443 : url.getPort(), "/totem/upload");

        return uploadURL.toString();

    }

    public void register(View view) {

        final String URLString = URLView.getText().toString();
        String password = passwordView.getText().toString();

        if (URLString.trim().equals("") || URLString == null) {
            Toast.makeText(this, "Please enter URL of scan QR code", Toast.LENGTH_LONG).show();
            return;
        }

        if (password.trim().equals("") || password == null) {
            Toast.makeText(this, "Please enter password", Toast.LENGTH_LONG).show();
            return;
        }

        // The request body is a JSON object whose psk field carries the entered password.
        JSONObject passwordObject = new JSONObject();
        try {
            passwordObject.put("psk", password);
        } catch (Exception e) {
            Log.e("json error", e.toString(), e);
        }

        JsonObjectRequest registerRequest = new JsonObjectRequest(
                Request.Method.POST,
                URLString,
                passwordObject,
                new Response.Listener<JSONObject>() {
                    // Runs on the main thread once the server accepts the request. REGISTER_URL is
                    // read from the field at response time, while DATA_URL is built from the text
                    // captured when register was called.
                    @Override
                    public void onResponse(JSONObject response) {
                        // Successful, save shared prefs
                        editor.putString(getString(R.string.REGISTER_URL), URLView.getText().toString());
                        editor.putBoolean(getString(R.string.IS_REGISTERED), true);

                        // Extract DATA_URL
                        try {
                            editor.putString(getString(R.string.DATA_URL), createUploadURL(URLString));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } finally {
                            // The commit sits in finally, so the URL and the registered flag are
                            // stored even when the upload URL cannot be built; commit writes
                            // synchronously.
                            editor.commit();
                        }

                        Intent data = new Intent();

                        data.putExtra("register_success", true);
                        // WhiteboxActivity receives RESULT_OK for its REGISTER_REQUEST and shows a
                        // success toast.
                        RegisterActivity.this.setResult(RESULT_OK, data);
                        setOverlayState(false, "");
                        RegisterActivity.this.finish();
                    }
                }, new Response.ErrorListener() {
            // Any error other than an authentication failure or a timeout is reported as a wrong
            // URL, including server errors and connection failures.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Log.e("HTTPSERROR", error.getMessage());

                } else {
                    Log.e("HTTPSERROR:", error.toString());
                }

                // Show error to user
                if (error instanceof AuthFailureError) {
                    Toast.makeText(RegisterActivity.this, "Register failed: wrong password", Toast.LENGTH_SHORT).show();

                } else if (error instanceof TimeoutError) {
                    Toast.makeText(RegisterActivity.this, "Register failed: connection timed out", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterActivity.this, "Register failed: wrong URL", Toast.LENGTH_SHORT).show();
                }

                setOverlayState(false, "");
            }
        });

        // The overlay is shown before queueing so the user sees progress while Volley runs the
        // request off the main thread.
        setOverlayState(true, "Registering, this can take a while");
        queue.add(registerRequest);
    }
}
