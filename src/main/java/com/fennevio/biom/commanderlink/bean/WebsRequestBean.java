/*
 * Models an incoming web request: header fields, a route, key/value params, payload info and a
 * list of data entries. A payload split into numbered packages is fed to addOnePackage until it
 * reports completion, then composeOneWholeRequest joins the parts in number order into one base64
 * data entry. The index-based getters and setters reach into the parsed form fields of a given
 * data entry. The nested classes are inner classes, so Data needs an enclosing request and
 * NormalData needs an enclosing Content.
 */
package com.fennevio.biom.commanderlink.bean;

import com.fennevio.biom.commanderlink.util.LogUtil;
import com.fennevio.biom.commanderlink.util.MyDateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsRequestBean extends LocalCommandBean {

    /**
     * JSON key names for request fields; NormalData(String) reads the same literal keys.
     */
    public static final String WEBS_COMMAND_REQUEST_USERNAME = "userName";
    public static final String WEBS_COMMAND_REQUEST_PASSWORD = "password";

    public static final String WEBS_COMMAND_REQUEST_BIOMETRIC_KIND = "kind";
    public static final String WEBS_COMMAND_REQUEST_BIOMETRIC_POSITION = "position";
    public static final String WEBS_COMMAND_REQUEST_BIOMETRIC_DATA = "data";
    public static final String WEBS_COMMAND_REQUEST_BIOMETRIC_FORMAT = "format";
    public static final String WEBS_COMMAND_REQUEST_BIOMETRIC_FORMATID = "formatID";
    public static final String WEBS_COMMAND_REQUEST_CURRENTPASSWROD = "currentPassword";
    public static final String WEBS_COMMAND_REQUEST_NEWPASSWORD = "newPassword";

    // Header
    private String apiVersion;
    private String requestId;
    private String replyId;
    private String validationToken;
    private String replyAction;
    private String method;


    /**
     * The constructor sets these flags: no params, no data, and a true exec status.
     */
    private boolean hasParams;
    private boolean execStatus;
    private boolean hasData;


    private String type;

    /**
     * Maps package number to its content; the size of this map counts the distinct packages
     * received so far.
     */
    private HashMap<Integer, String> hasReceivedNumberList = new HashMap<Integer, String>();

    /**
     * These members start as empty instances, but their setters accept any value, including null.
     */
    Route route = new Route();

    List<Param> param = new ArrayList<Param>();

    DataPayloadInfo dataPayloadInfo = new DataPayloadInfo();

    List<Data> data = new ArrayList<Data>();


    public WebsRequestBean() {
        hasParams = false;
        execStatus = true;
        hasData = false;
    }


    // returns true once all expected packages have been received
    public boolean addOnePackage(int number, String type, String onePackage) {
        // The type is overwritten on every call, so the last package's type decides how
        // composeOneWholeRequest joins the parts.
        this.type = type;

        // Only an upper bound is checked. A number seen before is ignored and keeps its first
        // content, so resends do not inflate the count.
        if (!hasReceivedNumberList.containsKey(number) && number <= dataPayloadInfo.totalExpectPackage) {
            hasReceivedNumberList.put(number, onePackage);
        }

        // With 3 expected, packages 1, 3, 2 return false, false, true. With the default of 0
        // expected, the first call already returns true.
        if (hasReceivedNumberList.size() >= dataPayloadInfo.totalExpectPackage) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the "base64" type produces output; any other type leaves the data list unchanged.
     */
    public void composeOneWholeRequest() {

        if ("base64".equals(this.type)) {
            Data obj = new Data();
            obj.type = this.type;
            obj.content.dataBase64 = new String();
            // packages are numbered from 1
            for (int i = 0; i < hasReceivedNumberList.size(); i++) {
                // For keys 1, 2 and 3 this joins "p1"+"p2"+"p3". A missing number between them
                // would append the text "null", since get returns null.
                obj.content.dataBase64 = obj.content.dataBase64 + hasReceivedNumberList.get(i + 1);
            }
            // The result is appended to the list, so each further call adds another whole entry.
            data.add(obj);
        }


    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public String getValidationToken() {
        return validationToken;
    }

    public void setValidationToken(String validationToken) {
        this.validationToken = validationToken;
    }

    public String getReplyAction() {
        return replyAction;
    }

    public void setReplyAction(String replyAction) {
        this.replyAction = replyAction;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean getHasParams() {
        return hasParams;
    }

    public void setHasParams(boolean hasParams) {
        this.hasParams = hasParams;
    }

    public List<Param> getParams() {
        return param;
    }

    public void setParams(List<Param> param) {
        this.param = param;
    }

    public boolean getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(boolean execStatus) {
        this.execStatus = execStatus;
    }

    public boolean getHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public DataPayloadInfo getDataPayloadInfo() {
        return dataPayloadInfo;
    }

    public void setDataPayloadInfo(DataPayloadInfo dataPayloadInfo) {
        this.dataPayloadInfo = dataPayloadInfo;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    public void addData(Data keyvalue) {
        this.data.add(keyvalue);
    }

    /**
     * The command name and the method header share the same field.
     */
    @Override
    public String getCommandName() {
        return method;
    }

    @Override
    public void setCommandName(String commandName) {
        this.method = commandName;
    }

    /**
     * These accessors throw if the index is out of range, or if the entry's normalData was never
     * assigned, since it defaults to null.
     */
    public String getPassword(int index) {
        return data.get(index).content.normalData.password;
    }

    public void setPassword(int index, String password) {
        data.get(index).content.normalData.password = password;
    }

    public String getBiometricKind(int index) {
        return data.get(index).content.normalData.biometricKind;
    }

    public void setBiometricKind(int index, String biometricKind) {
        data.get(index).content.normalData.biometricKind = biometricKind;
    }

    public String getBiometricPosition(int index) {
        return data.get(index).content.normalData.biometricPosition;
    }

    public void setBiometricPosition(int index, String biometricPosition) {
        data.get(index).content.normalData.biometricPosition = biometricPosition;
    }

    public String getBiometricData(int index) {
        return data.get(index).content.normalData.biometricData;
    }

    public void setBiometricData(int index, String biometricData) {
        data.get(index).content.normalData.biometricData = biometricData;
    }

    public String getBiometricFormat(int index) {
        return data.get(index).content.normalData.biometricFormat;
    }

    public void setBiometricFormat(int index, String biometricFormat) {
        data.get(index).content.normalData.biometricFormat = biometricFormat;
    }

    public String getBiometricFormatId(int index) {
        return data.get(index).content.normalData.biometricFormatId;
    }

    public void setBiometricFormatId(int index, String biometricFormatId) {
        data.get(index).content.normalData.biometricFormatId = biometricFormatId;
    }

    public String getBiometricUpdateDate(int index) {
        return data.get(index).content.normalData.biometricUpdateDate;
    }

    public void setBiometricUpdateDate(int index, String biometricUpdateDate) {
        data.get(index).content.normalData.biometricUpdateDate = biometricUpdateDate;
    }

    public String getCurrentPassword(int index) {
        return data.get(index).content.normalData.currentPassword;
    }

    public void setCurrentPassword(int index, String currentPassword) {
        data.get(index).content.normalData.currentPassword = currentPassword;
    }

    public String getNewPassword(int index) {
        return data.get(index).content.normalData.newPassword;
    }

    public void setNewPassword(int index, String newPassword) {
        data.get(index).content.normalData.newPassword = newPassword;
    }


    /**
     * Holds one request parameter whose value may carry several comma-separated items.
     */
    class Param {
        public String key;
        public List<String> val = new ArrayList<String>();

        /**
         * Appends the pieces without clearing earlier ones: "a,b" adds "a" and "b". A null
         * argument adds nothing, and String.split drops trailing empty pieces, so "a,," adds only
         * "a".
         */
        public void val(String v) {
            if (v != null) {
                String arry[] = v.split(",");
                for (int i = 0; i < arry.length; i++) {
                    val.add(arry[i]);
                }
            }
        }
    }

    /**
     * The request's source and destination; the no-argument constructor leaves both null.
     */
    public class Route {
        Route() {

        }

        Route(String s, String d) {
            src = s;
            dest = d;
        }

        public String src;

        public String dest;

    }

    /**
     * addOnePackage reads only totalExpectPackage from this; the order, compression, encryption
     * and checksum fields are only stored here.
     */
    public class DataPayloadInfo {
        public int totalExpectPackage;

        public int packageOrder;

        public String dataCompression;


        public PackageEncrypt packageEncrypt = new PackageEncrypt();


        public String md5sum;

        public class PackageEncrypt {
            public String encrypted;

            public String algorithm;

            public String encryptedKey;

            public String base64ncryptedKey;

        }

    }

    /**
     * A data entry holds either a joined base64 payload in dataBase64 or parsed form fields in
     * normalData.
     */
    public class Data {
        public Data() {

        }

        public String type;

        public Content content = new Content();


        public class Content {

            /**
             * Null until composeOneWholeRequest fills it, and it stays null for entries that do
             * not come from packages.
             */
            public String dataBase64 = null;

            public NormalData normalData;


            public class NormalData {
                /**
                 * The date is stamped on creation; every other field starts at its default.
                 */
                NormalData() {


                    this.biometricUpdateDate = MyDateUtil.getDateEN();
                }

                /**
                 * Missing keys become "" through optString. Invalid JSON is logged, and all
                 * fields, including the update date, stay null because the stamp comes after
                 * parsing.
                 */
                NormalData(String jsonData) {
                    try {

                        JSONObject obj = new JSONObject(jsonData);

                        userName = obj.optString("userName");
                        password = obj.optString("password");
                        biometricKind = obj.optString("kind");
                        biometricPosition = obj.optString("position");
                        biometricData = obj.optString("data");
                        biometricFormat = obj.optString("format");
                        biometricFormatId = obj.optString("formatID");

                        newPassword = obj.optString("newPassword");
                        currentPassword = obj.optString("currentPassword");


                        this.biometricUpdateDate = MyDateUtil.getDateEN();

                    } catch (JSONException e) {
                        LogUtil.ex("exception", "NormalData", e);
                    }

                }

                /**
                 * Neither constructor sets this, so it stays 0 unless assigned.
                 */
                public long Id;

                public String userName;
                public String password;

                public String biometricKind;
                public String biometricPosition;
                public String biometricData;
                public String biometricFormat;
                public String biometricFormatId;
                public String biometricUpdateDate;

                public String newPassword;
                public String currentPassword;

            }
        }
    }
}
