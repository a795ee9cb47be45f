/*
 * Accumulates scan progress bits in flags, and logs and broadcasts each change to receivers in the
 * app's own package. It also emits a randomly chosen log line plus a fixed event broadcast, and
 * that event stamps lastTimestamp. A single-thread scheduler repeats the event after a random
 * pause, and formatElapsed turns the gap since lastTimestamp into one of four title messages.
 * Every tag, format, action and extra name is built by passing a byte array through decodeString
 * and then reading it as UTF-8. stopScheduler only cancels anything after startScheduler has run,
 * and it tolerates never having started.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Receives both progress and completion callbacks from a scan, so one instance both gathers flags
 * and reports the final state.
 */
public class SecurityMonitor implements ScanResult.ProgressListener, ScanResult.CompletionListener {

    public final static int INTERVAL_MS = 4500;
    /**
     * getSummary compares the accumulated flags against this value.
     */
    final public static int FLAG_MASK = 0xFF;

    public final Context context;
    public final SecureRandom random = new SecureRandom();

    /**
     * Bit set grown by setProgress: a flag whose bits are all already present is ignored,
     * otherwise its value is added.
     */
    public int flags = 0x00;
    /**
     * Stays null until the first logRandomEvent, and formatElapsed has a separate message for that
     * case.
     */
    public Long lastTimestamp = null;

    /**
     * Both stay null until startScheduler runs, which is why stopScheduler checks each before use.
     */
    public ScheduledExecutorService executor;
    public ScheduledFuture<?> task;

    public SecurityMonitor(Context context) {
        this.context = context;
    }

    @Override
    public String getTitle() {
        // Passes the current wall-clock time, so the title reflects the time since the last event
        // at the moment it is read.
        return formatElapsed(System.currentTimeMillis());
    }

    @Override
    public String getSummary() {
        if (flags == FLAG_MASK) {
            byte[] prefix = {};
            decodeString(prefix, new byte[]{});
            return new String(prefix, StandardCharsets.UTF_8).intern() + flags;
        } else {
            byte[] prefix = {};
            decodeString(prefix, new byte[]{});
            return new String(prefix, StandardCharsets.UTF_8).intern() + flags;
        }
    }

    @Override
    public void onComplete() {
        byte[] format = {};
        decodeString(format, new byte[]{});
        String message = String.format(new String(format, StandardCharsets.UTF_8).intern(), flags);
        byte[] tag = {};
        decodeString(tag, new byte[]{});
        Log.v(new String(tag, StandardCharsets.UTF_8).intern(), message);
        byte[] prefix = {};
        decodeString(prefix, new byte[]{});
        broadcastMessage(new String(prefix, StandardCharsets.UTF_8).intern() + flags);

        logRandomEvent();
    }

    public final void logRandomEvent() {
        // nextInt(4) yields 0 to 3. Case 2 logs at debug level, while cases 0, 1 and 3 log at
        // warning level.
        switch (random.nextInt(4)) {
            case 0: {
                byte[] tag = {};
                decodeString(tag, new byte[]{});
                String tagText = new String(tag, StandardCharsets.UTF_8).intern();
                byte[] text = {};
                decodeString(text, new byte[]{});
                Log.w(tagText, new String(text, StandardCharsets.UTF_8).intern());
                break;
            }
            case 1: {
                byte[] tag = {};
                decodeString(tag, new byte[]{});
                String tagText = new String(tag, StandardCharsets.UTF_8).intern();
                byte[] text = {};
                decodeString(text, new byte[]{});
                Log.w(tagText, new String(text, StandardCharsets.UTF_8).intern());
                break;
            }
            case 2: {
                byte[] tag = {};
                decodeString(tag, new byte[]{});
                String tagText = new String(tag, StandardCharsets.UTF_8).intern();
                byte[] text = {};
                decodeString(text, new byte[]{});
                Log.d(tagText, new String(text, StandardCharsets.UTF_8).intern());
                break;
            }
            case 3: {
                byte[] tag = {};
                decodeString(tag, new byte[]{});
                String tagText = new String(tag, StandardCharsets.UTF_8).intern();
                byte[] text = {};
                decodeString(text, new byte[]{});
                Log.w(tagText, new String(text, StandardCharsets.UTF_8).intern());
                break;
            }
            default: {
                byte[] tag = {};
                decodeString(tag, new byte[]{});
                String tagText = new String(tag, StandardCharsets.UTF_8).intern();
                byte[] text = {};
                decodeString(text, new byte[]{});
                Log.w(tagText, new String(text, StandardCharsets.UTF_8).intern());
                break;
            }
        }

        // Whatever level was chosen above, the same fixed event broadcast follows.
        byte[] event = {(byte) 0xCF, (byte) 0xB7};
        decodeString(event, new byte[]{});
        broadcastMessage(new String(event, StandardCharsets.UTF_8).intern());

        // The time is stamped after the broadcast, so formatElapsed measures from the most recent
        // completed event.
        lastTimestamp = System.currentTimeMillis();
    }

    public final void randomSleep(){
        // nextInt(3500) gives 0 to 3499, so the pause is 1000 to 4499 ms.
        final long delay = random.nextInt(3500) + 1000;

        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // This restores the interrupt flag that cancel(true) sets. The sleep ends early, but
            // the caller still goes on to logRandomEvent.
            Thread.currentThread().interrupt();
        }
    }

    public void startScheduler(){
        // A single thread means two runs of the task can never overlap.
        executor = Executors.newScheduledThreadPool(1);

        // runs at once, then again 5 seconds after each run has finished
        task = executor.scheduleWithFixedDelay(() -> {
            // Each run sleeps before logging, so consecutive events are 5000 ms plus 1000 to 4499
            // ms apart, roughly 6 to 9.5 s.
            randomSleep();
            logRandomEvent();
        }, 0, 5000, TimeUnit.MILLISECONDS
        );
    }
    public void stopScheduler(){
        if(task != null){
            // cancel(true) interrupts a run that is sleeping, and shutdown stops the executor from
            // accepting new work. The fields keep their references afterwards.
            task.cancel(true);
        }
        if(executor != null){
            executor.shutdown();
        }
    }

    public final void broadcastMessage(String message) {
        byte[] actionBytes = {};
        decodeString(actionBytes, new byte[]{});
        String action = new String(actionBytes, StandardCharsets.UTF_8).intern();

        Intent intent = new Intent(action);
        // Limiting the intent to this app's package keeps the broadcast inside the application.
        intent.setPackage(context.getPackageName());
        byte[] extraName = {};
        decodeString(extraName, new byte[]{});
        // The message travels as a single string extra under one fixed name.
        intent.putExtra(new String(extraName, StandardCharsets.UTF_8).intern(), message);

        context.sendBroadcast(intent);
    }

    public final String formatElapsed(long now) {
        String message;
        // There are four outcomes: no event yet, a negative gap, under 10 s, and 10 s or more. For
        // example, lastTimestamp 1000 and now 8000 give a diff of 7000, which takes the third
        // branch.
        if (lastTimestamp == null) {
            byte[] text = {};
            decodeString(text, new byte[]{});
            message = new String(text, StandardCharsets.UTF_8);
        } else {
            long diff = now - lastTimestamp;
            // A negative gap arises when the wall clock has moved back since the last event.
            if (diff < 0) {
                byte[] text = {};
                decodeString(text, new byte[]{});
                message = new String(text, StandardCharsets.UTF_8);
            } else if (diff < 10000) {
                byte[] text = {};
                decodeString(text, new byte[]{});
                message = new String(text, StandardCharsets.UTF_8);
            } else {
                byte[] text = {};
                decodeString(text, new byte[]{});
                message = new String(text, StandardCharsets.UTF_8);
            }
        }

        return message.intern();
    }

    @Override
    public void setProgress(int flag) {
        // For example, with flags 0x03, setProgress(0x02) returns here without logging or
        // broadcasting, while setProgress(0x04) goes on and makes flags 0x07.
        if ((flags & flag) == flag) {
            return;
        }
        // Adding matches a bitwise OR only when none of flag's bits were set. The check above
        // guarantees that only for single-bit flags.
        flags += flag;

        byte[] format = {};
        decodeString(format, new byte[]{});
        String message = String.format(new String(format, StandardCharsets.UTF_8).intern(), flags);
        byte[] tag = {};
        decodeString(tag, new byte[]{});
        Log.v(new String(tag, StandardCharsets.UTF_8).intern(), message);
        byte[] prefix = {};
        decodeString(prefix, new byte[]{});
        broadcastMessage(new String(prefix, StandardCharsets.UTF_8).intern() + flags);
    }

    // Decodes data in place with the key; the control flow is flattened into a state machine.
    public static void decodeString(byte[] data, byte[] key) {
        // With an empty key the method returns at once and data is left as it was.
        if (key.length == 0) return;
        // target is later set to input, so every write through target changes the caller's array
        // in place.
        byte[] input = data;
        byte[] target = null;
        int state = -585497720;
        int position = 0;
        int offset = 0;
        int remaining = 0;
        byte[] keyBytes = null;
        while (true) {
            // On each pass the current state is mixed into a selector for the switch below. Cases
            // that continue keep the state they set, and a break falls through to the fixed state
            // set after the switch.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMasked = ~((~stateShifted | 0xf1cb17fb | stateHigh) - (stateShifted & 0xf1cb17fb | stateHigh));
            int stateMixed = -1081514022 - (stateMasked & 2 | -10362931 - stateMasked);
            int next = StateMixer.mix(stateMixed | 0xe67a7917, 2, stateMixed, -428181225);
            state = -1057239115;
            int flag = 1;
            switch (next) {
                case -1819084085: {
                    int length = target.length;
                    int negPosition = 0 - position;
                    int length1 = target.length;
                    int index = 0 - negPosition;
                    byte dataByte = target[(length1 & ~index) - (~length1 & index)];
                    int length2 = target.length;
                    byte keyByte = keyBytes[(length2 | negPosition) - (0x9bfb9859 & ~negPosition & length2)
                            + ((negPosition | 0x9bfb9859) & length2)];
                    target[(length | negPosition) * 2 - (length ^ negPosition)] = (byte) ((byte) ((byte) ((byte) 2
                            * (byte) (keyByte | dataByte)) - (byte) keyByte) - (byte) dataByte);
                    // This derives remaining from position. The following comparison sends
                    // position values below 2 back through this tail step.
                    remaining = 4 - (5 - position | position & 2);
                    long current = position;
                    long limit = 2;
                    int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                    state = less != 0 ? 2100390411 : -897645243;
                    if (less != 0) {
                        continue;
                    }
                    break;
                }
                case -1350640889: {
                    int length = data.length;
                    int negTail = 0 - data.length % 4;
                    // This prepares keyBytes, target and offset 0, then picks either the word step
                    // or the tail path from data's length.
                    if ((length | negTail) - (0x3831aa16 & ~negTail & length) + ((negTail | 0x3831aa16) & length) <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                    keyBytes = key;
                    target = input;
                    offset = 0;
                    continue;
                }
                case -477594107: {
                    int length = target.length;
                    int negPosition = 0 - position;
                    int index = (length | negPosition) - (0xe14783f0 & ~negPosition & length)
                            + ((negPosition | 0xe14783f0) & length);
                    byte keyByte = keyBytes[index];
                    int length1 = target.length;
                    byte otherByte = keyBytes[(negPosition | length1) * 2 - (length1 ^ negPosition)];
                    int negKey = (byte) 0 - (byte) keyByte;
                    int combined = negKey | otherByte;
                    keyBytes[index] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negKey))
                            + (byte) (otherByte ^ negKey ^ combined));
                    continue;
                }
                case 769572960:
                    return;
                case 783648904: {
                    // For offsets that are multiples of 4 these are offset+3, offset+2 and
                    // offset+1. For example, offset 8 gives indexes 11, 10 and 9.
                    int index3 = offset + 4 + (-1 - offset | 0xfffffffc);
                    byte keyTop = (byte) keyBytes[index3];
                    int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                    int offsetBit2 = offset & 2;
                    int index2 = offset + 2 - offsetBit2;
                    int keyByte2 = keyBytes[index2] & 0xff;
                    int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                    int keyHigh = ~((0x1bdaa809 | ~keyByte2Shifted | keyTopShifted) - (keyByte2Shifted & 0x1bdaa809 | keyTopShifted));
                    int index1 = offset + 1 - (offset & 1);
                    int keyByte1 = keyBytes[index1] & 0xff;
                    int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                    int keyUpper = ~((keyHigh | (~keyByte1Shifted | 0x4f34c9ef)) - (keyByte1Shifted & 0x4f34c9ef | keyHigh));
                    int keyByte0 = keyBytes[offset] & 0xff;
                    // keyWord is the four key bytes read little-endian. dataWord below is built
                    // the same way from data, so the key must reach at least as far as the data it
                    // covers.
                    int keyWord = IntSum.sum(keyUpper, keyByte0, 1, -1 - keyUpper | -1 - keyByte0);
                    byte dataTop = (byte) target[index3];
                    int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                    int dataByte2 = target[index2] & 0xff;
                    int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                    int dataHigh = IntSumMinus.combine(~dataTopShifted & 0x622bed86 & dataByte2Shifted, dataByte2Shifted,
                            dataTopShifted, (0x622bed86 | dataTopShifted) & dataByte2Shifted);
                    int dataByte1 = target[index1] & 0xff;
                    int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                    int dataUpper = ~((dataHigh | (~dataByte1Shifted | 0x853f6546)) - (0x853f6546 & dataByte1Shifted | dataHigh));
                    int dataByte0 = target[offset] & 0xff;
                    int dataWord = IntSum.sum(dataUpper, dataByte0, 1, -1 - dataUpper | -1 - dataByte0);
                    double keyWordValue = keyWord;
                    // Every comparison with NaN is false, so the ternary gives 1, 1 >>> 31 is 0,
                    // and the shift is always zero.
                    int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                    // a + b - 2(a & b) equals a ^ b, so each data word is XORed with the matching
                    // key word.
                    int word = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                    target[offset] = (byte) word;
                    target[index1] = (byte) (word >>> 8);
                    target[index2] = (byte) (word >>> 16);
                    target[index3] = (byte) (word >>> 24);
                    // With offsetBit2 at 0 this adds 4. For example, offset 8 becomes -11 - (-23)
                    // = 12.
                    offset = -11 - (-15 - offset | offsetBit2);
                    int length = target.length;
                    int tail = LengthMixer.mix(target.length, 4, 0, 0);
                    long current = offset;
                    long end = (length & ~tail) * 2 - (length ^ tail);
                    int more = (current < end ? -1 : current == end ? 0 : 1) >>> 31 & 1;
                    // The loop returns to the word step while offset is below the end derived from
                    // the length and LengthMixer's result, and otherwise moves on.
                    if (more != 0) {
                        state = -897645243;
                    } else {
                        state = 1251644638;
                    }
                    if (more != 0) {
                        state = -1469476344;
                    }
                    continue;
                }
                case 1758587480: {
                    int length = target.length;
                    int negRemaining = 0 - remaining;
                    double keyValue = (byte) keyBytes[(length | negRemaining) - (~negRemaining & 0x310b7971 & length)
                            + ((0x310b7971 | negRemaining) & length)];
                    // The NaN comparison again always yields 1, so flag stays 1 and the state goes
                    // to -1057239115.
                    if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = -1057239115;
                    } else {
                        state = -897645243;
                    }
                    position = remaining;
                    continue;
                }
                case 2013813686: {
                    // These are the bytes past the last whole word. For example, a length of 10
                    // leaves 2.
                    remaining = target.length % 4;
                    long current = remaining;
                    long limit = 1;
                    int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                    state = less != 0 ? 2100390411 : -897645243;
                    if (less != 0) {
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
}
