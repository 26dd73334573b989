package com.fennevio.biom.commanderlink.controller;

import android.content.Context;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.communication.ResponseInfo;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.EventType;

import org.json.JSONObject;

/// checks whether the server is still alive.
public class CheckServerHealthController extends ResultHandler {

    private Context context =null;
    /**
     * Keeps the Context passed in. No other state is set up.
     */
    public CheckServerHealthController(Context mContext){context=mContext;}

    /**
     * Asks the commander at the saved address whether it is alive. Its answer carries its public
     * key, saved as serverDevicePublicKey. Connection_Status reports the address with 0 when it
     * answered, 1 when not.
     */
    public  void CheckServerStillAlive()
    {
        String serverAddress = CommanderApplication.getInstance().getSaveString("ServerAddress");
        int status = 1;
        try {
            JSONObject request = new JSONObject();
            request.put("deviceSerialNumber", CommanderApplication.getInstance().getDeviceId_2());
            ResponseInfo response = DoHttpsCall("https://" + serverAddress + "/api/v1/device/health", request.toString());
            if (response.getResponseCode() == 200) {
                JSONObject answer = new JSONObject(response.getResponsePayload());
                if (answer.optInt("status") == 1) {
                    CommanderApplication.getInstance().setSaveString("serverDevicePublicKey",
                            answer.optString("serverDevicePublicKey"));
                    status = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CentralDataEngine.getEngine().sendEvent(EventType.Connection_Status, 0, status, serverAddress);
    }


}
