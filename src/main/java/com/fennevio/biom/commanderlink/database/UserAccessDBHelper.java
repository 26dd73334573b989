/*
 * Stores device users, their credentials, group policies, per-group credential validation policies
 * and extended user fields in a local SQLite database. It also keeps each device's last sync time
 * and offline limit as saved long values in the application object. Methods that touch the
 * database open a handle through the helper, run their queries and close it, so no connection is
 * kept between calls. Credential rows point at a user id and policy rows at a group id; writers
 * delete an owner's old rows before inserting the new set, and readers rebuild beans by querying
 * those ids. Some readers combine credential JSON with group and policy rows to derive a user's
 * required finger count, pending actions and authentication mode.
 */
package com.fennevio.biom.commanderlink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.CredentialValiationPolicyItem;
import com.fennevio.biom.commanderlink.bean.DeviceUserBean;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredential;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredentialItem;
import com.fennevio.biom.commanderlink.bean.DeviceUserGroupPolicy;
import com.fennevio.biom.commanderlink.bean.ExtendUserInfo;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses SQLiteOpenHelper so the framework creates the schema on first use. Every other method
 * builds its SQL from the name constants below, so the constants, the create statements and the
 * readers must stay in step.
 */
public class UserAccessDBHelper extends SQLiteOpenHelper {

    /**
     * Version handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade on the
     * next open, and onUpgrade here only reruns the create-if-not-exists statements, so existing
     * tables keep their current columns.
     */
    private static final int DBVersion = 1;
    private static final String DataBaseName = "LinkData.db";

    /**
     * Device user table and its columns. The id column is declared INTEGER PRIMARY KEY below, so a
     * replace with an existing id overwrites that user's row instead of adding a second one.
     */
    public  static String DEVICEUSER_TABLE_NAME = "DeviceUserTable";
    public  static String DEVICEUSER_ID = "id";
    public   static String DEVICEUSER_USERNAME = "name";
    public   static String DEVICEUSER_FULLNAME = "fullname";
    public   static String DEVICEUSER_DESCRIPTION = "description";
    public   static String DEVICEUSER_TYPE = "userType";
    public   static String DEVICEUSER_IS_ACTIVE = "isActive";
    public   static String DEVICEUSER_LOCK_MSG = "lockMSg";
    /**
     * Links a user to the group id stored in USERGROUPPOLICY_ID. Readers use it to fetch the
     * validation threshold and the credential policies that apply to the user.
     */
    public   static String DEVICEUSER_GROUP_POLICY_REF_ID = "groupPolicyId";
    public   static String DEVICEUSER_CRED_REF_ID = "credendialRefId";
    /**
     * Written only by updateDeviceUser; readers load it into the bean with getInt or getLong.
     */
    public  static String DEVICEUSER_LAST_LDAP_VALIDATION = "lastLDAPValidation";

    /**
     * Group policy table. isActive is declared char(1) NOT NULL; addUserGroupPolicy puts a Java
     * boolean, which Android binds as 1 or 0, and GetListBiometricValidation reads it back as the
     * string "1".
     */
    public static String USERGROUPPOLICY_TABLE_NAME = "UserGroupPolicyTable";
    public   static String USERGROUPPOLICY_ID = "id";
    public   static String USERGROUPPOLICY_NAME = "name";
    public   static  String USERGROUPPOLICY_DESC = "description";
    public   static String USERGROUPPOLICY_ADMIN_ID = "adminId";
    public   static String USERGROUPPOLICY_IS_ACTIVE = "isActive";
    public   static String USERGROUPPOLICY_VAL_THRESHOLD = "validationThreshold";
    public   static  String USERGROUPPOLICY_MAX_FAIL ="maxFailAttempt";
    public   static String USERGROUPPOLICY_TIMEOUT_AUTHENTICATION = "timeOutAuthentication";
    public   static  String USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT = "numFailLockAccount";

    /**
     * Credential validation policies, one row per policy of a group. The polictyId column holds
     * the owning group's id and policyName holds the policy item's id. With no key on this table,
     * replace always inserts, so writers delete a group's rows first.
     */
    public static String CREDENTIAL_POLICY_TABLE_NAME = "CredentialValidationPolicyTable";
    public   static String CREDENTIAL_POLICY_ID = "polictyId";
    public   static String CREDENTIAL_POLICY_NAME = "policyName";
    public   static String CREDENTIAL_POLICY_VALUES = "policyValue";

    /**
     * Credentials, one row per credential name of a user. credentialId holds the user id and
     * credentialValues a JSON string. The table has no key, so rows pile up unless the user's old
     * rows are deleted first.
     */
    public static String DEVICEUSERCRED_TABLE_NAME = "DeviceUserCredentialTable";
    public   static String DEVICEUSERCRED_ID  = "credentialId";
    public   static String DEVICEUSERCRED_CREDENTIAL_NAME = "credentialName";
    public   static String DEVICEUSERCRED_VALUE="credentialValues";

    /**
     * Extended user field table; id is the key of each field and user_id names the owning user.
     */
    public static String DEVICEUSER_EXTEND_TABLE_NAME = "DeviceUserExtendTable";
    public static String DEVICEUSER_EXTEND_ID = "id";
    public static String DEVICEUSER_EXTEND_REFID = "user_id";
    public static String  DEVICEUSER_EXTEND_DFID = "definitionId";
    public static String  DEVICEUSER_EXTEND_TYPE = "extType";
    public static String  DEVICEUSER_EXTEND_KEY = "ext_key";
    public static String  DEVICEUSER_EXTEND_LABEL = "ext_label";
    public static String  DEVICEUSER_EXTEND_VALUE = "ext_value";
    public static String  DEVICEUSER_EXTEND_ORDER = "extFieldDisOrder";
    public static String  DEVICEUSER_EXTEND_DESTINATION_TYPE = "destinationType";
    public static String  DEVICEUSER_EXTEND_DESTINATION_KEY = "destinationKey";

    CentralDataEngine mEngine;

    /**
     * Passes a null cursor factory with the fixed name and version. The file itself is created or
     * opened only on the first getReadableDatabase or getWritableDatabase call.
     */
    public UserAccessDBHelper(Context context) {
        super(context, DataBaseName, null, DBVersion);
        Log.d ("CommanderLink" , "DataSynchDBHelper==>" + DataBaseName + " DBVersion = " + DBVersion + " Context  ==>" + context);
         mEngine = CentralDataEngine.getEngine();
    }

    /**
     * Drop statement for the user table; it and the three drop statements after it are run by
     * dropAllDBTable.
     */
    public final String TABLE_DEVICEUSER_DROP_SQL
            = " drop table if exists " + UserAccessDBHelper.DEVICEUSER_TABLE_NAME ;


    public final String TABLE_CREDENTIAL_POLICY_DROP_SQL
            = " drop table if exists " + UserAccessDBHelper.CREDENTIAL_POLICY_TABLE_NAME ;

    public final String TABLE_USERGROUPPOLICY_DROP_SQL
            = " drop table if exists " + UserAccessDBHelper.USERGROUPPOLICY_TABLE_NAME ;

    public final String TABLE_DEVICEUSERCRED_DROP_SQL
            = " drop table if exists " + UserAccessDBHelper.DEVICEUSERCRED_TABLE_NAME ;

    /**
     * SQLite treats an INTEGER PRIMARY KEY column as the rowid, so the row id returned by replace
     * on this table is the user id itself.
     */
    public final String TABLE_DEVICEUSER_CREATE_SQL
            = " create table if not exists " + DEVICEUSER_TABLE_NAME + "("
            + DEVICEUSER_ID + " integer PRIMARY KEY , "
            + DEVICEUSER_USERNAME + " VARCHAR(128), "
            + DEVICEUSER_FULLNAME + " VARCHAR(128), "
            + DEVICEUSER_DESCRIPTION + " VARCHAR(512), "
            + DEVICEUSER_TYPE + " VARCHAR(128), "
            + DEVICEUSER_IS_ACTIVE + " integer , "
            + DEVICEUSER_LOCK_MSG + " VARCHAR(512), "
            + DEVICEUSER_GROUP_POLICY_REF_ID + " integer , "
            + DEVICEUSER_CRED_REF_ID + " integer , "
            + DEVICEUSER_LAST_LDAP_VALIDATION + " integer );";


    public final String TABLE_DEVICEUSERCRED_CREATE_SQL
            = " create table if not exists " + DEVICEUSERCRED_TABLE_NAME + "("
            + DEVICEUSERCRED_ID + " integer , "
            + DEVICEUSERCRED_CREDENTIAL_NAME + " VARCHAR(128), "
            + DEVICEUSERCRED_VALUE  + " VARCHAR(512) );";


    /**
     * isActive is the only NOT NULL column here. A group row written without it makes replace fail
     * and return -1, which addUserGroupPolicy turns into a false result.
     */
    public final String TABLE_USERGROUPPOLICY_CREATE_SQL
            = " create table if not exists " + USERGROUPPOLICY_TABLE_NAME + "("
            + USERGROUPPOLICY_ID + " integer PRIMARY KEY , "
            + USERGROUPPOLICY_NAME + " VARCHAR(128), "
            + USERGROUPPOLICY_DESC + " VARCHAR(128), "
            + USERGROUPPOLICY_ADMIN_ID + " VARCHAR(128), "
            + USERGROUPPOLICY_IS_ACTIVE + " char(1) NOT NULL, "
            + USERGROUPPOLICY_VAL_THRESHOLD + " integer , "
            + USERGROUPPOLICY_MAX_FAIL + " integer , "
            + USERGROUPPOLICY_TIMEOUT_AUTHENTICATION + " integer , "
            + USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT + " integer );";

    public final String TABLE_CREDENTIAL_POLICY_CREATE_SQL
            = " create table if not exists " + CREDENTIAL_POLICY_TABLE_NAME + "("
            + CREDENTIAL_POLICY_ID + " integer, "
            + CREDENTIAL_POLICY_NAME + " VARCHAR(128), "
            + CREDENTIAL_POLICY_VALUES + " VARCHAR(512) );";

    public final String TABLE_DEVICEUSER_EXTEND_DROP_SQL
            = " drop table if exists " + DEVICEUSER_EXTEND_TABLE_NAME ;

    /**
     * Every column is NOT NULL, so addExtendedFields loses any field whose getter returns null:
     * replace returns -1 for that row and the loop moves on.
     */
    public final String TABLE_DEVICEUSER_EXTEND_CREATE_SQL
            = " create table if not exists " + DEVICEUSER_EXTEND_TABLE_NAME + "("
            + DEVICEUSER_EXTEND_ID + " integer PRIMARY KEY  NOT NULL, "
            + DEVICEUSER_EXTEND_REFID + " integer NOT NULL, "
            + DEVICEUSER_EXTEND_DFID + " integer NOT NULL, "
            + DEVICEUSER_EXTEND_TYPE + " VARCHAR(256) NOT NULL, "
            + DEVICEUSER_EXTEND_KEY + " VARCHAR(256) NOT NULL, "
            + DEVICEUSER_EXTEND_LABEL + " VARCHAR(256) NOT NULL, "
            + DEVICEUSER_EXTEND_VALUE + " VARCHAR(256) NOT NULL, "
            + DEVICEUSER_EXTEND_ORDER + " integer NOT NULL, "
            + DEVICEUSER_EXTEND_DESTINATION_TYPE + " VARCHAR(128) NOT NULL, "
            + DEVICEUSER_EXTEND_DESTINATION_KEY + " VARCHAR(128) NOT NULL );";

    /**
     * Called by the framework only when the database file does not exist yet. The handle belongs
     * to the framework, so createAllDBTables must leave it open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllDBTables(db);
    }

    /**
     * Reruns the create statements without dropping anything. Because they use if not exists, only
     * missing tables are added and stored rows survive.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Runs the create statements on the caller's handle and leaves it open, so the caller decides
     * when to close it.
     */
    public void createAllDBTables(SQLiteDatabase db) {
        db.execSQL(TABLE_DEVICEUSER_CREATE_SQL);
        db.execSQL(TABLE_DEVICEUSERCRED_CREATE_SQL);
        db.execSQL(TABLE_USERGROUPPOLICY_CREATE_SQL);
        db.execSQL(TABLE_CREDENTIAL_POLICY_CREATE_SQL);
        db.execSQL(TABLE_DEVICEUSER_CREATE_SQL);
        db.execSQL(TABLE_DEVICEUSER_EXTEND_CREATE_SQL);
    }

    /**
     * Opens its own writable handle, creates any missing tables and closes it. Call this after
     * dropAllDBTable to restore the schema before further reads or writes.
     */
    public void CreateAllDBTables (){
        SQLiteDatabase db = this.getWritableDatabase();
        createAllDBTables(db);
        db.close();
    }

    /**
     * Removes the user, credential-policy, group-policy and credential tables with all their rows.
     * Queries on these tables throw until CreateAllDBTables runs again.
     */
    public void dropAllDBTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(TABLE_DEVICEUSER_DROP_SQL);
        db.execSQL(TABLE_CREDENTIAL_POLICY_DROP_SQL);
        db.execSQL(TABLE_USERGROUPPOLICY_DROP_SQL);
        db.execSQL(TABLE_DEVICEUSERCRED_DROP_SQL);
        db.close();

    }

    /**
     * Marks the device as synced now, storing System.currentTimeMillis() under the same key
     * getLastSyncTime reads.
     */
    public void addDeviceSyncInfo(String macAddress) {
        updateLastSyncTime(macAddress,System.currentTimeMillis() );

    }

    /**
     * Kept in the application's saved values, not in SQLite, under macAddress + "_OffLine"; for
     * macAddress "dev1" the key is "dev1_OffLine".
     */
    public void setMaxDayOffLine(String macAddress, long maxDayOffLine) {
        CommanderApplication.getInstance().setSaveLong(macAddress + "_OffLine", maxDayOffLine);

    }

    /**
     * Reads the value written by setMaxDayOffLine under the same device key. What comes back for a
     * key that was never written depends on getSaveLong.
     */
    public long getMaxDeviceOffLine(String macAddress) {
        return  CommanderApplication.getInstance().getSaveLong(macAddress + "_OffLine");

    }

    /**
     * Reads the time stored by updateLastSyncTime or addDeviceSyncInfo under macAddress +
     * "_LastSyncTime".
     */
    public long getLastSyncTime(String macAddress) {
        return  CommanderApplication.getInstance().getSaveLong(macAddress + "_LastSyncTime");
    }

    /**
     * Overwrites the last sync time for the device; addDeviceSyncInfo calls this with the current
     * time in milliseconds.
     */
    public void updateLastSyncTime(String macAddress, long lastSyncTime)
    {
        CommanderApplication.getInstance().setSaveLong(macAddress + "_LastSyncTime", lastSyncTime);
    }

    /**
     * Replaces a user's whole credential set. The old rows for the user id are deleted, then one
     * row per map entry is inserted, with the entry key as credential name and the item's JSON as
     * value. Returns false if any insert reports a row id of 0 or less. An entry that throws is
     * printed and skipped without changing the result. A null argument writes nothing and returns
     * true.
     */
    public boolean addUserCredential (DeviceUserCredential userCred)
    {
        SQLiteDatabase db = getWritableDatabase();
        boolean returnStatus = true;
        // When the handle is not open, nothing is written and the method still returns true.
        if (db.isOpen()) {

                if (userCred != null) {
                    Iterator<Map.Entry<String, DeviceUserCredentialItem>> setIt = userCred.getCredentialList().entrySet().iterator();
                    // Deleting first keeps one row per credential name, since the table has no key
                    // and replace alone would add duplicates. It also means credentials missing
                    // from the new map disappear.
                    db.delete(DEVICEUSERCRED_TABLE_NAME, DEVICEUSERCRED_ID + " =? ", new String[]{String.valueOf(userCred.getUserID())});

                    while (setIt.hasNext()) {
                        Map.Entry<String, DeviceUserCredentialItem> userCredMapEntry = setIt.next();
                        try {
                            ContentValues values = new ContentValues();
                            values.put(DEVICEUSERCRED_ID, userCred.getUserID());
                            values.put(DEVICEUSERCRED_CREDENTIAL_NAME, userCredMapEntry.getKey());
                            // Stored as the item's JSON text; getUserCredential hands this string
                            // back to addCredentialItem unchanged.
                            values.put(DEVICEUSERCRED_VALUE, userCredMapEntry.getValue().getValuesAsJSONString());

                            long codeId = db.replace(DEVICEUSERCRED_TABLE_NAME, null, values);
                            // db.replace returns -1 on failure. One failed entry makes the whole
                            // call report false, but the remaining entries are still written.
                            if (codeId <= 0) returnStatus = false;
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                db.close();
            }
        return returnStatus;
    }

    /**
     * Rebuilds a user's credentials from every row whose credentialId equals userId. Returns null,
     * not an empty bean, when the user has no credential rows, so callers must check for null.
     */
    public DeviceUserCredential getUserCredential (long userId)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor resultCursor = db.query(DEVICEUSERCRED_TABLE_NAME,
                new String[]{DEVICEUSERCRED_ID, DEVICEUSERCRED_CREDENTIAL_NAME, DEVICEUSERCRED_VALUE}
                , DEVICEUSERCRED_ID + " = " + userId, null, null, null, null);

        // moveToFirst on an empty cursor leaves it positioned after the last row, so the loop
        // below runs zero times.
        resultCursor.moveToFirst();
        DeviceUserCredential userCred = null;

        while (!resultCursor.isAfterLast()) {

            // Created on the first row only, so a null result means no rows matched.
            if (userCred == null) userCred = new DeviceUserCredential();
            userCred.setUserID(userId);

            String credentialItemValues = resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSERCRED_VALUE));

            // Each row becomes one item keyed by its credential name, with the raw JSON string
            // passed through without parsing.
            userCred.addCredentialItem(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSERCRED_CREDENTIAL_NAME)), credentialItemValues);
            resultCursor.moveToNext();
        }
        resultCursor.close();
        db.close();
        return userCred;

    }

    /**
     * Writes a group and its credential policies. The group row is replaced by its primary key id,
     * then every policy row for the group is deleted and one row per map entry is inserted.
     * Returns false if any replace gives 0 or less. Returns true otherwise, including when
     * groupPolicy is null and nothing is written.
     */
    public boolean addUserGroupPolicy (DeviceUserGroupPolicy groupPolicy)
    {
        SQLiteDatabase db = getWritableDatabase();
        boolean returnStatus = true;
        if (db != null && db.isOpen()) {
            if (groupPolicy != null) {
                ContentValues groupPolicyValue = new ContentValues();
                groupPolicyValue.put(USERGROUPPOLICY_ID, groupPolicy.getGroupID());
                groupPolicyValue.put(USERGROUPPOLICY_NAME, groupPolicy.getGroupName());
                groupPolicyValue.put(USERGROUPPOLICY_DESC, groupPolicy.getGroupDesciption());
                groupPolicyValue.put(USERGROUPPOLICY_ADMIN_ID, groupPolicy.getGroupAdminId());
                // A Java boolean here is stored as 1 or 0. That fills the NOT NULL isActive
                // column, and readers test it with > 0 or against "1".
                groupPolicyValue.put(USERGROUPPOLICY_IS_ACTIVE, groupPolicy.isActive());
                groupPolicyValue.put(USERGROUPPOLICY_VAL_THRESHOLD, groupPolicy.getValidationThresholdScore());
                groupPolicyValue.put(USERGROUPPOLICY_MAX_FAIL, groupPolicy.getMaxFailAttempt());
                groupPolicyValue.put(USERGROUPPOLICY_TIMEOUT_AUTHENTICATION, groupPolicy.getTimeOutSecond());
                groupPolicyValue.put(USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT, groupPolicy.getNumFailLockAccount());
                long returnId = db.replace(USERGROUPPOLICY_TABLE_NAME, null, groupPolicyValue);
                if (returnId <= 0) returnStatus = false;

                // The same ContentValues is reused for the policy rows. The group columns must be
                // cleared, or they would be sent to a table without those columns and replace
                // would fail.
                groupPolicyValue.clear();

                Iterator<Map.Entry<String, CredentialValiationPolicyItem>> groupSetIt = groupPolicy.getGroupPolicyList().entrySet().iterator();
                // always delete existing policies of the group before inserting the new ones
                db.delete(CREDENTIAL_POLICY_TABLE_NAME, CREDENTIAL_POLICY_ID + " =? ", new String[]{String.valueOf(groupPolicy.getGroupID())});

                while (groupSetIt.hasNext()) {
                    Map.Entry<String, CredentialValiationPolicyItem> groupPolicyMapEntry = groupSetIt.next();
                    groupPolicyValue.clear();
                    groupPolicyValue.put(CREDENTIAL_POLICY_ID, groupPolicy.getGroupID());
                    // The name column gets the item's policy id, not the map key.
                    // getUserGroupPolicy and getGroupPolicy pass this column back to
                    // addCredentialPolicy as the name.
                    groupPolicyValue.put(CREDENTIAL_POLICY_NAME, groupPolicyMapEntry.getValue().getPolicyId());
                    groupPolicyValue.put(CREDENTIAL_POLICY_VALUES, groupPolicyMapEntry.getValue().getPoliciesAsJson());
                    long codeId = db.replace(CREDENTIAL_POLICY_TABLE_NAME, null, groupPolicyValue);
                    if (codeId <= 0) returnStatus = false;
                }
            }
            db.close();
        }
        return returnStatus;
    }

    /**
     * Loads the group row with the given id, then attaches each credential policy row stored under
     * that id after parsing its value as JSON. Returns null when no handle is open.
     */
    public DeviceUserGroupPolicy getUserGroupPolicy (int groupId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        DeviceUserGroupPolicy groupPolicy = null;
        if(db != null && db.isOpen()) {

            Cursor resultCursor = db.query(USERGROUPPOLICY_TABLE_NAME,
                    new String[]{USERGROUPPOLICY_ID ,USERGROUPPOLICY_NAME, USERGROUPPOLICY_DESC, USERGROUPPOLICY_ADMIN_ID,
                             USERGROUPPOLICY_IS_ACTIVE, USERGROUPPOLICY_VAL_THRESHOLD,USERGROUPPOLICY_MAX_FAIL,
                            USERGROUPPOLICY_TIMEOUT_AUTHENTICATION, USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT}
                    , USERGROUPPOLICY_ID  + " = '" + groupId +"'" , null, null, null, null);
            resultCursor.moveToFirst();
            if(!resultCursor.isAfterLast())
            {
                groupPolicy = new DeviceUserGroupPolicy();
                groupPolicy.setGroupID(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_ID)));
                groupPolicy.setGroupName(resultCursor.getString(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_NAME)));
                groupPolicy.setGroupDesciption(resultCursor.getString(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_DESC)));
                groupPolicy.setGroupAdminId(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_ADMIN_ID)));
                // isActive was stored as 1 or 0, so any positive value reads back as active.
                groupPolicy.setActive(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_IS_ACTIVE)) > 0);
                groupPolicy.setValidationThresholdScore(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_VAL_THRESHOLD)));
                groupPolicy.setMaxFailAttempt(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_MAX_FAIL)));
                groupPolicy.setTimeOutSecond(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_TIMEOUT_AUTHENTICATION)));
                groupPolicy.setNumFailLockAccount(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT)));

            }
            resultCursor.close();

            // Policies are looked up by the group id kept in the polictyId column, matching how
            // addUserGroupPolicy writes them.
            resultCursor = db.query(CREDENTIAL_POLICY_TABLE_NAME,
                    new String[]{CREDENTIAL_POLICY_ID ,CREDENTIAL_POLICY_NAME, CREDENTIAL_POLICY_VALUES}
                    , CREDENTIAL_POLICY_ID  + " = '" + groupId +"'" , null, null, null, null);
            resultCursor.moveToFirst();
            while(!resultCursor.isAfterLast())
            {
                String policyName = resultCursor.getString(resultCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_NAME));
                String policyValues = resultCursor.getString(resultCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_VALUES));

                // Any exception while adding a row, such as unparsable JSON, is swallowed without
                // a log, and that policy is left out.
                try {
                    groupPolicy.addCredentialPolicy(policyName, new JSONObject(policyValues));
                } catch (Exception e) {
                }
                resultCursor.moveToNext();
            }
            resultCursor.close();
            db.close();
        }
        return groupPolicy;
    }

    /**
     * Stores a user row and then its credentials: deviceUser.first supplies the columns and
     * deviceUser.second goes to addUserCredential. Returns the row id from the last replace, which
     * is the user id for this table or -1 on failure, or 0 when no handle was open.
     */
    public long addDeviceUser (Pair<DeviceUserBean, DeviceUserCredential> deviceUser )
    {
        long rowId = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null && db.isOpen()) {

            ContentValues userValue = new ContentValues();
            userValue.clear();

            // deviceUser.first must be non-null; its id becomes the primary key of the row.
            userValue.put(DEVICEUSER_ID, deviceUser.first.getId());
            userValue.put(DEVICEUSER_USERNAME, deviceUser.first.getUserName());
            userValue.put(DEVICEUSER_FULLNAME, deviceUser.first.getFullname());
            userValue.put(DEVICEUSER_DESCRIPTION, deviceUser.first.getDescription());
            userValue.put(DEVICEUSER_TYPE, deviceUser.first.getTypeUser());
            userValue.put(DEVICEUSER_IS_ACTIVE, deviceUser.first.getIsActive());
            userValue.put(DEVICEUSER_LOCK_MSG, deviceUser.first.getLockMsg());
            userValue.put(DEVICEUSER_CRED_REF_ID, deviceUser.first.getUserCredRefId());
            // The LDAP validation column is not in these values, so the written row holds null
            // there, which the integer readers turn into 0.
            userValue.put(DEVICEUSER_GROUP_POLICY_REF_ID, deviceUser.first.getgroupPolicyRefId());

            db.replace(DEVICEUSER_TABLE_NAME, null, userValue);
            db.delete(DEVICEUSER_TABLE_NAME, DEVICEUSER_ID + " =? ", new String[]{String.valueOf(deviceUser.first.getId())});
            rowId = db.replace(DEVICEUSER_TABLE_NAME,null,userValue);
            db.close();
            // Runs after close because addUserCredential opens and closes its own handle; a null
            // second writes no credentials and returns true.
            addUserCredential(deviceUser.second);
        }
        return rowId;
    }

    /**
     * Returns every extended field stored for the user, in query order. The list is empty, never
     * null, when there are none or no handle is open.
     */
    public List<ExtendUserInfo> getExtendedUserInfo(DeviceUserBean userBean)
    {
        List<ExtendUserInfo> result = new ArrayList<ExtendUserInfo>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null && db.isOpen()) {
            // Rows are matched on user_id, the owning user, not on the field's own id.
            Cursor resultCursor = db.query(DEVICEUSER_EXTEND_TABLE_NAME,
                    new String[]{DEVICEUSER_EXTEND_ID, DEVICEUSER_EXTEND_REFID, DEVICEUSER_EXTEND_DFID, DEVICEUSER_EXTEND_TYPE,
                            DEVICEUSER_EXTEND_KEY, DEVICEUSER_EXTEND_LABEL, DEVICEUSER_EXTEND_VALUE, DEVICEUSER_EXTEND_ORDER, DEVICEUSER_EXTEND_DESTINATION_TYPE,
                            DEVICEUSER_EXTEND_DESTINATION_KEY}
                    , DEVICEUSER_EXTEND_REFID + " = '" + userBean.getId() +"'" , null, null, null, null);
            resultCursor.moveToFirst();
            while(!resultCursor.isAfterLast()) {

                ExtendUserInfo userExtInfo = new ExtendUserInfo();
                userExtInfo.setExtendId(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_EXTEND_ID)));
                userExtInfo.setExtRefId(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_EXTEND_REFID)));
                userExtInfo.setExtDefId(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_EXTEND_DFID)));
                userExtInfo.setExtType(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_EXTEND_TYPE)));
                userExtInfo.setExtLabel(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_EXTEND_LABEL)));
                userExtInfo.setExtValue(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_EXTEND_VALUE)));
                userExtInfo.setExtOrderth(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_EXTEND_ORDER)));
                userExtInfo.setExtDestinationType(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_EXTEND_DESTINATION_TYPE)));
                userExtInfo.setExtDestinationKey(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_EXTEND_DESTINATION_KEY)));

                result.add(userExtInfo);
                resultCursor.moveToNext();
            }
            resultCursor.close();
            db.close();
        }

        return result;
    }

    /**
     * Deletes all extended fields of the user. Returns true only when at least one row was
     * removed, so a user without extended fields gives false.
     */
    public boolean deleteExtendedFields(long userId) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null && db.isOpen()) {

            int deleteIs = db.delete(DEVICEUSER_EXTEND_TABLE_NAME,
                    DEVICEUSER_EXTEND_REFID + " =?", new String[]{String.valueOf(userId)});
            db.close();

            if (deleteIs > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Writes each field with replace on its id key, so a field whose id already exists is
     * overwritten in place. Rows that break a NOT NULL column fail inside replace and are skipped.
     * The result is true whatever happened to individual rows.
     */
    public boolean addExtendedFields(List<ExtendUserInfo> userExtInfoList) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null && db.isOpen()) {

            for (ExtendUserInfo userExtInfo:userExtInfoList) {
                ContentValues userExtInfoValues = new ContentValues();
                userExtInfoValues.put(DEVICEUSER_EXTEND_ID, userExtInfo.getExtendId());
                userExtInfoValues.put(DEVICEUSER_EXTEND_REFID, userExtInfo.getExtRefId());
                userExtInfoValues.put(DEVICEUSER_EXTEND_DFID, userExtInfo.getExtDefId());
                userExtInfoValues.put(DEVICEUSER_EXTEND_TYPE, userExtInfo.getExtType());
                userExtInfoValues.put(DEVICEUSER_EXTEND_KEY, userExtInfo.getExtKey());
                userExtInfoValues.put(DEVICEUSER_EXTEND_LABEL, userExtInfo.getExtLabel());
                userExtInfoValues.put(DEVICEUSER_EXTEND_VALUE, userExtInfo.getExtValue());
                userExtInfoValues.put(DEVICEUSER_EXTEND_ORDER, userExtInfo.getExtOrderth());
                userExtInfoValues.put(DEVICEUSER_EXTEND_DESTINATION_TYPE, userExtInfo.getExtDestinationType());
                userExtInfoValues.put(DEVICEUSER_EXTEND_DESTINATION_KEY, userExtInfo.getExtDestinationKey());

                db.replace(DEVICEUSER_EXTEND_TABLE_NAME, null, userExtInfoValues);
            }
            db.close();
        }
        return true;
    }

    /**
     * Deletes each listed user row, then removes the extended fields of every listed id. Returns
     * true when at least one user row was deleted.
     */
    public boolean deleteUser(List<Long> userIdList)
    {
        boolean result  = false;
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null && db.isOpen())
        {

            int deleteIs = 0;
            // An exception stops the remaining user deletes, but the extended-field loop below
            // still runs for every id in the list.
            try {
                for (Long userRefId : userIdList) {
                    deleteIs += db.delete(DEVICEUSER_TABLE_NAME,
                            DEVICEUSER_ID + " =? ", new String[]{String.valueOf(userRefId)});
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            for (Long userRefId : userIdList) {
                deleteExtendedFields(userRefId);
            }

            if(deleteIs > 0){
                result = true;
            }
            db.close();
        }
        return result;
    }

    /**
     * Deletes each group row and the credential policies stored under the same id. Only group rows
     * count toward the result, so ids that have policies but no group row still give false.
     */
    public boolean deleteGroup(List<Long> policyIdList)
    {
        boolean result  = false;
        SQLiteDatabase db = this.getWritableDatabase();
        int deleteIs = 0;

        if(db != null && db.isOpen())
        {
                try {
                    for (Long userPolicyRefId : policyIdList) {
                        deleteIs += db.delete(USERGROUPPOLICY_TABLE_NAME,
                                USERGROUPPOLICY_ID + " =? ", new String[]{String.valueOf(userPolicyRefId)});
                        db.delete(CREDENTIAL_POLICY_TABLE_NAME,
                            CREDENTIAL_POLICY_ID + " =? ", new String[]{String.valueOf(userPolicyRefId)});
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }


            if(deleteIs > 0){
                result = true;
            }
            db.close();
        }
        return result;
    }

    /**
     * Reads every column of every user row into beans in table order. Returns an empty list when
     * the table is empty or no handle is open.
     */
    public List<DeviceUserBean> queryAllDeviceUsers()
    {
        List<DeviceUserBean> userList = new ArrayList<DeviceUserBean>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db  != null && db.isOpen()) {
            Cursor resultCursor = null;

                resultCursor = db.query(DEVICEUSER_TABLE_NAME, null,  null, null, null, null, null);
            resultCursor.moveToFirst();

            while(!resultCursor.isAfterLast()) {
                DeviceUserBean userBean = new DeviceUserBean();
                userBean.setId(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_ID)));
                userBean.setUserName(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_USERNAME)));
                userBean.setFullname(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_FULLNAME)));
                userBean.setDescription(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_DESCRIPTION)));
                userBean.setTypeUser(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_TYPE)));
                userBean.setIsActive(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_IS_ACTIVE)));
                userBean.setLockMsg(resultCursor.getString(resultCursor.getColumnIndexOrThrow(DEVICEUSER_LOCK_MSG)));
                userBean.setgroupPolicyRefId(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_GROUP_POLICY_REF_ID)));
                userBean.setUserCredRefId(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_CRED_REF_ID)));
                userBean.setDatetimeLDAPValidation(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_LAST_LDAP_VALIDATION)));

                userList.add(userBean);
                resultCursor.moveToNext();
            }
            resultCursor.close();

        db.close();
        }
        return userList;
    }

    /**
     * Builds a JSON summary per user: name, type, full name, the number of fingers the group
     * policy requires, pending actions from credential flags, and an authentication mode derived
     * from the group threshold and policy scores. Returns null when no handle is open or the user
     * query itself throws. Returns an empty array when there are no users, and otherwise the users
     * processed before any exception.
     */
    public JSONArray getUserList()
    {
        JSONArray result = null;

        SQLiteDatabase db = this.getReadableDatabase();
        if(db  != null && db.isOpen())
        {
            Cursor cursor = null;
            List<DeviceUserBean> devUserBeans = new ArrayList<DeviceUserBean>();
            try {
                // Users are loaded into beans first, and this cursor is closed before the per-user
                // credential and policy queries start.
                cursor = db.rawQuery("select  * from " + DEVICEUSER_TABLE_NAME, null);
                result = new JSONArray();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DeviceUserBean userBean = new DeviceUserBean();
                    userBean.setId(cursor.getLong(cursor.getColumnIndexOrThrow(DEVICEUSER_ID)));
                    userBean.setUserName(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_USERNAME)));
                    userBean.setFullname(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_FULLNAME)));
                    userBean.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_DESCRIPTION)));
                    userBean.setTypeUser(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_TYPE)));
                    userBean.setIsActive(cursor.getInt(cursor.getColumnIndexOrThrow(DEVICEUSER_IS_ACTIVE)));
                    userBean.setgroupPolicyRefId(cursor.getInt(cursor.getColumnIndexOrThrow(DEVICEUSER_GROUP_POLICY_REF_ID)));
                    userBean.setUserCredRefId(cursor.getInt(cursor.getColumnIndexOrThrow(DEVICEUSER_CRED_REF_ID)));
                    userBean.setLockMsg(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_LOCK_MSG)));
                    userBean.setDatetimeLDAPValidation(cursor.getInt(cursor.getColumnIndexOrThrow(DEVICEUSER_LAST_LDAP_VALIDATION)));

                    devUserBeans.add(userBean);
                    cursor.moveToNext();
                }
                cursor.close();

                Cursor cursorCred = null;
                Cursor policyCursor =  null;
                Cursor userGroupCursor = null;
                for (DeviceUserBean userBean : devUserBeans) {

                    cursorCred = db.query(DEVICEUSERCRED_TABLE_NAME, new String[]{DEVICEUSERCRED_ID, DEVICEUSERCRED_CREDENTIAL_NAME, DEVICEUSERCRED_VALUE},
                            DEVICEUSERCRED_ID + " = '" + userBean.getId() + "'", null, null, null, null);
                    cursorCred.moveToFirst();

                    // Built from flag keys only, not their values. A row with
                    // mustChangePasswordFlag appends "mustChangePassword"; otherwise a row with
                    // mustEnrollBiometricFlag appends "|mustEnrollBiometric". A password row
                    // followed by an enrol row gives "mustChangePassword|mustEnrollBiometric".
                    String requireAction = "";
                    while (!cursorCred.isAfterLast()) {
                        String userCredValue = cursorCred.getString(cursorCred.getColumnIndexOrThrow(DEVICEUSERCRED_VALUE));
                        if (userCredValue != null) {
                            JSONObject jsonObject = new JSONObject(userCredValue);

                            if (jsonObject.has("mustChangePasswordFlag")) {
                                requireAction += "mustChangePassword";
                            } else if (jsonObject.has("mustEnrollBiometricFlag")) {
                                requireAction += "|mustEnrollBiometric";
                            }

                        }
                        cursorCred.moveToNext();
                    }
                    cursorCred.close();
                    // Second pass over the same credential rows. The user counts as having
                    // biometric login when any biometricsList entry in any row carries a non-empty
                    // biometricData string.
                    cursorCred = db.query(DEVICEUSERCRED_TABLE_NAME, new String[]{DEVICEUSERCRED_ID, DEVICEUSERCRED_CREDENTIAL_NAME, DEVICEUSERCRED_VALUE},
                            DEVICEUSERCRED_ID + " = '" + userBean.getId() + "'", null, null, null, null);
                    cursorCred.moveToFirst();
                    boolean bHasBiometricLogin = false;
                    while (!cursorCred.isAfterLast()) {

                        String credValues = cursorCred.getString(cursorCred.getColumnIndexOrThrow(DEVICEUSERCRED_VALUE));
                        JSONObject jsonObject = new JSONObject(credValues);

                        if (jsonObject.has("biometricsList")) {
                            JSONArray biometricList = jsonObject.getJSONArray("biometricsList");
                            if (biometricList != null) {
                                for (int i = 0; i < biometricList.length(); i++) {
                                    JSONObject biometricData = biometricList.getJSONObject(i);
                                    if (biometricData != null) {
                                        // optString gives an empty string for a missing key, so
                                        // entries without template data are not counted.
                                        String biometricTemplate = biometricData.optString("biometricData");
                                        if ((biometricTemplate != null) && (biometricTemplate.length() > 0)) {
                                            bHasBiometricLogin = true;
                                        }
                                    }
                                }
                            }
                        }
                        cursorCred.moveToNext();
                    }
                    cursorCred.close();
                    // Only the threshold column of the user's group row is used here.
                    userGroupCursor = db.query(USERGROUPPOLICY_TABLE_NAME,
                            new String[]{USERGROUPPOLICY_ID, USERGROUPPOLICY_NAME, USERGROUPPOLICY_DESC, USERGROUPPOLICY_ADMIN_ID,
                                    USERGROUPPOLICY_IS_ACTIVE, USERGROUPPOLICY_VAL_THRESHOLD, USERGROUPPOLICY_MAX_FAIL,
                                    USERGROUPPOLICY_TIMEOUT_AUTHENTICATION, USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT}
                            , USERGROUPPOLICY_ID + " = '" + userBean.getgroupPolicyRefId() + "'", null, null, null, null);
                    userGroupCursor.moveToFirst();
                    // Stays 0 when the user's group row is missing.
                    int validationThreshold = 0;
                    while (!userGroupCursor.isAfterLast()) {
                        validationThreshold = userGroupCursor.getInt(userGroupCursor.getColumnIndexOrThrow(USERGROUPPOLICY_VAL_THRESHOLD));
                        userGroupCursor.moveToNext();
                    }
                    userGroupCursor.close();

                    int fingerCount = 0;
                    // True until any policy of the group scores below the threshold. For threshold
                    // 70, scores 80 and 90 keep it true and give mode "ANY"; a score of 60 makes
                    // it false and gives "ALL".
                    boolean bLessThreshold = true;

                    // Policies are the group's rows in the credential policy table, matched by the
                    // user's group reference.
                    policyCursor = db.query(CREDENTIAL_POLICY_TABLE_NAME,
                            new String[]{CREDENTIAL_POLICY_ID, CREDENTIAL_POLICY_NAME, CREDENTIAL_POLICY_VALUES}
                            , CREDENTIAL_POLICY_ID + " = '" + userBean.getgroupPolicyRefId() + "'", null, null, null, null);
                    policyCursor.moveToFirst();
                    while (!policyCursor.isAfterLast()) {
                        String policyName = policyCursor.getString(policyCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_NAME));
                        String policyValues = policyCursor.getString(policyCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_VALUES));

                        JSONObject jsonObject = new JSONObject(policyValues);
                        // getInt throws when a policy has no numeric score, which ends processing
                        // of all remaining users through the outer catch.
                        if (jsonObject.getInt("score") < validationThreshold)
                            bLessThreshold = false;

                        if (policyName.equalsIgnoreCase("biometricsPolicy")) {
                            // Required finger count from the biometricsPolicy row; it stays 0 when
                            // the group has no such policy.
                            fingerCount = jsonObject.getInt("fingerToAuthenticate");
                        }

                        policyCursor.moveToNext();
                    }
                    policyCursor.close();

                    // One object per user, appended to the result in the order the users were
                    // read.
                    JSONObject UserObj = new JSONObject();
                    UserObj.put("userName", userBean.getUserName());
                    UserObj.put("userType", userBean.getTypeUser());
                    UserObj.put("userFullName", userBean.getFullname());
                    UserObj.put("numberFingerCollect", fingerCount);
                    UserObj.put("userRequireAction", requireAction);

                    // Mode is ANY or ALL from the threshold check, with ";HasBiometricLogin"
                    // appended when a template was found, for example "ALL;HasBiometricLogin".
                    if (bLessThreshold) {
                        if (bHasBiometricLogin)
                            UserObj.put("userReqAuthenticationMode", "ANY;HasBiometricLogin");
                        else
                            UserObj.put("userReqAuthenticationMode", "ANY");
                    } else {
                        if (bHasBiometricLogin)
                            UserObj.put("userReqAuthenticationMode", "ALL;HasBiometricLogin");
                        else
                            UserObj.put("userReqAuthenticationMode", "ALL");
                    }
                    result.put(UserObj);
                }
            }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            // Closes the user cursor when an exception came before its normal close.
            if (cursor != null && !cursor.isClosed()) cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Returns each user paired with its credentials, or with null when the user has no credential
     * rows. An empty table gives an empty list; an exception stops the scan and returns the pairs
     * built so far.
     */
    public List<Pair<DeviceUserBean, DeviceUserCredential>> getDeviceUserList()
    {
        List<Pair<DeviceUserBean, DeviceUserCredential>> userList = new ArrayList<Pair<DeviceUserBean, DeviceUserCredential>>();
         SQLiteDatabase db = this.getReadableDatabase();
        if(db  != null && db.isOpen())
        {
            Cursor cursor = null;
             List<DeviceUserBean> devUserBeans = null;
            try {
                 cursor = db.rawQuery("select  * from " + DEVICEUSER_TABLE_NAME, null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                         while (!cursor.isAfterLast()) {
                            DeviceUserBean  userBean = new DeviceUserBean();
                            userBean.setId(cursor.getLong(cursor.getColumnIndexOrThrow(DEVICEUSER_ID)));
                            userBean.setUserName(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_USERNAME)));
                            userBean.setFullname(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_FULLNAME)));
                            userBean.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_DESCRIPTION)));
                            userBean.setTypeUser(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_TYPE)));
                            userBean.setIsActive(cursor.getInt(cursor.getColumnIndexOrThrow(DEVICEUSER_IS_ACTIVE)));
                            userBean.setLockMsg(cursor.getString(cursor.getColumnIndexOrThrow(DEVICEUSER_LOCK_MSG)));
                            userBean.setgroupPolicyRefId(cursor.getInt(cursor.getColumnIndexOrThrow(DEVICEUSER_GROUP_POLICY_REF_ID)));
                            userBean.setUserCredRefId(cursor.getInt(cursor.getColumnIndexOrThrow(DEVICEUSER_CRED_REF_ID)));
                            userBean.setDatetimeLDAPValidation(cursor.getLong(cursor.getColumnIndexOrThrow(DEVICEUSER_LAST_LDAP_VALIDATION)));

                            // Created lazily, but the loop below runs only after a positive row
                            // count, so it is set by then.
                            if (devUserBeans == null) devUserBeans = new ArrayList<DeviceUserBean>();
                            devUserBeans.add(userBean);
                            cursor.moveToNext();
                        }
                        cursor.close();

                        for (DeviceUserBean userBean : devUserBeans) {
                            Cursor cursorCred = db.query(DEVICEUSERCRED_TABLE_NAME, new String[]{DEVICEUSERCRED_ID, DEVICEUSERCRED_CREDENTIAL_NAME, DEVICEUSERCRED_VALUE}
                                    , DEVICEUSERCRED_ID + " = '" + userBean.getId() + "'", null, null, null, null);
                            cursorCred.moveToFirst();
                            DeviceUserCredential userCred = null;
                            // A credential bean exists only when rows exist, the same
                            // null-for-none rule as getUserCredential.
                            if(cursorCred.getCount() > 0) {
                                userCred = new DeviceUserCredential();
                                userCred.setUserID(userBean.getId());
                            }

                            while (!cursorCred.isAfterLast()) {
                                String userCredValue = cursorCred.getString(cursorCred.getColumnIndexOrThrow(DEVICEUSERCRED_VALUE));
                                if(userCredValue != null) {
                                    // Each value is parsed and written back as a string, so a row
                                    // with invalid JSON throws and ends the whole scan through the
                                    // outer catch. Null values are skipped.
                                    JSONObject jsonObject = new JSONObject(userCredValue);
                                    String credName = cursorCred.getString(cursorCred.getColumnIndexOrThrow(DEVICEUSERCRED_CREDENTIAL_NAME));
                                    userCred.addCredentialItem(credName, jsonObject.toString());
                                    Log.d("CommanderLink", "Return user Credential Name" + credName);
                                }
                                cursorCred.moveToNext();
                            }
                            cursorCred.close();

                            // One pair per user, in the user table's order, even when the
                            // credential part is null.
                            userList.add(new Pair<DeviceUserBean, DeviceUserCredential>(userBean, userCred));
                        }
                    }
            }catch (Exception ex) {
                ex.printStackTrace();
              }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            db.close();
        }
        return userList;
    }

    /**
     * Works out a user's pending actions: "mustChangePasswordFlag", "mustEnrollBiometricFlag",
     * both joined by "|", or an empty string. Flags come from credential JSON. The enrol flag is
     * also forced when the user has fewer biometric entries than the group's biometricsPolicy
     * requires.
     */
    public String getUserRequireAction (DeviceUserBean userBean)
    {
        String userReqAction = "";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db  != null && db.isOpen()) {

            Cursor cursorCred = db.query(DEVICEUSERCRED_TABLE_NAME, new String[]{DEVICEUSERCRED_ID, DEVICEUSERCRED_CREDENTIAL_NAME, DEVICEUSERCRED_VALUE},
                    DEVICEUSERCRED_ID + " = '" + userBean.getId() + "'", null, null, null, null);
            cursorCred.moveToFirst();
            DeviceUserCredential userCred = null;
            if (cursorCred.getCount() > 0) {
                userCred = new DeviceUserCredential();
                userCred.setUserID(userBean.getId());
            }
            String passwordExpires = "";
            String biometricEnroll = "";
            int biometricCount = 0;

            while (!cursorCred.isAfterLast()) {

                String credName = cursorCred.getString(cursorCred.getColumnIndexOrThrow(DEVICEUSERCRED_CREDENTIAL_NAME));
                String userCredValue = cursorCred.getString(cursorCred.getColumnIndexOrThrow(DEVICEUSERCRED_VALUE));

                // Flags are read from every credential row, so a later row's value overwrites an
                // earlier one. The biometric count comes only from the row named biometricsCred.
                if(userCredValue != null) {
                    try {
                        if (credName.equalsIgnoreCase("biometricsCred")) {
                            JSONObject jsonObject = new JSONObject(userCredValue);
                            if (jsonObject.has("biometricsList")) {
                                JSONArray biometricList = jsonObject.getJSONArray("biometricsList");
                                if (biometricList != null) {
                                    // Counts list entries whether or not each carries template
                                    // data; getUserList instead checks biometricData.
                                    biometricCount = biometricList.length();
                                }

                            }
                        }
                        JSONObject jsonObject = new JSONObject(userCredValue);
                        if (jsonObject.has("mustChangePasswordFlag")) {
                            // optString returns the value as text, so a flag stored as 1 or as "1"
                            // matches the later "1" test, while true does not.
                            passwordExpires = jsonObject.optString("mustChangePasswordFlag");
                        }
                        if (jsonObject.has("mustEnrollBiometricFlag")) {
                            biometricEnroll = jsonObject.optString("mustEnrollBiometricFlag");
                        }
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                cursorCred.moveToNext();
            }
            cursorCred.close();

            Cursor userGroupCursor = db.query(USERGROUPPOLICY_TABLE_NAME,
                    new String[]{USERGROUPPOLICY_ID ,USERGROUPPOLICY_NAME, USERGROUPPOLICY_DESC, USERGROUPPOLICY_ADMIN_ID,
                            USERGROUPPOLICY_IS_ACTIVE, USERGROUPPOLICY_VAL_THRESHOLD,USERGROUPPOLICY_MAX_FAIL,
                            USERGROUPPOLICY_TIMEOUT_AUTHENTICATION, USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT}
                    , USERGROUPPOLICY_ID  + " = '" + userBean.getgroupPolicyRefId() +"'" , null, null, null, null);
            userGroupCursor.moveToFirst();
            int validationThreshold = 0;
            while(!userGroupCursor.isAfterLast()) {
                validationThreshold = userGroupCursor.getInt(userGroupCursor.getColumnIndexOrThrow(USERGROUPPOLICY_VAL_THRESHOLD));
                userGroupCursor.moveToNext();
            }
            userGroupCursor.close();
            int fingerCount = 0;

            // Only the biometricsPolicy row of the user's group affects the result; other policy
            // rows are read and passed over.
            Cursor policyCursor = db.query(CREDENTIAL_POLICY_TABLE_NAME,
                    new String[]{CREDENTIAL_POLICY_ID ,CREDENTIAL_POLICY_NAME, CREDENTIAL_POLICY_VALUES}
                            , CREDENTIAL_POLICY_ID  + " = '" + userBean.getgroupPolicyRefId() + "'", null, null, null, null);
                policyCursor.moveToFirst();
                while(!policyCursor.isAfterLast()) {
                    String policyName = policyCursor.getString(policyCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_NAME));
                    String policyValues = policyCursor.getString(policyCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_VALUES));

                    if(policyName.equalsIgnoreCase("biometricsPolicy")){
                        try {
                            JSONObject jsonObject = new JSONObject(policyValues);
                            // An unreadable policy sets the requirement to 0, and since a count is
                            // never negative, the enrol flag is then not forced.
                            fingerCount = jsonObject.getInt("fingerToAuthenticate");
                        }catch (Exception ex) {ex.printStackTrace(); fingerCount = 0;}
                        // fewer enrolled fingers than required for authentication
                        if (biometricCount < fingerCount) {
                            biometricEnroll = "1";
                        }
                    }
                    policyCursor.moveToNext();
                 }

            policyCursor.close();
            db.close();

            // Example: one enrolled entry, a policy asking for 2 fingers and
            // mustChangePasswordFlag "0". The policy check forces biometricEnroll to "1", and the
            // result is "mustEnrollBiometricFlag".
            if(passwordExpires.equalsIgnoreCase("1") && biometricEnroll.equalsIgnoreCase("1")) {
                userReqAction = "mustChangePasswordFlag|mustEnrollBiometricFlag";
            }else if (passwordExpires.equalsIgnoreCase("1")) {
                userReqAction = "mustChangePasswordFlag";
            }else if (biometricEnroll.equalsIgnoreCase("1")){
                userReqAction = "mustEnrollBiometricFlag";
           }

         }
        return userReqAction;
    }

    /**
     * Lists the id of every group row, active or not, in table order; the other selected columns
     * are not read.
     */
    public List<Integer> getUserGroup()
    {

         SQLiteDatabase db = this.getReadableDatabase();
        List<Integer> userGroupIdList = new ArrayList<Integer>();

        Cursor resultCursor= db.query(USERGROUPPOLICY_TABLE_NAME,
                    new String[] {USERGROUPPOLICY_ID,USERGROUPPOLICY_NAME, USERGROUPPOLICY_DESC, USERGROUPPOLICY_ADMIN_ID,
                            USERGROUPPOLICY_IS_ACTIVE,USERGROUPPOLICY_VAL_THRESHOLD,USERGROUPPOLICY_MAX_FAIL, USERGROUPPOLICY_TIMEOUT_AUTHENTICATION,
                            USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT }
                    ,null,null,null,null,null);
        if(resultCursor != null) {
            resultCursor.moveToFirst();

            while (!resultCursor.isAfterLast()) {

                userGroupIdList.add(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_ID)));
                resultCursor.moveToNext();
            }
        }

        resultCursor.close();
        db.close();

        return userGroupIdList;

    }

    /**
     * Lists the ids of users whose group reference equals groupId. An unknown group gives an empty
     * list.
     */
    public List<Integer> getUserIdBelongGroup(int groupId)
    {
         List<Integer> listUser = new ArrayList<Integer>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches on the group reference column; the extra columns selected are not read.
        Cursor resultCursor = db.query(DEVICEUSER_TABLE_NAME,
                new String[]{DEVICEUSER_ID ,DEVICEUSER_USERNAME, DEVICEUSER_FULLNAME, DEVICEUSER_DESCRIPTION,
                        DEVICEUSER_TYPE, DEVICEUSER_GROUP_POLICY_REF_ID,DEVICEUSER_CRED_REF_ID}
                , DEVICEUSER_GROUP_POLICY_REF_ID  + " = '" + groupId +"'", null, null, null, null);
        if(resultCursor != null) {
            resultCursor.moveToFirst();

            while (!resultCursor.isAfterLast()) {
                listUser.add(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(DEVICEUSER_ID)));
                resultCursor.moveToNext();
            }
        }

        resultCursor.close();
        db.close();

        return listUser;
    }

    /**
     * Loads a group and its credential policies, fetching the policies only when the group row
     * exists. Returns null for an unknown id. A policy whose value is not valid JSON is logged and
     * left out.
     */
    public DeviceUserGroupPolicy getGroupPolicy(int groupId)
    {

        SQLiteDatabase db = this.getReadableDatabase();
        DeviceUserGroupPolicy deviceUserGroupPolicy = null;

        Cursor resultCursor= db.query(USERGROUPPOLICY_TABLE_NAME,
                new String[] {USERGROUPPOLICY_ID,USERGROUPPOLICY_NAME, USERGROUPPOLICY_DESC, USERGROUPPOLICY_ADMIN_ID,
                        USERGROUPPOLICY_IS_ACTIVE,USERGROUPPOLICY_VAL_THRESHOLD,USERGROUPPOLICY_MAX_FAIL, USERGROUPPOLICY_TIMEOUT_AUTHENTICATION,
                        USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT }
                ,USERGROUPPOLICY_ID  + " = '" + groupId +"'",null,null,null,null);
        if(resultCursor != null){
            resultCursor.moveToFirst();
            // The id is the primary key, so at most one row matches and the loop runs once or not
            // at all.
            while(!resultCursor.isAfterLast()) {
                deviceUserGroupPolicy = new DeviceUserGroupPolicy();
                deviceUserGroupPolicy.setGroupID(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_ID)));
                deviceUserGroupPolicy.setGroupName(resultCursor.getString(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_NAME)));
                deviceUserGroupPolicy.setGroupDesciption(resultCursor.getString(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_DESC)));
                deviceUserGroupPolicy.setGroupAdminId(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_ADMIN_ID)));
                deviceUserGroupPolicy.setActive(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_IS_ACTIVE)) > 0);
                deviceUserGroupPolicy.setValidationThresholdScore(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_VAL_THRESHOLD)));
                deviceUserGroupPolicy.setMaxFailAttempt(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_MAX_FAIL)));
                deviceUserGroupPolicy.setTimeOutSecond(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_TIMEOUT_AUTHENTICATION)));
                deviceUserGroupPolicy.setNumFailLockAccount(resultCursor.getInt(resultCursor.getColumnIndexOrThrow(USERGROUPPOLICY_NUMBERFAIL_LOCKACCOUNT)));

                resultCursor.moveToNext();
            }
            resultCursor.close();

            // For an unknown id this skips the policy query and the method returns null.
            if(deviceUserGroupPolicy != null)
            {
                Cursor policyCursor = db.query(CREDENTIAL_POLICY_TABLE_NAME,
                        new String[]{CREDENTIAL_POLICY_ID ,CREDENTIAL_POLICY_NAME, CREDENTIAL_POLICY_VALUES}
                        , CREDENTIAL_POLICY_ID  + " = '" + deviceUserGroupPolicy.getGroupID() +"'", null, null, null, null);
                policyCursor.moveToFirst();

                while(!policyCursor.isAfterLast()) {
                    String policyName = policyCursor.getString(policyCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_NAME));
                    String policyValues = policyCursor.getString(policyCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_VALUES));

                    if (deviceUserGroupPolicy != null) {
                        try {
                            deviceUserGroupPolicy.addCredentialPolicy(policyName, new JSONObject(policyValues));
                            Log.d("CommanderLink", "DB Policy name" + policyName + "Policy ref ID" + deviceUserGroupPolicy.getGroupID() + " Policy name = " + policyName + " Policy Value " + policyValues);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    policyCursor.moveToNext();
                }
                policyCursor.close();
            }
        }
        db.close();
        return  deviceUserGroupPolicy;
    }

    /**
     * Finds a user by logon name, comparing only the part before the first '@' and ignoring case.
     * "op1@site" matches a stored "OP1" or "op1@other". Returns the first matching id, or -1 when
     * none matches or no handle is open.
     */
    public long getUserIdFromLogonInfo(String logonName)
    {
        long id = -1;

        SQLiteDatabase db = this.getReadableDatabase();
        if(db  != null && db.isOpen())
        {
            // Reads every user and compares in Java. The loop stops at the first match, so earlier
            // rows win over later ones with the same name part.
            Cursor resultCursor  = db.query(DEVICEUSER_TABLE_NAME,
                    new String[]{DEVICEUSER_ID, DEVICEUSER_USERNAME, DEVICEUSER_FULLNAME, DEVICEUSER_DESCRIPTION,
                            DEVICEUSER_TYPE, DEVICEUSER_GROUP_POLICY_REF_ID, DEVICEUSER_CRED_REF_ID}
                    , null, null, null, null, null);

            if (resultCursor != null) {
                resultCursor.moveToFirst();
                boolean bFound = false;
                while (!resultCursor.isAfterLast() && !bFound) {
                    // column 1 is the user name, column 0 the id
                    String storedName = resultCursor.getString(1);
                    // split puts the text before the first '@' at index 0, and a name with no '@'
                    // stays whole.
                    String[] array = storedName.split("@");
                    String[] logonNameArray = logonName.split("@");
                    String currUserName = array[0];
                    String currLogonName = logonNameArray[0];
                    if (currUserName.equalsIgnoreCase(currLogonName)) {
                        bFound = true;
                        id = resultCursor.getLong(0);
                    }
                    resultCursor.moveToNext();
                }
            }
            resultCursor.close();
            db.close();
        }
        return  id;
    }

    /**
     * Rewrites the whole user row by id, including the LDAP validation time that addDeviceUser
     * leaves out. Returns true when replace gives a positive row id, which for this table is the
     * user id. Returns false when replace fails or no handle was open.
     */
    public boolean updateDeviceUser(DeviceUserBean deviceUser) {
        long rowId = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null && db.isOpen()) {

            ContentValues userValue = new ContentValues();
            userValue.clear();

            userValue.put(DEVICEUSER_ID, deviceUser.getId());
            userValue.put(DEVICEUSER_USERNAME, deviceUser.getUserName());
            userValue.put(DEVICEUSER_FULLNAME, deviceUser.getFullname());
            userValue.put(DEVICEUSER_DESCRIPTION, deviceUser.getDescription());
            userValue.put(DEVICEUSER_TYPE, deviceUser.getTypeUser());
            userValue.put(DEVICEUSER_IS_ACTIVE, deviceUser.getIsActive());
            userValue.put(DEVICEUSER_CRED_REF_ID, deviceUser.getUserCredRefId());
            userValue.put(DEVICEUSER_GROUP_POLICY_REF_ID, deviceUser.getgroupPolicyRefId());
            userValue.put(DEVICEUSER_LOCK_MSG, deviceUser.getLockMsg());
            userValue.put(DEVICEUSER_LAST_LDAP_VALIDATION, deviceUser.getDatetimeLDAPValidation());

            // Replace on the id primary key inserts a new user or overwrites the existing row with
            // that id.
            rowId = db.replace(DEVICEUSER_TABLE_NAME, null, userValue);
            db.close();
        }
        return rowId > 0;
    }

    /**
     * Collects the distinct fingerToAuthenticate values from the biometricsPolicy of every active
     * group. optInt yields 0 for a missing count, so 0 can appear in the set. Policies whose JSON
     * does not parse are skipped silently. No active groups gives an empty set.
     */
    public HashSet<Integer> GetListBiometricValidation()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Integer> policyIdList = null;
        HashSet<Integer> authenticationCountList = new HashSet<Integer> ();      // only need unique values
        if(db != null && db.isOpen()) {

            Cursor policyCursor = db.query(USERGROUPPOLICY_TABLE_NAME,
                    new String[]{USERGROUPPOLICY_ID, USERGROUPPOLICY_IS_ACTIVE}
                    , null, null, null, null, null);
            policyCursor.moveToFirst();

            while (!policyCursor.isAfterLast()) {
                // The id is read as text and turned back into a number with Integer.valueOf; the
                // values written by addUserGroupPolicy are integers.
                String policyId = policyCursor.getString(policyCursor.getColumnIndexOrThrow(USERGROUPPOLICY_ID));
                String isActive = policyCursor.getString(policyCursor.getColumnIndexOrThrow(USERGROUPPOLICY_IS_ACTIVE));
                // getString on a stored 1 gives "1". A stored 0, or any other text, leaves the
                // group out.
                if (isActive.equalsIgnoreCase("1")) {
                    if (policyIdList == null)
                        policyIdList = new ArrayList<Integer>();
                    policyIdList.add(Integer.valueOf(policyId));
                }
                policyCursor.moveToNext();
            }
            policyCursor.close();

            if (policyIdList != null) {
                for (int currPolicyId : policyIdList) {
                    Cursor credPolicyCursor = db.query(CREDENTIAL_POLICY_TABLE_NAME,
                            new String[]{CREDENTIAL_POLICY_ID, CREDENTIAL_POLICY_NAME, CREDENTIAL_POLICY_VALUES}
                            , CREDENTIAL_POLICY_ID + " = '" + currPolicyId + "'", null, null, null, null);
                    credPolicyCursor.moveToFirst();
                    while (!credPolicyCursor.isAfterLast()) {
                        String policyName = credPolicyCursor.getString(credPolicyCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_NAME));
                        String policyValue = credPolicyCursor.getString(credPolicyCursor.getColumnIndexOrThrow(CREDENTIAL_POLICY_VALUES));
                        if (policyName.equalsIgnoreCase("biometricsPolicy")) {
                            try {
                                JSONObject jo = new JSONObject(policyValue);
                                int fingerCount = jo.optInt("fingerToAuthenticate");
                                // The HashSet keeps one entry per distinct count: groups requiring
                                // 2, 2 and 3 fingers give {2, 3}.
                                authenticationCountList.add(fingerCount);
                            }catch (Exception ex) {}
                        }
                        credPolicyCursor.moveToNext();
                    }
                    credPolicyCursor.close();
                }
            }
            db.close();
        }
        return authenticationCountList;
    }

}
