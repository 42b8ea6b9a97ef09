/*
 * Compound view that inflates R.layout.panel_location into itself, but only through the
 * context-and-attributes constructor, which layout inflation uses; the other two constructors
 * leave the panel empty.
 */
package com.ixdatix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class LocationPanel extends LinearLayout {

    public LocationPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public LocationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.panel_location, this);
    }

    public LocationPanel(Context context) {
        super(context);
    }
}
