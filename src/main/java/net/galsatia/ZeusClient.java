/*
 * Builds the form fields or query strings for the user and file endpoints and sends them to SERVER
 * through BasicHTTPClient's post2 and get2. login is the only call that needs an instance, and it
 * passes IOException on to its caller; the static calls catch it.
 */
package net.galsatia;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The user calls of the app's own server for the plain-JVM programs. The static calls print a
 * failed request's trace and give "".
 */
public class ZeusClient extends BasicHTTPClient {

	public String login(String email, String password, String lang) throws IOException {
		// The capacity matches the three fields added below.
		List<NameValuePair> form = new ArrayList<NameValuePair>(3);
		form.add(new BasicNameValuePair("email", email));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("lang", lang));
		return post2("/users/loginUser", form);
	}

	public static String register(String email, String password, String details) {
		List<NameValuePair> form = new ArrayList<NameValuePair>(5);
		form.add(new BasicNameValuePair("email", email));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("details", details));
		// register always sends isMobile as "false" and lang as present but empty.
		form.add(new BasicNameValuePair("isMobile", "false"));
		form.add(new BasicNameValuePair("lang", ""));
		try {
			return post2("/users/registerUserWithLogData", form);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String activate(String userUUID) {
		// The query is built as plain text, with lang present but empty.
		return get("/users/activateUser", "userUUID=" + userUUID + "&lang=");
	}

	public static String getUserFiles(String userUUID, String isTopLevel, String parentDirectory) {
		return get("/files/getUsersFiles", "userUUID=" + userUUID + "&lang=&isTopLevel=" + isTopLevel
				+ "&parentDirectory=" + parentDirectory);
	}

	/**
	 * Shared by activate and getUserFiles; a caller cannot tell a failed request from an empty
	 * answer, since both give "".
	 */
	private static String get(String path, String query) {
		try {
			return get2(path, query);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
