/*
 * Base for server response models: it keeps the raw JSON text and records whether the response
 * reported success. Both parsing constructors store the text first, then run parseObject. A failed
 * parse is caught and printed, so construction never throws and callers must check isSuccess.
 */
package com.ixdetor.android.tardisboxnet.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicData {
	protected String rowData;
	protected boolean success = false;
	protected String error = "Unknown Error!";
	
	public BasicData() {
		
	}

	/* 
	 * Parses json string; a JSONException is caught and printed.
	 */
	public BasicData(String data) {
		// Stored before parsing so toString and getRowData return the raw text even when parsing
		// fails.
		rowData = data;
		try {
			parseObject(new JSONObject(rowData));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public BasicData(JSONObject data) {
		rowData = data.toString();
		try {
			parseObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void parseObject(JSONObject data) throws JSONException {
		// A missing or non-boolean success key counts as false.
		if (data.optBoolean("success") == false) {
			// A missing error key replaces the default message with an empty string.
			error = data.optString("error");
			// Throwing here skips the assignment below, leaving success false.
			throw new JSONException(data.toString());
		}
		success = true;
	}
	
	@Override
	public String toString() {
		return rowData;
	}

	public String getRowData() {
		return rowData;
	}

	public void setRowData(String rowData) {
		this.rowData = rowData;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
