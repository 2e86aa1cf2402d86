/*
 * Seeds the DeviceList table straight through SQL with ten parents and one proxy. It then drives
 * DeviceDataBase only through insertDeviceData, and reads results back through getDeviceData and
 * getDeviceRecordCount. It checks that an eleventh parent evicts the oldest one, that rows list
 * newest first across all types, that a known address is refreshed rather than added, and that the
 * parent count ignores proxies.
 */
package com.dorravio.simchanger.utility;

import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.utility.DeviceDataBase.DEVICE_TYPE_PSIM_PROXY;
import static com.dorravio.simchanger.utility.DeviceDataBase.DEVICE_TYPE_PSIM_SOFT;
import static com.dorravio.simchanger.utility.DeviceDataBase.SEARCH_DEVICE_PSIM_PARENT;
import static com.dorravio.simchanger.utility.DeviceDataBase.SEARCH_DEVICE_PSIM_PROXY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataBaseTest {

    @Test
    public void keepsTenPerSearchGroupNewestFirstAndRefreshesKnownAddresses() {
        DeviceDataBase db = new DeviceDataBase(app());
        db.release(); // the helper is static: drop one an earlier test's app left behind
        db.checkHelper(app());
        // Seen in 2020, a second apart: parents A0-A4 and A6-A10 (hard and soft), proxy A5.
        SQLiteDatabase sql = db.getWritableDatabase();
        for (int i = 0; i <= 10; i++) {
            ContentValues row = new ContentValues();
            // Even i gives type 0, odd i gives 1 (soft), and i = 5 gives the proxy, which the
            // expected strings show as 2.
            row.put("type", i == 5 ? DEVICE_TYPE_PSIM_PROXY : i % 2);
            row.put("address", "A" + i);
            // Seconds run from 10 to 20, always two digits, so the text sorts in time order: A10
            // is newest and A0 oldest.
            row.put("time", "2020/01/01 00:00:" + (10 + i));
            sql.insert("DeviceList", null, row);
        }

        db.insertDeviceData(SEARCH_DEVICE_PSIM_PARENT, DEVICE_TYPE_PSIM_SOFT, "NEW");
        // NEW leads because its time is now. A0, the oldest parent at second 10, was dropped to
        // bring the parents back to ten.
        assertEquals("1 NEW,0 A10,1 A9,0 A8,1 A7,0 A6,2 A5,0 A4,1 A3,0 A2,1 A1", rows(db));
        assertEquals(10, db.getDeviceRecordCount(SEARCH_DEVICE_PSIM_PARENT));

        // A known soft-typed address keeps its row and type; its time moves to now.
        db.insertDeviceData(SEARCH_DEVICE_PSIM_PARENT, DEVICE_TYPE_PSIM_SOFT, "A4");
        String after = rows(db);
        // NEW and A4 may be stamped within the same second, so either order passes.
        assertTrue(after, after.startsWith("1 NEW,0 A4,") || after.startsWith("0 A4,1 NEW,"));
        assertTrue(after, after.endsWith(",0 A10,1 A9,0 A8,1 A7,0 A6,2 A5,1 A3,0 A2,1 A1"));

        // A proxy joins its own group of one; no parent is dropped for it.
        db.insertDeviceData(SEARCH_DEVICE_PSIM_PROXY, DEVICE_TYPE_PSIM_PROXY, "P");
        // Two: the seeded A5 and P.
        assertEquals(2, db.getDeviceRecordCount(SEARCH_DEVICE_PSIM_PROXY));
        assertEquals(10, db.getDeviceRecordCount(SEARCH_DEVICE_PSIM_PARENT));
        db.release();
    }

    /**
     * Joins each row as "type address" in cursor order, for example "1 NEW,0 A10". Columns 0 and 1
     * are read as type and address.
     */
    private static String rows(DeviceDataBase db) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.getDeviceData()) {
            while (c.moveToNext()) {
                out.append(out.length() == 0 ? "" : ",").append(c.getString(0)).append(' ').append(c.getString(1));
            }
        }
        return out.toString();
    }
}
