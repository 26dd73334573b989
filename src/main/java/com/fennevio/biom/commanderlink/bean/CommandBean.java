/*
 * Holds one received command. Each construction assigns a random transaction id, a wall-clock
 * arrival time, a monotonic arrival tick and the status text "Pending". The string constructor
 * reads a "commands" JSON array and keeps the name and params of its last entry. Progress is
 * tracked in two ways: the free-text status string and the COMMAND_STATUS enum, which maps integer
 * codes to constants. Date getters format through one static formatter shared by all instances.
 */
package com.fennevio.biom.commanderlink.bean;

import android.icu.text.SimpleDateFormat;
import android.os.SystemClock;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandBean {
    /**
     * One formatter for every instance, giving date, time with milliseconds and a zone suffix.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
    private boolean isRequireMultiExecution = false;
    public enum COMMAND_STATUS {
        COMMAND_ACK(-1),
        COMMAND_SUCCESS(0),
        COMMAND_FAILED(1),
        COMMAND_PROCESSING(5);
        private int value = 0;
        private COMMAND_STATUS(int value) {
            this.value = value;
        }

        /**
         * Filled once at class initialisation from every constant's code, keyed by the int value.
         */
        private static Map map = new HashMap<>();

        static {
            for (COMMAND_STATUS status : COMMAND_STATUS.values()) {
                map.put(status.value, status);
            }
        }
        /**
         * Overloads the built-in valueOf(String) with an int lookup; any code other than -1, 0, 1
         * or 5 returns null, for example valueOf(2).
         */
        public static COMMAND_STATUS valueOf(int status) {
            return (COMMAND_STATUS) map.get(status);
        }
        public int getStatus() //取得value
        {
            return value;
        }
    }
    /**
     * Starts at COMMAND_ACK (-1) until setCommandStatus is called.
     */
    COMMAND_STATUS commandStatus = COMMAND_STATUS.COMMAND_ACK;
    public COMMAND_STATUS getCommandStatus() {
        return commandStatus;
    }
    public void setCommandStatus(COMMAND_STATUS commandStatus) {
        this.commandStatus = commandStatus;
    }

    private String transactionId;
    private String mCommand;
    private Date mArrivalDateTime;
    private Date mExecuteDateTime;
    private String mStatus;
    private String mParam;
    private String mRawData;
    private boolean mSentServer;
    private Long arriveOrderth;
    /**
     * The command name starts empty, params stay null and the execute time stays unset until
     * setExecuteDateTime.
     */
    public CommandBean() {
        mCommand = "";
        mArrivalDateTime = new Date();
        mExecuteDateTime = null;
        mStatus = "";
        transactionId = UUID.randomUUID().toString();
        // Milliseconds since boot, which keeps arrival order correct even if the wall clock
        // changes.
        arriveOrderth=SystemClock.elapsedRealtime();
        mStatus = "Pending";
    }
    public boolean isRequireMultiExecution() {
        return isRequireMultiExecution;
    }

    public void setRequireMultiExecution(boolean requireMultiExecution) {
        isRequireMultiExecution = requireMultiExecution;
    }


    /**
     * The raw text is kept even when parsing fails, so getmRawData always returns what was passed
     * in.
     */
    public CommandBean(String data) {
        transactionId = UUID.randomUUID().toString();

        mRawData = data;
        mArrivalDateTime = new Date();
        mExecuteDateTime = null;
        arriveOrderth=SystemClock.elapsedRealtime();
        mStatus = "Pending";
        // In this constructor the command name is never preset, so null or empty data leaves both
        // name and params null.
        if ((data == null) || (data.length() <= 0)) {
            return;
        }
        JSONObject jsonObject;
            JSONArray jsonArray ;
        try {
            jsonObject = new JSONObject(data);
            // getJSONArray throws when "commands" is missing or is not an array, which sends
            // control to the catch below with name and params still null.
            jsonArray = jsonObject.getJSONArray("commands");
            if (jsonArray != null) {
                // Each entry overwrites the one before, so for entries A then B only B's name and
                // params remain.
                for(int i = 0 ; i < jsonArray.length() ; i ++){
                    JSONObject cmdObject = jsonArray.getJSONObject(i);
                    if(cmdObject != null){
                        // A missing commandName throws and stops the loop, leaving the values from
                        // earlier entries; a missing Params gives an empty string rather than
                        // null.
                        mCommand = cmdObject.getString("commandName");
                        mParam = cmdObject.optString("Params");
                    }
                }
            }
        } catch (Exception e) {
            // Parse failures are printed, not rethrown, so the bean still has its id, times and
            // Pending status.
            e.printStackTrace();
        }

    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * getCommandName/getCommand and their setters all read and write the same field.
     */
    public String getCommandName() {
        return mCommand;
    }

    public void setCommandName(String commandName) {
        this.mCommand = commandName;
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        this.mCommand = command;
    }

    public Date getArrivalDateTime() {
        return mArrivalDateTime;
    }

    public String getArrivalDateTimeStr() {
        return formatter.format(mArrivalDateTime);
    }

    public void setArrivalDateTime(Date arrivalDateTime) {
        this.mArrivalDateTime = arrivalDateTime;
    }

    /**
     * Returns an empty string until an execute time has been set.
     */
    public String getExecuteDateTimeStr() {
        String str = "";

        if (mExecuteDateTime != null) {
            str = formatter.format(mExecuteDateTime);
        }

        return str;
    }

    public void setExecuteDateTime(Date executeDateTime) {
        this.mExecuteDateTime = executeDateTime;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getmRawData() {
        return mRawData;
    }

    public void setmRawData(String mRawData) {
        this.mRawData = mRawData;
    }

    public boolean isSentServer() {
        return mSentServer;
    }

    public void setSentServer(boolean mSentServer) {
        this.mSentServer = mSentServer;
    }

    public String getmParam() {
        return mParam;
    }

    public void setmParam(String mParam) {
        this.mParam = mParam;
    }

    /**
     * Boxed Long; both constructors set it, so it is non-null unless set to null.
     */
    public Long getArriveOrderth() {
        return arriveOrderth;
    }

    public void setArriveOrderth(Long arriveOrderth) {
        this.arriveOrderth = arriveOrderth;
    }


}
