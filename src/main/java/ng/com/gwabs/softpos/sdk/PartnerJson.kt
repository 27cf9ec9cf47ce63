/*
 * Turns a TxnRequest and a FlatTxnResult into JSON strings for the integrator. The request path is
 * strict: any field or metadata entry that looks like a card number, a currency that is not three
 * digits, or a metadata key that names a sensitive item throws IllegalArgumentException. The
 * result path is lenient: each optional field is checked against its own pattern or length and is
 * silently left out when it fails, and only an unknown status throws. Both paths share
 * containsPrimaryAccount, a Luhn-based detector for card-number-like digit runs.
 */
package ng.com.gwabs.softpos.sdk

import java.util.Locale
import org.json.JSONObject

/** Builds the closed, sanitized integrator JSON envelopes. */
internal object PartnerJson {
  /**
   * Accepts three masked shapes: 4-6 digits, 2-12 stars and 4 digits (e.g. "123456******7890");
   * three letters or digits, six stars and 4 digits; or exactly "****".
   */
  private val primaryAccountMask = Regex(
    "(?:[0-9]{4,6}\\*{2,12}[0-9]{4}|[A-Z0-9]{3}\\*{6}[0-9]{4}|\\*{4})"
  )
  /**
   * Lets a single space or hyphen sit between digits, so "1234 5678-9012" is found as one run.
   */
  private val digitSequence = Regex("[0-9](?:[ -]?[0-9])+")
  private val compactId = Regex("[A-Za-z0-9_.:-]{1,64}")
  private val uuid = Regex(
    "[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}"
  )
  /**
   * Matched against the key after lowercasing and dropping non-alphanumerics, so "Card_Number"
   * becomes "cardnumber" and is rejected.
   */
  private val sensitiveKeys = setOf("pan", "cardnumber", "primaryaccountnumber", "pin", "pindigits", "pinblock", "track1", "track2", "track1data", "track2data", "cvv", "cvc", "expiry", "cardexpiry", "emvdata", "ksn", "cardksn", "pinksn", "encryptedcarddata", "cardfingerprint", "pilotclearcard", "authorization", "gatewaybaseurl", "certificatepins", "tmskeypins", "attestationticket", "token", "accesstoken", "refreshtoken", "idtoken", "bearertoken", "authtoken", "authorizationtoken", "sessiontoken")

  fun request(input: TxnRequest): String {
    // Reads metadata from a new map built by toMap rather than from the caller's map.
    val request = input.copy(metadata = input.metadata?.toMap())
    val json = JSONObject()
      .put("amountMinor", request.amountMinor)
      .put("reference", bounded(request.reference))
      .put("type", request.type.name)
    require(request.currency.matches(Regex("[0-9]{3}")))
    json.put("currency", request.currency)
      .put("requirePin", request.requirePin)
    request.subMerchantId?.let { json.put("subMerchantId", bounded(it)) }
    request.branchId?.let { json.put("branchId", bounded(it)) }
    request.orderDescription?.let { json.put("orderDescription", bounded(it)) }
    // Only the split rule id is sent, not the rest of the split instructions.
    request.splitInstructions?.let { json.put("splitRuleId", bounded(it.ruleId)) }
    request.metadata?.let { metadata ->
      val safeMetadata = JSONObject()
      metadata.forEach { (key, value) ->
        val normalized = key.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        // Also rejects keys ending in secret-like suffixes, e.g. "merchantApiKey" normalizes to
        // "merchantapikey", which ends in "apikey".
        require(
          normalized !in sensitiveKeys &&
            listOf("apikey", "privatekey", "initialkey", "secretkey", "secret", "password", "passphrase")
              .none { normalized.endsWith(it) }
        ) { "Sensitive order metadata" }
        safeMetadata.put(bounded(key), bounded(value))
      }
      json.put("metadata", safeMetadata)
    }
    return json.toString()
  }

  fun result(receipt: FlatTxnResult): String {
    val json = JSONObject()
      .put("status", receipt.status)
      .put("reference", bounded(receipt.reference))
    json.safeCode("requestId", receipt.requestId, 64)
    // ERROR returns early, so only status, reference, requestId and errorCode go out, and card
    // fields are never added.
    when (receipt.status) {
      "ERROR" -> {
        json.safeCode("errorCode", receipt.errorCode, 64)
        return json.toString()
      }
      "DECLINED" -> json.safeCode("responseCode", receipt.responseCode, 8)
      "APPROVED" -> {
        json.safeCode("authCode", receipt.authCode, 12)
        json.safeCode("rrn", receipt.rrn, 12)
        json.safeCode("stan", receipt.stan, 6)
      }
      else -> throw IllegalArgumentException("Invalid transaction status")
    }
    receipt.maskedPan?.takeIf { primaryAccountMask.matches(it) }?.let { json.put("maskedPan", it) }
    json.safeCode("scheme", receipt.scheme, 24)
    // Needs 10-32 hex characters of even length; an all-digit AID is also dropped if it passes the
    // Luhn card-number test.
    val aid = receipt.aid
      ?.takeIf { it.matches(Regex("(?:[A-Fa-f0-9]{2}){5,16}")) }
      ?.takeIf { value -> value.any(Char::isLetter) || !containsPrimaryAccount(value) }
    aid?.let { json.put("aid", it) }
    json.safeCode("cvmUsed", receipt.cvmUsed, 32)
    val label = receipt.applicationLabel
      ?.takeIf { it.length in 1..32 && it.all { character -> character.code in 0x20..0x7E } }
      ?.takeIf { value -> !containsPrimaryAccount(value) }
    label?.let { json.put("applicationLabel", it) }
    receipt.issuerCountryCode?.takeIf { it.matches(Regex("[0-9]{3}")) }
      ?.let { json.put("issuerCountryCode", it) }
    // Zero, negative and out-of-range values are omitted rather than rejected.
    receipt.timestampEpochSeconds?.takeIf { it in 1..253_402_300_799L }?.let {
      json.put("timestampEpochSeconds", it)
    }
    json.safeCode("switchLeg", receipt.switchLeg, 32)
    return json.toString()
  }

  /**
   * Quietly skips the field, e.g. a stan of "1234567" exceeds the limit of 6 and is left out.
   */
  private fun JSONObject.safeCode(name: String, value: String?, limit: Int) {
    if (value != null && value.length <= limit && value.matches(compactId) && !containsPrimaryAccount(value)) put(name, value)
  }

  private fun bounded(value: String): String {
    // Returns the value unchanged; it only checks it and does not shorten it.
    require(!containsPrimaryAccount(value)) { "Sensitive order data" }
    return value
  }

  /** True when [value] holds a 13-19 digit run that passes the Luhn check (UUIDs excepted). */
  private fun containsPrimaryAccount(value: String): Boolean {
    // A UUID is exempt, so its hyphen-separated hex groups are not treated as a digit run.
    if (uuid.matches(value)) return false
    return digitSequence.findAll(value).any { match ->
      // Each span of whole groups between separators is checked on its own.
      val groups = match.value.split(' ', '-')
      groups.indices.any { start ->
        (start until groups.size).any { end ->
          val digits = groups.subList(start, end + 1).joinToString("")
          // Doubles every second digit from the right and subtracts 9 from results above 9;
          // "4111111111111111" sums to 30, so it counts.
          digits.length in 13..19 && digits.reversed().mapIndexed { index, digit ->
            digit.digitToInt() * if (index % 2 == 1) 2 else 1
          }.mapIndexed { _, value -> if (value > 9) value - 9 else value }.sum() % 10 == 0
        }
      }
    }
  }
}
