/*
 * Rebuilds string constants when the class loads by running byte arrays through decodeBytes and
 * reading the result as UTF-8, and uses the same decode-then-intern step for every property name
 * that toJson writes from a CertificateData. decodeBytes is a loop driven by one integer state,
 * which each pass folds into a switch selector. Its cases rewrite the data in 4-byte little-endian
 * words mixed with the matching key bytes, then rewrite the trailing length % 4 bytes one at a
 * time. Each decode writes into the arrays it is given, so every string gets fresh arrays.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyEncoder {
    /**
     * The sixteen constants are each assigned once, in the static initializer, in order keyP down
     * to keyA; being interned, any two with equal text are the same String instance.
     */
    public static final String keyP;
    public static final String keyO;
    public static final String keyN;
    public static final String keyM;
    public static final String keyL;
    public static final String keyK;
    public static final String keyJ;
    public static final String keyI;
    public static final String keyH;
    public static final String keyG;
    public static final String keyF;
    public static final String keyE;
    public static final String keyD;
    public static final String keyC;
    public static final String keyB;
    public static final String keyA;

    static {
        // Each constant takes the same three steps: declare the encoded bytes, decode them in
        // place against a separate key array, then read them as UTF-8 and intern. The decode must
        // come first because the String constructor copies the bytes as they are at that moment.
        byte[] bytesP = {};
        decodeBytes(bytesP, new byte[]{});
        keyP = (new String(bytesP, StandardCharsets.UTF_8)).intern();
        byte[] bytesO = {};
        decodeBytes(bytesO, new byte[]{});
        keyO = (new String(bytesO, StandardCharsets.UTF_8)).intern();
        byte[] bytesN = {};
        decodeBytes(bytesN, new byte[]{});
        keyN = (new String(bytesN, StandardCharsets.UTF_8)).intern();
        byte[] bytesM = {};
        decodeBytes(bytesM, new byte[]{});
        keyM = (new String(bytesM, StandardCharsets.UTF_8)).intern();
        byte[] bytesL = {};
        decodeBytes(bytesL, new byte[]{});
        keyL = (new String(bytesL, StandardCharsets.UTF_8)).intern();
        byte[] bytesK = {};
        decodeBytes(bytesK, new byte[]{});
        keyK = (new String(bytesK, StandardCharsets.UTF_8)).intern();
        byte[] bytesJ = {};
        decodeBytes(bytesJ, new byte[]{});
        keyJ = (new String(bytesJ, StandardCharsets.UTF_8)).intern();
        byte[] bytesI = {};
        decodeBytes(bytesI, new byte[]{});
        keyI = (new String(bytesI, StandardCharsets.UTF_8)).intern();
        byte[] bytesH = {};
        decodeBytes(bytesH, new byte[]{});
        keyH = (new String(bytesH, StandardCharsets.UTF_8)).intern();
        byte[] bytesG = {};
        decodeBytes(bytesG, new byte[]{});
        keyG = (new String(bytesG, StandardCharsets.UTF_8)).intern();
        byte[] bytesF = {};
        decodeBytes(bytesF, new byte[]{});
        keyF = (new String(bytesF, StandardCharsets.UTF_8)).intern();
        byte[] bytesE = {};
        decodeBytes(bytesE, new byte[]{});
        keyE = (new String(bytesE, StandardCharsets.UTF_8)).intern();
        byte[] bytesD = {};
        decodeBytes(bytesD, new byte[]{});
        keyD = (new String(bytesD, StandardCharsets.UTF_8)).intern();
        byte[] bytesC = {};
        decodeBytes(bytesC, new byte[]{});
        keyC = (new String(bytesC, StandardCharsets.UTF_8)).intern();
        byte[] bytesB = {};
        decodeBytes(bytesB, new byte[]{});
        keyB = (new String(bytesB, StandardCharsets.UTF_8)).intern();
        byte[] bytesA = {};
        decodeBytes(bytesA, new byte[]{});
        keyA = (new String(bytesA, StandardCharsets.UTF_8)).intern();
    }

    /**
     * Builds eight top-level values from the data's getters, then a nested object holding six more
     * under its own name, then the security patch value. Every name is decoded on the spot rather
     * than taken from the static constants. org.json replaces an earlier value when a name
     * repeats, and Android's put removes the mapping when an object value is null.
     */
    public static JSONObject toJson(CertificateData data) throws JSONException {
        JSONObject json = new JSONObject();
        byte[] environmentStateKey = {};
        decodeBytes(environmentStateKey, new byte[]{});
        json.put((new String(environmentStateKey, StandardCharsets.UTF_8)).intern(), data.getEnvironmentState());
        byte[] biometricStatusKey = {};
        decodeBytes(biometricStatusKey, new byte[]{});
        json.put((new String(biometricStatusKey, StandardCharsets.UTF_8)).intern(), data.getBiometricStatus());
        byte[] systemInfoKey = {};
        decodeBytes(systemInfoKey, new byte[]{});
        json.put((new String(systemInfoKey, StandardCharsets.UTF_8)).intern(), data.getSystemInfoString());
        byte[] developerOptionsKey = {};
        decodeBytes(developerOptionsKey, new byte[]{});
        json.put((new String(developerOptionsKey, StandardCharsets.UTF_8)).intern(), data.getFirstGlobalSetting());
        byte[] playServicesKey = {};
        decodeBytes(playServicesKey, new byte[]{});
        json.put((new String(playServicesKey, StandardCharsets.UTF_8)).intern(), data.isPlayServicesAvailable());
        byte[] packageInstalledKey = {};
        decodeBytes(packageInstalledKey, new byte[]{});
        json.put((new String(packageInstalledKey, StandardCharsets.UTF_8)).intern(), data.isPackageInstalled());
        byte[] developmentSettingKey = {};
        decodeBytes(developmentSettingKey, new byte[]{});
        json.put((new String(developmentSettingKey, StandardCharsets.UTF_8)).intern(), data.getSecondGlobalSetting());
        byte[] usbDebugKey = {};
        decodeBytes(usbDebugKey, new byte[]{});
        json.put((new String(usbDebugKey, StandardCharsets.UTF_8)).intern(), data.getThirdGlobalSetting());
        // Filled completely before being attached below; the JSONObject stores this reference, so
        // later changes to nestedJson would also show in json.
        JSONObject nestedJson = new JSONObject();
        byte[] buildTypeKey = {};
        decodeBytes(buildTypeKey, new byte[]{});
        nestedJson.put((new String(buildTypeKey, StandardCharsets.UTF_8)).intern(), data.getPrimaryProperty());
        byte[] buildTagsKey = {};
        decodeBytes(buildTagsKey, new byte[]{});
        nestedJson.put((new String(buildTagsKey, StandardCharsets.UTF_8)).intern(), data.getSecondaryProperty());
        byte[] systemPropertyKey = {};
        decodeBytes(systemPropertyKey, new byte[]{});
        nestedJson.put((new String(systemPropertyKey, StandardCharsets.UTF_8)).intern(), data.getTertiaryProperty());
        byte[] procFileKey = {};
        decodeBytes(procFileKey, new byte[]{});
        nestedJson.put((new String(procFileKey, StandardCharsets.UTF_8)).intern(), data.getFileStatus());
        byte[] reflectiveFlagAKey = {};
        decodeBytes(reflectiveFlagAKey, new byte[]{});
        nestedJson.put((new String(reflectiveFlagAKey, StandardCharsets.UTF_8)).intern(), data.getReflectiveFlagA());
        byte[] reflectiveFlagBKey = {};
        decodeBytes(reflectiveFlagBKey, new byte[]{});
        nestedJson.put((new String(reflectiveFlagBKey, StandardCharsets.UTF_8)).intern(), data.getReflectiveFlagB());
        byte[] nestedKey = {};
        decodeBytes(nestedKey, new byte[]{});
        json.put((new String(nestedKey, StandardCharsets.UTF_8)).intern(), nestedJson);
        byte[] securityPatchKey = {};
        decodeBytes(securityPatchKey, new byte[]{});
        json.put((new String(securityPatchKey, StandardCharsets.UTF_8)).intern(), data.getSecurityPatch());
        return json;
    }

    // Transforms the data bytes in place using the key bytes (the key array is modified as well).
    public static void decodeBytes(byte[] data, byte[] key) {
        // dataRef and buffer alias data, and keyBytes aliases key, so every write lands in the
        // caller's arrays and nothing is returned. Key bytes are read at the data's own positions,
        // so a key shorter than data would throw ArrayIndexOutOfBoundsException.
        byte[] dataRef = data;
        byte[] keyBytes = null;
        // state is the only control variable: each pass folds it into a selector for the switch,
        // and each case sets it again to choose the next step.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            // highBits equals state << 24: when bit 24 is set only the first product is nonzero,
            // otherwise only the second, and either way the value is state times 0x1000000 modulo
            // 2^32.
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | highBits) - (shifted & 0xbeb383ec | highBits));
            int folded = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~folded + (folded | 1) * 2) {
                case -1922532006:
                    {
                        // Comparisons with Double.NaN are always false in Java, so the sign
                        // expression is 1, the outer test gives 0 and the next state is always
                        // -1671996003; the case then copies remainder into tailIndex.
                        int length = buffer.length;
                        int negIndex = 0 - remainder;
                        double keyValue = (byte) keyBytes[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negIndex, -4, 1, length), negIndex * 3, 1)];
                        state = ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        // aligned is data.length % 4, and (length & ~aligned) - (~length &
                        // aligned) equals length - aligned, the bytes covered by full words.
                        // Example: length 10 gives aligned 2 and 8, so hasBlocks is 1; length 3
                        // gives 0. This step also binds keyBytes and buffer and resets offset,
                        // which the other cases rely on.
                        int length = data.length;
                        int aligned = 0 - (0 - data.length % 4);
                        int hasBlocks;
                        if ((length & ~aligned) - (~length & aligned) <= 0) {
                            hasBlocks = 0;
                        } else {
                            hasBlocks = 1;
                        }
                        state = hasBlocks != 0 ? -1515449616 : 935800592;
                        if (hasBlocks == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        buffer = dataRef;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // Targets key position buffer.length - tailIndex, since (length | n) * 2 -
                        // (length ^ n) is length + n. The stored value (other ^ ~current) + 2 *
                        // (other | current) + 1 reduces to other + current in byte arithmetic,
                        // e.g. 100 and 50 give 150, stored as -106.
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int target = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[target];
                        int otherLength = buffer.length;
                        byte other = keyBytes[(negIndex | otherLength) - (0x45569591 & ~negIndex & otherLength) + ((negIndex | 0x45569591) & otherLength)];
                        keyBytes[target] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // offset stays a multiple of 4, so index3, index2 and index1 reduce to
                        // offset + 3, + 2 and + 1; for offset 8, 8 | 0xfffffffc is -4 and index3
                        // is 8 - 1 + 4 = 11.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        // Same product trick as highBits: the sign-extended byte is shifted left
                        // by 24, which pushes the sign bits out and keeps its low eight bits on
                        // top.
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetPlus2 = offset + 2;
                        int index2 = offsetPlus2 - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        // keyByte2 is at most 255, so bit 16 of ~keyByte2 is always set and the
                        // product is keyByte2 << 16; the 0x100 products below give << 8 the same
                        // way.
                        int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = IntSum.sum(keyByte2Shifted, keyTopShifted, 1, -1 - keyByte2Shifted | -1 - keyTopShifted);
                        int index1 = offsetPlus2 + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial2 = keyByte1Shifted - 1 - (~keyPartial | keyByte1Shifted);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial2 | 0xd2faa664)) - (keyPartial2 & 0xd2faa664 | keyByte0));
                        byte dataTop = (byte) buffer[index3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                        double keyWordValue = keyWord;
                        // The NaN comparison is always false, so the sign expression is 1, 1 >>>
                        // 31 is 0 and keyWordAdjusted equals keyWord.
                        int keyWordAdjusted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataWord1 = -659933419 - (dataTopShifted & 2 | 1983400305 - dataTopShifted);
                        int dataWord2 = (dataWord1 ^ ~dataByte2Shifted) + (dataWord1 | dataByte2Shifted) * 2 + 1;
                        int dataWord3 = (dataWord2 ^ dataByte0) + (dataWord2 & dataByte0) * 2;
                        int dataWord = (dataWord3 | dataByte1Shifted) - (0x8249843b & ~dataByte1Shifted & dataWord3) + ((dataByte1Shifted | 0x8249843b) & dataWord3);
                        // StateMixer.mix combines key word and data word, and the 32-bit result
                        // overwrites the same four data bytes, lowest byte at offset.
                        int result = StateMixer.mix(keyWordAdjusted | dataWord, 2, keyWordAdjusted, dataWord);
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, and limit is length -
                        // length % 4, the end of the last full word. Example: length 10 gives
                        // limit 8, so words start at 0 and 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long current = offset;
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                        // remainder counts the bytes after the last full word and is never
                        // negative, so below is 1 only when there are no trailing bytes.
                        remainder = buffer.length % 4;
                        long current = remainder;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    // The only exit from the loop.
                    return;
                case 1879000533:
                    {
                        // The data index, key index and write index each reduce to buffer.length -
                        // tailIndex; e.g. length 10 with tailIndex 2 touches byte 8.
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int dataLength = buffer.length;
                        byte dataByte = buffer[(index ^ dataLength) - (~dataLength & index) * 2];
                        int keyLength = buffer.length;
                        byte keyByte = keyBytes[(negIndex | keyLength) * 2 - (keyLength ^ negIndex)];
                        // Reduces to keyByte ^ dataByte: for even k, ~k + 2 * (k | 1) is k + 1 and
                        // ^ 1 gives k back; for odd k it is k - 1, and ^ 1 again gives k (k = 4
                        // gives 5 then 4).
                        buffer[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~t + t * 2 is t - 1, so remainder counts down; below tests the old
                        // tailIndex against 2, so it is 1 when tailIndex was 1.
                        remainder = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            // Reached after break and the default case, resetting state before the next pass.
            state = 935800592;
        }
    }
}
