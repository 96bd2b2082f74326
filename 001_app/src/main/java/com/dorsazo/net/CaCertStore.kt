package com.dorsazo.net

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The CA certificates the net core trusts when neither its cache nor the server app gives any:
 * the Let's Encrypt root ("lets-encrypt"), taken from the system's trust store.
 */
object CaCertStore {
    private const val LETS_ENCRYPT_ROOT = "CN=ISRG Root X1"

    @JvmStatic
    fun builtinCerts(): Map<String, X509Certificate> {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        val map = HashMap<String, X509Certificate>()
        for (tm in tmf.trustManagers) {
            if (tm !is X509TrustManager) {
                continue
            }
            for (cert in tm.acceptedIssuers) {
                if (cert.subjectX500Principal.name.startsWith(LETS_ENCRYPT_ROOT)) {
                    map["lets-encrypt"] = cert
                }
            }
        }
        return map
    }
}
