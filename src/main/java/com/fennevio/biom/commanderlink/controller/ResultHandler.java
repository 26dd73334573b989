package com.fennevio.biom.commanderlink.controller;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.CommandBean.COMMAND_STATUS;
import com.fennevio.biom.commanderlink.bean.ServerCommandBean;
import com.fennevio.biom.commanderlink.communication.ResponseInfo;
import com.fennevio.biom.commanderlink.util.HttpClientHelper;
import com.fennevio.biom.commanderlink.util.LogUtil;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the controllers that talk to the commander: one HTTPS POST of a JSON body, and the body
 * of a command acknowledgement.
 */
public class ResultHandler {

    private static final int TIMEOUT_MS = 15000;

    /**
     * POSTs the JSON body to the url over HTTPS with the settings of HttpClientHelper. A call that
     * fails before an answer gives code -1, so callers can read the code without a null check.
     */
    public ResponseInfo DoHttpsCall(String url, String jsonBody) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            SSLSocketFactory factory = HttpClientHelper.initHttpClientHelper();
            if (factory != null) {
                connection.setSSLSocketFactory(factory);
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = (jsonBody == null ? "" : jsonBody).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new ResponseInfo(code, readAll(in), connection.getResponseMessage());
        } catch (Exception e) {
            LogUtil.ex("CommanderLink", "DoHttpsCall " + url, e);
            return new ResponseInfo(-1, null, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            return new String(ByteStreams.toByteArray(input), StandardCharsets.UTF_8);
        }
    }

    /**
     * The body for /api/v1/sendDeviceCommandAck. A success or failure status marks the command as
     * reported to the server.
     */
    public String getNotificationPayload(ServerCommandBean command, int status) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("deviceSerialNumber", CommanderApplication.getInstance().getDeviceId_2());
            payload.put("transactionId", command.getTransactionId());
            payload.put("commandName", command.getCommandName());
            payload.put("status", status);
        } catch (JSONException e) {
            LogUtil.ex("exception", "getNotificationPayload", e);
        }
        if (status == COMMAND_STATUS.COMMAND_SUCCESS.getStatus() || status == COMMAND_STATUS.COMMAND_FAILED.getStatus()) {
            command.setSentServer(true);
        }
        return payload.toString();
    }
}
