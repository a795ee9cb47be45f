/*
 * Pairs a label with a nullable array of strings and gives the pair value semantics: equality and
 * hashing compare array contents, not array identity. toString assembles its text from fixed
 * pieces that decodeBytes produces at runtime. decodeBytes is an in-place loop driven by an
 * integer state. Each pass maps the state to a selector, and one branch does a step and chooses
 * the next state, until the return branch runs. The steps XOR the data with the key in
 * little-endian 4-byte words, then handle up to three trailing bytes one at a time.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets

data class TaggedStrings(
    val label: String,
    val entries: Array<String>?
) {
    /**
     * Arrays compare by identity by default, so entries are compared by content here. Two null
     * entries are equal, while null and non-null are not. The javaClass check requires the exact
     * runtime class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (TaggedStrings::class.java != other?.javaClass) return false
        other as TaggedStrings
        if (label != other.label) return false
        if (entries != null) {
            if (other.entries == null) return false
            if (!entries.contentEquals(other.entries)) return false
        } else if (other.entries != null) return false
        return true
    }

    /**
     * Mirrors equals by combining the label hash with the content hash of entries, or 0 for null,
     * so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = label.hashCode()
        result = 31 * result + (entries?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val label = this.label
        // contentToString on a null array yields the text null instead of throwing.
        val entries = this.entries.contentToString()
        // Each fixed piece is decoded in place, read as UTF-8 and interned. The result is
        // concatenated as head, label, middle, entries, suffix.
        val prefix = byteArrayOf()
        decodeBytes(prefix, byteArrayOf())
        val head = String(prefix, StandardCharsets.UTF_8).intern()
        val separator = byteArrayOf()
        decodeBytes(separator, byteArrayOf())
        val middle = String(separator, StandardCharsets.UTF_8).intern()
        val suffix = byteArrayOf(-37)
        decodeBytes(suffix, byteArrayOf())
        return head + label + middle + entries + String(suffix, StandardCharsets.UTF_8).intern()
    }

    companion object {
        /** Decodes the obfuscated bytes of [input] in place with [key]. */
        @JvmStatic
        fun decodeBytes(input: ByteArray, key: ByteArray) {
            // With an empty key the input is left unchanged. Every other path indexes the key at
            // data positions, so the key must hold at least input.size bytes.
            if (key.isEmpty()) return
            val data = input
            var keyBytes: ByteArray? = null
            var state = -1003175592
            var remainder = 0
            var tailIndex = 0
            var offset = 0
            var target: ByteArray? = null
            while (true) {
                // Equals state shl 24: only one of the two products is nonzero, and that product
                // is 0x1000000 * state.
                val spread = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                val folded = ((shifted.inv() or 0xbeb383ec.toInt() or spread) -
                    ((shifted and 0xbeb383ec.toInt()) or spread)).inv()
                val mixed = -1171264002 - ((folded and 2) or (-130029571 - folded))
                // The selector is a fixed mix of the state. An unmatched selector runs nothing and
                // reaches the reset at the end of the loop.
                when (0xbdd888e4.toInt() xor (mixed.inv() + (mixed or 1) * 2)) {
                    -1922532006 -> {
                        // Reads a key byte and compares it with NaN, which is always false. order
                        // is therefore 1, and the next state is 935800592. tailIndex takes the
                        // current remainder.
                        val length = target!!.size
                        val negIndex = 0 - remainder
                        val d = keyBytes!![ByteMath5.combine(
                            0,
                            (length and 2) or ArithmeticOps.multiplyAdd(negIndex, -4, 1, length),
                            negIndex * 3,
                            1
                        )].toDouble()
                        val order = if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1
                        state = if ((if (order <= -1) 0 else 1) != 0) 935800592 else -1671996003
                        tailIndex = remainder
                        continue
                    }
                    -1486048729 -> {
                        // negRem is input.size % 4, and the subtraction identity gives input.size
                        // minus that, the bytes in whole blocks. When there is at least one block
                        // the next state is -1515449616; otherwise it is -10521562.
                        val length = input.size
                        val negRem = 0 - (0 - input.size % 4)
                        val hasRemainder =
                            if ((length and negRem.inv()) - (length.inv() and negRem) <= 0) 0 else 1
                        state = if (hasRemainder != 0) -1515449616 else 935800592
                        if (hasRemainder == 0) {
                            state = -10521562
                        }
                        // The caller's arrays are worked on directly, not copied.
                        keyBytes = key
                        target = data
                        offset = 0
                        continue
                    }
                    -497756741 -> {
                        // index and the second read both reduce to target.size - tailIndex, so
                        // current and other are the same key byte c. The stored value is (c xor
                        // c.inv()) + 2c + 1 = 2c, wrapped to a byte; for example, 0x41 becomes
                        // 0x82. The key array is changed in place.
                        val keyArray = keyBytes!!
                        val length = target!!.size
                        val negIndex = 0 - tailIndex
                        val index = (length or negIndex) * 2 - (length xor negIndex)
                        val current = keyArray[index]
                        val lengthAgain = target!!.size
                        val other = keyArray[(negIndex or lengthAgain) -
                            (0x45569591 and negIndex.inv() and lengthAgain) +
                            ((negIndex or 0x45569591) and lengthAgain)]
                        val sum = (other.toInt() xor current.toInt().inv()).toByte() +
                            (2 * (other.toInt() or current.toInt()).toByte()).toByte()
                        keyArray[index] = (sum.toByte() + 1).toByte()
                    }
                    256719606 -> {
                        // Block step. With offset a multiple of 4, top, third and second are
                        // offset + 3, offset + 2 and offset + 1. Each group of four key bytes and
                        // four data bytes is read as a little-endian word, with the top byte
                        // shifted 24 and the others 16 and 8.
                        val t = target!!
                        val k = keyBytes!!
                        val top = offset - 1 - (offset or 0xfffffffc.toInt())
                        val topKey = k[top].toInt()
                        val keyTop = (topKey and 0x1000000) * (topKey or 0x1000000) +
                            (topKey and 0xfeffffff.toInt()) * (topKey.inv() and 0x1000000)
                        val plusTwo = offset + 2
                        val third = plusTwo - (offset and 2)
                        val thirdKey = k[third].toInt() and 0xff
                        val keyThird = thirdKey * (thirdKey.inv() and 0x10000)
                        val keyHigh = IntSum.sum(keyThird, keyTop, 1, (-1 - keyThird) or (-1 - keyTop))
                        val second = plusTwo + ((-1 - offset) or 0xfffffffe.toInt())
                        val secondKey = k[second].toInt() and 0xff
                        val keySecond = secondKey * (secondKey.inv() and 0x100)
                        val keyUpper = keySecond - 1 - (keyHigh.inv() or keySecond)
                        val firstKey = k[offset].toInt() and 0xff
                        val keyWord = ((firstKey or (keyUpper.inv() or 0xd2faa664.toInt())) -
                            ((keyUpper and 0xd2faa664.toInt()) or firstKey)).inv()
                        val topData = t[top].toInt()
                        val dataTop = (topData and 0x1000000) * (topData or 0x1000000) +
                            (0xfeffffff.toInt() and topData) * (topData.inv() and 0x1000000)
                        val thirdData = t[third].toInt() and 0xff
                        val secondData = t[second].toInt() and 0xff
                        val dataSecond = secondData * (secondData.inv() and 0x100)
                        val firstData = t[offset].toInt() and 0xff
                        val dataThird = thirdData * (thirdData.inv() and 0x10000)
                        // Comparisons with NaN are false, so order is 1 and keyShifted equals
                        // keyWord.
                        val d = keyWord.toDouble()
                        val order = if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1
                        val keyShifted = keyWord shl (order ushr 31)
                        val dataHigh = -659933419 - ((dataTop and 2) or (1983400305 - dataTop))
                        val dataUpper = (dataHigh xor dataThird.inv()) + (dataHigh or dataThird) * 2 + 1
                        val dataLower = (dataUpper xor firstData) + (dataUpper and firstData) * 2
                        val dataWord = (dataLower or dataSecond) -
                            (0x8249843b.toInt() and dataSecond.inv() and dataLower) +
                            ((dataSecond or 0x8249843b.toInt()) and dataLower)
                        val decoded = StateMixer.mix(keyShifted or dataWord, 2, keyShifted, dataWord)
                        // The mixed word is written back low byte first over the same four
                        // positions.
                        t[offset] = decoded.toByte()
                        t[second] = (decoded ushr 8).toByte()
                        t[third] = (decoded ushr 16).toByte()
                        t[top] = (decoded ushr 24).toByte()
                        // (x xor 4) + 2*(x and 4) equals x + 4, so offset moves to the next block.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = t.size
                        // limit is length + negRem, which is length - length % 4, the end of the
                        // last whole block. For length 10 it is 8, so blocks start at 0 and 4, and
                        // bytes 8 and 9 are left for the tail steps.
                        val negRem = 0 - t.size % 4
                        val limit = ((length or negRem) * 2 - (length xor negRem)).toLong()
                        // more is 1 while offset < limit, which keeps state -1515449616. Once the
                        // blocks are done the state becomes -10521562.
                        val more = (offset.toLong().compareTo(limit) ushr 31) and 1
                        if (more != 0) {
                            state = -1515449616
                        } else {
                            state = 935800592
                        }
                        if (more != 0) {
                            continue
                        }
                        state = -10521562
                        continue
                    }
                    1429728656 -> {
                        // remainder is the count of bytes after the last whole block, 0 to 3.
                        // below is 1 only when it is 0.
                        remainder = target!!.size % 4
                        val below = (remainder.toLong().compareTo(1L) ushr 31) and 1
                        state = if (below != 0) -1216566512 else 935800592
                        if (below != 0) {
                            continue
                        }
                        state = -1058029970
                        continue
                    }
                    1870596681 -> return
                    1879000533 -> {
                        // Tail step, with L = target.size. All three indices reduce to L -
                        // tailIndex. ~k + 2*(k or 1) equals k xor 1, so after the two further XORs
                        // the byte becomes k xor c. For L = 10 and tailIndex 2, index 8 is
                        // processed.
                        val t = target!!
                        val length = t.size
                        val negIndex = 0 - tailIndex
                        val back = 0 - negIndex
                        val joined = back or length
                        val lengthAgain = t.size
                        val current = t[(back xor lengthAgain) - (lengthAgain.inv() and back) * 2]
                        val lengthThird = t.size
                        val keyByte = keyBytes!![(negIndex or lengthThird) * 2 - (lengthThird xor negIndex)]
                        t[joined - back * 2 + (length xor back xor joined)] =
                            ((keyByte.toInt().inv().toByte() + (2 * (keyByte.toInt() or 1).toByte()).toByte())
                                xor current.toInt() xor 1).toByte()
                        // ~t + 2t equals t - 1, so remainder counts down. below is 1 while
                        // tailIndex < 2.
                        remainder = tailIndex.inv() + tailIndex * 2
                        val below = (tailIndex.toLong().compareTo(2L) ushr 31) and 1
                        state = if (below != 0) -1216566512 else 935800592
                        if (below != 0) {
                            continue
                        }
                        state = -1058029970
                        continue
                    }
                    else -> {
                    }
                }
                // Branches that end without continue, and unmatched selectors, resume from this
                // state.
                state = 935800592
            }
        }
    }
}
