/*
 * Holds two interned strings and a JSON builder, all built from byte arrays passed through
 * decodeInPlace with their keys. decodeInPlace rewrites a byte array in place: it turns the key
 * into 16-bit words, processes the data in fixed-size blocks of four bytes by mixing two 16-bit
 * halves over several rounds, then XORs the leftover tail bytes with key bytes. A single state
 * variable picks the next step inside an endless loop, so control passes through switch cases
 * instead of ordinary nested loops. The static initializer and toJson each call decodeInPlace and
 * then read the rewritten bytes as UTF-8 text.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class with only static members, so callers use it without creating an instance.
 */
public final class StoreHelper {
    /**
     * Set once in the static initializer from decoded bytes and interned, so equal text from
     * elsewhere resolves to the same String instance.
     */
    public static final String firstString;
    public static final String secondString;

    static {
        // Each byte array is decoded in place with its own key before it is read as UTF-8, because
        // the String constructor copies whatever bytes the array holds at that moment.
        byte[] firstBytes = {};
        decodeInPlace(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        firstString = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decodeInPlace(secondBytes, new byte[]{});
        secondString = new String(secondBytes, charset).intern();
    }

    // Decodes data in place with the given key; the state variable drives the block rounds and the trailing bytes.
    public static void decodeInPlace(byte[] data, byte[] key) {
        // With an empty key nothing is derived or written and data is returned untouched; any
        // later step that indexes key, such as the tail step's key[index % ...], would otherwise
        // fail on it.
        if (key.length == 0) return;
        // Every value below comes from constant arithmetic on the length of one fixed string
        // literal, so the same starting values result on every call, independent of data and key.
        int notLength = ~"com.zallador.talsec.security.X0".length();
        int index = (~(("com.zallador.talsec.security.X0".length() | 0x42fdd19 | notLength)
                - (notLength | "com.zallador.talsec.security.X0".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.X0".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // classValue feeds blockEnd's starting value; case 998066383 later overwrites blockEnd
        // with a value derived from data.length.
        int classValue = ClassNameUtil.subtractNameLength(StoreHelper.class, -1);
        int blockEnd = (classValue | 0x954fecc5) - ((0x14decc5 | classValue) ^ 0x9402a001)
                + (("com.zallador.talsec.security.X0".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int left = ((~"com.zallador.talsec.security.X0".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.X0".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"com.zallador.talsec.security.X0".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.X0".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumMask = (~"com.zallador.talsec.security.X0".length() | 0xe06fe760) & 0x1b3d9201;
        int nameLength = "com.zallador.talsec.security.X0".length();
        // sum is the running round value mixed into each block; case -1809249287 resets it for
        // every new block and case -2038999444 steps it after each round.
        int sum = 0x9b7d9791 ^ (0x1b101411 & nameLength ^ 0x80400590) + (nameLength & 0x410) + sumMask;
        int round = (~"com.zallador.talsec.security.X0".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.X0".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateMask = (~"com.zallador.talsec.security.X0".length() | 0x5776618) & 0xc02c8254;
        int lengthForState = "com.zallador.talsec.security.X0".length();
        // The starting state selects the first switch case; each case then assigns the state for
        // the next pass.
        int state = stateMask + (0x905020 | (lengthForState | 0xc088c064) - (lengthForState ^ 0xc088c064)) ^ 0x58fd1772;
        // Stays null until case -1740520186 allocates it, so the case that fills it and the round
        // case that reads it must run after that allocation.
        short[] keyWords = null;
        // The loop never ends on its own; it exits only when state reaches 1314339506, whose case
        // returns.
        while (true) {
            int stateBase;
            int stateKey;
            int stepValue;
            int stepOffset;
            int stepFactor;
            int nextBase;
            int nextKey;
            int altBase;
            int altKey;
            // Each case does one step, such as a loop test, reading a block, one round, writing a
            // block or one tail byte, and then either continues directly or breaks to the shared
            // state update after the switch.
            switch (state) {
                case -2143294076:
                    {
                        int inverted = ~"com.zallador.talsec.security.X0".length();
                        // Test of the block loop: while index is below blockEnd another four-byte
                        // block remains; otherwise the stateBase/stateKey pair moves on to the
                        // tail handling.
                        if (index < blockEnd) {
                            int maskA = "com.zallador.talsec.security.X0".length() & 0x10001102 | 0x11001200;
                            int maskB = -((inverted | 0xa365f19a) - ((0xa365f098 | inverted) ^ 0x20004192));
                            state = (~maskB & maskA) * 2 - (maskB ^ maskA) ^ 0xa529586b;
                            continue;
                        }
                        // Falls through to the shared update at the end of the loop, where state
                        // becomes stateKey ^ stateBase.
                        stateBase = ((inverted | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.X0".length() & 0x40010002 | 0x42900022);
                        stateKey = -375509041;
                        break;
                    }
                case -2038999444:
                    {
                        int inverted = ~"com.zallador.talsec.security.X0".length();
                        // One mixing round: right is updated from left, then left is updated from
                        // the new right, and sum is stepped, so the two halves feed each other
                        // from round to round.
                        int shiftBits = (("com.zallador.talsec.security.X0".length() & ~inverted & 0x2f85c3d8) + 797295576 + inverted
                                - (("com.zallador.talsec.security.X0".length() | inverted) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.X0".length() & 0x80200029 | 0x800000ac);
                        // leftTerm is left shifted by an amount from StateMixer.mix plus a key
                        // word, XORed with left + sum, and cast to short so it stays within 16
                        // bits.
                        int leftTerm = (short) ((left << StateMixer.mix(shiftBits | 0x89a040a9, 2, -1985986391, shiftBits))
                                + keyWords[((~"com.zallador.talsec.security.X0".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.X0".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ left + sum;
                        int invertedB = ~"com.zallador.talsec.security.X0".length();
                        // Logical right shift of left; since left holds a sign-extended short, >>>
                        // can bring in high one-bits from the int's upper half.
                        int shiftedLeft = left >>> ((~(("com.zallador.talsec.security.X0".length() | 0x255d135a | invertedB)
                                - ("com.zallador.talsec.security.X0".length() & 0xdaa2eca5 | invertedB)) & 0x3910d911)
                                + ("com.zallador.talsec.security.X0".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = keyWords[((~"com.zallador.talsec.security.X0".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.X0".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        // The three lines below reduce to keyed = keyWord + shiftedLeft: with a =
                        // -shiftedLeft and b = keyWord, (a|b) - 2a + (a^b^(a|b)) = (a|b) + (a&b) -
                        // 2a = b - a.
                        int negShift = -shiftedLeft;
                        int combined = negShift | keyWord;
                        int keyed = combined - negShift * 2 + (negShift ^ keyWord ^ combined);
                        // Reduces to mixed = -(keyed ^ leftTerm), since with k = keyed and L =
                        // leftTerm, 2(k|~L) + 2 = -2(~k&L) and L - k - 2(~k&L) = -(k^L).
                        int mixed = -(keyed - leftTerm - (keyed | ~leftTerm) * 2 - 2);
                        // right is combined with mixed through the two arithmetic helpers and
                        // truncated to short, keeping it a 16-bit half.
                        right = (short) ReverseArithmeticOps.subtractProductAdd(right, 3, -(ArithmeticOps.multiplyAdd(right, -4, 1, mixed) | mixed & 2), 1);
                        int shiftMask = (~"com.zallador.talsec.security.X0".length() | 0xdf39fdfe) + 1624126210;
                        int shiftBase = "com.zallador.talsec.security.X0".length() & 0x20c60649 | 0x401044a;
                        // left is reduced by a term built from the new right (shifted left and
                        // right, each plus a key word) and from sum, mirroring how right was
                        // updated from left, then cut back to 16 bits.
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (shiftBase & shiftMask) + (shiftMask | shiftBase)))
                                + keyWords[((~"com.zallador.talsec.security.X0".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.X0".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | right) - ("com.zallador.talsec.security.X0".length() & ~right & sum)
                                + (("com.zallador.talsec.security.X0".length() | right) & sum) ^ (right
                                >>> (((~"com.zallador.talsec.security.X0".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.X0".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + keyWords[((~"com.zallador.talsec.security.X0".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.X0".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int deltaMask = (~"com.zallador.talsec.security.X0".length() | 0xe76c8087) & 0x8b301688;
                        int deltaBase = "com.zallador.talsec.security.X0".length() & 0x1812164e | 0x10024046;
                        int negDelta = -deltaMask;
                        int delta = (~negDelta & deltaBase) * 2 - (negDelta ^ deltaBase);
                        // sum is stepped by a fixed delta worked out from the masks above and kept
                        // to 16 bits by the short cast.
                        sum = (short) (sum - ((0x64cd3706 & delta) * 2 + (-1691170567 - delta)));
                        // Counts finished rounds; case 2093236949 compares it with the round
                        // limit.
                        round++;
                        stateBase = ((~"com.zallador.talsec.security.X0".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.X0".length() & 0x90000c9 | 0x8640001);
                        stateKey = 1965034008;
                        break;
                    }
                case -1809249287:
                    {
                        // Reads one block as four bytes: the first two form left and the next two
                        // form right, at index plus a constant offset for each.
                        byte first = data[(((~"com.zallador.talsec.security.X0".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.X0".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + index];
                        int mask = ((~"com.zallador.talsec.security.X0".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.X0".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        // lowByte is built from the first byte through
                        // ClassNameUtil.subtractNameLength and masks; together with the masked,
                        // shifted second byte it fills the 16 bits of left.
                        int sumPart = ClassNameUtil.subtractNameLength(StoreHelper.class, first) + ("com.zallador.talsec.security.X0".length() & mask);
                        int lowByte = ("com.zallador.talsec.security.X0".length() | mask) - (first | mask) + sumPart;
                        int offset = ((~"com.zallador.talsec.security.X0".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.X0".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // (offset & index) * 2 + (offset ^ index) equals offset + index, so this
                        // reads the byte at a fixed offset past the block start.
                        byte second = data[(offset & index) * 2 + (offset ^ index)];
                        Class<StoreHelper> ownerClass = StoreHelper.class;
                        int invertedA = ~"com.zallador.talsec.security.X0".length();
                        int classPart = ClassNameUtil.subtractNameLength(ownerClass, 0x21e66ae5 | invertedA) + ("com.zallador.talsec.security.X0".length() & 0x82840061);
                        left = (short) ((second & (0x8b85418e ^ ("com.zallador.talsec.security.X0".length() | 0x82840061)
                                - (invertedA | 0xa3e66ae5) + classPart
                                + ("com.zallador.talsec.security.X0".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.X0".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.X0".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d)
                                | lowByte);
                        int invertedB = ~"com.zallador.talsec.security.X0".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~invertedB & 0xde072d27) + invertedB | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.X0".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int combined = negIndex | thirdOffset;
                        // With a = -index and b = thirdOffset the expression equals b - a, which
                        // is thirdOffset + index, the same add-through-masks pattern used for the
                        // other byte reads.
                        byte third = data[combined - negIndex * 2 + (thirdOffset ^ negIndex ^ combined)];
                        int invertedC = ~"com.zallador.talsec.security.X0".length();
                        int maskLow = (0xf41909d4 | invertedC) - 1591672428 - (invertedC | 0xf53909d4);
                        int maskHigh = "com.zallador.talsec.security.X0".length() & 0x1601008 | 0x10401868;
                        // Masking the byte drops the sign extension that Java applies when a
                        // negative byte is widened to int, so only its own bits reach right.
                        int thirdBits = third & (0xb1611903 ^ (maskHigh | maskLow)
                                - ("com.zallador.talsec.security.X0".length() & ~maskLow & maskHigh)
                                + (maskHigh & (maskLow | "com.zallador.talsec.security.X0".length())));
                        int fourthMaskA = (~"com.zallador.talsec.security.X0".length() | 0xc3db662f) & 0x20844001;
                        int fourthMaskB = "com.zallador.talsec.security.X0".length() & 0x20042840 | 0x2940;
                        int fourthBits = data[(0x20846942 ^ (fourthMaskB & fourthMaskA) + (fourthMaskA | fourthMaskB)) + index]
                                & (((~"com.zallador.talsec.security.X0".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.X0".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int lengthValue = "com.zallador.talsec.security.X0".length();
                        // right is the masked third byte ORed with the fourth byte shifted left,
                        // forming the second 16-bit half.
                        right = (short) (thirdBits | fourthBits << (((0x6a0f8294 | ~lengthValue - lengthValue + lengthValue) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.X0".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int invertedD = ~"com.zallador.talsec.security.X0".length();
                        // sum and round are reset here so that every block starts its rounds from
                        // the same values.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | invertedD) + 311432716 - (invertedD | 0xbff617ec)
                                + ("com.zallador.talsec.security.X0".length() & 0x10500249 | 0xc0400841);
                        int invertedE = ~"com.zallador.talsec.security.X0".length();
                        int roundMask = 0x540a0512 & ("com.zallador.talsec.security.X0".length() & ~invertedE & 0x56e9daf)
                                + 91135407 + invertedE - ((invertedE | "com.zallador.talsec.security.X0".length()) & 0x56e9daf);
                        int roundBase = "com.zallador.talsec.security.X0".length() & 0xd0100010 | 0x833000a0;
                        int negRound = -roundMask;
                        round = 0xd73a05b2 ^ (~negRound & roundBase) - (negRound & ~roundBase);
                        stepValue = (~"com.zallador.talsec.security.X0".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.X0".length() & 0x28382801 | 0x9282829);
                        stepOffset = 1174056570 - stepValue;
                        stepFactor = -1174056571;
                        // (stepValue & stepFactor) * 2 + stepOffset picks the next state; with the
                        // constants chosen here the sum goes to the round test in case 2093236949.
                        state = (stepValue & stepFactor) * 2 + stepOffset;
                        continue;
                    }
                case -1740520186:
                    {
                        // Allocates the key word table and resets index to its first slot, so case
                        // -1489518479 can fill it one word per pass.
                        keyWords = new short[((~"com.zallador.talsec.security.X0".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.X0".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"com.zallador.talsec.security.X0".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.X0".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int maskA = (~"com.zallador.talsec.security.X0".length() | 0x649dba54) & 0x34011001;
                        int maskB = "com.zallador.talsec.security.X0".length() & 0x10006009;
                        altBase = ("com.zallador.talsec.security.X0".length() & ~maskB & 0x406008) + 4218888 + maskB
                                - ((maskB | "com.zallador.talsec.security.X0".length()) & 0x406008) + maskA;
                        altKey = 434661073;
                        // The XOR of the two constants is the next state, the loop test in case
                        // 766056152.
                        state = altKey ^ altBase;
                        continue;
                    }
                case -1489518479:
                    {
                        int lengthValue = "com.zallador.talsec.security.X0".length();
                        int lowOffset = (0x85a08468 & 516782023 - lengthValue + (-(-1 - lengthValue) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.X0".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // (~i & o) * (~o & i) + (o & i) * (o | i) equals o * i, so the low byte
                        // comes from key[lowOffset * index] and is masked to drop its sign
                        // extension.
                        int lowBits = key[(~index & lowOffset) * (~lowOffset & index) + (lowOffset & index) * (lowOffset | index)]
                                & (((~"com.zallador.talsec.security.X0".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.X0".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int inverted = ~"com.zallador.talsec.security.X0".length();
                        int maskBase = "com.zallador.talsec.security.X0".length() & 0x2203110 | 0x200d300;
                        int negMask = -(0x4622098 & (~inverted & 0x965780aa) + inverted);
                        // The high byte is read at a multiple of index plus a constant, so each
                        // key word takes its bytes from positions that grow with index.
                        byte highByte = key[(0x662f39a ^ (~negMask & maskBase) * 2 - (negMask ^ maskBase)) * index + ((ClassNameUtil.subtractNameLength(StoreHelper.class, -1)
                                | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.X0".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int invertedB = ~"com.zallador.talsec.security.X0".length();
                        int highBits = (highByte & ((0x279022c0 & invertedB + 1314070430 - (invertedB & 0x4e531f9e))
                                + ("com.zallador.talsec.security.X0".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtil.subtractNameLength(StoreHelper.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.X0".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (highBits ^ lowBits) + (lowBits & highBits) equals highBits | lowBits,
                        // joining the shifted high byte and the low byte into one short key word.
                        keyWords[index] = (short) ((highBits ^ lowBits) + (lowBits & highBits));
                        // After the increment the next state goes back to the fill test in case
                        // 766056152, which ends the loop once index reaches its limit.
                        index++;
                        nextBase = ((ClassNameUtil.subtractNameLength(StoreHelper.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.X0".length() & 0x9843d10 | 0x88801110);
                        nextKey = -533943416;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                case -473033593:
                    {
                        int dataLength = data.length;
                        int negIndex = -index;
                        int negLength = -dataLength;
                        int combined = negLength | negIndex;
                        // Tail step: the byte at data.length - index is XORed with a key byte
                        // chosen by index modulo a constant, and then index counts down.
                        byte tailByte = data[data.length - index];
                        int lengthValue = "com.zallador.talsec.security.X0".length();
                        // The write index reduces to b - a with a = -data.length and b = -index,
                        // which is data.length - index, so the byte goes back to the slot it was
                        // read from.
                        data[combined - negLength * 2 + (negLength ^ negIndex ^ combined)] = (byte) (tailByte ^ key[index % (((0xcb9e47bd
                                | lengthValue - 1 - lengthValue * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.X0".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        index--;
                        int maskA = (ClassNameUtil.subtractNameLength(StoreHelper.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int maskB = "com.zallador.talsec.security.X0".length() & 0x400c4082;
                        nextBase = IntSum.sum(maskB, -maskB - 1 | 0xeffdfb7c, 268567684, maskA);
                        nextKey = 836032333;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                case 766056152:
                    {
                        int maskA = (~"com.zallador.talsec.security.X0".length() | 0xcaf5a54f) & 0x4989824b;
                        int lengthValue = "com.zallador.talsec.security.X0".length();
                        int maskB = lengthValue + 84675108 - (lengthValue | 0x50c0a24);
                        // Loop test for building keyWords: below the limit it moves to the fill
                        // case, otherwise it moves on toward block processing.
                        if (index < (0x6dcd8f6b ^ (~maskB & 0x24440d24) + maskB + maskA)) {
                            int low = (~"com.zallador.talsec.security.X0".length() | 0x6ffb14d6) & 0x72014033;
                            int high = "com.zallador.talsec.security.X0".length() & 0x10025821 | 0xa1888;
                            nextBase = (low | high) * 2 + (~low ^ high) + 1;
                            nextKey = -717449014;
                            state = nextBase ^ nextKey;
                            continue;
                        }
                        nextBase = ((~"com.zallador.talsec.security.X0".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.X0".length() & 0x40094861 | 0x50084862);
                        nextKey = -887872332;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                case 974072829:
                    {
                        int dataLength = data.length;
                        int maskA = (~"com.zallador.talsec.security.X0".length() | 0x65fe9ca7) & 0xa2648f6;
                        int maskB = "com.zallador.talsec.security.X0".length() & 0xf006550 | 0x65003700;
                        int negMask = -maskA;
                        // The tail length is data.length modulo a block-size divisor, the count of
                        // bytes left after the last whole block.
                        index = dataLength % (0x6f267ff2 ^ (~negMask & maskB) - (negMask & ~maskB));
                        nextBase = ((~"com.zallador.talsec.security.X0".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.X0".length() & 0x900c5408 | 0x11004008);
                        nextKey = -195569723;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                case 998066383:
                    // Resets index for the block loop and sets blockEnd to the largest multiple of
                    // the divisor that does not exceed data.length; for example, with a divisor of
                    // 4 and data.length 10, blockEnd becomes 8 and two bytes are left for the
                    // tail.
                    index = ((ClassNameUtil.subtractNameLength(StoreHelper.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.X0".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    blockEnd = data.length - data.length % (((~"com.zallador.talsec.security.X0".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.X0".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    nextBase = ((~"com.zallador.talsec.security.X0".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.X0".length() & 0x91180012 | 0xb9102a00);
                    nextKey = 1002689495;
                    state = nextBase ^ nextKey;
                    continue;
                case 1314339506:
                    // The only exit from decodeInPlace; data has already been rewritten in place.
                    return;
                case 1734050766:
                    {
                        int inverted = ~"com.zallador.talsec.security.X0".length();
                        // Tail loop test: while index is positive another tail byte remains; at
                        // zero the state moves on toward the return.
                        if (index > 0) {
                            int lengthValue = "com.zallador.talsec.security.X0".length();
                            nextBase = ((inverted | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | lengthValue + 402735200 - (lengthValue | 0x18014060));
                            nextKey = -115901203;
                            state = nextBase ^ nextKey;
                            continue;
                        }
                        int maskA = "com.zallador.talsec.security.X0".length() & 0x1120000 | 0x21004004;
                        int negMask = -((inverted | 0x5a0ddfdd) & 0x18120300);
                        altBase = (~negMask & maskA) - (negMask & ~maskA);
                        altKey = 2001041846;
                        state = altKey ^ altBase;
                        continue;
                    }
                case 1771480224:
                    {
                        // Writes the processed block back into the four slots it was read from:
                        // the masked low and shifted high parts of left first, then those of
                        // right.
                        data[(((~"com.zallador.talsec.security.X0".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.X0".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + index] = (byte) ((((~"com.zallador.talsec.security.X0".length() | 0x5f9a85fe)
                                & 0x1808350)
                                + (("com.zallador.talsec.security.X0".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & left);
                        int secondSlot = (((~"com.zallador.talsec.security.X0".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.X0".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + index;
                        int shiftMask = (~"com.zallador.talsec.security.X0".length() | 0x15e46274) & 0x20b53110;
                        int lengthValue = "com.zallador.talsec.security.X0".length();
                        // Arithmetic >> on left, followed by the mask, keeps only the byte that
                        // was taken from the second input slot.
                        data[secondSlot] = (byte) (left
                                >> (shiftMask + (lengthValue + 558960896 - (lengthValue | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.X0".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.X0".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int thirdBase = ((~"com.zallador.talsec.security.X0".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.X0".length() & 0x30024 | 0x801010e0);
                        int byteMaskPart = (~"com.zallador.talsec.security.X0".length() | 0xc3c2f477) & 0x2878811c;
                        int lengthValueB = "com.zallador.talsec.security.X0".length();
                        int byteMaskNot = ~((lengthValueB & 0x38b80309) + 276825601 - (lengthValueB & 0x10800201));
                        int negMaskPart = -byteMaskPart;
                        // The slot is a constant offset plus index, and the masked low part of
                        // right is stored there, matching where the third byte was read.
                        data[-2009917962 - thirdBase - (~thirdBase | 0x883315f6) * 2 - 2 + index] = (byte) (((~negMaskPart - byteMaskNot) * 2
                                + (byteMaskNot + negMaskPart + 1) ^ 0x38f887e2) & right);
                        int fourthSlot = (((~"com.zallador.talsec.security.X0".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.X0".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + index;
                        Class<StoreHelper> ownerClass = StoreHelper.class;
                        int inverted = ~"com.zallador.talsec.security.X0".length();
                        int classPart = ClassNameUtil.subtractNameLength(ownerClass, 0x4763fdfc | inverted) + ("com.zallador.talsec.security.X0".length() & 0x2831c0e0);
                        int shiftedRight = right >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.X0".length() | 0x2831c0e0)
                                - (inverted | 0x6f73fdfc) + classPart
                                + ("com.zallador.talsec.security.X0".length() & 0x68940010 | 0x548c0012));
                        int maskA = (~"com.zallador.talsec.security.X0".length() | 0x5f73b59c) & 0x55c844a4;
                        int maskB = "com.zallador.talsec.security.X0".length() & 0x20884062 | 0xaa028042;
                        int negMask = -maskA;
                        // The high part of right goes into the fourth slot; the mask keeps only
                        // one byte's worth of bits before the cast.
                        data[fourthSlot] = (byte) (shiftedRight & (0xffcac419 ^ (~negMask & maskB) - (negMask & ~maskB)));
                        // Moves to the next four-byte block; the state then returns to the block
                        // loop test in case -2143294076.
                        index += 4;
                        nextBase = ((~"com.zallador.talsec.security.X0".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.X0".length() & 0x2002010 | 0x21402);
                        nextKey = -1824662634;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                case 2093236949:
                    {
                        // Round limit: below it another round runs through case -2038999444,
                        // otherwise the state moves to writing the block back.
                        if (round < (((~"com.zallador.talsec.security.X0".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.X0".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            stepValue = ((~"com.zallador.talsec.security.X0".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.X0".length() & 0x34222601 | 0x14002004);
                            stepOffset = -1287294623 - stepValue;
                            stepFactor = 1287294622;
                            state = (stepValue & stepFactor) * 2 + stepOffset;
                            continue;
                        }
                        int inverted = ~"com.zallador.talsec.security.X0".length();
                        nextBase = (0x4411012e & -1207265904 + inverted + (-inverted - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.X0".length() & 0x4d110460 | 0x9000440);
                        nextKey = 612868558;
                        state = nextBase ^ nextKey;
                        continue;
                    }
                default:
                    {
                        int inverted = ~"com.zallador.talsec.security.X0".length();
                        int base = (0xed53ecfc | inverted) + 45165696 - (inverted | 0xeff3ecfc);
                        // Any state value not matched by a case ends here; stateBase is computed
                        // through the two arithmetic helpers and breaks to the shared update.
                        stateBase = ReverseArithmeticOps.subtractProductAdd(base, 3,
                                -ArithmeticOps.multiplyAdd(base, -4, 1, "com.zallador.talsec.security.X0".length() & 0x2a00020 | 0x94020220),
                                1);
                        stateKey = -361272203;
                        break;
                    }
            }
            // Shared transition for the cases that break instead of continuing: the next state is
            // the XOR of the two values the case set.
            state = stateKey ^ stateBase;
        }
    }

    /**
     * Builds a JSONObject from the scan result's listener; when getListener returns null the
     * object is returned with no entries.
     */
    public static JSONObject toJson(ScanResult info) throws JSONException {
        JSONObject object = new JSONObject();
        ScanResult.ProgressListener source = info.getListener();
        // Both entries depend on the listener, so the null check guards the getTitle and
        // getSummary calls.
        if (source != null) {
            byte[] firstKeyBytes = {};
            decodeInPlace(firstKeyBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // The key is decoded and interned first, then the listener's title is stored under it;
            // JSONObject.put replaces any earlier value under an equal key.
            object.put(new String(firstKeyBytes, charset).intern(), source.getTitle());
            byte[] secondKeyBytes = {};
            decodeInPlace(secondKeyBytes, new byte[]{});
            // A second decoded key holds the listener's summary, built with the same
            // decode-then-intern steps as the first.
            object.put(new String(secondKeyBytes, charset).intern(), source.getSummary());
        }
        return object;
    }
}
