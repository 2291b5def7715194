/*
 * Builds the app's only Volley queue lazily on the first getQueue call, from the application
 * context, which outlives any activity passed in. The HurlStack hook runs for every connection the
 * queue opens. Each HTTPS connection gets a new TLS context built from
 * CertificateManager.getKeyManagers at that moment, so a key made or destroyed later applies to
 * the next request without rebuilding the queue. Plain HTTP connections pass through unchanged.
 */
package org.pelveno.totemopenhealth;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Process-wide singleton that holds the one Volley queue. Each HTTPS connection presents the key
 * and certificate that CertificateManager keeps at that moment.
 */
public class ConnectionManager {
    private static final ConnectionManager ourInstance = new ConnectionManager();

    private RequestQueue queue;

    public static ConnectionManager getInstance() {
        return ourInstance;
    }

    private ConnectionManager() {
    }

    /**
     * Synchronized so two threads calling at once cannot each build a queue.
     */
    public synchronized RequestQueue getQueue(Context context) {
        if (queue == null) {
            final Context appContext = context.getApplicationContext();
            queue = Volley.newRequestQueue(appContext, new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection connection = super.createConnection(url);
                    if (connection instanceof HttpsURLConnection) {
                        try {
                            SSLContext sslContext = SSLContext.getInstance("TLS");
                            // Null key managers, returned while no key is kept, mean the
                            // connection presents no client certificate; the null trust managers
                            // and random source make the platform use its defaults.
                            sslContext.init(CertificateManager.getInstance().getKeyManagers(appContext), null, null);
                            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                        } catch (Exception e) {
                            // Any failure to load the key store becomes an IOException, so the
                            // request fails like any other connection error.
                            throw new IOException("Client certificate not usable", e);
                        }
                    }
                    return connection;
                }
            });
        }
        return queue;
    }
}
