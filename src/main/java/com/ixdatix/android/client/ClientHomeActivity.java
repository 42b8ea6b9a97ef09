/*
 * Shows the client's main screen: a sliding left menu and one content frame that holds one of five
 * pages, chosen by an index from 0 to 4. switchFragment stores the index and sets the title right
 * away. It then closes the menu and swaps the page after a delay, on the UI thread, through
 * performFragmentTransaction. While the activity lives, a Baidu location client writes each fix
 * that has a city into the shared UserPreferences. Back returns to page 0 first, and two presses
 * on page 0 leave the screen.
 */
package com.ixdatix.android.client;

import android.content.Intent;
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

public class ClientHomeActivity extends SlidingFragmentActivity {

	UserPreferences pref;
    TextView title;
    
	LocationClient location_client;
	// menu fragment for the left-side menu
    MenuFragment main_menu;

    // pages
    private int current_page = 0;
    FragmentHome fragment_home;
    FragmentRecords fragment_records;
    FragmentAboutUs fragment_aboutus;
    FragmentFAQ fragment_faq;
    FragmentAccount fragment_account;
    
    // double back button
    private boolean double_back = false;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_home);

        // The preferences object comes from the application, so the location listener below writes
        // to the same store other screens read.
        pref = ((MainApplication) getApplicationContext()).pref;
        
        
        title = (TextView)findViewById(R.id.title);
        title.setText(R.string.client_menu_call);
        
        // initialize main fragment
        fragment_home = new FragmentHome();
        // The home page is shown first, which matches current_page starting at 0.
        getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content_frame, fragment_home)
			.commit();
        
        ImageView button_left_menu = (ImageView)findViewById(R.id.button_left_menu);
        button_left_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSlidingMenu().showMenu();
			}
		});

        // initialize sliding menu
        SlidingMenu menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        menu.setShadowDrawable(R.drawable.menu_shadow_left);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
        // The menu_left_content container used by the next transaction is expected in this behind
        // layout, so the layout is set before that fragment is placed.
        setBehindContentView(R.layout.sliding_menu_left_client);
        // set the left-side menu fragment
        main_menu = new MenuFragment();
        getSupportFragmentManager()
        	.beginTransaction()
        	.replace(R.id.menu_left_content, main_menu)
        	.commit();
        
        // The location client started here is stopped in onDestroy.
        setupLocationDetection();	
        new ReportXiaomiRegIdTask(this).execute();
        
        // check if the code parameter is set
        Bundle b = getIntent().getExtras();
        if (b != null)
        {
        	// Both extras default to -1 when absent, so only a positive CODE takes this branch. It
        	// shows the records page and loads transaction TRANSACTION_ID, which opens the screen
        	// for its status. Passing false keeps this activity open under that screen.
        	int code = b.getInt("CODE", -1);
        	int tid = b.getInt("TRANSACTION_ID", -1);
        	if (code > 0)
        	{
        		switchFragment(1);
        		new ClientTransitionTask(this, tid, false);
        	}
        }
    }
    
    
    /**
     * An index outside 0 to 4 leaves the title unchanged but is still stored in current_page. The
     * delayed transaction then replaces nothing.
     */
    public void switchFragment(int page_index) {
		current_page = page_index;
		switch(page_index) {
		case 0: title.setText(R.string.client_menu_call); break;
		case 1: title.setText(R.string.client_menu_records); break;
		case 2: title.setText(R.string.client_menu_account); break;
		case 3: title.setText(R.string.client_menu_aboutus); break;
		case 4: title.setText(R.string.client_menu_faq); break;
		}
		
		// showContent below runs at once, while the page swap waits ConfigFile.SLIDE_MENU_DELAY
		// ms, so the menu starts closing before the content changes. The timer fires on its own
		// thread, so the fragment work is handed to the UI thread. cancel ends the timer after
		// this single run.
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
		
        getSlidingMenu().showContent();
	}
    
    /**
     * A new fragment is built on every switch, so a page reloads its data each time it is chosen.
     * commitAllowingStateLoss lets the delayed swap go through even if the activity's state has
     * already been saved by then.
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
			fragment_aboutus = new FragmentAboutUs();
			ft.replace(R.id.content_frame, fragment_aboutus);
			break;
		case 4:
			fragment_faq = new FragmentFAQ();
			ft.replace(R.id.content_frame, fragment_faq);
			break;
		}
    	ft.commitAllowingStateLoss();
    }
    
    
    private void setupLocationDetection() {
		location_client = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		// The options ask for high-accuracy fixes with GPS, bd09ll coordinates and address
		// details, which supply the city. ConfigFile.BAIDU_SCAN_SPAN sets how often fixes repeat.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setProdName(ConfigFile.BAIDU_APP_NAME);
		option.setIsNeedAddress(true);
		option.setScanSpan(ConfigFile.BAIDU_SCAN_SPAN);
		location_client.setLocOption(option);
		location_client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Fixes without a city are dropped, so every stored UserLocation has a city.
				if (location != null && location.getCity() != null) {
					UserLocation userloc = new UserLocation();
					userloc.lat = location.getLatitude();
					userloc.lng = location.getLongitude();
					userloc.city = location.getCity();
					userloc.province = location.getProvince();
					userloc.address = location.getAddrStr();
					userloc.district = location.getDistrict();
					pref.setUserLocation(userloc);
				}
			}
		});
		location_client.start();
	}
    
    
    @Override
    public void onDestroy() {
    	location_client.stop();
    	super.onDestroy();
    }

    
    @Override
    protected void onActivityResult(int request_code, int result_code, Intent intent) 
    {
    	super.onActivityResult(request_code, result_code, intent);
    }
    
    
    
    
    @Override
    public void onBackPressed() {
    	// if you are on other pages, press back will go to home page first
    	if (current_page != 0) {
    		// On any page other than home, back goes to the home page instead of leaving.
    		switchFragment(0);
    	}
    	// if you are on the primary fragment, press back twice to quit the app
    	else {
        	if (double_back)  {
        		super.onBackPressed();
        	}
        	else
        	{
        		// The flag lasts 2000 ms. A second press within that window reaches
        		// super.onBackPressed, and after it the Handler clears the flag so the next press
        		// warns again.
        		double_back = true;
    			Toast.makeText(this, R.string.click_to_quit, Toast.LENGTH_SHORT).show();
                (new Handler()).postDelayed(new Runnable()
                {
                	public void run() {double_back = false;}
                }, 2000);
        	}
    	}
    }
    

}
