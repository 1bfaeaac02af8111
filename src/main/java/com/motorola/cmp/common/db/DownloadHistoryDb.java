package com.motorola.cmp.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.motorola.cmp.R;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.model.DownloadJob;
import com.pelvazo.common.Freezer;
import com.pelvazo.common.db.DatabaseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A database layer to persist download jobs.
 * 
 */
public class DownloadHistoryDb {

    /**
     * The same name serves as the database file name and as the table name in every query below.
     */
    private static final String DATABASE_NAME = "download_history";
    private static final int DATABASE_VERSION = 1;
    
    /**
     * Builds a new DatabaseManager on each call. The caller owns the returned database and must
     * close it. A null return is treated by every caller as "do nothing".
     */
    private static SQLiteDatabase getDB(Context ctx, boolean readonly) {
        DatabaseManager dbMgmt = new DatabaseManager(ctx, DATABASE_NAME, null,
                DATABASE_VERSION, new AndroidDBManagerHelper(ctx));
        return dbMgmt.getDatabase(readonly);
    }

    /**
     * Updates a job, just simply replace it with a new one. If the job does not exists it will be
     * added.
     * 
     * @param context
     * @param j the job to update.
     * @throws IOException
     */
    public static void updateJob(Context context, DownloadJob j) throws IOException {
        // Delegates to addDownloadJob. replace() overwrites an existing row only if it conflicts
        // on a unique column of the table's schema; otherwise it inserts.
        addDownloadJob(context, j);
    }

    /**
     * Add a job to the download history database.
     * 
     * @param context
     * @param j the job to add.
     * @throws IOException
     */
    public synchronized static void addDownloadJob(Context context, DownloadJob j)
            throws IOException {
        // With no database the job is dropped without an exception.
        SQLiteDatabase db = getDB(context, false);
        if (db == null) {
            return;
        }
        try {
            // The whole job is serialized into "data", and the queries read back only that column.
            // job_id, timestamp and state are stored separately so rows can be filtered and
            // ordered without thawing.
            Freezer<DownloadJob> freezer = new Freezer<DownloadJob>();
            ContentValues data = new ContentValues();
            data.put("job_id", j.getJobId());
            data.put("timestamp", j.getTimestamp());
            // The freezer throws an exception.
            data.put("data", freezer.freeze(j));
            data.put("state", j.getState());
            // replace() signals an insert error by returning -1, not by throwing, so the
            // IOException can only come from freeze().
            db.replace(DATABASE_NAME, null, data);
        } finally {
            // The database is closed on every path, including when freeze() throws.
            db.close();
        }
    }

    /**
     * Delete the download job associated with the given id.
     * 
     * @param context
     * @param jobId the job to delete.
     */
    public synchronized static void deleteJob(Context context, long jobId) {
        SQLiteDatabase db = getDB(context, false);
        if (db == null) {
            return;
        }
        try {
            // The id is bound as a parameter. When no row matches, nothing is deleted and no error
            // is raised.
            SQLiteStatement stmt = db.compileStatement("DELETE from " + DATABASE_NAME
                    + " where job_id = ?");
            stmt.bindLong(1, jobId);
            stmt.execute();
            stmt.close();
        } finally {
            db.close();
        }
    }

    /**
     * Returns a list of the jobs that are waiting for a Wi-Fi connection.
     * 
     * @param context
     * @return
     */
    public static ArrayList<DownloadJob> getWifiJobs(Context context) {
        // Same state filter as getBlockedJobs, narrowed further in memory below.
        String query = "SELECT data from " + DATABASE_NAME + " where state=4"
                + " order by timestamp DESC";
        ArrayList<DownloadJob> jobs = queryJobs(context, query);
        ArrayList<DownloadJob> output = new ArrayList<DownloadJob>();
        // Keeps only the blocked jobs that report isWaitingForWifi(), in the same newest-first
        // order.
        for (DownloadJob job : jobs) {
            if (job.isWaitingForWifi()) {
                output.add(job);
            }
        }
        return output;
    }
    
    /**
     * Returns a list of the jobs that in the queue.
     * 
     * @param context
     * @return
     */
    public static List<DownloadJob> getQueuedJobs(Context context) {
        // SQL "!= 4" is not true for a NULL state, so a row with no state appears in neither this
        // list nor getBlockedJobs, only in getAllJobs.
        String query = "SELECT data from " + DATABASE_NAME + " where state != 4"
                + " order by timestamp DESC";
        return queryJobs(context, query);
    }
    
    /**
     * Returns a list of the blocked jobs.
     * 
     * @param context
     * @return
     */
    public static List<DownloadJob> getBlockedJobs(Context context) {
        String query = "SELECT data from " + DATABASE_NAME + " where state = 4"
                + " order by timestamp DESC";
        return queryJobs(context, query);
    }
    
    /**
     * Returns a list of all download jobs in the database.
     * 
     * @param context
     * @return
     */
    public static List<DownloadJob> getAllJobs(Context context) {
        String query = "SELECT data from " + DATABASE_NAME + " order by timestamp DESC";
        return queryJobs(context, query);
    }

    /**
     * Execute an raw sql query.
     * 
     * @param context
     * @param query the raw sql to execute
     * @return the jobs found by the query.
     */
    synchronized private static ArrayList<DownloadJob> queryJobs(Context context, String query) {
        ArrayList<DownloadJob> jobs = new ArrayList<DownloadJob>();
        SQLiteDatabase db = getDB(context, true);
        if (db == null) {
            return jobs;
        }
        try {
            Freezer<DownloadJob> freezer = new Freezer<DownloadJob>();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor == null) {
                return jobs;
            }
            // Presized to the row count; the final size can be smaller when rows fail to thaw.
            jobs = new ArrayList<DownloadJob>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    try {
                        DownloadJob job = freezer.thaw(cursor.getBlob(0));
                        jobs.add(job);
                    } catch (Exception ex) {
                        Log.e(context.getString(R.string.app_name), "Error thawing job", ex);
                    }
                }
            } finally {
                // The cursor is closed before the database that produced it.
                cursor.close();
            }
        } finally {
            db.close();
        }
        return jobs;
    }

    /**
     * Fetch a job from its id.
     * 
     * @param context
     * @param jobId the id of the job to retrieve.
     * @return the job or null if not found.
     */
    public static DownloadJob getJob(Context context, long jobId) {
        // jobId is a long, so the concatenated text is only digits and an optional minus sign.
        String query = "SELECT data from " + DATABASE_NAME + " where job_id = " + jobId;
        ArrayList<DownloadJob> jobs = queryJobs(context, query);
        // With no order by, which row comes first is not defined if several rows share the id.
        return jobs != null && jobs.size() > 0 ? jobs.get(0) : null;
    }

}
