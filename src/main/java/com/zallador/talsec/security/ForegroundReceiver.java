/*
 * Listens for broadcasts matching a shared filter while the app process is in the foreground and
 * forwards what they carry to a SessionChecker. start registers the receiver, starts the checker
 * and attaches a lifecycle observer; from then on foreground registers and background unregisters,
 * and stop detaches the observer and unregisters. onReceive routes an intent by which extra it
 * carries: to handleAction, to the checker's error callback, or to unregister. The registered flag
 * is shared by register and unregister, both synchronized on the instance, so the receiver
 * registration and the flag change together. Extra names and the filter action are built at class
 * load from byte arrays passed through decodeBytes.
 */
package com.zallador.talsec.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zallador.talsec_security.security.LifecycleObserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A {@link BroadcastReceiver} that is registered while the app is in the foreground.
 */
public class ForegroundReceiver extends BroadcastReceiver implements LifecycleObserver.AppStateListener {
    /**
     * Built once in the static block and interned; EXTRA_TAG starts from a two-byte array, the
     * others from empty arrays.
     */
    public static final String ACTION_KEY;
    public static final String EXTRA_KEY;
    public static final String EXTRA_VALUE;
    public static final String EXTRA_NAME;
    public static final String EXTRA_TAG;
    /**
     * One filter for every instance, holding the single action made from the last array in the
     * static block.
     */
    public static final IntentFilter receiverFilter;

    /**
     * Lifecycle of the whole process via ProcessLifecycleOwner, so foreground and background refer
     * to the app as a whole, not to one activity.
     */
    public final Lifecycle lifecycle;
    /**
     * Created with this receiver as its AppStateListener; only start attaches it and only stop
     * removes it.
     */
    public final LifecycleObserver lifecycleObserver = new LifecycleObserver(this);
    /**
     * Started and stopped from this receiver, and given start actions and error texts taken from
     * broadcasts.
     */
    public final SessionChecker listener;
    public final ScanResult.CompletionListener callback;
    public final Context appContext;

    /**
     * True between a successful registerReceiver and the matching unregisterReceiver. It stops
     * register from registering twice and unregister from unregistering a receiver that is not
     * registered, which the platform rejects with IllegalArgumentException.
     */
    public boolean registered = false;

    static {
        // Each array goes through decodeBytes before the UTF-8 conversion, because that method
        // changes the array in place and returns nothing.
        byte[] actionKeyBytes = {};
        decodeBytes(actionKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        ACTION_KEY = new String(actionKeyBytes, charset).intern();
        byte[] extraKeyBytes = {};
        decodeBytes(extraKeyBytes, new byte[]{});
        EXTRA_KEY = new String(extraKeyBytes, charset).intern();
        byte[] extraValueBytes = {};
        decodeBytes(extraValueBytes, new byte[]{});
        EXTRA_VALUE = new String(extraValueBytes, charset).intern();
        byte[] extraNameBytes = {};
        decodeBytes(extraNameBytes, new byte[]{});
        EXTRA_NAME = new String(extraNameBytes, charset).intern();
        byte[] extraTagBytes = {95, 27};
        decodeBytes(extraTagBytes, new byte[]{});
        EXTRA_TAG = new String(extraTagBytes, charset).intern();
        byte[] filterBytes = {};
        decodeBytes(filterBytes, new byte[]{});
        String filterAction = new String(filterBytes, charset).intern();
        receiverFilter = new IntentFilter(filterAction);
    }

    /**
     * Only stores its arguments and looks up the process lifecycle; nothing is registered or
     * observed until start is called.
     */
    public ForegroundReceiver(Context context, SessionChecker listener, ScanResult.CompletionListener callback) {
        this.appContext = context;
        this.listener = listener;
        this.callback = callback;
        this.lifecycle = ProcessLifecycleOwner.get().getLifecycle();
    }

    /**
     * The completion callback runs first. The checker is started only if the receiver was not
     * registered, and that test must come before register sets the flag to true; otherwise the
     * checker would never be restarted after a background period.
     */
    @Override
    public void onAppForeground() {
        this.callback.onComplete();
        if (!registered) {
            this.listener.start();
        }
        register(this.appContext);
    }

    /**
     * Unregistering here also stops the checker, because unregister calls listener.stop.
     */
    @Override
    public void onAppBackground() {
        unregister(this.appContext);
    }

    /**
     * Uses the application context, the same one register used. listener.stop runs on every call,
     * even when context is null or the receiver was never registered.
     */
    public synchronized void unregister(Context context) {
        if (context != null && registered) {
            Context applicationContext = context.getApplicationContext();
            // If getApplicationContext returns null the flag stays true, so a later call can still
            // unregister.
            if (applicationContext != null) {
                applicationContext.unregisterReceiver(this);
                registered = false;
            }
        }
        listener.stop();
    }

    /**
     * Checks three extras in a fixed order and acts only on the first one present, so an intent
     * carrying several is handled once. A null intent, or one with none of these extras, is
     * ignored.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        byte[] actionKeyBytes = {};
        decodeBytes(actionKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        if (intent.hasExtra(new String(actionKeyBytes, charset).intern())) {
            byte[] actionNameBytes = {};
            decodeBytes(actionNameBytes, new byte[]{});
            String action = intent.getStringExtra(new String(actionNameBytes, charset).intern());
            // getStringExtra gives null when the extra is not a String, and that case is skipped.
            if (action != null) {
                handleAction(action);
            }
            return;
        }

        byte[] errorKeyBytes = {};
        decodeBytes(errorKeyBytes, new byte[]{});
        if (intent.hasExtra(new String(errorKeyBytes, charset).intern())) {
            byte[] errorNameBytes = {};
            decodeBytes(errorNameBytes, new byte[]{});
            String error = intent.getStringExtra(new String(errorNameBytes, charset).intern());
            if (error != null) {
                listener.onError(error);
            }
            return;
        }

        byte[] snapshotKeyBytes = {};
        decodeBytes(snapshotKeyBytes, new byte[]{});
        // This branch is last and falls through without a return, so only a matching snapshot
        // value has any effect.
        if (intent.hasExtra(new String(snapshotKeyBytes, charset).intern())) {
            byte[] snapshotNameBytes = {};
            decodeBytes(snapshotNameBytes, new byte[]{});
            String snapshot = intent.getStringExtra(new String(snapshotNameBytes, charset).intern());
            if (snapshot != null) {
                byte[] expectedBytes = {38, -14};
                decodeBytes(expectedBytes, new byte[]{});
                // Only an exact, case-sensitive match unregisters, using the context the broadcast
                // arrived with; any other value is ignored.
                if (snapshot.equals(new String(expectedBytes, charset).intern())) {
                    unregister(context);
                }
            }
        }
    }

    /**
     * action must be non-null, which onReceive ensures. Only a value equal to the first decoded
     * string calls listener.onStart; other values never reach the listener.
     */
    public final void handleAction(String action) {
        byte[] startBytes = {97, 76};
        decodeBytes(startBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        if (action.equals(new String(startBytes, charset).intern())) {
            listener.onStart();
            return;
        }

        byte[] otherBytes = {-69, 63};
        decodeBytes(otherBytes, new byte[]{});
        new String(otherBytes, charset).intern();
        byte[] emptyBytes = {};
        decodeBytes(emptyBytes, new byte[]{});
        new String(emptyBytes, charset).intern();
    }

    /**
     * Registration happens before the observer is attached, so registered is already true and a
     * following onAppForeground will not start the checker a second time.
     */
    public void start(Context context) {
        register(context);
        this.listener.start();
        lifecycle.addObserver(lifecycleObserver);
    }

    /**
     * The observer is removed before unregistering so no later foreground callback can register
     * the receiver again.
     */
    public void stop() {
        lifecycle.removeObserver(lifecycleObserver);
        unregister(appContext);
    }

    /**
     * Registers on the application context so registration does not depend on the lifetime of the
     * passed context. Nothing happens if already registered or if getApplicationContext returns
     * null.
     */
    public final synchronized void register(Context context) {
        if (!registered) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                // On Android 13 (API 33) and later the receiver is registered as not exported, so
                // broadcasts from other apps are not delivered; earlier versions use the
                // two-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    applicationContext.registerReceiver(this, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    applicationContext.registerReceiver(this, receiverFilter);
                }

                registered = true;
            }
        }
    }

    // Decodes the input bytes in place using the key bytes
    public static void decodeBytes(byte[] input, byte[] key) {
        // A zero-length key returns at once and leaves input unchanged, before any indexing that
        // would need the key to be as long as input.
        if (key.length == 0) return;
        // Past the guard it runs as a state machine: each pass derives a case label from state and
        // a case does one step and sets the next state. Unmatched labels and break both lead to
        // the fixed state after the switch, and only the 1870596681 case returns.
        byte[] source = input;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remainder = 0;
        int tail = 0;
        int word = 0;
        byte[] data = null;
        while (true) {
            // highBits equals state << 24, with bit 24 of state picking which product supplies it,
            // before it is merged with state >>> 8 and mixed.
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = ~((~shifted | 0xbeb383ec | highBits) - (shifted & 0xbeb383ec | highBits));
            int mixed = -1171264002 - (merged & 2 | -130029571 - merged);
            switch (0xbdd888e4 ^ ~mixed + (mixed | 1) * 2) {
                case -1922532006:
                    {
                        int length = data.length;
                        int negRemainder = 0 - remainder;
                        double value = (byte) keyBytes[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        state = ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tail = remainder;
                        continue;
                    }
                // Binds key and data and resets word. (length & ~r) - (~length & r) equals length
                // - r, so with fewer than four bytes hasWords is 0 and the word loop is skipped.
                case -1486048729:
                    {
                        int length = input.length;
                        int inputRemainder = 0 - (0 - input.length % 4);
                        int hasWords;
                        if ((length & ~inputRemainder) - (~length & inputRemainder) <= 0) {
                            hasWords = 0;
                        } else {
                            hasWords = 1;
                        }
                        state = hasWords != 0 ? -1515449616 : 935800592;
                        if (hasWords == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        data = source;
                        word = 0;
                        continue;
                    }
                // target reduces to data.length - tail, so this rewrites one byte of the caller's
                // key array in place.
                case -497756741:
                    {
                        int length = data.length;
                        int negTail = 0 - tail;
                        int target = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBytes[target];
                        int otherLength = data.length;
                        byte other = keyBytes[(negTail | otherLength) - (0x45569591 & ~negTail & otherLength) + ((negTail | 0x45569591) & otherLength)];
                        keyBytes[target] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                // Handles one 4-byte word: index1, index2 and index3 are word+1, word+2 and word+3
                // only while word is a multiple of 4. Bytes are assembled little-endian, combined
                // through StateMixer, and written back low byte first.
                case 256719606:
                    {
                        int index3 = word - 1 - (word | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int twoAhead = word + 2;
                        int index2 = twoAhead - (word & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = IntSum.sum(keyShifted2, keyHighBits, 1, -1 - keyShifted2 | -1 - keyHighBits);
                        int index1 = twoAhead + (-1 - word | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial2 = keyShifted1 - 1 - (~keyPartial | keyShifted1);
                        int keyByte0 = keyBytes[word] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial2 | 0xd2faa664)) - (keyPartial2 & 0xd2faa664 | keyByte0));
                        byte dataHigh = (byte) data[index3];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = data[index2] & 0xff;
                        int dataByte1 = data[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = data[word] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        double keyValue = keyWord;
                        // Comparisons with NaN are always false, so the ternary yields 1, 1 >>> 31
                        // is 0, and the key word is shifted by zero places.
                        int keyWordShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPartial = -659933419 - (dataHighBits & 2 | 1983400305 - dataHighBits);
                        int dataPartial2 = (dataPartial ^ ~dataShifted2) + (dataPartial | dataShifted2) * 2 + 1;
                        int dataPartial3 = (dataPartial2 ^ dataByte0) + (dataPartial2 & dataByte0) * 2;
                        int dataWord = (dataPartial3 | dataShifted1) - (0x8249843b & ~dataShifted1 & dataPartial3) + ((dataShifted1 | 0x8249843b) & dataPartial3);
                        int result = StateMixer.mix(keyWordShifted | dataWord, 2, keyWordShifted, dataWord);
                        data[word] = (byte) result;
                        data[index1] = (byte) (result >>> 8);
                        data[index2] = (byte) (result >>> 16);
                        data[index3] = (byte) (result >>> 24);
                        // This is word + 4. limit reduces to length - length % 4, so a 7-byte
                        // array gets one word at 0, and bytes 4 to 6 are left for the per-byte
                        // steps.
                        word = (word ^ 4) + (word & 4) * 2;
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        long position = word;
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // remainder counts the bytes after the last whole word; a value of 0 means
                        // no per-byte work is needed.
                        remainder = data.length % 4;
                        long position = remainder;
                        long limit = 1;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                // All three index expressions reduce to data.length - tail: the data and key bytes
                // there are read, mixed, and the result stored back at the same position.
                case 1879000533:
                    {
                        int length = data.length;
                        int negTail = 0 - tail;
                        int tailPos = 0 - negTail;
                        int combined = tailPos | length;
                        int dataLength = data.length;
                        byte current = data[(tailPos ^ dataLength) - (~dataLength & tailPos) * 2];
                        int keyLength = data.length;
                        byte keyByte = keyBytes[(negTail | keyLength) * 2 - (keyLength ^ negTail)];
                        data[combined - tailPos * 2 + (length ^ tailPos ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // ~tail + 2 * tail equals tail - 1, so the next per-byte step moves one
                        // position closer to the end of data.
                        remainder = ~tail + tail * 2;
                        long position = tail;
                        long limit = 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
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
}
