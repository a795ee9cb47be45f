/*
 * Supplies the settings read through DebugFlags. Three inner objects expose a check string, store
 * and certificate data, and numeric settings; each reads the config and prod flag of the enclosing
 * instance when it is called. getInstance creates one shared provider under double-checked
 * locking. The remaining group getters, the version and the build id return null, and init does
 * nothing. RuntimeChecks.getString uses an in-place decodeBytes routine. ThresholdSettings chooses
 * between fixed values and SecurityStrings values by the prod flag.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class TalsecSecurityProvider implements DebugFlags {
    /**
     * Field initializers run before the constructor body sets prod. The inner objects read
     * isProd() only when their methods are called, so they see the assigned value.
     */
    public final DebugFlags.CheckConfig stringSource = new RuntimeChecks();
    public final DebugFlags.ScanOptions appInfoSource = new StoreSettings();
    public final DebugFlags.AppSettings constantsSource = new ThresholdSettings();
    /**
     * StoreSettings reads the signing hashes, alternative stores and package name from this on
     * every call.
     */
    public final TalsecConfig config;
    /**
     * Read once in the constructor; every prod branch in the inner classes tests this copy.
     */
    public final boolean prod;

    @Override
    public CheckConfig getStringSource() {
        return stringSource;
    }

    @Override
    public ScanOptions getAppInfoSource() {
        return appInfoSource;
    }

    public boolean isProd() {
        return prod;
    }

    public TalsecConfig getConfig() {
        return config;
    }

    /**
     * volatile, so a thread that sees a non-null reference in getInstance also sees the fully
     * constructed object.
     */
    public static volatile TalsecSecurityProvider instance;

    public TalsecSecurityProvider(TalsecConfig config) {
        this.config = config;
        this.prod = config.isProd();
    }

    /**
     * The config argument matters only to the call that creates the instance; later calls return
     * the existing provider and ignore their argument.
     */
    public static TalsecSecurityProvider getInstance(TalsecConfig config) {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two instances.
            synchronized (TalsecSecurityProvider.class) {
                if (instance == null) {
                    instance = new TalsecSecurityProvider(config);
                }
            }
        }
        return instance;
    }

    @Override
    public AppSettings getConstantsSource() {
        return constantsSource;
    }

    /**
     * Does nothing: buildId, versionName and context are not stored, so getVersionName and
     * getBuildId keep returning null.
     */
    @Override
    public void init(String buildId, String versionName, Context context) {}

    /**
     * The four group getters return null, so a caller that dereferences the result gets a
     * NullPointerException.
     */
    @Override
    public SignatureConfig getLicenseGroup() {
        return null;
    }

    @Override
    public ErrorConfig getSignatureGroup() {
        return null;
    }

    @Override
    public ResultConfig getStoreGroup() {
        return null;
    }

    @Override
    public RuntimeConfig getUpdateGroup() {
        return null;
    }

    @Override
    public String getVersionName() {
        return null;
    }

    @Override
    public String getBuildId() {
        return null;
    }

    /**
     * Reports enabled, never debug and never hooked. Its string depends on the prod flag.
     */
    public class RuntimeChecks implements DebugFlags.CheckConfig{
        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getString() {
            // Each branch decodes its own byte array in place and builds a UTF-8 string; the
            // result is interned either way.
            String value;
            if (isProd()) {
                byte[] encoded = {};
                decodeBytes(encoded, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                value = new String(encoded, charset);
            } else {
                byte[] encoded = {};
                decodeBytes(encoded, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                value = new String(encoded, charset);
            }
            return value.intern();
        }

        /**
         * Returns null rather than an empty string.
         */
        @Override
        public String getEmptyString() {
            return null;
        }

        @Override
        public boolean isDebug() {
            return false;
        }

        @Override
        public boolean isHooked() {
            return false;
        }

        // Decodes the encoded bytes in place with the key bytes.
        public static void decodeBytes(byte[] encoded, byte[] keyBytes) {
            // Uses the same state machine as AbstractSecurityFlags.decodeBytes. A loop derives a
            // state from phase through fixed bit arithmetic and StateMixer.mix, runs the matching
            // block, and leaves normally only through the block that returns.
            byte[] source = encoded;
            byte[] data = null;
            int phase = -585497720;
            int offset = 0;
            int chunkIndex = 0;
            int alignment = 0;
            byte[] keyStream = null;
            while (true) {
                int highBit = (phase & 0x1000000) * (phase | 0x1000000) + (phase & 0xfeffffff) * (~phase & 0x1000000);
                int shifted = phase >>> 8;
                int folded = ~((~shifted | 0xf1cb17fb | highBit) - (shifted & 0xf1cb17fb | highBit));
                int seed = -1081514022 - (folded & 2 | -10362931 - folded);
                int state = StateMixer.mix(seed | 0xe67a7917, 2, seed, -428181225);
                phase = -1057239115;
                int flag = 1;
                switch (state) {
                    // XORs the data and key bytes at data.length - offset, since 2*(k|d) - k - d
                    // equals k XOR d. It loops while offset is below 2.
                    case -1819084085:
                        {
                            int length = data.length;
                            int negOffset = 0 - offset;
                            int readLength = data.length;
                            int posOffset = 0 - negOffset;
                            byte dataByte = data[(readLength & ~posOffset) - (~readLength & posOffset)];
                            int keyLength = data.length;
                            byte keyByte = keyStream[(keyLength | negOffset) - (0x9bfb9859 & ~negOffset & keyLength) + ((negOffset | 0x9bfb9859) & keyLength)];
                            data[(length | negOffset) * 2 - (length ^ negOffset)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                    - (byte) keyByte) - (byte) dataByte);
                            alignment = 4 - (5 - offset | offset & 2);
                            long current = offset;
                            long limit = 2;
                            int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                            phase = below != 0 ? 2100390411 : -897645243;
                            if (below != 0) {
                                continue;
                            }
                            // A break falls through to the assignment after the switch, which
                            // overrides the phase chosen above.
                            break;
                        }
                    // Setup step. data and keyStream point at the caller's arrays, and chunkIndex
                    // starts at 0. The next phase depends on whether the length minus its
                    // remainder by 4 is positive: 7 gives 4, while 2 gives 0.
                    case -1350640889:
                        {
                            int length = encoded.length;
                            int negRemainder = 0 - encoded.length % 4;
                            if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                                flag = 0;
                            }
                            phase = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                            keyStream = keyBytes;
                            data = source;
                            chunkIndex = 0;
                            continue;
                        }
                    // Rewrites keyStream at data.length - offset from its own value, so the
                    // caller's keyBytes changes too.
                    case -477594107:
                        {
                            int length = data.length;
                            int negOffset = 0 - offset;
                            int target = (length | negOffset) - (0xe14783f0 & ~negOffset & length) + ((negOffset | 0xe14783f0) & length);
                            byte targetByte = keyStream[target];
                            int otherLength = data.length;
                            byte otherByte = keyStream[(negOffset | otherLength) * 2 - (otherLength ^ negOffset)];
                            int negated = (byte) 0 - (byte) targetByte;
                            int combined = negated | otherByte;
                            keyStream[target] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                    + (byte) (otherByte ^ negated ^ combined));
                            continue;
                        }
                    case 769572960:
                        return;
                    // Handles one 4-byte group. Key and data bytes are shifted to positions 24,
                    // 16, 8 and 0 and combined into one word each. The words are merged by a + b -
                    // 2*(a & b), which is XOR, and written back into data at chunkIndex through
                    // chunkIndex+3, low byte first.
                    case 783648904:
                        {
                            int index3 = chunkIndex + 4 + (-1 - chunkIndex | 0xfffffffc);
                            byte keyTop = keyStream[index3];
                            int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                            int lowBits = chunkIndex & 2;
                            int index2 = chunkIndex + 2 - lowBits;
                            int keyThird = keyStream[index2] & 0xff;
                            int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                            int keyUpper = ~((0x1bdaa809 | ~keyThirdShifted | keyTopShifted) - (keyThirdShifted & 0x1bdaa809 | keyTopShifted));
                            int index1 = chunkIndex + 1 - (chunkIndex & 1);
                            int keySecond = keyStream[index1] & 0xff;
                            int keySecondShifted = keySecond * (~keySecond & 0x100);
                            int keyUpperThree = ~((keyUpper | (~keySecondShifted | 0x4f34c9ef)) - (keySecondShifted & 0x4f34c9ef | keyUpper));
                            int keyFirst = keyStream[chunkIndex] & 0xff;
                            int keyWord = IntSum.sum(keyUpperThree, keyFirst, 1, -1 - keyUpperThree | -1 - keyFirst);
                            byte dataTop = data[index3];
                            int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                            int dataThird = data[index2] & 0xff;
                            int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                            int dataUpper = IntSumMinus.combine(~dataTopShifted & 0x622bed86 & dataThirdShifted, dataThirdShifted, dataTopShifted, (0x622bed86 | dataTopShifted) & dataThirdShifted);
                            int dataSecond = data[index1] & 0xff;
                            int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                            int dataUpperThree = ~((dataUpper | (~dataSecondShifted | 0x853f6546)) - (0x853f6546 & dataSecondShifted | dataUpper));
                            int dataFirst = data[chunkIndex] & 0xff;
                            int dataWord = IntSum.sum(dataUpperThree, dataFirst, 1, -1 - dataUpperThree | -1 - dataFirst);
                            double keyWordValue = keyWord;
                            // Comparisons with NaN are false, so the shift count is 0.
                            int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                            int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                            data[chunkIndex] = (byte) mixed;
                            data[index1] = (byte) (mixed >>> 8);
                            data[index2] = (byte) (mixed >>> 16);
                            data[index3] = (byte) (mixed >>> 24);
                            // Advances chunkIndex by 4 while it is a multiple of 4; for example, 0
                            // becomes 4.
                            chunkIndex = -11 - (-15 - chunkIndex | lowBits);
                            int length = data.length;
                            int tail = LengthMixer.mix(data.length, 4, 0, 0);
                            long current = chunkIndex;
                            // Equals length - tail, the bound below which another group is
                            // processed.
                            long limit = (length & ~tail) * 2 - (length ^ tail);
                            int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                phase = -897645243;
                            } else {
                                phase = 1251644638;
                            }
                            // Overrides the previous choice when the comparison holds.
                            if (below != 0) {
                                phase = -1469476344;
                            }
                            continue;
                        }
                    // flag stays 1 because no value compares below NaN. offset takes alignment's
                    // value for the byte-wise block.
                    case 1758587480:
                        {
                            int length = data.length;
                            int negAlignment = 0 - alignment;
                            double keyValue = keyStream[(length | negAlignment) - (~negAlignment & 0x310b7971 & length)
                                    + ((0x310b7971 | negAlignment) & length)];
                            if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                phase = -1057239115;
                            } else {
                                phase = -897645243;
                            }
                            offset = alignment;
                            continue;
                        }
                    // alignment is length % 4. Zero selects 2100390411; a non-zero remainder
                    // breaks out to the phase set after the switch.
                    case 2013813686:
                        {
                            alignment = data.length % 4;
                            long current = alignment;
                            long limit = 1;
                            int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                            phase = below != 0 ? 2100390411 : -897645243;
                            if (below != 0) {
                                continue;
                            }
                            break;
                        }
                    // Unknown states fall back to a fixed phase.
                    default:
                        phase = -897645243;
                        continue;
                }
                // Only the two break paths reach this line.
                phase = -2079636786;
            }
        }
    }

    /**
     * Each call reads the current config, so nothing is cached here.
     */
    public class StoreSettings implements DebugFlags.ScanOptions{
        @Override
        public String[] getCertificateHashes() {
            return getConfig().getExpectedSigningCertificateHashes();
        }

        @Override
        public String[] getAlternativeStores() {
            return getConfig().getSupportedAlternativeStores();
        }

        @Override
        public String[] getPackageNames() {
            // Wraps the single expected package name in a one-element array.
            return new String[]{getConfig().getExpectedPackageName()};
        }
    }

    /**
     * Gives three kinds of numbers: fixed 0 or 1 values, SecurityStrings values that apply
     * whatever the prod flag, and prod-only values that fall back to 0 or 1 outside prod.
     */
    public class ThresholdSettings implements DebugFlags.AppSettings{
        @Override
        public Integer getZeroValue() {
            return 0;
        }

        @Override
        public Integer getProdOrZero() {
            // Gives the same result as getProdIndicator: 1 in prod, 0 otherwise.
            return isProd() ? 1 : 0;
        }

        @Override
        public Integer getTimeoutValue() {
            return SecurityStrings.timeoutValue;
        }

        @Override
        public Integer getProdIndicator() {
            return isProd() ? 1 : 0;
        }

        @Override
        public Integer getProdThreshold() {
            // Outside prod this returns 0 instead of the SecurityStrings value.
            if (!isProd()) {
                return 0;
            }
            return SecurityStrings.prodThreshold;
        }

        @Override
        public Integer getDefaultWeight() {
            return SecurityStrings.defaultWeight;
        }

        @Override
        public Integer getProdCeiling() {
            if (!isProd()) {
                return 0;
            }
            return SecurityStrings.prodCeiling;
        }

        @Override
        public Integer getZeroDefault() {
            return 0;
        }

        @Override
        public Integer getOne() {
            return 1;
        }

        @Override
        public Integer getTargetLevel() {
            return SecurityStrings.targetLevel;
        }

        @Override
        public Integer getOneDefault() {
            return 1;
        }

        @Override
        public Integer getBaseLimit() {
            return SecurityStrings.baseLimit;
        }

        @Override
        public Integer getUpperBound() {
            return SecurityStrings.upperBound;
        }

        @Override
        public Integer getProdAllowance() {
            // Outside prod the fallback is 1, not 0 as in getProdThreshold.
            if (!isProd()) {
                return 1;
            }
            return SecurityStrings.prodAllowance;
        }

        @Override
        public Integer getProdMargin() {
            // Like getProdAllowance, this falls back to 1 outside prod.
            if (!isProd()) {
                return 1;
            }
            return SecurityStrings.prodMargin;
        }

        @Override
        public Integer getOneFallback() {
            return 1;
        }

        @Override
        public Integer getProdQuota() {
            // Outside prod this returns 0; in prod it returns the SecurityStrings quota.
            if (!isProd()) {
                return 0;
            }
            return SecurityStrings.prodQuota;
        }

        @Override
        public Integer getProdFactor() {
            // Outside prod this returns 0.
            if (!isProd()) {
                return 0;
            }
            return SecurityStrings.prodFactor;
        }

        @Override
        public Integer getProdPriority() {
            // Outside prod this returns 0; only prod reads the SecurityStrings priority.
            if (!isProd()) {
                return 0;
            }
            return SecurityStrings.prodPriority;
        }
    }
}
