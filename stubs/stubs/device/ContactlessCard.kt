/*
 * Stands in for a contactless payment card held to the phone, for runs and tests here. Four
 * profiles, one per kernel: VISA (qVSDC with fDDA in its GPO answer), MASTERCARD, VERVE and AFRIGO
 * (EMV mode with CDA on GENERATE AC). Each answers the kernel's APDUs through SimulatedCard, from
 * its own records and keys:
 *  - a stand-in card network: one RSA CA key (exponent 3) whose public half is a CAPK under each
 *    scheme's RID at index CA_INDEX (caKeys adds them to a CapkSetWriter; the gateway stand-in
 *    puts them in the CAPK set of its signed terminal parameters, the way the SDK takes CA keys),
 *    an issuer key certified by it and an ICC key certified by the issuer over the card's static
 *    data (record 1), in the EMV Book 2 layout, all made once per process;
 *  - a cryptogram over the terminal's data (SimulatedCard.cryptogram of the PDOL data for Visa,
 *    of the CDOL1 data for the others), with a dynamic signature by the ICC key over the
 *    terminal's unpredictable number (fDDA), or over it and the transaction data hash (CDA).
 * It reaches the SDK through the NFC reader-mode path: present(activity, scheme) hands a Tag with
 * ISO-DEP to the reader callback the app registered on the activity's NfcAdapter (Robolectric's
 * ShadowNfcAdapter), and IsoDepShadow, a Robolectric shadow of IsoDep for the runs and tests that
 * list it in their @Config(shadows), answers its transceive from the card on the reader. Call
 * enableNfc() first: Robolectric's phone has no NFC until then.
 */
package stubs.device

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.function.BiFunction
import java.util.function.Function
import kotlin.concurrent.thread
import ng.com.gwabs.softpos.kernel.apdu.CommandApdu
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu
import ng.com.gwabs.softpos.kernel.dol.Dol
import ng.com.gwabs.softpos.kernel.oda.CapkSetWriter
import ng.com.gwabs.softpos.kernel.oda.RsaPublicKey
import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder
import ng.com.gwabs.softpos.kernel.util.Hex
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.device.SimulatedCard.c
import stubs.device.SimulatedCard.ok
import stubs.device.SimulatedCard.p
import stubs.device.SimulatedCard.tlvs

class ContactlessCard private constructor(val scheme: Scheme) {

    /**
     * AID, FCI label, PDOL, AIP, the card's PAN (Luhn digit added) and its CVM list (8E), if any. The
     * Mastercard card supports cardholder verification (AIP bit 0x10) with online PIN.
     */
    enum class Scheme(val aid: String, val label: String, val pdol: String, val aip: String, panStart: String, val cvmList: String = "") {
        VISA("A0000000031010", "VISA", "9F66049F02069F37045F2A02", "2000", "412345000000001"),
        MASTERCARD("A0000000041010", "MASTERCARD", "9F3501", "1180", "539983000000001", "0000000000000000" + "0203"),
        VERVE("A0000003710001", "VERVE", "C7049F02069F3704", "0100", "506099000000001"),
        AFRIGO("A0000008910001", "AFRIGO", "9F6604C7049F3501", "0100", "565656000000001");

        val pan: String = panStart + luhn(panStart)
    }

    /** The APDU-level card; every command it received is in its `sent` list. */
    val card = SimulatedCard(scheme.aid, scheme.label, scheme.pdol)
    private var atc = 0
    private val track2 = scheme.pan + "D" + EXPIRY + "201" + "0".repeat(13) + "F"

    init {
        // Record 1 is the static data the ICC certificate covers; 2 and 3 carry the certificates.
        val static = "57" + len(track2) + track2 + "5A" + len(scheme.pan) + scheme.pan +
            "5F2403" + EXPIRY + "31" + "5F340101" + "8C" + len(SimulatedCard.CDOL1) + SimulatedCard.CDOL1 +
            (if (scheme.cvmList.isEmpty()) "" else "8E" + len(scheme.cvmList) + scheme.cvmList)
        val icc = Network.iccCertificate(Hex.decode(static), scheme.pan)
        card.records[1 shl 8 or 1] = c(0x70, *tlvs(static))
        card.records[1 shl 8 or 2] = c(0x70, p(0x8F, "%02X".format(CA_INDEX)), p(0x90, Hex.encode(Network.issuerCertificate(scheme.pan))),
            p(0x92, Hex.encode(Network.issuer.remainder(Network.ca.bytes - 36))), p(0x9F32, "03"))
        card.records[1 shl 8 or 3] = c(0x70, p(0x9F46, Hex.encode(icc)),
            p(0x9F48, Hex.encode(Network.icc.remainder(Network.issuer.bytes - 42))), p(0x9F47, "03"))
        card.onGpo = Function { pdolData -> gpo(pdolData) }
        card.onGenerateAc = BiFunction { p1, cdolData -> generateAc(p1, cdolData) }
    }

    private fun gpo(pdolData: ByteArray): ResponseApdu {
        if (scheme != Scheme.VISA) return ok(c(0x77, p(0x82, scheme.aip), p(0x94, AFL)))
        // qVSDC: the whole authorisation data in the GPO answer, signed over the unpredictable number.
        val un = dolValue(scheme.pdol, pdolData, 0x9F37)
        return ok(c(0x77, p(0x82, scheme.aip), p(0x94, AFL), p(0x57, track2), p(0x9F10, "06010A03A00000"),
            p(0x9F26, Hex.encode(SimulatedCard.cryptogram(pdolData))), p(0x9F27, "80"), p(0x9F36, nextAtc()),
            p(0x9F4B, Hex.encode(Network.sign(byteArrayOf(4) + random(4), un)))))
    }

    private fun generateAc(p1: Int, cdolData: ByteArray): ResponseApdu {
        val cid = if (p1 and 0xC0 == 0) 0x00 else 0x80
        val ac = SimulatedCard.cryptogram(cdolData)
        val fields = listOf(p(0x9F27, "%02X".format(cid)), p(0x9F36, nextAtc()), p(0x9F10, "0110A00000"))
        if (p1 and 0x10 == 0) return ok(c(0x77, *(fields + p(0x9F26, Hex.encode(ac))).toTypedArray()))
        // CDA: the cryptogram travels inside the signature with the hash of the transaction data.
        val hash = MessageDigest.getInstance("SHA-1").run {
            update(card.gpoData().lastOrNull() ?: ByteArray(0))
            update(cdolData)
            fields.forEach { update(TlvEncoder.encode(it)) }
            digest()
        }
        val dynamic = byteArrayOf(4) + random(4) + byteArrayOf(cid.toByte()) + ac + hash
        val sdad = Network.sign(dynamic, dolValue(SimulatedCard.CDOL1, cdolData, 0x9F37))
        return ok(c(0x77, *(fields + p(0x9F4B, Hex.encode(sdad))).toTypedArray()))
    }

    private fun nextAtc() = "%04X".format(++atc)

    /** The answer to one command APDU, as IsoDep.transceive returns it. */
    fun transceive(command: ByteArray): ByteArray {
        val lc = if (command.size > 5) command[4].toInt() and 0xFF else 0
        val data = if (lc > 0) command.copyOfRange(5, 5 + lc) else null
        val apdu = CommandApdu(command[0].toInt() and 0xFF, command[1].toInt() and 0xFF,
            command[2].toInt() and 0xFF, command[3].toInt() and 0xFF, data, 256)
        val response = card.transceive(apdu)
        val body = response.data()
        return body + byteArrayOf((response.sw() shr 8).toByte(), response.sw().toByte())
    }

    /** The card on the reader answers the IsoDep the SDK opens on the tag. */
    @Implements(android.nfc.tech.IsoDep::class)
    class IsoDepShadow : ShadowIsoDep() {
        @Implementation
        override fun transceive(data: ByteArray): ByteArray? = onReader?.transceive(data) ?: super.transceive(data)
    }

    /** The stand-in card network: the CA, issuer and ICC keys and the certificates they sign. */
    private object Network {
        val ca = Rsa(128)
        val issuer = Rsa(112)
        val icc = Rsa(96)

        /** Issuer certificate (format 02) over the issuer key, for the first 6 digits of [pan]. */
        fun issuerCertificate(pan: String): ByteArray {
            val header = Hex.decode("02" + pan.take(6) + "FF" + "1230" + "000001" + "0101" + "%02X".format(issuer.bytes) + "01")
            return certificate(ca, header, issuer, ca.bytes - 36, ByteArray(0))
        }

        /** ICC certificate (format 04) over the ICC key and [static] data, for [pan]. */
        fun iccCertificate(static: ByteArray, pan: String): ByteArray {
            val header = Hex.decode("04" + pan.padEnd(20, 'F') + "1230" + "000001" + "0101" + "%02X".format(icc.bytes) + "01")
            return certificate(issuer, header, icc, issuer.bytes - 42, static)
        }

        /** 6A ‖ header ‖ leftmost key bytes ‖ SHA-1 ‖ BC, the hash also over remainder, exponent and [extra]. */
        private fun certificate(signer: Rsa, header: ByteArray, key: Rsa, leftmost: Int, extra: ByteArray): ByteArray {
            val modulus = key.modulus()
            val left = modulus.copyOf(minOf(modulus.size, leftmost)) + ByteArray(maxOf(0, leftmost - modulus.size)) { 0xBB.toByte() }
            val body = header + left
            val hash = MessageDigest.getInstance("SHA-1").run {
                update(body); update(key.remainder(leftmost)); update(byteArrayOf(3)); update(extra); digest()
            }
            return signer.sign(byteArrayOf(0x6A) + body + hash + byteArrayOf(0xBC.toByte()))
        }

        /** Signed dynamic application data (format 05) by the ICC key over [dynamic] and [terminal] data. */
        fun sign(dynamic: ByteArray, terminal: ByteArray): ByteArray {
            val body = byteArrayOf(5, 1, dynamic.size.toByte()) + dynamic +
                ByteArray(icc.bytes - 25 - dynamic.size) { 0xBB.toByte() }
            val hash = MessageDigest.getInstance("SHA-1").run { update(body); update(terminal); digest() }
            return icc.sign(byteArrayOf(0x6A) + body + hash + byteArrayOf(0xBC.toByte()))
        }
    }

    /** An RSA key of exactly [bytes] bytes with public exponent 3. */
    private class Rsa(val bytes: Int) {
        val n: BigInteger
        val d: BigInteger

        init {
            val e = BigInteger.valueOf(3)
            var p: BigInteger
            var q: BigInteger
            var phi: BigInteger
            do {
                p = BigInteger.probablePrime(bytes * 4, RANDOM)
                q = BigInteger.probablePrime(bytes * 4, RANDOM)
                phi = (p - BigInteger.ONE) * (q - BigInteger.ONE)
            } while ((p * q).bitLength() != bytes * 8 || phi.gcd(e) != BigInteger.ONE)
            n = p * q
            d = e.modInverse(phi)
        }

        fun modulus() = fixed(n)

        fun remainder(leftmost: Int): ByteArray = modulus().let { if (it.size > leftmost) it.copyOfRange(leftmost, it.size) else ByteArray(0) }

        fun sign(block: ByteArray) = fixed(BigInteger(1, block).modPow(d, n))

        private fun fixed(v: BigInteger): ByteArray {
            val raw = v.toByteArray()
            val out = ByteArray(bytes)
            val copy = minOf(raw.size, bytes)
            System.arraycopy(raw, raw.size - copy, out, bytes - copy, copy)
            return out
        }
    }

    companion object {
        /** The index of the stand-in network's CA key under each scheme's RID. */
        const val CA_INDEX = 0xF1
        private const val EXPIRY = "3012"
        /** SFI 1, records 1 to 3, the first for offline data authentication. */
        private const val AFL = "08010301"
        private val RANDOM = SecureRandom()

        /** The card on the reader while present runs. */
        @Volatile private var onReader: ContactlessCard? = null

        /** A fresh card of [scheme]. */
        fun of(scheme: Scheme) = ContactlessCard(scheme)

        /** Adds the network's CA public key under every scheme's RID, expiring with the set. */
        fun caKeys(writer: CapkSetWriter, expiry: LocalDate): CapkSetWriter {
            val key = RsaPublicKey(Network.ca.modulus(), byteArrayOf(3))
            Scheme.values().map { it.aid.take(10) }.distinct().forEach { writer.key(Hex.decode(it), CA_INDEX, key, expiry) }
            return writer
        }

        /** Gives Robolectric's phone an NFC controller, switched on. */
        fun enableNfc(context: Context) {
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            ShadowNfcAdapter.setNfcHardwareExists(true)
            // The app's NFC service, made when the app first asked (its start-up asks on a thread of its
            // own, maybe before NFC was here), keeps the adapter it found then: a missing one is found now.
            val app = context.applicationContext
            app.getSystemService(NfcManager::class.java)?.takeIf { it.defaultAdapter == null }?.let {
                ReflectionHelpers.setField(it, "mAdapter", ReflectionHelpers.callStaticMethod<NfcAdapter>(NfcAdapter::class.java, "getNfcAdapter", ClassParameter.from(Context::class.java, app)))
            }
            shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        }

        /** Holds a fresh card of [scheme] (a name, e.g. "VISA") to the phone; see [present]. */
        fun present(activity: Activity, scheme: String): ContactlessCard? = present(activity, of(Scheme.valueOf(scheme.uppercase())))

        /**
         * Holds [card] to the phone: when the app has reader mode on for [activity], its callback gets
         * the tag on another thread, as NFC delivers it, and the card stays on the reader until the
         * callback returns. Returns the card, or null when no reader was waiting.
         */
        fun present(activity: Activity, card: ContactlessCard): ContactlessCard? {
            val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity) ?: return null)
            if (!adapter.isInReaderMode) return null
            val tag = ReflectionHelpers.callStaticMethod<Tag>(Tag::class.java, "createMockTag",
                ClassParameter.from(ByteArray::class.java, random(7)),
                ClassParameter.from(IntArray::class.java, intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP)),
                ClassParameter.from(Array<Bundle>::class.java, arrayOf(Bundle(), Bundle())),
                ClassParameter.from(java.lang.Long.TYPE, 0L))
            thread {
                onReader = card
                try {
                    adapter.dispatchTagDiscovered(tag)
                } finally {
                    onReader = null
                }
            }.join()
            return card
        }

        /** The value of [tag] in [data] built from [dol]. */
        private fun dolValue(dol: String, data: ByteArray, tag: Int): ByteArray {
            var at = 0
            for (entry in Dol.parse(Hex.decode(dol))) {
                if (entry.tag() == tag) return data.copyOfRange(at, at + entry.length())
                at += entry.length()
            }
            error("${Integer.toHexString(tag)} not in the DOL")
        }

        private fun len(hex: String) = "%02X".format((hex.length + 1) / 2)

        private fun random(size: Int) = ByteArray(size).also(RANDOM::nextBytes)

        private fun luhn(digits: String): Int {
            val sum = digits.reversed().mapIndexed { i, ch ->
                val d = (ch - '0') * (if (i % 2 == 0) 2 else 1)
                if (d > 9) d - 9 else d
            }.sum()
            return (10 - sum % 10) % 10
        }
    }
}
