/*
 * Builds a crash report when a thread dies from an uncaught throwable and hands it to a
 * subclass-defined report service. The subject comes from the throwable's message or its toString,
 * trimmed by the subclass. The body joins the stack trace, the app's own log, device info and a
 * subclass-supplied version string. After the first report attempt, whether it succeeds or not,
 * the throwable is passed to the handler that was saved at construction.
 */
package com.pelvazo.common.exception;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * 
 * Provides centralized functionality for reporting uncaught exceptions.
 * 
 *
 */
abstract public class AbsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    protected Context mCtx;
    protected Thread.UncaughtExceptionHandler mSystemHandler;
    /**
     * Set in the finally block, so only the first call reports and forwards; any later call
     * returns without doing anything.
     */
    private boolean mHandled = false;

    public AbsUncaughtExceptionHandler(Context ctx, Thread.UncaughtExceptionHandler handler)
    {
        mCtx = ctx;
        mSystemHandler = handler;
    }
    
    public Context getContext()
    {
    	return mCtx;
    }

    public void uncaughtException(Thread thread, Throwable ex)
    {
        if (!mHandled)
        {
            String subject = null;
            try
            {
                // Guarded separately because a Throwable subclass may override getMessage and
                // throw; the subject then stays null and the toString fallback applies.
                subject = ex.getMessage();
            }
            catch (Exception e){}
            
            try
            {
                if (subject == null)
                {
                    // Covers throwables created without text, for example a bare
                    // NullPointerException, whose subject becomes
                    // "java.lang.NullPointerException".
                    subject = ex.toString();
                }
                
                // Modify the subject, removing any unnecessary verbosity
                subject = getSubjectFromMessage(subject);
                
                String body = Log.getStackTraceString(ex);

                // Also include the Log
                body += "\n\nLog output:\n";
                body += com.pelvazo.common.Log.getLog();
                
                // Get the device info
                body += "\n\nDevice:\n";
                body += getDeviceInfo();
                
                // Get more about the software version
                body += "\n\nVersion: " + getVerboseVersion();
    
                // Any exception while building or starting the report is swallowed, so the finally
                // block still runs.
                startCrashReportService(body, subject);
            }
            catch (Exception e)
            {
                // Oops. This is really a problem
            }
            finally
            {
                mHandled = true;
                // Forwarding to the saved handler lets the platform's normal crash handling run
                // after the report.
                mSystemHandler.uncaughtException(thread, ex);
            }
        }
    }
    
    protected String getDeviceInfo()
    {
        // Gives the build fingerprint on one line, then brand and OS release, e.g. "brand/4.4".
        return Build.FINGERPRINT + "\n" + Build.BRAND + "/" + Build.VERSION.RELEASE;
    }

    protected abstract String getSubjectFromMessage(String subject);

    protected abstract String getVerboseVersion();

    protected abstract void startCrashReportService(String body, String subject);
}
