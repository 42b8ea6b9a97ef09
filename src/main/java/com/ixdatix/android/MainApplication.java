/*
 * Process-wide setup run before any activity: builds the shared UserPreferences and Picasso
 * instances that activities reach through the application context, initializes the map SDK and
 * registers the push client. Push registration happens only in the app's main process, found by
 * matching this pid and the package name among running processes. The push SDK's log output goes
 * to Logcat under ConfigFile.XM_TAG in every process.
 */
package com.ixdatix.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.utilities.UserPreferences;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MainApplication extends Application {

    /**
     * Created once in onCreate; activities cast getApplicationContext() to read it, so it is set
     * before any activity runs.
     */
    public UserPreferences pref;
    public Picasso picasso;

    @Override
    public void onCreate() {
        super.onCreate();

        pref = new UserPreferences(this);

        SDKInitializer.initialize(this);

        // Image loads are cached through the OkHttp downloader, capped at
        // ConfigFile.MAX_CACHE_SIZE bytes.
        picasso = new Picasso.Builder(this)
                .downloader(new OkHttpDownloader(this, ConfigFile.MAX_CACHE_SIZE))
                .build();

        registerXMPush();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void registerXMPush() {
        // onCreate runs in every process the app starts, so this check keeps other processes from
        // registering.
        if (shouldInitXMPush()) {
            MiPushClient.registerPush(this, ConfigFile.XM_APP_ID, ConfigFile.XM_APP_KEY);
        }

        // 打开Log
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(ConfigFile.XM_TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(ConfigFile.XM_TAG, content);
            }
        };
        // Installed whether or not registration ran.
        Logger.setLogger(this, newLogger);

    }

    // 判断是否需要初始化推送服务
    private boolean shouldInitXMPush() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = Process.myPid();
        // Returns false when no entry matches, as in a secondary process whose name differs from
        // the package name.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

}
