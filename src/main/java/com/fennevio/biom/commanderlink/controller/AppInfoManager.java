/*
 * Process-wide singleton keeping strings in the private SharedPreferences file application_info,
 * plus conversion of an AppInfoBean to and from a JSON object with application and version fields.
 * The first call to from fixes the instance and its weakly held Context. setSaveString and
 * getSaveString open the preferences lazily through getSettings and then reuse the cached object.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennevio.biom.commanderlink.bean.AppInfoBean;
import com.fennevio.biom.commanderlink.util.LogUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoManager {
    private String db_name = "application_info";
    public SharedPreferences settings;
    /**
     * Weak, so getSettings needs this Context still reachable when it opens the preferences.
     */
    private WeakReference<Context> context;
    private static AppInfoManager db_Info;

    private AppInfoManager(Context context) {
        this.context = new WeakReference<>(context);
    }

    public static AppInfoManager from(Context context) {
        // Later calls ignore their Context argument and get the first instance.
        if (db_Info == null) {
            db_Info = new AppInfoManager(context);
        }
        return db_Info;
    }

    public SharedPreferences getSettings() {
        // The preferences are re-read on every call to getSettings.
        settings = context.get().getSharedPreferences(db_name, Context.MODE_PRIVATE);
        return settings;
    }

    public void setSaveString(String key, String value) {
        if (settings == null) {
            settings = getSettings();
        }
        // commit writes synchronously; its success result is dropped.
        settings.edit().putString(key, value).commit();
    }

    public String getSaveString(String key, String default_value) {
        if (settings == null) {
            settings = getSettings();
        }
        if (!settings.contains(key)) {
            return default_value;
        }
        return settings.getString(key, default_value);
    }

    public String serializeAppInfo(AppInfoBean appInfoBean) {
        JSONObject json = new JSONObject();
        try {
            json.put("application", appInfoBean.getName());
            json.put("version", appInfoBean.getVersion());
        } catch (JSONException e) {
            LogUtil.ex("exception", "serializeAppInfo", e);
        }
        return json.toString();
    }

    /**
     * Returns null for text that is not a JSON object; missing fields become empty strings, so
     * {"application":"x"} gives version "".
     */
    public AppInfoBean parseAppInfo(String jsonStr) {
        AppInfoBean appInfoBean = new AppInfoBean();
        try {
            JSONObject json = new JSONObject(jsonStr);
            appInfoBean.setName(json.optString("application"));
            appInfoBean.setVersion(json.optString("version"));
            return appInfoBean;
        } catch (JSONException e) {
            LogUtil.ex("exception", "parseAppInfo", e);
            return null;
        }
    }
}
