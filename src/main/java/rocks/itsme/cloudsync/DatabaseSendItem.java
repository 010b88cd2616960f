package rocks.itsme.cloudsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import rocks.itsme.cloudsync.model.ItemDebugStartStop;
import rocks.itsme.cloudsync.model.ItemPath;
import rocks.itsme.cloudsync.model.ItemToSend;

/**
 * SQLite store with three tables: the send queue, observed paths and debug start/stop entries.
 * Most writers close the database after each call.
 */
public class DatabaseSendItem extends SQLiteOpenHelper {
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;
    // Database Name
    private static final String DATABASE_NAME = "syncListDatabase3";

    // Table names
    private static final String TABLE_SEND_ITEMS = "send_items1";
    private static final String TABLE_OBSERVER_PATHS = "obeserver_paths";
    private static final String TABLE_DEBUG_STARTSTOP = "debug_startstop";

    // Column names
    private static final String KEY_ID = "id";
    private static final String KEY_BODY = "body";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_STATUS = "status";
    private static final String KEY_PATH = "path";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_DATE = "date";
    private static final String KEY_START = "start";

    public DatabaseSendItem(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // "id INTEGER PRIMARY KEY" aliases the rowid, so inserts without an id get the next free
        // value.
        String CREATE_TODO_TABLE = "CREATE TABLE " + TABLE_SEND_ITEMS + "(" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_BODY + " TEXT," +
                KEY_PRIORITY + " INTEGER," +
                KEY_STATUS + " INTEGER)";
        String CREATE_OBSERVER_PAPTS_TABLE = "CREATE TABLE " + TABLE_OBSERVER_PATHS + "(" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_PATH + " TEXT, " +
                KEY_ACTIVE + " INTEGER )";
        String CREATE_DEBUG_STARTSTOP = "CREATE TABLE " + TABLE_DEBUG_STARTSTOP + "(" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_DATE + " TEXT, " +
                KEY_START + " INTEGER )";
        db.execSQL(CREATE_TODO_TABLE);
        db.execSQL(CREATE_OBSERVER_PAPTS_TABLE);
        db.execSQL(CREATE_DEBUG_STARTSTOP);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        if (newVersion == 1) {
            // Moving to version 1 drops all three tables and recreates them. An upgrade to the
            // current version 3 matches neither branch, so existing tables stay as they are.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEND_ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBSERVER_PATHS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEBUG_STARTSTOP);
            onCreate(db);
        } else if (newVersion == 2) {
            // Version 2 drops only the debug table before onCreate runs.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEBUG_STARTSTOP);
            onCreate(db);
        }


    }

    // code to add a new item to send
    public void addItemToSend(ItemToSend item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // New rows keep the item's status, and 0 marks them as pending for
        // getItemsToSendToProcess.
        values.put(KEY_BODY, item.getBody());
        values.put(KEY_PRIORITY, item.getPriority());
        values.put(KEY_STATUS, item.getStatus());

        // Inserting Row
        db.insert(TABLE_SEND_ITEMS, null, values);
        db.close(); // Closing database connection
    }

    // code to get a single item to send
    public ItemToSend getItemToSend(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_SEND_ITEMS, new String[]{KEY_ID,
                        KEY_BODY, KEY_PRIORITY, KEY_STATUS}, KEY_ID + "= ?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // Body and priority come from projection columns 1 and 2. Status is not copied from the
        // row. An unknown id leaves the cursor before any row, so these reads throw.
        ItemToSend item = new ItemToSend(cursor.getString(1), cursor.getInt(2));
        item.setId(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID)));
        cursor.close();

        return item;
    }

    // code to get all items to send
    public List<ItemToSend> getItemsToSendAll() {
        List<ItemToSend> todoItems = new ArrayList<ItemToSend>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SEND_ITEMS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Positional reads rely on the column order from onCreate: id, body, priority,
                // status.
                ItemToSend item = new ItemToSend(cursor.getString(1), cursor.getInt(2));
                item.setId(cursor.getInt(0));
                item.setStatus(cursor.getInt(3));
                todoItems.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return todoItems;
    }

    // code to add a new observer path
    public void addItemPath(ItemPath item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PATH, item.getPath());
        values.put(KEY_ACTIVE, item.getActive());

        // Inserting Row
        db.insert(TABLE_OBSERVER_PATHS, null, values);
        db.close(); // Closing database connection
    }

    // code to get a single observer path
    public ItemPath getItemPath(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_OBSERVER_PATHS, new String[]{KEY_ID,
                        KEY_PATH, KEY_ACTIVE}, KEY_ID + "= ?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // Columns are read as id, path, active, matching the projection above.
        ItemPath item = new ItemPath(cursor.getInt(0),
                cursor.getString(1),
                cursor.getInt(2));
        cursor.close();
        return item;
    }

    // code to get all observer paths
    public List<ItemPath> getItemPaths() {
        List<ItemPath> todoItems = new ArrayList<ItemPath>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_OBSERVER_PATHS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // SELECT * returns columns in table order: id, path, active.
                ItemPath item = new ItemPath(cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getInt(2));
                todoItems.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return todoItems;
    }

    public List<ItemToSend> getItemsToSendToProcess() {
        List<ItemToSend> todoItems = new ArrayList<ItemToSend>();
        // Only status 0 (pending) rows are returned. The status is bound as the string "0".
        String selectQuery = "SELECT  * FROM " + TABLE_SEND_ITEMS + " WHERE " + KEY_STATUS + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"0"});
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ItemToSend item = new ItemToSend(cursor.getString(1), cursor.getInt(2));
                item.setId(cursor.getInt(0));
                item.setStatus(cursor.getInt(3));
                todoItems.add(item);
            } while (cursor.moveToNext());
        }

        // The list is fully built before the database is closed.
        cursor.close();
        db.close();
        return todoItems;
    }


    // Getting todoItems Count
    public int getItemToSendCount() {
        // Counts by fetching every row and taking the cursor's row count.
        String countQuery = "SELECT  * FROM " + TABLE_SEND_ITEMS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }


    // code to update the single todoItem
    public int updateItemToSend(ItemToSend item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_BODY, item.getBody());
        values.put(KEY_PRIORITY, item.getPriority());
        values.put(KEY_STATUS, item.getStatus());
        // updating row
        int i = db.update(TABLE_SEND_ITEMS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(item.getId())});
        db.close();
        return i;
    }

    // Deleting single todoItem
    public void deleteItemSend(ItemToSend item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on id only, and the item's other fields are ignored.
        db.delete(TABLE_SEND_ITEMS, KEY_ID + " = ?",
                new String[]{String.valueOf(item.getId())});
        db.close();
    }

    // code to add a new debug start/stop entry
    public void add(ItemDebugStartStop item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, item.getDate());
        values.put(KEY_START, item.getStart());


        db.insert(TABLE_DEBUG_STARTSTOP, null, values);
        db.close();
    }

    public List<ItemDebugStartStop> getItemsDebugStartStop() {
        List<ItemDebugStartStop> todoItems = new ArrayList<ItemDebugStartStop>();

        String selectQuery = "SELECT  * FROM " + TABLE_DEBUG_STARTSTOP;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);


        if (cursor.moveToFirst()) {
            do {
                // Row order is id, date, start, as created in onCreate.
                todoItems.add(new ItemDebugStartStop(cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getInt(2)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return todoItems;
    }


}
