/*
 * Downloads a software package or configuration set from the server by advancing a state machine
 * whose state, queues and map all live on the DownloadServerCommandBean. Each call to
 * StartApplicationDataDownload runs one step: BEGIN asks getDataSets for the manifest and stores
 * it in the DataSynchDBHelper, MANIFEST asks getDataInfo for the items and queues one request per
 * segment, and DATA_SET fetches a single segment from getDataBlock, checks its MD5, stores it and,
 * after an item's last segment, writes the item out. WAIT holds the download until a check file
 * disappears. ExecuteCommand reports PROCESSING and runs one step, so reaching COMMAND_SUCCESS
 * takes repeated calls, and NotifyServer reports each status to the server and broadcasts a
 * new-configuration signal on success.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.ApplicationDataBean;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.DownloadServerCommandBean;
import com.fennevio.biom.commanderlink.bean.InternalProcessBean;
import com.fennevio.biom.commanderlink.bean.ServerCommandBean;
import com.fennevio.biom.commanderlink.bean.SynPackDataComparator;
import com.fennevio.biom.commanderlink.bean.SynSetDataComparator;
import com.fennevio.biom.commanderlink.bean.SyncAppDataComparator;
import com.fennevio.biom.commanderlink.bean.SyncOperationAppData;
import com.fennevio.biom.commanderlink.bean.SyncOperationSetData;
import com.fennevio.biom.commanderlink.bean.SynchOperationPackData;
import com.fennevio.biom.commanderlink.communication.ResponseInfo;
import com.fennevio.biom.commanderlink.database.DataSynchDBHelper;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.util.FileUtil;
import com.fennevio.biom.commanderlink.util.HttpClientHelper;
import com.fennevio.biom.commanderlink.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no download progress of its own; everything a later step needs is stored on the command
 * bean it is given, and the database rows are reached through CentralDataEngine.
 */
public class DataSynchController extends ResultHandler implements ControllerInterface {

    /**
     * Method name placed in the InternalProcessBean that NotifyServer broadcasts once a command
     * reaches COMMAND_SUCCESS.
     */
    public final static String CMD_LINK_SIGNAL_NEW_CONFIG = "NewConfigureSignalFromLink";

    /**
     * Engine captured when the instance is created; the MANIFEST and DATA_SET steps take the DB
     * helper from it, while BEGIN and the request builders call getEngine() again.
     */
    CentralDataEngine mEngine = CentralDataEngine.getEngine();
    /**
     * Configuration updates export to DataSynchDBHelper.EXPORT_FILE_DIRECTORY and pass needInstall
     * true when segments are written out.
     */
    public final static String CMD_UPDATE_CONFIG = "CMD_UPDATE_CONFIG";
    /**
     * Software updates go to the public Downloads directory and pass needInstall false, so the
     * output is stored but not installed.
     */
    public final static String CMD_UPDATE_SOFTWARE = "CMD_UPDATE_SOFTWARE";
    /**
     * Used only to send the success broadcast in NotifyServer.
     */
    private Context context;

    /**
     * The argument is ignored; the application context from CommanderApplication is stored
     * instead, so the broadcast does not depend on the caller's context.
     */
    public DataSynchController(Context context) {
        this.context = CommanderApplication.getWEBSApplicationContext();
    }

    /**
     * Runs exactly one step chosen by the bean's download state. commandBean must be a
     * DownloadServerCommandBean or the cast throws ClassCastException. needInstall is passed
     * through to OutputAllSegment when the last segment of an item arrives.
     */
    public void StartApplicationDataDownload(CommandBean commandBean, boolean needInstall) {
        DownloadServerCommandBean downloadCmdBean = (DownloadServerCommandBean) commandBean;

        // A null commandBean survives the cast, so this check makes a null argument do nothing.
        if (downloadCmdBean != null) {

            // WAIT moves straight to DATA_SET once the check file is gone, skipping the manifest
            // steps; while the file exists the state stays WAIT and each call only re-checks it.
            if (downloadCmdBean.getDownloadState() == DownloadServerCommandBean.DataSync_State.WAIT) {
                File checkFile = new File(downloadCmdBean.getCheckFileName());
                if (!checkFile.exists()) {
                    downloadCmdBean.setDownloadState(DownloadServerCommandBean.DataSync_State.DATA_SET);
                }

            } else if (downloadCmdBean.getDownloadState() == DownloadServerCommandBean.DataSync_State.BEGIN) {
                // Stays empty if cleaning or request building throws; the JSON round trip below
                // then fails on "" and the empty string is sent as the payload.
                String request_str = "";
                try {
                    //clean
                    deleteRecursive(new File(FileUtil.getConfigurationResourcePath()), true);

                    // Besides building the {"setId": ...} body, this registers the set in the
                    // database, so the rows exist before the manifest is stored.
                    request_str = getRequestJsonStr(downloadCmdBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Created lazily, so a bean that already holds queued work keeps it.
                if (downloadCmdBean.syncOperationQueue == null) {
                    downloadCmdBean.syncOperationQueue = new PriorityQueue<SyncOperationAppData>(5, new SyncAppDataComparator());
                }

                // The MANIFEST step looks entries up in this map by the numeric dataSetId the
                // server returns.
                if (downloadCmdBean.syncOperationHashMap == null) {
                    downloadCmdBean.syncOperationHashMap = new ConcurrentHashMap<Integer, SyncOperationAppData>();
                }

                // configId is filled for configuration updates and application for software
                // updates; either may be empty.
                String sConfigId = downloadCmdBean.getJsonTag("configId");
                String sApplication = downloadCmdBean.getJsonTag("application");

                // An empty configId becomes null; a non-numeric one makes parseInt throw
                // NumberFormatException, which nothing in this method catches.
                SyncOperationAppData operationAppData = new SyncOperationAppData(
                        sApplication,
                        TextUtils.isEmpty(sConfigId) ? null : Integer.valueOf(Integer.parseInt(sConfigId)),
                        downloadCmdBean.getCommandName(), request_str,
                        downloadCmdBean.getArrivalDateTimeStr());

                if (downloadCmdBean.syncOperationQueue != null) {
                    downloadCmdBean.syncOperationQueue.add(operationAppData);
                }

                if (downloadCmdBean.syncOperationHashMap != null) {
                    // Key is configId when present, else application: configId "42" gives key 42,
                    // while an empty configId with application "7" gives key 7.
                    downloadCmdBean.syncOperationHashMap.put(
                            TextUtils.isEmpty(sConfigId) ? Integer.parseInt(sApplication) : Integer.parseInt(sConfigId),
                            operationAppData);
                }

                // peek rather than poll: the entry stays at the head until DATA_SET has finished
                // all of its items.
                if (downloadCmdBean.syncOperationQueue != null && downloadCmdBean.syncOperationQueue.size() > 0) {
                    SyncOperationAppData operationApp = downloadCmdBean.syncOperationQueue
                            .peek();

                    String url = CommanderApplication.getInstance().getHTTPSSaveString("ServerAddress")
                            + "/api/v1/getDataSets";
                    Log.d("CommanderLink", "GetDataSet");

                    String requestPayload = request_str;
                    try {
                        // Parsing and re-serialising normalises the stored payload; if it is not
                        // valid JSON the raw request_str is sent instead.
                        JSONObject payLoadObject = new JSONObject(operationApp.mPayload);
                        requestPayload = payLoadObject.toString();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    ResponseInfo responseGetDataSet = DoHttpsCall(url, requestPayload);

                    // Only 200 and 201 count as success; any other code or a null response leaves
                    // the state at BEGIN, so the next call runs this whole step again.
                    if (responseGetDataSet != null && (responseGetDataSet.getResponseCode() == 200
                            || responseGetDataSet.getResponseCode() == 201)) {
                        DataSynchDBHelper dataSynchDB = CentralDataEngine.getEngine().getDataSynch();

                        try {
                            JSONObject jsonResponseObject = new JSONObject(responseGetDataSet.getResponsePayload());
                            String sApplicationID = "";
                            // optInt yields 0 for a missing or non-numeric status, so only status
                            // 1 moves the download on; otherwise the state stays BEGIN.
                            if (jsonResponseObject.optInt("status") == 1) {
                                if (jsonResponseObject.has("dataSets")) {
                                    JSONArray jsonArray = jsonResponseObject.getJSONArray("dataSets");

                                    Log.d("CommanderLink", "Manifest Data ==> " + jsonResponseObject.toString());

                                    if (jsonArray == null) {
                                        return;
                                    }

                                    // a JSON error in any entry stops the whole manifest loop
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Carries only dataSetId and becomes the payload that the
                                        // MANIFEST step sends to getDataInfo.
                                        JSONObject dataSetRequest = new JSONObject();
                                        JSONObject jsonLocalObject = jsonArray.getJSONObject(i);
                                        String setId = jsonLocalObject.getString("setId");
                                        sApplicationID = jsonLocalObject.getString("id");

                                        // Export path stored for this setId, used as the
                                        // manifest's file directory unless the command is a
                                        // software update.
                                        String pathDir = dataSynchDB.getApplicationExportPath(setId);
                                        Log.d("CommanderLink", "pathExport --> " + pathDir);

                                        dataSetRequest.put("dataSetId", sApplicationID);

                                        if (operationApp == null) {
                                            downloadCmdBean.syncOperationQueue.poll();
                                            continue;
                                        } else {
                                            Log.d("onsuccess operationAppData.mStep----",
                                                    operationApp.mStep + "");

                                            Log.d("operationAppData.mStep----new", operationApp.mStep + "");
                                        }

                                        // Manifest bytes arrive Base64-encoded and are stored
                                        // decoded; malformed Base64 throws
                                        // IllegalArgumentException, which the JSONException
                                        // handler below does not catch.
                                        byte[] manifestContent = Base64.decode(jsonLocalObject.getString("manifestContent"),
                                                Base64.DEFAULT);

                                        try {
                                            request_str = dataSetRequest.toString();

                                            Log.d("setId, appId--------", setId + "-" + sApplicationID);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Each entry overwrites these fields, so with several data
                                        // sets the last one wins: entries with id 3 then 5 leave
                                        // mAppID "5" and a getDataInfo request for dataSetId 5.
                                        operationApp.isReceive = true;
                                        operationApp.mAppID = sApplicationID;
                                        operationApp.mPayload = request_str;

                                        // Set before the directory and check-file handling, which
                                        // may still switch it to WAIT for this entry.
                                        downloadCmdBean.setDownloadState(
                                                DownloadServerCommandBean.DataSync_State.MANIFEST);

                                        String filePathDir = pathDir;
                                        // Compared ignoring case, while the install branch below
                                        // compares the command name exactly.
                                        if (operationApp.mCmdName.equalsIgnoreCase(CMD_UPDATE_SOFTWARE)) {
                                            filePathDir = Environment
                                                    .getExternalStoragePublicDirectory(
                                                            Environment.DIRECTORY_DOWNLOADS)
                                                    .getPath();
                                        }

                                        dataSynchDB.UpdateApplicationData(sApplicationID, setId, filePathDir,
                                                manifestContent);

                                        // Target directory is the ApplicationName stored for this
                                        // id; software updates replace it with the Downloads path
                                        // ending in a separator.
                                        String applicationPathDir = dataSynchDB.GetApplicationField(
                                                sApplicationID, "ApplicationName");

                                        // install
                                        if (CMD_UPDATE_SOFTWARE.equals(commandBean.getCommandName())) {
                                            applicationPathDir =
                                                    Environment.getExternalStoragePublicDirectory(
                                                                    Environment.DIRECTORY_DOWNLOADS) + File.separator;
                                        }


                                        // With no stored name, no directory or block file is
                                        // prepared, yet the state stays MANIFEST.
                                        if (applicationPathDir != null
                                                && applicationPathDir.length() > 0) {
                                            // The target set here is what getApplicationPath,
                                            // getCheckFileName and getBlockFileName resolve
                                            // against, so it must be set before those files are
                                            // checked.
                                            downloadCmdBean.setTargetApplication(applicationPathDir);
                                            File appDir = new File(
                                                    downloadCmdBean.getApplicationPath());
                                            Log.d("CommanderLink",
                                                    "Application Path: " + downloadCmdBean.getApplicationPath());
                                            if (!appDir.exists()) {
                                                // mkdirs failure is only logged; the download
                                                // carries on and writing out segments later depends
                                                // on this directory.
                                                boolean ret = appDir.mkdirs();
                                                Log.d("CommanderLink",
                                                        "Create_Directory " + downloadCmdBean.getApplicationPath()
                                                                + " Result ==>" + ret);
                                            }

                                            File checkFile = new File(downloadCmdBean.getCheckFileName());
                                            // An existing check file parks the download in WAIT;
                                            // once the file is removed, WAIT resumes at DATA_SET.
                                            if (checkFile.exists()) {
                                                downloadCmdBean.setDownloadState(
                                                        DownloadServerCommandBean.DataSync_State.WAIT);
                                                continue;
                                            }

                                            // The block file marks a download in progress;
                                            // DATA_SET deletes it when the application queue runs
                                            // empty.
                                            File blockFile = new File(downloadCmdBean.getBlockFileName());
                                            if (!blockFile.exists()) {
                                                try {
                                                    blockFile.createNewFile();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            else if (downloadCmdBean.getDownloadState() == DownloadServerCommandBean.DataSync_State.MANIFEST) {
                if (downloadCmdBean.syncOperationQueue != null && downloadCmdBean.syncOperationQueue.size() > 0) {
                    SyncOperationAppData operationApp = downloadCmdBean.syncOperationQueue
                            .peek();

                    String url = CommanderApplication.getInstance().getHTTPSSaveString("ServerAddress")
                            + "/api/v1/getDataInfo";
                    Log.d("CommanderLink", "GetDataSet");

                    String requestPayload = "";
                    try {
                        JSONObject payLoadObject = new JSONObject(operationApp.mPayload);
                        requestPayload = payLoadObject.toString();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The response payload is read for logging before its status code is checked.
                    ResponseInfo responseGetDataInfo = DoHttpsCall(url, requestPayload);
                    Log.d("CommanderLink", "URL ==>" + url + " Request PayLoad = " + requestPayload + "  Response ==> "
                            + responseGetDataInfo.getResponsePayload());

                    try {
                        JSONObject jsonResponseObject = new JSONObject(responseGetDataInfo.getResponsePayload());
                        // A missing dataInfo array throws JSONException into the handler below,
                        // which marks the command failed; the state still advances to DATA_SET.
                        JSONArray jsonArray = jsonResponseObject.getJSONArray("dataInfo");

                        DataSynchDBHelper dataSynchDB = mEngine.getDataSynch();
                        // Each dataInfo item becomes one SyncOperationSetData holding one pack
                        // request per available segment.
                        for (int a = 0; a < jsonArray.length(); a++) {
                            JSONObject dataInfoObject = jsonArray.getJSONObject(a);
                            String sDataInfoId = dataInfoObject.getString("id");
                            String sAPPID = dataInfoObject.getString("dataSetId");

                            String sName = dataInfoObject.getString("name");
                            String sType = dataInfoObject.getString("type");
                            String sChecksum = dataInfoObject.getString("checksum");

                            // Pair gives the stored directory (first) and file name (second) for
                            // this item, used to remove a previous copy; null means the item has
                            // no known location.
                            Pair<String, String> fileLocationPair = dataSynchDB.getFileStoreInfo(sAPPID, sName);
                            // availableSegment is the segment count; DATA_SET treats the segment
                            // whose id equals it as the item's last.
                            int nPackSize = dataInfoObject.getInt("availableSegment");

                            // Integer.valueOf throws NumberFormatException for a non-numeric
                            // dataSetId, which the outer handler turns into COMMAND_FAILED.
                            SyncOperationAppData dataSetApp = downloadCmdBean.syncOperationHashMap
                                    .get(Integer.valueOf(sAPPID));
                            SyncOperationSetData operationSetData = null;

                            if (dataSetApp != null) {
                                if (dataSetApp.mmSetDataPriorityQueue == null) {
                                    dataSetApp.mmSetDataPriorityQueue = new PriorityQueue<SyncOperationSetData>(
                                            10, new SynSetDataComparator());
                                }

                                // An existing set entry is reused, so repeating MANIFEST does not
                                // queue its segments twice.
                                operationSetData = dataSetApp.getSyncSetData(Integer.valueOf(sDataInfoId));
                                if (operationSetData == null) {
                                    operationSetData = new SyncOperationSetData(Integer.valueOf(sAPPID),
                                            Integer.valueOf(sDataInfoId), "", sType);
                                    dataSetApp.mmSetDataPriorityQueue.add(operationSetData);

                                    if (operationSetData.mPackDataPriorityQueue == null) {
                                        operationSetData.mPackDataPriorityQueue = new PriorityQueue<SynchOperationPackData>(
                                                10, new SynPackDataComparator());
                                    }

                                    // Segment ids are 1-based: availableSegment 3 queues segments
                                    // 1, 2 and 3, each with a payload of dataSetId, dataInfoId and
                                    // segmentId.
                                    for (int i = 0; i < nPackSize; i++) {

                                        JSONObject payLoadObject = new JSONObject();
                                        try {
                                            payLoadObject.put("dataSetId", sAPPID);
                                            payLoadObject.put("dataInfoId", sDataInfoId);
                                            payLoadObject.put("segmentId", i + 1);
                                        } catch (Exception e) {
                                            // If building a segment payload fails, that segment is
                                            // skipped and never requested.
                                            continue;
                                        }

                                        try {
                                            requestPayload = payLoadObject.toString();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        try {
                                            SynchOperationPackData operationPackData = new SynchOperationPackData(
                                                    Integer.valueOf(sAPPID), Integer.valueOf(sDataInfoId),
                                                    Integer.valueOf(i + 1), requestPayload);

                                            if (operationSetData.mPackDataPriorityQueue == null) {
                                                operationSetData.mPackDataPriorityQueue = new PriorityQueue<SynchOperationPackData>(
                                                        10, new SynPackDataComparator());
                                            }

                                            operationSetData.mPackDataPriorityQueue.add(operationPackData);
                                        } catch (Exception ex) {
                                        }

                                    }
                                }
                            }

                            // With a known location, the previous copy of the item is removed
                            // before its new segments are written.
                            if (fileLocationPair != null) {
                                dataSynchDB.AddSetInfo(sAPPID, sDataInfoId, sName, sChecksum, fileLocationPair.second,
                                        fileLocationPair.first, nPackSize);

                                File resourceDir = new File(FileUtil.getConfigurationResourcePath());
                                File staleTarget;
                                // Software items sit directly under the resource path;
                                // configuration items sit under a subdirectory: a pair ("cfg",
                                // "a.xml") targets resource/cfg/a.xml.
                                if (downloadCmdBean.getCommandName().equalsIgnoreCase(CMD_UPDATE_SOFTWARE)) {
                                    staleTarget = new File(FileUtil.getConfigurationResourcePath() + File.separator
                                            + fileLocationPair.second);
                                } else {
                                    staleTarget = new File(FileUtil.getConfigurationResourcePath() + File.separator
                                            + fileLocationPair.first + File.separator
                                            + fileLocationPair.second);
                                }
                                // Deletion happens only when the canonical target lies in or under
                                // the resource directory; otherwise the path is logged and left
                                // alone.
                                if (isInsideDirectory(resourceDir, staleTarget)) {
                                    deleteRecursive(staleTarget, false);
                                } else {
                                    Log.d("CommanderLink", "Path outside resource directory: " + staleTarget.getPath());
                                }
                            } else {
                                // Without a stored location the item is recorded with empty
                                // directory and file name.
                                dataSynchDB.AddSetInfo(sAPPID, sDataInfoId, sName, sChecksum, "", "", nPackSize);
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        downloadCmdBean.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_FAILED);
                    }
                    // DATA_SET is entered even after a failure; an empty application queue there
                    // reports COMMAND_SUCCESS, which replaces COMMAND_FAILED.
                    downloadCmdBean.setDownloadState(DownloadServerCommandBean.DataSync_State.DATA_SET);
                }
            } else if (downloadCmdBean.getDownloadState() == DownloadServerCommandBean.DataSync_State.DATA_SET) {
                // DATA_SET fetches at most one segment per call, always the head of the head
                // item's queue.
                if (downloadCmdBean.syncOperationQueue != null && downloadCmdBean.syncOperationQueue.size() > 0) {
                    SyncOperationAppData operationApp = downloadCmdBean.syncOperationQueue
                            .peek();

                    String url = CommanderApplication.getInstance().getHTTPSSaveString("ServerAddress")
                            + "/api/v1/getDataBlock";

                    // Peeks only; items and segments leave their queues once they are received or
                    // turn out to be empty.
                    SyncOperationSetData operationSetData = operationApp.mmSetDataPriorityQueue == null ? null
                            : operationApp.mmSetDataPriorityQueue.peek();
                    if (operationSetData != null) {
                        SynchOperationPackData operationPackData = operationSetData.mPackDataPriorityQueue
                                .peek();

                        if (operationPackData != null) {
                            String requestPayload = "";
                            try {
                                JSONObject payLoadObject = new JSONObject(operationPackData.mPayload);
                                requestPayload = payLoadObject.toString();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            ResponseInfo responseGetPack = DoHttpsCall(url, requestPayload);
                            Log.d("CommanderLink", "URL ==>" + url + " Request PayLoad = " + requestPayload
                                    + "  Response ==> " + responseGetPack.getResponsePayload());

                            // On any other code the segment stays queued and is requested again on
                            // the next call.
                            if (responseGetPack.getResponseCode() == 200 || responseGetPack.getResponseCode() == 201) {

                                try {
                                    JSONObject jsonResponseObject = new JSONObject(
                                            responseGetPack.getResponsePayload());
                                    if (jsonResponseObject.has("apiAvailableDataBlock")) {
                                        JSONObject jsonSubObject = jsonResponseObject
                                                .getJSONObject("apiAvailableDataBlock");
                                        // Status is compared as the string "1" here, while BEGIN
                                        // reads it with optInt.
                                        if (jsonResponseObject.getString("status").equalsIgnoreCase("1")) {
                                            DataSynchDBHelper dataSynchDB = mEngine.getDataSynch();
                                            String sDataInfoId = jsonSubObject.getString("dataInfoId");
                                            String sSegmentId = jsonSubObject.getString("segmentId");
                                            String sAPPID = jsonSubObject.getString("dataSetId");
                                            String sAvailableBlock = jsonSubObject.getString("availableSegment");

                                            String sCheckSum = jsonSubObject.getString("checksum");

                                            String sContent = jsonSubObject.getString("segmentContent");

                                            // The segment is Base64-decoded before hashing, so the
                                            // server checksum must be the MD5 of the decoded
                                            // bytes.
                                            byte[] contentBytes = Base64.decode(sContent.getBytes(),
                                                    Base64.DEFAULT);

                                            // A mismatch leaves the segment queued and only logs,
                                            // so it is fetched again on the next call.
                                            String vChecksum = getMD5Buffer(contentBytes);
                                            if (vChecksum.equalsIgnoreCase(sCheckSum)) {

                                                // Any row already stored for this segment is deleted
                                                // first, so a re-fetched segment is stored once.
                                                dataSynchDB.deleteIfSegmentExist(sSegmentId, sDataInfoId);
                                                dataSynchDB.AddSegmentInfo(sSegmentId, sDataInfoId, contentBytes);
                                                operationPackData.isReceive = true;
                                                operationSetData.mPackDataPriorityQueue.remove(operationPackData);

                                                // The item is assembled when the segment just
                                                // received has the id equal to availableSegment,
                                                // e.g. segment 4 of "4", regardless of how many
                                                // other segments remain queued.
                                                if (operationPackData.mPackId.intValue() == Integer
                                                        .valueOf(sAvailableBlock).intValue()) {

                                                    // Writes every stored segment of the item to the
                                                    // target application path, then clears the segment
                                                    // rows and set info for that item.
                                                    dataSynchDB.OutputAllSegment(sAPPID, sDataInfoId,
                                                            downloadCmdBean.getTargetApplication(), needInstall);
                                                    dataSynchDB.deleteIfSegmentForSetId(sDataInfoId);
                                                    dataSynchDB.DeleteSetInfo(sAPPID, sDataInfoId);
                                                    operationApp.mmSetDataPriorityQueue.remove(operationSetData);
                                                }

                                                // When no items remain the application is done, but
                                                // it leaves the queue only if the head entry's
                                                // mAppID matches the dataSetId from this response.
                                                if (operationApp.mmSetDataPriorityQueue.size() == 0) {
                                                    operationApp.isDone = true;
                                                    if (downloadCmdBean.syncOperationQueue.peek().mAppID
                                                            .equalsIgnoreCase(sAPPID)) {
                                                        downloadCmdBean.syncOperationQueue.poll();
                                                        dataSynchDB.DeleteApplicationData(sAPPID);
                                                    }
                                                }

                                            } else {
                                                Log.d("CommanderLink", "CheckSum Problem!");
                                            }
                                        }

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        } else {
                            // An item with no pack left is dropped so the next call moves on to
                            // the following item.
                            operationApp.mmSetDataPriorityQueue.poll();
                        }
                    } else {
                        // An application with no item left is dropped; when none remain the
                        // command succeeds and the block file is removed.
                        downloadCmdBean.syncOperationQueue.poll();
                        if (downloadCmdBean.syncOperationQueue.size() == 0) {
                            downloadCmdBean.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_SUCCESS);

                            File blockFile = new File(downloadCmdBean.getBlockFileName());
                            if (blockFile.exists()) {
                                blockFile.delete();
                            }
                        }
                    }
                } else {
                    // An empty or missing queue counts as success.
                    downloadCmdBean.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_SUCCESS);
                    new File(downloadCmdBean.getBlockFileName()).delete();
                }
            }
        }
    }

    /**
     * Builds a {"setId": application} body and replaces the stored application row with one
     * exporting to the Downloads directory.
     */
    private String getDnloadRequestJsonStr(final ServerCommandBean commandBean) {
        DataSynchDBHelper dataSynch = CentralDataEngine.getEngine().getDataSynch();
        JSONObject json_object = new JSONObject();
        String sApplicationId = "";

        try {
            sApplicationId = commandBean.getJsonTag("application");
            json_object.put("setId", sApplicationId);
        } catch (JSONException e) {
            LogUtil.ex("exception", "getRequestJsonStr", e);
        }

        dataSynch.DeleteApplicationData(sApplicationId);
        dataSynch.AddApplicationData("", sApplicationId,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + File.separator,
                null);

        return json_object.toString();
    }

    /**
     * Chooses the id and export path by command name; for any other command both stay "" and the
     * empty set is still registered.
     */
    private String getRequestJsonStr(final ServerCommandBean commandBean) {
        CentralDataEngine engine = CentralDataEngine.getEngine();
        DataSynchDBHelper dataSynch = engine.getDataSynch();
        JSONObject json_object = new JSONObject();
        String sApplicationId = "";
        String exportPath = "";
        if (CMD_UPDATE_SOFTWARE.equals(commandBean.getCommandName())) {
            sApplicationId = commandBean.getJsonTag("application");
            exportPath =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
        }
        else if (CMD_UPDATE_CONFIG.equals(commandBean.getCommandName())) {
            sApplicationId = commandBean.getJsonTag("configId");
            exportPath = DataSynchDBHelper.EXPORT_FILE_DIRECTORY;
        }
        try {
            json_object.put("setId", sApplicationId);
        } catch (JSONException e) {
            LogUtil.ex("exception", "getRequestJsonStr", e);
        }

        // Registers the application row and a set data item carrying the same JSON body that is
        // returned.
        dataSynch.AddApplicationData("", sApplicationId, exportPath, null);

        ApplicationDataBean applicationDataBean = new ApplicationDataBean(sApplicationId, json_object.toString());
        engine.getDataSynch().AddNewSetDataItem(applicationDataBean);

        return json_object.toString();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; the trailing separator
     * stops "/res2" from matching base "/res". Any IOException answers false, so the caller skips
     * the deletion.
     */
    private static boolean isInsideDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Contents are always removed, and nested directories are removed too because the recursive
     * calls pass true; isDeleteOwn only decides whether the top directory is kept. A plain file is
     * deleted regardless of the flag, and delete results are ignored.
     */
    public static void deleteRecursive(File fileOrDirectory, boolean isDeleteOwn) {
        if (fileOrDirectory.isDirectory()) {
            File[] childrens = fileOrDirectory.listFiles();
            for (File child : childrens) {
                deleteRecursive(child, true);
            }

            if (isDeleteOwn) {
                fileOrDirectory.delete();
            }

        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * Returns the digest as lower-case hex, two characters per byte, 32 in all; "" comes back only
     * if MD5 is unavailable.
     */
    public final static String getMD5Buffer(byte[] sBuffer)

    {
        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sBuffer);
            byte messageDigest[] = md.digest();

            StringBuilder hexString = new StringBuilder();

            for (byte digest_byte : messageDigest) {

                // Masking with 0xFF turns a negative byte into 0..255: byte -1 gives "ff", and
                // 0x0A gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & digest_byte);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);

            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Same hex encoding as getMD5Buffer, applied to the string's bytes in the platform default
     * charset, which is UTF-8 on Android.
     */
    public final static String getMD5(String str)

    {
        try {

            final MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(str.getBytes());
            final byte[] byteDigest = md5Digest.digest();

            final StringBuilder hexString = new StringBuilder();

            for (final byte aByteDigest : byteDigest) {

                String h = Integer.toHexString(0xFF & aByteDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);

            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Hashes the whole file with Guava, whose HashCode.toString gives lower-case hex; any failure,
     * such as a missing file, yields "".
     */
    public String getMD5File(String fileNamePath) {
        File file = new File(fileNamePath);
        String result = "";
        try {
            HashCode hc = Files.hash(file, Hashing.md5());
            result = hc.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The HTTP client is reset and initialised again, in that order, before the ACK is sent, so
     * the ACK goes out on a fresh client.
     */
    @Override
    public void NotifyAck(CommandBean commandBean) {
        HttpClientHelper.resetHttpClientHelper();
        HttpClientHelper.initHttpClientHelper();

        commandBean.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_ACK);
        NotifyServer(commandBean);
    }

    /**
     * Reports PROCESSING to the server and raises the pending-command count before the first step
     * runs. A command name other than the two update commands runs no step and returns PROCESSING.
     */
    @Override
    public CommandBean.COMMAND_STATUS ExecuteCommand(CommandBean commandBean) {
        commandBean.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_PROCESSING);
        this.NotifyServer(commandBean);
        CentralDataEngine.IncreaseCommandPending();
        if (CMD_UPDATE_SOFTWARE.equals(commandBean.getCommandName())) {
            this.StartApplicationDataDownload(commandBean, false);
        } else if (CMD_UPDATE_CONFIG.equals(commandBean.getCommandName())) {
            this.StartApplicationDataDownload(commandBean, true);
        }
        return commandBean.getCommandStatus();
    }

    @Override
    public void NotifyResult(CommandBean commandBean) {
        this.NotifyServer(commandBean);
    }

    /**
     * The bean must be a ServerCommandBean. Its current status is posted to sendDeviceCommandAck
     * and the response is not checked.
     */
    public void NotifyServer(CommandBean commandBean) {
        ServerCommandBean serverBean = (ServerCommandBean) commandBean;
        String requestPayLoad = getNotificationPayload(serverBean, serverBean.getCommandStatus().getStatus());
        DoHttpsCall(CommanderApplication.getInstance().getHTTPSSaveString("ServerAddress") + "/api/v1/sendDeviceCommandAck",
                requestPayLoad);
        // Only COMMAND_SUCCESS triggers the broadcast, whether the status arrives through
        // ExecuteCommand, NotifyResult or NotifyAck.
        if (serverBean.getCommandStatus() == CommandBean.COMMAND_STATUS.COMMAND_SUCCESS) {
            InternalProcessBean i_bean = new InternalProcessBean();
            i_bean.setMethod(CMD_LINK_SIGNAL_NEW_CONFIG);
            Intent i_intent = new Intent(i_bean.getSendChannel());
            i_intent.putExtra("command", i_bean.getJSONObject().toString());
            Log.d("CommanderLink",
                    "Send Back ==> on channel " + i_bean.getSendChannel() + " PayLoad =" + i_bean.getJSONObject()
                            .toString());
            this.context.sendBroadcast(i_intent);
        }
    }
}
