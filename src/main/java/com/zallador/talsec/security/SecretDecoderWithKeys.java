/*
 * Handler that reports check state using the reporter's secondary reaction code, and stores root
 * and hook status in a BitFlagStore. report first advances the reporter's optional trace by
 * blockSize and records the state under a decoded label. It then records the secondary code with a
 * false flag when any check is inactive, and reports the code with a reason when the first check
 * is inactive. isEnabled returns true and isActive returns false.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public abstract class SecretDecoderWithKeys extends AbstractHandler {

    public final ThreatListener reporter;
    public final BitFlagStore settings;

    static {
        byte[] bytes = new byte[]{};
        deobfuscate(bytes, new byte[]{});

        primaryKeyName = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    static {
        byte[] bytes = new byte[]{};
        deobfuscate(bytes, new byte[]{});
        secondaryKeyName = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    public static final String primaryKeyName;
    public static final String secondaryKeyName;
    /**
     * Passed to the trace as the progress value each time report runs.
     */
    public static final int blockSize = 16;

    public SecretDecoderWithKeys(EventBus eventBus, BitFlagStore settings, ThreatListener reporter) {
        super(eventBus);
        this.settings = settings;
        this.reporter = reporter;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isActive() {
        // Returns false whatever the reaction codes hold.
        DebugFlags.AppSettings reactionCodes = reporter.getReactionCodes();
        reactionCodes.getSecondaryCode();
        return false;
    }

    public void report(CheckState checkState) {
        // getTrace may return null, and then the progress update is skipped.
        ScanResult.ProgressListener trace = reporter.getTrace();
        if (trace != null) {
            trace.setProgress(blockSize);
        }

        reporter.getReactionCodes().getSecondaryCode();
        byte[] bytes = new byte[]{};
        deobfuscate(bytes, new byte[]{});
        String text = new String(bytes, StandardCharsets.UTF_8).intern();
        recordState(text, checkState);
        if (checkState.hasAnyInactive()) {
            byte[] bytes1 = new byte[]{};
            deobfuscate(bytes1, new byte[]{});
            // This path uses recordCodeWithFlag with false, where SecretDecoderBase.dispatch uses
            // recordCode.
            recordCodeWithFlag(new String(bytes1, StandardCharsets.UTF_8).intern(), reporter.getReactionCodes().getSecondaryCode(), false);
        }
        if (checkState.isFirstInactive()) {
            Integer code = reporter.getReactionCodes().getSecondaryCode();
            byte[] bytes2 = new byte[]{};
            deobfuscate(bytes2, new byte[]{});
            reporter.reportCode(code, new String(bytes2, StandardCharsets.UTF_8).intern());
        }
    }

    /**
     * Stored under ROOT_STATUS in the store passed to the constructor. setHookStatus uses
     * HOOK_STATUS the same way.
     */
    public void setRootStatus(boolean isRooted) {
        settings.setFlag(ConfigKeys.FlagKey.ROOT_STATUS, isRooted);
    }

    public void setHookStatus(boolean isHooked) {
        settings.setFlag(ConfigKeys.FlagKey.HOOK_STATUS, isHooked);
    }

    // Decodes the data array in place with the given key; the control flow is flattened into a state machine.
    private static void deobfuscate(byte[] data, byte[] key) {
        byte[] keyBytes = null;
        int pos = 0;
        int nextPos = 0;
        int state = -1850458006;
        byte[] dataBytes = null;
        while (true) {
            int shifted = state >>> 8;
            int flag = 1;
            // The inner product is state << 24, and x - 1 - (~h | x) equals x | h, so merged is
            // state rotated right by 8 bits.
            int merged = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
            int mixed = -1700147435 - (merged & 2 | 2028104049 - merged);
            // Fallback set before each switch. Cases that continue overwrite it first.
            state = -1396193641;
            switch (0xaebb822b ^ ~mixed + (mixed | 1) * 2) {
                case -1940167324:
                    {
                        byte current = keyBytes[pos];
                        int negCurrent = (byte) 0 - (byte) current;
                        // With n = -c, (c & ~n) - (~c & n) equals c - n, so the key byte becomes
                        // twice its value, cut to 8 bits.
                        keyBytes[pos] = (byte) ((byte) (current & ~negCurrent) - (byte) (~current & negCurrent));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double value = (byte) keyBytes[nextPos];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        // pos takes the index just read, so the next step works on that position.
                        pos = nextPos;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    // Setup: flag is 0 for empty data, both arrays are bound, and stepping starts
                    // at index 0.
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    dataBytes = data;
                    keyBytes = key;
                    nextPos = 0;
                    continue;
                case 1733787683:
                    {
                        // data[pos] becomes key[pos] ^ data[pos] (k + d - 2*(k & d)). The key is
                        // read at the same index, so a key shorter than the data throws
                        // ArrayIndexOutOfBoundsException at that point.
                        byte dataByte = dataBytes[pos];
                        byte keyByte = keyBytes[pos];
                        dataBytes[pos] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // (pos ^ 1) + 2*(pos & 1) is pos + 1, and stepping continues while that is
                        // below data.length.
                        nextPos = (pos ^ 1) + (pos & 1) * 2;
                        long current = nextPos;
                        long limit = dataBytes.length;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1985663266;
                            continue;
                        }
                        break;
                    }
                default:
                    break;
            }
            state = -1396193641;
        }
    }
}
