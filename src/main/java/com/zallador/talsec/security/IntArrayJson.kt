/*
 * Serializes an IntArray into a JSONObject as a JSONArray, under an entry name that decodeBytes
 * produces at runtime from a byte array read as UTF-8. decodeBytes is a loop driven by an integer
 * state. On each pass it turns the state into a selector, and the matching branch does one step
 * and sets the next state, until the return branch runs. The steps set up the arrays, XOR the data
 * with the key one little-endian 4-byte word at a time, then process the one to three trailing
 * bytes singly, all in place on the caller's arrays.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * accept reads this array directly as a JVM field. It iterates it at call time and does not copy
 * it.
 */
class IntArrayJson(@JvmField val value: IntArray) : JsonConsumer {
    @Throws(JSONException::class)
    override fun accept(json: JSONObject) {
        // Elements are appended in array order, so JSON index i holds value[i]. An empty value
        // yields an empty JSONArray.
        val array = JSONArray()
        for (item in value) {
            array.put(item)
        }
        // The entry name comes from decoding these bytes in place and reading them as UTF-8.
        // Interning makes repeated calls share one String instance.
        val name = byteArrayOf()
        decodeBytes(name, byteArrayOf())
        // JSONObject.put replaces any mapping already under this name, so calling accept twice on
        // one object still leaves a single entry.
        json.put(String(name, StandardCharsets.UTF_8).intern(), array)
    }

    companion object {
        /** Decodes the obfuscated bytes of [input] in place with [key]. */
        @JvmStatic
        fun decodeBytes(input: ByteArray, key: ByteArray) {
            val data = input
            // target and keyBytes stay null until the setup branch assigns them, and every other
            // branch dereferences them with !!, so setup must run first. Every key index is also a
            // data index, so the key needs at least input.size bytes.
            var target: ByteArray? = null
            var state = -585497720
            // Number of trailing bytes still to process, counting down. The tail byte handled is
            // at target.size - tailIndex.
            var tailIndex = 0
            // Start index of the current 4-byte block. It stays a multiple of 4 and grows by 4 per
            // block.
            var offset = 0
            var remainder = 0
            var keyBytes: ByteArray? = null
            while (true) {
                // For any int this sum equals state shl 24. If bit 24 is set, the first product is
                // 0x1000000 * state and the second is zero; otherwise the reverse holds.
                val spread = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                val folded = ((shifted.inv() or 0xf1cb17fb.toInt() or spread) -
                    ((shifted and 0xf1cb17fb.toInt()) or spread)).inv()
                val mixed = -1081514022 - ((folded and 2) or (-10362931 - folded))
                // Each pass maps the current state to a selector, and exactly one branch of the
                // when below runs for it.
                val selector = StateMixer.mix(mixed or 0xe67a7917.toInt(), 2, mixed, -428181225)
                state = -1057239115
                var flag = 1
                when (selector) {
                    -1819084085 -> {
                        // Tail step, with L = target.size. The data byte c and key byte k are both
                        // taken from index L - tailIndex. The stored value, 2*(k or c) - k - c,
                        // equals k xor c. For L = 7 and tailIndex = 3, the byte at index 4 is
                        // processed.
                        val t = target!!
                        val length = t.size
                        val negIndex = 0 - tailIndex
                        val lengthAgain = t.size
                        val back = 0 - negIndex
                        val current = t[(lengthAgain and back.inv()) - (lengthAgain.inv() and back)]
                        val lengthThird = t.size
                        val keyByte = keyBytes!![(lengthThird or negIndex) -
                            (0x9bfb9859.toInt() and negIndex.inv() and lengthThird) +
                            ((negIndex or 0x9bfb9859.toInt()) and lengthThird)]
                        t[(length or negIndex) * 2 - (length xor negIndex)] =
                            (((2 * (keyByte.toInt() or current.toInt()).toByte()).toByte() - keyByte).toByte() -
                                current).toByte()
                        // For tailIndex 1, 2 or 3 this gives tailIndex - 1. For example, 3 gives 4
                        // - (2 or 2) = 2.
                        remainder = 4 - ((5 - tailIndex) or (tailIndex and 2))
                        // below is 1 exactly when tailIndex < 2, taken from the sign bit of
                        // compareTo.
                        val below = (tailIndex.toLong().compareTo(2L) ushr 31) and 1
                        state = if (below != 0) 2100390411 else -897645243
                        if (below != 0) {
                            continue
                        }
                    }
                    -1350640889 -> {
                        // Setup. The masked expression reduces to length + negRem, which is the
                        // count of bytes in whole 4-byte blocks. flag becomes 0 when there are
                        // none, and that picks a different next state.
                        val length = input.size
                        val negRem = 0 - input.size % 4
                        if ((length or negRem) - (0x3831aa16 and negRem.inv() and length) +
                            ((negRem or 0x3831aa16) and length) <= 0
                        ) {
                            flag = 0
                        }
                        state = if (flag != 0) -1469476344 else if (flag != 0) -897645243 else 1251644638
                        // key and input are used as they are, so the caller sees both arrays
                        // changed.
                        keyBytes = key
                        target = data
                        offset = 0
                        continue
                    }
                    -477594107 -> {
                        // Both reads use index target.size - tailIndex, so current and other are
                        // the same key byte. The result is written back into the key array itself.
                        val t = target!!
                        val k = keyBytes!!
                        val length = t.size
                        val negIndex = 0 - tailIndex
                        val index = (length or negIndex) - (0xe14783f0.toInt() and negIndex.inv() and length) +
                            ((negIndex or 0xe14783f0.toInt()) and length)
                        val current = k[index]
                        val lengthAgain = t.size
                        val other = k[(negIndex or lengthAgain) * 2 - (lengthAgain xor negIndex)]
                        val negated = 0 - current.toInt()
                        val merged = negated or other.toInt()
                        k[index] = ((merged.toByte() - (2 * negated.toByte()).toByte()).toByte() +
                            (other.toInt() xor negated xor merged).toByte()).toByte()
                        continue
                    }
                    769572960 -> return
                    783648904 -> {
                        // Block step. Because offset is a multiple of 4, top, third and second
                        // come to offset + 3, offset + 2 and offset + 1. For example, offset 8
                        // covers bytes 8 to 11.
                        val t = target!!
                        val k = keyBytes!!
                        val top = offset + 4 + ((-1 - offset) or 0xfffffffc.toInt())
                        val topKey = k[top].toInt()
                        // keyTop is the top key byte shifted left 24, as in spread. keyThird and
                        // keySecond are the unsigned bytes shifted left 16 and 8, because a value
                        // below 256 always has the masked bit set in its complement. These are
                        // merged with the low byte into a little-endian word, and the data bytes
                        // are handled the same way below.
                        val keyTop = (topKey and 0x1000000) * (topKey or 0x1000000) +
                            (topKey and 0xfeffffff.toInt()) * (topKey.inv() and 0x1000000)
                        val evenBit = offset and 2
                        val third = offset + 2 - evenBit
                        val thirdKey = k[third].toInt() and 0xff
                        val keyThird = thirdKey * (thirdKey.inv() and 0x10000)
                        val keyHigh = ((0x1bdaa809 or keyThird.inv() or keyTop) -
                            ((keyThird and 0x1bdaa809) or keyTop)).inv()
                        val second = offset + 1 - (offset and 1)
                        val secondKey = k[second].toInt() and 0xff
                        val keySecond = secondKey * (secondKey.inv() and 0x100)
                        val keyUpper = ((keyHigh or (keySecond.inv() or 0x4f34c9ef)) -
                            ((keySecond and 0x4f34c9ef) or keyHigh)).inv()
                        val firstKey = k[offset].toInt() and 0xff
                        val keyWord = IntSum.sum(keyUpper, firstKey, 1, (-1 - keyUpper) or (-1 - firstKey))
                        val topData = t[top].toInt()
                        val dataTop = (topData and 0x1000000) * (topData or 0x1000000) +
                            (0xfeffffff.toInt() and topData) * (topData.inv() and 0x1000000)
                        val thirdData = t[third].toInt() and 0xff
                        val dataThird = thirdData * (thirdData.inv() and 0x10000)
                        val dataHigh = IntSumMinus.combine(
                            dataTop.inv() and 0x622bed86 and dataThird,
                            dataThird,
                            dataTop,
                            (0x622bed86 or dataTop) and dataThird
                        )
                        val secondData = t[second].toInt() and 0xff
                        val dataSecond = secondData * (secondData.inv() and 0x100)
                        val dataUpper = ((dataHigh or (dataSecond.inv() or 0x853f6546.toInt())) -
                            ((0x853f6546.toInt() and dataSecond) or dataHigh)).inv()
                        val firstData = t[offset].toInt() and 0xff
                        val dataWord = IntSum.sum(dataUpper, firstData, 1, (-1 - dataUpper) or (-1 - firstData))
                        // Any comparison with NaN is false, so order is 1, the shift is by zero,
                        // and keyShifted equals keyWord.
                        val d = keyWord.toDouble()
                        val order = if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1
                        val keyShifted = keyWord shl (order ushr 31)
                        // a + b - 2*(a and b) equals a xor b, so decoded is the key word XORed
                        // with the data word. It is stored back low byte first.
                        val decoded = keyShifted + dataWord - (keyShifted and dataWord) * 2
                        t[offset] = decoded.toByte()
                        t[second] = (decoded ushr 8).toByte()
                        t[third] = (decoded ushr 16).toByte()
                        t[top] = (decoded ushr 24).toByte()
                        // With evenBit 0, -11 - (-15 - offset) is offset + 4, which moves to the
                        // next block.
                        offset = -11 - ((-15 - offset) or evenBit)
                        val length = t.size
                        val negRem = LengthMixer.mix(t.size, 4, 0, 0)
                        val limit = ((length and negRem.inv()) * 2 - (length xor negRem)).toLong()
                        // more is 1 while offset < limit. In that case the two ifs leave
                        // -1469476344 as the next state; otherwise it is 1251644638.
                        val more = (offset.toLong().compareTo(limit) ushr 31) and 1
                        if (more != 0) {
                            state = -897645243
                        } else {
                            state = 1251644638
                        }
                        if (more != 0) {
                            state = -1469476344
                        }
                        continue
                    }
                    1758587480 -> {
                        // Reads the key byte at target.size - remainder. A NaN comparison is
                        // false, so flag stays 1 and the next state is -1057239115. tailIndex then
                        // starts the countdown from remainder.
                        val length = target!!.size
                        val negRem = 0 - remainder
                        val d = keyBytes!![(length or negRem) - (negRem.inv() and 0x310b7971 and length) +
                            ((0x310b7971 or negRem) and length)].toDouble()
                        if ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = -1057239115
                        } else {
                            state = -897645243
                        }
                        tailIndex = remainder
                        continue
                    }
                    2013813686 -> {
                        // remainder is the number of bytes after the last whole block, 0 to 3.
                        // below is 1 only when it is 0.
                        remainder = target!!.size % 4
                        val below = (remainder.toLong().compareTo(1L) ushr 31) and 1
                        state = if (below != 0) 2100390411 else -897645243
                        if (below != 0) {
                            continue
                        }
                    }
                    else -> {
                        // An unmatched selector moves to a fixed state instead of leaving the
                        // loop.
                        state = -897645243
                        continue
                    }
                }
                // Branches that leave the when without continue resume from this state.
                state = -2079636786
            }
        }
    }
}
