/*
 * Covers three things: push messages, reading the device position into the stored user location,
 * and choosing a place by search or by map centre. Push messages are broadcast straight to the
 * push receiver, and the tests then inspect the shadowed NotificationManager. Each notification is
 * looked up by its transaction id, and its content intent is fired to follow which activities it
 * starts. Location tests seed Android's last GPS fix or the stored location first, then wait for
 * the app to store or return the geocoded address.
 */
package com.ixdatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;

import com.ixdatix.android.client.ClientHomeActivity;
import com.ixdatix.android.client.FragmentAccount;
import com.ixdatix.android.client.RequestPendingActivity;
import com.ixdatix.android.driver.DriverHomeActivity;
import com.ixdatix.android.objects.UserLocation;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A5 push, A6 where am I, A7 choose a place. */
public class PushLocationPlaceTest extends AppTest {

    NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The content is delivered as the push extra of a broadcast limited to this app's package. The
     * wait condition is already true, so nothing waits for a particular effect; the assertions
     * after each push check what happened.
     */
    void push(String content) {
        app().sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app().getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, content));
        waitFor(() -> true);
    }

    /**
     * This counts successful registration-id reports in the server log. The split uses limit -1 so
     * that trailing empty pieces are kept. For example, a log with two matches, one at the very
     * end, gives three pieces, so the count is 2.
     */
    int reports() {
        return server_log.toString().split("POST /user/submit_registration_id_for_push -> 200", -1).length - 1;
    }

    @Test
    public void registrationIdIsStoredAndReportedAndEachMessageOpensItsOwnTransaction() throws Exception {
        // The push registration id must be stored before anything else runs, because the later
        // reports send it.
        waitFor(() -> !pref().getXMRegId().isEmpty());
        String client = register("client", newPhone(), "李雷");
        loginAs("client", client);
        // The count is taken before the home opens, so the wait checks that opening the home adds
        // exactly one report.
        int before = reports();
        launch(ClientHomeActivity.class, new Intent());
        waitFor(() -> reports() == before + 1);

        int older = requestTruck(client, "", point("天河城", 23.13, 113.32), point("广州塔", 23.10, 113.32));
        // These are two requests with origin and destination swapped, giving two separate
        // transaction ids to push about.
        int newer = requestTruck(client, "", point("广州塔", 23.10, 113.32), point("天河城", 23.13, 113.32));
        for (int tid : new int[] {older, newer}) {
            push("{\"title\":\"新报价\",\"message\":\"有司机报价了\",\"code\":1,\"transaction_id\":" + tid + "}");
        }
        // Notifications are keyed by transaction id, so the newer message got its own entry rather
        // than replacing the older one.
        assertEquals("新报价", shadowOf(shadowOf(notifications()).getNotification(newer)).getContentTitle());
        // Opening newer first and then older checks that the older notification still carries its
        // own transaction id after the newer one was posted.
        for (int tid : new int[] {newer, older}) {
            // Clearing the started activities first means follow sees only what this intent
            // starts.
            shadowOf(app()).clearNextStartedActivities();
            shadowOf(notifications()).getNotification(tid).contentIntent.send();
            assertEquals(tid, follow(ClientHomeActivity.class).getIntent().getIntExtra("TRANSACTION_ID", -1));
            // The home passes the same transaction id on to the pending-request screen.
            assertEquals(tid, follow(RequestPendingActivity.class).getIntent().getIntExtra("TRANSACTION_ID", -1));
        }
        // the client picks a page on the home that a notification opened and leaves at once
        push("{\"title\":\"新报价\",\"message\":\"有司机报价了\",\"code\":1,\"transaction_id\":" + older + "}");
        shadowOf(notifications()).getNotification(older).contentIntent.send();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        ActivityController<ClientHomeActivity> home =
                Robolectric.buildActivity(ClientHomeActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        tap(home.get(), R.id.button_left_menu);
        tap(home.get(), R.id.menu_item_account);
        // Pausing, saving state and stopping right after the menu tap must not lose the pick. The
        // content frame must still come to hold the account fragment.
        home.pause().saveInstanceState(new Bundle()).stop();
        waitFor(() -> home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentAccount);
    }

    @Test
    public void messagesAreShownOnlyWhenLoggedInAndWellFormed() throws Exception {
        push("{\"title\":\"t\",\"message\":\"m\",\"code\":1,\"transaction_id\":7}");
        // Nothing is shown before anyone is logged in.
        assertEquals(0, shadowOf(notifications()).size());

        loginAs("driver", register("driver", newPhone(), "韩梅梅"));
        push("{\"title\":\"t\",\"message\":\"m\",\"code\":1}");
        // A message without transaction_id is dropped even when logged in.
        assertEquals(0, shadowOf(notifications()).size());
        push("{\"title\":\"t\",\"message\":\"m\",\"code\":1,\"transaction_id\":7}");
        // For a driver, the notification opens DriverHomeActivity.
        assertEquals(DriverHomeActivity.class.getName(),
                shadowOf(shadowOf(notifications()).getNotification(7).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void positionOfTheDeviceBecomesTheStoredUserLocation() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.6100);
        fix.setLongitude(114.0300);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        loginAs("driver", register("driver", newPhone(), "韩梅梅"));
        // No location is stored before the driver home runs, so the value read afterwards must
        // come from the seeded GPS fix.
        assertNull(pref().getUserLocation());

        launch(DriverHomeActivity.class, new Intent());
        waitFor(() -> pref().getUserLocation() != null);
        UserLocation here = pref().getUserLocation();
        assertEquals(22.61, here.lat, 1e-9);
        assertEquals("深圳市", here.city);
        assertEquals("龙华区", here.district);
        // The city, district and address are the ones the geocoder returns for this fix.
        assertEquals("深圳市龙华区深圳北站", here.address);
    }

    @Test
    public void typedQueryListsSuggestionsAndAPickIsReturned() {
        // TYPE 1 selects the midpoint title, and the same TYPE is handed back in the result.
        ChooseLocationActivity choose = launch(ChooseLocationActivity.class, new Intent().putExtra("TYPE", 1));
        assertEquals(string(R.string.choose_location_midpoint), text(choose, R.id.title));
        AutoCompleteTextView search = (AutoCompleteTextView) choose.findViewById(R.id.search_field);
        search.setText("深圳");
        waitFor(() -> search.getAdapter().getCount() == 3);

        // The click passes null views and id 0, so the listener must pick the suggestion by
        // position alone; position 0 is the first of the three.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertTrue(choose.isFinishing());
        Intent picked = shadowOf(choose).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals(1, picked.getIntExtra("TYPE", -1));
        assertEquals("深圳市龙华区深圳北站", picked.getStringExtra("ADDRESS"));
        // The returned LAT is the suggestion's own coordinate, 22.60972, not a position of the
        // device.
        assertEquals(22.60972, picked.getDoubleExtra("LAT", 0), 1e-9);
    }

    @Test
    public void confirmingTheMapReturnsTheAddressOfItsCentre() {
        UserLocation here = UserLocation.getDefault();
        here.lat = 23.1066;
        here.lng = 113.3245;
        // Storing a location before launch sets where the map starts, so the confirmed centre is
        // this point.
        pref().setUserLocation(here);
        ChooseLocationActivity choose = launch(ChooseLocationActivity.class, new Intent().putExtra("TYPE", 2));
        tap(choose, R.id.button_confirm);
        waitFor(choose::isFinishing);

        Intent picked = shadowOf(choose).getResultIntent();
        assertEquals("广州市海珠区广州塔", picked.getStringExtra("ADDRESS"));
        assertEquals("广东省", picked.getStringExtra("PROVINCE"));
        // LAT equals the stored latitude, which shows the confirmed centre is the starting point.
        assertEquals(23.1066, picked.getDoubleExtra("LAT", 0), 1e-9);
        assertFalse(picked.getStringExtra("CITY").isEmpty());
    }
}
