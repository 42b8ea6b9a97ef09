package com.ixdatix.android.client;

import android.app.Activity;
import android.os.Bundle;

import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.utilities.UserPreferences;

public class RequestCancelledActivity extends Activity {
    UserPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_request_cancelled);
        pref = ((MainApplication) getApplicationContext()).pref;
    }
}
