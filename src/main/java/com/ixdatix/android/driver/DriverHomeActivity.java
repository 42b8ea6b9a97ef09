/*
 * Hosts the driver's main screen: a content frame that shows one of six pages and a left sliding
 * menu that picks among them. Picking a page through switchFragment updates the title at once,
 * closes the menu, and swaps the page fragment after a configured delay on the UI thread. Creating
 * the screen also starts periodic location updates, which are saved into the shared preferences,
 * and reports the Xiaomi registration id to the server. When launched with a positive CODE extra,
 * it opens the records page and loads that transaction's details. The back key returns to the home
 * page first and then needs a second press within two seconds to leave.
 */
package com.ixdatix.android.driver;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.objects.UserLocation;
import com.ixdatix.android.utilities.ReportXiaomiRegIdTask;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class DriverHomeActivity extends SlidingFragmentActivity {

    /**
     * Shared preference store from the application object; the location listener writes each
     * accepted location into it.
     */
    UserPreferences pref;
    MenuFragment main_menu;
    /**
     * Each page field is given a new fragment every time its page is shown, so only the most
     * recent instance is kept.
     */
    FragmentHome fragment_home;
    FragmentRecords fragment_records;
    FragmentAccount fragment_account;
    FragmentRanking fragment_ranking;
    FragmentAboutUs fragment_aboutus;
    FragmentFAQ fragment_faq;

    TextView title;
    /**
     * Created and started in setupLocationDetection and stopped in onDestroy.
     */
    LocationClient location_client;

    // The id of the current page
    // 0, home page
    // 1, transaction history records
    // 2, account management
    // 3, driver's ranking in the city
    // 4, about us
    // 5, frequently asked questions
    private int current_page = 0;

    // Onback pressed twice to quit
    private boolean double_back = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_home);

        pref = ((MainApplication)getApplicationContext()).pref;

        // The page title
        title = (TextView) findViewById(R.id.title);
        title.setText(R.string.driver_menu_orders);

        // Home is shown first, which matches the initial current_page of 0 and the title set
        // above.
        fragment_home = new FragmentHome();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment_home)
                .commit();

        ImageView button_left_menu = (ImageView) findViewById(R.id.button_left_menu);
        button_left_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSlidingMenu().showMenu();
            }
        });

        SlidingMenu menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        menu.setShadowDrawable(R.drawable.menu_shadow_left);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // The menu layout must be set as the behind view before the MenuFragment is placed into
        // its menu_left_content container below.
        setBehindContentView(R.layout.sliding_menu_left_driver);

        // The menu
        main_menu = new MenuFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_left_content, main_menu)
                .commit();

        // Detect user's location
        setupLocationDetection();

        // Report the Xiaomi regid to the server
        new ReportXiaomiRegIdTask(this).execute();

        Bundle data = getIntent().getExtras();
        if (data != null) {
            // getInt falls back to -1 when a key is missing, so an absent CODE fails the code > 0
            // test and the screen stays on home.
            int code = data.getInt("CODE", -1);
            int tid = data.getInt("TRANSACTION_ID", -1);
            if (code > 0) {
                switchFragment(1);
                // finish_on_done is false, so the details screen opens on top and this activity is
                // not finished; tid is passed as -1 when no TRANSACTION_ID was supplied.
                new DriverTransitionTask(this, tid, false);
            }
        }
    }

    /**
     * Page ids outside 0 to 5 leave the title unchanged and later commit an empty transaction.
     */
    public void switchFragment(int page) {
        current_page = page;
        switch (page){
            case 0:
                title.setText(R.string.driver_menu_orders);
                break;
            case 1:
                title.setText(R.string.driver_menu_records);
                break;
            case 2:
                title.setText(R.string.driver_menu_account);
                break;
            case 3:
                title.setText(R.string.driver_menu_ranking);
                break;
            case 4:
                title.setText(R.string.driver_menu_aboutus);
                break;
            case 5:
                title.setText(R.string.driver_menu_faq);
                break;
            default:
                break;
        }

        // The Timer fires once on its own background thread. Cancelling it inside run ends that
        // thread, and runOnUiThread moves the fragment change back to the main thread, where
        // fragment transactions are made.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performFragmentTransaction();
                    }
                });
            }
        }, ConfigFile.SLIDE_MENU_DELAY);

        // The menu starts closing right away, so it slides away while the delay before the page
        // swap runs.
        getSlidingMenu().showContent();
    }

    /**
     * Reads current_page when the timer fires rather than when it was scheduled. If two pages are
     * picked within the delay, for example 2 and then 3, both timers show page 3.
     */
    private void performFragmentTransaction() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (current_page) {
            case 0:
                fragment_home = new FragmentHome();
                ft.replace(R.id.content_frame, fragment_home);
                break;
            case 1:
                fragment_records = new FragmentRecords();
                ft.replace(R.id.content_frame, fragment_records);
                break;
            case 2:
                fragment_account = new FragmentAccount();
                ft.replace(R.id.content_frame, fragment_account);
                break;
            case 3:
                fragment_ranking = new FragmentRanking();
                ft.replace(R.id.content_frame, fragment_ranking);
                break;
            case 4:
                fragment_aboutus = new FragmentAboutUs();
                ft.replace(R.id.content_frame, fragment_aboutus);
                break;
            case 5:
                fragment_faq = new FragmentFAQ();
                ft.replace(R.id.content_frame, fragment_faq);
                break;
            default:
                break;
        }
        // Because this runs after a delay, the activity may already have saved its state, and
        // commitAllowingStateLoss commits without throwing in that case.
        ft.commitAllowingStateLoss();
    }

    private void setupLocationDetection() {
        location_client = new LocationClient(this);
        LocationClientOption client_option = new LocationClientOption();
        client_option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        client_option.setOpenGps(true);
        client_option.setCoorType("bd09ll");
        client_option.setProdName(ConfigFile.BAIDU_APP_NAME);
        client_option.setIsNeedAddress(true);
        // Updates repeat at the configured scan span, and the listener may be called many times.
        client_option.setScanSpan(ConfigFile.BAIDU_SCAN_SPAN);
        location_client.setLocOption(client_option);
        location_client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Locations without a city are ignored, so the stored location keeps its last
                // value.
                if (bdLocation != null && bdLocation.getCity() != null) {
                    UserLocation userloc = new UserLocation();
                    userloc.lat = bdLocation.getLatitude();
                    userloc.lng = bdLocation.getLongitude();
                    userloc.city = bdLocation.getCity();
                    userloc.province = bdLocation.getProvince();
                    userloc.district = bdLocation.getDistrict();
                    userloc.address = bdLocation.getAddrStr();
                    pref.setUserLocation(userloc);
                }
            }
        });
        location_client.start();
    }

    @Override
    public void onDestroy() {
        // Stops the location updates that were started in onCreate, before the activity is torn
        // down.
        location_client.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Any page other than home goes back to home instead of leaving the screen.
        if (current_page != 0) {
            switchFragment(0);
        } else if (double_back) {
            super.onBackPressed();
        } else {
            double_back = true;
            Toast.makeText(this, R.string.click_to_quit, Toast.LENGTH_SHORT).show();

            // The Handler is created on the main thread, so the flag is reset there 2000 ms after
            // the first press, closing the window for a second press.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    double_back = false;
                }
            }, 2000);
        }
    }
}
