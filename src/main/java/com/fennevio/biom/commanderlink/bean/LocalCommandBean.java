/*
 * Gathers string constants shared by local command messages. They cover JSON key names for the
 * envelope (request id, error code, method, reply routing, validation token), key names describing
 * how a payload is packaged (content, encryption, package order and count, checksum), content-type
 * labels and command names. It adds no state or behaviour to CommandBean, so subclasses use these
 * names to build and read messages consistently.
 */
package com.fennevio.biom.commanderlink.bean;

public class LocalCommandBean extends CommandBean {

    public static final String DATABASE64 = "DataBase64";

    public static final String XML= "xml";
    public static final String BASE64XML= "base64/xml";
    public static final String BASE64= "base64";
    public static final String DATA= "data";

	
    public static final String WEBS_COMMAND = "command";
    public static final String FEEDBACK_MESSAGE = "feedbackMsg";
    public static final String EXEC_STATUS = "execStatus";
	public static final String HAS_DATA = "hasData";
	public static final String DATA_PAYLOAD_INFO = "dataPayloadInfo";
	
	public static final String REQUEST_ID = "requestId";
    public static final String ERROR_CODE = "errorCode";
    public static final String MESSAGE = "message";
    public static final String API_VERSION ="apiVersion";
	public static final String DATA_COMPRESSION = "dataCompression";

    public static final String METHOD= "method";
    
    /**
     * The value is "parms", not "params", so code that reads or writes this key must use the
     * constant rather than retyping the word.
     */
    public static final String PARAMS = "parms";
    public static final String HAS_PARAMS = "hasParams";

    public static final String KEY = "key";
    public static final String SRC = "src";
    public static final String DEST = "dest";
    public static final String ROUTE = "route";
    public static final String REPLY_ID = "replyId";
    public static final String REPLY_ACTION = "replyAction";

    
    public static final String CONTENT = "content";
    public static final String PACKAGE_ENCRYPT = "packageEncrypt";
    public static final String ENCRYPTED_KEY = "encryptedKey";
    public static final String PACKAGE_ORDER = "packageOrder";
    public static final String TOTAL_EXPECT_PACKAGE = "totalExpectPackage";
    public static final String ENCRYPTED = "encrypted";
    public static final String TYPE = "type";
    public static final String VAL = "val";
    public static final String MD5SUM = "md5sum";
    public static final String APP_NEED_RESET = "appNeedReset";
    public static final String VALIDATION_TOKEN = "validationToken";
    public static final String ALGORITHM = "algorithm";
    
    /**
     * Command name strings; changing a value changes the text that other code sees for that
     * command.
     */
    public static final String CMD_GET_USER_LIST = "GetUserList";

	public static final String CMD_VALIDATE_USER_CREDENTIAL = "ValidateUserCredential";
	
	public static final String CMD_GET_SET_FINGER_VALIDATE = "SetUserFingerValidate";
	public static final String CMD_GET_SYNC_DEVICE = "GetSyncDevice";
	public static final String CMD_UPDATE_SYNC_DEVICE = "UpdateSyncDevice";
	public static final String CMD_DELETE_SYNC_DEVICE = "DeleteSyncDevice";
    
    
}
