/*
 * Shows a job the driver is carrying out: the details with merged remarks, the client's name and
 * phone, and a map with origin, destination and numbered stop markers. onCreate parses the request
 * JSON from the intent, fills the views, wires the call and report buttons, and builds the map
 * overlays from the request's coordinates and travel path. Calling goes through a confirmation
 * dialog that opens the dialer. Reporting delivery goes through a confirmation dialog and
 * performReportDelivery, whose success leads to finishReporting. onPause, onResume and onDestroy
 * forward the activity lifecycle to the map view.
 */
package com.ixdatix.android.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.ixdatix.android.config.Api;
import com.ixdatix.android.MainApplication;
import com.ixdatix.android.R;
import com.ixdatix.android.objects.Request;
import com.ixdatix.android.objects.UserLocation;
import com.ixdatix.android.utilities.GenericPostAsyncTask;
import com.ixdatix.android.utilities.Helper;
import com.ixdatix.android.utilities.RequestDetailsPanel;
import com.ixdatix.android.utilities.UserPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

public class RequestInProgressActivity extends Activity {
    /**
     * Edge length in pixels of every marker bitmap; the origin, destination and stop icons are all
     * scaled to this square.
     */
    public static final int ICON_SIZE = 112;

    ImageView button_back;
    RequestDetailsPanel details_panel;
    LinearLayout button_call;
    RelativeLayout button_report;
    TextView client_details;

    /**
     * Copied from request.phone during onCreate. It is used both to guard the call button and to
     * build the tel: URI.
     */
    String phone_number;
    int transaction_id;

    Request request;

    UserPreferences pref;

    private BaiduMap map;
    /**
     * The map view owns the map and must receive pause, resume and destroy calls, which the
     * lifecycle overrides below forward to it.
     */
    private MapView map_view;
    BitmapDescriptor bd_origin;
    BitmapDescriptor bd_dest;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_request_inprogress);

        Bundle data = getIntent().getExtras();
        String json = data.getString("JSON");
        transaction_id = data.getInt("TRANSACTION_ID");

        pref = ((MainApplication) getApplicationContext()).pref;

        try {
            JSONObject json_object = new JSONObject(json);
            request = Request.parseJsonObject(json_object);
        } catch (Exception e) {
            e.printStackTrace();
            // finish plus return stops onCreate before any view is wired, since request would be
            // null below; map_view therefore stays null.
            finish();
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
        String job_datetime = request.text_job;
        String origin = request.text_origin;
        String dest = request.text_destination;
        // Joins the two remark fields on separate lines and trims the result, so an empty field
        // leaves no stray newline. For example, an empty text_remarks with remarks "fragile" gives
        // just "fragile".
        String remarks = request.text_remarks + "\n" + request.remarks;
        remarks = remarks.trim();
        details_panel.setContent(job_datetime, origin, dest, remarks);
        details_panel.populatePath(request.travel_path);

        button_call = (LinearLayout) findViewById(R.id.button_call);
        // The listener reads phone_number, which is assigned a few lines further down. That is
        // fine because no click can arrive before onCreate returns. An empty number makes the tap
        // do nothing.
        button_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phone_number.isEmpty() == false)
                    invokeCallClientDialog();
            }
        });

        client_details = (TextView) findViewById(R.id.client_details);
        String client = request.name + " " + request.phone;
        client_details.setText(client);
        phone_number = request.phone;

        button_report = (RelativeLayout) findViewById(R.id.button_report);

        // Once delivery has been reported the button is hidden. Its listener is still attached,
        // but a GONE view receives no clicks.
        if (request.report_delivered)
            button_report.setVisibility(View.GONE);

        button_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestInProgressActivity.this);
                // Reporting needs an explicit confirm; choosing no just closes the dialog and
                // sends nothing.
                builder.setMessage(R.string.driver_request_report_confirm)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                performReportDelivery();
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
        });

        map_view = (MapView) findViewById(R.id.map_view);
        map = map_view.getMap();
        // Turns on the map's own location layer. The camera, however, is centred on the stored
        // preference location below, not on a live fix.
        map.setMyLocationEnabled(true);
        map.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        UiSettings settings = map.getUiSettings();
        settings.setZoomGesturesEnabled(true);
        settings.setCompassEnabled(true);

        UserLocation loc = pref.getUserLocation();
        // With no saved location the map keeps its default camera. Otherwise it is centred on the
        // saved point and then zoomed to level 13, as two separate status updates.
        if (loc != null) {
            MapStatusUpdate center_update =
                    MapStatusUpdateFactory.newLatLng(new LatLng(loc.lat, loc.lng));
            MapStatusUpdate zoom_update = MapStatusUpdateFactory.zoomTo(13.0f);
            map.setMapStatus(center_update);
            map.setMapStatus(zoom_update);
        }

        Bitmap origin_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_origin);
        // Scales to an ICON_SIZE square with filtering off, which keeps pixel edges hard; the
        // original aspect ratio is not kept.
        origin_bitmap = Bitmap.createScaledBitmap(origin_bitmap, ICON_SIZE, ICON_SIZE, false);
        Bitmap dest_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_destination);
        dest_bitmap = Bitmap.createScaledBitmap(dest_bitmap, ICON_SIZE, ICON_SIZE, false);
        bd_origin = BitmapDescriptorFactory.fromBitmap(origin_bitmap);
        bd_dest = BitmapDescriptorFactory.fromBitmap(dest_bitmap);
        LatLng origin_latlng = new LatLng(request.origin_lat, request.origin_lng);
        LatLng dest_latlng = new LatLng(request.dest_lat, request.dest_lng);
        // All markers share zIndex 9 and cannot be dragged, so the driver can look at the route
        // points but not move them.
        OverlayOptions origin_overlay = new MarkerOptions().position(origin_latlng)
                .icon(bd_origin).zIndex(9).draggable(false);
        map.addOverlay(origin_overlay);
        OverlayOptions dest_overlay = new MarkerOptions().position(dest_latlng)
                .icon(bd_dest).zIndex(9).draggable(false);
        map.addOverlay(dest_overlay);

        // Intermediate stops only; first and last path points are origin and destination
        for (int i = 1; i < request.travel_path.size() - 1; i++) {
            // Path index i becomes label i+1, so the first intermediate stop (index 1) gets
            // icon_point2. A 4-point path draws only indices 1 and 2, as labels 2 and 3, and paths
            // of two points or fewer draw no stops.
            Bitmap point_bitmap = BitmapFactory.decodeResource(getResources(),
                    getIconPointDrawable(i + 1));
            point_bitmap = Bitmap.createScaledBitmap(point_bitmap, ICON_SIZE, ICON_SIZE, false);
            BitmapDescriptor point_descriptor = BitmapDescriptorFactory.fromBitmap(point_bitmap);
            LatLng point_latlng = new LatLng(request.travel_path.get(i).lat, request.travel_path.get(i).lng);
            OverlayOptions point_overlay = new MarkerOptions().position(point_latlng)
                    .icon(point_descriptor).zIndex(9).draggable(false);
            map.addOverlay(point_overlay);
        }
    }

    /**
     * Maps a stop label to its drawable. Labels 2 to 7 pick the matching icon, and every other
     * value, including 8 and above, falls back to icon_point8. For example, a stop at path index 7
     * has label 8 and one at index 9 has label 10, and both show icon_point8.
     */
    private int getIconPointDrawable(int i) {
        int drawable_id = R.drawable.icon_point8;

        switch(i) {
            case 2: drawable_id = R.drawable.icon_point2; break;
            case 3: drawable_id = R.drawable.icon_point3; break;
            case 4: drawable_id = R.drawable.icon_point4; break;
            case 5: drawable_id = R.drawable.icon_point5; break;
            case 6: drawable_id = R.drawable.icon_point6; break;
            case 7: drawable_id = R.drawable.icon_point7; break;
        }

        return drawable_id;
    }

    /**
     * Sends only the token and transaction id as parallel name and value lists. On failure the
     * button stays visible, so the driver can report again.
     */
    private void performReportDelivery() {
        final String url = Api.DRIVER_REPORT_DELIVERED;

        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        params.add("token");
        params.add("transaction_id");
        values.add(pref.getToken());
        values.add(Integer.toString(transaction_id));
        GenericPostAsyncTask task = new GenericPostAsyncTask(this, url, params, values);
        task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                finishReporting();
            }

            @Override
            public void onFailed(String result) {
                Helper.invokeNetworkErrorDialog(RequestInProgressActivity.this);
            }
        });
        task.execute();
    }

    private void finishReporting() {
        // Delegates to DriverTransitionTask with this activity, the transaction id and a true
        // flag, the same call the quotation screen makes after a reply.
        DriverTransitionTask task = new DriverTransitionTask(this, transaction_id, true);
    }

    private void invokeCallClientDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.driver_request_call_client)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // ACTION_DIAL only opens the dialer with the number filled in. The driver
                        // still places the call, so no call permission is involved.
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + phone_number));
                        startActivity(intent);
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

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the map view right after the superclass call; onResume below does
        // the same for resume.
        map_view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        map_view.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // map_view is not set when onCreate finished early on bad input
        if (map_view != null)
            map_view.onDestroy();
    }
}
