/*
 * Shows the terms page in a WebView. It loads Api.TERMS with the user's uuid and token, the
 * language, the app version and the platform as query parameters.
 */
package com.ixdatix.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.UserPreferences;

public class TermsActivity extends Activity {

    UserPreferences pref;
    WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        // Reading pref requires the application object to be a MainApplication.
        pref = ((MainApplication)getApplicationContext()).pref;

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.terms_title);

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back arrow goes through onBackPressed, so it behaves exactly like
                // the system back key.
                onBackPressed();
            }
        });

        web_view = (WebView) findViewById(R.id.web_view);
        String url = Api.TERMS + "?uuid=" + pref.getUUID() + "&token=" + pref.getToken()
                + "&lang=" + ConfigFile.LANGUAGE + "&version=" + Helper.getVersion(this) + "&platform=" + ConfigFile.PLATFORM;
        web_view.loadUrl(url);
    }
}
