package com.fennevio.biom.commanderlink;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Base64;

import com.fennevio.biom.commanderlink.bean.InternalProcessBean;
import com.fennevio.biom.commanderlink.controller.AppInfoManager;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.CommanderLinkForeGroundService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * The application: keeps the saved settings (through AppInfoManager), the device id, and starts
 * the engine and the foreground service.
 */
public class CommanderApplication extends Application {

    private static CommanderApplication instance;

    public static CommanderApplication getInstance() {
        return instance;
    }

    public static Context getWEBSApplicationContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppInfoManager.from(this);
        CentralDataEngine.getEngine();
        // Requests from the partner app arrive on this app's channel as a JSON "command" extra.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                InternalProcessBean request = new InternalProcessBean();
                request.InitializeFromJSON(intent.getStringExtra("command"));
                CentralDataEngine.getEngine().processInternalRequest(request);
            }
        }, new IntentFilter(new InternalProcessBean().getReceiveChannel()));
        Intent service = new Intent(this, CommanderLinkForeGroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    /**
     * A key that was never saved gives "".
     */
    public String getSaveString(String key) {
        return AppInfoManager.from(this).getSaveString(key, "");
    }

    public void setSaveString(String key, String value) {
        AppInfoManager.from(this).setSaveString(key, value);
    }

    /**
     * "https://" followed by the saved value, e.g. the commander address.
     */
    public String getHTTPSSaveString(String key) {
        return "https://" + getSaveString(key);
    }

    public long getSaveLong(String key) {
        String value = getSaveString(key);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public void setSaveLong(String key, long value) {
        setSaveString(key, String.valueOf(value));
    }

    /**
     * A random id made on the first call and saved, so it stays the same across restarts.
     */
    public synchronized String getDeviceId_2() {
        String deviceId = getSaveString("DeviceId");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            setSaveString("DeviceId", deviceId);
        }
        return deviceId;
    }

    /**
     * Saves the commander address, with ":port" when a port is given. Empty values clear it.
     */
    public static void setUrl(String address, String port) {
        instance.setSaveString("ServerAddress", port.isEmpty() ? address : address + ":" + port);
    }

    /**
     * RSA-encrypts the text with the server's public key (Base64 of its X.509 encoding) and gives
     * the result in Base64.
     */
    public static String GetServerEncryptText(String publicKey, String text) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
