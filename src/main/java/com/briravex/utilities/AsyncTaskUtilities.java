package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
	/**
	 * Runs the task on the shared thread pool, so tasks run side by side instead of one queue.
	 */
	public static void execute(AsyncTask<Void, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
