/*
 * Shows the driver's profile and lets the driver log out. The view starts with the content hidden
 * and a spinner visible, fetches the profile with the stored token, and fills the text fields and
 * the two images from the response's data object. Logging out goes through a confirmation dialog,
 * marks the stored login status, returns to MainActivity and finishes the host activity.
 */
package com.ixdatix.android.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.MainActivity;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.utilities.GenericGetAsyncTask;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.UserPreferences;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentAccount extends Fragment {

    /**
     * Set in onAttach and used as the context for the request, the dialogs and logout.
     */
    Activity activity;
    UserPreferences pref;

    ImageView profile_pic;
    ImageView truck_pic;
    TextView driver_register_id;
    TextView driver_register_name;
    TextView driver_register_phone;
    TextView driver_register_truck_length;
    TextView driver_register_truck_width;
    TextView driver_register_truck_height;
    TextView driver_register_truck_weight;
    TextView driver_register_number_plate;
    TextView driver_register_alipay;
    TextView driver_register_bank_id;
    TextView driver_register_bank_name;
    TextView driver_register_datetime;
    TextView button_logout;

    ProgressBar progress;
    LinearLayout content;

    /**
     * Shared image loader from the application object, used for the profile and truck pictures.
     */
    Picasso picasso;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_driver_account, container, false);

        // pref and picasso are read here rather than in onAttach, which only stores the activity.
        pref = ((MainApplication)activity.getApplicationContext()).pref;
        picasso = ((MainApplication)activity.getApplicationContext()).picasso;

        // Initialize UI elements
        profile_pic = (ImageView) v.findViewById(R.id.profile_pic);
        truck_pic = (ImageView) v.findViewById(R.id.truck_pic);
        driver_register_id = (TextView) v.findViewById(R.id.driver_register_id);
        driver_register_name = (TextView) v.findViewById(R.id.driver_register_name);
        driver_register_phone = (TextView) v.findViewById(R.id.driver_register_phone);
        driver_register_truck_length = (TextView) v.findViewById(R.id.driver_register_truck_length);
        driver_register_truck_width = (TextView) v.findViewById(R.id.driver_register_truck_width);
        driver_register_truck_height = (TextView) v.findViewById(R.id.driver_register_truck_height);
        driver_register_truck_weight = (TextView) v.findViewById(R.id.driver_register_truck_weight);
        driver_register_number_plate = (TextView) v.findViewById(R.id.driver_register_number_plate);
        driver_register_alipay = (TextView) v.findViewById(R.id.driver_register_alipay);
        driver_register_bank_id = (TextView) v.findViewById(R.id.driver_register_bank_id);
        driver_register_bank_name = (TextView) v.findViewById(R.id.driver_register_bank_name);
        driver_register_datetime = (TextView) v.findViewById(R.id.driver_register_datetime);
        button_logout = (TextView) v.findViewById(R.id.button_logout);
        button_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeLogoutConfirmDialog();
            }
        });

        content = (LinearLayout) v.findViewById(R.id.content);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        // Content stays hidden until populateUI runs, so partly filled fields are not shown while
        // the request is in flight.
        content.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // Retrieve driver account info from the server
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        params.add("token");
        values.add(pref.getToken());
        String url = Api.DRIVER_GET_PROFILE;
        GenericGetAsyncTask task = new GenericGetAsyncTask(activity, url, params, values);
        // The fragment's own spinner is used instead of the task's progress indicator.
        task.disableProgressBar();
        task.setOnFinishListener(new GenericGetAsyncTask.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                populateUI(result);
            }

            @Override
            public void onFailed(String result) {
                // On failure only the spinner is hidden, and the content stays hidden, which
                // leaves an empty page.
                progress.setVisibility(View.GONE);
            }
        });
        task.execute();

        return v;
    }

    /**
     * Each getString throws if its key is missing, which skips every later field and the images
     * and shows the network error dialog. The content is still made visible afterwards, with
     * whatever was set before the failure.
     */
    private void populateUI(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject data = json.getJSONObject("data");

            // Every value, including the truck sizes and the date, is read and shown as text
            // exactly as the server sends it.
            String id = data.getString("id");
            String name = data.getString("name");
            String phone = data.getString("phone");
            String tlength = data.getString("truck_length");
            String twidth = data.getString("truck_width");
            String theight = data.getString("truck_height");
            String tload = data.getString("truck_weight");
            String number_plate = data.getString("number_plate");
            String alipay = data.getString("alipay_id");
            String bank_id = data.getString("bank_id");
            String bank_name = data.getString("bank_name");
            String rdate = data.getString("registered_date");

            driver_register_id.setText(id);
            driver_register_name.setText(name);
            driver_register_phone.setText(phone);
            driver_register_truck_length.setText(tlength);
            driver_register_truck_width.setText(twidth);
            driver_register_truck_height.setText(theight);
            driver_register_truck_weight.setText(tload);
            driver_register_number_plate.setText(number_plate);
            driver_register_alipay.setText(alipay);
            driver_register_bank_id.setText(bank_id);
            driver_register_bank_name.setText(bank_name);
            driver_register_datetime.setText(rdate);

            String profile_pic_url = data.getString("profile_pic_url");
            String truck_pic_url = data.getString("truck_pic_url");

            // Picasso loads each image asynchronously, so the pictures may appear after the
            // content becomes visible.
            picasso.load(profile_pic_url).into(profile_pic);
            picasso.load(truck_pic_url).into(truck_pic);

        } catch (Exception e) {
            e.printStackTrace();
            Helper.invokeNetworkErrorDialog(activity);
        }

        // Reached after both a successful fill and a parse failure.
        content.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    /**
     * Only the confirm button logs out; the negative button just closes the dialog.
     */
    private void invokeLogoutConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.profile_logout_confirm)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        logout();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void logout() {
        // The status is changed before MainActivity starts, so that screen sees the driver as
        // logged out.
        pref.setLoginStatus(UserPreferences.LOGIN_ERROR);
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        // Finishing the host activity removes the driver home screen from the back stack.
        activity.finish();
    }
}
