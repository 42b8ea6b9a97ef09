/*
 * Entry screen that chooses the route from stored preferences: when login is already OK it goes
 * straight to the role's home screen. Otherwise it shows driver and client buttons that save the
 * chosen role and open LoginActivity. Each navigation finishes this activity so back does not
 * return here.
 */
package com.ixdatix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixdatix.android.client.ClientHomeActivity;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.driver.DriverHomeActivity;
import com.ixdatix.android.utilities.UserPreferences;

public class MainActivity extends Activity {

    UserPreferences pref;
    TextView button_driver, button_client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pref = ((MainApplication)getApplicationContext()).pref;

        if (pref.isLoginOK()) {
            gotoHomeScreen();
        } else {

            button_driver = (TextView) findViewById(R.id.button_driver);
            button_client = (TextView) findViewById(R.id.button_client);

            button_driver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pref.setUserRole(ConfigFile.ROLE_DRIVER);
                    gotoLoginScreen();
                }
            });
            button_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pref.setUserRole(ConfigFile.ROLE_CLIENT);
                    gotoLoginScreen();
                }
            });
            // Called only on the not-logged-in path, before a role is chosen; LoginActivity later
            // sends pref.getUUID() as device_id.
            pref.resetUUID();
        }

    }

    private void gotoLoginScreen() {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoHomeScreen() {
        Intent intent;
        // Any role other than the client role opens the driver home.
        if (pref.getUserRole().compareTo(ConfigFile.ROLE_CLIENT)==0) {
            intent = new Intent(MainActivity.this, ClientHomeActivity.class);
        } else {
            intent = new Intent(MainActivity.this, DriverHomeActivity.class);
        }
        startActivity(intent);
        finish();
    }

}
