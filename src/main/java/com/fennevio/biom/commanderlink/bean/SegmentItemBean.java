/*
 * Plain data holder tracking one segment of a set: its ids, three flags (picked up, ready for
 * pickup, received), a signature string, the remote request text and the raw bytes. All fields
 * start at Java defaults, meaning null strings, false flags and a null blob. The blob accessors
 * store and return the array reference itself, so the caller and this bean share it.
 */
package com.fennevio.biom.commanderlink.bean;

public class SegmentItemBean {
	
	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public String getSegmentSetId() {
		return segmentSetId;
	}

	public void setSegmentSetId(String segmentSetId) {
		this.segmentSetId = segmentSetId;
	}

	public boolean isPickup() {
		return isPickup;
	}

	public void setPickup(boolean isPickup) {
		this.isPickup = isPickup;
	}

	public boolean isReadyPickup() {
		return readyPickup;
	}

	public void setReadyPickup(boolean readyPickup) {
		this.readyPickup = readyPickup;
	}

	/**
	 * The accessor pair is spelled isRecieved and setRecieved; callers must use that spelling.
	 */
	public boolean isRecieved() {
		return isReceived;
	}

	public void setRecieved(boolean isReceived) {
		this.isReceived = isReceived;
	}

	public String getDataSignature() {
		return dataSignature;
	}

	public void setDataSignature(String dataSignature) {
		this.dataSignature = dataSignature;
	}

	public String getRemoteRequestPayload() {
		return remoteRequestPayload;
	}

	public void setRemoteRequestPayload(String remoteRequestPayload) {
		this.remoteRequestPayload = remoteRequestPayload;
	}

	public byte[] getDataBlob() {
		return dataBlob;
	}

	public void setDataBlob(byte[] dataBlob) {
		this.dataBlob = dataBlob;
	}

	private String segmentId;
	private String segmentSetId;
	private boolean isPickup;
	private boolean readyPickup;
	private boolean isReceived;
	private String dataSignature;
	private String remoteRequestPayload;
	private byte[] dataBlob;

}
