/*
 * Plain holder grouping a target URL, JSON payload, transaction ID and server command, with no
 * behavior.
 */
package com.fennevio.biom.commanderlink.communication;

import com.fennevio.biom.commanderlink.bean.ServerCommandBean;

import org.json.JSONObject;

public class OperationPayLoad {
    public String url;
    public JSONObject payload;
    public String transactionID;
    public ServerCommandBean serverCmdBean;
}
