/*
 * Makes threads that set a fixed Android thread priority on themselves as they start, then run the
 * given task.
 */
package com.pelvazo.common.concurrent;

import java.util.concurrent.ThreadFactory;

public class AndroidThreadFactory implements ThreadFactory {

	private final int mPriority;
	
	/**
	 * 
	 * @param priority the android thread priority
	 */
	public AndroidThreadFactory(int priority) {
		this.mPriority = priority;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new AndroidThread(runnable, this.mPriority);
	}

	private static class AndroidThread extends Thread {
		
		private final int mThreadPriority;
		
		public AndroidThread(Runnable r, int priority) {
			super(r);
			this.mThreadPriority = priority;
		}
		
		@Override
		public void run() {
			// Done here, not in the constructor, because setThreadPriority affects the calling
			// thread, which is this thread only once it runs.
			android.os.Process.setThreadPriority(mThreadPriority);
			super.run();
		}
	}
}
