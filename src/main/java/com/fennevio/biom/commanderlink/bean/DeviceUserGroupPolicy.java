/*
 * Holds one user group's settings and a map of per-credential validation policies keyed by
 * credential name. Scalar fields are plain get/set pairs with defaults: admin id -1, 3 failed
 * attempts, a 30-second timeout, 7 failures to lock and a reset after 1 hour. The policy map
 * starts null and is created lazily by either addCredentialPolicy overload. Adding under an
 * existing name replaces the earlier entry, and getCredentialPolicy returns null until something
 * has been added.
 */
package com.fennevio.biom.commanderlink.bean;

import java.util.HashMap;

import org.json.JSONObject;

public class DeviceUserGroupPolicy {
	private int groupID;
	private String groupName;
	private String groupDesciption;
	/**
	 * Starts at -1 and keeps that value until setGroupAdminId is called.
	 */
	private long groupAdminId = -1;
	private boolean isActive;
	private int validationThresholdScore;
	private int maxFailAttempt = 3;
	private int timeOutSecond = 30;
	private int numFailLockAccount = 7;
	private int resetAfterHr = 1;
	/**
	 * Null until setGroupPolicyList or an addCredentialPolicy call; it is package-private, so
	 * same-package code can read or replace it directly.
	 */
	HashMap<String, CredentialValiationPolicyItem> groupPolicyList;

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupDesciption() {
		return groupDesciption;
	}

	public void setGroupDesciption(String groupDesciption) {
		this.groupDesciption = groupDesciption;
	}

	public long getGroupAdminId() {
		return groupAdminId;
	}

	public void setGroupAdminId(long groupAdminId) {
		this.groupAdminId = groupAdminId;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public int getValidationThresholdScore() {
		return validationThresholdScore;
	}

	public void setValidationThresholdScore(int validationThresholdScore) {
		this.validationThresholdScore = validationThresholdScore;
	}

	public DeviceUserGroupPolicy() {
	}

	public HashMap<String, CredentialValiationPolicyItem> getGroupPolicyList() {
		return groupPolicyList;
	}

	public void setGroupPolicyList(HashMap<String, CredentialValiationPolicyItem> groupPolicyList) {
		this.groupPolicyList = groupPolicyList;
	}

	/**
	 * Builds an item from the raw JSON through CredentialValiationPolicyItem's constructor and
	 * stores it under credentialName, replacing any earlier entry with that key.
	 */
	public void addCredentialPolicy(String credentialName, JSONObject policy) {
		if (groupPolicyList == null) {
			groupPolicyList = new HashMap<String, CredentialValiationPolicyItem>();
		}
		CredentialValiationPolicyItem item = new CredentialValiationPolicyItem(credentialName, policy);
		groupPolicyList.put(credentialName, item);
	}

	/**
	 * Stores the caller's item as given under credentialName; the key need not match anything
	 * inside the item.
	 */
	public void addCredentialPolicy(String credentialName, CredentialValiationPolicyItem item) {
		if (groupPolicyList == null) {
			groupPolicyList = new HashMap<String, CredentialValiationPolicyItem>();
		}
		groupPolicyList.put(credentialName, item);
	}

	/**
	 * Returns null both when no policy map exists yet and when the name has no entry, so callers
	 * can't tell the two cases apart.
	 */
	public CredentialValiationPolicyItem getCredentialPolicy(String param_credentialName)
	{
		if(groupPolicyList != null)
		{
			return groupPolicyList.get(param_credentialName);
		}
		return null;
	}

	public int getMaxFailAttempt() {
		return maxFailAttempt;
	}

	public void setMaxFailAttempt(int maxFailAttempt) {
		this.maxFailAttempt = maxFailAttempt;
	}

	public int getTimeOutSecond() {
		return timeOutSecond;
	}

	public void setTimeOutSecond(int timeOutSecond) {
		this.timeOutSecond = timeOutSecond;
	}

	public int getNumFailLockAccount() {
		return numFailLockAccount;
	}

	public void setNumFailLockAccount(int numFailLockAccount) {
		this.numFailLockAccount = numFailLockAccount;
	}

	public int getResetAfterHr() {
		return resetAfterHr;
	}

	public void setResetAfterHr(int resetAfterHr) {
		this.resetAfterHr = resetAfterHr;
	}
}
