package com.pelvazo.common;

import android.os.Debug;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Provides memory leak checker functionality.
 *
 * After object is monitored with {@link #monitorObject(Object)} we could check
 * it to be released by the GC with {@link #checkLeaks()} call.
 */
public final class MemoryLeaksManager {

    /**
     * Leak checking debug switch.
     */
    private static final boolean DEBUG_CHECK_LEAKS = false;

    /**
     * Log memory info each 10 sec.
     */
    private static final int MEM_LOGGER_INTERVAL = 10 * 1000; // (10 sec)


    /**
     * The instance is created eagerly when the class loads, and getInstance() always returns it.
     */
    private final static MemoryLeaksManager sInstance = new MemoryLeaksManager();

    /**
     * The references are weak, so being monitored never keeps an object alive. Cleared entries are
     * pruned only by checkLeaks().
     */
    private final Vector<WeakReference<Object>> mReferences;
    private Thread mMemoryLogger = null;

    /**
     * Constructor
     * (Singletone)
     */
    private MemoryLeaksManager() {
        mReferences = new Vector<WeakReference<Object>>();
    }

    public static MemoryLeaksManager getInstance() {
        return sInstance;
    }

    /**
     * Allows object to be monitored.
     * (We are using WeakReference so the monitored object will not be held by
     * calling this method.)
     *
     * @param obj Object to be monitored.
     * @return Returns same obj reference. (Allows assignment see flow below.)
     *
     * Usage:
     * <code>
     *     // Given
     *		mMemoryLeaksManager = MemoryLeaksManager.getInstance();
     *     // Then
     *		mSnapshotCollection = mMemoryLeaksManager.monitorObject(new HashMap<String, SnapshotWrapper>());
     * </code>
     *
     */
    public synchronized <T> T monitorObject(T obj) {
        if (null != obj) {
            // The comparison is by identity, so one object is tracked once, but equal and distinct
            // objects are each tracked. A null argument is returned untouched and not tracked.
            for (WeakReference<Object> ref : mReferences) {
                Object target = ref.get();
                if (target == obj) {
                    return obj;
                }
            }
            mReferences.add(new WeakReference<Object>(obj));
        }

        return obj;
    }

    /**
     * Performs memory leak checker functionality.
     *
     * @return Array of strings with leaked objects class names.
     */
    public synchronized String[] checkLeaks() {
        // System.gc() is only a request. Objects the collector has not yet reclaimed are still
        // reported.
        System.gc();

        Vector<String> objects = new Vector<String>();
        Vector<Integer> counters = new Vector<Integer>();
        Vector<String> result = new Vector<String>();

        // The loop walks backwards so that remove(i) shifts only entries already visited.
        for (int i = mReferences.size() - 1; i >= 0; i--) {
            final WeakReference<Object> ref = mReferences.elementAt(i);
            final Object obj = ref.get();

            if (null != obj) {
                String objClassName = obj.getClass().getSimpleName();
                // getSimpleName() is empty for anonymous classes, so they are grouped under a
                // placeholder label.
                if (TextUtils.isEmpty(objClassName)) {
                    objClassName = "Unknown class name";
                }

                // count the objects, find this object in list first
                int index = -1;
                // objects and counters are parallel lists, and the same index refers to the same
                // class name.
                for (int j=0; j<objects.size(); j++) {
                    if (objects.elementAt(j).equals(objClassName)) {
                        index = j;
                        break;
                    }
                }
                if (index == -1) {
                    objects.add(objClassName);
                    counters.add(1); // counting it
                } else {
                    counters.set(index, counters.elementAt(index) + 1);
                }
            } else {
                mReferences.remove(i);
            }
        }

        mReferences.trimToSize();

        // compose result strings
        for (int i=0; i<objects.size(); i++) {
            result.add("(" + String.valueOf(counters.elementAt(i)) + ") " + objects.elementAt(i));
        }

        // The strings are sorted as text, not by count. For example, "(10) Foo" sorts before "(2)
        // Bar".
        Collections.sort(result);

        return result.toArray(new String[result.size()]);
    }

    /**
     * Log a total amount of objects and their names causing memory leaks.
     */
    private void startMemoryLogger() {
        // At most one logger thread is ever created. Its checkLeaks() calls hold this manager's
        // lock, so they block monitorObject() while they run.
        if (mMemoryLogger == null) {
            mMemoryLogger = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            sleep(MEM_LOGGER_INTERVAL);
                            android.util.Log.e("PelvaZo", "\nMEM INFO: "+getMemInfoString());
                            String[] leaks = checkLeaks();
                            for (String leak : leaks) {
                                android.util.Log.e("PelvaZo", "\nMEM LEAK: "+leak);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread. mMemoryLogger stays non-null, so the
                        // logger is not started again.
                        return;
                    }
                }
            };
            mMemoryLogger.start();
        }
    }

    /**
     * Get the information about the memory in the string format
     */
    public static String getMemInfoString() {
        final Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        return formatMemInfo(memoryInfo);
    }

    /**
     * Transform MemoryInfo instance into string.
     */
    private static String formatMemInfo(Debug.MemoryInfo mi) {
        StringBuilder sb = new StringBuilder();

        // These are Debug.MemoryInfo private dirty sizes, in kB, for the total, native, Dalvik and
        // other heaps.
        sb.append("TPD: ").append(mi.getTotalPrivateDirty()).append(", ");
        sb.append("NPD: ").append(mi.nativePrivateDirty).append(", ");
        sb.append("DPD: ").append(mi.dalvikPrivateDirty).append(", ");
        sb.append("OPD: ").append(mi.otherPrivateDirty);

        return sb.toString();
    }

}
