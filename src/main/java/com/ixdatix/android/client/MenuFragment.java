/*
 * Inflates the client's menu layout and wires its five rows to the host activity. Each row gets a
 * listener that holds a fixed index. On a click, that listener calls switchFragment with the index
 * on the attached activity, so the host must be a ClientHomeActivity.
 */
package com.ixdatix.android.client;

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
     * Stored in onAttach, which runs before onCreateView, so each listener created there can reach
     * it.
     */
    Activity activity;

    // UI
    LinearLayout menu_item_call, menu_item_records, menu_item_account, menu_item_aboutus, menu_item_faq;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_client_main_menu, container, false);
        menu_item_call = (LinearLayout) v.findViewById(R.id.menu_item_call);
        menu_item_records = (LinearLayout) v.findViewById(R.id.menu_item_records);
        menu_item_account = (LinearLayout) v.findViewById(R.id.menu_item_account);
        menu_item_aboutus = (LinearLayout) v.findViewById(R.id.menu_item_aboutus);
        menu_item_faq = (LinearLayout) v.findViewById(R.id.menu_item_faq);

        // fragment indices passed to ClientHomeActivity.switchFragment
        menu_item_call.setOnClickListener(new MenuItemOnClickListener(0));
        menu_item_records.setOnClickListener(new MenuItemOnClickListener(1));
        menu_item_account.setOnClickListener(new MenuItemOnClickListener(2));
        menu_item_aboutus.setOnClickListener(new MenuItemOnClickListener(3));
        menu_item_faq.setOnClickListener(new MenuItemOnClickListener(4));
        return v;
    }

    /**
     * The cast happens at click time, so a host of any other type throws ClassCastException only
     * when a row is tapped.
     */
    private class MenuItemOnClickListener implements View.OnClickListener {
        /**
         * The index this row hands to switchFragment, fixed when the view is built.
         */
        int target;

        public MenuItemOnClickListener(int target) {
            this.target = target;
        }

        public void onClick(View v) {
            ((ClientHomeActivity) activity).switchFragment(target);
        }
    }
}
