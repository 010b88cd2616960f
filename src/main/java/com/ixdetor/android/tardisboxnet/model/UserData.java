package com.ixdetor.android.tardisboxnet.model;

import com.ixdetor.android.tardisboxnet.Users;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The signed-in user as the server sends it: {success, error, user_data{...}}. The plan comes
 * from add-payment: planId, and planEndDate ("yyyy-MM-dd HH:mm:ss", empty when it never ends).
 */
public class UserData extends BasicData {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// No initializer: parseObject runs inside the super constructor, and an initializer would
	// then reset the field.
	private JSONObject user;

	public UserData(String data) {
		super(data);
	}

	public UserData(JSONObject data) {
		super(data);
	}

	@Override
	public void parseObject(JSONObject data) throws JSONException {
		JSONObject u = data.optJSONObject("user_data");
		if (u != null) {
			user = u;
		}
		super.parseObject(data);
	}

	private String get(String key) {
		return user == null ? "" : user.optString(key);
	}

	public boolean isVerified() {
		return user != null && user.optBoolean("verified");
	}

	public String getUserUUID() {
		return get("userUUID");
	}

	public String getEmail() {
		return get("email");
	}

	/** The free plan never ends. */
	public boolean isPlanEternal() {
		return Users.PLAN_ID_5GB_FREE.equals(get("planId"));
	}

	/** False once the plan's end date has passed. */
	public boolean isUserGoodToUseTheApp() throws ParseException {
		if (isPlanEternal()) {
			return true;
		}
		String end = get("planEndDate");
		if (end.length() == 0) {
			return true;
		}
		Date endDate = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(end);
		return endDate.after(new Date());
	}

	public String getUsername() {
		return get("username");
	}

	public String getFirstname() {
		return get("firstname");
	}

	public String getLastname() {
		return get("lastname");
	}

	public String getNickname() {
		return get("nickname");
	}

	public String getTagLine() {
		return get("tagline");
	}

	public String getCountry() {
		return get("country");
	}

	public String getCity() {
		return get("city");
	}

	public String getRegion() {
		return get("region");
	}

	public String getAddress() {
		return get("address");
	}

	public String getAvatar() {
		return get("avatar");
	}

	public String getZipCode() {
		return get("zipCode");
	}

	public String getTotalStorage() {
		return get("totalStorage");
	}
}
