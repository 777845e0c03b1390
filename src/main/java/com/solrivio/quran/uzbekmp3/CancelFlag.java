package com.solrivio.quran.uzbekmp3;

/**
 * A {@link Cancellable} that only records the request; the work checks it between its steps.
 */
public class CancelFlag implements Cancellable {
	/**
	 * Volatile so that a cancel set on one thread is seen by the thread doing the work.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
