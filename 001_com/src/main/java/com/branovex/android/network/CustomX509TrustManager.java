/*
 * Builds TLS socket factories whose server-certificate check accepts a chain if either the
 * platform default trust store or a supplied KeyStore accepts it. Each store is turned into a list
 * of X509 trust managers once, at construction. The check methods walk those lists in order and
 * stop at the first manager that accepts. Client-certificate checks use only the default list. The
 * static helpers are the entry points, and the constructor is private.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Custom X509TrustManager which tries provided certificate stores as well as the default android
 * certificate store.
 */
public final class CustomX509TrustManager implements X509TrustManager{

    private static final String TAG = "CustomX509TrustManager";

    /**
     * Trust managers from the platform default store; empty if the factory could not be set up.
     */
    @NonNull
    private final ArrayList<X509TrustManager> defaultX509TrustManagers;
    /**
     * Trust managers built only from the supplied KeyStore; empty on failure.
     */
    @NonNull
    private final ArrayList<X509TrustManager> customX509TrustManagers;

    /**
     * Returns null if no TLS context could be created, so callers must handle a missing factory.
     */
    @Nullable
    public static SSLSocketFactory createSSLSocketFactory(@NonNull final KeyStore keyStore) {
        TrustManager trustManager = createTrustManager(keyStore);
        return createSSLSocketFactory(new TrustManager[] {trustManager});
    }

    @Nullable
    public static SSLSocketFactory createSSLSocketFactory(@NonNull final TrustManager[] trustManagers) {
        // The given trust managers are used instead of the platform ones for this context, and a
        // null SecureRandom selects the default randomness source.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException exception) {
            Log.e(TAG, "Error creating SSL socket factory: " + exception.getMessage());
            return null;
        }
    }

    @NonNull
    public static X509TrustManager createTrustManager(@NonNull final KeyStore keyStore) {
        return new CustomX509TrustManager(keyStore);
    }

    private CustomX509TrustManager(@NonNull final KeyStore customKeyStore){
        defaultX509TrustManagers = getX509TrustManagers(null);
        customX509TrustManagers = getX509TrustManagers(customKeyStore);
    }

    @NonNull
    private ArrayList<X509TrustManager> getX509TrustManagers(@Nullable final KeyStore keyStore){
        ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<>();
        try{
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            for(TrustManager trustManager : trustManagerFactory.getTrustManagers()){
                if(trustManager instanceof X509TrustManager){
                    x509TrustManagers.add((X509TrustManager) trustManager);
                }
            }
        }catch(NoSuchAlgorithmException | KeyStoreException exception){
            Log.w(TAG, "Error getting trust managers: " + exception.getMessage() );
        }
        return x509TrustManagers;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // Only the default managers are consulted here. The first failure is kept and thrown if
        // none accepts; with no managers at all, a bare CertificateException is thrown.
        CertificateException lastException = null;

        for (X509TrustManager trustManager : defaultX509TrustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException exception) {
                lastException = (lastException == null) ? exception : lastException;
            }
        }

        lastException = (lastException != null) ? lastException : new CertificateException();
        throw lastException;
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // Default managers are tried before custom ones, and the first that accepts ends the
        // check. Despite its name, lastException holds the first failure seen, so a rejected chain
        // reports the default store's reason.
        CertificateException lastException = null;
        for (final X509TrustManager trustManager : defaultX509TrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (final CertificateException exception) {
                lastException = (lastException == null) ? exception : lastException;
                continue;
            }
        }
        for (final X509TrustManager trustManager : customX509TrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (final CertificateException exception) {
                lastException = (lastException == null) ? exception : lastException;
                continue;
            }
        }
        // The exception is still null here only when both lists are empty, and the chain is
        // rejected anyway.
        lastException = (lastException != null) ? lastException : new CertificateException();
        throw lastException;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers(){
        final ArrayList<X509Certificate> x509Certificates = new ArrayList<>();
        for (final X509TrustManager trustManager : defaultX509TrustManagers) {
            x509Certificates.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        for (final X509TrustManager trustManager : customX509TrustManagers) {
            x509Certificates.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return x509Certificates.toArray(new X509Certificate[x509Certificates.size()]);
    }
}
