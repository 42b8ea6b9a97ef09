// Stand-in for the search SDK's GeoCoder (the SDK and its geocoding server are not served here).
// reverseGeoCode asks the map service, by default the SDK's host and in runs and tests the
// server stand-in in stubs/server (system property map.api.base), for the address of a point on
// a background thread, and answers the listener on the main thread; a failed call answers with
// an error code. After destroy() it answers no one.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GeoCoder {

    public static final String MAP_API = System.getProperty("map.api.base", "http://api.map.baidu.com");

    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final ReverseGeoCodeResult result = lookUp(option.location.latitude, option.location.longitude);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onGetReverseGeoCodeResult(result);
                    }
                });
            }
        }.start();
        return true;
    }

    static ReverseGeoCodeResult lookUp(double lat, double lng) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        try {
            URL url = new URL(MAP_API + "/geocoder/reverse?output=json&lat=" + lat + "&lng=" + lng);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                in.transferTo(body);
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            if (json.getInt("status") != 0) {
                result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
                return result;
            }
            JSONObject r = json.getJSONObject("result");
            result.address = r.getString("address");
            result.detail.province = r.getString("province");
            result.detail.city = r.getString("city");
            result.detail.district = r.getString("district");
        } catch (Exception e) {
            result.error = SearchResult.ERRORNO.NETWORK_ERROR;
        }
        return result;
    }
}
