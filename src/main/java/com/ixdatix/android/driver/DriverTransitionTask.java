/*
 * Loads one transaction's details from the server and opens the screen that matches its status.
 * All of the work starts in the constructor: it builds a GET request from the stored token and the
 * transaction id, and the result goes to gotoDetailsPage on success or to an error dialog on
 * failure. Callers only create an instance and do not need to keep it.
 */
package com.ixdatix.android.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.utilities.GenericGetAsyncTask;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

public class DriverTransitionTask {

    Context context;
    UserPreferences pref;
    /**
     * Passed on to the opened screen as the TRANSACTION_ID extra.
     */
    int transaction_id;
    /**
     * When true, the calling screen is told to refresh and is then finished after the next screen
     * starts.
     */
    boolean finish_on_done;

    public DriverTransitionTask(Context context, int transaction_id, boolean finish_on_done) {
        this.context = context;
        pref = ((MainApplication)context.getApplicationContext()).pref;
        this.transaction_id = transaction_id;
        this.finish_on_done = finish_on_done;

        String url = Api.DRIVER_GET_TRANSACTION_DETAILS;
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        params.add("token");
        params.add("transaction_id");
        // Values are matched to params by position, so the order of the two lists must stay the
        // same.
        values.add(pref.getToken());
        values.add(Integer.toString(transaction_id));
        GenericGetAsyncTask task = new GenericGetAsyncTask(context, url, params, values);
        task.setOnFinishListener(new GenericGetAsyncTask.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                gotoDetailsPage(result);
            }
            @Override
            public void onFailed(String result) {
                invokeErrorDialog();
            }
        });
        task.execute();
    }

    /**
     * Shows a network error message that the user can only dismiss; no retry is made.
     */
    private void invokeErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.network_error)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void gotoDetailsPage(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject data = json.getJSONObject("data");
            // getString throws if data or status is missing, which goes to the catch block and
            // shows the error dialog.
            String status = data.getString("status");

            Intent intent = new Intent();
            // Both "requesting" and "pending" open RequestDetailsActivity. Any status not listed,
            // including an empty one, opens RequestCancelledActivity.
            if (status.compareTo("requesting") == 0) {
                intent.setClass(context, RequestDetailsActivity.class);
            } else if (status.compareTo("confirmed") == 0) {
                intent.setClass(context, RequestInProgressActivity.class);
            } else if (status.compareTo("completed") == 0) {
                intent.setClass(context, RequestFinishedActivity.class);
            } else if (status.compareTo("pending") == 0) {
                intent.setClass(context, RequestDetailsActivity.class);
            } else {
                intent.setClass(context, RequestCancelledActivity.class);
            }

            intent.putExtra("TRANSACTION_ID", transaction_id);
            // The whole data object is passed as a JSON string, so the target screen does not need
            // to fetch it again.
            intent.putExtra("JSON", data.toString());
            context.startActivity(intent);

            if (finish_on_done) {
                // The cast below requires the context to be an Activity when finish_on_done is
                // true. Otherwise the exception is caught, and the error dialog is shown after the
                // new screen has already been started.
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("DRIVER_HOME_REFRESH"));
                ((Activity)context).finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            invokeErrorDialog();
        }
    }
}
