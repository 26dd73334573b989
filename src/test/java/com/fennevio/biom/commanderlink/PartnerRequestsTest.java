/*
 * Tests the app's replies to requests the partner app broadcasts. Before each test, a test
 * commander is started and setup is marked finished. The foreground service is then created and
 * its polling is driven until the user-group and user-update commands have been fetched and
 * acknowledged, so the users arrive the way they do in use. Each test then broadcasts a request,
 * waits for the reply broadcast on REPLY and checks its errorCode, message and data. The cases
 * cover password and finger logins, failure counting with timeout and lock, directory users
 * checked by the commander, password change, the user list, and refusals.
 */
package com.fennevio.biom.commanderlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fennevio.biom.commanderlink.bean.DeviceUserCredential;
import com.fennevio.biom.commanderlink.bean.UserToken;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.CommanderLinkForeGroundService;
import com.fennevio.biom.commanderlink.stubs.CommanderStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests the partner app broadcasts, answered by broadcast on the request's reply channel. */
@RunWith(RobolectricTestRunner.class)
public class PartnerRequestsTest {

    /**
     * request() sends this as replyId, and replies() keeps only broadcasts with this action.
     */
    private static final String REPLY = "com.fennevio.biom.arcid";
    /**
     * Finger templates are Base64 text. Alice's stored finger and the template sent in requests
     * are the same string.
     */
    private static final String ALICE_FINGER = b64("alice-right-index");
    /**
     * Used in three places: the group's timeoutTime, the expected refusal message and the real
     * sleep that waits it out.
     */
    private static final int TIMEOUT_SECONDS = 3;

    private CommanderStandIn commander;
    /**
     * The group and user JSON are kept in fields so a test can change them and call sync() again.
     */
    private JSONObject group;
    private JSONArray users;

    @Before
    public void syncUsersFromCommander() throws Exception {
        commander = AppTestSupport.startCommander();
        // org.json accepts the unquoted keys and values. authFailureAllowed 2 and
        // totalAuthFailureToUserLock 3 drive the timeout and lock test.
        group = new JSONObject("{id:1,name:staff,isActive:true,threshold:50,"
                + "authFailureAllowed:2,totalAuthFailureToUserLock:3,timeoutTime:" + TIMEOUT_SECONDS + ",resetAfter:24,"
                + "passwordPolicy:{score:'50',passwordValidity:'90'},"
                + "biometricsPolicy:{score:'50',fingerToAuthenticate:'1',fingerToEnroll:'2'}}");
        // Alice is a local user whose password "Secret1!" is hashed with salt s1. She has one
        // finger at position 1 and an extend field whose destinationKey badgeNo is the key the
        // reply's AdditionalInfo uses.
        JSONObject alice = new JSONObject("{id:5,name:alice,fullName:'Alice A',userType:LOCAL,isActive:true,lockReason:'',"
                + "deviceUserGroupId:1,extendFieldInstanceVOs:[{id:51,refId:5,definitionId:1,extType:text,extFieldKey:badge,"
                + "extFieldLabel:Badge,extFieldValue:'B-17',destinationKey:badgeNo,extFieldDisOrder:1}]}")
                .put("deviceUserCredentialsVO", new JSONObject()
                        .put("passwordCred", CommanderStandIn.passwordCred("s1", "Secret1!"))
                        .put("biometricsCred", new JSONObject("{biometricsList:[{biometricPosition:'1',biometricData:'"
                                + ALICE_FINGER + "'}]}")));
        // A directory user who has not enrolled a finger yet.
        JSONObject jdoe = new JSONObject("{id:6,name:jdoe,fullName:'John Doe',userType:AD,isActive:true,lockReason:'',"
                + "deviceUserGroupId:1,deviceUserCredentialsVO:{biometricsCred:{biometricsList:[],mustEnrollBiometricFlag:'1'}},"
                + "extendFieldInstanceVOs:[]}");
        // Index 0 is alice and index 1 is jdoe. A test may append bob at index 2.
        users = new JSONArray().put(alice).put(jdoe);
        // The test commander checks directory passwords against this file.
        write("ldap.json", new JSONObject().put("JDoe", "DirectoryPass1"));
        AppTestSupport.finishSetup(commander);
        // The flag is static, so it is set here and cleared in stopCommander to keep it from
        // carrying into later tests.
        CommanderLinkForeGroundService.setIsSetupDone(true);
        // create() runs onCreate, which posts the first poll to the main looper.
        Robolectric.buildService(CommanderLinkForeGroundService.class).create();
        sync();
    }

    /** Users and their group come from the commander through the app's own polling of CMD_UPDATE_USER_GROUP and CMD_UPDATE_USER. */
    private void sync() throws Exception {
        write("groups.json", new JSONArray().put(group));
        write("users.json", users);
        // The ack count taken first makes each sync's transaction ids new: the first sync sends g0
        // and u0, and a second one, after two acks, sends g2 and u2.
        int acks = commander.received("/api/v1/sendDeviceCommandAck").size();
        write("commands.json", new JSONArray()
                .put(new JSONObject("{commandName:CMD_UPDATE_USER_GROUP,payload:{deviceUserGroupIds:[1]}}").put("transactionId", "g" + acks))
                .put(new JSONObject("{commandName:CMD_UPDATE_USER,payload:{userIds:[]}}").put("transactionId", "u" + acks)));
        // Advancing the main looper by one poll interval (30000 ms) runs the poll posted at
        // creation and any repeat now due, so FetchCommandFromServer is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommanderLinkForeGroundService.POLL_INTERVAL_MS));
        // The commands are handled off the main thread. The wait ends once the commander holds two
        // more acks, one per command.
        AppTestSupport.waitFor("both user-sync commands acknowledged",
                () -> commander.received("/api/v1/sendDeviceCommandAck").size() == acks + 2);
    }

    @After
    public void stopCommander() {
        CommanderLinkForeGroundService.setIsSetupDone(false);
        // Each test starts its own commander over a fresh data folder, so the old one is stopped
        // here.
        commander.stop();
    }

    @Test
    public void rightPasswordLogsInWithTheUsersDetails() throws Exception {
        // "ALICE" differs in case from the stored name alice, yet the reply must succeed with
        // userName alice.
        JSONObject reply = request("ValidateUserCredential", login("ALICE", "Secret1!"));
        assertEquals(reply.toString(), 0, reply.getInt("errorCode"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("alice", data.getString("userName"));
        assertEquals("LOCAL", data.getString("userType"));
        assertEquals("Alice A", data.getString("userFullName"));
        // Alice has a password and a finger, so no action is required. Compare jdoe's
        // mustEnrollBiometricFlag below.
        assertEquals("", data.getString("userRequireAction"));
        assertEquals(1, data.getInt("numberFingerCollect"));
        assertEquals(2, data.getInt("maximumFingerCollect"));
        // The badge value comes back under its destinationKey, not its extFieldKey.
        assertEquals("B-17", data.getJSONArray("AdditionalInfo").getJSONObject(0).getString("badgeNo"));
    }

    @Test
    public void wrongPasswordsLeadToTimeoutThenLock() throws Exception {
        // authFailureAllowed 2: the second failure starts the timeout, during which even the right password is refused
        assertFailure("Login failed", request("ValidateUserCredential", login("alice", "wrong")));
        // This second failure reaches authFailureAllowed 2 and starts the timeout.
        assertFailure("Login failed", request("ValidateUserCredential", login("alice", "wrong")));
        // The expected message begins with a space and must match exactly.
        assertFailure(" Account in timeout " + TIMEOUT_SECONDS + " seconds",
                request("ValidateUserCredential", login("alice", "Secret1!")));
        // This is a real sleep of the timeout plus 1.1 s, not looper time, because the timeout
        // passes in wall-clock time.
        Thread.sleep(TIMEOUT_SECONDS * 1000L + 1100);
        // totalAuthFailureToUserLock 3: the third failure locks the user, locally and at the commander
        assertFailure("Login failed", request("ValidateUserCredential", login("alice", "wrong")));
        // The commander records each lockDeviceUser request. Exactly one must arrive, for alice's
        // id 5.
        List<CommanderStandIn.Received> locks = commander.received("/api/v1/lockDeviceUser");
        assertEquals(1, locks.size());
        assertEquals(5, locks.get(0).json().getLong("userId"));
        assertEquals("Account Locked", locks.get(0).json().getString("lockReason"));
        // Once locked, even the right password is refused.
        assertFailure("Account Locked", request("ValidateUserCredential", login("alice", "Secret1!")));
    }

    @Test
    public void fingerTemplateAloneLogsInOnlyWhenItMatches() throws Exception {
        // No user name is sent, so the user must be found from the finger alone.
        JSONObject reply = request("ValidateUserCredential", fingers(ALICE_FINGER));
        assertEquals(reply.toString(), 0, reply.getInt("errorCode"));
        assertEquals("alice", reply.getJSONObject("data").getString("userName"));

        assertFailure("Login failed", request("ValidateUserCredential", fingers(b64("someone-else"))));
    }

    @Test
    public void fingerLoginCountsOnlyTheUsersOwnFingers() throws Exception {
        // bob, read before alice, has a biometrics credential without a list; the group has no password policy
        users.put(new JSONObject("{id:4,name:bob,fullName:'Bob B',userType:LOCAL,isActive:true,lockReason:'',deviceUserGroupId:1,"
                + "deviceUserCredentialsVO:{biometricsCred:{mustEnrollBiometricFlag:'1'}},extendFieldInstanceVOs:[]}"));
        // Without passwordPolicy, the finger login must still work, both alone and together with a
        // password.
        group.remove("passwordPolicy");
        // sync() rewrites the commander's files and sends fresh command ids, so the changed users
        // and group replace the stored ones.
        sync();
        assertEquals(0, request("ValidateUserCredential", fingers(ALICE_FINGER)).getInt("errorCode"));
        assertEquals(0, request("ValidateUserCredential", login("alice", "Secret1!").put("FingerTemplate",
                fingers(ALICE_FINGER).get("FingerTemplate"))).getInt("errorCode"));

        // two fingers asked: one finger each of alice and bob, or one finger twice, is no login
        users.getJSONObject(2).put("deviceUserCredentialsVO", new JSONObject().put("biometricsCred", new JSONObject(
                "{biometricsList:[{biometricPosition:'1',biometricData:'" + b64("bob-left-index") + "'}]}")));
        // Two fingers are now required, and bob's list now holds one finger.
        group.getJSONObject("biometricsPolicy").put("fingerToAuthenticate", "2");
        sync();
        // One finger each from two users does not add up to two of one user's fingers.
        assertFailure("Login failed", request("ValidateUserCredential", fingers(ALICE_FINGER, b64("bob-left-index"))));
        // The same finger sent twice counts once.
        assertFailure("Login failed", request("ValidateUserCredential", fingers(ALICE_FINGER, ALICE_FINGER)));
    }

    @Test
    public void directoryUserIsCheckedByTheCommander() throws Exception {
        // jdoe has no password credential, so only the commander can check his password, against
        // ldap.json.
        JSONObject reply = request("ValidateUserCredential", login("jdoe", "DirectoryPass1"));
        assertEquals(reply.toString(), 0, reply.getInt("errorCode"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("jdoe", data.getString("userName"));
        assertEquals("AD", data.getString("userType"));
        assertEquals("mustEnrollBiometricFlag", data.getString("userRequireAction"));
        // The first passthoughLDAP request must name the user and carry the password in a form
        // that does not contain it.
        JSONObject sent = commander.received("/api/v1/passthoughLDAP").get(0).json();
        assertEquals("jdoe", sent.getString("userId"));
        assertFalse("password sent in clear", sent.getString("passWord").contains("DirectoryPass1"));

        // A wrong directory password gets its own message, not "Login failed".
        assertFailure("Invalid user name or password", request("ValidateUserCredential", login("jdoe", "wrong")));
    }

    @Test
    public void directoryLoginsGoOnAfterAFailureAndCountFailures() throws Exception {
        // jdoe's biometrics credential without a list; the group locks at the third failure
        users.getJSONObject(1).put("deviceUserCredentialsVO", new JSONObject("{biometricsCred:{mustEnrollBiometricFlag:'1'}}"));
        // The group now refuses at the third counted failure.
        group.put("authFailureAllowed", 3);
        sync();
        // a directory login whose request cannot be encrypted fails, and the next one still goes through
        CommanderApplication app = CommanderApplication.getInstance();
        app.setSaveString("serverDevicePublicKey", "");
        // This login cannot be encrypted and fails. Restoring the key then shows the next
        // directory login still goes through.
        assertFailure("Login failed", request("ValidateUserCredential", login("jdoe", "DirectoryPass1")));
        app.setSaveString("serverDevicePublicKey", commander.publicKeyBase64());
        JSONObject reply = request("ValidateUserCredential", login("jdoe", "DirectoryPass1"));
        assertEquals(reply.toString(), 0, reply.getInt("errorCode"));

        // each wrong directory password counts
        assertFailure("Invalid user name or password", request("ValidateUserCredential", login("jdoe", "wrong")));
        assertFailure("Invalid user name or password", request("ValidateUserCredential", login("jdoe", "wrong")));
        assertFailure("Too many failed Attempt", request("ValidateUserCredential", login("jdoe", "wrong")));
    }

    @Test
    public void passwordChangeKeepsTheFingersAndRefusalKeepsTheHash() throws Exception {
        // The request uses the key userNewPasword as spelled here, together with the current
        // password in userPasword.
        JSONObject reply = request("UpdateUserPassword", login("alice", "Secret1!").put("userNewPasword", "Newer2?"));
        assertEquals(reply.toString(), 0, reply.getInt("errorCode"));
        // This reads the engine's stored credential for alice, id 5.
        DeviceUserCredential cred = CentralDataEngine.getEngine().getUserCredential(5);
        JSONObject password = cred.getCredentialItem("passwordCred").getData();
        // The new hash uses alice's salt s1, from the synced password credential.
        assertEquals(CommanderStandIn.saltedHash("s1", "Newer2?"), password.getString("value"));
        assertEquals("0", password.getString("mustChangePasswordFlag"));
        // Replacing the password item must leave the biometrics item and its template in place.
        assertNotNull("biometrics credential lost", cred.getCredentialItem("biometricsCred"));
        assertEquals(ALICE_FINGER, cred.getCredentialItem("biometricsCred").getData()
                .getJSONArray("biometricsList").getJSONObject(0).getString("biometricData"));

        // "Secret1!" is no longer current, so the change is refused.
        assertFailure("Current password is incorrect",
                request("UpdateUserPassword", login("alice", "Secret1!").put("userNewPasword", "Third3#")));
        // The refused change must leave the stored hash as it was.
        assertEquals(CommanderStandIn.saltedHash("s1", "Newer2?"), CentralDataEngine.getEngine().getUserCredential(5)
                .getCredentialItem("passwordCred").getData().getString("value"));
    }

    @Test
    public void userListHoldsTheStoredUsers() throws Exception {
        // An empty data object asks for every stored user.
        JSONArray users = request("GetUserList", new JSONObject()).getJSONObject("data").getJSONArray("userList");
        assertEquals(users.toString(), 2, users.length());
        // The list order is not fixed, so alice is picked by name.
        JSONObject alice = users.getJSONObject(0).getString("userName").equals("alice") ? users.getJSONObject(0) : users.getJSONObject(1);
        JSONObject jdoe = alice == users.getJSONObject(0) ? users.getJSONObject(1) : users.getJSONObject(0);
        assertEquals("Alice A", alice.getString("userFullName"));
        assertEquals(1, alice.getInt("numberFingerCollect"));
        // Alice has an enrolled finger and gets HasBiometricLogin. jdoe, with an empty finger
        // list, gets only ANY.
        assertEquals("ANY;HasBiometricLogin", alice.getString("userReqAuthenticationMode"));
        assertEquals("jdoe", jdoe.getString("userName"));
        assertEquals("AD", jdoe.getString("userType"));
        assertEquals("ANY", jdoe.getString("userReqAuthenticationMode"));
    }

    @Test
    public void userTokenKeepsTheScoreOfEachCredential() {
        UserToken token = new UserToken();
        // UserToken is filled from JSON alone, with no sync. Each credential's score is looked up
        // by credential name and field.
        token.initializeFromJSON("{userId:5,userName:alice,biometricsCred:{score:'90'},passwordCred:{score:'80'}}");
        assertEquals("90", token.gettrackValidateCredential("biometricsCred", "score"));
        assertEquals("80", token.gettrackValidateCredential("passwordCred", "score"));
    }

    @Test
    public void refusesBeforeSetupIsFinishedAndWhenOfflineTooLong() throws Exception {
        CommanderApplication app = CommanderApplication.getInstance();
        // With FinishSetup "false", even valid credentials are refused.
        app.setSaveString("FinishSetup", "false");
        assertFailure("Please finish setup Commander Link", request("ValidateUserCredential", login("alice", "Secret1!")));
        app.setSaveString("FinishSetup", "true");
        // The last sync is set 8 days back (8 × 86400000 ms), past the 7 days named in the
        // refusal.
        app.setSaveLong(app.getDeviceId_2() + "_LastSyncTime", System.currentTimeMillis() - 8 * 86400000L);
        assertFailure("Device in offline more than 7 days", request("ValidateUserCredential", login("alice", "Secret1!")));
    }

    // ---------------------------------------------------------------- the partner app's side

    /** Broadcasts the request as the partner app does and gives the reply that comes back on REPLY. */
    private JSONObject request(String method, JSONObject data) throws Exception {
        // The count of replies taken first marks where this request's reply will land and makes
        // requestId unique.
        int before = replies().size();
        JSONObject command = new JSONObject().put("apiVersion", "4.0").put("requestId", "req-" + before)
                .put("validationToken", "").put("replyId", REPLY).put("method", method).put("message", "")
                .put("errorCode", 0).put("data", data);
        // The app receives the request as the action com.fennevio.biom.commanderlink with the JSON
        // in the "command" extra.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.fennevio.biom.commanderlink").putExtra("command", command.toString()));
        // Requests are answered off the main thread, so the main looper keeps running until a new
        // reply appears.
        AppTestSupport.waitFor(method + " reply", () -> replies().size() > before);
        // With one request in flight, the reply at index before belongs to it.
        return new JSONObject(replies().get(before).getStringExtra("command"));
    }

    private static List<Intent> replies() {
        // Robolectric keeps every broadcast the app sent, so only those on REPLY are counted.
        List<Intent> all = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        all.removeIf(i -> !REPLY.equals(i.getAction()));
        return all;
    }

    private static JSONObject login(String user, String password) throws Exception {
        return new JSONObject().put("userName", user).put("userPasword", password);
    }

    /**
     * Each template goes in its own object under userFingerTemplate, inside the FingerTemplate
     * array.
     */
    private static JSONObject fingers(String... templates) throws Exception {
        JSONArray list = new JSONArray();
        for (String template : templates) {
            list.put(new JSONObject().put("userFingerTemplate", template));
        }
        return new JSONObject().put("FingerTemplate", list);
    }

    private static void assertFailure(String message, JSONObject reply) throws Exception {
        // A refusal means errorCode 1 with the exact message text.
        assertEquals(reply.toString(), 1, reply.getInt("errorCode"));
        assertEquals(message, reply.getString("message"));
    }

    private static String b64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private void write(String name, Object json) throws Exception {
        // Each call overwrites the named file in the commander's data folder, which the commander
        // serves from.
        Files.write(commander.dataFolder().resolve(name), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
