/*
 * Answers a login request by scoring the user's password and fingerprints against the user's group
 * policy. Each answer is broadcast as an Intent whose error code is LoginSuccess, LoginFail or
 * LoginRequireAdditionalFactor. executeCommand checks device setup and sync state, finds the user
 * by name or, failing that, by fingerprint through ValidateBiometricLogin, and adds up factor
 * scores using validateUserBiometric. Users of type "AD" who give a password are checked by the
 * server in ActiveDirectoryAuthentication. That method reads the state executeCommand stored in
 * trackUserCallViaAPI under the user name, so the entry must be put before the call. Failed
 * attempts raise a DeviceUserCache counter that first starts a timeout and then deactivates the
 * user, and SignalLockUser reports that to the server.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.selbevia.n30sdk.Engine;
import com.selbevia.n30sdk.Fmd;
import com.selbevia.n30sdk.Importer;
import com.selbevia.n30sdk.N30SdkGlobal;
import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.CredentialValiationPolicyItem;
import com.fennevio.biom.commanderlink.bean.DeviceUserBean;
import com.fennevio.biom.commanderlink.bean.DeviceUserCache;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredential;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredentialItem;
import com.fennevio.biom.commanderlink.bean.DeviceUserGroupPolicy;
import com.fennevio.biom.commanderlink.bean.ExtendUserInfo;
import com.fennevio.biom.commanderlink.bean.InternalProcessBean;
import com.fennevio.biom.commanderlink.communication.ResponseInfo;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for one login command type. ExecuteCommand is its entry point. The instance keeps
 * state between calls in isError and trackUserCallViaAPI.
 */
public class ValidateUserCredential extends ResultHandler implements ControllerInterface {
    private static float FINGERPRINT_LMATCH_THRESHOLD = -1.5f;
    /**
     * Result codes written into the reply's error code: 0 means logged in, 1 means rejected, and
     * -1 means the client must still supply another factor, named in "userReqAuthenticationMode".
     */
    private static int LoginSuccess = 0;
    private static int LoginFail = 1;
    private static int LoginRequireAdditionalFactor = -1;
    /**
     * Used only to send the reply broadcasts.
     */
    private Context context;
    /**
     * Set when building a request JSON throws. ActiveDirectoryAuthentication clears it on entry
     * and then branches on it.
     */
    boolean isError = false;

    public ValidateUserCredential(Context context) {

        this.context = context;
        trackUserCallViaAPI = new HashMap<String, ValidateUserCredential.LDAPUserInfo>();
    }

    /**
     * State captured by executeCommand before the server password check, so that
     * ActiveDirectoryAuthentication can finish scoring and reply to the original request.
     */
    private class LDAPUserInfo {
        /**
         * Score already earned from this request when the entry was made. For an "AD" user this
         * can only be the biometric share, because local password hashing is skipped for them.
         */
        public int totalScore = 0;
        public DeviceUserBean deviceUser;
        public DeviceUserCredential deviceUserCredential;
        public DeviceUserGroupPolicy deviceUserGroupPolicy;
        public DeviceUserCache userCache;
        public InternalProcessBean requestBean;
    }

    /**
     * Keyed by user name. The entry is put just before ActiveDirectoryAuthentication runs and
     * removed by it once the reply is sent, so at most one pending check per name is held.
     */
    HashMap<String, LDAPUserInfo> trackUserCallViaAPI;

    /**
     * Matches the submitted finger templates against the user's enrolled biometrics.
     *
     * @return the biometric score reached and the number of matched fingers
     */
    Pair<Integer, Integer> validateUserBiometric(InternalProcessBean command, DeviceUserCredential deviceUserCredential, DeviceUserGroupPolicy deviceUserGroupPolicy) {
        JSONObject payload = command.getPayload();
        // Stays 0 unless the policy's "score" is granted. It is returned as the first element of
        // the pair.
        int MaxPolicyValue = 0;
        int returnMatchCount = 0;
        // With no "biometricsPolicy" the method skips all matching and returns (0, 0).
        CredentialValiationPolicyItem biometricPolicy = deviceUserGroupPolicy.getCredentialPolicy("biometricsPolicy");
        Importer importer = N30SdkGlobal.GetImporter();
        Engine compareEngine = N30SdkGlobal.GetEngine();
        HashMap<String, String> matchingFMD = null;
        Fmd fmd1 = null;
        Fmd fmd2 = null;

        if (biometricPolicy != null) {
            // Parsed before the try block, so a missing or non-numeric "fingerToAuthenticate"
            // throws out of this method instead of being caught below.
            int fingerToAuth = Integer.valueOf(biometricPolicy.getPolicyContents("fingerToAuthenticate"));
            try {
                // Finger templates from the request payload
                JSONArray FingerTemplateList = payload.optJSONArray("FingerTemplate");
                // Submitted templates are compared one by one. Without the array, the else branch
                // decides whether the score can be granted with no fingerprint at all.
                if (FingerTemplateList != null) {
                    // matches are keyed by finger position
                    for (int index = 0; index < FingerTemplateList.length(); index++) {
                        // optJSONObject gives null for an entry that is not an object, and that
                        // entry is skipped.
                        JSONObject FingerTemplate = FingerTemplateList.optJSONObject(index);
                        String fingerPosition;
                        String fingerJsonData;

                        if (FingerTemplate != null) {
                            // Both the submitted and the stored templates are Base64 text,
                            // imported in ANSI 378-2004 format on both sides so the Engine can
                            // compare them.
                            byte[] templateData = android.util.Base64.decode(FingerTemplate.optString("userFingerTemplate"), android.util.Base64.DEFAULT);
                            fmd1 = importer.ImportFmd(templateData, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                            // The user's stored credential is read and parsed again for every
                            // submitted template.
                            DeviceUserCredentialItem biometricCred = deviceUserCredential.getCredentialItem("biometricsCred");
                            String fingerTemplateJsonString = biometricCred.getValuesAsJSONString();
                            if (fingerTemplateJsonString != null && !fingerTemplateJsonString.isEmpty()) {
                                JSONObject userBiometric = new JSONObject(fingerTemplateJsonString);
                                if (userBiometric.length() > 0) {
                                    JSONArray biometricsList = userBiometric.optJSONArray("biometricsList");
                                    // loop all userbiometric fingerPrint.
                                    for (int fingerIndex = 0; fingerIndex < biometricsList.length(); fingerIndex++) {
                                        JSONObject fingerJsonObject = (JSONObject) biometricsList.get(fingerIndex);
                                        fingerPosition = fingerJsonObject.optString("biometricPosition");
                                        fingerJsonData = fingerJsonObject.optString("biometricData");
                                        byte[] storedTemplateData = android.util.Base64.decode(fingerJsonData, android.util.Base64.DEFAULT);
                                        fmd2 = importer.ImportFmd(storedTemplateData, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                                        // fmd1 is the submitted template and fmd2 is one stored
                                        // finger. Every submitted template is tried against every
                                        // stored finger.
                                        double result = compareEngine.Compare(fmd1, 0, fmd2, 0);
                                        // a dissimilarity score below this threshold counts as a match, as in ValidateBiometricLogin
                                        if (result < 21474) {
                                            if (matchingFMD == null) {
                                                matchingFMD = new HashMap<String, String>();
                                            }
                                            // Keyed by the stored finger's position, so two
                                            // submitted templates matching the same stored finger
                                            // count once. For example, three templates matching
                                            // "2", "2" and "7" leave a map of size 2.
                                            matchingFMD.put(fingerPosition, fingerJsonData);
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Just check Device User Cred item.
                    DeviceUserCredentialItem biometricCred = deviceUserCredential.getCredentialItem("biometricsCred");
                    String fingerTemplateJsonString = biometricCred.getValuesAsJSONString();
                    // With no submitted templates, the full score is granted only when the user
                    // has no enrolled fingers, that is, the stored JSON is an empty object or
                    // lacks "biometricsList". A null or empty stored string grants nothing.
                    if (fingerTemplateJsonString != null && !fingerTemplateJsonString.isEmpty()) {
                        try {
                            JSONObject userBiometric = new JSONObject(fingerTemplateJsonString);
                            if (userBiometric.length() > 0) {
                                JSONArray biometricList = userBiometric.optJSONArray("biometricsList");
                                if (biometricList == null) {
                                    MaxPolicyValue = Integer.valueOf(biometricPolicy.getPolicyContents("score"));
                                }
                            } else {
                                MaxPolicyValue = Integer.valueOf(biometricPolicy.getPolicyContents("score"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Distinct matched positions must reach fingerToAuthenticate. For example, with a
                // policy of 2 and one matched position, the score stays 0 but a count of 1 is
                // still returned.
                if (matchingFMD != null && matchingFMD.size() >= fingerToAuth) {
                    MaxPolicyValue = Integer.valueOf(biometricPolicy.getPolicyContents("score"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The second element is the number of distinct stored positions matched, which is 0 when
        // nothing matched.
        if (matchingFMD != null) {
            returnMatchCount = matchingFMD.size();
            return new Pair<Integer, Integer>(MaxPolicyValue, returnMatchCount);
        } else {
            return new Pair<Integer, Integer>(MaxPolicyValue, returnMatchCount);
        }
    }

    /**
     * this method check for biometric match between providing user fingerPrint template
     * against  user store in local database.
     * This method only used for Biometric only login
     */
    Pair<DeviceUserBean, Integer> ValidateBiometricLogin(InternalProcessBean command) {
        DeviceUserBean matchedUser = null;
        // Holds only the outcome of the most recent comparison. It gates the best-user update just
        // below.
        Boolean bioEnterMatch = false;
        CentralDataEngine centralDataEngine = CentralDataEngine.getEngine();
        Engine compareEngine = N30SdkGlobal.GetEngine();
        Importer importer = N30SdkGlobal.GetImporter();
        Fmd fmd1 = null;
        Fmd fmd2 = null;
        int returnMatchCount = 0;
        // the stored fingers each user matched, each counted once
        HashMap<DeviceUserBean, HashSet<Integer>> userMatchedFingers = new HashMap<DeviceUserBean, HashSet<Integer>>();
        // Every device user together with their credentials. The submitted fingers are compared
        // against all of them.
        List<Pair<DeviceUserBean, DeviceUserCredential>> result = centralDataEngine.getDeviceUserList();
        JSONObject payload = command.getPayload();
        try {
            // Finger templates from the request payload
            JSONArray FingerTemplateList = payload.getJSONArray("FingerTemplate");
            // For each submitted template, every stored finger of every user is compared. The cost
            // grows as templates × users × enrolled fingers.
            for (int index = 0; index < FingerTemplateList.length(); index++) {
                JSONObject FingerTemplate = FingerTemplateList.getJSONObject(index);
                String fingerPosition;
                String fingerJsonData;
                if (FingerTemplate != null) {
                    byte[] templateData = android.util.Base64.decode(FingerTemplate.getString("userFingerTemplate"), android.util.Base64.DEFAULT);
                    // Convert to Fingerprint match engine format
                    try {
                        // This inner try means a template that fails to import or compare only
                        // skips that template. The remaining templates are still tried.
                        fmd1 = importer.ImportFmd(templateData, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                        for (Pair<DeviceUserBean, DeviceUserCredential> item : result) {
                            DeviceUserCredential credential = item.second;
                            DeviceUserCredentialItem biometricCred = credential.getCredentialItem("biometricsCred");
                            // Users with no "biometricsCred" item are skipped.
                            if (biometricCred != null) {
                                String fingerTemplateJsonString = biometricCred.getValuesAsJSONString();
                                if (fingerTemplateJsonString != null && !fingerTemplateJsonString.isEmpty()) {
                                    JSONObject userBiometric = new JSONObject(fingerTemplateJsonString);
                                    if (userBiometric.length() > 0) {
                                        JSONArray biometricsList = userBiometric.optJSONArray("biometricsList");
                                        // A null "biometricsList" ends this loop at once instead
                                        // of throwing.
                                        for (int fingerIndex = 0; biometricsList != null && fingerIndex < biometricsList.length(); fingerIndex++) {
                                            byte[] storedTemplateData;
                                            fingerJsonData = ((JSONObject) biometricsList.get(fingerIndex)).optString("biometricData");
                                            fingerPosition = ((JSONObject) biometricsList.get(fingerIndex)).optString("biometricPosition");
                                            storedTemplateData = android.util.Base64.decode(fingerJsonData, android.util.Base64.DEFAULT);
                                            fmd2 = importer.ImportFmd(storedTemplateData, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                                            int score = compareEngine.Compare(fmd1, 0, fmd2, 0);

                                            // a dissimilarity score below this threshold counts as a match
                                            if (score < 21474) {
                                                bioEnterMatch = true;
                                                if (!userMatchedFingers.containsKey(item.first)) {
                                                    userMatchedFingers.put(item.first, new HashSet<Integer>());
                                                }
                                                // The set holds stored finger indexes, so a user's
                                                // count is the number of distinct stored fingers
                                                // matched. For example, two submitted templates both
                                                // matching stored index 0 give a count of 1.
                                                userMatchedFingers.get(item.first).add(fingerIndex);
                                                fingerPosition = ((JSONObject) biometricsList.get(fingerIndex)).optString("biometricPosition");
                                                fingerJsonData = ((JSONObject) biometricsList.get(fingerIndex)).optString("biometricData");

                                            } else {
                                                // A non-match clears the flag so the best-user check
                                                // below only reacts to the comparison just made.
                                                bioEnterMatch = false;
                                            }
                                            // the user with the most matched fingers is kept, with its own count
                                            if (bioEnterMatch && userMatchedFingers.get(item.first).size() > returnMatchCount) {
                                                matchedUser = item.first;
                                                returnMatchCount = userMatchedFingers.get(item.first).size();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The score is decided only for the single best user, using that user's own group policy.
        if (matchedUser != null) {
            DeviceUserGroupPolicy deviceUserGroupPolicy = centralDataEngine.getGroupPolicy(matchedUser.getgroupPolicyRefId());
            if (deviceUserGroupPolicy != null) {
                CredentialValiationPolicyItem biometricPolicy = deviceUserGroupPolicy.getCredentialPolicy("biometricsPolicy");
                if (biometricPolicy != null) {
                    int fingerToAuth = Integer.valueOf(biometricPolicy.getPolicyContents("fingerToAuthenticate"));
                    // Too few distinct fingers returns the user with score 0. For example, 1
                    // matched against fingerToAuthenticate 2 gives (user, 0), and the caller then
                    // adds nothing.
                    if (returnMatchCount < fingerToAuth) {
                        return new Pair<DeviceUserBean, Integer>(matchedUser, 0);
                    } else {
                        return new Pair<DeviceUserBean, Integer>(matchedUser, Integer.valueOf(biometricPolicy.getPolicyContents("score")));
                    }
                }
            }
        }

        // Reached when no user matched, or when the matched user has no group policy or no
        // "biometricsPolicy".
        return null;
    }

    /**
     * Reports to the server that a user is being deactivated, with a reason. Callers use it after
     * locking an account and on an expired password. The response is not read.
     */
    void SignalLockUser(DeviceUserBean user, String strReason) {
        JSONObject submitJSONObject = new JSONObject();
        try {
            // A fresh random guid makes each notice distinct even when the same user and reason
            // are sent twice.
            UUID uuid = UUID.randomUUID();
            submitJSONObject.put("guid", uuid.toString());
            submitJSONObject.put("userId", user.getId());
            submitJSONObject.put("apiVersion", "2.1");
            submitJSONObject.put("deviceSerialNumber", CommanderApplication.getInstance().getDeviceId_2());
            submitJSONObject.put("isActive", "false");
            submitJSONObject.put("lockReason", strReason);
        } catch (Exception ex) {
            isError = true;
        }
        // The server host comes from the saved "ServerAddress" string. The request is posted
        // whether or not building the JSON above succeeded.
        DoHttpsCall("https://" + CommanderApplication.getInstance().getSaveString("ServerAddress") + "/api/v1/lockDeviceUser", submitJSONObject.toString());
    }

    /**
     * Precondition: trackUserCallViaAPI holds an entry for userName. The second argument carries
     * the password as entered, and the third the saved "serverDevicePublicKey" value.
     */
    void ActiveDirectoryAuthentication(String userName, String userHashPassword, String userHashPasswordSalt, DeviceUserBean user) {
        JSONObject submitJSONObject = new JSONObject();
        // Reset so an earlier failure does not skip this request.
        isError = false;
        try {
            submitJSONObject.put("deviceSerialNumber", CommanderApplication.getInstance().getDeviceId_2());
            submitJSONObject.put("userId", userName);
            // The password is not sent as entered. GetServerEncryptText receives the saved key
            // value together with the password.
            submitJSONObject.put("passWord", CommanderApplication.GetServerEncryptText(userHashPasswordSalt, userHashPassword));
            submitJSONObject.put("errorStackTrace", "true");
        } catch (Exception ex) {
            isError = true;
        }
        if (!isError) {
            // The response is used right away, so the server check finishes before any reply is
            // built.
            ResponseInfo response = DoHttpsCall("https://" + CommanderApplication.getInstance().getSaveString("ServerAddress") + "/api/v1/passthoughLDAP", submitJSONObject.toString());
            LDAPUserInfo trackUser = trackUserCallViaAPI.get(userName);
            JSONObject returnValue = new JSONObject();
            // Copying the original request gives the reply the same send channel the client is
            // listening on.
            InternalProcessBean reply = new InternalProcessBean(trackUser.requestBean);
            // Any status other than 200 or 201 is reported as unreachable. For example, a 500 also
            // yields "Server is Not Reachable" with LoginFail.
            if (response.getResponseCode() != 200 && response.getResponseCode() != 201) {
                if (trackUser != null) {
                    returnValue = new JSONObject();
                    reply.setRequestId("ValidateUserCredential" + String.valueOf(System.currentTimeMillis()));
                    reply.setErrorCode(LoginFail);
                    reply.setMessage("Server is Not Reachable");
                }
            } else {
                JSONObject jReceive = new JSONObject();
                try {
                    jReceive.put("deviceSerialRegister", CommanderApplication.getInstance().getDeviceId_2());
                    JSONObject jsonObject = new JSONObject(response.getResponsePayload());
                    // The server's "status" must be a number. A positive value means the server
                    // accepted the password; zero or a negative value goes to the failure branch.
                    int LoginAttempt = Integer.valueOf(jsonObject.getString("status"));
                    if (LoginAttempt > 0) {
                        int userPasswordScore = 0;
                        // The password factor's score is added here, because executeCommand could
                        // not check an "AD" password itself.
                        CredentialValiationPolicyItem passwordPolicy = trackUser.deviceUserGroupPolicy.getCredentialPolicy("passwordPolicy");
                        if (passwordPolicy != null && passwordPolicy.getPolicyContents("score") != null) {
                            userPasswordScore = Integer.valueOf(passwordPolicy.getPolicyContents("score"));
                        }
                        // True only when the user has at least one enrolled finger. Without any,
                        // the user cannot be asked for a fingerprint.
                        boolean existingBiometricForUser = false;
                        String fingerTemplateJsonString = "";
                        DeviceUserCredentialItem biometricCred = trackUser.deviceUserCredential.getCredentialItem("biometricsCred");
                        fingerTemplateJsonString = biometricCred.getValuesAsJSONString();
                        if (fingerTemplateJsonString != null && !fingerTemplateJsonString.isEmpty()) {
                            JSONObject userBiometric = new JSONObject(fingerTemplateJsonString);
                            if (userBiometric.length() > 0) {
                                JSONArray biometricsList = userBiometric.optJSONArray("biometricsList");
                                if (biometricsList != null && biometricsList.length() > 0) {
                                    existingBiometricForUser = true;
                                }
                            }
                        }
                        int fingerToAuth = 0;
                        int fingerTemplateSubmit = 0;
                        CredentialValiationPolicyItem biometricPolicy = trackUser.deviceUserGroupPolicy.getCredentialPolicy("biometricsPolicy");
                        // The finger counts are reported to the client whether the outcome below
                        // is success or a request for fingerprints.
                        if (biometricPolicy != null) {
                            // get Max Score setting
                            fingerToAuth = Integer.valueOf(biometricPolicy.getPolicyContents("fingerToAuthenticate"));
                            fingerTemplateSubmit = Integer.valueOf(biometricPolicy.getPolicyContents("fingerToEnroll"));
                            jReceive.put("numberFingerCollect", fingerToAuth);
                            jReceive.put("maximumFingerCollect", fingerTemplateSubmit);
                        }
                        // The client is asked for fingerprints only if the score is below the
                        // threshold and fingers are enrolled. For example, with threshold 100,
                        // password score 50 and totalScore 0, an enrolled user gets
                        // "requireBioLogon", while one with no fingers is logged in.
                        if (trackUser.totalScore + userPasswordScore < trackUser.deviceUserGroupPolicy.getValidationThresholdScore() && existingBiometricForUser) {
                            reply.setErrorCode(LoginRequireAdditionalFactor);
                            jReceive.put("userName", trackUser.deviceUser.getUserName());
                            jReceive.put("userType", trackUser.deviceUser.getTypeUser());
                            jReceive.put("userFullName", trackUser.deviceUser.getFullname());
                            jReceive.put("userReqAuthenticationMode", "requireBioLogon");
                            jReceive.put("userRequireAction", "");
                        } else {
                            CentralDataEngine dataEngine = CentralDataEngine.getEngine();
                            reply.setErrorCode(LoginSuccess);
                            jReceive.put("userName", trackUser.deviceUser.getUserName());
                            jReceive.put("userType", trackUser.deviceUser.getTypeUser());
                            jReceive.put("userFullName", trackUser.deviceUser.getFullname());
                            jReceive.put("userReqAuthenticationMode", "");
                            jReceive.put("userRequireAction", dataEngine.getUserRequireAction(user));
                            // Stored in seconds. The fingerprint-only path in executeCommand
                            // rejects "AD" users whose last stored validation is more than a day
                            // old.
                            user.setDatetimeLDAPValidation(System.currentTimeMillis() / 1000);
                            dataEngine.updateDeviceUser(user);
                            // Each extended item becomes a one-key object in "AdditionalInfo".
                            // Items with an empty destination key are left out.
                            List<ExtendUserInfo> extList = dataEngine.getExtendedUserInfo(user);
                            if (extList != null) {
                                JSONArray jJSONArray = new JSONArray();
                                for (ExtendUserInfo item : extList) {
                                    JSONObject jExtUser = new JSONObject();
                                    if (item.getExtDestinationKey().length() > 0) {
                                        jExtUser.put(item.getExtDestinationKey(), item.getExtValue());
                                        jJSONArray.put(jExtUser);
                                    }
                                }
                                jReceive.put("AdditionalInfo", jJSONArray);
                            }
                        }
                        reply.setPayload(jReceive);
                    } else {
                        // Active Directory Fail
                        reply.setErrorCode(LoginFail);
                        reply.setMessage(jsonObject.optString("description"));
                        CentralDataEngine dataEngine = CentralDataEngine.getEngine();
                        long numFailPassword = 0;
                        // With no cache yet, one is created for this user starting from zero
                        // failures.
                        if (trackUser.userCache != null) {
                            //user cache exist;
                            numFailPassword = trackUser.userCache.getNumFailAttempt();
                        } else {
                            // user not exist.
                            // this is first failed attempt.
                            trackUser.userCache = new DeviceUserCache();
                            numFailPassword = 0;
                            trackUser.userCache.setUserID(trackUser.deviceUser.getId());
                        }
                        if (trackUser.deviceUserGroupPolicy != null) {
                            // Lock when this failure reaches the policy's lock count. For example,
                            // with a limit of 5 and 4 cached failures, the user is set inactive,
                            // saved and reported.
                            if (trackUser.userCache.getNumFailAttempt() + 1 >= trackUser.deviceUserGroupPolicy.getNumFailLockAccount()) {
                                // lock the user
                                dataEngine.clearDeviceUserCache(trackUser.deviceUser.getId());
                                trackUser.deviceUser.setIsActive(0);
                                dataEngine.updateDeviceUser(trackUser.deviceUser);
                                reply.setMessage("Too many failed Attempt");
                                // Log Event.
                                SignalLockUser(trackUser.deviceUser, "Too many failed Attempt");
                            } else if (numFailPassword + 1 >= trackUser.deviceUserGroupPolicy.getMaxFailAttempt()) {
                                trackUser.userCache.setStartTimeOut(System.currentTimeMillis() / 1000);
                                trackUser.userCache.setLastFailLogin(System.currentTimeMillis() / 1000);
                                trackUser.userCache.setNumFailAttempt(trackUser.userCache.getNumFailAttempt() + 1);
                            } else if (trackUser.userCache == null || trackUser.userCache.getStartTimeOut() <= 0) {
                                trackUser.userCache.setNumFailAttempt(numFailPassword + 1);
                            }
                            // The cache entry is written back after whichever branch above ran.
                            dataEngine.addUpdateUerCacheEntry(trackUser.userCache);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The reply is broadcast here instead of in executeCommand, which returned right after
            // calling this method.
            Intent broadcastIntent = new Intent(reply.getSendChannel());
            broadcastIntent.putExtra("command", reply.getJSONObject().toString());
            Log.d("CommanderLink", reply.getJSONObject().toString());
            context.sendBroadcast(broadcastIntent);
            // Removing the entry lets the next login for this name start from fresh state.
            trackUserCallViaAPI.remove(userName);
        } else {
            // the request could not be built; the caller is still answered
            InternalProcessBean reply = new InternalProcessBean(trackUserCallViaAPI.remove(userName).requestBean);
            reply.setErrorCode(LoginFail);
            reply.setMessage("Login failed");
            ReplyBackApplication(reply);
        }
    }

    /**
     * Every decision is written into one reply that starts as a failure. Paths that return early
     * broadcast that reply first.
     */
    void executeCommand(InternalProcessBean command) {
        CentralDataEngine dataEngine = CentralDataEngine.getEngine();
        InternalProcessBean reply = new InternalProcessBean(command);
        reply.setErrorCode(LoginFail);
        reply.setMessage("Login Failed");
        JSONObject jReceive = new JSONObject();

        // Per-device limit in days. A stored 0 means unset, and 7 is used instead.
        long maxDeviceOffLine = dataEngine.getMaxDeviceOffLine(CommanderApplication.getInstance().getDeviceId_2());
        long lastSyncTime = dataEngine.getLastSyncTime(CommanderApplication.getInstance().getDeviceId_2());
        long currentTime = System.currentTimeMillis();

        if (maxDeviceOffLine == 0) {
            maxDeviceOffLine = 7;
            // default to 7 days.
        }
        try {
            jReceive.put("deviceSerialRegister", CommanderApplication.getInstance().getDeviceId_2());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each of the three checks below rejects the login before any user lookup.
        if (CommanderApplication.getInstance().getSaveString("FinishSetup").equalsIgnoreCase("false")) {
            reply.setMessage("Please finish setup Commander Link");
            reply.setErrorCode(LoginFail);
            ReplyBackApplication(reply);
            return;
        }

        // With authentication switched off, the saved reason is sent as the message.
        if (CommanderApplication.getInstance().getSaveString("UserAuthenticationState").equalsIgnoreCase("off")) {
            reply.setMessage(CommanderApplication.getInstance().getSaveString("UserAuthenticationStateReason"));
            reply.setErrorCode(LoginFail);
            ReplyBackApplication(reply);
            return;
        }

        // maxDeviceOffLine is a long, so this product is computed in long arithmetic. For example,
        // 7 days gives 604,800,000 ms since the last sync.
        if (currentTime - lastSyncTime > maxDeviceOffLine * 86400 * 1000) {
            reply.setMessage("Device in offline more than " + "7" + " days");
            reply.setErrorCode(LoginFail);
            ReplyBackApplication(reply);
            return;
        }


        // With a null list, none of the scoring runs and the default "Login Failed" reply is sent.
        List<Pair<DeviceUserBean, DeviceUserCredential>> userList = dataEngine.getDeviceUserList();
        // The saved server key, passed on to ActiveDirectoryAuthentication for encrypting the
        // password.
        String userHashPasswordSalt = CommanderApplication.getInstance().getSaveString("serverDevicePublicKey");

        DeviceUserBean userInfo = null;
        List<ExtendUserInfo> extList = null;
        DeviceUserCache userCache = null;

        if (userList != null) {
            Log.d("MobileID", "getuserInfo != null");
            JSONObject payload = command.getPayload();

            DeviceUserCredential thisDeviceUserCredential = null;

            JSONArray fingerTemplateArray = null;
            try {
                // Null when no templates were sent. The biometric scoring below tells the two
                // cases apart with it.
                fingerTemplateArray = payload.optJSONArray("FingerTemplate");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            reply.setRequestId("ValidateUserCredential" + String.valueOf(System.currentTimeMillis()));
            String userName = payload.optString("userName");
            // The payload key is read exactly as spelled here.
            String userPassword = payload.optString("userPasword");
            // Name lookup runs only when both a name and a password are given. It matches without
            // regard to case and stops at the first hit. A request without a password always takes
            // the fingerprint-only path.
            if (userName != null && !userName.isEmpty() && !userPassword.isEmpty()) {
                for (Pair<DeviceUserBean, DeviceUserCredential> item : userList) {
                    if (item.first.getUserName().equalsIgnoreCase(userName)) {
                        userInfo = item.first;
                        thisDeviceUserCredential = item.second;
                        userCache = dataEngine.getDeviceUserCache(userInfo.getId());
                        Log.d("MobileID", "found USER");
                        break;
                    }
                }
            }
            // total score reached by all factors
            int passwordTestScore = 0;
            // score granted by the password factor alone
            int passwordMatchScore = 0;
            // Share of the total that came from fingerprints. The failure handling below uses it
            // to tell whether fingers matched.
            int biometricTestScore = 0;
            // Both flags are set together, and login succeeds only when both are true.
            boolean passwordAuthPass = false;
            boolean biometricLoginPass = false;
            // password hash comparison was attempted
            boolean passwordCheck = false;
            DeviceUserGroupPolicy deviceUserGroupPolicy = null;
            if (userInfo != null) {
                // The group policy is used without a null check from here on.
                deviceUserGroupPolicy = dataEngine.getGroupPolicy(userInfo.getgroupPolicyRefId());

                // Check Password
                // Check Password Policy.
                CredentialValiationPolicyItem passwordPolicy = deviceUserGroupPolicy.getCredentialPolicy("passwordPolicy");
                Log.d("CommanderLink", "ValidateUserName = " + userName + "Found DB user " + userInfo.getUserName() + " Password Policy JSON = " + (passwordPolicy == null ? null : passwordPolicy.getPoliciesAsJson()));
                // Timeout, lock, expiry and hash checks apply only to local users. "AD" users skip
                // straight to the biometric step.
                if (!userInfo.getTypeUser().equalsIgnoreCase("AD")) {
                    // compare password hash
                    // check Account Locked State... Locked, expired password, timeout.
                    long serverTime = System.currentTimeMillis();
                    DeviceUserCredentialItem passwordCred = thisDeviceUserCredential.getCredentialItem("passwordCred");
                    long lockTimeInMiliSecond = 0;
                    boolean passwordExpired = false;
                    boolean accountlock = false;
                    boolean timeOut = false;
                    long locktime = 0;

                    if (userCache != null) {
                        // the timeout start is stored in seconds
                        locktime = userCache.getStartTimeOut() * 1000;
                    }
                    // Timeout window, for example with reset 24 h and timeout 300 s started at T:
                    // at T+100 s the user is in timeout; at T+400 s the timeout is cleared and the
                    // lock count checked; after T+24 h the whole cache is dropped.
                    if (locktime > 0) {
                        if (locktime + deviceUserGroupPolicy.getResetAfterHr() * 60 * 60 * 1000 < serverTime) {
                            // time out already reset everything
                            dataEngine.clearDeviceUserCache(userInfo.getId());
                            userCache = null;
                        } else {
                            if (locktime + deviceUserGroupPolicy.getTimeOutSecond() * 1000 > serverTime) {
                                timeOut = true;
                            } else {
                                timeOut = false;
                                // Once the timeout has passed, reaching the policy's lock count
                                // locks the account for this attempt.
                                if (userCache.getNumFailAttempt() >= deviceUserGroupPolicy.getNumFailLockAccount()) {
                                    // Lock Account.
                                    accountlock = true;
                                    // will force disable active at the last.
                                } else {
                                    accountlock = false;
                                }
                                userCache.setStartTimeOut(0);
                                dataEngine.addUpdateUerCacheEntry(userCache);
                            }
                        }
                    }

                    // "updateDate" must be a numeric string in milliseconds. For example, with
                    // "passwordValidity" 90 the limit is 7,776,000,000 ms of age.
                    if (passwordCred != null && passwordPolicy != null) {
                        // check if pass timeout
                        lockTimeInMiliSecond = serverTime - Long.valueOf(passwordCred.getData().optString("updateDate"));
                        if (lockTimeInMiliSecond > Long.valueOf(passwordPolicy.getPolicyContents("passwordValidity")) * 24 * 60 * 60 * 1000) {
                            passwordExpired = true;
                        }
                    }
                    Log.d("CommanderLink", "Password credential Expired:" + passwordExpired);
                    Log.d("CommanderLink", "Account Locked: " + accountlock);
                    // send Account Locked message.
                    if (passwordExpired) {
                        // Account Password expired
                        reply.setErrorCode(LoginFail);
                        reply.setMessage(" Account Password expired ");
                        SignalLockUser(userInfo, " Account Password expired ");
                        ReplyBackApplication(reply);
                        return;
                    } else if (timeOut) {
                        // Account in Timeout
                        reply.setErrorCode(LoginFail);
                        reply.setMessage(" Account in timeout " + deviceUserGroupPolicy.getTimeOutSecond() + " seconds");
                        ReplyBackApplication(reply);
                        return;
                    } else if (userInfo.getIsActive() < 1 || accountlock) {
                        // Account is Lock.
                        String lockReason = userInfo.getLockMsg();
                        reply.setErrorCode(LoginFail);
                        if (lockReason.length() == 0) {
                            reply.setMessage(" Account is locked ");
                        } else {
                            reply.setMessage(userInfo.getLockMsg());
                        }
                        ReplyBackApplication(reply);
                        return;
                    }
                    if (passwordCred != null) {
                        String mustChangePass = passwordCred.getData().optString("mustChangePasswordFlag");
                        String passwordHashCredential = passwordCred.getData().optString("value");
                        try {
                            // A missing "salt" throws here. The catch then treats the attempt as a
                            // checked but wrong password.
                            String storedPasswordSalt = passwordCred.getData().getString("salt");

                            // SHA-512 over the salt followed by the entered password, as lowercase hex.
                            MessageDigest digest = MessageDigest.getInstance("SHA-512");
                            digest.update(storedPasswordSalt.getBytes(StandardCharsets.UTF_8));
                            byte[] bytes = digest.digest(userPassword.getBytes(StandardCharsets.UTF_8));
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < bytes.length; i++) {
                                // Adding 0x100 forces three hex digits, and substring(1) keeps the
                                // low two with any leading zero. For example, byte 0x0A gives 266,
                                // then "10a", then "0a".
                                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
                            }
                            String HashUserEnterPassword = sb.toString();
                            passwordHashCredential = passwordCred.getData().getString("value");
                            Log.d("CommanderLink", "UserName = " + userName + " password hash computed");
                            // Compared without regard to case, so a stored uppercase hex hash also
                            // matches. No score is given without a password policy.
                            if (passwordHashCredential.equalsIgnoreCase(HashUserEnterPassword) && passwordPolicy != null) {
                                // password Match.
                                passwordMatchScore = Integer.valueOf(passwordPolicy.getPolicyContents("score"));
                                // A correct password with the must-change flag set is raised to
                                // the threshold, so it passes on its own.
                                if (mustChangePass.equalsIgnoreCase("1")) {
                                    // password pass but user Must change Password.
                                    passwordTestScore = deviceUserGroupPolicy.getValidationThresholdScore();
                                } else {
                                    passwordTestScore = passwordMatchScore;
                                }
                            }
                            // Marks that a comparison was made, even on mismatch. The failure
                            // handling uses this with a zero match score to count a wrong
                            // password.
                            passwordCheck = true;

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            passwordTestScore = 0;
                            passwordMatchScore = 0;
                            passwordCheck = true;
                        }
                        if (passwordTestScore >= deviceUserGroupPolicy.getValidationThresholdScore()) {
                            passwordAuthPass = true;
                            biometricLoginPass = true;
                        }
                    }
                }
                // Test the biometric score, Account Lock or not.
                Pair<Integer, Integer> result = validateUserBiometric(command, thisDeviceUserCredential, deviceUserGroupPolicy);
                // Without templates, the score granted to users with no enrolled fingers is added
                // only if the password already scored. For example, a wrong password plus no
                // fingers adds nothing.
                if (fingerTemplateArray == null) {
                    // make sure no other test factor or biometric fail by threshold
                    if (passwordTestScore > 0) {
                        biometricTestScore = result.first;
                        passwordTestScore += result.first;
                    }
                } else {
                    // Test finger print count.
                    if (result.second >= fingerTemplateArray.length()) {
                        biometricTestScore = result.first;
                        passwordTestScore += result.first;
                    }
                }
                if (passwordTestScore >= deviceUserGroupPolicy.getValidationThresholdScore()) {
                    // Pass on number Score.
                    passwordAuthPass = true;
                    biometricLoginPass = true;
                }
            } else {
                // No user was found by name, so the fingerprints alone must identify the user.
                reply.setErrorCode(LoginFail);
                reply.setMessage("Login failed");
                // check if the biometric Only.
                try {
                    fingerTemplateArray = payload.optJSONArray("FingerTemplate");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (fingerTemplateArray != null && fingerTemplateArray.length() > 0) {
                    // Try Match Biometric.
                    Pair<DeviceUserBean, Integer> result = ValidateBiometricLogin(command);
                    if (result != null) {
                        userInfo = result.first;
                        deviceUserGroupPolicy = dataEngine.getGroupPolicy(userInfo.getgroupPolicyRefId());
                        if (result.second > 0) {
                            passwordTestScore += result.second;
                            biometricTestScore += result.second;
                        }
                        boolean ldapValidationExpired = false;
                        // Fingerprint-only login for an "AD" user needs a server validation within
                        // the last 86,400 seconds. For example, one stored 2 days ago blocks it.
                        if (result.first.getTypeUser().equalsIgnoreCase("AD")) {
                            // do AD Biometric Only is not allow
                            if (System.currentTimeMillis() / 1000 - result.first.getDatetimeLDAPValidation() > 1 * 24 * 3600) {
                                ldapValidationExpired = true;
                            }
                        }
                        if (!ldapValidationExpired && passwordTestScore >= deviceUserGroupPolicy.getValidationThresholdScore()) {
                            biometricLoginPass = true;
                            passwordAuthPass = true;
                        }
                    }
                }
            }
            // Password Provided Fail.
            // Biometrics Provide or not
            boolean needfailOveralAttempt = false;
            // Success: the payload carries user details, required action, finger counts and
            // extended info.
            if (passwordAuthPass && biometricLoginPass) {
                //  everything pass
                reply.setErrorCode(LoginSuccess);
                try {
                    jReceive.put("userName", userInfo.getUserName());
                    jReceive.put("userType", userInfo.getTypeUser());
                    jReceive.put("userFullName", userInfo.getFullname());
                    jReceive.put("userRequireAction", dataEngine.getUserRequireAction(userInfo));
                    // The group policy is looked up again here, and its result is used without a
                    // null check.
                    CredentialValiationPolicyItem biometricPolicy = dataEngine.getGroupPolicy(userInfo.getgroupPolicyRefId()).getCredentialPolicy("biometricsPolicy");
                    if (biometricPolicy != null) {
                        int fingerToAuth = Integer.valueOf(biometricPolicy.getPolicyContents("fingerToAuthenticate"));
                        int fingerTemplateSubmit = Integer.valueOf(biometricPolicy.getPolicyContents("fingerToEnroll"));
                        jReceive.put("numberFingerCollect", fingerToAuth);
                        jReceive.put("maximumFingerCollect", fingerTemplateSubmit);
                    }
                    extList = dataEngine.getExtendedUserInfo(userInfo);
                    if (extList != null) {
                        JSONArray jJSONArray = new JSONArray();
                        for (ExtendUserInfo item : extList) {
                            JSONObject jExtUser = new JSONObject();
                            if (item.getExtDestinationKey().length() > 0) {
                                jExtUser.put(item.getExtDestinationKey(), item.getExtValue());
                                jJSONArray.put(jExtUser);
                            }
                        }
                        jReceive.put("AdditionalInfo", jJSONArray);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                reply.setPayload(jReceive);
                // Clearing the cache resets failure counts and any timeout after a good login.
                dataEngine.clearDeviceUserCache(userInfo.getId());

            } else {
                Log.d("MobileID", "Determine Fail or partial success");
                // Fail or Partial Success.
                int minimumScorereq = 0;
                int passwordScore = 0;
                int biometricScore = 0;
                int biometricfingerCount = 0;
                CredentialValiationPolicyItem biometricPolicy = null;
                // With no user there is no policy, so every value stays 0.
                if (deviceUserGroupPolicy != null) {
                    minimumScorereq = deviceUserGroupPolicy.getValidationThresholdScore();
                    biometricPolicy = deviceUserGroupPolicy.getCredentialPolicy("biometricsPolicy");
                    CredentialValiationPolicyItem passwordPolicy = deviceUserGroupPolicy.getCredentialPolicy("passwordPolicy");
                    if (passwordPolicy != null) {
                        passwordScore = Integer.valueOf(passwordPolicy.getPolicyContents("score"));
                    }
                    if (biometricPolicy != null) {
                        biometricScore = Integer.valueOf(biometricPolicy.getPolicyContents("score"));
                        biometricfingerCount = Integer.valueOf(biometricPolicy.getPolicyContents("fingerToAuthenticate"));
                    }
                }
                int fingerTemplateAcutal = 0;
                if (fingerTemplateArray != null) {
                    fingerTemplateAcutal = fingerTemplateArray.length();
                }
                if (userInfo != null) {
                    if (!userInfo.getTypeUser().equalsIgnoreCase("AD")) {
                        // A local user whose password was checked and scored nothing has the
                        // failure counted.
                        if (passwordCheck && passwordMatchScore == 0) {
                            reply.setErrorCode(LoginFail);
                            reply.setMessage("Login failed");
                            needfailOveralAttempt = true;

                        } else if (fingerTemplateAcutal == biometricfingerCount && biometricTestScore == 0) {
                            // when finger Print Fail Account for overalll Account Fail Lock
                            reply.setErrorCode(LoginFail);
                            reply.setMessage("Login failed");
                            needfailOveralAttempt = true;
                        } else {
                            // Partial Success
                            reply.setErrorCode(LoginRequireAdditionalFactor);
                            int thresholdEqualsTotal = passwordScore + biometricScore;
                            try {
                                // The threshold equals both scores added, so both factors are
                                // needed. For example, password 50, biometric 50, threshold 100:
                                // matched fingers ask for the password, and a matched password
                                // asks for fingers.
                                if (thresholdEqualsTotal == minimumScorereq) {
                                    // Partial Sucess when threshold equal sum of all extentction.
                                    if (biometricTestScore > 0) {
                                        // Require Password
                                        jReceive.put("userReqAuthenticationMode", "requirePasswordLogon");
                                    } else if (passwordMatchScore > 0) {
                                        jReceive.put("userReqAuthenticationMode", "requireBioLogon");
                                    } else if (fingerTemplateAcutal < biometricfingerCount && fingerTemplateAcutal > 0) {
                                        jReceive.put("userReqAuthenticationMode", "requireBioLogon");
                                    } else {
                                        jReceive.put("userReqAuthenticationMode", "requireBioLogon|requirePasswordLogon");
                                    }
                                    reply.setMessage("Require Both Password and Biometric");
                                } else if (passwordScore == minimumScorereq && biometricScore == minimumScorereq) {
                                    if (fingerTemplateAcutal < biometricfingerCount && fingerTemplateAcutal > 0) {
                                        jReceive.put("userReqAuthenticationMode", "requireBioLogon");
                                        reply.setMessage("Require More Fingers to Validate");
                                    } else {
                                        jReceive.put("userReqAuthenticationMode", "requirePasswordLogon");
                                    }
                                }
                                if (biometricPolicy != null) {
                                    // get Max Score setting
                                    jReceive.put("numberFingerCollect", Integer.valueOf(biometricPolicy.getPolicyContents("fingerToAuthenticate")));
                                }

                                if (userInfo != null) {
                                    jReceive.put("userName", userInfo.getUserName());
                                    jReceive.put("userType", userInfo.getTypeUser());
                                    jReceive.put("userFullName", userInfo.getFullname());
                                }
                                reply.setPayload(jReceive);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Partial success does not count toward lockout.
                            needfailOveralAttempt = false;
                        }
                    } else {
                        // doAD authenticate your self
                        // send Authenticate User Password userName("userId") + "userPassword" + "password validity".
                        if (passwordTestScore >= minimumScorereq && userPassword.length() == 0) {
                            try {
                                reply.setMessage("Password required for additional security");
                                jReceive.put("userReqAuthenticationMode", "requirePasswordLogon");
                                jReceive.put("userName", userInfo.getUserName());
                                reply.setPayload(jReceive);
                                reply.setErrorCode(LoginRequireAdditionalFactor);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            needfailOveralAttempt = false;
                        } else {
                            // OR: the password alone meets the threshold and fingerprints score
                            // nothing. AND: each factor alone meets it.
                            boolean bPasswordThresholdEqualsOR = false;
                            boolean bPasswordThresholdEqualAnd = false;
                            if (biometricScore == 0 && passwordScore > 0 && passwordScore == minimumScorereq) {
                                bPasswordThresholdEqualsOR = true;
                            }
                            if (biometricScore == minimumScorereq && passwordScore == minimumScorereq) {
                                bPasswordThresholdEqualAnd = true;
                            }

                            // Neither mode applies, no fingerprint scored and a password was
                            // given. The policy therefore still needs fingers, and both factors
                            // are requested.
                            if (bPasswordThresholdEqualsOR == false && bPasswordThresholdEqualAnd == false && biometricTestScore == 0 && biometricTestScore == passwordTestScore && userPassword != null && userPassword.length() > 0) {
                                // Partial Success
                                reply.setErrorCode(LoginRequireAdditionalFactor);
                                reply.setMessage("Require Both Password and Biometric");
                                // Password and Biometric Must on.
                            } else if (bPasswordThresholdEqualsOR || bPasswordThresholdEqualAnd || biometricTestScore != passwordTestScore || userPassword.length() != 0) {
                                //  Ready for AD Check.
                                LDAPUserInfo trackUser = new LDAPUserInfo();
                                trackUser.totalScore = passwordTestScore;
                                trackUser.deviceUser = userInfo;
                                trackUser.deviceUserCredential = thisDeviceUserCredential;
                                trackUser.deviceUserGroupPolicy = deviceUserGroupPolicy;
                                trackUser.userCache = userCache;
                                trackUser.requestBean = command;
                                trackUserCallViaAPI.put(userInfo.getUserName(), trackUser);
                                ActiveDirectoryAuthentication(userInfo.getUserName(), userPassword, userHashPasswordSalt, userInfo);
                                return;
                            } else {
                                //  Partial success
                                reply.setErrorCode(LoginRequireAdditionalFactor);
                                reply.setMessage("Require Both Password and Biometric");
                            }
                            needfailOveralAttempt = false;
                        }
                    }
                } else {
                    // No user could be identified, so there is no counter to raise.
                    needfailOveralAttempt = true;
                    // overall Fail
                    reply.setErrorCode(LoginFail);
                    reply.setMessage("Login failed");
                }
                // Check for Lock Account Fire Event.
            }
            if (userInfo != null) {
                if (needfailOveralAttempt) {
                    // Same ladder as the server-failure branch. For example, with a lock count of
                    // 5 and max fail 3: failures 1 and 2 count, 3 starts a timeout, 4 starts
                    // another, and 5 locks the account.
                    long maxFailAttempt = deviceUserGroupPolicy.getNumFailLockAccount();
                    if (userCache == null) {
                        userCache = new DeviceUserCache();
                    }
                    if (userCache != null) {
                        long numfailPassword = userCache.getNumFailAttempt();
                        userCache.setUserID(userInfo.getId());
                        if (numfailPassword + 1 >= maxFailAttempt) {
                            // lock account at next fail attempt event
                            // maxFailAttempt can not equal to zero.
                            dataEngine.clearDeviceUserCache(userCache.getUserID());
                            // The lock message set here is what the locked-account check shows on
                            // later attempts.
                            userInfo.setLockMsg("Account Locked");
                            userInfo.setIsActive(0);
                            dataEngine.updateDeviceUser(userInfo);
                            SignalLockUser(userInfo, "Account Locked");
                        } else if (numfailPassword + 1 >= deviceUserGroupPolicy.getMaxFailAttempt()) {
                            userCache.setStartTimeOut(System.currentTimeMillis() / 1000);
                            userCache.setLastFailLogin(System.currentTimeMillis() / 1000);
                            userCache.setNumFailAttempt(userCache.getNumFailAttempt() + 1);
                            dataEngine.addUpdateUerCacheEntry(userCache);
                        } else {
                            userCache.setNumFailAttempt(numfailPassword + 1);
                            dataEngine.addUpdateUerCacheEntry(userCache);
                        }
                    }
                }
            }
        }
        // One broadcast for every path that did not return earlier.
        ReplyBackApplication(reply);
    }

    /**
     * Sends the reply's JSON under the "command" extra on the reply's own send channel and logs
     * the same text.
     */
    private void ReplyBackApplication(InternalProcessBean reply) {
        Intent broadcastIntent = new Intent(reply.getSendChannel());
        broadcastIntent.putExtra("command", reply.getJSONObject().toString());
        Log.d("CommanderLink", reply.getJSONObject().toString());
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Marks the command successful whatever the login outcome; the outcome travels only in the
     * broadcast. The command must be an InternalProcessBean, or the cast throws.
     */
    @Override
    public CommandBean.COMMAND_STATUS ExecuteCommand(CommandBean command) {
        executeCommand((InternalProcessBean) command);
        command.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_SUCCESS);
        return command.getCommandStatus();
    }

    /**
     * No follow-up is needed on acknowledgement, because the reply was already broadcast.
     */
    @Override
    public void NotifyAck(CommandBean command) {
        // Do Nothing

    }

    /**
     * Results need no handling here either.
     */
    @Override
    public void NotifyResult(CommandBean command) {
        // do nothing;
    }
}
