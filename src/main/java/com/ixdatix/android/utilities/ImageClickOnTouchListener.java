/*
 * Darkens an ImageView's drawable while it is pressed and removes the effect on release or cancel,
 * as touch feedback. Returning false leaves the event unconsumed, so the view's normal click
 * handling still runs. It works only on ImageViews that have a drawable; any other view fails at
 * the cast or at getDrawable.
 */
package com.ixdatix.android.utilities;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageClickOnTouchListener implements View.OnTouchListener 
{
    public boolean onTouch(View v, MotionEvent event) 
    {
    
        switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN: 
            {
                ImageView view = (ImageView) v;
                //overlay is black with an alpha of 0x66
                view.getDrawable().setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            }
            
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: 
            {
                ImageView view = (ImageView) v;
                //clear the overlay
                view.getDrawable().clearColorFilter();
                view.invalidate();
                break;
            }
        }
    
        return false;
    }
}
