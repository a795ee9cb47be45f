/*
 * Names the bits of two flag bytes that the checks set, and wraps the core's store in a
 * BitFlagStore whose buffer getBuffer passes on.
 */
package com.zallador.talsec.security;

import java.nio.ByteBuffer;

/**
 * The flag bits that the checks set, kept in the identity store.
 */
public class ConfigKeys {
    /** One bit of the two flag bytes. */
    public static final class FlagKey {
        /**
         * Per the FlagKey comment, index picks one of the two flag bytes and bit the position
         * within it; byte 0 has all eight positions, 0 to 7, taken, so ENVIRONMENT_UNKNOWN opens
         * byte 1.
         */
        public static final FlagKey ROOT_DETECTED = new FlagKey(0, 0);
        public static final FlagKey DEBUGGER_DETECTED = new FlagKey(0, 1);
        public static final FlagKey EMULATOR_DETECTED = new FlagKey(0, 2);
        public static final FlagKey ROOT_STATUS = new FlagKey(0, 3);
        public static final FlagKey HOOK_STATUS = new FlagKey(0, 4);
        public static final FlagKey PLUGIN_ENABLED = new FlagKey(0, 5);
        public static final FlagKey UNLOCK_FLAG = new FlagKey(0, 6);
        public static final FlagKey LOCK_FLAG = new FlagKey(0, 7);
        public static final FlagKey ENVIRONMENT_UNKNOWN = new FlagKey(1, 0);

        public final int index;
        public final int bit;

        public FlagKey(int index, int bit) {
            this.index = index;
            this.bit = bit;
        }
    }

    public final BitFlagStore flags;

    public ConfigKeys(SecurityComponents.Core core) {
        flags = new BitFlagStore(core.store);
    }

    public ByteBuffer getBuffer() {
        return flags.getBuffer();
    }
}
