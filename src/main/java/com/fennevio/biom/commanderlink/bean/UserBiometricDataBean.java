/*
 * A mutable holder for one user's biometric record. The kind, position, data, format, format id
 * and update date are kept as plain strings and are never parsed or checked here, and a numeric
 * user id identifies the owner. Every string field starts as null until its setter is called, so
 * callers reading a record that was only partly filled must handle null values.
 */
package com.fennevio.biom.commanderlink.bean;

public class UserBiometricDataBean {
    private String biometricKind;
    private String biometricPosition;
    private String biometricData;
    private String biometricFormat;
    private String biometricFormatId;
    private String biometricUpdateDate;
    /**
     * Stays -1 until setUserId is called, unlike the string fields, which default to null.
     */
    private long userId = -1;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public String getBiometricKind() {
        return biometricKind;
    }

    public void setBiometricKind(String biometricKind) {
        this.biometricKind = biometricKind;
    }

    public String getBiometricPosition() {
        return biometricPosition;
    }

    public void setBiometricPosition(String biometricPosition) {
        this.biometricPosition = biometricPosition;
    }

    public String getBiometricData() {
        return biometricData;
    }

    public void setBiometricData(String biometricData) {
        this.biometricData = biometricData;
    }

    public String getBiometricFormat() {
        return biometricFormat;
    }

    public void setBiometricFormat(String biometricFormat) {
        this.biometricFormat = biometricFormat;
    }

    public String getBiometricFormatId() {
        return biometricFormatId;
    }

    public void setBiometricFormatId(String biometricFormatId) {
        this.biometricFormatId = biometricFormatId;
    }

    public String getBiometricUpdateDate() {
        return biometricUpdateDate;
    }

    public void setBiometricUpdateDate(String biometricUpdateDate) {
        this.biometricUpdateDate = biometricUpdateDate;
    }
}
