/*
 * Sends user account requests to the cloud API as URL-encoded form POSTs and returns the raw
 * response body as a string. The payment and personal-data calls build their name/value pairs and
 * hand them to the inherited post and host helpers. The two register overloads build the request
 * themselves on the inherited HttpClient, execute it and read the body here. The second overload
 * differs only by adding a planId field. Every request is built from fresh locals, so no state is
 * shared between calls besides what the superclass holds.
 */
package com.ixdetor.android.tardisboxnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import us.zaped.android.util.log.L;

public class Users extends TardisNetworkClient {
	/**
	 * Sent as satelliteId by both register overloads, regardless of any planId passed.
	 */
	public static final String PLAN_ID_5GB_FREE="7";
	
	
	/**
	 * Posts five fields under fixed keys; the values go through unchanged, so the key spelling
	 * here is what the server receives.
	 */
	public String addPaymentInformation(String userUuid, String period, String transactionId, String productId, String lang) throws IOException {

		final ArrayList<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(5);
		nameValuePairs1.add(new BasicNameValuePair("userUUID", userUuid));
		nameValuePairs1.add(new BasicNameValuePair("period", period));
		nameValuePairs1.add(new BasicNameValuePair("transactionID", transactionId));
		nameValuePairs1.add(new BasicNameValuePair("productId", productId));
		nameValuePairs1.add(new BasicNameValuePair("lang", lang));
		return post(host("https://api.vortexcloud.example") + "/users/add-payment", nameValuePairs1);

	}
	public String addPersonalData(String userUuid, String username, String fName, String lName, String nickname, String tagline, String countryCode, String country, String city, String region, String address, String avatar, String zipCode, String lang) throws IOException {

		// The capacity of 5 is only an initial size; the list grows to hold all fourteen pairs,
		// which are sent in the order added.
		final ArrayList<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair> (5);

		nameValuePairs1.add(new BasicNameValuePair("userUUID",  userUuid));
		nameValuePairs1.add(new BasicNameValuePair("username",  username));
		nameValuePairs1.add(new BasicNameValuePair("firstname", fName));
		nameValuePairs1.add(new BasicNameValuePair("lastname", lName));
		nameValuePairs1.add(new BasicNameValuePair("nickname", nickname));
		nameValuePairs1.add(new BasicNameValuePair("tagline",  tagline));
		nameValuePairs1.add(new BasicNameValuePair("countryCode", countryCode));
		nameValuePairs1.add(new BasicNameValuePair("country", country));
		nameValuePairs1.add(new BasicNameValuePair("city",  city));
		nameValuePairs1.add(new BasicNameValuePair("region",  region));
		nameValuePairs1.add(new BasicNameValuePair("address",  address));
		nameValuePairs1.add(new BasicNameValuePair("avatar",  avatar));
		nameValuePairs1.add(new BasicNameValuePair("zipCode",  zipCode));
		nameValuePairs1.add(new BasicNameValuePair("lang",  lang));

		return post(host("https://api.vortexcloud.example") + "/users/addPersonalData", nameValuePairs1);

	}

	/* Register user on the cloud */
	public String register(String email, String pass, String details, String isMobile)
			throws ClientProtocolException, IOException {
		// Same endpoint as the five-argument overload below.
		final String url = host("https://api.vortexcloud.example") + "/users/registerUserWithLogData";
		
		// The password is left out of this debug log line, while email and details are included.
		L.d(toString(), String.format("TardisNetworkClient.register url: %s, " +
				"email: %s, details: %s, isMobile: %s", url, email, details, isMobile));
		
		// This overload bypasses post(), so it executes the request and reads the entity itself.
		final HttpClient httpclient = getHttpClient();
		final HttpPost httppost = new HttpPost(url);

		
         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
         nameValuePairs.add(new BasicNameValuePair("email", email));
         nameValuePairs.add(new BasicNameValuePair("password", pass));
         // permissionGroupId, referralUrl and lang are always sent as empty strings, and
         // userTypeId as the fixed value "1".
         nameValuePairs.add(new BasicNameValuePair("permissionGroupId", ""));
         nameValuePairs.add(new BasicNameValuePair("referralUrl",  ""));
         nameValuePairs.add(new BasicNameValuePair("lang",   ""));
         nameValuePairs.add(new BasicNameValuePair("satelliteId",   PLAN_ID_5GB_FREE));
         nameValuePairs.add(new BasicNameValuePair("userTypeId",  "1"));
         // Current time is appended to details
         nameValuePairs.add(new BasicNameValuePair("details", details + System.currentTimeMillis()));
         // isUnique is always "true"; only email, password, details and isMobile come from the
         // caller.
         nameValuePairs.add(new BasicNameValuePair("isUnique",  "true"));
         nameValuePairs.add(new BasicNameValuePair("isMobile",  isMobile));
         
         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
         final HttpResponse response = httpclient.execute(httppost);
         // IOUtils.toString without a charset decodes the stream with the platform default
         // encoding.
         final String result = IOUtils.toString(response.getEntity().getContent());

		L.d(toString(), "TardisNetworkClient.register result: " + new String(result));
		return result;
	}
	/**
	 * Identical to the four-argument register except for the extra planId field, so changes to one
	 * body usually need mirroring in the other.
	 */
	public String register(String email, String pass, String details, String isMobile, String planId)
			throws ClientProtocolException, IOException {
		final String url = host("https://api.vortexcloud.example") + "/users/registerUserWithLogData";
		
		L.d(toString(), String.format("TardisNetworkClient.register url: %s, " +
				"email: %s, details: %s, isMobile: %s, planId: %s", url, email, details, isMobile, planId));
		
		final HttpClient httpclient = getHttpClient();
		final HttpPost httppost = new HttpPost(url);

		
         // Eleven pairs are added to a list sized for nine; it grows as needed.
         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
         nameValuePairs.add(new BasicNameValuePair("email", email));
         nameValuePairs.add(new BasicNameValuePair("password", pass));
         nameValuePairs.add(new BasicNameValuePair("permissionGroupId", ""));
         nameValuePairs.add(new BasicNameValuePair("referralUrl",  ""));
         nameValuePairs.add(new BasicNameValuePair("lang",   ""));
         nameValuePairs.add(new BasicNameValuePair("satelliteId",   PLAN_ID_5GB_FREE));
         nameValuePairs.add(new BasicNameValuePair("userTypeId",  "1"));
         // Current time is appended to details
         nameValuePairs.add(new BasicNameValuePair("details", details + System.currentTimeMillis()));
         nameValuePairs.add(new BasicNameValuePair("isUnique",  "true"));
         nameValuePairs.add(new BasicNameValuePair("isMobile",  isMobile));
         nameValuePairs.add(new BasicNameValuePair("planId",  planId));
         
         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
         final HttpResponse response = httpclient.execute(httppost);
         final String result = IOUtils.toString(response.getEntity().getContent());

		L.d(toString(), "TardisNetworkClient.register result: " + new String(result));
		return result;
	}

}
