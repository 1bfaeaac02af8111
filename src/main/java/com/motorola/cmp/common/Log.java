/*
 * Wraps android.util.Log with switches for each level, so callers use e, d, v and i, with an
 * optional Throwable, and get an int back. Each public method forwards to doLog with a level
 * constant. doLog checks the master switch, then the switch for that level, and picks the matching
 * android.util.Log call with or without the Throwable. Because disableAllLogOutput is true, every
 * call returns 0 and nothing is written.
 */
package com.motorola.cmp.common;

public class Log {
	private static final String LOG_TAG = "PelvaZo";
	private static final int LOG_SIZE = 50;
    private static final int LOG_TYPE_ERROR = 0;
	private static final int LOG_TYPE_DEBUG = 1;
	private static final int LOG_TYPE_VERBOSE = 2;
	private static final int LOG_TYPE_INFORMATIVE = 3;
	
	// to disable any output of the LOG use this flag
	public final static boolean disableAllLogOutput = true;
    
    // to disable specific output per log type
	public final static boolean disableErrorLogOutput = false;
	public final static boolean disableDebugLogOutput = false;
    public final static boolean disableVerboseLogOutput = false;
	public final static boolean disableInformativeLogOutput = false;
	
	
	
	private static int doLog(int nLogType, String tag, String msg, Throwable tr) { 
	    
		// The placeholder tag "DEBUGDEBUG" is logged under "PelvaZo" instead.
		if(tag.equals("DEBUGDEBUG")){
			tag=LOG_TAG;
		}
		// 0 means nothing was written; with this flag set to true, every call stops here, after
		// the tag substitution above.
		if (disableAllLogOutput) return 0;
		
		switch(nLogType){
		case LOG_TYPE_ERROR: //Error logging
			if (disableErrorLogOutput) return 0;
            // The Throwable overload is used only when one was passed, so its stack trace is added
            // to the message.
            if (tr==null)
                return android.util.Log.e(tag, msg);
            else
                return android.util.Log.e(tag, msg, tr);
		case LOG_TYPE_VERBOSE: //Verbose debug logging
            if (disableVerboseLogOutput == true) return 0;
            if (tr==null)
                return android.util.Log.v(tag, msg);
            else
                return android.util.Log.v(tag, msg, tr);
		case LOG_TYPE_DEBUG: //Debug logging
			if (disableDebugLogOutput == true) return 0;
            if (tr==null)
                return android.util.Log.d(tag, msg);
            else
                return android.util.Log.d(tag, msg, tr);
		case LOG_TYPE_INFORMATIVE: //Informative output
			if (disableInformativeLogOutput == true) return 0;
			if (tr==null)
				return android.util.Log.i(tag, msg);
			else
				return android.util.Log.i(tag, msg, tr);
		// A level constant that matches no case writes nothing and returns 0.
		default:
			return 0;
		}
    }
	
    public static String getLog() {
		return null;
	}
	
	public static int e(String tag, String msg) {
		return doLog(LOG_TYPE_ERROR, tag, msg, null);
	}
	
	public static int e(String tag, String msg, Throwable tr) {
		return doLog(LOG_TYPE_ERROR, tag, msg, tr);
	}
	
	public static int d(String tag, String msg) {
        return doLog(LOG_TYPE_DEBUG,tag,msg,null);
	}
	
	public static int d(String tag, String msg, Throwable tr) {
        return doLog(LOG_TYPE_DEBUG,tag,msg,tr);
	}
	
	public static int v(String tag, String msg) {
        return doLog(LOG_TYPE_VERBOSE,tag,msg,null);
	}
	
	public static int v(String tag, String msg, Throwable tr) {
        return doLog(LOG_TYPE_VERBOSE,tag,msg,tr);
	}
	
	public static int i(String tag, String msg) {
        return doLog(LOG_TYPE_INFORMATIVE,tag,msg,null);
	}
	
	public static int i(String tag, String msg, Throwable tr) {
        return doLog(LOG_TYPE_INFORMATIVE,tag,msg,tr);
	}
	
}
