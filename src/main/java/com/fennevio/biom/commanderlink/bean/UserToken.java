/*
 * Holds a user's token: id, name, score, update time, request id, and a two-level map from
 * credential type to named values. initializeFromJSON fills the fields from a JSON string, reading
 * only the score of the two known credential types. getDataJSON writes the fields back, with each
 * credential type as a nested object. The two methods are not exact inverses: the request id is
 * read but never written, and the update time is written as the current time, not the stored
 * value.
 */
package com.fennevio.biom.commanderlink.bean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UserToken {
    /**
     * Consists of the following schema (Data JSON):
     * <p>
     * {
     * "userId": 1,
     * "userName": "123",
     * "currentScore": 90,
     * "updateTime":12345678,
     * "biometricsCred": {
     * "score": "90"
     * },
     * "passwordCred": {
     * "score": "90"
     * }
     * }
     */

    int currentScore;
    /**
     * Filled from the "requestId" key by initializeFromJSON; getDataJSON does not output it.
     */
    String requestGUID;
    /**
     * The outer key is a credential type such as "biometricsCred" and the inner map holds
     * name-to-value pairs such as "score" to "90". It is null until the first put or setter call.
     */
    HashMap<String, HashMap<String, String>> trackValidateCredential;
    long updateTime;
    long userId;

    String userName;


    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(int currentScore) {
        this.currentScore = currentScore;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }


    /**
     * Returns the live map itself, so changes made by the caller show up in this token.
     */
    public HashMap<String, HashMap<String, String>> gettrackValidateCredential() {
        return trackValidateCredential;
    }

    public void settrackValidateCredential(HashMap<String, HashMap<String, String>> trackValidateCredential) {
        this.trackValidateCredential = trackValidateCredential;
    }

    /**
     * Creates the map, and the type's own map, on first use; a name already present under the
     * type is overwritten.
     */
    public void settrackValidateCredential(String type, String dataName, String dataVal) {
        if (this.trackValidateCredential != null) {
            //get the original data from '1st level of type'
            HashMap<String, String> typeValues = trackValidateCredential.get(type);
            if (typeValues == null) {
                typeValues = new HashMap<>();
                trackValidateCredential.put(type, typeValues);
            }
            //set the original data in '2nd level of dateName'
            typeValues.put(dataName, dataVal);
        } else {
            HashMap<String, String> typeValues = new HashMap<>();
            typeValues.put(dataName, dataVal);
            trackValidateCredential = new HashMap<>();
            trackValidateCredential.put(type, typeValues);

        }

    }

    /**
     * Returns null if the map, the type or the name is absent.
     */
    public String gettrackValidateCredential(String type, String dataName) {
        String dataVal = null;
        if (trackValidateCredential != null) {
            HashMap<String, String> typeValues = trackValidateCredential.get(type);
            if (typeValues != null) {
                dataVal = typeValues.get(dataName);
            }
        }
        return dataVal;
    }


    /**
     * On any exception the stack trace is printed and the object built so far is returned.
     */
    public JSONObject getDataJSON() {

        JSONObject obj = new JSONObject();

        try {
            obj.put("userId", userId);
            obj.put("userName", userName);
            obj.put("currentScore", currentScore);
            // Writes the current epoch time in seconds, not the updateTime field.
            obj.put("updateTime", System.currentTimeMillis() / 1000);
            if (this.trackValidateCredential != null) {
                // Each type becomes a nested object, for example
                // {"biometricsCred":{"score":"90"}}. A type named like a top-level key such as
                // "userId" replaces that key, because put overwrites.
                for (Map.Entry<String, HashMap<String, String>> entry : trackValidateCredential.entrySet()) {
                    Iterator it = entry.getValue().entrySet().iterator();
                    JSONObject userCredJSON = new JSONObject();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        userCredJSON.put((String) pair.getKey(), (String) pair.getValue());
                    }

                    obj.put(entry.getKey(), userCredJSON);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * A null or malformed string is caught and printed; fields assigned before the failure keep
     * their new values.
     */
    public void initializeFromJSON(String data) {
        try {

            JSONObject obj = new JSONObject(data.trim());
            // optString yields "" and optLong and optInt yield 0 for missing keys, so absent
            // fields overwrite old values with these defaults.
            requestGUID = obj.optString("requestId");
            userId = obj.optLong("userId");
            userName = obj.optString("userName");
            currentScore = obj.optInt("currentScore");
            updateTime = obj.optLong("updateTime");

            JSONObject biometricsCred = obj.optJSONObject("biometricsCred");
            // Only "score" is read from each credential object. It is merged into the existing
            // map, and other types already stored are kept.
            if (biometricsCred != null) {
                settrackValidateCredential("biometricsCred", "score", biometricsCred.optString("score"));
            }

            JSONObject passwordCred = obj.optJSONObject("passwordCred");
            if (passwordCred != null) {
                settrackValidateCredential("passwordCred", "score", passwordCred.optString("score"));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }


}
