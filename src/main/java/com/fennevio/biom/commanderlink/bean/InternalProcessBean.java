/*
 * Carries one message exchanged between two named channels: a header (API version, application id
 * and version, request id, validation token, send and receive channels, method, message, error
 * code) plus an optional JSON payload. The default constructor fills the header with fixed values
 * and a random UUID request id. The copy constructor keeps the source's request id, channels,
 * method, error code and message. getJSONObject writes the header and payload as JSON, and
 * InitializeFromJSON reads that shape back into the fields.
 */
package com.fennevio.biom.commanderlink.bean;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalProcessBean extends LocalCommandBean {
	private String apiVersion;
	private int errorCode = 0;

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getValidationToken() {
		return validationToken;
	}

	public void setValidationToken(String validationToken) {
		this.validationToken = validationToken;
	}

	public String getSendChannel() {
		return sendChannel;
	}

	public void setSendChannel(String sendChannel) {
		this.sendChannel = sendChannel;
	}

	public String getReceiveChannel() {
		return receiveChannel;
	}

	public void setReceiveChannel(String receiveChannel) {
		this.receiveChannel = receiveChannel;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JSONObject getPayload() {
		return payload;
	}

	public void setPayload(JSONObject payload) {
		this.payload = payload;
	}

	public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

	private String applicationId;
	private String applicationVersion;
	private String requestId;
	private String validationToken;
	private String sendChannel;
	private String receiveChannel;
	private String method;
	private String message = "";
	private JSONObject payload = null;

	public InternalProcessBean() {
		apiVersion = "4.0";
		applicationId = "com.fennevio.biom.commanderlink";
		applicationVersion = "4.0.0.108";

		requestId = UUID.randomUUID().toString();

		validationToken = "";

		sendChannel = "com.fennevio.biom.arcid";
		receiveChannel = "com.fennevio.biom.commanderlink";

		method = "";

		errorCode = 0;
		message = "";
		payload = null;
	}

	/**
	 * The token is reset to empty, and the API version and the application id and version take
	 * fixed values instead of the source's.
	 */
	public InternalProcessBean(InternalProcessBean param_src) {
		apiVersion = "4.0";
		applicationId = "com.fennevio.biom.commanderlink";
		applicationVersion = "4.0.0.108";

		requestId = param_src.requestId;

		validationToken = "";

		sendChannel = param_src.sendChannel;
		receiveChannel = param_src.receiveChannel;

		method = param_src.method;

		errorCode = param_src.errorCode;
		message = param_src.message;
		// Reparsing the payload's text gives the copy its own JSONObject, so edits to one don't
		// show in the other; a parse failure leaves the copy's payload null.
		try {
			if (param_src.payload != null)
				payload = new JSONObject(param_src.payload.toString());
			else
				payload = null;

		} catch (JSONException ex) {
			payload = null;
		}

	}

	public JSONObject getJSONObject() {

		JSONObject jobj = new JSONObject();

		try {

			jobj.put("apiVersion", apiVersion);


			jobj.put("requestId", requestId);
			// receiveChannel is written under the key replyId; sendChannel and the application id
			// and version are left out.
			jobj.put("replyId", receiveChannel);
			jobj.put("validationToken", validationToken);
			jobj.put("method", method);
			jobj.put("message", message);
			jobj.put("errorCode", errorCode);

			if(payload!=null)
				jobj.put("data", payload);
		} catch (JSONException jsone) {
			// Wraps JSONException in an unchecked exception so callers need no handler.
			throw new RuntimeException(jsone);
		}

		return jobj;
	}

	/**
	 * Keys are read with getString and getInt, so a missing key throws and prints the trace.
	 * Fields read before that key keep their new values, and the rest stay unchanged. replyId is
	 * stored in sendChannel, the opposite side from getJSONObject, and the payload changes only
	 * when "data" is present.
	 */
	public void InitializeFromJSON(String param_strJSON) {

		try {
			JSONObject jobj = new JSONObject(param_strJSON);



			apiVersion = jobj.getString("apiVersion");


			requestId = jobj.getString("requestId");

			validationToken = jobj.getString("validationToken");

			sendChannel = jobj.getString("replyId");

			method = jobj.getString("method");
			message = jobj.getString("message");
			errorCode = jobj.getInt("errorCode");

			if (jobj.has("data")) {
				payload = jobj.getJSONObject("data");
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

}
