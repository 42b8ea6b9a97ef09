/*
 * Builds the driver's side menu from six layout entries. Each entry gets a listener holding a
 * fixed index, and a click passes that index to the host activity's switchFragment.
 */
package com.ixdatix.android.driver;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixdatix.android.R;

public class MenuFragment extends Fragment {
    /**
     * Must be a DriverHomeActivity, or the cast in onClick throws.
     */
    Activity activity;
    
    // UI
    LinearLayout menu_item_orders, menu_item_records, menu_item_ranking, menu_item_account, menu_item_aboutus, menu_item_faq;

    public MenuFragment() {
        super();
    }
    
    /*
     * LIFE CYCLE
     * ============================================== */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each findViewById result must exist in this layout, or setOnClickListener below fails.
        View v = inflater.inflate(R.layout.fragment_driver_main_menu, container, false);
        menu_item_orders = (LinearLayout) v.findViewById(R.id.menu_item_orders);
        menu_item_records = (LinearLayout) v.findViewById(R.id.menu_item_records);
        menu_item_account = (LinearLayout) v.findViewById(R.id.menu_item_account);
        menu_item_ranking = (LinearLayout) v.findViewById(R.id.menu_item_ranking);
        menu_item_aboutus = (LinearLayout) v.findViewById(R.id.menu_item_aboutus);
        menu_item_faq = (LinearLayout) v.findViewById(R.id.menu_item_faq);
        
        // fragment indices passed to DriverHomeActivity.switchFragment
        menu_item_orders.setOnClickListener(new MenuItemOnClickListener(0));
        menu_item_records.setOnClickListener(new MenuItemOnClickListener(1));
        menu_item_account.setOnClickListener(new MenuItemOnClickListener(2));
        // The ranking entry maps to index 3 and the account entry to index 2, which differs from
        // the field declaration order.
        menu_item_ranking.setOnClickListener(new MenuItemOnClickListener(3));
        menu_item_aboutus.setOnClickListener(new MenuItemOnClickListener(4));
        menu_item_faq.setOnClickListener(new MenuItemOnClickListener(5));
        return v;
    }
    
    /**
     * One instance per entry, each holding the index sent to switchFragment.
     */
    private class MenuItemOnClickListener implements View.OnClickListener {
        int target;
        
        public MenuItemOnClickListener(int target) {
            this.target = target;
        }
        
        /**
         * The cast happens on every click rather than once in onAttach.
         */
        public void onClick(View v) {
            ((DriverHomeActivity) activity).switchFragment(target);
        }
    }
}
