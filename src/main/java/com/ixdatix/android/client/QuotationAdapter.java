/*
 * Builds one row per driver quotation for a client's transport request and starts payment
 * confirmation for the row whose select button is tapped. The constructor reads the job time,
 * addresses and note from the request JSON once, and every quotation row shares them. getView
 * fills recycled rows through a ViewHolder, and the select button carries its row position as a
 * tag. gotoPaymentConfirmationActivity joins those shared request fields with the chosen Quotation
 * into Intent extras, so the constructor must have finished before any tap.
 */
package com.ixdatix.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.objects.Quotation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuotationAdapter extends ArrayAdapter<Quotation> {

	/**
	 * The same list passed to the superclass; getCount and getView index into it directly.
	 */
	private ArrayList<Quotation> items;
	private Context context;
	private int view_id;
	
	/**
	 * These request-level fields start as "" so that a failed JSON parse still leaves non-null
	 * extras for PaymentConfirmActivity.
	 */
	private String job_datetime = "";
	private String origin = "";
	private String destination = "";
	private String details = "";
	/**
	 * Passed through unchanged as the TRANSACTION_ID extra of every quotation selected from this
	 * list.
	 */
	private int transaction_id;
	private Picasso picasso;
	private Resources res;

	public QuotationAdapter(Context context, 
							int textViewResourceId, 
							ArrayList<Quotation> items,
							String request_json,
							int transaction_id) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.view_id = textViewResourceId;
		this.transaction_id = transaction_id;
		res = context.getResources();
		// The application context must be a MainApplication, or this cast throws; one shared
		// Picasso instance loads every truck image.
		picasso = ((MainApplication) context.getApplicationContext()).picasso;
		// getString throws when a key is missing, and the catch keeps what was read before it: if
		// "destination_address" is absent, job_datetime and origin are set while destination and
		// details stay "".
		try {
			JSONObject j = new JSONObject(request_json);
			this.job_datetime = j.getString("job_datetime");
			this.origin = j.getString("origin_address");
			this.destination = j.getString("destination_address");
			this.details = j.getString("other_note");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row gets its child views looked up once and stored as the view's tag; a recycled
		// row reuses that holder, so later binds skip findViewById.
		ViewHolder vh = null;
		if (v == null) {
			v = inflater.inflate(view_id, null);
			vh = new ViewHolder();
			vh.driver = (TextView) v.findViewById(R.id.driver);
			vh.stars = new ArrayList<ImageView>();
			vh.stars.add((ImageView) v.findViewById(R.id.star_1));
			vh.stars.add((ImageView) v.findViewById(R.id.star_2));
			vh.stars.add((ImageView) v.findViewById(R.id.star_3));
			vh.stars.add((ImageView) v.findViewById(R.id.star_4));
			vh.stars.add((ImageView) v.findViewById(R.id.star_5));
			vh.number_plate = (TextView) v.findViewById(R.id.number_plate);
			vh.truck_image = (ImageView) v.findViewById(R.id.truck_image);
			vh.truck_details = (TextView) v.findViewById(R.id.truck_details);
			vh.price = (TextView) v.findViewById(R.id.price);
			vh.button_select = (TextView)v.findViewById(R.id.button_select);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		Quotation o = items.get(pos);
		String driver_name = o.driver_name;
		String number_plate = o.number_plate;
		vh.driver.setText(driver_name);
		vh.number_plate.setText(number_plate);
		// The image field must be non-null, since isEmpty is called on it directly.
		if (!o.truck_image.isEmpty()) {
			picasso.load(o.truck_image).into(vh.truck_image);
		} else {
			// A recycled row may still have a pending load for an earlier item; cancelling it
			// stops that image from overwriting the placeholder.
			picasso.cancelRequest(vh.truck_image);
			vh.truck_image.setImageResource(R.drawable.ic_launcher);
		}
		int rating = o.driver_rating;
		// A star is yellow when its 0-based index is below the rating: a rating of 3 colours stars
		// 0 to 2 yellow and 3 to 4 grey, and 0 or less leaves all five grey.
		for (int i = 0; i < vh.stars.size(); i++) {
			if (rating > i) {
				vh.stars.get(i).setImageResource(R.drawable.icon_star_yellow);
			} else {
				vh.stars.get(i).setImageResource(R.drawable.icon_star_grey);
			}
		}
		vh.truck_details.setText(o.truck_details);
		// The label is followed by the price to one decimal place in the default locale, so 250
		// shows as "250.0" and 12.34 as "12.3".
		String price_text = res.getString(R.string.client_request_price) + String.format("%.1f", o.price);
		vh.price.setText(price_text);
		
		// The position is stored on the button, not captured, because the row view is reused for
		// other positions; the listener reads the tag at click time, so it always matches the
		// latest bind.
		vh.button_select.setTag(pos);
		vh.button_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				gotoPaymentConfirmationActivity(pos);
			}
		});
		
		return v;
	}

	private class ViewHolder {
		TextView driver;
		ArrayList<ImageView> stars;
		ImageView truck_image;
		TextView truck_distance;
		TextView truck_details;
		TextView number_plate;
		TextView price;
		TextView button_select;
	}
	
	private void gotoPaymentConfirmationActivity(int pos) {
		Quotation o = items.get(pos);
		Intent intent = new Intent(context, PaymentConfirmActivity.class);
		intent.putExtra("JOB_DATETIME", job_datetime);
		intent.putExtra("ORIGIN", origin);
		intent.putExtra("DESTINATION", destination);
		intent.putExtra("REMARKS", details);
		intent.putExtra("DRIVER_NAME", o.driver_name);
		intent.putExtra("NUMBER_PLATE", o.number_plate);
		intent.putExtra("TRUCK_DETAILS", o.truck_details);
		intent.putExtra("PRICE", o.price);
		intent.putExtra("TRANSACTION_ID", transaction_id);
		intent.putExtra("QUOTATION_ID", o.id);
		intent.putExtra("INSURANCE_RATE", o.insurance_rate);
		((Activity) context).startActivityForResult(intent, ConfigFile.ACTION_PAYMENT);
	}

	@Override
	public int getCount() {
		return items.size();
	}
}
