/*
 * Callback pair a controller uses to report request outcomes.
 */
package com.ixdetor.android.ixdetor.util.net;

public interface HttpListener {
	public void success(String method, Object result);

	public void error(String method, int reason, String rawData);
}
