/*
 * Contract for a labelled action that runs on a path and a command string with an Android Context.
 */
package com.zallador.talsec.security;

import android.content.Context;

public interface CommandHandler {
    String getLabel();

    void execute(String path, String command, Context context) throws Exception;
}
