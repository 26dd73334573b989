/*
 * Sends device logs to the server: a non-empty JSON array of entries is wrapped with the device
 * serial under "deviceSerialNumber" and "logs" and posted over HTTPS to the log update path on the
 * host saved as "ServerAddress".
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;

import com.fennevio.biom.commanderlink.CommanderApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommanderLinkLogController extends ResultHandler {

	Context context;
	
	public CommanderLinkLogController(Context context) {
		this.context = context;
	}

	public void upload(JSONArray logData) {
		
		// A null or empty array sends nothing.
		if (logData != null && logData.length() > 0) {
			JSONObject upload = new JSONObject();
			try {
				upload.put("deviceSerialNumber", CommanderApplication.getInstance().getDeviceId_2());
				upload.put("logs", logData);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			DoHttpsCall("https://" + CommanderApplication.getInstance().getSaveString("ServerAddress")+"/api/v1/system/logs/update", upload.toString());
		}
	}
	
}
