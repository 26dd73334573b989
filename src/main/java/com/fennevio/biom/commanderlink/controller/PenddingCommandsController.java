/*
 * Asks the commander server for this device's pending commands and turns each reply entry into a
 * command bean. The request body holds only the device serial. The reply's "commands" array is
 * read in order. CMD_UPDATE_CONFIG and CMD_UPDATE_SOFTWARE get DownloadServerCommandBean, and
 * every other name gets a plain ServerCommandBean.
 */
package com.fennevio.biom.commanderlink.controller;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.DownloadServerCommandBean;
import com.fennevio.biom.commanderlink.bean.ServerCommandBean;
import com.fennevio.biom.commanderlink.communication.ResponseInfo;
import com.fennevio.biom.commanderlink.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the commands the commander holds for this device.
 */
public class PenddingCommandsController extends ResultHandler {

    /**
     * One bean per pending command (a DownloadServerCommandBean for the data sync commands), or
     * null when the commander did not answer.
     */
    public List<ServerCommandBean> getPendingCommands() {
        try {
            String deviceId = CommanderApplication.getInstance().getDeviceId_2();
            JSONObject request = new JSONObject();
            request.put("deviceSerialNumber", deviceId);
            // The address is used as getHTTPSSaveString returns it, and no scheme is added here.
            ResponseInfo response = DoHttpsCall(CommanderApplication.getInstance().getHTTPSSaveString("ServerAddress")
                    + "/api/v1/device/commands/pending", request.toString());
            // Any status other than 200 gives null, and so does any exception, through the catch
            // below.
            if (response.getResponseCode() != 200) {
                return null;
            }
            JSONObject answer = new JSONObject(response.getResponsePayload());
            JSONArray commands = answer.optJSONArray("commands");
            List<ServerCommandBean> result = new ArrayList<>();
            for (int i = 0; commands != null && i < commands.length(); i++) {
                JSONObject command = commands.getJSONObject(i);
                // commandName and transactionId are required, since getString throws when they are
                // absent. One malformed entry therefore makes the whole call return null.
                String name = command.getString("commandName");
                ServerCommandBean bean = DataSynchController.CMD_UPDATE_CONFIG.equals(name)
                        || DataSynchController.CMD_UPDATE_SOFTWARE.equals(name)
                        ? new DownloadServerCommandBean() : new ServerCommandBean();
                bean.setTransactionId(command.getString("transactionId"));
                bean.setDeviceId(deviceId);
                bean.setCommandName(name);
                JSONObject payload = command.optJSONObject("payload");
                // A missing or non-object payload becomes an empty JSONObject, so mParam then
                // holds "{}".
                bean.setJsonPayload(payload == null ? new JSONObject() : payload);
                bean.setmParam(bean.getJsonPayload().toString());
                result.add(bean);
            }
            return result;
        } catch (Exception e) {
            LogUtil.ex("CommanderLink", "getPendingCommands", e);
            return null;
        }
    }
}
