package com.ixdatix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatix.android.utilities.UserPreferences;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;

import server.FreightServer;

/**
 * Runs the app in Robolectric against the server stand-in from stubs/, started once on a free
 * loopback port, with the app pointed at it through its settings. Helpers do what a user does
 * (tap, type, wait for the screen) and set up the server's state over HTTPS the way other users'
 * apps would. TLS is the JDK's own at both ends: with Robolectric's Conscrypt in the JVM's
 * providers, the stand-in's TLS server drops the handshake.
 */
@RunWith(AppTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    /**
     * Robolectric's runner with the app's own org.apache.http (httpclient 4.5) in place of the older
     * copy inside android-all, whose SSL socket factory httpclient can't use over https.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    static FreightServer server;
    static final ByteArrayOutputStream server_log = new ByteArrayOutputStream();
    static String base;
    static int next_phone = 10000000;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) return;
        server = new FreightServer(0, "stubs/server/places.tsv", new PrintStream(server_log, true, "UTF-8"));
        base = "https://127.0.0.1:" + server.port();
        System.setProperty("javax.net.ssl.trustStore", server.keystore());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("api.base.url", base);
        System.setProperty("map.api.base", base);
    }

    @Before
    public void setUpDevice() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    static String newPhone() {
        return "139" + (next_phone++);
    }

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    static UserPreferences pref() {
        return app().pref;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The device's media store, which Android asks to scan a camera's output file before the
     * camera starts; Robolectric has none. It answers with the file's own address.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Where the camera writes its photo: a real JPEG of the given size, at the path the app asked for. */
    static Intent takePhoto(Activity a, int width, int height) throws Exception {
        Intent camera = startedForResult(a);
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        return camera;
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity that the app started next, created and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Class<T> cls) {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(cls.getName()));
        return launch(cls, next);
    }

    /** The intent the activity started for a result, taken off the app's list of started activities too. */
    static Intent startedForResult(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(app()).getNextStartedActivity();
        return intent;
    }

    /** The list that the screen shows once it has more than min rows (its footer counts as one). */
    static ListView list(Activity a, int min) {
        waitFor(() -> a.findViewById(R.id.list_view) != null
                && ((ListView) a.findViewById(R.id.list_view)).getAdapter() != null
                && ((ListView) a.findViewById(R.id.list_view)).getAdapter().getCount() > min);
        return (ListView) a.findViewById(R.id.list_view);
    }

    /** Opens a home screen's sliding menu, taps an item and waits for its page and title. */
    static void menu(SlidingFragmentActivity home, int item, int title) {
        Object shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        tap(home, R.id.button_left_menu);
        assertTrue(home.findViewById(R.id.menu_left_content).isShown());
        tap(home, item);
        waitFor(() -> text(home, R.id.title).equals(string(title)) && !home.findViewById(R.id.menu_left_content).isShown()
                && home.getSupportFragmentManager().findFragmentById(R.id.content_frame) != shown);
    }

    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("no view to tap", v != null && v.isShown());
        v.performClick();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until a dialog other than a progress dialog shows, and returns it. */
    static AlertDialog dialog() {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static String string(int id, Object... args) {
        return app().getString(id, args);
    }

    /** Taps the dialog's positive button. */
    static void confirm(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- the server, as other apps use it

    static String activationCode(String phone) {
        Matcher m = Pattern.compile("\\[sms to " + phone + "\\] activation code: (\\d+)").matcher(server_log.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    static JSONObject call(String method, String path, String... pairs) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            q.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        boolean get = method.equals("GET");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + (get ? "?" + q : "")).openConnection();
        c.setRequestMethod(method);
        if (!get) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(q.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(path + " answered " + c.getResponseCode(), c.getResponseCode() == 200);
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers a user the way the registration screens do and returns the token. */
    static String register(String role, String phone, String name) throws Exception {
        File photo = new File("src/main/res/drawable/ic_launcher.png");
        MultipartEntityBuilder b = MultipartEntityBuilder.create();
        ContentType utf8 = ContentType.create("text/plain", StandardCharsets.UTF_8);
        b.addTextBody("phone", phone).addTextBody("name", name, utf8);
        if (role.equals("driver")) {
            b.addBinaryBody("profile_pic", photo).addBinaryBody("truck_pic", photo);
            b.addTextBody("truck_length", "4.2").addTextBody("truck_width", "2").addTextBody("truck_height", "2")
                    .addTextBody("truck_weight", "5").addTextBody("number_plate", "粤A" + phone.substring(7), utf8);
        } else {
            b.addBinaryBody("company_license_pic", photo).addTextBody("company_name", name + "公司", utf8);
        }
        HttpPost post = new HttpPost(base + "/user/register_by_" + role);
        post.setEntity(b.build());
        String body = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
        return new JSONObject(body).getJSONObject("data").getString("token");
    }

    static void loginAs(String role, String token) {
        pref().setUserRole(role);
        pref().setToken(token);
        pref().setLoginStatus(UserPreferences.LOGIN_OK);
    }

    static String point(String address, double lat, double lng) {
        return "{\"lat\":\"" + lat + "\",\"lng\":\"" + lng + "\",\"address\":\"" + address
                + "\",\"province\":\"广东省\",\"city\":\"广州市\",\"district\":\"天河区\"}";
    }

    /** Posts a request as the client screen does, with the given travel path; returns its id. */
    static int requestTruck(String token, String note, String... path) throws Exception {
        String data = "{\"date\":\"20270105\",\"time\":\"0930\",\"travel_path\":[" + String.join(",", path) + "],"
                + "\"truck\":{\"type\":\"轻货\",\"weight\":\"2-5吨\",\"iron_case\":0,\"canvas\":0,\"lifting_board\":0},"
                + "\"goods\":{\"weight\":\"2吨以下\",\"fragile\":0},"
                + "\"price\":{\"request_quotation\":1,\"proposed_price\":\"\",\"include_tolls\":1,\"use_highways\":0},"
                + "\"special_requests\":{\"num_of_staff_following\":\"0\",\"other_note\":\"" + note + "\",\"follow_to_return\":0}}";
        return call("POST", "/transaction/request_truck", "token", token, "data", data).getJSONObject("data").getInt("transaction_id");
    }

    static int firstQuotation(String client, int tid) throws Exception {
        return call("GET", "/transaction/get_quotation_list", "token", client, "transaction_id", "" + tid)
                .getJSONArray("data").getJSONObject(0).getInt("quotation_id");
    }
}
