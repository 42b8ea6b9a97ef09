// Stand-in for the sliding-menu library's SlidingFragmentActivity, which is not served by any
// registry here: a FragmentActivity whose content view and behind (menu) view live in one
// SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu sliding_menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sliding_menu = new SlidingMenu(this);
        super.setContentView(sliding_menu);
    }

    @Override
    public void setContentView(int layout) {
        sliding_menu.setContent(getLayoutInflater().inflate(layout, sliding_menu, false));
    }

    public void setBehindContentView(int layout) {
        sliding_menu.setMenu(getLayoutInflater().inflate(layout, sliding_menu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return sliding_menu;
    }
}
