/*
 * Loads one transaction's details from the server and opens the screen that matches its status.
 * All the work starts in the constructor, so callers only need to construct it. It sends the token
 * and transaction id through GenericGetAsyncTask, and on success gotoDetailsPage parses the reply
 * and starts one of four request activities. A request failure or a bad reply shows a network
 * error dialog instead.
 */
package com.ixdatix.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.utilities.GenericGetAsyncTask;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

public class ClientTransitionTask {

	Context context;
	UserPreferences pref;
	boolean finish_on_done;
	int transaction_id;
	
	/**
	 * When finish is true, context is cast to an Activity and finished after the new screen
	 * starts, so it must be an Activity in that case.
	 */
	public ClientTransitionTask(Context context, int transaction_id, boolean finish) {
		this.context = context;
		pref = ((MainApplication) context.getApplicationContext()).pref;
		this.transaction_id = transaction_id;
		this.finish_on_done = finish;
		
        String url = Api.CLIENT_GET_TRANSACTION_DETAILS;
        // params and values are parallel lists: entry i of each forms one request parameter.
        ArrayList<String> params = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        params.add("token");
        params.add("transaction_id");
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
	
	
	private void invokeErrorDialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.network_error)
               .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	
	/**
	 * Expects a reply with a "data" object holding a "status" string. A missing key throws and
	 * ends in the error dialog before any screen starts. For example, "confirmed" opens
	 * RequestInProgressActivity, and any status other than the three named ones opens
	 * RequestCancelledActivity.
	 */
	private void gotoDetailsPage(String result)
    {
        try {
			JSONObject json = new JSONObject(result);
			JSONObject data = json.getJSONObject("data");
			String status = data.getString("status");
			
	        Intent intent = new Intent();
			if (status.compareTo("requesting") == 0) {
				intent.setClass(context, RequestPendingActivity.class);
			} else if (status.compareTo("confirmed") == 0) {
				intent.setClass(context, RequestInProgressActivity.class);
			} else if (status.compareTo("completed") == 0) {
				intent.setClass(context, RequestFinishedActivity.class);
			} else { // all other statuses
				intent.setClass(context, RequestCancelledActivity.class);
			}
			
	        // The target screen receives the id and the whole data object as text, under the
	        // extras TRANSACTION_ID and JSON.
	        intent.putExtra("TRANSACTION_ID", transaction_id);
	        intent.putExtra("JSON", data.toString());
	        context.startActivity(intent);
			if (finish_on_done)
				((Activity)context).finish();
			
		} catch (Exception e) {
			e.printStackTrace();
			invokeErrorDialog();
		}
    }
	
}
