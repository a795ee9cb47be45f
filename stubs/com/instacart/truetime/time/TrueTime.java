// A small stand-in for the TrueTime library (com.instacart.truetime), written for this project
// from its one caller (AttackProbe). Only the members that caller uses. See TrueTimeImpl.
package com.instacart.truetime.time;

import java.util.Date;

/** Network time as seen by an SNTP server, independent of the device's wall clock. */
public interface TrueTime {
    /** Starts asking the configured SNTP server for the time, in the background. */
    void sync();

    /** Whether an answer from the server has arrived. */
    boolean hasTheTime();

    /** The server's time now; throws IllegalStateException before any answer has arrived. */
    Date nowTrueOnly();
}
