/*
 * Holds two bytes of flags loaded from a SecureIdentityStore. writeBit sets or clears one bit and
 * saves both bytes back. setBit and clearBit change memory only.
 */
package com.zallador.talsec.security;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Bit flags backed by persistent storage.
 */
public class BitFlagStore {
    public final byte[] bits;
    public final SecureIdentityStore storage;

    public BitFlagStore(SecureIdentityStore storage) {
        this.storage = storage;
        // two flag bytes; the stored value is shorter while the store's hidden keys collide
        this.bits = Arrays.copyOf(storage.loadBytes(), 2);
    }

    public ByteBuffer getBuffer() {
        // A read-only view over the live array, so later writes show through it.
        return ByteBuffer.wrap(bits).asReadOnlyBuffer();
    }

    public final void setBit(int index, int bit) {
        bits[index] = (byte) (bits[index] | (1 << bit));
    }

    public final void clearBit(int index, int bit) {
        bits[index] = (byte) (bits[index] & ~(1 << bit));
    }

    public final void save() {
        storage.saveBytes(bits);
    }

    public void setFlag(ConfigKeys.FlagKey flag, boolean on) {
        writeBit(flag.index, flag.bit, on);
    }

    /**
     * index must be 0 or 1. A bit above 7 leaves the byte unchanged after the cast.
     */
    public final void writeBit(int index, int bit, boolean on) {
        if (on) {
            setBit(index, bit);
        } else {
            clearBit(index, bit);
        }
        save();
    }
}
