/*
 * Builds a TLS socket factory that trusts only the bundled root certificate. The PEM resource is
 * parsed as X.509 and put into an empty in-memory key store. That store feeds a trust manager for
 * a new TLS context.
 */
package com.minevel.common.ssl

import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * TLS that trusts the root certificate the library ships (ISRG Root X1), which Android 7.1 and
 * older lack.
 */
internal object SslHelper {

    private const val CERTIFICATE = "isrg_root_x1.pem"

    fun getSslSocketFactory(): SSLSocketFactory {
        // The resource is looked up relative to this class's package; if it is absent, !! throws
        // NullPointerException.
        val certificate = SslHelper::class.java.getResourceAsStream(CERTIFICATE)!!.use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("isrg_root_x1", certificate)
        }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore)
        }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory
    }
}
