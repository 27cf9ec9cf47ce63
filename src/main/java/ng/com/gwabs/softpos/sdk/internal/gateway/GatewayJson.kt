/*
 * Builds the authorization request JSON and checks gateway responses against fixed allowlists and
 * length limits. Code fields in responses pass through optCode, which accepts a string or number
 * of bounded length drawn from a small character set and throws JSONException otherwise. Receipt
 * details are filtered softly instead, each bad value being dropped on its own. The diagnostics
 * echo is rejected whole if any field is invalid. Helpers for error reasons, base64 fields and
 * bracket nesting depth serve callers that read raw bodies.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import ng.com.gwabs.softpos.sdk.CardTransactionDetails
import ng.com.gwabs.softpos.sdk.DiagnosticsEcho
import org.json.JSONException
import org.json.JSONObject

/**
 * Strict JSON encoding and decoding for the gateway wire.
 */
internal object GatewayJson {
    /**
     * Parsed authorization outcome. Only status is required; every other field is null when the
     * response leaves it out.
     */
    internal class Outcome(
        val requestId: String?,
        val status: String,
        val responseCode: String?,
        val authCode: String?,
        val rrn: String?,
        val stan: String?,
        val reason: String?,
        val details: CardTransactionDetails?,
    )

    /**
     * Length cap applied by code() to required fields such as status and switchMode.
     */
    private const val MAX_FIELD = 64

    /** Authorization request body: backend field names plus the signature. */
    fun requestBody(
        w: WireRequest,
        signatureBase64: String,
    ): String {
        // Card data goes in a nested object, so its "ksn" key cannot collide with the pin object's
        // own "ksn".
        val card =
            JSONObject()
                .put("maskedPan", w.maskedPan)
                .put("encryptedData", w.encryptedData)
                .put("ksn", w.cardKsn)
                .put("aid", w.aid)
        // JSONObject.put with a null value removes the key, so a null among these fields is left
        // out rather than written as null.
        val body =
            JSONObject()
                .put("requestId", w.requestId)
                .put("tenantId", w.tenantId)
                .put("merchantId", w.merchantId)
                .put("terminalId", w.terminalId)
                .put("type", w.type)
                .put("amountMinor", w.amountMinor)
                .put("currency", w.currency)
                .put("localDateTime", w.localDateTime)
                .put("posEntryMode", w.posEntryMode)
                .put("cvm", w.cvm)
                .put("card", card)
        // The pin object is sent only when a PIN block exists, and its format and KSN are sent
        // with it.
        if (w.pinBlock != null) {
            body.put(
                "pin",
                JSONObject()
                    .put("format", w.pinFormat)
                    .put("block", w.pinBlock)
                    .put("ksn", w.pinKsn),
            )
        }
        // The signature is passed in rather than computed here, so it must be produced before the
        // body is built.
        body.put("emvData", w.emvData)
            .put("attestationTicket", w.attestationTicket)
            .put("signature", signatureBase64)
        // Optional fields are omitted, never written as null, when absent.
        w.cardFingerprint?.let { body.put("cardFingerprint", it) }
        w.subMerchantId?.let { body.put("subMerchantId", it) }
        w.branchId?.let { body.put("branchId", it) }
        w.orderDescription?.let { body.put("orderDescription", it) }
        // Flat string-to-string merchant tags.
        w.metadata?.let { body.put("metadata", JSONObject(it)) }
        w.splitRuleId?.let { body.put("splitRuleId", it) }
        // Location is sent as a nested object carrying its mock flag and age exactly as given.
        w.location?.let {
            body.put(
                "location",
                JSONObject()
                    .put("latitude", it.latitude)
                    .put("longitude", it.longitude)
                    .put("accuracyMeters", it.accuracyMeters)
                    .put("mock", it.mock)
                    .put("ageSeconds", it.ageSeconds),
            )
        }
        return body.toString()
    }

    /** Parses an authorization outcome response. */
    fun parseOutcome(body: String): Outcome {
        // Throws JSONException if the body is not a JSON object. Any present code field that fails
        // optCode also throws, so one bad field rejects the whole outcome.
        val o = JSONObject(body)
        // Example: {"status":"APPROVED","stan":123456} yields stan "123456", while a seven-digit
        // stan or a nine-character responseCode throws.
        return Outcome(
            requestId = optCode(o, "requestId", 64),
            status = code(o, "status"),
            responseCode = optCode(o, "responseCode", 8),
            authCode = optCode(o, "authCode", 12),
            rrn = optCode(o, "rrn", 12),
            stan = optCode(o, "stan", 6),
            reason = optCode(o, "reason", 40),
            // Null when no detail survived validation.
            details = receiptDetails(o),
        )
    }

    /**
     * The receipt details. Each value that is missing, not a string (or
     * integer, for the timestamp) or outside its allowed form is dropped on
     * its own; returns null when none survive.
     */
    private fun receiptDetails(o: JSONObject): CardTransactionDetails? {
        // Each value is read with opt and a safe cast, so a wrong type becomes null instead of
        // throwing as optCode would.
        val scheme = (o.opt("scheme") as? String)?.takeIf { it in SCHEMES }
        // Example: "A0000000031010" is seven hex bytes and passes, while an odd number of hex
        // digits fails.
        val aid = (o.opt("aid") as? String)?.takeIf { it.matches(AID) }
        val cvm = (o.opt("cvmUsed") as? String)?.takeIf { it in CVMS }
        // Printable ASCII, 1 to 32 characters, fewer than 12 digits.
        val label =
            (o.opt("applicationLabel") as? String)
                ?.takeIf {
                    // Example: "VISA DEBIT" passes, a label containing a 16-digit run fails the
                    // digit count, and a tab fails the printable range.
                    it.length in 1..32 &&
                        it.all { c -> c in ' '..'~' } &&
                        it.count { c -> c in '0'..'9' } < 12
                }
        // Exactly three digits, such as "566"; letters or any other length drop the value.
        val country = (o.opt("issuerCountryCode") as? String)?.takeIf { it.matches(Regex("[0-9]{3}")) }
        // Accepts 1 through 253402300799 inclusive; zero, negatives and a fractional token are
        // dropped.
        val timestamp = integer(o, "timestampEpochSeconds")?.takeIf { it in 1L..<253402300800L }
        // Switch legs are lowercase, unlike the uppercase scheme and CVM codes, and must match
        // exactly.
        val leg = (o.opt("switchLeg") as? String)?.takeIf { it in SWITCH_LEGS }
        val details =
            CardTransactionDetails(
                scheme = scheme,
                aid = aid,
                cvmUsed = cvm,
                applicationLabel = label,
                issuerCountryCode = country,
                timestampEpochSeconds = timestamp,
                switchLeg = leg,
            )
        // When every value was dropped, the result equals a default-constructed instance and null
        // is returned instead.
        return details.takeIf { it != CardTransactionDetails() }
    }

    /** Strict parse of the diagnostics echo response: codes allowlisted,
     * mode one of the closed vocabulary. */
    fun parseEcho(o: JSONObject): DiagnosticsEcho {
        // code() throws on a missing or malformed status or mode before any value check runs.
        val status = code(o, "status")
        val mode = code(o, "switchMode")
        val connector = code(o, "activeSwitchConnector")
        // Example: connector "UP_PROXY" passes, while "up_proxy" or a leading digit fails, as does
        // any status other than OK.
        if (status != "OK" || mode !in setOf("SANDBOX", "LIVE") || !connector.matches(Regex("[A-Z][A-Z0-9_]{0,63}"))) {
            throw JSONException("Invalid diagnostics response")
        }
        return DiagnosticsEcho(
            status = status,
            serverTimeEpochSeconds = integer(o, "serverTimeEpochSeconds")?.takeIf { it in 1L..<253402300800L }
                ?: throw JSONException("Invalid server time"),
            activeSwitchConnector = connector,
            switchMode = mode,
            // Only a real JSON boolean is accepted.
            switchEchoOk = o.opt("switchEchoOk") as? Boolean ?: throw JSONException("Invalid echo result"),
            switchLatencyMs = integer(o, "switchLatencyMs")?.takeIf { it >= 0L } ?: throw JSONException("Invalid echo latency"),
            // Optional: absent means an empty set.
            capabilities =
                if (!o.has("capabilities")) {
                    emptySet()
                } else {
                    // getJSONArray throws if capabilities is present but not an array. More than
                    // 32 entries, or any entry that is not an uppercase code of up to 40
                    // characters, rejects the response. Duplicates collapse into the set.
                    o.getJSONArray("capabilities").let { array ->
                        if (array.length() > 32) throw JSONException("Too many capabilities")
                        (0..<array.length()).mapTo(mutableSetOf()) {
                            (array.opt(it) as? String)?.takeIf { value -> value.matches(Regex("[A-Z][A-Z0-9_]{0,39}")) }
                                ?: throw JSONException("Invalid capability")
                        }
                    }
                },
        )
    }

    /** An integral number field as a Long, or null when it is absent, not a
     * number, or its text is not a whole Long (a fractional token such as
     * `1.9` is rejected, not truncated). */
    private fun integer(
        o: JSONObject,
        field: String,
    ): Long? = (o.opt(field) as? Number)?.toString()?.toLongOrNull()

    /** True iff no `[`/`{` nesting depth exceeds [max]. */
    fun nestingWithin(
        text: String,
        max: Int,
    ): Boolean {
        var depth = 0
        var inString = false
        var escaped = false
        for (c in text) {
            // Example: for "{"a":[1]}" with max 1, the '[' raises depth to 2, so the function
            // returns false.
            when {
                escaped -> escaped = false
                inString -> if (c == '\\') escaped = true else if (c == '"') inString = false
                c == '"' -> inString = true
                c == '{' || c == '[' -> if (++depth > max) return false
                c == '}' || c == ']' -> if (depth > 0) depth--
            }
        }
        return true
    }

    /** The reason code from an error body, or null when unparseable. */
    fun errorReason(body: String): String? =
        try {
            // Both a parse failure and a reason failing optCode's checks raise JSONException, so
            // either becomes null, as does a missing reason.
            optCode(JSONObject(body), "reason", 40)
        } catch (_: JSONException) {
            null
        }

    /** A bounded, allowlisted code; missing is a contract violation. */
    fun codeField(
        o: JSONObject,
        name: String,
        max: Int,
    ): String = optCode(o, name, max) ?: throw JSONException("missing $name")

    /** A bounded field restricted to the base64 alphabet. */
    fun base64Field(
        o: JSONObject,
        name: String,
        max: Int,
    ): String {
        // getString throws JSONException when the field is absent. Empty values, values over max
        // and any character outside A-Z, a-z, 0-9, +, / and = are rejected.
        val value = o.getString(name)
        if (
            value.isEmpty() ||
            value.length > max ||
            !value.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '+' || it == '/' || it == '=' }
        ) {
            throw JSONException("$name is not base64")
        }
        return value
    }

    /**
     * Required form of optCode with the default 64-character cap; absent or JSON null throws.
     */
    private fun code(
        o: JSONObject,
        name: String,
    ): String = optCode(o, name, MAX_FIELD) ?: throw JSONException("missing $name")

    private fun optCode(
        o: JSONObject,
        name: String,
        max: Int,
    ): String? {
        // An absent key and an explicit JSON null both give null, so callers cannot tell them
        // apart.
        if (!o.has(name) || o.isNull(name)) return null
        // A number is accepted as its text form; any other type is rejected.
        val value =
            when (val v = o.get(name)) {
                is String -> v
                is Number -> v.toString()
                else -> throw JSONException("$name has the wrong type")
            }
        // An empty string is rejected here rather than treated as missing.
        if (value.isEmpty() || value.length > max) {
            throw JSONException("$name out of range")
        }
        // Example: "00" and "12.5" pass, since '.' is allowed, while "AB 1" fails on the space.
        for (c in value) {
            val ok =
                c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
                    c == '-' || c == '_' || c == '*' || c == '.' || c == ':' || c == '+'
            if (!ok) {
                throw JSONException("$name has an invalid character")
            }
        }
        return value
    }

    /**
     * Matching is exact and case-sensitive; any other scheme drops the value.
     */
    private val SCHEMES = setOf("VISA", "MASTERCARD", "VERVE", "AFRIGO", "UNKNOWN")

    /** 5 to 16 hex bytes. */
    private val AID = Regex("(?:[A-Fa-f0-9]{2}){5,16}")

    /**
     * Matched exactly against the cvmUsed field.
     */
    private val CVMS = setOf("NO_CVM", "ONLINE_PIN", "CONSUMER_DEVICE_CVM")
    private val SWITCH_LEGS = setOf("sandbox", "up", "isw", "upproxy", "nibss")
}
