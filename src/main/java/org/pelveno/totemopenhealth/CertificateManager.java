package org.pelveno.totemopenhealth;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Process-wide singleton that keeps the app's RSA key and self-signed certificate in a keystore
 * file in the app's private files. ConnectionManager presents them as the TLS client certificate.
 */
public class CertificateManager {
    private static final CertificateManager ourInstance = new CertificateManager();
    public static String TAG = CertificateManager.class.getSimpleName();

    private static final String KEYSTORE_FILE = "client.p12";
    private static final String ALIAS = "client";
    private static final char[] KEYSTORE_PASSWORD = "totem".toCharArray();

    public static CertificateManager getInstance() {
        return ourInstance;
    }

    private CertificateManager() {
    }

    private File keyStoreFile(Context context) {
        return new File(context.getFilesDir(), KEYSTORE_FILE);
    }

    public boolean hasCert(Context context) {
        return keyStoreFile(context).exists();
    }

    /**
     * Makes a 2048 bit RSA key pair and a certificate for it, signed by itself and valid for ten
     * years, and replaces the kept one. Slow: callers run it off the UI thread.
     */
    public void genCert(Context context) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();

            X500Name name = new X500Name("CN=" + context.getPackageName());
            Date from = new Date();
            Date until = new Date(from.getTime() + 10L * 365 * 24 * 60 * 60 * 1000);
            Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(from.getTime()), from, until, name, keyPair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), KEYSTORE_PASSWORD, new Certificate[]{certificate});
            try (OutputStream out = new FileOutputStream(keyStoreFile(context))) {
                keyStore.store(out, KEYSTORE_PASSWORD);
            }
        } catch (Exception e) {
            Log.e(TAG, "Certificate generation failed", e);
        }
    }

    public void destroyCert(Context context) {
        keyStoreFile(context).delete();
    }

    /**
     * The key managers that present the kept key and certificate, or null while there is none.
     */
    KeyManager[] getKeyManagers(Context context) throws Exception {
        if (!hasCert(context)) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile(context))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, KEYSTORE_PASSWORD);
        return factory.getKeyManagers();
    }
}
