/*
 * Plain holder with public fields: only id, name and icon URI have getters, and only the two image
 * fields have setters, so the other details are read and written as fields.
 */
package com.fennevio.biom.commanderlink.bean;

import android.content.pm.ComponentInfo;

/**
 * Details of one installed application as read from the package manager. Fields are filled
 * directly by the collector; those it cannot read stay null, 0 or false.
 */
public class ApplicationDetailsEntity implements ApplicationDetailsModel {
    public String id;
    public String name;
    public String iconUri;
    public String dataDir;
    public String nativeLibraryDir;
    public String versionName;
    public int versionCode;
    public String installerPackage;
    public long firstInstallTime;
    public long lastUpdateTime;
    public String apkFile;
    public int targetSdkVersion;
    public int minSdkVersion;
    public boolean isSystemApp;
    public ComponentInfo[] activities;
    public ComponentInfo[] services;
    public ComponentInfo[] permissions;
    public ComponentInfo[] providers;
    public ComponentInfo[] receivers;
    public ComponentInfo[] metadata;
    public String[] signatures;
    /**
     * appImage holds the image as raw bytes and appTypeImage a separate text value; both start
     * null and can be set after the other fields.
     */
    public byte[] appImage;
    public String appTypeImage;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUri() {
        return iconUri;
    }

    public void setAppImage(byte[] appImage) {
        this.appImage = appImage;
    }

    public void setAppTypeImage(String appTypeImage) {
        this.appTypeImage = appTypeImage;
    }
}
