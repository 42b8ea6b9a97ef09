/*
 * Fills the rows of the nearby-requests list from Request objects. Each row shows the origin,
 * destination, remarks, posting time and job time. Recycled rows reuse a ViewHolder stored in the
 * view's tag.
 */
package com.ixdatix.android.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixdatix.android.R;
import com.ixdatix.android.objects.Request;

import java.util.ArrayList;

/**
 * Lint is silenced because rows are inflated with a null parent.
 */
@SuppressLint("InflateParams")
public class RequestAdapter extends ArrayAdapter<Request> {
    
    private ArrayList<Request> items;
    private Context context;
    
    /**
     * textViewResourceId is only passed to the superclass, and getView always inflates
     * item_request.
     */
    public RequestAdapter(Context context, int textViewResourceId, ArrayList<Request> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    /**
     * A new row is inflated and its text views cached in a ViewHolder, while a recycled row reads
     * its holder back from the tag.
     */
    public View getView(int pos, View v, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder vh;
        if(v == null) {
            v = inflater.inflate(R.layout.item_request, null);
            vh = new ViewHolder();
            vh.origin = (TextView) v.findViewById(R.id.origin);
            vh.destination = (TextView) v.findViewById(R.id.destination);
            vh.remarks = (TextView) v.findViewById(R.id.remarks);
            vh.timestamp = (TextView) v.findViewById(R.id.timestamp);
            vh.job_datetime = (TextView) v.findViewById(R.id.job_datetime);
            v.setTag(vh);
        } else vh = (ViewHolder) v.getTag();
        // pos indexes the same list the fragment fills.
        Request o = items.get(pos);
        
        vh.origin.setText(o.text_origin);
        vh.destination.setText(o.text_destination);
        vh.remarks.setText(o.text_remarks);
        vh.timestamp.setText(o.text_time);
        vh.job_datetime.setText(o.text_job);
        return v;
    }
    
    /**
     * The size of the shared list, so rows added by the fragment are counted after a notify.
     */
    public int getCount() { 
        return items.size();
    }

    private class ViewHolder {
        TextView origin, destination, remarks, timestamp, job_datetime;
    }
}
