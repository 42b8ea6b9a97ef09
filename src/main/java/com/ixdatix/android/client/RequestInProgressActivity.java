/*
 * Shows a request the driver is carrying out, with the route, the driver's name, plate and phone
 * number, and lets the client call the driver or report the job as completed. onCreate parses the
 * "JSON" extra into a Request and closes the screen if that fails, so setupUI and the buttons
 * always have a parsed request. setupUI also stores the driver's phone number that the call button
 * needs. Reporting goes through a confirmation dialog, a POST of the token and transaction id, and
 * on success a ClientTransitionTask for this transaction.
 */
package com.ixdatix.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.objects.Request;
import com.ixdatix.android.utilities.GenericPostAsyncTask;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.RequestDetailsPanel;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

public class RequestInProgressActivity extends Activity {

	ImageView button_back;
	
	RequestDetailsPanel details_panel;

	TextView driver_phone;
	TextView driver_details;
	
	LinearLayout button_call;
	RelativeLayout button_report;
	
	UserPreferences pref;
	Resources res;
	
	Request request;
	/**
	 * Set only in setupUI from the parsed request; the call button reads it at tap time.
	 */
	String phone_number;
	int transaction_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_client_request_inprogress);
		
		pref = ((MainApplication) getApplicationContext()).pref;
		res = getResources();
		button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		details_panel = (RequestDetailsPanel) findViewById(R.id.details_panel);
		driver_phone = (TextView) findViewById(R.id.driver_phone);
		driver_details = (TextView) findViewById(R.id.driver_details);
		
		button_call = (LinearLayout) findViewById(R.id.button_call);
		button_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty number shows no dialog.
				if (!phone_number.isEmpty()) {
					invokeCallDriverDialog();
				}
			}
		});
		
		button_report = (RelativeLayout) findViewById(R.id.button_report);
		button_report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invokeReportConfirmDialog();
			}
		});
		
		Bundle data = getIntent().getExtras();
		String json = data.getString("JSON");
		transaction_id = data.getInt("TRANSACTION_ID");
		
		// If the JSON can't be parsed, the activity finishes and returns, so setupUI never runs
		// with a null request.
		try {
			request = Request.parseJsonObject(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		 
		transaction_id = data.getInt("TRANSACTION_ID");
		
		setupUI();
	}
	
	private void invokeReportConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.client_request_report_confirm)
		       .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		           @Override
				   public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		        	   reportDelivered();
		           }
		       })
		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           @Override
				   public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });
		builder.create().show();
	}
	
	private void reportDelivered() {
		
		// Parallel name and value lists: the token, then the transaction id, in matching order.
		String url = Api.CLIENT_REPORT_COMPLETED;
		
		ArrayList<String> params = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		params.add("token");
		params.add("transaction_id");
		values.add(pref.getToken());
		values.add(Integer.toString(transaction_id));
		
		GenericPostAsyncTask task = new GenericPostAsyncTask(this, url, params, values);
		task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
			@Override
			public void onSuccessful(String result) {
				// Only a successful POST moves on; a failure shows the network error dialog and
				// the screen stays as it is.
				finishReporting();
			}
			@Override
			public void onFailed(String result) {
				Helper.invokeNetworkErrorDialog(RequestInProgressActivity.this);
			}
		});
		task.execute();
	}
	
	private void finishReporting() {
		// The task is only constructed here, with this activity, the transaction id and true;
		// nothing keeps a reference to it.
		new ClientTransitionTask(this, transaction_id, true);
	}

	private void setupUI() {
		String timestamp = request.text_job;
		String origin_address = request.text_origin;
		String dest_address = request.text_destination;
		String remarks = request.text_remarks;
		
		details_panel.setContent(timestamp, origin_address, dest_address, remarks);
		// The request's travel path is passed to the details panel along with the four texts
		// above.
		details_panel.populatePath(request.travel_path);
		
		String number_plate = request.number_plate;
		String name = request.name;
		// Builds the driver label, a colon, the driver's name, then the plate in parentheses, e.g.
		// label:name (plate).
		String driver = res.getString(R.string.driver) 
						+ res.getString(R.string.colon)
						+ name
						+ " (" + number_plate + ")";
		driver_details.setText(driver);
		
		phone_number = request.phone;
		driver_phone.setText(phone_number);
		
	}
	
	private void invokeCallDriverDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.client_request_call_driver)
		       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           @Override
				   public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
				       // ACTION_DIAL opens the dialer with the number filled in and leaves placing
				       // the call to the user.
				       Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
				       startActivity(intent);
		           }
		       })
		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           @Override
				   public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });
		builder.create().show();
	}
}
