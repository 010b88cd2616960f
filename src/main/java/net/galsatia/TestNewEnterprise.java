/*
 * Runs an enterprise flow from start to finish: it registers an account, logs that account in, and
 * reads the main folder id and userUUID from the login response. It then lists that folder's
 * files. ZeusEnterpriseClient and ZeusClient calls are made statically, apart from the folder
 * lookup.
 */
package net.galsatia;

import org.json.JSONException;
import org.json.JSONObject;

public class TestNewEnterprise {

	public static void main(String[] arg){

		ZeusEnterpriseClient zeusC = new ZeusEnterpriseClient();
		
		String userUUID = "USER_UUID_PLACEHOLDER";
		
		String lang = "";
		String enterpriseUUID = "ENTERPRISE_UUID_PLACEHOLDER";
		String email = "user.two@mail.example";
		String password = "PASSWORD_PLACEHOLDER";
		String firstname = "Alex";
		String lastname = "sample";
		
		ZeusEnterpriseClient.registerEnterpriseClient(email, password, lang, firstname, lastname, enterpriseUUID);
		
		String result = ZeusEnterpriseClient.loginEnterpriseClient(email, password, lang, enterpriseUUID);	
		
		// If parsing fails, folderId stays empty and userUUID keeps its placeholder, yet
		// getUserFiles still runs with those values.
		String folderId = "";
		try {
			folderId = zeusC.getMainUserEnterpriseFolder(result);
			userUUID = new JSONObject(result).getJSONObject("user_data").getString("userUUID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		new ZeusClient();
		
		result = ZeusClient.getUserFiles(userUUID, "false", folderId);
		

	}
	
}
