/*
 * Builds TLS socket factories whose trust store holds just the certificate in raw/epiempath.
 * Server chains are therefore checked against that one certificate, not the system's authorities.
 * Each call reads the resource again and creates a new SSLContext.
 */
package app.bramenex.bramenex.cert;

import android.content.Context;

import app.bramenex.bramenex.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factories that trust the app's own server certificate (raw/epiempath).
 */
public class CustomSSLSocketFactory {

    public static SSLSocketFactory getSSLSocketFactory(Context context) throws GeneralSecurityException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = context.getResources().openRawResource(R.raw.epiempath);
        Certificate ca = cf.generateCertificate(caInput);
        caInput.close();

        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("BKS");
        } catch (KeyStoreException e) {
            // No BouncyCastle key store on this system: its default type holds the certificate as well
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        }
        // load(null, null) creates an empty store. Setting an entry on a store that was never
        // loaded throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    /**
     * The file servers use the same certificate.
     */
    public static SSLSocketFactory getSSLSocketFactorySitest(Context context) throws GeneralSecurityException, IOException {
        return getSSLSocketFactory(context);
    }
}
