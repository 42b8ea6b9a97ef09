/*
 * Phone-number login for the role picked earlier: the user requests an SMS activation code, then
 * submits phone and code, and the server reply routes them to a home or registration screen. The
 * code button starts a one-second Timer whose task posts messages to a Handler on the UI thread.
 * The handler counts second_remaining down and re-enables the button through setCodeButton. The
 * listener for requestCode takes no action on either outcome, while submitCode passes the reply to
 * processServerResponse. That method stores the token for returning users and shows a dialog whose
 * confirm button navigates and finishes this activity.
 */
package com.ixdatix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.client.ClientHomeActivity;
import com.ixdatix.android.driver.DriverHomeActivity;
import com.ixdatix.android.utilities.GenericPostAsyncTask;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {

    /**
     * Owned by MainApplication; holds the role, device UUID, token and login status that this
     * screen reads and writes.
     */
    UserPreferences pref;
    Resources res;
    TextView title, button_code, button_terms;
    RelativeLayout button_register;
    EditText phone, code;
    /**
     * Created anew for each code request and cancelled when the countdown passes zero or the
     * activity is destroyed.
     */
    Timer timer;
    /**
     * Built in onCreate on the main thread, so its messages are handled on the UI thread even
     * though the timer posts them from its own thread.
     */
    private Handler handler;
    /**
     * Seconds left before another code may be requested; set to ConfigFile.SMS_PERIOD, then
     * decremented once per handler message.
     */
    int second_remaining;
    /**
     * Checked by CodeButtonListener so clicks are ignored while a countdown runs, besides
     * setCodeButton removing the listener.
     */
    boolean code_button_enabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        pref = ((MainApplication)getApplicationContext()).pref;
        res = getResources();

        title = (TextView) findViewById(R.id.title);
        // Any role other than the driver role gets the client title.
        if (pref.getUserRole().compareTo(ConfigFile.ROLE_DRIVER) == 0) {
            title.setText(R.string.driver_register_title);
        } else {
            title.setText(R.string.client_register_title);
        }

        // Counts down once per timer tick and re-enables the code button when finished
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                second_remaining--;
                // With a period of 3, the ticks show 2, 1 and 0, and the fourth tick brings the
                // count to -1, which stops the timer and restores the button after four seconds.
                if (second_remaining == -1) {
                    timer.cancel();
                    setCodeButton(true);
                } else {
                    String wait_code = res.getString(R.string.wait_code, second_remaining);
                    button_code.setText(wait_code);
                }
            }
        };

        setupForm();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread so it does not keep posting to the handler after the activity is
        // gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    private void setupForm() {
        button_terms = (TextView)findViewById(R.id.button_terms);
        button_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, TermsActivity.class);
                startActivity(intent);
            }
        });

        phone = (EditText) findViewById(R.id.phone);
        code = (EditText) findViewById(R.id.code);
        button_code = (TextView) findViewById(R.id.button_code);
        // setCodeButton detaches this listener during a countdown and attaches a new instance
        // afterwards.
        button_code.setOnClickListener(new CodeButtonListener());

        button_register = (RelativeLayout) findViewById(R.id.button_register);
        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = phone.getText().toString().trim();
                String acode = code.getText().toString().trim();
                // Only checks that both fields are non-empty; the phone format is checked only
                // when a code is requested.
                if (number.isEmpty() || acode.isEmpty()) {
                    invokeSubmitErrorDialog();
                } else {
                    submitCode();
                }
            }
        });
    }

    /**
     * Enabling restores the listener and the get-code label; disabling leaves the countdown text
     * that the caller has just set.
     */
    private void setCodeButton(boolean enable) {
        if (enable) {
            code_button_enabled = true;
            button_code.setOnClickListener(new CodeButtonListener());
            button_code.setText(R.string.get_code);
        } else {
            code_button_enabled = false;
            button_code.setOnClickListener(null);
        }
    }

    private void invokeSubmitErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.submit_alert)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private void invokePhoneNumberErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.phone_alert)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private class CodeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (code_button_enabled) {
                String number = phone.getText().toString().trim();
                // An invalid number shows a dialog, sends no request and leaves the button
                // enabled.
                if(Helper.isValidPhoneNumber(number)) {
                    // The label shows the full period until the first tick, one second later.
                    second_remaining = ConfigFile.SMS_PERIOD;
                    String wait_code = res.getString(R.string.wait_code, second_remaining);
                    button_code.setText(wait_code);
                    setCodeButton(false);
                    requestCode();   // server request

                    // Daemon thread, so it does not keep the process alive; first tick after one
                    // second, then every second.
                    timer = new Timer(true);
                    timer.schedule(new CountDownTask(), 1000, 1000);
                } else {
                    invokePhoneNumberErrorDialog();
                }
            }
        }
    }

    /**
     * Runs on the timer thread, so it touches no views and only posts an empty message for the
     * handler.
     */
    public class CountDownTask extends TimerTask {
        @Override
        public void run() {
            Message m = handler.obtainMessage();
            handler.sendMessageDelayed(m, 0);
        }
    }

    /**
     * params and values are parallel lists: each name pairs with the value at the same index, so
     * both must be appended in the same order.
     */
    private void requestCode() {
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        params.add("device_id");
        params.add("phone");
        params.add("platform");
        params.add("version");
        params.add("lang");
        values.add(pref.getUUID());
        values.add(phone.getText().toString().trim());
        values.add(ConfigFile.PLATFORM);
        values.add(Helper.getVersion(this));
        values.add(ConfigFile.LANGUAGE);

        String url = Api.GET_ACTIVATION_CODE;
        GenericPostAsyncTask task = new GenericPostAsyncTask(this, url, params, values);
        // The progress bar is turned off for this request; the countdown on the button is the
        // visible feedback.
        task.disableProgressBar();
        task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                // We do not care
            }
            @Override
            public void onFailed(String result) {
                // We do not care
            }
        });
        task.execute();
    }

    private void submitCode() {
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        params.add("device_id");
        params.add("phone");
        params.add("role");
        params.add("activation_code");
        values.add(pref.getUUID());
        values.add(phone.getText().toString().trim());
        // The role saved by the driver or client button in MainActivity.
        values.add(pref.getUserRole());
        values.add(code.getText().toString().trim());

        String url = Api.SUBMIT_ACTIVATION_CODE;
        // Unlike requestCode, this task keeps its progress bar; a failed request shows the server
        // error dialog.
        GenericPostAsyncTask task = new GenericPostAsyncTask(this, url, params, values);
        task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                processServerResponse(result);
            }
            @Override
            public void onFailed(String result) {
                invokeServerErrorDialog();
            }
        });
        task.execute();
    }

    /**
     * Expects an object with a "data" object holding an integer is_existing_user, plus a string
     * token when it is 1; a missing key, wrong type or non-JSON body throws and ends in the server
     * error dialog.
     */
    private void processServerResponse(String result) {
        try {
            JSONObject jResult = new JSONObject(result);
            JSONObject data = jResult.getJSONObject("data");
            // Any value other than 1, such as 0, is treated as a new user.
            boolean is_existing_user = (data.getInt("is_existing_user") == 1);
            if (is_existing_user) {
                // returning user who has registered before
                String token = data.getString("token");
                // Token and login status are saved before the dialog, so they are kept even if the
                // user never taps confirm.
                pref.setToken(token);
                pref.setLoginStatus(UserPreferences.LOGIN_OK);
                invokeExistingUserDialog();
            } else {
                // new user who needs registration
                invokeNewUserDialog();
            }
        } catch (Exception e) {
            invokeServerErrorDialog();
        }
    }

    private void invokeExistingUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.submit_code_existing)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        gotoHomeScreen();
                    }
                });
        builder.create().show();
    }

    private void invokeNewUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.submit_code_new)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        gotoRegistrationScreen();
                    }
                });
        builder.create().show();
    }

    private void invokeServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.submit_error)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private void gotoRegistrationScreen() {
        String p = phone.getText().toString().trim();
        // Stores the trimmed phone number before leaving, since this activity finishes and its
        // fields are lost.
        pref.setPhoneNumber(p);

        Intent intent;
        // The client role goes to client registration; every other role goes to driver
        // registration.
        if (pref.getUserRole().compareTo(ConfigFile.ROLE_CLIENT)==0) {
            intent = new Intent(LoginActivity.this, ClientRegisterActivity.class);
        } else {
            intent = new Intent(LoginActivity.this, DriverRegisterActivity.class);
        }
        startActivity(intent);
        // Removes the login screen from the back stack so back does not return to it.
        finish();
    }

    private void gotoHomeScreen() {
        Intent intent;
        // Same role routing as gotoRegistrationScreen, but to the home screens.
        if (pref.getUserRole().compareTo(ConfigFile.ROLE_CLIENT)==0) {
            intent = new Intent(LoginActivity.this, ClientHomeActivity.class);
        } else {
            intent = new Intent(LoginActivity.this, DriverHomeActivity.class);
        }
        startActivity(intent);
        finish();
    }



}
