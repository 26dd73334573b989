/*
 * Maps string keys to credential items for one user id, which is -1 until set. addCredentialItem
 * parses each value as JSON and stamps the item with the user id current at that moment. So
 * setUserID has to come first if items are to carry the real id. Values that fail to parse are
 * dropped without notice.
 */
package com.fennevio.biom.commanderlink.bean;

import java.util.HashMap;

import org.json.JSONObject;

public class DeviceUserCredential {
    private long userID;
    HashMap<String, DeviceUserCredentialItem> credentialList;

    public DeviceUserCredential() {
        userID = -1;
        credentialList = null;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setCredentialList(HashMap<String, DeviceUserCredentialItem> credentialList) {
    }

    public HashMap<String, DeviceUserCredentialItem> getCredentialList() {
        return credentialList;
    }

    /**
     * The map is created before parsing, so a failed parse still leaves an empty map rather than
     * null; a repeated key replaces the earlier item.
     */
    public void addCredentialItem(String key, String data) {
        if (credentialList == null) {
            credentialList = new HashMap<String, DeviceUserCredentialItem>();
        }
        try {
            credentialList.put(key, new DeviceUserCredentialItem(userID, new JSONObject(data)));
        } catch (Exception e) {

        }
    }

    /**
     * Returns null both when no map exists and when the key is absent.
     */
    public DeviceUserCredentialItem getCredentialItem(String key) {

        if (credentialList != null) {
            return credentialList.get(key);
        }
        return null;
    }
}
