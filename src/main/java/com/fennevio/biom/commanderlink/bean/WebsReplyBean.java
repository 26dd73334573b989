/*
 * Builds the JSON reply messages sent back for one request, with routing and encryption settings
 * copied from that request. Callers fill in status, parameters and records; each record passed to
 * addData has all its values AES-encrypted in place before it is stored. getReplies then splits
 * the stored records into packages by their estimated length and builds one reply envelope per
 * package with generateReplyObject. addReplyData fills each envelope's data section in the layout
 * that replyDataType selects: a plain JSON array, a zipped JSON array, or zipped concatenated
 * base64 text. The data list, replyDataType and hasData are shared state between these steps, so
 * records must be added before getReplies is called.
 */
package com.fennevio.biom.commanderlink.bean;

import com.fennevio.biom.commanderlink.util.LogUtil;
import com.fennevio.biom.commanderlink.util.SecurityUtil;
import com.fennevio.biom.commanderlink.util.ZipUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebsReplyBean extends LocalCommandBean {
    /**
     * These key names are the same ones that NormalData's parser reads and packDataPayload writes,
     * where they appear as string literals rather than through these constants.
     */
    public static final String WEBS_COMMAND_REPLY_SUCCESS = "success";
    public static final String WEBS_COMMAND_REPLY_ID = "id";
    public static final String WEBS_COMMAND_REPLY_USERNAME = "userName";
    public static final String WEBS_COMMAND_REPLY_HASBIOMETRIC = "hasBiometric";
    public static final String WEBS_COMMAND_REPLY_ISVALIDUSER = "isValidUser";
    public static final String WEBS_COMMAND_REPLY_MUSTCHANGEPASSWORD = "mustChangePassword";
    public static final String WEBS_COMMAND_REPLY_MUSTENROLLBIOMETRIC = "mustEnrollBiometric";
    public static final String WEBS_COMMAND_REPLY_BIOMETRIC_KIND = "kind";
    public static final String WEBS_COMMAND_REPLY_BIOMETRIC_POSITION = "position";
    public static final String WEBS_COMMAND_REPLY_BIOMETRIC_FORMAT = "format";
    public static final String WEBS_COMMAND_REPLY_BIOMETRIC_FORMATID = "formatID";
    public static final String WEBS_COMMAND_REPLY_BIOMETRIC_DATA = "data";
    public static final String WEBS_COMMAND_REPLY_BIOMETRIC_MODIFIEDDATE = "biometricModifiedDate";
    public static final String WEBS_COMMAND_REPLY_EXTDATA_DEFID = "definitionId";
    public static final String WEBS_COMMAND_REPLY_EXTDATA_EXTTYPE = "extType";
    public static final String WEBS_COMMAND_REPLY_EXTDATA_EXTKEY = "extKey";
    public static final String WEBS_COMMAND_REPLY_EXTDATA_EXTLABLE = "extLable";
    public static final String WEBS_COMMAND_REPLY_EXTDATA_EXTVALUE = "extValue";
    public static final String WEBS_COMMAND_REPLY_EXTDATA_EXTORDER = "extFieldDisOrder";
    public static final String WEBS_COMMAND_REPLY_EXTDATA_DESTTYPE = "destinationType";
    public static final String WEBS_COMMAND_REPLY_EXTDATA_DESTKEY = "destinationKey";
    public static final String WEBS_COMMAND_REPLY_TYPEUSER = "userType";
    public static final String WEBS_COMMAND_REPLY_LOGONMETHOD = "userLogonMethod";
    public static final String WEBS_COMMAND_REPLY_FAILURE_INFORMATION = "failureInformation";
    /**
     * Threshold for one package, 1024 * 1024 = 1048576, compared in getReplies against the summed
     * length() estimates, which count characters rather than encoded bytes.
     */
    private static final int PACKAGE_DATA_SIZE = 1024 * 1024; //1MB

    private String apiVersion;
    private String requestId;
    private String replyId;
    private String validationToken;
    private String replyAction;
    /**
     * Chooses the data layout in addReplyData: "xml" is a plain JSON array, "base64/xml" is a
     * zipped JSON array, and "base64" is zipped concatenated base64 text; getReplies may switch
     * "xml" to "base64/xml".
     */
    private String replyDataType = "xml";

    /**
     * Source and destination written into each envelope's route object; src is always "webs" after
     * either constructor runs, and the no-argument form leaves dest null.
     */
    public class Route {
        public String src;
        public String dest;
        public Route(){
            src="webs";
        }
        /**
         * Used by setRoute, which swaps in a fresh Route instead of changing the current one.
         */
        Route(String dest){
            this.src="webs";
            this.dest=dest;
        }
    }
    Route route = new Route();
    private String method;
    private boolean hasParams=false;
    /**
     * One key and its values, written into the envelope's "parms" array only when hasParams is
     * true.
     */
    public class Param {
        public String key;
        public List<String> val = new ArrayList<String>();//one or multiple values
        /**
         * Appends rather than replaces, and a null argument adds nothing; String.split drops
         * trailing empty pieces, so "a,b," adds two values, a and b, while "" adds one empty
         * value.
         */
        public void val(String values) {
            if(values != null) {
                String[] list = values.split(",");
                for(int i = 0; i< list.length; i++) {
                    val.add(list[i]);
                }
            }
        }
    }
    /**
     * Left empty by the constructor; it is only read when hasParams is set.
     */
    List<Param> param = new ArrayList<>();

    /**
     * Written into every package envelope unchanged; a null feedbackMsg means org.json's put drops
     * the key.
     */
    private boolean execStatus = true;
    private String feedbackMsg;

    /**
     * Recomputed from dataLenth on every getReplies call, so any value set before that call is
     * overwritten.
     */
    private boolean hasData = false;
    /**
     * Per-package header; packageOrder and totalExpectPackage here stay at 1, because
     * generateReplyObject writes the real order and count into each envelope.
     */
    public class DataPayloadInfo {
        public int packageOrder;
        public int totalExpectPackage;
        /**
         * The encrypted and encryptedKey values are what addData passes to SecurityUtil.aesEncrypt
         * for every value it encrypts.
         */
        public class PackageEncrypt {
            public String algorithm;
            public String encrypted;
            public String encryptedKey;
        }
        public PackageEncrypt packageEncrypt = new PackageEncrypt();
        /**
         * Only the constructor's default; the envelope's compression and checksum are set per
         * package in addReplyData.
         */
        public String dataCompression = "none";
        public String md5sum;
    }
    DataPayloadInfo dataPayloadInfo = new DataPayloadInfo();

    /**
     * One reply record; type must be non-null before getReplies runs, because length() calls
     * type.length().
     */
    public class Data {
        public String type;
        public class Content {
            /**
             * Flat set of optional string fields; a null field is neither counted by length() nor
             * written by packDataPayload.
             */
            public class NormalData{
                public String id;
                public String logonMethod;
                public String isValidUser;
                public String success;
                public String mustChangePassword;
                public String mustEnrollBiometric;
                public String userName;
                public String hasBiometric;
                public String biometricKind;
                public String biometricPosition;
                public String biometricData;
                public String biometricFormatId;
                public String biometricFormat;
                public String biometricModifiedDate;
                public String definitionId;
                public String extType;
                public String extKey;
                public String extLable;
                public String extValue;
                public String extFieldDisOrder;
                public String destinationType;
                public String destinationKey;
                public String failureInformation;
                public String typeUser;
                public NormalData(){
                }
                /**
                 * Fills only the fields whose keys are present; optString turns non-string JSON
                 * values into text, so a boolean true becomes "true".
                 */
                public NormalData(String data){
                    try {
                        // Only this parse can throw JSONException here, so invalid input leaves
                        // every field null rather than a partial set.
                        JSONObject jsonObject = new JSONObject(data);
                        if(jsonObject.has("id"))
                            id = jsonObject.optString("id");
                        if(jsonObject.has("isValidUser"))
                            isValidUser = jsonObject.optString("isValidUser");
                        if(jsonObject.has("success"))
                            success = jsonObject.optString("success");
                        if(jsonObject.has("mustChangePassword"))
                            mustChangePassword = jsonObject.optString("mustChangePassword");
                        if(jsonObject.has("mustEnrollBiometric"))
                            mustEnrollBiometric = jsonObject.optString("mustEnrollBiometric");
                        if(jsonObject.has("userName"))
                            userName = jsonObject.optString("userName");
                        if(jsonObject.has("hasBiometric"))
                            hasBiometric = jsonObject.optString("hasBiometric");
                        if(jsonObject.has("kind"))
                            biometricKind = jsonObject.optString("kind");
                        if(jsonObject.has("position"))
                            biometricPosition = jsonObject.optString("position");
                        if(jsonObject.has("data"))
                            biometricData = jsonObject.optString("data");
                        if(jsonObject.has("format"))
                            biometricFormat = jsonObject.optString("format");
                        if(jsonObject.has("formatID"))
                            biometricFormatId = jsonObject.optString("formatID");
                        if(jsonObject.has("biometricModifiedDate"))
                            biometricModifiedDate = jsonObject.optString("biometricModifiedDate");
                        if(jsonObject.has("definitionId"))
                            definitionId = jsonObject.optString("definitionId");
                        if(jsonObject.has("extType"))
                            extType = jsonObject.optString("extType");
                        if(jsonObject.has("extKey"))
                            extKey = jsonObject.optString("extKey");
                        if(jsonObject.has("extLable"))
                            extLable = jsonObject.optString("extLable");
                        if(jsonObject.has("extValue"))
                            extValue = jsonObject.optString("extValue");
                        if(jsonObject.has("extFieldDisOrder"))
                            extFieldDisOrder = jsonObject.optString("extFieldDisOrder");
                        if(jsonObject.has("destinationType"))
                            destinationType = jsonObject.optString("destinationType");
                        if(jsonObject.has("destinationKey"))
                            destinationKey = jsonObject.optString("destinationKey");
                        if(jsonObject.has("failureInformation"))
                            failureInformation = jsonObject.optString("failureInformation");
                        if(jsonObject.has("userType"))
                            typeUser = jsonObject.optString("userType");
                    }catch (JSONException e){
                        LogUtil.ex("exception","NormalData",e);
                    }
                }
                /**
                 * Estimates the serialized size as each non-null value's length plus the length of
                 * its JSON key, leaving out quotes, colons and commas; for example userName
                 * "alice" adds 5 + 8 = 13.
                 */
                public long length(){
                    long length = 0;
                    if(id != null) length += id.length()+2;
                    if(isValidUser != null) length += isValidUser.length()+11;
                    if(success != null) length += success.length()+7;
                    if(mustChangePassword != null) length += mustChangePassword.length()+18;
                    if(mustEnrollBiometric != null) length += mustEnrollBiometric.length()+19;
                    if(userName != null) length += userName.length()+8;
                    if(hasBiometric != null) length += hasBiometric.length()+12;
                    if(biometricKind != null) length += biometricKind.length()+4;
                    if(biometricPosition != null) length += biometricPosition.length()+8;
                    if(biometricData != null) length += biometricData.length()+4;
                    if(biometricFormat != null) length += biometricFormat.length()+6;
                    if(biometricFormatId != null) length += biometricFormatId.length()+8;
                    if(biometricModifiedDate != null) length += biometricModifiedDate.length()+21;
                    if(definitionId != null) length += definitionId.length()+12;
                    if(extType != null) length += extType.length()+7;
                    if(extKey != null) length += extKey.length()+6;
                    if(extLable != null) length += extLable.length()+8;
                    if(extValue != null) length += extValue.length()+8;
                    if(extFieldDisOrder != null) length += extFieldDisOrder.length()+16;
                    if(destinationType != null) length += destinationType.length()+15;
                    if(destinationKey != null) length += destinationKey.length()+14;
                    if(failureInformation != null) length += failureInformation.length()+18;
                    if(typeUser != null) length += typeUser.length()+8;
                    return length;
                }
            }
            /**
             * When non-null, this text replaces normalData: addData encrypts only it, and length()
             * counts only it.
             */
            public String dataBase64 = null;
            public NormalData normalData = new NormalData();
            /**
             * Picks one source so a record is counted once; a record carrying base64 text is
             * measured only by that text, even if normalData fields are also set.
             */
            public long length(){
                if(dataBase64 != null) return dataBase64.length();
                else return normalData.length();
            }
        }
        public Content content = new Content();
        /**
         * Adds the record type's length to the content estimate; a null type throws
         * NullPointerException here.
         */
        long length(){
            return content.length()+type.length();
        }
    }
    /**
     * Records that have passed through addData, so their values are already ciphertext; setData
     * and the index setters below store values without that encryption.
     */
    private List <Data> data = new ArrayList <> ();

    /**
     * Copies the request's identity, token and encryption settings so that the reply matches the
     * request and addData can encrypt with the same transformation and key.
     */
    public WebsReplyBean(WebsRequestBean request) {
        this.apiVersion = request.getApiVersion();
        // The reply id takes the request id; the requestId field stays null unless setRequestId is
        // called, and a null value is then dropped from the envelope.
        this.replyId = request.getRequestId();
        this.validationToken = request.getValidationToken();
        this.replyAction = request.getReplyAction();
        // Reverses the route: the reply goes back to whatever the request named as its source.
        this.route.dest = request.getRoute().src;
        this.route.src = "webs";
        this.method = request.getMethod();
        this.hasParams = false;
        this.execStatus = true;
        // These payload defaults only describe a single package; getReplies sets the real package
        // count and order in each envelope.
        this.dataPayloadInfo.packageOrder = 1;
        this.dataPayloadInfo.totalExpectPackage = 1;
        this.dataPayloadInfo.dataCompression = "none";
        this.dataPayloadInfo.md5sum = "";
        this.dataPayloadInfo.packageEncrypt.algorithm = request.getDataPayloadInfo().packageEncrypt.algorithm;
        this.dataPayloadInfo.packageEncrypt.encrypted = request.getDataPayloadInfo().packageEncrypt.encrypted;
        this.dataPayloadInfo.packageEncrypt.encryptedKey = request.getDataPayloadInfo().packageEncrypt.encryptedKey;
        this.hasData = false;
    }

    /**
     * Encrypts the record's values in place, so the caller's object holds ciphertext afterwards
     * and adding the same object twice encrypts it twice.
     */
    public void addData(Data replyData) {
        try{
            // A record in normal form has each non-null field encrypted separately, so
            // packDataPayload can still write each under its own key.
            if(replyData.content.dataBase64 == null){
                if(replyData.content.normalData.id != null){
                    replyData.content.normalData.id = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.id);
                }
                if(replyData.content.normalData.isValidUser != null){
                    replyData.content.normalData.isValidUser = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.isValidUser);
                }
                if(replyData.content.normalData.success != null){
                    replyData.content.normalData.success = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.success);
                }
                if(replyData.content.normalData.mustChangePassword != null){
                    replyData.content.normalData.mustChangePassword = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.mustChangePassword);
                }
                if(replyData.content.normalData.mustEnrollBiometric != null){
                    replyData.content.normalData.mustEnrollBiometric = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.mustEnrollBiometric);
                }
                if(replyData.content.normalData.userName != null){
                    replyData.content.normalData.userName = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.userName);
                }
                if(replyData.content.normalData.hasBiometric != null){
                    replyData.content.normalData.hasBiometric = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.hasBiometric);
                }
                if(replyData.content.normalData.biometricKind != null){
                    replyData.content.normalData.biometricKind = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.biometricKind);
                }
                if(replyData.content.normalData.biometricPosition != null){
                    replyData.content.normalData.biometricPosition = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.biometricPosition);
                }
                if(replyData.content.normalData.biometricData != null){
                    replyData.content.normalData.biometricData = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.biometricData);
                }
                if(replyData.content.normalData.biometricFormat != null){
                    replyData.content.normalData.biometricFormat = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.biometricFormat);
                }
                if(replyData.content.normalData.biometricFormatId != null){
                    replyData.content.normalData.biometricFormatId = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.biometricFormatId);
                }
                if(replyData.content.normalData.biometricModifiedDate != null){
                    replyData.content.normalData.biometricModifiedDate = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.biometricModifiedDate);
                }
                if(replyData.content.normalData.definitionId != null){
                    replyData.content.normalData.definitionId = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.definitionId);
                }
                if(replyData.content.normalData.extType != null){
                    replyData.content.normalData.extType = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.extType);
                }
                if(replyData.content.normalData.extKey != null){
                    replyData.content.normalData.extKey = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.extKey);
                }
                if(replyData.content.normalData.extLable != null){
                    replyData.content.normalData.extLable = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.extLable);
                }
                if(replyData.content.normalData.extValue != null){
                    replyData.content.normalData.extValue = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.extValue);
                }
                if(replyData.content.normalData.extFieldDisOrder != null){
                    replyData.content.normalData.extFieldDisOrder = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.extFieldDisOrder);
                }
                if(replyData.content.normalData.destinationType != null){
                    replyData.content.normalData.destinationType = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.destinationType);
                }
                if(replyData.content.normalData.destinationKey != null){
                    replyData.content.normalData.destinationKey = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.destinationKey);
                }
                if(replyData.content.normalData.failureInformation != null){
                    replyData.content.normalData.failureInformation = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.failureInformation);
                }
                if(replyData.content.normalData.typeUser != null){
                    replyData.content.normalData.typeUser = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.normalData.typeUser);
                }
            }else{
                // In base64 form only the single text value is encrypted; any normalData fields
                // stay as they are.
                replyData.content.dataBase64 = SecurityUtil.aesEncrypt(this.dataPayloadInfo.packageEncrypt.encrypted, this.dataPayloadInfo.packageEncrypt.encryptedKey, replyData.content.dataBase64);
            }
            // A record whose values could not all be encrypted is not sent.
            data.add(replyData);
        }catch (Exception e){
            LogUtil.ex("exception","addData",e);
        }
    }

    /**
     * Sums the same per-record estimates getReplies uses; a zero total makes getReplies mark every
     * package as having no data.
     */
    private long dataLenth() {
        long length = 0;
        for(int i = 0; i < data.size(); i++) {
            length += data.get(i).length();
        }
        return length;
    }

    public String getReplyDataType() {
        return replyDataType;
    }

    /**
     * Must be set before getReplies, which reads it to choose a layout and may switch "xml" to
     * "base64/xml".
     */
    public void setReplyDataType(String dataType) {
        replyDataType = dataType;
    }

    /**
     * Returns one JSON string per package, in package order; an empty record list still yields one
     * envelope with hasData "false".
     */
    public String [] getReplies() {
        List<Integer> start = new ArrayList<>();
        List<Integer> end = new ArrayList<>();
        Integer s = 0;
        int packageCount = 0;
        long totalLen = 0;
        // split the data into packages of about PACKAGE_DATA_SIZE each
        for(int i = 0; i < data.size(); i++) {
            // The running total is reset after each package closes, so it covers only the current
            // package; for example lengths 614400, 512000 and 102400 close [0,1] at 1126400, then
            // [2,2].
            totalLen += data.get(i).length();
            // A package closes on the record that reaches the threshold and includes that record,
            // so a package can be larger than PACKAGE_DATA_SIZE.
            if(totalLen >= PACKAGE_DATA_SIZE) {
                start.add(s);
                end.add(i);
                packageCount++;
                // The continue skips the last-record check, but that is harmless when the final
                // record closes a package, because that package already ends at it.
                s = i+1;
                // Once the data needs splitting, plain layout changes to the zipped JSON layout;
                // "base64" is left as is, and the change remains for later calls.
                if(replyDataType.equals("xml")) replyDataType = "base64/xml";
                totalLen = 0;
                continue;
            }
            // Closes the last partial package so trailing records below the threshold still get
            // sent.
            if(i+1 == data.size()) {
                start.add(s);
                end.add(i);
                packageCount++;
            }
        }
        // Reached only when data is empty; the placeholder range 0 to 0 is never read, because
        // hasData will be false.
        if(packageCount <= 0) {
            start.add(0);
            end.add(0);
            packageCount = 1;
        }
        String[] replies = new String[packageCount];
        JSONObject[] replyObjects = new JSONObject[packageCount];
        for(int i = 0; i < replyObjects.length; i++) {
            // Package numbers are 1-based, and every envelope carries the same total, so the
            // receiver can tell when it has them all.
            replyObjects[i] = generateReplyObject(replyObjects.length, i+1);
        }
        // Must be set before addReplyData runs, because that method reads hasData to decide
        // whether to write a data section.
        if(dataLenth() <= 0) hasData = false;
        else hasData = true;
        for(int i = 0; i < replyObjects.length; i++) {
            // start and end are inclusive record indexes, with start never above end for the
            // ranges built above.
            addReplyData(replyObjects[i], start.get(i), end.get(i));
        }
        for(int i = 0; i < replies.length; i++) {
            replies[i] = replyObjects[i].toString();
        }
        return replies;
    }

    /**
     * Builds the envelope shared by all packages; only packageOrder and totalExpectPackage differ
     * between them.
     */
    private JSONObject generateReplyObject(int totalPacket, int packetNum) {
        JSONObject replyObject = new JSONObject();
        try {
            // The version and reply action are fixed here rather than taken from the fields copied
            // by the constructor.
            replyObject.put("apiVersion", "1.0");
            // org.json's put removes the key when the value is null, so unset identifiers are left
            // out of the JSON.
            replyObject.put("requestId", requestId);
            replyObject.put("replyId", replyId);
            replyObject.put("validationToken", validationToken);
            replyObject.put("replyAction", "");
            JSONObject routeObject = new JSONObject();
            routeObject.put("src", route.src);
            routeObject.put("dest", route.dest);
            replyObject.put("route", routeObject);
            replyObject.put("method", method);
            if(hasParams) {
                replyObject.put("hasParams", "true");
                JSONArray paramsArray = new JSONArray();
                for(int i = 0; i < param.size(); i++) {
                    JSONObject paramObject = new JSONObject();
                    paramObject.put("key", param.get(i).key);
                    // Values are written as List.toString text, so values a and b become "[a, b]"
                    // rather than a JSON array.
                    paramObject.put("val", param.get(i).val.toString());
                    paramsArray.put(paramObject);
                }
                replyObject.put("parms", paramsArray);
            }else {
                replyObject.put("hasParams", "false");
            }
            replyObject.put("execStatus", execStatus);
            replyObject.put("feedbackMsg", feedbackMsg);

            JSONObject payloadObject = new JSONObject();
            payloadObject.put("packageOrder", packetNum);
            payloadObject.put("totalExpectPackage", totalPacket);
            payloadObject.put("dataCompression", "none");
            payloadObject.put("md5sum", "");
            JSONObject packageEncryptObject = new JSONObject();
            // With no key from the request, fixed algorithm names are advertised instead of the
            // copied ones.
            if(dataPayloadInfo.packageEncrypt.encryptedKey == null || dataPayloadInfo.packageEncrypt.encryptedKey.isEmpty()) {
                packageEncryptObject.put("algorithm", "RSA/OAEPPadding");
                packageEncryptObject.put("encrypted", "AES/ECB/PKCS5Padding");
            }else {
                packageEncryptObject.put("algorithm", dataPayloadInfo.packageEncrypt.algorithm);
                packageEncryptObject.put("encrypted", dataPayloadInfo.packageEncrypt.encrypted);
            }
            payloadObject.put("packageEncrypt", packageEncryptObject);
            replyObject.put("dataPayloadInfo", payloadObject);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so getReplies fails outright instead of
            // returning a partial envelope.
            throw new RuntimeException(e);
        }
        return replyObject;
    }

    /**
     * Adds hasData and, for a non-empty range, the data section for records start through end
     * inclusive, setting the payload's compression and checksum to match.
     */
    private JSONObject addReplyData(JSONObject replyObject, int start, int end) {
        try {
            // The payload object is taken out and put back after its compression and checksum
            // fields are set; the no-data branch below returns it untouched.
            JSONObject payloadObject = (JSONObject) replyObject.remove("dataPayloadInfo");
            // When nothing has data, each package is only a header, whatever the range.
            if(!hasData || (start > end)) {
                replyObject.put("dataPayloadInfo", payloadObject);
                replyObject.put("hasData", "false");
                return replyObject;
            }else {
                replyObject.put("hasData", "true");
            }
            // Plain layout writes the records as a JSON array with no compression and an empty
            // checksum.
            if(this.replyDataType.equals("xml")) {
                JSONArray dataArray = packDataPayload(start, end);
                payloadObject.put("dataCompression", "none");
                payloadObject.put("md5sum", "");
                replyObject.put("dataPayloadInfo", payloadObject);
                replyObject.put("data", dataArray);
            }else if(this.replyDataType.equals("base64/xml")) {
                JSONArray dataObject = packDataPayload(start, end);
                // The JSON text of the records, already holding per-field ciphertext, is zipped
                // into one string.
                String dataBase64 = ZipUtils.zipString(dataObject.toString());
                // The checksum is taken over the zipped string, so the receiver must check it
                // before unzipping.
                String md5sum = SecurityUtil.getMD5Sum(dataBase64);
                payloadObject.put("dataCompression", "zip");
                payloadObject.put("md5sum", md5sum);
                replyObject.put("dataPayloadInfo", payloadObject);
                JSONObject contentObj = new JSONObject();
                JSONObject dataObj = new JSONObject();
                // The content key is "DataBase64" with a capital D, unlike the record field name
                // dataBase64.
                contentObj.put("DataBase64", dataBase64);
                dataObj.put("type", "base64/xml");
                dataObj.put("content", contentObj);
                replyObject.put("data", dataObj);
            }else if(this.replyDataType.equals("base64")) {
                // Joins each record's already encrypted base64 text into one string, then zips and
                // checksums the whole package as in the layout above.
                String rawDataBase64 = "";
                for (int i = start; i <= end; i++) {
                    //merge here
                    rawDataBase64 += data.get(i).content.dataBase64;
                }
                String dataBase64 = ZipUtils.zipString(rawDataBase64);
                String md5sum = SecurityUtil.getMD5Sum(dataBase64);
                payloadObject.put("dataCompression", "zip");
                payloadObject.put("md5sum", md5sum);
                replyObject.put("dataPayloadInfo", payloadObject);
                JSONObject contentObj = new JSONObject();
                JSONObject dataObj = new JSONObject();
                contentObj.put("DataBase64", dataBase64);
                dataObj.put("type", "base64");
                dataObj.put("content", contentObj);
                replyObject.put("data", dataObj);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return replyObject;
    }

    /**
     * Serializes the normalData fields of records start through end inclusive, with the loop also
     * stopping at the list's end; dataBase64 is never written here.
     */
    private JSONArray packDataPayload(int start, int end) throws JSONException,Exception {
        JSONArray dataArray = new JSONArray();
        for (int i = start; i < data.size(); i++) {
            // The early return makes end inclusive: records start through end are written, never
            // beyond.
            if(i > end) return dataArray;
            JSONObject dataItem = new JSONObject();
            dataItem.put("type", data.get(i).type);
            JSONObject contentItem = new JSONObject();
            // Only non-null fields are written, so an empty record becomes a content object with
            // no keys.
            if(data.get(i).content.normalData.id != null) contentItem.put("id", data.get(i).content.normalData.id);
            if(data.get(i).content.normalData.userName != null) contentItem.put("userName", data.get(i).content.normalData.userName);
            if(data.get(i).content.normalData.hasBiometric != null) contentItem.put("hasBiometric", data.get(i).content.normalData.hasBiometric);
            if(data.get(i).content.normalData.isValidUser != null) contentItem.put("isValidUser", data.get(i).content.normalData.isValidUser);
            if(data.get(i).content.normalData.success != null) contentItem.put("success", data.get(i).content.normalData.success);
            if(data.get(i).content.normalData.mustChangePassword != null) contentItem.put("mustChangePassword", data.get(i).content.normalData.mustChangePassword);
            if(data.get(i).content.normalData.mustEnrollBiometric != null) contentItem.put("mustEnrollBiometric", data.get(i).content.normalData.mustEnrollBiometric);
            // Several fields are written under shorter wire names, for example biometricKind as
            // "kind", matching the keys NormalData's parser reads back.
            if(data.get(i).content.normalData.biometricKind != null) contentItem.put("kind", data.get(i).content.normalData.biometricKind);
            if(data.get(i).content.normalData.biometricPosition != null) contentItem.put("position", data.get(i).content.normalData.biometricPosition);
            if(data.get(i).content.normalData.biometricData != null) contentItem.put("data", data.get(i).content.normalData.biometricData);
            if(data.get(i).content.normalData.biometricFormat != null) contentItem.put("format", data.get(i).content.normalData.biometricFormat);
            if(data.get(i).content.normalData.biometricFormatId != null) contentItem.put("formatID", data.get(i).content.normalData.biometricFormatId);
            if(data.get(i).content.normalData.biometricModifiedDate != null) contentItem.put("biometricModifiedDate", data.get(i).content.normalData.biometricModifiedDate);
            if(data.get(i).content.normalData.definitionId != null) contentItem.put("definitionId", data.get(i).content.normalData.definitionId);
            if(data.get(i).content.normalData.extType != null) contentItem.put("extType", data.get(i).content.normalData.extType);
            if(data.get(i).content.normalData.extKey != null) contentItem.put("extKey", data.get(i).content.normalData.extKey);
            if(data.get(i).content.normalData.extLable != null) contentItem.put("extLable", data.get(i).content.normalData.extLable);
            if(data.get(i).content.normalData.extValue != null) contentItem.put("extValue", data.get(i).content.normalData.extValue);
            if(data.get(i).content.normalData.extFieldDisOrder != null) contentItem.put("extFieldDisOrder", data.get(i).content.normalData.extFieldDisOrder);
            if(data.get(i).content.normalData.destinationType != null) contentItem.put("destinationType", data.get(i).content.normalData.destinationType);
            if(data.get(i).content.normalData.destinationKey != null) contentItem.put("destinationKey", data.get(i).content.normalData.destinationKey);
            if(data.get(i).content.normalData.failureInformation != null) contentItem.put("failureInformation", data.get(i).content.normalData.failureInformation);
            // typeUser goes out as "userType", the same key the parser maps back to typeUser.
            if(data.get(i).content.normalData.typeUser != null) contentItem.put("userType", data.get(i).content.normalData.typeUser);
            dataItem.put("content", contentItem);
            dataArray.put(dataItem);
        }
        return dataArray;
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
    /**
     * Returns the live Route, so changes to its fields show up in the envelopes built afterwards.
     */
    public Route getRoute() {
        return route;
    }
    /**
     * Replaces the route with src "webs" and the given destination.
     */
    public void setRoute(String dest) {
        this.route = new Route(dest);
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
    /**
     * Returns the live list; entries added to it are written only if hasParams is true.
     */
    public List<Param> getParams() {
        return param;
    }
    public void setParams(List<Param> params) {
        this.param = params;
    }
    public boolean getExecStatus() {
        return execStatus;
    }
    public void setExecStatus(boolean execStatus) {
        this.execStatus = execStatus;
    }
    public String getFeedbackMsg() {
        return feedbackMsg;
    }
    public void setFeedbackMsg(String feedbackMsg) {
        this.feedbackMsg = feedbackMsg;
    }
    public DataPayloadInfo getDataPayloadInfo() {
        return dataPayloadInfo;
    }
    /**
     * Replacing this object changes the encryption settings addData uses from then on; records
     * already added keep their earlier ciphertext.
     */
    public void setDataPayloadInfo(DataPayloadInfo dataPayloadInfo) {
        this.dataPayloadInfo = dataPayloadInfo;
    }
    public List<Data> getData() {
        return data;
    }
    /**
     * Records in a list set here skip addData, so their values are sent without its encryption.
     */
    public void setData(List<Data> data) {
        this.data = data;
    }
    /**
     * Drops every record, so the next getReplies call sends one envelope with hasData "false".
     */
    public void clearAllData() {
        this.data.clear();
    }
    /**
     * The command name maps to the method field, so it is the same value sent as "method" in each
     * envelope.
     */
    @Override
    public String getCommandName() {
        return method;
    }
    @Override
    public void setCommandName(String name) {
        this.method = name;
    }

    /**
     * Reads from the record at index i as stored, which is ciphertext for records added through
     * addData; an index outside the list throws IndexOutOfBoundsException.
     */
    public String getBiometricKind(int i){
        return data.get(i).content.normalData.biometricKind;
    }

    /**
     * Writes straight into the stored record without encrypting, so the value is sent exactly as
     * given.
     */
    public void setBiometricKind(int i, String biometricKind){
        data.get(i).content.normalData.biometricKind = biometricKind;
    }

    public String getBiometricPosition(int i){
        return data.get(i).content.normalData.biometricPosition;
    }

    public void setBiometricPosition(int i, String biometricPosition){
        data.get(i).content.normalData.biometricPosition = biometricPosition;
    }

    public String getBiometricData(int i){
        return data.get(i).content.normalData.biometricData;
    }

    public void setBiometricData(int i, String biometricData){
        data.get(i).content.normalData.biometricData = biometricData;
    }

    public String getBiometricFormat(int i){
        return data.get(i).content.normalData.biometricFormat;
    }

    public void setBiometricFormat(int i, String biometricFormat){
        data.get(i).content.normalData.biometricFormat = biometricFormat;
    }

    public String getBiometricFormatId(int i){
        return data.get(i).content.normalData.biometricFormatId;
    }

    public void setBiometricFormatId(int i, String biometricFormatId){
        data.get(i).content.normalData.biometricFormatId = biometricFormatId;
    }
}
