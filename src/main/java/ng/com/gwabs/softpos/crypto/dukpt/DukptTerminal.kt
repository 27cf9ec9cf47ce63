/*
 * Keeps a terminal's DUKPT key state in 32 registers, one per counter bit, and hands out
 * per-transaction PIN, data and MAC keys. load copies the initial key into register 0, seeds every
 * register from it and sets the counter to 1. Each nextTransactionKeys call uses the register
 * named by the counter's lowest set bit, derives the three working keys from it, then refreshes
 * lower registers and moves the counter on. Registers, counter, shiftRegister and currentKey form
 * one shared state, and setShiftRegister must bring the last two up to date before any register is
 * read. Once the counter wraps to zero, or wipe is called, all registers are cleared and later
 * calls throw.
 */
package ng.com.gwabs.softpos.crypto.dukpt

import ng.com.gwabs.softpos.kernel.util.Bytes

/**
 * The terminal-side AES DUKPT state machine. Loaded with an initial key and its key ID,
 * it derives the PIN, data and MAC keys for each operation, advancing the transaction
 * counter after each use and ceasing (forcing a new initial key) once the counter
 * wraps around; ceased keys are wiped from memory.
 */
class DukptTerminal private constructor(
    private val initialKeyId: ByteArray,
    private val deriveKeyType: AesDukpt.KeyType,
) {
    /**
     * Slot i holds the key used when the counter's lowest set bit is bit i; null means that key
     * was consumed and must be skipped.
     */
    private val registers = arrayOfNulls<ByteArray>(32)
    private var counter: Int = 0
    /**
     * Always a single bit: the counter's lowest set bit, e.g. 4 when the counter is 12 (binary
     * 1100).
     */
    private var shiftRegister: Int = 1
    /**
     * Position of shiftRegister's bit, so 2 for counter 12; it picks the register in use.
     */
    private var currentKey: Int = 0
    private var ceased: Boolean = false

    /** The current transaction counter. */
    fun counter(): Int = counter

    /** The KSN for the current counter. */
    fun ksn(): ByteArray = AesDukpt.ksn(initialKeyId, counter)

    /**
     * Returns a copy so callers cannot alter the ID that every KSN and derivation input is built
     * from.
     */
    fun initialKeyId(): ByteArray = initialKeyId.copyOf()

    /**
     * True once the counter has exhausted and the terminal can no longer derive keys,
     * or after [wipe].
     */
    fun exhausted(): Boolean = ceased

    /**
     * Derives the three transaction keys (PIN, data, MAC) for the next operation at the
     * current KSN, then advances the counter and updates the key registers. Throws if
     * the terminal has exhausted its keys. Caller must wipe the returned keys after use.
     *
     * @param workingKeyType the AES working-key type to derive the transaction keys as
     *   (defaults to the initial key's type).
     */
    fun nextTransactionKeys(workingKeyType: AesDukpt.KeyType = deriveKeyType): TransactionKeys {
        if (ceased) throw IllegalStateException("DUKPT counter exhausted; terminal needs a new initial key")
        setShiftRegister()
        // A consumed register means no key exists for this counter, so the counter jumps by its
        // lowest set bit and the position is recomputed until a filled register is found.
        while (registers[currentKey] == null) {
            counter += shiftRegister
            if (counterOverflowed()) {
                cease()
                throw IllegalStateException("DUKPT counter exhausted; terminal needs a new initial key")
            }
            setShiftRegister()
        }
        val base = registers[currentKey] ?: error("DUKPT register missing")

        // The KSN and all three keys use the counter before it advances, so the same counter that
        // produced the keys is the one encoded in the returned KSN.
        val ksn = AesDukpt.ksn(initialKeyId, counter)
        val pin = derive(base, AesDukpt.KeyUsage.PIN_ENCRYPTION, workingKeyType)
        val data = derive(base, AesDukpt.KeyUsage.DATA_ENCRYPTION_ENCRYPT, workingKeyType) // data-encrypt side
        val mac = derive(base, AesDukpt.KeyUsage.MAC_GENERATION, workingKeyType)

        // Must run after the three derivations, since it wipes the base register they read.
        updateStateForNextTransaction()
        return TransactionKeys(ksn = ksn, pinKey = pin, dataKey = data, macKey = mac)
    }

    private fun derive(base: ByteArray, usage: AesDukpt.KeyUsage, type: AesDukpt.KeyType): ByteArray {
        // Each usage gets its own derivation input, so the three keys differ although they share
        // one base key.
        val d = AesDukpt.derivationData(initialKeyPurpose = false, usage = usage, derived = type, initialKeyId = initialKeyId, counter = counter)
        return try {
            AesDukpt.deriveKey(base, type, d)
        } finally {
            Bytes.wipe(d)
        }
    }

    private fun updateStateForNextTransaction() {
        // While the counter has at most 16 one bits, derive the lower registers from the
        // key at `currentKey` and step the counter by one; otherwise just consume that key
        // and skip ahead by its shift register.
        if (Integer.bitCount(counter) <= 16) {
            // Example: counter 1 has one set bit, so register 0 is re-derived and consumed and the
            // counter becomes 2, whose lowest set bit selects register 1 seeded at load.
            updateDerivationKeys(currentKey)
            consume(currentKey)
            counter += 1
        } else {
            consume(currentKey)
            // With more than 16 set bits no lower keys are made, and the counter skips ahead by
            // its lowest set bit.
            counter += shiftRegister
        }
        // Addition wraps a 32-bit Int, so overflow appears as an exact zero, e.g. 0x80000000 plus
        // 0x80000000.
        if (counterOverflowed()) cease()
    }

    /** Rederives registers [start] down to [0] from the key at `currentKey`. */
    private fun updateDerivationKeys(start: Int) {
        // Snapshot the base key before overwriting registers, so reading it is unaffected.
        val base = (registers[currentKey] ?: error("DUKPT register missing")).copyOf()
        try {
            var i = start
            // The bit walks from 1 shl start down to 1; with start 31 it begins at the sign bit,
            // and ushr lets it reach 0 so the loop ends.
            var bit = 1 shl start
            while (bit != 0) {
                // Register i gets a key bound to the current counter with bit i set.
                val d = AesDukpt.derivationData(initialKeyPurpose = false, usage = AesDukpt.KeyUsage.KEY_DERIVATION, derived = deriveKeyType, initialKeyId = initialKeyId, counter = counter or bit)
                val updated = try {
                    AesDukpt.deriveKey(base, deriveKeyType, d)
                } finally {
                    Bytes.wipe(d)
                }
                // The old register content is wiped before its slot is replaced.
                Bytes.wipe(registers[i])
                registers[i] = updated
                bit = bit ushr 1
                i--
            }
        } finally {
            Bytes.wipe(base)
        }
    }

    /** Finds the rightmost 1 bit of the counter to pick the working key + step size. */
    private fun setShiftRegister() {
        shiftRegister = 1
        currentKey = 0
        // Counter 0 has no set bit; without this return the loop below would never end.
        if (counter == 0) return
        while ((shiftRegister and counter) == 0) {
            shiftRegister = shiftRegister shl 1
            currentKey++
        }
    }

    private fun consume(index: Int) {
        Bytes.wipe(registers[index])
        registers[index] = null
    }

    private fun counterOverflowed(): Boolean = counter == 0

    private fun cease() {
        ceased = true
        wipe()
    }

    /** Wipes all derivation/transaction keys (call at shutdown or on cease). */
    fun wipe() {
        for (i in registers.indices) {
            Bytes.wipe(registers[i])
            registers[i] = null
        }
        // Setting ceased here makes a wiped terminal refuse transactions exactly like an exhausted
        // one.
        ceased = true
    }

    /**
     * The three derived working keys for one operation. They are fresh copies made
     * during derivation and not held by the terminal afterward; the caller must clear
     * them via [wipe] once the operation's crypto is done.
     */
    class TransactionKeys(
        val ksn: ByteArray,
        val pinKey: ByteArray,
        val dataKey: ByteArray,
        val macKey: ByteArray,
    ) {
        /**
         * The KSN is left as is; only the three keys are cleared.
         */
        fun wipe() {
            Bytes.wipe(pinKey)
            Bytes.wipe(dataKey)
            Bytes.wipe(macKey)
        }
    }

    companion object {
        /** The AES working-key type matching an initial-key length; throws if unsupported. */
        fun keyTypeForLength(lengthBytes: Int): AesDukpt.KeyType = when (lengthBytes) {
            16 -> AesDukpt.KeyType.AES128
            24 -> AesDukpt.KeyType.AES192
            32 -> AesDukpt.KeyType.AES256
            else -> throw IllegalArgumentException("Unsupported AES DUKPT initial key length: $lengthBytes")
        }

        /**
         * Loads [initialKey] (the plaintext initial key) for the given [initialKeyId]
         * (the 8-byte initial key ID). The terminal keeps its own copy and wipes
         * [initialKey] afterwards.
         *
         * [deriveKeyType] selects the derivation key size; by default it is derived from
         * the key length.
         */
        fun load(
            initialKey: ByteArray,
            initialKeyId: ByteArray,
            deriveKeyType: AesDukpt.KeyType = keyTypeForLength(initialKey.size),
        ): DukptTerminal {
            // A 16-byte key with the default type passes, while a 16-byte key declared AES256 is
            // rejected.
            require(initialKey.size == deriveKeyType.bytes) { "Initial key length does not match the key type" }
            require(initialKeyId.size == 8) { "Initial key ID must be 8 bytes" }
            val terminal = DukptTerminal(initialKeyId.copyOf(), deriveKeyType)
            // The initial key is loaded into register 0 at counter 0.
            terminal.registers[0] = initialKey.copyOf()
            // The caller's array is zeroed once copied; from here the terminal owns only its copy
            // in register 0.
            Bytes.wipe(initialKey)
            // currentKey 0 makes the seeding pass read the initial key from register 0 as its
            // base.
            terminal.counter = 0
            terminal.shiftRegister = 1
            terminal.currentKey = 0
            // Seed registers 31..0 from the initial key.
            terminal.updateDerivationKeys(31)
            // Advance to the first transaction counter.
            terminal.counter = 1
            // Counter 1 selects register 0, which the seeding pass rewrote, so the initial key
            // itself is never used for a transaction.
            return terminal
        }
    }
}
