package com.zallador.talsec.security

import android.content.Context

import java.nio.charset.StandardCharsets

/**
 * Holds three lazily created SecurePreferences instances and exposes small helpers that write,
 * compare, test and clear entries in them. Every helper other than decode reads a lateinit store,
 * so initialize must run first or the access throws UninitializedPropertyAccessException.
 */
internal object SecureStore {
    /**
     * Set only inside initialize; the three stores are separate instances, so clearing one leaves
     * the entries of the others untouched.
     */
    lateinit var primaryStore: SecurePreferences
    lateinit var secondaryStore: SecurePreferences
    lateinit var tertiaryStore: SecurePreferences

    /**
     * Written only after all three stores are assigned, so if a SecurePreferences constructor
     * throws, the flag stays false and the next initialize call retries from the beginning.
     */
    @JvmField
    var initialized = false

    /**
     * Synchronized on the object, so two threads calling at once cannot both pass the check and
     * build the stores twice; repeated calls after success do nothing.
     */
    @Synchronized
    fun initialize(context: Context) {
        if (!initialized) {
            // Each store receives the context, one decoded string and an array of decoded strings;
            // toTypedArray copies the list into the Array<String> the constructor takes, and each
            // decodeInlineConstant call is evaluated in order before the constructor runs.
            primaryStore = SecurePreferences(
                context,
                decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                arrayListOf<String>(
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf())
                ).toTypedArray())
            // Built the same way as primaryStore, from its own decoded name and list.
            secondaryStore = SecurePreferences(
                context, decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                arrayListOf<String>(
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf())
                ).toTypedArray())
            // Last of the three; it must be assigned before initialized becomes true.
            tertiaryStore = SecurePreferences(
                context,
                decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                arrayListOf<String>(
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf()),
                    decodeInlineConstant(byteArrayOf(), byteArrayOf())
                ).toTypedArray())

            // Reached only when all three constructors returned normally.
            initialized = true
        }
    }

    /**
     * Stores the Long as its decimal text, so putPrimary("a", 42) writes the string "42" under key
     * "a".
     */
    fun putPrimary(key: String, value: Long) {
        primaryStore.putString(key, value.toString())
    }

    fun matchesPrimary(key: String, value: Long): Boolean {
        // Compares text rather than numbers: after putPrimary("a", 42), matchesPrimary("a", 42) is
        // true and matchesPrimary("a", 43) is false; if getString yields null, the equality is
        // false.
        return primaryStore.getString(key) == value.toString()
    }

    /**
     * The argument becomes the key, and the stored value is one fixed decoded string, so callers
     * only use this store for presence checks through hasSecondaryEntry.
     */
    fun storeSecondary(value: String) {
        secondaryStore.putString(
            value,
            decodeInlineConstant(byteArrayOf(-23), byteArrayOf())
        )
    }

    fun hasSecondaryEntry(entry: String): Boolean {
        // Looks up a key written by storeSecondary; the fixed value stored with it is never read
        // here.
        return secondaryStore.containsKey(entry)
    }

    /**
     * Affects only primaryStore; matchesPrimary calls made afterwards see whatever getString
     * returns for a missing key.
     */
    fun clearPrimary() { primaryStore.clearAll() }

    fun clearSecondary() { secondaryStore.clearAll() }

    /**
     * Clears the store before writing, so the single putString that follows is never wiped by the
     * clear.
     */
    fun replaceTertiary(value: String) {
        tertiaryStore.clearAll()
        // Like storeSecondary, the caller's string is the key and the value is a fixed decoded
        // string.
        tertiaryStore.putString(
            value,
            decodeInlineConstant(byteArrayOf(-67), byteArrayOf())
        )
    }

    /**
     * Returns whatever tertiaryStore holds for the name, including null when getString gives null.
     */
    fun getTertiary(name: String): String? {
        return tertiaryStore.getString(name)
    }

    /**
     * Runs decode on data first and then builds the string from the same array. The string
     * therefore comes from the transformed bytes, and the array passed in is changed.
     */
    private fun decodeInlineConstant(data: ByteArray, key: ByteArray): String {
        decode(data, key)
        // intern returns the pooled instance, so equal decoded strings share one object; malformed
        // UTF-8 sequences become replacement characters rather than an exception.
        return String(data, StandardCharsets.UTF_8).intern()
    }

    // Decodes data in place with key; the control flow is flattened into a state machine.
    @JvmStatic
    fun decode(data: ByteArray, key: ByteArray) {
        // An empty key makes decode return at once and leaves data exactly as passed.
        if (key.isEmpty()) return
        // keyBytes and target are filled in by a later branch of the loop, which is why every use
        // goes through !!.
        var keyBytes: ByteArray? = null
        // tail holds data.size % 4 and is then stepped down per trailing byte, while tailIndex
        // keeps the value being processed in the current step.
        var tail = 0
        var position = 0
        var tailIndex = 0
        // Seed of the dispatch loop; each pass derives a case value from state and the chosen
        // branch assigns the next state.
        var state = 1180709023
        var target: ByteArray? = null
        // The only way out is the branch that returns; every other branch, including else, sets
        // state and loops again.
        while (true) {
            // Computed again on every pass from the current state; the result feeds the case value
            // together with state shifted right by 8 bits.
            val shifted = (state and 0x1000000) * (state or 0x1000000) +
                (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
            val high = state ushr 8
            // Reset to 1 on every pass; branches clear it to pick their alternate next state.
            var flag = 1
            val rotated = IntSum.sum(high, shifted, 1, (-1 - high) or (-1 - shifted))
            val offsetState = (rotated xor 0xf3f8baed.toInt()) + (rotated and 0xf3f8baed.toInt()) * 2
            // Case values that match no branch fall to else, which sets one fixed state.
            when (offsetState - 814310662 - (offsetState and 0xcf769afa.toInt()) * 2) {
                -2000520841 -> {
                    val length = target!!.size
                    val tailValue = 0 - (0 - tail)
                    // (a and b.inv()) * 2 - (a xor b) equals a - b, so this reads key[size -
                    // tail]; for a 10-byte array with tail 2 that is key[8], and a shorter key
                    // throws.
                    val keyValue = keyBytes!![(length and tailValue.inv()) * 2 - (length xor tailValue)].toDouble()
                    // Every comparison with Double.NaN is false, so the inner conditional always
                    // yields 1 and flag stays 1; the key byte never changes the next state.
                    if ((if (keyValue < Double.NaN) -1 else if (keyValue == Double.NaN) 0 else 1) <= -1) {
                        flag = 0
                    }
                    state = if (flag != 0) 1565752577 else 1621215041
                    if (flag == 0) {
                        state = -1164716566
                    }
                    // Saves the current tail count for the branches that index from the end of the
                    // array.
                    tailIndex = tail
                }
                -870579640 -> {
                    // Handles one 4-byte block: data bytes and key bytes are packed into words,
                    // combined, and written back to the same four positions.
                    val keyArray = keyBytes!!
                    val out = target!!
                    // position - 1 - (position or ~3) equals position + 3 when position is a
                    // multiple of 4, so position 0 gives index3 = 3.
                    val index3 = position - 1 - (position or 0xfffffffc.toInt())
                    val keyHigh = keyArray[index3].toInt()
                    val keyHighShifted = (keyHigh and 0x1000000) * (keyHigh or 0x1000000) +
                        (keyHigh and 0xfeffffff.toInt()) * (keyHigh.inv() and 0x1000000)
                    // By the same kind of identity this is position + 2 for aligned positions, so
                    // position 0 gives 2.
                    val index2 = position + 3 + ((-1 - position) or 0xfffffffd.toInt())
                    val keyByte2 = keyArray[index2].toInt() and 0xff
                    val keyByte2Shifted = keyByte2 * (keyByte2.inv() and 0x10000)
                    val keyUpper = ((0xb46b5cf6.toInt() or keyByte2Shifted.inv() or keyHighShifted) -
                        ((keyByte2Shifted and 0xb46b5cf6.toInt()) or keyHighShifted)).inv()
                    val index1 = IntSumMinus.combine(0xf821c5cc.toInt() and position, position, 1, 0xf821c5cd.toInt() and position)
                    val keyByte1 = keyArray[index1].toInt() and 0xff
                    val keyByte1Shifted = keyByte1 * (keyByte1.inv() and 0x100)
                    val keyByte0 = keyArray[position].toInt() and 0xff
                    // x + y - (x and y) is x or y, and adding keyByte0 after masking it out ORs it
                    // in, so the four key bytes form one word with keyArray[position] as its
                    // lowest byte.
                    val keyWord = ((keyByte1Shifted + keyUpper - (keyByte1Shifted and keyUpper)) and keyByte0.inv()) + keyByte0
                    val dataHigh = out[index3].toInt()
                    val dataHighShifted = (dataHigh and 0x1000000) * (dataHigh or 0x1000000) +
                        (0xfeffffff.toInt() and dataHigh) * (dataHigh.inv() and 0x1000000)
                    val dataByte2 = out[index2].toInt() and 0xff
                    val dataByte2Shifted = dataByte2 * (dataByte2.inv() and 0x10000)
                    val dataUpper = ((dataHighShifted or (dataByte2Shifted.inv() or 0xaf2f3113.toInt())) -
                        ((dataByte2Shifted and 0xaf2f3113.toInt()) or dataHighShifted)).inv()
                    val dataByte1 = out[index1].toInt() and 0xff
                    val dataByte1Shifted = dataByte1 * (dataByte1.inv() and 0x100)
                    val dataPartial = IntSum.sum(dataByte1Shifted, dataUpper, 1, (-1 - dataByte1Shifted) or (-1 - dataUpper))
                    val dataWord = dataPartial - 1 - ((out[position].toInt() and 0xff).inv() or dataPartial)
                    val keyWordValue = keyWord.toDouble()
                    val shiftedKey = keyWord shl
                        ((if (keyWordValue < Double.NaN) -1 else if (keyWordValue == Double.NaN) 0 else 1) ushr 31)
                    val offsetKey = (shiftedKey xor 0xe715d017.toInt()) + (shiftedKey and 0xe715d017.toInt()) * 2
                    // a + b - 2 * (a and b) is a xor b, so the block is offsetKey XOR dataWord.
                    val decoded = offsetKey + dataWord - (offsetKey and dataWord) * 2
                    // Stored little-endian: the low byte goes back to position and the highest to
                    // index3, overwriting the caller's data array.
                    out[position] = decoded.toByte()
                    out[index1] = (decoded ushr 8).toByte()
                    out[index2] = (decoded ushr 16).toByte()
                    out[index3] = (decoded ushr 24).toByte()
                    // (p xor 4) + (p and 4) * 2 equals p + 4, so position goes from 0 to 4 to 8
                    // across blocks.
                    position = (position xor 4) + (position and 4) * 2
                    val length = out.size
                    val tailLength = LengthMixer.mix(out.size, 4, 0, 0)
                    val current = position.toLong()
                    // The same identity as in the first branch gives limit = out.size -
                    // tailLength; blocks continue while position is below it.
                    val limit = ((length and tailLength.inv()) * 2 - (length xor tailLength)).toLong()
                    state = if ((((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1) != 0) {
                        1910359311
                    } else {
                        1621215041
                    }
                }
                -97532338 -> {
                    // Number of bytes left over after whole blocks; a 10-byte array gives 2, and a
                    // 12-byte one gives 0.
                    tail = target!!.size % 4
                    val current = tail.toLong()
                    val bound = 1L
                    // Since tail is never negative, this is 1 only when tail is 0, which means no
                    // trailing bytes remain.
                    val below = ((if (current < bound) -1 else if (current == bound) 0 else 1) ushr 31) and 1
                    state = if (below != 0) 986083301 else 1621215041
                    if (below == 0) {
                        state = -1138188205
                    }
                }
                298177592 -> {
                    val length = target!!.size
                    val negIndex = 0 - tailIndex
                    // Picks a key index from the array length and the saved tail count through the
                    // helper calls.
                    val first = ByteMath5.combine(0, (length and 2) or ArithmeticOps.multiplyAdd(negIndex, -4, 1, length), negIndex * 3, 1)
                    val firstByte = keyBytes!![first].toInt()
                    val length1 = target!!.size
                    val index = 0 - negIndex
                    val combined = index or length1
                    val secondByte = keyBytes!![ReverseArithmeticOps.subtractProductAdd(index, 2, combined, length1 xor index xor combined)].toInt()
                    // (x xor y) + 2 * (x and y) is x + y, so the first key byte becomes the byte
                    // sum of the two reads; this writes into the caller's key array.
                    keyBytes!![first] =
                        ((secondByte xor firstByte).toByte() + (2 * (secondByte and firstByte).toByte()).toByte()).toByte()
                    state = 1565752577
                }
                // The sole exit from the loop.
                373627814 -> return
                975213712 -> {
                    val out = target!!
                    val length = out.size
                    val negIndex = 0 - tailIndex
                    val length1 = out.size
                    val inverted = negIndex.inv()
                    val dataByte = out[(length1 or negIndex) - (0xd8e528c6.toInt() and inverted and length1) +
                        ((0xd8e528c6.toInt() or negIndex) and length1)].toInt()
                    val length2 = out.size
                    // (l xor n.inv()) + (l or n) * 2 + 1 reduces to l + n, so with n = -tailIndex
                    // this reads key[size - tailIndex]; size 10 with tailIndex 2 gives index 8.
                    val keyByte = keyBytes!![(length2 xor inverted) + (length2 or negIndex) * 2 + 1].toInt()
                    // 2 * (l or n) - (l xor n) is also l + n, so the result lands at data[size -
                    // tailIndex], and keyByte - dataByte + 2 * (keyByte.inv() and dataByte) is
                    // their XOR cut to a byte.
                    out[(length or negIndex) * 2 - (length xor negIndex)] =
                        ((keyByte - dataByte).toByte() + (2 * (keyByte.inv() and dataByte).toByte()).toByte()).toByte()
                    // t.inv() + 2 * t equals t - 1, so tail counts down by one per trailing byte,
                    // going 2, then 1.
                    tail = tailIndex.inv() + tailIndex * 2
                    val current = tailIndex.toLong()
                    val bound = 2L
                    // Tests the value before the decrement: it is 1 only when tailIndex was below
                    // 2.
                    val below = ((if (current < bound) -1 else if (current == bound) 0 else 1) ushr 31) and 1
                    state = if (below != 0) 986083301 else 1621215041
                    if (below == 0) {
                        state = -1138188205
                    }
                }
                // Setup step: it binds the working references to the caller's arrays, so all later
                // writes change data and key in place, and it starts position at 0.
                1548321255 -> {
                    val length = data.size
                    val tailSize = 0 - (0 - data.size % 4)
                    // (a and b.inv()) - (a.inv() and b) equals a - b, so flag drops to 0 when
                    // data.size minus its remainder is not positive, meaning fewer than 4 bytes;
                    // size 3 clears it, while size 10 gives 8 and keeps it.
                    if ((length and tailSize.inv()) - (length.inv() and tailSize) <= 0) {
                        flag = 0
                    }
                    state = if (flag != 0) 1910359311 else 1621215041
                    keyBytes = key
                    target = data
                    position = 0
                }
                else -> state = 1621215041
            }
        }
    }
}
