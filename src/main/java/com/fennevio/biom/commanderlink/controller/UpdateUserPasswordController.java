/*
 * Handles a password-change command: it reads the user name plus current and new passwords from
 * the request payload, encrypts both passwords with the server's saved public key, and posts them
 * to the server's credential-update endpoint. If the server answers with status 1, it writes a
 * salted SHA-512 hex hash of the new password into the user's local password credential. Whatever
 * the outcome, a reply bean is broadcast on the request's send channel, and the command status is
 * returned to the caller.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.CommandBean.COMMAND_STATUS;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredential;
import com.fennevio.biom.commanderlink.bean.DeviceUserCredentialItem;
import com.fennevio.biom.commanderlink.bean.InternalProcessBean;
import com.fennevio.biom.commanderlink.communication.ResponseInfo;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserPasswordController extends ResultHandler implements
        ControllerInterface {

    /**
     * Held only so that the reply can be sent with sendBroadcast at the end of ExecuteCommand.
     */
    private Context context;

    public UpdateUserPasswordController(Context context) {
        this.context = context;
    }

    @Override
    public void NotifyAck(CommandBean commandbean) {

    }

    @Override
    public void NotifyResult(CommandBean commandbean) {

    }

    @Override
    public COMMAND_STATUS ExecuteCommand(CommandBean Commandbean) {

        String commandUrl;

        String passwordHash = "";
        String encryptedNewPassword = "";
        JSONObject bodyJSON = new JSONObject();

        // The command must be an InternalProcessBean. The cast sits outside the try, so any other
        // type throws from here before any reply is broadcast.
        InternalProcessBean requestBean = (InternalProcessBean) Commandbean;

        // The reply starts from the request bean; its error code and message are filled in below
        // and it is what gets broadcast.
        InternalProcessBean replyInternalProcessBean = new InternalProcessBean(
                requestBean);

        CentralDataEngine cEngine = CentralDataEngine.getEngine();

        JSONObject jsonPayload = requestBean.getPayload();
        // Stays -1 if reading userName or the user lookup throws; no request is then sent.
        long iUserId = -1;
        try {
            iUserId = cEngine.getUserIdFromLogonInfo(jsonPayload.getString("userName"));

            DeviceUserCredential cu = cEngine.getUserCredential(iUserId);
            DeviceUserCredentialItem cui = cu
                    .getCredentialItem("passwordCred");

            String password = jsonPayload.getString("userPasword");

            String salt;

            CommanderApplication app = CommanderApplication.getInstance();
            String serverDevicePublicKey = app.getSaveString("serverDevicePublicKey");

            // Both passwords go to the server encrypted with the public key saved under
            // "serverDevicePublicKey"; only the local copy is hashed.
            String encryptedOldPassword = CommanderApplication.GetServerEncryptText(serverDevicePublicKey, password);

            password = jsonPayload.getString("userNewPasword");


            encryptedNewPassword = CommanderApplication.GetServerEncryptText(serverDevicePublicKey, password);




            // The salt comes from the user's existing local password credential, so the new hash
            // is built with that same salt.
            salt = cui.getData().getString("salt");

            // Salted SHA-512 hash of the new password, stored locally as hex
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(salt.getBytes(StandardCharsets.UTF_8));

            // The salt was fed to the digest first, so this yields SHA-512(salt bytes followed by
            // new-password bytes): 64 bytes, which become 128 hex characters below.
            byte[] bytes = md.digest(jsonPayload.getString("userNewPasword").getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
                // zero-pad each byte: 0x0A gives 266, then "10a", then "0a".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            passwordHash = sb.toString();

            bodyJSON.put("deviceSerialNumber", app.getDeviceId_2());
            bodyJSON.put("userId", iUserId);
            bodyJSON.put("newPassword", encryptedNewPassword);
            bodyJSON.put("currentPassword", encryptedOldPassword);

        } catch (Exception e1) {
            // Any failure above leaves the request incomplete, so it is not sent and the
            // command fails.
            e1.printStackTrace();
            bodyJSON = null;
            replyInternalProcessBean.setErrorCode(1);
            replyInternalProcessBean.setMessage("Password update failed");
            Commandbean.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
        }
        // The endpoint is built from the saved "ServerAddress" value, always over https.
        commandUrl = "https://";
        commandUrl += CommanderApplication.getInstance().getSaveString(
                "ServerAddress");
        commandUrl += "/api/v1/device/user/credential/update";



        // No result when the request was not built. Only the broadcast follows.
        ResponseInfo Result = bodyJSON == null ? null : DoHttpsCall(commandUrl, bodyJSON.toString());

        // optInt returns 0 when "status" is absent, so a reply without it takes the non-success
        // branch.
        int success = 0;

        // When Result is null, none of the branches below run, and the reply carries only what the
        // catch above set.
        if (Result != null) {

            if (Result.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    Result.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                try {
                    JSONObject jsonResult = new JSONObject(
                            Result.getResponsePayload());

                    success = jsonResult.optInt("status");

                    String verificationList = jsonResult.optString("verificationList");

                    // A missing or empty verificationList falls back to the description text for
                    // the message.
                    if (verificationList.length() == 0) {
                        verificationList = jsonResult.optString("description");
                    }

                    if (success == 1) {

                        Commandbean.setCommandStatus(COMMAND_STATUS.COMMAND_SUCCESS);
                        replyInternalProcessBean.setErrorCode(0);

                        // The credential is fetched again and only updated if every level of it is
                        // present; otherwise the server change succeeds with no local update.
                        DeviceUserCredential cu = cEngine.getUserCredential(iUserId);

                        if (cu != null) {
                            DeviceUserCredentialItem cui = cu
                                    .getCredentialItem("passwordCred");
                            if (cui != null) {
                                JSONObject jsonData = cui.getData();
                                if (jsonData != null) {
                                    try {
                                        // The stored hash is replaced and the must-change flag
                                        // cleared. The credential is still re-saved even if one of
                                        // these puts throws.
                                        jsonData.put("value", passwordHash);
                                        jsonData.put("mustChangePasswordFlag", "0");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    cu.addCredentialItem("passwordCred", jsonData.toString());
                                    cEngine.addUserCredential(cu);
                                }
                            }
                        }

                    } else {
                        // The server rejected the change: the command itself counts as completed,
                        // while error code 1 and the server's text tell the receiver it did not
                        // succeed.
                        Commandbean
                                .setCommandStatus(COMMAND_STATUS.COMMAND_SUCCESS);
                        replyInternalProcessBean.setErrorCode(1);
                        replyInternalProcessBean.setMessage(verificationList);
                    }



                } catch (Exception ex) {

                    ex.printStackTrace();
                    replyInternalProcessBean.setErrorCode(1);
                    Commandbean.setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);
                }

            } else {

                replyInternalProcessBean
                        .setErrorCode(1);
                replyInternalProcessBean.setMessage(Result.getResponseMessage());
                Commandbean
                        .setCommandStatus(COMMAND_STATUS.COMMAND_FAILED);

            }
        }


        Log.d("CommanderLink",
                "Broadcast content = "
                        + replyInternalProcessBean.getJSONObject()
                        .toString());

        // The reply's send channel is used as the intent action, and the reply's JSON goes in the
        // "command" extra.
        Intent i = new Intent(replyInternalProcessBean.getSendChannel());

        i.putExtra("command", replyInternalProcessBean.getJSONObject()
                .toString());
        context.sendBroadcast(i);

        return Commandbean.getCommandStatus();

    }

}
