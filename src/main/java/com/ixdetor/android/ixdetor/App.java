/*
 * Holds the state shared across screens for the life of the process, all set up in onCreate except
 * the image loader, which is built lazily on first use. Sign-in details live in the default shared
 * preferences, which getUserUUID reads again on each call. The contact and group helpers parse
 * JSON strings that callers pass in, or the groups text the Model holds.
 */
package com.ixdetor.android.ixdetor;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ixdetor.android.ixdetor.model.Model;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import rocks.itsme.cloudsync.ControllerSyncwithCloud;

/**
 * The process-wide state: the Model, the event bus, the sync controller and the image loader.
 */
public class App extends Application {

	public static final String PREF_UID = "com.ixdetor.android.tardisboxtb800.uid";
	public static final String PREF_LOGGED = "com.ixdetor.android.tardisboxtb800.LOGGED";

	/**
	 * Set in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static App instance;

	private Model model;
	private Bus bus;
	private ControllerSyncwithCloud controllerSyncwithCloud;
	private ImageLoader imageLoader;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		model = new Model();
		// MusicService posts from its worker threads
		bus = new Bus(ThreadEnforcer.ANY);
		controllerSyncwithCloud = new ControllerSyncwithCloud(this);
	}

	public Model getModel() {
		return model;
	}

	public Bus getBus() {
		return bus;
	}

	/** The signed-in user's id, as sign-in stores it; "" when nobody is signed in. */
	public String getUserUUID() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_UID, "");
	}

	/** The sync controller, with the signed-in user's id handed on. */
	public ControllerSyncwithCloud getControllerSyncwithCloud() {
		// Set on every call rather than once, so a user who signs in after start-up is seen by the
		// next caller.
		controllerSyncwithCloud.setUserUUID(getUserUUID());
		return controllerSyncwithCloud;
	}

	public void storeUserData(String email, String name, String phone) {
		// commit writes synchronously, so the values are on disk when this returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("com.ixdetor.android.tardisboxtb800.EMAIL", email)
				.putString("com.ixdetor.android.tardisboxtb800.NAME", name)
				.putString("com.ixdetor.android.tardisboxtb800.PHONE", phone).commit();
	}

	public void setLogged(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_LOGGED, true).commit();
	}

	/** Leaving the app from home: the browsing state of this session goes. */
	public void exit() {
		// Screens still holding the old Model keep its data; only later getModel calls see the
		// empty one.
		model = new Model();
	}

	public String getContactName(String contactJson) throws JSONException {
		JSONObject contact = new JSONObject(contactJson);
		// optString gives "" for a missing key, so a contact with neither name yields a single
		// space.
		return contact.optString("firstName") + " " + contact.optString("lastName");
	}

	public String getContactEmail(String contactJson) throws JSONException {
		// Unlike the other getters this uses getString, so a missing "contactEmail" throws
		// JSONException.
		return new JSONObject(contactJson).getString("contactEmail");
	}

	public boolean getContactInvited(String contactJson) throws JSONException {
		return new JSONObject(contactJson).optBoolean("invited");
	}

	public ArrayList<String> getContactGroups(String contactJson) throws JSONException {
		return toStrings(new JSONObject(contactJson).optJSONArray("contactGroups"));
	}

	/** The groups the contacts screen last loaded. */
	public ArrayList<String> getGroups() throws JSONException {
		String groups = model.getGroups();
		// An empty or null groups string, or one without "contactGroups", gives an empty list.
		return toStrings(TextUtils.isEmpty(groups) ? null : new JSONObject(groups).optJSONArray("contactGroups"));
	}

	public String getGroupId(String groupJson) throws JSONException {
		return new JSONObject(groupJson).getString("id");
	}

	private static ArrayList<String> toStrings(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		// The null check in the loop condition turns a missing array into an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	public ImageLoader getImageLoader() {
		if (imageLoader == null) {
			RequestQueue queue = Volley.newRequestQueue(this);
			imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
				// With no sizeOf override the LruCache counts entries, so it holds at most 20
				// bitmaps whatever their size.
				private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return imageLoader;
	}
}
