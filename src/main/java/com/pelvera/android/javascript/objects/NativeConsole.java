/*
 * Gives scripts console.debug, error, info and log. Each is a static method that passes its
 * message unchanged to Logger.log, so the four levels are not told apart in the output.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

import logging.Logger;

import activitysupport.AppContext;

/**
 * Minimum compatibility console.debug/log/error/info.
 * All of them write to the same log.
 */

@ScriptAllowed
public class NativeConsole {


    /**
     * The app argument is ignored and not stored; the object holds no state.
     */
    @Keep
    public NativeConsole(AppContext app) {};

    @ScriptAllowed
    public static void debug(String message) {
        Logger.log(message);
    }
    @ScriptAllowed
    public static void error(String message) {
        Logger.log(message);
    }
    @ScriptAllowed
    public static void info(String message) {
        Logger.log(message);
    }
    @ScriptAllowed
    public static void log(String message) {
        Logger.log(message);
    }

}
