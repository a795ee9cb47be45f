package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public abstract class SecretDecoderBase extends AbstractHandler {

    /**
     * Set once in the constructor and public, so subclasses and callers read the same listener for
     * codes and reports.
     */
    public final ThreatListener listener;

    /**
     * Public static final, so every handler shares the one interned string that the static block
     * below assigns.
     */
    public static final String emptyKey;

    static {
        // Runs once when the class initializes, before any constructor or dispatch call can see
        // emptyKey.
        byte[] bytes = new byte[]{};
        deobfuscate(bytes, new byte[]{});

        // intern() returns the pooled instance, so equal strings built the same way elsewhere are
        // the same object.
        emptyKey = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    public SecretDecoderBase(EventBus eventBus, ThreatListener listener) {
        super(eventBus);
        this.listener = listener;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * The three steps run in this order. The two conditions are tested independently, so one call
     * can both record and report the code.
     */
    public void dispatch(final CheckState state) {
        listener.getReactionCodes().getPrimaryCode();
        // Each label is rebuilt and interned on every call rather than kept in a field.
        byte[] bytes = new byte[]{};
        deobfuscate(bytes, new byte[]{});
        String text = new String(bytes, StandardCharsets.UTF_8).intern();
        recordState(text, state);
        if (state.hasAnyInactive()) {
            byte[] bytes1 = new byte[]{};
            deobfuscate(bytes1, new byte[]{});
            recordCode(new String(bytes1, StandardCharsets.UTF_8).intern(), listener.getReactionCodes().getPrimaryCode());
        }
        // Independent of the hasAnyInactive test above. The primary code is fetched again from the
        // listener here.
        if (state.isFirstInactive()) {
            Integer code = listener.getReactionCodes().getPrimaryCode();
            byte[] bytes2 = new byte[]{};
            deobfuscate(bytes2, new byte[]{});
            listener.reportCode(code, new String(bytes2, StandardCharsets.UTF_8).intern());
        }
    }

    // Decodes the data array in place with the given key; the control flow is flattened into a state machine.
    private static void deobfuscate(byte[] data, byte[] key) {
        // input keeps the caller's array, which the setup case binds as dataBytes. All writes land
        // in that array, so the caller sees the decoded bytes.
        byte[] input = data;
        byte[] keyBytes = null;
        int pos = 0;
        int wordIndex = 0;
        int nextPos = 0;
        // Start value. Each loop pass turns state into a case label with the mixing below, and the
        // cases set the next state or return.
        int state = -894652659;
        byte[] dataBytes = null;
        while (true) {
            // (a&b)*(a|b) + (a&~b)*(~a&b) equals a*b, so high is state * 0x1000000, which is state
            // << 24.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            // x + y - (x & y) equals x | y, so merged is (state >>> 8) | (state << 24), a right
            // rotation by 8 bits.
            int merged = shifted + high - (shifted & high);
            // (x ^ c) + 2*(x & c) equals x + c, so mixed is merged + 0x56e7650f.
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Both key indexes reduce to dataBytes.length - pos, so current and other
                        // are the same byte. The stored value other - (0 - current) is twice that
                        // byte, cut to 8 bits.
                        int length = dataBytes.length;
                        int negPos = 0 - pos;
                        int notNegPos = ~negPos;
                        int index = (length | negPos) - (0x23ed3929 & notNegPos & length) + ((negPos | 0x23ed3929) & length);
                        byte current = keyBytes[index];
                        int otherLength = dataBytes.length;
                        byte other = keyBytes[(otherLength ^ notNegPos) + (negPos | otherLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negCurrent)) - (byte) (other ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // wordIndex is always a multiple of four, so idx3 is wordIndex + 3 and
                        // idx2 is wordIndex + 2. idx1 comes from IntSumMinus.combine.
                        int idx3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[idx3];
                        // The product identity makes keyTopShifted keyTop << 24. keyB2 is below
                        // 256, so ~keyB2 & 0x10000 is 0x10000 and keyB2Shifted is keyB2 << 16.
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int idx2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyB2 = keyBytes[idx2] & 0xff;
                        int keyB2Shifted = keyB2 * (~keyB2 & 0x10000);
                        int keyHigh = ~((keyTopShifted | (0x45bca602 | ~keyB2Shifted)) - (keyB2Shifted & 0x45bca602 | keyTopShifted));
                        int idx1 = IntSumMinus.combine(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
                        int keyB1 = keyBytes[idx1] & 0xff;
                        int keyMid = (~keyHigh & keyB1 * (~keyB1 & 0x100)) + keyHigh;
                        int keyWord = keyMid - 1 - (~(keyBytes[wordIndex] & 0xff) | keyMid);
                        byte dataTop = (byte) dataBytes[idx3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataB2 = dataBytes[idx2] & 0xff;
                        int dataB2Shifted = dataB2 * (~dataB2 & 0x10000);
                        int dataHigh = ~((dataTopShifted | (~dataB2Shifted | 0xe56f6087)) - (dataB2Shifted & 0xe56f6087 | dataTopShifted));
                        int dataB1 = dataBytes[idx1] & 0xff;
                        int dataB1Shifted = dataB1 * (~dataB1 & 0x100);
                        int dataB0 = dataBytes[wordIndex] & 0xff;
                        int dataWord = (dataB1Shifted + dataHigh - (dataB1Shifted & dataHigh) & ~dataB0) + dataB0;
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary gives 1, 1 >>> 31 is
                        // 0, and keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) equals a ^ b, so xored is key word XOR data word.
                        // result then mixes it with two constants.
                        int xored = keyShifted + dataWord - (keyShifted & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // Stored little-endian: the low byte goes to wordIndex and the high byte
                        // to idx3.
                        dataBytes[wordIndex] = (byte) result;
                        dataBytes[idx1] = (byte) (result >>> 8);
                        dataBytes[idx2] = (byte) (result >>> 16);
                        dataBytes[idx3] = (byte) (result >>> 24);
                        // (w ^ 4) + 2*(w & 4) equals w + 4, one 4-byte word forward.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = dataBytes.length;
                        int negRem = 0 - dataBytes.length % 4;
                        long current = wordIndex;
                        // limit is length + negRem, which is length - length % 4, so only whole
                        // words are handled here. With length 10, words start at 0 and 4, and
                        // bytes 8 and 9 are left for the tail cases.
                        long limit = (length ^ negRem) + (length & negRem) * 2;
                        // more is 1 exactly when wordIndex < limit, since only -1 has its sign bit
                        // set.
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (more != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = dataBytes.length;
                        int negNext = 0 - nextPos;
                        // Reads the key byte at length - nextPos, the same slot the next tail step
                        // works on.
                        double value = (byte) keyBytes[(length ^ negNext) + (length & negNext) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        pos = nextPos;
                        continue;
                    }
                case 614184219:
                    {
                        // A tail step reads data and key at length - pos and stores key ^ data (k
                        // + d - 2*(k & d)). The target index comes from ByteMath5.combine.
                        int length = dataBytes.length;
                        int negPos = 0 - pos;
                        int masked = ArithmeticOps.multiplyAdd(negPos, -4, 1, length);
                        int sameLength = dataBytes.length;
                        byte dataByte = dataBytes[(sameLength ^ negPos) + (sameLength & negPos) * 2];
                        int lengthAgain = dataBytes.length;
                        int posBack = 0 - negPos;
                        byte keyByte = keyBytes[(~posBack & lengthAgain) * 2 - (lengthAgain ^ posBack)];
                        dataBytes[ByteMath5.combine(0, length & 2 | masked, negPos * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants share no bits and together cover all 32, so (A | pos)
                        // + (~A | pos) is -1 + pos, which is pos - 1.
                        nextPos = (0xebda5001 | pos) + (0x1425affe | pos);
                        long current = pos;
                        long limit = 2;
                        // Tail steps walk pos down from length % 4. With length 10, pos 2 and then
                        // pos 1 touch indexes 8 and 9, and less becomes 1 after the step at pos 1.
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // Setup: flag records whether length - length % 4 is positive ((a ^ b) -
                        // 2*(~a & b) is a - b), that is, whether data holds at least one whole
                        // 4-byte word.
                        int length = data.length;
                        int rem = 0 - (0 - data.length % 4);
                        if ((length ^ rem) - (~length & rem) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBytes = key;
                        dataBytes = input;
                        wordIndex = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // nextPos becomes the count of leftover bytes, 0 to 3, and less is 1 when
                        // there are none.
                        nextPos = dataBytes.length % 4;
                        long current = nextPos;
                        long limit = 1;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                // Any label not listed here gets the fallback state.
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only through the break statements in the two tail cases, when less is 1.
            state = -518432968;
        }
    }
}
