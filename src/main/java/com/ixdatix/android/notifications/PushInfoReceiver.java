/*
 * Handles callbacks from the Xiaomi push SDK: command results and pass-through messages. A
 * successful registration stores the returned registration id in the application's preferences,
 * and a failed one starts a new registration request. An incoming message is parsed as JSON
 * holding a title, message text, code and transaction id. If the user is logged in, a notification
 * is posted that opens the driver or client home screen, chosen by the stored user role, and
 * passes the code and transaction id as extras. Parse errors and other errors are printed and the
 * message is dropped.
 */
package com.ixdatix.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.client.ClientHomeActivity;
import com.ixdatix.android.driver.DriverHomeActivity;
import com.ixdatix.android.utilities.UserPreferences;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONObject;

public class PushInfoReceiver
    extends PushMessageReceiver
{
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message)
    {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first two command arguments are read defensively. Each is null when the list is
        // missing or too short, so the branches below need no size checks. For "register", the
        // first argument is the registration id.
        String cmdArg1 = ((arguments != null) && (arguments.size() > 0)) ? arguments.get(0) : null;
        String cmdArg2 = ((arguments != null) && (arguments.size() > 1)) ? arguments.get(1) : null;
        
        if ("register".equals(command))
        {
            // A result code of 0 means the command succeeded.
            if (message.getResultCode() == 0L)
            {
                // The application context is cast to MainApplication to reach the shared
                // preferences object, so the app's Application class must be MainApplication.
                MainApplication app = (MainApplication)context.getApplicationContext();
                app.pref.setXMRegId(cmdArg1);
            }
            else
            {
                // registration failed, try again
                MiPushClient.registerPush(context, ConfigFile.XM_APP_ID, ConfigFile.XM_APP_KEY);
            }
        }
        else if ("set-alias".equals(command))
        {
            if (message.getResultCode() == 0L)
            {
                Log.d("XIAOMI Set Alias", cmdArg1);
            }
        }
        else if ("unset-alias".equals(command))
        {
            if (message.getResultCode() == 0L)
            {
            }
        }
        else if ("subscribe-topic".equals(command))
        {
            if (message.getResultCode() == 0L)
            {
            
            }
        }
        else if ("unsubscibe-topic".equals(command))
        {
            if (message.getResultCode() == 0L)
            {
            
            }
        }
        else if ("accept-time".equals(command))
        {
            if (message.getResultCode() == 0L)
            {
            
            }
        }
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage mi_message)
    {
        // Both start at -1 and are overwritten before any notification is built. If parsing fails,
        // the catch block runs and they are never used.
        int code = -1;
        int tid = -1;
        
        MainApplication app = (MainApplication)context.getApplicationContext();
        UserPreferences pref = app.pref;
        
        String message = mi_message.getContent();
        
        try
        {
            // All four keys are required, because getString and getInt throw JSONException when a
            // key is missing or has the wrong type. The catch then runs and nothing is posted. An
            // accepted payload looks like
            // {"title":"T","message":"M","code":3,"transaction_id":42}.
            JSONObject json = new JSONObject(message);
            String title = json.getString("title");
            String content = json.getString("message");
            code = json.getInt("code");
            tid = json.getInt("transaction_id");
            
            // Messages that arrive while logged out are parsed but otherwise ignored.
            if (pref.isLoginOK())
            {
                NotificationManager notification_manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setContentText(content)
                    .setAutoCancel(true);
                    
                Intent main_intent = new Intent();
                // The role must equal ConfigFile.ROLE_DRIVER exactly to open the driver screen;
                // any other role opens the client screen. A null role throws inside compareTo and
                // ends in the catch block.
                if (pref.getUserRole().compareTo(ConfigFile.ROLE_DRIVER) == 0)
                {
                    main_intent.setClass(context, DriverHomeActivity.class);
                }
                else
                {                
                    main_intent.setClass(context, ClientHomeActivity.class);
                }
                // The home activity receives the values under the keys "CODE" and
                // "TRANSACTION_ID".
                main_intent.putExtra("CODE", code);
                main_intent.putExtra("TRANSACTION_ID", tid);
                
                // The task stack holds only the home-screen intent.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(main_intent);
                
                // The transaction id is the request code, so each transaction's notification
                // keeps its own extras. FLAG_ONE_SHOT lets the PendingIntent fire only once.
                PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                        tid,
                        PendingIntent.FLAG_ONE_SHOT
                    );
                    
                builder.setContentIntent(resultPendingIntent);
                Notification notification = builder.build();
                // The defaults are set on the built notification so it plays the default sound and
                // vibrates.
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            
                // The transaction id is also the notification id. A second message for transaction
                // 42 replaces the first one's notification, while messages for different
                // transactions appear side by side.
                notification_manager.notify(tid, notification);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }

}
