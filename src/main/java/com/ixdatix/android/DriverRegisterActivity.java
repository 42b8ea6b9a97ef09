/*
 * Collects a driver's registration details and five photos, then posts them all in one multipart
 * request; when the reply holds a token, it logs the user in and opens the driver home screen.
 * Each upload button stores its photo slot in current_action and opens a camera-or-gallery dialog.
 * onActivityResult then rescales the returned image into a new JPEG and files its path under that
 * slot. The register button runs validateInput, then a confirmation dialog, then SubmitTask, which
 * reads the stored paths and the text fields off the UI thread.
 */
package com.ixdatix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.config.ConfigFile;
import com.ixdatix.android.driver.DriverHomeActivity;
import com.ixdatix.android.utilities.ChooseImageUtilities;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.ScalingUtilities;
import com.ixdatix.android.utilities.UserPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DriverRegisterActivity extends Activity {
    
    /**
     * Taken from MainApplication in onCreate; supplies the phone number and device UUID, and
     * receives the token and login status after a successful registration.
     */
    UserPreferences pref;
    /**
     * Photo slot that the next picker result fills. It stays 0 until an upload button is pressed,
     * and 0 matches no case in onActivityResult, so no path is assigned.
     */
    private int current_action = 0;
    /**
     * Holds the camera's target file before capture starts, then the path of the saved scaled
     * JPEG; set to "" when processing a result fails.
     */
    String temp_file_path;
    /**
     * The five action values only need to be distinct; they choose both the dialog title and the
     * path field a result is written to.
     */
    private static final int ACTION_UPLOAD_ID = 3;
    private static final int ACTION_UPLOAD_PROFILE_PIC = 4;
    private static final int ACTION_UPLOAD_DRIVING_LICENSE_PIC = 5;
    private static final int ACTION_UPLOAD_TRUCK_PIC = 6;
    private static final int ACTION_UPLOAD_TRUCK_CARD_PIC = 7;
    
    EditText field_name;
    EditText field_phone;
    EditText field_truck_length;
    EditText field_truck_width;
    EditText field_truck_height;
    EditText field_truck_weight;
    EditText field_number_plate;
    EditText field_bank_id;
    EditText field_bank_name;
    EditText field_referrer;
    EditText field_alipay;
    
    TextView button_upload_profile_pic;
    TextView button_upload_id_pic;
    TextView button_upload_driving_license_pic;
    TextView button_upload_truck_pic;
    TextView button_upload_truck_card_pic;
    
    /**
     * An empty string means the photo has not been chosen yet, and validateInput rejects any empty
     * path.
     */
    String path_profile_pic;
    String path_id_pic;
    String path_driving_license_pic;
    String path_truck_pic;
    String path_truck_card_pic;
    
    RelativeLayout button_register;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_register);
    	// The cast requires the application class to be MainApplication.
    	pref = ((MainApplication)getApplicationContext()).pref;
    	
    	// Set to "" rather than left null because validateInput calls isEmpty on every path before
    	// any photo may have been picked.
    	path_id_pic = "";
    	path_profile_pic = "";
    	path_driving_license_pic = "";
    	path_truck_pic = "";
    	path_truck_card_pic = "";
    	
        setupUI();
	}
	
	private void setupUI() {
        ImageView button_back = (ImageView)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               onBackPressed();
           } 
        });
        
        field_name = (EditText)findViewById(R.id.field_name);
        field_phone = (EditText)findViewById(R.id.field_phone);
        
        field_truck_length = (EditText)findViewById(R.id.field_truck_length);
        field_truck_width = (EditText)findViewById(R.id.field_truck_width);
        field_truck_height = (EditText)findViewById(R.id.field_truck_height);
        field_truck_weight = (EditText)findViewById(R.id.field_truck_weight);
        field_number_plate = (EditText)findViewById(R.id.field_number_plate);
        
        field_bank_id = (EditText)findViewById(R.id.field_bank_id);
        field_bank_name = (EditText)findViewById(R.id.field_bank_name);
        
        field_referrer = (EditText) findViewById(R.id.field_referrer);
        field_alipay = (EditText)findViewById(R.id.field_alipay);
        
        // The phone number comes from preferences and the field is disabled, so the user cannot
        // change the number that is submitted.
        field_phone.setText(pref.getPhoneNumber());
        field_phone.setEnabled(false);
        
        button_upload_profile_pic = (TextView)findViewById(R.id.button_upload_profile_pic);
        button_upload_id_pic = (TextView)findViewById(R.id.button_upload_id_pic);
        button_upload_driving_license_pic = (TextView)findViewById(R.id.button_upload_driving_license_pic);
        button_upload_truck_pic = (TextView)findViewById(R.id.button_upload_truck_pic);
        button_upload_truck_card_pic = (TextView)findViewById(R.id.button_upload_truck_card_pic);
        // Each button gets its own listener carrying its slot constant, so one listener class
        // serves all five photos.
        button_upload_profile_pic.setOnClickListener( new UploadButtonListener(ACTION_UPLOAD_PROFILE_PIC) );
        button_upload_id_pic.setOnClickListener( new UploadButtonListener(ACTION_UPLOAD_ID) );
        button_upload_driving_license_pic.setOnClickListener( new UploadButtonListener(ACTION_UPLOAD_DRIVING_LICENSE_PIC) );
        button_upload_truck_pic.setOnClickListener( new UploadButtonListener(ACTION_UPLOAD_TRUCK_PIC) );
        button_upload_truck_card_pic.setOnClickListener(new UploadButtonListener(ACTION_UPLOAD_TRUCK_CARD_PIC) );
        
        button_register = (RelativeLayout)findViewById(R.id.button_register);
        button_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The confirmation dialog appears only when validation passes; on failure
                // validateInput has already shown the error dialog.
                if ( validateInput() ) {
                    invokeSubmitConfirmDialog();
                }
            }
        });
	}
	
	private class UploadButtonListener implements View.OnClickListener {
	    int action;
	    public UploadButtonListener(int act) {
	        action = act;
	    }
	    
        @Override
        public void onClick(View v) {
            // The slot must be stored before the dialog opens, because onActivityResult reads it
            // only after the camera or gallery returns.
            current_action = action;
            invokeChooseImageDialog();
        }	    
	}
	
    /**
     * Yes builds a fresh SubmitTask each time, since an AsyncTask instance can be executed only
     * once; No just closes the dialog.
     */
    private void invokeSubmitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.driver_register_confirm)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                SubmitTask task = new SubmitTask();
                task.execute();
            }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * One generic alert that does not say which field is missing.
     */
    private void invokeErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.client_register_alert)
        .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Every check runs and clears one shared flag, so any number of gaps produces a single error
     * dialog and a false result.
     */
    private boolean validateInput() {
        String name = field_name.getText().toString();
        String phone = field_phone.getText().toString();
        String tlength = field_truck_length.getText().toString();
        String twidth = field_truck_width.getText().toString();
        String theight = field_truck_height.getText().toString();
        String tweight = field_truck_weight.getText().toString();
        String number_plate = field_number_plate.getText().toString();
        String referrer = field_referrer.getText().toString();
        String bank_id = field_bank_id.getText().toString();
        String bank_name = field_bank_name.getText().toString();
        String alipay = field_alipay.getText().toString();
        
        boolean valid = true;
        if ( name.isEmpty() ) {
            valid = false;
        }
        if ( phone.isEmpty() ) {
            valid = false;
        }
        if ( tlength.isEmpty() ) {
            valid = false;
        }
        if ( twidth.isEmpty() ) {
            valid = false;
        }
        if ( theight.isEmpty() ) {
            valid = false;
        }
        if ( tweight.isEmpty() ) {
            valid = false;
        }
        if ( number_plate.isEmpty() ) {
            valid = false;
        }
        // The payout rule passes when any one of the three fields is filled, e.g. only bank_name
        // set passes even with bank_id empty; it fails only when all three are empty.
        if ( alipay.isEmpty() && bank_id.isEmpty() && bank_name.isEmpty() ) {
            valid = false;
        }
        if ( path_id_pic.isEmpty() ) {
            valid = false;
        }
        if ( path_profile_pic.isEmpty() ) {
            valid = false;
        }
        if ( path_driving_license_pic.isEmpty() ) {
            valid = false;
        }
        if ( path_truck_pic.isEmpty() ) {
            valid = false;
        }
        if ( path_truck_card_pic.isEmpty() ) {
            valid = false;
        }
        
        if ( !valid ) {
            invokeErrorDialog();
            return false;
        }
        return true;
    }
    
    /**
     * Sends the registration on a background thread and turns the reply into a stored token plus
     * navigation, or a network error dialog.
     */
    private class SubmitTask extends AsyncTask<Void, Void, String> {
        ProgressDialog pdialog;
        
        /**
         * The progress dialog cannot be cancelled, so it blocks the screen until onPostExecute
         * dismisses it.
         */
        protected void onPreExecute() {
            pdialog = new ProgressDialog(DriverRegisterActivity.this);
            pdialog.setMessage(DriverRegisterActivity.this.getResources().getString(R.string.please_wait));
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(Void... parameters) {
            String url = Api.DRIVER_REGISTRATION;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            
            String result;
            
            // paths and image_keys are parallel arrays, so index i of one pairs with index i of
            // the other; e.g. index 1 sends path_profile_pic as "profile_pic". Reordering only one
            // array mislabels the photos.
            String paths[] = {path_id_pic, path_profile_pic, path_driving_license_pic, path_truck_pic, path_truck_card_pic};
            String image_keys[] = {"id_card_pic","profile_pic","driving_license_pic","truck_pic","truck_card_pic"};
            
            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode( HttpMultipartMode.BROWSER_COMPATIBLE );
                builder.setCharset(Charset.forName("UTF-8"));
                
                for (int i=0; i < image_keys.length; ++i ) {
                    File image_file = new File(paths[i]);
                    FileBody image_body = new FileBody(image_file);
                    builder.addPart(image_keys[i], image_body);    
                }
                // Device, version, platform and language parts use the default text content type.
                builder.addTextBody("device_id", pref.getUUID());
                builder.addTextBody("version",Helper.getVersion(DriverRegisterActivity.this));
                builder.addTextBody("platform", ConfigFile.PLATFORM);
                builder.addTextBody("lang", ConfigFile.LANGUAGE);
                
                // The user-entered fields below are sent with this explicit UTF-8 content type so
                // that non-ASCII input is encoded as UTF-8.
                ContentType utf8 = ContentType.create("text/plain", MIME.UTF8_CHARSET);
                
                builder.addTextBody("name", field_name.getText().toString(), utf8);
                builder.addTextBody("phone", field_phone.getText().toString(), utf8);
                builder.addTextBody("truck_length", field_truck_length.getText().toString(), utf8);
                builder.addTextBody("truck_width", field_truck_width.getText().toString(), utf8);
                builder.addTextBody("truck_height", field_truck_height.getText().toString(), utf8);
                builder.addTextBody("truck_weight", field_truck_weight.getText().toString(), utf8);
                builder.addTextBody("number_plate", field_number_plate.getText().toString(), utf8);
                builder.addTextBody("bank_id", field_bank_id.getText().toString(), utf8);
                builder.addTextBody("bank_name", field_bank_name.getText().toString(), utf8);
                builder.addTextBody("referrer_id",field_referrer.getText().toString(), utf8);
                builder.addTextBody("alipay_id", field_alipay.getText().toString(), utf8);
                HttpEntity entity = builder.build();
                httppost.setEntity(entity);
         
                // The whole response body is read into a string. Any exception along the way,
                // including a missing image file, yields "", which onPostExecute treats as a
                // network error.
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity resEntity = httpResponse.getEntity();
                result = EntityUtils.toString(resEntity);
                
            } catch(Exception e) {
                e.printStackTrace();
                result = "";
            } finally {
                // Shutting the connection manager down in finally releases the client's
                // connections whether or not the request succeeded; a new client is created for
                // each task.
                httpclient.getConnectionManager().shutdown();
            }
            return result;
        }
        
        /**
         * Expects a JSON reply with a "data" object holding "token". Invalid JSON or a missing key
         * throws and shows the network error dialog. The token and login status are saved before
         * the home screen opens.
         */
        protected void onPostExecute(String json_text) {
            if ( !json_text.isEmpty() ) {
                try {
                    JSONObject jobj = new JSONObject(json_text);
                    JSONObject jdata = jobj.getJSONObject("data");
                    String token = jdata.getString("token");

                    pref.setToken(token);
                    pref.setLoginStatus(UserPreferences.LOGIN_OK);

                    gotoHomeScreen();
                } catch(Exception e) {
                    e.printStackTrace();
                    Helper.invokeNetworkErrorDialog(DriverRegisterActivity.this);
                }
            } else {
                Helper.invokeNetworkErrorDialog(DriverRegisterActivity.this);
            }
            // Runs after every branch, including after gotoHomeScreen has called finish, so the
            // progress dialog is always closed.
            if ( pdialog.isShowing() ) {
                pdialog.dismiss();
            }
        }
    }

    /**
     * finish removes this screen, so pressing back on the home screen does not return to
     * registration.
     */
    private void gotoHomeScreen() {
        Intent intent = new Intent(this, DriverHomeActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * The listeners only ever pass the five action constants, so one case always sets the title.
     */
    private void invokeChooseImageDialog() {
        int title = 0;
        switch (current_action) {
        case ACTION_UPLOAD_ID:
            title = R.string.driver_register_id_card;
            break;
        case ACTION_UPLOAD_PROFILE_PIC:
            title = R.string.driver_register_personal_photo;
            break;
        case ACTION_UPLOAD_DRIVING_LICENSE_PIC:
            title = R.string.driver_register_driving_license;
            break;
        case ACTION_UPLOAD_TRUCK_PIC:
            title = R.string.driver_register_truck_photo;
            break;
        case ACTION_UPLOAD_TRUCK_CARD_PIC:
            title = R.string.driver_register_truck_card;
            break;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setItems(R.array.options_choose_image, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 of options_choose_image starts the camera and any other item starts the
                // gallery, so the order of that array must match this check.
                if ( which == 0 ) {
                    File image_file = null;
                    try {
                        // The camera writes to the given file instead of returning image data, so
                        // its path is kept in temp_file_path for onActivityResult. If creation
                        // throws, image_file stays null and nothing is launched.
                        image_file = ChooseImageUtilities.createImageFile();
                        temp_file_path = image_file.getAbsolutePath();
                    } catch(IOException e) {
                    }
                    if ( image_file != null ) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image_file));
                        startActivityForResult(intent, ConfigFile.REQUEST_TAKE_PICTURE);
                    }
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, ConfigFile.REQUEST_PICK_IMAGE);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }    
	
    /**
     * Results other than RESULT_OK change nothing. Each source produces a new JPEG at quality 80,
     * fitted within UPLOAD_MAX_DIMENSION on both sides, in the app's external files dir.
     * update_path is set only after that file is written.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean update_path = false;
        if (resultCode == RESULT_OK) {
          try {
              if ( requestCode == ConfigFile.REQUEST_PICK_IMAGE ) {
                  Uri uri = data.getData();
                  // The orientation is read from the URI and passed to the scaler so the saved
                  // image keeps the rotation reported for the source.
                  int rotation = ScalingUtilities.getUriOrientation(this, uri);

                  InputStream is;
                  is = getContentResolver().openInputStream(uri);
                  // The gallery image is decoded at full size and then scaled; the stream is
                  // closed before scaling.
                  Bitmap bitmap = BitmapFactory.decodeStream(is);
                  is.close();
                  
                  bitmap = ScalingUtilities.createScaledBitmap(bitmap,ConfigFile.UPLOAD_MAX_DIMENSION, ConfigFile.UPLOAD_MAX_DIMENSION, ScalingUtilities.ScalingLogic.FIT, rotation);
                  File dir = getExternalFilesDir(null);
                  File file = new File( dir, Helper.generateImageFileName());

                  FileOutputStream fout = new FileOutputStream(file);
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                  fout.flush();
                  fout.close();

                  bitmap.recycle();
                  temp_file_path = file.getAbsolutePath();
                  update_path = true;
              }

              if (requestCode == ConfigFile.REQUEST_TAKE_PICTURE) {
                  // The rotation and decode both read the camera file at temp_file_path. That path
                  // is then replaced by the scaled copy, and the original capture file is left in
                  // place.
                  int rotation = ScalingUtilities.getRotation(temp_file_path);
                  Bitmap bitmap = ScalingUtilities.decodeFile(temp_file_path, ConfigFile.UPLOAD_MAX_DIMENSION, ConfigFile.UPLOAD_MAX_DIMENSION, ScalingUtilities.ScalingLogic.FIT, rotation);
                  File dir = getExternalFilesDir(null);
                  // each photo needs its own file, otherwise later shots overwrite earlier ones
                  File file = new File( dir, Helper.generateImageFileName());

                  FileOutputStream fout = new FileOutputStream(file);
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                  fout.flush();
                  fout.close();

                  bitmap.recycle();
                  temp_file_path = file.getAbsolutePath();
                  update_path = true;
              }
          } catch(Exception e) {
              e.printStackTrace();
              // Clearing the path on failure leaves update_path false, so the slot keeps any
              // earlier photo.
              temp_file_path = "";
          }

          // Copies the new file path into the slot recorded in current_action and marks that
          // button selected with its "selected" text. Picking again for the same slot replaces the
          // earlier path.
          if ( update_path ) {
              switch(current_action) {
              case ACTION_UPLOAD_ID:
                  path_id_pic = temp_file_path;
                  button_upload_id_pic.setSelected(true);
                  button_upload_id_pic.setText(R.string.driver_register_id_card_selected);
                  break;
              case ACTION_UPLOAD_PROFILE_PIC:
                  path_profile_pic = temp_file_path;
                  button_upload_profile_pic.setSelected(true);
                  button_upload_profile_pic.setText(R.string.driver_register_personal_photo_selected);
                  break;
              case ACTION_UPLOAD_DRIVING_LICENSE_PIC:
                  path_driving_license_pic = temp_file_path;
                  button_upload_driving_license_pic.setSelected(true);
                  button_upload_driving_license_pic.setText(R.string.driver_register_driving_license_selected);
                  break;
              case ACTION_UPLOAD_TRUCK_PIC:
                  path_truck_pic = temp_file_path;
                  button_upload_truck_pic.setSelected(true);
                  button_upload_truck_pic.setText(R.string.driver_register_truck_photo_selected);
                  break;
              case ACTION_UPLOAD_TRUCK_CARD_PIC:
                  path_truck_card_pic = temp_file_path;
                  button_upload_truck_card_pic.setSelected(true);
                  button_upload_truck_card_pic.setText(R.string.driver_register_truck_card_selected);
                  break;
              }
          }
        }
    }    
}
