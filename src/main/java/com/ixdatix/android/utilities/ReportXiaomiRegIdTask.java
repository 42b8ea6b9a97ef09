/*
 * Wraps GenericPostAsyncTask to report the push registration id. execute reads the token and
 * registration id from the app's UserPreferences at call time, posts them, and sets no listener,
 * so the outcome is ignored.
 */
package com.ixdatix.android.utilities;

import android.content.Context;

import com.ixdatix.android.MainApplication;
import com.ixdatix.android.config.Api;

import java.util.ArrayList;

/**
 * Reports the stored push registration id with the user's token to the server, without a
 * progress dialog.
 */
public class ReportXiaomiRegIdTask
{
    Context context;

    public ReportXiaomiRegIdTask(Context context)
    {
        this.context = context;
    }

    public void execute()
    {
        UserPreferences pref = ((MainApplication)context.getApplicationContext()).pref;
        ArrayList<String> params = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        params.add("token");
        params.add("registration_id");
        values.add(pref.getToken());
        values.add(pref.getXMRegId());

        GenericPostAsyncTask task = new GenericPostAsyncTask(context, Api.REPORT_XIAOMI_REG_ID, params, values);
        // The task uses the context only for its progress dialog, so with the dialog off the
        // context need not be an Activity.
        task.disableProgressBar();
        task.execute();
    }
}
