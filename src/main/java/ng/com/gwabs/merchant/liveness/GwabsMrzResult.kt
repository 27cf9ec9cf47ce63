package ng.com.gwabs.merchant.liveness

/**
 * Result of parsing + verifying an MRZ.
 *
 * `checkDigitsValid` is true only when none of the verified check digits failed;
 * each failure is listed in `warnings`.
 */
data class GwabsMrzResult(
    val format: String, // "TD3" | "TD1"
    val documentCode: String,
    val issuingState: String,
    val documentNumber: String,
    val nationality: String,
    val dateOfBirth: String, // YYMMDD
    val sex: String, // "M" | "F" | "X"
    val expiryDate: String, // YYMMDD
    val surname: String,
    val givenNames: String,
    val optionalData: String,
    val checkDigitsValid: Boolean,
    val warnings: List<String>,
)
