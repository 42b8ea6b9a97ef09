/*
 * Shows one pending transport request and keeps its list of driver quotations current. onCreate
 * reads the request JSON and transaction id from the launching intent, fills the details panel,
 * and binds an adapter to the shared quotations list. While the screen is resumed, a timer fetches
 * the quotation list at once and then every REFRESH_RATE milliseconds, and a swipe-down starts the
 * same fetch. Each successful reply replaces the list contents, refreshes the adapter and shows or
 * hides the empty message, and onPause stops the timer.
 */
package com.ixdatix.android.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.config.Api;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.objects.Quotation;
import com.ixdatix.android.objects.Request;
import com.ixdatix.android.utilities.GenericGetAsyncTask;
import com.ixdatix.android.utilities.RequestDetailsPanel;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestPendingActivity extends Activity {

	boolean					is_loading = false;
	/**
	 * Created again on every onResume and cancelled in onPause, because a cancelled Timer cannot
	 * schedule new tasks.
	 */
	private Timer			refresh_timer;
	SwipeRefreshLayout		swipe_layout;
	ListView 				list_view;
	TextView 				empty_message;
	ImageView 				button_back;
	QuotationAdapter 		adapter;
	/**
	 * Backing list shared with the adapter; updateQuotationList changes it in place so the adapter
	 * sees new rows after notifyDataSetChanged.
	 */
	ArrayList<Quotation> 	quotations;
	RequestDetailsPanel 	details_panel;
	
	UserPreferences 		pref;
	
	/**
	 * Raw request JSON from the "JSON" extra; it is parsed for the details panel and also passed
	 * to the adapter.
	 */
	String	request_json;
	int		transaction_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_request_pending);

		pref = ((MainApplication)getApplicationContext()).pref;
		
		button_back = (ImageView)findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		details_panel = (RequestDetailsPanel)findViewById(R.id.details_panel);
		
		quotations = new ArrayList<Quotation>();
		
		// Both extras are needed: getExtras returns null when the intent carries none, and a
		// missing TRANSACTION_ID reads as 0.
		Bundle data = getIntent().getExtras();
		request_json = data.getString("JSON");
		transaction_id = data.getInt("TRANSACTION_ID");

		// setupUI and setUpQuotationList must run after request_json and transaction_id are read,
		// since both use these fields.
		setupUI();
		setUpQuotationList();
	}
	
	public void setupUI() {
		// Any parse or view error is only logged, which leaves the panel empty while the quotation
		// list still works.
		try {
			Request request = Request.parseJsonObject(new JSONObject(request_json));					
			String job_datetime = request.text_job;
			String origin = request.text_origin;
			String destination = request.text_destination;
			String remarks = request.text_remarks;
			details_panel.setContent(job_datetime, origin, destination, remarks);
			details_panel.populatePath(request.travel_path);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	private void setUpQuotationList() {
		empty_message = (TextView)findViewById(R.id.empty_message);
		// Hidden until a fetch finishes, so the empty notice does not flash before the first
		// reply.
		empty_message.setVisibility(View.GONE);
		list_view = (ListView)findViewById(R.id.list_view);

		quotations = new ArrayList<Quotation>();
		// The adapter keeps this same list object, so the field must not be reassigned later
		// without building a new adapter.
		adapter = new QuotationAdapter(this, R.layout.item_quotation, quotations, request_json, transaction_id);
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			}
		});
		
		swipe_layout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				sendFetchQuotationsRequest();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Read the quotation list every 15 seconds while the screen shows
		refresh_timer = new Timer();
		// Delay 0 fetches as soon as the screen resumes. Timer runs its task on a background
		// thread, so the fetch is posted to the UI thread, where the views and the list are
		// touched.
		refresh_timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						sendFetchQuotationsRequest();						
					}
				});				
			}
		}, 0, ConfigFile.REFRESH_RATE);
	}
	
	@Override
    public void onPause() {
        // Stops polling while the screen is out of the foreground, so no fetch updates a hidden
        // activity.
        refresh_timer.cancel();        
        super.onPause();
    }

	private void sendFetchQuotationsRequest() {
		String url = Api.CLIENT_GET_QUOTATIONS;
		// params and values are parallel lists paired by index; for example, transaction id 42
		// becomes the pair transaction_id="42".
		ArrayList<String> params = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		params.add("token");
		params.add("transaction_id");
		values.add(pref.getToken());
		values.add(Integer.toString(transaction_id));
		GenericGetAsyncTask task = new GenericGetAsyncTask(this, url, params, values);
		task.disableProgressBar();		
		task.setOnFinishListener(new GenericGetAsyncTask.OnFinishListener() {			
			@Override
			public void onSuccessful(String result) {
				updateQuotationList(result);
			}			
			@Override
			public void onFailed(String result) {
				// On failure only the swipe spinner stops, and the previous quotations stay on
				// screen.
				swipe_layout.setRefreshing(false);
			}
		});
		task.execute();
	}

	private void updateQuotationList(String result) {
		// Cleared before parsing, so a reply that fails partway keeps only the quotations read
		// before the bad entry, and a reply without a data array shows the empty message.
		quotations.clear();
		try {
			JSONArray data = new JSONObject(result).getJSONArray("data");
			for (int i=0;i<data.length();i++) {
				JSONObject o = data.getJSONObject(i);
				Quotation q = new Quotation();
				q.id = o.getInt("quotation_id");
				q.driver_id = o.getInt("driver_id");
				// bill_price is read as a double and narrowed to float.
				q.price = (float)o.getDouble("bill_price");
				q.driver_name = o.getString("name");
				q.driver_phone = o.getString("phone");
				q.number_plate =  o.getString("number_plate");
				q.distance = o.getString("text_distance");
				q.lat = o.getDouble("lat");
				q.lng = o.getDouble("lng");
				q.truck_load = o.getString("truck_weight");
				q.truck_length = o.getString("truck_length");
				q.truck_width = o.getString("truck_width");
				q.truck_height = o.getString("truck_height");
				q.truck_image = o.getString("truck_pic_url");
				q.truck_details = o.getString("truck_detail");
				q.driver_rating = o.getInt("driver_rating");
				q.driver_num_ratings = o.getInt("driver_num_ratings");
				q.insurance_rate = o.getDouble("insurance_rate");
				quotations.add(q);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a parse error, so the adapter and the empty notice always match the list
		// as it stands.
		adapter.notifyDataSetChanged();
		if (quotations.size() == 0)
			empty_message.setVisibility(View.VISIBLE);
		else
			empty_message.setVisibility(View.GONE);
		// Only a swipe turns the spinner on, and timer fetches leave it off, so this check clears
		// a refresh the user started.
		if (swipe_layout.isRefreshing())
			swipe_layout.setRefreshing(false);			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {				
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on a successful return from the ACTION_PAYMENT request; any other code or
		// result goes no further than the default handling.
		if (requestCode==ConfigFile.ACTION_PAYMENT && resultCode==RESULT_OK) {
			new ClientTransitionTask(this, transaction_id, true);
		}
	}
}
