/*
 * Acts as a thread's uncaught-exception handler and wraps the previous handler. On the first
 * exception it builds a report from the stack trace, the log buffer, device and version strings,
 * memory info and the leak check. It starts CrashReportService with the report only when extra
 * data is allowed and the auto-send preference, true by default, is set. It then forwards the
 * exception to the previous handler. mHandled makes every later call return at once, and an error
 * while building the report is logged without stopping the forwarding.
 */
package com.motorola.cmp.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.motorola.cmp.preferences.DataManager;
import com.motorola.cmp.service.CrashReportService;
import com.pelvazo.common.MemoryLeaksManager;

/*
   Catches uncaught exceptions, sends a crash report through CrashReportService
   when allowed, and then passes the exception on to the previous handler
 */
public class TWUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private boolean mHandled = false; 

    private Thread.UncaughtExceptionHandler mSystemHandler;

    private Context mCtx;

    public TWUncaughtExceptionHandler(Context ctx, Thread.UncaughtExceptionHandler oldHandler) {
        mCtx = ctx;
        mSystemHandler = oldHandler;
    }

    public Context getContext() {
        return mCtx;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (mHandled) {
            return;
        }

        try {
            String subject = ex.getMessage();
            if(subject == null) {
            	subject = ex.toString();
            }
            
            // shorten the subject to the class name
            String[] parts = subject.split("/");
            // Keeps only the second slash-separated piece and strips the package prefix and '}',
            // so "x/y}" becomes "y". Messages without a slash keep their full text.
            if(parts.length > 1) {
            	subject = parts[1];
            	subject = subject.replace("com.motorola.cmp.", "");
            	subject = subject.replace("}", "");
            }
            
            String report = android.util.Log.getStackTraceString(ex);
            
            report += "\n\nLog output:\n";
            
            report += Log.getLog();
            
            report += "\n\nDevice:\n";
            
            report += getDeviceInfo();
            
            report += "\n\nVersion: " + UpdateManager.VERBOSE_VERSION;
            
            report += "\n\nMEM INFO:\n";
            MemoryLeaksManager.getInstance();
            report += MemoryLeaksManager.getMemInfoString();
            
            String[] leaks = MemoryLeaksManager.getInstance().checkLeaks();
            report += "\n\nActivity references:\n\n";
            for(String s : leaks) {
            	report += "\n" + s + "\n";
            	android.util.Log.e("Pelvazo", s);
            }
            report += "\n\n";
            
            SharedPreferences lPrefs = getContext().getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE);
            
            // also check if we're allowing extra data
            if (DataManager.prefsAllowExtraData(mCtx) && lPrefs.getBoolean("auto_send_stack_trace", true)) {

                // send the crash report using a small service
                Intent i = new Intent(getContext(), CrashReportService.class);
                i.putExtra("debug_string", report);
                i.putExtra("subject", subject);
                
                getContext().startService(i);
            }
        } 
        catch (Exception e) {
            Log.e("PelvaZo", "error processing exception", e);
        }
        finally {
            try {
                // The flag is set before forwarding, so if the previous handler triggers this
                // handler again, the report is not rebuilt.
                mHandled = true;
                
                mSystemHandler.uncaughtException(thread, ex);
            } 
            catch (Exception e) {
                // Catches failures of the previous handler, including a null mSystemHandler, and
                // only logs them.
                Log.e("PelvaZo", "error executing default exception handler", e);
            }
        }
    }
    
    private String getDeviceInfo() {
    	return Build.FINGERPRINT + "\n" +
    				Build.BRAND + "/" +
    				Build.VERSION.RELEASE;
    }
}
