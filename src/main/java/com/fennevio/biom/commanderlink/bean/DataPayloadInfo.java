/*
 * Describes one data payload: an encryption flag, compression, an md5 checksum, the data type, the
 * algorithm and cipher mode, and its place in a multipart transfer. That place is held as
 * packageOrder out of totalExpectPackage. A new instance starts as part 1 of 1, with every string
 * null and the encryption flag false. All other fields are set one by one through setters, and no
 * method checks that they agree with each other.
 */
package com.fennevio.biom.commanderlink.bean;

import org.json.JSONObject;

public class DataPayloadInfo {
    private boolean isEncrypt;
    private String dataCompression;
    private String md5sum;
    private String dataType;
    private String algorithm;
    private String cipherMode;
    /**
     * One-based position of this part; no check keeps it within totalExpectPackage.
     */
    private int packageOrder;
    private int totalExpectPackage;

    public String getCipherMode() {
        return cipherMode;
    }

    public void setCipherMode(String cipherMode) {
        this.cipherMode = cipherMode;
    }

    /**
     * Defaults make a single-part payload, so callers need to change these only for split
     * transfers.
     */
    public DataPayloadInfo() {
        packageOrder = 1;
        totalExpectPackage = 1;
    }

    static public DataPayloadInfo DataPayloadInfoFromJson(String jsonData) {
        JSONObject info;

        try {
            info = new JSONObject(jsonData);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    static public DataPayloadInfo DataPayloadInfoFromJson(JSONObject jSONObject) {
        DataPayloadInfo dataPayloadInfo = null;
        try {
            dataPayloadInfo = new DataPayloadInfo();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return dataPayloadInfo;
    }

    public int getPackageOrder() {
        return packageOrder;
    }

    public void setPackageOrder(int packageOrder) {
        this.packageOrder = packageOrder;
    }

    public int getTotalExpectPackage() {
        return totalExpectPackage;
    }

    public void setTotalExpectPackage(int totalExpectPackage) {
        this.totalExpectPackage = totalExpectPackage;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public String getDataCompression() {
        return dataCompression;
    }

    public void setDataCompression(String dataCompression) {
        this.dataCompression = dataCompression;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public JSONObject getJSONObject(){
        return  null;
    }
}
