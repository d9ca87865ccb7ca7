/*
 * Builds a trust manager from the given CA certificates and hands out TLS contexts that use it.
 * pin() must run before getSslContext() or getTrustManager(), which otherwise see a null trust
 * manager.
 */
package com.elbetec.praxis_app.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS trust for RequestBuilder: only the CA certificates given to pin().
 */
public class CertificatePinningHelper {

    private X509TrustManager trustManager;

    /**
     * Trusts exactly the PEM certificates read from caPem, which is closed afterwards.
     */
    public void pin(InputStream caPem) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null gives an empty key store, and a key store must be loaded before
        // entries are set.
        keyStore.load(null, null);
        try (InputStream in = caPem) {
            int i = 0;
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                // The aliases ca0, ca1 and so on keep each certificate of the file as its own
                // entry.
                keyStore.setCertificateEntry("ca" + i++, cert);
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // Each pin() replaces the earlier trust manager, and only the first manager of the factory
        // is kept.
        trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
    }

    public SSLContext getSslContext() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; a new context is made on
        // each call.
        context.init(null, new TrustManager[]{trustManager}, null);
        return context;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
