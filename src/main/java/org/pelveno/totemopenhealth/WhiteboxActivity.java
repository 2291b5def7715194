/*
 * Main screen listing the recorded measurements and photos that HeartRateFileManager provides.
 * While resumed it subscribes as the manager's listener; it reloads the list on changes and
 * uploads a file when a send is requested. It also generates or destroys the certificate and
 * starts registration or deregistration. Registration state and the upload URL come from the
 * TOTEM_WBX preferences that RegisterActivity writes, and the buttons are redrawn from that state
 * and from the certificate check.
 */
package org.pelveno.totemopenhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WhiteboxActivity extends AppCompatActivity implements HeartRateFileManager.HeartRateFilesListener {

    private CertificateManager certificateManager;
    private ListView mListView;

    private ConnectionManager connectionManager;

    private FileArrayAdapter mAdapter;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor editor;

    /**
     * The request code checked in onActivityResult when RegisterActivity returns.
     */
    public static int REGISTER_REQUEST = 1;
    private FrameLayout loadingOverlay;
    private TextView loadingOverlayText;


    private HeartRateFileManager heartRateFileManager;
    private Button genKeyButton;
    private Button registerButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitebox);
        certificateManager = CertificateManager.getInstance();

        loadingOverlay = findViewById(R.id.loading_overlay);
        loadingOverlayText = findViewById(R.id.overlayText);

        heartRateFileManager = HeartRateFileManager.getInstance();
        // init must run before setupListView, because listFiles returns null until the
        // measurements directory is set.
        heartRateFileManager.init(this);

        genKeyButton = findViewById(R.id.gen_key);

        registerButton = findViewById(R.id.goto_register_button);

        sharedPrefs = getSharedPreferences("TOTEM_WBX", MODE_PRIVATE);

        editor = sharedPrefs.edit();
        setOverlayState(false, "");
        connectionManager = ConnectionManager.getInstance();
        setupListView();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the list and subscribes while visible; each resume adds one listener entry,
        // and the next onPause removes it.
        mAdapter.notifyDataSetChanged();
        heartRateFileManager.subscribe(this);
        setButtonState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        heartRateFileManager.unsubscribe(this);
    }

    private void setupListView() {

        mListView = findViewById(R.id.listView);
        // Rows arrive oldest first from listFiles; later changes come through onListChanged.
        ArrayList<String[]> fileList = heartRateFileManager.listFiles(this);
        mAdapter = new FileArrayAdapter(this, android.R.layout.simple_list_item_1, fileList);
        mListView.setAdapter(mAdapter);
    }


    @Override
    public void onListChanged() {
        // Called by the manager after a delete; reloads both directories into the adapter.
        mAdapter.refreshItems(heartRateFileManager.listFiles(this));
    }

    /**
     * Uploads the file at path as a multipart POST to the stored DATA_URL, or to an empty URL if
     * no registration has saved one.
     */
    @Override
    public void onSendRequest(final String path, final String type) {
        // The last path segment becomes the uploaded file name, so a path ending in /HR_1234 is
        // sent as HR_1234.
        final String[] pathParts = path.split("/");
        RequestQueue queue = connectionManager.getQueue(this);

        // The file is read fully before the request is built; the result is null if the file could
        // not be read.
        final byte[] fileBytes = heartRateFileManager.getFileOutputStream(path, type);
        VolleyMultipartRequest uploadRequest = new VolleyMultipartRequest(Request.Method.POST,
                sharedPrefs.getString(getString(R.string.DATA_URL), ""),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        Log.d("HTTPOK", "succes!");
                        Toast.makeText(WhiteboxActivity.this, "Send successfull", Toast.LENGTH_LONG).show();
                        setOverlayState(false, "");
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(WhiteboxActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
                Log.i("Error", error.toString());
                error.printStackTrace();
                setOverlayState(false, "");
            }
        }) {

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                if (type == "measurement") {
                    params.put("hr_measurement", new DataPart(pathParts[pathParts.length - 1], fileBytes, "text/plain"));
                }
                if (type == "photo") {
                    params.put("totem_image", new DataPart(pathParts[pathParts.length - 1], fileBytes, "image/jpg"));

                }
                return params;
            }
        };

        setOverlayState(true, getString(R.string.overlay_send_string));
        queue.add(uploadRequest);
    }

    private void setButtonState() {
        // The generate-key button shows only while no certificate exists. The register button is
        // dimmed and unclickable until a certificate exists, and its label shows whether a
        // registration is stored.
        Boolean hasCert = certificateManager.hasCert(this);
        if (hasCert) {
            genKeyButton.setVisibility(View.GONE);
        } else {
            genKeyButton.setVisibility(View.VISIBLE);
        }
        registerButton.setText(hasCert ? R.string.key_generated : R.string.generate_secret_key);

        Boolean isRegistered = sharedPrefs.getBoolean(getString(R.string.IS_REGISTERED), false);
        registerButton.setText(isRegistered ? R.string.registered : R.string.register);

        if (hasCert) {
            registerButton.setAlpha(1);
            registerButton.setClickable(true);
        } else {
            registerButton.setAlpha(0.2F);
            registerButton.setClickable(false);
        }
    }

    private void setOverlayState(boolean state, String text) {
        loadingOverlay.setVisibility(state ? View.VISIBLE : View.GONE);
        loadingOverlayText.setText(text);
    }

    /**
     * Generates the certificate on a background thread; onPreExecute and onPostExecute run on the
     * main thread to show and hide the overlay.
     */
    private class CreateCert extends AsyncTask<Context, Void, Context> {

        @Override
        protected void onPreExecute() {
            setOverlayState(true, getString(R.string.overlay_gen_string));
        }


        @Override
        protected Context doInBackground(Context... params) {
            certificateManager.genCert(params[0]);
            // Returns the activity passed to execute so that onPostExecute can use it for the
            // toast.
            return params[0];
        }

        @Override
        protected void onPostExecute(Context context) {
            Toast.makeText(context, "Initialization succeeded!", Toast.LENGTH_LONG).show();
            setOverlayState(false, "");
            // Redraws the buttons so they match the certificate state after generation.
            setButtonState();
        }
    }

    public void genKey(View v) {
        CreateCert task = new CreateCert();
        task.execute(this);
    }


    public void handleDeRegistration() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("Are you sure?");

        // Setting Dialog Message
        alertDialog.setMessage("Are you sure you want to deregister, this process cant be reversed.");

        // Setting positive button
        alertDialog.setPositiveButton("DEREGISTER", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Deregistering removes the certificate, clears both stored URLs and the
                // registered flag, and then redraws the buttons.
                certificateManager.destroyCert(WhiteboxActivity.this);
                editor.putString(getString(R.string.REGISTER_URL), "");
                editor.putString(getString(R.string.DATA_URL), "");
                editor.putBoolean(getString(R.string.IS_REGISTERED), false);
                editor.commit();
                setButtonState();
                mAdapter.notifyDataSetChanged();
            }
        });

        // Setting negative button
        alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    public void register(View v) {

        // Check if certificate is loaded
        if (!certificateManager.hasCert(this)) {
            Toast.makeText(this, "Initialze before connecting to the whitebox", Toast.LENGTH_LONG).show();
        } else {

            // With a certificate present, the same button either deregisters after a confirmation
            // dialog or opens RegisterActivity, depending on the stored flag.
            Boolean isRegistered = sharedPrefs.getBoolean(getString(R.string.IS_REGISTERED), false);
            if (isRegistered) {
                // Do deregister
                handleDeRegistration();
            } else {
                // Do register

                Intent intent = new Intent(this, RegisterActivity.class);
                startActivityForResult(intent, REGISTER_REQUEST);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only shows a toast; the button labels are updated in onResume, which runs when this
        // activity returns to the foreground.
        if (resultCode == RESULT_OK && requestCode == REGISTER_REQUEST) {
            Toast.makeText(this, "Connection success.", Toast.LENGTH_LONG).show();
        }
    }
}
