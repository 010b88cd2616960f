package com.ixdetor.android.ixdetor.util.net;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Run by SimpleAsyncTask: loadData off the UI thread, then updateUI or onError on it. After
 * cancellation neither runs.
 */
public interface DataLoader {
	/**
	 * Load data from the network, not on ui thread.
	 * 
	 * @return Parsed objects.
	 */
	public Object loadData() throws UnknownHostException, SecurityException, IOException;
	/**
	 * Update UI with the parsed results, on ui thread.  
	 */
	public void updateUI(Object o);
	/**
	 * Update UI if something went wrong.
	 */
	public void onError(Exception e);
}
