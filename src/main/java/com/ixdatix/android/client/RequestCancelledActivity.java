/*
 * Displays the request-cancelled layout and has no behaviour beyond inflating it.
 */
package com.ixdatix.android.client;

import android.app.Activity;
import android.os.Bundle;

import com.ixdatix.android.R;

public class RequestCancelledActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_request_cancelled);
    }
}
