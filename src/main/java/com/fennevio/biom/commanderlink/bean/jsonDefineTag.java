/*
 * Holds string constants only, with no state or methods, for other code to share as message field
 * names and fixed values. They fall into groups: envelope fields for version, encryption and keys;
 * request routing such as destination, route, method and ids; package ordering and counts; payload
 * description with compression, type, checksum and content; reply status; two broadcast action
 * names; and user-management fields.
 */
package com.fennevio.biom.commanderlink.bean;

public class jsonDefineTag {

    /**
     * Fields are matched by these exact string values, so editing a value changes every field that
     * uses the constant.
     */
    public static final String  API_VERSION     ="apiVersion";
    public static final String  ALGORITHM       ="algorithm";
    public static final String  ENCRYPTED       ="encrypted";
    public static final String  KEY             ="key";
    public static final String  KEYS            ="keys";
    public static final String  ENCRYPTED_KEY   ="encryptedKey";
    public static final String  LINK_VERSION_CODE = "CommanderLinkVersion";
    public static final String  LINK_VERSION_NAME ="CommanderLinkVersionName";
    public static final String  ERROR_CODE   ="errorCode";
    public static final String  MESSAGE      ="message";
    public static final String  DATA         ="data";
    public static final String  DATABASE64   ="DataBase64";
    public static final String  REPLY_ACTION ="replyAction";
    public static final String  REPLY_ID     ="replyId";

    public static final String  HAS_PARAMS   ="hasParams";
    public static final String  HAS_DATA     ="hasData";

    public static final String  DEST            ="dest";
    public static final String  ROUTE           ="route";
    public static final String  METHOD          ="method";
    /**
     * The value is parms, not params; lookups must use this constant rather than a typed literal.
     */
    public static final String  PARAMS          ="parms";
    public static final String  VALIDATION_TOKEN="validationToken";
    public static final String  REQUEST_ID      ="requestId";
    public static final String  PACKAGE_ORDER   ="packageOrder";
    public static final String  PACKAGE_ENCRYPT ="packageEncrypt";
    public static final String  TOTAL_EXPECT_PACKAGE="totalExpectPackage";

    public static final String  DATA_COMPRESSION ="dataCompression";
    public static final String  DATA_PAYLOAD_INFO="dataPayloadInfo";
    public static final String  TYPE="type";
    public static final String  MD5SUM="md5sum";
    public static final String  BASE64="base64";
    public static final String  XML="xml";
    /**
     * Equals BASE64 + "/" + XML; keep it in step if either of those values changes.
     */
    public static final String  BASE64XML="base64/xml";
    public static final String  CONTENT="content";


    public static final String SRC        ="src";


    public static final String FEEDBACK_MESSAGE="feedbackMsg";
    public static final String EXEC_STATUS     ="execStatus";


    public final static String ApplicationDataReset ="appDataReset";
    public final static String DeviceSerialRegistered="deviceSerialRegister";

    /**
     * These two action strings are a pair: request and reply differ only in their last segment.
     */
    public final static String WEBS_BROADCAST_COMMAND_ACTION ="com.commanderLink.Request";
    public final static String WEBS_BROADCAST_COMMAND_REPLY  ="com.commanderLink.Reply";

    //user management
    public final  static String  USER_LIST ="userList";
    public final  static String  USER_NAME ="userName";
    public final  static String  USER_FULL_NAME="userFullName";
    /**
     * Several user constants carry values unlike their names, for example USER_GROUP_NAME is
     * userDepartment and USER_EXTENDED_INFO is AdditionalInfo; always refer to the constant.
     */
    public final  static String  USER_GROUP_NAME="userDepartment";
    public final  static String USER_EXTENDED_INFO="AdditionalInfo";
    public final  static String USER_TYPE ="userType" ;
    /**
     * The values userPasword and userNewPasword must keep exactly this spelling, since fields are
     * found by exact key.
     */
    public final  static String USER_PASSWORD="userPasword";
    public final  static String USER_NEWPASSWORD="userNewPasword";
    public final  static String USER_TOKEN   ="userToken";
    public final static  String USER_FINGER_TEMPLATE ="userFingerTemplate";
    public final static  String USER_MAX_FINGER_ENROLL ="maximumFingerCollect";
    public final static String  USER_FINGER_VALIDATE_SET ="userSetFingerValidate";
    public final static String  USER_REQUIRE_ACTION ="userRequireAction";
    public final static String  USER_BIOMETRIC_KIND ="biometricKind";
    public final static String  USER_BIOMETRIC_POSITION="biometricPosition";
    public final static String  USER_BIOMETRIC_FORMAT ="biometricFormat";
    public final static String  USER_BIOMETRIC_FORMAT_ID ="biometricFormatID";
    public final static String  USER_BIOMETRIC_DATA ="biometricData";
    public final static String  USER_REQ_AUTHENTICATION ="userReqAuthenticationMode";
    /**
     * USER_REQUIRE_NFINGER and USER_MAX_FINGER_ENROLL are distinct keys, numberFingerCollect and
     * maximumFingerCollect, and are easy to confuse.
     */
    public final static String  USER_REQUIRE_NFINGER="numberFingerCollect";
    public final static String  USER_FINGERS  ="biometricsList";
}
