package net.galsatia;

import com.ixdetor.android.tardisboxnet.TardisNetworkClient;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Plain-JVM HTTP calls to the app's own server. Each request and its answer are printed
 * through L.
 */
public class BasicHTTPClient {

	public static String SERVER = TardisNetworkClient.SERVER;

	/** True when SERVER is the production server. */
	public static boolean isLive() {
		return TardisNetworkClient.SERVER_LIVE_tardis_20151005.equals(SERVER);
	}

	public static String post2(String path, List<NameValuePair> form) throws IllegalStateException, IOException {
		return request("POST", SERVER + path, URLEncodedUtils.format(form, "UTF-8"));
	}

	public static String get2(String path, String query) throws IllegalStateException, IOException {
		return request("GET", SERVER + path + "?" + query, null);
	}

	/** Posts the query text as a form body; a failed request prints its trace and gives "". */
	public static String post(String path, String queryText) {
		try {
			return request("POST", SERVER + path, queryText);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String request(String method, String url, String body) throws IOException {
		L.d(method, url);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		String result = IOUtils.toString(in, "UTF-8");
		in.close();
		L.d("result:", result);
		return result;
	}
}
