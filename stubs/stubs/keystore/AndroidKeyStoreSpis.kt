/*
 * Stand-in for the service implementations of the Android platform's "AndroidKeyStore" JCA
 * provider, for runs and tests here (see AndroidKeyStoreProvider): the key store view over the
 * in-memory keys, the EC key pair and AES key generators driven by KeyGenParameterSpec, and the
 * KeyInfo key factory. Software keys only; members the app does not call throw
 * UnsupportedOperationException.
 */
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

/**
 * The key store service reads and deletes entries in StoredKeys, which every instance shares. Each
 * generator must be initialised with a KeyGenParameterSpec first; generating then writes a
 * StoredKey under the spec's alias and replaces any earlier key there. The key factory finds a
 * stored key by equality to build its KeyInfo.
 */
private fun notUsed(): Nothing =
    throw UnsupportedOperationException("not used by the app; not served by this stand-in")

/** KeyStore "AndroidKeyStore": a view over [StoredKeys]; load takes no stream, like the platform. */
internal class KeyStoreSpiImpl : KeyStoreSpi() {

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        require(stream == null && password == null) { "AndroidKeyStore takes no stream or password" }
    }

    // Returns the software key object itself, so getEncoded on a private or AES key gives its raw
    // bytes; platform AndroidKeyStore keys give null there and keep their material out of the
    // process.
    override fun engineGetKey(alias: String, password: CharArray?): Key? = StoredKeys.byAlias[alias]?.key

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
        val stored = StoredKeys.byAlias[alias] ?: return null
        val privateKey = stored.privateKey
        return if (privateKey != null) {
            KeyStore.PrivateKeyEntry(privateKey, stored.chain!!.clone())
        } else {
            KeyStore.SecretKeyEntry(stored.key as SecretKey)
        }
    }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        StoredKeys.byAlias[alias]?.chain?.clone()

    override fun engineGetCertificate(alias: String): Certificate? = StoredKeys.byAlias[alias]?.chain?.firstOrNull()

    override fun engineGetCreationDate(alias: String): Date? = StoredKeys.byAlias[alias]?.created?.let { Date(it.time) }

    override fun engineDeleteEntry(alias: String) {
        StoredKeys.byAlias.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(StoredKeys.byAlias.keys.toList())

    override fun engineContainsAlias(alias: String): Boolean = StoredKeys.byAlias.containsKey(alias)

    override fun engineSize(): Int = StoredKeys.byAlias.size

    override fun engineIsKeyEntry(alias: String): Boolean = StoredKeys.byAlias.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    // Throws, unlike the platform AndroidKeyStore, which imports keys given to setKeyEntry.
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = notUsed()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = notUsed()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = notUsed()

    override fun engineGetCertificateAlias(cert: Certificate): String = notUsed()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = notUsed()
}

/** The spec the generators were initialised with; anything else is refused. */
private fun keyGenSpec(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
    params as? KeyGenParameterSpec
        ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec, got $params")

/** No StrongBox here: the platform refuses such a spec when the key is generated. */
private fun refuseStrongBox(spec: KeyGenParameterSpec) {
    if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("No StrongBox on this device")
}

/** KeyPairGenerator "EC": a JDK key pair under spec.keystoreAlias, with a self-signed certificate. */
internal class EcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var curve = "secp256r1"
    private var keySize = 256
    private var random: SecureRandom? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = notUsed()

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = keyGenSpec(params)
        val named = (spec.algorithmParameterSpec as? ECGenParameterSpec)?.name?.lowercase()
        val size = when {
            named != null -> CURVE_SIZES[named]
                ?: throw InvalidAlgorithmParameterException("Unsupported EC curve: $named")
            spec.keySize == -1 -> 256
            else -> spec.keySize
        }
        if (spec.keySize != -1 && spec.keySize != size) {
            throw InvalidAlgorithmParameterException("Key size ${spec.keySize} does not match curve $named")
        }
        curve = CURVE_BY_SIZE[size] ?: throw InvalidAlgorithmParameterException("Unsupported EC key size: $size")
        keySize = size
        this.random = random
        this.spec = spec
    }

    override fun generateKeyPair(): KeyPair {
        val spec = spec ?: throw IllegalStateException("Not initialized with a KeyGenParameterSpec")
        refuseStrongBox(spec)
        val provider = Security.getProviders("KeyPairGenerator.EC").first { it.name != AndroidKeyStoreProvider.NAME }
        val pair = KeyPairGenerator.getInstance("EC", provider).run {
            if (random != null) initialize(ECGenParameterSpec(curve), random) else initialize(ECGenParameterSpec(curve))
            generateKeyPair()
        }
        // The chain holds only this one self-signed certificate, even when the spec carries an
        // attestation challenge. On the platform, a challenge yields a chain running from the
        // key's certificate up to an attestation root.
        val certificate = selfSignedCertificate(pair.public, pair.private, spec)
        StoredKeys.byAlias[spec.keystoreAlias] = StoredKey(pair.private, arrayOf(certificate), keySize, spec)
        return pair
    }

    private companion object {
        val CURVE_SIZES = mapOf(
            "p-256" to 256, "secp256r1" to 256, "prime256v1" to 256,
            "p-384" to 384, "secp384r1" to 384,
            "p-521" to 521, "secp521r1" to 521,
        )
        val CURVE_BY_SIZE = mapOf(256 to "secp256r1", 384 to "secp384r1", 521 to "secp521r1")
    }
}

private val KEY_ATTESTATION_OID = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")

/**
 * X.509 v3 certificate for [publicKey], signed by its own [privateKey] (SHA256withECDSA), with the
 * subject, serial number and validity the spec carries (the platform's defaults when unset).
 */
private fun selfSignedCertificate(publicKey: PublicKey, privateKey: PrivateKey, spec: KeyGenParameterSpec): Certificate {
    val name = X500Name.getInstance(spec.certificateSubject.encoded)
    val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
    val tbs = V3TBSCertificateGenerator().apply {
        setSerialNumber(ASN1Integer(spec.certificateSerialNumber ?: BigInteger.ONE))
        setSignature(algorithm)
        setIssuer(name)
        setSubject(name)
        setStartDate(Time(spec.certificateNotBefore))
        setEndDate(Time(spec.certificateNotAfter))
        setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.encoded))
        // A software-level key attestation record carrying the spec's challenge, as a device
        // without secure hardware attests its keys.
        spec.attestationChallenge?.let { challenge ->
            val keyDescription = DERSequence(
                arrayOf(
                    ASN1Integer(3), ASN1Enumerated(0), ASN1Integer(4), ASN1Enumerated(0),
                    DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
                ),
            )
            setExtensions(Extensions(Extension(KEY_ATTESTATION_OID, false, DEROctetString(keyDescription.encoded))))
        }
    }.generateTBSCertificate()
    val signature = Signature.getInstance("SHA256withECDSA").run {
        initSign(privateKey)
        update(tbs.encoded)
        sign()
    }
    val der = DERSequence(
        ASN1EncodableVector().apply {
            add(tbs)
            add(algorithm)
            add(DERBitString(signature))
        },
    ).encoded
    return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der))
}

/** KeyGenerator "AES": random key bytes of the spec's size (128 when unset) under the alias. */
internal class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var keySize = 128
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) = notUsed()

    override fun engineInit(keysize: Int, random: SecureRandom?) = notUsed()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = keyGenSpec(params)
        val size = if (spec.keySize == -1) 128 else spec.keySize
        if (size != 128 && size != 192 && size != 256) {
            throw InvalidAlgorithmParameterException("Unsupported AES key size: $size")
        }
        keySize = size
        this.random = random
        this.spec = spec
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("Not initialized with a KeyGenParameterSpec")
        refuseStrongBox(spec)
        val bytes = ByteArray(keySize / 8)
        (random ?: SecureRandom()).nextBytes(bytes)
        val key = SecretKeySpec(bytes, "AES")
        StoredKeys.byAlias[spec.keystoreAlias] = StoredKey(key, null, keySize, spec)
        return key
    }
}

/** KeyFactory "EC": the KeyInfo of a stored private key; these keys are software keys. */
internal class KeyInfoFactorySpi : KeyFactorySpi() {

    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
        if (!keySpec.isAssignableFrom(KeyInfo::class.java)) {
            throw InvalidKeySpecException("Only KeyInfo is served, not ${keySpec.name}")
        }
        val entry = StoredKeys.byAlias.entries.firstOrNull { it.value.key == key }
            ?: throw InvalidKeySpecException("Key is not in the AndroidKeyStore")
        val stored = entry.value
        val spec = stored.spec
        val info = KeyInfo(
            entry.key,
            false,
            KeyProperties.ORIGIN_GENERATED,
            stored.keySize,
            spec.keyValidityStart,
            spec.keyValidityForConsumptionEnd,
            spec.keyValidityForOriginationEnd,
            spec.purposes,
            spec.encryptionPaddings,
            spec.signaturePaddings,
            if (spec.isDigestsSpecified) spec.digests else emptyArray(),
            spec.blockModes,
            spec.isUserAuthenticationRequired,
            spec.userAuthenticationValidityDurationSeconds,
            spec.userAuthenticationType,
            false,
            spec.isUserAuthenticationValidWhileOnBody,
            spec.isUnlockedDeviceRequired,
            spec.isUserPresenceRequired,
            spec.isInvalidatedByBiometricEnrollment,
            spec.isUserConfirmationRequired,
            KeyProperties.SECURITY_LEVEL_SOFTWARE,
            spec.maxUsageCount,
        )
        return keySpec.cast(info)
    }

    override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = notUsed()

    override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = notUsed()

    override fun engineTranslateKey(key: Key): Key = notUsed()
}
