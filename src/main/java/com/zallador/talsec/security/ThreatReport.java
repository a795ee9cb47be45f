/*
 * Builds string constants and a JSON summary of an app's package details, recovering each string
 * at run time by decoding a byte buffer in place with a key and then reading it as UTF-8. decode
 * is a single loop driven by an int state value. It expands the key into a table of 16-bit words,
 * runs data through rounds four bytes at a time as two 16-bit halves, and XORs trailing bytes with
 * key bytes. The static initialiser fills the five public key fields once at class load, and
 * toJson repeats the same decode-then-intern step for every JSON key it writes.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThreatReport {
    /**
     * Each of these five fields is set once in the static block below from decode output and
     * interned, so any equal interned string used elsewhere is the same instance.
     */
    public static final String keyExtra;
    public static final String keyList;
    public static final String keyName;
    public static final String keyRisk;
    public static final String keyStatus;

    static {
        // Each constant follows the same three steps: a byte buffer, an in-place decode with its
        // own key, then a UTF-8 string. The decode has to come before new String because decode
        // rewrites the buffer it is given instead of returning a new one.
        byte[] extraBytes = {};
        decode(extraBytes, new byte[]{});
        // UTF-8 is used for every constant here and in toJson, so the bytes left by decode must
        // form UTF-8 text to come out as the intended characters.
        Charset charset = StandardCharsets.UTF_8;
        // intern() puts the string in the JVM's string pool, so this constant is the same object
        // as any other interned copy of the same text.
        keyExtra = new String(extraBytes, charset).intern();
        byte[] listBytes = {};
        decode(listBytes, new byte[]{});
        keyList = new String(listBytes, charset).intern();
        byte[] nameBytes = {};
        decode(nameBytes, new byte[]{});
        keyName = new String(nameBytes, charset).intern();
        byte[] riskBytes = {};
        decode(riskBytes, new byte[]{});
        keyRisk = new String(riskBytes, charset).intern();
        byte[] statusBytes = {};
        decode(statusBytes, new byte[]{});
        keyStatus = new String(statusBytes, charset).intern();
    }

    /**
     * Decodes {@code data} in place using {@code key}; the control flow is a flattened state machine.
     */
    public static void decode(byte[] data, byte[] key) {
        // With no key bytes the call ends at once and data is left as it came in; the states below
        // all read key by index.
        if (key.length == 0) return;
        // Every starting value from here down to state is built from the length of a fixed
        // literal, bit masks and, for salt, a ClassNameUtil result. data and key therefore do not
        // affect where the loop starts; they enter only through the states that read them.
        int notLength = ~"com.zallador.talsec.security.C".length();
        int index = (~(("com.zallador.talsec.security.C".length() | 0x42fdd19 | notLength)
                - (notLength | "com.zallador.talsec.security.C".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.C".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // salt is used only for the first value of blockEnd; the block-phase setup state later
        // replaces blockEnd with a value computed from data.length.
        int salt = ClassNameUtil.subtractNameLength(ThreatReport.class, -1);
        int blockEnd = (salt | 0x954fecc5) - ((0x14decc5 | salt) ^ 0x9402a001)
                + (("com.zallador.talsec.security.C".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        // left and right hold the two 16-bit halves of the block being worked on; they are cut to
        // short whenever a block is loaded or a round updates them.
        int left = ((~"com.zallador.talsec.security.C".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.C".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"com.zallador.talsec.security.C".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.C".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumMask = (~"com.zallador.talsec.security.C".length() | 0xe06fe760) & 0x1b3d9201;
        int classNameLength = "com.zallador.talsec.security.C".length();
        // sum is the running round value mixed into both halves; the block-load state resets it
        // and each round reduces it by a fixed amount.
        int sum = 0x9b7d9791 ^ (0x1b101411 & classNameLength ^ 0x80400590) + (classNameLength & 0x410) + sumMask;
        // round counts the rounds done on the current block and is compared against a fixed limit
        // in the round-test state.
        int round = (~"com.zallador.talsec.security.C".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.C".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int roundMask = (~"com.zallador.talsec.security.C".length() | 0x5776618) & 0xc02c8254;
        int nameLength = "com.zallador.talsec.security.C".length();
        // state picks the case run next. Each case ends by computing a new state, usually as the
        // XOR of two locals, so the order of cases comes only from these computed values.
        int state = roundMask + (0x905020 | (nameLength | 0xc088c064) - (nameLength ^ 0xc088c064)) ^ 0x58fd1772;
        // keySchedule stays null until its allocating state runs; the key-expansion and round
        // states index into it, so that allocation must be reached before either of them.
        short[] keySchedule = null;
        // Each pass runs one case. A case either assigns state and continues, or sets jumpBase and
        // jumpKey and breaks to the shared assignment at the bottom; only one case returns.
        while (true) {
            int jumpBase;
            int jumpKey;
            int stepBase;
            int stepOffset;
            int stepMask;
            int nextBase;
            int nextKey;
            int altBase;
            int altKey;
            switch (state) {
                // Block-loop test: while index is below blockEnd another block is processed;
                // otherwise control moves on through jumpBase and jumpKey.
                case -2143294076:
                    {
                        int t0 = ~"com.zallador.talsec.security.C".length();
                        if (index < blockEnd) {
                            int t1 = "com.zallador.talsec.security.C".length() & 0x10001102 | 0x11001200;
                            int t2 = -((t0 | 0xa365f19a) - ((0xa365f098 | t0) ^ 0x20004192));
                            state = (~t2 & t1) * 2 - (t2 ^ t1) ^ 0xa529586b;
                            continue;
                        }
                        jumpBase = ((t0 | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.C".length() & 0x40010002 | 0x42900022);
                        jumpKey = -375509041;
                        break;
                    }
                // One round on the current block. right is updated first from a value built from
                // left, sum and key words, then left has a value built from the new right
                // subtracted from it, so each half is changed using the other half's latest value.
                case -2038999444:
                    {
                        int t0 = ~"com.zallador.talsec.security.C".length();
                        int t1 = (("com.zallador.talsec.security.C".length() & ~t0 & 0x2f85c3d8) + 797295576 + t0
                                - (("com.zallador.talsec.security.C".length() | t0) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.C".length() & 0x80200029 | 0x800000ac);
                        // t2 is the short of left shifted left by a StateMixer-derived amount plus
                        // a keySchedule word, XORed with left plus sum; precedence makes the cast
                        // apply only to the shifted sum.
                        int t2 = (short) ((left << StateMixer.mix(t1 | 0x89a040a9, 2, -1985986391, t1))
                                + keySchedule[((~"com.zallador.talsec.security.C".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.C".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ left + sum;
                        int t3 = ~"com.zallador.talsec.security.C".length();
                        // t4 is left shifted right without sign extension; t5 to t7 combine it
                        // with another keySchedule word.
                        int t4 = left >>> ((~(("com.zallador.talsec.security.C".length() | 0x255d135a | t3)
                                - ("com.zallador.talsec.security.C".length() & 0xdaa2eca5 | t3)) & 0x3910d911)
                                + ("com.zallador.talsec.security.C".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = keySchedule[((~"com.zallador.talsec.security.C".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.C".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int t5 = -t4;
                        int t6 = t5 | keyWord;
                        // Because (a | b) + (a & b) equals a + b, t7 works out to keyWord plus t4.
                        int t7 = t6 - t5 * 2 + (t5 ^ keyWord ^ t6);
                        int t8 = -(t7 - t2 - (t7 | ~t2) * 2 - 2);
                        // right is recombined with its own value and t8 through the
                        // ReverseArithmeticOps and ArithmeticOps helpers, then cut back to 16
                        // bits.
                        right = (short) ReverseArithmeticOps.subtractProductAdd(right, 3, -(ArithmeticOps.multiplyAdd(right, -4, 1, t8) | t8 & 2), 1);
                        int t9 = (~"com.zallador.talsec.security.C".length() | 0xdf39fdfe) + 1624126210;
                        int t10 = "com.zallador.talsec.security.C".length() & 0x20c60649 | 0x401044a;
                        // left loses the short of right shifted left plus a key word, XORed with a
                        // middle term that reduces to sum plus right, XORed with right shifted
                        // right plus a key word. It reads the right just computed, which is why
                        // this update must follow the one above.
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (t10 & t9) + (t9 | t10)))
                                + keySchedule[((~"com.zallador.talsec.security.C".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.C".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | right) - ("com.zallador.talsec.security.C".length() & ~right & sum)
                                + (("com.zallador.talsec.security.C".length() | right) & sum) ^ (right
                                >>> (((~"com.zallador.talsec.security.C".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.C".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + keySchedule[((~"com.zallador.talsec.security.C".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.C".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int t11 = (~"com.zallador.talsec.security.C".length() | 0xe76c8087) & 0x8b301688;
                        int t12 = "com.zallador.talsec.security.C".length() & 0x1812164e | 0x10024046;
                        int t13 = -t11;
                        int t14 = (~t13 & t12) * 2 - (t13 ^ t12);
                        // sum drops by a fixed amount per round and is held to 16 bits.
                        sum = (short) (sum - ((0x64cd3706 & t14) * 2 + (-1691170567 - t14)));
                        // Counting rounds here is what lets the round-test state stop after its
                        // limit.
                        round++;
                        jumpBase = ((~"com.zallador.talsec.security.C".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.C".length() & 0x90000c9 | 0x8640001);
                        jumpKey = 1965034008;
                        break;
                    }
                // Block load: four bytes at fixed offsets from index are read and packed into left
                // and right, then sum and round are reset for the new block.
                case -1809249287:
                    {
                        byte first = data[(((~"com.zallador.talsec.security.C".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.C".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + index];
                        int t0 = ((~"com.zallador.talsec.security.C".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.C".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int t1 = ClassNameUtil.subtractNameLength(ThreatReport.class, first) + ("com.zallador.talsec.security.C".length() & t0);
                        int t2 = ("com.zallador.talsec.security.C".length() | t0) - (first | t0) + t1;
                        int t3 = ((~"com.zallador.talsec.security.C".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.C".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // (t3 & index) * 2 + (t3 ^ index) equals t3 + index, so this reads at a
                        // fixed offset from index.
                        byte second = data[(t3 & index) * 2 + (t3 ^ index)];
                        Class<ThreatReport> type = ThreatReport.class;
                        int t4 = ~"com.zallador.talsec.security.C".length();
                        int t5 = ClassNameUtil.subtractNameLength(type, 0x21e66ae5 | t4) + ("com.zallador.talsec.security.C".length() & 0x82840061);
                        // left joins the second byte, masked and shifted, with t2, which is
                        // derived from the first byte through ClassNameUtil.
                        left = (short) ((second & (0x8b85418e ^ ("com.zallador.talsec.security.C".length() | 0x82840061)
                                - (t4 | 0xa3e66ae5) + t5
                                + ("com.zallador.talsec.security.C".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.C".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.C".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d) | t2);
                        int t6 = ~"com.zallador.talsec.security.C".length();
                        int t7 = 0x8ea7bb41 ^ ((~t6 & 0xde072d27) + t6 | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.C".length() & 0x8a19240 | 0x8250b00);
                        int t8 = -index;
                        int t9 = t8 | t7;
                        // This subscript reduces to t7 + index, another fixed offset from index.
                        byte third = data[t9 - t8 * 2 + (t7 ^ t8 ^ t9)];
                        int t10 = ~"com.zallador.talsec.security.C".length();
                        int t11 = (0xf41909d4 | t10) - 1591672428 - (t10 | 0xf53909d4);
                        int t12 = "com.zallador.talsec.security.C".length() & 0x1601008 | 0x10401868;
                        int t13 = third & (0xb1611903 ^ (t12 | t11)
                                - ("com.zallador.talsec.security.C".length() & ~t11 & t12)
                                + (t12 & (t11 | "com.zallador.talsec.security.C".length())));
                        int t14 = (~"com.zallador.talsec.security.C".length() | 0xc3db662f) & 0x20844001;
                        int t15 = "com.zallador.talsec.security.C".length() & 0x20042840 | 0x2940;
                        int t16 = data[(0x20846942 ^ (t15 & t14) + (t14 | t15)) + index]
                                & (((~"com.zallador.talsec.security.C".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.C".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int len = "com.zallador.talsec.security.C".length();
                        // right ORs the third byte, masked, with the fourth byte, masked and
                        // shifted, giving the second 16-bit half.
                        right = (short) (t13 | t16 << (((0x6a0f8294 | ~len - len + len) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.C".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int t17 = ~"com.zallador.talsec.security.C".length();
                        // sum gets the same starting value for every block, so every block sees
                        // the same sequence of round values.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | t17) + 311432716 - (t17 | 0xbff617ec)
                                + ("com.zallador.talsec.security.C".length() & 0x10500249 | 0xc0400841);
                        int t18 = ~"com.zallador.talsec.security.C".length();
                        int t19 = 0x540a0512 & ("com.zallador.talsec.security.C".length() & ~t18 & 0x56e9daf)
                                + 91135407 + t18 - ((t18 | "com.zallador.talsec.security.C".length()) & 0x56e9daf);
                        int t20 = "com.zallador.talsec.security.C".length() & 0xd0100010 | 0x833000a0;
                        int t21 = -t19;
                        // round starts over for this block before control passes to the round
                        // test.
                        round = 0xd73a05b2 ^ (~t21 & t20) - (t21 & ~t20);
                        stepBase = (~"com.zallador.talsec.security.C".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.C".length() & 0x28382801 | 0x9282829);
                        stepOffset = 1174056570 - stepBase;
                        stepMask = -1174056571;
                        // stepOffset was set to a constant minus stepBase, so the next state
                        // depends on stepBase only through the masked, doubled term.
                        state = (stepBase & stepMask) * 2 + stepOffset;
                        continue;
                    }
                // Key-schedule setup: allocates the table of 16-bit key words and moves index to
                // its start before the fill loop.
                case -1740520186:
                    {
                        keySchedule = new short[((~"com.zallador.talsec.security.C".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.C".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"com.zallador.talsec.security.C".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.C".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int t0 = (~"com.zallador.talsec.security.C".length() | 0x649dba54) & 0x34011001;
                        int t1 = "com.zallador.talsec.security.C".length() & 0x10006009;
                        altBase = ("com.zallador.talsec.security.C".length() & ~t1 & 0x406008) + 4218888 + t1
                                - ((t1 | "com.zallador.talsec.security.C".length()) & 0x406008) + t0;
                        altKey = 434661073;
                        state = altKey ^ altBase;
                        continue;
                    }
                // Key expansion: two key bytes at positions computed from index are merged into
                // keySchedule[index], one masked and shifted into the upper part, the other masked
                // into the lower part.
                case -1489518479:
                    {
                        int len = "com.zallador.talsec.security.C".length();
                        int t0 = (0x85a08468 & 516782023 - len + (-(-1 - len) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.C".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // (~i & t) * (~t & i) + (t & i) * (t | i) equals i * t, so this reads key
                        // at a multiple of index.
                        int t1 = key[(~index & t0) * (~t0 & index) + (t0 & index) * (t0 | index)]
                                & (((~"com.zallador.talsec.security.C".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.C".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int t2 = ~"com.zallador.talsec.security.C".length();
                        int t3 = "com.zallador.talsec.security.C".length() & 0x2203110 | 0x200d300;
                        int t4 = -(0x4622098 & (~t2 & 0x965780aa) + t2);
                        byte high = key[(0x662f39a ^ (~t4 & t3) * 2 - (t4 ^ t3)) * index + ((ClassNameUtil.subtractNameLength(ThreatReport.class, -1)
                                | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.C".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int t5 = ~"com.zallador.talsec.security.C".length();
                        int t6 = (high & ((0x279022c0 & t5 + 1314070430 - (t5 & 0x4e531f9e))
                                + ("com.zallador.talsec.security.C".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtil.subtractNameLength(ThreatReport.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.C".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (t6 ^ t1) + (t1 & t6) equals t6 | t1, so the two masked bytes are ORed
                        // into a single word.
                        keySchedule[index] = (short) ((t6 ^ t1) + (t1 & t6));
                        // index moves to the next table slot; the fill-loop test decides when the
                        // table is complete.
                        index++;
                        nextBase = ((ClassNameUtil.subtractNameLength(ThreatReport.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.C".length() & 0x9843d10 | 0x88801110);
                        nextKey = -533943416;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                // Tail step: the byte at data.length - index is XORed with a key byte picked by
                // index modulo a fixed count and written back in the same slot. As index counts
                // down, the bytes are walked front to back: with 10 bytes and index 2, byte 8
                // changes first, then byte 9.
                case -473033593:
                    {
                        int len = data.length;
                        int t0 = -index;
                        int t1 = -len;
                        int t2 = t1 | t0;
                        byte last = data[data.length - index];
                        int len2 = "com.zallador.talsec.security.C".length();
                        // The subscript t2 - t1 * 2 + (t1 ^ t0 ^ t2) reduces to len - index, the
                        // slot just read into last.
                        data[t2 - t1 * 2 + (t1 ^ t0 ^ t2)] = (byte) (last ^ key[index % (((0xcb9e47bd
                                | len2 - 1 - len2 * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.C".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        index--;
                        int t3 = (ClassNameUtil.subtractNameLength(ThreatReport.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int t4 = "com.zallador.talsec.security.C".length() & 0x400c4082;
                        nextBase = IntSum.sum(t4, -t4 - 1 | 0xeffdfb7c, 268567684, t3);
                        nextKey = 836032333;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                // Fill-loop test: while index is below the table bound another key word is built;
                // otherwise control leaves key expansion.
                case 766056152:
                    {
                        int t0 = (~"com.zallador.talsec.security.C".length() | 0xcaf5a54f) & 0x4989824b;
                        int len = "com.zallador.talsec.security.C".length();
                        int t1 = len + 84675108 - (len | 0x50c0a24);
                        if (index < (0x6dcd8f6b ^ (~t1 & 0x24440d24) + t1 + t0)) {
                            int t2 = (~"com.zallador.talsec.security.C".length() | 0x6ffb14d6) & 0x72014033;
                            int t3 = "com.zallador.talsec.security.C".length() & 0x10025821 | 0xa1888;
                            nextBase = (t2 | t3) * 2 + (~t2 ^ t3) + 1;
                            nextKey = -717449014;
                            state = nextBase ^ nextKey;
                            continue;
                        }
                        nextBase = ((~"com.zallador.talsec.security.C".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.C".length() & 0x40094861 | 0x50084862);
                        nextKey = -887872332;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                // Tail setup: index becomes data.length modulo a fixed value, and the tail step
                // uses it as a distance back from the end of data.
                case 974072829:
                    {
                        int len = data.length;
                        int t0 = (~"com.zallador.talsec.security.C".length() | 0x65fe9ca7) & 0xa2648f6;
                        int t1 = "com.zallador.talsec.security.C".length() & 0xf006550 | 0x65003700;
                        int t2 = -t0;
                        index = len % (0x6f267ff2 ^ (~t2 & t1) - (t2 & ~t1));
                        nextBase = ((~"com.zallador.talsec.security.C".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.C".length() & 0x900c5408 | 0x11004008);
                        nextKey = -195569723;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                // Block-phase setup: index returns to the start of data and blockEnd becomes
                // data.length minus data.length modulo a fixed value, so the block states only
                // cover whole blocks and any remainder is left alone by them.
                case 998066383:
                    index = ((ClassNameUtil.subtractNameLength(ThreatReport.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.C".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    blockEnd = data.length - data.length % (((~"com.zallador.talsec.security.C".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.C".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    nextBase = ((~"com.zallador.talsec.security.C".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.C".length() & 0x91180012 | 0xb9102a00);
                    nextKey = 1002689495;
                    state = nextBase ^ nextKey;
                    continue;
                // The only exit from the loop; by now data has been rewritten in place.
                case 1314339506:
                    return;
                // Tail-loop test: a positive index means another tail byte is due; at zero control
                // moves on through altKey and altBase.
                case 1734050766:
                    {
                        int t0 = ~"com.zallador.talsec.security.C".length();
                        if (index > 0) {
                            int len = "com.zallador.talsec.security.C".length();
                            nextBase = ((t0 | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | len + 402735200 - (len | 0x18014060));
                            nextKey = -115901203;
                            state = nextBase ^ nextKey;
                            continue;
                        }
                        int t1 = "com.zallador.talsec.security.C".length() & 0x1120000 | 0x21004004;
                        int t2 = -((t0 | 0x5a0ddfdd) & 0x18120300);
                        altBase = (~t2 & t1) - (t2 & ~t1);
                        altKey = 2001041846;
                        state = altKey ^ altBase;
                        continue;
                    }
                // Block store: writes left and right back as four bytes at fixed offsets from
                // index, each byte taken from one half, masked or first shifted right, and then
                // moves index to the next block.
                case 1771480224:
                    {
                        data[(((~"com.zallador.talsec.security.C".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.C".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + index] = (byte) ((((~"com.zallador.talsec.security.C".length() | 0x5f9a85fe) & 0x1808350)
                                + (("com.zallador.talsec.security.C".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & left);
                        int t0 = (((~"com.zallador.talsec.security.C".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.C".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + index;
                        int t1 = (~"com.zallador.talsec.security.C".length() | 0x15e46274) & 0x20b53110;
                        int len = "com.zallador.talsec.security.C".length();
                        data[t0] = (byte) (left
                                >> (t1 + (len + 558960896 - (len | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.C".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.C".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int t2 = ((~"com.zallador.talsec.security.C".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.C".length() & 0x30024 | 0x801010e0);
                        int t3 = (~"com.zallador.talsec.security.C".length() | 0xc3c2f477) & 0x2878811c;
                        int len2 = "com.zallador.talsec.security.C".length();
                        int t4 = ~((len2 & 0x38b80309) + 276825601 - (len2 & 0x10800201));
                        int t5 = -t3;
                        data[-2009917962 - t2 - (~t2 | 0x883315f6) * 2 - 2 + index] = (byte) (((~t5 - t4) * 2
                                + (t4 + t5 + 1) ^ 0x38f887e2) & right);
                        int t6 = (((~"com.zallador.talsec.security.C".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.C".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + index;
                        Class<ThreatReport> type = ThreatReport.class;
                        int t7 = ~"com.zallador.talsec.security.C".length();
                        int t8 = ClassNameUtil.subtractNameLength(type, 0x4763fdfc | t7) + ("com.zallador.talsec.security.C".length() & 0x2831c0e0);
                        int t9 = right >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.C".length() | 0x2831c0e0)
                                - (t7 | 0x6f73fdfc) + t8
                                + ("com.zallador.talsec.security.C".length() & 0x68940010 | 0x548c0012));
                        int t10 = (~"com.zallador.talsec.security.C".length() | 0x5f73b59c) & 0x55c844a4;
                        int t11 = "com.zallador.talsec.security.C".length() & 0x20884062 | 0xaa028042;
                        int t12 = -t10;
                        data[t6] = (byte) (t9 & (0xffcac419 ^ (~t12 & t11) - (t12 & ~t11)));
                        // The step of 4 matches the four bytes the block-load state reads.
                        index += 4;
                        nextBase = ((~"com.zallador.talsec.security.C".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.C".length() & 0x2002010 | 0x21402);
                        nextKey = -1824662634;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                // Round test: below the round limit another round runs; once the limit is reached
                // control moves on with the current block.
                case 2093236949:
                    {
                        if (round < (((~"com.zallador.talsec.security.C".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.C".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            stepBase = ((~"com.zallador.talsec.security.C".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.C".length() & 0x34222601 | 0x14002004);
                            stepOffset = -1287294623 - stepBase;
                            stepMask = 1287294622;
                            state = (stepBase & stepMask) * 2 + stepOffset;
                            continue;
                        }
                        int t0 = ~"com.zallador.talsec.security.C".length();
                        nextBase = (0x4411012e & -1207265904 + t0 + (-t0 - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.C".length() & 0x4d110460 | 0x9000440);
                        nextKey = 612868558;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                // Any state value not listed lands here and is sent on by the shared jumpKey ^
                // jumpBase assignment.
                default:
                    {
                        int t0 = ~"com.zallador.talsec.security.C".length();
                        int t1 = (0xed53ecfc | t0) + 45165696 - (t0 | 0xeff3ecfc);
                        jumpBase = ReverseArithmeticOps.subtractProductAdd(t1, 3,
                                -ArithmeticOps.multiplyAdd(t1, -4, 1, "com.zallador.talsec.security.C".length() & 0x2a00020 | 0x94020220),
                                1);
                        jumpKey = -361272203;
                        break;
                    }
            }
            // Shared bottom of the loop for the cases that break instead of continuing; the new
            // state is the XOR of the pair they set.
            state = jumpKey ^ jumpBase;
        }
    }

    /**
     * Collects package details from the CheckScope's device info into a JSONObject, each under a
     * key produced by decode and interned like the static constants. Entries are put in a fixed
     * order: app package name, first listed package, remaining packages as an array, installer,
     * then signature.
     */
    public static JSONObject toJson(final CheckScope appConfig) throws JSONException {
        final JSONObject jSONObject = new JSONObject();
        final byte[] typeBytes = {};
        decode(typeBytes, new byte[]{});
        jSONObject.put(new String(typeBytes, StandardCharsets.UTF_8).intern(), appConfig.getDeviceInfo().getAppPackageName());
        final String[] values = appConfig.getDeviceInfo().getPackageNames();
        // An empty package list adds no package entries, one name adds only the single-value
        // entry, and two or more also add an array. For example, names {a, b, c} put a under the
        // first key and [b, c] under the array key.
        if (values.length >= 1) {
            final byte[] firstBytes = {};
            decode(firstBytes, new byte[]{});
            jSONObject.put(new String(firstBytes, StandardCharsets.UTF_8).intern(), values[0]);
            if (values.length > 1) {
                final JSONArray jsonArray = new JSONArray();
                // The loop starts at 1 because values[0] has already been stored on its own.
                for (int i = 1; i < values.length; ++i) {
                    jsonArray.put(values[i]);
                }
                final byte[] restBytes = {};
                decode(restBytes, new byte[]{});
                jSONObject.put(new String(restBytes, StandardCharsets.UTF_8).intern(), jsonArray);
            }
        }
        String s;
        // A null installer becomes an empty string, so this entry is written with a string value
        // in every case.
        if ((s = appConfig.getDeviceInfo().getInstallerPackageName()) == null) {
            s = "";
        }
        final byte[] descriptionBytes = {};
        decode(descriptionBytes, new byte[]{});
        jSONObject.put(new String(descriptionBytes, StandardCharsets.UTF_8).intern(), s);
        String s2;
        // A null signature is replaced by another decoded string, so the signature entry is still
        // written.
        if ((s2 = appConfig.getDeviceInfo().getPackageSignature()) == null) {
            final byte[] fallbackBytes = {};
            decode(fallbackBytes, new byte[]{});
            s2 = new String(fallbackBytes, StandardCharsets.UTF_8).intern();
        }
        final byte[] extraBytes = {};
        decode(extraBytes, new byte[]{});
        jSONObject.put(new String(extraBytes, StandardCharsets.UTF_8).intern(), s2);
        return jSONObject;
    }
}
