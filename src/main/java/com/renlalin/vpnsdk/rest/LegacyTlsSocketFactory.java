/*
 * Builds OkHttp client builders and, on Android below API 21, adds an SSL socket factory that
 * wraps the platform's TLSv1.2 context. Every socket from that factory has TLSv1.2 appended to its
 * enabled protocols before it is returned. On API 21 and later the builder comes back untouched,
 * and any failure during setup only prints the stack trace and leaves the builder on OkHttp's
 * defaults.
 */
package com.renlalin.vpnsdk.rest;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Android before 5.0 supports TLS 1.2 but leaves it disabled; this factory enables it on every
 * socket it makes. Elsewhere the client builder is left as it is.
 */
public final class LegacyTlsSocketFactory extends SSLSocketFactory {
    /**
     * The platform factory that makes every socket; this class only adjusts protocols on what it
     * returns.
     */
    private final SSLSocketFactory delegate;

    LegacyTlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static OkHttpClient.Builder newClientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // API 21 is Android 5.0; devices at or above it get a plain builder.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore loads the system's default trusted CAs.
                tmf.init((KeyStore) null);
                // Assumes the first trust manager is the X.509 one, which holds for the default
                // algorithm; the same instance goes to OkHttp below, which needs it beside the
                // factory.
                X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, new TrustManager[]{trustManager}, null);
                builder.sslSocketFactory(new LegacyTlsSocketFactory(context.getSocketFactory()), trustManager);
            } catch (Exception e) {
                // Any failure leaves the builder without the custom factory, so calls still
                // proceed on OkHttp's default TLS setup.
                e.printStackTrace();
            }
        }
        return builder;
    }

    /**
     * Sockets that aren't SSLSocket come back unchanged; for SSL sockets TLSv1.2 is added only
     * when missing, so no protocol is listed twice.
     */
    private Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            if (!Arrays.asList(sslSocket.getEnabledProtocols()).contains("TLSv1.2")) {
                // Copies into an array one slot longer and fills the last slot, so ["TLSv1",
                // "TLSv1.1"] becomes ["TLSv1", "TLSv1.1", "TLSv1.2"] with the existing order kept.
                String[] protocols = Arrays.copyOf(sslSocket.getEnabledProtocols(), sslSocket.getEnabledProtocols().length + 1);
                protocols[protocols.length - 1] = "TLSv1.2";
                sslSocket.setEnabledProtocols(protocols);
            }
        }
        return socket;
    }

    /**
     * Cipher suite lists pass straight through to the delegate; only protocols are changed.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
