/*
 * Builds a version-4 database by hand, with old station and data tables holding one row each, and
 * stores a device id. It then checks that opening TableMain empties both tables and clears the
 * device id both in Main.imei and in settings. The old tables have fewer columns, so the empty
 * results show they were recreated rather than reused.
 */
package com.elrivo.sajab;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TableMainTest extends AppHarness {
    @Test
    public void upgradeRecreatesTablesAndClearsDeviceId() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("main_database"), null);
        old.execSQL("create table station (kindex integer primary key, name text)");
        old.execSQL("create table data (kindex integer primary key, ha real)");
        old.execSQL("insert into station values (1, 'old')");
        old.execSQL("insert into data values (1, 2.5)");
        old.setVersion(4);
        old.close();
        app.getSharedPreferences("settings", 0).edit().putString("imei", "dev1").commit();
        // The id is set in memory too, so the test can show that opening the database clears
        // Main.imei.
        Main.imei = "dev1";

        TableMain db = openDb();

        assertEquals(0, db.searchStation("").size());
        assertEquals(0, db.searchData("").size());
        assertEquals("", Main.imei);
        assertEquals("", app.getSharedPreferences("settings", 0).getString("imei", null));
        db.close();
    }
}
