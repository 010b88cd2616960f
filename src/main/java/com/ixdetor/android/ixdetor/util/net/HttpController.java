/*
 * Runs a login through the network client on a background task without a progress dialog, then
 * reports the outcome to an HttpListener on the UI thread. Every report is tagged METHOD_AUTH, and
 * failures carry one of the inherited reason codes.
 */
package com.ixdetor.android.ixdetor.util.net;

import android.content.Context;

import com.ixdetor.android.tardisboxnet.TardisNetworkClient;

import java.io.IOException;
import java.net.UnknownHostException;

import us.zaped.android.util.log.L;

public class HttpController extends AbstractController {


	public void executeAuthPlatform2 (final String username, final String password, final Context context, final HttpListener listener) {
		L.d(this.toString(), "executeAuth2 " + username);
		// Without both a context and a listener, nothing runs and nothing is reported, so callers
		// get no callback.
		if (context == null || listener == null) {
			L.d(this.toString(), "executeAuth2 context== null || listener == null");
			return;
		}
		SimpleAsyncTask task = new SimpleAsyncTask(context, new DataLoader() {
			@Override
			public Object loadData() throws UnknownHostException, SecurityException, IOException {
				TardisNetworkClient tardisClient = new TardisNetworkClient();
				return tardisClient.login(username, password);
			}

			@Override
			public void updateUI(Object o) {
				L.d(this.toString(), "Auth2 updateUI");
				if (o != null && o instanceof String) {
					//check if success: true
					String jsonString = (String) o;
					// Success is an exact text match, not parsed JSON, so a body containing
					// "success": true with a space after the colon goes to the error branch with
					// ERROR_REASON_GENERAL_FAIL.
					if (jsonString.indexOf("\"success\":true") > -1) {
						listener.success(METHOD_AUTH, o);
					} else {
						listener.error(METHOD_AUTH, ERROR_REASON_GENERAL_FAIL, (String) o);
					}
				} else {
					L.d(this.toString(), "Auth2 updateUI not a string");
					listener.error(METHOD_AUTH, ERROR_REASON_NOT_A_STRING, (String) o);
				}
			}

			@Override
			public void onError(Exception e) {
				L.d(this.toString(), "Auth2 onError: " + e.getMessage());
				// Any load exception maps to ERROR_REASON_UNABLE_TO_CONNECT with an empty rawData
				// string.
				listener.error(METHOD_AUTH, ERROR_REASON_UNABLE_TO_CONNECT, "");
			}
		}, false);

		task.execute();
	}
}
