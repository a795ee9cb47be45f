/*
 * Runs one security-check step that reports a CheckState through inherited handler methods and
 * passes results to a ThreatListener. Each message text is built at run time from a byte array
 * passed through decodeBytes. process first marks progress on the listener's trace, then reports
 * the state, then sends a message when any check is inactive, then reports a reaction code when
 * the first check is inactive. The reaction code is fetched from the listener again for each use,
 * and the listener is fixed at construction.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class BaseSecurityCheck extends AbstractHandler {
    /**
     * Assigned once in the static block and interned, so equal strings built elsewhere with intern
     * share this instance.
     */
    public static final String EMPTY;
    /**
     * Value handed to the progress tracker at the start of process; 128 is bit 7 (1 << 7).
     */
    public static final int PROGRESS_BIT = 128;
    /**
     * Supplies the progress tracker and reaction codes and receives the code report; set only in
     * the constructor.
     */
    public final ThreatListener listener;

    static {
        // decodeBytes rewrites its argument in place and returns nothing, so the array has to pass
        // through it before the UTF-8 String is built from it.
        byte[] emptyBytes = {};
        decodeBytes(emptyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY = new String(emptyBytes, charset).intern();
    }

    public BaseSecurityCheck(EventBus bus, ThreatListener listener) {
        super(bus);
        this.listener = listener;
    }

    /**
     * Returns false for this class and for any subclass that does not override it.
     */
    @Override
    public boolean isDebugMode() {
        return false;
    }

    /**
     * Returns false for this class and for any subclass that does not override it.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * The listener and state must be non-null, since getTrace, hasAnyInactive and isFirstInactive
     * are called on them without checks; every text is rebuilt on each call.
     */
    public void process(CheckState state) {
        ScanResult.ProgressListener progress = listener.getTrace();
        // The trace is optional: when getTrace returns null only the progress mark is skipped, and
        // the report and checks still run.
        if (progress != null) {
            progress.setProgress(PROGRESS_BIT);
        }

        listener.getReactionCodes().getCode();

        byte[] reportBytes = {};
        decodeBytes(reportBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The report comes before both conditions, so it is issued for every state, active or not.
        report(new String(reportBytes, charset).intern(), state);

        // The two conditions are tested independently, so one state can cause the message, the
        // code report, both, or neither.
        if (state.hasAnyInactive()) {
            byte[] messageBytes = {};
            decodeBytes(messageBytes, new byte[]{});
            sendMessage(new String(messageBytes, charset).intern(), listener.getReactionCodes().getCode());
        }

        if (state.isFirstInactive()) {
            Integer code = listener.getReactionCodes().getCode();
            byte[] codeBytes = {};
            decodeBytes(codeBytes, new byte[]{});
            listener.reportCode(code, new String(codeBytes, charset).intern());
        }
    }

    // Decodes the input bytes in place using the key bytes
    private static void decodeBytes(byte[] input, byte[] key) {
        // Works as a state machine: each loop pass derives a case label from state, the case does
        // one step and sets the next state, unmatched labels go to default, and only the return
        // case leaves. Both input and key are written in place, and the key must be at least as
        // long as input or the indexing throws ArrayIndexOutOfBoundsException.
        byte[] source = input;
        byte[] keyBytes = null;
        int tail = 0;
        int word = 0;
        int remainder = 0;
        int state = -894652659;
        byte[] data = null;
        while (true) {
            // highBits equals state << 24, because bit 24 of state picks which product supplies
            // it, and merged is shifted | highBits, so the two together rotate state right by 8
            // before the mix constants apply.
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = shifted + highBits - (shifted & highBits);
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                // Both index expressions reduce to data.length - tail, so this rewrites that key
                // byte from its own value and changes the caller's key array.
                case -1970406716:
                    {
                        int length = data.length;
                        int negTail = 0 - tail;
                        int notNegTail = ~negTail;
                        int target = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((negTail | 0x23ed3929) & length);
                        byte current = keyBytes[target];
                        int otherLength = data.length;
                        byte other = keyBytes[(otherLength ^ notNegTail) + (negTail | otherLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negCurrent)) - (byte) (other ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                // Handles one 4-byte word at index word. The masks give word+1, word+2 and word+3
                // only because word stays a multiple of 4. Key and data bytes are assembled
                // little-endian into ints, combined, and written back low byte first.
                case -1882653318:
                    {
                        int index3 = word - 1 - (word | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int index2 = word + 3 + (-1 - word | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ~((keyHighBits | (0x45bca602 | ~keyShifted2)) - (keyShifted2 & 0x45bca602 | keyHighBits));
                        int index1 = IntSumMinus.combine(0x29123d34 & word, word, 1, 0x29123d35 & word);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPartial2 = (~keyPartial & keyByte1 * (~keyByte1 & 0x100)) + keyPartial;
                        int keyWord = keyPartial2 - 1 - (~(keyBytes[word] & 0xff) | keyPartial2);
                        byte dataHigh = (byte) data[index3];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = data[index2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = ~((dataHighBits | (~dataShifted2 | 0xe56f6087)) - (dataShifted2 & 0xe56f6087 | dataHighBits));
                        int dataByte1 = data[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = data[word] & 0xff;
                        int dataWord = (dataShifted1 + dataPartial - (dataShifted1 & dataPartial) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        // Any comparison with NaN is false, so the ternary yields 1 and 1 >>> 31
                        // is 0; the key word is shifted by zero places.
                        int keyWordShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) equals a ^ b, so this is the XOR of the key word and
                        // the data word.
                        int xored = keyWordShifted + dataWord - (keyWordShifted & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        data[word] = (byte) result;
                        data[index1] = (byte) (result >>> 8);
                        data[index2] = (byte) (result >>> 16);
                        data[index3] = (byte) (result >>> 24);
                        // (word ^ 4) + 2(word & 4) equals word + 4, moving to the next word.
                        word = (word ^ 4) + (word & 4) * 2;
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        long position = word;
                        // limit reduces to length - length % 4, so only whole words are covered:
                        // for 10 bytes, words start at 0 and 4, and bytes 8 and 9 are left for the
                        // tail steps.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (below != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                // Reads the key byte at length - remainder, which also requires the key to reach
                // that index. The NaN comparison is never true, so flag stays 1. remainder is
                // copied into tail for the per-byte steps.
                case 172635213:
                    {
                        int length = data.length;
                        int negRemainder = 0 - remainder;
                        double value = (byte) keyBytes[(length ^ negRemainder) + (length & negRemainder) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tail = remainder;
                        continue;
                    }
                // Reads the data and key bytes at length - tail and XORs them, since k + c - 2(k &
                // c) equals k ^ c. The result is stored back into data at an index from ByteMath5.
                case 614184219:
                    {
                        int length = data.length;
                        int negTail = 0 - tail;
                        int offset = ArithmeticOps.multiplyAdd(negTail, -4, 1, length);
                        int dataLength = data.length;
                        byte current = data[(dataLength ^ negTail) + (dataLength & negTail) * 2];
                        int keyLength = data.length;
                        int tailPos = 0 - negTail;
                        byte keyByte = keyBytes[(~tailPos & keyLength) * 2 - (keyLength ^ tailPos)];
                        data[ByteMath5.combine(0, length & 2 | offset, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) current)
                                - (byte) ((byte) 2 * (byte) (keyByte & current)));
                        remainder = (0xebda5001 | tail) + (0x1425affe | tail);
                        long position = tail;
                        long limit = 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                // Binds key and data before any case reads them and resets word. With fewer than
                // four input bytes, length - length % 4 is at most 0, flag becomes 0, and the word
                // loop is not entered.
                case 835516413:
                    {
                        int length = input.length;
                        int inputRemainder = 0 - (0 - input.length % 4);
                        if ((length ^ inputRemainder) - (~length & inputRemainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBytes = key;
                        data = source;
                        word = 0;
                        continue;
                    }
                // remainder is the count of bytes after the last whole word; 0 (below 1) takes the
                // break to the shared state after the switch.
                case 1888416065:
                    {
                        remainder = data.length % 4;
                        long position = remainder;
                        long limit = 1;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                // An unknown label resets state to a fixed value and loops again instead of
                // failing.
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only through the break in the per-byte and remainder cases.
            state = -518432968;
        }
    }
}
