/*
 * Holds one process-wide scheduled thread pool with 50 core threads and returns that same instance
 * to every caller of getService.
 */
package com.pelvazo.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Helper for managing thread pools centrally.
 */
public class ExecutorServiceFactory {

    private static final ExecutorService executor = new ScheduledThreadPoolExecutor(50);

    public static ExecutorService getService()
    {
        return executor;
    }

}
