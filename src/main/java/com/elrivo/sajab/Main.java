package com.elrivo.sajab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

/**
 * The launcher activity. It loads the saved device id, prepares the media folder, starts the
 * background service and opens the home screen. It also holds the state the app shares.
 */
public class Main extends Activity {
    static String imei = "";
    static double latitude = 0;
    static double longitude = 0;
    static String MEDIA_PATH = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imei = getSharedPreferences("settings", MODE_PRIVATE).getString("imei", "");

        File media = new File(getExternalFilesDir(null), "media");
        //noinspection ResultOfMethodCallIgnored
        media.mkdirs();
        MEDIA_PATH = media.getAbsolutePath();

        startService(new Intent(this, MainService.class));
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    static void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
