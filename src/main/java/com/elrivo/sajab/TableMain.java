/*
 * SQLite store for the station and data tables. Callers must call open() before any query and
 * close() when done. Each Station or Data maps to one row: addX inserts one and lets SQLite assign
 * kindex when the field is 0, while searchX runs a select with a caller-supplied SQL tail and maps
 * the columns back by position. An upgrade to a higher schema version drops and recreates both
 * tables, clears the saved and in-memory imei and deletes the files in Main.MEDIA_PATH/data, so
 * all local data is lost.
 */
package com.elrivo.sajab;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TableMain extends SQLiteOpenHelper {
    /**
     * Raising this runs onUpgrade, which wipes both tables, the imei and the media files through
     * reCreate.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "main_database";

    private SQLiteDatabase db_write, db_read;
    private final Context context;

    TableMain(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public void onCreate(SQLiteDatabase db) {
        // The select lists in searchStation and searchData read columns by position, so they must
        // name every column the mapping expects.
        String sql = "create table station (kindex integer primary key, status integer, description text not null, name text not null," +
                " longitude real, latitude real, price integer, ha integer, hb integer, multi real)";
        db.execSQL(sql);

        // kindex integer primary key aliases the SQLite rowid, so an insert without it gets the
        // next free key.
        sql = "create table data (kindex integer primary key, sent integer, image text not null, cdate text not null," +
                " reader_index integer, station_index integer, ha real, hb real, value real)";
        db.execSQL(sql);
    }

    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        reCreate(db);
    }

    private void reCreate(SQLiteDatabase db) {
        db.execSQL("drop table if exists station");
        db.execSQL("drop table if exists data");
        onCreate(db);

        //init imei
        Main.imei = "";
        // Clearing the saved preference as well keeps the blank imei after a restart.
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString("imei", "");
        editor.apply();

        //delete media files
        File dir = new File(Main.MEDIA_PATH + "/data");
        // listFiles returns null when the directory is missing; only its direct entries are
        // deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Must run before any other method; until then both handles are null.
     */
    public void open() {
        db_write = getWritableDatabase();
        db_read = getReadableDatabase();
    }

    public void close() {
        db_write.close();
        db_read.close();
    }

    /**
     * Runs the SQL string on the write handle as given; the caller builds the full statement.
     */
    public void runSql(String sql) {
        db_write.execSQL(sql);
    }

    public void addStation(Station st) {
        ContentValues initialValues = new ContentValues();
        // 0 means no key yet. A nonzero key already in the table makes insert return -1 without
        // throwing, leaving the existing row unchanged.
        if (st.kindex != 0) {
            initialValues.put("kindex", st.kindex);
        }
        initialValues.put("longitude", st.longitude);
        initialValues.put("latitude", st.latitude);
        initialValues.put("status", st.status);
        initialValues.put("name", st.name);
        initialValues.put("description", st.description);
        initialValues.put("price", st.price);
        initialValues.put("ha", st.ha);
        initialValues.put("hb", st.hb);
        initialValues.put("multi", st.multi);
        db_write.insert("station", null, initialValues);
    }

    /**
     * where is appended verbatim after "from station", so "" returns every row and a tail such as
     * "where status=1 order by name" filters and sorts. No matches give an empty list; an error
     * while mapping is logged and the rows read so far are returned.
     */
    public List<Station> searchStation(String where) {
        Cursor cur = db_read.rawQuery("select kindex, longitude, latitude, status, name, description, price, ha, hb, multi from station "
                + where, null);
        List<Station> stations = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    Station st = new Station();
                    st.kindex = cur.getInt(0);

                    // Indexes follow the select list above, not the order in the table definition.
                    st.longitude = cur.getDouble(1);
                    st.latitude = cur.getDouble(2);
                    st.status = cur.getInt(3);
                    st.name = cur.getString(4);
                    st.description = cur.getString(5);
                    st.price = cur.getInt(6);
                    st.ha = cur.getInt(7);
                    st.hb = cur.getInt(8);
                    st.multi = cur.getDouble(9);
                    stations.add(st);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        cur.close();
        return stations;
    }

    public void addData(Data data) {
        ContentValues initialValues = new ContentValues();
        if (data.kindex != 0) {
            initialValues.put("kindex", data.kindex);
        }

        initialValues.put("value", data.value);
        initialValues.put("reader_index", data.reader_index);
        initialValues.put("cdate", data.cdate);
        initialValues.put("ha", data.ha);
        initialValues.put("hb", data.hb);
        initialValues.put("image", data.image);
        initialValues.put("sent", data.sent);
        initialValues.put("station_index", data.station_index);
        db_write.insert("data", null, initialValues);
    }

    /**
     * Same pattern as searchStation; MainService passes "where (sent='0') order by kindex asc" to
     * fetch rows still waiting to be sent.
     */
    public List<Data> searchData(String where) {
        Cursor cur = db_read.rawQuery("select kindex, value, reader_index, cdate, ha, hb, image, station_index, sent from data " + where, null);
        List<Data> datas = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    Data data = new Data();
                    // Indexes 0 to 8 follow this select list, which differs from the column order
                    // in the data table.
                    data.kindex = cur.getInt(0);

                    data.value = cur.getDouble(1);
                    data.reader_index = cur.getInt(2);
                    data.cdate = cur.getString(3);
                    data.ha = cur.getDouble(4);
                    data.hb = cur.getDouble(5);
                    data.image = cur.getString(6);
                    data.station_index = cur.getInt(7);
                    data.sent = cur.getInt(8);
                    datas.add(data);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        cur.close();
        return datas;
    }

}
