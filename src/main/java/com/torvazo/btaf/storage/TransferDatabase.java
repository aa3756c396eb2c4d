/*
 * Keeps the app's transfer history in one SQLite database, as two tables (downloads and
 * shipments), and writes the default settings through the inherited saveConfig. Each insert
 * encodes the device name with DeviceFormatter and parses the item's display date string into
 * epoch milliseconds. Each read reverses both steps, returns rows newest first, and turns the
 * stored progress into a localized stopped or finished label. One static instance is shared;
 * getInstance and updateContext create it on first use, and updateContext also swaps the Context
 * used for strings and file deletion.
 */
package com.torvazo.btaf.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torvazo.btaf.config.AppStyle;
import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.items.ActionItem;
import com.torvazo.btaf.items.StorageEntry;
import com.torvazo.btaf.transfer.DeviceFormatter;
import com.torvazo.common.AppUtils;
import com.torvazo.common.beans.TypedValue2;
import com.torvazo.common.db.ConfigDbHelper;
import com.torvazo.common.db.DbSchema;
import com.iodroidapps.btaf.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TransferDatabase extends ConfigDbHelper {

    /**
     * Column order is positional: getDownloads reads by index 0..4 and insertDownload writes by
     * index, so reordering here shifts every read and write.
     */
    private static final String[] downloadColumns = new String[] {"id", "device_name",
            "file_name", "entry_date", "status"};

    /**
     * Positional like downloadColumns: getShipments reads indexes 0..5 and insertShipment writes
     * indexes 1..5, so the order here must match both.
     */
    private static final String[] shipmentColumns = new String[] {"id", "device_name",
            "file_path", "file_name", "departure_date", "status"};

    /**
     * Paired with downloadColumns by position (five entries each), so adding or moving a column
     * means changing both arrays together.
     */
    private static final String[] downloadColumnTypes = { "INTEGER PRIMARY KEY AUTOINCREMENT",
            "TEXT", "TEXT", "DATETIME", "INTEGER"};

    /**
     * Paired with shipmentColumns by position; both arrays hold six entries.
     */
    private static final String[] shipmentColumnTypes = { "INTEGER PRIMARY KEY AUTOINCREMENT",
            "TEXT", "TEXT", "TEXT", "DATETIME", "INTEGER"};

    /**
     * Created lazily and then reused; it keeps whichever Context was last passed to updateContext,
     * or the first one passed to getInstance.
     */
    private static TransferDatabase instance;

    private TransferDatabase(Context context) {
        // Schema version 1 with an empty upgradeTables, so the table layout comes only from
        // createTables.
        super(context, "app.db", 1);
        // Opens the database during construction, so every later getDatabase call in this class
        // works on a writable handle.
        openWritableDatabase();
    }

    /**
     * After the first call the context argument is ignored; use updateContext to replace it.
     */
    public static TransferDatabase getInstance(Context context) {
        if (instance == null)
            instance = new TransferDatabase(context);
        return instance;
    }

    /**
     * Replacing the context changes the Context used by the getString calls in getDownloads and
     * getShipments, and by deleteDatabase in createTables.
     */
    public static TransferDatabase updateContext(Context context) {
        if (instance == null)
            instance = new TransferDatabase(context);
        instance.context = context;
        return instance;
    }

    @Override
    protected void createTables() {
        // Removes a separate database file named "tafdb" before the new tables are created in this
        // one.
        context.deleteDatabase("tafdb");
        getDatabase().execSQL(DbSchema.buildCreateTable("downloads",
                downloadColumns, downloadColumnTypes, true));
        getDatabase().execSQL(DbSchema.buildCreateTable("shipments",
                shipmentColumns, shipmentColumnTypes, true));
        // Runs after both tables exist, so a fresh database starts with the default settings
        // already saved.
        insertDefaultSettings();
    }

    @Override
    protected void upgradeTables(int oldVersion, int newVersion) {
    }

    /**
     * Saves seven settings: the default theme value and six boolean options, all set to true.
     */
    public void insertDefaultSettings() {
        saveConfig(new TypedValue2(SettingKey.THEME.key,
                AppStyle.DEFAULT.value));
        saveConfig(new TypedValue2(SettingKey.SOUND.key, true));
        saveConfig(new TypedValue2(SettingKey.VIBRATION.key, true));
        saveConfig(new TypedValue2(SettingKey.CONFIRM_SHIPMENT.key, true));
        saveConfig(new TypedValue2(SettingKey.AUTOMATIC_DEVICE_DISCOVERY.key, true));
        saveConfig(new TypedValue2(SettingKey.AUTOMATIC_FILE_REVIEW.key, true));
        saveConfig(new TypedValue2(SettingKey.DELETE_INCOMPLETE_FILE.key, true));
    }

    /**
     * Reads every column of downloads with a distinct query, ordered by entry_date descending so
     * the newest entry comes first.
     */
    public List<ActionItem> getDownloads() {
        List<ActionItem> result = new ArrayList<>();
        Cursor cursor = getDatabase().query(true, "downloads", null,
                null, null, null, null,
                downloadColumns[3] + " DESC", null);
        // A null cursor or an empty table both yield an empty list.
        if (cursor != null)
            try {
                if (cursor.moveToFirst())
                    do {
                        int id = cursor.getInt(0);
                        String source = cursor.getString(1);
                        String description = cursor.getString(2);
                        // The date column holds epoch milliseconds, as written by insertDownload,
                        // and is formatted with the default date format for display.
                        long datetime = cursor.getLong(3);
                        String datetimeDesc = AppUtils.getDefaultDateFormat().format(
                                new Date(datetime));
                        int status = cursor.getInt(4);
                        // Any status below 100 counts as stopped. For example, a stored progress
                        // of 42 shows download_stopped, while 100 or more shows download_finished.
                        String statusString = status < 100 ?
                                context.getString(R.string.download_stopped) :
                                context.getString(R.string.download_finished);
                        // The device name is stored encoded and decoded on read, mirroring
                        // DeviceFormatter.encode in insertDownload.
                        result.add(new ActionItem(id, DeviceFormatter.decode(source), description,
                                datetimeDesc, statusString, status));
                    } while (cursor.moveToNext());

            }finally {
                // Closing in finally releases the cursor even if building a row throws.
                cursor.close();
            }
        return result;
    }

    /**
     * Same as getDownloads but ordered by departure_date. Column 2 (file_path) becomes the
     * description and column 3 (file_name) becomes the detail, mirroring insertShipment.
     */
    public List<StorageEntry> getShipments() {
        List<StorageEntry> result = new ArrayList<>();
        Cursor cursor = getDatabase().query(true, "shipments", null,
                null, null, null, null,
                shipmentColumns[4] + " DESC", null);
        if (cursor != null)
            try {
                if (cursor.moveToFirst())
                    do {
                        int id = cursor.getInt(0);
                        String source = cursor.getString(1);
                        String description = cursor.getString(2);
                        String detail = cursor.getString(3);
                        long datetime = cursor.getLong(4);
                        String datetimeDesc = AppUtils.getDefaultDateFormat().format(
                                new Date(datetime));
                        int status = cursor.getInt(5);
                        // The same threshold as downloads: progress below 100 shows
                        // shipment_stopped, 100 or more shows shipment_finished.
                        String statusString = status < 100 ?
                                context.getString(R.string.shipment_stopped) :
                                context.getString(R.string.shipment_finished);
                        result.add(new StorageEntry(id, DeviceFormatter.decode(source), description,
                                detail, datetimeDesc, statusString, status));
                    } while (cursor.moveToNext());

            }finally {
                cursor.close();
            }
        return result;
    }

    /**
     * Returns the new row id narrowed to int; SQLiteDatabase.insert returns -1 when the row cannot
     * be written. The item's detail must be a date string in the default date format, which is
     * stored as epoch milliseconds.
     */
    public int insertDownload(ActionItem item) {
        ContentValues cv = new ContentValues();
        cv.put(downloadColumns[1], DeviceFormatter.encode(item.getSource()));
        cv.put(downloadColumns[2], item.getDescription());
        try {
            cv.put(downloadColumns[3],
                    AppUtils.getDefaultDateFormat().parse(item.getDetail()).getTime());
        }catch (ParseException e) {
            // A detail that does not parse becomes an unchecked IllegalStateException, so nothing
            // is inserted.
            throw new IllegalStateException("Error parseando fecha de entrada");
        }
        // The progress value becomes the status column that getDownloads compares against 100.
        cv.put(downloadColumns[4], item.getProgress());
        return (int) getDatabase().insert("downloads", null, cv);
    }

    /**
     * Like insertDownload, except the departure date comes from getValue and the detail is stored
     * as file_name.
     */
    public int insertShipment(StorageEntry item) {
        ContentValues cv = new ContentValues();
        cv.put(shipmentColumns[1], DeviceFormatter.encode(item.getSource()));
        cv.put(shipmentColumns[2], item.getDescription());
        cv.put(shipmentColumns[3], item.getDetail());
        try {
            cv.put(shipmentColumns[4],
                    AppUtils.getDefaultDateFormat().parse(item.getValue()).getTime());
        }catch (ParseException e) {
            throw new IllegalStateException("Error parseando fecha de salida");
        }
        cv.put(shipmentColumns[5], item.getProgress());
        return (int) getDatabase().insert("shipments", null, cv);
    }

    public void deleteDownload(int id) {
        // The where clause is the int id concatenated as text; an id with no matching row deletes
        // nothing.
        getDatabase().delete("downloads", downloadColumns[0] + "=" + id, null);
    }

    public void deleteAllDownloads() {
        // A null where clause removes every row of downloads.
        getDatabase().delete("downloads", null, null);
    }

    public void deleteShipment(int id) {
        // Same id-based delete as deleteDownload, applied to shipments.
        getDatabase().delete("shipments", shipmentColumns[0] + "=" + id, null);
    }

    public void deleteAllShipments() {
        // Removes every row of shipments.
        getDatabase().delete("shipments", null, null);
    }
}
