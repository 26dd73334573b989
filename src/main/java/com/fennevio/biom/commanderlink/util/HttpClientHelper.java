package com.fennevio.biom.commanderlink.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The HTTPS settings shared by every commander call. Once setup has saved the commander's CA
 * certificate (WEBS-CA.crt at the external storage root), only that CA is trusted; before that the
 * platform's trust applies.
 */
public class HttpClientHelper {

    private static SSLSocketFactory socketFactory;

    /**
     * Builds the settings once and keeps them until resetHttpClientHelper. Returns null while no
     * CA certificate is saved, meaning the platform's default.
     */
    public static synchronized SSLSocketFactory initHttpClientHelper() {
        if (socketFactory == null) {
            File caFile = new File(Environment.getExternalStorageDirectory(), "WEBS-CA.crt");
            if (caFile.exists()) {
                try (InputStream in = new FileInputStream(caFile)) {
                    Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("commander", ca);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, tmf.getTrustManagers(), null);
                    socketFactory = context.getSocketFactory();
                } catch (Exception e) {
                    LogUtil.ex("CommanderLink", "initHttpClientHelper", e);
                }
            }
        }
        return socketFactory;
    }

    /**
     * Drops the settings, so the next call reads the saved certificate again.
     */
    public static synchronized void resetHttpClientHelper() {
        socketFactory = null;
    }
}
