package com.solrivio.quran.uzbekmp3;

/**
 * Work that can be asked to stop between its steps.
 */
public interface Cancellable {
	/**
	 * This only makes a request; the work finishes its current step before it stops.
	 */
	void cancel();

	boolean isCancelled();
}
