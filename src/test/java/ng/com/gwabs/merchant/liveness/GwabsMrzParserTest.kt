/*
 * GwabsMrzParser on machine-readable zones composed here by the ICAO 9303 rules (weights 7-3-1,
 * '<' as 0, letters A=10..Z=35): a TD3 passport (two 44-character lines, with optional data) and
 * a TD1 identity card (three 30-character lines, read with OCR noise) parse with every check
 * digit valid; a wrong birth-date check digit is reported together with the composite it feeds,
 * and a zone of neither shape gives no result.
 */
package ng.com.gwabs.merchant.liveness

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GwabsMrzParserTest {

    private val td3Line1 = "P<NGAOKAFOR<<CHIDINMA<ADAEZE<<<<<<<<<<<<<<<<"
    private val td3Line2 = "A073519269NGA8805142F3109029N58219CX4<<<<<72"

    @Test
    fun passportTd3ParsesWithAllCheckDigitsValid() {
        val mrz = GwabsMrzParser.parse("$td3Line1\n$td3Line2")!!

        assertEquals(listOf("TD3", "P", "NGA", "A07351926", "NGA"),
            listOf(mrz.format, mrz.documentCode, mrz.issuingState, mrz.documentNumber, mrz.nationality))
        assertEquals(listOf("880514", "F", "310902"), listOf(mrz.dateOfBirth, mrz.sex, mrz.expiryDate))
        assertEquals("OKAFOR" to "CHIDINMA ADAEZE", mrz.surname to mrz.givenNames)
        assertEquals("N58219CX4", mrz.optionalData)
        assertTrue(mrz.warnings.toString(), mrz.checkDigitsValid)
    }

    @Test
    fun identityCardTd1ParsesThroughOcrNoise() {
        val scanned = " i<nga B2K4J8Q710<<<<<<<<<<<<<<< \r\n9509230M2906302NGA<<<<<<<<<<<6\r\n\r\nEZE<<OBINNA<TOCHUKWU<<<<<<<<<<\n"
        val mrz = GwabsMrzParser.parse(scanned)!!

        assertEquals(listOf("TD1", "I", "NGA", "B2K4J8Q71", "NGA"),
            listOf(mrz.format, mrz.documentCode, mrz.issuingState, mrz.documentNumber, mrz.nationality))
        assertEquals(listOf("950923", "M", "290630"), listOf(mrz.dateOfBirth, mrz.sex, mrz.expiryDate))
        assertEquals("EZE" to "OBINNA TOCHUKWU", mrz.surname to mrz.givenNames)
        assertTrue(mrz.warnings.toString(), mrz.checkDigitsValid)
    }

    @Test
    fun wrongCheckDigitIsReportedAndAnUnknownShapeGivesNothing() {
        val tampered = td3Line2.substring(0, 19) + "3" + td3Line2.substring(20)
        val mrz = GwabsMrzParser.parse("$td3Line1\n$tampered")!!

        assertFalse(mrz.checkDigitsValid)
        assertEquals(listOf("DOB_CHECK_FAILED", "COMPOSITE_CHECK_FAILED"), mrz.warnings)
        assertEquals("880514", mrz.dateOfBirth)

        assertNull(GwabsMrzParser.parse(td3Line1))
        assertNull(GwabsMrzParser.parse("$td3Line1\n${td3Line2.take(40)}"))
    }
}
