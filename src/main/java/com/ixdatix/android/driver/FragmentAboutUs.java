/*
 * Shows the about-us page in a WebView, loading a server URL whose query carries the stored uuid
 * and token, the language, the app version and the platform. A progress bar stays visible until
 * the first page finishes loading.
 */
package com.ixdatix.android.driver;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.UserPreferences;

public class FragmentAboutUs extends Fragment {

    Activity activity;
    UserPreferences pref;

    WebView web_view;
    ProgressBar progress_bar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // pref is read here so it is ready before onCreateView builds the URL.
        pref = ((MainApplication)activity.getApplicationContext()).pref;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        web_view = (WebView) v.findViewById(R.id.web_view);
        progress_bar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // The bar is hidden on every finished page load, including loads after following a link;
        // nothing shows it again.
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress_bar.setVisibility(View.GONE);
            }
        });

        // Values are joined into the query without URL encoding, so they are sent exactly as
        // stored.
        String url = Api.DRIVER_ABOUT_US + "?"
                +"uuid="+pref.getUUID()
                +"&token="+pref.getToken()
                +"&lang="+ConfigFile.LANGUAGE
                +"&version="+ Helper.getVersion(activity)
                +"&platform="+ConfigFile.PLATFORM;
        web_view.loadUrl(url);

        return v;
    }
}
