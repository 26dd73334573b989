package com.fennevio.biom.commanderlink.communication;

/**
 * The answer of one HTTPS call: status code, body text and the status line's message. A call that
 * could not connect has code -1 and the error in the message.
 */
public class ResponseInfo {
    private int responseCode;
    private String responsePayload;
    private String responseMessage;

    public ResponseInfo(int responseCode, String responsePayload, String responseMessage) {
        this.responseCode = responseCode;
        this.responsePayload = responsePayload;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponsePayload() {
        return responsePayload;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
