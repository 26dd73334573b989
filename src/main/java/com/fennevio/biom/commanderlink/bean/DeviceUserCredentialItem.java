/*
 * Pairs a user id with a JSON object. getData returns that same object, so changes made through it
 * appear in later getValuesAsJSONString output.
 */
package com.fennevio.biom.commanderlink.bean;

import org.json.JSONObject;

public class DeviceUserCredentialItem {
    private long userId;
    JSONObject mData;

    public DeviceUserCredentialItem(long userId, JSONObject data) {
        this.userId = userId;
        mData = data;
    }

    public String getValuesAsJSONString() {
        return mData.toString();
    }

    public JSONObject getData() {
        return mData;
    }

}
