/*
 * Looks for signs that the device matches known profiles: build properties, telephony values,
 * shell query output, file contents and directory presence are compared against StringTable2
 * tables and decoded constants. Each check method returns true on a hit and reports it through the
 * inherited reportEvidence, reportMatch or reportSuspicious calls. runChecks runs every check
 * inside one task and groups the results into three CheckState flags. Almost every literal is
 * rebuilt at the point of use by decodeBytes into UTF-8 bytes, then interned. The checks share no
 * fields of their own, so they can be run in any order.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Future;

public class CacheProbe extends BaseSecurityCheck2 {

    public CacheProbe(EventBus eventBus, BitFlagStore flags, ThreatListener listener) {
        super(eventBus, flags, listener);
    }

    @Override
    public void check(Context context) {
        // The entry point used by the base class; all of the work happens in runChecks.
        runChecks(context);
    }

    /**
     * Compares the output of {@link ShellUtils#execSafe} for {@code tag} with each value in {@code values};
     * the first match is reported.
     */
    public final boolean matchAny(String tag, String[] values, String threat, boolean asMatch) {
        // The command prefix is decoded on every call, so nothing is cached between calls.
        byte[] prefixBytes = {};
        decodeBytes(prefixBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The shell output must equal a candidate in full, ignoring case; a partial match is not
        // enough.
        String out = ShellUtils.execSafe(new String(prefixBytes, charset).intern() + tag);
        // A null result from execSafe counts as no evidence, so a failed query never reports
        // anything.
        if (out == null) {
            return false;
        }
        // Only the first matching value is reported because the method returns at once; an empty
        // values array gives false.
        for (String v : values) {
            if (out.equalsIgnoreCase(v)) {
                // asMatch selects the reporting channel: reportMatch when true, reportEvidence
                // when false.
                if (asMatch) {
                    reportMatch(threat, v);
                } else {
                    reportEvidence(threat, v);
                }
                return true;
            }
        }
        return false;
    }

    public final boolean reportEntry(TaggedStrings entry, String out) {
        // Only called by checkNativeRecords for entries that have no expected values, so any
        // non-empty output counts as evidence; that caller has already screened out a null output.
        if (out.isEmpty()) {
            return false;
        }
        byte[] threatBytes = {};
        decodeBytes(threatBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The evidence is the entry's label rather than the command output.
        reportEvidence(new String(threatBytes, charset).intern(), entry.getLabel());
        return true;
    }

    public final boolean checkSubscriberId(TelephonyManager tm) {
        // containsText treats a null subscriber id as no match.
        String subscriberId = tm.getSubscriberId();
        byte[] needleBytes = {};
        decodeBytes(needleBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        boolean detected = containsText(subscriberId, new String(needleBytes, charset).intern());
        if (detected) {
            byte[] threatBytes = {};
            decodeBytes(threatBytes, new byte[]{});
            // The getter is called a second time here, so the reported value is whatever it
            // returns at that moment.
            reportEvidence(new String(threatBytes, charset).intern(), tm.getSubscriberId());
        }
        return detected;
    }

    public final boolean checkVoiceMailNumber(TelephonyManager tm) {
        String voiceMailNumber = tm.getVoiceMailNumber();
        byte[] needleBytes = {};
        decodeBytes(needleBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Uses the same pattern as checkSubscriberId: a substring test on a null-safe value, then
        // the value is fetched again for the report.
        boolean detected = containsText(voiceMailNumber, new String(needleBytes, charset).intern());
        if (detected) {
            byte[] threatBytes = {};
            decodeBytes(threatBytes, new byte[]{});
            reportEvidence(new String(threatBytes, charset).intern(), tm.getVoiceMailNumber());
        }
        return detected;
    }

    public final boolean checkProcFile() {
        byte[] pathBytes = {};
        decodeBytes(pathBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String path = new String(pathBytes, charset).intern();
        // Only the first line of the decoded file is examined. A missing or unreadable file falls
        // into the catch and yields false.
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line = br.readLine();
            if (line != null) {
                byte[] markerBytes = {};
                decodeBytes(markerBytes, new byte[]{});
                if (line.contains(new String(markerBytes, charset).intern())) {
                    byte[] threatBytes = {};
                    decodeBytes(threatBytes, new byte[]{});
                    String threat = new String(threatBytes, charset).intern();
                    byte[] evidenceBytes = {};
                    decodeBytes(evidenceBytes, new byte[]{});
                    // This reports through reportMatch, not reportEvidence, and the evidence is a
                    // decoded constant rather than the line that was read.
                    reportMatch(threat, new String(evidenceBytes, charset).intern());
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public final boolean checkFileKeyword() {
        byte[] pathBytes = {};
        decodeBytes(pathBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String path = new String(pathBytes, charset).intern();
        byte[] threatBytes = {};
        decodeBytes(threatBytes, new byte[]{});
        String threat = new String(threatBytes, charset).intern();
        byte[] needleBytes = {};
        decodeBytes(needleBytes, new byte[]{});
        // checkFileLinesFor lowercases each line before the test, so the decoded needle only
        // matches if it is itself lowercase.
        return checkFileLinesFor(path, threat, new String(needleBytes, charset).intern());
    }

    public final boolean checkPathList() {
        byte[] tagBytes = {};
        decodeBytes(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String tag = new String(tagBytes, charset).intern();
        byte[] threatBytes = {};
        decodeBytes(threatBytes, new byte[]{});
        // The shell output is compared against every entry of stringGroup6; asMatch is true, so a
        // hit goes to reportMatch.
        return matchAny(
                tag, StringTable2.stringGroup6, new String(threatBytes, charset).intern(), true);
    }

    public final boolean checkSingleFile() {
        byte[] tagBytes = {};
        decodeBytes(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String tag = new String(tagBytes, charset).intern();
        byte[] valueBytes = {};
        decodeBytes(valueBytes, new byte[]{});
        // A one-element array lets a single expected value reuse matchAny.
        String[] files = new String[]{new String(valueBytes, charset).intern()};
        byte[] threatBytes = {};
        decodeBytes(threatBytes, new byte[]{});
        return matchAny(tag, files, new String(threatBytes, charset).intern(), true);
    }

    public final boolean checkAltFile() {
        byte[] tagBytes = {};
        decodeBytes(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String tag = new String(tagBytes, charset).intern();
        byte[] valueBytes = {};
        decodeBytes(valueBytes, new byte[]{});
        // This has the same shape as checkSingleFile, but the tag, value and threat come from
        // separate decoded constants.
        String[] files = new String[]{new String(valueBytes, charset).intern()};
        byte[] threatBytes = {};
        decodeBytes(threatBytes, new byte[]{});
        return matchAny(tag, files, new String(threatBytes, charset).intern(), true);
    }

    public final boolean checkBoardName() {
        String board = Build.BOARD;
        // Build.BOARD is checked for null before it is lowercased, and English locale rules keep
        // the lowercasing independent of the device language.
        if (board != null) {
            String lower = board.toLowerCase(Locale.ENGLISH);
            byte[] needleBytes = {};
            decodeBytes(needleBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            if (containsText(lower, new String(needleBytes, charset).intern())) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                String threat = new String(threatBytes, charset).intern();
                byte[] evidenceBytes = {};
                decodeBytes(evidenceBytes, new byte[]{});
                // The evidence is a fixed decoded string, not the board value, so reports do not
                // vary from device to device.
                reportEvidence(threat, new String(evidenceBytes, charset).intern());
                return true;
            }
        }
        return false;
    }

    public final boolean checkBootloader() {
        String bootloader = Build.BOOTLOADER;
        if (bootloader != null) {
            // This is the same lowercase substring test as checkBoardName, applied to
            // Build.BOOTLOADER.
            String lower = bootloader.toLowerCase(Locale.ENGLISH);
            byte[] needleBytes = {};
            decodeBytes(needleBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            if (containsText(lower, new String(needleBytes, charset).intern())) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                String threat = new String(threatBytes, charset).intern();
                byte[] evidenceBytes = {};
                decodeBytes(evidenceBytes, new byte[]{});
                reportEvidence(threat, new String(evidenceBytes, charset).intern());
                return true;
            }
        }
        return false;
    }

    public final boolean checkBrand() {
        int i = 0;
        // The substring test is case-sensitive. The scan stops at the first table entry found in
        // Build.BRAND, and that entry, not the brand itself, is reported.
        while (i < StringTable2.brands.length) {
            if (Build.BRAND.contains(StringTable2.brands[i])) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportEvidence(new String(threatBytes, charset).intern(), StringTable2.brands[i]);
                return true;
            }
            i++;
        }
        return false;
    }

    public final boolean checkDevice() {
        int i = 0;
        while (i < StringTable2.devices.length) {
            // Uses the same first-hit scan as checkBrand, over Build.DEVICE and
            // StringTable2.devices.
            if (Build.DEVICE.contains(StringTable2.devices[i])) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportEvidence(new String(threatBytes, charset).intern(), StringTable2.devices[i]);
                return true;
            }
            i++;
        }
        return false;
    }

    public final boolean checkFingerprint() {
        int i = 0;
        while (i < StringTable2.fingerprints.length) {
            // Uses the same first-hit scan, over Build.FINGERPRINT; any table entry that appears
            // anywhere in the fingerprint counts.
            if (Build.FINGERPRINT.contains(StringTable2.fingerprints[i])) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportEvidence(new String(threatBytes, charset).intern(), StringTable2.fingerprints[i]);
                return true;
            }
            i++;
        }
        return false;
    }

    public final boolean checkInstalledApps() {
        byte[] tagBytes = {};
        decodeBytes(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String tag = new String(tagBytes, charset).intern();
        byte[] threatBytes = {};
        decodeBytes(threatBytes, new byte[]{});
        // asMatch is false, so a hit against stringGroup4 is reported through reportEvidence.
        return matchAny(tag, StringTable2.stringGroup4, new String(threatBytes, charset).intern(), false);
    }

    public final boolean checkHardware() {
        int i = 0;
        while (i < StringTable2.hardwareNames.length) {
            // Uses the same first-hit, case-sensitive scan, over Build.HARDWARE.
            if (Build.HARDWARE.contains(StringTable2.hardwareNames[i])) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportEvidence(new String(threatBytes, charset).intern(), StringTable2.hardwareNames[i]);
                return true;
            }
            i++;
        }
        return false;
    }

    public final boolean checkManufacturer() {
        int i = 0;
        while (i < StringTable2.manufacturers.length) {
            // Uses the same first-hit, case-sensitive scan, over Build.MANUFACTURER.
            if (Build.MANUFACTURER.contains(StringTable2.manufacturers[i])) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportEvidence(new String(threatBytes, charset).intern(), StringTable2.manufacturers[i]);
                return true;
            }
            i++;
        }
        return false;
    }

    public final boolean checkModel() {
        int i = 0;
        while (i < StringTable2.models.length) {
            // Uses the same first-hit, case-sensitive scan, over Build.MODEL.
            if (Build.MODEL.contains(StringTable2.models[i])) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportEvidence(new String(threatBytes, charset).intern(), StringTable2.models[i]);
                return true;
            }
            i++;
        }
        return false;
    }

    public final boolean checkAppPath() {
        byte[] tagBytes = {};
        decodeBytes(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String tag = new String(tagBytes, charset).intern();
        byte[] valueBytes = {};
        decodeBytes(valueBytes, new byte[]{});
        String[] files = new String[]{new String(valueBytes, charset).intern()};
        byte[] threatBytes = {};
        decodeBytes(threatBytes, new byte[]{});
        // This is a single-value matchAny with asMatch false, so a hit is reported as evidence.
        return matchAny(tag, files, new String(threatBytes, charset).intern(), false);

    }


    public final boolean checkProduct() {
        int i = 0;
        while (i < StringTable2.products.length) {
            // Unlike the other Build scans, this one tests for null before calling contains. With
            // a null PRODUCT it runs through the whole table and returns false.
            if (Build.PRODUCT != null && Build.PRODUCT.contains(StringTable2.products[i])) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportEvidence(new String(threatBytes, charset).intern(), StringTable2.products[i]);
                return true;
            }
            i++;
        }
        return false;
    }

    public final boolean checkNativeRecords() {
        boolean found = false;
        int i = 0;
        // Each entry gets its own shell query built from the decoded prefix plus the entry's
        // label.
        while (i < StringTable2.namedStringEntries.length) {
            byte[] prefixBytes = {};
            decodeBytes(prefixBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String out = ShellUtils.execSafe(new String(prefixBytes, charset).intern() + StringTable2.namedStringEntries[i].getLabel());
            if (out != null) {
                // The bitwise OR does not short-circuit, so every entry is queried and reported
                // even after an earlier hit. Entries with no expected values go to reportEntry,
                // which accepts any non-empty output; the others go to matchEntry, which needs an
                // exact value.
                found = found | (StringTable2.namedStringEntries[i].getEntries() == null ?
                        reportEntry(StringTable2.namedStringEntries[i], out) :
                        matchEntry(StringTable2.namedStringEntries[i], out));
            }
            i++;
        }
        return found;
    }

    public final boolean checkRadioVersion() {
        boolean found = false;
        String radioVersion = Build.getRadioVersion();
        if (radioVersion != null) {
            byte[] expectedBytes = {};
            decodeBytes(expectedBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // The radio version must equal the decoded value in full, ignoring case. A null
            // version, which getRadioVersion can return, skips the check.
            if (radioVersion.equalsIgnoreCase(new String(expectedBytes, charset).intern())) {
                found = true;
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                String threat = new String(threatBytes, charset).intern();
                byte[] evidenceBytes = {};
                decodeBytes(evidenceBytes, new byte[]{});
                // This is reported as a match rather than as evidence.
                reportMatch(threat, new String(evidenceBytes, charset).intern());
            }
        }
        return found;
    }

    public final boolean checkSerial() {
        String serial = Build.SERIAL;
        if (serial != null) {
            // The serial is lowercased under English rules before the substring test, the same
            // pattern as checkBoardName.
            String serialLower = serial.toLowerCase(Locale.ENGLISH);
            byte[] needleBytes = {};
            decodeBytes(needleBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            if (containsText(serialLower, new String(needleBytes, charset).intern())) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                String threat = new String(threatBytes, charset).intern();
                byte[] evidenceBytes = {};
                decodeBytes(evidenceBytes, new byte[]{});
                reportEvidence(threat, new String(evidenceBytes, charset).intern());
                return true;
            }
        }
        return false;
    }

    public final boolean checkDeviceSignatures() {
        DeviceChecks dc = new DeviceChecks();
        // Only the first signature in the returned list is reported. It goes out twice: its label
        // as evidence and its JSON form as a suspicious detail.
        ArrayList<DeviceChecks.DeviceSignature> found = (ArrayList) dc.getMatches();
        // An empty list means no signature matched, and nothing is reported.
        if (!found.isEmpty()) {
            byte[] threatBytes = {};
            decodeBytes(threatBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            reportEvidence(new String(threatBytes, charset).intern(), found.get(0).getLabel());
            byte[] detailBytes = {};
            decodeBytes(detailBytes, new byte[]{});
            reportSuspicious(new String(detailBytes, charset).intern(), found.get(0).toJson());
            return true;
        }
        return false;

    }

    public final boolean checkProcessFile() {
        byte[] pathBytes = {};
        decodeBytes(pathBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String path = new String(pathBytes, charset).intern();
        byte[] threatBytes = {};
        decodeBytes(threatBytes, new byte[]{});
        String threat = new String(threatBytes, charset).intern();
        byte[] needleBytes = {};
        decodeBytes(needleBytes, new byte[]{});
        // Delegates to checkFileLinesFor, which scans every line, unlike checkProcFile, which
        // reads only the first.
        return checkFileLinesFor(path, threat, new String(needleBytes, charset).intern());
    }

    public final boolean checkDirectories() {
        int i;
        // The scan stops at the first path that exists and is a directory. The reported evidence
        // is a fixed decoded string, not the path.
        for (i = 0; i < StringTable2.directories.length; i++) {
            File f = new File(StringTable2.directories[i]);
            try {
                if (f.exists() && f.isDirectory()) {
                    byte[] threatBytes = {};
                    decodeBytes(threatBytes, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    String threat = new String(threatBytes, charset).intern();
                    byte[] evidenceBytes = {};
                    decodeBytes(evidenceBytes, new byte[]{});
                    reportEvidence(threat, new String(evidenceBytes, charset).intern());
                    return true;
                }
            } catch (SecurityException ignored) {
            }
        }
        return false;
    }

    public final boolean matchEntry(TaggedStrings entry, String out) {
        String[] values = entry.getEntries();
        // A null entries array yields false here, although checkNativeRecords sends such entries
        // to reportEntry instead.
        if (values == null) {
            return false;
        }
        boolean found = false;
        // Comparison is exact and case-sensitive, unlike matchAny. There is no early exit, so a
        // value that appears twice in the array is reported twice.
        for (String v : values) {
            if (out.equals(v)) {
                byte[] threatBytes = {};
                decodeBytes(threatBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                String threat = new String(threatBytes, charset).intern();
                String tag = entry.getLabel();
                byte[] separatorBytes = {};
                decodeBytes(separatorBytes, new byte[]{});
                // The evidence is the label, a decoded separator and the output joined together.
                reportEvidence(threat, tag + new String(separatorBytes, charset).intern() + out);
                found = true;
            }
        }
        return found;
    }

    public final boolean containsText(String haystack, String needle) {
        // A null haystack gives false rather than throwing. A null needle would throw, as
        // String.contains requires a non-null argument.
        return haystack != null && haystack.contains(needle);
    }

    public final boolean checkSimSerial(TelephonyManager tm) {
        String simSerialNumber = tm.getSimSerialNumber();
        byte[] needleBytes = {};
        decodeBytes(needleBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Uses the same null-safe substring test as the other telephony checks, on the SIM serial
        // number.
        boolean detected = containsText(simSerialNumber, new String(needleBytes, charset).intern());
        if (detected) {
            byte[] threatBytes = {};
            decodeBytes(threatBytes, new byte[]{});
            reportEvidence(new String(threatBytes, charset).intern(), tm.getSimSerialNumber());
        }
        return detected;
    }

    /**
     * Returns TelephonyManager or {@code null} if not available or permission is missing.
     */
    public final TelephonyManager getTelephonyManager(Context context) {
        // From API 29 (Q) on, the method always returns null, so checkTelephony reports nothing
        // there no matter what permissions are held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        byte[] permissionBytes = {};
        decodeBytes(permissionBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The service is looked up only when the decoded permission is granted; otherwise the
        // result is null.
        if (context.checkSelfPermission(new String(permissionBytes, charset).intern()) == PackageManager.PERMISSION_GRANTED) {
            byte[] serviceBytes = {};
            decodeBytes(serviceBytes, new byte[]{});
            return (TelephonyManager) context.getSystemService(new String(serviceBytes, charset).intern());
        } else {
            return null;
        }
    }

    public void runChecks(Context context) {
        // The whole check sequence runs inside the lambda passed to execute, and the resulting
        // Future goes to publish.
        Future<CheckState> res = execute(() -> {
            boolean buildEv = false;

            // Compound OR assignment does not short-circuit, so every build-related check runs and
            // reports even after one has already found something.
            buildEv |= checkProduct();
            buildEv |= checkManufacturer();
            buildEv |= checkBrand();
            buildEv |= checkDevice();
            buildEv |= checkModel();
            buildEv |= checkHardware();
            buildEv |= checkFingerprint();
            buildEv |= checkDirectories();
            buildEv |= checkDeviceSignatures();
            buildEv |= checkBoardName();
            buildEv |= checkBootloader();
            buildEv |= checkSerial();
            buildEv |= checkInstalledApps();
            buildEv |= checkAppPath();
            buildEv |= checkProcessFile();
            buildEv |= checkFileKeyword();

            // checkTelephony uses a short-circuiting OR inside, so at most one telephony value is
            // reported per run.
            boolean telEv = checkTelephony(context);

            // checkNativeRecords starts the system group; the checks after it are ORed in without
            // short-circuiting.
            boolean systemEv = checkNativeRecords();

            systemEv |= checkRadioVersion();
            systemEv |= checkPathList();
            systemEv |= checkSingleFile();
            systemEv |= checkAltFile();
            systemEv |= checkProcFile();

            // Each flag is negated, so true in CheckState means that group found no evidence. For
            // example, a single Build.MODEL hit gives buildEv true, which is stored as false in
            // the first flag.
            return new CheckState(!buildEv, !telEv, !systemEv);
        });
        publish(res);
    }

    /**
     * Decodes {@code data} in place with {@code key}; the key array is modified as well.
     */
    private static void decodeBytes(byte[] data, byte[] key) {
        // data is transformed in place through the target alias. The state value below is only a
        // dispatch token: each switch case does one step and sets the next token.
        byte[] source = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int tail = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] target = null;
        while (true) {
            // The next few lines mix state into the value that the switch dispatches on.
            int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int mixedState = ~((~stateShifted | 0xbeb383ec | stateBit) - (stateShifted & 0xbeb383ec | stateBit));
            int selector = -1171264002 - (mixedState & 2 | -130029571 - mixedState);
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        // Prepares the next step of the trailing-byte pass. In Java every
                        // comparison with NaN is false, so the comparison expression evaluates to
                        // 1, the test is false and the second state is always chosen. tailIndex
                        // starts at the number of trailing bytes.
                        int length = target.length;
                        int negTail = 0 - tail;
                        double probe = (byte) keyBytes[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1)];
                        state = ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = tail;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        // remainder is length % 4, because the double negation cancels.
                        int remainder = 0 - (0 - data.length % 4);
                        int hasWords;
                        // The left side reduces to length - remainder, so hasWords is 1 only when
                        // at least one full 4-byte word exists. For example, length 7 gives 7 - 3
                        // = 4, so hasWords is 1; length 3 gives 0.
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            hasWords = 0;
                        } else {
                            hasWords = 1;
                        }
                        state = hasWords != 0 ? -1515449616 : 935800592;
                        if (hasWords == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        // position reduces to target.length - tailIndex, the trailing byte that is
                        // currently being handled.
                        int position = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[position];
                        int otherLength = target.length;
                        byte other = keyBytes[(negIndex | otherLength) - (0x45569591 & ~negIndex & otherLength) + ((negIndex | 0x45569591) & otherLength)];
                        // The expression reduces to other + current, truncated to a byte. This is
                        // where the key array is changed in place.
                        keyBytes[position] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // With offset a multiple of 4, index3, index2 and index1 reduce to offset
                        // + 3, offset + 2 and offset + 1. For example, offset 4 addresses bytes 4,
                        // 5, 6 and 7.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyByte2Bits = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntSum.sum(keyByte2Bits, keyHighBits, 1, -1 - keyByte2Bits | -1 - keyHighBits);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyByte1Bits = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = keyByte1Bits - 1 - (~keyUpper | keyByte1Bits);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // The four key bytes at the same positions are packed into keyWord.
                        int keyWord = ~((keyByte0 | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyByte0));
                        byte dataHigh = (byte) target[index3];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataByte1 = target[index1] & 0xff;
                        int dataByte1Bits = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        int dataByte2Bits = dataByte2 * (~dataByte2 & 0x10000);
                        double keyWordValue = keyWord;
                        // Comparisons with NaN are false, so the shift amount is 1 >>> 31, which
                        // is 0, and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPartial = -659933419 - (dataHighBits & 2 | 1983400305 - dataHighBits);
                        int dataPartial2 = (dataPartial ^ ~dataByte2Bits) + (dataPartial | dataByte2Bits) * 2 + 1;
                        int dataPartial3 = (dataPartial2 ^ dataByte0) + (dataPartial2 & dataByte0) * 2;
                        int dataWord = (dataPartial3 | dataByte1Bits) - (0x8249843b & ~dataByte1Bits & dataPartial3) + ((dataByte1Bits | 0x8249843b) & dataPartial3);
                        // The data word is combined with the key word through StateMixer.mix, and
                        // the result is written back to the same four positions, low byte first.
                        int result = StateMixer.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // For offsets that are multiples of 4, this reduces to offset + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long offsetValue = offset;
                        // limit reduces to length - length % 4, the end of the last full word. For
                        // length 10, the words at offsets 0 and 4 are processed, and offset 8
                        // stops the loop.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (offsetValue < limit ? -1 : offsetValue == limit ? 0 : 1) >>> 31 & 1;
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
                        // tail is the number of bytes left over after the full words; noTail is
                        // set when that number is 0.
                        tail = target.length % 4;
                        long tailValue = tail;
                        long one = 1;
                        int noTail = (tailValue < one ? -1 : tailValue == one ? 0 : 1) >>> 31 & 1;
                        state = noTail != 0 ? -1216566512 : 935800592;
                        if (noTail != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int posIndex = 0 - negIndex;
                        int combined = posIndex | length;
                        int dataLength = target.length;
                        // The data byte, the key byte and the write position all reduce to
                        // target.length - tailIndex. With length 7 and tail 3, the positions are
                        // 4, 5 and 6.
                        byte dataByte = target[(posIndex ^ dataLength) - (~dataLength & posIndex) * 2];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(negIndex | keyLength) * 2 - (keyLength ^ negIndex)];
                        target[combined - posIndex * 2 + (length ^ posIndex ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // This reduces to tailIndex - 1, and notDone is set once tailIndex was
                        // below 2, that is, after the last trailing byte.
                        tail = ~tailIndex + tailIndex * 2;
                        long indexValue = tailIndex;
                        long two = 2;
                        int notDone = (indexValue < two ? -1 : indexValue == two ? 0 : 1) >>> 31 & 1;
                        state = notDone != 0 ? -1216566512 : 935800592;
                        if (notDone != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            state = 935800592;
        }
    }

    public final boolean checkTelephony(Context context) {
        boolean found = false;
        TelephonyManager tm = getTelephonyManager(context);
        // A missing TelephonyManager, which is always the case on API 29 and later, means no
        // telephony evidence.
        if (tm == null) {
            return false;
        }
        // The short-circuiting OR stops at the first telephony value that matches, so at most one
        // of them is reported.
        found = checkLine1Number(tm) || checkSubscriberId(tm) || checkSimSerial(tm) || checkVoiceMailNumber(tm);
        return found;
    }

    public final boolean checkFileLinesFor(String path, String threat, String needle) {
        // Every line is read until the end of the file. Missing files and read errors are
        // swallowed by the catch and give false.
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are lowercased under English rules before the test. The needle, not the
                // line, is reported, and scanning stops at the first hit.
                if (line.toLowerCase(Locale.ENGLISH).contains(needle)) {
                    reportEvidence(threat, needle);
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public final boolean checkLine1Number(TelephonyManager tm) {
        String line1Number = tm.getLine1Number();
        byte[] needleBytes = {};
        decodeBytes(needleBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        boolean detected = containsText(line1Number, new String(needleBytes, charset).intern());
        if (detected) {
            byte[] threatBytes = {};
            decodeBytes(threatBytes, new byte[]{});
            reportEvidence(new String(threatBytes, charset).intern(), tm.getLine1Number());
        }
        return detected;
    }
}
