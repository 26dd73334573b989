/*
 * Mutable record for one dataset as it relates to an application: ids, pickup and receive flags,
 * an availability date, a signature, version bounds, a request payload and a data blob. The
 * constructor sets only the dataset id and the request payload. Every other field stays null or
 * false until its setter runs. Nothing here parses, checks or compares values, so dates and
 * versions stay raw strings.
 */
package com.fennevio.biom.commanderlink.bean;

public class ApplicationDataBean {
	private String mDataSetId;
	private String mApplicationId;
	/**
	 * The three flags default to false and change only through their setters.
	 */
	private boolean isPickUp;
	private boolean isReceive;
	private boolean readyToPickup;
	/**
	 * Kept as given, with no date parsing, so its format is whatever the caller supplies.
	 */
	private String availableOnDate;
	private String dataSignature;
	/**
	 * Both version bounds are plain strings that this class never compares.
	 */
	private String applicationRequireVersion;
	private String applicationRequireMinVersion;
	private String remoteRequestPayload;
	private String appDataBlob;

	/**
	 * The application id, flags, date, signature, versions and blob are left unset here.
	 */
	public ApplicationDataBean(String aDatasetId, String cmdRemoteRequestPayload) {
		this.mDataSetId = aDatasetId;
		this.remoteRequestPayload = cmdRemoteRequestPayload;
	}

	/**
	 * Accessor names keep the field's m prefix, as in getmApplicationId and getmDataSetId.
	 */
	public String getmApplicationId() {
		return mApplicationId;
	}

	public void setmApplicationId(String mApplicationId) {
		this.mApplicationId = mApplicationId;
	}

	public String getmDataSetId() {
		return mDataSetId;
	}

	public void setmDataSetId(String mDataSetId) {
		this.mDataSetId = mDataSetId;
	}

	public boolean isPickUp() {
		return isPickUp;
	}

	public void setPickUp(boolean isPickUp) {
		this.isPickUp = isPickUp;
	}

	public boolean isReceive() {
		return isReceive;
	}

	public void setReceive(boolean isReceive) {
		this.isReceive = isReceive;
	}

	public boolean isReadyToPickup() {
		return readyToPickup;
	}

	public void setReadyToPickup(boolean readyToPickup) {
		this.readyToPickup = readyToPickup;
	}

	public String getAvailableOnDate() {
		return availableOnDate;
	}

	public void setAvailableOnDate(String availableOnDate) {
		this.availableOnDate = availableOnDate;
	}

	public String getDataSignature() {
		return dataSignature;
	}

	public void setDataSignature(String dataSignature) {
		this.dataSignature = dataSignature;
	}

	public String getApplicationRequireVersion() {
		return applicationRequireVersion;
	}

	public void setApplicationRequireVersion(String applicationRequireVersion) {
		this.applicationRequireVersion = applicationRequireVersion;
	}

	public String getApplicationRequireMinVersion() {
		return applicationRequireMinVersion;
	}

	public void setApplicationRequireMinVersion(String applicationRequireMinVersion) {
		this.applicationRequireMinVersion = applicationRequireMinVersion;
	}

	public String getRemoteRequestPayload() {
		return remoteRequestPayload;
	}

	public void setRemoteRequestPayload(String remoteRequestPayload) {
		this.remoteRequestPayload = remoteRequestPayload;
	}

	public String getAppDataBlob() {
		return appDataBlob;
	}

	public void setAppDataBlob(String appDataBlob) {
		this.appDataBlob = appDataBlob;
	}

}
