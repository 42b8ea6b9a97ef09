/*
 * Collects a freight booking form and posts it: a pickup date and time, an origin, optional
 * intermediate stops, a destination, truck type, load and options, goods weight and fragility,
 * staff count, return trip, quotation and price settings, and remarks. State lives partly in
 * fields (selected_datetime, loc_origin, loc_destination and the three selected_* strings) and
 * partly in view tags. Each toggle ImageView carries a Boolean tag, each stop row's tag is its
 * TextView, and that TextView's tag is its SelectedLocation. A location comes either from the
 * stored user location or from ChooseLocationActivity through onActivityResult, which routes the
 * result by its TYPE extra (0, 1 or 2). The call button runs validateInput, then a confirm dialog,
 * then submitRequest, whose successful post switches the host activity's fragment.
 */
package com.ixdatix.android.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.ChooseLocationActivity;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.objects.UserLocation;
import com.ixdatix.android.utilities.GenericPostAsyncTask;
import com.ixdatix.android.utilities.GenericPostAsyncTask.OnFinishListener;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.ImageClickOnTouchListener;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class FragmentHome extends Fragment {
	// Mirrors the values the date and time pickers use: month is zero-based as in Calendar.MONTH
	// and DatePicker, and hour is 0 to 23. getSelectedDate adds one to the month before sending
	// it.
	private class SelectedDateTime {
		int year;
		int month;
		int day;
		int hour;
		int min;
	}
	
	// Holds one chosen place as address parts plus coordinates. The strings stay null and lat/lng
	// stay 0.0 until a pick or the stored user location fills them in.
	private class SelectedLocation {
		String address;
		String province;
		String city;
		String district;
		double lat;
		double lng;
	}
	
	// All three pickers (origin, stop, destination) share this request code, so onActivityResult
	// can only tell them apart by the TYPE extra.
	private static final int CHOOSE_LOCATION = 10;
	
	// UI components
	TextView field_date;
	TextView button_date;
	TextView field_time;
	TextView button_time;
	TextView button_light_goods;
	TextView button_heavy_goods;
	TextView button_uncertain_goods;
	TextView button_load_2;
	TextView button_load_2_to_5;
	TextView button_load_5_to_8;
	TextView button_load_8_to_10;
	TextView button_load_10;
	TextView button_load_uncertain;
	ImageView switch_iron_case;
	ImageView switch_canvas;
	ImageView switch_lifting_board;
	TextView button_goods_2;
	TextView button_goods_2_to_5;
	TextView button_goods_5_to_8;
	TextView button_goods_8_to_10;
	TextView button_goods_10;
	TextView button_goods_uncertain;
	ImageView switch_fragile;
	TextView num_staff;
	ImageView button_minus;
	ImageView button_add;
	TextView destination;
	ImageView destination_current_location;
	TextView origin;
	ImageView origin_current_location;
	TextView button_add_stop;
	ImageView switch_include_tolls;
	ImageView switch_use_highways;
	ImageView switch_return_trip;
	ImageView switch_request_quotation;
	EditText self_quote;
	EditText remarks;
	RelativeLayout button_call;
	
	// Dynamic layout
	LinearLayout panel_stops;
	// These two panels are shown only while the request-quotation switch is off.
	LinearLayout panel_self_quote;
	LinearLayout panel_include_tolls;
	
	// Selected values
	SelectedDateTime selected_datetime;
	SelectedLocation loc_origin;
	SelectedLocation loc_destination;
	ArrayList<SelectedLocation> stops;
	String selected_truck_type;
	String selected_truck_load;
	String selected_goods_weight;
	ArrayList<TextView> stop_fields;
	// The stop TextView whose picker was launched most recently. A TYPE 1 result is written into
	// it, because the shared request code cannot identify the row.
	TextView current_stop_panel;
	
	// These three fields are set in onAttach. They must be set before setupUI runs, because
	// setupUI formats the default date through res.
	Resources res;
	Activity activity;
	UserPreferences pref;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		res = activity.getResources();
		// The cast requires the application object to be a MainApplication; pref supplies the
		// stored user location and the auth token.
		pref = ((MainApplication)activity.getApplicationContext()).pref;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// getView() is non-null here because onCreateView already returned the inflated layout.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_client_home, container, false);
		
		// Fresh holders are created on every view creation, so a recreated view starts with blank
		// locations and the current date and time.
		selected_datetime = new SelectedDateTime();
		loc_origin = new SelectedLocation();
		loc_destination = new SelectedLocation();
		stops = new ArrayList<SelectedLocation>();
		stop_fields = new ArrayList<TextView>();
		
		setupUI(v);
		
		return v;
	}
	
	private void setupUI(View v) {
		// Date
	    Calendar  c = Calendar.getInstance();
	    selected_datetime.year = c.get(Calendar.YEAR);
	    selected_datetime.month = c.get(Calendar.MONTH);
	    selected_datetime.day = c.get(Calendar.DAY_OF_MONTH);
	    
	    String date = Helper.getDate(res, selected_datetime.year, selected_datetime.month, selected_datetime.day);
		
	    field_date = (TextView) v.findViewById(R.id.field_date);
	    field_date.setText(date);
	    button_date = (TextView) v.findViewById(R.id.button_date);
	    button_date.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				invokeDatePicker();
			}
	    	
	    });
	    
	    // Time
	    selected_datetime.hour = c.get(Calendar.HOUR_OF_DAY);
	    selected_datetime.min = c.get(Calendar.MINUTE);
	    
	    String time = Helper.getTime(res, selected_datetime.hour, selected_datetime.min);
	    
	    field_time = (TextView) v.findViewById(R.id.field_time);
	    field_time.setText(time);
	    button_time = (TextView) v.findViewById(R.id.button_time);
	    button_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				invokeTimePicker();
			}
	    	
	    });
	    
	    // Choose origin / destination 
	    destination_current_location = (ImageView) v.findViewById(R.id.destination_current_location);
	    origin_current_location = (ImageView) v.findViewById(R.id.origin_current_location);
	    
	    origin = (TextView) v.findViewById(R.id.origin);
		destination = (TextView) v.findViewById(R.id.destination);
		
		// Copies the stored user location into both the label and loc_destination. If no location
		// is stored, the getter's null result leaves both unchanged.
		destination_current_location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UserLocation loc = pref.getUserLocation();
				if (loc != null) {
					destination.setText(loc.address);
					loc_destination.address = loc.address;
					loc_destination.province = loc.province;
					loc_destination.city = loc.city;
					loc_destination.district = loc.district;
					loc_destination.lat = loc.lat;
					loc_destination.lng = loc.lng;
				}
			}
			
		});
		
		// Same as the destination shortcut, but it fills loc_origin.
		origin_current_location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UserLocation loc = pref.getUserLocation();
				if (loc != null) {
					origin.setText(loc.address);
					loc_origin.address = loc.address;
					loc_origin.province = loc.province;
					loc_origin.city = loc.city;
					loc_origin.district = loc.district;
					loc_origin.lat = loc.lat;
					loc_origin.lng = loc.lng;
				}
			}
			
		});
		
		origin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChooseLocationActivity.class);
				// TYPE 0 makes onActivityResult fill loc_origin.
				intent.putExtra("TYPE", 0);
				startActivityForResult(intent, CHOOSE_LOCATION);
			}
			
		});
		
		destination.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChooseLocationActivity.class);
				// TYPE 2 makes onActivityResult fill loc_destination.
				intent.putExtra("TYPE", 2);
				startActivityForResult(intent, CHOOSE_LOCATION);
			}
			
		});
		
		// Add stop button
		button_add_stop = (TextView) v.findViewById(R.id.button_add_stop);
		// Each click appends a new panel_location row to panel_stops, and the row order becomes
		// the order of stops in travel_path. A new row's TextView has no SelectedLocation tag
		// until a location is picked, and validateInput blocks submission while that is so.
		button_add_stop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row is inflated with no parent and attached only by the addView call at the
				// end of this listener.
				LinearLayout panel = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.panel_location, null, false);
				TextView stop = (TextView) panel.findViewById(R.id.location);
				ImageView button_remove = (ImageView) panel.findViewById(R.id.button_remove);
				ImageView button_current = (ImageView) panel.findViewById(R.id.button_current_location);
				stop.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Remembers this row before launching the picker, because the shared
						// request code cannot say which stop the result belongs to.
						current_stop_panel = (TextView) v;
						Intent intent = new Intent(activity, ChooseLocationActivity.class);
						intent.putExtra("TYPE", 1);
						startActivityForResult(intent, CHOOSE_LOCATION);
					}
					
				});
				button_remove.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes the button's parent, which is the row only while button_remove
						// is a direct child of the panel. The stop's location lives only in that
						// row's tags, so it disappears with the row.
						panel_stops.removeView((View)v.getParent());
					}
					
				});
				// Links the current-location button to its own row's TextView, so the handler
				// below updates the right stop.
				button_current.setTag(stop);
				button_current.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView t = (TextView) v.getTag();
						UserLocation loc = pref.getUserLocation();
						if (loc != null) {
							SelectedLocation sl = new SelectedLocation();
							t.setText(loc.address);
							sl.address = loc.address;
							sl.province = loc.province;
							sl.city = loc.city;
							sl.district = loc.district;
							sl.lat = loc.lat;
							sl.lng = loc.lng;
							// Storing the SelectedLocation as the TextView's tag is what
							// validateInput and submitRequest read back.
							t.setTag(sl);
						}
					}
					
				});
				panel.setTag(stop);
				panel_stops.addView(panel);
			}
			
		});
		// panel_stops is looked up after the listener is created. That works because the listener
		// reads the field only when clicked, after setupUI has finished.
		panel_stops = (LinearLayout) v.findViewById(R.id.panel_stops);
		
		// Truck type
		button_light_goods = (TextView) v.findViewById(R.id.button_light_goods);
		button_heavy_goods = (TextView) v.findViewById(R.id.button_heavy_goods);
		button_uncertain_goods = (TextView) v.findViewById(R.id.button_uncertain_goods);
		
		button_light_goods.setOnClickListener(new TruckTypeClickListener());
		button_heavy_goods.setOnClickListener(new TruckTypeClickListener());
		button_uncertain_goods.setOnClickListener(new TruckTypeClickListener());
		// The programmatic click selects "uncertain" and stores its label in selected_truck_type,
		// so the field has a value even if the user never touches this group.
		button_uncertain_goods.performClick();
		
		// Truck load
		button_load_2 = (TextView) v.findViewById(R.id.button_load_2);
		button_load_2_to_5 = (TextView) v.findViewById(R.id.button_load_2_to_5);
		button_load_5_to_8 = (TextView) v.findViewById(R.id.button_load_5_to_8);
		button_load_8_to_10 = (TextView) v.findViewById(R.id.button_load_8_to_10);
		button_load_10 = (TextView) v.findViewById(R.id.button_load_10);
		button_load_uncertain = (TextView) v.findViewById(R.id.button_load_uncertain);
		
		button_load_2.setOnClickListener(new TruckLoadClickListener());
		button_load_2_to_5.setOnClickListener(new TruckLoadClickListener());
		button_load_5_to_8.setOnClickListener(new TruckLoadClickListener());
		button_load_8_to_10.setOnClickListener(new TruckLoadClickListener());
		button_load_10.setOnClickListener(new TruckLoadClickListener());
		button_load_uncertain.setOnClickListener(new TruckLoadClickListener());
		// Same default for the load group, filling selected_truck_load.
		button_load_uncertain.performClick();
		
		// Iron case
		switch_iron_case = (ImageView) v.findViewById(R.id.switch_iron_case);
		// The Boolean tag is the switch state; submitRequest turns it into 1 or 0. The handler
		// unboxes it, so it must be set before any click.
		switch_iron_case.setTag(false);
		switch_iron_case.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the tag and swaps the drawable together, so the image always matches the
				// value that will be sent.
				boolean b = (Boolean) v.getTag();
				
				if (b) {
					v.setTag(false);
					switch_iron_case.setImageResource(R.drawable.switch_no);
				} else {
					v.setTag(true);
					switch_iron_case.setImageResource(R.drawable.switch_yes_dark);
				}
			} 
		});
		
		// Canvas
		switch_canvas = (ImageView) v.findViewById(R.id.switch_canvas);
		switch_canvas.setTag(false);
		switch_canvas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean b = (Boolean) v.getTag();
				
				if (b) {
					v.setTag(false);
					switch_canvas.setImageResource(R.drawable.switch_no);
				} else {
					v.setTag(true);
					switch_canvas.setImageResource(R.drawable.switch_yes_dark);
				}
			}
			
		});
		
		// Lifting board
		switch_lifting_board = (ImageView) v.findViewById(R.id.switch_lifting_board);
		switch_lifting_board.setTag(false);
		switch_lifting_board.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean b = (Boolean) v.getTag();
				
				if (b) {
					v.setTag(false);
					switch_lifting_board.setImageResource(R.drawable.switch_no);
				} else {
					v.setTag(true);
					switch_lifting_board.setImageResource(R.drawable.switch_yes_dark);
				}
			}
			
		});
		
		// Goods weight
		button_goods_2 = (TextView) v.findViewById(R.id.button_goods_2);
		button_goods_2_to_5 = (TextView) v.findViewById(R.id.button_goods_2_to_5);
		button_goods_5_to_8 = (TextView) v.findViewById(R.id.button_goods_5_to_8);
		button_goods_8_to_10 = (TextView) v.findViewById(R.id.button_goods_8_to_10);
		button_goods_10 = (TextView) v.findViewById(R.id.button_goods_10);
		button_goods_uncertain = (TextView) v.findViewById(R.id.button_goods_uncertain);
		
		button_goods_2.setOnClickListener(new GoodsWeightClickListener());
		button_goods_2_to_5.setOnClickListener(new GoodsWeightClickListener());
		button_goods_5_to_8.setOnClickListener(new GoodsWeightClickListener());
		button_goods_8_to_10.setOnClickListener(new GoodsWeightClickListener());
		button_goods_10.setOnClickListener(new GoodsWeightClickListener());
		button_goods_uncertain.setOnClickListener(new GoodsWeightClickListener());
		// Default selection for goods weight, filling selected_goods_weight.
		button_goods_uncertain.performClick();
		
		// Fragile
		switch_fragile = (ImageView) v.findViewById(R.id.switch_fragile);
		switch_fragile.setTag(false);
		switch_fragile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean b = (Boolean) v.getTag();
				
				if (b) {
					v.setTag(false);
					switch_fragile.setImageResource(R.drawable.switch_no);
				} else {
					v.setTag(true);
					switch_fragile.setImageResource(R.drawable.switch_yes_dark);
				}
			}
			
		});
		
		// Num staff
		button_minus = (ImageView) v.findViewById(R.id.button_minus);
		button_add = (ImageView) v.findViewById(R.id.button_add);
		num_staff = (TextView) v.findViewById(R.id.num_staff);
		
		button_minus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Parses the label on every click, so the label is the only store for the count. A
				// non-numeric label would throw NumberFormatException.
				int num = Integer.parseInt(num_staff.getText().toString());
				// The early return at 0 keeps the count from going negative; add has no upper
				// bound.
				if (num == 0) return;
				else num_staff.setText(Integer.toString(num - 1));
			}
			
		});
		
		button_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int num = Integer.parseInt(num_staff.getText().toString());
				num_staff.setText(Integer.toString(num + 1));
			}
			
		});
		
		button_add.setOnTouchListener(new ImageClickOnTouchListener());
		button_minus.setOnTouchListener(new ImageClickOnTouchListener());
		
		// Return trip
		switch_return_trip = (ImageView) v.findViewById(R.id.switch_return_trip);
		switch_return_trip.setTag(false);
		switch_return_trip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean b = (Boolean) v.getTag();
				
				if (b) {
					v.setTag(false);
					switch_return_trip.setImageResource(R.drawable.switch_no);
				} else {
					v.setTag(true);
					// This switch and the quotation and highway switches use switch_yes, while the
					// truck and goods switches use switch_yes_dark.
					switch_return_trip.setImageResource(R.drawable.switch_yes);
				}
			}
			
		});
		
		// Quotation
		switch_request_quotation = (ImageView) v.findViewById(R.id.switch_request_quotation);
		panel_self_quote = (LinearLayout) v.findViewById(R.id.panel_self_quote);
		panel_include_tolls = (LinearLayout) v.findViewById(R.id.panel_include_tolls);
		self_quote = (EditText) v.findViewById(R.id.self_quote);
		switch_include_tolls = (ImageView) v.findViewById(R.id.switch_include_tolls);
		panel_self_quote.setVisibility(View.GONE);
		panel_include_tolls.setVisibility(View.GONE);
		
		// Defaults to on, which matches the two panels hidden just above. Turning it off reveals
		// the self-quote and tolls panels.
		switch_request_quotation.setTag(true);
		switch_request_quotation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean b = (Boolean) v.getTag();
				
				// The tag holds the state before this click: true means the switch is turning off,
				// so the price panels become visible.
				if (b) {
					v.setTag(false);
					switch_request_quotation.setImageResource(R.drawable.switch_no);
					panel_self_quote.setVisibility(View.VISIBLE);
					panel_include_tolls.setVisibility(View.VISIBLE);
				} else {
					v.setTag(true);
					switch_request_quotation.setImageResource(R.drawable.switch_yes);
					panel_self_quote.setVisibility(View.GONE);
					panel_include_tolls.setVisibility(View.GONE);
				}
			}
			
		});
		
		// include_tolls starts true and is sent with that value even while its panel is hidden.
		switch_include_tolls.setTag(true);
		switch_include_tolls.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean b = (Boolean) v.getTag();
				
				if (b) {
					v.setTag(false);
					switch_include_tolls.setImageResource(R.drawable.switch_no);
				} else {
					v.setTag(true);
					switch_include_tolls.setImageResource(R.drawable.switch_yes);
				}
			}
			
		});
		
		// Use highways
		switch_use_highways = (ImageView) v.findViewById(R.id.switch_use_highways);
		switch_use_highways.setTag(false);
		switch_use_highways.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean b = (Boolean) v.getTag();
				
				if (b) {
					v.setTag(false);
					switch_use_highways.setImageResource(R.drawable.switch_no);
				} else {
					v.setTag(true);
					switch_use_highways.setImageResource(R.drawable.switch_yes);
				}
			}
			
		});
		
		// Remarks
		remarks = (EditText) v.findViewById(R.id.remarks);
		
		// Call
		button_call = (RelativeLayout) v.findViewById(R.id.button_call);
		button_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// validate form
				validateInput();
			}
			
		});
	}
	
	// Checks origin, then destination, then each stop row in order. The first failure shows its
	// alert and ends the method, and only a fully valid form reaches the confirm dialog. Example:
	// origin and destination filled, two stop rows with the second never picked, gives the
	// midpoint alert. The origin and destination checks read the label text, which every path that
	// fills the location fields also sets.
	private void validateInput() {
		if (origin.getText().toString().trim().isEmpty()) {
			invokeOriginEmptyAlert();
		} else if (destination.getText().toString().trim().isEmpty()) {
			invokeDestinationEmptyAlert();
		} else {
			int num_stops = panel_stops.getChildCount();
			for (int i = 0; i < num_stops; i++) {
				// The row's tag is its stop TextView (set when the row was added), and that
				// TextView's tag is the SelectedLocation or null.
				TextView t = (TextView) (panel_stops.getChildAt(i).getTag());
				SelectedLocation sl = (SelectedLocation) t.getTag();
				if (sl == null) {
					invokeMidPointEmptyAlert();
					return;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.client_call_confirm)
				   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           	   dialog.cancel();
			        	   // The request is sent only after the user confirms; declining just
			        	   // closes the dialog.
			        	   submitRequest();
			           }
			       })
			       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               dialog.cancel();
			           }
			       });
			builder.create().show();
		}
	}
	
	private void invokeOriginEmptyAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.client_call_origin_emtpy_alert)
			   .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });
		builder.create().show();
	}
	
	private void invokeDestinationEmptyAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.client_call_destination_emtpy_alert)
			   .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });
		builder.create().show();
	}
	
	private void invokeMidPointEmptyAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.client_call_midpoint_emtpy_alert)
			   .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });
		builder.create().show();
	}
	
	// Builds one JSON object. date is year plus two-digit month and day, and time is two-digit
	// hour and minute. travel_path lists the origin, then each stop in row order, then the
	// destination. truck, goods, price and special_requests follow. Switch states are sent as 1 or
	// 0 and coordinates as strings. The JSON text and the stored token are posted as the form
	// parameters "data" and "token". Any exception while building or starting the task shows the
	// same network error dialog as a failed post.
	private void submitRequest() {
		String date = getSelectedDate();
		String time = getSelectedTime();
        
        try {
        	
            JSONObject data = new JSONObject();
            data.put("date", date);
            data.put("time", time);
            
            JSONArray travel_path = new JSONArray();
            JSONObject o = new JSONObject();
            o.put("lat", Double.toString(loc_origin.lat));
            o.put("lng", Double.toString(loc_origin.lng));
            o.put("address", loc_origin.address);
            o.put("province", loc_origin.province);
            o.put("city", loc_origin.city);
            o.put("district", loc_origin.district);
            
            JSONObject d = new JSONObject();
            d.put("lat", Double.toString(loc_destination.lat));
            d.put("lng", Double.toString(loc_destination.lng));
            d.put("address", loc_destination.address);
            d.put("province", loc_destination.province);
            d.put("city", loc_destination.city);
            d.put("district", loc_destination.district);
            
            // The origin goes first and the destination last, after the stops loop. Example: one
            // stop gives a travel_path of length 3, ordered origin, stop, destination.
            travel_path.put(o);
            int num_stops = panel_stops.getChildCount();
            for (int i = 0; i < num_stops; i++) {
            	JSONObject s = new JSONObject();
            	TextView t = (TextView) (panel_stops.getChildAt(i).getTag());
            	// Non-null here, because validateInput rejected any row without a SelectedLocation
            	// before the confirm dialog could call this.
            	SelectedLocation sl = (SelectedLocation) t.getTag();
            	s.put("lat", Double.toString(sl.lat));
            	s.put("lng", Double.toString(sl.lng));
            	s.put("address", sl.address);
            	s.put("province", sl.province);
            	s.put("city", sl.city);
            	s.put("district", sl.district);
            	travel_path.put(s);
            }
            travel_path.put(d);
            data.put("travel_path", travel_path);
            
            JSONObject truck = new JSONObject();
            // These values are the selected buttons' displayed text, so the payload follows the
            // button labels in the string resources.
            truck.put("type", selected_truck_type);
            truck.put("weight", selected_truck_load);
            int iron_case = (Boolean)switch_iron_case.getTag() ? 1 : 0;
            truck.put("iron_case", iron_case);
            int canvas = (Boolean)switch_canvas.getTag() ? 1 : 0;
            truck.put("canvas", canvas);
            int lifting = (Boolean)switch_lifting_board.getTag() ? 1 : 0;
            truck.put("lifting_board", lifting);
            data.put("truck", truck);
            
            JSONObject goods = new JSONObject();
            goods.put("weight", selected_goods_weight);
            int fragile = (Boolean)switch_fragile.getTag() ? 1 : 0;
            goods.put("fragile", fragile);
            data.put("goods", goods);
            
            JSONObject price = new JSONObject();
            int request_quote = (Boolean)switch_request_quotation.getTag() ? 1 : 0;
            price.put("request_quotation", request_quote);
            // The self-quote text is sent as typed, possibly empty, whatever the request-quotation
            // flag is.
            price.put("proposed_price", self_quote.getText().toString());
            int tolls = (Boolean)switch_include_tolls.getTag() ? 1 : 0;
            price.put("include_tolls", tolls);
            int highways = (Boolean)switch_use_highways.getTag() ? 1 : 0;
            price.put("use_highways", highways);
            data.put("price", price);
            
            JSONObject requests = new JSONObject();
            // The staff count is sent as its label string, not as a number like the flags.
            requests.put("num_of_staff_following", num_staff.getText().toString());
            requests.put("other_note", remarks.getText().toString());
            requests.put("follow_to_return", ((Boolean)switch_return_trip.getTag()).booleanValue()?1:0);
            data.put("special_requests", requests);

        	ArrayList<String> params = new ArrayList<String>();
    		ArrayList<String> values = new ArrayList<String>();
    		
    		params.add("data");
    		params.add("token");
    		
    		values.add(data.toString());
    		values.add(pref.getToken());
    		
    		String url = Api.CLIENT_SUBMIT_REQUEST;
    		// The task reports back through the listener: success calls
    		// performRequestSuccessAction and failure shows the network error dialog.
    		GenericPostAsyncTask task = new GenericPostAsyncTask(activity, url, params, values);
    		task.setOnFinishListener(new OnFinishListener() {

	    		@Override
	    		public void onSuccessful(String result) {
	    			performRequestSuccessAction();
	    		}
	    		
	    		@Override
	    		public void onFailed(String result) {
	    			Helper.invokeNetworkErrorDialog(activity);
	    		}
	    		
	    	});
	    	
	    	task.execute();
            
        } catch (Exception e) {
        	e.printStackTrace();
        	Helper.invokeNetworkErrorDialog(activity);
        }
	}
	
	// The month is shifted from zero-based and both month and day are padded to two digits; the
	// year is not padded. Example: month 8 and day 5 become "09" and "05", which are appended
	// directly after the year.
	private String getSelectedDate() {
		String year = Integer.toString(selected_datetime.year);
		String month = String.format("%02d", selected_datetime.month + 1);
		String day = String.format("%02d", selected_datetime.day);
		return year + month + day;
	}
	
	// Both parts are padded to two digits with no separator. Example: hour 7 and minute 5 give
	// "0705", and hour 19 and minute 30 give "1930".
	private String getSelectedTime() {
		String hour = String.format("%02d", selected_datetime.hour);
		String minute = String.format("%02d", selected_datetime.min);
		return hour + minute;
	}
	
	// The dialog opens at the current selection. Choosing a date updates both the label and
	// selected_datetime, and cancelling changes neither.
	private void invokeDatePicker() {
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month,
					int day) {
				String date = Helper.getDate(res, year, month, day);
				field_date.setText(date);
		    	selected_datetime.year = year;
		    	selected_datetime.month = month;
		    	selected_datetime.day = day;
			}
		}, selected_datetime.year, selected_datetime.month, selected_datetime.day).show();
	}

	// The false argument requests a 12-hour display. onTimeSet still delivers 0 to 23 hours, so
	// getSelectedTime sends 24-hour values.
	private void invokeTimePicker() {
		new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hour, int min) {
				String time = Helper.getTime(res, hour, min);
				field_time.setText(time);
		    	selected_datetime.hour = hour;
		    	selected_datetime.min = min;
			}
		}, selected_datetime.hour, selected_datetime.min, false).show();
	}
	
	// Gives single selection across the three truck-type buttons: every button is cleared, then
	// the clicked one is marked and its text stored. Each button has its own instance, but the
	// instances hold no state, so the instance count does not matter.
	private class TruckTypeClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			resetButtons();
			selected_truck_type = ((TextView)v).getText().toString();
			v.setSelected(true);
		}
		
		private void resetButtons() {
			button_light_goods.setSelected(false);
			button_heavy_goods.setSelected(false);
			button_uncertain_goods.setSelected(false);
		}
		
	}
	
	// Single selection across the six load buttons, storing the clicked label in
	// selected_truck_load.
	private class TruckLoadClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			resetButtons();
			selected_truck_load = ((TextView)v).getText().toString();
			v.setSelected(true);
		}
		
		private void resetButtons() {
			button_load_2.setSelected(false);
			button_load_2_to_5.setSelected(false);
			button_load_5_to_8.setSelected(false);
			button_load_8_to_10.setSelected(false);
			button_load_10.setSelected(false);
			button_load_uncertain.setSelected(false);
		}
		
	}
	
	// Single selection across the six goods-weight buttons, storing the clicked label in
	// selected_goods_weight.
	private class GoodsWeightClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			resetButtons();
			selected_goods_weight = ((TextView)v).getText().toString();
			v.setSelected(true);
		}
		
		private void resetButtons() {
			button_goods_2.setSelected(false);
			button_goods_2_to_5.setSelected(false);
			button_goods_5_to_8.setSelected(false);
			button_goods_8_to_10.setSelected(false);
			button_goods_10.setSelected(false);
			button_goods_uncertain.setSelected(false);
		}
	}
	
	// The cast requires the host activity to be a ClientHomeActivity; it is asked to show its
	// fragment at index 1.
	private void performRequestSuccessAction() {
		((ClientHomeActivity)activity).switchFragment(1);
	}
	
	// Acts only on a successful result with the shared request code, so a cancelled picker leaves
	// every location unchanged. TYPE is read from the returned extras. Bundle.getInt returns 0
	// when the key is absent, so a result without TYPE is treated as the origin, and a missing LAT
	// or LNG reads as 0.0.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CHOOSE_LOCATION) {
				Bundle extras = data.getExtras();
				String address = extras.getString("ADDRESS");
				String province = extras.getString("PROVINCE");
				String city = extras.getString("CITY");
				String district = extras.getString("DISTRICT");
				double lat = extras.getDouble("LAT");
				double lng = extras.getDouble("LNG");
				int type = extras.getInt("TYPE");
				// origin
				if (type == 0) {
					loc_origin.address = address;
					loc_origin.province = province;
					loc_origin.city = city;
					loc_origin.district = district;
					loc_origin.lat = lat;
					loc_origin.lng = lng;
					origin.setText(address);
				// stop
				} else if (type == 1) {
					SelectedLocation sl = new SelectedLocation();
					sl.address = address;
					sl.province = province;
					sl.city = city;
					sl.district = district;
					sl.lat = lat;
					sl.lng = lng;
					// Writes the pick into the row remembered when its picker was launched. The
					// text and the tag are set together, so the row shows the same place that will
					// be submitted.
					current_stop_panel.setText(address);
					current_stop_panel.setTag(sl);
				// destination
				} else if (type == 2) {
					loc_destination.address = address;
					loc_destination.province = province;
					loc_destination.city = city;
					loc_destination.district = district;
					loc_destination.lat = lat;
					loc_destination.lng = lng;
					destination.setText(address);
				}
			}
		}
	}
	
}
