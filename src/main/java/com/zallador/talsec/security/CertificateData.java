/*
 * Collects a one-time snapshot of device signals from an Android Context: biometric and keyguard
 * state, three Settings.Global values, Play services and package presence, the security patch
 * level, three property lookups, the first line of a file and two reflective boolean calls. The
 * constructor runs each probe once, in a fixed order, and stores each result in a final field that
 * a plain getter returns, while the biometric, keyguard and system-info getters query their helper
 * on every call. Permission names, setting names, the path, class and method names and most
 * returned labels come from byte arrays passed through the static decrypt. decrypt rewrites the
 * array in place, so the String must be built after it returns. Unless its key is empty, decrypt
 * builds four 16-bit key words, runs 32 rounds on each whole four-byte block and XORs any trailing
 * bytes with key bytes.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Every instance field is final and assigned once in the constructor, so an instance is a fixed
 * snapshot. Only getBiometricStatus, getEnvironmentState and getSystemInfoString consult a helper
 * at call time; the other getters return what construction stored.
 */
public class CertificateData {

    /**
     * Decoded once in the static initializer when the class is initialized, so it exists before
     * any constructor or static call runs and is shared by every instance.
     */
    public static final String staticText;

    /**
     * Stays null when neither permission checked by the constructor is granted; getBiometricStatus
     * then returns null without asking the manager anything.
     */
    public final BiometricManager biometricManager;
    /**
     * Used only by getEnvironmentState, which returns a fixed label instead of calling isSecure
     * when this is null.
     */
    public final KeyguardChecker keyguardChecker;
    /**
     * Kept as an object rather than a stored value, so getSystemInfoString reflects the provider's
     * state at each call.
     */
    public final SystemInfoProvider systemInfoProvider;
    /**
     * Label picked by readFirstGlobalSetting: one for setting value 0, one for 1, and one for any
     * other value, including an absent setting.
     */
    public final String firstGlobalSetting;
    /**
     * True only when GoogleApiAvailability returned ConnectionResult.SUCCESS during construction;
     * later installs or updates are not seen.
     */
    public final boolean playServicesAvailable;
    /**
     * True when PackageManager found the decoded package during construction; false when the
     * package is missing or no PackageManager was returned.
     */
    public final boolean packageInstalled;
    /**
     * Same three-way label scheme as firstGlobalSetting, applied to the setting decoded in
     * readSecondGlobalSetting.
     */
    public final String secondGlobalSetting;
    /**
     * Same three-way label scheme, applied to the setting decoded in readThirdGlobalSetting.
     */
    public final String thirdGlobalSetting;
    /**
     * Copied from Build.VERSION.SECURITY_PATCH in the constructor.
     */
    public final String securityPatch;
    /**
     * Holds lookupProperty's result for its own decoded name: either non-empty lookup output or
     * one of two fallback labels. secondaryProperty and tertiaryProperty follow the same rule.
     */
    public final String primaryProperty;
    public final String secondaryProperty;
    public final String tertiaryProperty;
    /**
     * Set by readFileStatus from five possible outcomes: empty file, first marker found, second
     * marker found, neither found, or IOException.
     */
    public final String fileStatus;
    /**
     * "true" or "false" from a static no-argument method found by reflection, or a failure label
     * when the lookup or the call throws. reflectiveFlagB follows the same rule for the second
     * method name.
     */
    public final String reflectiveFlagA;
    public final String reflectiveFlagB;

    static {
        // Decoding rewrites the array itself, so the String is only built after decrypt returns.
        // Interning makes equal decoded texts share one instance.
        byte[] text = {};
        decrypt(text, new byte[]{});
        staticText = new String(text, StandardCharsets.UTF_8).intern();
    }

    /**
     * Runs every probe once, in this order: biometric permissions, keyguard and system-info
     * helpers, first setting, Play services, package lookup, second and third settings, security
     * patch, three property lookups, the file read and the two reflective calls. All of them run
     * on the calling thread, so construction lasts as long as they do combined, including the
     * three ShellUtils.execProcess calls and the file read.
     */
    public CertificateData(Context context) {
        boolean permissionGranted = false;
        // The first permission is checked only on API 28 and up. On older releases
        // permissionGranted stays false, so the fallback permission alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            byte[] permission = {};
            decrypt(permission, new byte[]{});
            permissionGranted = context.checkSelfPermission(new String(permission, StandardCharsets.UTF_8).intern())
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Either permission is enough to build the manager. Example: on API 27 the first check is
        // skipped; if the fallback permission is granted the manager is created, otherwise the
        // field is null.
        if (permissionGranted) {
            biometricManager = BiometricManager.from(context);
        } else {
            byte[] fallbackPermission = {};
            decrypt(fallbackPermission, new byte[]{});
            if (context.checkSelfPermission(new String(fallbackPermission, StandardCharsets.UTF_8).intern())
                    != PackageManager.PERMISSION_GRANTED) {
                biometricManager = null;
            } else {
                biometricManager = BiometricManager.from(context);
            }
        }
        keyguardChecker = KeyguardChecker.from(context);
        systemInfoProvider = new SystemInfoProvider(context);
        // Each settings reader queries Settings.Global through this context's ContentResolver and
        // maps the integer to one of three decoded labels.
        firstGlobalSetting = readFirstGlobalSetting(context);
        playServicesAvailable = checkPlayServices(context);
        packageInstalled = hasKnownPackage(context);
        secondGlobalSetting = readSecondGlobalSetting(context);
        thirdGlobalSetting = readThirdGlobalSetting(context);
        securityPatch = Build.VERSION.SECURITY_PATCH;
        // lookupProperty turns any Exception into a label, so a failing property lookup returns a
        // label instead of aborting construction.
        primaryProperty = readPrimaryProperty();
        secondaryProperty = readSecondaryProperty();
        tertiaryProperty = readTertiaryProperty();
        // readFileStatus catches IOException only; other failures while reading would propagate
        // out of the constructor.
        fileStatus = readFileStatus();
        // Each method name is decoded separately but resolved on the one class that
        // invokeBooleanMethod decodes, so flags A and B come from two static methods of the same
        // class.
        byte[] firstMethodName = {};
        decrypt(firstMethodName, new byte[]{});
        reflectiveFlagA = invokeBooleanMethod(new String(firstMethodName, StandardCharsets.UTF_8).intern());
        byte[] secondMethodName = {};
        decrypt(secondMethodName, new byte[]{});
        reflectiveFlagB = invokeBooleanMethod(new String(secondMethodName, StandardCharsets.UTF_8).intern());
    }

    // Decodes data in place with the given key; the control flow is flattened into a state machine.
    public static void decrypt(byte[] data, byte[] key) {
        // With an empty key the method returns before touching data, so the array keeps its bytes.
        // Otherwise key setup reads key[2*i] for i from 0 to 3, plus a second byte per word, so a
        // key too short for those reads throws ArrayIndexOutOfBoundsException.
        if (key.length == 0) return;
        // Every setup value is computed from the length of the class-name literal, which is 31,
        // and fixed masks. The case labels below match only the values these expressions produce,
        // so changing the literal or any mask changes which state runs. Example: the initial state
        // works out to -1740520186, the key-word allocation case.
        int notLength = ~"com.zallador.talsec.security.h0".length();
        int index = (~(("com.zallador.talsec.security.h0".length() | 0x42fdd19 | notLength)
                - (notLength | "com.zallador.talsec.security.h0".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.h0".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // marker comes from ClassNameUtil.subtractNameLength applied to this class, so limit, and
        // every other value built from that helper, depends on that helper's arithmetic.
        int marker = ClassNameUtil.subtractNameLength(CertificateData.class, -1);
        int limit = (marker | 0x954fecc5) - ((0x14decc5 | marker) ^ 0x9402a001)
                + (("com.zallador.talsec.security.h0".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        // word0 and word1 carry the two 16-bit halves of the four-byte block being processed.
        // Every assignment to them casts to short, so bits above 16 are dropped after each step.
        int word0 = ((~"com.zallador.talsec.security.h0".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.h0".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int word1 = ((~"com.zallador.talsec.security.h0".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.h0".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumPart = (~"com.zallador.talsec.security.h0".length() | 0xe06fe760) & 0x1b3d9201;
        int nameLength = "com.zallador.talsec.security.h0".length();
        // sum is reset at the start of each block by the block-read case and moved by a fixed step
        // in every round.
        int sum = 0x9b7d9791 ^ (0x1b101411 & nameLength ^ 0x80400590) + (nameLength & 0x410) + sumPart;
        // round counts the rounds applied to the current block; the round-check case stops the
        // block at 32.
        int round = (~"com.zallador.talsec.security.h0".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.h0".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int statePart = (~"com.zallador.talsec.security.h0".length() | 0x5776618) & 0xc02c8254;
        int stateLength = "com.zallador.talsec.security.h0".length();
        // state selects the next case. Each case ends by combining a value and a key into the next
        // state, so the switch inside while(true) serves as the method's only loop.
        int state = statePart + (0x905020 | (stateLength | 0xc088c064) - (stateLength ^ 0xc088c064)) ^ 0x58fd1772;
        // keyWords stays null until the allocation case runs. That case is the initial state, so
        // the array exists before any other case reads it.
        short[] keyWords = null;
        // The loop is left only through the return case or by an exception, such as an
        // out-of-range index.
        while (true) {
            int nextValue;
            int nextKey;
            int stepValue;
            int stepOffset;
            int stepKey;
            int jumpValue;
            int jumpKey;
            int branchValue;
            int branchKey;
            // The cases fall into phases: allocate four key words and fill them from key bytes;
            // then, for each whole four-byte block, read two 16-bit words, apply 32 rounds and
            // write them back; finally XOR the data.length % 4 trailing bytes with key bytes.
            switch (state) {
                case -2143294076:
                    {
                        int inverse = ~"com.zallador.talsec.security.h0".length();
                        // Block-loop guard: a whole four-byte block remains while index is below
                        // limit, and limit is data.length rounded down to a multiple of 4.
                        // Example: data.length 10 gives limit 8, so two blocks run and two bytes
                        // are left for the tail.
                        if (index < limit) {
                            int high = "com.zallador.talsec.security.h0".length() & 0x10001102 | 0x11001200;
                            int low = -((inverse | 0xa365f19a) - ((0xa365f098 | inverse) ^ 0x20004192));
                            state = (~low & high) * 2 - (low ^ high) ^ 0xa529586b;
                            continue;
                        }
                        nextValue = ((inverse | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.h0".length() & 0x40010002 | 0x42900022);
                        nextKey = -375509041;
                        break;
                    }
                case -2038999444:
                    {
                        int inverse = ~"com.zallador.talsec.security.h0".length();
                        int shiftSource = (("com.zallador.talsec.security.h0".length() & ~inverse & 0x2f85c3d8) + 797295576 + inverse
                                - (("com.zallador.talsec.security.h0".length() | inverse) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.h0".length() & 0x80200029 | 0x800000ac);
                        // One round. word1 is changed first, using word0 shifted left and right,
                        // key words and sum. Then word0 is reduced using the word1 just written,
                        // so swapping the two updates changes the output.
                        int mixed = (short) ((word0 << StateMixer.mix(shiftSource | 0x89a040a9, 2, -1985986391, shiftSource))
                                + keyWords[((~"com.zallador.talsec.security.h0".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.h0".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ word0 + sum;
                        int complement = ~"com.zallador.talsec.security.h0".length();
                        int shifted = word0 >>> ((~(("com.zallador.talsec.security.h0".length() | 0x255d135a | complement)
                                - ("com.zallador.talsec.security.h0".length() & 0xdaa2eca5 | complement)) & 0x3910d911)
                                + ("com.zallador.talsec.security.h0".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = keyWords[((~"com.zallador.talsec.security.h0".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.h0".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShifted = -shifted;
                        int combined = negShifted | keyWord;
                        int addend = combined - negShifted * 2 + (negShifted ^ keyWord ^ combined);
                        int delta = -(addend - mixed - (addend | ~mixed) * 2 - 2);
                        // The new word1 depends on the exact arithmetic of
                        // ReverseArithmeticOps.subtractProductAdd and ArithmeticOps.multiplyAdd,
                        // and is cast back to 16 bits.
                        word1 = (short) ReverseArithmeticOps.subtractProductAdd(word1, 3, -(ArithmeticOps.multiplyAdd(word1, -4, 1, delta) | delta & 2), 1);
                        int shiftLow = (~"com.zallador.talsec.security.h0".length() | 0xdf39fdfe) + 1624126210;
                        int shiftHigh = "com.zallador.talsec.security.h0".length() & 0x20c60649 | 0x401044a;
                        word0 = (short) (word0 - ((short) ((word1 << (0x64cf374f ^ (shiftHigh & shiftLow) + (shiftLow | shiftHigh)))
                                + keyWords[((~"com.zallador.talsec.security.h0".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.h0".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | word1) - ("com.zallador.talsec.security.h0".length() & ~word1 & sum)
                                + (("com.zallador.talsec.security.h0".length() | word1) & sum) ^ (word1
                                >>> (((~"com.zallador.talsec.security.h0".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.h0".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + keyWords[((~"com.zallador.talsec.security.h0".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.h0".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int deltaLow = (~"com.zallador.talsec.security.h0".length() | 0xe76c8087) & 0x8b301688;
                        int deltaHigh = "com.zallador.talsec.security.h0".length() & 0x1812164e | 0x10024046;
                        int negDeltaLow = -deltaLow;
                        int deltaStep = (~negDeltaLow & deltaHigh) * 2 - (negDeltaLow ^ deltaHigh);
                        // deltaStep is deltaHigh plus deltaLow, and the amount subtracted works
                        // out to 0x9E37. The block-read case starts sum at 0xC6E0 in 16 bits,
                        // which is 32 times that step truncated to 16 bits, so after a block's 32
                        // rounds sum is back to 0 modulo 2^16.
                        sum = (short) (sum - ((0x64cd3706 & deltaStep) * 2 + (-1691170567 - deltaStep)));
                        round++;
                        nextValue = ((~"com.zallador.talsec.security.h0".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.h0".length() & 0x90000c9 | 0x8640001);
                        nextKey = 1965034008;
                        break;
                    }
                case -1809249287:
                    {
                        // Block read: loads the four bytes at index into word0 and word1, two
                        // bytes each with one shifted above the other, then resets sum and round
                        // for the new block. Some offsets and masks depend on
                        // ClassNameUtil.subtractNameLength.
                        byte firstByte = data[(((~"com.zallador.talsec.security.h0".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.h0".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + index];
                        int byteMask = ((~"com.zallador.talsec.security.h0".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.h0".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int mixedByte = ClassNameUtil.subtractNameLength(CertificateData.class, firstByte) + ("com.zallador.talsec.security.h0".length() & byteMask);
                        int lowByte = ("com.zallador.talsec.security.h0".length() | byteMask) - (firstByte | byteMask) + mixedByte;
                        int secondOffset = ((~"com.zallador.talsec.security.h0".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.h0".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        byte secondByte = data[(secondOffset & index) * 2 + (secondOffset ^ index)];
                        Class<CertificateData> owner = CertificateData.class;
                        int complement = ~"com.zallador.talsec.security.h0".length();
                        int mixedMask = ClassNameUtil.subtractNameLength(owner, 0x21e66ae5 | complement) + ("com.zallador.talsec.security.h0".length() & 0x82840061);
                        word0 = (short) ((secondByte & (0x8b85418e ^ ("com.zallador.talsec.security.h0".length() | 0x82840061)
                                - (complement | 0xa3e66ae5) + mixedMask
                                + ("com.zallador.talsec.security.h0".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.h0".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.h0".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d)
                                | lowByte);
                        int inverse = ~"com.zallador.talsec.security.h0".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~inverse & 0xde072d27) + inverse | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.h0".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int orIndex = negIndex | thirdOffset;
                        byte thirdByte = data[orIndex - negIndex * 2 + (thirdOffset ^ negIndex ^ orIndex)];
                        int inverseLength = ~"com.zallador.talsec.security.h0".length();
                        int maskLow = (0xf41909d4 | inverseLength) - 1591672428 - (inverseLength | 0xf53909d4);
                        int maskHigh = "com.zallador.talsec.security.h0".length() & 0x1601008 | 0x10401868;
                        int lowPart = thirdByte & (0xb1611903 ^ (maskHigh | maskLow)
                                - ("com.zallador.talsec.security.h0".length() & ~maskLow & maskHigh)
                                + (maskHigh & (maskLow | "com.zallador.talsec.security.h0".length())));
                        int offsetLow = (~"com.zallador.talsec.security.h0".length() | 0xc3db662f) & 0x20844001;
                        int offsetHigh = "com.zallador.talsec.security.h0".length() & 0x20042840 | 0x2940;
                        int highPart = data[(0x20846942 ^ (offsetHigh & offsetLow) + (offsetLow | offsetHigh)) + index]
                                & (((~"com.zallador.talsec.security.h0".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.h0".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int classNameLength = "com.zallador.talsec.security.h0".length();
                        word1 = (short) (lowPart | highPart << (((0x6a0f8294 | ~classNameLength - classNameLength + classNameLength) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.h0".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int sumInverse = ~"com.zallador.talsec.security.h0".length();
                        // The two OR terms work out to -28 and -20 from the literal length 31. The
                        // whole expression gives 0xFFFFC6E0, which is 0xC6E0 once the round casts
                        // sum to short.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | sumInverse) + 311432716 - (sumInverse | 0xbff617ec)
                                + ("com.zallador.talsec.security.h0".length() & 0x10500249 | 0xc0400841);
                        int roundInverse = ~"com.zallador.talsec.security.h0".length();
                        int roundLow = 0x540a0512 & ("com.zallador.talsec.security.h0".length() & ~roundInverse & 0x56e9daf)
                                + 91135407 + roundInverse - ((roundInverse | "com.zallador.talsec.security.h0".length()) & 0x56e9daf);
                        int roundHigh = "com.zallador.talsec.security.h0".length() & 0xd0100010 | 0x833000a0;
                        int negRoundLow = -roundLow;
                        // round restarts at 0: roundLow works out to 0x540A0502 and roundHigh to
                        // 0x833000B0, and their sum equals the XOR constant.
                        round = 0xd73a05b2 ^ (~negRoundLow & roundHigh) - (negRoundLow & ~roundHigh);
                        stepValue = (~"com.zallador.talsec.security.h0".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.h0".length() & 0x28382801 | 0x9282829);
                        stepOffset = 1174056570 - stepValue;
                        stepKey = -1174056571;
                        state = (stepValue & stepKey) * 2 + stepOffset;
                        continue;
                    }
                case -1740520186:
                    {
                        // Allocates four 16-bit key words and starts index at 0 for the fill loop;
                        // both values come from the literal length 31 and the masks.
                        keyWords = new short[((~"com.zallador.talsec.security.h0".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.h0".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"com.zallador.talsec.security.h0".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.h0".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int lowPart = (~"com.zallador.talsec.security.h0".length() | 0x649dba54) & 0x34011001;
                        int maskedLength = "com.zallador.talsec.security.h0".length() & 0x10006009;
                        branchValue = ("com.zallador.talsec.security.h0".length() & ~maskedLength & 0x406008) + 4218888 + maskedLength
                                - ((maskedLength | "com.zallador.talsec.security.h0".length()) & 0x406008) + lowPart;
                        branchKey = 434661073;
                        state = branchKey ^ branchValue;
                        continue;
                    }
                case -1489518479:
                    {
                        int classNameLength = "com.zallador.talsec.security.h0".length();
                        int stride = (0x85a08468 & 516782023 - classNameLength + (-(-1 - classNameLength) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.h0".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // The key index expression equals index*2, so word i takes key[2*i] as its
                        // low byte. The mask works out to 0xFF, which keeps a negative byte from
                        // filling the upper bits with ones.
                        int lowByte = key[(~index & stride) * (~stride & index) + (stride & index) * (stride | index)]
                                & (((~"com.zallador.talsec.security.h0".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.h0".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int inverse = ~"com.zallador.talsec.security.h0".length();
                        int offsetHigh = "com.zallador.talsec.security.h0".length() & 0x2203110 | 0x200d300;
                        int offsetLow = -(0x4622098 & (~inverse & 0x965780aa) + inverse);
                        // The second key byte's position also advances by 2 per key word. It is
                        // masked and shifted before being combined with the low byte.
                        byte highByte = key[(0x662f39a ^ (~offsetLow & offsetHigh) * 2 - (offsetLow ^ offsetHigh)) * index + ((ClassNameUtil.subtractNameLength(CertificateData.class, -1)
                                | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.h0".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int maskInverse = ~"com.zallador.talsec.security.h0".length();
                        int shiftedHigh = (highByte & ((0x279022c0 & maskInverse + 1314070430 - (maskInverse & 0x4e531f9e))
                                + ("com.zallador.talsec.security.h0".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtil.subtractNameLength(CertificateData.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.h0".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (a ^ b) + (a & b) equals a | b, so the key word is the two parts ORed
                        // together and then cast to 16 bits.
                        keyWords[index] = (short) ((shiftedHigh ^ lowByte) + (lowByte & shiftedHigh));
                        index++;
                        jumpValue = ((ClassNameUtil.subtractNameLength(CertificateData.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.h0".length() & 0x9843d10 | 0x88801110);
                        jumpKey = -533943416;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case -473033593:
                    {
                        // Tail step: XORs data[data.length - index] with key[index % 8] and writes
                        // it back to the same position, then decrements index. Example:
                        // data.length 10 leaves index 2, so data[8] uses key[2] and then data[9]
                        // uses key[1].
                        int dataLength = data.length;
                        int negIndex = -index;
                        int negLength = -dataLength;
                        int combined = negLength | negIndex;
                        byte current = data[data.length - index];
                        int classNameLength = "com.zallador.talsec.security.h0".length();
                        data[combined - negLength * 2 + (negLength ^ negIndex ^ combined)] = (byte) (current ^ key[index % (((0xcb9e47bd
                                | classNameLength - 1 - classNameLength * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.h0".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        index--;
                        int tailMarker = (ClassNameUtil.subtractNameLength(CertificateData.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int maskedLength = "com.zallador.talsec.security.h0".length() & 0x400c4082;
                        jumpValue = IntSum.sum(maskedLength, -maskedLength - 1 | 0xeffdfb7c, 268567684, tailMarker);
                        jumpKey = 836032333;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 766056152:
                    {
                        // Fill-loop guard: the bound works out to 4, the number of key words, so
                        // exactly keyWords[0] to keyWords[3] are built.
                        int lowPart = (~"com.zallador.talsec.security.h0".length() | 0xcaf5a54f) & 0x4989824b;
                        int classNameLength = "com.zallador.talsec.security.h0".length();
                        int highPart = classNameLength + 84675108 - (classNameLength | 0x50c0a24);
                        if (index < (0x6dcd8f6b ^ (~highPart & 0x24440d24) + highPart + lowPart)) {
                            int jumpLow = (~"com.zallador.talsec.security.h0".length() | 0x6ffb14d6) & 0x72014033;
                            int jumpHigh = "com.zallador.talsec.security.h0".length() & 0x10025821 | 0xa1888;
                            jumpValue = (jumpLow | jumpHigh) * 2 + (~jumpLow ^ jumpHigh) + 1;
                            jumpKey = -717449014;
                            state = jumpValue ^ jumpKey;
                            continue;
                        }
                        jumpValue = ((~"com.zallador.talsec.security.h0".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.h0".length() & 0x40094861 | 0x50084862);
                        jumpKey = -887872332;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 974072829:
                    {
                        int dataLength = data.length;
                        int lowPart = (~"com.zallador.talsec.security.h0".length() | 0x65fe9ca7) & 0xa2648f6;
                        int highPart = "com.zallador.talsec.security.h0".length() & 0xf006550 | 0x65003700;
                        int negLow = -lowPart;
                        // Tail setup: index becomes data.length % 4, the number of bytes after the
                        // last whole block. A length of 8 gives 0, so no tail byte is touched.
                        index = dataLength % (0x6f267ff2 ^ (~negLow & highPart) - (negLow & ~highPart));
                        jumpValue = ((~"com.zallador.talsec.security.h0".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.h0".length() & 0x900c5408 | 0x11004008);
                        jumpKey = -195569723;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 998066383:
                    // Block setup: index is set from ClassNameUtil.subtractNameLength, and limit
                    // becomes data.length minus data.length % 4.
                    index = ((ClassNameUtil.subtractNameLength(CertificateData.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.h0".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    limit = data.length - data.length % (((~"com.zallador.talsec.security.h0".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.h0".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    jumpValue = ((~"com.zallador.talsec.security.h0".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.h0".length() & 0x91180012 | 0xb9102a00);
                    jumpKey = 1002689495;
                    state = jumpValue ^ jumpKey;
                    continue;
                case 1314339506:
                    // Normal exit; data has been rewritten in place and nothing is returned.
                    return;
                case 1734050766:
                    {
                        int inverse = ~"com.zallador.talsec.security.h0".length();
                        // Tail-loop guard: the XOR step runs only while index is positive, so an
                        // array whose length is divisible by 4 skips the tail entirely.
                        if (index > 0) {
                            int classNameLength = "com.zallador.talsec.security.h0".length();
                            jumpValue = ((inverse | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | classNameLength + 402735200 - (classNameLength | 0x18014060));
                            jumpKey = -115901203;
                            state = jumpValue ^ jumpKey;
                            continue;
                        }
                        int highPart = "com.zallador.talsec.security.h0".length() & 0x1120000 | 0x21004004;
                        int negLow = -((inverse | 0x5a0ddfdd) & 0x18120300);
                        branchValue = (~negLow & highPart) - (negLow & ~highPart);
                        branchKey = 2001041846;
                        state = branchKey ^ branchValue;
                        continue;
                    }
                case 1771480224:
                    {
                        // Write-back: the first store masks word0 with 0xFF. The next three stores
                        // write word0's higher bits, then word1's low byte and higher bits, into
                        // the block at index.
                        data[(((~"com.zallador.talsec.security.h0".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.h0".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + index] = (byte) ((((~"com.zallador.talsec.security.h0".length() | 0x5f9a85fe)
                                & 0x1808350)
                                + (("com.zallador.talsec.security.h0".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & word0);
                        int secondIndex = (((~"com.zallador.talsec.security.h0".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.h0".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + index;
                        int shiftLow = (~"com.zallador.talsec.security.h0".length() | 0x15e46274) & 0x20b53110;
                        int classNameLength = "com.zallador.talsec.security.h0".length();
                        data[secondIndex] = (byte) (word0
                                >> (shiftLow + (classNameLength + 558960896 - (classNameLength | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.h0".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.h0".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int thirdLow = ((~"com.zallador.talsec.security.h0".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.h0".length() & 0x30024 | 0x801010e0);
                        int thirdMask = (~"com.zallador.talsec.security.h0".length() | 0xc3c2f477) & 0x2878811c;
                        int maskLength = "com.zallador.talsec.security.h0".length();
                        int maskInverse = ~((maskLength & 0x38b80309) + 276825601 - (maskLength & 0x10800201));
                        int negMask = -thirdMask;
                        data[-2009917962 - thirdLow - (~thirdLow | 0x883315f6) * 2 - 2 + index] = (byte) (((~negMask - maskInverse) * 2
                                + (maskInverse + negMask + 1) ^ 0x38f887e2) & word1);
                        int fourthIndex = (((~"com.zallador.talsec.security.h0".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.h0".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + index;
                        Class<CertificateData> owner = CertificateData.class;
                        int inverse = ~"com.zallador.talsec.security.h0".length();
                        int mixed = ClassNameUtil.subtractNameLength(owner, 0x4763fdfc | inverse) + ("com.zallador.talsec.security.h0".length() & 0x2831c0e0);
                        int highBits = word1 >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.h0".length() | 0x2831c0e0)
                                - (inverse | 0x6f73fdfc) + mixed
                                + ("com.zallador.talsec.security.h0".length() & 0x68940010 | 0x548c0012));
                        int maskLow = (~"com.zallador.talsec.security.h0".length() | 0x5f73b59c) & 0x55c844a4;
                        int maskHigh = "com.zallador.talsec.security.h0".length() & 0x20884062 | 0xaa028042;
                        int negMaskLow = -maskLow;
                        data[fourthIndex] = (byte) (highBits & (0xffcac419 ^ (~negMaskLow & maskHigh) - (negMaskLow & ~maskHigh)));
                        // Moves index to the next four-byte block before the block-loop guard
                        // tests it against limit.
                        index += 4;
                        jumpValue = ((~"com.zallador.talsec.security.h0".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.h0".length() & 0x2002010 | 0x21402);
                        jumpKey = -1824662634;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 2093236949:
                    {
                        // Round guard: rounds repeat while round is below 32; once it reaches 32
                        // the block moves on.
                        if (round < (((~"com.zallador.talsec.security.h0".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.h0".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            stepValue = ((~"com.zallador.talsec.security.h0".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.h0".length() & 0x34222601 | 0x14002004);
                            stepOffset = -1287294623 - stepValue;
                            stepKey = 1287294622;
                            state = (stepValue & stepKey) * 2 + stepOffset;
                            continue;
                        }
                        int inverse = ~"com.zallador.talsec.security.h0".length();
                        jumpValue = (0x4411012e & -1207265904 + inverse + (-inverse - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.h0".length() & 0x4d110460 | 0x9000440);
                        jumpKey = 612868558;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                default:
                    {
                        // Any state value without its own case lands here and is given a next
                        // state built through ArithmeticOps and ReverseArithmeticOps.
                        int inverse = ~"com.zallador.talsec.security.h0".length();
                        int base = (0xed53ecfc | inverse) + 45165696 - (inverse | 0xeff3ecfc);
                        nextValue = ReverseArithmeticOps.subtractProductAdd(base, 3,
                                -ArithmeticOps.multiplyAdd(base, -4, 1, "com.zallador.talsec.security.h0".length() & 0x2a00020 | 0x94020220),
                                1);
                        nextKey = -361272203;
                        break;
                    }
            }
            // Cases that break instead of continue have set nextValue and nextKey, and their XOR
            // is the next state.
            state = nextKey ^ nextValue;
        }
    }

    public String getThirdGlobalSetting() {
        return thirdGlobalSetting;
    }

    /**
     * Queries canAuthenticate with BIOMETRIC_WEAK at call time, so the answer follows enrollment
     * changes made after construction.
     */
    public String getBiometricStatus() {
        BiometricManager manager = biometricManager;
        // A missing manager means neither biometric permission was granted at construction.
        if (manager == null) {
            return null;
        }
        String status;
        try {
            // No-hardware and hardware-unavailable share one label; any other return code takes
            // the default label.
            switch (manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                case BiometricManager.BIOMETRIC_SUCCESS: {
                    byte[] text = {};
                    decrypt(text, new byte[]{});
                    status = new String(text, StandardCharsets.UTF_8).intern();
                    break;
                }
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: {
                    byte[] text = {};
                    decrypt(text, new byte[]{});
                    status = new String(text, StandardCharsets.UTF_8).intern();
                    break;
                }
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: {
                    byte[] text = {};
                    decrypt(text, new byte[]{});
                    status = new String(text, StandardCharsets.UTF_8).intern();
                    break;
                }
                default: {
                    byte[] text = {};
                    decrypt(text, new byte[]{});
                    status = new String(text, StandardCharsets.UTF_8).intern();
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from canAuthenticate gives null, the same as a missing manager.
            status = null;
        }
        return status;
    }

    public String getTertiaryProperty() {
        return tertiaryProperty;
    }

    /**
     * Called once by the constructor: decodes a property name and delegates to lookupProperty, so
     * the result is either lookup output or a fallback label.
     */
    public final String readTertiaryProperty() {
        byte[] name = {};
        decrypt(name, new byte[]{});
        return lookupProperty(new String(name, StandardCharsets.UTF_8).intern());
    }

    public String getPrimaryProperty() {
        return primaryProperty;
    }

    /**
     * Same pattern as readTertiaryProperty with its own decoded name; its result is stored in
     * primaryProperty.
     */
    public final String readPrimaryProperty() {
        byte[] name = {};
        decrypt(name, new byte[]{});
        return lookupProperty(new String(name, StandardCharsets.UTF_8).intern());
    }

    public boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    public boolean isPackageInstalled() {
        return packageInstalled;
    }

    public String getFirstGlobalSetting() {
        return firstGlobalSetting;
    }

    /**
     * Calls getState on every invocation and returns its toString, so two calls can return
     * different text.
     */
    public String getSystemInfoString() {
        return systemInfoProvider.getState().toString();
    }

    /**
     * Checked at call time. A missing checker gives one label; otherwise isSecure picks one of two
     * others.
     */
    public String getEnvironmentState() {
        KeyguardChecker checker = this.keyguardChecker;
        if (checker == null) {
            byte[] text = {};
            decrypt(text, new byte[]{});
            return new String(text, StandardCharsets.UTF_8).intern();
        }
        String state;
        if (checker.isSecure()) {
            byte[] text = {};
            decrypt(text, new byte[]{});
            state = new String(text, StandardCharsets.UTF_8);
        } else {
            byte[] text = {};
            decrypt(text, new byte[]{});
            state = new String(text, StandardCharsets.UTF_8);
        }
        return state.intern();
    }

    /**
     * Same pattern as the other property readers; its result is stored in secondaryProperty.
     */
    public final String readSecondaryProperty() {
        byte[] name = {};
        decrypt(name, new byte[]{});
        return lookupProperty(new String(name, StandardCharsets.UTF_8).intern());
    }

    /**
     * Reads the Build constant directly each time, while the constructor copies the same constant
     * into securityPatch.
     */
    public final String readSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    public String getSecurityPatch() {
        return securityPatch;
    }

    public String getReflectiveFlagA() {
        return reflectiveFlagA;
    }

    public String getReflectiveFlagB() {
        return reflectiveFlagB;
    }

    public String getFileStatus() {
        return fileStatus;
    }

    public String getSecondaryProperty() {
        return secondaryProperty;
    }

    /**
     * Decodes a path and classifies the file's first line. No line, a line with the first marker,
     * a line with the second marker, any other line, and an IOException each lead to their own
     * return.
     */
    public final String readFileStatus() {
        byte[] pathBytes = {};
        decrypt(pathBytes, new byte[]{});
        String path = new String(pathBytes, StandardCharsets.UTF_8).intern();

        File file = new File(path);
        // try-with-resources closes the reader on every return path. A FileNotFoundException while
        // opening is an IOException, so a missing file also ends in the catch below.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

            String res = reader.readLine();
            // readLine returns null when the file is empty, which gets its own label.
            if (res == null) {
                byte[] result = {};
                decrypt(result, new byte[]{});
                return new String(result, StandardCharsets.UTF_8).intern();
            }

            byte[] firstMarker = {10};
            decrypt(firstMarker, new byte[]{});
            // The first marker is tested before the second, so a line containing both returns this
            // result.
            if (res.contains(new String(firstMarker, StandardCharsets.UTF_8).intern())) {
                byte[] result = {};
                decrypt(result, new byte[]{});
                return new String(result, StandardCharsets.UTF_8).intern();
            }

            byte[] secondMarker = {108};
            decrypt(secondMarker, new byte[]{});
            if (res.contains(new String(secondMarker, StandardCharsets.UTF_8).intern())) {
                byte[] result = {};
                decrypt(result, new byte[]{});
                return new String(result, StandardCharsets.UTF_8).intern();
            }

            byte[] result = {};
            decrypt(result, new byte[]{});
            return new String(result, StandardCharsets.UTF_8).intern();
        } catch (IOException e) {
            // Reached when the file cannot be opened or read.
            byte[] result = {};
            decrypt(result, new byte[]{});
            return new String(result, StandardCharsets.UTF_8).intern();
        }
    }

    /**
     * Resolves the decoded class, looks up a public method with no parameters and invokes it with
     * a null receiver, which works only for a static method. The Boolean result becomes "true" or
     * "false".
     */
    public final String invokeBooleanMethod(String methodName) {
        String failure;
        try {
            byte[] classNameBytes = {};
            decrypt(classNameBytes, new byte[]{});
            Class<?> targetClass = Class.forName(new String(classNameBytes, StandardCharsets.UTF_8).intern());

            Method method = targetClass.getMethod(methodName);

            // A null return makes booleanValue throw NullPointerException, and a non-Boolean
            // return throws ClassCastException. Both are Exceptions and end in the first catch.
            Boolean result = (Boolean) method.invoke(null);

            return String.valueOf(result.booleanValue());
        } catch (Exception e) {
            // Covers ClassNotFoundException, NoSuchMethodException and any exception from the call
            // itself.
            byte[] text = {};
            decrypt(text, new byte[]{});
            failure = new String(text, StandardCharsets.UTF_8);
        } catch (Error e) {
            // Errors, such as a linkage failure while loading the class, are caught too, so the
            // constructor still receives a label.
            byte[] text = {};
            decrypt(text, new byte[]{});
            failure = new String(text, StandardCharsets.UTF_8);
        }
        // Both failure paths build the String without interning it, so it is interned here once.
        return failure.intern();
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
     * Other exceptions are not caught here and would reach the constructor.
     */
    public final boolean hasKnownPackage(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Without a PackageManager the answer is false and no lookup is attempted.
            if (packageManager == null) {
                return false;
            }
            byte[] packageName = {};
            decrypt(packageName, new byte[]{});
            return packageManager.getPackageInfo(new String(packageName, StandardCharsets.UTF_8).intern(), PackageManager.GET_META_DATA) != null;
        } catch (PackageManager.NameNotFoundException ignored) {}

        return false;
    }

    /**
     * Reads an integer from Settings.Global with -1 as the default, so an absent setting falls
     * into the default branch along with any value other than 0 or 1.
     */
    public final String readSecondGlobalSetting(Context context) {
        byte[] name = {};
        decrypt(name, new byte[]{});
        switch (Settings.Global.getInt(context.getContentResolver(), new String(name, StandardCharsets.UTF_8).intern(), -1)) {
            case 0: {
                byte[] text = {};
                decrypt(text, new byte[]{});
                return new String(text, StandardCharsets.UTF_8).intern();
            }
            case 1: {
                byte[] text = {};
                decrypt(text, new byte[]{});
                return new String(text, StandardCharsets.UTF_8).intern();
            }
            default: {
                byte[] text = {};
                decrypt(text, new byte[]{});
                return new String(text, StandardCharsets.UTF_8).intern();
            }
        }
    }

    /**
     * Same three-way mapping as readSecondGlobalSetting, using its own decoded setting name and
     * labels.
     */
    public final String readThirdGlobalSetting(Context context) {
        byte[] name = {};
        decrypt(name, new byte[]{});
        switch (Settings.Global.getInt(context.getContentResolver(), new String(name, StandardCharsets.UTF_8).intern(), -1)) {
            case 0: {
                byte[] text = {};
                decrypt(text, new byte[]{});
                return new String(text, StandardCharsets.UTF_8).intern();
            }
            case 1: {
                byte[] text = {};
                decrypt(text, new byte[]{});
                return new String(text, StandardCharsets.UTF_8).intern();
            }
            default: {
                byte[] text = {};
                decrypt(text, new byte[]{});
                return new String(text, StandardCharsets.UTF_8).intern();
            }
        }
    }

    /**
     * Any result other than ConnectionResult.SUCCESS yields false.
     */
    public final boolean checkPlayServices(Context context) {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Same three-way mapping for the first decoded setting; -1 stands in for a missing value and
     * takes the default label.
     */
    public final String readFirstGlobalSetting(Context context) {
        byte[] name = {};
        decrypt(name, new byte[]{});
        switch (Settings.Global.getInt(context.getContentResolver(), new String(name, StandardCharsets.UTF_8).intern(), -1)) {
            case 0: {
                byte[] text = {};
                decrypt(text, new byte[]{});
                return new String(text, StandardCharsets.UTF_8).intern();
            }
            case 1: {
                byte[] text = {};
                decrypt(text, new byte[]{});
                return new String(text, StandardCharsets.UTF_8).intern();
            }
            default: {
                byte[] text = {};
                decrypt(text, new byte[]{});
                return new String(text, StandardCharsets.UTF_8).intern();
            }
        }
    }

    public String getSecondGlobalSetting() {
        return secondGlobalSetting;
    }

    /**
     * Passes the name to ShellUtils.execProcess and returns its output only when it is non-null
     * and non-empty.
     */
    public final String lookupProperty(String property) {
        try {
            String result = ShellUtils.execProcess(property);
            if (result != null && !result.isEmpty()) {
                return result;
            }
        } catch (Exception e) {
            // Any Exception from the lookup gives this label instead of propagating.
            byte[] text = {};
            decrypt(text, new byte[]{});
            return new String(text, StandardCharsets.UTF_8).intern();
        }
        // Reached when the lookup returned null or an empty string, which gives a label separate
        // from the exception case.
        byte[] text = {};
        decrypt(text, new byte[]{});
        return new String(text, StandardCharsets.UTF_8).intern();
    }
}
