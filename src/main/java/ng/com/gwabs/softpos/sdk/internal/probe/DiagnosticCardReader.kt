/*
 * Runs a diagnostic contactless read: PPSE selection, application selection, GET PROCESSING
 * OPTIONS and record reads, collecting only redacted field lines and status words into an ordered,
 * de-duplicated report. read drives the sequence and passes every command to exchange, which sends
 * it, reports the status word, parses TLV only on success and then wipes the command, the response
 * and the parsed tree. runGpo and readAflRecords serve both the main path and the optional TTQ
 * sweep, which re-selects the application before each retried GPO. The PDOL description, built
 * PDOL data and terminal data are zeroed in finally blocks, so every exit path clears them.
 */
package ng.com.gwabs.softpos.sdk.internal.probe

import java.security.SecureRandom
import java.time.LocalDate
import java.util.Locale
import ng.com.gwabs.softpos.kernel.apdu.Apdus
import ng.com.gwabs.softpos.kernel.apdu.CommandApdu
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu
import ng.com.gwabs.softpos.kernel.api.TransactionContext
import ng.com.gwabs.softpos.kernel.api.TransactionType
import ng.com.gwabs.softpos.kernel.dol.Dol
import ng.com.gwabs.softpos.kernel.records.Afl
import ng.com.gwabs.softpos.kernel.tlv.Tlv
import ng.com.gwabs.softpos.kernel.tlv.TlvParseException
import ng.com.gwabs.softpos.kernel.tlv.TlvRedactor
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch
import ng.com.gwabs.softpos.kernel.transport.CardTransport
import ng.com.gwabs.softpos.kernel.transport.CardTransportException
import ng.com.gwabs.softpos.kernel.util.Hex

/**
 * Diagnostic read of a contactless card that reports only redacted fields,
 * status words and record layout.
 */
internal object DiagnosticCardReader {
    /**
     * Maps each accepted AID hex string to its decoded bytes. PPSE entries are matched by byte
     * equality against these values, so an AID outside this list is reported as unrecognized and
     * is never selected. associateWith keeps the list order.
     */
    private val aids: Map<String, ByteArray> = listOf(
        "A0000003710001",
        "A0000003710002",
        "A0000000031010",
        "A0000000032010",
        "A0000000032020",
        "A0000000033010",
        "A0000000038010",
        "A0000000980840",
        "A0000000041010",
        "A0000000043060",
        "A0000000043010",
        "A0000000043020",
        "A0000000046000",
    ).associateWith { Hex.decode(it) }

    /**
     * Returns the report lines in the order they were first added. Every failure becomes an ERR
     * line instead of being thrown. The sweep runs only when visaTtqSweep is set and the selected
     * AID has one of the isVisa prefixes.
     */
    fun read(visaTtqSweep: Boolean = false, transport: CardTransport): List<String> {
        val report = linkedSetOf<String>()
        // An ordered set, so an AID listed twice in PPSE is selected and tried once.
        val candidates = linkedSetOf<String>()
        // Amount 10000, country and currency code 566.
        val terminalData = TransactionContext(
            10_000L,
            566,
            566,
            TransactionType.PURCHASE,
            LocalDate.now(),
            ByteArray(4).also { SecureRandom().nextBytes(it) },
        ).terminalData()
        // Default TTQ (9F66) for the initial GPO.
        terminalData[0x9F66] = Hex.decode("25004000")
        // Declared outside the try so that finally can zero the PDOL description captured during
        // SELECT. The sweep reuses it to rebuild the PDOL for each TTQ.
        var pdolDesc: ByteArray? = null

        try {
            exchange(transport, Apdus.selectPpse(), onStatus = { sw ->
                if (sw != 0x9000) report.add(String.format(Locale.ROOT, "PPSE SW=%04X", sw))
            }) { records ->
                val ppseName = TlvSearch.first(records, 0x84).orElse(null)
                // The PPSE response must carry DF name 84 equal to the PPSE name. Otherwise
                // candidates stay empty and the read ends with the no-application line.
                if (ppseName == null || !ppseName.valueEquals(Apdus.PPSE_NAME)) return@exchange
                // Only the first 16 directory entries 61 are examined, which caps the work for a
                // large PPSE.
                for (template in TlvSearch.all(records, 0x61).take(16)) {
                    val adf = template.children().firstOrNull { it.tag() == 0x4F }
                    if (adf == null) continue
                    // The recorded key is the known hex string, so the report never echoes the
                    // bytes of an unknown AID.
                    val aid = aids.entries.firstOrNull { adf.valueEquals(it.value) }?.key
                    if (aid == null) {
                        report.add("PPSE contains an unrecognized application")
                        continue
                    }
                    candidates += aid
                    report.add("4F $aid")
                    fields(report, template.children(), 0x50, 0x87, 0x9F2A)
                }
            }
            if (candidates.isEmpty()) {
                report.add("No supported application in PPSE")
                return emitReport(report)
            }
            // Prefers the first candidate starting with A000000371, else the first in PPSE order.
            // For example, candidates [A0000000031010, A0000003710001] select A0000003710001.
            val selected = candidates.firstOrNull { it.startsWith("A000000371") } ?: candidates.first()
            report.add("Selected $selected")

            // The lambda's result becomes pdol. It is null when SELECT fails, when 84 is absent,
            // or when 84 differs from the selected AID. It is an empty array when the card sends
            // no 9F38, and otherwise the PDOL data built from terminalData.
            val pdol = exchange(transport, Apdus.selectByName(aids.getValue(selected)), onStatus = { sw ->
                if (sw != 0x9000) report.add(String.format(Locale.ROOT, "SELECT SW=%04X", sw))
            }) { selectResponse ->
                val df = TlvSearch.first(selectResponse, 0x84).orElse(null) ?: return@exchange null
                if (!df.valueEquals(aids.getValue(selected))) return@exchange null
                val selectedLabels = intArrayOf(0x50, 0x9F2A, 0x9F38)
                fields(report, selectResponse, *selectedLabels)
                val descriptor = TlvSearch.first(selectResponse, 0x9F38).orElse(null)?.value()
                if (descriptor != null) {
                    pdolDesc = descriptor
                    Dol.build(Dol.parse(descriptor), terminalData)
                } else ByteArray(0)
            }
            if (pdol == null) {
                report.add("Application selection incomplete")
                return emitReport(report)
            }

            var gpoSw = -1
            // runGpo returns null on a transport or TLV failure, an empty list when there is no
            // AFL, and otherwise the AFL entries to read. gpoSw stays -1 unless a status word was
            // received.
            val records: List<Afl.Entry>? = runGpo(transport, pdol, report) {
                gpoSw = it
                report.add(String.format(Locale.ROOT, "GPO SW=%04X", it))
            }
            if (records != null) readAflRecords(transport, records, report)

            val isVisa = selected.startsWith("A000000003") || selected.startsWith("A000000098")
            if (isVisa && visaTtqSweep) {
                // After a successful first GPO, every TTQ is tried and only reported. After a
                // failed one, the sweep stops at the first TTQ that answers 9000 and reads that
                // AFL.
                if (gpoSw == 0x9000) {
                    probeVisaTtqs(
                        transport,
                        selected,
                        pdolDesc,
                        terminalData,
                        report,
                        listOf("25804000", "25C04000", "24C04000", "26C04000", "36C04000", "27C04000"),
                        stopOnSuccess = false,
                    )
                } else {
                    probeVisaTtqs(
                        transport,
                        selected,
                        pdolDesc,
                        terminalData,
                        report,
                        listOf(
                            "25804000", "25C04000", "24804000", "24C04000", "26804000", "26C04000",
                            "36004000", "36804000", "36C04000", "B6804000", "27804000",
                        ),
                        stopOnSuccess = true,
                    )?.let { readAflRecords(transport, it, report) }
                }
            }
            return emitReport(report)
        } catch (transportFailure: CardTransportException) {
            // Caught before the generic Exception handler so that the report names the transport
            // reason.
            report.add("ERR transport: ${transportFailure.reason().name}")
            return emitReport(report)
        } catch (_: TlvParseException) {
            report.add("ERR tlv")
            return emitReport(report)
        } catch (failure: Exception) {
            report.add("ERR: ${failure.javaClass.simpleName}")
            return emitReport(report)
        } finally {
            // Runs on normal returns and on caught failures alike, zeroing the PDOL description
            // and every terminal data value, including the TTQ set during the sweep.
            pdolDesc?.fill(0)
            terminalData.values.forEach { it.fill(0) }
        }
    }

    /** Re-selects the application and retries GPO with each candidate TTQ. */
    private fun probeVisaTtqs(
        transport: CardTransport,
        selected: String,
        pdolDesc: ByteArray?,
        terminalData: MutableMap<Int, ByteArray>,
        report: MutableSet<String>,
        ttqCandidates: List<String>,
        stopOnSuccess: Boolean,
    ): List<Afl.Entry>? {
        // Each candidate starts with a fresh SELECT of the same AID. A transport failure or a
        // non-success status ends the whole sweep with null.
        for (hex in ttqCandidates) {
            val select = Apdus.selectByName(aids.getValue(selected))
            val reselect = try {
                transport.transceive(select)
            } catch (transportFailure: CardTransportException) {
                report.add("TTQ $hex -> SELECT_${transportFailure.reason().name}")
                return null
            } finally {
                select.wipe()
            }
            val reselected = try {
                reselect.isSuccess
            } finally {
                reselect.wipe()
            }
            if (!reselected) {
                report.add("TTQ $hex -> SELECT_FAIL")
                return null
            }

            // Zeroes the previous TTQ bytes before the map entry is replaced, so the old array is
            // left cleared.
            terminalData[0x9F66]?.fill(0)
            terminalData[0x9F66] = Hex.decode(hex)
            val pdol = try {
                // A null or empty description yields an empty PDOL. A parse error stops the sweep.
                pdolDesc?.takeIf { it.isNotEmpty() }?.let(Dol::parse)?.let { Dol.build(it, terminalData) } ?: ByteArray(0)
            } catch (_: TlvParseException) {
                report.add("TTQ $hex -> MALFORMED_PDOL")
                return null
            }

            var sw = -1
            val records = runGpo(transport, pdol, report) {
                sw = it
                report.add(String.format(Locale.ROOT, "TTQ %s -> SW=%04X", hex, it))
            }
            // Records are returned only in stop-on-success mode. Otherwise the loop moves on to
            // the next TTQ.
            if (sw == 0x9000 && records != null && stopOnSuccess) {
                return records
            }
            // sw stays -1 only when runGpo received no status word, as after a transport failure,
            // and that ends the sweep.
            if (sw == -1) return null
        }
        return null
    }

    /**
     * A transport failure stops every further read, while a malformed record only logs TLV_ERR and
     * moves on to the next record.
     */
    private fun readAflRecords(transport: CardTransport, records: List<Afl.Entry>, report: MutableSet<String>) {
        var transportLost = false
        for (entry in records) {
            if (transportLost) break
            report.add(
                "94 SFI ${entry.sfi()} records " +
                    "${entry.first()}-${entry.last()} ODA ${entry.odaCount()}",
            )
            // The range is inclusive, so an entry for SFI 2 with records 1-3 issues three READ
            // RECORD commands. If first exceeds last, nothing is read.
            for (recordNumber in entry.first()..entry.last()) {
                try {
                    exchange(transport, Apdus.readRecord(recordNumber, entry.sfi()), onStatus = { sw ->
                        if (sw != 0x9000) report.add(String.format(Locale.ROOT, "RR SFI %d #%d SW=%04X", entry.sfi(), recordNumber, sw))
                    }) { record ->
                        fields(report, record, 0x8F, 0x8C, 0x9F6C)
                        cidField(record)?.let(report::add)
                    }
                } catch (transportFailure: CardTransportException) {
                    report.add("RR SFI ${entry.sfi()} #$recordNumber: ${transportFailure.reason().name}")
                    transportLost = true
                    // break leaves only the inner loop, and transportLost stops the outer loop at
                    // the next entry.
                    break
                } catch (_: TlvParseException) {
                    report.add("RR SFI ${entry.sfi()} #$recordNumber: TLV_ERR")
                }
            }
        }
    }

    private fun cidField(tree: List<Tlv>): String? {
        val cid = TlvSearch.first(tree, 0x9F27).orElse(null) ?: return null
        // 9F27 is reported only when its value is exactly one byte, and the value array is zeroed
        // after encoding.
        if (cid.length() != 1) return null
        val value = cid.value()
        try {
            return "9F27 " + Hex.encode(value)
        } finally {
            value.fill(0)
        }
    }

    /**
     * Handles format 80, a primitive value whose first two bytes are reported under 82 and whose
     * remaining bytes are decoded as AFL. Also handles format 77, a template where fields are
     * searched in the tree and the AFL comes from 94. A response with more than one top-level TLV
     * goes to the unsupported branch.
     */
    private fun runGpo(
        transport: CardTransport,
        pdol: ByteArray,
        report: MutableSet<String>,
        onStatus: (Int) -> Unit,
    ): List<Afl.Entry>? {
        return try {
            exchange(transport, Apdus.getProcessingOptions(pdol), onStatus = onStatus) { response ->
                val template = response.singleOrNull()
                when (template?.tag()) {
                    0x80 -> {
                        report.add("GPO format 80")
                        val value = template!!.value()
                        try {
                            // A format 80 value shorter than two bytes is rejected and caught
                            // below as a malformed GPO response. A 6-byte value gives 82 from
                            // bytes 0-1 and an AFL from bytes 2-5.
                            if (value.size < 2) throw TlvParseException("Short GPO format 80", value.size)
                            report.add("82 " + Hex.encode(value, 0, 2))
                            if (value.size == 2) emptyList()
                            else decodeAfl(value.copyOfRange(2, value.size))
                        } finally {
                            value.fill(0)
                        }
                    }
                    0x77 -> {
                        report.add("GPO format 77")
                        fields(report, response, 0x82, 0x9F6C, 0x8C, 0x8F)
                        cidField(response)?.let(report::add)
                        TlvSearch.first(response, 0x94).orElse(null)?.value()
                            ?.let(::decodeAfl) ?: emptyList()
                    }
                    else -> {
                        report.add("Unsupported GPO response format")
                        emptyList()
                    }
                }
            }
        } catch (failure: CardTransportException) {
            report.add("GPO transport: ${failure.reason().name}")
            null
        } catch (_: TlvParseException) {
            report.add("Malformed GPO response")
            null
        } finally {
            // pdol is zeroed here for both callers, so they must not reuse the array after this
            // call.
            pdol.fill(0)
        }
    }

    /**
     * Copies the set into a list, keeping insertion order.
     */
    private fun emitReport(report: Collection<String>): List<String> = report.toList()

    /**
     * Zeroes the raw AFL bytes after parsing, whether Afl.parse returns or throws.
     */
    private fun decodeAfl(raw: ByteArray): List<Afl.Entry> {
        return try {
            Afl.parse(raw)
        } finally {
            raw.fill(0)
        }
    }

    /**
     * Adds at most one redacted line per tag, taken from the first match in the tree. A missing
     * tag, or a null from probeField, adds nothing.
     */
    private fun fields(report: MutableSet<String>, tree: List<Tlv>, vararg tags: Int) {
        for (tagValue in tags) {
            TlvSearch.first(tree, tagValue).orElse(null)
                ?.let(TlvRedactor::probeField)
                ?.let(report::add)
        }
    }

    /**
     * The command is wiped even when transceive throws. onStatus sees every received status word,
     * but inspect runs only on success, and a null from inspect looks the same as a failed status.
     * The parsed TLVs and the response are wiped once inspect returns, so inspect must not keep
     * references to them.
     */
    private fun <T> exchange(
        transport: CardTransport,
        command: CommandApdu,
        onStatus: ((Int) -> Unit)? = null,
        inspect: (List<Tlv>) -> T?,
    ): T? {
        val response: ResponseApdu
        try {
            response = transport.transceive(command)
        } finally {
            command.wipe()
        }
        try {
            onStatus?.invoke(response.sw())
            if (!response.isSuccess) return null
            val records = response.parseTlv()
            try {
                return inspect(records)
            } finally {
                records.forEach(Tlv::wipe)
            }
        } finally {
            response.wipe()
        }
    }
}
