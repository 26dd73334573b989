/*
 * Holds a command received from a server for one device: name, device serial, execution and pickup
 * times, a JSON payload and a server message. Two beans are equal when both the device serial and
 * the transaction id match. The hash uses only the serial, which keeps equal beans in the same
 * hash bucket.
 */
package com.fennevio.biom.commanderlink.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerCommandBean extends CommandBean {
	private String commandName;

	private String deviceSerialNumber;

	public JSONObject getJsonPayload() {
		return jsonPayload;
	}

	public void setJsonPayload(JSONObject jsonPayload) {
		this.jsonPayload = jsonPayload;
	}

	private String dateExecuted;
	private String datePickup;
	private JSONObject jsonPayload;
	private String message;

	public String getDeviceId() {
		return deviceSerialNumber;
	}

	public void setDeviceId(String deviceId) {
		this.deviceSerialNumber = deviceId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ServerCommandBean) {
			ServerCommandBean _cmd = (ServerCommandBean) obj;
			if (_cmd.getDeviceId().equals(deviceSerialNumber) && _cmd.getTransactionId() == getTransactionId())
				return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return deviceSerialNumber.hashCode();
	}
	
	public String getServerMessage()
	{
		return message;
	}
	
	public void setServerMessage(String param_message)
	{
		message = param_message;
	}
	
	/**
	 * Returns "" when there is no payload; otherwise optString also gives "" for an absent key.
	 */
	public String getJsonTag(String param_tagName) {
		String tagValue = "";
		if(jsonPayload != null)
		{
			tagValue = jsonPayload.optString(param_tagName);			
		}
		return tagValue;
	}

	public JSONArray getJsonArray(String param_tagName) {
		return jsonPayload.optJSONArray(param_tagName); 
	}

}
