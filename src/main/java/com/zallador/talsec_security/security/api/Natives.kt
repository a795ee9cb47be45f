/*
 * Loads a native library when the Natives object is first used, then exposes external JNI entry
 * points along with a pure-Kotlin decoding routine. The initializer runs a byte array through
 * decryptBytes and passes the result to System.loadLibrary, so every external call depends on that
 * step having run first. start(context) forwards to the two-argument native start, and stop is its
 * native counterpart. decryptBytes works on the caller's arrays in place, moving through its steps
 * by feeding an integer state through StateMixer. It XORs each whole group of four input bytes
 * with a word built from the key, and handles any trailing bytes one at a time.
 */
package com.zallador.talsec_security.security.api

import android.content.Context
import com.zallador.talsec.security.IntSum
import com.zallador.talsec.security.IntSumMinus
import com.zallador.talsec.security.LengthMixer
import com.zallador.talsec.security.StateMixer
import java.nio.charset.StandardCharsets

object Natives {
    init {
        // The native library name is stored encoded and decoded before loading
        val name = byteArrayOf()
        decryptBytes(name, byteArrayOf())
        System.loadLibrary(String(name, StandardCharsets.UTF_8).intern())
    }

    fun start(context: Context) {
        // Passes false for enableTestListener, so callers that supply only a context get the
        // native start with no test listener.
        start(context, false)
    }

    external fun start(context: Context, enableTestListener: Boolean)
    external fun stop()

    // Called by RootDetector2, KeyProbe and RootDetector.kt; each reply is a frame (see NativeCodec).
    external fun b(k1: Byte, k2: Byte): ByteArray?
    external fun c(sourceDirs: ByteArray, k1: Byte, k2: Byte): ByteArray?
    external fun l(k1: Byte, k2: Byte): ByteArray?
    external fun q(k1: Byte, k2: Byte): ByteArray?
    external fun a(k1: Byte, k2: Byte): ByteArray?
    external fun m(k1: Byte, k2: Byte): ByteArray?
    external fun i(context: Context, extras: ByteArray, k1: Byte, k2: Byte): ByteArray?
    external fun p(packageName: String, xorLevel: Byte, seed: Byte): ByteArray?

    /** Lets callers write `Natives.instance.x(...)` from Java and Kotlin alike. */
    @JvmField
    val instance: Natives = this

    /**
     * Decodes [input] in place using [key]. The key array is modified as well.
     * Runs as a state machine driven by [state].
     */
    @JvmStatic
    fun decryptBytes(input: ByteArray, key: ByteArray) {
        // source and input are the same array with no copy, so every write through data below
        // lands in the caller's buffer.
        val source = input
        var data: ByteArray? = null
        // On each pass this state goes through the bit arithmetic below and StateMixer.mix to give
        // selector, and the chosen branch sets the next state.
        var state = -585497720
        // tailIndex and nextTailIndex count trailing bytes past the last whole group of four, and
        // offset is where the current group starts. data and keyData stay null until the setup
        // branch assigns them, so reaching any other data-reading branch first would throw on !!.
        var tailIndex = 0
        var offset = 0
        var nextTailIndex = 0
        var keyData: ByteArray? = null
        loop@ while (true) {
            val mixed = (state and 0x1000000) * (state or 0x1000000) +
                (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
            val shifted = state ushr 8
            val folded = ((shifted.inv() or 0xf1cb17fb.toInt() or mixed) -
                ((shifted and 0xf1cb17fb.toInt()) or mixed)).inv()
            val reduced = -1081514022 - ((folded and 2) or (-10362931 - folded))
            val selector = StateMixer.mix(reduced or 0xe67a7917.toInt(), 2, reduced, -428181225)
            // This is the default next state. A branch that leaves the when without continue has
            // it replaced by -2079636786 at the bottom of the loop.
            state = -1057239115
            var flag = 1
            when (selector) {
                -1819084085 -> {
                    // Each index expression in this branch reduces to size - tailIndex; for
                    // example, (a or b) * 2 - (a xor b) equals a + b. The stored value 2*(k or d)
                    // - k - d equals k xor d: with k = 6 and d = 3 it is 14 - 6 - 3 = 5.
                    val size = data!!.size
                    val negTail = 0 - tailIndex
                    val readSize = data!!.size
                    val tail = 0 - negTail
                    val dataByte = data!![(readSize and tail.inv()) - (readSize.inv() and tail)]
                    val keySize = data!!.size
                    val keyByte = keyData!![(keySize or negTail) - (0x9bfb9859.toInt() and negTail.inv() and keySize) +
                        ((negTail or 0x9bfb9859.toInt()) and keySize)]
                    data!![(size or negTail) * 2 - (size xor negTail)] =
                        (((2 * (keyByte.toInt() or dataByte.toInt()).toByte()).toByte() - keyByte).toByte() - dataByte).toByte()
                    // For tailIndex from 1 to 3 this works out to tailIndex - 1. With 3, (5 - 3)
                    // or 2 is 2 and 4 - 2 gives 2; with 1, 4 or 0 is 4 and the result is 0.
                    nextTailIndex = 4 - ((5 - tailIndex) or (tailIndex and 2))
                    val current = tailIndex.toLong()
                    val bound = 2L
                    // The three-way compare yields -1, 0 or 1, and ushr 31 and 1 keeps only the
                    // sign bit, so below is 1 exactly when tailIndex < 2.
                    val below = (if (current < bound) -1 else if (current == bound) 0 else 1) ushr 31 and 1
                    state = if (below != 0) 2100390411 else -897645243
                    if (below != 0) {
                        continue@loop
                    }
                }
                -1350640889 -> {
                    // The condition reduces to size + negRemainder, which is input.size minus
                    // input.size % 4. flag therefore becomes 0 when there is no whole group of
                    // four, as with any input of 0 to 3 bytes.
                    val size = input.size
                    val negRemainder = 0 - input.size % 4
                    if ((size or negRemainder) - (0x3831aa16 and negRemainder.inv() and size) +
                        ((negRemainder or 0x3831aa16) and size) <= 0
                    ) {
                        flag = 0
                    }
                    state = if (flag != 0) -1469476344 else if (flag != 0) -897645243 else 1251644638
                    // Binds the working arrays and starts offset at 0. The group step's index math
                    // assumes offset stays a multiple of 4.
                    keyData = key
                    data = source
                    offset = 0
                    continue@loop
                }
                -477594107 -> {
                    // Both reads resolve to keyData[size - tailIndex], so keyByte and pairByte are
                    // the same byte. The stored value reduces to pairByte - negated, which is that
                    // key byte doubled and wrapped: 5 becomes 10 and 100 becomes -56. This is the
                    // step that changes the caller's key array.
                    val size = data!!.size
                    val negTail = 0 - tailIndex
                    val keyIndex = (size or negTail) - (0xe14783f0.toInt() and negTail.inv() and size) +
                        ((negTail or 0xe14783f0.toInt()) and size)
                    val keyByte = keyData!![keyIndex]
                    val pairSize = data!!.size
                    val pairByte = keyData!![(negTail or pairSize) * 2 - (pairSize xor negTail)].toInt()
                    val negated = 0 - keyByte
                    val merged = negated or pairByte
                    keyData!![keyIndex] = ((merged.toByte() - (2 * negated.toByte()).toByte()).toByte() +
                        (pairByte xor negated xor merged).toByte()).toByte()
                    continue@loop
                }
                // This is the only exit. The method reports no error and leaves its results in
                // input and key.
                769572960 -> return
                783648904 -> {
                    // ((-1 - offset) or 0xfffffffc) is -1 - (offset and 3), so when offset is a
                    // multiple of 4 the three indexes are offset + 3, + 2 and + 1. The key is read
                    // at the same indexes as the data, so it must be at least as long as input or
                    // the read throws ArrayIndexOutOfBoundsException.
                    val index3 = offset + 4 + ((-1 - offset) or 0xfffffffc.toInt())
                    val key3 = keyData!![index3].toInt()
                    // This equals key3 shl 24 whether the byte is positive or sign-extended
                    // negative. The following lines likewise place key2 at bits 16 to 23 and key1
                    // at bits 8 to 15.
                    val key3Shifted = (key3 and 0x1000000) * (key3 or 0x1000000) +
                        (key3 and 0xfeffffff.toInt()) * (key3.inv() and 0x1000000)
                    val offsetBit = offset and 2
                    val index2 = offset + 2 - offsetBit
                    val key2 = keyData!![index2].toInt() and 0xff
                    val key2Shifted = key2 * (key2.inv() and 0x10000)
                    val keyHigh = ((0x1bdaa809 or key2Shifted.inv() or key3Shifted) -
                        ((key2Shifted and 0x1bdaa809) or key3Shifted)).inv()
                    val index1 = offset + 1 - (offset and 1)
                    val key1 = keyData!![index1].toInt() and 0xff
                    val key1Shifted = key1 * (key1.inv() and 0x100)
                    val keyUpper = ((keyHigh or (key1Shifted.inv() or 0x4f34c9ef)) -
                        ((key1Shifted and 0x4f34c9ef) or keyHigh)).inv()
                    val key0 = keyData!![offset].toInt() and 0xff
                    val keyWord = IntSum.sum(keyUpper, key0, 1, (-1 - keyUpper) or (-1 - key0))
                    val data3 = data!![index3].toInt()
                    val data3Shifted = (data3 and 0x1000000) * (data3 or 0x1000000) +
                        (0xfeffffff.toInt() and data3) * (data3.inv() and 0x1000000)
                    val data2 = data!![index2].toInt() and 0xff
                    val data2Shifted = data2 * (data2.inv() and 0x10000)
                    val dataHigh = IntSumMinus.combine(
                        data3Shifted.inv() and 0x622bed86 and data2Shifted,
                        data2Shifted,
                        data3Shifted,
                        (0x622bed86 or data3Shifted) and data2Shifted
                    )
                    val data1 = data!![index1].toInt() and 0xff
                    val data1Shifted = data1 * (data1.inv() and 0x100)
                    val dataUpper = ((dataHigh or (data1Shifted.inv() or 0x853f6546.toInt())) -
                        ((0x853f6546.toInt() and data1Shifted) or dataHigh)).inv()
                    val data0 = data!![offset].toInt() and 0xff
                    val dataWord = IntSum.sum(dataUpper, data0, 1, (-1 - dataUpper) or (-1 - data0))
                    // Double.NaN compares false with everything, so the expression is always 1;
                    // ushr 31 then gives 0 and shiftedKey is keyWord unchanged.
                    val keyValue = keyWord.toDouble()
                    val shiftedKey = keyWord shl
                        ((if (keyValue < Double.NaN) -1 else if (keyValue == Double.NaN) 0 else 1) ushr 31)
                    // a + b - 2*(a and b) is a xor b, as in 6 + 3 - 2*2 = 5. The result is stored
                    // back low byte first, from offset up to index3.
                    val result = shiftedKey + dataWord - (shiftedKey and dataWord) * 2
                    data!![offset] = result.toByte()
                    data!![index1] = (result ushr 8).toByte()
                    data!![index2] = (result ushr 16).toByte()
                    data!![index3] = (result ushr 24).toByte()
                    // With offsetBit 0 this is offset + 4; for example, 0 becomes -11 - (-15) = 4.
                    offset = -11 - ((-15 - offset) or offsetBit)
                    val size = data!!.size
                    val remainder = LengthMixer.mix(data!!.size, 4, 0, 0)
                    val position = offset.toLong()
                    // (a and b.inv()) * 2 - (a xor b) equals a - b, so limit is size minus the
                    // LengthMixer value, and hasMore is 1 while offset is below it.
                    val limit = ((size and remainder.inv()) * 2 - (size xor remainder)).toLong()
                    val hasMore = (if (position < limit) -1 else if (position == limit) 0 else 1) ushr 31 and 1
                    // The net result is -1469476344 while groups remain and 1251644638 once they
                    // are done.
                    if (hasMore != 0) {
                        state = -897645243
                    } else {
                        state = 1251644638
                    }
                    if (hasMore != 0) {
                        state = -1469476344
                    }
                    continue@loop
                }
                1758587480 -> {
                    val size = data!!.size
                    // This reads keyData at size - nextTailIndex. Since the NaN compare never
                    // holds, flag stays 1 and state is always set to -1057239115.
                    val negNext = 0 - nextTailIndex
                    val keyValue = keyData!![(size or negNext) - (negNext.inv() and 0x310b7971 and size) +
                        ((0x310b7971 or negNext) and size)].toInt().toDouble()
                    if ((if (keyValue < Double.NaN) -1 else if (keyValue == Double.NaN) 0 else 1) <= -1) {
                        flag = 0
                    }
                    if (flag != 0) {
                        state = -1057239115
                    } else {
                        state = -897645243
                    }
                    // Commits the count computed earlier so that the tail and key-doubling steps
                    // index from it.
                    tailIndex = nextTailIndex
                    continue@loop
                }
                2013813686 -> {
                    // This is the number of bytes after the whole groups, from 0 to 3. below is 1
                    // only when it is 0, that is, when input.size is a multiple of 4.
                    nextTailIndex = data!!.size % 4
                    val current = nextTailIndex.toLong()
                    val bound = 1L
                    val below = (if (current < bound) -1 else if (current == bound) 0 else 1) ushr 31 and 1
                    state = if (below != 0) 2100390411 else -897645243
                    if (below != 0) {
                        continue@loop
                    }
                }
                else -> {
                    // Any selector not listed above sends the loop to -897645243.
                    state = -897645243
                    continue@loop
                }
            }
            // Reached only when the tail step or the remainder step falls through without
            // continue.
            state = -2079636786
        }
    }
}
