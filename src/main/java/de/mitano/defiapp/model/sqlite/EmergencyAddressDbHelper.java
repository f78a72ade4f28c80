/*
 * Stores emergency addresses in one SQLite table and converts them to and from EmergencyAddress
 * objects. The nested EmergencyAddressDb class holds the table and column names. The schema
 * strings, the ContentValues keys and the cursor lookups all use these names, so a column name is
 * defined in one place. SQLiteOpenHelper calls onCreate for a new file, and onUpgrade or
 * onDowngrade when the stored version differs from DATABASE_VERSION. Each data method opens the
 * database through the helper; insert, update and delete close it again before returning. isHome
 * is stored as integer 1 or 0 and turned back into a boolean on read.
 */
package de.mitano.defiapp.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import de.mitano.defiapp.model.defibrillator.EmergencyAddress;

import java.util.ArrayList;

public class EmergencyAddressDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 3;
    /**
     * The same string is the database file name and the log tag for every Log.d call in this
     * class.
     */
    public static final String DATABASE_NAME = "EmergencyAddress.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Builds the full current schema, countrycode included, so a freshly created database already
     * matches version 3 and needs no ALTER. Declaring entryid as INTEGER PRIMARY KEY makes it the
     * SQLite rowid, so an insert that leaves it out gets an id assigned by SQLite.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + EmergencyAddressDb.TABLE_NAME + " (" +
                    EmergencyAddressDb.COLUMN_NAME_ENTRY_ID + " INTEGER PRIMARY KEY," +
                    EmergencyAddressDb.COLUMN_NAME_ISHOME+ INT_TYPE + COMMA_SEP +
                    EmergencyAddressDb.COLUMN_NAME_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    EmergencyAddressDb.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    EmergencyAddressDb.COLUMN_NAME_STREET + TEXT_TYPE + COMMA_SEP +
                    EmergencyAddressDb.COLUMN_NAME_NUMBER + TEXT_TYPE + COMMA_SEP +
                    EmergencyAddressDb.COLUMN_NAME_ADDITIONAL + TEXT_TYPE + COMMA_SEP +
                    EmergencyAddressDb.COLUMN_NAME_ZIPCODE + TEXT_TYPE + COMMA_SEP +
                    EmergencyAddressDb.COLUMN_NAME_CITY + TEXT_TYPE + COMMA_SEP +
                    EmergencyAddressDb.COLUMN_NAME_PHONE + TEXT_TYPE + COMMA_SEP +
                    EmergencyAddressDb.COLUMN_NAME_COUNTRYCODE + TEXT_TYPE + " )";
    /**
     * Adds countrycode to a table created before that column existed; only onUpgrade runs it.
     */
    private static final String SQL_ALTER_TABLE_V2 = "ALTER TABLE " + EmergencyAddressDb.TABLE_NAME + " ADD COLUMN " +
            EmergencyAddressDb.COLUMN_NAME_COUNTRYCODE + TEXT_TYPE;
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + EmergencyAddressDb.TABLE_NAME;

    /**
     * Opening is lazy: the file is created or migrated on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    public EmergencyAddressDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(DATABASE_NAME, "constructor Database: " + DATABASE_NAME + " version:" + DATABASE_VERSION);
    }
    /**
     * Called only when the database file does not yet exist; existing files go through onUpgrade
     * or onDowngrade instead.
     */
    public void onCreate(SQLiteDatabase db) {
        Log.d(DATABASE_NAME, "onCreate: " + SQL_CREATE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * Runs the countrycode ALTER only for databases from before version 2, which lack the column.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(DATABASE_NAME, "onUpgrade: oldVersion:" + oldVersion + " newVersion:" + newVersion + " deleteQuery:" + SQL_DELETE_ENTRIES + " altertable:" + SQL_ALTER_TABLE_V2);
        // Example: a file at version 1 opened with DATABASE_VERSION 3 gets the column added. A
        // file at version 2 passes through unchanged, because the test looks only at oldVersion.
        if (oldVersion < 2) {
            db.execSQL(SQL_ALTER_TABLE_V2);
        }
    }
    /**
     * Overridden because the SQLiteOpenHelper default throws on a downgrade. Here a downgrade goes
     * through onUpgrade, whose ALTER runs only from a version below 2.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(DATABASE_NAME, "onDowngrade: oldVersion:" + oldVersion + " newVersion:" + newVersion);
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Writes every field of the address as a new row and returns the id from
     * SQLiteDatabase.insert, which is -1 when the insert fails. The object's own dbId is not
     * written, so entryid comes from SQLite, and the caller needs the returned id to update or
     * delete that row later.
     */
    public long insert(EmergencyAddress emergencyAddress) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(EmergencyAddressDb.COLUMN_NAME_DESCRIPTION, emergencyAddress.getDescription());
        // SQLite has no boolean type, so the flag is stored as 1 or 0; readAll restores it by
        // comparing with 1.
        values.put(EmergencyAddressDb.COLUMN_NAME_ISHOME, emergencyAddress.isHome()? 1 : 0);
        values.put(EmergencyAddressDb.COLUMN_NAME_NAME, emergencyAddress.getName());
        values.put(EmergencyAddressDb.COLUMN_NAME_STREET, emergencyAddress.getStreet());
        values.put(EmergencyAddressDb.COLUMN_NAME_NUMBER, emergencyAddress.getNumber());
        values.put(EmergencyAddressDb.COLUMN_NAME_ADDITIONAL, emergencyAddress.getAdditional());
        values.put(EmergencyAddressDb.COLUMN_NAME_ZIPCODE, emergencyAddress.getZipcode());
        values.put(EmergencyAddressDb.COLUMN_NAME_CITY, emergencyAddress.getCity());
        values.put(EmergencyAddressDb.COLUMN_NAME_PHONE, emergencyAddress.getPhone());
        values.put(EmergencyAddressDb.COLUMN_NAME_COUNTRYCODE, emergencyAddress.getCountryCode());

        long newRowId;
        // Passing entryid as the null-column hack lets SQL be built even for empty values; here
        // values carries all ten data columns.
        newRowId = db.insert(
                EmergencyAddressDb.TABLE_NAME,
                EmergencyAddressDb.COLUMN_NAME_ENTRY_ID,
                values);

        db.close();

        return newRowId;
    }
    /**
     * Overwrites all ten data columns of the row whose entryid equals the address's dbId. Returns
     * how many rows changed: 1 for a stored row, or 0 when no row has that id, in which case
     * nothing is inserted.
     */
    public int update(EmergencyAddress emergencyAddress) {
        SQLiteDatabase db = this.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put(EmergencyAddressDb.COLUMN_NAME_DESCRIPTION, emergencyAddress.getDescription());
        values.put(EmergencyAddressDb.COLUMN_NAME_ISHOME, emergencyAddress.isHome()? 1 : 0);
        values.put(EmergencyAddressDb.COLUMN_NAME_NAME, emergencyAddress.getName());
        values.put(EmergencyAddressDb.COLUMN_NAME_STREET, emergencyAddress.getStreet());
        values.put(EmergencyAddressDb.COLUMN_NAME_NUMBER, emergencyAddress.getNumber());
        values.put(EmergencyAddressDb.COLUMN_NAME_ADDITIONAL, emergencyAddress.getAdditional());
        values.put(EmergencyAddressDb.COLUMN_NAME_ZIPCODE, emergencyAddress.getZipcode());
        values.put(EmergencyAddressDb.COLUMN_NAME_CITY, emergencyAddress.getCity());
        values.put(EmergencyAddressDb.COLUMN_NAME_PHONE, emergencyAddress.getPhone());
        values.put(EmergencyAddressDb.COLUMN_NAME_COUNTRYCODE, emergencyAddress.getCountryCode());

        // Which row to update, based on the ID
        String selection = EmergencyAddressDb.COLUMN_NAME_ENTRY_ID + " LIKE ?";
        // The id is passed as a bound argument, so dbId 7 becomes the string "7" and matches the
        // row with entryid 7.
        String[] selectionArgs = { String.valueOf(emergencyAddress.getDbId()) };

        int count = db.update(
                EmergencyAddressDb.TABLE_NAME,
                values,
                selection,
                selectionArgs);

        db.close();

        return count;
    }
    /**
     * Removes the row with the address's dbId and returns how many rows were removed, 0 if that id
     * is not stored; the EmergencyAddress object is left as it is.
     */
    public int delete (EmergencyAddress emergencyAddress) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Define 'where' part of query.
        String selection = EmergencyAddressDb.COLUMN_NAME_ENTRY_ID + " LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(emergencyAddress.getDbId()) };
        // Issue SQL statement.
        int count = db.delete(EmergencyAddressDb.TABLE_NAME, selection, selectionArgs);

        db.close();

        return count;
    }
    /**
     * Loads every row into a new list sorted by entryid ascending, so element 0 is the row with
     * the lowest id, which EmergencyAdresses inspects. An empty table gives an empty list, never
     * null.
     */
    public ArrayList<EmergencyAddress> readAll() {

        SQLiteDatabase db = this.getReadableDatabase();

        // Which columns from the database you are interested in retrieving.
        String[] projection = {
                EmergencyAddressDb.COLUMN_NAME_ENTRY_ID,
                EmergencyAddressDb.COLUMN_NAME_DESCRIPTION,
                EmergencyAddressDb.COLUMN_NAME_ISHOME,
                EmergencyAddressDb.COLUMN_NAME_NAME,
                EmergencyAddressDb.COLUMN_NAME_STREET,
                EmergencyAddressDb.COLUMN_NAME_NUMBER,
                EmergencyAddressDb.COLUMN_NAME_ADDITIONAL,
                EmergencyAddressDb.COLUMN_NAME_ZIPCODE,
                EmergencyAddressDb.COLUMN_NAME_CITY,
                EmergencyAddressDb.COLUMN_NAME_PHONE,
                EmergencyAddressDb.COLUMN_NAME_COUNTRYCODE,
        };

        String sortOrder =
                EmergencyAddressDb.COLUMN_NAME_ENTRY_ID + " ASC";
        Cursor cursor = db.query(
                EmergencyAddressDb.TABLE_NAME,   // The table to query
                projection,             // The columns to return
                "",                     // The columns for the WHERE clause
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );

        // Start before the first row so moveToNext() visits every row
        cursor.moveToPosition(-1);

        ArrayList<EmergencyAddress> addresses = new ArrayList<>();

        // moveToNext returns false after the last row, which ends the loop; each pass builds one
        // EmergencyAddress from the current row.
        while(cursor.moveToNext()){
            EmergencyAddress eA = new EmergencyAddress();
            // getColumnIndexOrThrow throws IllegalArgumentException for a column missing from the
            // projection, so the projection and these reads must change together.
            eA.setDbId(cursor.getInt(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_ENTRY_ID)));
            eA.setIsHome(cursor.getInt(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_ISHOME)) == 1);
            eA.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_DESCRIPTION)));
            eA.setName(cursor.getString(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_NAME)));
            eA.setStreet(cursor.getString(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_STREET)));
            eA.setNumber(cursor.getString(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_NUMBER)));
            eA.setAdditional(cursor.getString(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_ADDITIONAL)));
            eA.setZipcode(cursor.getString(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_ZIPCODE)));
            eA.setCity(cursor.getString(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_CITY)));
            eA.setPhone(cursor.getString(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_PHONE)));
            eA.setCountryCode(cursor.getString(cursor.getColumnIndexOrThrow(EmergencyAddressDb.COLUMN_NAME_COUNTRYCODE)));

            addresses.add(eA);
        }
        cursor.close();

        return addresses;
    }
    /**
     * Returns the largest entryid using SQL max(), read from the single result row.
     */
    public int getMaxId()
    {
        String countQuery = "SELECT  max("+ EmergencyAddressDb.COLUMN_NAME_ENTRY_ID+") FROM " + EmergencyAddressDb.TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // An aggregate query without GROUP BY returns exactly one row even on an empty table, so
        // moveToFirst has a row to land on.
        cursor.moveToFirst();
        // The result column is named "max(entryid)", so read it by position
        int maxid = cursor.getInt(0);
        cursor.close();

        return maxid;
    }
    /**
     * Counts rows by fetching all of them and asking the cursor for its size; with three stored
     * addresses the result is 3.
     */
    public int getRowsCount() {
        String countQuery = "SELECT  * FROM " + EmergencyAddressDb.TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }
    // Table and column names of the emergency address table.
    public static abstract class EmergencyAddressDb implements BaseColumns {
        /**
         * These strings are the names stored in the database file. Renaming one changes the SQL
         * for new databases, but files already on a device keep the old names, so a rename needs
         * its own step in onUpgrade.
         */
        public static final String TABLE_NAME = "emergency_addresses";
        public static final String COLUMN_NAME_ENTRY_ID = "entryid";
        public static final String COLUMN_NAME_ISHOME = "ishome";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_STREET = "street";
        public static final String COLUMN_NAME_NUMBER = "number";
        /**
         * The stored column name is "aditional"; code refers to it only through this constant, and
         * existing tables depend on the string staying the same.
         */
        public static final String COLUMN_NAME_ADDITIONAL = "aditional";
        public static final String COLUMN_NAME_ZIPCODE = "zipcode";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_PHONE = "phone";
        public static final String COLUMN_NAME_COUNTRYCODE = "countrycode";
    }
}
