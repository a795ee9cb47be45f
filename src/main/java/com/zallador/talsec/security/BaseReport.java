package com.zallador.talsec.security;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseReport {
    public static final String FIRST_TEXT;
    public static final String SECOND_TEXT;
    public static final String THIRD_TEXT;
    public static final String FOURTH_TEXT;
    public static final String FIFTH_TEXT;
    public static final String SIXTH_TEXT;
    public static final String SEVENTH_TEXT;
    public static final String EIGHTH_TEXT;
    public static final String NINTH_TEXT;
    public static final String TENTH_TEXT;
    public final CheckScope settings;
    public final boolean flagValue;

    static {
        byte[] firstBytes = {};
        decodeBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        FIRST_TEXT = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decodeBytes(secondBytes, new byte[]{});
        SECOND_TEXT = new String(secondBytes, charset).intern();
        byte[] thirdBytes = {};
        decodeBytes(thirdBytes, new byte[]{});
        THIRD_TEXT = new String(thirdBytes, charset).intern();
        byte[] fourthBytes = {};
        decodeBytes(fourthBytes, new byte[]{});
        FOURTH_TEXT = new String(fourthBytes, charset).intern();
        byte[] fifthBytes = {};
        decodeBytes(fifthBytes, new byte[]{});
        FIFTH_TEXT = new String(fifthBytes, charset).intern();
        byte[] sixthBytes = {};
        decodeBytes(sixthBytes, new byte[]{});
        SIXTH_TEXT = new String(sixthBytes, charset).intern();
        byte[] seventhBytes = {};
        decodeBytes(seventhBytes, new byte[]{});
        SEVENTH_TEXT = new String(seventhBytes, charset).intern();
        byte[] eighthBytes = {};
        decodeBytes(eighthBytes, new byte[]{});
        EIGHTH_TEXT = new String(eighthBytes, charset).intern();
        byte[] ninthBytes = {};
        decodeBytes(ninthBytes, new byte[]{});
        NINTH_TEXT = new String(ninthBytes, charset).intern();
        byte[] tenthBytes = {};
        decodeBytes(tenthBytes, new byte[]{});
        TENTH_TEXT = new String(tenthBytes, charset).intern();
    }

    public BaseReport(CheckScope settings, boolean flagValue) {
        this.settings = settings;
        this.flagValue = flagValue;
    }

    public final String formatDate() {
        Calendar calendar = Calendar.getInstance();
        byte[] patternBytes = {};
        decodeBytes(patternBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String pattern = new String(patternBytes, charset).intern();
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(calendar.getTime());
    }

    public final String formatNow() {
        byte[] patternBytes = {};
        decodeBytes(patternBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return DateTimeFormatter.ofPattern(new String(patternBytes, charset).intern())
                .withLocale(Locale.ENGLISH)
                .withZone(ZoneId.systemDefault()).format(Instant.now());
    }

    public JSONObject buildReport() throws JSONException {
        JSONObject report = new JSONObject();
        byte[] scopeKeyBytes = {};
        decodeBytes(scopeKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        report.put(new String(scopeKeyBytes, charset).intern(), settings.getAppId());
        byte[] firstPairKeyBytes = {};
        decodeBytes(firstPairKeyBytes, new byte[]{});
        String firstPairKey = new String(firstPairKeyBytes, charset).intern();
        byte[] firstPairValueBytes = {};
        decodeBytes(firstPairValueBytes, new byte[]{});
        report.put(firstPairKey, new String(firstPairValueBytes, charset).intern());
        byte[] secondPairKeyBytes = {};
        decodeBytes(secondPairKeyBytes, new byte[]{});
        String secondPairKey = new String(secondPairKeyBytes, charset).intern();
        byte[] secondPairValueBytes = {};
        decodeBytes(secondPairValueBytes, new byte[]{});
        report.put(secondPairKey, new String(secondPairValueBytes, charset).intern());
        byte[] systemInfoKeyBytes = {};
        decodeBytes(systemInfoKeyBytes, new byte[]{});
        report.put(new String(systemInfoKeyBytes, charset).intern(), new DeviceInfo2().toJson());
        byte[] deviceInfoKeyBytes = {};
        decodeBytes(deviceInfoKeyBytes, new byte[]{});
        report.put(new String(deviceInfoKeyBytes, charset).intern(),
                new DeviceInfo(settings.getStorage()).toJson());
        byte[] flagKeyBytes = {};
        decodeBytes(flagKeyBytes, new byte[]{});
        report.put(new String(flagKeyBytes, charset).intern(), flagValue);
        byte[] uuidKeyBytes = {};
        decodeBytes(uuidKeyBytes, new byte[]{});
        report.put(new String(uuidKeyBytes, charset).intern(), UUID.randomUUID().toString());
        String watcherMail = settings.getWatcherMail();
        if (watcherMail != null) {
            byte[] payloadKeyBytes = {};
            decodeBytes(payloadKeyBytes, new byte[]{});
            report.put(new String(payloadKeyBytes, charset).intern(), watcherMail);
        }
        String timeKey;
        String timeValue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            byte[] timeKeyBytes = {};
            decodeBytes(timeKeyBytes, new byte[]{});
            timeKey = new String(timeKeyBytes, charset).intern();
            timeValue = formatNow();
        } else {
            byte[] timeKeyBytes = {};
            decodeBytes(timeKeyBytes, new byte[]{});
            timeKey = new String(timeKeyBytes, charset).intern();
            timeValue = formatDate();
        }
        report.put(timeKey, timeValue);
        return report;
    }

    // Transforms the bytes of output in place, driven by the bytes of input.
    public static void decodeBytes(byte[] output, byte[] input) {
        byte[] dataAlias = output;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int index = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] dataBytes = null;
        while (true) {
            int stateMask = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int mixed = IntSumMinus.combine(0x26cc2060 & ~stateMask & shiftedState, shiftedState, stateMask,
                    (stateMask | 0x26cc2060) & shiftedState);
            int selector = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            switch (~selector + (selector | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tailIndex;
                        int target = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[target];
                        int otherLength = dataBytes.length;
                        int tail = 0 - negTail;
                        int combined = tail | otherLength;
                        byte other = keyBytes[ReverseArithmeticOps.subtractProductAdd(tail, 2, combined, otherLength ^ tail ^ combined)];
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        remainder = dataBytes.length % 4;
                        long lhs = remainder;
                        long rhs = 1;
                        if (((lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int highPos = IntSumMinus.combine(0xb82b9fa4 & index, index, 3, 0xb82b9fa7 & index);
                        byte keyHigh = (byte) keyBytes[highPos];
                        int keyHighPart = (keyHigh & 0x1000000) * (keyHigh | 0x1000000)
                                + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int prevIndex = index - 1;
                        int secondPos = prevIndex - (index | 0xfffffffd);
                        int keySecond = keyBytes[secondPos] & 0xff;
                        int keySecondPart = keySecond * (~keySecond & 0x10000);
                        int keyUpper = IntSum.sum(keySecondPart, keyHighPart, 1, -1 - keySecondPart | -1 - keyHighPart);
                        int thirdPos = prevIndex - (index | 0xfffffffe);
                        int keyThird = keyBytes[thirdPos] & 0xff;
                        int keyThirdPart = keyThird * (~keyThird & 0x100);
                        int keyUpperThree = keyThirdPart - 1 - (~keyUpper | keyThirdPart);
                        int keyLow = keyBytes[index] & 0xff;
                        int keyWord = IntSum.sum(keyUpperThree, keyLow, 1, -1 - keyUpperThree | -1 - keyLow);
                        byte dataHigh = (byte) dataBytes[highPos];
                        int dataHighPart = (dataHigh & 0x1000000) * (dataHigh | 0x1000000)
                                + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataSecond = dataBytes[secondPos] & 0xff;
                        int dataUpper = (dataSecond * (~dataSecond & 0x10000) & ~dataHighPart) + dataHighPart;
                        int dataThird = dataBytes[thirdPos] & 0xff;
                        int dataThirdPart = dataThird * (~dataThird & 0x100);
                        int dataUpperThree = ~((~dataThirdPart | 0x3652d953 | dataUpper)
                                - (dataThirdPart & 0x3652d953 | dataUpper));
                        int dataLow = dataBytes[index] & 0xff;
                        int dataWord = ~((~dataUpperThree | 0x557285b4 | dataLow)
                                - (dataUpperThree & 0x557285b4 | dataLow));
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        int result = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        dataBytes[index] = (byte) result;
                        dataBytes[thirdPos] = (byte) (result >>> 8);
                        dataBytes[secondPos] = (byte) (result >>> 16);
                        dataBytes[highPos] = (byte) (result >>> 24);
                        index = (index ^ 4) + (index & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long lhs = index;
                        long rhs = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = output.length;
                        int negRemainder = 0 - output.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = input;
                        dataBytes = dataAlias;
                        index = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int otherLength = dataBytes.length;
                        byte dataByte = dataBytes[(otherLength | negTail) * 2 - (otherLength ^ negTail)];
                        int thirdLength = dataBytes.length;
                        byte keyByte = keyBytes[(negTail ^ thirdLength) + (thirdLength & negTail) * 2];
                        dataBytes[(length ^ tail) - (~length & tail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        remainder = tailIndex * 3 + ~tailIndex * 2 + 1;
                        long lhs = tailIndex;
                        long rhs = 2;
                        if (((lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = dataBytes.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length)
                                + ((negRemainder | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                default:
                    state = -365117735;
                    continue;
            }
            state = -365117735;
        }
    }
}
