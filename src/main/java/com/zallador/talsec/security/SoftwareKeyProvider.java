/*
 * Manages a symmetric key held in an Android KeyStore through the KeyStoreKeyHandler base class.
 * KeyParameters carries the key's size, purposes, block mode and padding. createEntry and
 * createProtection supply the entry and the KeyProtection used to store the key. getKeyInfo reads
 * the stored key's KeyInfo through a SecretKeyFactory and checks it against those parameters, and
 * isValid also requires the key to sit in secure hardware. Provider names, cipher transformations
 * and error texts are built at run time: a byte buffer is passed through transformBytes or
 * decodeBytes, then decoded as UTF-8 and interned. Both byte routines loop over an int state, and
 * a switch runs one step per state and picks the next.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProtection;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handler for a secret key whose settings come from KeyParameters. The same params object is
 * passed to the base constructor and kept here, so both read one set of values.
 */
public class SoftwareKeyProvider extends KeyStoreKeyHandler {
    /**
     * Kept for the typed getters (key size, purposes, block modes, paddings), which the base
     * handler's identity does not expose.
     */
    public final KeyParameters params;

    /**
     * Immutable key settings layered on the alias and algorithm that KeyIdentity holds. Once
     * constructed, keySize is known to be positive.
     */
    public static class KeyParameters extends KeyIdentity {
        /**
         * Counted in bytes: validateKeyInfo compares it against KeyInfo.getKeySize() divided by 8,
         * so a 256-bit key has keySize 32.
         */
        public final int keySize;
        public final int purposes;
        public final String blockModes;
        public final String encryptionPaddings;

        /**
         * Only keySize is checked. The other arguments are stored as given, including null
         * strings.
         */
        public KeyParameters(String alias, int keySize, String algorithm, int purposes, String blockModes, String encryptionPaddings) {
            super(alias, algorithm);
            // Any keySize of zero or below skips the assignments and ends in an
            // IllegalArgumentException, so no instance exists with a non-positive size.
            if (keySize > 0) {
                this.keySize = keySize;
                this.purposes = purposes;
                this.blockModes = blockModes;
                this.encryptionPaddings = encryptionPaddings;
                return;
            }
            // The exception message is built like the other run-time strings in this class: a byte
            // array passed through decodeBytes, then turned into a UTF-8 string.
            byte[] message = {};
            decodeBytes(message, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String text = new String(message, charset).intern();
            throw new IllegalArgumentException(text);
        }

        // Restores an obfuscated byte buffer in place using the key bytes.
        public static void decodeBytes(byte[] data, byte[] key) {
            byte[] target = data;
            byte[] keyBytes = null;
            int tailIndex = 0;
            int index = 0;
            int tailCount = 0;
            // Starting value for the dispatch. Each pass turns state into a case label through the
            // arithmetic at the top of the loop, so the labels never match stored state values
            // directly.
            int state = -894652659;
            byte[] output = null;
            // Runs until the case that returns is reached. Each case stores the next state and
            // continues; a break instead lands on the fixed state assignment after the switch.
            while (true) {
                // Scrambles the raw state into the switch selector. All state values set below are
                // chosen so that this mapping reaches the intended case.
                int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int shifted = state >>> 8;
                int combined = shifted + highBits - (shifted & highBits);
                int mixed = (combined ^ 0x56e7650f) + (combined & 0x56e7650f) * 2;
                int flag = 1;
                switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                    // Tail step: rewrites one byte of keyBytes from another key byte. keyBytes is
                    // the caller's key array, not a copy, so this changes the key the caller
                    // passed in.
                    case -1970406716:
                        {
                            int outLength = output.length;
                            int negTail = 0 - tailIndex;
                            int notNeg = ~negTail;
                            int pos = (outLength | negTail) - (0x23ed3929 & notNeg & outLength)
                                    + ((negTail | 0x23ed3929) & outLength);
                            byte current = keyBytes[pos];
                            int otherLength = output.length;
                            byte previous = keyBytes[(otherLength ^ notNeg) + (negTail | otherLength) * 2 + 1];
                            int negCurrent = (byte) 0 - (byte) current;
                            keyBytes[pos] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent))
                                    - (byte) (previous ^ negCurrent));
                            state = -34715366;
                            continue;
                        }
                    // Processes one 4-byte group starting at index, which is always a multiple of
                    // 4 here because index starts at 0 and grows by 4.
                    case -1882653318:
                        {
                            // With index a multiple of 4, index | 0xfffffffc is -4, so pos3 =
                            // index - 1 + 4 = index + 3. For example, index 8 gives pos3 11.
                            int pos3 = index - 1 - (index | 0xfffffffc);
                            byte keyTop = (byte) keyBytes[pos3];
                            int keyTopBits = (keyTop & 0x1000000) * (keyTop | 0x1000000)
                                    + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                            // -1 - index is ~index, whose two low bits are set when index is a
                            // multiple of 4, so the OR yields -1 and pos2 = index + 3 - 1 = index
                            // + 2.
                            int pos2 = index + 3 + (-1 - index | 0xfffffffd);
                            int keyThird = keyBytes[pos2] & 0xff;
                            int keyThirdBits = keyThird * (~keyThird & 0x10000);
                            int keyHigh = ~((keyTopBits | (0x45bca602 | ~keyThirdBits))
                                    - (keyThirdBits & 0x45bca602 | keyTopBits));
                            int pos1 = IntSumMinus.combine(0x29123d34 & index, index, 1, 0x29123d35 & index);
                            int keySecond = keyBytes[pos1] & 0xff;
                            int keyUpper = (~keyHigh & keySecond * (~keySecond & 0x100)) + keyHigh;
                            // Since keyUpper - 1 - (~b | keyUpper) equals b & ~keyUpper, keyWord
                            // is keyUpper OR the key byte at index, which sits in the low bits.
                            int keyWord = keyUpper - 1 - (~(keyBytes[index] & 0xff) | keyUpper);
                            byte dataTop = (byte) output[pos3];
                            int dataTopBits = (dataTop & 0x1000000) * (dataTop | 0x1000000)
                                    + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                            int dataThird = output[pos2] & 0xff;
                            int dataThirdBits = dataThird * (~dataThird & 0x10000);
                            int dataHigh = ~((dataTopBits | (~dataThirdBits | 0xe56f6087))
                                    - (dataThirdBits & 0xe56f6087 | dataTopBits));
                            int dataSecond = output[pos1] & 0xff;
                            int dataSecondBits = dataSecond * (~dataSecond & 0x100);
                            int dataFirst = output[index] & 0xff;
                            // dataWord is built from output[index..index+3] the same way keyWord
                            // is built from the key bytes.
                            int dataWord = (dataSecondBits + dataHigh - (dataSecondBits & dataHigh) & ~dataFirst) + dataFirst;
                            double keyAsDouble = keyWord;
                            // Any comparison with NaN is false, so the three-way expression yields
                            // 1, and 1 >>> 31 is 0. The shift therefore leaves keyWord unchanged.
                            int keyShifted = keyWord
                                    << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                            // a + b - 2*(a & b) equals a ^ b, so xored is keyWord XOR dataWord.
                            int xored = keyShifted + dataWord - (keyShifted & dataWord) * 2;
                            int result = 659933421 - (xored & 2 | -1983400303 - xored);
                            // Writes result back little-endian: the low byte goes to index and
                            // each further byte to the next higher position.
                            output[index] = (byte) result;
                            output[pos1] = (byte) (result >>> 8);
                            output[pos2] = (byte) (result >>> 16);
                            output[pos3] = (byte) (result >>> 24);
                            // (index ^ 4) + 2*(index & 4) equals index + 4, using a + b = (a ^ b)
                            // + 2*(a & b). For example, 4 becomes 8.
                            index = (index ^ 4) + (index & 4) * 2;
                            int outLength = output.length;
                            // alignedLong is length minus length % 4; a 10-byte buffer gives 8.
                            // below is 1 while index is still short of that bound.
                            int negRemainder = 0 - output.length % 4;
                            long indexLong = index;
                            long alignedLong = (outLength ^ negRemainder) + (outLength & negRemainder) * 2;
                            int below = (indexLong < alignedLong ? -1 : indexLong == alignedLong ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = 196573321;
                            } else {
                                state = 145880015;
                            }
                            // This overrides the assignment just above when below is set, so
                            // another word is processed while words remain and the flow moves on
                            // otherwise.
                            if (below != 0) {
                                state = -826922365;
                            }
                            continue;
                        }
                    // Only exit from the loop. Every path ends here once the tail, if any, is
                    // done.
                    case -625567707:
                        return;
                    // Begins the tail when length % 4 is non-zero. It reads a key byte at
                    // output.length - tailCount, since (L ^ -t) + 2*(L & -t) equals L - t.
                    case 172635213:
                        {
                            int outLength = output.length;
                            int negTail = 0 - tailCount;
                            double tailAsDouble = (byte) keyBytes[(outLength ^ negTail) + (outLength & negTail) * 2];
                            // A comparison against NaN always gives 1 here, so flag stays 1 and
                            // the next state is always -34715366.
                            if ((tailAsDouble < Double.NaN ? -1 : tailAsDouble == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                state = -34715366;
                            } else {
                                state = 196573321;
                            }
                            // tailIndex counts down from the tail size and names the byte at
                            // distance tailIndex from the end of the buffer.
                            tailIndex = tailCount;
                            continue;
                        }
                    // Handles one tail byte. For 3 leftover bytes this runs with tailIndex 3, 2
                    // and 1.
                    case 614184219:
                        {
                            int outLength = output.length;
                            int negTail = 0 - tailIndex;
                            int mixedIndex = ArithmeticOps.multiplyAdd(negTail, -4, 1, outLength);
                            int otherLength = output.length;
                            // Index simplifies to output.length - tailIndex, the same identity as
                            // in the word step.
                            byte dataByte = output[(otherLength ^ negTail) + (otherLength & negTail) * 2];
                            int keyLength = output.length;
                            int posTail = 0 - negTail;
                            // Here keyLength is output.length, and 2*(L & ~t) - (L ^ t) equals L -
                            // t, so the key byte sits at the same distance from the end as the
                            // data byte.
                            byte keyByte = keyBytes[(~posTail & keyLength) * 2 - (keyLength ^ posTail)];
                            // k + d - 2*(k & d) is k XOR d, so the stored byte is the data byte
                            // XOR the key byte.
                            output[ByteMath5.combine(0, outLength & 2 | mixedIndex, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                    - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                            // The two constants are bitwise complements, so (a | t) + (b | t)
                            // equals -1 + t. tailCount becomes tailIndex - 1.
                            tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                            long tailLong = tailIndex;
                            long limitLong = 2;
                            // Stops after the byte with tailIndex 1. A tailIndex of 2 or more
                            // continues with the next byte.
                            int below = (tailLong < limitLong ? -1 : tailLong == limitLong ? 0 : 1) >>> 31 & 1;
                            state = below != 0 ? 196573321 : 1298988808;
                            if (below != 0) {
                                break;
                            }
                            continue;
                        }
                    // Setup: (L ^ r) - 2*(~L & r) equals L - r, so flag drops to 0 when the buffer
                    // holds no whole 4-byte group, for example when it is 3 bytes long.
                    case 835516413:
                        {
                            int inputLength = data.length;
                            int remainder = 0 - (0 - data.length % 4);
                            if ((inputLength ^ remainder) - (~inputLength & remainder) * 2 <= 0) {
                                flag = 0;
                            }
                            state = flag != 0 ? 196573321 : 145880015;
                            if (flag != 0) {
                                state = -826922365;
                            }
                            // keyBytes and output alias the caller's arrays, so every write in the
                            // loop lands in key and data directly.
                            keyBytes = key;
                            output = target;
                            index = 0;
                            continue;
                        }
                    // Entered after the word phase. A length that is a multiple of 4 has no tail
                    // and goes straight toward the exit.
                    case 1888416065:
                        {
                            tailCount = output.length % 4;
                            long tailLong = tailCount;
                            long limitLong = 1;
                            int below = (tailLong < limitLong ? -1 : tailLong == limitLong ? 0 : 1) >>> 31 & 1;
                            state = below != 0 ? 196573321 : 1298988808;
                            if (below != 0) {
                                break;
                            }
                            continue;
                        }
                    // Any selector that matches no case resets to a fixed state and tries again.
                    default:
                        state = 196573321;
                        continue;
                }
                // Reached only from the two breaks above. It replaces the state those cases set
                // with this fixed value.
                state = -518432968;
            }
        }

        /**
         * Size in bytes, as compared in validateKeyInfo.
         */
        public int getKeySize() {
            return this.keySize;
        }

        public int getPurposes() {
            return this.purposes;
        }

        public String getBlockModes() {
            return this.blockModes;
        }

        public String getEncryptionPaddings() {
            return this.encryptionPaddings;
        }
    }

    // Restores an obfuscated byte buffer in place using the key bytes.
    public static void transformBytes(byte[] data, byte[] key) {
        // An empty key leaves data untouched, since the method returns before any state runs. A
        // null key throws NullPointerException here.
        if (key.length == 0) return;
        // Every constant below comes from the length of one fixed string literal combined with
        // masks. The constants are computed at run time rather than written out, and they drive
        // which case runs next.
        int seedNot = ~"com.zallador.talsec.security.y".length();
        int index = (~(("com.zallador.talsec.security.y".length() | 0x42fdd19 | seedNot)
                - (seedNot | "com.zallador.talsec.security.y".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.y".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // ClassNameUtil output for this class feeds limit. Its exact value depends on code not in
        // this class.
        int classSeed = ClassNameUtil.subtractNameLength(SoftwareKeyProvider.class, -1);
        int limit = (classSeed | 0x954fecc5) - ((0x14decc5 | classSeed) ^ 0x9402a001)
                + (("com.zallador.talsec.security.y".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int word0 = ((~"com.zallador.talsec.security.y".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.y".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int word1 = ((~"com.zallador.talsec.security.y".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.y".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumMask = (~"com.zallador.talsec.security.y".length() | 0xe06fe760) & 0x1b3d9201;
        int sumLength = "com.zallador.talsec.security.y".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & sumLength ^ 0x80400590) + (sumLength & 0x410) + sumMask;
        int round = (~"com.zallador.talsec.security.y".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.y".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateMask = (~"com.zallador.talsec.security.y".length() | 0x5776618) & 0xc02c8254;
        int stateLength = "com.zallador.talsec.security.y".length();
        int state = stateMask + (0x905020 | (stateLength | 0xc088c064) - (stateLength ^ 0xc088c064)) ^ 0x58fd1772;
        // Stays null until the schedule state allocates it; the round states index into it
        // afterwards.
        short[] schedule = null;
        while (true) {
            int nextLow;
            int nextKey;
            int stepBase;
            int stepOffset;
            int stepMask;
            int nextBits;
            int nextMask;
            int altBits;
            int altMask;
            // Cases that continue set state directly. Cases that break leave nextKey and nextLow
            // for the XOR at the bottom of the loop.
            switch (state) {
                // Block loop test: while index is below limit another block is read, and otherwise
                // control heads to the tail handling.
                case -2143294076:
                    {
                        int notLen = ~"com.zallador.talsec.security.y".length();
                        if (index < limit) {
                            int orBits = "com.zallador.talsec.security.y".length() & 0x10001102 | 0x11001200;
                            int negated = -((notLen | 0xa365f19a) - ((0xa365f098 | notLen) ^ 0x20004192));
                            state = (~negated & orBits) * 2 - (negated ^ orBits) ^ 0xa529586b;
                            continue;
                        }
                        nextLow = ((notLen | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.y".length() & 0x40010002 | 0x42900022);
                        nextKey = -375509041;
                        break;
                    }
                // One mixing round. word1 is updated from word0, the schedule and sum, then word0
                // from the new word1, and each result is truncated to short.
                case -2038999444:
                    {
                        int notLen = ~"com.zallador.talsec.security.y".length();
                        int shiftBits = (("com.zallador.talsec.security.y".length() & ~notLen & 0x2f85c3d8) + 797295576 + notLen
                                - (("com.zallador.talsec.security.y".length() | notLen) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.y".length() & 0x80200029 | 0x800000ac);
                        int mixed0 = (short) ((word0 << StateMixer.mix(shiftBits | 0x89a040a9, 2, -1985986391, shiftBits))
                                + schedule[((~"com.zallador.talsec.security.y".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.y".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ word0 + sum;
                        int notLenAgain = ~"com.zallador.talsec.security.y".length();
                        int shifted = word0 >>> ((~(("com.zallador.talsec.security.y".length() | 0x255d135a | notLenAgain)
                                - ("com.zallador.talsec.security.y".length() & 0xdaa2eca5 | notLenAgain)) & 0x3910d911)
                                + ("com.zallador.talsec.security.y".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyPart = schedule[((~"com.zallador.talsec.security.y".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.y".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShift = -shifted;
                        int orPart = negShift | keyPart;
                        // (a | b) - 2a + (a ^ b ^ (a | b)) equals b - a, so added is shifted +
                        // keyPart.
                        int added = orPart - negShift * 2 + (negShift ^ keyPart ^ orPart);
                        // -(a - b - 2*(a | ~b) - 2) reduces to -(a ^ b), so roundValue is the
                        // negated XOR of added and mixed0.
                        int roundValue = -(added - mixed0 - (added | ~mixed0) * 2 - 2);
                        word1 = (short) ReverseArithmeticOps.subtractProductAdd(word1, 3, -(ArithmeticOps.multiplyAdd(word1, -4, 1, roundValue) | roundValue & 2), 1);
                        int shiftBase = (~"com.zallador.talsec.security.y".length() | 0xdf39fdfe) + 1624126210;
                        int shiftOr = "com.zallador.talsec.security.y".length() & 0x20c60649 | 0x401044a;
                        // word0 uses the word1 value just computed, so the two updates in this
                        // round cannot be swapped.
                        word0 = (short) (word0 - ((short) ((word1 << (0x64cf374f ^ (shiftOr & shiftBase) + (shiftBase | shiftOr)))
                                + schedule[((~"com.zallador.talsec.security.y".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.y".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | word1) - ("com.zallador.talsec.security.y".length() & ~word1 & sum)
                                + (("com.zallador.talsec.security.y".length() | word1) & sum) ^ (word1
                                >>> (((~"com.zallador.talsec.security.y".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.y".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + schedule[((~"com.zallador.talsec.security.y".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.y".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int deltaMask = (~"com.zallador.talsec.security.y".length() | 0xe76c8087) & 0x8b301688;
                        int deltaOr = "com.zallador.talsec.security.y".length() & 0x1812164e | 0x10024046;
                        int negDelta = -deltaMask;
                        // 2*(~n & o) - (n ^ o) equals o - n, so delta is deltaOr + deltaMask.
                        int delta = (~negDelta & deltaOr) * 2 - (negDelta ^ deltaOr);
                        // sum moves by a fixed step each round and is kept to 16 bits by the short
                        // cast, so later rounds see a different sum.
                        sum = (short) (sum - ((0x64cd3706 & delta) * 2 + (-1691170567 - delta)));
                        // Counted against the bound checked in the round-test state.
                        round++;
                        nextLow = ((~"com.zallador.talsec.security.y".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.y".length() & 0x90000c9 | 0x8640001);
                        nextKey = 1965034008;
                        break;
                    }
                // Block start: reads data bytes at index plus derived offsets into word0 and
                // word1, then resets sum and round so each block starts from the same values.
                case -1809249287:
                    {
                        byte firstByte = data[(((~"com.zallador.talsec.security.y".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.y".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + index];
                        int byteMask = ((~"com.zallador.talsec.security.y".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.y".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int seeded = ClassNameUtil.subtractNameLength(SoftwareKeyProvider.class, firstByte) + ("com.zallador.talsec.security.y".length() & byteMask);
                        int low0 = ("com.zallador.talsec.security.y".length() | byteMask) - (firstByte | byteMask) + seeded;
                        int offsetBits = ((~"com.zallador.talsec.security.y".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.y".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        byte secondByte = data[(offsetBits & index) * 2 + (offsetBits ^ index)];
                        Class<SoftwareKeyProvider> selfClass = SoftwareKeyProvider.class;
                        int notLen = ~"com.zallador.talsec.security.y".length();
                        int seededMask = ClassNameUtil.subtractNameLength(selfClass, 0x21e66ae5 | notLen) + ("com.zallador.talsec.security.y".length() & 0x82840061);
                        // word0 combines one masked data byte shifted left with the low part from
                        // firstByte, then is cast to short.
                        word0 = (short) ((secondByte & (0x8b85418e ^ ("com.zallador.talsec.security.y".length() | 0x82840061)
                                - (notLen | 0xa3e66ae5) + seededMask
                                + ("com.zallador.talsec.security.y".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.y".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.y".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d) | low0);
                        int notLenForOffset = ~"com.zallador.talsec.security.y".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~notLenForOffset & 0xde072d27) + notLenForOffset | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.y".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int orIndex = negIndex | thirdOffset;
                        byte thirdByte = data[orIndex - negIndex * 2 + (thirdOffset ^ negIndex ^ orIndex)];
                        int notLenForMask = ~"com.zallador.talsec.security.y".length();
                        int maskBase = (0xf41909d4 | notLenForMask) - 1591672428 - (notLenForMask | 0xf53909d4);
                        int maskOr = "com.zallador.talsec.security.y".length() & 0x1601008 | 0x10401868;
                        int low1 = thirdByte & (0xb1611903 ^ (maskOr | maskBase)
                                - ("com.zallador.talsec.security.y".length() & ~maskBase & maskOr)
                                + (maskOr & (maskBase | "com.zallador.talsec.security.y".length())));
                        int offsetMask = (~"com.zallador.talsec.security.y".length() | 0xc3db662f) & 0x20844001;
                        int offsetOr = "com.zallador.talsec.security.y".length() & 0x20042840 | 0x2940;
                        int high1 = data[(0x20846942 ^ (offsetOr & offsetMask) + (offsetMask | offsetOr)) + index]
                                & (((~"com.zallador.talsec.security.y".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.y".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int nameLength = "com.zallador.talsec.security.y".length();
                        // word1 is formed the same way, from the other pair of data bytes.
                        word1 = (short) (low1 | high1 << (((0x6a0f8294 | ~nameLength - nameLength + nameLength) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.y".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int notLenForSum = ~"com.zallador.talsec.security.y".length();
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | notLenForSum) + 311432716 - (notLenForSum | 0xbff617ec)
                                + ("com.zallador.talsec.security.y".length() & 0x10500249 | 0xc0400841);
                        int notLenForRound = ~"com.zallador.talsec.security.y".length();
                        int roundMask = 0x540a0512 & ("com.zallador.talsec.security.y".length() & ~notLenForRound & 0x56e9daf)
                                + 91135407 + notLenForRound - ((notLenForRound | "com.zallador.talsec.security.y".length()) & 0x56e9daf);
                        int roundOr = "com.zallador.talsec.security.y".length() & 0xd0100010 | 0x833000a0;
                        int negRoundMask = -roundMask;
                        round = 0xd73a05b2 ^ (~negRoundMask & roundOr) - (negRoundMask & ~roundOr);
                        stepBase = (~"com.zallador.talsec.security.y".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.y".length() & 0x28382801 | 0x9282829);
                        stepOffset = 1174056570 - stepBase;
                        stepMask = -1174056571;
                        // With stepOffset = C - stepBase and stepMask = ~C, 2*(b & ~C) + C - b
                        // equals b ^ C, so state becomes stepBase ^ 1174056570.
                        state = (stepBase & stepMask) * 2 + stepOffset;
                        continue;
                    }
                // Allocates the schedule and sets index to its first slot. The filling loop then
                // runs until the bound in the next check state.
                case -1740520186:
                    {
                        schedule = new short[((~"com.zallador.talsec.security.y".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.y".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"com.zallador.talsec.security.y".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.y".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int scheduleMask = (~"com.zallador.talsec.security.y".length() | 0x649dba54) & 0x34011001;
                        int lengthBits = "com.zallador.talsec.security.y".length() & 0x10006009;
                        altBits = ("com.zallador.talsec.security.y".length() & ~lengthBits & 0x406008) + 4218888 + lengthBits
                                - ((lengthBits | "com.zallador.talsec.security.y".length()) & 0x406008) + scheduleMask;
                        altMask = 434661073;
                        state = altMask ^ altBits;
                        continue;
                    }
                // Builds one schedule entry from two key bytes whose positions depend on index.
                // The key must be long enough for every index the loop reaches.
                case -1489518479:
                    {
                        int nameLength = "com.zallador.talsec.security.y".length();
                        int step = (0x85a08468 & 516782023 - nameLength + (-(-1 - nameLength) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.y".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        int lowByte = key[(~index & step) * (~step & index) + (step & index) * (step | index)]
                                & (((~"com.zallador.talsec.security.y".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.y".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int notLen = ~"com.zallador.talsec.security.y".length();
                        int factorOr = "com.zallador.talsec.security.y".length() & 0x2203110 | 0x200d300;
                        int negFactor = -(0x4622098 & (~notLen & 0x965780aa) + notLen);
                        byte highByte = key[(0x662f39a ^ (~negFactor & factorOr) * 2 - (negFactor ^ factorOr)) * index + ((ClassNameUtil.subtractNameLength(SoftwareKeyProvider.class, -1)
                                | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.y".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int notLenForMask = ~"com.zallador.talsec.security.y".length();
                        int highPart = (highByte & ((0x279022c0 & notLenForMask + 1314070430 - (notLenForMask & 0x4e531f9e))
                                + ("com.zallador.talsec.security.y".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtil.subtractNameLength(SoftwareKeyProvider.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.y".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (h ^ l) + (l & h) equals h | l, so the entry is the shifted high part OR
                        // the low byte, stored as short.
                        schedule[index] = (short) ((highPart ^ lowByte) + (lowByte & highPart));
                        index++;
                        nextBits = ((ClassNameUtil.subtractNameLength(SoftwareKeyProvider.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.y".length() & 0x9843d10 | 0x88801110);
                        nextMask = -533943416;
                        // Cases that continue pick the next state as the XOR of two stored values
                        // instead of naming it.
                        state = nextBits ^ nextMask;
                        continue;
                    }
                // Tail step: XORs one data byte with a key byte taken at index modulo a derived
                // width.
                case -473033593:
                    {
                        int dataLength = data.length;
                        int negIndex = -index;
                        int negLength = -dataLength;
                        int orNeg = negLength | negIndex;
                        byte current = data[data.length - index];
                        int nameLength = "com.zallador.talsec.security.y".length();
                        // The target index reduces to dataLength - index, using (a | b) - 2a + (a
                        // & b) = b - a. It is the same byte that was read, so the XOR happens in
                        // place.
                        data[orNeg - negLength * 2 + (negLength ^ negIndex ^ orNeg)] = (byte) (current ^ key[index % (((0xcb9e47bd
                                | nameLength - 1 - nameLength * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.y".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        // index counts down, so tail bytes are handled from position data.length -
                        // index toward the end.
                        index--;
                        int seedMask = (ClassNameUtil.subtractNameLength(SoftwareKeyProvider.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int lengthBits = "com.zallador.talsec.security.y".length() & 0x400c4082;
                        nextBits = IntSum.sum(lengthBits, -lengthBits - 1 | 0xeffdfb7c, 268567684, seedMask);
                        nextMask = 836032333;
                        state = nextBits ^ nextMask;
                        continue;
                    }
                // Bound test for the schedule loop. It stays in the filling state until index
                // reaches the derived schedule size.
                case 766056152:
                    {
                        int boundMask = (~"com.zallador.talsec.security.y".length() | 0xcaf5a54f) & 0x4989824b;
                        int nameLength = "com.zallador.talsec.security.y".length();
                        int boundBits = nameLength + 84675108 - (nameLength | 0x50c0a24);
                        if (index < (0x6dcd8f6b ^ (~boundBits & 0x24440d24) + boundBits + boundMask)) {
                            int lowBits = (~"com.zallador.talsec.security.y".length() | 0x6ffb14d6) & 0x72014033;
                            int highBits = "com.zallador.talsec.security.y".length() & 0x10025821 | 0xa1888;
                            nextBits = (lowBits | highBits) * 2 + (~lowBits ^ highBits) + 1;
                            nextMask = -717449014;
                            state = nextBits ^ nextMask;
                            continue;
                        }
                        nextBits = ((~"com.zallador.talsec.security.y".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.y".length() & 0x40094861 | 0x50084862);
                        nextMask = -887872332;
                        state = nextBits ^ nextMask;
                        continue;
                    }
                // index becomes data.length modulo a derived width: the count of bytes left after
                // the last whole block.
                case 974072829:
                    {
                        int dataLength = data.length;
                        int divisorMask = (~"com.zallador.talsec.security.y".length() | 0x65fe9ca7) & 0xa2648f6;
                        int divisorOr = "com.zallador.talsec.security.y".length() & 0xf006550 | 0x65003700;
                        int negMask = -divisorMask;
                        index = dataLength % (0x6f267ff2 ^ (~negMask & divisorOr) - (negMask & ~divisorOr));
                        nextBits = ((~"com.zallador.talsec.security.y".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.y".length() & 0x900c5408 | 0x11004008);
                        nextMask = -195569723;
                        state = nextBits ^ nextMask;
                        continue;
                    }
                // Block phase setup: limit is data.length rounded down to a multiple of the block
                // width, so no block reads past the end.
                case 998066383:
                    index = ((ClassNameUtil.subtractNameLength(SoftwareKeyProvider.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.y".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    limit = data.length - data.length % (((~"com.zallador.talsec.security.y".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.y".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    nextBits = ((~"com.zallador.talsec.security.y".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.y".length() & 0x91180012 | 0xb9102a00);
                    nextMask = 1002689495;
                    state = nextBits ^ nextMask;
                    continue;
                // The only exit once the key is non-empty.
                case 1314339506:
                    return;
                // Tail loop test: positive index means bytes remain. At zero, control moves toward
                // the exit.
                case 1734050766:
                    {
                        int notLen = ~"com.zallador.talsec.security.y".length();
                        if (index > 0) {
                            int nameLength = "com.zallador.talsec.security.y".length();
                            nextBits = ((notLen | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | nameLength + 402735200 - (nameLength | 0x18014060));
                            nextMask = -115901203;
                            state = nextBits ^ nextMask;
                            continue;
                        }
                        int orBits = "com.zallador.talsec.security.y".length() & 0x1120000 | 0x21004004;
                        int negMask = -((notLen | 0x5a0ddfdd) & 0x18120300);
                        altBits = (~negMask & orBits) - (negMask & ~orBits);
                        altMask = 2001041846;
                        state = altMask ^ altBits;
                        continue;
                    }
                // Writes the mixed block back: masked and shifted bytes of word0 and word1 go to
                // four positions counted from index.
                case 1771480224:
                    {
                        data[(((~"com.zallador.talsec.security.y".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.y".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + index] = (byte) ((((~"com.zallador.talsec.security.y".length() | 0x5f9a85fe) & 0x1808350)
                                + (("com.zallador.talsec.security.y".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & word0);
                        int secondPos = (((~"com.zallador.talsec.security.y".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.y".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + index;
                        int shiftMask = (~"com.zallador.talsec.security.y".length() | 0x15e46274) & 0x20b53110;
                        int nameLength = "com.zallador.talsec.security.y".length();
                        data[secondPos] = (byte) (word0
                                >> (shiftMask + (nameLength + 558960896 - (nameLength | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.y".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.y".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int thirdBits = ((~"com.zallador.talsec.security.y".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.y".length() & 0x30024 | 0x801010e0);
                        int byteMaskBits = (~"com.zallador.talsec.security.y".length() | 0xc3c2f477) & 0x2878811c;
                        int lengthForMask = "com.zallador.talsec.security.y".length();
                        int notMaskSum = ~((lengthForMask & 0x38b80309) + 276825601 - (lengthForMask & 0x10800201));
                        int negMaskBits = -byteMaskBits;
                        data[-2009917962 - thirdBits - (~thirdBits | 0x883315f6) * 2 - 2 + index] = (byte) (((~negMaskBits - notMaskSum) * 2
                                + (notMaskSum + negMaskBits + 1) ^ 0x38f887e2) & word1);
                        int fourthPos = (((~"com.zallador.talsec.security.y".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.y".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + index;
                        Class<SoftwareKeyProvider> selfClass = SoftwareKeyProvider.class;
                        int notLen = ~"com.zallador.talsec.security.y".length();
                        int seeded = ClassNameUtil.subtractNameLength(selfClass, 0x4763fdfc | notLen) + ("com.zallador.talsec.security.y".length() & 0x2831c0e0);
                        int highShifted = word1 >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.y".length() | 0x2831c0e0)
                                - (notLen | 0x6f73fdfc) + seeded
                                + ("com.zallador.talsec.security.y".length() & 0x68940010 | 0x548c0012));
                        int lowMaskBits = (~"com.zallador.talsec.security.y".length() | 0x5f73b59c) & 0x55c844a4;
                        int lowOr = "com.zallador.talsec.security.y".length() & 0x20884062 | 0xaa028042;
                        int negLow = -lowMaskBits;
                        data[fourthPos] = (byte) (highShifted & (0xffcac419 ^ (~negLow & lowOr) - (negLow & ~lowOr)));
                        // Advances to the next 4-byte block.
                        index += 4;
                        nextBits = ((~"com.zallador.talsec.security.y".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.y".length() & 0x2002010 | 0x21402);
                        nextMask = -1824662634;
                        state = nextBits ^ nextMask;
                        continue;
                    }
                // Runs another round until round reaches the derived round count, then moves to
                // write-back.
                case 2093236949:
                    {
                        if (round < (((~"com.zallador.talsec.security.y".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.y".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            stepBase = ((~"com.zallador.talsec.security.y".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.y".length() & 0x34222601 | 0x14002004);
                            stepOffset = -1287294623 - stepBase;
                            stepMask = 1287294622;
                            state = (stepBase & stepMask) * 2 + stepOffset;
                            continue;
                        }
                        int notLen = ~"com.zallador.talsec.security.y".length();
                        nextBits = (0x4411012e & -1207265904 + notLen + (-notLen - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.y".length() & 0x4d110460 | 0x9000440);
                        nextMask = 612868558;
                        state = nextBits ^ nextMask;
                        continue;
                    }
                // Selectors that match no case fall here and recompute a fixed next state.
                default:
                    {
                        int notLen = ~"com.zallador.talsec.security.y".length();
                        int base = (0xed53ecfc | notLen) + 45165696 - (notLen | 0xeff3ecfc);
                        nextLow = ReverseArithmeticOps.subtractProductAdd(base, 3,
                                -ArithmeticOps.multiplyAdd(base, -4, 1, "com.zallador.talsec.security.y".length() & 0x2a00020 | 0x94020220),
                                1);
                        nextKey = -361272203;
                        break;
                    }
            }
            // Combines the pair left by a breaking case into the next state.
            state = nextKey ^ nextLow;
        }
    }

    /**
     * The same params object serves as the base handler's key identity and as this class's typed
     * settings.
     */
    public SoftwareKeyProvider(KeyParameters params, KeyStore keyStore) {
        super(params, keyStore);
        this.params = params;
    }

    @Override
    public KeyStore.Entry createEntry(Date started) {
        // The SecretKeySpec material is a new array of keySize bytes, and the algorithm name is
        // taken from params.
        SecretKeySpec key = new SecretKeySpec(new byte[this.params.getKeySize()], this.params.getAlgorithm());
        return new KeyStore.SecretKeyEntry(key);
    }

    @Override
    public Class<? extends KeyStore.Entry> getEntryClass() {
        return KeyStore.SecretKeyEntry.class;
    }

    /**
     * Both checks run in order: readKeyInfo can fail on lookup, then validateKeyInfo can reject a
     * mismatch with code -7779.
     */
    public KeyInfo getKeyInfo() throws ErrorCodeException {
        SecretKey key = (SecretKey) getKey();
        KeyInfo keyInfo = readKeyInfo(key);
        validateKeyInfo(key, keyInfo);
        return keyInfo;
    }

    @Override
    public Key entryToKey(KeyStore.Entry entry) {
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }

    /**
     * Asks a SecretKeyFactory for the key's algorithm to describe the key as KeyInfo. The provider
     * name is produced at run time from transformBytes output.
     */
    public final KeyInfo readKeyInfo(SecretKey key) throws ErrorCodeException {
        try {
            String algorithm = key.getAlgorithm();
            byte[] provider = {};
            transformBytes(provider, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, new String(provider, charset).intern());
            return (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
        } catch (InvalidKeySpecException ex) {
            throw super.wrapError(ex);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | ProviderException ex) {
            throw super.cryptoError(ex);
        }
    }

    /**
     * Rejects the key with code -7779 unless purposes, byte size and algorithm name all match
     * params exactly.
     */
    public final void validateKeyInfo(Key key, KeyInfo keyInfo) throws ErrorCodeException {
        int purposes = keyInfo.getPurposes();
        // KeyInfo reports bits, so dividing by 8 matches the byte count in params. For example,
        // 128 becomes 16.
        int keySize = keyInfo.getKeySize() / 8;
        String algorithm = key.getAlgorithm();
        if (purposes != this.params.getPurposes() || keySize != this.params.getKeySize() || !this.params.getAlgorithm().equals(algorithm)) {
            throw new ErrorCodeException(-7779, null);
        }
    }

    @Override
    public KeyStore.ProtectionParameter createProtection(Date started) throws ErrorCodeException {
        try {
            KeyProtection.Builder builder = new KeyProtection.Builder(this.params.getPurposes());
            // Each of setBlockModes and setEncryptionPaddings receives the single string held in
            // params.
            KeyProtection keyProtection = builder.setBlockModes(this.params.getBlockModes()).setEncryptionPaddings(this.params.getEncryptionPaddings()).setUserAuthenticationRequired(false).setUserAuthenticationValidityDurationSeconds(Integer.MAX_VALUE).build();
            return keyProtection;
        } catch (NoSuchMethodError e) {
            byte[] message = {};
            transformBytes(message, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String text = new String(message, charset).intern();
            throw new ErrorCodeException(-7780, text);
        }
    }

    @Override
    public boolean isValid() throws ErrorCodeException {
        return getKeyInfo().isInsideSecureHardware();
    }

    @Override
    public void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        byte[] transformation = {};
        transformBytes(transformation, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Cipher cipher = Cipher.getInstance(new String(transformation, charset).intern());
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }
}
