/*
 * Reads values out of JSON response strings with org.json: the user's UUID, the files array as
 * text, a directory entry matched by name, one property of a file entry, and a list of File
 * models. Every method parses its own string argument, so a malformed or incomplete response
 * surfaces as a JSONException to the caller.
 */
package com.ixdetor.android.tardisboxnet;

import com.ixdetor.android.tardisboxnet.model.File;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class TardisDataParser {
	

	public String parseUuid(String loginResult) throws JSONException {
		return new JSONObject(loginResult).getJSONObject("user_data").getString("userUUID");
	}
	
	public String parseFiles(String loginResult) throws JSONException {

		return new JSONObject(loginResult).getJSONArray("files").toString();
	}

	// Find first directory object with the given name
	public String findDirectoryObject(JSONArray files, String dirName) throws JSONException {
		L.d(toString(), "findDirectoryObject: " + dirName);
		JSONObject file = null;
		String ret = null;

		for (int i = 0; i < files.length(); i++) {
			file = files.getJSONObject(i);
			L.d(toString(), file.toString());
			// Both fields are read with optString, which yields an empty string for a missing key,
			// so entries lacking either field simply fail to match instead of throwing.
			if ("DIRECTORY".equals(file.optString("dataType")) &&
					dirName.equals(file.optString("directoryName"))) {
				ret = file.toString();
				break;
			}
		}

		// Null when no directory with that name exists.
		return ret;
	}

	public String getFileProperty(String file, String property) throws JSONException {
		// Returns an empty string, not null, when the property is absent.
		return new JSONObject(file).optString(property);
	}
	
	public ArrayList<File> getUserFiles(String listResponse) throws JSONException {
		
		JSONArray fileArray = (new JSONObject(listResponse)).getJSONArray("files");
		
		ArrayList<File> files = new ArrayList<File>();
		// Add files to files list
		for(int i = 0; i < fileArray.length(); i++) {
			// Each array element is turned back into JSON text and handed to the File constructor,
			// which parses it again.
			files.add(new File(fileArray.get(i).toString()));
		}
		
		return files;
	}
}
