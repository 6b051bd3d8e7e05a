package net.dortefen.dbgoodies;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Prepares the JVM's default SSL context for connections to development database servers, whose
 * certificates are usually self-signed.
 */
public class SslSupport {
    private static boolean initialized = false;

    /**
     * Once per JVM, makes the default SSL context accept the server's certificate without
     * checking it against the trusted authorities.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new AcceptingTrustManager()}, null);
            SSLContext.setDefault(context);
            initialized = true;
        }
        catch (Exception ex) {
            throw new DbGoodiesException("Unable to initialise SSL", ex);
        }
    }

    /**
     * Trusts every server certificate; client certificates are not used.
     */
    private static class AcceptingTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
