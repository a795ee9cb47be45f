/*
 * Decides whether a touch arrived while another window covered the app, using the obscured and
 * partially-obscured motion-event flags, and reports its findings through inherited report
 * methods. onInputEvent is the entry point: motion events go to checkObscuredTouch, other events
 * are reported as text, and every call reports a CheckState, plus a detection when that state has
 * an inactive part. If the bus was enabled at construction, an obscured touch triggers a throttled
 * scan for installed packages granted one particular permission, and that list is reported only
 * when the set of packages changes. Without scanning, only the first obscured touch reports
 * detail.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ObscuredTouchDetector extends AbstractHandler {

    /**
     * Sets the minimum gap between package scans; shouldRescan needs strictly more than 5000 ms
     * since the last scan.
     */
    public static final long CHECK_INTERVAL_MS = 5 * 1000L;

    /**
     * This is fixed at construction from bus.isEnabled(), so a later change on the bus does not
     * switch modes.
     */
    public final boolean usesPackageScan;

    public final Context appContext;

    /**
     * Holds the last reported package set; because it starts empty, a first scan that finds
     * nothing compares equal and no list is reported.
     */
    public Set<String> obscuringPackages = new HashSet<>();

    /**
     * A value of zero makes the first shouldRescan call succeed, because the current time is far
     * past 5000 ms.
     */
    public long lastCheckTime = 0L;
    public List<String> packageList = new ArrayList<>();

    /**
     * This is read only when package scanning is off, so that detail is reported for one touch
     * only.
     */
    public boolean firstEvent = true;

    public ObscuredTouchDetector(EventBus bus, Context c) {
        super(bus);
        this.appContext = c;
        this.usesPackageScan = bus.isEnabled();
    }

    /**
     * Returns the first description when the fully-obscured flag is set, and the second otherwise,
     * for example for an event that carries only FLAG_WINDOW_IS_PARTIALLY_OBSCURED.
     */
    public final String describeFlags(int flags) {
        String description;
        if (hasFlag(flags, MotionEvent.FLAG_WINDOW_IS_OBSCURED)) {
            byte[] encoded = {};
            unmaskBytes(encoded, new byte[]{});
            description = new String(encoded, StandardCharsets.UTF_8);
        } else {
            byte[] encoded = {};
            unmaskBytes(encoded, new byte[]{});
            description = new String(encoded, StandardCharsets.UTF_8);
        }
        return description.intern();
    }

    public static final String FIRST_LABEL;
    public static final String SECOND_LABEL;

    static {
        byte[] first = {};
        unmaskBytes(first, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        FIRST_LABEL = new String(first, charset).intern();
        byte[] second = {};
        unmaskBytes(second, new byte[]{});
        SECOND_LABEL = new String(second, charset).intern();
    }

    /**
     * Returns true only when every bit of expected is set in flags: flags 0x5 with expected 0x4
     * gives true, and an expected value of 0 always gives true.
     */
    public final boolean hasFlag(int flags, int expected) {
        return (flags & expected) == expected;
    }

    public final List<String> listInstalledPackages(Context c) {
        // A null package manager yields an empty list; GET_PERMISSIONS is needed so that
        // requestedPermissions is filled in.
        PackageManager pckgMgr = c.getPackageManager();
        if (pckgMgr == null)
            return new ArrayList<>(0);
        return filterPackagesRequestingPermission(pckgMgr.getInstalledPackages(PackageManager.GET_PERMISSIONS));
    }

    public final List<String> filterPackagesRequestingPermission(List<PackageInfo> packages) {
        List<String> obsPackages = new ArrayList<>(30);
        for (PackageInfo p : packages)
            if (p.requestedPermissions != null && p.requestedPermissions.length > 0) {
                // requestedPermissions and requestedPermissionsFlags are parallel arrays, so i
                // refers to the same permission in both.
                for (int i = 0; i < p.requestedPermissions.length; i++) {
                    byte[] permission = {};
                    unmaskBytes(permission, new byte[]{});
                    if (p.requestedPermissions[i].equals(new String(permission, StandardCharsets.UTF_8).intern())) {
                        if (p.requestedPermissionsFlags != null &&
                                (p.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            // A package counts only when the permission is granted; a request that
                            // was not granted is skipped.
                            obsPackages.add(p.packageName);
                        }
                        // The first match ends the search in this package whether or not it was
                        // granted, so a package is added at most once.
                        break;
                    }
                }
            }
        return obsPackages;
    }

    public final boolean shouldRescan() {
        long now = System.currentTimeMillis();
        // With lastCheckTime at 0 the first call rescans; a call 3000 ms after a rescan returns
        // false and leaves lastCheckTime unchanged, so the gap is measured from the last rescan.
        if (now - lastCheckTime > CHECK_INTERVAL_MS) {
            lastCheckTime = now;
            return true;
        }
        return false;
    }

    public final boolean hasSameObscuringPackages(Set<String> other) {
        // Set equality ignores order, so the same packages found in a different order count as
        // unchanged.
        return obscuringPackages.equals(other);
    }

    /**
     * Decodes {@code data} in place with {@code key}: whole 4-byte words first, then the remaining tail bytes.
     */
    private static void unmaskBytes(byte[] data, byte[] key) {
        // source aliases data, so all decoding is written straight into the caller's array; one
        // step also rewrites key bytes, which is why each call passes a fresh key.
        byte[] source = data;
        byte[] mask = null;
        int tailRemaining = 0;
        int offset = 0;
        int tailCurrent = 0;
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            int lowByteShifted = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int highBytes = state >>> 8;
            int flag = 1;
            int rotated = IntSum.sum(highBytes, lowByteShifted, 1, -1 - highBytes | -1 - lowByteShifted);
            int shifted = (rotated ^ 0xf3f8baed) + (rotated & 0xf3f8baed) * 2;
            // The selector is computed from state, so the state values assigned below are not
            // themselves case labels.
            switch (shifted - 814310662 - (shifted & 0xcf769afa) * 2) {
                // Tail start: reads the key byte at length - tailRemaining, the first tail
                // position, and copies the remaining count into tailCurrent for the byte step.
                case -2000520841: {
                    int length = buffer.length;
                    int back = 0 - (0 - tailRemaining);
                    double keyValue = mask[(length & ~back) * 2 - (length ^ back)];
                    // a comparison with NaN is always false
                    if (keyValue < Double.NaN) {
                        flag = 0;
                    }
                    state = flag != 0 ? 1565752577 : 1621215041;
                    if (flag == 0) {
                        state = -1164716566;
                    }
                    tailCurrent = tailRemaining;
                    continue;
                }
                // Word step: takes the four bytes from offset of both arrays, adds a fixed
                // constant to the key word, XORs that into the data word and writes the result
                // back to the same four positions, lowest byte at offset.
                case -870579640: {
                    // When offset is a multiple of 4, fourth is offset + 3 and third is offset +
                    // 2.
                    int fourth = offset - 1 - (offset | 0xfffffffc);
                    byte keyTop = mask[fourth];
                    int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                    int third = offset + 3 + (-1 - offset | 0xfffffffd);
                    int keyThird = mask[third] & 0xff;
                    int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                    int keyHigh = ~((0xb46b5cf6 | ~keyThirdShifted | keyTopShifted) - (keyThirdShifted & 0xb46b5cf6 | keyTopShifted));
                    int second = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                    int keySecond = mask[second] & 0xff;
                    int keySecondShifted = keySecond * (~keySecond & 0x100);
                    int keyFirst = mask[offset] & 0xff;
                    int keyWord = (keySecondShifted + keyHigh - (keySecondShifted & keyHigh) & ~keyFirst) + keyFirst;
                    byte dataTop = buffer[fourth];
                    int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                    int dataThird = buffer[third] & 0xff;
                    int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                    int dataHigh = ~((dataTopShifted | (~dataThirdShifted | 0xaf2f3113)) - (dataThirdShifted & 0xaf2f3113 | dataTopShifted));
                    int dataSecond = buffer[second] & 0xff;
                    int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                    int dataUpper = IntSum.sum(dataSecondShifted, dataHigh, 1, -1 - dataSecondShifted | -1 - dataHigh);
                    int dataWord = dataUpper - 1 - (~(buffer[offset] & 0xff) | dataUpper);
                    double keyWordValue = keyWord;
                    // a comparison with NaN is always false, so the shift is 0
                    int shiftedKey = keyWord << (keyWordValue < Double.NaN ? 1 : 0);
                    int adjustedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                    // mixed equals adjustedKey XOR dataWord, computed as their sum minus twice
                    // their common bits.
                    int mixed = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                    buffer[offset] = (byte) mixed;
                    buffer[second] = (byte) (mixed >>> 8);
                    buffer[third] = (byte) (mixed >>> 16);
                    buffer[fourth] = (byte) (mixed >>> 24);
                    // This equals offset + 4; the word step repeats while offset stays below
                    // length minus the computed tail.
                    offset = (offset ^ 4) + (offset & 4) * 2;
                    int length = buffer.length;
                    int tail = LengthMixer.mix(buffer.length, 4, 0, 0);
                    long next = offset;
                    long limit = (length & ~tail) * 2 - (length ^ tail);
                    if (next < limit) {
                        state = 1910359311;
                        continue;
                    }
                    break;
                }
                // Tail setup: tailRemaining is the count of bytes after the last whole word, from
                // 0 to 3; when it is 0, no tail step runs.
                case -97532338: {
                    tailRemaining = buffer.length % 4;
                    boolean noTail = tailRemaining < 1;
                    state = noTail ? 986083301 : 1621215041;
                    if (noTail) {
                        continue;
                    }
                    state = -1138188205;
                    continue;
                }
                // Key adjustment: the key byte at target becomes the sum of itself and another key
                // byte, which wraps within a byte.
                case 298177592: {
                    int length = buffer.length;
                    int negated = 0 - tailCurrent;
                    int target = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negated, -4, 1, length), negated * 3, 1);
                    byte current = mask[target];
                    int length1 = buffer.length;
                    int restored = 0 - negated;
                    int combined = restored | length1;
                    byte other = mask[ReverseArithmeticOps.subtractProductAdd(restored, 2, combined, length1 ^ restored ^ combined)];
                    mask[target] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                    state = 1565752577;
                    continue;
                }
                // This is the loop's only return.
                case 373627814:
                    return;
                // Tail byte step: stores a key-byte XOR data-byte at index length - tailCurrent,
                // then sets tailRemaining to tailCurrent - 1. For a 6-byte array with a 2-byte
                // tail, index 4 is written with tailCurrent 2 and index 5 with tailCurrent 1,
                // after which lastTail ends the tail.
                case 975213712: {
                    int length = buffer.length;
                    int negated = 0 - tailCurrent;
                    int length1 = buffer.length;
                    int inverted = ~negated;
                    byte current = buffer[(length1 | negated) - (0xd8e528c6 & inverted & length1) + ((0xd8e528c6 | negated) & length1)];
                    int length2 = buffer.length;
                    byte keyByte = mask[(length2 ^ inverted) + (length2 | negated) * 2 + 1];
                    buffer[(length | negated) * 2 - (length ^ negated)] = (byte) ((byte) ((byte) keyByte - (byte) current)
                            + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                    tailRemaining = ~tailCurrent + tailCurrent * 2;
                    boolean lastTail = tailCurrent < 2;
                    state = lastTail ? 986083301 : 1621215041;
                    if (lastTail) {
                        continue;
                    }
                    state = -1138188205;
                    continue;
                }
                // Setup step: the word step is chosen only when length - length % 4 is positive; a
                // 6-byte array has one word and a 2-byte tail, while a 3-byte array skips straight
                // to the tail.
                case 1548321255: {
                    int length = data.length;
                    int tail = 0 - (0 - data.length % 4);
                    if ((length & ~tail) - (~length & tail) <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1910359311;
                    } else {
                        state = 1621215041;
                    }
                    mask = key;
                    buffer = source;
                    offset = 0;
                    continue;
                }
                default:
                    break;
            }
            // This is reached after the word step finishes and for any selector that matches no
            // case.
            state = 1621215041;
        }
    }

    @Override
    public void onContextAttached(Context context) {
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Returns whether the event was an obscured touch; a non-motion event is reported as text and
     * counts as not obscured.
     */
    public boolean onInputEvent(InputEvent event) {
        boolean obscured;
        if (event instanceof MotionEvent) {
            obscured = checkObscuredTouch((MotionEvent) event);
        } else {
            byte[] first = {};
            unmaskBytes(first, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String name = new String(first, charset).intern();
            byte[] second = {};
            unmaskBytes(second, new byte[]{});
            reportText(name, new String(second, charset).intern());
            obscured = false;
        }
        // The middle value records whether the touch was free of obscuring; whether a detection is
        // reported below depends on hasAnyInactive for this state.
        CheckState state = new CheckState(true, !obscured, true);
        byte[] stateKey = {};
        unmaskBytes(stateKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        reportState(new String(stateKey, charset).intern(), state);
        if (state.hasAnyInactive()) {
            byte[] detectionKey = {};
            unmaskBytes(detectionKey, new byte[]{});
            reportDetection(new String(detectionKey, charset).intern());
        }
        return obscured;
    }

    /**
     * Either flag marks the touch as obscured and makes the method return true, whether or not
     * anything is reported.
     */
    public final boolean checkObscuredTouch(MotionEvent event) {
        if (
                hasFlag(event.getFlags(), MotionEvent.FLAG_WINDOW_IS_OBSCURED) ||
                        hasFlag(event.getFlags(), MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)
        ) {
            if (usesPackageScan) {
                if (shouldRescan()) {
                    packageList = listInstalledPackages(appContext);
                }
                // The set is built from the latest scan, which may come from an earlier call, so
                // neither order nor duplicates count as a change.
                HashSet<String> packageSet = new HashSet<>(packageList);
                if (!hasSameObscuringPackages(packageSet)) {
                    // The new set is stored before reporting, so the same packages are not
                    // reported again on later touches.
                    obscuringPackages = packageSet;
                    byte[] detailKey = {};
                    unmaskBytes(detailKey, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    reportDetail(new String(detailKey, charset).intern(), describeFlags(event.getFlags()));
                    byte[] listKey = {};
                    unmaskBytes(listKey, new byte[]{});
                    reportList(new String(listKey, charset).intern(), packageList);
                }
            } else if (firstEvent) {
                // The flag is cleared before reporting, so later obscured touches in this mode
                // report nothing.
                firstEvent = false;
                byte[] detailKey = {};
                unmaskBytes(detailKey, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                reportDetail(new String(detailKey, charset).intern(), describeFlags(event.getFlags()));
            }
            return true;
        }
        return false;
    }
}
