/*
 * Handles the DeleteSyncDevice command in two forms. A server command is parsed, acknowledged to
 * the server through NotifyResult, and then its key IDs are rebroadcast on the device as a
 * DeleteSyncDevice reply. An internal request only gets a fresh reply bean carrying its request
 * ID. The replyProcess field carries the reply from executeCommand to sendResponse, so
 * sendResponse relies on executeCommand having set it first. ExecuteCommand wraps executeCommand
 * and turns its outcome into a returned status.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.CommandBean.COMMAND_STATUS;
import com.fennevio.biom.commanderlink.bean.InternalProcessBean;
import com.fennevio.biom.commanderlink.bean.ServerCommandBean;
import com.fennevio.biom.commanderlink.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delete Sync Device
 *
 */
public class DeleteSyncDeviceController extends ResultHandler implements ControllerInterface {

	Context context;
	/**
	 * Replaced on every executeCommand call; sendResponse fills in its method and payload, so it
	 * always reflects the latest command.
	 */
	InternalProcessBean replyProcess;
	
	public DeleteSyncDeviceController( Context context) {
		this.context = context;
	}

	/**
	 * Internal requests only prepare a reply bean. Server commands read "deviceGlobalKeyIds",
	 * report success to the server (failure if reading them threw), and then broadcast the IDs.
	 */
	public void executeCommand( CommandBean command) {
		
		// Collected only to count and log the IDs; the broadcast sends the original JSON array.
		List<Long> deviceGlobalKeyIDs = new LinkedList<Long>();
		JSONArray deviceKeyIDArray = null;
		if (command instanceof InternalProcessBean) {
			InternalProcessBean request = (InternalProcessBean)command;
			replyProcess = new InternalProcessBean(request);
			replyProcess.setErrorCode(0);	
			replyProcess.setRequestId(request.getRequestId());
		} else {
			ServerCommandBean serverCommand = (ServerCommandBean)command;
			JSONObject payload = serverCommand.getJsonPayload();
			COMMAND_STATUS status = COMMAND_STATUS.COMMAND_SUCCESS;
			try {
				// getJSONArray throws when the key is missing or not an array, which marks the
				// command failed.
				deviceKeyIDArray = payload.getJSONArray("deviceGlobalKeyIds");
				if (deviceKeyIDArray != null) {
					Log.d("CommanderLink", "Delete Device Global Keys Count: " + deviceKeyIDArray.length());
					for (int i = 0; i < deviceKeyIDArray.length(); i++) {
						// If one entry is not a number, e.g. [5, "x"], the loop stops after 5 and
						// the status becomes failed, yet the list is non-empty so the whole array
						// is still broadcast.
						deviceGlobalKeyIDs.add(deviceKeyIDArray.getLong(i));
					}
				}
				else {
					Log.d("CommanderLink", "No Device Global Key to be deleted!");
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				status = COMMAND_STATUS.COMMAND_FAILED;
			}
			
			replyProcess = new InternalProcessBean();
			replyProcess.setErrorCode(0);	
			// The status is set before NotifyResult because the acknowledgement body is built from
			// it.
			command.setCommandStatus(status);
			NotifyResult(command);
		}
		
		// Internal requests never fill the list, so they never broadcast.
		if (deviceGlobalKeyIDs.size()>0) {
			Log.d("CommanderLink", "Send Response For Device Global Key ID: " + deviceGlobalKeyIDs.toString());
			sendResponse(deviceKeyIDArray);
		}
		
	}
	
	private boolean sendResponse(JSONArray deviceGlobalKeyIDs) {
		boolean res = true;
		try {
			try {
				replyProcess.setMethod("DeleteSyncDevice");
				JSONObject payload = new JSONObject();
				payload.put("deviceGlobalKeyIds", deviceGlobalKeyIDs);
				replyProcess.setPayload(payload);
				Intent intent = new Intent(replyProcess.getSendChannel());
				// The whole reply bean is serialised into the "command" extra, and the intent
				// action is taken from the bean's send channel.
				intent.putExtra("command", replyProcess.getJSONObject().toString());
				context.sendBroadcast(intent);
			}
			catch (Exception e) {
				res = false;
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			LogUtil.ex("CommanderLink", "Exception in Send Response..", e);
		}
		return res;
	}

	/**
	 * Reports success unless executeCommand marked the command failed.
	 */
	@Override
	public COMMAND_STATUS ExecuteCommand( CommandBean command) {
		executeCommand(command);
		if (command.getCommandStatus() != COMMAND_STATUS.COMMAND_FAILED)
			command.setCommandStatus(COMMAND_STATUS.COMMAND_SUCCESS);
		return command.getCommandStatus();
	}

	@Override
	public void NotifyResult( CommandBean command) {
		// Internal requests get no server acknowledgement.
		if ( command instanceof ServerCommandBean) {
			ServerCommandBean serverCommand = (ServerCommandBean) command ;

			String payload = getNotificationPayload(serverCommand,serverCommand.getCommandStatus().getStatus());

			DoHttpsCall( "https://"+CommanderApplication.getInstance().getSaveString("ServerAddress")+"/api/v1/sendDeviceCommandAck", payload);			

		}
	}

	@Override
	public void NotifyAck( CommandBean command) {
		
	}
    
}
