/*
 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker. The
 * success flag set in the background carries the outcome to onPostExecute, which dismisses the
 * dialog and picks the callback. Callers build the task, set the listener, optionally call
 * disableProgressBar, then call execute once; AsyncTask rejects a second execute.
 */
package com.ixdatix.android.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ixdatix.android.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Runs one POST request with the given pairs as a URL-encoded form body, showing a blocking
 * progress dialog unless it is disabled, and reports through OnFinishListener.
 */
public class GenericPostAsyncTask
    extends AsyncTask<Void, Void, String>
{
    /**
     * When it stays null the response is simply dropped.
     */
    OnFinishListener listener = null;
    String url = null;
    ArrayList<String> para_names;
    ArrayList<String> para_values;
    ProgressDialog progress_dialog = null;
    /**
     * Written by doInBackground and read by onPostExecute, which AsyncTask runs after the
     * background work completes.
     */
    boolean success = false;
    boolean pbar_disabled = false;
    Context context = null;

    public GenericPostAsyncTask(Context context, String url, ArrayList<String> para_names, ArrayList<String> para_values)
    {
        this.context = context;
        this.url = url;
        this.para_names = para_names;
        this.para_values = para_values;
    }

    public void setOnFinishListener(OnFinishListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only effective if called before execute, since the dialog is created in onPreExecute.
     */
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
            progress_dialog.setCancelable(false);
            progress_dialog.show();
        }

        success = false;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        String results = "";
        try
        {
            // Pairs are matched by index; names and values are UTF-8 URL-encoded.
            StringBuilder body = new StringBuilder();
            // For example, names [token, id] with values ["a b", "7"] give token=a+b&id=7. A
            // values list shorter than the names throws, and that is caught below as a failure.
            for (int i = 0; i < para_names.size(); i++)
            {
                if (i > 0)
                {
                    body.append("&");
                }
                body.append(URLEncoder.encode(para_names.get(i), "UTF-8"));
                body.append("=");
                body.append(URLEncoder.encode(para_values.get(i), "UTF-8"));
            }
            // After URL encoding the body is plain ASCII. Fixed-length mode sends exactly this
            // byte count as Content-Length, which must match what is written.
            byte[] bytes = body.toString().getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            // Both timeouts are 15 s; a timeout throws and ends in onFailed.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // Only 200 counts as success; any other status, even another 2xx, is a failure.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null)
                {
                    // Lines are joined without separators, so a body of "{" and "}" on two lines
                    // becomes "{}".
                    results += line;
                }
                br.close();
                success = true;
            }
            else
            {
                success = false;
                // A failed request always hands onFailed an empty string.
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
        // The dialog is null when it was disabled.
        if (progress_dialog != null)
        {
            progress_dialog.dismiss();
        }

        // Exactly one of the two callbacks runs, and only if a listener is set.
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
