/*
 * Collects a client company's registration details and a license photo, posts them as a multipart
 * form and, on success, stores the returned token and opens the client home screen. The register
 * button runs validateInput, then a yes/no confirmation, then SubmitTask, whose background request
 * reads the form fields and license_image_path directly. The license image comes from the camera
 * or the gallery through invokeChooseImageDialog and onActivityResult. Those scale the image, save
 * it as a JPEG under the app's external files directory and point license_image_path at that copy.
 * An empty path means no image and blocks registration.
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
import com.ixdatix.android.client.ClientHomeActivity;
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

public class ClientRegisterActivity extends Activity {

    EditText field_company_name;
    EditText field_license;
    EditText field_address;
    EditText field_phone;
    EditText field_contact_person;
    EditText field_contact_phone;
    EditText field_alipay;
    TextView button_upload_license;
    RelativeLayout button_register;

    UserPreferences pref;
    /**
     * Absolute path of the image to upload, with "" meaning none is chosen. For a camera capture
     * it first holds the capture target, then the scaled copy once the result arrives.
     */
    String license_image_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_register);
        pref = ((MainApplication)getApplicationContext()).pref;
        license_image_path = "";

        setupUI();
    }


    private void setupUI() {
        ImageView button_back = (ImageView)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        field_company_name = (EditText)findViewById(R.id.field_company_name);
        field_license = (EditText)findViewById(R.id.field_license);
        field_address = (EditText)findViewById(R.id.field_address);
        field_phone = (EditText)findViewById(R.id.field_phone);
        field_contact_person = (EditText)findViewById(R.id.field_contact_person);
        field_contact_phone = (EditText)findViewById(R.id.field_contact_phone);
        field_alipay = (EditText)findViewById(R.id.field_alipay);
        // Contact phone is prefilled from the stored phone number and disabled, so the user cannot
        // edit the value that gets submitted.
        field_contact_phone.setText(pref.getPhoneNumber());
        field_contact_phone.setEnabled(false);

        button_upload_license = (TextView)findViewById(R.id.button_upload_license);
        button_upload_license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeChooseImageDialog();
            }
        });

        button_register = (RelativeLayout)findViewById(R.id.button_register);
        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    invokeSubmitConfirmDialog();
                }
            }
        });
    }


    /**
     * The seven text fields and the license path must all be non-empty. Nothing is trimmed, so a
     * field holding only spaces counts as filled. Every failure shows the same generic alert,
     * which does not say which field is missing.
     */
    private boolean validateInput() {
        String company_name = field_company_name.getText().toString();
        String license = field_license.getText().toString();
        String address = field_address.getText().toString();
        String phone = field_phone.getText().toString();
        String contact_person = field_contact_person.getText().toString();
        String contact_phone = field_contact_phone.getText().toString();
        String alipay = field_alipay.getText().toString();

        boolean valid = true;
        if (company_name.isEmpty()) valid = false;
        if (license.isEmpty()) valid = false;
        if (address.isEmpty()) valid = false;
        if (phone.isEmpty()) valid = false;
        if (contact_person.isEmpty()) valid = false;
        if (contact_phone.isEmpty()) valid = false;
        if (alipay.isEmpty()) valid = false;
        if (license_image_path.isEmpty()) valid = false;

        if (!valid) {
            invokeErrorDialog();
            return false;
        }

        return true;
    }


    private void invokeSubmitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.client_register_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The request starts only from this yes button; no leaves the form as it
                        // was.
                        new SubmitTask().execute();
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


    private void invokeErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.client_register_alert)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    private void gotoHomeScreen() {
        Intent intent = new Intent(this, ClientHomeActivity.class);
        startActivity(intent);
        // finish removes the registration screen from the back stack before the home screen takes
        // over.
        finish();
    }


    /**
     * Posts the registration off the UI thread. It returns the response body, or "" after any
     * exception, and onPostExecute treats "" as a network error.
     */
    private class SubmitTask extends AsyncTask<Void, Void, String> {

        ProgressDialog pdialog;

        @Override
        protected void onPreExecute() {
            pdialog = new ProgressDialog(ClientRegisterActivity.this);
            pdialog.setMessage(getResources().getString(R.string.please_wait));
            // Non-cancelable, so it covers the screen until onPostExecute dismisses it at its end
            // on every path.
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(Void... parameters) {
            String url = Api.CLIENT_REGISTRATION;
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);
            // By now license_image_path names the scaled JPEG that onActivityResult wrote, because
            // validation rejects an empty path.
            String resized_image = license_image_path;
            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.setCharset(Charset.forName("UTF-8"));
                File image_file = new File(resized_image);
                FileBody image_body = new FileBody(image_file);
                builder.addPart("company_license_pic", image_body);
                // User-entered fields are sent as UTF-8 text/plain. The device, version, platform
                // and language parts use the builder's default text type.
                ContentType utf8 = ContentType.create("text/plain", MIME.UTF8_CHARSET);
                builder.addTextBody("device_id", pref.getUUID());
                builder.addTextBody("version", Helper.getVersion(ClientRegisterActivity.this));
                builder.addTextBody("platform", ConfigFile.PLATFORM);
                builder.addTextBody("lang", ConfigFile.LANGUAGE);
                builder.addTextBody("name", field_contact_person.getText().toString(), utf8);
                builder.addTextBody("phone", field_contact_phone.getText().toString(), utf8);
                builder.addTextBody("company_name", field_company_name.getText().toString(), utf8);
                builder.addTextBody("company_address", field_address.getText().toString(), utf8);
                builder.addTextBody("company_phone", field_phone.getText().toString(), utf8);
                builder.addTextBody("company_license", field_license.getText().toString(), utf8);
                builder.addTextBody("alipay_id", field_alipay.getText().toString(), utf8);
                HttpEntity entity = builder.build();
                post.setEntity(entity);
                HttpResponse http_response = client.execute(post);
                HttpEntity response_entity = http_response.getEntity();
                return EntityUtils.toString(response_entity);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down whether the request returned or threw.
                client.getConnectionManager().shutdown();
            }
            // Reached only after an exception, so an empty body here always means the request
            // failed.
            return "";
        }

        @Override
        protected void onPostExecute(String json_text) {
            if (!json_text.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(json_text);
                    // Expects a "data" object holding a "token" string. Any other body, such as an
                    // error reply without data, throws and shows the same network error dialog.
                    String token = json.getJSONObject("data").getString("token");
                    pref.setToken(token);
                    // Token and login status are saved before navigating, so the home screen finds
                    // the user logged in.
                    pref.setLoginStatus(UserPreferences.LOGIN_OK);
                    gotoHomeScreen();
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.invokeNetworkErrorDialog(ClientRegisterActivity.this);
                }
            } else {
                Helper.invokeNetworkErrorDialog(ClientRegisterActivity.this);
            }
            if (pdialog.isShowing()) pdialog.dismiss();
        }
    }


    private void invokeChooseImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.client_register_upload_license)
                .setItems(R.array.options_choose_image, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Option 0 of options_choose_image opens the camera; any other option
                        // opens the gallery picker.
                        if (which == 0) {
                            File image_file = null;
                            try {
                                image_file = ChooseImageUtilities.createImageFile();
                                // The path is recorded before the camera starts because the
                                // capture is written to the given file URI and the result intent
                                // is not read for a path.
                                license_image_path = image_file.getAbsolutePath();
                            } catch (IOException e) {}
                            // If the file cannot be created, the exception is swallowed, no camera
                            // is started and license_image_path keeps its previous value.
                            if (image_file != null) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image_file));
                                startActivityForResult(intent, ConfigFile.REQUEST_TAKE_PICTURE);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, ConfigFile.REQUEST_PICK_IMAGE);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled gallery pick changes nothing, so an earlier selection stays. Only a
        // cancelled capture clears the path, in the branch below.
        if (resultCode == RESULT_OK) {
            if (requestCode == ConfigFile.REQUEST_PICK_IMAGE) {
                try {
                    Uri uri = data.getData();
                    // Orientation is read from the content URI before decoding, and
                    // createScaledBitmap receives it with the bitmap.
                    int rotation = ScalingUtilities.getUriOrientation(this, uri);
                    InputStream is = getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    // Scaled to fit within UPLOAD_MAX_DIMENSION on both sides. It is then
                    // re-encoded as JPEG at quality 80 under a freshly generated file name.
                    bitmap = ScalingUtilities.createScaledBitmap(bitmap, ConfigFile.UPLOAD_MAX_DIMENSION, ConfigFile.UPLOAD_MAX_DIMENSION, ScalingUtilities.ScalingLogic.FIT, rotation);
                    File dir = getExternalFilesDir(null);
                    File file = new File(dir, Helper.generateImageFileName());
                    FileOutputStream fout = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                    fout.flush();
                    fout.close();
                    bitmap.recycle();
                    license_image_path = file.getAbsolutePath();
                    toggleUploadLicenseButton(true);
                    // Returns on success. Any exception falls through past this branch to clear
                    // the path and reset the button.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == ConfigFile.REQUEST_TAKE_PICTURE) {
                try {
                    // Rotation is read from the captured file itself, then the file is decoded
                    // already scaled to fit UPLOAD_MAX_DIMENSION.
                    int rotation = ScalingUtilities.getRotation(license_image_path);
                    Bitmap bitmap = ScalingUtilities.decodeFile(license_image_path, ConfigFile.UPLOAD_MAX_DIMENSION, ConfigFile.UPLOAD_MAX_DIMENSION, ScalingUtilities.ScalingLogic.FIT, rotation);
                    File dir = getExternalFilesDir(null);
                    // Each camera upload is written to the same upload.jpg, replacing any earlier
                    // one; the original capture file is left untouched.
                    File file = new File(dir, "upload.jpg");
                    FileOutputStream fout = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                    fout.flush();
                    fout.close();
                    bitmap.recycle();
                    license_image_path = file.getAbsolutePath();
                    toggleUploadLicenseButton(true);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Results for other request codes leave the selection and button as they were.
                return;
            }
            // Reached only when processing a returned image threw. The selection is dropped, so
            // validation will ask for an image again.
            license_image_path = "";
            toggleUploadLicenseButton(false);
        } else if (requestCode == ConfigFile.REQUEST_TAKE_PICTURE) {
            // no photo was taken: the capture file stays empty
            license_image_path = "";
            toggleUploadLicenseButton(false);
        }
    }


    /**
     * The button's selected state and label both show whether an image is ready to upload.
     */
    private void toggleUploadLicenseButton(boolean selected) {
        button_upload_license.setSelected(selected);
        if (selected) {
            button_upload_license.setText(R.string.client_register_upload_license_selected);
        } else {
            button_upload_license.setText(R.string.client_register_upload_license);
        }
    }

}
