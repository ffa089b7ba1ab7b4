package com.tallano.location.toolkit.utils;

import android.util.Log;

/**
 * Logs what a timer thread throws; that thread still ends, but the default handler, and with it
 * the process exit, is skipped.
 */
public class ExceptionHandler {

    /**
     * Logs what a timer thread throws instead of letting it end the process.
     */
    public static final Thread.UncaughtExceptionHandler EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            LogUtil.e("WzException", thread.getName() + " " + Log.getStackTraceString(throwable));
        }
    };
}
