/*
 * Lets the user pick one of three trip points, either by typing a place name and choosing an
 * autocomplete suggestion, or by panning the map and confirming its center. The point kind comes
 * from the "TYPE" extra (0, 1 or 2). Typing more than one character starts a
 * GetPlacesAutoCompleteTask, and its JSON reply refills the suggestions list behind the dropdown
 * adapter. Confirming reverse-geocodes the map center, stores it in temp_lat and temp_lng and
 * shows a wait dialog; the geocoder callback then builds the reply. Both paths end with RESULT_OK
 * and the extras TYPE, LAT, LNG, PROVINCE, CITY, DISTRICT and ADDRESS, while back ends with
 * RESULT_CANCELED.
 */
package com.ixdatix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.ixdatix.android.objects.LocationPoint;
import com.ixdatix.android.objects.UserLocation;
import com.ixdatix.android.utilities.GetPlacesAutoCompleteTask;
import com.ixdatix.android.utilities.PlacesAutoCompleteAdapter;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseLocationActivity extends Activity implements OnGetGeoCoderResultListener {
    private MapView map_view;
    private BaiduMap map;
    private GeoCoder geocoder;
    ImageView button_back;
    RelativeLayout button_confirm;
    AutoCompleteTextView search_field;
    /**
     * Which point is being chosen: 0 origin, 1 midpoint, 2 destination, as the title switch maps
     * it. It is echoed back as the TYPE extra in every RESULT_OK reply.
     */
    int location_type;

    /**
     * Backing list of the dropdown adapter. It is cleared and refilled in place on each
     * autocomplete reply, and the item-click handler indexes it by position.
     */
    ArrayList<LocationPoint> suggestions;
    PlacesAutoCompleteAdapter suggestions_adapter;

    UserPreferences pref;
    ProgressDialog pdialog;

    /**
     * Map center captured on confirm. onGetReverseGeoCodeResult reads it to fill LAT and LNG
     * whether or not the geocode succeeded.
     */
    double temp_lat;
    double temp_lng;

    TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location);
        // getExtras() must be non-null, so the caller has to supply TYPE. Any value other than 0,
        // 1 or 2 leaves the layout's default title.
        location_type = getIntent().getExtras().getInt("TYPE");
        pref = ((MainApplication)getApplicationContext()).pref;

        title = (TextView)findViewById(R.id.title);
        switch (location_type) {
            case 0 : title.setText(R.string.choose_location_origin); break;
            case 1 : title.setText(R.string.choose_location_midpoint); break;
            case 2 : title.setText(R.string.choose_location_destination); break;
        }

        button_back = (ImageView)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        button_confirm = (RelativeLayout)findViewById(R.id.button_confirm);
        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performConfirmLocation();
            }
        });

        search_field = (AutoCompleteTextView)findViewById(R.id.search_field);
        suggestions = new ArrayList<>();
        suggestions_adapter = new PlacesAutoCompleteAdapter(this, R.layout.item_autocomplete, suggestions);
        search_field.setAdapter(suggestions_adapter);

        search_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                String query = editable.toString().trim();
                // Queries of one character or less after trimming are ignored: "a" starts nothing,
                // "ab" starts a request. Each later keystroke that passes this check starts
                // another task.
                if (query.length() > 1) {
                    GetPlacesAutoCompleteTask task = new GetPlacesAutoCompleteTask(query);
                    task.setOnFinishListener(new GetPlacesAutoCompleteTask.OnFinishListener() {
                        @Override
                        public void onSuccessful(String json_text) {
                            try {
                                // Expects an object with a "result" array. If that key is absent
                                // the exception comes before clear(), so the previous suggestions
                                // stay; any exception is only logged.
                                JSONArray list = new JSONObject(json_text).getJSONArray("result");
                                suggestions.clear();
                                for (int i=0; i<list.length(); i++) {
                                    JSONObject o = list.getJSONObject(i);
                                    LocationPoint lp = new LocationPoint();
                                    lp.name = o.getString("name");
                                    lp.city = o.optString("city");
                                    lp.district = o.optString("district");
                                    // Entries without a location object are skipped, so list
                                    // positions count only the kept entries. A missing name, lat
                                    // or lng throws and ends the loop before the adapter is
                                    // notified.
                                    JSONObject location = o.optJSONObject("location");
                                    if (location != null) {
                                        lp.lat = location.getDouble("lat");
                                        lp.lng = location.getDouble("lng");
                                        suggestions.add(lp);
                                    }
                                }
                                suggestions_adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    task.execute();
                }
            }
        });

        search_field.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position indexes the shared suggestions list directly.
                LocationPoint lp = suggestions.get(i);
                Intent intent = new Intent();
                intent.putExtra("TYPE", location_type);
                intent.putExtra("LAT", lp.lat);
                intent.putExtra("LNG", lp.lng);
                // Suggestions carry no province, so it is sent as an empty string.
                intent.putExtra("PROVINCE", "");
                intent.putExtra("CITY", lp.city);
                intent.putExtra("DISTRICT", lp.district);
                // Joined without separators: city "X", district "Y", name "Z" give "XYZ".
                // optString supplies "" for an absent city or district.
                String address = lp.city + lp.district + lp.name;
                intent.putExtra("ADDRESS", address);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        map_view = (MapView) findViewById(R.id.bmapView);
        map = map_view.getMap();

        geocoder = GeoCoder.newInstance();
        geocoder.setOnGetGeoCodeResultListener(this);

        map.setMyLocationEnabled(true);
        map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(true);

        // Centers on the saved user location at zoom 14 when one exists; otherwise the map keeps
        // its default view.
        UserLocation loc = pref.getUserLocation();
        if (loc != null) {
            LatLng l = new LatLng(loc.lat, loc.lng);
            MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLng(l);
            MapStatusUpdate u2 = MapStatusUpdateFactory.zoomTo(14.0f);
            map.setMapStatus(u1);
            map.setMapStatus(u2);
        }

    }


    private void performConfirmLocation() {
        // target is the geographic point under the map's center, which is the spot the user panned
        // to.
        LatLng ll = map.getMapStatus().target;
        geocoder.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
        temp_lat = ll.latitude;
        temp_lng = ll.longitude;

        // The dialog is left cancelable. Closing it does not stop the pending reverse geocode,
        // whose callback still finishes the activity.
        pdialog = new ProgressDialog(this);
        pdialog.setTitle(null);
        pdialog.setMessage(getResources().getString(R.string.please_wait));
        pdialog.show();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The map view needs the activity's pause, resume and destroy forwarded to it.
        map_view.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        map_view.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        map_view.onDestroy();
        geocoder.destroy();
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The caller receives RESULT_CANCELED with no extras.
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }


    @Override
    public void onGetGeoCodeResult(GeoCodeResult r) {

    }


    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // pdialog stays null until confirm has been pressed, hence the null check.
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.cancel();
        }

        Intent intent = new Intent();
        intent.putExtra("TYPE", location_type);
        intent.putExtra("LAT", temp_lat);
        intent.putExtra("LNG", temp_lng);
        // A result is used only when present and free of errors; it supplies province, city,
        // district and the formatted address.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            ReverseGeoCodeResult.AddressComponent address = result.getAddressDetail();
            intent.putExtra("PROVINCE", address.province);
            intent.putExtra("CITY", address.city);
            intent.putExtra("DISTRICT", address.district);
            intent.putExtra("ADDRESS", result.getAddress());
        } else {
            intent.putExtra("PROVINCE", "");
            intent.putExtra("CITY", "");
            intent.putExtra("DISTRICT", "");
            // Fallback address is just the coordinates to three decimals: 31.23456 and 121.47
            // become "31.235, 121.470".
            intent.putExtra("ADDRESS", String.format("%.3f, %.3f", temp_lat, temp_lng));
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
