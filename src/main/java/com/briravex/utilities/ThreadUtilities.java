package com.briravex.utilities;

public class ThreadUtilities {
	/**
	 * An interruption ends the sleep early and keeps the thread's interrupted flag.
	 */
	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
