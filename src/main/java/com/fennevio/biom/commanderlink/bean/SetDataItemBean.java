/*
 * Plain data holder describing one data set offered to an application: set and app ids, pickup,
 * ready and received flags, an availableOn string, a signature, the exact and minimum application
 * versions it requires, its segment count, the remote request text and the raw bytes. Every field
 * starts at Java defaults (null, false or 0). Setters store values without checks, so
 * totalSegmentItem stays 0 until set and takes a negative value if given one.
 */
package com.fennevio.biom.commanderlink.bean;

public class SetDataItemBean {
	
	public String getSetId() {
		return setId;
	}

	public void setSetId(String setId) {
		this.setId = setId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isPickUp() {
		return isPickUp;
	}

	public void setPickUp(boolean isPickUp) {
		this.isPickUp = isPickUp;
	}

	public boolean isReadyToPickup() {
		return readyToPickup;
	}

	public void setReadyToPickup(boolean readyToPickup) {
		this.readyToPickup = readyToPickup;
	}

	public boolean isReceived() {
		return isReceived;
	}

	public void setReceived(boolean isReceived) {
		this.isReceived = isReceived;
	}

	public String getAvailableOn() {
		return availableOn;
	}

	public void setAvailableOn(String availableOn) {
		this.availableOn = availableOn;
	}

	public String getDataSignature() {
		return dataSignature;
	}

	public void setDataSignature(String dataSignature) {
		this.dataSignature = dataSignature;
	}

	public String getRequireApplicationVersion() {
		return requireApplicationVersion;
	}

	public void setRequireApplicationVersion(String requireApplicationVersion) {
		this.requireApplicationVersion = requireApplicationVersion;
	}

	public String getRequireMinApplicationVersion() {
		return requireMinApplicationVersion;
	}

	public void setRequireMinApplicationVersion(String requireMinApplicationVersion) {
		this.requireMinApplicationVersion = requireMinApplicationVersion;
	}

	public int getTotalSegmentItem() {
		return totalSegmentItem;
	}

	public void setTotalSegmentItem(int totalSegmentItem) {
		this.totalSegmentItem = totalSegmentItem;
	}

	public String getRemoteRequestPayload() {
		return remoteRequestPayload;
	}

	public void setRemoteRequestPayload(String remoteRequestPayload) {
		this.remoteRequestPayload = remoteRequestPayload;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes are visible through this bean.
	 */
	public byte[] getDataBlob() {
		return dataBlob;
	}

	public void setDataBlob(byte[] dataBlob) {
		this.dataBlob = dataBlob;
	}

	private String setId;
	private String appId;
	private boolean isPickUp;
	private boolean readyToPickup;
	private boolean isReceived;
	private String availableOn;
	private String dataSignature;
	private String requireApplicationVersion;
	private String requireMinApplicationVersion;
	/**
	 * Expected number of segment items; nothing here checks it against any list.
	 */
	private int totalSegmentItem;
	private String remoteRequestPayload;
	private byte[] dataBlob;

}
