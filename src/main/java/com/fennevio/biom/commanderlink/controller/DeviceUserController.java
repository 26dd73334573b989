/*
 * Handles server commands about device users and user groups. ExecuteCommand resets the HTTP
 * helper and dispatches on the command name. Lock, unlock, update and password commands refetch
 * the listed users, the group update refetches groups, and the two delete commands remove users or
 * groups through CentralDataEngine with no server call. Fetched responses go through parseData,
 * which writes users with their credentials and extended fields, or group policies, to the local
 * store and decides success. NotifyResult then posts the status stored on the command to the
 * server's acknowledgement endpoint, so that status must be set first.
 */
package com.fennevio.biom.commanderlink.controller;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.CommandBean.COMMAND_STATUS;
import com.fennevio.biom.commanderlink.bean.DeviceUserBean;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredential;
import com.fennevio.biom.commanderlink.bean.DeviceUserGroupPolicy;
import com.fennevio.biom.commanderlink.bean.ExtendUserInfo;
import com.fennevio.biom.commanderlink.bean.ServerCommandBean;
import com.fennevio.biom.commanderlink.communication.ResponseInfo;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.util.HttpClientHelper;
import com.fennevio.biom.commanderlink.util.LogUtil;

import java.net.HttpURLConnection;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device User Management And Group update/Add/Delete
 * 
 *
 */

public class DeviceUserController extends ResultHandler implements ControllerInterface {

	/**
	 * Sends the IDs from "userIds" under "deviceUserIds" together with the device serial and
	 * transaction ID. It succeeds only on HTTP 200 or 201 with a payload that parseData accepts,
	 * and the outcome is both stored on the command and returned.
	 */
	public COMMAND_STATUS getDeviceUsers(ServerCommandBean command )
	{
		COMMAND_STATUS res = COMMAND_STATUS.COMMAND_SUCCESS;
		//{
		//"deviceSerialNumber":<serial>,	
		//"transactionId":<transactionId>,
		//"deviceUserIds":<userArray>
		//}
		List<Long> idlist = new ArrayList<Long>();
		JSONArray jsonArray = command.getJsonArray("userIds");
		// A missing or empty "userIds" still sends a request, with an empty ID array.
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				// optLong gives 0 for an entry that is not a number, so such an entry is sent as
				// ID 0.
				idlist.add(jsonArray.optLong(i));
			}
		}

		String payload = getRequestJsonStr(idlist, command.getTransactionId(), "deviceUserIds");
		
		String serverAddOn ="/api/v1/getDeviceUsers";
		ResponseInfo responseInfo = DoHttpsCall("https://"+CommanderApplication.getInstance().getSaveString("ServerAddress")+serverAddOn, payload);
		// Any other code, e.g. 404 or 500, fails the command without parsing the body.
		if( responseInfo.getResponseCode()==HttpURLConnection.HTTP_OK || responseInfo.getResponseCode()==HttpURLConnection.HTTP_CREATED)
		{
			String responsePayload = responseInfo.getResponsePayload();
			// the payload carries user credentials, so only its size is logged
			Log.d("CommanderLink","Device User payload length ==>"+(responsePayload == null ? 0 : responsePayload.length()));
			boolean isUpdatedDB = parseData(responseInfo.getResponsePayload());
			if(isUpdatedDB){
				command.setCommandStatus(COMMAND_STATUS.COMMAND_SUCCESS);
				res = COMMAND_STATUS.COMMAND_SUCCESS;
			} else {
				command.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
				res = COMMAND_STATUS.COMMAND_FAILED;	
			}
		} else {
			command.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
			res = COMMAND_STATUS.COMMAND_FAILED;	
		}
		
		return res;
	}

	/**
	 * Same flow as getDeviceUsers, but the IDs are read from and sent under "deviceUserGroupIds"
	 * to the group endpoint.
	 */
	public COMMAND_STATUS getDeviceGroup(ServerCommandBean command )
	{
		COMMAND_STATUS res =  COMMAND_STATUS.COMMAND_SUCCESS;

		//{
		//"deviceSerialNumber":<serial>,	
		//"transactionId":<transactionId>,
		//"deviceUserGroupIds":<deviceUserGroupIds>
		//}
		List<Long> idlist = new ArrayList<Long>();
		JSONArray jsonArray = command.getJsonArray("deviceUserGroupIds");
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				idlist.add(jsonArray.optLong(i));
			}
		}

		String payload = getRequestJsonStr(idlist, command.getTransactionId(), "deviceUserGroupIds");
		
		String serverAddOn ="/api/v1/device/user/groups";
		ResponseInfo responseInfo = DoHttpsCall("https://"+CommanderApplication.getInstance().getSaveString("ServerAddress")+serverAddOn, payload);
		if( responseInfo.getResponseCode()==HttpURLConnection.HTTP_OK || responseInfo.getResponseCode()==HttpURLConnection.HTTP_CREATED)
		{
			boolean isUpdatedDB = parseData(responseInfo.getResponsePayload());
			if(isUpdatedDB){
				command.setCommandStatus(COMMAND_STATUS.COMMAND_SUCCESS);
				res = COMMAND_STATUS.COMMAND_SUCCESS;
			} else {
				command.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
				res = COMMAND_STATUS.COMMAND_FAILED;	
			}
		} else {
			command.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
			res = COMMAND_STATUS.COMMAND_FAILED;	
		}
		
		return res;

		
		
		
	}

	/**
	 * Returns success without reading the command or touching the store; group deletion is done in
	 * the CMD_DELETE_USER_GROUP branch of ExecuteCommand.
	 */
	public COMMAND_STATUS DeleteDeviceGroup(ServerCommandBean command )
	{
		return COMMAND_STATUS.COMMAND_SUCCESS;
	}

	public boolean deleteUser(List <Long> deviceUserIDs) {
		// Passes the engine's result through unchanged; deleteGroup below works the same way for
		// group IDs.
		if (CentralDataEngine.getEngine().deleteUser(deviceUserIDs)) {
			return true;
		}
		return false;
	}
	
	public boolean deleteGroup(List <Long> deviceUserGroupIDs) {
		
		if (CentralDataEngine.getEngine().deleteGroup(deviceUserGroupIDs)) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Returns true for a null or empty payload, and false when "status" is not 1 or a
	 * JSONException occurs. Otherwise it writes data chosen by shape: a "deviceUserWSVOV2s" array
	 * means users, else "deviceUserGroups" is read as group policies, and a body with neither
	 * still returns true.
	 */
	private boolean parseData(String payload){
		String TAG = "ServerRes";

		// the payload carries user credentials, so only its size is logged
		Log.d(TAG, "Payload length: " + (payload == null ? 0 : payload.length()));
		
		
		// An empty body counts as success, so an HTTP 200 with no content passes the command.
		if (TextUtils.isEmpty(payload)) {
			return true;
		}
		
		//***********************parse data bellow to add user*****************************************

		try {
			CentralDataEngine centralDataEngine = CentralDataEngine.getEngine();

			JSONObject jo = new JSONObject(payload);
			// A missing status defaults to 0, so a body without "status":1 is rejected before
			// anything is written.
			int status = jo.optInt("status", 0);
			if(1 != status){
				return false;
			}
			JSONArray userArry = jo.optJSONArray("deviceUserWSVOV2s");//data object
			
			if (userArry == null) {
				userArry = jo.optJSONArray("deviceUserGroups");	
				if (userArry != null) {
					for(int i =0; i < userArry.length(); i++){
						//get device user group policy
						JSONObject dtl = userArry.getJSONObject(i);
						DeviceUserGroupPolicy dugp = new DeviceUserGroupPolicy();
						// The opt getters fill missing numbers with 0, missing booleans with false
						// and missing text with an empty string.
						dugp.setGroupID(dtl.optInt("id"));
						dugp.setGroupName(dtl.optString("name"));
						dugp.setGroupDesciption(dtl.optString("description"));
						dugp.setActive(dtl.optBoolean("isActive"));
						dugp.setValidationThresholdScore(dtl.optInt("threshold"));
						dugp.setMaxFailAttempt(dtl.optInt("authFailureAllowed"));
						dugp.setNumFailLockAccount(dtl.optInt("totalAuthFailureToUserLock"));
						dugp.setTimeOutSecond(dtl.optInt("timeoutTime"));					
						dugp.setResetAfterHr(dtl.optInt("resetAfter"));
						
						//get device user group credential policies
						JSONObject dugcp;
						dugcp = dtl.optJSONObject("passwordPolicy");
						// Only non-empty policy objects are attached, and one group may carry
						// both.
						if(dugcp != null && dugcp.length() > 0)
							dugp.addCredentialPolicy("passwordPolicy", dugcp);
						dugcp = dtl.optJSONObject("biometricsPolicy");
						if(dugcp != null && dugcp.length() > 0)
							dugp.addCredentialPolicy("biometricsPolicy", dugcp);						
						
						// Each group is stored as soon as it is built, so if a later entry is not
						// an object the method returns false with earlier groups already written.
						centralDataEngine.addDeviceUserGrpPolicy(dugp);
					}
				}
				return true;
			}
			
			for(int i =0; i < userArry.length(); i++){
				JSONObject dtl = userArry.getJSONObject(i);
				//get device user info 
				DeviceUserBean aUser = new DeviceUserBean();
				aUser.setId(dtl.optLong("id"));
				aUser.setUserName(dtl.optString("name"));
				aUser.setDescription(dtl.optString("description"));
				aUser.setFullname(dtl.optString("fullName"));
				aUser.setTypeUser(dtl.optString("userType"));	
				// The active flag is stored as 1 or 0.
				aUser.setIsActive(dtl.optBoolean("isActive")?1:0);
				aUser.setLockMsg(dtl.optString("lockReason"));				
				
				aUser.setgroupPolicyRefId(dtl.optInt("deviceUserGroupId"));
				
				//user credentials
				DeviceUserCredential du = null;
				
				// getJSONObject throws when the credentials object is missing, which returns false
				// and skips this and every later user while earlier users stay written.
				JSONObject creds = dtl.getJSONObject("deviceUserCredentialsVO");//data object
				if(creds != null ){
					du = new DeviceUserCredential();
					du.setUserID(aUser.getId());
					
					JSONObject passCreds = creds.optJSONObject("passwordCred");//webservice password credentials
					if(passCreds != null) 
						du.addCredentialItem("passwordCred", passCreds.toString());
					
					JSONObject biometricsCreds = creds.optJSONObject("biometricsCred");//webservice biometrics credentials
					if(biometricsCreds != null) {
						du.addCredentialItem("biometricsCred", biometricsCreds.toString());
					}
										
				}
				
				// du is never null here, as the line above either returns an object or throws.
				du.setUserID(aUser.getId());
				aUser.setgroupPolicyRefId(dtl.optInt("deviceUserGroupId"));				
				// The credential reference is the user ID cast to int, so an ID above
				// Integer.MAX_VALUE wraps, e.g. 2147483648 becomes -2147483648.
				aUser.setUserCredRefId((int) du.getUserID());

				//insert data into local database				
				centralDataEngine.addDeviceUser(new Pair<DeviceUserBean, DeviceUserCredential>(aUser, du));
				
				//save extended fields of the user into database
				centralDataEngine.clearDeviceUserCache(aUser.getId());
				// This user's extended fields are collected and stored in one batch; an absent or
				// empty array stores none.
				JSONArray userExtArry = dtl.optJSONArray("extendFieldInstanceVOs");

				if( userExtArry != null && userExtArry.length() > 0){ 
					
					int lengthExtFileds = userExtArry.length();
					List<ExtendUserInfo> extendUserList = new ArrayList<ExtendUserInfo>();
					
					for(int j=0; j<lengthExtFileds; j++){
						JSONObject extendField = userExtArry.getJSONObject(j);
						if (null != extendField) {
							ExtendUserInfo aExt = new ExtendUserInfo();
							aExt.setExtendId(extendField.optInt("id"));
							aExt.setExtRefId(extendField.optInt("refId"));
							aExt.setExtDefId(extendField.optInt("definitionId"));
							aExt.setExtType(extendField.optString("extType"));

							aExt.setExtKey(extendField.optString("extFieldKey"));
							aExt.setExtLabel(extendField.optString("extFieldLabel"));
							aExt.setExtDestinationKey(extendField.optString("destinationKey"));	
							aExt.setExtOrderth(extendField.optInt("extFieldDisOrder"));

							boolean extFieldSecureData = extendField.optBoolean("extFieldSecureData");
							if (extFieldSecureData) {
								// secure values are RSA encrypted with the device key from the Android key store
				    			String inputStr = extendField.optString("extFieldValue");
				    			
				            	KeyStore keyStore;
				    			try {
				    				keyStore = KeyStore.getInstance("AndroidKeyStore");
				    				// load(null) must run before entries can be read from the
				    				// Android key store.
				    				keyStore.load(null);
				    				// The key alias is the same device serial sent in requests,
				    				// and no key password is given.
				    				Key privateKey = keyStore.getKey(CommanderApplication.getInstance().getDeviceId_2(), null);
				    				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				    				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				    				// The stored text is Base64, and the decrypted bytes become a
				    				// string in the platform default charset.
				    				byte [] decryptbyteArray=cipher.doFinal(android.util.Base64.decode(inputStr, Base64.DEFAULT));
				    				inputStr = new String(decryptbyteArray);
				    				aExt.setExtValue(inputStr);
				    			}						
				    			catch (Exception ex) {
				    				// If decryption fails the field is still added below, but with
				    				// no value set.
				    				ex.printStackTrace();
				    			}
							}
							else
								aExt.setExtValue(extendField.optString("extFieldValue"));	
							
							extendUserList.add(aExt);
						}
					}
					
					centralDataEngine.addExtendedFields(extendUserList);
				}
			}
		} catch (JSONException e) {
			LogUtil.ex("exception", "parseData", e);
			return false;
		}

		return true;
	}
	
	/**
	 * The ID list is copied into a JSON array under the caller's key; if a put throws, the fields
	 * added before it are still returned.
	 */
	private String getRequestJsonStr(List<Long> deviceuserIDs, String transactionId, String deviceUserIDsKey) {
		JSONObject req = new JSONObject();
		try {
			JSONArray deviceUserIDsJson = new JSONArray();
			for (int i = 0; i < deviceuserIDs.size(); i++) {
				deviceUserIDsJson.put(deviceuserIDs.get(i));
			}
			req.put("deviceSerialNumber", CommanderApplication.getInstance().getDeviceId_2());
			LogUtil.d("getDeviceId", CommanderApplication.getInstance().getDeviceId_2());
			req.put("transactionId",transactionId);
			
			
			req.put(deviceUserIDsKey, deviceUserIDsJson);

		} catch (JSONException e) {
			LogUtil.ex("exception", "getRequestJsonStr", e);
		}
		return req.toString();
	} 
	@Override
	public COMMAND_STATUS ExecuteCommand( CommandBean command) 
	{
		// These run before every branch, including the delete branches that make no HTTP call.
		HttpClientHelper.resetHttpClientHelper();
		HttpClientHelper.initHttpClientHelper();
		ServerCommandBean serverCommand = (ServerCommandBean) command ;
		COMMAND_STATUS res = COMMAND_STATUS.COMMAND_SUCCESS;
		
		// Names are matched ignoring case; a name matching no branch returns COMMAND_SUCCESS
		// without changing the command status.
		if (serverCommand.getCommandName().equalsIgnoreCase("CMD_LOCK_USER"))
		{
			// Lock and unlock, like the update commands, are applied by refetching the listed
			// users and storing what the server returns.
			res = getDeviceUsers(serverCommand);
		}
		else if (serverCommand.getCommandName().equalsIgnoreCase("CMD_UNLOCK_USER")) 
		{
			res = getDeviceUsers(serverCommand);
		}
		else if (serverCommand.getCommandName().equalsIgnoreCase("CMD_DELETE_USER")) 
		{
			JSONArray jsonArray = serverCommand.getJsonArray("userIds");
			// A missing or empty array deletes nothing and leaves the command status as it was.
			if(jsonArray != null && jsonArray.length() > 0){
				List<Long> idlist = new ArrayList<Long>();
				for( int i=0; i<jsonArray.length(); i++)
				{
					idlist.add(jsonArray.optLong(i));
				}

				boolean isDeleted = deleteUser(idlist);
				// In both delete branches the outcome is recorded only on the command. res stays
				// COMMAND_SUCCESS, while NotifyResult reads the command's own status.
				if(isDeleted){
					serverCommand.setCommandStatus(COMMAND_STATUS.COMMAND_SUCCESS);
				} else {
					serverCommand.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
				}

			}
		}			
		else if (serverCommand.getCommandName().equalsIgnoreCase("CMD_UPDATE_USER")) 
		{
			res = getDeviceUsers(serverCommand);
		}	
		else if (serverCommand.getCommandName().equalsIgnoreCase("CMD_UPDATE_USER_PASSWORD"))
		{
			res = getDeviceUsers(serverCommand);
		}	
		else if (serverCommand.getCommandName().equalsIgnoreCase("CMD_UPDATE_USER_GROUP")) 
		{	
			res = getDeviceGroup(serverCommand);
		}
		else if (serverCommand.getCommandName().equalsIgnoreCase("CMD_DELETE_USER_GROUP")) 
		{	
			JSONArray jsonArray = serverCommand.getJsonArray("deviceUserGroupIds");
			if (jsonArray != null && jsonArray.length() > 0) {
				List<Long> idlist = new ArrayList<Long>();
				for (int i = 0; i < jsonArray.length(); i++) {
					idlist.add(jsonArray.optLong(i));
				}

				boolean isDeleted = deleteGroup(idlist);
				if(isDeleted){
					serverCommand.setCommandStatus(COMMAND_STATUS.COMMAND_SUCCESS);
				} else {
					serverCommand.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
				}

			}
		}
		return res;	
	}

	@Override
	public void NotifyResult( CommandBean command) 
	{
		NotitfySerrver(command);
	}

	/**
	 * Builds the acknowledgement from the command's current status code and posts it; a bean that
	 * is not a ServerCommandBean makes the cast throw.
	 */
	public void NotitfySerrver( CommandBean command) {

		ServerCommandBean serverCommand = (ServerCommandBean) command ;
		
		// Only initialises the helper, without the reset ExecuteCommand does first.
		HttpClientHelper.initHttpClientHelper();
		String payload = getNotificationPayload(serverCommand,serverCommand.getCommandStatus().getStatus());

		DoHttpsCall( "https://"+CommanderApplication.getInstance().getSaveString("ServerAddress")+"/api/v1/sendDeviceCommandAck", payload);			
	}

	@Override
	public void NotifyAck( CommandBean command) {
		
	}
}
