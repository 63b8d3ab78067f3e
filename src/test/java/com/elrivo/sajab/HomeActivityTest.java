/*
 * Drives the home screen through AppHarness. Each test seeds the database with stations or
 * readings, opens home against a queued server reply, then sets Main.latitude and Main.longitude,
 * clicks views and advances the looper. It checks views, toasts and stored rows. View state is
 * read only after enough ticks for the panel, header or blink animations to settle, which is why
 * most steps are followed by tick(700) or moveTo. Tests share nothing except the database and
 * Main's static fields, which the harness resets for latitude and longitude.
 */
package com.elrivo.sajab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppHarness {
    // Metres per degree of latitude at the equator, where the test stations stand.
    private static final double METRE = 1 / 110574.27;

    /**
     * Each test assigns this field before using the view helpers below, because they all read from
     * it.
     */
    private HomeActivity home;

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    /**
     * Opens and closes its own TableMain, so the row is committed before the home screen loads it.
     * Longitude is never set here. Tests call this before openHome.
     */
    private void addStation(int kindex, String name, int hb, double latitude) {
        TableMain db = openDb();
        Station st = new Station();
        st.kindex = kindex;
        st.name = name;
        st.hb = hb;
        st.latitude = latitude;
        db.addStation(st);
        db.close();
    }

    /** Moves the phone and lets the station check (every 5 s) and the panel's animation run. */
    private void moveTo(double latitude, double longitude) {
        Main.latitude = latitude;
        Main.longitude = longitude;
        // 5600 ms of looper time covers one full 5 s check plus 600 ms for the panel's slide.
        tick(5600);
    }

    @Test
    public void stationUpdateRefillsTableAndShowsStatusZeroCount() throws Exception {
        // Row 99 is not in the reply. Only three rows remain afterwards, which proves the update
        // replaced the table rather than adding to it.
        addStation(99, "gone", 1, 0);
        // Each line is split on '~'. The "other~line" entry does not start with station and is
        // expected to be skipped, and "first::second" is expected back as a two-line description.
        home = openHome("station~51.1~35.1~0~A~first::second~10~1~2~1.5~1\n"
                + "station~51.2~35.2~1~B~closed~10~1~2~1.0~2\n"
                + "other~line\n"
                + "station~51.3~35.3~0~C~third~10~1~0~1.0~3\n");

        RecordedRequest request = server.takeRequest();
        // The station update is a form POST whose body begins with the data action and the device
        // id.
        assertTrue(request.getBody().readUtf8().startsWith("action=data&imei="));
        List<Station> stored = openDb().searchStation("order by kindex");
        assertEquals(3, stored.size());
        assertEquals("first\nsecond", stored.get(0).description);
        // The third field of the first line, 35.1, is stored as latitude.
        assertEquals(35.1, stored.get(0).latitude, 0);
        // The count shows 2 while 3 rows are stored, so the count leaves one stored station out.
        assertEquals("Stations: 2", text(R.id.txt_station_count));
        assertEquals(home.getString(R.string.station_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyServerReplyKeepsStationTable() throws Exception {
        addStation(7, "kept", 1, 0);
        // An empty body carries no station lines, and the existing table is left as it was.
        home = openHome("");

        assertEquals(1, openDb().searchStation("").size());
        assertEquals("Stations: 1", text(R.id.txt_station_count));
    }

    private ActivityController<HomeActivity> startHomeWithSlowReply(String stationReply) {
        // Delaying the headers by 2 s keeps the update in flight, so the test can act while the
        // progress spinner is still shown.
        server.enqueue(new MockResponse().setBody(stationReply).setHeadersDelay(2, TimeUnit.SECONDS));
        // Unlike openHome, this does not wait for the progress view to hide.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, shadowOf(launch()).getNextStartedActivity()).setup();
        home = controller.get();
        return controller;
    }

    @Test
    public void stationUpdateWhilePanelIsOpenStartsMatchingAnew() throws Exception {
        addStation(1, "Well", 4, 0);
        startHomeWithSlowReply("station~0~0~1~Well~closed~10~1~4~1.0~1\n");
        // tick advances only the looper's clock, not real time, so the delayed reply has not
        // arrived when the panel and spinner are checked.
        moveTo(0, 0);
        assertTrue(shown(R.id.scroll_save_data) && shown(R.id.progress));

        // waitFor sleeps in real time, which lets the 2 s reply arrive and the update finish.
        waitFor(() -> !shown(R.id.progress));
        // Once the table holds the reply's row, standing at the same spot no longer opens the
        // panel. Matching ran again on the new rows instead of keeping the panel open.
        moveTo(0, 0);
        assertFalse(shown(R.id.scroll_save_data));
    }

    @Test
    public void stationUpdateFinishesAfterHomeIsClosed() throws Exception {
        ActivityController<HomeActivity> controller = startHomeWithSlowReply("station~0~0~0~Well~open~10~1~4~1.0~1\n");
        tick(100);
        // The screen is destroyed 100 ms of looper time into the 2 s delay, before any reply.
        controller.pause().stop().destroy();

        // The row appearing afterwards shows that the update still stores its reply without the
        // screen.
        waitFor(() -> openDb().searchStation("").size() == 1);
    }

    @Test
    public void typedDeviceIdIsKeptInSettings() throws Exception {
        home = openHome("");
        ((EditText) home.findViewById(R.id.edittext_imei)).setText("dev42");

        // There is no save button: typing alone updates both Main.imei and the settings file.
        assertEquals("dev42", Main.imei);
        assertEquals("dev42", app.getSharedPreferences("settings", 0).getString("imei", null));
    }

    @Test
    public void serviceLocationMovesBlinkingMarker() throws Exception {
        // The service is started before the location is simulated, because the marker follows the
        // location the service receives.
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        home = openHome("");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.5);
        location.setLongitude(51.5);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        tick(10);
        // marker is private in HomeActivity, so it is read through reflection.
        Field field = HomeActivity.class.getDeclaredField("marker");
        field.setAccessible(true);
        Marker marker = (Marker) field.get(home);
        // The tag is captured before the blink cycle runs. A different tag 700 ms later is taken
        // as proof of the blink.
        Object tag = marker.getTag();

        tick(700);

        assertEquals(35.5, marker.getPosition().latitude, 0);
        assertEquals(51.5, marker.getPosition().longitude, 0);
        assertFalse(tag.equals(marker.getTag()));
    }

    @Test
    public void panelOpensWithin150MetresAndClosesBeyond() throws Exception {
        addStation(1, "Well", 4, 0);
        // Tank stands at latitude 1, about 110 km north of Well, so at most one station is near at
        // a time.
        addStation(2, "Tank", 0, 1);
        home = openHome("");

        // This spot is 150.5 m from Well. It is shown as 150 m, and the panel still opens.
        moveTo(150.5 * METRE, 0);
        assertTrue(shown(R.id.scroll_save_data));
        assertEquals("Well, 150 m away", text(R.id.txt_station_name));
        // Well has hb 4, so no hb field is asked for.
        assertFalse(shown(R.id.edittext_hb));

        // At 151.5 m the phone is beyond 150 m, and the panel closes.
        moveTo(151.5 * METRE, 0);
        assertFalse(shown(R.id.scroll_save_data));

        // At latitude 1 the phone stands on Tank, 0 m away. Tank's hb of 0 makes the panel ask for
        // hb.
        moveTo(1, 0);
        assertEquals("Tank, 0 m away", text(R.id.txt_station_name));
        assertTrue(shown(R.id.edittext_hb));
    }

    @Test
    public void gpsOffAsksForResolutionAndCancelShowsNoGps() throws Exception {
        // With the GPS provider off, the location settings check answers RESOLUTION_REQUIRED, and
        // home opens the system location settings for a result.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        addStation(1, "Well", 4, 0);
        home = openHome("");

        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        // While the settings request is unresolved, standing on a station does not open the panel.
        moveTo(0, 0);
        assertFalse(shown(R.id.scroll_save_data));

        // Cancelling the settings screen produces the no_gps toast.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(home.getString(R.string.no_gps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendStoresReadingWithNextKindexAndNewClearsPanel() throws Exception {
        addStation(3, "Tank", 0, 0);
        TableMain db = openDb();
        Data old = new Data();
        old.kindex = 41;
        old.sent = 1;
        // Reading 41 is already sent. The new reading must still take 42, one past the highest
        // kindex, not the first free number among unsent rows.
        db.addData(old);
        home = openHome("");
        moveTo(0, 0);

        ((EditText) home.findViewById(R.id.edittext_ha)).setText("12.5");
        ((EditText) home.findViewById(R.id.edittext_hb)).setText("3");
        click(R.id.btn_send);
        tick(700);

        // station_index 3 is Tank's kindex. sent 0 leaves the reading for the service to send.
        Data saved = db.searchData("where (kindex='42')").get(0);
        assertEquals(3, saved.station_index);
        assertEquals(12.5, saved.ha, 0);
        assertEquals(3, saved.hb, 0);
        assertEquals(0, saved.sent);
        assertTrue(shown(R.id.lin_data_saved));

        // New data empties the fields and brings back the entry form.
        click(R.id.btn_new_data);
        tick(700);
        assertEquals("", text(R.id.edittext_ha));
        assertTrue(shown(R.id.lin_save_data));
    }

    @Test
    public void emptyHaOrAskedHbStoresNothing() throws Exception {
        // Tank's hb of 0 means hb is asked for, so both fields must hold numbers.
        addStation(3, "Tank", 0, 0);
        home = openHome("");
        moveTo(0, 0);

        // The four sends are: empty ha, then "." in ha, then a valid ha with empty hb, then "." in
        // hb. None of them stores a row.
        click(R.id.btn_send);
        ((EditText) home.findViewById(R.id.edittext_ha)).setText(".");
        click(R.id.btn_send);
        ((EditText) home.findViewById(R.id.edittext_ha)).setText("12.5");
        click(R.id.btn_send);
        ((EditText) home.findViewById(R.id.edittext_hb)).setText(".");
        click(R.id.btn_send);

        assertEquals(0, openDb().searchData("").size());
    }

    /** The phone's media provider, which Android asks to scan the file that the camera will write. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers any call with a file Uri for the path in arg, stored under EXTRA_STREAM. The
         * other methods return nothing.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true marks the provider as loaded.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void cameraPhotoIsResizedShownAndRenamedOnSend() throws Exception {
        // Registered under the MediaStore authority, so the app's media-store calls reach this
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        // An activity for image capture and an activity for ACTION_CHOOSER are registered, so the
        // attachment button finds a camera and a chooser to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        ComponentName chooser = new ComponentName("android", "android.app.Chooser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        addStation(3, "Well", 4, 0);
        home = openHome("");
        moveTo(0, 0);

        click(R.id.btn_attachment);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The camera's output is produced by writing temp.jpg into the media folder before the
        // result is delivered.
        try (FileOutputStream out = new FileOutputStream(Main.MEDIA_PATH + "/temp.jpg")) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, null);

        assertTrue(shown(R.id.img_attachment));
        // The 1200 px wide photo is shown 600 px wide.
        assertEquals(600, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.img_attachment)).getDrawable()).getBitmap().getWidth());
        ((EditText) home.findViewById(R.id.edittext_ha)).setText("1");
        click(R.id.btn_send);
        // On send, temp.jpg becomes 1.jpg, and that name is stored with the reading.
        assertEquals("1.jpg", openDb().searchData("").get(0).image);
        assertTrue(new File(Main.MEDIA_PATH, "1.jpg").exists());
        assertFalse(new File(Main.MEDIA_PATH, "temp.jpg").exists());
    }

    @Test
    public void noCameraOrGalleryAndPickWithoutFilePathAttachNothing() throws Exception {
        home = openHome("");
        // Activities started during launch are cleared, so the next check sees only what the click
        // starts.
        shadowOf(home).clearNextStartedActivities();
        click(R.id.btn_attachment);
        // With no camera or chooser registered, the click starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A result with request code 1 that carries a content Uri with no file path behind it
        // attaches nothing.
        home.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.docs/image/5")));
        assertFalse(shown(R.id.img_attachment));
    }

    @Test
    public void backTwiceLeavesAndFullScreenMovesHeader() throws Exception {
        home = openHome("");

        // The first back press only shows tap_again. The second one finishes the activity.
        home.onBackPressed();
        assertEquals(home.getString(R.string.tap_again), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // The fullscreen toggle fades the header to alpha 0 within 400 ms, and a second click
        // brings it back to 1.
        click(R.id.imageview_fullscreen);
        tick(400);
        assertEquals(0, home.findViewById(R.id.lin_header).getAlpha(), 0);
        click(R.id.imageview_fullscreen);
        tick(400);
        assertEquals(1, home.findViewById(R.id.lin_header).getAlpha(), 0);
    }

    @Test
    public void offlineHidesProgressAtOnceAndHeaderSaysNoInternet() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The online NetworkInfo is kept so it can be restored. A null active network means
        // offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent intent = shadowOf(launch()).getNextStartedActivity();
        // Home is built directly instead of through openHome: offline, the spinner must hide at
        // once without waiting.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();

        assertFalse(shown(R.id.progress));
        tick(700);
        assertEquals(home.getString(R.string.no_internet), text(R.id.txt_header_title));

        // Once the network is restored, the header returns to its normal title within 700 ms.
        shadowOf(cm).setActiveNetworkInfo(online);
        tick(700);
        assertEquals(home.getString(R.string.header_title), text(R.id.txt_header_title));
    }
}
