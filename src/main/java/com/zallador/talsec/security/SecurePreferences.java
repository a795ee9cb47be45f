/*
 * Wraps one private Android SharedPreferences file whose name comes from a set of base names
 * combined with a fixed table of suffixes, and offers string get, put, remove and clear on it. The
 * constructor takes a class-wide lock and asks resolvePrefsName for a name. That method reuses a
 * name already on disk or already picked in this process; otherwise it picks one at random and
 * records it in usedNames. The constructor then opens that file and writes one entry if a marker
 * key is missing. Every constant string is produced at run time by decrypt, which decodes a byte
 * array in place with a key through decryptBytes.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Instances share the static suffix table and usedNames; each instance holds one SharedPreferences
 * handle for its whole life.
 */
public class SecurePreferences {

    /* ---- static ---- */
	public static final String[] suffixes;
    /**
     * Decoded once during class initialization, like every suffix, and interned so equal strings
     * share one instance.
     */
    public static final String defaultKey;
    /**
     * Names picked at random by resolvePrefsName in this process; findExistingPrefsName treats
     * them as existing, so a later instance can land on the same file before any write has created
     * it. The constructor holds the class lock while reading and appending to it.
     */
    public static final List<String> usedNames;

    /**
     * Opened once in the constructor with MODE_PRIVATE; every accessor below reads or edits this
     * handle.
     */
    public final SharedPreferences prefs;

    static {
        // Runs before any instance exists, so the constructor and the name lookups always see a
        // filled suffix table.
        defaultKey = new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern();

        // Thirty suffixes; both the search and the random pick pair every suffix with every base
        // name, so n base names give 30 * n candidate names.
        suffixes = new String[]{
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern(),
                new String(decrypt(new byte[]{}, new byte[]{}), StandardCharsets.UTF_8).intern()
        };

        // Starts empty on each class load, so picks do not survive a process restart; only files
        // on disk carry a name across runs.
        usedNames = new ArrayList<>();
    }

    public SecurePreferences(Context context, String fallbackName, String[] baseNames) {
        // Locking on the class lets only one constructor at a time resolve a name, so a later one
        // finds the name an earlier one recorded instead of racing it on the check-then-add.
        synchronized (SecurePreferences.class) {
            String prefsName = resolvePrefsName(context, fallbackName, baseNames);
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            // Marker key: when it is absent, the file counts as new and one decoded key/value pair
            // is written. Because putString uses apply, the pair is in memory at once and on disk
            // later.
            String tempString = new String(decrypt(new byte[]{
            }, new byte[]{
            }), StandardCharsets.UTF_8).intern();
            if (!prefs.contains(tempString)) {
            	String key0 = new String(decrypt(new byte[]{
                }, new byte[]{
                }), StandardCharsets.UTF_8).intern();
            	String value1 = new String(decrypt(new byte[]{
            	}, new byte[]{
            	}), StandardCharsets.UTF_8).intern();
                this.putString(key0, value1);
            }
        }
    }

    /**
     * Wipe all preferences
     */
    public void clearAll() {
        // Clears every key, including the seeded pair, so a later constructor on this file writes
        // that pair again. apply updates memory at once and writes to disk asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * @param key The key to be checked for existence
     * @return true if key exists in preferences, otherwise false
     */
    public boolean containsKey(String key) {
        // Reads the in-memory map, so it already reflects edits made through apply.
        return prefs.contains(key);
    }

    /**
     * Removing an absent key changes nothing; like the other writers it returns before the disk
     * write finishes.
     */
    public void removeKey(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    // Returns the first candidate name that already has a file on disk or was chosen before, or "" if none.
    public final String findExistingPrefsName(Context context, String[] baseNames) {
        // If the directory is missing or cannot be listed, list returns null and the search falls
        // back to usedNames alone.
        String dataDir = context.getApplicationInfo().dataDir;
        String prefsDirName = new String(decrypt(new byte[]{
        }, new byte[]{
        }), StandardCharsets.UTF_8).intern();
        File dir = new File(dataDir, prefsDirName);

        String[] fileList = dir.list();
        if (fileList == null) {
            fileList = new String[0];
        }

        List<String> fileArray = Arrays.asList(fileList);
        // A set makes each lookup in the double loop constant time.
        Set<String> fileSet = new HashSet<>(fileArray);

        // Suffix order outranks base-name order: with base names {a, b} the checks run a+s0, b+s0,
        // a+s1, b+s1, and the first hit wins.
        for (String suffix : suffixes) {
            for (String baseName : baseNames) {
                String candidate = baseName + suffix;

                String ext = new String(decrypt(new byte[]{
                }, new byte[]{
                }), StandardCharsets.UTF_8).intern();
                // On disk a name matches only with the decoded extension appended; the bare name
                // is returned because that is what getSharedPreferences is given.
                if (fileSet.contains(candidate + ext)) {
                    return candidate;
                }

                if (SecurePreferences.usedNames.contains(candidate)) {
                    return candidate;
                }
            }
        }
        // An empty result tells resolvePrefsName to pick a new name; zero base names always end
        // here.
        return "";
    }
    public String getString(String key) {
        // Returns null when the key is absent, since null is the default passed.
        return prefs.getString(key, null);
    }

    public final List<String> buildCandidateNames(String[] baseNames) {
        // Same suffix-outer order as findExistingPrefsName, so for n base names index i holds
        // suffix i / n with base name i % n.
        List<String> candidates = new LinkedList<>();
        for (String suffix : suffixes) {
            for (String baseName : baseNames) {
                candidates.add(baseName + suffix);
            }
        }
        return candidates;
    }

    public final String resolvePrefsName(Context context, String fallbackName, String[] baseNames) {
        try {
            String existingName = findExistingPrefsName(context, baseNames);
            if (!existingName.isEmpty()) {
                return existingName;
            }

            List<String> candidates = buildCandidateNames(baseNames);
            // Each candidate is equally likely: two base names give 60 candidates and nextInt(60)
            // picks an index from 0 to 59. With no base names the list is empty, nextInt(0) throws
            // IllegalArgumentException and the catch returns fallbackName.
            Random rand = new Random();
            String chosen = candidates.get(rand.nextInt(candidates.size()));
            // Recorded before returning so the next lookup in this process treats it as existing.
            SecurePreferences.usedNames.add(chosen);
            return chosen;
        } catch (Exception e) {
            return fallbackName;
        }
    }

    public void putString(String key, String value) {
        // Per SharedPreferences.Editor, a null value removes the key.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    // Decodes original in place with key: whole 4-byte blocks first, then the remaining tail bytes.
    public static void decryptBytes(byte[] original, byte[] key) {
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int nextTailIndex = 0;
        // Each loop pass turns state into a case label through the fixed arithmetic below, and
        // each case does one step and sets the next state.
        int state = -894652659;
        byte[] target = null;

        while (true) {
            // These lines depend only on state, so changing any constant here or in a case's state
            // assignment changes which step runs next.
            int shifted = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int high = state >>> 8;
            int rotated = high + shifted - (high & shifted);
            int sum = (rotated ^ 0x56e7650f) + (rotated & 0x56e7650f) * 2;
            int flag = 1;
            switch (sum - 1434379843 + (~sum & 0x557ee643) * 2) {
                case -1970406716: {
                    // Rewrites one key byte from itself and another key byte; keyBytes is the
                    // caller's key array, so the caller sees the change.
                    int length = target.length;
                    int negIndex = 0 - tailIndex;
                    int notNegIndex = ~negIndex;
                    int keyIndex = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((negIndex | 0x23ed3929) & length);
                    byte keyByte = keyBytes[keyIndex];
                    int length1 = target.length;
                    byte nextKeyByte = keyBytes[(length1 ^ notNegIndex) + (negIndex | length1) * 2 + 1];
                    int negKeyByte = (byte) 0 - (byte) keyByte;
                    keyBytes[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (nextKeyByte & ~negKeyByte)) - (byte) (nextKeyByte ^ negKeyByte));
                    state = -34715366;
                    continue;
                }
                case -1882653318: {
                    // For an offset that is a multiple of four, offset | 0xfffffffc is -4, so
                    // fourth is offset + 3, and third works out to offset + 2. The stores below
                    // put the result's low byte at offset and its high byte at fourth, so each
                    // word is little-endian.
                    int fourth = offset - 1 - (offset | 0xfffffffc);
                    byte keyHigh = keyBytes[fourth];
                    int keyByte3 = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                    int third = offset + 3 + (-1 - offset | 0xfffffffd);
                    int keyByte2 = keyBytes[third] & 0xff;
                    int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                    int keyUpper = ~((keyByte3 | (0x45bca602 | ~keyShifted2)) - (keyShifted2 & 0x45bca602 | keyByte3));
                    int second = IntSumMinus.combine(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                    int keyByte1 = keyBytes[second] & 0xff;
                    int keyUpper3 = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                    int keyWord = keyUpper3 - 1 - (~(keyBytes[offset] & 0xff) | keyUpper3);
                    byte dataHigh = target[fourth];
                    int dataByte3 = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                    int dataByte2 = target[third] & 0xff;
                    int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                    int dataUpper = ~((dataByte3 | (~dataShifted2 | 0xe56f6087)) - (dataShifted2 & 0xe56f6087 | dataByte3));
                    int dataByte1 = target[second] & 0xff;
                    int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                    int dataByte0 = target[offset] & 0xff;
                    int dataWord = (dataShifted1 + dataUpper - (dataShifted1 & dataUpper) & ~dataByte0) + dataByte0;
                    double keyValue = keyWord;
                    int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                    // mixed is shiftedKey XOR dataWord, because a + b - 2(a & b) equals a ^ b;
                    // result applies a fixed arithmetic step to it before the four bytes are
                    // written back.
                    int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                    int result = 659933421 - (mixed & 2 | -1983400303 - mixed);
                    target[offset] = (byte) result;
                    target[second] = (byte) (result >>> 8);
                    target[third] = (byte) (result >>> 16);
                    target[fourth] = (byte) (result >>> 24);
                    // For any offset, offset ^ 4 plus twice offset & 4 equals offset + 4.
                    offset = (offset ^ 4) + (offset & 4) * 2;
                    int length = target.length;
                    int negRemainder = 0 - target.length % 4;
                    long current = offset;
                    // limit is length minus length % 4, the end of the last whole block. A 10-byte
                    // array has blocks at 0 and 4, and the block loop stops at 8, leaving two tail
                    // bytes.
                    long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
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
                // The only exit from the loop.
                case -625567707:
                    return;
                case 172635213: {
                    int length = target.length;
                    int negIndex = 0 - nextTailIndex;
                    // Reads the key at length - nextTailIndex, the next tail byte's position, so a
                    // key shorter than the data throws ArrayIndexOutOfBoundsException here.
                    double value = keyBytes[(length ^ negIndex) + (length & negIndex) * 2];
                    if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = -34715366;
                    } else {
                        state = 196573321;
                    }
                    tailIndex = nextTailIndex;
                    continue;
                }
                case 614184219: {
                    int length = target.length;
                    int negIndex = 0 - tailIndex;
                    int adjusted = ArithmeticOps.multiplyAdd(negIndex, -4, 1, length);
                    int length1 = target.length;
                    // The tail byte at length - tailIndex is XORed with the key byte at the same
                    // index and stored where ByteMath5.combine points. For 10 bytes, tailIndex 2
                    // then 1 covers bytes 8 and 9.
                    byte dataByte = target[(length1 ^ negIndex) + (length1 & negIndex) * 2];
                    int length2 = target.length;
                    int index = 0 - negIndex;
                    byte keyByte = keyBytes[(~index & length2) * 2 - (length2 ^ index)];
                    target[ByteMath5.combine(0, length & 2 | adjusted, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                            - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                    // The two constants have complementary bits, so (A | t) + (~A | t) is -1 + t
                    // and nextTailIndex is tailIndex - 1; the pass ends after tailIndex 1.
                    nextTailIndex = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                    long current = tailIndex;
                    long limit = 2;
                    int done = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                    state = done != 0 ? 196573321 : 1298988808;
                    if (done != 0) {
                        break;
                    }
                    continue;
                }
                case 835516413: {
                    int length = original.length;
                    // remainder is length % 4, and the test computes length - remainder, so an
                    // array shorter than four bytes has no whole block and clears the flag.
                    int remainder = 0 - (0 - original.length % 4);
                    if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? 196573321 : 145880015;
                    if (flag != 0) {
                        state = -826922365;
                    }
                    // Working references to the caller's arrays, so every change happens in place.
                    keyBytes = key;
                    target = original;
                    offset = 0;
                    continue;
                }
                case 1888416065: {
                    // Tail bytes left after the whole blocks, from 0 to 3; with 0 the case leaves
                    // the switch instead of continuing.
                    nextTailIndex = target.length % 4;
                    long current = nextTailIndex;
                    long limit = 1;
                    int none = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                    state = none != 0 ? 196573321 : 1298988808;
                    if (none != 0) {
                        break;
                    }
                    continue;
                }
                // A label with no case sends the loop to a fixed state rather than failing.
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only by a break from the switch, and it overrides the state set inside the
            // case.
            state = -518432968;
        }
    }

    /**
     * Returns the array it decoded in place, so callers pass a fresh array; the results are
     * wrapped in a UTF-8 String and interned.
     */
    private static byte[] decrypt(byte[] data, byte[] key) {
        decryptBytes(data, key);
        return data;
    }
}
