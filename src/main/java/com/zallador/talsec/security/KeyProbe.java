/*
 * Checks a path value against a set of accepted prefixes and runs a second check in native code,
 * then combines both verdicts into a CheckState. Entry is start, which calls runChecks; that
 * passes a lambda to the inherited process, and the lambda runs buildResult, which calls
 * checkStoredPath (and through it checkPath), records the path verdict with setActive, and then
 * runs checkNativeIntegrity. Every literal that the checks compare against or report with is built
 * at run time: transformBytes rewrites a byte array in place, and the result is read as UTF-8 and
 * interned. The injected ProviderDescriptorHolder supplies both the value under test and the extra
 * accepted prefixes, and each failure goes to the inherited report with a label and the offending
 * value.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.Natives;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.collections.ArraysKt;
import kotlin.random.Random;

/**
 * The superclass receives the event bus, flag store and threat listener. KeyProbe adds the
 * descriptor config, two decoded static strings and the in-place decoding routine that every
 * literal in the class depends on.
 */
public class KeyProbe extends AbstractHandler2 {
    /**
     * Supplies the value that checkStoredPath tests (getPackageSignature) and the extra prefixes
     * that checkPath and checkNativeIntegrity read (getAlternativeStores); it is dereferenced
     * without a null check.
     */
    public final ProviderDescriptorHolder config;
    /**
     * Assigned once in the static initializer from a decoded byte array and interned, so it is the
     * same instance as any equal interned string.
     */
    public static final String primaryValue;
    public static final String secondaryValue;

    static {
        // transformBytes returns nothing and writes its result back into the array it is given, so
        // the String must be built from that same array after the call.
        byte[] bytes = {};
        transformBytes(bytes, new byte[]{});
        // UTF-8 is the charset used here and at every other decode site in the class, so all
        // decoded bytes are read the same way.
        Charset charset = StandardCharsets.UTF_8;
        primaryValue = new String(bytes, charset).intern();
        byte[] bytes2 = {};
        transformBytes(bytes2, new byte[]{});
        secondaryValue = new String(bytes2, charset).intern();
    }

    /**
     * The shared infrastructure goes to the superclass. config is stored as given, and later calls
     * dereference it directly, so a null holder fails only when a check runs, not here.
     */
    public KeyProbe(EventBus eventBus, BitFlagStore flagStore, ThreatListener threatListener, ProviderDescriptorHolder config) {
        super(eventBus, flagStore, threatListener);
        this.config = config;
    }

    // Decodes data in place using the key material in seed.
    private static void transformBytes(byte[] bytes, byte[] seed) {
        // An empty seed leaves the array untouched and returns at once, so everything below runs
        // only when seed has at least one byte. The rest is a state machine: locals start from
        // expressions over the length of the class-name literal, and each pass of the loop
        // dispatches on state to one step.
        if (seed.length == 0) return;
        int invLen = ~"com.zallador.talsec.security.w0".length();
        int pos = (~(("com.zallador.talsec.security.w0".length() | 0x42fdd19 | invLen)
                - (invLen | "com.zallador.talsec.security.w0".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.w0".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // classSalt, taken from ClassNameUtil.subtractNameLength on KeyProbe.class, feeds only the
        // initial blockEnd; every other starting value depends solely on the literal's length.
        int classSalt = ClassNameUtil.subtractNameLength(KeyProbe.class, -1);
        int blockEnd = (classSalt | 0x954fecc5) - ((0x14decc5 | classSalt) ^ 0x9402a001)
                + (("com.zallador.talsec.security.w0".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int left = ((~"com.zallador.talsec.security.w0".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.w0".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"com.zallador.talsec.security.w0".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.w0".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumBase = (~"com.zallador.talsec.security.w0".length() | 0xe06fe760) & 0x1b3d9201;
        int nameLength = "com.zallador.talsec.security.w0".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & nameLength ^ 0x80400590) + (nameLength & 0x410) + sumBase;
        int round = (~"com.zallador.talsec.security.w0".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.w0".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateBase = (~"com.zallador.talsec.security.w0".length() | 0x5776618) & 0xc02c8254;
        int nameLength2 = "com.zallador.talsec.security.w0".length();
        // state selects the first step, and each step selects the next one. The loop ends normally
        // only when state equals 1314339506, whose case returns.
        int state = stateBase + (0x905020 | (nameLength2 | 0xc088c064) - (nameLength2 ^ 0xc088c064)) ^ 0x58fd1772;
        // keyWords stays null until case -1740520186 allocates it. Cases -1489518479, -2038999444
        // and others index it, so they need that case to have run first or they throw a
        // NullPointerException.
        short[] keyWords = null;
        while (true) {
            // Cases that end with break leave their next-state pair in jumpValue and jumpKey for
            // the shared XOR at the bottom of the loop. The other cases combine their own pair
            // inline and continue.
            int jumpValue;
            int jumpKey;
            int roundBase;
            int roundDiff;
            int roundMask;
            int nextValue;
            int nextKey;
            int altValue;
            int altKey;
            switch (state) {
                // Block-loop guard. While pos is below blockEnd, the next state is computed
                // inline. Otherwise the break sends control through jumpValue and jumpKey to a
                // different step.
                case -2143294076:
                    {
                        int notLen = ~"com.zallador.talsec.security.w0".length();
                        if (pos < blockEnd) {
                            int high = "com.zallador.talsec.security.w0".length() & 0x10001102 | 0x11001200;
                            int low = -((notLen | 0xa365f19a) - ((0xa365f098 | notLen) ^ 0x20004192));
                            // The expression (~low & high) * 2 - (low ^ high) equals high - low,
                            // so the next state is (high - low) XOR the constant.
                            state = (~low & high) * 2 - (low ^ high) ^ 0xa529586b;
                            continue;
                        }
                        jumpValue = ((notLen | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.w0".length() & 0x40010002 | 0x42900022);
                        jumpKey = -375509041;
                        break;
                    }
                // One mixing round over the two 16-bit halves. right is updated from left, sum and
                // keyWords entries. left is then updated from the new right, sum and further
                // keyWords entries. Finally sum steps and round increments, and the short casts
                // make each half wrap at 16 bits.
                case -2038999444:
                    {
                        int notLen = ~"com.zallador.talsec.security.w0".length();
                        int shiftBase = (("com.zallador.talsec.security.w0".length() & ~notLen & 0x2f85c3d8) + 797295576 + notLen
                                - (("com.zallador.talsec.security.w0".length() | notLen) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.w0".length() & 0x80200029 | 0x800000ac);
                        // Because of operator precedence, the shifted left plus a key word is cut
                        // to 16 bits first, and only then XORed with left + sum. The shift amount
                        // comes from StateMixer.mix.
                        int mixLeft = (short) ((left << StateMixer.mix(shiftBase | 0x89a040a9, 2, -1985986391, shiftBase))
                                + keyWords[((~"com.zallador.talsec.security.w0".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.w0".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ left + sum;
                        int notLen2 = ~"com.zallador.talsec.security.w0".length();
                        int shifted = left >>> ((~(("com.zallador.talsec.security.w0".length() | 0x255d135a | notLen2)
                                - ("com.zallador.talsec.security.w0".length() & 0xdaa2eca5 | notLen2)) & 0x3910d911)
                                + ("com.zallador.talsec.security.w0".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = keyWords[((~"com.zallador.talsec.security.w0".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.w0".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShifted = -shifted;
                        int orPart = negShifted | keyWord;
                        // addPart reduces to keyWord + shifted. With a = -shifted and b = keyWord,
                        // a ^ b ^ (a | b) is a & b, and (a | b) - 2a + (a & b) = b - a.
                        int addPart = orPart - negShifted * 2 + (negShifted ^ keyWord ^ orPart);
                        // delta equals -(addPart ^ mixLeft). Since x | ~y = -(~x & y) - 1, the
                        // expression x - y - 2(x | ~y) - 2 becomes (x & ~y) + (~x & y), which is x
                        // ^ y. Worked check: x = 2, y = 1 gives 2 - 1 + 4 - 2 = 3.
                        int delta = -(addPart - mixLeft - (addPart | ~mixLeft) * 2 - 2);
                        // right is rebuilt from itself and delta through the two helper calls,
                        // then cut to 16 bits by the short cast.
                        right = (short) ReverseArithmeticOps.subtractProductAdd(right, 3, -(ArithmeticOps.multiplyAdd(right, -4, 1, delta) | delta & 2), 1);
                        int shiftLow = (~"com.zallador.talsec.security.w0".length() | 0xdf39fdfe) + 1624126210;
                        int shiftHigh = "com.zallador.talsec.security.w0".length() & 0x20c60649 | 0x401044a;
                        // left is reduced by a value mixed from right shifted both ways, sum and
                        // two keyWords entries. Both the inner and the outer short casts keep the
                        // halves inside 16 bits, so overflow wraps instead of growing.
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (shiftHigh & shiftLow) + (shiftLow | shiftHigh)))
                                + keyWords[((~"com.zallador.talsec.security.w0".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.w0".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | right) - ("com.zallador.talsec.security.w0".length() & ~right & sum)
                                + (("com.zallador.talsec.security.w0".length() | right) & sum) ^ (right
                                >>> (((~"com.zallador.talsec.security.w0".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.w0".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + keyWords[((~"com.zallador.talsec.security.w0".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.w0".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int sumLow = (~"com.zallador.talsec.security.w0".length() | 0xe76c8087) & 0x8b301688;
                        int sumHigh = "com.zallador.talsec.security.w0".length() & 0x1812164e | 0x10024046;
                        int negSumLow = -sumLow;
                        // sumStep = sumHigh + sumLow. This is the same high - low identity used
                        // for the state in the first case, applied to negSumLow.
                        int sumStep = (~negSumLow & sumHigh) * 2 - (negSumLow ^ sumHigh);
                        // sum changes by a step-derived amount on every round and is truncated to
                        // short, so it wraps within 16 bits like the halves.
                        sum = (short) (sum - ((0x64cd3706 & sumStep) * 2 + (-1691170567 - sumStep)));
                        // round counts mixing passes. Case 2093236949 compares it against a limit
                        // to choose between another pass and moving on.
                        round++;
                        jumpValue = ((~"com.zallador.talsec.security.w0".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.w0".length() & 0x90000c9 | 0x8640001);
                        jumpKey = 1965034008;
                        break;
                    }
                // Loads one block: four bytes at fixed offsets from pos are packed into the halves
                // left and right, and sum and round are reset for the new block. The reads require
                // pos plus the largest offset to be inside bytes, which the blockEnd guard is
                // there to bound.
                case -1809249287:
                    {
                        byte first = bytes[(((~"com.zallador.talsec.security.w0".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.w0".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + pos];
                        int saltMask = ((~"com.zallador.talsec.security.w0".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.w0".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int saltSum = ClassNameUtil.subtractNameLength(KeyProbe.class, first)
                                + ("com.zallador.talsec.security.w0".length() & saltMask);
                        int lowByte = ("com.zallador.talsec.security.w0".length() | saltMask) - (first | saltMask) + saltSum;
                        int offsetOne = ((~"com.zallador.talsec.security.w0".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.w0".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // The index equals offsetOne + pos, since (a & b) * 2 + (a ^ b) = a + b.
                        byte second = bytes[(offsetOne & pos) * 2 + (offsetOne ^ pos)];
                        Class<KeyProbe> type = KeyProbe.class;
                        int notLen = ~"com.zallador.talsec.security.w0".length();
                        int maskSalt = ClassNameUtil.subtractNameLength(type, 0x21e66ae5 | notLen)
                                + ("com.zallador.talsec.security.w0".length() & 0x82840061);
                        left = (short) ((second & (0x8b85418e ^ ("com.zallador.talsec.security.w0".length() | 0x82840061)
                                - (notLen | 0xa3e66ae5) + maskSalt
                                + ("com.zallador.talsec.security.w0".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.w0".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.w0".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d)
                                | lowByte);
                        int notLen2 = ~"com.zallador.talsec.security.w0".length();
                        int offsetTwo = 0x8ea7bb41 ^ ((~notLen2 & 0xde072d27) + notLen2 | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.w0".length() & 0x8a19240 | 0x8250b00);
                        int negPos = -pos;
                        int posOr = negPos | offsetTwo;
                        // The index equals offsetTwo + pos, by (a | b) - 2a + (a & b) = b - a with
                        // a = -pos.
                        byte third = bytes[posOr - negPos * 2 + (offsetTwo ^ negPos ^ posOr)];
                        int notLen3 = ~"com.zallador.talsec.security.w0".length();
                        int maskLow = (0xf41909d4 | notLen3) - 1591672428 - (notLen3 | 0xf53909d4);
                        int maskHigh = "com.zallador.talsec.security.w0".length() & 0x1601008 | 0x10401868;
                        int thirdBits = third & (0xb1611903 ^ (maskHigh | maskLow)
                                - ("com.zallador.talsec.security.w0".length() & ~maskLow & maskHigh)
                                + (maskHigh & (maskLow | "com.zallador.talsec.security.w0".length())));
                        int offLow = (~"com.zallador.talsec.security.w0".length() | 0xc3db662f) & 0x20844001;
                        int offHigh = "com.zallador.talsec.security.w0".length() & 0x20042840 | 0x2940;
                        int fourthBits = bytes[(0x20846942 ^ (offHigh & offLow) + (offLow | offHigh)) + pos]
                                & (((~"com.zallador.talsec.security.w0".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.w0".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int nameLen = "com.zallador.talsec.security.w0".length();
                        right = (short) (thirdBits | fourthBits << (((0x6a0f8294 | ~nameLen - nameLen + nameLen) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.w0".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int notLen4 = ~"com.zallador.talsec.security.w0".length();
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | notLen4) + 311432716 - (notLen4 | 0xbff617ec)
                                + ("com.zallador.talsec.security.w0".length() & 0x10500249 | 0xc0400841);
                        int notLen5 = ~"com.zallador.talsec.security.w0".length();
                        int roundLow = 0x540a0512 & ("com.zallador.talsec.security.w0".length() & ~notLen5 & 0x56e9daf)
                                + 91135407 + notLen5 - ((notLen5 | "com.zallador.talsec.security.w0".length()) & 0x56e9daf);
                        int roundHigh = "com.zallador.talsec.security.w0".length() & 0xd0100010 | 0x833000a0;
                        int negRoundLow = -roundLow;
                        round = 0xd73a05b2 ^ (~negRoundLow & roundHigh) - (negRoundLow & ~roundHigh);
                        roundBase = (~"com.zallador.talsec.security.w0".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.w0".length() & 0x28382801 | 0x9282829);
                        roundDiff = 1174056570 - roundBase;
                        roundMask = -1174056571;
                        state = (roundBase & roundMask) * 2 + roundDiff;
                        continue;
                    }
                // Setup step: allocates keyWords, sets pos to the start index for filling it from
                // seed, and selects the next state as altKey ^ altValue.
                case -1740520186:
                    {
                        keyWords = new short[((~"com.zallador.talsec.security.w0".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.w0".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        pos = ((~"com.zallador.talsec.security.w0".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.w0".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int lowMask = (~"com.zallador.talsec.security.w0".length() | 0x649dba54) & 0x34011001;
                        int bits = "com.zallador.talsec.security.w0".length() & 0x10006009;
                        altValue = ("com.zallador.talsec.security.w0".length() & ~bits & 0x406008) + 4218888 + bits
                                - ((bits | "com.zallador.talsec.security.w0".length()) & 0x406008) + lowMask;
                        altKey = 434661073;
                        state = altKey ^ altValue;
                        continue;
                    }
                // Builds one key word per pass. A masked seed byte gives the low part, and another
                // seed byte at a pos-dependent index, masked and shifted, gives the high part.
                // seed must be long enough for both indexes, or an ArrayIndexOutOfBoundsException
                // is thrown.
                case -1489518479:
                    {
                        int nameLen = "com.zallador.talsec.security.w0".length();
                        int indexMask = (0x85a08468 & 516782023 - nameLen + (-(-1 - nameLen) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.w0".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // The index equals indexMask * pos, by the identity x * y = (x & y) * (x |
                        // y) + (x & ~y) * (~x & y).
                        int lowBits = seed[(~pos & indexMask) * (~indexMask & pos) + (indexMask & pos) * (indexMask | pos)]
                                & (((~"com.zallador.talsec.security.w0".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.w0".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int notLen = ~"com.zallador.talsec.security.w0".length();
                        int factorHigh = "com.zallador.talsec.security.w0".length() & 0x2203110 | 0x200d300;
                        int factorLow = -(0x4622098 & (~notLen & 0x965780aa) + notLen);
                        byte highByte = seed[(0x662f39a ^ (~factorLow & factorHigh) * 2 - (factorLow ^ factorHigh)) * pos
                                + ((ClassNameUtil.subtractNameLength(KeyProbe.class, -1) | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.w0".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int notLen2 = ~"com.zallador.talsec.security.w0".length();
                        int highBits = (highByte & ((0x279022c0 & notLen2 + 1314070430 - (notLen2 & 0x4e531f9e))
                                + ("com.zallador.talsec.security.w0".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtil.subtractNameLength(KeyProbe.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.w0".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (h ^ l) + (l & h) equals h | l, so the two parts merge bit by bit before
                        // the short cast. pos then advances to the next word.
                        keyWords[pos] = (short) ((highBits ^ lowBits) + (lowBits & highBits));
                        pos++;
                        nextValue = ((ClassNameUtil.subtractNameLength(KeyProbe.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.w0".length() & 0x9843d10 | 0x88801110);
                        nextKey = -533943416;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                // Tail step for bytes outside whole blocks. The byte at bytes.length - pos is
                // XORed with seed[pos % n] and written back to the same slot. For example, if pos
                // starts at 2 with a 10-byte array, bytes[8] and then bytes[9] are changed, each
                // exactly once.
                case -473033593:
                    {
                        int dataLen = bytes.length;
                        int negPos = -pos;
                        int negLen = -dataLen;
                        int lenOr = negLen | negPos;
                        byte tail = bytes[bytes.length - pos];
                        int nameLen = "com.zallador.talsec.security.w0".length();
                        // The write index lenOr - negLen * 2 + (negLen ^ negPos ^ lenOr) reduces
                        // to negPos - negLen, which is bytes.length - pos, the slot just read.
                        bytes[lenOr - negLen * 2 + (negLen ^ negPos ^ lenOr)] = (byte) (tail ^ seed[pos % (((0xcb9e47bd
                                | nameLen - 1 - nameLen * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.w0".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        pos--;
                        int saltBits = (ClassNameUtil.subtractNameLength(KeyProbe.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int lenBits = "com.zallador.talsec.security.w0".length() & 0x400c4082;
                        nextValue = IntSum.sum(lenBits, -lenBits - 1 | 0xeffdfb7c, 268567684, saltBits);
                        nextKey = 836032333;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                // Guard of the key-word fill loop: compares pos against a computed limit to choose
                // between another fill pass and the next phase.
                case 766056152:
                    {
                        int lowMask = (~"com.zallador.talsec.security.w0".length() | 0xcaf5a54f) & 0x4989824b;
                        int nameLen = "com.zallador.talsec.security.w0".length();
                        int limitBits = nameLen + 84675108 - (nameLen | 0x50c0a24);
                        if (pos < (0x6dcd8f6b ^ (~limitBits & 0x24440d24) + limitBits + lowMask)) {
                            int orLow = (~"com.zallador.talsec.security.w0".length() | 0x6ffb14d6) & 0x72014033;
                            int orHigh = "com.zallador.talsec.security.w0".length() & 0x10025821 | 0xa1888;
                            // (a | b) * 2 + (~a ^ b) + 1 equals a + b, because ~a ^ b is -(a ^ b)
                            // - 1 and (a | b) * 2 - (a ^ b) is a + b.
                            nextValue = (orLow | orHigh) * 2 + (~orLow ^ orHigh) + 1;
                            nextKey = -717449014;
                            state = nextValue ^ nextKey;
                            continue;
                        }
                        nextValue = ((~"com.zallador.talsec.security.w0".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.w0".length() & 0x40094861 | 0x50084862);
                        nextKey = -887872332;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                // pos becomes bytes.length modulo a computed divisor. Case 1734050766 then repeats
                // the tail step while pos is positive, so a remainder of zero skips the tail.
                case 974072829:
                    {
                        int dataLen = bytes.length;
                        int modLow = (~"com.zallador.talsec.security.w0".length() | 0x65fe9ca7) & 0xa2648f6;
                        int modHigh = "com.zallador.talsec.security.w0".length() & 0xf006550 | 0x65003700;
                        int negModLow = -modLow;
                        pos = dataLen % (0x6f267ff2 ^ (~negModLow & modHigh) - (negModLow & ~modHigh));
                        nextValue = ((~"com.zallador.talsec.security.w0".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.w0".length() & 0x900c5408 | 0x11004008);
                        nextKey = -195569723;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                // pos is reset to the first block's start.
                case 998066383:
                    pos = ((ClassNameUtil.subtractNameLength(KeyProbe.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.w0".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    // blockEnd rounds the length down to a multiple of the computed divisor d,
                    // that is length - length % d. Blocks are only loaded below it, and the
                    // remaining bytes are left for the tail step.
                    blockEnd = bytes.length - bytes.length % (((~"com.zallador.talsec.security.w0".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.w0".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    nextValue = ((~"com.zallador.talsec.security.w0".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.w0".length() & 0x91180012 | 0xb9102a00);
                    nextKey = 1002689495;
                    state = nextValue ^ nextKey;
                    continue;
                // The loop's only normal exit; the array already holds the result, because every
                // write was in place.
                case 1314339506:
                    return;
                // Tail-loop guard: while pos > 0 another tail step is chosen. Otherwise the next
                // state comes from exitHigh and exitLow, where (~a & b) - (a & ~b) equals b - a.
                case 1734050766:
                    {
                        int notLen = ~"com.zallador.talsec.security.w0".length();
                        if (pos > 0) {
                            int nameLen = "com.zallador.talsec.security.w0".length();
                            nextValue = ((notLen | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | nameLen + 402735200 - (nameLen | 0x18014060));
                            nextKey = -115901203;
                            state = nextValue ^ nextKey;
                            continue;
                        }
                        int exitHigh = "com.zallador.talsec.security.w0".length() & 0x1120000 | 0x21004004;
                        int exitLow = -((notLen | 0x5a0ddfdd) & 0x18120300);
                        altValue = (~exitLow & exitHigh) - (exitLow & ~exitHigh);
                        altKey = 2001041846;
                        state = altKey ^ altValue;
                        continue;
                    }
                // Stores a finished block. left and right are split back into four bytes at
                // offsets from pos, each masked before the byte cast, and pos then advances by 4
                // to the next block.
                case 1771480224:
                    {
                        bytes[(((~"com.zallador.talsec.security.w0".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.w0".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + pos] = (byte) ((((~"com.zallador.talsec.security.w0".length() | 0x5f9a85fe)
                                & 0x1808350)
                                + (("com.zallador.talsec.security.w0".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & left);
                        int secondIndex = (((~"com.zallador.talsec.security.w0".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.w0".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + pos;
                        int shiftLow = (~"com.zallador.talsec.security.w0".length() | 0x15e46274) & 0x20b53110;
                        int nameLen = "com.zallador.talsec.security.w0".length();
                        bytes[secondIndex] = (byte) (left
                                >> (shiftLow + (nameLen + 558960896 - (nameLen | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.w0".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.w0".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int offsetBase = ((~"com.zallador.talsec.security.w0".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.w0".length() & 0x30024 | 0x801010e0);
                        int maskLow = (~"com.zallador.talsec.security.w0".length() | 0xc3c2f477) & 0x2878811c;
                        int nameLen2 = "com.zallador.talsec.security.w0".length();
                        int maskNot = ~((nameLen2 & 0x38b80309) + 276825601 - (nameLen2 & 0x10800201));
                        int negMaskLow = -maskLow;
                        bytes[-2009917962 - offsetBase - (~offsetBase | 0x883315f6) * 2 - 2 + pos] = (byte) (((~negMaskLow - maskNot) * 2
                                + (maskNot + negMaskLow + 1) ^ 0x38f887e2) & right);
                        int fourthIndex = (((~"com.zallador.talsec.security.w0".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.w0".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + pos;
                        Class<KeyProbe> type = KeyProbe.class;
                        int notLen = ~"com.zallador.talsec.security.w0".length();
                        int saltSum = ClassNameUtil.subtractNameLength(type, 0x4763fdfc | notLen)
                                + ("com.zallador.talsec.security.w0".length() & 0x2831c0e0);
                        int shiftedRight = right >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.w0".length() | 0x2831c0e0)
                                - (notLen | 0x6f73fdfc) + saltSum
                                + ("com.zallador.talsec.security.w0".length() & 0x68940010 | 0x548c0012));
                        int byteLow = (~"com.zallador.talsec.security.w0".length() | 0x5f73b59c) & 0x55c844a4;
                        int byteHigh = "com.zallador.talsec.security.w0".length() & 0x20884062 | 0xaa028042;
                        int negByteLow = -byteLow;
                        bytes[fourthIndex] = (byte) (shiftedRight & (0xffcac419 ^ (~negByteLow & byteHigh) - (negByteLow & ~byteHigh)));
                        pos += 4;
                        nextValue = ((~"com.zallador.talsec.security.w0".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.w0".length() & 0x2002010 | 0x21402);
                        nextKey = -1824662634;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                // Round-loop guard: while round is below the computed limit, another mixing round
                // is selected; once it reaches the limit, control moves on to store the block.
                case 2093236949:
                    {
                        if (round < (((~"com.zallador.talsec.security.w0".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.w0".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            roundBase = ((~"com.zallador.talsec.security.w0".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.w0".length() & 0x34222601 | 0x14002004);
                            roundDiff = -1287294623 - roundBase;
                            roundMask = 1287294622;
                            state = (roundBase & roundMask) * 2 + roundDiff;
                            continue;
                        }
                        int notLen = ~"com.zallador.talsec.security.w0".length();
                        nextValue = (0x4411012e & -1207265904 + notLen + (-notLen - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.w0".length() & 0x4d110460 | 0x9000440);
                        nextKey = 612868558;
                        state = nextValue ^ nextKey;
                        continue;
                    }
                // Any unmatched state lands here, and a fresh state is computed from the helper
                // calls and the fixed jumpKey.
                default:
                    {
                        int notLen = ~"com.zallador.talsec.security.w0".length();
                        int base = (0xed53ecfc | notLen) + 45165696 - (notLen | 0xeff3ecfc);
                        jumpValue = ReverseArithmeticOps.subtractProductAdd(base, 3,
                                -ArithmeticOps.multiplyAdd(base, -4, 1, "com.zallador.talsec.security.w0".length() & 0x2a00020 | 0x94020220),
                                1);
                        jumpKey = -361272203;
                        break;
                    }
            }
            // Shared transition for every case that breaks: the next state is jumpKey XOR
            // jumpValue.
            state = jumpKey ^ jumpValue;
        }
    }

    @Override
    public void start(Context context) {
        // Delegates all work to runChecks.
        runChecks(context);
    }

    public final boolean checkPath(String path) {
        // A null path is replaced by a decoded literal before startsWith runs, so this method does
        // not call startsWith on null.
        if (path == null) { byte[] bytes = {}; transformBytes(bytes, new byte[]{}); path = new String(bytes, StandardCharsets.UTF_8).intern(); }
        // Both accepted prefixes are decoded again on every call rather than cached in fields.
        byte[] bytes1 = {}; transformBytes(bytes1, new byte[]{});
        boolean startsWithExpected1 = path.startsWith(new String(bytes1, StandardCharsets.UTF_8).intern());
        byte[] bytes2 = {}; transformBytes(bytes2, new byte[]{});
        boolean startsWithExpected2 = path.startsWith(new String(bytes2, StandardCharsets.UTF_8).intern());
        boolean startsWithExtra = false;
        // The |= visits every alternative store with no early exit, and an empty collection leaves
        // startsWithExtra false. A null collection makes the for-each throw a
        // NullPointerException.
        for (String item : this.config.getAlternativeStores()) {
            startsWithExtra |= path.startsWith(item);
        }
        // All three tests were evaluated above, so the order of the || operands changes nothing.
        boolean startsWithAny = startsWithExpected2 || startsWithExpected1 || startsWithExtra;
        // Only a rejected path is reported, with a decoded label and the path after any null
        // substitution.
        if (!startsWithAny) {
            byte[] bytes3 = {}; transformBytes(bytes3, new byte[]{});
            report(new String(bytes3, StandardCharsets.UTF_8).intern(), path);
        }
        return startsWithAny;
    }
    /**
     * A plain wrapper over String.startsWith; a null str or a null prefix throws a
     * NullPointerException.
     */
    public final boolean startsWithPrefix(String str, String prefix) {
        return str.startsWith(prefix);
    }

    /**
     * Runs checkPath on the descriptor's getPackageSignature value, so a rejection is also
     * reported from inside checkPath.
     */
    public final boolean checkStoredPath() {
        return checkPath(this.config.getPackageSignature());
    }

    public final boolean checkNativeIntegrity(Context context) {
        // Two independent random bytes are drawn on each call. The same pair goes to
        // encodeForNative, to the native call and to decodeNativeResult, so all three see
        // identical key parts.
        Random random = Random.Default;
        byte keyPart1 = ArraysKt.first(random.nextBytes(1));
        byte keyPart2 = ArraysKt.first(random.nextBytes(1));
        // The alternative stores are encoded with the key pair before the native call, and its
        // returned bytes are kept as nativeResult.
        byte[] nativeResult = Natives.instance.i(context, encodeForNative(this.config.getAlternativeStores(), keyPart1, keyPart2), keyPart1, keyPart2);
        byte[] bytes = {}; transformBytes(bytes, new byte[]{});
        // A null from decodeNativeResult is treated as a pass. Any other string is reported under
        // a decoded label and makes the check fail.
        String result = decodeNativeResult(
            nativeResult,
            keyPart1,
            keyPart2,
            new String(bytes, StandardCharsets.UTF_8).intern()
        );
        if (result == null) {
            return true;
        }
        byte[] bytes2 = {}; transformBytes(bytes2, new byte[]{});
        report(new String(bytes2, StandardCharsets.UTF_8).intern(), result);
        return false;
    }

    /**
     * The path check runs, and its verdict goes to setActive before the native check starts, so
     * setActive has already been called if checkNativeIntegrity throws. CheckState receives both
     * verdicts and a constant true.
     */
    public final CheckState buildResult(Context context) {
        boolean pathClean = checkStoredPath();
        setActive(pathClean);
        boolean integrityClean = checkNativeIntegrity(context);
        return new CheckState(pathClean, integrityClean, true);
    }

    /**
     * The checks are wrapped in a lambda that captures context and are handed through wrap to
     * process. buildResult therefore runs when that lambda is invoked, not as part of building the
     * call.
     */
    public void runChecks(Context context) {
        super.process(wrap(() -> buildResult(context)));
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean shouldSkip() {
        return false;
    }
}
