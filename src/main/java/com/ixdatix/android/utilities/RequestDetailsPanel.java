/*
 * Shows a job's time, origin, destination and remarks in a panel inflated from a layout resource.
 * After populatePath supplies a route, tapping the panel opens a list dialog of the route's
 * addresses, with the first and last tagged by start and end labels. setContent needs init to have
 * run, which every constructor ensures; invokeFullPathDialog needs populatePath to have been
 * called first, because it reads the stored path.
 */
package com.ixdatix.android.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdatix.android.R;
import com.ixdatix.android.objects.PathPoint;

import java.util.ArrayList;

public class RequestDetailsPanel extends LinearLayout {
    Context context;
    Resources res;
    TextView job_datetime; 
    TextView origin;
    TextView destination;
    TextView remarks;
    ArrayList<PathPoint> path;

    public RequestDetailsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.res = context.getResources();
        init();
    }

    public RequestDetailsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.res = context.getResources();
        init();
    }
    
    public RequestDetailsPanel(Context context) {
        super(context);
        this.context = context;
        this.res = context.getResources();
        init();
    }

    /**
     * Inflates the layout with no parent, adds it as this panel's only child, and then looks up
     * the four text views inside it.
     */
    public void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        addView(inflater.inflate(R.layout.panel_request_details, null));

        job_datetime = (TextView) findViewById(R.id.job_datetime);
        origin = (TextView) findViewById(R.id.origin);
        destination = (TextView) findViewById(R.id.destination);
        remarks = (TextView) findViewById(R.id.remarks);
    }
    
    /**
     * Arguments map in order to time, origin, destination and remarks, and each is passed straight
     * to setText.
     */
    public void setContent(String dt, String o, String d, String r) {
        job_datetime.setText(dt);
        origin.setText(o);
        destination.setText(d);
        remarks.setText(r);
    }

    //note: can be registered such that user may check full path at a later time
    public void populatePath(ArrayList<PathPoint> p) {
        // Keeps the list reference itself, so the dialog reflects the list's contents at the time
        // of the tap rather than at registration.
        this.path = p;
        //add OnClick Listener to popup full path when user taps on info panel
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeFullPathDialog();
            }
        });
    }    

    /**
     * Builds one label per point: with three points A, B and C the items are "start A", "B" and
     * "end C". A single point takes the start branch only, and an empty path gives an empty list.
     */
    public void invokeFullPathDialog() {
        String[] path_array = new String[path.size()];
        for (int i = 0; i < path_array.length; i++) {
            if (i == 0)
                path_array[i] = res.getString(R.string.driver_full_path_start) + " " + path.get(i).address;
            else if (i == path_array.length - 1)
                path_array[i] = res.getString(R.string.driver_full_path_end) + " " + path.get(i).address;
            else
                path_array[i] = path.get(i).address;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.driver_full_path).setItems(path_array, new DialogInterface.OnClickListener() {
            // Items are display only, so any tap just closes the dialog.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }
}
