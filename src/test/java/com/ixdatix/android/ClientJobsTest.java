/*
 * Drives the client side of the app end to end under Robolectric. Each test works real activities
 * and dialogs through AppTest helpers, then checks what the screen shows and what the server
 * returns to direct call() requests. Every test but the registration one starts with home(), which
 * sets the client token that requestTruck, quotedRequest and the server checks need. quotedRequest
 * also sets driver, so that field is meaningful only after it or after a test's own register call.
 * open() runs a ClientTransitionTask for a request id and hands follow() the status screen class
 * the test set the server state up for.
 */
package com.ixdatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatix.android.client.ClientHomeActivity;
import com.ixdatix.android.client.ClientTransitionTask;
import com.ixdatix.android.client.FragmentAccount;
import com.ixdatix.android.client.FragmentRecords;
import com.ixdatix.android.client.PaymentConfirmActivity;
import com.ixdatix.android.client.RequestCancelledActivity;
import com.ixdatix.android.client.RequestFinishedActivity;
import com.ixdatix.android.client.RequestInProgressActivity;
import com.ixdatix.android.client.RequestPendingActivity;
import com.ixdatix.android.objects.UserLocation;
import com.ixdatix.android.utilities.RequestDetailsPanel;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** C1-C11: the client's jobs, from the screen the client reaches to what the server then holds. */
public class ClientJobsTest extends AppTest {

    /**
     * Tokens returned by register, passed as the token argument of server calls. home() sets
     * client; driver is set by quotedRequest or by a test's own register call.
     */
    String client, driver;

    /**
     * Registers a fresh client under a new phone number, logs the app in as that client and
     * launches the home screen. Later helpers and server calls rely on the client field set here.
     */
    ClientHomeActivity home() throws Exception {
        client = register("client", newPhone(), "李雷");
        loginAs("client", client);
        return launch(ClientHomeActivity.class, new Intent());
    }

    /** A request from this client with one quotation from a new driver; returns its id. */
    int quotedRequest() throws Exception {
        // The request has only an origin and a destination, so it has no stops; the driver is
        // registered after it exists, so the quotation targets an open request.
        int tid = requestTruck(client, "轻拿轻放", point("天河城", 23.13, 113.32), point("深圳北站", 22.61, 114.03));
        driver = register("driver", newPhone(), "韩梅梅");
        // The price 800 is what the payment screen later shows as ¥800.0, and what the insurance
        // total builds on.
        call("POST", "/transaction/submit_quotation", "token", driver, "transaction_id", "" + tid, "price", "800");
        return tid;
    }

    <T extends Activity> T open(ClientHomeActivity home, int tid, Class<T> screen) {
        // The task is only constructed and not kept; follow is then given the screen class this
        // request's server state should open.
        new ClientTransitionTask(home, tid, false);
        return follow(screen);
    }

    @Test
    public void registerWithCameraPhotoGoesHome() throws Exception {
        // The phone is stored in preferences before launch, and the last check compares it with
        // the phone field the server holds for the new client.
        String phone = newPhone();
        pref().setPhoneNumber(phone);
        ClientRegisterActivity screen = launch(ClientRegisterActivity.class, new Intent());
        type(screen, R.id.field_company_name, "广州货运公司");
        type(screen, R.id.field_license, "91440101");
        type(screen, R.id.field_address, "天河路 1 号");
        type(screen, R.id.field_phone, "02088888888");
        type(screen, R.id.field_contact_person, "张三");
        type(screen, R.id.field_alipay, "zhang@example.com");

        // With the text fields filled but no license photo, registering must raise the register
        // alert.
        tap(screen, R.id.button_register);
        assertEquals(string(R.string.client_register_alert), message(dialog()));
        tap(screen, R.id.button_upload_license);
        // Item 0 of the upload choice is the camera path in this test; returning RESULT_CANCELED
        // for the capture must leave the photo unset, so the same alert shows again.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(screen).receiveResult(startedForResult(screen), Activity.RESULT_CANCELED, null);
        tap(screen, R.id.button_register);
        assertEquals("a cancelled capture is no photo", string(R.string.client_register_alert), message(dialog()));

        tap(screen, R.id.button_upload_license);
        shadowOf(dialog()).clickOnItem(0);
        // A 1200 by 900 capture must be scaled down so that neither side of upload.jpg in the
        // external files directory exceeds 480; for example 480 by 360 keeps the ratio.
        shadowOf(screen).receiveResult(takePhoto(screen, 1200, 900), Activity.RESULT_OK, null);
        assertEquals(string(R.string.client_register_upload_license_selected), text(screen, R.id.button_upload_license));
        Bitmap upload = BitmapFactory.decodeFile(new File(screen.getExternalFilesDir(null), "upload.jpg").getPath());
        assertTrue(upload.getWidth() <= 480 && upload.getHeight() <= 480);

        // With the photo set, register asks for confirmation. Confirming leads to the client home
        // screen, and only after that is the server asked for the new client using the token now
        // in preferences.
        tap(screen, R.id.button_register);
        confirm(dialog());
        follow(ClientHomeActivity.class);
        JSONObject me = call("GET", "/user/get_client_detail", "token", pref().getToken()).getJSONObject("data");
        assertEquals("广州货运公司", me.getString("company_name"));
        assertEquals(phone, me.getString("phone"));
    }

    @Test
    public void menuSwitchesPagesAndBackGoesHomeThenQuits() throws Exception {
        ClientHomeActivity home = home();
        // The home screen starts on the call page, shown by its title.
        assertEquals(string(R.string.client_menu_call), text(home, R.id.title));

        menu(home, R.id.menu_item_records, R.string.client_menu_records);
        // The records fragment is polled for with waitFor rather than asserted at once after menu
        // returns.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentRecords);

        // Back from a page other than the call page returns to the call page instead of leaving.
        home.onBackPressed();
        waitFor(() -> text(home, R.id.title).equals(string(R.string.client_menu_call)));
        // On the call page the first back only shows the quit toast and leaves the activity
        // running; the second back finishes it.
        home.onBackPressed();
        assertEquals(string(R.string.click_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void requestATruckAppearsInRecords() throws Exception {
        ClientHomeActivity home = home();
        // The call button exists only once the call page's fragment is in place, so the test waits
        // for it before tapping.
        waitFor(() -> home.findViewById(R.id.button_call) != null);
        tap(home, R.id.button_call);
        // Calling with no origin raises the empty-origin alert.
        assertEquals(string(R.string.client_call_origin_emtpy_alert), message(dialog()));

        // The current-location buttons take their place from preferences, so storing a default
        // location with a known address lets the origin and stop show that address.
        UserLocation here = UserLocation.getDefault();
        here.address = "北京路步行街";
        pref().setUserLocation(here);
        tap(home, R.id.origin_current_location);
        // Adding a stop puts a row into panel_stops; its own current-location button fills it.
        // Origin, stop and destination make the three path points the server check counts.
        tap(home, R.id.button_add_stop);
        View stop = ((android.view.ViewGroup) home.findViewById(R.id.panel_stops)).getChildAt(0);
        stop.findViewById(R.id.button_current_location).performClick();
        tap(home, R.id.destination);
        // Tapping the destination starts a picker for result with TYPE 2. The reply carries the
        // same TYPE with address, region names and coordinates, and the list check below shows the
        // address became the destination.
        Intent choose = startedForResult(home);
        assertEquals(2, choose.getIntExtra("TYPE", -1));
        shadowOf(home).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("TYPE", 2)
                .putExtra("ADDRESS", "深圳北站").putExtra("CITY", "深圳市").putExtra("DISTRICT", "龙华区")
                .putExtra("PROVINCE", "广东省").putExtra("LAT", 22.61).putExtra("LNG", 114.03));
        // Heavy goods and the 5 to 8 tonne load become truck_type and truck_weight on the server.
        // The fragile switch and the add button each add text to the remarks the list shows, next
        // to the typed remark.
        tap(home, R.id.button_heavy_goods);
        tap(home, R.id.button_load_5_to_8);
        tap(home, R.id.switch_fragile);
        tap(home, R.id.button_add);
        type(home, R.id.remarks, "轻拿轻放");
        tap(home, R.id.button_call);
        assertEquals(string(R.string.client_call_confirm), message(dialog()));
        confirm(dialog());

        // Confirming the request switches home to the records page, whose first row is the new
        // request.
        waitFor(() -> text(home, R.id.title).equals(string(R.string.client_menu_records)));
        ListView list = list(home, 1);
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("北京路步行街", ((TextView) item.findViewById(R.id.origin)).getText().toString());
        assertEquals("深圳北站", ((TextView) item.findViewById(R.id.destination)).getText().toString());
        String remarks = ((TextView) item.findViewById(R.id.remarks)).getText().toString();
        assertTrue(remarks, remarks.contains("易碎") && remarks.contains("跟车 1 人") && remarks.contains("轻拿轻放"));
        // The server's history, read from offset 0, holds the same request as its first entry.
        JSONObject sent = call("GET", "/transaction/get_request_history", "token", client, "offset", "0")
                .getJSONArray("data").getJSONObject(0);
        assertEquals("重货", sent.getString("truck_type"));
        assertEquals("5-8吨", sent.getString("truck_weight"));
        assertEquals(3, sent.getJSONArray("travel_path").length());
    }

    @Test
    public void recordsPageInTensAndATapOpensThePendingRequest() throws Exception {
        ClientHomeActivity home = home();
        // Eleven requests: one more than a page holds.
        for (int i = 0; i < 11; i++) requestTruck(client, "第" + i + "单", point("天河城", 23.13, 113.32), point("广州塔", 23.1, 113.32));
        menu(home, R.id.menu_item_records, R.string.client_menu_records);
        ListView list = list(home, 1);
        // The first page holds ten requests plus one further row, so the count is 11. Selecting
        // row 9, the last request row, loads the next page, which brings the count to 11 requests
        // plus that row.
        assertEquals(10 + 1, list.getAdapter().getCount());
        list.setSelection(9);
        waitFor(() -> list.getAdapter().getCount() == 11 + 1);

        // Row 0 is the newest request, numbered 10, so the pending screen opened from it must show
        // that remark. The greedy replaceAll drops everything up to the last full stop ('。'),
        // leaving only the test's own remark.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RequestPendingActivity pending = follow(RequestPendingActivity.class);
        RequestDetailsPanel panel = (RequestDetailsPanel) pending.findViewById(R.id.details_panel);
        assertEquals("第10单", ((TextView) panel.findViewById(R.id.remarks)).getText().toString().replaceAll(".*。", ""));
    }

    @Test
    public void pendingRequestShowsPathAndQuotations() throws Exception {
        ClientHomeActivity home = home();
        int tid = requestTruck(client, "轻拿轻放", point("天河城", 23.13, 113.32), point("深圳北站", 22.61, 114.03));
        new ClientTransitionTask(home, tid, false);
        // The started activity is built with buildActivity instead of follow, so the test keeps
        // the controller and can pause and resume the screen.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        ActivityController<RequestPendingActivity> screen =
                Robolectric.buildActivity(RequestPendingActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        RequestPendingActivity pending = screen.get();
        // With no quotation yet, the pending screen shows its empty message.
        waitFor(() -> pending.findViewById(R.id.empty_message).isShown());
        // the client leaves the screen, a driver quotes meanwhile, and the client comes back
        screen.pause();
        driver = register("driver", newPhone(), "韩梅梅");
        call("POST", "/transaction/submit_quotation", "token", driver, "transaction_id", "" + tid, "price", "800");
        screen.resume();
        // The list gets up to 5000 ms to show the quotation submitted while the screen was paused.
        waitFor(() -> ((ListView) pending.findViewById(R.id.list_view)).getAdapter().getCount() > 0, 5000);
        ListView list = list(pending, 0);
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("韩梅梅", ((TextView) item.findViewById(R.id.driver)).getText().toString());
        // The price text is the label followed by the price as a double, so 800 shows as 800.0.
        assertEquals(string(R.string.client_request_price) + "800.0", ((TextView) item.findViewById(R.id.price)).getText().toString());

        // Tapping the details panel opens a dialog listing the path, start first and end second,
        // each label followed by a space and the place name.
        pending.findViewById(R.id.details_panel).performClick();
        AlertDialog path = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.driver_full_path_start) + " 天河城", path.getListView().getAdapter().getItem(0));
        assertEquals(string(R.string.driver_full_path_end) + " 深圳北站", path.getListView().getAdapter().getItem(1));
    }

    @Test
    public void acceptingAQuotationWithInsuranceOpensTheRequestInProgress() throws Exception {
        ClientHomeActivity home = home();
        int tid = quotedRequest();
        RequestPendingActivity pending = open(home, tid, RequestPendingActivity.class);
        ListView list = list(pending, 0);
        // Choosing the first quotation starts the payment screen for result. The same intent is
        // then launched directly so that the test can work the payment screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_select).performClick();

        Intent pay = startedForResult(pending);
        PaymentConfirmActivity confirmScreen = launch(PaymentConfirmActivity.class, pay);
        assertEquals("¥800.0", text(confirmScreen, R.id.total_price));
        // Turning insurance on asks for the goods value. With 10000 the premium is 30, and the
        // total becomes 800 + 30 = 830.
        tap(confirmScreen, R.id.switch_insurance);
        AlertDialog value = dialog();
        ((TextView) value.findViewById(R.id.goods_value)).setText("10000");
        confirm(value);
        assertEquals("¥30.0", text(confirmScreen, R.id.insurance_price));
        assertEquals("¥830.0", text(confirmScreen, R.id.total_price));

        // Paying finishes the screen with RESULT_OK. The test then hands that result to the
        // pending screen, which must move on to the in-progress screen naming the driver.
        tap(confirmScreen, R.id.button_pay);
        waitFor(confirmScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirmScreen).getResultCode());
        shadowOf(pending).receiveResult(pay, Activity.RESULT_OK, null);
        RequestInProgressActivity progress = follow(RequestInProgressActivity.class);
        assertTrue(text(progress, R.id.driver_details).contains("韩梅梅"));

        // A second payment with the same intent fails on the server: the network error dialog
        // shows and the screen stays open.
        PaymentConfirmActivity again = launch(PaymentConfirmActivity.class, pay);
        tap(again, R.id.button_pay);
        assertEquals(string(R.string.network_error), message(dialog()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void inProgressDialsTheDriverAndReportsCompletion() throws Exception {
        ClientHomeActivity home = home();
        int tid = quotedRequest();
        // The quotation is accepted directly on the server, so the transition task must open the
        // in-progress screen.
        call("POST", "/transaction/accept_quotation", "token", client, "transaction_id", "" + tid, "quotation_id", "" + firstQuotation(client, tid));
        RequestInProgressActivity progress = open(home, tid, RequestInProgressActivity.class);

        // The call button asks for confirmation, then starts a dial intent whose tel: URI is the
        // driver phone shown on screen.
        tap(progress, R.id.button_call);
        confirm(dialog());
        Intent dial = shadowOf(progress).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + text(progress, R.id.driver_phone), dial.getDataString());

        // Reporting completion, once confirmed, opens the finished screen, finishes this one and
        // sets the server status to completed.
        tap(progress, R.id.button_report);
        confirm(dialog());
        follow(RequestFinishedActivity.class);
        assertTrue(progress.isFinishing());
        assertEquals("completed", call("GET", "/transaction/get_transaction_detail_for_client", "token", client,
                "transaction_id", "" + tid).getJSONObject("data").getString("status"));
    }

    @Test
    public void finishedRequestShowsReportTimesAndRatesTheDriver() throws Exception {
        ClientHomeActivity home = home();
        int tid = quotedRequest();
        // The server is taken through acceptance, the driver's delivery report and the client's
        // completion report, in that order, so the request reaches the finished state.
        call("POST", "/transaction/accept_quotation", "token", client, "transaction_id", "" + tid, "quotation_id", "" + firstQuotation(client, tid));
        call("POST", "/transaction/report_delivered", "token", driver, "transaction_id", "" + tid);
        call("POST", "/transaction/report_completed", "token", client, "transaction_id", "" + tid);
        RequestFinishedActivity finished = open(home, tid, RequestFinishedActivity.class);
        assertEquals(View.VISIBLE, finished.findViewById(R.id.panel_driver).getVisibility());
        // The client report time ends in a stamp such as 2024-01-31 08:05:09, that is, yyyy-MM-dd
        // HH:mm:ss.
        assertTrue(text(finished, R.id.client_report_time).matches(".*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(string(R.string.client_request_rate_driver), text(finished, R.id.rating_title));

        // The fourth star asks for confirmation with 4 in the message. Once confirmed, the title
        // changes, the server holds rating 4, and the stars lose their click listeners so no
        // second rating can be sent.
        tap(finished, R.id.star_4);
        assertEquals(string(R.string.client_request_confirm_rating, 4), message(dialog()));
        confirm(dialog());
        waitFor(() -> text(finished, R.id.rating_title).equals(string(R.string.client_request_driver_rated)));
        JSONObject now = call("GET", "/transaction/get_transaction_detail_for_client", "token", client, "transaction_id", "" + tid).getJSONObject("data");
        assertEquals(4, now.getInt("rating"));
        assertFalse(finished.findViewById(R.id.star_5).hasOnClickListeners());
    }

    @Test
    public void cancelledRequestOpensTheCancelledScreen() throws Exception {
        ClientHomeActivity home = home();
        // Empty remarks are accepted; the request is cancelled on the server before the transition
        // task runs.
        int tid = requestTruck(client, "", point("天河城", 23.13, 113.32), point("广州塔", 23.1, 113.32));
        call("POST", "/transaction/cancel_request", "token", client, "transaction_id", "" + tid);
        open(home, tid, RequestCancelledActivity.class);
    }

    @Test
    public void accountShowsTheProfileAndLogsOut() throws Exception {
        ClientHomeActivity home = home();
        menu(home, R.id.menu_item_account, R.string.client_menu_account);
        // The account page's content is waited for until it exists and is visible, before its
        // fields are read.
        waitFor(() -> home.findViewById(R.id.content) != null && home.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("李雷公司", text(home, R.id.client_register_company));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentAccount);

        // Logging out, once confirmed, clears the login flag and returns to MainActivity.
        tap(home, R.id.button_logout);
        confirm(dialog());
        assertFalse(pref().isLoginOK());
        follow(MainActivity.class);
    }

    @Test
    public void aboutUsAndFaqShowTheServersPages() throws Exception {
        ClientHomeActivity home = home();
        menu(home, R.id.menu_item_aboutus, R.string.client_menu_aboutus);
        waitFor(() -> home.findViewById(R.id.web_view) != null);
        // Both pages load from the server base URL with a uuid query parameter; only the prefix up
        // to uuid= is checked, since the value differs per install.
        assertTrue(shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith(base + "/main/aboutus?uuid="));
        menu(home, R.id.menu_item_faq, R.string.client_menu_faq);
        waitFor(() -> shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith(base + "/main/faq?uuid="));
    }
}
