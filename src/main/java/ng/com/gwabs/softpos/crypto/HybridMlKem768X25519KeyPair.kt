/*
 * Holds a generated hybrid key pair as the packed public and private bundles produced by
 * HybridMlKem768X25519Ops.generateKeyPair.
 */
package ng.com.gwabs.softpos.crypto

data class HybridMlKem768X25519KeyPair(
    val publicKeyBytes: ByteArray,
    val privateKeyBytes: ByteArray,
) {
    override fun hashCode(): Int {
        var result = publicKeyBytes.contentHashCode()
        result = 31 * result + privateKeyBytes.contentHashCode()
        return result
    }
}
