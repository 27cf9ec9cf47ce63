/*
 * Turns scanned MRZ text into a GwabsMrzResult by splitting it into lines and picking a layout.
 * Exactly two lines of at least 44 characters select the passport layout, and exactly three of at
 * least 30 select the ID-card layout. Fields are then sliced at fixed offsets. Each check digit is
 * recomputed through verifyDigit and computeCheckDigit, and a mismatch adds a warning code rather
 * than rejecting the result.
 */
package ng.com.gwabs.merchant.liveness

/**
 * Parses TD3 and TD1 machine-readable zones and verifies their check digits.
 */
object GwabsMrzParser {
    private val weights = intArrayOf(7, 3, 1)

    /**
     * Weights 7, 3, 1 repeat across positions; digits count as themselves, letters A to Z as 10 to
     * 35, and anything else, including the '<' filler, as 0. For "520727" the sum is 35+6+0+49+6+7
     * = 103, giving 3.
     */
    fun computeCheckDigit(input: String): Int {
        var sum = 0
        input.forEachIndexed { i, ch ->
            val value = when (ch) {
                in '0'..'9' -> ch - '0'
                in 'A'..'Z' -> ch - 'A' + 10
                else -> 0
            }
            sum += value * weights[i % 3]
        }
        return sum % 10
    }

    private fun verifyDigit(field: String, digitChar: Char): Boolean {
        // A check character that is not a digit fails outright instead of being scored as a value.
        if (digitChar !in '0'..'9') return false
        return computeCheckDigit(field) == (digitChar - '0')
    }

    private fun parseNames(raw: String): Pair<String, String> {
        // The surname is everything before the first "<<"; with no separator the whole field is
        // the surname and the given names are empty. Remaining '<' fillers become spaces, and runs
        // of spaces collapse to one.
        val idx = raw.indexOf("<<")
        val surname = (if (idx >= 0) raw.substring(0, idx) else raw).replace('<', ' ').trim()
        val given = (if (idx >= 0) raw.substring(idx + 2) else "")
            .replace('<', ' ')
            .replace("\\s+".toRegex(), " ")
            .trim()
        return Pair(surname, given)
    }

    @Suppress("ReturnCount", "CyclomaticComplexMethod")
    fun parse(rawInput: String): GwabsMrzResult? {
        // Uppercases the text and removes all spaces and blank lines, so stray OCR spacing does
        // not affect the length checks; characters past the expected width are later dropped by
        // take.
        val lines = rawInput
            .replace("\r\n", "\n")
            .split('\n')
            .map { it.trim().uppercase().replace(" ", "") }
            .filter { it.isNotEmpty() }

        // TD3 — passport, two 44-char lines.
        if (lines.size == 2 && lines[0].length >= 44 && lines[1].length >= 44) {
            val l1 = lines[0].take(44)
            val l2 = lines[1].take(44)
            // The name field runs from position 5 to the end of the line, after the document code
            // and issuing state.
            val (surname, given) = parseNames(l1.substring(5, 44))

            val docField = l2.substring(0, 9)
            val docCheck = l2[9]
            val dob = l2.substring(13, 19)
            val dobCheck = l2[19]
            val expiry = l2.substring(21, 27)
            val expiryCheck = l2[27]
            val optionalField = l2.substring(28, 42)
            val optionalCheck = l2[42]
            val compositeCheck = l2[43]

            val warnings = mutableListOf<String>()
            if (!verifyDigit(docField, docCheck)) warnings += "DOCUMENT_NUMBER_CHECK_FAILED"
            if (!verifyDigit(dob, dobCheck)) warnings += "DOB_CHECK_FAILED"
            if (!verifyDigit(expiry, expiryCheck)) warnings += "EXPIRY_CHECK_FAILED"
            // The optional-data check digit is verified only when that field holds something other
            // than '<' fillers.
            if (optionalField.any { it != '<' } && !verifyDigit(optionalField, optionalCheck)) {
                warnings += "OPTIONAL_DATA_CHECK_FAILED"
            }
            // Composite covers the document number with its check digit, the birth date with its
            // check, and the expiry through the optional-data check, skipping nationality and sex.
            val composite = l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 43)
            if (!verifyDigit(composite, compositeCheck)) warnings += "COMPOSITE_CHECK_FAILED"

            return GwabsMrzResult(
                format = "TD3",
                documentCode = l1.substring(0, 2).replace("<", ""),
                issuingState = l1.substring(2, 5).replace("<", ""),
                documentNumber = docField.replace("<", ""),
                nationality = l2.substring(10, 13).replace("<", ""),
                dateOfBirth = dob,
                sex = l2[20].let { if (it == '<') "X" else it.toString() },
                expiryDate = expiry,
                surname = surname,
                givenNames = given,
                optionalData = optionalField.replace("<", ""),
                checkDigitsValid = warnings.isEmpty(),
                warnings = warnings,
            )
        }

        // TD1 — ID card, three 30-char lines.
        if (lines.size == 3 && lines[0].length >= 30 && lines[1].length >= 30 && lines[2].length >= 30) {
            val l1 = lines[0].take(30)
            val l2 = lines[1].take(30)
            val l3 = lines[2].take(30)

            val docField = l1.substring(5, 14)
            val docCheck = l1[14]
            val opt1 = l1.substring(15, 30).replace("<", "")
            val dob = l2.substring(0, 6)
            val dobCheck = l2[6]
            val expiry = l2.substring(8, 14)
            val expiryCheck = l2[14]
            val opt2 = l2.substring(18, 29).replace("<", "")
            val compositeCheck = l2[29]
            val (surname, given) = parseNames(l3)

            val warnings = mutableListOf<String>()
            if (!verifyDigit(docField, docCheck)) warnings += "DOCUMENT_NUMBER_CHECK_FAILED"
            if (!verifyDigit(dob, dobCheck)) warnings += "DOB_CHECK_FAILED"
            if (!verifyDigit(expiry, expiryCheck)) warnings += "EXPIRY_CHECK_FAILED"
            // Composite spans the document number through the first optional field, the birth date
            // and expiry with their checks, and the second optional field, skipping sex and
            // nationality.
            val composite = l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29)
            if (!verifyDigit(composite, compositeCheck)) warnings += "COMPOSITE_CHECK_FAILED"

            return GwabsMrzResult(
                format = "TD1",
                documentCode = l1.substring(0, 2).replace("<", ""),
                issuingState = l1.substring(2, 5).replace("<", ""),
                documentNumber = docField.replace("<", ""),
                nationality = l2.substring(15, 18).replace("<", ""),
                dateOfBirth = dob,
                sex = l2[7].let { if (it == '<') "X" else it.toString() },
                expiryDate = expiry,
                surname = surname,
                givenNames = given,
                optionalData = listOf(opt1, opt2).filter { it.isNotEmpty() }.joinToString(" "),
                checkDigitsValid = warnings.isEmpty(),
                warnings = warnings,
            )
        }

        // Any other line count or shorter lines, including empty input, produce no result.
        return null
    }
}
