/*
 * Callback contract for reporting written byte ranges and running transfer counts.
 */
package com.ixdetor.android.tardisboxnet;

public interface ProgressListener {

	void write(byte[] b, int off, int len, long total);
	
	void transferred(long num, long total);
}
