/*
 * Shows a quotation before payment: job details, the driver, the service price, and an insurance
 * switch. The intent extras supply the ids, price and insurance rate. setInsurance is the one
 * place where the insurance amount and the price views change. Pay posts the token, transaction id
 * and quotation id through GenericPostAsyncTask. On success it returns RESULT_OK to the caller and
 * finishes.
 */
package com.ixdatix.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.config.Api;
import com.ixdatix.android.utilities.GenericPostAsyncTask;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.RequestDetailsPanel;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;

public class PaymentConfirmActivity extends Activity {

	ImageView button_back;
	RequestDetailsPanel details_panel;
	TextView driver_details;
	TextView service_price;
	ImageView switch_insurance;
	LinearLayout panel_insurance_price;
	TextView insurance_price;
	TextView total_price;
	RelativeLayout button_pay;

	UserPreferences pref;
	Resources res;

	int transaction_id;
	int quotation_id;
	float price;
	double insurance_rate;
	/**
	 * Zero means insurance is off; any positive amount means it is on.
	 */
	double insurance = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_payment_confirm);

		pref = ((MainApplication) getApplicationContext()).pref;
		res = getResources();

		// The activity must be started with extras, or data is null and the reads below throw; a
		// missing number key reads as 0.
		Bundle data = getIntent().getExtras();
		transaction_id = data.getInt("TRANSACTION_ID");
		quotation_id = data.getInt("QUOTATION_ID");
		price = data.getFloat("PRICE");
		insurance_rate = data.getDouble("INSURANCE_RATE");

		button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		details_panel = (RequestDetailsPanel) findViewById(R.id.details_panel);
		details_panel.setContent(data.getString("JOB_DATETIME"), data.getString("ORIGIN"),
				data.getString("DESTINATION"), data.getString("REMARKS"));

		driver_details = (TextView) findViewById(R.id.driver_details);
		driver_details.setText(res.getString(R.string.client_payment_driver_details_text,
				data.getString("DRIVER_NAME"), data.getString("NUMBER_PLATE"), data.getString("TRUCK_DETAILS")));

		service_price = (TextView) findViewById(R.id.service_price);
		service_price.setText(formatPrice(price));

		panel_insurance_price = (LinearLayout) findViewById(R.id.panel_insurance_price);
		insurance_price = (TextView) findViewById(R.id.insurance_price);
		total_price = (TextView) findViewById(R.id.total_price);
		switch_insurance = (ImageView) findViewById(R.id.switch_insurance);
		switch_insurance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the switch off takes effect at once; turning it on needs a goods value
				// from the dialog first.
				if (insurance > 0) {
					setInsurance(0);
				} else {
					invokeGoodsValueDialog();
				}
			}
		});
		// Starts with insurance off, which also fills the total with the bare service price.
		setInsurance(0);

		button_pay = (RelativeLayout) findViewById(R.id.button_pay);
		button_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptQuotation();
			}
		});
	}

	private String formatPrice(double value) {
		// Prefixes the currency string and keeps one decimal, so 135 prints as 135.0.
		return res.getString(R.string.rmb) + String.format("%.1f", value);
	}

	private void setInsurance(double value) {
		insurance = value;
		if (insurance > 0) {
			switch_insurance.setImageResource(R.drawable.switch_yes);
			panel_insurance_price.setVisibility(View.VISIBLE);
			insurance_price.setText(formatPrice(insurance));
		} else {
			switch_insurance.setImageResource(R.drawable.switch_no);
			panel_insurance_price.setVisibility(View.GONE);
		}
		total_price.setText(formatPrice(price + insurance));
	}

	private void invokeGoodsValueDialog() {
		final View v = getLayoutInflater().inflate(R.layout.dialog_goods_value, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.client_payment_prompt_goods_value)
				.setView(v)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						String value = ((EditText) v.findViewById(R.id.goods_value)).getText().toString().trim();
						// Blank input changes nothing, so insurance stays off.
						if (!value.isEmpty()) {
							// The premium is goods value times rate: "5000" at rate 0.003 gives
							// 15.0, and a price of 120 then totals 135.0. A result of 0 leaves the
							// switch off.
							setInsurance(Double.parseDouble(value) * insurance_rate);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	private void acceptQuotation() {
		// Names and values are paired by index, so the two lists must be filled in the same order.
		ArrayList<String> params = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		params.add("token");
		params.add("transaction_id");
		params.add("quotation_id");
		values.add(pref.getToken());
		values.add(Integer.toString(transaction_id));
		values.add(Integer.toString(quotation_id));

		GenericPostAsyncTask task = new GenericPostAsyncTask(this, Api.CLIENT_ACCEPT_QUOTATIONS, params, values);
		task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
			@Override
			public void onSuccessful(String result) {
				// RESULT_OK lets the starting activity know that the quotation was accepted.
				setResult(RESULT_OK);
				finish();
			}
			@Override
			public void onFailed(String result) {
				// On failure the screen stays open, so the user can tap pay again.
				Helper.invokeNetworkErrorDialog(PaymentConfirmActivity.this);
			}
		});
		task.execute();
	}
}
