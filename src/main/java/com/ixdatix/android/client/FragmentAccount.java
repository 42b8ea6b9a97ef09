/*
 * Loads the client's profile and shows it in read-only fields, and offers a logout that asks for
 * confirmation first. onCreateView hides the content behind a spinner and requests
 * CLIENT_GET_PROFILE with the token. populateUI fills the fields and reveals the content. If the
 * request fails, only the spinner is hidden and the content stays hidden. Logout marks the login
 * status as LOGIN_ERROR, opens MainActivity and finishes the host activity.
 */
package com.ixdatix.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentAccount extends Fragment {

	Activity activity;

	TextView client_register_company;
	TextView client_register_license;
	TextView client_register_address;
	TextView client_register_phone;
	TextView client_register_contact_person;
	TextView client_register_contact_phone;
	TextView client_register_alipay;
	TextView client_register_datetime;
	TextView button_logout;
	ProgressBar progress;
	LinearLayout content;

	UserPreferences pref;

	/**
	 * Only the activity is kept here. pref is read later, in onCreateView.
	 */
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		activity = a;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_client_account, container,
				false);

		pref = ((MainApplication) activity.getApplicationContext()).pref;

		client_register_company = (TextView) v
				.findViewById(R.id.client_register_company);
		client_register_license = (TextView) v
				.findViewById(R.id.client_register_license);
		client_register_address = (TextView) v
				.findViewById(R.id.client_register_address);
		client_register_phone = (TextView) v
				.findViewById(R.id.client_register_phone);
		client_register_contact_person = (TextView) v
				.findViewById(R.id.client_register_contact_person);
		client_register_contact_phone = (TextView) v
				.findViewById(R.id.client_register_contact_phone);
		client_register_alipay = (TextView) v
				.findViewById(R.id.client_register_alipay);
		client_register_datetime = (TextView) v
				.findViewById(R.id.client_register_datetime);
		button_logout = (TextView) v.findViewById(R.id.button_logout);
		button_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invokeLogoutConfirmDialog();
			}
		});
		content = (LinearLayout) v.findViewById(R.id.content);
		progress = (ProgressBar) v.findViewById(R.id.progress);
		// The content stays hidden until the profile reply has been handled.
		content.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		ArrayList<String> params = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		params.add("token");
		values.add(pref.getToken());

		String url = Api.CLIENT_GET_PROFILE;
		GenericGetAsyncTask task = new GenericGetAsyncTask(activity, url,
				params, values);
		// The fragment's own spinner stands in for the task's progress display, which is turned
		// off here.
		task.disableProgressBar();
		task.setOnFinishListener(new GenericGetAsyncTask.OnFinishListener() {
			@Override
			public void onSuccessful(String result) {
				populateUI(result);
			}

			@Override
			public void onFailed(String result) {
				// On failure the content is never shown and no dialog appears, so the page stays
				// blank.
				progress.setVisibility(View.GONE);
			}
		});
		task.execute();
		
		return v;
	}

	/**
	 * All eight keys are read before any field is set. If one is missing, no field changes and the
	 * network error dialog appears.
	 */
	private void populateUI(String result) {
		try {
			JSONObject json = new JSONObject(result);
			JSONObject data = json.getJSONObject("data");

			String name = data.getString("name");
			String phone = data.getString("phone");
			String cname = data.getString("company_name");
			String caddr = data.getString("company_address");
			String cphone = data.getString("company_phone");
			String clicense = data.getString("company_license");
			String alipay = data.getString("alipay_id");
			String rdate = data.getString("registered_date");

			this.client_register_contact_person.setText(name);
			this.client_register_contact_phone.setText(phone);
			this.client_register_company.setText(cname);
			this.client_register_license.setText(clicense);
			this.client_register_address.setText(caddr);
			this.client_register_phone.setText(cphone);
			this.client_register_alipay.setText(alipay);
			this.client_register_datetime.setText(rdate);

		} catch (Exception e) {
			e.printStackTrace();
			Helper.invokeNetworkErrorDialog(activity);
		}
		// The content is revealed after a parse failure too, so a bad reply shows the layout's
		// default text.
		content.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
	}

	private void invokeLogoutConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Confirm closes the dialog and logs out; "no" only closes it.
		builder.setMessage(R.string.profile_logout_confirm)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								logout();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.create().show();
	}

	private void logout() {
		// The new login status is stored before MainActivity is launched. finish removes this
		// screen from the back stack.
		this.pref.setLoginStatus(UserPreferences.LOGIN_ERROR);
		Intent intent = new Intent(activity, MainActivity.class);
		activity.startActivity(intent);
        activity.finish();
	}
	

}
