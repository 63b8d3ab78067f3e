/*
 * Checks launch end to end: the device id saved in settings is loaded into Main.imei, the media
 * folder exists, the service and home screen are requested, and Main finishes itself so only home
 * stays open.
 */
package com.elrivo.sajab;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppHarness {
    @Test
    public void startLoadsDeviceIdMakesMediaFolderStartsServiceAndHome() {
        app.getSharedPreferences("settings", 0).edit().putString("imei", "dev9").commit();

        Main main = launch();

        assertEquals("dev9", Main.imei);
        assertTrue(new File(Main.MEDIA_PATH).isDirectory());
        assertEquals(MainService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
