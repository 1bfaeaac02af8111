/*
 * Gives read access to a name/value configuration table kept in an SQLite database, through static
 * getters that parse the stored text into boolean, int, float or String. getInstance opens the
 * database and shares it in the static mDb. On first creation it fills the table through
 * OverlayHelper.apply. Until getInstance has succeeded, the getters find mDb null and return null,
 * false or 0.
 */
package com.motorola.android.FMFlex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.android.customization.OverlayHelper;

public class FMRadioFlex {

    private static final String TAG = "fmrafioflex";

    private static final String FLEX_DATABASE = "fmradioconfig.db";
    private static final String FLEX_TABLE = "fmrafioflex";


    private static SQLiteDatabase mDb = null;
    private DatabaseHelper mOpenHelper;

    static public int DATABASE_VERSION = 1;
    /**
     * Set by onCreate during getWritableDatabase and read by the constructor, so the table is
     * populated once after creation and the flag is then cleared.
     */
    static private boolean mNewDbCreated = false;

    static private FMRadioFlex mInstance = null;

    private FMRadioFlex(Context ctx) {
        try {
            Log.d(TAG, "Constructing FMRadioFlex instance ....mNewDbCreated:" + mNewDbCreated);

            mOpenHelper = new DatabaseHelper(ctx);
            // On first run this call invokes onCreate, which sets the flag checked just below.
            mDb = mOpenHelper.getWritableDatabase();
            if (mNewDbCreated) {
                Log.d(TAG, "Populating database....");
                OverlayHelper oh = new OverlayHelper(ctx);
                oh.apply(mDb, TAG);
                mNewDbCreated = false;
            }
        }
        catch (Exception ex) {
            // Failures are only printed, so mDb may stay null and every getter then returns its
            // default.
            ex.printStackTrace();
        }
    }

    static public FMRadioFlex getInstance(Context ctx) {
        // The instance is built only on the first call, and later contexts are ignored.
        if (mInstance == null) {
            Log.d(TAG, "Creating FMRadioFlex instance ....");
            mInstance = new FMRadioFlex(ctx);
        }
        Log.d(TAG, "Returning FMRadioFlex instance ....");
        return mInstance;
    }

    private static synchronized String getValue(String key){
        String value = null;
        Cursor c = null;
        if (mDb == null) {
            return null;
        }
        try {
            // The table name comes from TAG, whose text equals FLEX_TABLE; since name is the
            // primary key, at most one row matches.
            c = mDb.query(TAG, new String[] {
                    "value"
            }, "name=?", new String[] {
                    String.valueOf(key)
            }, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                value = c.getString(0);
                Log.i(TAG, "read flex from db, " + key + " = " + value);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            value = null;
        } finally {
            if (c != null)
                c.close();
        }
        return value;
    }

    public  static boolean getBooleanValue(String key) {
        // This is true only for "true" in any letter case, so a missing key gives false.
        return Boolean.parseBoolean(getValue(key));
    }

    public  static int getIntValue(String key) {
        int value = 0;
        try {
            // parseInt(null) throws NumberFormatException, so a missing key, like "abc", yields 0.
            value = Integer.parseInt(getValue(key));
        } catch (NumberFormatException nfe) {
            value = 0;
        }
        return value;
    }

    public  static String getStringValue(String key) {
        return getValue(key);
    }

    public  static float getFloatValue(String key) {
        float value = 0;
        try {
            value = Float.parseFloat(getValue(key));
        } catch (Exception nfe) {
            value = 0;
        }
        return value;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, FLEX_DATABASE, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Creating config.db for the first time");
            mNewDbCreated = true;
            db.execSQL("CREATE TABLE "+TAG+" ("
                    + "name TEXT PRIMARY KEY, "
                    + "value TEXT"
                    + ");");        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Upgrading discards all rows, and the onCreate call below sets the flag again so the
            // constructor repopulates the table.
            db.execSQL("DROP TABLE IF EXISTS "+TAG);
            onCreate(db);
        }
    }

    @Override
    protected void finalize() throws Throwable {

        Log.i(TAG, "finalized, close the db");
        if (mDb != null)
            mDb.close();
        super.finalize();
    }
}
