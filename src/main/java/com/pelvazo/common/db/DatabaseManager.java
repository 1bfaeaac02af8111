/*
 * Creates and upgrades a SQLite database by running SQL scripts that a Helper finds, and opens the
 * database for callers. SQLiteOpenHelper calls onCreate, which runs name_create.sql, or onUpgrade,
 * which chains name_upgrade_from-to.sql scripts until it reaches the target version. Both go
 * through executeScript, which reads the script through the Helper, splits it with parseScript and
 * runs each statement. The Helper also receives all log output.
 */
package com.pelvazo.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DatabaseManager extends SQLiteOpenHelper {

    private String mName;
    protected final Context mContext;
    private Helper mHelper;

    public DatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Helper helper) {
        super(context, name, factory, version);
        mName = name;
        mContext = context;
        mHelper = helper;
    }

    /**
     * Returns null when no connection can be opened, so callers must check. For read-only
     * requests, a failed readable open falls back to a writable one.
     */
    public SQLiteDatabase getDatabase(boolean readOnly)
    {
        SQLiteDatabase db = null;
        if(readOnly)
        {
            try {
                db = getReadableDatabase();
            } catch (Exception e) {
                try {
                    db = getWritableDatabase();
                } catch (Exception e2) {
                    Log.e("PelvaZo", "Can not open DB", e2);
                    return null;
                }
            }
        }
        else
        {
            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                Log.e("PelvaZo", "Can not open DB", e);
                return null;
            }
        }

        return db;
    }

    public static ArrayList<String> parseScript(String script)
    {
        ArrayList<String> result = new ArrayList<String>();

        // remove comments and trim whitespace
        script = script.replaceAll("(?m)\\-\\-.*$", "").trim();

        // remove block comments
        script = script.replaceAll("/\\*(?:.|[\\n\\r])*?\\*/", "");

        // split by the "go;" marker
        String stop = "go;";
        int stopLen = stop.length();
        String scriptLower = script.toLowerCase();
        int scriptLen = scriptLower.length();
        for (int i = 0; scriptLen > i;) {
            int iStop = scriptLower.indexOf(stop, i);
            if (iStop < 0)
                iStop = scriptLower.length();

            String subStr = script.substring(i, iStop);
            if(subStr.length() > 0) {
                result.add(subStr.trim());
            }

            i = iStop + stopLen;
        }

        return result;
    }


    /**
     * Returns true only when every statement ran; a missing or unreadable file returns false.
     * Errors from execSQL are not caught here and reach the caller, which in onCreate ends the
     * transaction without marking it successful.
     */
    public boolean executeScript(String scriptFile, SQLiteDatabase db) {
        mHelper.i(String.format("Execute: [%1$s]", new Object[] { scriptFile }));
        if (db == null) {
            mHelper.e("Database is null!");
            return false;
        }

        try {
            String script = StringUtils.slurp(mHelper.getFileStream(scriptFile));
            ArrayList<String> commands = parseScript(script);

            for(String cmd : commands) {
                if(cmd.length() > 0) {
                    db.execSQL(cmd);
                }
            }

            return true;
        } catch (FileNotFoundException fnfe) {
            mHelper.e(String.format("unable to open script file: [%1$s]", new Object[] { scriptFile }), fnfe);
        } catch (IOException ioe) {
            mHelper.e(String.format("IO error initialzing database from [%1$s]", new Object[] { scriptFile }), ioe);
        }
        return false;
    }

    protected String getScriptNameCreate()
    {
        return mName+"_create.sql";
    }

    /**
     * For the name lyrics_cache and versions 3 to 6, this gives lyrics_cache_upgrade_3-6.sql.
     */
    protected String getScriptNameUpgrade(int fromVersion, int toVersion)
    {
        return mName+String.format("_upgrade_%1$d-%2$d.sql", fromVersion, toVersion);
    }

    /**
     * The script runs in one transaction, so a false result leaves the transaction unmarked and
     * endTransaction rolls every statement back. A missing script is only logged, and onCreate
     * returns normally.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String filename = getScriptNameCreate();
        if(mHelper.hasFile(filename))
        {
            db.beginTransaction();
            try
            {
                if(executeScript(filename, db))
                {
                    db.setTransactionSuccessful();
                }
            }
            finally
            {
                db.endTransaction();
            }
        }
        else
        {
            mHelper.e(String.format("no create script found for database [%1$s]", mName));
        }
    }

    /**
     * All steps share one transaction. Any exception from walkUpgradesList is logged and the whole
     * transaction is rolled back, so either every step applies or none does.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        int version = fromVersion;
        try
        {
            db.beginTransaction();
            while(version != toVersion)
            {
                version = walkUpgradesList(db, version, toVersion);
            }

            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            mHelper.e(String.format("Can not upgrade database [%1$s] from v%2$d to v%3$d", new Object[] { mName, version, toVersion }), e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Runs the one script that jumps furthest from fromVersion, trying the largest target first,
     * and returns the version reached. From 3 to 6 it tries 3-6, then 3-5, then 3-4; if 3-5
     * exists, it runs and 5 is returned, and onUpgrade then calls again from 5 for 5-6. When no
     * script starts at fromVersion, the recursion reaches a target equal to fromVersion, returns
     * it unchanged, and the caller throws.
     */
    private int walkUpgradesList(SQLiteDatabase db, int fromVersion, int toVersion) throws Exception
    {
        int version = fromVersion;

        // only walk while an upgrade is still needed
        if(version < toVersion)
        {
            String filename = getScriptNameUpgrade(version, toVersion);
            // exists upgrade script
            if(mHelper.hasFile(filename)) {
                if(executeScript(filename, db)) {
                    return toVersion;
                } else {
                    throw new Exception(String.format("Failed to execute update script [%1$s]!", new Object[]{filename}));
                }
            }
            else
            {
                // upgrade to toVersion is impossible, try toVersion--
                int fromVersion2 = walkUpgradesList(db, version, toVersion - 1);
                if(fromVersion2 > version) {
                    return fromVersion2;
                } else {
                    throw new Exception(String.format("Can not find upgrade script from v%1$d to v%2$d", new Object[]{version, toVersion}));
                }
            }
        }

        return version;
    }

    public interface Helper
    {
        InputStream getFileStream(String filename) throws IOException;
        boolean hasFile(String filename);
        void e(String message, Exception e);
        void i(String message);
        void e(String message);
    }
}
