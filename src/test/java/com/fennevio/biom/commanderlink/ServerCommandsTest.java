package com.fennevio.biom.commanderlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.DeviceUserBean;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredential;
import com.fennevio.biom.commanderlink.bean.DeviceUserGroupPolicy;
import com.fennevio.biom.commanderlink.bean.ExtendUserInfo;
import com.fennevio.biom.commanderlink.controller.CommanderLinkLogController;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.CommanderLinkForeGroundService;
import com.fennevio.biom.commanderlink.stubs.CommanderStandIn;
import com.fennevio.biom.commanderlink.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Commands polled from the commander stand-in, run, acknowledged and their effects. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {

    /**
     * This is the action of broadcasts to the partner app; the receiver filter and
     * partnerBroadcasts both match on it.
     */
    private static final String PARTNER = "com.fennevio.biom.arcid";
    private CommanderStandIn commander;
    private CentralDataEngine engine;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        commander = AppTestSupport.startCommander();
        AppTestSupport.finishSetup(commander);
        CommanderLinkForeGroundService.setIsSetupDone(false); // as in a freshly started process
        engine = CentralDataEngine.getEngine();
        deviceId = CommanderApplication.getInstance().getDeviceId_2();
    }

    @After
    public void tearDown() {
        // The static flag is reset so the next test again starts like a fresh process.
        CommanderLinkForeGroundService.setIsSetupDone(false);
        commander.stop();
    }

    @Test
    public void pollAcksRunsAndListsCommands_collectDeviceInfoPostsAppsAndSystem() throws Exception {
        // A last sync time of 0 lets the later check for a value above 0 prove that the poll
        // updated it.
        CommanderApplication.getInstance().setSaveLong(deviceId + "_LastSyncTime", 0);
        // A device's launcher apps have icons; Robolectric's package manager has none until given one.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // and a launcher app without one
        ComponentName plain = new ComponentName("org.example.plain", "org.example.plain.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(plain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without this filter the plain activity would not match a launcher query.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(plain, launcher);
        // Two identical collect commands with different ids check that a repeated collection does
        // not duplicate apps.
        write("commands.json", "[" + cmd("t1", "CMD_COLLECT_DEVICE_INFO", "{}") + ","
                + cmd("t2", "CMD_COLLECT_DEVICE_INFO", "{}") + "]");
        startServicePoll();
        awaitCommands(2);

        CommandBean listed = engine.getCommandListReceive().get(0);
        assertEquals("Executed", listed.getStatus());
        assertFalse(listed.getExecuteDateTimeStr().isEmpty());
        // The full ack sequence for t1 is fixed in order, ending in 0 as the other successful
        // commands do.
        assertEquals(List.of(-1, 5, 0), ackStatuses("t1"));
        assertTrue(engine.getLastSyncTime(deviceId) > 0);

        JSONObject info = commander.received("collectDeviceInfo").get(0).json();
        assertEquals("t1", info.getString("transactionId"));
        assertEquals("Android", info.getJSONObject("systemInfo").getString("platform"));
        // find compares values as strings, so appId must match exactly.
        JSONObject own = find(info.getJSONArray("applications"), "appId", "com.fennevio.biom.commanderlink");
        assertNotNull("own launcher app posted", own);
        assertFalse(own.getString("version").isEmpty());
        // The icon set above must come out as a non-empty appIcon.
        assertFalse(own.getString("appIcon").isEmpty());
        assertEquals("", find(info.getJSONArray("applications"), "appId", "org.example.plain").getString("appIcon"));
        // Every posting, not just the first, must list the own app exactly once.
        for (CommanderStandIn.Received posted : commander.received("collectDeviceInfo")) {
            JSONArray apps = posted.json().getJSONArray("applications");
            int count = 0;
            for (int i = 0; i < apps.length(); i++) {
                count += own.getString("appId").equals(apps.getJSONObject(i).getString("appId")) ? 1 : 0;
            }
            assertEquals("each collection posts each app once", 1, count);
        }
        // Each command gives one collection: two commands, two postings.
        assertEquals(2, commander.received("collectDeviceInfo").size());
    }

    /** A process started after setup (launcher, then the service) polls without setup being run again. */
    @Test
    public void appRestartedAfterSetupKeepsPolling() throws Exception {
        // A single command is enough to prove that a poll happened.
        write("commands.json", "[" + cmd("t1", "CMD_COLLECT_USER", "{}") + "]");
        // The launcher starts here and the service is created without setIsSetupDone(true), unlike
        // in startServicePoll.
        Robolectric.setupActivity(MainActivity.class);
        Robolectric.buildService(CommanderLinkForeGroundService.class).create();
        // Advancing the main looper by one poll interval lets the scheduled poll fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommanderLinkForeGroundService.POLL_INTERVAL_MS));
        awaitCommands(1);
    }

    @Test
    public void usersAndGroupsAreSyncedCollectedAndDeleted() throws Exception {
        // Both users belong to group 1, and group 2 is stored only to be deleted later.
        write("groups.json", "[" + group(1, "staff") + "," + group(2, "guests") + "]");
        write("users.json", "[" + user(5, "alice", 1) + "," + user(6, "bob", 1) + "]");
        // Order matters: groups and users are stored before they are collected, and collection
        // runs before the deletes, so both users and both groups are posted.
        write("commands.json", "[" + cmd("g", "CMD_UPDATE_USER_GROUP", "{\"deviceUserGroupIds\":[1,2]}") + ","
                + cmd("u", "CMD_UPDATE_USER", "{\"userIds\":[5,6]}") + ","
                + cmd("cu", "CMD_COLLECT_USER", "{}") + "," + cmd("cg", "CMD_COLLECT_USER_GROUP", "{}") + ","
                + cmd("du", "CMD_DELETE_USER", "{\"userIds\":[6]}") + ","
                + cmd("dg", "CMD_DELETE_USER_GROUP", "{\"deviceUserGroupIds\":[2]}") + "]");
        startServicePoll();
        awaitCommands(6);
        for (String t : new String[]{"g", "u", "cu", "cg", "du", "dg"}) {
            // Each of these commands gets exactly one ack, with status 0.
            assertEquals(t, List.of(0), ackStatuses(t));
        }

        JSONArray postedUsers = commander.received("collectDeviceUser").get(0).json().getJSONArray("deviceUserWSVOs");
        assertEquals(2, postedUsers.length());
        // find compares optString values, so the numeric user id 5 matches "5".
        assertEquals("alice", find(postedUsers, "userId", "5").getString("userName"));
        assertTrue(find(postedUsers, "userId", "6").getBoolean("biometricEnabled"));
        JSONArray postedGroups = commander.received("device/user/groups/collect").get(0).json()
                .getJSONArray("deviceUserGroupVOs");
        assertEquals(2, postedGroups.length());
        // Group 1's member list was collected before the delete, so it still holds users 5 and 6.
        assertEquals("[5,6]", find(postedGroups, "deviceUserGroupId", "1").getJSONArray("deviceUsersInGroup")
                .toString());

        List<Pair<DeviceUserBean, DeviceUserCredential>> users = engine.getDeviceUserList();
        // Only alice is left once user 6 is deleted.
        assertEquals(1, users.size());
        DeviceUserBean alice = users.get(0).first;
        assertEquals("Alice Full", alice.getFullname());
        // The fixture's deviceUserGroupId becomes the user's group policy reference id.
        assertEquals(1, alice.getgroupPolicyRefId());
        assertEquals(CommanderStandIn.saltedHash("s5", "pw5"), engine.getUserCredential(5)
                .getCredentialItem("passwordCred").getData().getString("value"));
        List<ExtendUserInfo> ext = engine.getExtendedUserInfo(alice);
        assertEquals(1, ext.size());
        // This is the fixture's extFieldValue, "Lab " followed by the user name.
        assertEquals("Lab alice", ext.get(0).getExtValue());

        DeviceUserGroupPolicy staff = engine.getGroupPolicy(1);
        assertEquals("staff", staff.getGroupName());
        // The group's authFailureAllowed of 3 is stored as the maximum number of failed attempts.
        assertEquals(3, staff.getMaxFailAttempt());
        assertEquals("90", staff.getCredentialPolicy("passwordPolicy").getPolicyContents("passwordValidity"));
        assertEquals("2", staff.getCredentialPolicy("biometricsPolicy").getPolicyContents("fingerToEnroll"));
        // Group 2 was deleted, so no policy is found for it.
        assertNull(engine.getGroupPolicy(2));
    }

    @Test
    public void refusedUnknownAndMissingTargetsFail() throws Exception {
        write("users.json", "[" + user(5, "alice", 1) + "]");
        // These are four failing cases: user 99 is not in users.json, one command name is unknown,
        // and the two deletes target a user id and a group id that were never stored.
        write("commands.json", "[" + cmd("refused", "CMD_UPDATE_USER", "{\"userIds\":[99]}") + ","
                + cmd("unknown", "CMD_NO_SUCH_COMMAND", "{}") + ","
                + cmd("du", "CMD_DELETE_USER", "{\"userIds\":[404]}") + ","
                + cmd("dg", "CMD_DELETE_USER_GROUP", "{\"deviceUserGroupIds\":[404]}") + "]");
        startServicePoll();
        awaitCommands(4);
        for (String t : new String[]{"refused", "unknown", "du", "dg"}) {
            // Each ends with a single ack of status 1.
            assertEquals(t, List.of(1), ackStatuses(t));
        }
        for (CommandBean c : engine.getCommandListReceive()) {
            assertEquals(c.getTransactionId(), "Failed", c.getStatus());
        }
        // The refused update stored nothing.
        assertTrue(engine.getDeviceUserList().isEmpty());
    }

    @Test
    public void deviceCommandsSignalResetPromptForAdminAndResetTheApp() throws Exception {
        write("users.json", "[" + user(5, "alice", 1) + "]");
        // User 5 is stored first so the reset has data to clear.
        write("commands.json", "[" + cmd("u", "CMD_UPDATE_USER", "{\"userIds\":[5]}") + ","
                + cmd("sig", "CMD_SIGNAL_RESET", "{}") + "," + cmd("lock", "CMD_LOCK_DEVICE", "{\"unlockpwd\":\"1\"}")
                + "," + cmd("wipe", "CMD_WIPE_DATA", "{}") + "," + cmd("reset", "CMD_RESET_APPLICATION", "{}") + "]");
        startServicePoll();
        awaitCommands(5);
        for (String t : new String[]{"sig", "lock", "wipe", "reset"}) {
            assertEquals(t, List.of(0), ackStatuses(t));
        }
        // The device id goes to the reset endpoint as deviceSerialNumber.
        assertEquals(deviceId, commander.received("device/reset").get(0).json().getString("deviceSerialNumber"));
        Application app = RuntimeEnvironment.getApplication();
        // Exactly two started activities are taken in start order, and each must be an
        // add-device-admin request.
        for (int i = 0; i < 2; i++) {
            Intent prompt = shadowOf(app).getNextStartedActivity();
            assertNotNull("admin prompt " + (i + 1), prompt);
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
        }
        // The finished-setup flag ends as the string "false".
        assertEquals("false", CommanderApplication.getInstance().getSaveString("FinishSetup"));
        // Data_Reset runs on the engine's thread before the next poll does; the store is read after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommanderLinkForeGroundService.POLL_INTERVAL_MS));
        // A second pending-commands request shows the next poll has run.
        AppTestSupport.waitFor("the next poll", () -> commander.received("device/commands/pending").size() > 1);
        assertTrue(engine.getDeviceUserList().isEmpty());
    }

    @Test
    public void dataSetIsDownloadedInBlocks_deleteSyncDeviceIsBroadcast() throws Exception {
        // 2500 bytes in 1000-byte blocks give blocks of 1000, 1000 and 500, so three block
        // requests.
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) {
            // Lowercase letter pattern: for example, i = 4 gives 28 % 26 = 2, which is 'c'.
            content[i] = (byte) ('a' + i * 7 % 26);
        }
        write("datasets.json", dataSet(7, "settings.json", content, ""));
        write("commands.json", "[" + cmd("cfg", "CMD_UPDATE_CONFIG", "{\"configId\":\"7\"}") + ","
                + cmd("del", "DeleteSyncDevice", "{\"deviceGlobalKeyIds\":[11,12]}") + "]");
        List<Boolean> ackedBeforeBroadcast = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // The data store as the app's previous version (store version 1) left it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DataSync.db"), null);
        // The engine's own code creates the tables, then the version is set to 1, so the app later
        // opens an existing store that reports version 1.
        engine.getDataSynch().createAllDBTables(old);
        old.setVersion(1);
        old.close();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getStringExtra("command").contains("DeleteSyncDevice")) {
                    ackedBeforeBroadcast.add(ackStatuses("del").contains(0));
                }
            }
        }, new IntentFilter(PARTNER), Context.RECEIVER_EXPORTED);
        startServicePoll();
        awaitCommands(2);

        // The search is recursive because the file is saved below the configuration root, not
        // directly in it.
        File written = findFile(new File(FileUtil.getConfigurationResourcePath()), "settings.json");
        assertNotNull("settings.json written", written);
        assertArrayEquals(content, Files.readAllBytes(written.toPath()));
        // The set's row is dropped once it is written; asking for its output again changes nothing.
        engine.getDataSynch().OutputAllSegment("7", "701", "PartnerConfig", true);
        // The file still holds the same bytes after the second output call.
        assertArrayEquals(content, Files.readAllBytes(written.toPath()));
        List<Integer> cfgAcks = ackStatuses("cfg");
        // Only the first ack, a 5 somewhere, and the last ack are fixed; how many acks come in
        // between is not checked.
        assertEquals(-1, (int) cfgAcks.get(0));
        assertTrue(cfgAcks.contains(5));
        assertEquals(0, (int) cfgAcks.get(cfgAcks.size() - 1));
        // Three block requests match 2500 bytes in 1000-byte blocks.
        assertEquals(3, commander.received("getDataBlock").size());

        List<JSONObject> sent = partnerBroadcasts();
        assertTrue(sent.stream().anyMatch(b -> "NewConfigureSignalFromLink".equals(b.optString("method"))));
        JSONObject delete = sent.stream().filter(b -> "DeleteSyncDevice".equals(b.optString("method")))
                .findFirst().orElseThrow();
        // The ids are passed on unchanged in the broadcast data.
        assertEquals("[11,12]", delete.getJSONObject("data").getJSONArray("deviceGlobalKeyIds").toString());
        // A single true means the delete was broadcast once, and only after its success ack.
        assertEquals(List.of(true), ackedBeforeBroadcast);
    }

    /** A block whose checksum is wrong once is not stored but asked again; the file is then written whole. */
    @Test
    public void blockWithBadChecksumIsAskedAgain() throws Exception {
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) ('a' + i * 3 % 26);
        }
        // badChecksumSegments marks segment 2 to be served once with a wrong checksum.
        write("datasets.json", dataSet(8, "bad.json", content, ",\"badChecksumSegments\":[2]"));
        write("commands.json", "[" + cmd("cfg", "CMD_UPDATE_CONFIG", "{\"configId\":\"8\"}") + "]");
        startServicePoll();
        awaitCommands(1);
        List<Integer> asked = new ArrayList<>();
        for (CommanderStandIn.Received r : commander.received("getDataBlock")) {
            asked.add(r.json().getInt("segmentId"));
        }
        // Segments are numbered from 1, and segment 2 is asked for twice, with the retry coming
        // before segment 3.
        assertEquals(List.of(1, 2, 2, 3), asked);
        File written = findFile(new File(FileUtil.getConfigurationResourcePath()), "bad.json");
        assertNotNull("bad.json written", written);
        assertArrayEquals(content, Files.readAllBytes(written.toPath()));
    }

    /** A data set without files ends as success; a data info entry that cannot be read fails the command. */
    @Test
    public void emptyDataSetSucceeds_unreadableDataInfoFails() throws Exception {
        // Set 8 lists no files. Set 9's entries use a different shape from dataSet(): plain
        // content instead of contentBase64, and only the second entry has an id.
        write("datasets.json", "[{\"setId\":8,\"applicationName\":\"Empty\",\"files\":[]},{\"setId\":9,"
                + "\"applicationName\":\"Odd\",\"files\":[{\"name\":\"a.json\",\"content\":\"x\"},"
                + "{\"name\":\"b.json\",\"content\":\"y\",\"id\":\"b\"}]}]");
        write("commands.json", "[" + cmd("empty", "CMD_UPDATE_CONFIG", "{\"configId\":\"8\"}") + ","
                + cmd("odd", "CMD_UPDATE_CONFIG", "{\"configId\":\"9\"}") + "]");
        startServicePoll();
        awaitCommands(2);
        List<Integer> emptyAcks = ackStatuses("empty");
        // Only the last ack is checked: 0 for the empty set and 1 for the unreadable one.
        assertEquals(0, (int) emptyAcks.get(emptyAcks.size() - 1));
        List<Integer> oddAcks = ackStatuses("odd");
        assertEquals(1, (int) oddAcks.get(oddAcks.size() - 1));
    }

    @Test
    public void logUploadPostsTheLogs() throws Exception {
        JSONArray logs = new JSONArray().put(new JSONObject().put("level", "E").put("message", "boom"));
        // upload runs on its own thread, and join waits at most 30 seconds for the post.
        Thread worker = new Thread(() -> new CommanderLinkLogController(
                RuntimeEnvironment.getApplication()).upload(logs));
        worker.start();
        worker.join(30000);
        JSONObject body = commander.received("system/logs/update").get(0).json();
        assertEquals(deviceId, body.getString("deviceSerialNumber"));
        // The logs are posted unchanged, compared here as JSON text.
        assertEquals(logs.toString(), body.getJSONArray("logs").toString());
    }

    // ---------------------------------------------------------------- helpers

    /** The foreground service as the host creates it, with setup done: it polls once at its start. */
    private void startServicePoll() {
        // The flag must be set before create() so the service starts as already set up.
        CommanderLinkForeGroundService.setIsSetupDone(true);
        Robolectric.buildService(CommanderLinkForeGroundService.class).create();
        // Running the tasks queued on the main looper starts the first poll.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitCommands(int count) throws InterruptedException {
        // The wait needs both the count and an execute time on every command, so a command that is
        // listed but still running does not end it early.
        AppTestSupport.waitFor(count + " commands run", () -> {
            List<CommandBean> list = engine.getCommandListReceive();
            return list.size() == count && list.stream().allMatch(c -> !c.getExecuteDateTimeStr().isEmpty());
        });
    }

    private List<Integer> ackStatuses(String transactionId) {
        List<Integer> out = new ArrayList<>();
        for (CommanderStandIn.Received r : commander.received("sendDeviceCommandAck")) {
            // optString gives an empty string for bodies without a transaction id, so those never
            // match.
            if (transactionId.equals(r.json().optString("transactionId"))) {
                out.add(r.json().optInt("status"));
            }
        }
        return out;
    }

    private List<JSONObject> partnerBroadcasts() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Every broadcast recorded by the shadow application is scanned, and each command extra
        // with the partner action is parsed as JSON.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (PARTNER.equals(i.getAction())) {
                out.add(new JSONObject(i.getStringExtra("command")));
            }
        }
        return out;
    }

    private void write(String name, String json) throws Exception {
        Files.write(commander.dataFolder().resolve(name), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String cmd(String transactionId, String name, String payload) {
        // payload is inserted as raw JSON, so it must already be valid, for example "{}";
        // transactionId and name are not escaped.
        return "{\"transactionId\":\"" + transactionId + "\",\"commandName\":\"" + name + "\",\"payload\":" + payload + "}";
    }

    private static String user(int id, String name, int groupId) throws Exception {
        // The full name capitalises the first letter, so "alice" gives "Alice Full". The password
        // uses salt "s"+id and password "pw"+id, and the extended field id is id*10, for example
        // 50 for user 5.
        return new JSONObject().put("id", id).put("name", name).put("fullName", name.substring(0, 1).toUpperCase()
                + name.substring(1) + " Full").put("userType", "LOCAL").put("isActive", true).put("lockReason", "")
                .put("deviceUserGroupId", groupId)
                .put("deviceUserCredentialsVO", new JSONObject()
                        .put("passwordCred", CommanderStandIn.passwordCred("s" + id, "pw" + id))
                        .put("biometricsCred", new JSONObject().put("biometricsList", new JSONArray().put(
                                new JSONObject().put("biometricPosition", "1").put("biometricData", "AAEC")))))
                .put("extendFieldInstanceVOs", new JSONArray().put(new JSONObject().put("id", id * 10)
                        .put("refId", id).put("definitionId", 3).put("extType", "text").put("extFieldKey", "dept")
                        .put("extFieldLabel", "Department").put("extFieldSecureData", false)
                        .put("extFieldValue", "Lab " + name))).toString();
    }

    private static String group(int id, String name) throws Exception {
        // Policy values are given as strings, matching what getPolicyContents is compared against.
        return new JSONObject().put("id", id).put("name", name).put("isActive", true).put("threshold", 50)
                .put("authFailureAllowed", 3).put("totalAuthFailureToUserLock", 5).put("timeoutTime", 30)
                .put("resetAfter", 24)
                .put("passwordPolicy", new JSONObject().put("score", "50").put("passwordValidity", "90"))
                .put("biometricsPolicy", new JSONObject().put("score", "50").put("fingerToAuthenticate", "1")
                        .put("fingerToEnroll", "2")).toString();
    }

    /** One data set with one file in blocks of 1000 bytes (2500 bytes: 3 blocks). */
    private static String dataSet(int setId, String name, byte[] content, String extra) {
        // The content is base64 encoded. extra is raw JSON placed inside the file object, so it
        // must start with a comma or be empty.
        return "[{\"setId\":" + setId + ",\"applicationName\":\"PartnerConfig\",\"blockSize\":1000,\"files\":[{\"name\":\""
                + name + "\",\"contentBase64\":\"" + java.util.Base64.getEncoder().encodeToString(content)
                + "\",\"savePath\":\"config/partner\",\"saveAs\":\"" + name + "\",\"type\":\"file\"" + extra + "}]}]";
    }

    /**
     * optString turns numbers into their decimal text, so numeric keys match; the first match is
     * returned, or null if none.
     */
    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static File findFile(File dir, String name) {
        // listFiles returns null for a missing or unreadable directory, which is treated as empty.
        // The search is depth-first and returns the first match.
        File[] children = dir.listFiles();
        for (File f : children == null ? new File[0] : children) {
            File found = f.isDirectory() ? findFile(f, name) : name.equals(f.getName()) ? f : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
