/*
 * Wraps the server's contact endpoints as static calls that each return the raw response body as a
 * string. Each method builds a list of form name-value pairs, usually the user's userUUID, a
 * contact or group identifier and a trailing lang field. It passes that list with a path under
 * /contacts to post2 inherited from BasicHTTPClient. getContactsJson is the one exception and uses
 * get2 with a hand-built query string. main shows the required order: log in through ZeusClient
 * first, take userUUID from the login JSON, then make contact calls with it. The class keeps no
 * state of its own, and IOException and IllegalStateException pass straight to the caller.
 */
package net.galsatia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Contacts extends BasicHTTPClient {

	/**
	 * Shows the call order: the login response is the only source of userUUID, which almost every
	 * contact request below needs.
	 */
	public static void main(String[] arg) throws Exception{
		ZeusClient zeusClient = new ZeusClient();
		// The login result is a JSON text, not an object, so it is parsed on the next line before
		// any field can be read.
		String result = zeusClient.login("user.one@mail.example", "PASSWORD_PLACEHOLDER", "");
		
		JSONObject jso = new JSONObject(result);
		// getJSONObject and getString throw JSONException when user_data or userUUID is absent,
		// and main's throws clause lets that end the run.
		String userUUID = jso.getJSONObject("user_data").getString("userUUID");
		
		// An empty lang is still sent as a field in every request rather than being omitted.
		String lang = "";
		
		Contacts contactsClient = new Contacts();
		// Copies the login client's SERVER value onto the contacts client before any contact
		// request is made.
		contactsClient.SERVER = zeusClient.SERVER;
		
		// Called statically; the returned body is stored but not parsed.
		result = getUserContacts(userUUID, lang);
	}		
	
	
	/**
	 * The only request here needing no user identifier, just the language field.
	 */
	public static String getSocialNetworks(String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("lang", lang));
		return post2("/contacts/get-socialnetworks", nameValuePairs);
	}

	
	/**
	 * Uses the same path as inviteUserContact but identifies the contact by contactEmail instead
	 * of contactModelId.
	 */
	public static String connectAccepted(String userUUID, String contactEmail, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactEmail", contactEmail));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/invite-contact", nameValuePairs);
	}
	
	
	/**
	 * Identifies the invited contact by contactModelId; the server receives three form fields in
	 * the order they are added.
	 */
	public static String inviteUserContact(String userUUID, String contactModelId, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactModelId", contactModelId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/invite-contact", nameValuePairs);
	}
	
	/**
	 * Marks a joined contact, identified by contactUserCoreId, as seen for this user.
	 */
	public static String userContactJoinedSeen(String userUUID, String contactUserCoreId, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactUserCoreId", contactUserCoreId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/contacts-joined-seen", nameValuePairs);
	}
	
	
	/**
	 * Sends the group's id together with its new name, so both must be supplied even if only one
	 * changes.
	 */
	public static String updateUserContactGroup(String userUUID, String contactGroupId, String contactGroupName, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactGroupId", contactGroupId));
        nameValuePairs.add(new BasicNameValuePair("contactGroupName", contactGroupName));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/update-contact-group", nameValuePairs);
	}
	
	
	/**
	 * The signature takes contactEmail before contactModelId, while the body adds contactModelId
	 * first; callers must pass arguments in signature order.
	 */
	public static String updateUserContact(String userUUID, String contactEmail, String contactModelId, String lang, String firstName, String lastName, String socials) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactModelId", contactModelId));
        nameValuePairs.add(new BasicNameValuePair("contactEmail", contactEmail));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        nameValuePairs.add(new BasicNameValuePair("firstName", firstName));
        nameValuePairs.add(new BasicNameValuePair("lastName", lastName));
        nameValuePairs.add(new BasicNameValuePair("socials", socials));						//----> socials in JSON format
        return post2("/contacts/update-contact", nameValuePairs);
	}
	
	
	/**
	 * Needs contactTypeId as well as contactModelId, so it targets one type on one contact.
	 */
	public static String removeTypeFromContact(String userUUID, String contactModelId, String contactTypeId, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactModelId", contactModelId));
        nameValuePairs.add(new BasicNameValuePair("contactTypeId", contactTypeId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/remove-from-group", nameValuePairs);
	}
	
	
	/**
	 * Unlike removeTypeFromContact, no type id is sent, only the contact's model id.
	 */
	public static String removeContactTypePost (String userUUID, String contactModelId, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactModelId", contactModelId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/remove-contact-group", nameValuePairs);
	}
	
	
	/**
	 * Identifies the contact to delete only by contactModelId within the user's account.
	 */
	public static String removeContact (String userUUID, String contactModelId, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactModelId", contactModelId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/removeContact", nameValuePairs);
	}
	
	
	/**
	 * Identifies the inviter by contactEmail, matching the email-based form of connectAccepted.
	 */
	public static String inviteAccepted (String userUUID, String contactEmail, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactEmail", contactEmail));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/invite-accepted", nameValuePairs);
	}
	
	
	/**
	 * Two fields only; the response is returned as raw text for the caller to parse.
	 */
	public static String getUserContacts (String userUUID, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/user-contacts", nameValuePairs);
	}
	
	
	public static String getUserContactJoined (String userUUID, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/get-contacts-joined", nameValuePairs);
	}
	

	public static String getUserContactGroups (String userUUID, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/get-contact-groups", nameValuePairs);
	}
	
	
	/**
	 * Same path as getUserContacts, with contactModelId added as an extra field.
	 */
	public static String getUserContactComparationGroups(String userUUID, String contactModelId, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("contactModelId", contactModelId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/user-contacts", nameValuePairs);		
	}
	
	
	/**
	 * Sends a GET instead of a form POST; values are joined as they are, so userUUID "abc" and
	 * lang "en" give "userUUID=abc&lang=en".
	 */
	public static String getContactsJson (String userUUID, String lang) throws IllegalStateException, IOException{
		String params = "userUUID="+userUUID+"&lang="+lang;
		return get2("/contacts/user-contacts", params);
	}
	
	
	/**
	 * contacts travels as one string field, so its format is fixed by the caller, not by this
	 * method.
	 */
	public static String createContactList(String userUUID, String socialNetworkId, String contacts, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("socialNetworkId", socialNetworkId));
        nameValuePairs.add(new BasicNameValuePair("contacts", contacts));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/createContactList", nameValuePairs);		
	}
	
	
	/**
	 * Creates a contact type from the free-text type value for the given user.
	 */
	public static String addNewContactTypePost(String userUUID, String type, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("type", type));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/addContactType", nameValuePairs);		
	}
	
	
	/**
	 * Carries no userUUID; the type and contact are identified only by their own ids.
	 */
	public static String addTypeToContact (String contactTypeId, String contactModelId, String lang) throws IllegalStateException, IOException{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("contactTypeId", contactTypeId));
        nameValuePairs.add(new BasicNameValuePair("contactModelId", contactModelId));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/addContactToGroup", nameValuePairs);		
	}

	
	/*Add user to bookmarks
		INPUT:
			userUUID: user ID
			firstName, lastName: user name
			contactEmail: user E-mail address
			contactModelType: type of contact
			socials: JSON string with social profiles. Example: [{\"social_network_url\":\"facebook\",\"social_path\":\"facebook.com\"},
			       										  {\"social_network_url\":\"linkedin\",\"social_path\":\"linkedin.net\"}
			       										 ]
	 */
	public static String addUserToBookmark(String userUUID, String firstName, String lastName, String contactEmail, String contactModelType, String socials, String lang) throws IllegalStateException, IOException{
		// Fields reach the server in the order added; socials goes through as one unparsed string
		// field.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        nameValuePairs.add(new BasicNameValuePair("userUUID", userUUID));
        nameValuePairs.add(new BasicNameValuePair("firstName", firstName));
        nameValuePairs.add(new BasicNameValuePair("lastName", lastName));
        
        nameValuePairs.add(new BasicNameValuePair("contactEmail", contactEmail));
        nameValuePairs.add(new BasicNameValuePair("contactModelType", contactModelType));
        nameValuePairs.add(new BasicNameValuePair("socials", socials));
        
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        return post2("/contacts/addContact", nameValuePairs);
	}
	
	
}
