/*
 * Base for checks that build a CheckState and pass it to report. report logs the status under a
 * decoded label, logs the reporter's reaction code when any part is inactive, and forwards that
 * code through reportCode when the first part is inactive. Subclasses either call report directly,
 * or wrap a block with createCheckTask and pass it to submitCheckTask, which reports whatever
 * buildResult returns. isEnabled and isActive are fixed at false here. Labels and TAG are decoded
 * from byte arrays by decryptCheckBytes; TAG is decoded once, when the companion object
 * initializes.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets

/**
 * An abstract handler for threat checking, responsible for reporting threat events.
 *
 * @see AbstractHandler
 */
abstract class ThreatCheck(
    eventBus: EventBus,
    val reporter: ThreatListener
) : AbstractHandler(eventBus) {

    /**
     * Both flags are false unless a subclass overrides them again.
     */
    override fun isEnabled(): Boolean = false

    override fun isActive(): Boolean = false

    /**
     * Reports the status of the threat check based on the given CheckState.
     *
     * @param status The CheckState representing the status of the threat check.
     */
    fun report(status: CheckState) {
        reporter.reactionCodes.code
        val statusLabel = byteArrayOf()
        // Each label is decoded in place before being interned and logged.
        decryptCheckBytes(statusLabel, byteArrayOf())
        log(String(statusLabel, StandardCharsets.UTF_8).intern(), status)
        // When any part of status is inactive, the current reaction code is logged as well.
        if (status.hasAnyInactive()) {
            val codeLabel = byteArrayOf()
            decryptCheckBytes(codeLabel, byteArrayOf())
            log(String(codeLabel, StandardCharsets.UTF_8).intern(), reporter.reactionCodes.code)
        }
        // Only an inactive first part triggers reportCode, so a status that is inactive elsewhere
        // is logged but not forwarded to the listener.
        if (status.isFirstInactive()) {
            // The code is read at report time, so it reflects the listener's reactionCodes as they
            // are now.
            val code = reporter.reactionCodes.code
            val sourceLabel = byteArrayOf()
            decryptCheckBytes(sourceLabel, byteArrayOf())
            reporter.reportCode(code, String(sourceLabel, StandardCharsets.UTF_8).intern())
        }
    }

    /** Wraps [block] as a task whose state [submitCheckTask] reports. */
    fun createCheckTask(block: () -> CheckState): ResultSupplier = ResultSupplier(block)

    /**
     * Reports the state that buildResult produces for the task built by createCheckTask.
     */
    fun submitCheckTask(task: ResultSupplier) {
        report(buildResult(task))
    }

    companion object {
        @JvmField
        val TAG: String

        /**
         * TAG is decoded once, when the companion object is first initialized, and then interned.
         */
        init {
            val tagBytes = byteArrayOf()
            decryptCheckBytes(tagBytes, byteArrayOf())
            TAG = String(tagBytes, StandardCharsets.UTF_8).intern()
        }

        /**
         * Decodes [bytes] in place using [keyBytes]; the key array is modified as well.
         */
        @JvmStatic
        private fun decryptCheckBytes(bytes: ByteArray, keyBytes: ByteArray) {
            // Runs as a loop driven by state. Each pass derives a branch value from state, the
            // branch works on key and data and picks the next state, and only the return branch
            // ends it. data refers to the same array as bytes, so the caller's array is changed.
            val source = bytes
            lateinit var key: ByteArray
            var remaining = 0
            var offset = 0
            var position = 0
            // Starting state; every later state is set by the branches.
            var state = 1180709023
            lateinit var data: ByteArray
            while (true) {
                // These steps mix state into the value that the when dispatches on.
                val movedLowByte = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shiftedDown = state ushr 8
                var flag = 1
                val rotated = IntSum.sum(shiftedDown, movedLowByte, 1, (-1 - shiftedDown) or (-1 - movedLowByte))
                val added = (rotated xor 0xf3f8baed.toInt()) + (rotated and 0xf3f8baed.toInt()) * 2
                when (added - 814310662 - (added and 0xcf769afa.toInt()) * 2) {
                    -2000520841 -> {
                        // Trailing-byte branch: a comparison with NaN never gives -1, so flag
                        // stays 1 and state becomes 1565752577, and position takes the value of
                        // remaining.
                        val length = data.size
                        val count = 0 - (0 - remaining)
                        val d = key[(length and count.inv()) * 2 - (length xor count)].toDouble()
                        if ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 1565752577 else 1621215041
                        if (flag == 0) {
                            state = -1164716566
                        }
                        position = remaining
                        continue
                    }
                    -870579640 -> {
                        // Whole-group branch. It builds an int from four key bytes and one from
                        // four data bytes at offset and the derived indices, combines the two, and
                        // writes the result back into data with the lowest byte at data[offset].
                        val idx3 = offset - 1 - (offset or 0xfffffffc.toInt())
                        val keyByte3 = key[idx3].toInt()
                        val keyHigh = (keyByte3 and 0x1000000) * (keyByte3 or 0x1000000) +
                            (keyByte3 and 0xfeffffff.toInt()) * (keyByte3.inv() and 0x1000000)
                        val idx2 = offset + 3 + ((-1 - offset) or 0xfffffffd.toInt())
                        val keyByte2 = key[idx2].toInt() and 0xff
                        val keyMid = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyUpper = ((0xb46b5cf6.toInt() or keyMid.inv() or keyHigh) -
                            ((keyMid and 0xb46b5cf6.toInt()) or keyHigh)).inv()
                        val idx1 = IntSumMinus.combine(0xf821c5cc.toInt() and offset, offset, 1, 0xf821c5cd.toInt() and offset)
                        val keyByte1 = key[idx1].toInt() and 0xff
                        val keyLow = keyByte1 * (keyByte1.inv() and 0x100)
                        val keyByte0 = key[offset].toInt() and 0xff
                        val keyWord = ((keyLow + keyUpper - (keyLow and keyUpper)) and keyByte0.inv()) + keyByte0
                        val dataByte3 = data[idx3].toInt()
                        val dataHigh = (dataByte3 and 0x1000000) * (dataByte3 or 0x1000000) +
                            (0xfeffffff.toInt() and dataByte3) * (dataByte3.inv() and 0x1000000)
                        val dataByte2 = data[idx2].toInt() and 0xff
                        val dataMid = dataByte2 * (dataByte2.inv() and 0x10000)
                        val dataUpper = ((dataHigh or (dataMid.inv() or 0xaf2f3113.toInt())) -
                            ((dataMid and 0xaf2f3113.toInt()) or dataHigh)).inv()
                        val dataByte1 = data[idx1].toInt() and 0xff
                        val dataLow = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataPart = IntSum.sum(dataLow, dataUpper, 1, (-1 - dataLow) or (-1 - dataUpper))
                        val dataWord = dataPart - 1 - ((data[offset].toInt() and 0xff).inv() or dataPart)
                        val d = keyWord.toDouble()
                        // Any comparison with NaN is false, so the shift amount is 0 and
                        // keyShifted equals keyWord.
                        val keyShifted = keyWord shl ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) ushr 31)
                        val keyAdded = (keyShifted xor 0xe715d017.toInt()) + (keyShifted and 0xe715d017.toInt()) * 2
                        val word = keyAdded + dataWord - (keyAdded and dataWord) * 2
                        data[offset] = word.toByte()
                        data[idx1] = (word ushr 8).toByte()
                        data[idx2] = (word ushr 16).toByte()
                        data[idx3] = (word ushr 24).toByte()
                        // Equals offset + 4, because an xor plus twice the and is the sum.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = data.size
                        val remainder = LengthMixer.mix(data.size, 4, 0, 0)
                        val current = offset.toLong()
                        val limit = ((length and remainder.inv()) * 2 - (length xor remainder)).toLong()
                        // While offset is still below limit, state is set for another group;
                        // otherwise control falls through to the shared state at the end.
                        if ((((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1) != 0) {
                            state = 1910359311
                            continue
                        }
                    }
                    -97532338 -> {
                        // Count of bytes after the last whole group, for example 2 for size 10;
                        // the next state depends on whether it is zero.
                        remaining = data.size % 4
                        val current = remaining.toLong()
                        val limit = 1L
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    // Rewrites one key byte at an index derived from position and data.size.
                    298177592 -> {
                        val length = data.size
                        val negPosition = 0 - position
                        val keyIndex = ByteMath5.combine(0, (length and 2) or ArithmeticOps.multiplyAdd(negPosition, -4, 1, length), negPosition * 3, 1)
                        val b = key[keyIndex]
                        val length1 = data.size
                        val index = 0 - negPosition
                        val combined = index or length1
                        val b1 = key[ReverseArithmeticOps.subtractProductAdd(index, 2, combined, length1 xor index xor combined)]
                        key[keyIndex] = ((b1.toInt() xor b.toInt()).toByte() +
                            (2 * (b1.toInt() and b.toInt()).toByte()).toByte()).toByte()
                        state = 1565752577
                        continue
                    }
                    // Only exit from the loop.
                    373627814 -> return
                    // Rewrites one data byte from a data byte and a key byte chosen by position,
                    // then recomputes remaining; the next state depends on whether position is
                    // below 2.
                    975213712 -> {
                        val length = data.size
                        val negPosition = 0 - position
                        val length1 = data.size
                        val inverted = negPosition.inv()
                        val b = data[(length1 or negPosition) - (0xd8e528c6.toInt() and inverted and length1) +
                            ((0xd8e528c6.toInt() or negPosition) and length1)]
                        val length2 = data.size
                        val b1 = key[(length2 xor inverted) + (length2 or negPosition) * 2 + 1]
                        data[(length or negPosition) * 2 - (length xor negPosition)] = ((b1 - b).toByte() +
                            (2 * (b1.toInt().inv() and b.toInt()).toByte()).toByte()).toByte()
                        // position.inv() + position * 2 equals position - 1; for example, position
                        // 2 gives 1.
                        remaining = position.inv() + position * 2
                        val current = position.toLong()
                        val limit = 2L
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    // Entry branch that binds key and data to the caller's arrays and resets
                    // offset. The test equals bytes.size minus bytes.size % 4, so flag is cleared
                    // when there is no whole group, such as for size 3.
                    1548321255 -> {
                        val length = bytes.size
                        val remainder = 0 - (0 - bytes.size % 4)
                        if ((length and remainder.inv()) - (length.inv() and remainder) <= 0) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = 1910359311
                        } else {
                            state = 1621215041
                        }
                        key = keyBytes
                        data = source
                        offset = 0
                        continue
                    }
                    else -> {
                    }
                }
                // Branches that fall through, including the empty else, land here and take a fixed
                // next state.
                state = 1621215041
            }
        }
    }
}
