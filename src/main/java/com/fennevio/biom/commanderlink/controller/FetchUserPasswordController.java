/*
 * Keeps an ordered list of password fetch requests keyed by transaction id, and turns a server
 * JSON reply into user id and password pairs. fetchUserPassword appends a request unless one with
 * the same id is queued, then passes it to pullFromServer. GetNextTask discards the head and
 * returns the following task. taskList is touched only inside blocks synchronized on the
 * controller.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;
import android.text.TextUtils;

import com.fennevio.biom.commanderlink.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues user password fetch tasks and parses the server's password reply.
 */
public class FetchUserPasswordController extends
        ResultHandler {
    /**
     * parseData fills these fields directly, and userId comes from the reply's "id" key.
     */
    class UserPasswordBean {
        private long userId;
        private String password;
    }

    private List<FetchPasswordTask> taskList;
    private Context context;

    public FetchUserPasswordController(Context context) {
        super();
        this.context = context;
        taskList = new ArrayList<FetchPasswordTask>();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list. Returns null once the removed task was
     * the last one.
     */
    private FetchPasswordTask GetNextTask() {
        synchronized (FetchUserPasswordController.this) {
            taskList.remove(0);
            if (taskList.size() > 0) {
                return taskList.get(0);
            } else
                return null;
        }
    }

    public void fetchUserPassword(List<Long> userIds, long transactionId) {
        FetchPasswordTask task = new FetchPasswordTask(userIds, transactionId);
        synchronized (FetchUserPasswordController.this) {

            // The duplicate check uses FetchPasswordTask.equals, which compares transaction ids
            // only.
            if (taskList.contains(task)) {

                return;
            }
            taskList.add(task);
        }
        // Called outside the lock, so concurrent callers may start fetches together.
        pullFromServer(task);
    }

    private void doNextTask() {
        FetchPasswordTask task = GetNextTask();
        if (task != null) {
            pullFromServer(task);
        }
    }

    private void pullFromServer(FetchPasswordTask task) {
    }

    /**
     * Returns null for empty input, a reply that cannot be parsed, or a status other than 1, with a
     * missing status read as 0. Entries are read from deviceUserWSVO2s.
     */
    private List<UserPasswordBean> parseData(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        List<UserPasswordBean> userPasswords = new ArrayList<UserPasswordBean>();
        try {
            JSONObject jobject = new JSONObject(result);
            if (jobject.optInt("status", 0) != 1) {
                return null;
            }
            JSONArray userWSVOs = jobject.optJSONArray("deviceUserWSVO2s");
            for (int i = 0; userWSVOs != null && i < userWSVOs.length(); i++) {
                JSONObject userPassword = userWSVOs.getJSONObject(i);
                UserPasswordBean duser = new UserPasswordBean();
                duser.password = userPassword.optString("password");
                // A missing id reads as 0.
                duser.userId = userPassword.optLong("id");
                userPasswords.add(duser);
            }

        } catch (JSONException e) {

            LogUtil.ex("exception", "parseData", e);
            // Partial results are discarded: a bad third entry also loses the first two.
            return null;
        }
        return userPasswords;
    }

    /**
     * Identity is the transaction id only, and userIds is not compared.
     */
    class FetchPasswordTask {
        private List<Long> userIds;
        private long transactionID;

        public FetchPasswordTask(List<Long> userIds, long transactionId) {
            super();
            this.userIds = userIds;
            transactionID = transactionId;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FetchPasswordTask) {
                FetchPasswordTask task = (FetchPasswordTask) o;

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
