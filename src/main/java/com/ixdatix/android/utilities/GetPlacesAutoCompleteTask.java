/*
 * Fetches place suggestions for a query from the Baidu map place-suggestion endpoint in the
 * background and hands the raw JSON text to a listener. The base address can be replaced through
 * the map.api.base system property. Failures are printed and produce an empty string, which the
 * listener still receives through onSuccessful.
 */
package com.ixdatix.android.utilities;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class GetPlacesAutoCompleteTask extends AsyncTask<Void, Void, String>
{
    /**
     * Read once, when the class loads, so changing the property later has no effect.
     */
    private static final String PLACES_API = System.getProperty("map.api.base", "http://api.map.baidu.com") + "/place/v2/suggestion";
    private static final String API_KEY = "YOUR_BAIDU_API_KEY";
    private OnFinishListener listener = null;
    private String query;
    
    public GetPlacesAutoCompleteTask(String query)
    {
        this.query = query;
    }
    
    public void setOnFinishListener(OnFinishListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    protected String doInBackground(Void... params)
    {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try
        {
            // The query and region are URL-encoded as UTF-8. A null query makes URLEncoder throw
            // NullPointerException, which the catch blocks below do not handle.
            String s1 = "?query=" + URLEncoder.encode(query, "utf8");
            // The region is a fixed value that is not taken from the caller.
            String s2 = "&region=" + URLEncoder.encode("全国", "utf8");
            URL url = new URL(PLACES_API + s1 + s2 + "&output=json&ak=" + API_KEY);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            // Reads in 1024-character chunks until the end of the stream, decoding with the
            // platform default charset.
            while ((read = in.read(buff)) != -1)
            {
                jsonResults.append(buff, 0, read);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return "";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
        finally
        {
            // The connection is released on both the success path and the failure path.
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        
        return jsonResults.toString();
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        // doInBackground never returns null, so an empty result after an error also reaches
        // onSuccessful.
        if (listener != null && result != null)
        {
            listener.onSuccessful(result);
        }
    }
    
    public interface OnFinishListener
    {
        public void onSuccessful(String results);
    }
}
