/*
 * Shows a full-screen map with a blinking marker at the position held in Main.latitude and
 * Main.longitude, and opens a data-entry card whenever that position comes within 150 metres of a
 * station. onCreate opens TableMain, loads the status-0 stations, starts two self-reposting
 * handler loops, checks that high-accuracy location is enabled, and starts UpdateTask to refresh
 * the station table when a network is up. runnable_connection blinks and moves the marker and
 * flags a lost connection every 700 ms. runnable_station picks or drops the current station every
 * 5 s, and the send button stores a Data record for it. After onDestroy, context is null, which
 * stops both loops and any late callbacks.
 */
package com.elrivo.sajab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.FormBody;

@SuppressWarnings({"FieldCanBeLocal"})
public class HomeActivity extends AppCompatActivity implements OnMapReadyCallback {
    // Kept so the anonymous listeners and callbacks below can pass the activity where `this` would
    // be the listener itself.
    private final Activity activity = this;
    // Set to null in onDestroy. The runnables, the back-press timer and onPostExecute test it to
    // tell that the activity is gone.
    private Context context = this;
    // Request codes let onActivityResult tell the image picker's answer apart from the
    // location-settings dialog's answer.
    private final int REQUEST_CODE_PICK_IMAGE = 1;
    private final int REQUEST_CODE_LOCATION_RESULT = 2;
    private final int ANIMATION_SPEED = 300;
    private TableMain db;
    private GoogleMap google_map;
    private GoogleApiClient mGoogleApiClient;
    // Kept so onDestroy can tell whether the background refresh still needs the open database.
    private AsyncTask<Integer, Integer, Boolean> update_task = null;
    private final Handler handler = new Handler();
    // Null until onMapReady adds it. Its tag holds 0 or 1 to choose which icon runnable_connection
    // shows next.
    private Marker marker = null;
    // The record being filled for the current station. It is replaced when a station comes into
    // range and when "new data" is tapped. Its image holds a full path until saved, and only a
    // file name after.
    private Data data = new Data();
    // Only stations with status 0. current_station indexes into this list, and -1 means no station
    // is in range.
    private List<Station> station_arr = new ArrayList<>(0);
    private int current_station = -1;
    // 0 means the next back press only warns. 1 means it leaves the screen. A delayed runnable
    // sets it back to 0 after one second.
    private int tap_counter = 0;
    private boolean is_full_screen = false;
    // Set true by a successful settings check or by RESULT_OK from the resolution dialog. Until
    // then runnable_station does nothing but repost itself.
    private boolean is_location_available = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is opened once here and stays open for the activity's life. It is closed in
        // onDestroy, or in onPostExecute if an update is still running.
        db = new TableMain(context);
        db.open();
        station_arr = db.searchStation("where (status='0')");

        // The station_count and unsent_data strings hold the literal word "count", which is
        // replaced by the number. For example, 12 loaded stations put "12" in its place.
        setContentView(R.layout.home_activity);
        ((TextView) findViewById(R.id.txt_station_count)).setText(getString(R.string.station_count).replace("count", String.valueOf(station_arr.size())));
        ((EditText) findViewById(R.id.edittext_imei)).setText(Main.imei);
        ((EditText) findViewById(R.id.edittext_imei)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each keystroke copies the whole field into Main.imei and the "imei" preference. The
            // next UpdateTask request sends whatever the field holds at that moment.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Main.imei = s.toString();
                SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit_setting = settings.edit();
                edit_setting.putString("imei", Main.imei);
                edit_setting.apply();
            }
        });

        // getMapAsync calls onMapReady later, so google_map and marker stay null until then.
        // requireNonNull throws if the fragment has no view yet.
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        mapFragment.getMapAsync(this);
        ViewGroup.LayoutParams params = Objects.requireNonNull(mapFragment.getView()).getLayoutParams();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The map is made as tall as the screen in pixels plus 30 dp converted by
        // Routins.dipToPixels.
        params.height = displaymetrics.heightPixels + Routins.dipToPixels(context, 30F);
        mapFragment.getView().setLayoutParams(params);

        // Unsent records (sent='0') are counted only here. A save made on this screen does not
        // update the label.
        List<Data> result = db.searchData("where (sent='0')");
        if (result.size() > 0) {
            findViewById(R.id.txt_unsent_data).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_unsent_data)).setText(getString(R.string.unsent_data).replace("count", String.valueOf(result.size())));
        } else {
            findViewById(R.id.txt_unsent_data).setVisibility(View.GONE);
        }

        // Both loops run once right away, and each then reposts itself on the same handler.
        handler.post(runnable_connection);
        handler.post(runnable_station);

        mGoogleApiClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> settingsResult = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        settingsResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                Status status = result.getStatus();
                // SUCCESS enables the proximity loop. RESOLUTION_REQUIRED shows the system dialog,
                // whose answer comes back to onActivityResult with REQUEST_CODE_LOCATION_RESULT.
                // Any other status code leaves is_location_available false, so no station card is
                // ever shown.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        is_location_available = true;
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(activity, REQUEST_CODE_LOCATION_RESULT);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e("msg", "error", e);
                        }
                        break;
                }
            }
        });

        // With no network no update runs, so the progress view is hidden at once. Otherwise
        // onPostExecute hides it. While it is visible, back presses and clicks are ignored.
        if (Routins.isNetworkAvailable(context)) {
            update_task = new UpdateTask().execute(0);
        } else {
            findViewById(R.id.progress).setVisibility(View.GONE);
        }

        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.txt_header_title)), Routins.getTypeface(this));
    }

    @Override
    public void onDestroy() {
        // After context is set to null, both handler loops return at their next tick without
        // reposting, so they stop.
        mGoogleApiClient.disconnect();
        // A running UpdateTask still writes the station table: its onPostExecute closes db then.
        if (update_task == null || update_task.getStatus() == AsyncTask.Status.FINISHED)
            db.close();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the station update's progress view is showing.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;

        // An open settings drawer is closed first, and the exit count starts over.
        if (((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END)) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.END);
            tap_counter = 0;
            return;
        }

        // Leaving needs two presses within 1000 ms. The first press sets tap_counter to 1 and
        // shows a toast. The delayed runnable resets it unless the activity is already destroyed.
        if (tap_counter == 0) {
            tap_counter++;
            Main.showToast(activity, getString(R.string.tap_again));
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (context == null)
                        return;

                    tap_counter = 0;
                }
            }, 1000);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Cancelling the location dialog only shows a toast, so is_location_available stays false
        // for the rest of this activity.
        if (requestCode == REQUEST_CODE_LOCATION_RESULT) {
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    Main.showToast(activity, getString(R.string.no_gps));
                    break;
                case Activity.RESULT_OK:
                    is_location_available = true;
                    break;
            }
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            // The camera writes straight to temp.jpg. A gallery pick is resolved to a file path
            // through the MediaStore DATA column and copied to temp.jpg. If there is no such path or
            // that source file does not exist, the image is cleared and nothing is shown.
            this.data.image = Main.MEDIA_PATH + "/temp.jpg";
            File file = new File(this.data.image);
            if (!file.exists()) {
                // Here `data` is the result Intent parameter, which hides the field. The record is
                // reached through this.data.
                Uri selected_image = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selected_image, filePath, null, null, null);
                String picturePath = null;
                if (c != null) {
                    if (c.moveToFirst())
                        picturePath = c.getString(c.getColumnIndex(filePath[0]));
                    c.close();
                }
                // A null path becomes "", which never exists, so the image is cleared.
                file = new File(picturePath == null ? "" : picturePath);
                if (!file.exists()) {
                    this.data.image = "";
                    return;
                }

                Routins.copyFile(file.getAbsolutePath(), new File(this.data.image).getAbsolutePath());
            }

            file = new File(this.data.image);
            if (file.exists()) {
                // The image is decoded, passed through Routins.resizeBitmap with 600, and written
                // back over temp.jpg as JPEG at quality 100, so the stored file is the resized
                // one. If writing fails, the error is only logged, and data.image still names
                // temp.jpg.
                Bitmap bmptemp = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
                bmptemp = Routins.resizeBitmap(bmptemp, 600);

                try {
                    FileOutputStream fOut = new FileOutputStream(file);
                    bmptemp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.close();
                    ((ImageView) findViewById(R.id.img_attachment)).setImageBitmap(bmptemp);
                    findViewById(R.id.img_attachment).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("msg", "error", e);
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The camera starts at zoom 10 over the position in Main. The marker starts with tag 0 and
        // the blue icon, matching the first branch of runnable_connection.
        google_map = googleMap;
        google_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        google_map.getUiSettings().setZoomControlsEnabled(false);
        google_map.getUiSettings().setCompassEnabled(false);
        google_map.getUiSettings().setAllGesturesEnabled(true);

        LatLng latlng = new LatLng(Main.latitude, Main.longitude);
        google_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 10));

        MarkerOptions options = new MarkerOptions();
        Bitmap marker_icon = BitmapFactory.decodeResource(getResources(), R.drawable.circle_blue);
        marker_icon = Routins.resizeBitmap(marker_icon, Routins.dipToPixels(context, 32));
        options.position(latlng);
        options.icon(BitmapDescriptorFactory.fromBitmap(marker_icon));
        options.anchor(0.5F, 0.5F);
        marker = google_map.addMarker(options);
        marker.setTag(0);
    }

    // The id checks are separate ifs rather than one chain, and only the fullscreen and
    // set-location checks are joined by else. Every check is skipped while the update's progress
    // view is visible.
    public void onClick(View view) {
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;

        if (view.getId() == R.id.img_back) {
            // Setting the counter to 1 makes onBackPressed leave at once unless the drawer is
            // open.
            tap_counter = 1;
            onBackPressed();
        }

        if (view.getId() == R.id.img_settings) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.END);
        }

        if (view.getId() == R.id.imageview_fullscreen) {
            is_full_screen = !is_full_screen;

            if (is_full_screen) {
                ((ImageView) findViewById(R.id.imageview_fullscreen)).setImageResource(R.drawable.full_screen_exit_black);
                // The header slides up by 100 pixels and fades out. Leaving full screen reverses
                // both.
                findViewById(R.id.lin_header).animate().setDuration(ANIMATION_SPEED).translationY(-100).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        findViewById(R.id.lin_header).clearAnimation();
                    }
                });
            } else {
                ((ImageView) findViewById(R.id.imageview_fullscreen)).setImageResource(R.drawable.full_screen_black);
                findViewById(R.id.lin_header).animate().setDuration(ANIMATION_SPEED).translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        findViewById(R.id.lin_header).clearAnimation();
                    }
                });
            }
        } else if (view.getId() == R.id.imageview_set_location) {
            // Recentres the map on the position in Main without changing the zoom.
            LatLng latlng = new LatLng(Main.latitude, Main.longitude);
            google_map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
        }

        if (view.getId() == R.id.btn_attachment) {
            Routins.hideKeypad(context, HomeActivity.this.getCurrentFocus());
            // temp.jpg is deleted before picking. In onActivityResult, its existence afterwards
            // then means the camera wrote it.
            File f = new File(Main.MEDIA_PATH + "/temp.jpg");
            if (f.exists())
                //noinspection ResultOfMethodCallIgnored
                f.delete();

            Intent intent = Routins.cameraGalleryIntent(context, f.getAbsolutePath());
            // The attachment is reset only when some app can handle the intent, so a previous
            // image can't be saved with the new record.
            if (intent.resolveActivity(getPackageManager()) != null) {
                data.image = "";
                findViewById(R.id.img_attachment).setVisibility(View.GONE);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            }
        }

        if (view.getId() == R.id.btn_new_data) {
            // A fresh record keeps the current station's index. The form fields are cleared while
            // the card is shrunk to zero, and then it grows back.
            data = new Data();
            data.station_index = station_arr.get(current_station).kindex;

            findViewById(R.id.scroll_save_data).animate().setDuration(ANIMATION_SPEED).scaleX(0).scaleY(0)
                    .alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    findViewById(R.id.scroll_save_data).clearAnimation();
                    ((EditText) findViewById(R.id.edittext_ha)).setText("");
                    ((EditText) findViewById(R.id.edittext_hb)).setText("");
                    findViewById(R.id.lin_save_data).setVisibility(View.VISIBLE);
                    findViewById(R.id.lin_data_saved).setVisibility(View.GONE);
                    findViewById(R.id.img_attachment).setVisibility(View.GONE);
                    findViewById(R.id.scroll_save_data).animate().setDuration(ANIMATION_SPEED).scaleX(1)
                            .scaleY(1).alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            findViewById(R.id.scroll_save_data).clearAnimation();
                        }
                    });
                }
            });
        }

        if (view.getId() == R.id.btn_send) {
            Routins.hideKeypad(context, HomeActivity.this.getCurrentFocus());
            String ha = ((EditText) findViewById(R.id.edittext_ha)).getText().toString();
            String hb = ((EditText) findViewById(R.id.edittext_hb)).getText().toString();

            // An empty ha field, or one holding only the decimal point, aborts the save without any
            // message.
            if (ha.length() == 0 || ha.equals("."))
                return;
            data.ha = Double.valueOf(ha);

            // hb is required only for stations whose hb is 0, the same rule runnable_station uses
            // to show edittext_hb. Otherwise data.hb keeps its Data default.
            if (station_arr.get(current_station).hb == 0) {
                if (hb.length() == 0 || hb.equals("."))
                    return;
                data.hb = Double.valueOf(hb);
            }

            // The new kindex is the highest stored kindex plus one, or 1 for an empty table. For
            // example, a highest value of 41 gives 42.
            List<Data> result = db.searchData("order by kindex desc limit 0,1");
            int max = 1;
            if (result.size() > 0) {
                max = result.get(0).kindex + 1;
            }
            data.kindex = max;

            // An attached image is renamed to "<kindex>.jpg" in MEDIA_PATH, and data.image then
            // holds only that file name. For example, kindex 42 stores "42.jpg". If the file is
            // gone, data.image keeps its full path.
            if (data.image.length() > 0) {
                File f = new File(data.image);
                if (f.exists()) {
                    data.image = max + ".jpg";
                    //noinspection ResultOfMethodCallIgnored
                    f.renameTo(new File(Main.MEDIA_PATH + "/" + data.image));
                }
            }

            // The record is stored before the card swaps to the saved panel. Tapping send again
            // keeps the same data object.
            db.addData(data);

            findViewById(R.id.scroll_save_data).animate().setDuration(ANIMATION_SPEED).scaleX(0).scaleY(0)
                    .alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    findViewById(R.id.scroll_save_data).clearAnimation();
                    findViewById(R.id.lin_save_data).setVisibility(View.GONE);
                    findViewById(R.id.lin_data_saved).setVisibility(View.VISIBLE);
                    findViewById(R.id.img_attachment).setVisibility(View.GONE);
                    findViewById(R.id.scroll_save_data).animate().setDuration(ANIMATION_SPEED).scaleX(1)
                            .scaleY(1).alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            findViewById(R.id.scroll_save_data).clearAnimation();
                        }
                    });
                }
            });
        }
    }

    // Toggling the tag every 700 ms swaps between blue and light blue icons, so one full blink
    // cycle takes 1.4 s. Each tick also moves the marker to the latest position in Main.
    private final Runnable runnable_connection = new Runnable() {
        public void run() {
            if (context == null)
                return;

            if (marker != null) {
                // The tag was stored as an Integer 0 in onMapReady, so the cast unboxes it.
                int tag = (int) marker.getTag();
                tag = tag == 0 ? 1 : 0;
                marker.setTag(tag);
                Bitmap marker_icon;
                if (tag == 0) {
                    marker_icon = BitmapFactory.decodeResource(getResources(), R.drawable.circle_blue);
                    marker_icon = Routins.resizeBitmap(marker_icon, Routins.dipToPixels(context, 32));
                } else {
                    marker_icon = BitmapFactory.decodeResource(getResources(), R.drawable.circle_light_blue);
                    marker_icon = Routins.resizeBitmap(marker_icon, Routins.dipToPixels(context, 32));
                }
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(marker_icon));
                marker.setPosition(new LatLng(Main.latitude, Main.longitude));
            }


            // The header's tag holds the real title while "no internet" is shown. When the network
            // returns, the title is written back from the tag.
            if (Routins.isNetworkAvailable(context)) {
                String txt = (String) findViewById(R.id.txt_header_title).getTag();
                if (txt != null && txt.length() > 0) {
                    ((TextView) findViewById(R.id.txt_header_title)).setText(txt);
                }
            } else {
                String txt = (String) findViewById(R.id.txt_header_title).getTag();
                // The title is saved only when the tag is empty. Later offline ticks therefore
                // never save the no_internet text over it.
                if (txt == null || txt.length() == 0) {
                    findViewById(R.id.txt_header_title).setTag(((TextView) findViewById(R.id.txt_header_title)).getText().toString());
                }
                ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
            }

            handler.postDelayed(this, 700);
        }
    };

    // Every 5 s, this either picks a station near the position in Main or checks whether the
    // selected one is still in range.
    private final Runnable runnable_station = new Runnable() {
        public void run() {
            if (context == null)
                return;

            if (is_location_available) {
                Location center = new Location("gps");
                center.setLatitude(Main.latitude);
                center.setLongitude(Main.longitude);

                // Stations are scanned in list order, and the first one within 150 m is taken, not
                // the nearest. Distance is truncated to whole metres, so 150.9 m becomes 150 and
                // counts as in range.
                if (current_station == -1) {
                    for (int i = 0; i < station_arr.size(); i++) {
                        Location pin = new Location("gps");
                        pin.setLatitude(station_arr.get(i).latitude);
                        pin.setLongitude(station_arr.get(i).longitude);
                        int distance = (int) center.distanceTo(pin);
                        if (distance <= 150) {
                            data = new Data();
                            data.station_index = station_arr.get(i).kindex;
                            current_station = i;
                            if (station_arr.get(i).hb == 0) {
                                findViewById(R.id.edittext_hb).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.edittext_hb).setVisibility(View.GONE);
                            }

                            // The card is set to scale 0 before it becomes visible, so the
                            // animation grows it from nothing. The shadow appears only when the
                            // animation ends.
                            findViewById(R.id.scroll_save_data).setScaleX(0);
                            findViewById(R.id.scroll_save_data).setScaleY(0);
                            findViewById(R.id.scroll_save_data).setVisibility(View.VISIBLE);
                            findViewById(R.id.lin_save_data).setVisibility(View.VISIBLE);
                            findViewById(R.id.img_attachment).setVisibility(View.GONE);
                            findViewById(R.id.lin_data_saved).setVisibility(View.GONE);
                            ((EditText) findViewById(R.id.edittext_ha)).setText("");
                            ((EditText) findViewById(R.id.edittext_hb)).setText("");

                            // The station_name string holds the literal words "name" and
                            // "distance". For example, a station 87 m away gets "87" in place of
                            // "distance".
                            String msg = getString(R.string.station_name);
                            msg = msg.replace("name", station_arr.get(i).name);
                            msg = msg.replace("distance", String.valueOf(distance));
                            ((TextView) findViewById(R.id.txt_station_name)).setText(msg);
                            findViewById(R.id.scroll_save_data).animate().setDuration(ANIMATION_SPEED).scaleX(1).scaleY(1).alpha(1).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    findViewById(R.id.scroll_save_data).clearAnimation();
                                    findViewById(R.id.lin_shadow).setVisibility(View.VISIBLE);
                                }
                            });

                            // In full screen, a newly found station brings the header back and
                            // sets the icon to the enter-full-screen image.
                            if (is_full_screen) {
                                ((ImageView) findViewById(R.id.imageview_fullscreen)).setImageResource(R.drawable.full_screen_black);
                                findViewById(R.id.lin_header).animate().setDuration(ANIMATION_SPEED).translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        findViewById(R.id.lin_header).clearAnimation();
                                    }
                                });
                            }

                            break;
                        }
                    }
                } else {
                    // While a station is selected, the distance text is refreshed every tick,
                    // whatever other stations are nearby.
                    Location pin = new Location("gps");
                    pin.setLatitude(station_arr.get(current_station).latitude);
                    pin.setLongitude(station_arr.get(current_station).longitude);
                    int distance = (int) center.distanceTo(pin);
                    String msg = getString(R.string.station_name);
                    msg = msg.replace("name", station_arr.get(current_station).name);
                    msg = msg.replace("distance", String.valueOf(distance));
                    ((TextView) findViewById(R.id.txt_station_name)).setText(msg);
                    // The same 150 m limit is used to enter and to leave, so 150 m keeps the
                    // station and 151 m drops it. The card shrinks and hides, and the next scan
                    // starts from the top of the list.
                    if (distance > 150) {
                        current_station = -1;
                        findViewById(R.id.scroll_save_data).animate().setDuration(ANIMATION_SPEED).scaleX(0).scaleY(0).alpha(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                findViewById(R.id.scroll_save_data).clearAnimation();
                                findViewById(R.id.scroll_save_data).setVisibility(View.GONE);
                                findViewById(R.id.lin_shadow).setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }

            handler.postDelayed(this, 5000);
        }
    };

    // Runs the station refresh off the UI thread. It posts action=data and the current imei
    // through Routins.sendData. A non-empty reply replaces the whole station table.
    @SuppressLint("StaticFieldLeak")
    private class UpdateTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Stays null when the reply is empty. onPostExecute then keeps the old list.
         */
        private List<Station> stations = null;

        protected Boolean doInBackground(final Integer... args) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "data");
            builder.add("imei", Main.imei);

            String result = Routins.sendData(builder.build());

            if (result.length() > 0) {
                // The table is emptied before the new rows go in, so it holds exactly the stations
                // in this reply.
                db.runSql("delete from station");
                stations = new ArrayList<>();

                // Each reply line is split on '~'. Only lines whose first field is "station" are
                // read. Fields 1 to 10 are, in order, longitude, latitude, status, name,
                // description, price, ha, hb, multi and kindex.
                String[] split_result = result.split("\n");
                for (String s : split_result) {
                    String[] line = s.split("~");
                    if (line[0].equals("station")) {
                        Station station = new Station();
                        station.longitude = Double.valueOf(line[1]);
                        station.latitude = Double.valueOf(line[2]);
                        station.status = Integer.valueOf(line[3]);
                        station.name = line[4];
                        station.description = line[5];
                        station.price = Integer.valueOf(line[6]);
                        station.ha = Integer.valueOf(line[7]);
                        station.hb = Integer.valueOf(line[8]);
                        station.multi = Double.valueOf(line[9]);
                        station.kindex = Integer.valueOf(line[10]);
                        // The reply encodes line breaks in descriptions as "::", and they are
                        // turned back into newlines.
                        station.description = station.description.replace("::", "\n");
                        // Every station goes into the table, but only status 0 goes into the
                        // list that onPostExecute makes station_arr. This matches the "status='0'"
                        // query in onCreate, so the in-memory list means the same thing after an
                        // update as after a restart.
                        if (station.status == 0)
                            stations.add(station);
                        db.addStation(station);
                    }
                }
            }

            // The Boolean is always true, and onPostExecute does not read it.
            return true;
        }

        protected void onPostExecute(final Boolean result) {
            // The activity may have been destroyed while the request ran. In that case no views
            // are touched and the database, left open by onDestroy, is closed.
            if (context == null) {
                db.close();
                return;
            }

            // The selection is reset because current_station indexed the old list. The card and
            // shadow are hidden, and the next proximity tick can open them again.
            if (stations != null) {
                station_arr = stations;
                current_station = -1;
                findViewById(R.id.scroll_save_data).setVisibility(View.GONE);
                findViewById(R.id.lin_shadow).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.txt_station_count)).setText(getString(R.string.station_count).replace("count", String.valueOf(station_arr.size())));
            Main.showToast(activity, getString(R.string.station_updated));
            findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }
}
