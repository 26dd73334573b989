/*
 * Manages a one-table SQLite database that caches failed-login data per user id: a fail count, an
 * interval count, a timeout start and a last-failure value. Each public method opens the database,
 * runs one statement or query, and closes it again. Writes replace the whole row for an id, and
 * reads return null when no row matches.
 */
package com.fennevio.biom.commanderlink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fennevio.biom.commanderlink.bean.DeviceUserCache;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;

public class UserAccessDBCacheHelper extends SQLiteOpenHelper {

    private static final String    DataBaseName      = "LinkUserCacheData.db";
    /**
     * Because the version is fixed at 1, onUpgrade never runs, so onCreate is the only path that
     * creates the table automatically.
     */
    private static final  int      DBVersion         = 1;
    CentralDataEngine mEngine;
    public static String CACHE_USER_ID =  "id";
    public static String CACHE_USER_TOTAL_FAIL_ATTEMP =  "numFailLogin";
    public static String CACHE_USER_FAIL_INTERVAL =  "numAttemptInterval";
    public static String CACHE_USER_LAST_FAIL_LOGIN =  "lastFailLogin";
    public static String CACHE_USER_TIMEOUT_START =  "timeoutStart";

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // DB Table Name
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static String CACHE_USER_TABLE_NAME = "DeviceUserCacheTable";

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // DB Table Creation
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public  final  String TABLE_CACHE_USER_DROP_SQL     = " drop table if exists "
            + CACHE_USER_TABLE_NAME;
    /**
     * "if not exists" makes re-running the statement on an existing table do nothing. Declaring id
     * as an integer primary key makes it the row's key, so there is at most one row per user.
     */
    public final   String TABLE_CACHE_USER_CREATE_SQL = " create table if not exists "
            + CACHE_USER_TABLE_NAME
            + "("
            + CACHE_USER_ID
            + " integer PRIMARY KEY , "
            + CACHE_USER_TOTAL_FAIL_ATTEMP
            + " integer , "
            + CACHE_USER_FAIL_INTERVAL
            + " integer , "
            + CACHE_USER_TIMEOUT_START
            + " VARCHAR(128), "
            + CACHE_USER_LAST_FAIL_LOGIN
            + " VARCHAR(128) "
            + ");";


    /**
     * Opens the user access cache database.
     *
     * @param context The Context within which to work, used to create the DB
     */
    public UserAccessDBCacheHelper(Context context)
    {
        // The superclass only records the name and version; the database file is opened or created
        // on the first getWritableDatabase or getReadableDatabase call.
        super(context, DataBaseName, null, DBVersion);
        Log.d("CommanderLink","DataSynchDBHelper==>"+DataBaseName+" DBVersion = "+DBVersion+" Context  ==>"+context);
        mEngine = CentralDataEngine.getEngine();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllDBTables(db);
        Log.d("CommanderLink","DataSynchDBHelper==>createAllDBTables");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Creates the table if it is missing; existing data is kept
        onCreate(db);
    }

    /**
     * createUserCacheTable
     */
    public void createAllDBTables(SQLiteDatabase db)
    {
        // onCreate calls this only when the database file is first created.
        db.execSQL(TABLE_CACHE_USER_CREATE_SQL);

    }

    /**
     * createAllDBTables - creates all DB tables
     */
    public void CreateAllDBTables()
    {
        // Unlike createAllDBTables, this opens and closes its own connection instead of using one
        // passed in.
        SQLiteDatabase  db = this.getWritableDatabase();
        createAllDBTables(db);
        db.close();
    }


    /**
     * dropAllDBTable - drop  user access cache table
     */
    public void dropAllDBTable()
    {
        SQLiteDatabase  db = this.getWritableDatabase();
        // Once the table is dropped, it is not recreated automatically because the version stays
        // the same. Reads and writes fail until CreateAllDBTables runs.
        db.execSQL(TABLE_CACHE_USER_DROP_SQL);
        db.close();
    }


    /**
     * add/update a user cache entry in the DB
     */

    public void addUpdateUerCacheEntry(DeviceUserCache deviceUserCache)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CACHE_USER_ID,                         deviceUserCache.getUserID());
        values.put(CACHE_USER_TOTAL_FAIL_ATTEMP,          deviceUserCache.getNumFailAttempt());
        values.put(CACHE_USER_TIMEOUT_START,              deviceUserCache.getStartTimeOut());
        values.put(CACHE_USER_LAST_FAIL_LOGIN,            deviceUserCache.getLastFailLogin());


        // replace inserts a new row or, when the id already exists, deletes that row and inserts
        // this one. Any column not put above, such as the interval count, is left null.
        db.replace(CACHE_USER_TABLE_NAME, null, values);
        db.close();

    }

    public DeviceUserCache getDeviceUserCache (long userID)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        // The id is compared as quoted text: userID 42 gives the clause "id = '42'". SQLite
        // converts that text to an integer for the integer column, so it matches the row with id
        // 42.
        Cursor cursor = db.query(CACHE_USER_TABLE_NAME,
                new String[] {    CACHE_USER_ID,
                        CACHE_USER_TOTAL_FAIL_ATTEMP,
                        CACHE_USER_FAIL_INTERVAL,
                        CACHE_USER_TIMEOUT_START,
                        CACHE_USER_LAST_FAIL_LOGIN},
                CACHE_USER_ID + " = '" + +userID+"'", null, null, null, null);
        DeviceUserCache  deviceCache = null;
        // On an empty result, moveToFirst leaves the cursor after the last row, so the method
        // returns null.
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            deviceCache = new DeviceUserCache();

            deviceCache.setUserID(cursor.getInt(cursor.getColumnIndexOrThrow(CACHE_USER_ID)));
            deviceCache.setNumFailAttempt(cursor.getInt(cursor.getColumnIndexOrThrow(CACHE_USER_TOTAL_FAIL_ATTEMP)));
            deviceCache.setStartTimeOut(cursor.getInt(cursor.getColumnIndexOrThrow(CACHE_USER_TIMEOUT_START)));
            deviceCache.setLastFailLogin(cursor.getInt(cursor.getColumnIndexOrThrow(CACHE_USER_LAST_FAIL_LOGIN)));
        }
        cursor.close();
        db.close();
        return deviceCache;

    }

    public boolean clearDeviceUserCache (long userID)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a parameter. The method returns true whether or not a row was
        // deleted.
        db.delete(CACHE_USER_TABLE_NAME, CACHE_USER_ID + " =? ", new String[]{String.valueOf(userID)});
        db.close();
        return true;
    }

}
