package com.elrivo.sajab;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent service = shadowOf(main).getNextStartedService();
        Intent home = shadowOf(main).getNextStartedActivity();
        System.out.println(service + " " + home + " " + Main.MEDIA_PATH);
        Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        for (int i = 0; i < 30; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        System.out.println(((TextView) h.findViewById(R.id.txt_station_count)).getText());
        System.out.println(((TextView) h.findViewById(R.id.txt_header_title)).getText());
    }
}
