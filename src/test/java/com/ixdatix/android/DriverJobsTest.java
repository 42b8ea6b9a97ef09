/*
 * Drives the driver side of the app under Robolectric against the server. Each test registers or
 * logs in a driver through AppTest helpers, works the real screens, then checks the screen and the
 * server's data. Every test but the registration one starts with home(), which registers a fresh
 * driver on each call but keeps a client a test has already set, so requests made before it still
 * belong to that client. acceptedRequest builds a request this driver quoted on and the client
 * accepted. open() runs a DriverTransitionTask for a request id and expects the named status
 * screen.
 */
package com.ixdatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.ixdatix.android.driver.DriverHomeActivity;
import com.ixdatix.android.driver.DriverTransitionTask;
import com.ixdatix.android.driver.FragmentRanking;
import com.ixdatix.android.driver.RequestCancelledActivity;
import com.ixdatix.android.driver.RequestDetailsActivity;
import com.ixdatix.android.driver.RequestFinishedActivity;
import com.ixdatix.android.driver.RequestInProgressActivity;
import com.ixdatix.android.objects.Request;
import com.ixdatix.android.objects.UserLocation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** D1-D10: the driver's jobs, from the screen the driver reaches to what the server then holds. */
public class DriverJobsTest extends AppTest {

    /**
     * Tokens from register, passed as the token argument of server calls; a test may set client
     * before home() so its earlier requests stay with it.
     */
    String client, driver;

    DriverHomeActivity home() throws Exception {
        driver = register("driver", newPhone(), "韩梅梅");
        // Keeps an existing client, so requests made before home() belong to the client the test
        // later queries.
        if (client == null) client = register("client", newPhone(), "李雷");
        loginAs("driver", driver);
        return launch(DriverHomeActivity.class, new Intent());
    }

    <T extends Activity> T open(Activity from, int tid, Class<T> screen) {
        // The task is only constructed and not kept; follow is then given the screen class this
        // request's server state should open.
        new DriverTransitionTask(from, tid, false);
        return follow(screen);
    }

    /** A request with one stop that this driver quoted on and the client accepted. */
    int acceptedRequest() throws Exception {
        // Origin, one stop and destination: three points, which the in-progress map shows as three
        // markers.
        int tid = requestTruck(client, "", point("天河城", 23.13, 113.32), point("广州塔", 23.10, 113.32), point("深圳北站", 22.61, 114.03));
        call("POST", "/transaction/submit_quotation", "token", driver, "transaction_id", "" + tid, "price", "900");
        // This driver's quotation is the only one, so firstQuotation returns it.
        call("POST", "/transaction/accept_quotation", "token", client, "transaction_id", "" + tid, "quotation_id", "" + firstQuotation(client, tid));
        return tid;
    }

    @Test
    public void registerWithFivePhotosGoesHome() throws Exception {
        String phone = newPhone();
        pref().setPhoneNumber(phone);
        DriverRegisterActivity screen = launch(DriverRegisterActivity.class, new Intent());
        type(screen, R.id.field_name, "张师傅");
        type(screen, R.id.field_truck_length, "4.2");
        type(screen, R.id.field_truck_width, "2.1");
        type(screen, R.id.field_truck_height, "2.0");
        type(screen, R.id.field_truck_weight, "5");
        type(screen, R.id.field_number_plate, "粤A12345");
        type(screen, R.id.field_alipay, "zhang@example.com");
        // The five upload buttons. Even indexes take a camera photo through item 0; odd ones pick
        // the gallery file through item 1.
        int[] buttons = {R.id.button_upload_id_pic, R.id.button_upload_profile_pic, R.id.button_upload_driving_license_pic,
                R.id.button_upload_truck_pic, R.id.button_upload_truck_card_pic};
        File gallery_photo = new File(screen.getCacheDir(), "gallery.jpg");
        // A real 640 by 1000 JPEG is written to the cache directory, so the gallery result points
        // at a readable image.
        ImageIO.write(new BufferedImage(640, 1000, BufferedImage.TYPE_INT_RGB), "jpg", gallery_photo);
        tap(screen, R.id.button_register);
        assertEquals(string(R.string.client_register_alert), message(dialog()));
        for (int i = 0; i < buttons.length; i++) {
            tap(screen, buttons[i]);
            if (i % 2 == 0) {
                shadowOf(dialog()).clickOnItem(0);
                shadowOf(screen).receiveResult(takePhoto(screen, 1000, 800), Activity.RESULT_OK, null);
            } else {
                shadowOf(dialog()).clickOnItem(1);
                shadowOf(screen).receiveResult(startedForResult(screen), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery_photo)));
            }
            // Each button is marked selected once its photo is set.
            assertTrue(screen.findViewById(buttons[i]).isSelected());
        }

        // a request that fails (here the photos can't be read) shows the network error
        File photos = screen.getExternalFilesDir(null), away = new File(photos.getPath() + ".away");
        // Moving the external files directory away makes the photos unreadable. It is moved back
        // after the error, and each assert stops the test if a rename fails.
        assertTrue(photos.renameTo(away));
        tap(screen, R.id.button_register);
        confirm(dialog());
        assertEquals(string(R.string.network_error), message(dialog()));
        assertTrue(away.renameTo(photos));

        tap(screen, R.id.button_register);
        // With the photos readable again, register first asks for confirmation with the driver's
        // own message.
        assertEquals(string(R.string.driver_register_confirm), message(dialog()));
        confirm(dialog());
        follow(DriverHomeActivity.class);
        JSONObject me = call("GET", "/user/get_driver_detail", "token", pref().getToken()).getJSONObject("data");
        assertEquals("粤A12345", me.getString("number_plate"));
        // The truck photo URL the server returns must answer HTTP 200, showing the upload reached
        // the server.
        HttpURLConnection photo = (HttpURLConnection) new URL(me.getString("truck_pic_url")).openConnection();
        assertEquals(200, photo.getResponseCode());
    }

    @Test
    public void menuSwitchesPagesAndBackGoesHomeThenQuits() throws Exception {
        DriverHomeActivity home = home();
        // The driver home starts on the orders page.
        assertEquals(string(R.string.driver_menu_orders), text(home, R.id.title));
        menu(home, R.id.menu_item_ranking, R.string.driver_menu_ranking);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentRanking);

        home.onBackPressed();
        waitFor(() -> text(home, R.id.title).equals(string(R.string.driver_menu_orders)));
        // The first back on the orders page only shows the quit toast; the second finishes the
        // activity.
        home.onBackPressed();
        assertEquals(string(R.string.click_to_quit), ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void nearbyRequestsNearestFirstRefreshedWhenAQuoteIsSent() throws Exception {
        // Both requests are made before home(), so the list loaded at launch already holds them.
        // The near one starts at the stored location and the far one does not, so the near one
        // must be row 0.
        UserLocation here = UserLocation.getDefault();
        pref().setUserLocation(here);
        client = register("client", newPhone(), "李雷");
        requestTruck(client, "远", point("深圳湾口岸", 22.50, 113.94), point("广州塔", 23.10, 113.32));
        requestTruck(client, "近", point("北京路步行街", here.lat, here.lng), point("广州塔", 23.10, 113.32));
        DriverHomeActivity home = home();
        ListView list = list(home, 1);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("北京路步行街", ((TextView) first.findViewById(R.id.origin)).getText().toString());

        list.performItemClick(first, 0, 0);
        RequestDetailsActivity details = follow(RequestDetailsActivity.class);
        // A third request is made at the same spot while the details screen is open; sending a
        // quote must refresh the home list so that it appears.
        requestTruck(client, "新", point("北京路步行街", here.lat, here.lng), point("广州塔", 23.10, 113.32));
        tap(details, R.id.checkbox_declaration);
        type(details, R.id.price, "500");
        tap(details, R.id.button_reply);
        // A successful reply reopens the details screen.
        follow(RequestDetailsActivity.class);
        // well before the list's own 15 s refresh
        waitFor(() -> {
            // Only the rows before the last one are cast to Request and checked.
            for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
                if (((Request) list.getAdapter().getItem(i)).remarks.equals("新")) return true;
            }
            return false;
        }, 5000);
    }

    @Test
    public void quotingChecksDeclarationAndPriceThenShowsQuoteSubmitted() throws Exception {
        DriverHomeActivity home = home();
        int tid = requestTruck(client, "", point("天河城", 23.13, 113.32), point("广州塔", 23.10, 113.32));
        RequestDetailsActivity details = open(home, tid, RequestDetailsActivity.class);
        assertEquals(View.GONE, details.findViewById(R.id.quote_submitted).getVisibility());

        // Reply needs the declaration checkbox first, then a price; each missing one raises its
        // own alert, in that order.
        tap(details, R.id.button_reply);
        assertEquals(string(R.string.driver_request_declaration_alert), message(dialog()));
        tap(details, R.id.checkbox_declaration);
        tap(details, R.id.button_reply);
        assertEquals(string(R.string.driver_request_price_alert), message(dialog()));
        type(details, R.id.price, "650");
        tap(details, R.id.button_reply);

        // A sent quote opens a new details screen and finishes the old one; the new screen shows
        // the submitted notice and hides the reply button.
        RequestDetailsActivity quoted = follow(RequestDetailsActivity.class);
        assertTrue(details.isFinishing());
        assertEquals(View.VISIBLE, quoted.findViewById(R.id.quote_submitted).getVisibility());
        assertEquals(View.GONE, quoted.findViewById(R.id.button_reply).getVisibility());
        // The server's quotation list holds 650 as bill_price, compared with delta 0.
        assertEquals(650.0, call("GET", "/transaction/get_quotation_list", "token", client, "transaction_id", "" + tid)
                .getJSONArray("data").getJSONObject(0).getDouble("bill_price"), 0);
    }

    @Test
    public void recordsListTheDriversOrdersAndATapOpensOne() throws Exception {
        DriverHomeActivity home = home();
        int tid = requestTruck(client, "记录", point("天河城", 23.13, 113.32), point("广州塔", 23.10, 113.32));
        call("POST", "/transaction/submit_quotation", "token", driver, "transaction_id", "" + tid, "price", "300");
        menu(home, R.id.menu_item_records, R.string.driver_menu_records);
        ListView list = list(home, 1);
        View item = list.getAdapter().getView(0, null, list);
        // The row's status shows the quoted-order text.
        assertEquals("已报价", ((TextView) item.findViewById(R.id.status)).getText().toString());

        list.performItemClick(item, 0, 0);
        RequestDetailsActivity details = follow(RequestDetailsActivity.class);
        assertEquals(View.VISIBLE, details.findViewById(R.id.quote_submitted).getVisibility());
    }

    @Test
    public void inProgressShowsClientAndMapMarkersAndReportsDelivery() throws Exception {
        DriverHomeActivity home = home();
        int tid = acceptedRequest();
        RequestInProgressActivity progress = open(home, tid, RequestInProgressActivity.class);
        assertTrue(text(progress, R.id.client_details).startsWith("李雷 "));
        // Markers come in the order origin, destination, stop, as the rows of where show, and each
        // icon is ICON_SIZE pixels wide.
        List<OverlayOptions> markers = ((MapView) progress.findViewById(R.id.map_view)).getMap().getOverlays();
        assertEquals(3, markers.size());
        double[][] where = {{23.13, 113.32}, {22.61, 114.03}, {23.10, 113.32}};
        for (int i = 0; i < 3; i++) {
            MarkerOptions m = (MarkerOptions) markers.get(i);
            assertEquals(where[i][0], m.getPosition().latitude, 1e-9);
            assertEquals(where[i][1], m.getPosition().longitude, 1e-9);
            assertEquals(RequestInProgressActivity.ICON_SIZE, m.getIcon().getBitmap().getWidth());
        }

        tap(progress, R.id.button_call);
        confirm(dialog());
        assertEquals(Intent.ACTION_DIAL, shadowOf(progress).getNextStartedActivity().getAction());
        // Takes the dial intent off the application's queue as well, so the follow below sees the
        // screen started by the report.
        shadowOf(app()).getNextStartedActivity();

        tap(progress, R.id.button_report);
        confirm(dialog());
        // Reporting delivery, once confirmed, reopens the in-progress screen with the report
        // button hidden.
        RequestInProgressActivity reported = follow(RequestInProgressActivity.class);
        assertEquals(View.GONE, reported.findViewById(R.id.button_report).getVisibility());
    }

    @Test
    public void finishedShowsDestinationAndRatesTheClient() throws Exception {
        DriverHomeActivity home = home();
        int tid = acceptedRequest();
        call("POST", "/transaction/report_delivered", "token", driver, "transaction_id", "" + tid);
        call("POST", "/transaction/report_completed", "token", client, "transaction_id", "" + tid);
        RequestFinishedActivity finished = open(home, tid, RequestFinishedActivity.class);
        // The finished screen shows the final destination, not the stop.
        assertEquals("深圳北站", text(finished, R.id.destination));
        assertEquals(View.VISIBLE, finished.findViewById(R.id.panel_driver).getVisibility());

        // Five stars, once confirmed, change the title and store rating 5 on the server.
        tap(finished, R.id.star_5);
        assertEquals(string(R.string.driver_request_confirm_rating, 5), message(dialog()));
        confirm(dialog());
        waitFor(() -> text(finished, R.id.rating_title).equals(string(R.string.driver_request_client_rated)));
        assertEquals(5, call("GET", "/transaction/get_transaction_detail_for_driver", "token", driver,
                "transaction_id", "" + tid).getJSONObject("data").getInt("rating"));
    }

    @Test
    public void requestGivenToAnotherDriverOpensTheCancelledScreen() throws Exception {
        DriverHomeActivity home = home();
        int tid = requestTruck(client, "", point("天河城", 23.13, 113.32), point("广州塔", 23.10, 113.32));
        String other = register("driver", newPhone(), "王师傅");
        // The other driver quotes first and the client accepts the first quotation, so this driver
        // lost the request and must see the cancelled screen.
        call("POST", "/transaction/submit_quotation", "token", other, "transaction_id", "" + tid, "price", "400");
        call("POST", "/transaction/submit_quotation", "token", driver, "transaction_id", "" + tid, "price", "500");
        call("POST", "/transaction/accept_quotation", "token", client, "transaction_id", "" + tid, "quotation_id", "" + firstQuotation(client, tid));
        open(home, tid, RequestCancelledActivity.class);
    }

    @Test
    public void accountShowsTheProfileAndPhotosAndLogsOut() throws Exception {
        DriverHomeActivity home = home();
        menu(home, R.id.menu_item_account, R.string.driver_menu_account);
        waitFor(() -> home.findViewById(R.id.content) != null && home.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("韩梅梅", text(home, R.id.driver_register_name));
        ImageView photo = (ImageView) home.findViewById(R.id.profile_pic);
        // Picasso hands its results over in batches a moment apart: let that moment pass.
        waitFor(() -> {
            // Each poll advances the main looper by 100 ms; the drawable is checked by simple
            // class name.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return photo.getDrawable() != null && photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });

        tap(home, R.id.button_logout);
        confirm(dialog());
        assertFalse(pref().isLoginOK());
        follow(MainActivity.class);
    }

    @Test
    public void rankingAboutUsAndFaqShowTheServersPages() throws Exception {
        DriverHomeActivity home = home();
        // Each row holds the menu item id, title string id and server path, kept as strings and
        // parsed back for menu.
        String[][] pages = {{"" + R.id.menu_item_ranking, "" + R.string.driver_menu_ranking, "/main/herolist"},
                {"" + R.id.menu_item_aboutus, "" + R.string.driver_menu_aboutus, "/main/aboutus"},
                {"" + R.id.menu_item_faq, "" + R.string.driver_menu_faq, "/main/faq"}};
        for (String[] page : pages) {
            menu(home, Integer.parseInt(page[0]), Integer.parseInt(page[1]));
            // Each page's WebView must load the server base plus its path with a uuid query.
            waitFor(() -> home.findViewById(R.id.web_view) != null && shadowOf((WebView) home.findViewById(R.id.web_view))
                    .getLastLoadedUrl().startsWith(base + page[2] + "?uuid="));
        }
    }
}
