/*
 * Keeps an ordered list of biometric fetch requests keyed by transaction id, and turns a server
 * JSON reply into UserBiometricDataBean records. fetchUserBiometricData appends a request unless
 * one with the same id is queued, then hands it straight to pullFromServer. GetNextTask drops the
 * head and returns the next task. taskList is touched only inside blocks synchronized on the
 * controller. parseData flattens every user's deviceUserBiometricVOs into one list.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;
import android.text.TextUtils;

import com.fennevio.biom.commanderlink.bean.UserBiometricDataBean;
import com.fennevio.biom.commanderlink.util.LogUtil;
import com.fennevio.biom.commanderlink.util.MyDateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues user biometric data fetch tasks and parses the server's biometric
 * data reply.
 */
public class FetchUserBiometricDataController extends
        ResultHandler {
    private List<FetchBiometricTask> taskList;
    private Context context;

    /**
     * @param context application 's context
     */
    public FetchUserBiometricDataController(Context context) {
        super();
        this.context = context;
        taskList = new ArrayList<FetchBiometricTask>();
    }

    /**
     * Assumes the list is non-empty, since remove(0) on an empty list throws
     * IndexOutOfBoundsException. Example: with [A, B], A is removed and B returned. With [A], A is
     * removed and null returned.
     */
    private FetchBiometricTask GetNextTask() {
        synchronized (FetchUserBiometricDataController.this) {
            taskList.remove(0);
            if (taskList.size() > 0) {
                return taskList.get(0);
            } else
                return null;
        }
    }

    /**
     * queue a fetch of biometric user data, ignoring a task with the same transaction id
     * @param userIds users we need fetch
     * @param trasactionId the id of the task
     */
    public void fetchUserBiometricData(List<Long> userIds, long trasactionId) {
        FetchBiometricTask task = new FetchBiometricTask(userIds,
                trasactionId);
        synchronized (FetchUserBiometricDataController.this) {

            // contains relies on FetchBiometricTask.equals, which compares only transaction ids,
            // so a second request with the same id but other users is dropped.
            if (taskList.contains(task)) {

                return;
            }
            taskList.add(task);

        }
        // Runs outside the lock, so concurrent callers can start fetches at the same time.
        pullFromServer(task);
    }

    private void doNextTask() {
        FetchBiometricTask task = GetNextTask();
        if (task != null) {
            pullFromServer(task);
        }
    }

    private void pullFromServer(FetchBiometricTask task) {
    }

    /**
     * Returns null for empty input or a status other than 1, with a missing status read as 0.
     * Returns an empty list when there are no users, no biometric arrays, or the text is not a
     * JSON object. A JSONException mid-loop keeps what was read so far: a malformed third user
     * still yields the first two users' records.
     */
    private List<UserBiometricDataBean> parseData(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        List<UserBiometricDataBean> userBiometrics = new ArrayList<UserBiometricDataBean>();
        try {
            JSONObject jobject = new JSONObject(result);
            if (jobject.optInt("status", 0) != 1) {
                return null;
            }
            JSONArray userWSVOs = jobject.optJSONArray("deviceUserWSVOs");
            for (int i = 0; userWSVOs != null && i < userWSVOs.length(); i++) {

                JSONArray biometricVOs = userWSVOs.getJSONObject(i)
                        .optJSONArray("deviceUserBiometricVOs");
                for (int ii = 0; biometricVOs != null && ii < biometricVOs.length(); ii++) {
                    JSONObject biometricData = biometricVOs.getJSONObject(ii);
                    UserBiometricDataBean data = new UserBiometricDataBean();
                    // A missing userId reads as 0.
                    data.setUserId(biometricData.optLong("userId"));
                    data.setBiometricKind(biometricData
                            .optString("biometricKind"));
                    data.setBiometricPosition(biometricData
                            .optString("biometricPosition"));
                    data.setBiometricData(biometricData
                            .optString("biometricData"));
                    data.setBiometricFormat(biometricData
                            .optString("biometricFormat"));
                    data.setBiometricFormatId(biometricData
                            .optString("biometricFormatId"));
                    // A missing update date is replaced by the current date from
                    // MyDateUtil.getDateEN, so every record carries one.
                    if (biometricData.has("biometricUpdateDate"))
                        data.setBiometricUpdateDate(biometricData
                                .optString("biometricUpdateDate"));
                    else
                        data.setBiometricUpdateDate(MyDateUtil.getDateEN());

                    userBiometrics.add(data);
                }
            }

        } catch (JSONException e) {

            LogUtil.ex("exception", "parseData", e);
        }
        return userBiometrics;
    }

    /**
     * A task's identity is its transaction id alone, and userIds is stored but not compared.
     */
    class FetchBiometricTask {
        private List<Long> userIds;
        private long transactionID;

        public FetchBiometricTask(List<Long> userIds, long transactionId) {
            super();
            this.userIds = userIds;
            transactionID = transactionId;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FetchBiometricTask) {
                FetchBiometricTask task = (FetchBiometricTask) o;
                if (transactionID == task.transactionID) {
                    return true;
                } else {
                    return false;
                }
            } else
                return false;
        }

    }
}
