/*
 * Shows the driver a paged, pull-to-refresh list of nearby requests fetched from the server by
 * offset. sendFetchRecordsRequest sends the token and the current offset, and its callback passes
 * the JSON to updateUI. updateUI parses the "data" array into Request objects, replaces or extends
 * the list, and stores "next" as the next offset. Full reloads come from a repeating timer, a
 * swipe, or a local "DRIVER_HOME_REFRESH" broadcast. Scrolling near the end loads the next page in
 * append mode. All triggers share next_offset, to_reset and is_loading, so changing one path
 * affects the others.
 */
package com.ixdatix.android.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.objects.Request;
import com.ixdatix.android.utilities.GenericGetAsyncTask;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class FragmentHome extends Fragment {
    /**
     * Set in onAttach, before onCreateView runs, and used as the context for the adapter, tasks,
     * broadcasts and runOnUiThread.
     */
    Activity activity;
    
    // UI
    TextView empty_message;
    ListView list_view;
    SwipeRefreshLayout swipe_layout;
    View footer;

    // list
    ArrayList<Request> requests;
    /**
     * Wraps the same requests list that updateUI mutates, so each change is followed by
     * notifyDataSetChanged.
     */
    RequestAdapter adapter;
    
    // user preferences
    UserPreferences pref;
    
    // pagination parameters
    int next_offset = 0;
    /**
     * When true, the next accepted response replaces the list, and when false it is appended.
     * next_offset above is sent as "offset", where 0 means the first page and -1 means a parse
     * failure.
     */
    boolean to_reset = true;
    boolean is_loading = false;
    
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FragmentHome() {
        super();
    }
    
    /*
     * LIFE CYCLE
     * ============================================== */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The cast requires the application class to be MainApplication, and pref supplies the
        // token for every request.
        pref = ((MainApplication) activity.getApplicationContext()).pref;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_driver_home, container, false);
        empty_message = (TextView) v.findViewById(R.id.empty_message);
        empty_message.setVisibility(View.GONE);
        list_view = (ListView) v.findViewById(R.id.list_view);
        // The footer is not selectable (false below), so tapping it fires no item click. On older
        // platforms addFooterView has to run before setAdapter.
        footer = inflater.inflate(R.layout.footer_loading, null, false);
        list_view.addFooterView(footer, null, false);
        
        requests = new ArrayList<Request>();
        adapter = new RequestAdapter(activity, R.layout.item_request, requests);
        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // There is no header, so pos indexes requests directly.
                gotoOrderDetails(pos);
            }
        });
        list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView arg0, int arg1) { }
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // Loads more when fewer than five rows remain past the visible window. For
                // example, first=10, visible=6, total=20 gives 21 > 20, so a load starts. total
                // counts the footer. next_offset > 0 blocks this before the first page arrives and
                // after a failed parse (-1).
                if(!is_loading && first + 5 + visible > total && next_offset > 0) {
                    to_reset = false;
                    sendFetchRecordsRequest();
                }
            }
        });

        swipe_layout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                next_offset = 0;
                to_reset = true;
                sendFetchRecordsRequest();
            }
        });
        
        // The delay is 0, so the first tick performs the initial load.
        scheduleTimer();
        
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("DRIVER_HOME_REFRESH"));
        return v;
    }
    
    /**
     * Holds the single refresh loop, and stays null until the first scheduleTimer call.
     */
    private Timer refresh_timer;

    public void scheduleTimer() {
        // stop any running timer so only one refresh loop exists
        if (refresh_timer != null) {
            refresh_timer.cancel();
        }
        refresh_timer = new Timer();
        refresh_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, but views and the task must be
                // touched on the UI thread. Each tick resets to offset 0 and replaces the list.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        to_reset = true;
                        next_offset = 0;
                        sendFetchRecordsRequest();
                    }
                });
        }}, 0, ConfigFile.REFRESH_RATE);
    }
    
    @Override
    public void onPause() {
        // Stops ticks while the fragment is paused, and onResume starts a fresh Timer. The field
        // is already set by onCreateView at this point.
        refresh_timer.cancel();

        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        scheduleTimer();
    }
    
    /**
     * Any local "DRIVER_HOME_REFRESH" broadcast reloads the first page. The receiver is registered
     * in onCreateView and removed in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            to_reset = true;
            next_offset = 0;
            sendFetchRecordsRequest();
        }
    };
    
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        super.onDestroy();
    }
 
    /*
     * UI
     * ============================================== */
    
    private void gotoOrderDetails(int pos) {
        Intent intent = new Intent(activity, RequestDetailsActivity.class);
        // The detail screen gets the request as a JSON string plus its id.
        intent.putExtra("JSON", requests.get(pos).toString());
        intent.putExtra("TRANSACTION_ID", requests.get(pos).id);
        startActivity(intent);
    }
    
    /*
     * COMM
     * ============================================== */
    
    private void sendFetchRecordsRequest() {
        empty_message.setVisibility(View.GONE);

        String url = Api.DRIVER_GET_NEARBY_REQUESTS;
        
        // keys and values are parallel lists, so index i of keys pairs with index i of values.
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        keys.add("token");
        keys.add("offset");
        
        values.add(pref.getToken());
        values.add(Integer.toString(next_offset));
        
        // The mode is captured at send time. If a swipe switches to_reset to true while an append
        // is in flight, that append's response is dropped.
        final boolean reset = to_reset;
        GenericGetAsyncTask task = new GenericGetAsyncTask(activity, url, keys, values);
        task.disableProgressBar();
        task.setOnFinishListener(new GenericGetAsyncTask.OnFinishListener() {
            public void onSuccessful(String json) {
                if (reset != to_reset) return;  // a refresh has replaced this request
                is_loading = false;
                updateUI(json);
            }

            // The empty message is shown even if rows are already listed. next_offset is
            // unchanged, so scrolling can retry.
            public void onFailed(String error) {
                is_loading = false;
                empty_message.setVisibility(View.VISIBLE);
                swipe_layout.setRefreshing(false);
            }
        });
        task.execute();
        is_loading = true;
    }
    
    /**
     * Expects an object with a "data" array and an integer "next". Any exception leaves the list
     * untouched and sets next_offset to -1, which hides the footer and stops paging until a full
     * reload.
     */
    private void updateUI(String json_string) {
        try {
            JSONObject json = new JSONObject(json_string);
            
            JSONArray data = json.getJSONArray("data");
            int next = json.getInt("next");
            
            ArrayList<Request> items = new ArrayList<Request>();
            for(int i = 0; i < data.length(); i++) {
                JSONObject j = data.getJSONObject(i);
                Request o = Request.parseJsonObject(j);
                items.add(o);
            }
            
            if(to_reset)
                requests.clear();
            requests.addAll(items);
            adapter.notifyDataSetChanged();
            // A value of 0 or less from the server stops scroll loads, and a negative value also
            // hides the footer.
            next_offset = next;
        } catch (Exception e) {
            e.printStackTrace();
            next_offset = -1;
        }
        
        if(requests.size() == 0) empty_message.setVisibility(View.VISIBLE);
        else empty_message.setVisibility(View.GONE);
        
        if(next_offset < 0) footer.setVisibility(View.GONE);
        else footer.setVisibility(View.VISIBLE);
        
        // Stops the swipe spinner whether or not parsing succeeded.
        swipe_layout.setRefreshing(false);
    }
}
