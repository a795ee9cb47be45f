/*
 * Builds a fixed set of public string constants and string arrays once, when the class is
 * initialized, and holds the routine that rewrites their raw bytes. For each entry the static
 * initializer fills a byte array and passes it with a key to decodeBytes, which changes the array
 * in place. It then turns the result into an interned UTF-8 string. The entries form six single
 * tokens and six arrays, and each array keeps the order of the blocks that feed it. decodeBytes
 * loops over a state value: each pass mixes the state, picks one step, and that step sets the next
 * state until the return step is reached.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/**
 * Holds only static members, and each final field is assigned exactly once in the static block, so
 * any class that reads a field triggers that block first and sees the finished value.
 */
public final class StringTable {
    /**
     * The six token fields are single strings, each built by one block in the static initializer
     * in the same way as the array entries.
     */
    public static final String PRIMARY_TOKEN;
    public static final String SECONDARY_TOKEN;
    public static final String TERTIARY_TOKEN;
    public static final String QUATERNARY_TOKEN;
    public static final String QUINARY_TOKEN;
    public static final String SENARY_TOKEN;
    /**
     * Three entries, taken in order from the three blocks labelled with this field's name.
     */
    public static final String[] SU_BINARIES;
    /**
     * Three entries, from the alias group B blocks.
     */
    public static final String[] ALIAS_GROUP_B;
    /**
     * Six entries.
     */
    public static final String[] ROOT_FILE_PATHS;
    /**
     * Sixteen entries.
     */
    public static final String[] SEARCH_DIRS;
    /**
     * Twelve entries.
     */
    public static final String[] READ_ONLY_PATHS;
    /**
     * Fifty-two entries, the largest group. Adding one needs a new local, a new block and a new
     * slot in the array literal that ends this group.
     */
    public static final String[] PACKAGE_NAMES;
    /**
     * A zero-length array built once, so code that needs an empty string array can share this one
     * instead of allocating.
     */
    public static final String[] EMPTY_ARRAY;

    static {
        // One variable is reused by every block. Each block assigns a fresh array before calling
        // decodeBytes, so no entry sees bytes left from the previous one.
        byte[] data;

        // Token 1
        data = new byte[]{};
        // decodeBytes changes data in place and returns nothing, so the string below must be built
        // from data after this call, not before it.
        decodeBytes(data, new byte[]{});
        // The UTF-8 String constructor replaces malformed byte sequences with the replacement
        // character rather than throwing. intern returns the pooled instance, so entries with
        // equal contents share one String object.
        PRIMARY_TOKEN = new String(data, StandardCharsets.UTF_8).intern();

        // Token 2
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        SECONDARY_TOKEN = new String(data, StandardCharsets.UTF_8).intern();

        // Token 3
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        TERTIARY_TOKEN = new String(data, StandardCharsets.UTF_8).intern();

        // Token 4
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        QUATERNARY_TOKEN = new String(data, StandardCharsets.UTF_8).intern();

        // Token 5
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        QUINARY_TOKEN = new String(data, StandardCharsets.UTF_8).intern();

        // Token 6
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        SENARY_TOKEN = new String(data, StandardCharsets.UTF_8).intern();

        // SU_BINARIES - 0
        data = new byte[]{-39, -100};
        decodeBytes(data, new byte[]{});
        // Locals like this one only collect the entries of one group until the array literal below
        // copies them in this order.
        String aliasA0 = new String(data, StandardCharsets.UTF_8).intern();

        // SU_BINARIES - 1
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasA1 = new String(data, StandardCharsets.UTF_8).intern();

        // SU_BINARIES - 2
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasA2 = new String(data, StandardCharsets.UTF_8).intern();

        // Index i holds the string from block i. Reordering the blocks above without reordering
        // this literal changes which string each index returns.
        SU_BINARIES = new String[]{aliasA0, aliasA1, aliasA2};

        // Alias group B - 0
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasB0 = new String(data, StandardCharsets.UTF_8).intern();

        // Alias group B - 1
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasB1 = new String(data, StandardCharsets.UTF_8).intern();

        // Alias group B - 2
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasB2 = new String(data, StandardCharsets.UTF_8).intern();

        // Same rule as the other groups: array position follows block order.
        ALIAS_GROUP_B = new String[]{aliasB0, aliasB1, aliasB2};

        // ROOT_FILE_PATHS - 0
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasC0 = new String(data, StandardCharsets.UTF_8).intern();

        // ROOT_FILE_PATHS - 1
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasC1 = new String(data, StandardCharsets.UTF_8).intern();

        // ROOT_FILE_PATHS - 2
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasC2 = new String(data, StandardCharsets.UTF_8).intern();

        // ROOT_FILE_PATHS - 3
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasC3 = new String(data, StandardCharsets.UTF_8).intern();

        // ROOT_FILE_PATHS - 4
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasC4 = new String(data, StandardCharsets.UTF_8).intern();

        // ROOT_FILE_PATHS - 5
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String aliasC5 = new String(data, StandardCharsets.UTF_8).intern();

        // Six locals in block order become indices 0 to 5.
        ROOT_FILE_PATHS = new String[]{aliasC0, aliasC1, aliasC2, aliasC3, aliasC4, aliasC5};

        // SEARCH_DIRS - 0
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA0 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 1
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA1 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 2
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA2 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 3
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA3 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 4
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA4 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 5
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA5 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 6
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA6 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 7
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA7 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 8
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA8 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 9
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA9 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 10
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA10 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 11
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA11 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 12
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA12 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 13
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA13 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 14
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA14 = new String(data, StandardCharsets.UTF_8).intern();

        // SEARCH_DIRS - 15
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelA15 = new String(data, StandardCharsets.UTF_8).intern();

        // Sixteen locals in block order become indices 0 to 15.
        SEARCH_DIRS = new String[]{labelA0, labelA1, labelA2, labelA3, labelA4, labelA5, labelA6, labelA7, labelA8, labelA9, labelA10, labelA11, labelA12, labelA13, labelA14, labelA15};

        // READ_ONLY_PATHS - 0
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB0 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 1
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB1 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 2
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB2 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 3
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB3 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 4
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB4 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 5
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB5 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 6
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB6 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 7
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB7 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 8
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB8 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 9
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB9 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 10
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String labelB10 = new String(data, StandardCharsets.UTF_8).intern();

        // READ_ONLY_PATHS - 11
        data = new byte[]{-58};
        decodeBytes(data, new byte[]{});
        String labelB11 = new String(data, StandardCharsets.UTF_8).intern();

        // Twelve locals in block order become indices 0 to 11.
        READ_ONLY_PATHS = new String[]{labelB0, labelB1, labelB2, labelB3, labelB4, labelB5, labelB6, labelB7, labelB8, labelB9, labelB10, labelB11};

        // PACKAGE_NAMES - 0
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName0 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 1
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName1 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 2
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName2 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 3
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName3 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 4
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName4 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 5
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName5 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 6
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName6 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 7
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName7 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 8
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName8 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 9
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName9 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 10
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName10 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 11
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName11 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 12
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName12 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 13
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName13 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 14
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName14 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 15
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName15 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 16
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName16 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 17
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName17 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 18
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName18 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 19
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName19 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 20
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName20 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 21
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName21 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 22
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName22 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 23
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName23 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 24
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName24 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 25
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName25 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 26
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName26 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 27
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName27 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 28
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName28 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 29
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName29 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 30
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName30 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 31
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName31 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 32
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName32 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 33
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName33 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 34
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName34 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 35
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName35 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 36
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName36 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 37
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName37 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 38
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName38 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 39
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName39 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 40
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName40 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 41
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName41 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 42
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName42 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 43
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName43 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 44
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName44 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 45
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName45 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 46
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName46 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 47
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName47 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 48
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName48 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 49
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName49 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 50
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName50 = new String(data, StandardCharsets.UTF_8).intern();

        // PACKAGE_NAMES - 51
        data = new byte[]{};
        decodeBytes(data, new byte[]{});
        String keyName51 = new String(data, StandardCharsets.UTF_8).intern();

        // Fifty-two locals in block order become indices 0 to 51. A missing name here would leave
        // its block's string out of the array without any error.
        PACKAGE_NAMES = new String[]{keyName0, keyName1, keyName2, keyName3, keyName4, keyName5, keyName6, keyName7, keyName8, keyName9, keyName10, keyName11, keyName12, keyName13, keyName14, keyName15, keyName16, keyName17, keyName18, keyName19, keyName20, keyName21, keyName22, keyName23, keyName24, keyName25, keyName26, keyName27, keyName28, keyName29, keyName30, keyName31, keyName32, keyName33, keyName34, keyName35, keyName36, keyName37, keyName38, keyName39, keyName40, keyName41, keyName42, keyName43, keyName44, keyName45, keyName46, keyName47, keyName48, keyName49, keyName50, keyName51};

        // Needs no decoding, so its place at the end has no effect on the other fields.
        EMPTY_ARRAY = new String[0];
    }

    /**
     * Rewrites data in place using bytes from key. One step XORs data four bytes at a time against
     * words packed from the key. Other steps handle the last length % 4 bytes one at a time from
     * the end. The key is read at the same positions as the data bytes it changes, so a key
     * shorter than data can make those reads throw ArrayIndexOutOfBoundsException. One step also
     * writes into the key array, and keyData refers to the caller's array, not a copy.
     */
    public static void decodeBytes(byte[] data, byte[] key) {
        // An empty key ends the call at once and leaves data exactly as passed.
        if (key.length == 0) return;
        // source refers to data itself. The setup step points decodedData at it, so every write
        // below lands in the caller's array.
        byte[] source = data;
        byte[] keyData = null;
        // tailIndex is the distance from the end of the current trailing byte. remainder holds
        // length % 4 and later the next tail distance. blockIndex walks 4-byte blocks from zero.
        int tailIndex = 0;
        int blockIndex = 0;
        int remainder = 0;
        int state = 1516727821;
        // keyData and decodedData stay null until the setup step assigns them, so any step that
        // reads them depends on setup having run first.
        byte[] decodedData = null;
        // Flattened control flow: the state value selects the next step.
        while (true) {
            // The state passes through several fixed arithmetic stages before it is compared with
            // the case labels. The labels are therefore values of the mixed result, not of state,
            // and a new step would need a label computed through the same stages.
            int flippedState = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int mixedState = IntSumMinus.combine(0x26cc2060 & ~flippedState & shiftedState, shiftedState, flippedState,
                    (flippedState | 0x26cc2060) & shiftedState);
            // (m ^ K) + 2 * (m & K) equals m + K, because XOR adds without carries and the AND
            // term puts the carries back; overflow wraps as usual for int.
            int combinedState = (mixedState ^ 0x264c5215) + (mixedState & 0x264c5215) * 2;
            // Reset on every pass, so a step that clears it cannot affect the next step.
            int flag = 1;
            // ~c + 2 * (c | 1) equals c ^ 1 (c = 4 gives 5, c = 5 gives 4). Java applies + before
            // ^, so the switch key is c ^ 1 ^ 0x3962f1ef.
            switch (~combinedState + (combinedState | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // For tail distance t, (length ^ -t) + 2 * (length & -t) is length + (-t),
                        // that is length - t; length 7 and t = 3 give index 4.
                        int length = decodedData.length;
                        int negatedTail = 0 - tailIndex;
                        int targetIndex = (length ^ negatedTail) + (length & negatedTail) * 2;
                        byte current = keyData[targetIndex];
                        int otherLength = decodedData.length;
                        int tail = 0 - negatedTail;
                        int tailOrLength = tail | otherLength;
                        byte other = keyData[ReverseArithmeticOps.subtractProductAdd(tail, 2, tailOrLength, otherLength ^ tail ^ tailOrLength)];
                        // 2 * (other | current) - (other ^ current) equals other + current. The
                        // key byte at targetIndex becomes the sum of two key bytes, wrapped to a
                        // byte, and this write changes the caller's key array.
                        keyData[targetIndex] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // remainder counts the trailing bytes that do not fill a block: length 7
                        // gives 3, length 8 gives 0.
                        remainder = decodedData.length % 4;
                        long remainderValue = remainder;
                        long one = 1;
                        // The comparison yields -1 only when remainder is below 1, and -1 >>> 31 &
                        // 1 is 1. This branch is taken only when length is a multiple of four, so
                        // there is no tail.
                        if (((remainderValue < one ? -1 : remainderValue == one ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        // Leaving the switch sends control to the state assignment that follows
                        // it.
                        break;
                    }
                case -1399959314:
                    {
                        // Packs four key bytes and four data bytes into words and mixes them.
                        int highIndex = IntSumMinus.combine(0xb82b9fa4 & blockIndex, blockIndex, 3, 0xb82b9fa7 & blockIndex);
                        byte highKeyByte = (byte) keyData[highIndex];
                        int highKeyPart = (highKeyByte & 0x1000000) * (highKeyByte | 0x1000000)
                                + (highKeyByte & 0xfeffffff) * (~highKeyByte & 0x1000000);
                        int blockBefore = blockIndex - 1;
                        // blockBefore - (blockIndex | ~2) equals blockIndex + (~blockIndex & 2),
                        // which is blockIndex + 2 when blockIndex is a multiple of four;
                        // blockIndex 8 gives 10.
                        int thirdIndex = blockBefore - (blockIndex | 0xfffffffd);
                        // & 0xff removes sign extension, so a byte holding -1 contributes 255 to
                        // the packed word, not -1.
                        int thirdKeyByte = keyData[thirdIndex] & 0xff;
                        int thirdKeyPart = thirdKeyByte * (~thirdKeyByte & 0x10000);
                        int keyUpperTwo = IntSum.sum(thirdKeyPart, highKeyPart, 1, -1 - thirdKeyPart | -1 - highKeyPart);
                        // By the same reduction this is blockIndex + (~blockIndex & 1), the byte
                        // after the block start; blockIndex 8 gives 9.
                        int secondIndex = blockBefore - (blockIndex | 0xfffffffe);
                        int secondKeyByte = keyData[secondIndex] & 0xff;
                        int secondKeyPart = secondKeyByte * (~secondKeyByte & 0x100);
                        int keyUpperThree = secondKeyPart - 1 - (~keyUpperTwo | secondKeyPart);
                        // The lowest key byte sits in the lowest position of the word, which
                        // matches the order used when result is written back below.
                        int firstKeyByte = keyData[blockIndex] & 0xff;
                        int keyWord = IntSum.sum(keyUpperThree, firstKeyByte, 1, -1 - keyUpperThree | -1 - firstKeyByte);
                        byte highDataByte = (byte) decodedData[highIndex];
                        int highDataPart = (highDataByte & 0x1000000) * (highDataByte | 0x1000000)
                                + (0xfeffffff & highDataByte) * (~highDataByte & 0x1000000);
                        int thirdDataByte = decodedData[thirdIndex] & 0xff;
                        // (x & ~h) + h equals x | h, because the AND clears the shared bits before
                        // the addition, so no carries arise.
                        int dataUpperTwo = (thirdDataByte * (~thirdDataByte & 0x10000) & ~highDataPart) + highDataPart;
                        int secondDataByte = decodedData[secondIndex] & 0xff;
                        int secondDataPart = secondDataByte * (~secondDataByte & 0x100);
                        int dataUpperThree = ~((~secondDataPart | 0x3652d953 | dataUpperTwo) - (secondDataPart & 0x3652d953 | dataUpperTwo));
                        int firstDataByte = decodedData[blockIndex] & 0xff;
                        int dataWord = ~((~dataUpperThree | 0x557285b4 | firstDataByte) - (dataUpperThree & 0x557285b4 | firstDataByte));
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the inner expression is 1 and 1
                        // >>> 31 is 0. The shift is by zero and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int maskedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // a + b - 2 * (a & b) equals a ^ b, so result is the data word XORed with
                        // the word derived from the key.
                        int result = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                        // Written back low byte first: bits 0 to 7 go to blockIndex and bits 24 to
                        // 31 go to highIndex, the same positions the data word was read from.
                        decodedData[blockIndex] = (byte) result;
                        decodedData[secondIndex] = (byte) (result >>> 8);
                        decodedData[thirdIndex] = (byte) (result >>> 16);
                        decodedData[highIndex] = (byte) (result >>> 24);
                        // (b ^ 4) + 2 * (b & 4) equals b + 4, which moves to the next block: 0
                        // becomes 4, 4 becomes 8.
                        blockIndex = (blockIndex ^ 4) + (blockIndex & 4) * 2;
                        int length = decodedData.length;
                        int negatedRemainder = 0 - decodedData.length % 4;
                        long position = blockIndex;
                        long limit = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negatedRemainder, -4, 1, length),
                                negatedRemainder * 3, 1);
                        // hasMore is 1 only while position is below limit. Once the next block
                        // would reach limit, the step hands control to a different state.
                        int hasMore = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = hasMore != 0 ? -1605440657 : -365117735;
                        if (hasMore != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                // The only exit from the loop apart from the empty-key return; every other step
                // continues with a new state.
                case -1135475043:
                    return;
                case 180635757:
                    {
                        // The test below reduces to length - length % 4 <= 0, because (x ^ ~y) + 2
                        // * (x | y) + 1 equals x + y. It clears flag when data is shorter than
                        // four bytes, and that choice picks the state set at the end of this step:
                        // length 3 gives 0, length 9 gives 8.
                        int length = data.length;
                        int negatedRemainder = 0 - data.length % 4;
                        if ((length ^ ~negatedRemainder) + (length | negatedRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // Binds the working arrays and zeroes blockIndex before any block is read.
                        // That is why setup has to precede every other step that touches data or
                        // key.
                        keyData = key;
                        decodedData = source;
                        blockIndex = 0;
                        continue;
                    }
                case 511524454:
                    {
                        // For tail distance t, the three index expressions below each reduce to
                        // length - t. The data read, the key read and the write all use one index:
                        // length 6 and t = 2 give index 4.
                        int length = decodedData.length;
                        int negatedTail = 0 - tailIndex;
                        int tail = 0 - negatedTail;
                        int readLength = decodedData.length;
                        byte current = decodedData[(readLength | negatedTail) * 2 - (readLength ^ negatedTail)];
                        int keyLength = decodedData.length;
                        byte keyByte = keyData[(negatedTail ^ keyLength) + (keyLength & negatedTail) * 2];
                        // (k - c) + 2 * (~k & c) equals k ^ c, so the data byte is XORed with the
                        // key byte at the same index.
                        decodedData[(length ^ tail) - (~length & tail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        // 3t + 2 * ~t + 1 equals t - 1, since ~t is -t - 1; t = 3 gives 2, the
                        // next byte toward the end.
                        remainder = tailIndex * 3 + ~tailIndex * 2 + 1;
                        long tailValue = tailIndex;
                        long two = 2;
                        // Taken when t is below 2, that is, right after the last byte at length -
                        // 1 has been handled.
                        if (((tailValue < two ? -1 : tailValue == two ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = decodedData.length;
                        int negatedRemainder = 0 - remainder;
                        // The key byte is read even though its value cannot change the branch
                        // below, so its index must still fall inside key.
                        double keyValue = (byte) keyData[(length | negatedRemainder) - (0x9dab291 & ~negatedRemainder & length)
                                + ((negatedRemainder | 0x9dab291) & length)];
                        // Any comparison with NaN is false, so the expression is 1, flag stays 1,
                        // and the second assignment below always sets the state.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // The tail walk starts at distance remainder: with length 7 the first tail
                        // byte is index 7 - 3 = 4.
                        tailIndex = remainder;
                        continue;
                    }
                // A mixed value with no matching case falls back to a fixed state and keeps
                // looping rather than exiting.
                default:
                    state = -365117735;
                    continue;
            }
            // Reached only by steps that break out of the switch instead of continuing, and it
            // sends them to the same state as the default case.
            state = -365117735;
        }
    }
}
