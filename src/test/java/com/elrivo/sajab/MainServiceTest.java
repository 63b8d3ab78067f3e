/*
 * Exercises the service's send round against the mock server. Each test stores one unsent reading
 * with a photo, queues replies and starts the service. Success depends on the reply: a save reply
 * of the form ok~…~kindex leads to an upload named by that server kindex, and only a successful
 * upload deletes both the photo and the row. Any other save reply, or a failed upload, leaves both
 * in place. sendOneRound waits for the round to end, so the checks never race the background
 * thread.
 */
package com.elrivo.sajab;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainServiceTest extends AppHarness {
    /**
     * launch runs first because it reads the id from settings (empty here) and sets MEDIA_PATH.
     * Main.imei must therefore be set after it.
     */
    private File unsentReadingWithPhoto() throws Exception {
        launch();
        Main.imei = "dev1";
        File photo = new File(Main.MEDIA_PATH, "7.jpg");
        Files.write(photo.toPath(), "photo-bytes".getBytes());
        TableMain db = openDb();
        Data data = new Data();
        data.kindex = 7;
        data.station_index = 3;
        data.ha = 12.5;
        data.hb = 4;
        data.image = "7.jpg";
        // sent is not set, and the tests later find this reading among sent='0' rows.
        db.addData(data);
        db.close();
        return photo;
    }

    @Test
    public void sendsUnsentReadingUploadsPhotoAndDeletesBoth() throws Exception {
        File photo = unsentReadingWithPhoto();
        // Replies are served in order: the first answers the save, the second the upload.
        server.enqueue(new MockResponse().setBody("ok~dev1~3~55"));
        server.enqueue(new MockResponse().setBody("ok"));

        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        waitFor(() -> !photo.exists());

        RecordedRequest save = server.takeRequest();
        // hb 4 is sent as 4.0 because it is stored as a double.
        assertEquals("action=save&imei=dev1&station_index=3&ha=12.5&hb=4.0", save.getBody().readUtf8());
        RecordedRequest upload = server.takeRequest();
        // kindex=55 comes from the last field of the save reply, not from the local 7. The space
        // closes the URL in the request line.
        assertTrue(upload.getRequestLine().contains("/server.php?action=upload&kindex=55&imei=dev1 "));
        String body = upload.getBody().readUtf8();
        // A multipart part named upload carries the local file name and its bytes, closed by the
        // ***** boundary.
        assertTrue(body.contains("name=\"upload\";filename=\"7.jpg\"\r\n\r\nphoto-bytes\r\n--*****--"));
        // Removal of the row is awaited separately, because it can trail the photo's deletion.
        waitFor(() -> openDb().searchData("").isEmpty());
    }

    /** Starts the service and waits until its first round has made the given requests and ended. */
    private void sendOneRound(int requests) throws Exception {
        MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
        waitFor(() -> server.getRequestCount() == requests);
        Field updateEnabled = MainService.class.getDeclaredField("update_enabled");
        updateEnabled.setAccessible(true);
        // The round has ended when update_enabled is true again after its requests, so the
        // assertions that follow see its final state.
        waitFor(() -> updateEnabled.getBoolean(service));
    }

    @Test
    public void replyOtherThanOkKeepsReading() throws Exception {
        File photo = unsentReadingWithPhoto();
        server.enqueue(new MockResponse().setBody("error~unknown station"));

        sendOneRound(1);
        assertTrue(server.takeRequest().getBody().readUtf8().startsWith("action=save"));

        assertEquals(1, openDb().searchData("where (sent='0')").size());
        assertTrue(photo.exists());
        // Only the save request was made, so no upload was tried after a reply other than ok.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failedUploadKeepsReadingAndPhoto() throws Exception {
        File photo = unsentReadingWithPhoto();
        server.enqueue(new MockResponse().setBody("ok~dev1~3~55"));
        // The upload answers HTTP 500.
        server.enqueue(new MockResponse().setResponseCode(500));

        sendOneRound(2);

        assertEquals(1, openDb().searchData("where (sent='0')").size());
        assertTrue(photo.exists());
    }

    @Test
    public void destroyedServiceTakesNoMoreLocations() {
        launch();
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        tick(100);
        controller.destroy();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.5);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        tick(10);

        // The harness reset latitude to 0. An unchanged 0 shows the location never reached the app
        // after destroy.
        assertEquals(0, Main.latitude, 0);
    }
}
