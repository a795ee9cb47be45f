/*
 * Extends BaseReport by adding app, scan and event data to the JSON the parent builds. Every key,
 * and one value, is produced at runtime by the public decode routine and interned. The constructor
 * passes appConfig and flagValue to the parent and keeps appConfig, scanResult, eventRegistry and
 * sessionId for buildReport and formatIdentity. decode is a state loop that rewrites a byte array
 * in place, combining each whole 4-byte word and then each trailing byte with the key bytes, and
 * it changes the key array while doing so. Ten key strings are decoded once when the class
 * initializes.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the inputs buildReport reads; they are public final and fixed at construction.
 */
public abstract class ObfuscatedBaseReport extends BaseReport {

    public static final String firstReportKey;
    public static final String secondReportKey;
    public static final String thirdReportKey;
    public static final String fourthReportKey;
    public static final String fifthReportKey;
    public static final String sixthReportKey;
    public static final String seventhReportKey;
    public static final String eighthReportKey;
    public static final String ninthReportKey;
    public static final String tenthReportKey;

    static {
        // Decoded in declaration order during class initialization, each from its own fresh array
        // because decode rewrites its argument.
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        firstReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        secondReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        thirdReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        fourthReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        fifthReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        sixthReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        seventhReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        eighthReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        ninthReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        tenthReportKey = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    public final CheckScope appConfig;
    public final ScanResult scanResult;
    public final EventRegistry eventRegistry;
    public final String sessionId;

    public ObfuscatedBaseReport(
            CheckScope appConfig,
            final ScanResult scanResult,
            EventRegistry eventRegistry,
            String sessionId,
            boolean flagValue
    ) {
        // appConfig goes both to the parent and to this class's own field, which buildReport and
        // formatIdentity read.
        super(appConfig, flagValue);
        this.appConfig = appConfig;
        this.scanResult = scanResult;
        this.eventRegistry = eventRegistry;
        this.sessionId = sessionId;
    }

    // Transforms data in place, word by word and then the trailing bytes, using the key bytes.
    public static void decode(byte[] data, byte[] key) {
        // Each pass first sets state to -1057239115 and then lets the chosen case override it; a
        // case that breaks instead continues with -2079636786, set after the switch. target and
        // keyBytes alias the caller's arrays, so both change in place.
        byte[] source = data;
        byte[] target = null;
        int state = -585497720;
        int tailPos = 0;
        int offset = 0;
        int remaining = 0;
        byte[] keyBytes = null;
        while (true) {
            int stateTerm = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            // The selector depends only on state, so a given state always runs the same case;
            // unmatched values go to default, which sets -897645243.
            int folded = ~((~shifted | 0xf1cb17fb | stateTerm) - (shifted & 0xf1cb17fb | stateTerm));
            int selectorBase = -1081514022 - (folded & 2 | -10362931 - folded);
            int selector = StateMixer.mix(selectorBase | 0xe67a7917, 2, selectorBase, -428181225);
            state = -1057239115;
            int flag = 1;
            switch (selector) {
                case -1819084085:
                    {
                        // Tail-byte step: the index read and written works out to length minus
                        // tailPos. The stored value equals keyByte xor dataByte, since twice the
                        // or minus both operands is their xor.
                        int length = target.length;
                        int negPos = 0 - tailPos;
                        int readLength = target.length;
                        int pos = 0 - negPos;
                        byte dataByte = target[(readLength & ~pos) - (~readLength & pos)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(keyLength | negPos) - (0x9bfb9859 & ~negPos & keyLength) + ((negPos | 0x9bfb9859) & keyLength)];
                        target[(length | negPos) * 2 - (length ^ negPos)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        // remaining becomes tailPos minus 1: tailPos 3 gives 4 - (2 | 2) = 2,
                        // tailPos 2 gives 4 - (3 | 2) = 1, and tailPos 1 gives 4 - (4 | 0) = 0.
                        remaining = 4 - (5 - tailPos | tailPos & 2);
                        long position = tailPos;
                        long limit = 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        // Below 2 means this was the last trailing byte, and the step continues
                        // with 2100390411, the state also used when there are no trailing bytes;
                        // otherwise it leaves the switch and the state set after it applies.
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        // Setup step: binds target and keyBytes, which the other steps read and
                        // which start null, and resets offset. flag picks -1469476344, the state
                        // the word step repeats with, or 1251644638, the state it ends with.
                        int length = data.length;
                        int negTail = 0 - data.length % 4;
                        if ((length | negTail) - (0x3831aa16 & ~negTail & length) + ((negTail | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        // Replaces a key byte with its sum with the key byte at length minus
                        // tailPos, wrapped to a byte; with x = -current and y = other, the
                        // expression reduces to y - x.
                        int length = target.length;
                        int negPos = 0 - tailPos;
                        int index = (length | negPos) - (0xe14783f0 & ~negPos & length) + ((negPos | 0xe14783f0) & length);
                        byte current = keyBytes[index];
                        int otherLength = target.length;
                        byte other = keyBytes[(negPos | otherLength) * 2 - (otherLength ^ negPos)];
                        int negated = (byte) 0 - (byte) current;
                        int combined = negated | other;
                        keyBytes[index] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (other ^ negated ^ combined));
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        // Word step: for an offset that is a multiple of 4, highIndex is offset+3,
                        // thirdIndex offset+2 and secondIndex offset+1, so the key and data words
                        // come from the same four positions.
                        int highIndex = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighTerm = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetBit = offset & 2;
                        int thirdIndex = offset + 2 - offsetBit;
                        int keyThird = keyBytes[thirdIndex] & 0xff;
                        int keyThirdTerm = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((0x1bdaa809 | ~keyThirdTerm | keyHighTerm) - (keyThirdTerm & 0x1bdaa809 | keyHighTerm));
                        int secondIndex = offset + 1 - (offset & 1);
                        int keySecond = keyBytes[secondIndex] & 0xff;
                        int keySecondTerm = keySecond * (~keySecond & 0x100);
                        int keyUpperThree = ~((keyUpper | (~keySecondTerm | 0x4f34c9ef)) - (keySecondTerm & 0x4f34c9ef | keyUpper));
                        int keyFirst = keyBytes[offset] & 0xff;
                        int keyWord = IntSum.sum(keyUpperThree, keyFirst, 1, -1 - keyUpperThree | -1 - keyFirst);
                        byte dataHigh = (byte) target[highIndex];
                        int dataHighTerm = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataThird = target[thirdIndex] & 0xff;
                        int dataThirdTerm = dataThird * (~dataThird & 0x10000);
                        int dataUpper = IntSumMinus.combine(~dataHighTerm & 0x622bed86 & dataThirdTerm, dataThirdTerm, dataHighTerm, (0x622bed86 | dataHighTerm) & dataThirdTerm);
                        int dataSecond = target[secondIndex] & 0xff;
                        int dataSecondTerm = dataSecond * (~dataSecond & 0x100);
                        int dataUpperThree = ~((dataUpper | (~dataSecondTerm | 0x853f6546)) - (0x853f6546 & dataSecondTerm | dataUpper));
                        int dataFirst = target[offset] & 0xff;
                        int dataWord = IntSum.sum(dataUpperThree, dataFirst, 1, -1 - dataUpperThree | -1 - dataFirst);
                        double keyWordValue = keyWord;
                        // Comparisons with NaN are false, so the shift amount is 1 >>> 31, which
                        // is 0, and keyWord is used unshifted.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // result is shiftedKey xor dataWord, using that a plus b minus twice a and
                        // b equals a xor b; its bytes are written back low byte first.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        target[offset] = (byte) result;
                        target[secondIndex] = (byte) (result >>> 8);
                        target[thirdIndex] = (byte) (result >>> 16);
                        target[highIndex] = (byte) (result >>> 24);
                        // With offsetBit 0, this is -11 - (-15 - offset), which is offset + 4.
                        offset = -11 - (-15 - offset | offsetBit);
                        int length = target.length;
                        int tail = LengthMixer.mix(target.length, 4, 0, 0);
                        long position = offset;
                        // limit equals length minus the LengthMixer value. Below it, the loop
                        // stays on -1469476344, which overrides the -897645243 set just before;
                        // otherwise it ends with 1251644638.
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (below != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = target.length;
                        int negRemaining = 0 - remaining;
                        // The key index mixes length with -remaining. The NaN comparison yields 1,
                        // so flag stays 1 and state stays -1057239115. tailPos takes the
                        // trailing-byte count for the tail step.
                        double keyValue = (byte) keyBytes[(length | negRemaining) - (~negRemaining & 0x310b7971 & length) + ((0x310b7971 | negRemaining) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailPos = remaining;
                        continue;
                    }
                case 2013813686:
                    {
                        // remaining is 0 to 3; with none, e.g. length 12, the step continues with
                        // 2100390411 and skips tail work, and otherwise it breaks to the state
                        // after the switch.
                        remaining = target.length % 4;
                        long count = remaining;
                        long limit = 1;
                        int below = (count < limit ? -1 : count == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }

    @Override
    public JSONObject buildReport() throws JSONException {
        // Builds on the parent's JSON, so parent keys are present before these eight puts.
        // JSONObject.put replaces any value already under a key, so if a decoded key matches an
        // earlier one, only the later value is kept.
        final JSONObject report = super.buildReport();
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        report.put(new String(bytes, StandardCharsets.UTF_8).intern(), ThreatReport.toJson(appConfig));
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        // Serializes the object scanResult.getResult() returns, while the next entry serializes
        // scanResult itself.
        report.put(new String(bytes, StandardCharsets.UTF_8).intern(), KeyEncoder.toJson(scanResult.getResult()));
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        report.put(new String(bytes, StandardCharsets.UTF_8).intern(), StoreHelper.toJson(scanResult));
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        report.put(new String(bytes, StandardCharsets.UTF_8).intern(), eventRegistry.toJson());
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        report.put(new String(bytes, StandardCharsets.UTF_8).intern(), appConfig.getUuid());
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        // Both the key and the value of this entry are decoded strings, decoded in that order.
        final String entryKey = new String(bytes, StandardCharsets.UTF_8).intern();
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        report.put(entryKey, new String(bytes, StandardCharsets.UTF_8).intern());
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        report.put(new String(bytes, StandardCharsets.UTF_8).intern(), appConfig.getDeviceInfo().getPackageSignature());
        bytes = new byte[]{};
        decode(bytes, new byte[]{});
        report.put(new String(bytes, StandardCharsets.UTF_8).intern(), appConfig.getPackageKey());

        return report;
    }

    /**
     * Concatenates a decoded prefix with the package signature from appConfig's device info, the
     * same signature value buildReport stores.
     */
    public String formatIdentity() {
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        return new String(bytes, StandardCharsets.UTF_8).intern() + appConfig.getDeviceInfo().getPackageSignature();
    }
}
