/*
 * Reads the "status" field from a JSON result string, giving an empty string when the field is
 * missing or the text fails to parse.
 */
package com.fennevio.biom.commanderlink.bean;

import com.fennevio.biom.commanderlink.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandParser {
	
	public CommandParser() {
		
	}
	
	public String parseCommandResult(String result) {
		String status = "";
		try {
			JSONObject json = new JSONObject(result);
			status = json.optString("status", "");
		} catch (JSONException je) {
			LogUtil.ex("exception", "parseCommandResult", je);
		}
		return status;
	}

}
