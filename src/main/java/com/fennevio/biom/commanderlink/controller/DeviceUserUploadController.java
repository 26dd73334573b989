/*
 * Answers the server's user and user-group collection commands. It reads device users or group
 * policies from the CentralDataEngine singleton, builds a JSON report and posts it over HTTPS to
 * the saved ServerAddress. ExecuteCommand picks the report by command name, then marks the command
 * COMMAND_SUCCESS without reading what the post returned. NotifyResult separately posts an
 * acknowledgement built by getNotificationPayload from ResultHandler. Both reports carry a fresh
 * random guid, the incoming command's transaction id and the device serial from getDeviceId_2.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.DeviceUserBean;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredential;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredentialItem;
import com.fennevio.biom.commanderlink.bean.DeviceUserGroupPolicy;
import com.fennevio.biom.commanderlink.bean.ServerCommandBean;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.util.LogUtil;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUserUploadController extends ResultHandler implements
		ControllerInterface {

	Context context;
	private static final String TAG = "CMD_COLLECT_USER";

	public DeviceUserUploadController(Context context) {
		this.context = context;
	}

	/**
	 * Each list entry pairs a user with its credential record, and the credential side may be
	 * null. Every user gets the same seven profile keys, and the credential only decides
	 * biometricEnabled.
	 */
	public void CollectDeviceUser(CommandBean bean) {
		JSONObject content = new JSONObject();
		LogUtil.d(TAG, "Collecting Device Users");
		CentralDataEngine engine = CentralDataEngine.getEngine();
		List<Pair<DeviceUserBean, DeviceUserCredential>> dusser = engine
				.getDeviceUserList();

		// Any exception while building is swallowed and the post below still goes out with
		// whatever keys were put before the failure. The envelope keys are added only after the
		// loop, so a failure inside the loop sends "{}".
		try {

			JSONArray jUsers = new JSONArray();
			for (Pair<DeviceUserBean, DeviceUserCredential> dui : dusser) {
				JSONObject jUser = new JSONObject();
				jUser.put("userId", dui.first.getId());
				jUser.put("userGroupId", dui.first.getgroupPolicyRefId());
				jUser.put("userName", dui.first.getUserName());
				jUser.put("fullName", dui.first.getFullname());
				jUser.put("userDescription", dui.first.getDescription());
				jUser.put("isActive", dui.first.getIsActive());
				jUser.put("lockReason", dui.first.getLockMsg());
				// biometricEnabled is true only when the credential holds a "biometricsCred" item
				// whose data has a "biometricsList" array. A credential without that item or list
				// gives false. A null credential leaves the key out entirely. Example: a user
				// whose credential has biometricsCred data without biometricsList is sent with
				// biometricEnabled false.
				if (dui.second != null) {
					DeviceUserCredentialItem item = dui.second
							.getCredentialItem("biometricsCred");
					if (item != null) {
						if (item.getData().optJSONArray("biometricsList") != null) {
							jUser.put("biometricEnabled", true);
						} else
							jUser.put("biometricEnabled", false);

					} else
						jUser.put("biometricEnabled", false);
				}

				jUsers.put(jUser);
			}

			String guid = UUID.randomUUID().toString();
			content.put("guid", guid);
			content.put("apiVersion", "2.1");
			content.put("transactionId", bean.getTransactionId());
			content.put("deviceSerialNumber", CommanderApplication
					.getInstance().getDeviceId_2());
			content.put("deviceUserWSVOs", jUsers);
		} catch (Exception e) {

		}
		// 组装URL
		String href = "https://"
				+ CommanderApplication.getInstance().getSaveString(
						"ServerAddress") + "/api/v1/collectDeviceUser";
		Log.d("CommanderLink", "Payloac = " + content.toString());
		DoHttpsCall(href, content.toString());
	}

	/**
	 * Group ids whose policy lookup returns null are skipped. A JSONException on one group is
	 * printed and drops only that group, so the rest are still sent. deviceUsersInGroup is written
	 * only when the group has at least one member. An empty or null member list leaves the key off
	 * instead of sending an empty array.
	 */
	public void CollectDeviceGroup(CommandBean bean) {
		JSONObject content = new JSONObject();
		LogUtil.d("CMD_COLLECT_USER_GROUP", "Collecting Device Users");
		CentralDataEngine engine = CentralDataEngine.getEngine();
		List<Integer> users = engine.getUserGroup();
		try {
			JSONArray jDeviceUserGroupVOs = new JSONArray();
			for (Integer id : users) {
				try {
					DeviceUserGroupPolicy dugoup = engine.getGroupPolicy(id);
					if (dugoup == null)
						continue;
					JSONObject deviceUserGroupVO = new JSONObject();
					deviceUserGroupVO.put("deviceUserGroupId",
							dugoup.getGroupID());
					deviceUserGroupVO
							.put("deviceUserGroupName", dugoup.getGroupName());
					List<Integer> did = engine.getUserIdBelongGroup(id);
					if (did != null && did.size() > 0) {
						JSONArray deviceUsersInGroup = new JSONArray();
						for (Integer it : did) {
							deviceUsersInGroup.put(it);
						}

						deviceUserGroupVO.put("deviceUsersInGroup",
								deviceUsersInGroup);
					}
					jDeviceUserGroupVOs.put(deviceUserGroupVO);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			content.put("guid", UUID.randomUUID().toString());
			content.put("apiVersion", "2.1");
			content.put("transactionId", bean.getTransactionId());
			content.put("deviceSerialNumber", CommanderApplication
					.getInstance().getDeviceId_2());
			content.put("deviceUserGroupVOs", jDeviceUserGroupVOs);
			Log.d("CommanderLink", "payload = " + content.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 组装URL
		String href = "https://"
				+ CommanderApplication.getInstance().getSaveString(
						"ServerAddress") + "/api/v1/device/user/groups/collect";

		DoHttpsCall(href, content.toString());
	}

	@Override
	public CommandBean.COMMAND_STATUS ExecuteCommand(CommandBean bean) {

		// Names are matched case-insensitively on getCommand. Any other name runs neither report
		// but is still marked COMMAND_SUCCESS below.
		if (bean.getCommand().equalsIgnoreCase("CMD_COLLECT_USER")) {
			CollectDeviceUser(bean);

		} else if (bean.getCommand()
				.equalsIgnoreCase("CMD_COLLECT_USER_GROUP")) {
			CollectDeviceGroup(bean);
		}

		bean.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_SUCCESS);
		return bean.getCommandStatus();
	}

	@Override
	public void NotifyResult(CommandBean bean) {
		NotitfySerrver(bean);
	}

	/**
	 * The cast needs the bean to be a ServerCommandBean, and any other CommandBean throws
	 * ClassCastException. The acknowledgement carries the bean's current status, which
	 * ExecuteCommand sets to success.
	 */
	public void NotitfySerrver(CommandBean bean) {
		ServerCommandBean craftedCommand = (ServerCommandBean) bean;
		String payload = getNotificationPayload(craftedCommand, craftedCommand.getCommandStatus().getStatus());

		// 组装URL
		String href = "https://"
				+ CommanderApplication.getInstance().getSaveString(
						"ServerAddress") + "/api/v1/" + "sendDeviceCommandAck";
		Log.d("CommanderLink", bean.getCommand() + " Command Ack Payload ==>"
				+ payload);
		DoHttpsCall(href, payload);
	}

	@Override
	public void NotifyAck(CommandBean bean) {

	}

}
