/*
 * Builds text keys by passing byte arrays through an in-place decoder, reading them as UTF-8 and
 * interning them, then uses those keys to save check results and report reaction codes to a
 * listener. decode runs a switch-driven state machine whose single int state picks each step: a
 * block pass over data in 16-bit halves with a key schedule built from keyBytes, then a pass over
 * the trailing bytes that XORs them with key bytes. saveSettings is the consumer: it always stores
 * the CheckState, then stores a setting and reports a code depending on two CheckState queries.
 * The static initializer and saveSettings both call decode before constructing each String, so the
 * array must be decoded before it is read.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Subclasses supply an EventBus, which goes to AbstractHandler, and a ThreatListener; this class
 * reports itself neither required nor enabled, and saveSettings is its path for writing results.
 */
public abstract class EncodedStringBase extends AbstractHandler {

    /**
     * Assigned once in the static initializer from a decoded UTF-8 byte array and interned, so
     * equal text interned elsewhere shares the same String instance.
     */
    public static final String EMPTY;

    /**
     * Set once by the constructor; saveSettings asks it for reaction codes through
     * getReactionCodes().resolve() and sends it reports.
     */
    public final ThreatListener listener;

    static {
        // The array is decoded in place first and only then turned into a String, so swapping
        // these steps would read the bytes before decoding.
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY = new String(encoded, charset).intern();
    }

    /**
     * eventBus must go to the superclass constructor first, as Java requires; a null
     * threatListener is stored as is and only throws NullPointerException later, when saveSettings
     * dereferences listener.
     */
    public EncodedStringBase(EventBus eventBus, ThreatListener threatListener) {
        super(eventBus);
        listener = threatListener;
    }

    // Decodes data in place with keyBytes; the control flow is flattened into a state machine.
    private static void decode(byte[] data, byte[] keyBytes) {
        // An empty key returns at once and leaves data untouched; every later path reads keyBytes,
        // and a key too short for the derived offsets throws ArrayIndexOutOfBoundsException.
        if (keyBytes.length == 0) return;
        // Every constant in this method comes from the length of the same string literal mixed
        // with fixed masks; the literal never changes, so these values are identical on every
        // call.
        int inverted = ~"com.zallador.talsec.security.r".length();
        // index is the shared cursor: states reuse it for the data block position, the schedule
        // slot and the count of trailing bytes, and each of those states sets it before using it.
        int index = (~(("com.zallador.talsec.security.r".length() | 0x42fdd19 | inverted)
                - (inverted | "com.zallador.talsec.security.r".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.r".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        int classSeed = ClassNameUtil.subtractNameLength(EncodedStringBase.class, -1);
        // This is only a starting value; state 998066383 reassigns blockEnd from data.length.
        int blockEnd = (classSeed | 0x954fecc5) - ((0x14decc5 | classSeed) ^ 0x9402a001)
                + (("com.zallador.talsec.security.r".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        // left and right hold the two 16-bit halves of the current block; every update narrows
        // them with a (short) cast, so overflow wraps within 16 bits.
        int left = ((~"com.zallador.talsec.security.r".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.r".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"com.zallador.talsec.security.r".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.r".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumBits = (~"com.zallador.talsec.security.r".length() | 0xe06fe760) & 0x1b3d9201;
        int nameLength = "com.zallador.talsec.security.r".length();
        // sum is mixed into each round; state -1809249287 resets it for each block and each round
        // lowers it by a fixed step.
        int sum = 0x9b7d9791 ^ (0x1b101411 & nameLength ^ 0x80400590) + (nameLength & 0x410) + sumBits;
        // round counts rounds for the current block; state 2093236949 compares it with a derived
        // bound to decide whether another round runs.
        int round = (~"com.zallador.talsec.security.r".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.r".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateBits = (~"com.zallador.talsec.security.r".length() | 0x5776618) & 0xc02c8254;
        int stateLength = "com.zallador.talsec.security.r".length();
        // state selects the next case; each case computes its successor by XOR of a mask and a
        // base, or by an add-and-AND form, so the order of steps exists only in these values.
        int state = stateBits + (0x905020 | (stateLength | 0xc088c064) - (stateLength ^ 0xc088c064)) ^ 0x58fd1772;
        // schedule stays null until state -1740520186 allocates it; a round state reading it
        // before then would throw NullPointerException.
        short[] schedule = null;
        // The loop ends only through the return in state 1314339506; any state value with no case
        // goes to default, which derives a jump and continues.
        while (true) {
            // Cases that break instead of continue leave jumpMask and jumpBase set, and the
            // statement after the switch combines them into the next state.
            int jumpMask;
            int jumpBase;
            int addend;
            int offset;
            int carry;
            int nextMask;
            int nextBase;
            int altMask;
            int altBase;
            switch (state) {
                // The next state depends on whether index is still below blockEnd; each branch
                // sets its own successor values.
                case -2143294076:
                    {
                        int inv = ~"com.zallador.talsec.security.r".length();
                        if (index < blockEnd) {
                            int mask = "com.zallador.talsec.security.r".length() & 0x10001102 | 0x11001200;
                            int neg = -((inv | 0xa365f19a) - ((0xa365f098 | inv) ^ 0x20004192));
                            state = (~neg & mask) * 2 - (neg ^ mask) ^ 0xa529586b;
                            continue;
                        }
                        jumpMask = ((inv | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.r".length() & 0x40010002 | 0x42900022);
                        jumpBase = -375509041;
                        break;
                    }
                // One round over the current block. right is updated first from left, sum and
                // schedule words, then left is updated from the new right; reversing the two
                // updates would feed left the old right.
                case -2038999444:
                    {
                        int inv = ~"com.zallador.talsec.security.r".length();
                        int shiftBits = (("com.zallador.talsec.security.r".length() & ~inv & 0x2f85c3d8) + 797295576 + inv
                                - (("com.zallador.talsec.security.r".length() | inv) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.r".length() & 0x80200029 | 0x800000ac);
                        // Because + binds tighter than ^, this is ((left shifted by
                        // StateMixer.mix) + a schedule word) XOR (left + sum), narrowed to 16
                        // bits.
                        int mixedLeft = (short) ((left << StateMixer.mix(shiftBits | 0x89a040a9, 2, -1985986391, shiftBits))
                                + schedule[((~"com.zallador.talsec.security.r".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.r".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ left + sum;
                        int inv2 = ~"com.zallador.talsec.security.r".length();
                        int shiftedLeft = left >>> ((~(("com.zallador.talsec.security.r".length() | 0x255d135a | inv2)
                                - ("com.zallador.talsec.security.r".length() & 0xdaa2eca5 | inv2)) & 0x3910d911)
                                + ("com.zallador.talsec.security.r".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = schedule[((~"com.zallador.talsec.security.r".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.r".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShifted = -shiftedLeft;
                        int orBits = negShifted | keyWord;
                        // With a = negShifted, b = keyWord and o = a | b, a ^ b ^ o equals a & b,
                        // so partial = o + (a & b) - 2a = b - a = keyWord + shiftedLeft; e.g.
                        // shiftedLeft 5 and keyWord 3 give 8.
                        int partial = orBits - negShifted * 2 + (negShifted ^ keyWord ^ orBits);
                        // Since -2(p | ~m) - 2 equals 2(~p & m), the bracket reduces to p ^ m, so
                        // delta = -(partial ^ mixedLeft); e.g. partial 1 and mixedLeft 0 give -(1
                        // - 0 + 2 - 2) = -1.
                        int delta = -(partial - mixedLeft - (partial | ~mixedLeft) * 2 - 2);
                        // right is rebuilt from itself and delta through the two arithmetic
                        // helpers, then narrowed to short.
                        right = (short) ReverseArithmeticOps.subtractProductAdd(right, 3, -(ArithmeticOps.multiplyAdd(right, -4, 1, delta) | delta & 2), 1);
                        int shiftMask = (~"com.zallador.talsec.security.r".length() | 0xdf39fdfe) + 1624126210;
                        int shiftBase = "com.zallador.talsec.security.r".length() & 0x20c60649 | 0x401044a;
                        // left is reduced by three parts joined with XOR: (right shifted left + a
                        // schedule word), a mix of sum and right, and (right unsigned-shifted + a
                        // schedule word); ^ binds looser than + and -, which fixes this grouping.
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (shiftBase & shiftMask) + (shiftMask | shiftBase)))
                                + schedule[((~"com.zallador.talsec.security.r".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.r".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | right) - ("com.zallador.talsec.security.r".length() & ~right & sum)
                                + (("com.zallador.talsec.security.r".length() | right) & sum) ^ (right
                                >>> (((~"com.zallador.talsec.security.r".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.r".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + schedule[((~"com.zallador.talsec.security.r".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.r".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int stepBits = (~"com.zallador.talsec.security.r".length() | 0xe76c8087) & 0x8b301688;
                        int stepBase = "com.zallador.talsec.security.r".length() & 0x1812164e | 0x10024046;
                        int negStep = -stepBits;
                        // (~n & b) * 2 - (n ^ b) equals b - n, and n is -stepBits, so step =
                        // stepBase + stepBits; e.g. stepBase 6 and stepBits 2 give 8.
                        int step = (~negStep & stepBase) * 2 - (negStep ^ stepBase);
                        // step is fixed for the call, so sum falls by the same amount after every
                        // round, narrowed to 16 bits.
                        sum = (short) (sum - ((0x64cd3706 & step) * 2 + (-1691170567 - step)));
                        round++;
                        jumpMask = ((~"com.zallador.talsec.security.r".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.r".length() & 0x90000c9 | 0x8640001);
                        jumpBase = 1965034008;
                        break;
                    }
                // Loads a block: four data bytes at index plus derived offsets are packed into
                // left and right, each half a masked byte ORed with a masked, shifted byte. sum
                // and round are then reset, so every block starts from the same values.
                case -1809249287:
                    {
                        byte first = data[(((~"com.zallador.talsec.security.r".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.r".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + index];
                        int maskBits = ((~"com.zallador.talsec.security.r".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.r".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int classPart = ClassNameUtil.subtractNameLength(EncodedStringBase.class, first)
                                + ("com.zallador.talsec.security.r".length() & maskBits);
                        int low = ("com.zallador.talsec.security.r".length() | maskBits) - (first | maskBits) + classPart;
                        int offsetBits = ((~"com.zallador.talsec.security.r".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.r".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // (a & b) * 2 + (a ^ b) equals a + b because a + b = (a ^ b) + 2(a & b);
                        // e.g. a = 1 and b = 3 give 2 + 2 = 4, so this reads data[offsetBits +
                        // index].
                        byte second = data[(offsetBits & index) * 2 + (offsetBits ^ index)];
                        Class<EncodedStringBase> type = EncodedStringBase.class;
                        int inv = ~"com.zallador.talsec.security.r".length();
                        int classBits = ClassNameUtil.subtractNameLength(type, 0x21e66ae5 | inv)
                                + ("com.zallador.talsec.security.r".length() & 0x82840061);
                        // Java widens a byte with sign extension, so the mask on second sets which
                        // of its bits survive before the shift and the OR with low.
                        left = (short) ((second & (0x8b85418e ^ ("com.zallador.talsec.security.r".length() | 0x82840061)
                                - (inv | 0xa3e66ae5) + classBits
                                + ("com.zallador.talsec.security.r".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.r".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.r".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d) | low);
                        int inv2 = ~"com.zallador.talsec.security.r".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~inv2 & 0xde072d27) + inv2 | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.r".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int orIndex = negIndex | thirdOffset;
                        // With n = -index and t = thirdOffset, t ^ n ^ (n | t) equals n & t, so
                        // the index is (n | t) + (n & t) - 2n = t - n, that is thirdOffset +
                        // index.
                        byte third = data[orIndex - negIndex * 2 + (thirdOffset ^ negIndex ^ orIndex)];
                        int inv3 = ~"com.zallador.talsec.security.r".length();
                        int maskBase = (0xf41909d4 | inv3) - 1591672428 - (inv3 | 0xf53909d4);
                        int maskExtra = "com.zallador.talsec.security.r".length() & 0x1601008 | 0x10401868;
                        int lowRight = third & (0xb1611903 ^ (maskExtra | maskBase)
                                - ("com.zallador.talsec.security.r".length() & ~maskBase & maskExtra)
                                + (maskExtra & (maskBase | "com.zallador.talsec.security.r".length())));
                        int fourthBits = (~"com.zallador.talsec.security.r".length() | 0xc3db662f) & 0x20844001;
                        int fourthBase = "com.zallador.talsec.security.r".length() & 0x20042840 | 0x2940;
                        int highRight = data[(0x20846942 ^ (fourthBase & fourthBits) + (fourthBits | fourthBase)) + index]
                                & (((~"com.zallador.talsec.security.r".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.r".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int len = "com.zallador.talsec.security.r".length();
                        right = (short) (lowRight | highRight << (((0x6a0f8294 | ~len - len + len) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.r".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int inv4 = ~"com.zallador.talsec.security.r".length();
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | inv4) + 311432716 - (inv4 | 0xbff617ec)
                                + ("com.zallador.talsec.security.r".length() & 0x10500249 | 0xc0400841);
                        int inv5 = ~"com.zallador.talsec.security.r".length();
                        int roundBits = 0x540a0512 & ("com.zallador.talsec.security.r".length() & ~inv5 & 0x56e9daf)
                                + 91135407 + inv5 - ((inv5 | "com.zallador.talsec.security.r".length()) & 0x56e9daf);
                        int roundBase = "com.zallador.talsec.security.r".length() & 0xd0100010 | 0x833000a0;
                        int negRound = -roundBits;
                        // round is reset here so the round-bound test in state 2093236949 starts
                        // counting afresh for this block.
                        round = 0xd73a05b2 ^ (~negRound & roundBase) - (negRound & ~roundBase);
                        addend = (~"com.zallador.talsec.security.r".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.r".length() & 0x28382801 | 0x9282829);
                        offset = 1174056570 - addend;
                        carry = -1174056571;
                        // The successor is (addend & carry) * 2 + offset, with offset derived from
                        // addend, so it is fixed by constants alone.
                        state = (addend & carry) * 2 + offset;
                        continue;
                    }
                case -1740520186:
                    {
                        // A new schedule array of derived length is created and index is reset for
                        // filling it; the array is built only from keyBytes.
                        schedule = new short[((~"com.zallador.talsec.security.r".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.r".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"com.zallador.talsec.security.r".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.r".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int lowBits = (~"com.zallador.talsec.security.r".length() | 0x649dba54) & 0x34011001;
                        int highBits = "com.zallador.talsec.security.r".length() & 0x10006009;
                        altMask = ("com.zallador.talsec.security.r".length() & ~highBits & 0x406008) + 4218888 + highBits
                                - ((highBits | "com.zallador.talsec.security.r".length()) & 0x406008) + lowBits;
                        altBase = 434661073;
                        state = altBase ^ altMask;
                        continue;
                    }
                case -1489518479:
                    {
                        int len = "com.zallador.talsec.security.r".length();
                        int lowOffset = (0x85a08468 & 516782023 - len + (-(-1 - len) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.r".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // (~i & o) * (~o & i) + (o & i) * (o | i) equals o * i for any ints, so
                        // this reads keyBytes[lowOffset * index]; e.g. o = 3 and i = 2 give 1 * 0
                        // + 2 * 3 = 6.
                        int lowByte = keyBytes[(~index & lowOffset) * (~lowOffset & index) + (lowOffset & index) * (lowOffset | index)]
                                & (((~"com.zallador.talsec.security.r".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.r".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int inv = ~"com.zallador.talsec.security.r".length();
                        int highMask = "com.zallador.talsec.security.r".length() & 0x2203110 | 0x200d300;
                        int negBits = -(0x4622098 & (~inv & 0x965780aa) + inv);
                        byte highSource = keyBytes[(0x662f39a ^ (~negBits & highMask) * 2 - (negBits ^ highMask)) * index
                                + ((ClassNameUtil.subtractNameLength(EncodedStringBase.class, -1) | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.r".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int inv2 = ~"com.zallador.talsec.security.r".length();
                        int highByte = (highSource & ((0x279022c0 & inv2 + 1314070430 - (inv2 & 0x4e531f9e))
                                + ("com.zallador.talsec.security.r".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtil.subtractNameLength(EncodedStringBase.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.r".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (h ^ l) + (l & h) equals h | l, so each entry merges the two masked key
                        // bytes into one 16-bit word; e.g. 0x0100 and 0x0023 give 0x0123.
                        schedule[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                        // index moves to the next schedule slot; the bound test in state 766056152
                        // compares it against a derived limit.
                        index++;
                        nextMask = ((ClassNameUtil.subtractNameLength(EncodedStringBase.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.r".length() & 0x9843d10 | 0x88801110);
                        nextBase = -533943416;
                        state = nextMask ^ nextBase;
                        continue;
                    }
                // Handles one trailing byte: it is XORed with a key byte picked by index modulo a
                // derived count, then index counts down.
                case -473033593:
                    {
                        int dataLength = data.length;
                        int negIndex = -index;
                        int negLength = -dataLength;
                        int orBits = negLength | negIndex;
                        byte value = data[data.length - index];
                        int len = "com.zallador.talsec.security.r".length();
                        // With a = -L and b = -index, (a | b) - 2a + (a ^ b ^ (a | b)) reduces to
                        // b - a = L - index, the slot just read; e.g. L = 10 and index 2 touch
                        // data[8], then index 1 touches data[9].
                        data[orBits - negLength * 2 + (negLength ^ negIndex ^ orBits)] = (byte) (value ^ keyBytes[index % (((0xcb9e47bd
                                | len - 1 - len * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.r".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        index--;
                        int classBits = (ClassNameUtil.subtractNameLength(EncodedStringBase.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int lengthBits = "com.zallador.talsec.security.r".length() & 0x400c4082;
                        nextMask = IntSum.sum(lengthBits, -lengthBits - 1 | 0xeffdfb7c, 268567684, classBits);
                        nextBase = 836032333;
                        state = nextMask ^ nextBase;
                        continue;
                    }
                // index compared with a derived bound chooses between two successor states.
                case 766056152:
                    {
                        int lowBits = (~"com.zallador.talsec.security.r".length() | 0xcaf5a54f) & 0x4989824b;
                        int len = "com.zallador.talsec.security.r".length();
                        int highBits = len + 84675108 - (len | 0x50c0a24);
                        if (index < (0x6dcd8f6b ^ (~highBits & 0x24440d24) + highBits + lowBits)) {
                            int orMask = (~"com.zallador.talsec.security.r".length() | 0x6ffb14d6) & 0x72014033;
                            int orBase = "com.zallador.talsec.security.r".length() & 0x10025821 | 0xa1888;
                            nextMask = (orMask | orBase) * 2 + (~orMask ^ orBase) + 1;
                            nextBase = -717449014;
                            state = nextMask ^ nextBase;
                            continue;
                        }
                        nextMask = ((~"com.zallador.talsec.security.r".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.r".length() & 0x40094861 | 0x50084862);
                        nextBase = -887872332;
                        state = nextMask ^ nextBase;
                        continue;
                    }
                case 974072829:
                    {
                        int dataLength = data.length;
                        int lowBits = (~"com.zallador.talsec.security.r".length() | 0x65fe9ca7) & 0xa2648f6;
                        int highBits = "com.zallador.talsec.security.r".length() & 0xf006550 | 0x65003700;
                        int negLow = -lowBits;
                        // index becomes data.length modulo a derived divisor, which is zero when
                        // the length divides evenly; e.g. length 10 and divisor 4 leave 2.
                        index = dataLength % (0x6f267ff2 ^ (~negLow & highBits) - (negLow & ~highBits));
                        nextMask = ((~"com.zallador.talsec.security.r".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.r".length() & 0x900c5408 | 0x11004008);
                        nextBase = -195569723;
                        state = nextMask ^ nextBase;
                        continue;
                    }
                case 998066383:
                    // Starts the block pass: index gets its start value and blockEnd becomes
                    // data.length rounded down to a multiple of a derived divisor, e.g. 10 - 10 %
                    // 4 = 8.
                    index = ((ClassNameUtil.subtractNameLength(EncodedStringBase.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.r".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    blockEnd = data.length - data.length % (((~"com.zallador.talsec.security.r".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.r".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    nextMask = ((~"com.zallador.talsec.security.r".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.r".length() & 0x91180012 | 0xb9102a00);
                    nextBase = 1002689495;
                    state = nextMask ^ nextBase;
                    continue;
                case 1314339506:
                    // The single exit of decode; data has been changed in place and nothing is
                    // returned.
                    return;
                case 1734050766:
                    {
                        int inv = ~"com.zallador.talsec.security.r".length();
                        // A positive index selects one successor; zero or a negative index takes
                        // the other.
                        if (index > 0) {
                            int len = "com.zallador.talsec.security.r".length();
                            nextMask = ((inv | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | len + 402735200 - (len | 0x18014060));
                            nextBase = -115901203;
                            state = nextMask ^ nextBase;
                            continue;
                        }
                        int highBits = "com.zallador.talsec.security.r".length() & 0x1120000 | 0x21004004;
                        int negLow = -((inv | 0x5a0ddfdd) & 0x18120300);
                        altMask = (~negLow & highBits) - (negLow & ~highBits);
                        altBase = 2001041846;
                        state = altBase ^ altMask;
                        continue;
                    }
                case 1771480224:
                    {
                        // Writes the block back: bytes taken from left and right go to four data
                        // slots at index plus derived offsets; each (byte) cast keeps only the low
                        // 8 bits.
                        data[(((~"com.zallador.talsec.security.r".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.r".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + index] = (byte) ((((~"com.zallador.talsec.security.r".length() | 0x5f9a85fe) & 0x1808350)
                                + (("com.zallador.talsec.security.r".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & left);
                        int secondIndex = (((~"com.zallador.talsec.security.r".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.r".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + index;
                        int shiftBits = (~"com.zallador.talsec.security.r".length() | 0x15e46274) & 0x20b53110;
                        int len = "com.zallador.talsec.security.r".length();
                        // >> on left sign-extends, so the mask applied after the shift decides
                        // which bits reach the stored byte.
                        data[secondIndex] = (byte) (left
                                >> (shiftBits + (len + 558960896 - (len | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.r".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.r".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int thirdBits = ((~"com.zallador.talsec.security.r".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.r".length() & 0x30024 | 0x801010e0);
                        int maskBits = (~"com.zallador.talsec.security.r".length() | 0xc3c2f477) & 0x2878811c;
                        int len2 = "com.zallador.talsec.security.r".length();
                        int notMask = ~((len2 & 0x38b80309) + 276825601 - (len2 & 0x10800201));
                        int negMask = -maskBits;
                        // The slot index and mask are both derived; the masked byte comes from
                        // right.
                        data[-2009917962 - thirdBits - (~thirdBits | 0x883315f6) * 2 - 2 + index] = (byte) (((~negMask - notMask) * 2
                                + (notMask + negMask + 1) ^ 0x38f887e2) & right);
                        int fourthIndex = (((~"com.zallador.talsec.security.r".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.r".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + index;
                        Class<EncodedStringBase> type = EncodedStringBase.class;
                        int inv = ~"com.zallador.talsec.security.r".length();
                        int classBits = ClassNameUtil.subtractNameLength(type, 0x4763fdfc | inv)
                                + ("com.zallador.talsec.security.r".length() & 0x2831c0e0);
                        // As with left, right is shifted with sign extension and then masked
                        // before being cast to a byte.
                        int shiftedRight = right >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.r".length() | 0x2831c0e0)
                                - (inv | 0x6f73fdfc) + classBits
                                + ("com.zallador.talsec.security.r".length() & 0x68940010 | 0x548c0012));
                        int lowBits = (~"com.zallador.talsec.security.r".length() | 0x5f73b59c) & 0x55c844a4;
                        int highBits = "com.zallador.talsec.security.r".length() & 0x20884062 | 0xaa028042;
                        int negLow = -lowBits;
                        data[fourthIndex] = (byte) (shiftedRight & (0xffcac419 ^ (~negLow & highBits) - (negLow & ~highBits)));
                        // index advances by 4, past the four bytes just written.
                        index += 4;
                        nextMask = ((~"com.zallador.talsec.security.r".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.r".length() & 0x2002010 | 0x21402);
                        nextBase = -1824662634;
                        state = nextMask ^ nextBase;
                        continue;
                    }
                case 2093236949:
                    {
                        // While round is below the derived bound the successor runs another round;
                        // otherwise a different successor is chosen.
                        if (round < (((~"com.zallador.talsec.security.r".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.r".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            addend = ((~"com.zallador.talsec.security.r".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.r".length() & 0x34222601 | 0x14002004);
                            offset = -1287294623 - addend;
                            carry = 1287294622;
                            state = (addend & carry) * 2 + offset;
                            continue;
                        }
                        int inv = ~"com.zallador.talsec.security.r".length();
                        nextMask = (0x4411012e & -1207265904 + inv + (-inv - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.r".length() & 0x4d110460 | 0x9000440);
                        nextBase = 612868558;
                        state = nextMask ^ nextBase;
                        continue;
                    }
                default:
                    {
                        // A state with no matching case derives its jump through the arithmetic
                        // helpers, then breaks to the shared transition below.
                        int inv = ~"com.zallador.talsec.security.r".length();
                        int bits = (0xed53ecfc | inv) + 45165696 - (inv | 0xeff3ecfc);
                        jumpMask = ReverseArithmeticOps.subtractProductAdd(bits, 3,
                                -ArithmeticOps.multiplyAdd(bits, -4, 1, "com.zallador.talsec.security.r".length() & 0x2a00020 | 0x94020220),
                                1);
                        jumpBase = -361272203;
                        break;
                    }
            }
            // Shared transition for every case that breaks: the next state is jumpBase XOR
            // jumpMask.
            state = jumpBase ^ jumpMask;
        }
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * The CheckState is always stored; storing a setting and reporting a code depend on two
     * separate queries, and both can run. resolve is called anew for each use, so up to three
     * calls happen.
     */
    public void saveSettings(CheckState checkState) {

        listener.getReactionCodes().resolve();
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Runs unconditionally and before either query, so the stored state is written even when
        // nothing is reported.
        store(new String(encoded, charset).intern(), checkState);
        // Any inactive check stores a setting under a decoded name, with a freshly resolved
        // reaction code as its value.
        if (checkState.hasAnyInactive()) {
            byte[] settingName = {};
            decode(settingName, new byte[]{});
            storeSetting(new String(settingName, charset).intern(), listener.getReactionCodes().resolve());
        }
        // Independent of the previous test; when the first check is inactive, the listener gets a
        // resolved code plus a decoded message.
        if (checkState.isFirstInactive()) {
            Integer code = listener.getReactionCodes().resolve();
            byte[] message = {};
            decode(message, new byte[]{});
            listener.reportCode(code, new String(message, charset).intern());
        }
    }
}
