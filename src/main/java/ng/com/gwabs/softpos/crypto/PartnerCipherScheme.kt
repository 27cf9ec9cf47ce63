/*
 * Names the encryption scheme recorded in a sealed partner payload.
 */
package ng.com.gwabs.softpos.crypto

/** Cipher schemes for sealed partner payloads. */
enum class PartnerCipherScheme {
    AES_256_GCM_HYBRID_RSA,
    AES_256_GCM_HYBRID_MLKEM768_X25519,
    AES_256_GCM_PBKDF2,
    AES_256_GCM_DIRECT,
    AES_DUKPT
}
