/*
 * Stand-in host for runs and tests here: the one origin that the merchant app's setting
 * (gwabs.sandbox.origin) points at. One HTTPS server on 127.0.0.1 only (port from system property
 * stubs.port; 0 picks a free port) with an RSA certificate for 127.0.0.1 and localhost made at
 * start; the stand-ins' handlers are mounted on it by path prefix. trustInThisProcess() makes the
 * process trust that certificate the way a device trusts an installed CA: a trust store file named
 * by javax.net.ssl.trustStore (read by OkHttp and the platform default) and the default socket
 * factory of HttpsURLConnection.
 */
package stubs.standin

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.conscrypt.Conscrypt

class StandInHost(port: Int = Integer.getInteger("stubs.port", 0)) {

    private val password = CharArray(0)
    private val identity: KeyStore
    private val certificate: X509Certificate

    init {
        // Keys and certificate from the JDK's own providers, whatever provider comes first.
        val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }
            .generateKeyPair()
        certificate = selfSigned(pair)
        identity = KeyStore.getInstance("PKCS12", "SUN").apply {
            load(null, null)
            setKeyEntry("stand-in", pair.private, password, arrayOf(certificate))
        }
    }

    private val server: HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(identity, password) }
            httpsConfigurator = HttpsConfigurator(tlsContext().apply { init(keys.keyManagers, null, null) })
        }

    /** https://127.0.0.1:<port>, the value of gwabs.sandbox.origin. */
    val origin: String get() = "https://127.0.0.1:${server.address.port}"

    /** Serves every path under [prefix] (e.g. "/v1/") with [handler]. */
    fun mount(prefix: String, handler: HttpHandler): StandInHost = apply {
        server.createContext(prefix) { exchange ->
            // A request that asks to close its connection is told so in the answer too, so the client
            // keeps no connection the host has closed.
            if (exchange.requestHeaders.getFirst("Connection").equals("close", ignoreCase = true)) exchange.responseHeaders.set("Connection", "close")
            handler.handle(exchange)
        }
    }

    fun start(): StandInHost = apply { server.start() }

    fun stop() = server.stop(0)

    /** Trusts this host's certificate in this process, beside nothing else. */
    fun trustInThisProcess() {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in", certificate)
        }
        val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val trust = TrustManagerFactory.getInstance("PKIX", tlsProvider()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(tlsContext().apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    /**
     * Conscrypt (which Robolectric brings) serves TLS on both ends: inside Robolectric's sandbox
     * the JDK's TLS cannot build its EC key exchange.
     */
    private fun tlsContext(): SSLContext = SSLContext.getInstance("TLS", tlsProvider())

    private fun tlsProvider(): Provider = Security.getProvider("Conscrypt") ?: Conscrypt.newProvider()

    private fun selfSigned(pair: java.security.KeyPair): X509Certificate {
        val name = X500Name("CN=stand-in 127.0.0.1")
        val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val now = System.currentTimeMillis()
        val names = GeneralNames(
            arrayOf(GeneralName(GeneralName.iPAddress, "127.0.0.1"), GeneralName(GeneralName.dNSName, "localhost")),
        )
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger(64, SecureRandom())))
            setSignature(algorithm)
            setIssuer(name)
            setSubject(name)
            setStartDate(Time(Date(now - 60_000)))
            setEndDate(Time(Date(now + 24 * 3_600_000L)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
            setExtensions(Extensions(Extension(Extension.subjectAlternativeName, false, names.encoded)))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withRSA", "SunRsaSign").run {
            initSign(pair.private)
            update(tbs.encoded)
            sign()
        }
        val der = DERSequence(ASN1EncodableVector().apply { add(tbs); add(algorithm); add(DERBitString(signature)) }).encoded
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    }
}
