// Stand-in for the push SDK's Logger (the push SDK is not served here): keeps the app's logger
// and logs the stand-in's work through it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface l) {
        logger = l;
        logger.setTag(context.getPackageName());
    }

    static void log(String content) {
        if (logger != null) logger.log(content);
    }
}
