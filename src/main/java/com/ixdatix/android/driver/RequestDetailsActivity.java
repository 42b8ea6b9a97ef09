/*
 * Shows one open transport request to a driver and lets them submit a price quotation for it.
 * onCreate parses the request JSON from the launching intent, fills the shared details panel, and
 * chooses between a read-only "quote submitted" state and a reply form. The reply button allows
 * submission only when the declaration checkbox is ticked and the price is not empty. performReply
 * then posts the token, transaction id and price to the quotation endpoint. On success control
 * passes to gotoRepliedActivity; on failure a network error dialog is shown.
 */
package com.ixdatix.android.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.objects.Request;
import com.ixdatix.android.utilities.GenericPostAsyncTask;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.RequestDetailsPanel;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

public class RequestDetailsActivity extends Activity {

    ImageView button_back;
    RelativeLayout button_reply;
    RequestDetailsPanel details_panel;
    LinearLayout declaration_block;
    LinearLayout price_block;
    EditText price;
    CheckBox checkbox_declaration;
    TextView text_include_toll;
    /**
     * Mirrors the checkbox through the listener set in onCreate. It starts false, so the reply
     * button refuses to submit until the driver ticks the box.
     */
    boolean declaration_checked = false;
    TextView quote_submitted;

    Request request;
    /**
     * Read from the TRANSACTION_ID extra, sent as the transaction_id parameter of the quotation
     * and handed on after success.
     */
    int transaction_id;

    UserPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_request_details);

        // The launching intent must supply the JSON and TRANSACTION_ID extras; a missing
        // TRANSACTION_ID reads as 0 through getInt.
        Bundle data = getIntent().getExtras();
        String json = data.getString("JSON");
        transaction_id = data.getInt("TRANSACTION_ID");

        pref = ((MainApplication) getApplicationContext()).pref;

        try {
            JSONObject json_object = new JSONObject(json);
            request = Request.parseJsonObject(json_object);
        } catch (Exception e) {
            e.printStackTrace();
            // The return right after finish matters, because every later step dereferences
            // request, which stays null when parsing fails.
            exitWithError();
            return;
        }

        button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        details_panel = (RequestDetailsPanel) findViewById(R.id.details_panel);
        declaration_block = (LinearLayout) findViewById(R.id.declaration_block);
        price_block = (LinearLayout) findViewById(R.id.price_block);
        price = (EditText) findViewById(R.id.price);
        text_include_toll = (TextView) findViewById(R.id.text_include_toll);
        checkbox_declaration = (CheckBox) findViewById(R.id.checkbox_declaration);
        button_reply = (RelativeLayout) findViewById(R.id.button_reply);
        quote_submitted = (TextView) findViewById(R.id.quote_submitted);

        details_panel.setContent(
                request.text_job,
                request.text_origin,
                request.text_destination,
                request.text_remarks);
        details_panel.populatePath(request.travel_path);

        // A proposed price above zero is shown rounded to whole units and locked, so the driver
        // quotes exactly that figure. For example, 149.6 is displayed as 150, and since
        // setFocusable(false) stops editing, 150 is what performReply sends.
        if (request.propose_price > 0.0f) {
            price.setText(String.format("%.0f", request.propose_price));
            price.setFocusable(false);
        } else {
            price.setText("");
        }

        if (request.road_fee_included)
            text_include_toll.setVisibility(View.VISIBLE);
        else
            text_include_toll.setVisibility(View.GONE);

        checkbox_declaration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                declaration_checked = isChecked;
            }
        });

        // Once a quote exists, the form, the declaration and the reply button are hidden, and no
        // click listener is attached to the reply button. A second quotation therefore cannot be
        // sent from this screen.
        if (request.quote_submitted) {
            price_block.setVisibility(View.GONE);
            button_reply.setVisibility(View.GONE);
            declaration_block.setVisibility(View.GONE);
            quote_submitted.setVisibility(View.VISIBLE);
        } else {
            quote_submitted.setVisibility(View.GONE);
            price_block.setVisibility(View.VISIBLE);
            declaration_block.setVisibility(View.VISIBLE);

            button_reply.setVisibility(View.VISIBLE);
            button_reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in a fixed order, so the declaration reminder wins over the
                    // price alert. With the box unticked and the price blank, only the declaration
                    // dialog appears.
                    if (declaration_checked == false) {
                        invokeDeclarationReminderDialog();
                    } else {
                        String price_text = price.getText().toString();
                        if (price_text.isEmpty()) {
                            invokePriceAlertDialog();
                        } else
                            performReply();
                    }
                }
            });
        }
    }

    /**
     * Builds two parallel lists whose positions pair names with values, so params and values must
     * be added in the same order. The price goes out as the raw text of the field, with no numeric
     * parsing here.
     */
    private void performReply() {
        final String url = Api.DRIVER_SUBMIT_QUOTATION;

        ArrayList<String> params = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        params.add("token");
        params.add("transaction_id");
        params.add("price");
        values.add(pref.getToken());
        values.add(Integer.toString(transaction_id));
        values.add(price.getText().toString());
        GenericPostAsyncTask task = new GenericPostAsyncTask(this, url, params, values);
        // Success moves on to the next step, while failure leaves the form as it was and shows a
        // network error dialog.
        task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                gotoRepliedActivity();
            }

            @Override
            public void onFailed(String result) {
                Helper.invokeNetworkErrorDialog(RequestDetailsActivity.this);
            }
        });
        task.execute();
    }

    private void gotoRepliedActivity() {
        // Hands over to DriverTransitionTask with this activity, the transaction id and a true
        // flag.
        DriverTransitionTask task = new DriverTransitionTask(this, transaction_id, true);
    }

    /**
     * Single-button dialog that only closes itself. The form keeps its input, so the driver can
     * tick the declaration and tap reply again.
     */
    private void invokeDeclarationReminderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.driver_request_declaration_alert)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same pattern as the declaration reminder, shown when the declaration is ticked but the price
     * field is empty.
     */
    private void invokePriceAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.driver_request_price_alert)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Closes the screen when the request JSON cannot be parsed, without showing any message to the
     * driver.
     */
    private void exitWithError() {
        finish();
    }
}
