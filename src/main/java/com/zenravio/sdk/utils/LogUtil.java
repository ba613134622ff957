/*
 * Wraps android.util.Log with a static level that only error consults, so info and debug print at
 * any level. checkLogCtrFile switches the level to LEVEL_DEBUG when a file named logctr in the
 * app's external files directory has an MD5 digest equal to a fixed value. It reads that directory
 * through Platform.activity, so Platform.activity must be set before the call.
 */
package com.zenravio.sdk.utils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

import platform.Platform;

public class LogUtil {
    public static final String TAG = "SdkInvoker";
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_ERROR = 3;
    private static int LogLevel = LEVEL_DEBUG;

    public static void setLogLevel(int level) {
        // Accepts any int; error prints only while this is at most LEVEL_ERROR, so setLogLevel(4)
        // silences it.
        LogLevel = level;
    }

    public static void info(String tag, String str) {
        // Writes at Android's error priority, not info.
        Log.e(tag, "" + str);
    }

    public static void debug(String tag, String str) {
        Log.d(tag, "" + str);
    }

    public static void error(String tag, String str) {
        // Prints at LEVEL_ERROR and at each more verbose level, such as the default LEVEL_DEBUG.
        if (LEVEL_ERROR >= LogLevel)
            Log.e(tag, "" + str);
    }

    public static void checkLogCtrFile() {
        String path = Platform.activity.getExternalFilesDir(null).getPath() + "/logctr" ;
        Log.i(TAG, "checkLogCtrFile:" + path);
        File file = new File(path);
        Log.i(TAG, "file.exists():" + file.exists());
        if (!file.exists()) {
            return;
        }
        try {
            // A missing file returns early above. A FileNotFoundException raised here is swallowed
            // and leaves the level unchanged, as a digest mismatch does.
            String md5 = MD5Util.getMd5ByFile(file);
            debug(TAG, "md5:" + md5);
            if ("fcc23bb79576b58420006229e8fdc839".equals(md5)) {
                LogLevel = LEVEL_DEBUG;
                debug(TAG, "设置日志等级debug");
            }
        } catch (FileNotFoundException e) {}
    }

}
