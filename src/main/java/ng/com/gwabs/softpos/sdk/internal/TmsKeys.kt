/*
 * Supplies the two checks applied to a TMS verification key. spkiPin fingerprints the key's DER
 * bytes. parsePublicKey accepts a key only when every curve parameter matches the P-256 constants
 * held here.
 */
package ng.com.gwabs.softpos.sdk.internal

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** TMS configuration-verification keys. */
object TmsKeys {
    // NIST P-256 domain parameters.
    private val P256_PRIME = BigInteger(
        "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF",
        16,
    )
    private val P256_ORDER = BigInteger(
        "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
        16,
    )
    private val P256_A = BigInteger(
        "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC",
        16,
    )
    private val P256_B = BigInteger(
        "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B",
        16,
    )
    private val P256_GX = BigInteger(
        "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296",
        16,
    )
    private val P256_GY = BigInteger(
        "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5",
        16,
    )

    /** `sha256/<base64(SHA-256(der))>` SPKI pin over the key's X.509 DER bytes. */
    fun spkiPin(der: ByteArray): String =
        "sha256/" + Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(der),
        )

    /**
     * Parses [der] as an X.509 EC public key and requires the exact, complete P-256
     * domain parameters; anything else is rejected with [IllegalArgumentException].
     */
    fun parsePublicKey(der: ByteArray): PublicKey {
        // A malformed encoding surfaces as GeneralSecurityException, and a well-formed non-EC key
        // fails the cast. Both become IllegalArgumentException, so callers handle one exception
        // type.
        val key = try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        } catch (e: GeneralSecurityException) {
            throw IllegalArgumentException("TMS public key is not a valid EC key")
        } as? ECPublicKey ?: throw IllegalArgumentException("TMS public key is not an EC key")
        // Only prime-field curves are considered, since the prime comparison below needs
        // ECFieldFp.
        val field = key.params.curve.field as? ECFieldFp
            ?: throw IllegalArgumentException("TMS public key is not on a prime-field curve")
        val curve = key.params.curve
        val generator = key.params.generator
        // Each parameter is compared rather than a curve name. A key is accepted only if its
        // prime, order, coefficients and generator equal P-256's and its cofactor is 1, so any
        // single mismatch rejects it.
        if (
            field.p != P256_PRIME ||
            key.params.order != P256_ORDER ||
            key.params.cofactor != 1 ||
            curve.a != P256_A ||
            curve.b != P256_B ||
            generator.affineX != P256_GX ||
            generator.affineY != P256_GY
        ) {
            throw IllegalArgumentException("TMS public key is not on P-256")
        }
        // The returned key is the provider's parsed object, already checked as EC on P-256.
        return key
    }
}
