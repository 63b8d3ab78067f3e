/*
 * Boots Main the way Android starts the launcher, then builds the service and home screen that
 * Main asked for, since Robolectric only records those requests. If a location is given, it is fed
 * to the GPS provider. Then, for a fixed wall-clock time, it advances the main looper in 100 ms
 * steps and prints a one-line summary of the home screen whenever that summary changes, along with
 * each new toast. The app's HTTP traffic goes to the given server through the JVM proxy
 * properties, which are set before launch so that the first request already uses them.
 */
package com.elrivo.sajab;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under its host, Robolectric, as Android starts it: not a test. Run it with
 * mvn test -Dtest=AppStart -Dserver=127.0.0.1:PORT [-Dseconds=60] [-Dlocation=LAT,LON]
 * and it prints what the home screen shows while the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String[] server = System.getProperty("server", "127.0.0.1:8099").split(":");
        System.setProperty("http.proxyHost", server[0]);
        System.setProperty("http.proxyPort", server[1]);
        // A paused choreographer draws frames only when the looper is idled below, so the endless
        // spinner cannot keep the loop busy.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        // Main only asked for the service to start. It is built and started here, before the
        // location, so that it is running when the fix arrives.
        Intent service = shadowOf(main).getNextStartedService();
        Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        // The location has the form LAT,LON, for example 35.5,51.5. Latitude is the first number
        // and longitude the second.
        if (System.getProperty("location") != null) {
            String[] at = System.getProperty("location").split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(at[0]));
            location.setLongitude(Double.parseDouble(at[1]));
            shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        }

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        String shown = "";
        int toasts = 0;
        // The seconds property defaults to 60. For example, -Dseconds=10 ends the loop 10 000 ms
        // after this point.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Idling moves the looper's clock, while the real sleep gives the app's network
            // threads wall-clock time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String now = "header: " + text(home, R.id.txt_header_title)
                    + " | " + text(home, R.id.txt_station_count)
                    + " | " + text(home, R.id.txt_unsent_data)
                    + " | panel: " + text(home, R.id.scroll_save_data, R.id.txt_station_name)
                    + " | progress " + (home.findViewById(R.id.progress).getVisibility() == View.VISIBLE ? "shown" : "hidden");
            // Only changes are printed, so a screen that stays the same produces a single line.
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            // A toast is printed only when the shown-toast count grows, and only the latest text
            // is printed, so two toasts within one step print once.
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static String text(HomeActivity home, int id) {
        return text(home, id, id);
    }

    /**
     * shownId decides whether to read id. The panel's station name is read only while the scroll
     * panel is visible; otherwise the result is "-".
     */
    private static String text(HomeActivity home, int shownId, int id) {
        return home.findViewById(shownId).getVisibility() == View.VISIBLE ? ((TextView) home.findViewById(id)).getText().toString() : "-";
    }
}
