/*
 * Runs three root checks in turn and reports the combined outcome as a CheckState. scheduleCheck
 * wraps the checks with createCheckTask and passes the task to submitCheckTask; inside it, the
 * files-directory path is tested for marker substrings, then a file is scanned line by line for
 * the same markers, then the package name goes through a native round trip that carries its own
 * check byte. Each positive check calls reportDetection, and malformed native replies call
 * reportError. Every path, marker and report label is produced by decodeString, which transforms a
 * byte array in place with a key and interns the text.
 */
package com.zallador.talsec.security

import android.content.Context
import com.zallador.talsec_security.security.api.Natives
import java.io.BufferedReader
import java.io.FileReader
import java.nio.charset.StandardCharsets
import kotlin.random.Random

/**
 * Root check on the ThreatCheck framework; performCheck only delegates to scheduleCheck, so every
 * run goes through the same task submission path.
 */
class RootDetector(eventBus: EventBus, listener: ThreatListener) : ThreatCheck(eventBus, listener) {

    override fun performCheck(context: Context) {
        scheduleCheck(context)
    }

    /**
     * Streams the file named by the decoded path and stops at the first line that contains any
     * marker; hit is the first marker in list order found on that line. Any exception, such as the
     * file being absent or unreadable, gives false, and use closes the reader on every path.
     */
    fun scanMarkerFile(): Boolean {
        return try {
            BufferedReader(FileReader(decodeString(byteArrayOf(), byteArrayOf()))).use { reader ->
                val hit = reader.lineSequence().firstNotNullOfOrNull { line ->
                    markers.firstOrNull { marker -> line.contains(marker) }
                }
                if (hit != null) {
                    // The detail sent is the marker's position in markers, not the matching line:
                    // a line that contains only markers[2] reports "2".
                    reportDetection(decodeString(byteArrayOf(), byteArrayOf()), markers.indexOf(hit).toString())
                }
                hit != null
            }
        } catch (e: Exception) {
            decodeString(byteArrayOf(), byteArrayOf())
            e.toString()
            false
        }
    }

    /**
     * The path is lowercased before the substring test, and that lowercased path is the detail
     * reported on a hit.
     */
    fun hasMarkerInFilesDir(context: Context): Boolean {
        val filesDirString = context.filesDir.absolutePath.lowercase()
        val detected = markers.any { marker -> filesDirString.contains(marker) }

        if (detected) {
            reportDetection(decodeString(byteArrayOf(), byteArrayOf()), filesDirString)
        }

        return detected
    }

    /**
     * Sends the package name with two random single bytes to Natives.instance.p and checks the
     * reply. Every reply byte is XORed with seed; the last byte is a check value and the rest is
     * the payload. The check value must equal xorLevel XORed with every payload byte. Only a
     * one-byte payload of 1 means rooted; a null reply, a bad check value, a known error or
     * failure code, an ignored code or a malformed payload all give false.
     */
    fun verifyPackageName(packageName: String): Boolean {
        val random = Random.Default
        var xorLevel = random.nextBytes(1).first()
        val seed = random.nextBytes(1).first()
        val response = Natives.instance.p(packageName, xorLevel, seed)
        val prefix = decodeString(byteArrayOf(), byteArrayOf())
        var root: Boolean? = null
        var resultArray: ByteArray?
        if (response == null) {
            reportError(prefix, decodeString(byteArrayOf(), byteArrayOf()))
            resultArray = null
        } else {
            // Widening seed to Int and narrowing back keeps only the low eight bits, so this is a
            // plain byte XOR: 0x7A with seed 0x13 gives 0x69.
            val body = response.map { byte -> (byte.toInt() xor seed.toInt()).toByte() }
            resultArray = body.dropLast(1).toByteArray()
            val padReceivedSum = body.last()

            //Calculate xorLevel and compare it with last byte of received package
            if (response.size != 1) {
                for (byte in resultArray) {
                    xorLevel = (xorLevel.toInt() xor byte.toInt()).toByte()
                }
            }
            // Compare the payload against the known response codes
            if (padReceivedSum != xorLevel) {
                reportError(prefix, decodeString(byteArrayOf(), byteArrayOf()))
                resultArray = null
            } else if (resultArray.contentEquals(errorResponse)) {
                reportError(prefix, decodeString(byteArrayOf(), byteArrayOf()))
                resultArray = null
            } else if (resultArray.contentEquals(failureResponse)) {
                reportError(prefix, decodeString(byteArrayOf(), byteArrayOf()))
                resultArray = null
            } else if (resultArray.contentEquals(ignoredResponse)) {
                resultArray = null
            }
        }
        if (resultArray != null) {
            // A valid result is a single byte holding 0 or 1
            if (!(resultArray.size == 1 && (resultArray[0] == 0.toByte() || resultArray[0] == 1.toByte()))) {
                reportError(prefix, decodeString(byteArrayOf(), byteArrayOf()))
            } else {
                root = resultArray[0] == 1.toByte()
            }
        }
        // A null root, meaning no usable result, counts the same as a 0 result and gives false.
        if (root ?: false) {
            reportDetection(decodeString(byteArrayOf(), byteArrayOf()), decodeString(byteArrayOf(), byteArrayOf()))
            return true
        }
        return false
    }


    fun scheduleCheck(context: Context) {
        val runnable = createCheckTask {
            // Short-circuit evaluation runs the file scan only if the directory check found
            // nothing, and runs the native call only if both earlier checks came back clean.
            val isDetected = hasMarkerInFilesDir(context) || scanMarkerFile() ||
                verifyPackageName(context.packageName)

            // The first argument is true only when no check detected anything.
            CheckState(!isDetected, true, true)
        }
        submitCheckTask(runnable)
    }

    companion object {

        @JvmField
        val markers: List<String> = listOf(
            decodeString(byteArrayOf(), byteArrayOf()),
            decodeString(byteArrayOf(), byteArrayOf()),
            decodeString(byteArrayOf(), byteArrayOf()),
            decodeString(byteArrayOf(), byteArrayOf()),
            decodeString(byteArrayOf(), byteArrayOf()),
            decodeString(byteArrayOf(), byteArrayOf()),
            decodeString(byteArrayOf(), byteArrayOf())
        )

        /**
         * The input array is overwritten, so a given data array must be passed only once; intern
         * returns the canonical instance of equal text.
         */
        private fun decodeString(data: ByteArray, key: ByteArray): String {
            decryptInPlace(data, key)
            return String(data, StandardCharsets.UTF_8).intern()
        }

        // Deobfuscates data in place using key, driven by a flattened state machine
        private fun decryptInPlace(data: ByteArray, key: ByteArray) {
            // Runs as a state loop. Each pass derives a selector from state and runs the matching
            // branch; that branch either picks the next state and continues, or returns.
            var keyBytes: ByteArray? = null
            var remainder = 0
            var offset = 0
            var tailIndex = 0
            var state = 1180709023
            var target: ByteArray? = null
            while (true) {
                val stateHigh = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val stateShifted = state ushr 8
                var flag = 1
                // Only the selector values listed in the when below trigger work; any other value
                // falls through to the reset at the end of the loop.
                val mixed = IntSum.sum(stateShifted, stateHigh, 1, (-1 - stateShifted) or (-1 - stateHigh))
                val selector = (mixed xor 0xf3f8baed.toInt()) + (mixed and 0xf3f8baed.toInt()) * 2
                when (selector - 814310662 - (selector and 0xcf769afa.toInt()) * 2) {
                    -2000520841 -> {
                        // Records the current remainder as tailIndex before the next trailing-byte
                        // step. The flag picks between two next states, and a cleared flag forces
                        // a third one.
                        val length = target!!.size
                        val index = 0 - (0 - remainder)
                        val value = keyBytes!![(length and index.inv()) * 2 - (length xor index)].toDouble()
                        val order = if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1
                        if (order <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 1565752577 else 1621215041
                        if (flag == 0) {
                            state = -1164716566
                        }
                        tailIndex = remainder
                        continue
                    }
                    -870579640 -> {
                        // Handles one group of four bytes at offset through offset+3. For offset
                        // 0, index3 works out to 0 - 1 - (-4) = 3 and index2 to 0 + 3 + (-1) = 2.
                        val keyArray = keyBytes!!
                        val out = target!!
                        val index3 = offset - 1 - (offset or 0xfffffffc.toInt())
                        val key3 = keyArray[index3].toInt()
                        val key3Part = (key3 and 0x1000000) * (key3 or 0x1000000) +
                            (key3 and 0xfeffffff.toInt()) * (key3.inv() and 0x1000000)
                        val index2 = offset + 3 + ((-1 - offset) or 0xfffffffd.toInt())
                        val key2 = keyArray[index2].toInt() and 0xff
                        val key2Part = key2 * (key2.inv() and 0x10000)
                        val keyUpper = ((0xb46b5cf6.toInt() or key2Part.inv() or key3Part) -
                            ((key2Part and 0xb46b5cf6.toInt()) or key3Part)).inv()
                        val index1 = IntSumMinus.combine(0xf821c5cc.toInt() and offset, offset, 1, 0xf821c5cd.toInt() and offset)
                        val key1 = keyArray[index1].toInt() and 0xff
                        val key1Part = key1 * (key1.inv() and 0x100)
                        val key0 = keyArray[offset].toInt() and 0xff
                        // The key word is assembled little-endian, with keyArray[offset] as the
                        // lowest byte, and the data word below is assembled the same way.
                        val keyWord = ((key1Part + keyUpper - (key1Part and keyUpper)) and key0.inv()) + key0
                        val data3 = out[index3].toInt()
                        val data3Part = (data3 and 0x1000000) * (data3 or 0x1000000) +
                            (0xfeffffff.toInt() and data3) * (data3.inv() and 0x1000000)
                        val data2 = out[index2].toInt() and 0xff
                        val data2Part = data2 * (data2.inv() and 0x10000)
                        val dataUpper = ((data3Part or (data2Part.inv() or 0xaf2f3113.toInt())) -
                            ((data2Part and 0xaf2f3113.toInt()) or data3Part)).inv()
                        val data1 = out[index1].toInt() and 0xff
                        val data1Part = data1 * (data1.inv() and 0x100)
                        val dataMixed = IntSum.sum(data1Part, dataUpper, 1, (-1 - data1Part) or (-1 - dataUpper))
                        val dataWord = dataMixed - 1 - ((out[offset].toInt() and 0xff).inv() or dataMixed)
                        val keyValue = keyWord.toDouble()
                        val order = if (keyValue < Double.NaN) -1 else if (keyValue == Double.NaN) 0 else 1
                        val shifted = keyWord shl (order ushr 31)
                        val salted = (shifted xor 0xe715d017.toInt()) + (shifted and 0xe715d017.toInt()) * 2
                        val word = salted + dataWord - (salted and dataWord) * 2
                        // The combined 32-bit word is written back little-endian over the same
                        // four data bytes.
                        out[offset] = word.toByte()
                        out[index1] = (word ushr 8).toByte()
                        out[index2] = (word ushr 16).toByte()
                        out[index3] = (word ushr 24).toByte()
                        // Because (a xor b) + 2*(a and b) equals a + b, this advances offset by
                        // exactly 4.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = out.size
                        val lengthMixed = LengthMixer.mix(out.size, 4, 0, 0)
                        val position = offset.toLong()
                        val limit = ((length and lengthMixed.inv()) * 2 - (length xor lengthMixed)).toLong()
                        val cmp = if (position < limit) -1 else if (position == limit) 0 else 1
                        // A negative cmp, meaning position is below limit, sets its sign bit and
                        // selects the state for another four-byte group.
                        if (((cmp ushr 31) and 1) != 0) {
                            state = 1910359311
                            continue
                        }
                    }
                    -97532338 -> {
                        // Computes how many trailing bytes lie outside whole four-byte groups; for
                        // a 6-byte array this is 2. A value below 1 leads to one next state, and
                        // any other value leads to another.
                        remainder = target!!.size % 4
                        val value = remainder.toLong()
                        val bound = 1L
                        val cmp = if (value < bound) -1 else if (value == bound) 0 else 1
                        val below = (cmp ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    298177592 -> {
                        val keyArray = keyBytes!!
                        val out = target!!
                        val length = out.size
                        val negTail = 0 - tailIndex
                        // Updates one key byte for the trailing part, using indices derived from
                        // the array length and tailIndex.
                        val index = ByteMath5.combine(0, (length and 2) or ArithmeticOps.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1)
                        val current = keyArray[index].toInt()
                        val length1 = out.size
                        val tail = 0 - negTail
                        val combined = tail or length1
                        val other = keyArray[ReverseArithmeticOps.subtractProductAdd(tail, 2, combined, length1 xor tail xor combined)].toInt()
                        keyArray[index] = ((other xor current).toByte() + (2 * (other and current).toByte()).toByte()).toByte()
                        state = 1565752577
                        continue
                    }
                    // The only exit from the loop.
                    373627814 -> return
                    975213712 -> {
                        val keyArray = keyBytes!!
                        val out = target!!
                        val length = out.size
                        val negTail = 0 - tailIndex
                        val length1 = out.size
                        val inverted = negTail.inv()
                        // Transforms one trailing data byte using a key byte, with both positions
                        // derived from the length and tailIndex.
                        val current = out[(length1 or negTail) - (0xd8e528c6.toInt() and inverted and length1) +
                            ((0xd8e528c6.toInt() or negTail) and length1)].toInt()
                        val length2 = out.size
                        val other = keyArray[(length2 xor inverted) + (length2 or negTail) * 2 + 1].toInt()
                        out[(length or negTail) * 2 - (length xor negTail)] =
                            ((other - current).toByte() + (2 * (other.inv() and current).toByte()).toByte()).toByte()
                        // Since ~t + 2t equals t - 1, this sets remainder to tailIndex - 1, which
                        // counts the trailing positions down.
                        remainder = tailIndex.inv() + tailIndex * 2
                        val value = tailIndex.toLong()
                        val bound = 2L
                        val cmp = if (value < bound) -1 else if (value == bound) 0 else 1
                        val below = (cmp ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    // Entry state: it binds keyBytes and target and resets offset to 0. Because (a
                    // and ~b) - (~a and b) equals a - b, the test is size minus size % 4, the
                    // bytes in whole groups. A 6-byte array gives 4 and keeps the flag set, while
                    // a 3-byte array gives 0 and clears it.
                    1548321255 -> {
                        val length = data.size
                        val rest = 0 - (0 - data.size % 4)
                        if ((length and rest.inv()) - (length.inv() and rest) <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) 1910359311 else 1621215041
                        keyBytes = key
                        target = data
                        offset = 0
                        continue
                    }
                    else -> {}
                }
                // Every branch that neither continues nor returns ends here and resets state to
                // this same value.
                state = 1621215041
            }
        }
    }

}
