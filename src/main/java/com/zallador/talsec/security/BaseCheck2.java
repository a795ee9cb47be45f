/*
 * Reports a check's outcome to a ThreatListener. process marks progress bit 64 on the trace when
 * one exists, draws reaction codes, and hands UTF-8 labels to report and listener.reportCode. The
 * labels come from arrays that mixBytes decodes in place. Which extra reports happen depends on
 * hasAnyInactive and isFirstInactive. isEnabled and isSecure both answer false.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class BaseCheck2 extends AbstractHandler {
    public static final int PROGRESS_BIT = 64;

    /**
     * Supplies the trace, the reaction-code sequence and the reportCode sink for process and
     * isEnabled.
     */
    public final ThreatListener listener;

    public BaseCheck2(EventBus eventBus, ThreatListener listener) {
        super(eventBus);
        this.listener = listener;
    }

    public void process(CheckState result) {
        ScanResult.ProgressListener trace = listener.getTrace();
        if (trace != null) {
            trace.setProgress(PROGRESS_BIT);
        }

        // The drawn code is discarded; only the call's effect on the code source remains.
        listener.getReactionCodes().nextCode();

        byte[] first = {};
        mixBytes(first, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        report(new String(first, charset).intern(), result);
        
        if (result.hasAnyInactive()) {
            byte[] second = {};
            mixBytes(second, new byte[]{});
            // This report pairs its label with a newly drawn code instead of the whole state.
            report(new String(second, charset).intern(), listener.getReactionCodes().nextCode());
        }

        if (result.isFirstInactive()) {
            // The code is drawn before the label is decoded, and it goes straight to the listener
            // rather than through report.
            Integer code = listener.getReactionCodes().nextCode();
            byte[] third = {};
            mixBytes(third, new byte[]{});
            listener.reportCode(code, new String(third, charset).intern());
        }
    }

    @Override
    public boolean isEnabled() {
        listener.getReactionCodes().nextCode();
        return false;
    }

    public static final String DECODED;

    static {
        byte[] output = {};
        byte[] input = {};
        mixBytes(output, input);
        DECODED = new String(output, StandardCharsets.UTF_8).intern();
    }

    /**
     * Decodes the first array in place using the second one as key.
     */
    public static void mixBytes(byte[] first, byte[] second) {
        // Runs as a loop over a state number. Each pass turns state into a selector, the switch
        // picks one step, and that step writes the next state. The method returns only from the
        // returning case.
        byte[] key = null;
        int index = 0;
        int next = 0;
        int state = -1850458006;
        byte[] data = null;
        while (true) {
            int high = state >>> 8;
            int flag = 1;
            int mixed = high - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | high);
            int selector = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
                case -1940167324:
                    {
                        byte b = key[index];
                        int negated = (byte) 0 - (byte) b;
                        // (b & ~-b) - (~b & -b) equals b - (-b), so this doubles the key byte
                        // modulo 256: 3 becomes 6, and 0x80 becomes 0.
                        key[index] = (byte) ((byte) (b & ~negated) - (byte) (~b & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double d = (byte) key[next];
                        if ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        index = next;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    // An empty first array clears flag and takes the reset state; otherwise the
                    // XOR step runs from index 0.
                    if (first.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    data = first;
                    key = second;
                    next = 0;
                    continue;
                case 1733787683:
                    {
                        byte b = data[index];
                        byte b2 = key[index];
                        // b2 + b - 2*(b2 & b) is b2 ^ b, e.g. 0x5A with 0x0F gives 0x55; the key
                        // must be at least as long as the data.
                        data[index] = (byte) ((byte) ((byte) b2 + (byte) b) - (byte) ((byte) 2 * (byte) (b2 & b)));
                        // Equals index + 1: 4 gives 5, and 5 gives 4 + 2 = 6.
                        next = (index ^ 1) + (index & 1) * 2;
                        long l = next;
                        long l1 = data.length;
                        // The sign bit is set only while next < data.length, which repeats the XOR
                        // step.
                        if (((l < l1 ? -1 : l == l1 ? 0 : 1) >>> 31 & 1) != 0) {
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

    @Override
    public boolean isSecure() {
        return false;
    }
}
