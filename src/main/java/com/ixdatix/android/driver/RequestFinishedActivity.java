/*
 * Shows a completed transaction to the driver: the job details, the delivery and completion report
 * times, and the star rating, with a one-time chance to rate when no rating exists yet. onCreate
 * looks up the views, gathers the five stars into one ordered list and hands the intent's JSON to
 * setupUI. A star tap stores the chosen rating in selected_rating and asks for confirmation. On
 * confirm, performRating posts the rating, and after the server accepts it updateRating redraws
 * the stars and removes their listeners.
 */
package com.ixdatix.android.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.utilities.GenericPostAsyncTask;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.RequestDetailsPanel;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

public class RequestFinishedActivity extends Activity {

    ImageView button_back;
    RequestDetailsPanel details_panel;
    LinearLayout panel_driver;
    LinearLayout panel_client;
    TextView driver_report_time;
    TextView client_report_time;
    TextView rating_title;
    ImageView star_1;
    ImageView star_2;
    ImageView star_3;
    ImageView star_4;
    ImageView star_5;
    /**
     * Holds star_1 to star_5 in order, so index i is star number i+1. All the rating loops rely on
     * exactly five entries.
     */
    ArrayList<ImageView> stars;

    int transaction_id;
    /**
     * Rating from 1 to 5 picked by the last star tap. It is kept in a field because the confirm
     * callback, performRating and updateRating all read it after the dialog closes.
     */
    int selected_rating;

    Resources res;
    UserPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_request_finished);

        pref = ((MainApplication) getApplicationContext()).pref;

        res = getResources();

        button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        details_panel = (RequestDetailsPanel) findViewById(R.id.details_panel);

        panel_driver = (LinearLayout) findViewById(R.id.panel_driver);
        panel_client = (LinearLayout) findViewById(R.id.panel_client);

        driver_report_time = (TextView) findViewById(R.id.driver_report_time);
        client_report_time = (TextView) findViewById(R.id.client_report_time);

        rating_title = (TextView) findViewById(R.id.rating_title);
        star_1 = (ImageView) findViewById(R.id.star_1);
        star_2 = (ImageView) findViewById(R.id.star_2);
        star_3 = (ImageView) findViewById(R.id.star_3);
        star_4 = (ImageView) findViewById(R.id.star_4);
        star_5 = (ImageView) findViewById(R.id.star_5);
        stars = new ArrayList<ImageView>();
        stars.add(star_1);
        stars.add(star_2);
        stars.add(star_3);
        stars.add(star_4);
        stars.add(star_5);

        // The extras are read only after the views are found, because setupUI writes into those
        // views straight away.
        Bundle data = getIntent().getExtras();
        String json = data.getString("JSON");
        transaction_id = data.getInt("TRANSACTION_ID");

        setupUI(json);
    }

    private void setupUI(String json_str) {
        try {
            JSONObject json = new JSONObject(json_str);
            // optString falls back to an empty string for the detail texts. The flags, rating and
            // both datetimes use getInt and getString, which throw JSONException when a key is
            // missing, and the catch below then stops setup partway.
            String timestamp = json.optString("text_job");
            String origin_address = json.optString("text_origin");
            String dest_address = json.optString("text_destination");
            String remarks = json.optString("text_remarks");

            boolean report_delivered;
            // The flags arrive as integers, and only 1 counts as true; 0 or any other number is
            // false.
            if (json.getInt("report_delivered") == 1)
                report_delivered = true;
            else
                report_delivered = false;

            boolean has_rating;
            if (json.getInt("has_rating") == 1)
                has_rating = true;
            else
                has_rating = false;

            // Read even when has_rating is 0, so the key must be present in both cases.
            int rating = json.getInt("rating");

            String report_delivered_datetime = json.getString("report_delivered_datetime");
            String report_completed_datetime = json.getString("report_completed_datetime");

            details_panel.setContent(timestamp, origin_address, dest_address, remarks);

            // The driver panel appears only after a delivery report, while the completion time
            // below is filled in unconditionally.
            if (report_delivered) {
                panel_driver.setVisibility(View.VISIBLE);
                driver_report_time.setText(res.getString(R.string.driver_request_report_time,
                        report_delivered_datetime));
            } else {
                panel_driver.setVisibility(View.GONE);
            }

            client_report_time.setText(res.getString(R.string.driver_request_report_time,
                    report_completed_datetime));

            if (has_rating) {
                rating_title.setText(R.string.driver_request_client_rated);
                // A rating of n colours the first n stars yellow and the rest grey; for example, 3
                // gives stars 1 to 3 yellow and 4 to 5 grey. No listeners are attached in this
                // branch, so an existing rating cannot be changed here.
                for (int i=0;i<rating;i++) {
                    stars.get(i).setImageResource(R.drawable.icon_star_yellow);
                }
                for (int i=rating;i<5;i++) {
                    stars.get(i).setImageResource(R.drawable.icon_star_grey);
                }
            } else {
                rating_title.setText(R.string.driver_request_rate_client);

                for (int i=0;i<5;i++) {
                    // Each star carries its own zero-based index as a tag, so one listener shape
                    // serves all five. The tap adds one, turning star_3 (tag 2) into a rating of
                    // 3.
                    stars.get(i).setTag(i);
                    stars.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = (int) v.getTag();
                            invokeRatingConfirmDialog(pos + 1);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A parse error is only logged, and the activity stays open with whatever views were
            // filled before the failure.
            e.printStackTrace();
        }
    }

    private void invokeRatingConfirmDialog(int rating) {
        selected_rating = rating;
        // The rating is formatted into the confirmation message. Choosing no leaves the stars
        // clickable for another pick.
        String confirm_str = res.getString(R.string.driver_request_confirm_rating, rating);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(confirm_str)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        performRating();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts parallel name and value lists whose order must match: token, transaction id, then
     * selected_rating as text.
     */
    private void performRating() {
        final String url = Api.DRIVER_RATE_CLIENT;

        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        params.add("token");
        params.add("transaction_id");
        params.add("rating");
        values.add(pref.getToken());
        values.add(Integer.toString(transaction_id));
        values.add(Integer.toString(selected_rating));
        GenericPostAsyncTask task = new GenericPostAsyncTask(this, url, params, values);
        task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                updateRating();
            }

            @Override
            public void onFailed(String result) {
                Helper.invokeNetworkErrorDialog(RequestFinishedActivity.this);
            }
        });
        task.execute();
    }

    /**
     * Runs only after a successful post, so the stars show what the server accepted. Clearing
     * every listener makes the rating final on this screen.
     */
    private void updateRating() {
        rating_title.setText(R.string.driver_request_client_rated);
        for (int i=0;i<selected_rating;i++) {
            stars.get(i).setImageResource(R.drawable.icon_star_yellow);
            stars.get(i).setOnClickListener(null);
        }
        for (int i=selected_rating;i<5;i++) {
            stars.get(i).setImageResource(R.drawable.icon_star_grey);
            stars.get(i).setOnClickListener(null);
        }
    }
}
