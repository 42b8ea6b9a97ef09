/*
 * Shows the client's past requests in a paged list, with pull-to-refresh and more loading while
 * scrolling. sendFetchRecordsRequest asks CLIENT_GET_HISTORY for the page at next_offset. updateUI
 * then replaces or extends the list and stores the server's next offset. is_loading blocks
 * overlapping scroll loads, and to_reset says whether a reply replaces the list or is appended to
 * it. Tapping a row opens that transaction through ClientTransitionTask.
 */
package com.ixdatix.android.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.objects.Request;
import com.ixdatix.android.utilities.GenericGetAsyncTask;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class FragmentRecords extends Fragment {

	Activity activity;
	SwipeRefreshLayout swipe_layout;
	TextView empty_message;
	ArrayList<Request> orders;
	RecordAdapter adapter;
	ListView list_view;
	View footer;
	
	UserPreferences pref;
	/**
	 * Scroll loading runs only while this is above zero. updateUI sets it to the reply's "next",
	 * or to -1 when the reply can't be parsed.
	 */
	int next_offset = 0;
	boolean to_reset = true;
	boolean is_loading = false;
	
	 @Override
     public void onAttach(Activity a) {
          super.onAttach(a);
          activity = a;
          pref = ((MainApplication) activity.getApplicationContext()).pref;
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View v = inflater.inflate(R.layout.fragment_client_records, container, false);
        
		empty_message = (TextView)v.findViewById(R.id.empty_message);
		empty_message.setVisibility(View.GONE);
        
		list_view = (ListView)v.findViewById(R.id.list_view);
		footer = inflater.inflate(R.layout.footer_loading, null, false);
		// The footer is added as not selectable, so taps on it don't reach the item listener.
		list_view.addFooterView(footer, null, false);
		orders = new ArrayList<Request>();
    	adapter = new RecordAdapter(activity, R.layout.item_client_record, orders);
        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				gotoRequestDetailsPage(pos);
			}
		});
        list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			@Override
			public void onScroll(AbsListView view, int first_visible, int num_visible, int total) {
				// total includes the footer, and loading starts within five rows of the end. For
				// example, first_visible 10 plus num_visible 6 plus 5 gives 21, which exceeds a
				// total of 20, so a load begins. A refresh doesn't check is_loading.
				if (!is_loading && (first_visible + 5 + num_visible) > total && next_offset > 0) {
					// false makes the reply append to the list.
					to_reset = false;
					sendFetchRecordsRequest();
				}
			}
        });
        
        swipe_layout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	@Override
        	public void onRefresh() {
        		// A refresh starts again from offset 0 and replaces the list.
        		next_offset = 0;
        		to_reset = true;
        		sendFetchRecordsRequest();
        	}
        });
        
        // initial fetch
        to_reset = true;
        sendFetchRecordsRequest();
		return v;	
	}
	
	/**
	 * index is the list position. Since the footer can't be tapped, it is always below
	 * orders.size().
	 */
	private void gotoRequestDetailsPage(int index) {
		Request o = orders.get(index);
		new ClientTransitionTask(activity, o.id, false);
	}
	
	private void sendFetchRecordsRequest() {
		empty_message.setVisibility(View.GONE);
		
    	String url = Api.CLIENT_GET_HISTORY;
        ArrayList<String> params = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        params.add("token");
        params.add("offset");
        values.add(pref.getToken());
        values.add(Integer.toString(next_offset));
        
        // The callback compares this snapshot with the current to_reset. If a refresh begins while
        // a load-more is pending, the load-more reply sees false against true and is ignored.
        final boolean reset = to_reset;
        GenericGetAsyncTask task = new GenericGetAsyncTask(activity, url, params, values);
        task.disableProgressBar();
		task.setOnFinishListener(new GenericGetAsyncTask.OnFinishListener() {
			@Override
			public void onSuccessful(String result) {
				if (reset != to_reset) return;	// a refresh has replaced this request
				is_loading = false;
				updateUI(result);
			}
			@Override
			public void onFailed(String result) {
				is_loading = false;
				empty_message.setVisibility(View.VISIBLE);
				swipe_layout.setRefreshing(false);
			}
		});
		task.execute();
		// is_loading is cleared in both callbacks, but not when a stale reply is ignored.
		is_loading = true;
	}
	
    /**
     * Expects {"data": [...], "next": int}. Items are parsed into a separate list first, so a
     * parse error leaves orders untouched. It then sets next_offset to -1, which stops scroll
     * loading and hides the footer.
     */
    private void updateUI(String result) {
		try {
			JSONObject json = new JSONObject(result);
			JSONArray data = json.getJSONArray("data");
			int next = json.getInt("next");
			
			ArrayList<Request> items = new ArrayList<Request>();
			for(int i = 0; i < data.length(); i++) {
				JSONObject j = data.getJSONObject(i);
				Request o = Request.parseJsonObject(j);
				items.add(o);
			}
			
			// This reads the same to_reset the request captured, since stale replies return before
			// reaching here.
			if (to_reset) {
				orders.clear();
			}
			orders.addAll(items);
			adapter.notifyDataSetChanged();
			next_offset = next;
			
		} catch (Exception e) {
			e.printStackTrace();
			next_offset = -1;
		}
		
		if (orders.size() == 0) {
			empty_message.setVisibility(View.VISIBLE);
		}
		else {
			empty_message.setVisibility(View.GONE);
		}
        
		// The footer is hidden only for a negative offset. A "next" of 0 keeps it visible,
		// although scroll loading stops.
		if (next_offset < 0)
			footer.setVisibility(View.GONE);
		else 
			footer.setVisibility(View.VISIBLE);
		
		// The refresh spinner stops whether parsing succeeded or not.
		swipe_layout.setRefreshing(false);
	}
	
}
