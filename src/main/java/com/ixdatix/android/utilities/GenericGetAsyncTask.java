/*
 * Performs one HTTP GET in the background and reports the response body to a listener on the UI
 * thread. The constructor appends version, platform, language and the stored user coordinates to
 * the caller's parameter lists. doInBackground joins every name/value pair into a query string,
 * fetches the URL, and sets success only for a 200 response that is read fully. onPostExecute
 * dismisses the optional progress dialog, then calls onSuccessful or onFailed. disableProgressBar
 * only has an effect if called before execute.
 */
package com.ixdatix.android.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.objects.UserLocation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GenericGetAsyncTask
    extends AsyncTask<Void, Void, String>
{
    OnFinishListener listener = null;
    String url = null;
    ArrayList<String> para_names;
    ArrayList<String> para_values;
    ProgressDialog progress_dialog = null;
    UserPreferences pref = null;
    /**
     * Written on the background thread and read in onPostExecute. AsyncTask makes the background
     * writes visible there.
     */
    boolean success = false;
    boolean pbar_disabled = false;
    Context context = null;
    
    /**
     * Both lists are changed in place, so they must be mutable and the same length, because values
     * are matched to names by index. Passing the same lists to a second task adds the five extra
     * parameters a second time.
     */
    public GenericGetAsyncTask(Context context, String url, ArrayList<String> para_names, ArrayList<String> para_values)
    {
        this.context = context;
        this.url = url;
        this.para_names = para_names;
        this.para_values = para_values;

        this.pref = ((MainApplication)context.getApplicationContext()).pref;
        UserLocation loc = pref.getUserLocation();
        double lat = 0;
        double lng = 0;
        // With no stored location, lat and lng are sent as "0.0".
        if (loc != null)
        {
            lat = loc.lat;
            lng = loc.lng;
        }
        
        para_names.add("version");
        para_names.add("platform");
        para_names.add("lang");
        para_names.add("lat");
        para_names.add("lng");
        para_values.add(Helper.getVersion(context));
        para_values.add(ConfigFile.PLATFORM);
        para_values.add(ConfigFile.LANGUAGE);
        para_values.add(Double.toString(lat));
        para_values.add(Double.toString(lng));
        
    }
    
    public void setOnFinishListener(OnFinishListener listener)
    {
        this.listener = listener;
    }
    
    public void disableProgressBar()
    {
        pbar_disabled = true;
    }
    
    @Override
    protected void onPreExecute()
    {
        if (!pbar_disabled)
        {
            progress_dialog = new ProgressDialog(context);
            progress_dialog.setMessage(context.getResources().getString(R.string.please_wait));
            // The dialog cannot be cancelled, so the user cannot close it while the request runs.
            progress_dialog.setCancelable(false);
            progress_dialog.show();
        }
        
        success = false;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        String results = "";
        String query_string = "?";
        // Names and values are inserted as given, with no URL encoding. For example, names [id]
        // and values [7] give "?id=7&version=...&platform=...&lang=...&lat=...&lng=...".
        for (int i = 0; i < para_names.size(); i++)
        {
            if (i > 0)
            {
                query_string += "&";
            }
            query_string += para_names.get(i) + "=" + para_values.get(i);
        }
        // The url field itself is extended. An AsyncTask instance runs only once, so this happens
        // once.
        url += query_string;

        try
        {
            URL url_object = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)url_object.openConnection();
            // Both timeouts are 15 seconds. A timeout surfaces as an exception and is reported as
            // a failure.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                // readLine drops line breaks, so a multi-line body is returned joined without
                // them.
                while ((line = br.readLine()) != null)
                {
                    results += line;
                }
                br.close();
                success = true;
            }
            else    //failed
            {
                // Any status other than 200, including other 2xx codes, ends here with an empty
                // result.
                success = false;
                return "";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success = false;
            return "";
        }

        return results;
    }

    @Override
    protected void onPostExecute(String results)
    {
        if (progress_dialog != null)
        {
            progress_dialog.dismiss();
        }
        
        // onFailed always receives an empty string, because every failure path returns "".
        if (success)
        {
            if (listener != null)
            {
                listener.onSuccessful(results);
            }
        }
        else
        {
            if (listener != null)
            {
                listener.onFailed(results);
            }
        }
    }
    
    public interface OnFinishListener
    {
        public void onSuccessful(String result);
        public void onFailed(String result);
    }
}
