/*
 * A card sale of each scheme, from the tap to its outcome, through the SDK's own card flow and NFC
 * reader-mode path (TransactionOrchestrator → NfcReaderSession → IsoDepCardTransport), with the
 * contactless card stand-in held to the phone and the gateway stand-in authorizing. The card's ODA
 * certificates chain to the stand-in network's CA key, which reaches the kernels in the CAPK set of
 * the signed terminal parameters: Visa's fDDA and the others' CDA pass, or the sale would decline.
 * The orchestrator is built as SoftPos.initialize builds it, with its device-trust seam open as in
 * SoftPosPaymentsTest; SoftPos's own orchestrator, behind the device's runtime protection, approves
 * a Visa tap too (a read-only / as on a phone, see the README). The headless engine, whose licence the
 * licensing stand-in refuses, ends it TERMINAL_BLOCKED with no reader waiting for the card. A card
 * record binds to the sale only when it carries the sale's unpredictable number, amount and currency.
 */
package ng.com.gwabs.softpos.sdk.internal

import android.app.Activity
import java.security.KeyPairGenerator
import java.time.LocalDate
import ng.com.gwabs.softpos.crypto.DukptCardDataCrypto
import ng.com.gwabs.softpos.crypto.dukpt.DukptTerminal
import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.api.TransactionContext
import ng.com.gwabs.softpos.kernel.api.TransactionType
import ng.com.gwabs.softpos.kernel.tlv.Tlv
import ng.com.gwabs.softpos.sdk.CardKeyInjection
import ng.com.gwabs.softpos.sdk.CardReadEvent
import ng.com.gwabs.softpos.sdk.CardReadListener
import ng.com.gwabs.softpos.sdk.CardReadRequest
import ng.com.gwabs.softpos.sdk.CardReadResult
import ng.com.gwabs.softpos.sdk.Environment
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.HeadlessConfig
import ng.com.gwabs.softpos.sdk.LicenseConfig
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.SoftPosRig
import ng.com.gwabs.softpos.sdk.SoftPosRig.SANDBOX_TICKET
import ng.com.gwabs.softpos.sdk.SoftPosRig.TENANT
import ng.com.gwabs.softpos.sdk.SoftPosRig.app
import ng.com.gwabs.softpos.sdk.SoftPosRig.part
import ng.com.gwabs.softpos.sdk.SoftPosRig.until
import ng.com.gwabs.softpos.sdk.TerminalInfo
import ng.com.gwabs.softpos.sdk.TxnEvent
import ng.com.gwabs.softpos.sdk.TxnListener
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnResult
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayStatus
import ng.com.gwabs.softpos.sdk.internal.gateway.HttpGatewayClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.device.ContactlessCard
import stubs.device.ContactlessCard.Scheme
import stubs.keystore.AndroidKeyStoreProvider
import stubs.license.RefusingLicenseServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ContactlessCard.IsoDepShadow::class])
class CardTapTest {

    private val activity: Activity by lazy {
        Robolectric.buildActivity(Activity::class.java).setup().get().also(ContactlessCard::enableNfc)
    }

    @Test
    fun eachSchemeIsTappedAndApprovedByTheGateway() {
        SoftPosRig.start()
        SoftPosRig.initialize()
        SoftPosRig.activate().let { check(it is TerminalInfo) { "activation: $it" } }
        val gateway: HttpGatewayClient = part("gatewayClient")
        try {
            for (scheme in Scheme.values()) {
                val card = ContactlessCard.of(scheme)
                val approved = sale(orchestrator(gateway)) { ContactlessCard.present(activity, card) }
                    as TxnResult.Approved

                assertEquals(scheme.name, approved.scheme)
                assertEquals(scheme.pan.take(6) + "******" + scheme.pan.takeLast(4), approved.maskedPan)
                assertEquals(GatewayStatus.APPROVED, gateway.status(approved.requestId)?.status)
                // The kernel asked for CDA (P1 bit 10), which it does only with the card's CA key at hand.
                val generateAc = card.card.sent.filter { it[1] == 0xAE.toByte() }.map { it[2].toInt() and 0xFF }
                assertEquals(scheme.name, if (scheme == Scheme.VISA) emptyList() else listOf(0x90), generateAc)
            }
            // SoftPos's own orchestrator, behind the device's runtime protection.
            val own = sale(null) { ContactlessCard.present(activity, "VISA") } as TxnResult.Approved
            assertEquals(GatewayStatus.APPROVED, gateway.status(own.requestId)?.status)
        } finally {
            SoftPosRig.stop()
        }
    }

    @Test
    fun aRecordIsBoundToTheSaleOnlyWhenItCarriesTheSalesNumberAmountAndCurrency() {
        fun context() = TransactionContext(150_000, 566, 566, TransactionType.PURCHASE, LocalDate.of(2026, 12, 19), byteArrayOf(1, 2, 3, 4))
        fun record(vararg tags: Int) = CardDataRecord(tags.map { Tlv.primitive(it, context().terminalData().getValue(it)) })
        assertTrue(verifyRecordMatchesContext(record(0x9F37, 0x9F02, 0x5F2A), context()))
        // A record without the unpredictable number could be replayed into another sale.
        assertFalse(verifyRecordMatchesContext(record(0x9F02, 0x5F2A), context()))
    }

    @Test
    fun theLicenceCheckRefusesTheTapBeforeAnyReaderWaits() {
        AndroidKeyStoreProvider.install()
        val licensing = RefusingLicenseServer(0).apply { start() }
        try {
            val license = LicenseConfig("TEST-KEY-REFUSED-0001", licensing.baseUrl)
            SoftPosEngine.initialize(app, HeadlessConfig(Environment.SANDBOX, license = license))
            // A partner's RSA key, so that card data could be sealed: only the licence stands before the tap.
            val partnerKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public
            SoftPosEngine.injectCardKey(CardKeyInjection.RsaPublicKey("partner-rsa-1", partnerKey.encoded))
            val events = mutableListOf<CardReadEvent>()
            var read: CardReadResult? = null
            SoftPosEngine.readCard(activity, CardReadRequest("REF-1", 150_000L), object : CardReadListener {
                override fun onEvent(event: CardReadEvent) { events += event }
                override fun onResult(result: CardReadResult) { read = result }
            })
            assertNull(ContactlessCard.present(activity, "VERVE"))
            val blocked = until { read } as CardReadResult.Error
            assertEquals(ErrorCode.TERMINAL_BLOCKED, blocked.code)
            assertTrue(events.isEmpty())
        } finally {
            var done = false
            SoftPosEngine.shutdown { done = true }
            until { done.takeIf { it } }
            licensing.stop()
        }
    }

    /** The card orchestrator as SoftPos.initialize builds it, on the platform NFC reader. */
    private fun orchestrator(gateway: HttpGatewayClient): TransactionOrchestrator {
        val config = SoftPosRig.config
        val dukpt = DukptTerminal.load(config.sandboxDukptInitialKey!!, config.sandboxDukptInitialKeyId!!)
        val crypto = DukptCardDataCrypto(dukpt) { null }
        return TransactionOrchestrator(
            app, TENANT, { SoftPosRig.parameters() }, { it.kernels() }, crypto, gateway,
            part("reversalQueue"), part("protection"),
            attestationTicket = { SANDBOX_TICKET }, busy = SoftPos.sessionBusy, telemetry = part("telemetry"),
            isDeviceBlocked = { false },
        )
    }

    /** Starts a sale of NGN 1,500.00 on [orchestrator] (null: SoftPos's), taps once asked, waits for the result. */
    private fun sale(orchestrator: TransactionOrchestrator?, tap: () -> Unit): TxnResult {
        val events = mutableListOf<TxnEvent>()
        var outcome: TxnResult? = null
        val listener = object : TxnListener {
            override fun onEvent(event: TxnEvent) { events += event }
            override fun onResult(result: TxnResult) { outcome = result }
        }
        val request = TxnRequest(150_000, "order-${System.nanoTime()}")
        if (orchestrator == null) {
            SoftPos.startTransaction(activity, request, listener)
        } else {
            orchestrator.start(activity, request, listener)
        }
        until { (TxnEvent.PresentCard in events || outcome != null).takeIf { it } }
        tap()
        return until { outcome }.also { orchestrator?.closeWorker() }
    }
}
