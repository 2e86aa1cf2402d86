/*
 * Keeps a SQLite list of device addresses, each with a type code and a text timestamp, for two
 * search groups: parent (types 0 and 1) and proxy (type 2). checkHelper must run first; it creates
 * the static helper and opens the static database handle that the other methods use, and release
 * closes and clears both. insertDeviceData scans the rows newest first and either refreshes the
 * timestamp of an address already stored or inserts a new row. During the same scan it deletes the
 * tenth newest row of the caller's group, which keeps each group near ten rows.
 * getDeviceRecordCount counts the rows of one group.
 */
package com.dorravio.simchanger.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorravio.simchanger.DcmLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceDataBase extends SQLiteOpenHelper {
    boolean debugLog = false;

    /**
     * Type codes written to the type column; insertDeviceData and getDeviceRecordCount count types
     * 0 and 1 in the parent group and type 2 in the proxy group.
     */
    public static final int DEVICE_TYPE_PSIM_DEVICE = 0x00;
    public static final int DEVICE_TYPE_PSIM_SOFT = 0x01;
    public static final int DEVICE_TYPE_PSIM_PROXY = 0x02;

    /**
     * Group selectors passed as the device or searchDevice argument; they are not stored.
     */
    public static final int SEARCH_DEVICE_PSIM_PARENT = 0x00;
    public static final int SEARCH_DEVICE_PSIM_PROXY = 0x01;

    /**
     * Both statics are shared by every instance; checkHelper sets them and release nulls them.
     */
    private static DeviceDataBase instance = null;
    private static SQLiteDatabase database;

    public DeviceDataBase(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops the table together with all
        // stored devices.
        super(context, "psimproxydb", null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The type column has no declared type, so the integer written by insertDeviceData is read
        // back later through getString and parsed.
        db.execSQL("CREATE TABLE DeviceList(type, address TEXT, time TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table DeviceList;");
        onCreate(db);

    }

    public void insertDeviceData(int device, int type, String address) {
        if (debugLog)
            DcmLog.enter("psimproxy.utility", "DeviceDataBase.insertDeviceData");

        int insertEnable = 0;
        int searchRow = 0;

        // The cursor is ordered newest first, so counting group rows from the top makes the tenth
        // match the oldest one kept.
        Cursor deviceData = getDeviceData();
        int rows = deviceData.getCount();
        // On an empty table rows is 0, the loop body never runs and the address is inserted.
        deviceData.moveToFirst();
        for (int loop = 0; loop < rows; loop++) {
            // A match switches to the update path and stops the scan, so no row after it is
            // pruned.
            if (address.equals(deviceData.getString(1))) {
                //already registered: update instead of insert
                insertEnable = 1;
                break;
            }

            // A value in the type column that is not numeric would throw NumberFormatException
            // here.
            Integer wkType = new Integer(deviceData.getString(0));
            //keep at most 10 records per search device; drop the oldest one beyond that
            if ((device == SEARCH_DEVICE_PSIM_PARENT && (wkType == DEVICE_TYPE_PSIM_DEVICE || wkType == DEVICE_TYPE_PSIM_SOFT))
                    || ((device == SEARCH_DEVICE_PSIM_PROXY && wkType == DEVICE_TYPE_PSIM_PROXY))) {
                searchRow++;
                // Example: with ten parent rows of types 0 and 1 stored, the tenth newest is
                // deleted and the insert brings the count back to ten; with nine stored, nothing
                // is deleted. Proxy rows never count toward the parent limit.
                if (searchRow == 10) {
                    String wkAddress = deviceData.getString(1);
                    database.delete("DeviceList", "address=?", new String[]{wkAddress});
                    break;
                }
            }

            deviceData.moveToNext();
        }
        deviceData.close();

        ContentValues values = new ContentValues();
        // 0 inserts a new row; 1 refreshes only the time of an existing address and leaves its
        // stored type as it was.
        switch (insertEnable) {
            case 0:
                //New Insert
                values.put("type", type);
                values.put("address", address);
                values.put("time", getSettingTimer());
                database.insert("DeviceList", null, values);
                break;
            case 1:
                //Not insert(update)
                values.put("time", getSettingTimer());
                database.update("DeviceList", values, "address=?", new String[]{address});
                break;
            default:
                break;
        }
    }

    public void checkHelper(Context context) {
        if (instance == null) {
            instance = new DeviceDataBase(context);

        }
        // Reopens the static handle on every call; until this has run, database is null and every
        // query or write throws.
        database = instance.getReadableDatabase();
    }

    public Cursor getDeviceData() {

        Cursor cursor = database.query(
                "DeviceList", new String[]{"type", "address", "time",}, null, null, null, null, "time DESC");
        return cursor;
    }

    public String getSettingTimer() {
        Date date = new Date();
        // Uses the device's default time zone and a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);
    }

    public long getDeviceRecordCount(int searchDevice) {
        long retCnt = 0;
        if (searchDevice == SEARCH_DEVICE_PSIM_PARENT) {
            // The parent count is the sum of two queries, one for type 0 and one for type 1.
            retCnt = (DatabaseUtils.queryNumEntries(database, "DeviceList", "type = " + DEVICE_TYPE_PSIM_DEVICE)
                    + DatabaseUtils.queryNumEntries(database, "DeviceList", "type = " + DEVICE_TYPE_PSIM_SOFT));
        } else if (searchDevice == SEARCH_DEVICE_PSIM_PROXY) {
            retCnt = (DatabaseUtils.queryNumEntries(database, "DeviceList", "type = " + DEVICE_TYPE_PSIM_PROXY));
        }
        // Any other searchDevice value returns 0.
        return retCnt;
    }

    public void release() {
        if (instance != null) {
            // After this call checkHelper must run again before any other database method.
            instance.close();
        }
        instance = null;
        database = null;
    }
}
