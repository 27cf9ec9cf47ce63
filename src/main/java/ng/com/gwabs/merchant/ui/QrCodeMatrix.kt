/*
 * Builds a QR Code symbol at error-correction level L from a string, encoded as UTF-8 in byte
 * mode, for versions 1 to 15. The process runs in this order: pick the smallest version from SPECS
 * that fits the payload, build the data codewords, split them into blocks with Reed-Solomon ECC
 * and interleave them, then draw the function patterns. After that the codewords are zigzagged
 * into the free modules, each of the eight masks is tried on a copy, and the copy with the lowest
 * penalty is kept. An isFunction grid is shared by all drawing steps. It marks reserved modules so
 * that codeword placement and masking skip them, which is why function patterns must be drawn
 * before codewords.
 */
package ng.com.gwabs.merchant.ui

import java.util.ArrayList
import kotlin.experimental.xor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Immutable result of encode, stored as a square grid indexed modules[row][column]. The only way
 * to get one is through the companion's encode.
 */
class QrCodeMatrix private constructor(
    val version: Int,
    val size: Int,
    private val modules: Array<BooleanArray>,
) {
    /**
     * Takes x as the column and y as the row, so the lookup is modules[y][x]. Coordinates outside
     * 0 until size throw IllegalArgumentException.
     */
    fun isDark(x: Int, y: Int): Boolean {
        require(x in 0 until size && y in 0 until size) {
            "Coordinates ($x,$y) out of bounds ($size)"
        }
        return modules[y][x]
    }

    companion object {
        /**
         * Throws IllegalArgumentException for an empty string or for more UTF-8 bytes than version
         * 15 holds. The byte count is what matters, so multi-byte characters use up capacity
         * faster than the character count suggests.
         */
        fun encode(text: String): QrCodeMatrix {
            val data = text.toByteArray(Charsets.UTF_8)
            require(data.isNotEmpty()) { "QR payload must not be empty" }
            // SPECS is in ascending version order, so this picks the smallest version that fits.
            // For example, a 17-byte payload fits version 1, but an 18-byte payload needs version
            // 2.
            val spec = SPECS.firstOrNull { data.size <= it.maxBytePayload }
                ?: throw IllegalArgumentException(
                    "QR payload exceeds Version 15 capacity (${data.size} bytes)",
                )

            val dataCodewords = encodeDataCodewords(data, spec)
            val allCodewords = addEccAndInterleave(dataCodewords, spec)
            // For example, version 1 gives 21 modules per side and version 15 gives 77.
            val size = spec.version * 4 + 17
            val baseModules = Array(size) { BooleanArray(size) }
            val isFunction = Array(size) { BooleanArray(size) }
            drawFunctionPatterns(spec, size, baseModules, isFunction)
            drawCodewords(allCodewords, size, baseModules, isFunction)

            var bestMask = 0
            var bestPenalty = Int.MAX_VALUE
            var bestModules: Array<BooleanArray>? = null
            for (mask in 0..7) {
                // Each trial works on its own deep copy, so every mask starts from the unmasked
                // base.
                val maskedModules = baseModules.cloneBooleanMatrix()
                applyMask(mask, size, maskedModules, isFunction)
                drawFormatBits(mask, size, maskedModules, isFunction)
                val penalty = penaltyScore(size, maskedModules)
                // The comparison is strict, so on equal penalties the lower mask number wins.
                if (penalty < bestPenalty) {
                    bestPenalty = penalty
                    bestMask = mask
                    bestModules = maskedModules
                }
            }
            val finalModules = bestModules ?: run {
                applyMask(bestMask, size, baseModules, isFunction)
                drawFormatBits(bestMask, size, baseModules, isFunction)
                baseModules
            }
            return QrCodeMatrix(spec.version, size, finalModules)
        }

        /**
         * Block layout and alignment-pattern positions for one version. Group 2 blocks are absent
         * when blocksG2 is 0.
         */
        private data class VersionSpec(
            val version: Int,
            val ecPerBlock: Int,
            val blocksG1: Int,
            val dataCwG1: Int,
            val blocksG2: Int = 0,
            val dataCwG2: Int = 0,
            val alignmentCenters: IntArray = IntArray(0),
        ) {
            val totalDataCodewords: Int
                get() = blocksG1 * dataCwG1 + blocksG2 * dataCwG2

            /**
             * Width of the byte-count field, which is wider from version 10 up.
             */
            val countBits: Int
                get() = if (version <= 9) 8 else 16

            /**
             * Whole bytes left after the 4-bit mode indicator and the count field. For version 1
             * this is (19*8 - 4 - 8) / 8 = 17, and for version 10 it is (274*8 - 4 - 16) / 8 =
             * 271.
             */
            val maxBytePayload: Int
                get() = (totalDataCodewords * 8 - 4 - countBits) / 8
        }

        /**
         * Must stay sorted by version, because encode picks the first entry that fits.
         */
        private val SPECS = listOf(
            VersionSpec(1, 7, 1, 19),
            VersionSpec(2, 10, 1, 34, alignmentCenters = intArrayOf(6, 18)),
            VersionSpec(3, 15, 1, 55, alignmentCenters = intArrayOf(6, 22)),
            VersionSpec(4, 20, 1, 80, alignmentCenters = intArrayOf(6, 26)),
            VersionSpec(5, 26, 1, 108, alignmentCenters = intArrayOf(6, 30)),
            VersionSpec(6, 18, 2, 68, alignmentCenters = intArrayOf(6, 34)),
            VersionSpec(7, 20, 2, 78, alignmentCenters = intArrayOf(6, 22, 38)),
            VersionSpec(8, 24, 2, 97, alignmentCenters = intArrayOf(6, 24, 42)),
            VersionSpec(9, 30, 2, 116, alignmentCenters = intArrayOf(6, 26, 46)),
            VersionSpec(10, 18, 2, 68, 2, 69, intArrayOf(6, 28, 50)),
            VersionSpec(11, 20, 4, 81, alignmentCenters = intArrayOf(6, 30, 54)),
            VersionSpec(12, 24, 2, 92, 2, 93, intArrayOf(6, 32, 58)),
            VersionSpec(13, 26, 4, 107, alignmentCenters = intArrayOf(6, 34, 62)),
            VersionSpec(14, 30, 3, 115, 1, 116, intArrayOf(6, 26, 46, 66)),
            VersionSpec(15, 22, 5, 87, 1, 88, intArrayOf(6, 26, 48, 70)),
        )

        /**
         * Packs the payload as a bit list and returns exactly totalDataCodewords bytes. The layout
         * is the byte-mode indicator 0100, the length, and the raw bytes. This is followed by up
         * to four zero terminator bits, zero-fill to a byte boundary, and then alternating
         * 0xEC/0x11 pad bytes.
         */
        private fun encodeDataCodewords(data: ByteArray, spec: VersionSpec): ByteArray {
            val totalBits = spec.totalDataCodewords * 8
            val bits = ArrayList<Int>(totalBits)
            bits.appendBits(0b0100, 4)
            bits.appendBits(data.size, spec.countBits)
            data.forEach { value -> bits.appendBits(value.toInt() and 0xFF, 8) }

            // The min stops the terminator from overflowing when the data almost fills capacity.
            // For example, "AB" in version 1 uses 4 + 8 + 16 = 28 bits, and the terminator brings
            // it to 32.
            repeat(min(4, totalBits - bits.size)) { bits.add(0) }
            while (bits.size % 8 != 0) bits.add(0)

            var padToggle = 0
            val padBytes = intArrayOf(0xEC, 0x11)
            // Continuing that example, 32 bits become 152 after 15 pad bytes, starting with 0xEC.
            while (bits.size < totalBits) {
                bits.appendBits(padBytes[padToggle and 1], 8)
                padToggle++
            }

            // Repacks the bits most-significant first, eight per codeword.
            return ByteArray(spec.totalDataCodewords) { index ->
                var value = 0
                repeat(8) { bitIndex ->
                    value = (value shl 1) or bits[index * 8 + bitIndex]
                }
                value.toByte()
            }
        }

        /**
         * Splits the data into the group 1 blocks, then the group 2 blocks, each one codeword
         * longer. It computes ecPerBlock ECC bytes per block with one shared divisor, then emits
         * all data interleaved column by column, followed by all ECC interleaved the same way.
         */
        private fun addEccAndInterleave(data: ByteArray, spec: VersionSpec): ByteArray {
            val divisor = reedSolomonDivisor(spec.ecPerBlock)
            val dataBlocks = ArrayList<ByteArray>(spec.blocksG1 + spec.blocksG2)
            val eccBlocks = ArrayList<ByteArray>(spec.blocksG1 + spec.blocksG2)
            var offset = 0

            repeat(spec.blocksG1) {
                val block = data.copyOfRange(offset, offset + spec.dataCwG1)
                offset += spec.dataCwG1
                dataBlocks.add(block)
                eccBlocks.add(reedSolomonRemainder(block, divisor))
            }
            repeat(spec.blocksG2) {
                val block = data.copyOfRange(offset, offset + spec.dataCwG2)
                offset += spec.dataCwG2
                dataBlocks.add(block)
                eccBlocks.add(reedSolomonRemainder(block, divisor))
            }

            // For version 10 this is 274 data codewords plus 4 × 18 ECC codewords, 346 in total.
            val out = ByteArray(
                spec.totalDataCodewords + (spec.blocksG1 + spec.blocksG2) * spec.ecPerBlock,
            )
            var outIndex = 0
            val maxDataLen = max(spec.dataCwG1, spec.dataCwG2)
            // When i equals dataCwG1, only the longer group 2 blocks still have a byte. For
            // version 10 at i = 68, only the last two blocks contribute.
            for (i in 0 until maxDataLen) {
                for (block in dataBlocks) {
                    if (i < block.size) out[outIndex++] = block[i]
                }
            }
            for (i in 0 until spec.ecPerBlock) {
                for (ecc in eccBlocks) {
                    out[outIndex++] = ecc[i]
                }
            }
            return out
        }

        /**
         * Fills every reserved region and marks it in isFunction, so that drawCodewords and
         * applyMask leave it alone.
         */
        private fun drawFunctionPatterns(
            spec: VersionSpec,
            size: Int,
            modules: Array<BooleanArray>,
            isFunction: Array<BooleanArray>,
        ) {
            // Row 6 and column 6 alternate dark and light, starting dark. The finder patterns
            // drawn next overwrite the ends of these lines.
            for (i in 0 until size) {
                setFunctionModule(6, i, i % 2 == 0, modules, isFunction)
                setFunctionModule(i, 6, i % 2 == 0, modules, isFunction)
            }

            // Centers three modules in from the corners. The 9×9 area includes the light separator
            // ring, which drawFinderPattern clips at the edge.
            drawFinderPattern(3, 3, size, modules, isFunction)
            drawFinderPattern(size - 4, 3, size, modules, isFunction)
            drawFinderPattern(3, size - 4, size, modules, isFunction)

            val centers = spec.alignmentCenters
            for (yi in centers.indices) {
                for (xi in centers.indices) {
                    // Skip the three corners that overlap the finder patterns.
                    if ((yi == 0 && xi == 0) ||
                        (yi == 0 && xi == centers.lastIndex) ||
                        (yi == centers.lastIndex && xi == 0)
                    ) {
                        continue
                    }
                    // Each pair of center coordinates gives one pattern. For example, version 7
                    // has centers 6, 22 and 38, which give 9 − 3 = 6 patterns.
                    drawAlignmentPattern(centers[xi], centers[yi], modules, isFunction)
                }
            }

            // Mask 0 is used here only to reserve the format-bit modules; encode redraws them for
            // each trial mask.
            drawFormatBits(0, size, modules, isFunction)
            if (spec.version >= 7) {
                drawVersionBits(spec.version, size, modules, isFunction)
            }
        }

        private fun drawFinderPattern(
            cx: Int,
            cy: Int,
            size: Int,
            modules: Array<BooleanArray>,
            isFunction: Array<BooleanArray>,
        ) {
            // Rings are dark at Chebyshev distance 0, 1 and 3, and light at 2 and 4. Distance 4 is
            // the separator, and only its in-bounds cells are drawn.
            for (dy in -4..4) {
                for (dx in -4..4) {
                    val x = cx + dx
                    val y = cy + dy
                    if (x !in 0 until size || y !in 0 until size) continue
                    val dist = max(abs(dx), abs(dy))
                    setFunctionModule(x, y, dist != 2 && dist != 4, modules, isFunction)
                }
            }
        }

        private fun drawAlignmentPattern(
            cx: Int,
            cy: Int,
            modules: Array<BooleanArray>,
            isFunction: Array<BooleanArray>,
        ) {
            // Draws a 5×5 pattern that is dark except for the ring at distance 1. The centers come
            // from the spec and keep all 25 cells inside the matrix.
            for (dy in -2..2) {
                for (dx in -2..2) {
                    val dist = max(abs(dx), abs(dy))
                    setFunctionModule(cx + dx, cy + dy, dist != 1, modules, isFunction)
                }
            }
        }

        private fun drawFormatBits(
            mask: Int,
            size: Int,
            modules: Array<BooleanArray>,
            isFunction: Array<BooleanArray>,
        ) {
            // For example, mask 0 gives the 5-bit value 8, and mask 7 gives 15.
            val data = (1 shl 3) or mask // Error correction level L = 01.
            var rem = data
            // Appends the 10-bit BCH remainder by polynomial division by 0x537. Each of the ten
            // steps shifts left and subtracts the generator whenever bit 10 is set.
            repeat(10) {
                rem = (rem shl 1) xor ((rem ushr 9) * 0x537)
            }
            val bits = ((data shl 10) or rem) xor 0x5412

            // First copy around the top-left finder. It skips (8,6) and (6,8) because those cells
            // belong to the timing lines.
            for (i in 0..5) setFunctionModule(8, i, bit(bits, i), modules, isFunction)
            setFunctionModule(8, 7, bit(bits, 6), modules, isFunction)
            setFunctionModule(8, 8, bit(bits, 7), modules, isFunction)
            setFunctionModule(7, 8, bit(bits, 8), modules, isFunction)
            for (i in 9..14) {
                setFunctionModule(14 - i, 8, bit(bits, i), modules, isFunction)
            }

            // Second copy, split between the top-right finder (bits 0–7) and the bottom-left
            // finder (bits 8–14).
            for (i in 0..7) {
                setFunctionModule(size - 1 - i, 8, bit(bits, i), modules, isFunction)
            }
            for (i in 8..14) {
                setFunctionModule(8, size - 15 + i, bit(bits, i), modules, isFunction)
            }
            // Sets the single module beside the bottom-left finder, which is dark for every mask.
            setFunctionModule(8, size - 8, true, modules, isFunction)
        }

        private fun drawVersionBits(
            version: Int,
            size: Int,
            modules: Array<BooleanArray>,
            isFunction: Array<BooleanArray>,
        ) {
            // Computes the 12-bit BCH remainder of the 6-bit version number using generator
            // 0x1F25, which gives an 18-bit word.
            var rem = version
            repeat(12) {
                rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25)
            }
            val bits = (version shl 12) or rem
            for (i in 0 until 18) {
                val dark = bit(bits, i)
                // Fills two mirrored 6×3 blocks, one next to the top-right finder and one next to
                // the bottom-left finder. For version 7 (size 45), a runs from 34 to 36 and b from
                // 0 to 5.
                val a = size - 11 + (i % 3)
                val b = i / 3
                setFunctionModule(a, b, dark, modules, isFunction)
                setFunctionModule(b, a, dark, modules, isFunction)
            }
        }

        /**
         * Fills the free modules in two-column strips from the right edge, alternating upward and
         * downward. Within a strip it visits the right column before the left.
         */
        private fun drawCodewords(
            codewords: ByteArray,
            size: Int,
            modules: Array<BooleanArray>,
            isFunction: Array<BooleanArray>,
        ) {
            var bitIndex = 0
            val totalBits = codewords.size * 8
            var right = size - 1
            var upward = true

            while (right >= 1) {
                // Column 6 holds the vertical timing line, so the strip shifts one column left and
                // keeps the strips paired.
                if (right == 6) right--
                for (i in 0 until size) {
                    val y = if (upward) size - 1 - i else i
                    for (j in 0..1) {
                        val x = right - j
                        if (isFunction[y][x]) continue

                        // Reads bits most-significant first. For example, bitIndex 10 reads
                        // codeword 1, shifted right by 5. Free modules left over after the last
                        // codeword stay light.
                        val dark = bitIndex < totalBits &&
                            ((codewords[bitIndex ushr 3].toInt() ushr (7 - (bitIndex and 7))) and 1) != 0
                        modules[y][x] = dark
                        bitIndex++
                    }
                }
                upward = !upward
                right -= 2
            }
        }

        /**
         * Flips only data modules where the mask condition holds, so function patterns and format
         * bits stay as drawn.
         */
        private fun applyMask(
            mask: Int,
            size: Int,
            modules: Array<BooleanArray>,
            isFunction: Array<BooleanArray>,
        ) {
            for (y in 0 until size) {
                for (x in 0 until size) {
                    if (!isFunction[y][x] && maskMatches(mask, x, y)) {
                        modules[y][x] = !modules[y][x]
                    }
                }
            }
        }

        /**
         * Any value outside 0..7 matches nothing, so the mask leaves the grid unchanged.
         */
        private fun maskMatches(mask: Int, x: Int, y: Int): Boolean =
            when (mask) {
                0 -> (x + y) % 2 == 0
                1 -> y % 2 == 0
                2 -> x % 3 == 0
                3 -> (x + y) % 3 == 0
                4 -> (x / 3 + y / 2) % 2 == 0
                5 -> (x * y) % 2 + (x * y) % 3 == 0
                6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
                7 -> ((x + y) % 2 + (x * y) % 3) % 2 == 0
                else -> false
            }

        /**
         * Returns a lower-is-better score that sums four rules: long same-colour runs, 2×2
         * same-colour blocks, finder-like sequences, and dark/light imbalance.
         */
        private fun penaltyScore(size: Int, modules: Array<BooleanArray>): Int {
            var score = 0

            // Scores 3 when a run reaches 5 modules and 1 more for each module after that. A run
            // of 7 therefore scores 5. Run counting starts fresh in each line.
            fun scoreLine(samples: BooleanArray) {
                var runColor = samples[0]
                var runLen = 1
                for (i in 1 until samples.size) {
                    if (samples[i] == runColor) {
                        runLen++
                        if (runLen == 5) score += 3 else if (runLen > 5) score++
                    } else {
                        runColor = samples[i]
                        runLen = 1
                    }
                }
            }

            for (y in 0 until size) scoreLine(modules[y])
            for (x in 0 until size) {
                val column = BooleanArray(size) { y -> modules[y][x] }
                scoreLine(column)
            }

            // Overlapping blocks each count, so a 3×2 single-colour area scores 6.
            for (y in 0 until size - 1) {
                for (x in 0 until size - 1) {
                    val c = modules[y][x]
                    if (c == modules[y][x + 1] && c == modules[y + 1][x] && c == modules[y + 1][x + 1]) {
                        score += 3
                    }
                }
            }

            // Looks for the patterns dark-light-dark-dark-dark-light-dark followed by four light
            // modules, and the same sequence reversed with the light modules first.
            fun matchesFinderLike(bits: BooleanArray): Boolean {
                val a = bits[0] && !bits[1] && bits[2] && bits[3] && bits[4] &&
                    !bits[5] && bits[6] && !bits[7] && !bits[8] && !bits[9] && !bits[10]
                val b = !bits[0] && !bits[1] && !bits[2] && !bits[3] &&
                    bits[4] && !bits[5] && bits[6] && bits[7] && bits[8] &&
                    !bits[9] && bits[10]
                return a || b
            }

            // The window end stays in range because x stops at size − 11. Each match adds 40, both
            // here and in the column scan below.
            for (y in 0 until size) {
                for (x in 0..size - 11) {
                    val bits = booleanArrayOf(
                        modules[y][x], modules[y][x + 1], modules[y][x + 2],
                        modules[y][x + 3], modules[y][x + 4], modules[y][x + 5],
                        modules[y][x + 6], modules[y][x + 7], modules[y][x + 8],
                        modules[y][x + 9], modules[y][x + 10],
                    )
                    if (matchesFinderLike(bits)) score += 40
                }
            }
            for (x in 0 until size) {
                for (y in 0..size - 11) {
                    val bits = booleanArrayOf(
                        modules[y][x], modules[y + 1][x], modules[y + 2][x],
                        modules[y + 3][x], modules[y + 4][x], modules[y + 5][x],
                        modules[y + 6][x], modules[y + 7][x], modules[y + 8][x],
                        modules[y + 9][x], modules[y + 10][x],
                    )
                    if (matchesFinderLike(bits)) score += 40
                }
            }

            val dark = modules.sumOf { row -> row.count { it } }
            val total = size * size
            // Penalize each 5% step that the dark ratio deviates from 50%.
            val k = (abs(dark * 20 - total * 10) + total - 1) / total - 1
            if (k > 0) score += k * 10
            return score
        }

        /**
         * Every function-pattern write goes through here, so isFunction stays in step with
         * modules.
         */
        private fun setFunctionModule(
            x: Int,
            y: Int,
            dark: Boolean,
            modules: Array<BooleanArray>,
            isFunction: Array<BooleanArray>,
        ) {
            modules[y][x] = dark
            isFunction[y][x] = true
        }

        /**
         * Appends the low length bits most-significant first. For example, appendBits(0b0100, 4)
         * appends 0, 1, 0, 0.
         */
        private fun MutableList<Int>.appendBits(value: Int, length: Int) {
            for (i in length - 1 downTo 0) {
                add((value ushr i) and 1)
            }
        }

        /**
         * Copies each row array, so masking a copy never changes the original rows.
         */
        private fun Array<BooleanArray>.cloneBooleanMatrix(): Array<BooleanArray> =
            Array(size) { y -> this[y].clone() }

        private fun bit(value: Int, index: Int): Boolean = ((value ushr index) and 1) != 0

        /**
         * Returns the coefficients of the generator polynomial ∏(x − 2^i) for i = 0 until degree,
         * highest power first. The leading 1 is left out, so there are exactly degree bytes. It
         * starts from the constant polynomial 1 and multiplies in one root per pass.
         */
        private fun reedSolomonDivisor(degree: Int): ByteArray {
            val result = ByteArray(degree)
            result[degree - 1] = 1
            var root = 1
            repeat(degree) {
                for (j in 0 until degree) {
                    result[j] = gfMultiply(result[j].toInt() and 0xFF, root).toByte()
                    if (j + 1 < degree) result[j] = (result[j] xor result[j + 1])
                }
                root = gfMultiply(root, 0x02)
            }
            return result
        }

        /**
         * Polynomial long division done as a shift register. For each data byte it shifts the
         * remainder left, then adds the divisor scaled by the leading term. The result has the
         * same length as the divisor.
         */
        private fun reedSolomonRemainder(data: ByteArray, divisor: ByteArray): ByteArray {
            val result = ByteArray(divisor.size)
            for (value in data) {
                val factor = (result[0] xor value).toInt() and 0xFF
                result.copyInto(result, destinationOffset = 0, startIndex = 1)
                result[result.lastIndex] = 0
                for (i in divisor.indices) {
                    result[i] = (result[i] xor gfMultiply(divisor[i].toInt() and 0xFF, factor).toByte()).toByte()
                }
            }
            return result
        }

        /**
         * Multiplies in GF(256) by shift-and-add over the bits of y, most-significant first, and
         * reduces by 0x11D whenever bit 8 is set. Both inputs must lie in 0..255, and the result
         * stays in that range.
         */
        private fun gfMultiply(x: Int, y: Int): Int {
            var z = 0
            for (i in 7 downTo 0) {
                z = (z shl 1) xor ((z ushr 7) * 0x11D)
                z = z xor (((y ushr i) and 1) * x)
            }
            return z
        }
    }
}
