package ng.com.gwabs.softpos.sdk

/** PIN key material to load into the reader. */
sealed class PinKeyInjection {
  /** TPK encrypted under a TMK, with an optional expected KCV. */
  class WrappedTpk(
    val tmkBytes: ByteArray,
    val encryptedTpkBytes: ByteArray,
    val expectedKcvHex: String? = null,
  ) : PinKeyInjection()

  /** Clear TPK, with an optional expected KCV. */
  class ClearTpk(val tpkBytes: ByteArray, val expectedKcvHex: String? = null) : PinKeyInjection()

  /** AES-DUKPT initial key and its key id. */
  class AesDukpt(
    val initialKey: ByteArray,
    val initialKeyId: ByteArray,
  ) : PinKeyInjection()
}
