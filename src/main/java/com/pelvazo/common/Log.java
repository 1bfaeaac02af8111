/*
 * Forwards every log call through one synchronized method that writes to the Android logger at the
 * chosen level and also keeps the most recent messages in memory. Each public level method passes
 * a level code and an optional throwable to doLog. getLog reads that same shared buffer, and both
 * methods synchronize on the class so adding and reading messages never interleave.
 */
package com.pelvazo.common;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *  Wrapper class for Android logging.
 *  Intended as a drop-in replacement for Android Log class with a buffered log
 *
 */
public class Log {

	private final static String LOG_TAG = "PelvaZo";
	
	public final static boolean disableVerboseLogOutput = false;
	public final static boolean disableInformativeLogOutput = false;
	public final static boolean disableDebugLogOutput = false;
	public final static boolean disableErrorLogOutput = false;
	/**
	 * Can be changed at runtime. When true, doLog still buffers the message but skips Android
	 * output, so the call returns 0.
	 */
	public static boolean disableAllLogOutput = false;

	/**
	 * Holds message text only, with no tag or level. doLog trims it from the front so it never
	 * exceeds LOG_SIZE; for example, the 51st message evicts the first.
	 */
	private static List<String> mLog = new ArrayList<String>();
	private static final int LOG_SIZE = 50;
	
	private static final int LOG_TYPE_ERROR = 0;
	private static final int LOG_TYPE_DEBUG = 1;
	private static final int LOG_TYPE_VERBOSE = 2;
	private static final int LOG_TYPE_INFORMATIVE = 3;
	private static final int LOG_TYPE_WARNING = 4;
	

	private static synchronized int doLog(int logType, String logTag, String msg, Throwable tr) {

		if (logTag == null || logTag.length() == 0) {
			logTag = LOG_TAG;
		}
		
		// Any tag other than this exact value is replaced by LOG_TAG, so a caller's tag reaches
		// Android output only when it equals this value.
		if ("DEBUGDEBUG".equals(logTag)) {
			// Just a mock line to identify debug messages
		} else {
			logTag = LOG_TAG;
		}
		
		mLog.add(msg);
		while(mLog.size() > LOG_SIZE){
			mLog.remove(0);
		}
		int logResult = 0;
		if(!disableAllLogOutput) {
		switch (logType) {
		case LOG_TYPE_ERROR:
			logResult = android.util.Log.e(logTag, msg, tr);
			break;
		case LOG_TYPE_DEBUG:
			logResult = android.util.Log.d(logTag, msg, tr);
			break;
		case LOG_TYPE_VERBOSE:
			logResult = android.util.Log.v(logTag, msg, tr);
			break;
		case LOG_TYPE_INFORMATIVE:
			logResult = android.util.Log.i(logTag, msg, tr);
			break;
		case LOG_TYPE_WARNING:
			logResult = android.util.Log.w(logTag, msg, tr);
			break;
		// An unknown level code is logged as verbose.
		default:
			logResult = android.util.Log.v(logTag, msg, tr);
		}
		}
		return logResult;
	}
	
	public static synchronized String getLog() {
		// Each buffered message is followed by a newline; an empty buffer yields an empty string.
		String logStr = new String();
		for(String s : mLog) {
			logStr += s + "\n";
		}
		return logStr;
	}

	/**
	 * Each overload below only forwards its level and throwable (null when absent) to doLog and
	 * returns its result.
	 */
	public static int e(String logTag, String msg) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_ERROR, logTag, msg, null);

		return logResult;
	}
	public static int e(String logTag, String msg, Throwable tr) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_ERROR, logTag, msg, tr);

		return logResult;
	}
	public static int d(String logTag, String msg) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_DEBUG, logTag, msg, null);

		return logResult;
	}
	
	public static int d(String logTag, String msg, Throwable tr) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_DEBUG, logTag, msg, tr);

		return logResult;
	}
	public static int v(String logTag, String msg) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_VERBOSE, logTag, msg, null);

		return logResult;
	}
	public static int v(String logTag, String msg, Throwable tr) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_VERBOSE, logTag, msg, tr);

		return logResult;
	}
	public static int i(String logTag, String msg) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_INFORMATIVE, logTag, msg, null);

		return logResult;
	}
	public static int i(String logTag, String msg, Throwable tr) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_INFORMATIVE, logTag, msg, tr);

		return logResult;
	}
	public static int w(String logTag, String msg) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_WARNING, logTag, msg, null);

		return logResult;
	}
	public static int w(String logTag, String msg, Throwable tr) {
		int logResult = 0;
	
		logResult = doLog(LOG_TYPE_WARNING, logTag, msg, tr);

		return logResult;
	}
}
