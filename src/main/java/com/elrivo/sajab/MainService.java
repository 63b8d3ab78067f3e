/*
 * Runs as a sticky background service that copies every location fix into Main's static latitude
 * and longitude and, every 20 seconds, pushes unsent rows of the local data table to the server.
 * onStartCommand registers network and GPS updates, opens TableMain once and (re)starts the
 * repeating runnable; onDestroy removes the updates, closes the database and nulls context. Each
 * tick starts an UpdateTask only if no upload pass is running, a network is connected and
 * Main.imei is non-empty. The task posts each row through Routins.sendData, uploads its image on
 * an ok reply, then deletes the row.
 */
package com.elrivo.sajab;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.List;

import okhttp3.FormBody;

public class MainService extends Service implements LocationListener {
    /**
     * Created with the service, so the runnable runs on the main thread; UpdateTask moves the
     * network work off it.
     */
    private final Handler handler = new Handler();
    private TableMain db;
    /**
     * Doubles as an alive flag: onDestroy sets it to null, which ends the runnable loop and makes
     * a running UpdateTask stop early.
     */
    private Context context = this;
    /**
     * Cleared at the start of doInBackground and set again after the loop, so ticks during an
     * upload pass don't start a second one.
     */
    private boolean update_enabled = true;

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        db.close();
        context = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum interval of 1 ms and distance of 1 m pass nearly every fix to
        // onLocationChanged, and fixes from both providers overwrite the same fields.
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);

        // Created only on the first start; later start commands reuse the open database.
        if (db == null) {
            db = new TableMain(context);
            db.open();
        }

        // Dropping pending callbacks before posting keeps repeated start commands from stacking
        // several 20-second loops.
        handler.removeCallbacks(runnable);
        handler.post(runnable);

        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system restart the service after killing it, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    public void onLocationChanged(Location loc) {
        Log.d("msg", loc.getLatitude() + "-" + loc.getLongitude());
        Main.latitude = loc.getLatitude();
        Main.longitude = loc.getLongitude();
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Returning without re-posting ends the loop once the service is destroyed.
            if (context == null) {
                return;
            }
            if (update_enabled && Routins.isNetworkAvailable(context)) {
                if (Main.imei.length() > 0) {
                    new UpdateTask().execute(0);
                }
            }
            handler.postDelayed(this, 1000 * 20);
        }
    };

    @SuppressLint("StaticFieldLeak")
    class UpdateTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... unused) {
            update_enabled = false;
            // Only rows still marked unsent, oldest key first.
            List<Data> datas = db.searchData("where (sent='0') order by kindex asc");
            for (Data data : datas) {
                FormBody.Builder fb = new FormBody.Builder();
                fb.add("action", "save");
                fb.add("imei", Main.imei);
                fb.add("station_index", String.valueOf(data.station_index));
                fb.add("ha", String.valueOf(data.ha));
                fb.add("hb", String.valueOf(data.hb));
                String str = Routins.sendData(fb.build());
                // Reply fields are split on "~"; a failed request gives "" from sendData, so a[0]
                // isn't "ok" and the row stays for the next pass. For a reply "ok~x~y~42", a row
                // with an image uploads it under index 42.
                String[] a = str.split("~");

                if (context == null) {
                    return false;
                }
                if (a[0].equals("ok")) {
                    if (data.image.length() > 0) {
                        int data_index = Integer.valueOf(a[3]);
                        File fl = new File(Main.MEDIA_PATH + "/" + data.image);
                        if (fl.exists()) {
                            boolean uploaded = Routins.uploadFileTo(data_index, fl);
                            if (context == null) {
                                return false;
                            }
                            // On a failed upload both the row and the image stay, so the next pass
                            // resends the whole row.
                            if (!uploaded) {
                                continue;
                            }
                            // The image is deleted only after a successful upload; if the file is
                            // missing the row is still removed.
                            fl.delete();
                        }
                    }
                    // Sent rows are deleted rather than marked sent, so they drop out of the next
                    // search.
                    db.runSql("delete from data where (kindex='" + data.kindex + "')");
                }
            }
            update_enabled = true;
            return true;
        }
    }
}
