package ng.com.gwabs.softpos.crypto

/** Thrown when card-data crypto can't operate (missing PAN, too short a
 *  fingerprint key, exhausted DUKPT keys, or encryptPin called outside a
 *  transaction). */
class CryptoUnavailableException(message: String) : Exception(message)
