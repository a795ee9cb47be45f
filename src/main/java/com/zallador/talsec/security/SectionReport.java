/*
 * Adds a sections object to the inherited report. buildReport first takes the superclass JSON,
 * throws when both consumer lists are empty, and otherwise nests the object from buildSections
 * under a key. buildSections lets each non-null consumer in items and extraItems write into its
 * own nested object, and it always stores the string value. Each JSON key is produced at run time:
 * decodeBytes3 runs over a byte array with a fresh key array, and the UTF-8 result is interned.
 * decodeBytes3 rewrites whole 4-byte blocks through StateMixer.mix and XORs the last 1 to 3 bytes
 * with the key bytes at the same indices.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SectionReport extends ObfuscatedBaseReport {
    public static final String FIRST_LIST_KEY;
    public static final String ROOT_KEY;
    public static final String SECOND_LIST_KEY;
    public static final String VALUE_KEY;
    public final List<JsonConsumer> extraItems;
    public final List<JsonConsumer> items;
    public final String value;

    static {
        // Each constant is produced once at class load from its own data array and a new key
        // array, so the key bytes that decodeBytes3 rewrites are not shared between constants.
        byte[] rootBytes = {};
        decodeBytes3(rootBytes, new byte[]{});
        ROOT_KEY = new String(rootBytes, StandardCharsets.UTF_8).intern();
        byte[] firstListBytes = {};
        decodeBytes3(firstListBytes, new byte[]{});
        FIRST_LIST_KEY = new String(firstListBytes, StandardCharsets.UTF_8).intern();
        byte[] secondListBytes = {};
        decodeBytes3(secondListBytes, new byte[]{});
        SECOND_LIST_KEY = new String(secondListBytes, StandardCharsets.UTF_8).intern();
        byte[] valueBytes = {};
        decodeBytes3(valueBytes, new byte[]{});
        VALUE_KEY = new String(valueBytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * isEmpty is called on both lists without a null check, so callers must pass non-null lists;
     * checkScope, scanResult, eventRegistry, identifier and flag go straight to the superclass.
     */
    public SectionReport(CheckScope checkScope, ScanResult scanResult, String value, List<JsonConsumer> items, List<JsonConsumer> extraItems, EventRegistry eventRegistry, String identifier, boolean flag) {
        super(checkScope, scanResult, eventRegistry, identifier, flag);
        this.value = value;
        this.items = items;
        this.extraItems = extraItems;
    }

    public final JSONObject buildSections() throws JSONException {
        JSONObject json = new JSONObject();
        // An empty items list adds no nested object at all, not an empty one, and null consumers
        // inside the list are skipped.
        if (!this.items.isEmpty()) {
            JSONObject json2 = new JSONObject();
            for (JsonConsumer jsonConsumer : this.items) {
                if (jsonConsumer != null) {
                    jsonConsumer.accept(json2);
                }
            }
            byte[] bytes = {};
            decodeBytes3(bytes, new byte[]{});
            json.put(new String(bytes, StandardCharsets.UTF_8).intern(), json2);
        }
        // extraItems gets its own nested object under a separate key, built the same way as for
        // items.
        if (!this.extraItems.isEmpty()) {
            JSONObject json3 = new JSONObject();
            for (JsonConsumer jsonConsumer2 : this.extraItems) {
                if (jsonConsumer2 != null) {
                    jsonConsumer2.accept(json3);
                }
            }
            byte[] bytes2 = {};
            decodeBytes3(bytes2, new byte[]{});
            json.put(new String(bytes2, StandardCharsets.UTF_8).intern(), json3);
        }
        // The value entry is written whether or not either list added anything.
        byte[] bytes3 = {};
        decodeBytes3(bytes3, new byte[]{});
        json.put(new String(bytes3, StandardCharsets.UTF_8).intern(), this.value);
        return json;
    }

    // Transforms the first array in place using the second one as key; the key array is modified as well.
    public static void decodeBytes3(byte[] data, byte[] key) {
        // source and later buffer refer to the same array as data, so every write to buffer
        // changes the caller's array in place.
        byte[] source = data;
        byte[] keyBuffer = null;
        // state drives the dispatch loop. On each pass it is mixed with fixed constants into a
        // switch label, and each case sets state to choose the next step; the case with a bare
        // return ends the method.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            // For any int x, this expression equals x << 24; the same form later places a byte at
            // the top of a word.
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int mixed = ~((~shiftedState | 0xbeb383ec | highBits) - (shiftedState & 0xbeb383ec | highBits));
            int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negRemainder = 0 - remainder;
                        // Comparisons with NaN are always false, so the inner ternary yields 1 and
                        // state is always set to 935800592, whatever the probed key byte holds. In
                        // effect, this step copies remainder into tailIndex.
                        double probe = (byte) keyBuffer[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        state = ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        // Setup step. (length & ~tail) - (~length & tail) equals length - tail,
                        // which is the byte count in whole 4-byte blocks; for example, length 6
                        // gives 4 (one block) and length 3 gives 0 (no blocks). keyBuffer and
                        // buffer are first assigned here, so this step must run before any step
                        // that reads them.
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        int hasBlocks;
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            hasBlocks = 0;
                        } else {
                            hasBlocks = 1;
                        }
                        state = hasBlocks != 0 ? -1515449616 : 935800592;
                        if (hasBlocks == 0) {
                            state = -10521562;
                        }
                        keyBuffer = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        // index and the second key read both resolve to length - tailIndex, so
                        // that key byte becomes twice its own value, truncated to a byte; for
                        // example, 0x41 becomes 0x82.
                        int index = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBuffer[index];
                        int bufferLength = buffer.length;
                        byte other = keyBuffer[(negTail | bufferLength) - (0x45569591 & ~negTail & bufferLength) + ((negTail | 0x45569591) & bufferLength)];
                        keyBuffer[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // Block step. For an offset that is a multiple of 4, the three indices
                        // work out to offset+3, offset+2 and offset+1; for example, offset 8 gives
                        // 11, 10 and 9.
                        int byte3Index = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBuffer[byte3Index];
                        // These multiply forms equal x << 24 for any int, and b << 16 or b << 8
                        // for a byte value 0..255, which places the key bytes at their word
                        // positions before they are merged into keyWord. The data word is built
                        // the same way from the same indices, so key must be at least as long as
                        // data.
                        int keyHighPart = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int byte2Index = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBuffer[byte2Index] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = IntSum.sum(keyShifted2, keyHighPart, 1, -1 - keyShifted2 | -1 - keyHighPart);
                        int byte1Index = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBuffer[byte1Index] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial2 = keyShifted1 - 1 - (~keyPartial | keyShifted1);
                        int keyByte0 = keyBuffer[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial2 | 0xd2faa664)) - (keyPartial2 & 0xd2faa664 | keyByte0));
                        byte dataHigh = (byte) buffer[byte3Index];
                        int dataHighPart = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = buffer[byte2Index] & 0xff;
                        int dataByte1 = buffer[byte1Index] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        double keyWordValue = keyWord;
                        // No value compares less than or equal to NaN, so the comparison gives 1,
                        // 1 >>> 31 is 0, and keyWord is left unshifted.
                        int keyWordShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPartial = -659933419 - (dataHighPart & 2 | 1983400305 - dataHighPart);
                        int dataPartial2 = (dataPartial ^ ~dataShifted2) + (dataPartial | dataShifted2) * 2 + 1;
                        int dataPartial3 = (dataPartial2 ^ dataByte0) + (dataPartial2 & dataByte0) * 2;
                        int dataWord = (dataPartial3 | dataShifted1) - (0x8249843b & ~dataShifted1 & dataPartial3) + ((dataShifted1 | 0x8249843b) & dataPartial3);
                        // The word from StateMixer.mix is written back as four bytes, with the
                        // lowest byte at offset and the highest at offset+3.
                        int result = StateMixer.mix(keyWordShifted | dataWord, 2, keyWordShifted, dataWord);
                        buffer[offset] = (byte) result;
                        buffer[byte1Index] = (byte) (result >>> 8);
                        buffer[byte2Index] = (byte) (result >>> 16);
                        buffer[byte3Index] = (byte) (result >>> 24);
                        // (a ^ 4) + 2*(a & 4) equals a + 4, so this moves to the next block; for
                        // example, 8 becomes 12.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negTail = 0 - buffer.length % 4;
                        long position = offset;
                        // limit works out to length - length % 4, so blocks repeat while another
                        // whole block fits. For example, length 10 processes offsets 0 and 4 and
                        // leaves 2 tail bytes.
                        long limit = (length | negTail) * 2 - (length ^ negTail);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // Tail setup: remainder counts the 0 to 3 bytes after the last whole
                        // block. A zero remainder selects the same state the tail step picks after
                        // its last byte.
                        remainder = buffer.length % 4;
                        long remainderValue = remainder;
                        long threshold = 1;
                        int isBelow = (remainderValue < threshold ? -1 : remainderValue == threshold ? 0 : 1) >>> 31 & 1;
                        state = isBelow != 0 ? -1216566512 : 935800592;
                        if (isBelow != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        // Tail step. The read and write indices all resolve to length - tailIndex,
                        // and ~k + 2*(k|1) equals k ^ 1, so the written byte is the key byte XOR
                        // the data byte at that index; for example, key 0x0F and data 0x33 give
                        // 0x3C.
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int tailCount = 0 - negTail;
                        int combinedLength = tailCount | length;
                        int bufferLength = buffer.length;
                        byte dataByte = buffer[(tailCount ^ bufferLength) - (~bufferLength & tailCount) * 2];
                        int keyLength = buffer.length;
                        byte keyByte = keyBuffer[(negTail | keyLength) * 2 - (keyLength ^ negTail)];
                        buffer[combinedLength - tailCount * 2 + (length ^ tailCount ^ combinedLength)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // remainder becomes tailIndex - 1, so the next tail pass moves one index
                        // up. tailIndex below 2 means the byte just written was the last one, and
                        // the finishing state is chosen.
                        remainder = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        int isBelow = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = isBelow != 0 ? -1216566512 : 935800592;
                        if (isBelow != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            // Cases that break, including the default, land on this fixed state.
            state = 935800592;
        }
    }

    /**
     * The superclass report is built first, so its failures surface before the empty-list check.
     */
    @Override
    public JSONObject buildReport() throws JSONException {
        JSONObject jsonObjectBuildReport = super.buildReport();
        // With both lists empty there is no sections object to attach, so a JSONException carrying
        // a run-time message is thrown and nothing is returned.
        if (this.items.isEmpty() && this.extraItems.isEmpty()) {
            byte[] bytes = {};
            decodeBytes3(bytes, new byte[]{});
            throw new JSONException(new String(bytes, StandardCharsets.UTF_8).intern());
        }
        JSONObject jsonObjectBuildSections = buildSections();
        byte[] bytes2 = {};
        decodeBytes3(bytes2, new byte[]{});
        // The sections object is nested under one more run-time key inside the superclass JSON.
        jsonObjectBuildReport.put(new String(bytes2, StandardCharsets.UTF_8).intern(), jsonObjectBuildSections);
        return jsonObjectBuildReport;
    }
}
