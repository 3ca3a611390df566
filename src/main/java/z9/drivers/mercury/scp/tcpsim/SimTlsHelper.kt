/*
 * Creates a throwaway TLS identity in memory: an EC key pair, a certificate for it signed with its
 * own private key through Bouncy Castle, a key store holding both, and a TLS context built from
 * that store's key managers.
 */
package z9.drivers.mercury.scp.tcpsim

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Builds the TLS contexts that simulated controllers present to the daemon.
 */
object SimTlsHelper {

    /**
     * A TLS context holding a fresh EC key pair and a self-signed certificate for it, valid from
     * now for one year. The controller takes the server side and asks the daemon for no
     * certificate.
     */
    fun createSelfSignedSslContext(): SSLContext {
        // A 256-bit EC key; the certificate is then signed with SHA256withECDSA using its private
        // half.
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=scp-tcpsim")
        val now = System.currentTimeMillis()
        // Issuer and subject share one name, which makes the certificate self-signed; the serial
        // is a random non-negative 64-bit number, and validity ends 365 days of milliseconds from
        // now.
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger(64, SecureRandom()), Date(now), Date(now + 365L * 24 * 3600 * 1000), name, keyPair.public,
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private))
        val certificate = JcaX509CertificateConverter().getCertificate(holder)

        // The same empty password stores the key entry and unlocks it in the key manager factory;
        // the two must match.
        val password = CharArray(0)
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // A key store must be loaded before use; loading with nulls makes it empty.
            load(null, null)
            setKeyEntry("sim", keyPair.private, password, arrayOf(certificate))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        // Null trust managers and random source take the platform defaults.
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}
