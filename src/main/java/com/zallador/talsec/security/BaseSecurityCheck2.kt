/*
 * Reports the outcome of a security check. publish takes a CheckState, either directly or by
 * waiting on a Future. It marks progress on the listener's trace, stores whether the first entry
 * is inactive in the EMULATOR_DETECTED flag, and sends a status. It then logs and reports the
 * listener's reaction code depending on which entries are inactive. Text arguments come from
 * decodeString, which runs decode in place over a byte array with a key and interns the UTF-8
 * result. decode is a loop over one state integer where each branch does a single step, such as
 * packing key words, running block rounds, writing back or XORing remaining bytes, and then picks
 * the next state.
 */
package com.zallador.talsec.security

import java.util.concurrent.Future

/**
 * Subclasses receive flags and listener through the constructor; here isSecure and isTriggered
 * both return false, so subclasses decide whether to override them.
 */
abstract class BaseSecurityCheck2: AbstractHandler {
    /**
     * Written by setEnabled, and publish writes EMULATOR_DETECTED through it on every call.
     */
    @JvmField
    val flags: BitFlagStore
    /**
     * Supplies the trace, the reaction codes and the reportCode sink that publish uses.
     */
    @JvmField
    val listener: ThreatListener

    /**
     * eventBus is handed to AbstractHandler; flags and listener are kept as given for the life of
     * the check.
     */
    constructor(
        eventBus: EventBus,
        flags: BitFlagStore,
        listener: ThreatListener
    ) : super(eventBus) {
        this.flags = flags
        this.listener = listener
    }

    /**
     * Writes flag into the EMULATOR_DETECTED entry of flags and touches no other key.
     */
    fun setEnabled(flag: Boolean) {
        flags.setFlag(ConfigKeys.FlagKey.EMULATOR_DETECTED, flag)
    }

    fun publish(result: CheckState) {
        // The trace may be null, and the ?. call on the next line then skips progress reporting.
        var trace: ScanResult.ProgressListener? = listener.getTrace()
        trace?.setProgress(PROGRESS_BIT)
        // The return value of this lookup is not used here.
        listener.getReactionCodes().getResult()
        // The flag is set before sendStatus, so it already holds this result's isFirstInactive
        // value when the status goes out.
        this.setEnabled(result.isFirstInactive())
        this.sendStatus(decodeString(byteArrayOf(), byteArrayOf()), result)
        // This check and the one below are independent: a result can be logged, reported, both or
        // neither, and each branch fetches the reaction code again.
        if (result.hasAnyInactive()) {
            this.logCode(decodeString(byteArrayOf(), byteArrayOf()), listener.getReactionCodes().getResult())
        }

        if (result.isFirstInactive()) {
            // The nullable code is passed to reportCode as is, without a null check.
            var threatCode: Int? = listener.getReactionCodes().getResult()
            listener.reportCode(threatCode, decodeString(byteArrayOf(), byteArrayOf()))
        }
    }

    /**
     * Blocks the calling thread until the future completes; cancellation, interruption or a failed
     * computation surface as exceptions from get and reach the caller.
     */
    fun publish(result: Future<CheckState>) {
        publish(result.get())
    }

    /**
     * The reaction-code lookup still runs, but the answer is false regardless of its result.
     */
    override fun isSecure(): Boolean {
        listener.getReactionCodes().getResult()
        return false
    }

    override fun isTriggered(): Boolean {
        return false
    }

    companion object {
        /**
         * Passed to the trace's setProgress each time publish runs.
         */
        const val PROGRESS_BIT: Int = 4

        /**
         * Decoded once when the companion object initializes, as is SECONDARY_TEXT.
         */
        @JvmField
        val PRIMARY_TEXT: String = decodeString(byteArrayOf(), byteArrayOf())

        @JvmField
        val SECONDARY_TEXT: String = decodeString(byteArrayOf(), byteArrayOf())

        /**
         * Only its length is used, as len in every constant expression in decode, so changing this
         * text changes every derived state, index and offset there.
         */
        private const val OWNER_NAME = "com.zallador.talsec.security.i"

        /**
         * decode rewrites the caller's array before the string is built; interning makes equal
         * results share one String instance.
         */
        private fun decodeString(data: ByteArray, key: ByteArray): String {
            decode(data, key)
            return String(data, Charsets.UTF_8).intern()
        }

        // Decrypts data in place with the given key; the control flow is flattened into a state machine.
        private fun decode(data: ByteArray, key: ByteArray) {
            // An empty key leaves data unchanged. Key reads below use computed positions rather
            // than key.size, so a non-empty key must be long enough for them.
            if (key.isEmpty()) return
            // Branch choice depends only on len, seed, the counters and data.size, never on the
            // byte values of data or key.
            val len = OWNER_NAME.length
            val inverted = len.inv()
            var index = ((((len or 0x42fdd19 or inverted) - (inverted or (len and 0xfbd022e6.toInt()))).inv() and 0x8a042208.toInt()) +
                ((len and 0x400c0008) or 0x41280820)) xor 0xcb2c2a28.toInt()
            // seed comes from ClassNameUtil.subtractNameLength for this class, so limit and
            // several later states also depend on that helper's result.
            val seed = ClassNameUtil.subtractNameLength(BaseSecurityCheck2::class.java, -1)
            var limit = ((seed or 0x954fecc5.toInt()) - ((0x14decc5 or seed) xor 0x9402a001.toInt()) +
                (((len or 0x6bfdfffd) - 1811808253) or 0x20081002)) xor 0xb40ab003.toInt()
            // left and right hold the two 16-bit halves of the block being processed; the load
            // step resets sum and round for each block.
            var left = (((len.inv() or 0xdda24923.toInt()) and 0x10824042) + ((len and 0x9040) or 0x40019001)) xor 0x5083d043
            var right = (((len.inv() or 0xbafdfd77.toInt()) and 0x68a830cc) + ((len and 0x4003889a) or 0x80138c12.toInt())) xor 0xe8bbbcde.toInt()
            val mixA = (len.inv() or 0xe06fe760.toInt()) and 0x1b3d9201
            var sum = 0x9b7d9791.toInt() xor (((0x1b101411 and len) xor 0x80400590.toInt()) + (len and 0x410) + mixA)
            var round = ((len.inv() or 0xffefbfff.toInt()) + 689325073 + ((len and 0x82104800.toInt()) or 0x824008a8.toInt())) xor 0xab564cb8.toInt()
            val mixB = (len.inv() or 0x5776618) and 0xc02c8254.toInt()
            // Entry state. A branch either sets state and continues, or sets value and mask, which
            // the bottom of the loop combines.
            var state = (mixB + (0x905020 or ((len or 0xc088c064.toInt()) - (len xor 0xc088c064.toInt())))) xor 0x58fd1772
            // Filled by the setup and packing branches; the round branch reads it with !!, so
            // those branches must run first.
            var words: ShortArray? = null
            while (true) {
                val value: Int
                val mask: Int
                when (state) {
                    -2143294076 -> {
                        val t1 = len.inv()
                        // Block loop test: a block is loaded only while index is below limit,
                        // which keeps block reads inside whole blocks.
                        if (index < limit) {
                            val t2 = (len and 0x10001102) or 0x11001200
                            val t3 = -((t1 or 0xa365f19a.toInt()) - ((0xa365f098.toInt() or t1) xor 0x20004192))
                            state = ((t3.inv() and t2) * 2 - (t3 xor t2)) xor 0xa529586b.toInt()
                            continue
                        }
                        value = ((t1 or 0xd3761f18.toInt()) and 0x91010410.toInt()) + ((len and 0x40010002) or 0x42900022)
                        mask = -375509041
                    }
                    -2038999444 -> {
                        // One round on the current block. right is updated from left, sum and key
                        // words, then left from the new right and sum. Each result is cut to 16
                        // bits with toShort, and sum moves by a fixed amount before round++.
                        val t1 = len.inv()
                        val t2 = (((len and t1.inv() and 0x2f85c3d8) + 797295576 + t1 - ((len or t1) and 0x2f85c3d8)) and 0x9a04001) +
                            ((len and 0x80200029.toInt()) or 0x800000ac.toInt())
                        val t3 = ((left shl StateMixer.mix(t2 or 0x89a040a9.toInt(), 2, -1985986391, t2)) +
                            words!![(((len.inv() or 0xbf452a29.toInt()) and 0x4045f890) + ((len and 0x6020d290) or 0x28300240)) xor 0x6875fad2].toInt())
                            .toShort().toInt() xor (left + sum)
                        val t4 = len.inv()
                        val t5 = left ushr (((((len or 0x255d135a or t4) - ((len and 0xdaa2eca5.toInt()) or t4)).inv() and 0x3910d911) +
                            ((len and 0x23183110) or 0x2282480)) xor 0x3b38fd94)
                        val word = words!![(((len.inv() or 0x4a6dd9e9) and 0x31422178) + ((len and 0x31032210) or 0x80894200.toInt())) xor 0xb1cb637b.toInt()].toInt()
                        val t6 = -t5
                        val t7 = t6 or word
                        // With t7 = t6 or word, the xor term equals t6 and word, so t8 reduces to
                        // word - t6, that is word + t5. For example, word 3 and t5 5 give t6 -5,
                        // t7 -5, xor term 3, and t8 = -5 + 10 + 3 = 8.
                        val t8 = t7 - t6 * 2 + (t6 xor word xor t7)
                        val t9 = -(t8 - t3 - (t8 or t3.inv()) * 2 - 2)
                        // toShort keeps right in the signed 16-bit range, so the shifts and adds
                        // of later rounds start from a bounded value.
                        right = ReverseArithmeticOps.subtractProductAdd(right, 3, -(ArithmeticOps.multiplyAdd(right, -4, 1, t9) or (t9 and 2)), 1).toShort().toInt()
                        val t10 = (len.inv() or 0xdf39fdfe.toInt()) + 1624126210
                        val t11 = (len and 0x20c60649) or 0x401044a
                        left = (left - (
                            ((right shl (0x64cf374f xor ((t11 and t10) + (t10 or t11)))) +
                                words!![(((len.inv() or 0xc40a2f76.toInt()) and 0x9220045) + ((len and 0xd200031) or 0x14000030)) xor 0x1d220075].toInt()) xor
                                ((sum or right) - (len and right.inv() and sum) + ((len or right) and sum)) xor
                                ((right ushr ((((len.inv() or 0xfe323fd5.toInt()) and 0xa4910442.toInt()) + ((len and 0x836016) or 0x22e014)) xor 0xa4b3e453.toInt())) +
                                    words!![(((len.inv() or 0xfe9977dc.toInt()) and 0x314c5004) + ((len and 0x81c52010.toInt()) or 0x808120d0.toInt())) xor 0xb1cd70d5.toInt()].toInt())
                            ).toShort().toInt()).toShort().toInt()
                        val t12 = (len.inv() or 0xe76c8087.toInt()) and 0x8b301688.toInt()
                        val t13 = (len and 0x1812164e) or 0x10024046
                        val t14 = -t12
                        val t15 = (t14.inv() and t13) * 2 - (t14 xor t13)
                        // sum is also kept to 16 bits, so it wraps rather than growing across
                        // rounds.
                        sum = (sum - ((0x64cd3706 and t15) * 2 + (-1691170567 - t15))).toShort().toInt()
                        round++
                        value = ((len.inv() or 0xc6ae4e15.toInt()) and 0x18048cc) + ((len and 0x90000c9) or 0x8640001)
                        mask = 1965034008
                    }
                    -1809249287 -> {
                        // Load step: reads the block's bytes at fixed offsets from index into left
                        // and right, then sets sum, round and the next state.
                        val first = data[((((len.inv() or 0x49851a55) and 0x7816f4a) + ((len and 0x2e24650a) or 0x28340001)) xor 0x2fb56f4b) + index].toInt()
                        val t1 = (((len.inv() or 0xff938bda.toInt()) and 0x18044242) + ((len and 0x20944030) or 0x20908030)) xor 0x3894c28d
                        val t2 = ClassNameUtil.subtractNameLength(BaseSecurityCheck2::class.java, first) + (len and t1)
                        val t3 = (len or t1) - (first or t1) + t2
                        val t4 = (((len.inv() or 0xfb29d7b9.toInt()) and 0x1a244080) + ((len and 0xc0003) or 0x882203)) xor 0x1aac6282
                        // (t4 and index) * 2 + (t4 xor index) equals t4 + index, so this reads the
                        // byte t4 positions past the block start.
                        val second = data[(t4 and index) * 2 + (t4 xor index)].toInt()
                        val t5 = len.inv()
                        val t6 = ClassNameUtil.subtractNameLength(BaseSecurityCheck2::class.java, 0x21e66ae5 or t5) + (len and 0x82840061.toInt())
                        left = (((second and (0x8b85418e.toInt() xor ((len or 0x82840061.toInt()) - (t5 or 0xa3e66ae5.toInt()) + t6 +
                            ((len and 0x83004100.toInt()) or 0x9014110)))) shl
                            ((((len.inv() or 0xa11abde7.toInt()) and 0x8626115) + ((len and 0x8785410) or 0x189c00)) xor 0x87afd1d)) or t3).toShort().toInt()
                        val t7 = len.inv()
                        val t8 = 0x8ea7bb41.toInt() xor ((((t7.inv() and 0xde072d27.toInt()) + t7) or 0x797d4fbc) - 2038255548 +
                            ((len and 0x8a19240) or 0x8250b00))
                        val t9 = -index
                        val t10 = t9 or t8
                        // t10 - t9 * 2 + (t8 xor t9 xor t10) reduces to t8 - t9, that is t8 +
                        // index, by the same or/and identity.
                        val third = data[t10 - t9 * 2 + (t8 xor t9 xor t10)].toInt()
                        val t11 = len.inv()
                        val t12 = (0xf41909d4.toInt() or t11) - 1591672428 - (t11 or 0xf53909d4.toInt())
                        val t13 = (len and 0x1601008) or 0x10401868
                        val t14 = third and (0xb1611903.toInt() xor ((t13 or t12) - (len and t12.inv() and t13) + (t13 and (t12 or len))))
                        val t15 = (len.inv() or 0xc3db662f.toInt()) and 0x20844001
                        val t16 = (len and 0x20042840) or 0x2940
                        val t17 = data[(0x20846942 xor ((t16 and t15) + (t15 or t16))) + index].toInt() and
                            ((((len.inv() or 0x47df7d9) and 0x4a0c04a9) + ((len and 0x4a801160) or 0xa0801940.toInt())) xor 0xea8c1d16.toInt())
                        right = (t14 or (t17 shl ((((0x6a0f8294 or (len.inv() - len + len)) and 0x1ab35a6e) +
                            ((len and 0xb1b458fa.toInt()) or 0xe1040090.toInt())) xor 0xfbb75af6.toInt()))).toShort().toInt()
                        val t18 = len.inv()
                        sum = 0x2d2fd8ad xor ((0xafe615e4.toInt() or t18) + 311432716 - (t18 or 0xbff617ec.toInt()) +
                            ((len and 0x10500249) or 0xc0400841.toInt()))
                        val t19 = len.inv()
                        val t20 = 0x540a0512 and ((len and t19.inv() and 0x56e9daf) + 91135407 + t19 - ((t19 or len) and 0x56e9daf))
                        val t21 = (len and 0xd0100010.toInt()) or 0x833000a0.toInt()
                        val t22 = -t20
                        round = 0xd73a05b2.toInt() xor ((t22.inv() and t21) - (t22 and t21.inv()))
                        val t23 = (len.inv() or 0xdfefffff.toInt()) - -806798471 + ((len and 0x28382801) or 0x9282829)
                        val t24 = 1174056570 - t23
                        val t25 = -1174056571
                        state = (t23 and t25) * 2 + t24
                        continue
                    }
                    -1740520186 -> {
                        // Setup: allocates the key word array and resets index to the start of key
                        // packing.
                        words = ShortArray((((len.inv() or 0xe92fc1c9.toInt()) and 0x61c8445) + ((len and 0x6500624) or 0x401230)) xor 0x65c9671)
                        index = (((len.inv() or 0xffa3e21f.toInt()) and 0x49804ea1) + ((len and 0x30401ca0) or 0x30419100)) xor 0x79c1dfa1
                        val t1 = (len.inv() or 0x649dba54) and 0x34011001
                        val t2 = len and 0x10006009
                        val t3 = (len and t2.inv() and 0x406008) + 4218888 + t2 - ((t2 or len) and 0x406008) + t1
                        state = 434661073 xor t3
                        continue
                    }
                    -1489518479 -> {
                        val t1 = ((0x85a08468.toInt() and (516782023 - len + ((-(-1 - len) - 1) or 0xe1328838.toInt()))) +
                            ((len and 0xc121c028.toInt()) or 0x40014001)) xor 0xc5a1c46b.toInt()
                        // Index expressions of the form (a and b) * 2 + (a xor b) or their
                        // variants fold to plain sums and products; only the folded position
                        // matters.
                        val t2 = key[(index.inv() and t1) * (t1.inv() and index) + (t1 and index) * (t1 or index)].toInt() and
                            ((((len.inv() or 0x8fb561ca.toInt()) and 0xd4011a85.toInt()) + ((len and 0x50101a05) or 0x20900108)) xor 0xf4911b72.toInt())
                        val t3 = len.inv()
                        val t4 = (len and 0x2203110) or 0x200d300
                        val t5 = -(0x4622098 and ((t3.inv() and 0x965780aa.toInt()) + t3))
                        val keyByte = key[(0x662f39a xor ((t5.inv() and t4) * 2 - (t5 xor t4))) * index +
                            (((ClassNameUtil.subtractNameLength(BaseSecurityCheck2::class.java, -1) or 0xfff7dfff.toInt()) - -67641369 +
                                ((len and 0x82042) or 0x642)) xor 0x408265b)].toInt()
                        val t6 = len.inv()
                        val t7 = (keyByte and (((0x279022c0 and (t6 + 1314070430 - (t6 and 0x4e531f9e))) +
                            ((len and 0x31c02044) or 0x1040040c)) xor 0x37d02633)) shl
                            (((ClassNameUtil.subtractNameLength(BaseSecurityCheck2::class.java, -1) or 0xfdfffffe.toInt()) - -1107366402 +
                                ((len and 0x82000041.toInt()) or 0x80002140.toInt())) xor 0xc2013349.toInt())
                        // (a xor b) + (a and b) equals a or b, so the word is the shifted key byte
                        // ORed with the masked one. For example, 0x1200 and 0x34 give 0x1234.
                        words!![index] = ((t7 xor t2) + (t2 and t7)).toShort()
                        // The next visit to 766056152 compares this advanced index with the
                        // packing bound.
                        index++
                        state = (((ClassNameUtil.subtractNameLength(BaseSecurityCheck2::class.java, -1) or 0xf60b90ce.toInt()) and 0x4505ac40) +
                            ((len and 0x9843d10) or 0x88801110.toInt())) xor -533943416
                        continue
                    }
                    -473033593 -> {
                        // Remaining-byte step. The write position t3 - t2 * 2 + (t2 xor t1 xor t3)
                        // reduces to dataLength - index, the same byte just read, so each byte is
                        // XORed in place with a key byte chosen by index modulo a fixed count. For
                        // a 7-byte array entered with index 3, bytes 4, 5 and 6 are handled in
                        // that order.
                        val dataLength = data.size
                        val t1 = -index
                        val t2 = -dataLength
                        val t3 = t2 or t1
                        val current = data[data.size - index].toInt()
                        data[t3 - t2 * 2 + (t2 xor t1 xor t3)] = (current xor key[index % ((((0xcb9e47bd.toInt() or (len - 1 - len * 2)) and 0x58d38068) +
                            ((len and 0x10618843) or 0x21242803)) xor 0x79f7a863)].toInt()).toByte()
                        // Decremented before 1734050766 tests index > 0, which stops this step at
                        // zero.
                        index--
                        val t4 = (ClassNameUtil.subtractNameLength(BaseSecurityCheck2::class.java, -1) or 0x6d1bd13) and 0x468d5000
                        val t5 = len and 0x400c4082
                        state = IntSum.sum(t5, (-t5 - 1) or 0xeffdfb7c.toInt(), 268567684, t4) xor 836032333
                        continue
                    }
                    766056152 -> {
                        val t1 = (len.inv() or 0xcaf5a54f.toInt()) and 0x4989824b
                        val t2 = len + 84675108 - (len or 0x50c0a24)
                        // Key packing loop test: below the bound, another word is packed;
                        // otherwise the setup of the block pass follows.
                        if (index < (0x6dcd8f6b xor ((t2.inv() and 0x24440d24) + t2 + t1))) {
                            val t3 = (len.inv() or 0x6ffb14d6) and 0x72014033
                            val t4 = (len and 0x10025821) or 0xa1888
                            state = ((t3 or t4) * 2 + (t3.inv() xor t4) + 1) xor -717449014
                            continue
                        }
                        state = (((len.inv() or 0xa7e82fde.toInt()) and 0xa0612419.toInt()) + ((len and 0x40094861) or 0x50084862)) xor -887872332
                        continue
                    }
                    974072829 -> {
                        val dataLength = data.size
                        val t1 = (len.inv() or 0x65fe9ca7) and 0xa2648f6
                        val t2 = (len and 0xf006550) or 0x65003700
                        val t3 = -t1
                        // index becomes data.size modulo a fixed divisor, the count of bytes the
                        // XOR step will process, and 1734050766 skips that step when it is zero.
                        index = dataLength % (0x6f267ff2 xor ((t3.inv() and t2) - (t3 and t2.inv())))
                        state = (((len.inv() or 0x3b134ac3) and 0x820c1403.toInt()) + ((len and 0x900c5408.toInt()) or 0x11004008)) xor -195569723
                        continue
                    }
                    998066383 -> {
                        index = (((ClassNameUtil.subtractNameLength(BaseSecurityCheck2::class.java, -1) or 0x12b95885) and 0x16208a48) +
                            (((len or 0xfbff7da7.toInt()) + 67142233) or 0x89000110.toInt())) xor 0x9f208b58.toInt()
                        // limit is data.size rounded down to a multiple of a fixed divisor, so the
                        // block loop's index < limit test bounds how far block processing reaches.
                        limit = data.size - data.size % ((((len.inv() or 0x15dacef5) and 0x501e1a02) +
                            ((len and 0xc4049063.toInt()) or 0x84008061.toInt())) xor 0xd41e9a67.toInt())
                        state = (((len.inv() or 0xaef59c61.toInt()) and 0x2ec1453) + ((len and 0x91180012.toInt()) or 0xb9102a00.toInt())) xor 1002689495
                        continue
                    }
                    // The only exit from the loop.
                    1314339506 -> return
                    1734050766 -> {
                        val t1 = len.inv()
                        // A positive index means bytes remain for the XOR step.
                        if (index > 0) {
                            state = (((t1 or 0xeffadc8e.toInt()) and 0x10d1006a) + (0xa086800 or (len + 402735200 - (len or 0x18014060)))) xor -115901203
                            continue
                        }
                        val t2 = (len and 0x1120000) or 0x21004004
                        val t3 = -((t1 or 0x5a0ddfdd) and 0x18120300)
                        state = 2001041846 xor ((t3.inv() and t2) - (t3 and t2.inv()))
                        continue
                    }
                    1771480224 -> {
                        // Write-back: stores left and right back into data as bytes at offsets
                        // from index, masking and shifting out each byte. index then advances by 4
                        // to the next block.
                        data[((((len.inv() or 0x422fd499) and 0x4a01800a) + ((len and 0x9000502) or 0x5082500)) xor 0x4f09a50a) + index] =
                            (((((len.inv() or 0x5f9a85fe) and 0x1808350) + (((len or 0xffebfdfd.toInt()) + 1311235) or 0x801400a2.toInt())) xor
                                0x8194830d.toInt()) and left).toByte()
                        val t1 = ((((len.inv() or 0xad39fb88.toInt()) and 0x2a212880) + ((len and 0x43020008) or 0x51428008)) xor 0x7b63a889) + index
                        val t2 = (len.inv() or 0x15e46274) and 0x20b53110
                        data[t1] = ((left shr ((t2 + ((len + 558960896 - (len or 0x21511100)) or 0x1428004)) xor 0x21f7b11c)) and
                            ((((len.inv() or 0x7df43de4) and 0x3d300832) + ((len and 0x80101a) or 0x82174d)) xor 0x3db21f80)).toByte()
                        val t3 = ((len.inv() or 0x2aa0b538) and 0x8230514) + ((len and 0x30024) or 0x801010e0.toInt())
                        val t4 = (len.inv() or 0xc3c2f477.toInt()) and 0x2878811c
                        val t5 = ((len and 0x38b80309) + 276825601 - (len and 0x10800201)).inv()
                        val t6 = -t4
                        data[-2009917962 - t3 - (t3.inv() or 0x883315f6.toInt()) * 2 - 2 + index] =
                            ((((t6.inv() - t5) * 2 + (t5 + t6 + 1)) xor 0x38f887e2) and right).toByte()
                        val t7 = ((((len.inv() or 0xbf552bf4.toInt()) and 0x1a230910) + ((len and 0x4228004) or 0x84048405.toInt())) xor
                            0x9e278d16.toInt()) + index
                        val t8 = len.inv()
                        val t9 = ClassNameUtil.subtractNameLength(BaseSecurityCheck2::class.java, 0x4763fdfc or t8) + (len and 0x2831c0e0)
                        val t10 = right shr (0x7cbdc0fa xor ((len or 0x2831c0e0) - (t8 or 0x6f73fdfc) + t9 + ((len and 0x68940010) or 0x548c0012)))
                        val t11 = (len.inv() or 0x5f73b59c) and 0x55c844a4
                        val t12 = (len and 0x20884062) or 0xaa028042.toInt()
                        val t13 = -t11
                        data[t7] = (t10 and (0xffcac419.toInt() xor ((t13.inv() and t12) - (t13 and t12.inv())))).toByte()
                        index += 4
                        state = (((len.inv() or 0xf5bfd72f.toInt()) and 0x13002210) + ((len and 0x2002010) or 0x21402)) xor -1824662634
                        continue
                    }
                    2093236949 -> {
                        // Compares round with a fixed bound and chooses between two next states;
                        // this is what limits the number of rounds run on each block.
                        if (round < ((((len.inv() or 0xdb3ab245.toInt()) and 0x4db02e10) + ((len and 0x4800d19) or 0x2005010d)) xor 0x6db52f3d)) {
                            val t1 = ((len.inv() or 0x4d5991b8) and 0x21320709) + ((len and 0x34222601) or 0x14002004)
                            val t2 = -1287294623 - t1
                            val t3 = 1287294622
                            state = (t1 and t3) * 2 + t2
                            continue
                        }
                        val t4 = len.inv()
                        state = ((0x4411012e and (-1207265904 + t4 + ((-t4 - 1) or 0x47f56a70))) + ((len and 0x4d110460) or 0x9000440)) xor 612868558
                        continue
                    }
                    else -> {
                        // Any state value not listed above lands here and yields a fixed value and
                        // mask pair.
                        val t1 = len.inv()
                        val t2 = (0xed53ecfc.toInt() or t1) + 45165696 - (t1 or 0xeff3ecfc.toInt())
                        value = ReverseArithmeticOps.subtractProductAdd(t2, 3,
                            -ArithmeticOps.multiplyAdd(t2, -4, 1, (len and 0x2a00020) or 0x94020220.toInt()),
                            1)
                        mask = -361272203
                    }
                }
                // Combines the pair set by branches that did not continue into the next state.
                state = mask xor value
            }
        }
    }
}
