// Stand-in for Google Analytics v4's ExceptionReporter: reports nothing, hands the crash on to the original handler.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler original;

	/**
	 * The tracker and context are ignored; Google Analytics would send an exception hit through
	 * the tracker before handing the crash on.
	 */
	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
		this.original = original;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (original != null) {
			original.uncaughtException(thread, ex);
		} else {
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace();
		}
	}
}
