package com.elrivo.sajab;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, with its server reached through the JVM's HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    final MockWebServer server = new MockWebServer();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The progress spinner animates for ever: frames must wait for the test to move the clock.
        ShadowChoreographer.setPaused(true);
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Main.latitude = 0;
        Main.longitude = 0;
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    Main launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Main.class, launcher).setup().get();
    }

    /** Launches the app and opens the home screen once the station update has had the given reply. */
    HomeActivity openHome(String stationReply) throws Exception {
        server.enqueue(new MockResponse().setBody(stationReply));
        Intent home = shadowOf(launch()).getNextStartedActivity();
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000 && !done.call(); i++) {
            tick(10);
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Runs the main looper for the given time in frame-sized steps, so that animations run too. */
    static void tick(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    TableMain openDb() {
        TableMain db = new TableMain(app);
        db.open();
        return db;
    }
}
