/*
 * Built once by getEngine, which also wires the database helpers, a controller per command name
 * and the engine's own event handlers. Events, command-list edits and their redraw signal all run
 * as tasks on the main-thread handler. Server calls, command execution, data resets and
 * partner-app requests are queued on the single network thread, so they run one at a time in
 * order. A typical round: Connection_Status with arg2 0 either downloads the CA certificate or
 * fetches pending commands; each command is added to the list, executed by its controller,
 * reported, and finally marked Executed, Failed or Processing. The store methods at the end call
 * the database helpers on the caller's thread.
 */
package com.fennevio.biom.commanderlink.service;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.CommandBean.COMMAND_STATUS;
import com.fennevio.biom.commanderlink.bean.DeviceUserBean;
import com.fennevio.biom.commanderlink.bean.DeviceUserCache;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredential;
import com.fennevio.biom.commanderlink.bean.DeviceUserGroupPolicy;
import com.fennevio.biom.commanderlink.bean.DownloadServerCommandBean;
import com.fennevio.biom.commanderlink.bean.ExtendUserInfo;
import com.fennevio.biom.commanderlink.bean.InternalProcessBean;
import com.fennevio.biom.commanderlink.bean.LocalCommandBean;
import com.fennevio.biom.commanderlink.bean.ServerCommandBean;
import com.fennevio.biom.commanderlink.bean.jsonDefineTag;
import com.fennevio.biom.commanderlink.communication.ResponseInfo;
import com.fennevio.biom.commanderlink.controller.CheckServerHealthController;
import com.fennevio.biom.commanderlink.controller.CollectDeviceInfoController;
import com.fennevio.biom.commanderlink.controller.ControllerInterface;
import com.fennevio.biom.commanderlink.controller.DataSynchController;
import com.fennevio.biom.commanderlink.controller.DeleteSyncDeviceController;
import com.fennevio.biom.commanderlink.controller.DeviceUserController;
import com.fennevio.biom.commanderlink.controller.DeviceUserUploadController;
import com.fennevio.biom.commanderlink.controller.DeviceWipeController;
import com.fennevio.biom.commanderlink.controller.PenddingCommandsController;
import com.fennevio.biom.commanderlink.controller.UpdateUserPasswordController;
import com.fennevio.biom.commanderlink.controller.ValidateUserCredential;
import com.fennevio.biom.commanderlink.database.DataSynchDBHelper;
import com.fennevio.biom.commanderlink.database.UserAccessDBCacheHelper;
import com.fennevio.biom.commanderlink.database.UserAccessDBHelper;
import com.fennevio.biom.commanderlink.util.HttpClientHelper;
import com.fennevio.biom.commanderlink.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The app's one engine: an event bus that delivers on the main thread, the list of received
 * commands, the local user, group and sync stores, and the dispatch of server commands and
 * partner-app requests to their controllers. Network work runs on one background thread.
 */
public class CentralDataEngine {

    /**
     * Set once under the class lock by getEngine and never cleared.
     */
    private static CentralDataEngine mEngine;
    private static int mCommandPending = 0;

    /**
     * Every event, and every change to the received-command list made here, is posted to this
     * handler, so subscribers and the list run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread: tasks run one at a time in submission order, and schedule lets a download step
     * wait without blocking the others.
     */
    private final ScheduledExecutorService mNetworkExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Each list is read and changed only while holding the map's lock.
     */
    private final Map<EventType, List<EventSubscriber>> mSubscribers = new EnumMap<>(EventType.class);
    /**
     * Within this class the list is changed only in main-handler tasks, so readers should use it
     * on the main thread.
     */
    private final List<CommandBean> mCommandListReceive = new ArrayList<>();
    /**
     * Keyed by command name or request method; one controller object may sit under several keys
     * and then serves all of them.
     */
    private final Map<String, ControllerInterface> mControllers = new HashMap<>();
    /**
     * Written by the main-thread handlers and read by isConnect from any thread, hence volatile.
     */
    private volatile boolean mConnect = false;

    private Context mContext;
    private UserAccessDBHelper mUserAccessDB;
    private UserAccessDBCacheHelper mUserAccessCacheDB;
    private DataSynchDBHelper mDataSynch;
    private CheckServerHealthController mHealthController;
    private PenddingCommandsController mPenddingCommandsController;

    /**
     * Synchronized, so two threads calling first build one engine; it needs CommanderApplication's
     * instance, which its onCreate sets before calling here.
     */
    public static synchronized CentralDataEngine getEngine() {
        if (mEngine == null) {
            // Assigned before init, since the database helpers made there ask for the engine.
            mEngine = new CentralDataEngine();
            // A nested getEngine call made during init returns this engine with the fields
            // assigned later in init still null.
            mEngine.init(CommanderApplication.getWEBSApplicationContext());
        }
        return mEngine;
    }

    /**
     * Helpers are made before the controllers and the handlers last, so no handler can run on an
     * engine without its stores and controllers.
     */
    private void init(Context context) {
        mContext = context;
        mUserAccessDB = new UserAccessDBHelper(context);
        mUserAccessCacheDB = new UserAccessDBCacheHelper(context);
        mDataSynch = new DataSynchDBHelper(context);
        mHealthController = new CheckServerHealthController(context);
        mPenddingCommandsController = new PenddingCommandsController();

        ControllerInterface collectDeviceInfo = new CollectDeviceInfoController(context);
        ControllerInterface deviceUser = new DeviceUserController();
        ControllerInterface deviceUserUpload = new DeviceUserUploadController(context);
        ControllerInterface deviceWipe = new DeviceWipeController(context);
        ControllerInterface dataSynch = new DataSynchController(context);
        mControllers.put("CMD_COLLECT_DEVICE_INFO", collectDeviceInfo);
        // Seven user and group commands share the one DeviceUserController made above.
        for (String name : new String[]{"CMD_UPDATE_USER", "CMD_LOCK_USER", "CMD_UNLOCK_USER",
                "CMD_UPDATE_USER_PASSWORD", "CMD_DELETE_USER", "CMD_UPDATE_USER_GROUP", "CMD_DELETE_USER_GROUP"}) {
            mControllers.put(name, deviceUser);
        }
        mControllers.put("CMD_COLLECT_USER", deviceUserUpload);
        mControllers.put("CMD_COLLECT_USER_GROUP", deviceUserUpload);
        // Five device commands share the one DeviceWipeController.
        for (String name : new String[]{"CMD_LOCK_DEVICE", "CMD_WIPE_DATA", "CMD_SIGNAL_RESET",
                "CMD_RESET_APPLICATION", "CMD_RESET_APPLICATION_COMPLETE"}) {
            mControllers.put(name, deviceWipe);
        }
        mControllers.put(DataSynchController.CMD_UPDATE_CONFIG, dataSynch);
        mControllers.put(DataSynchController.CMD_UPDATE_SOFTWARE, dataSynch);
        mControllers.put(LocalCommandBean.CMD_DELETE_SYNC_DEVICE, new DeleteSyncDeviceController(context));
        mControllers.put(LocalCommandBean.CMD_VALIDATE_USER_CREDENTIAL, new ValidateUserCredential(context));
        // Keyed by a plain name, so it matches a command name or request method spelled exactly
        // UpdateUserPassword.
        mControllers.put("UpdateUserPassword", new UpdateUserPasswordController(context));

        // FetchCommandFromServer and Network_Restart both lead to a fresh health check.
        registerSubcriber(EventType.FetchCommandFromServer, m_checkServerEvent);
        registerSubcriber(EventType.Network_Restart, m_checkServerEvent);
        registerSubcriber(EventType.Connection_Status, m_connectionStatusEvent);
        registerSubcriber(EventType.Certificate_Notification, m_certificateEvent);
        registerSubcriber(EventType.Network_Reset, m_networkResetEvent);
        registerSubcriber(EventType.OperationBeforeResetIP, m_resetIPEvent);
        registerSubcriber(EventType.Data_Reset, m_dataResetEvent);
    }

    // ---------------------------------------------------------------- events

    public void registerSubcriber(EventType type, EventSubscriber subscriber) {
        synchronized (mSubscribers) {
            List<EventSubscriber> list = mSubscribers.get(type);
            if (list == null) {
                list = new ArrayList<>();
                mSubscribers.put(type, list);
            }
            // Registering the same subscriber twice for a type is a no-op, so it is never called
            // twice for one event.
            if (!list.contains(subscriber)) {
                list.add(subscriber);
            }
        }
    }

    public void unregisterSubcriber(EventType type, EventSubscriber subscriber) {
        synchronized (mSubscribers) {
            List<EventSubscriber> list = mSubscribers.get(type);
            if (list != null) {
                // Removing a subscriber that is not registered changes nothing.
                list.remove(subscriber);
            }
        }
    }

    public void sendEvent(EventType type) {
        sendEvent(type, 0, 0, null);
    }

    /**
     * Delivers the event on the main thread to the subscribers registered when it arrives there.
     */
    public void sendEvent(EventType type, int arg1, int arg2, Object obj) {
        // Posted even when called on the main thread, so delivery waits until the caller returns;
        // the subscriber set is taken at delivery, not at sending.
        mMainHandler.post(() -> deliver(type, arg1, arg2, obj));
    }

    public void sendEventDelay(EventType type, long delayMillis) {
        // Delivered after delayMillis with arg1, arg2 and obj left at 0, 0 and null.
        mMainHandler.postDelayed(() -> deliver(type, 0, 0, null), delayMillis);
    }

    private void deliver(EventType type, int arg1, int arg2, Object obj) {
        List<EventSubscriber> list;
        synchronized (mSubscribers) {
            List<EventSubscriber> registered = mSubscribers.get(type);
            // The list is copied under the lock and walked outside it, so a subscriber may
            // register or unregister during delivery without a ConcurrentModificationException.
            list = registered == null ? new ArrayList<>() : new ArrayList<>(registered);
        }
        for (EventSubscriber subscriber : list) {
            // Each subscriber gets its own Message, with what set to the event's ordinal.
            Message message = Message.obtain();
            message.what = type.ordinal();
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = obj;
            subscriber.subscribe(message);
        }
    }

    /**
     * Setup's Next and the status screen's restart: check the commander again.
     */
    EventSubscriber m_checkServerEvent = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            // Queued on the network thread behind any running task; the helper is reset before the
            // check runs.
            mNetworkExecutor.execute(() -> {
                HttpClientHelper.resetHttpClientHelper();
                mHealthController.CheckServerStillAlive();
            });
        }
    };

    /**
     * A connected commander is asked for its CA certificate while setup is not finished, and for
     * pending commands once it is.
     */
    EventSubscriber m_connectionStatusEvent = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            // arg2 0 means connected; any other value clears the flag and starts nothing.
            mConnect = message.arg2 == 0;
            if (mConnect) {
                // A missing FinishSetup reads as "" and so counts as unfinished: the certificate
                // is fetched instead of the commands.
                if (CommanderApplication.getInstance().getSaveString("FinishSetup").equalsIgnoreCase("true")) {
                    fetchPendingCommands();
                } else {
                    mNetworkExecutor.execute(CentralDataEngine.this::downloadCACertificate);
                }
            }
        }
    };

    EventSubscriber m_certificateEvent = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            // Code 3 is the installed result of downloadCACertificate, so during setup a
            // connection leads to the certificate install and then to fetching pending commands;
            // any other code does nothing here.
            if (message.arg1 == 3) {
                fetchPendingCommands();
            }
        }
    };

    EventSubscriber m_networkResetEvent = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            // Only clears the flag and the HTTP helper; no new health check is queued.
            mConnect = false;
            HttpClientHelper.resetHttpClientHelper();
        }
    };

    EventSubscriber m_resetIPEvent = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            // Clears FinishSetup, so the next connection goes down the certificate path again;
            // this handler was registered in init before MainActivity's, so it runs before the
            // setup screen is shown.
            mConnect = false;
            CommanderApplication.getInstance().setSaveString("FinishSetup", "false");
            CommanderLinkForeGroundService.setIsSetupDone(false);
        }
    };

    /**
     * Application reset: the users, groups, login cache and synced data go.
     */
    EventSubscriber m_dataResetEvent = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            // Each store is dropped then recreated on the network thread, so the reset waits for
            // queued commands and runs before later ones.
            mNetworkExecutor.execute(() -> {
                mUserAccessDB.dropAllDBTable();
                mUserAccessDB.CreateAllDBTables();
                mUserAccessCacheDB.dropAllDBTable();
                mUserAccessCacheDB.CreateAllDBTables();
                mDataSynch.dropAllDBTable();
                mDataSynch.CreateAllDBTables();
            });
        }
    };

    public boolean isConnect() {
        return mConnect;
    }

    /**
     * Fetches the commander's CA certificate and saves it as WEBS-CA.crt at the external storage
     * root, reporting Certificate_Notification 0 (running), then 3 (installed) or 2 (failed).
     */
    private void downloadCACertificate() {
        // Sent from the network thread; sendEvent posts it to the main thread.
        sendEvent(EventType.Certificate_Notification, 0, 0, null);
        // Starts at failed, so a non-200 code, a body without the certificate marker or any
        // exception all report 2.
        int code = 2;
        try {
            JSONObject request = new JSONObject();
            request.put("deviceSerialNumber", CommanderApplication.getInstance().getDeviceId_2());
            ResponseInfo response = mHealthController.DoHttpsCall(
                    CommanderApplication.getInstance().getHTTPSSaveString("ServerAddress") + "/api/v1/device/certificate",
                    request.toString());
            String certificate = response.getResponsePayload();
            // Saved only on code 200 with a body holding a PEM "BEGIN CERTIFICATE" line.
            if (response.getResponseCode() == 200 && certificate != null && certificate.contains("BEGIN CERTIFICATE")) {
                try (FileOutputStream out = new FileOutputStream(
                        new File(Environment.getExternalStorageDirectory(), "WEBS-CA.crt"))) {
                    out.write(certificate.getBytes("UTF-8"));
                }
                // Reset after the file is written, then code 3 lets m_certificateEvent fetch the
                // pending commands.
                HttpClientHelper.resetHttpClientHelper();
                code = 3;
            }
        } catch (Exception e) {
            LogUtil.ex("CommanderLink", "downloadCACertificate", e);
        }
        sendEvent(EventType.Certificate_Notification, code, 0, null);
    }

    // ---------------------------------------------------------------- commands

    public List<CommandBean> getCommandListReceive() {
        // Returns the live list, not a copy.
        return mCommandListReceive;
    }

    public static synchronized void IncreaseCommandPending() {
        mCommandPending++;
    }

    public void updateCommandStatus(String transactionId, String status) {
        // Runs on the main thread like every list change; each command with that id gets the
        // status, then one CommandListChanged follows.
        mMainHandler.post(() -> {
            for (CommandBean command : mCommandListReceive) {
                if (command.getTransactionId().equals(transactionId)) {
                    command.setStatus(status);
                }
            }
            sendEvent(EventType.CommandListChanged);
        });
    }

    /**
     * Asks the commander for this device's pending commands and runs each in turn.
     */
    public void fetchPendingCommands() {
        mNetworkExecutor.execute(() -> {
            List<ServerCommandBean> commands = mPenddingCommandsController.getPendingCommands();
            // null ends here without recording a sync; an empty list still records it and then
            // runs nothing.
            if (commands == null) {
                return;
            }
            mUserAccessDB.addDeviceSyncInfo(CommanderApplication.getInstance().getDeviceId_2());
            for (ServerCommandBean command : commands) {
                // The list entry is added on the main thread while execution is queued behind this
                // task, so every command starts only after the loop ends, in the order received.
                mMainHandler.post(() -> {
                    mCommandListReceive.add(command);
                    sendEvent(EventType.CommandListChanged);
                });
                mNetworkExecutor.execute(() -> executeServerCommand(command));
            }
        });
    }

    /**
     * Ack, execute, then report the result unless the controller already did. A download command
     * is driven one state per call until it is no longer processing.
     */
    private void executeServerCommand(ServerCommandBean command) {
        ControllerInterface controller = mControllers.get(command.getCommandName());
        // An unknown command name is reported failed at once; getNotificationPayload also marks it
        // sent to the server.
        if (controller == null) {
            command.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
            mPenddingCommandsController.DoHttpsCall(
                    CommanderApplication.getInstance().getHTTPSSaveString("ServerAddress") + "/api/v1/sendDeviceCommandAck",
                    mPenddingCommandsController.getNotificationPayload(command, COMMAND_STATUS.COMMAND_FAILED.getStatus()));
            finishCommand(command);
            return;
        }
        controller.NotifyAck(command);
        COMMAND_STATUS status = controller.ExecuteCommand(command);
        // The returned status is applied only while the command still reads COMMAND_ACK; any other
        // status already on the command is kept.
        if (command.getCommandStatus() == COMMAND_STATUS.COMMAND_ACK) {
            command.setCommandStatus(status);
        }
        if (command instanceof DownloadServerCommandBean) {
            continueDownload((DownloadServerCommandBean) command, controller);
            return;
        }
        // Skipped when getNotificationPayload already marked a success or failure as sent.
        if (!command.isSentServer()) {
            controller.NotifyResult(command);
        }
        finishCommand(command);
    }

    private void continueDownload(DownloadServerCommandBean command, ControllerInterface controller) {
        if (command.getCommandStatus() == COMMAND_STATUS.COMMAND_PROCESSING) {
            if (command.getDownloadState() == DownloadServerCommandBean.DataSync_State.BEGIN) {
                // The commander gave no data set to fetch.
                command.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
            } else {
                // WAIT retries after 1000 ms and any other processing state retries at once; for
                // example, two WAIT steps add two seconds. Each step is a fresh executor task, so
                // other queued work can run between steps.
                long delay = command.getDownloadState() == DownloadServerCommandBean.DataSync_State.WAIT ? 1000 : 0;
                mNetworkExecutor.schedule(() -> {
                    controller.ExecuteCommand(command);
                    continueDownload(command, controller);
                }, delay, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // Reached once the status leaves processing; unlike executeServerCommand, the result is
        // always reported here, without the isSentServer check.
        controller.NotifyResult(command);
        finishCommand(command);
    }

    private void finishCommand(CommandBean command) {
        // COMMAND_SUCCESS shows Executed, COMMAND_FAILED Failed, and any other status Processing;
        // the text is fixed on the calling thread and applied on the main thread.
        String status = command.getCommandStatus() == COMMAND_STATUS.COMMAND_SUCCESS ? "Executed"
                : command.getCommandStatus() == COMMAND_STATUS.COMMAND_FAILED ? "Failed" : "Processing";
        mMainHandler.post(() -> {
            command.setExecuteDateTime(new Date());
            command.setStatus(status);
            sendEvent(EventType.CommandListChanged);
        });
    }

    /**
     * A partner-app request, dispatched by its method; the controller answers by broadcast.
     */
    public void processInternalRequest(InternalProcessBean request) {
        mNetworkExecutor.execute(() -> {
            // GetUserList is answered here: the reply copies the request, carries the user list,
            // and is broadcast on the reply's send channel even when building the payload failed.
            if (LocalCommandBean.CMD_GET_USER_LIST.equals(request.getMethod())) {
                InternalProcessBean reply = new InternalProcessBean(request);
                try {
                    JSONObject payload = new JSONObject();
                    payload.put(jsonDefineTag.USER_LIST, mUserAccessDB.getUserList());
                    reply.setPayload(payload);
                } catch (Exception e) {
                    LogUtil.ex("CommanderLink", "GetUserList", e);
                }
                Intent intent = new Intent(reply.getSendChannel());
                intent.putExtra("command", reply.getJSONObject().toString());
                mContext.sendBroadcast(intent);
                return;
            }
            // Any other method without a controller is dropped with no reply.
            ControllerInterface controller = mControllers.get(request.getMethod());
            if (controller != null) {
                controller.ExecuteCommand(request);
            }
        });
    }

    // ---------------------------------------------------------------- local stores

    public DataSynchDBHelper getDataSynch() {
        // This and the store methods below call the helpers on the caller's thread, not through
        // the network executor.
        return mDataSynch;
    }

    public long addDeviceUser(Pair<DeviceUserBean, DeviceUserCredential> deviceUser) {
        return mUserAccessDB.addDeviceUser(deviceUser);
    }

    public boolean addDeviceUserGrpPolicy(DeviceUserGroupPolicy groupPolicy) {
        return mUserAccessDB.addUserGroupPolicy(groupPolicy);
    }

    public List<Pair<DeviceUserBean, DeviceUserCredential>> getDeviceUserList() {
        return mUserAccessDB.getDeviceUserList();
    }

    public DeviceUserGroupPolicy getGroupPolicy(int groupId) {
        return mUserAccessDB.getGroupPolicy(groupId);
    }

    public List<Integer> getUserGroup() {
        return mUserAccessDB.getUserGroup();
    }

    public List<Integer> getUserIdBelongGroup(int groupId) {
        return mUserAccessDB.getUserIdBelongGroup(groupId);
    }

    public long getUserIdFromLogonInfo(String logonName) {
        return mUserAccessDB.getUserIdFromLogonInfo(logonName);
    }

    public DeviceUserCredential getUserCredential(long userId) {
        return mUserAccessDB.getUserCredential(userId);
    }

    public boolean addUserCredential(DeviceUserCredential userCred) {
        return mUserAccessDB.addUserCredential(userCred);
    }

    public boolean updateDeviceUser(DeviceUserBean deviceUser) {
        return mUserAccessDB.updateDeviceUser(deviceUser);
    }

    public boolean deleteUser(List<Long> userIdList) {
        return mUserAccessDB.deleteUser(userIdList);
    }

    public boolean deleteGroup(List<Long> groupIdList) {
        return mUserAccessDB.deleteGroup(groupIdList);
    }

    public boolean addExtendedFields(List<ExtendUserInfo> userExtInfoList) {
        return mUserAccessDB.addExtendedFields(userExtInfoList);
    }

    public List<ExtendUserInfo> getExtendedUserInfo(DeviceUserBean userBean) {
        return mUserAccessDB.getExtendedUserInfo(userBean);
    }

    public String getUserRequireAction(DeviceUserBean userBean) {
        return mUserAccessDB.getUserRequireAction(userBean);
    }

    /**
     * Both device lookups take the device id, such as the one fetchPendingCommands records through
     * getDeviceId_2.
     */
    public long getMaxDeviceOffLine(String deviceId) {
        return mUserAccessDB.getMaxDeviceOffLine(deviceId);
    }

    public long getLastSyncTime(String deviceId) {
        return mUserAccessDB.getLastSyncTime(deviceId);
    }

    /**
     * The login cache lives in its own helper, which m_dataResetEvent also drops and recreates.
     */
    public DeviceUserCache getDeviceUserCache(long userId) {
        return mUserAccessCacheDB.getDeviceUserCache(userId);
    }

    public void addUpdateUerCacheEntry(DeviceUserCache deviceUserCache) {
        mUserAccessCacheDB.addUpdateUerCacheEntry(deviceUserCache);
    }

    public boolean clearDeviceUserCache(long userId) {
        return mUserAccessCacheDB.clearDeviceUserCache(userId);
    }
}
