/*
 * Holds three boolean check results fixed at construction, plus a timestamp that stays null until
 * setTimestamp is called.
 */
package com.zallador.talsec.security;

public class CheckState {
    public final boolean firstFlag;
    public Long timestamp;
    public final boolean thirdFlag;
    public final boolean secondFlag;

    public CheckState(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
        this.timestamp = null;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public boolean isFirstInactive() {
        return !this.firstFlag;
    }

    /**
     * True unless all three flags are true; for example, (true, false, true) gives true and (true,
     * true, true) gives false.
     */
    public boolean hasAnyInactive() {
        return (this.firstFlag && this.secondFlag && this.thirdFlag) ? false : true;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = Long.valueOf(timestamp);
    }
}
