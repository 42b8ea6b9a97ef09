// Stand-in for the push SDK's MiPushClient (the push SDK and its push service are not served
// here). registerPush makes one registration id for this install and the app id, and hands the
// app the "register" command result (code 0, the id first) as the SDK's broadcast to the app's
// PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {

    public static void registerPush(Context context, String app_id, String app_key) {
        SharedPreferences store = context.getSharedPreferences("mipush_stand_in", 0);
        String key = "reg_id_" + app_id;
        String reg_id = store.getString(key, null);
        if (reg_id == null) {
            reg_id = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(key, reg_id).commit();
        }
        Logger.log("registered " + context.getPackageName() + " as " + reg_id);
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add(reg_id);
        Intent intent = new Intent(PushMessageReceiver.ACTION)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, "register")
                .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, arguments);
        context.sendBroadcast(intent);
    }
}
