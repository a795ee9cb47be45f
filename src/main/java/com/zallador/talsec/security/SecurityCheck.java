/*
 * Declares what a security check provides: activity, a Context-driven run, root status.
 */
package com.zallador.talsec.security;

import android.content.Context;

public interface SecurityCheck {
    boolean isActive();

    void run(Context context);

    boolean isRooted();
}
