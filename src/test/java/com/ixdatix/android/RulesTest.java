/*
 * Tests the rules the screens depend on. These cover phone validation, date and time texts, the
 * stored-location string format, parsing of request JSON and the generic GET and POST tasks
 * against the test server. They also cover how the driver's request screen treats a fixed price.
 * Outcome collects whichever callback a task fires. The get and post helpers start a task with its
 * progress bar off and wait until one of the two fields is set.
 */
package com.ixdatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.ixdatix.android.config.Api;
import com.ixdatix.android.driver.RequestDetailsActivity;
import com.ixdatix.android.objects.Request;
import com.ixdatix.android.objects.UserLocation;
import com.ixdatix.android.utilities.GenericGetAsyncTask;
import com.ixdatix.android.utilities.GenericPostAsyncTask;
import com.ixdatix.android.utilities.Helper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTest {

    @Test
    public void phoneNumbersNeedEightDigitsAndNothingElse() {
        // Exactly eight digits are needed: seven digits with a letter fail, and so does the empty
        // string.
        assertTrue(Helper.isValidPhoneNumber("12345678"));
        assertFalse(Helper.isValidPhoneNumber("1234567a"));
        assertFalse(Helper.isValidPhoneNumber(""));
    }

    @Test
    public void dateAndTimeTexts() {
        Resources res = app().getResources();
        // The month argument counts from 0, so 11 gives December, as in "2026-12-17".
        assertEquals("2026-12-17 (星期四)", Helper.getDate(res, 2026, 11, 17));
        // Hours use a 12-hour face with the afternoon marker. 13 becomes 01, noon stays 12 and
        // counts as afternoon, and midnight shows as 00 in the morning.
        assertEquals("下午 01 时 05 分", Helper.getTime(res, 13, 5));
        assertEquals("下午 12 时 00 分", Helper.getTime(res, 12, 0));
        assertEquals("上午 00 时 30 分", Helper.getTime(res, 0, 30));
    }

    @Test
    public void storedLocationRoundTrips() {
        UserLocation l = UserLocation.getDefault();
        l.address = "";
        pref().setUserLocation(l);
        UserLocation back = pref().getUserLocation();
        assertEquals(l.toString(), back.toString());
        // An empty address survives the round trip as "" rather than turning into null.
        assertEquals("", back.address);
        assertEquals(UserLocation.default_lng, back.lng, 0);
        // A string with only three ## fields is too short, so parseString throws rather than
        // filling the missing fields.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> UserLocation.parseString("1.0##2.0##c"));
    }

    @Test
    public void requestParsingFlagsMissingKeysAndPath() throws Exception {
        // The flags are true only for the value 1, so avoid_highway 2 reads as false. Missing keys
        // give false, "" or NaN, and the string lat "23.5" parses to the number 23.5.
        Request r = Request.parseJsonObject(new JSONObject("{\"transaction_id\":5,\"goods_fragile\":1,\"avoid_highway\":2,"
                + "\"quoted_by_driver\":1,\"travel_path\":[{\"address\":\"a\",\"city\":\"c\",\"district\":\"d\",\"province\":\"p\","
                + "\"lat\":\"23.5\",\"lng\":113}]}"));
        assertEquals(5, r.id);
        assertTrue(r.goods_fragile);
        assertFalse(r.avoid_highway);
        assertFalse(r.report_delivered);
        assertTrue(r.quote_submitted);
        assertEquals("", r.text_origin);
        assertTrue(Double.isNaN(r.origin_lat));
        assertEquals(23.5, r.travel_path.get(0).lat, 0);

        assertTrue(Request.parseJsonObject(new JSONObject("{}")).travel_path.isEmpty());
        // A path point with missing keys throws JSONException, unlike missing top-level keys,
        // which fall back to defaults.
        assertThrows(JSONException.class, () -> Request.parseJsonObject(new JSONObject("{\"travel_path\":[{\"address\":\"a\"}]}")));
    }

    /**
     * Both fields stay null until a callback fires, and that is the condition the helpers wait on.
     */
    static class Outcome implements GenericGetAsyncTask.OnFinishListener, GenericPostAsyncTask.OnFinishListener {
        String success, failure;

        public void onSuccessful(String result) {
            success = result;
        }

        public void onFailed(String result) {
            failure = result;
        }
    }

    /**
     * Only one name/value pair is used: pairs[0] as the name and pairs[1] as the value. Later
     * pairs are ignored, and fewer than two arguments throws.
     */
    Outcome get(String url, String... pairs) {
        Outcome o = new Outcome();
        GenericGetAsyncTask task = new GenericGetAsyncTask(app(), url, new ArrayList<>(Arrays.asList(pairs[0])),
                new ArrayList<>(Arrays.asList(pairs[1])));
        task.disableProgressBar();
        task.setOnFinishListener(o);
        task.execute();
        waitFor(() -> o.success != null || o.failure != null);
        return o;
    }

    Outcome post(String url, ArrayList<String> names, ArrayList<String> values) {
        Outcome o = new Outcome();
        GenericPostAsyncTask task = new GenericPostAsyncTask(app(), url, names, values);
        task.disableProgressBar();
        task.setOnFinishListener(o);
        task.execute();
        waitFor(() -> o.success != null || o.failure != null);
        return o;
    }

    @Test
    public void getTaskReportsBodyOrFailure() throws Exception {
        String token = register("client", newPhone(), "李雷");
        assertTrue(get(Api.CLIENT_GET_PROFILE, "token", token).success.contains("李雷公司"));
        // A token the server refuses and an unreachable port both report failure with an empty
        // string.
        assertEquals("", get(Api.CLIENT_GET_PROFILE, "token", "nobody").failure);
        assertEquals("", get("http://127.0.0.1:1/none", "token", token).failure);
    }

    @Test
    public void postTaskSendsJsonAndChineseAndReportsFailure() throws Exception {
        String token = register("client", newPhone(), "李雷");
        // The data holds &, +, = and Chinese text. The stored history shows that each reached the
        // server whole.
        String data = "{\"date\":\"20270105\",\"time\":\"0930\",\"travel_path\":[" + point("天河城 & 东站", 23.1, 113.3) + ","
                + point("广州塔+", 23.1, 113.3) + "],\"special_requests\":{\"other_note\":\"易碎 = 小心\"}}";
        Outcome sent = post(Api.CLIENT_SUBMIT_REQUEST, new ArrayList<>(Arrays.asList("data", "token")), new ArrayList<>(Arrays.asList(data, token)));
        assertTrue(sent.success != null);
        JSONObject stored = call("GET", "/transaction/get_request_history", "token", token, "offset", "0").getJSONArray("data").getJSONObject(0);
        assertEquals("天河城 & 东站", stored.getString("origin_address"));
        assertEquals("广州塔+", stored.getString("destination_address"));
        assertEquals("易碎 = 小心", stored.getString("other_note"));

        // Leaving out the data field makes the server refuse the request, and the task reports "".
        assertEquals("", post(Api.CLIENT_SUBMIT_REQUEST, new ArrayList<>(Arrays.asList("token")), new ArrayList<>(Arrays.asList(token))).failure);
    }

    @Test
    public void ownPriceIsFixedAndTollsAreShown() throws Exception {
        String json = "{\"transaction_id\":3,\"payment_to_driver\":750,\"road_fee_included\":1,\"text_origin\":\"a\"}";
        loginAs("driver", "t");
        RequestDetailsActivity details = launch(RequestDetailsActivity.class, new Intent().putExtra("JSON", json).putExtra("TRANSACTION_ID", 3));
        // A payment_to_driver of 750 is shown as the price and cannot be focused, and
        // road_fee_included 1 shows the toll note.
        assertEquals("750", text(details, R.id.price));
        assertFalse(details.findViewById(R.id.price).isFocusable());
        assertEquals(View.VISIBLE, details.findViewById(R.id.text_include_toll).getVisibility());

        RequestDetailsActivity quoteOwn = launch(RequestDetailsActivity.class, new Intent().putExtra("JSON", "{\"transaction_id\":4}").putExtra("TRANSACTION_ID", 4));
        // Without a payment the price field is empty and editable, so the driver quotes their own
        // price, and the toll note is gone.
        assertEquals("", text(quoteOwn, R.id.price));
        assertTrue(quoteOwn.findViewById(R.id.price).isFocusable());
        assertEquals(View.GONE, quoteOwn.findViewById(R.id.text_include_toll).getVisibility());
    }
}
