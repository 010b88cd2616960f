package com.ixdetor.android.ixdetor.util;

import com.ixdetor.android.tardisboxnet.TardisNetworkClient;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

/**
 * Asks the server for the lowest app version it still serves and tells whether the running
 * version is older, that is whether an update is required. Runs off the UI thread.
 */
public class UpdateChecker {
	private static final String TAG = "UpdateChecker";
	public static final String URL = TardisNetworkClient.host("https://api.cloudvault.example") + "/app/minimum-version";

	/** True when currentVersionName is older than the server's minimum; false if the server cannot tell. */
	public boolean webCheckForUpdate(String currentVersionName) {
		try {
			String reply = IOUtils.toString(new TardisNetworkClient().getIS(URL, "platform=android"), "UTF-8");
			JSONObject jo = new JSONObject(reply);
			String minimum = jo.optString("minimumVersion");
			L.d(TAG, "minimum version: " + minimum + " running: " + currentVersionName);
			return jo.optBoolean("success") && compare(currentVersionName, minimum) < 0;
		} catch (Exception e) {
			L.e(TAG, "update check failed", e);
			return false;
		}
	}

	/** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
	static int compare(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? number(pa[i]) : 0;
			int y = i < pb.length ? number(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int number(String part) {
		String digits = part.replaceAll("\\D.*", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
