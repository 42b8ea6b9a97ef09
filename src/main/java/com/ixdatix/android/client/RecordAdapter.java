/*
 * Shows a client's past and current transport requests as list rows, one per Request. getView
 * binds the request's preformatted text fields to the row's text views and maps the request's raw
 * status string to a status icon. Rows are recycled through a ViewHolder kept as the view tag, so
 * child lookups happen only when a row is first inflated.
 */
package com.ixdatix.android.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdatix.android.R;
import com.ixdatix.android.objects.Request;

import java.util.ArrayList;

public class RecordAdapter extends ArrayAdapter<Request> {

	private ArrayList<Request> items;
	private Context context;
	private int view_id;

	public RecordAdapter(Context context, 
							int textViewResourceId, 
							ArrayList<Request> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.view_id = textViewResourceId;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated and its holder stored as the tag; a recycled row gets the holder
		// back from that tag.
		ViewHolder vh = null;
		if (v == null) {
			v = inflater.inflate(view_id, null);
			vh = new ViewHolder();
			vh.origin = (TextView) v.findViewById(R.id.origin);
			vh.destination = (TextView) v.findViewById(R.id.destination);
			vh.remarks = (TextView) v.findViewById(R.id.remarks);
			vh.job_datetime = (TextView) v.findViewById(R.id.job_datetime);
			vh.status = (TextView) v.findViewById(R.id.status);
			vh.icon_status = (ImageView) v.findViewById(R.id.icon_status);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		Request o = items.get(pos);
		// The displayed texts come from the text_* fields, while the icon below is chosen from the
		// separate raw status field.
		vh.origin.setText(o.text_origin);
		vh.destination.setText(o.text_destination);
		vh.remarks.setText(o.text_remarks);
		vh.job_datetime.setText(o.text_job);
		vh.status.setText(o.text_status);
		
		// "requesting" gives the pending icon, "completed" the finished icon and "confirmed" the
		// in-progress icon; every other value falls through to the cancelled icon.
		if (o.status.compareTo("requesting") == 0) {
			vh.icon_status.setImageResource(R.drawable.icon_pending);
		} else if (o.status.compareTo("completed") == 0) {
			vh.icon_status.setImageResource(R.drawable.icon_finished);
		} else if (o.status.compareTo("confirmed") == 0){
			vh.icon_status.setImageResource(R.drawable.icon_inprogress);
		} else {
			vh.icon_status.setImageResource(R.drawable.icon_cancelled);				
		}
		return v;
	}

	private class ViewHolder {
		TextView origin;
		TextView destination;
		TextView remarks;
		TextView job_datetime;
		TextView status;
		ImageView icon_status;
	}

	@Override
	public int getCount() {
		return items.size();
	}
}
