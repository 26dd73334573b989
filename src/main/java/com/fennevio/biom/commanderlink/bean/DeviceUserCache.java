/*
 * Mutable per-user record of failed-login tracking: the user id, fail count, timeout start and
 * last failure time, all longs that start at 0. No logic lives here; callers do all counting and
 * timing through the setters.
 */
package com.fennevio.biom.commanderlink.bean;

public class DeviceUserCache {

	private long userID;
	private long numFailAttempt;
	private long startTimeOut;
	private long lastFailLogin;
	
	public long getUserID() {
		return userID;
	}
	public void setUserID(long userID) {
		this.userID = userID;
	}
	public long getNumFailAttempt() {
		return numFailAttempt;
	}
	public void setNumFailAttempt(long numFailAttempt) {
		this.numFailAttempt = numFailAttempt;
	}
	public long getStartTimeOut() {
		return startTimeOut;
	}
	public void setStartTimeOut(long startTimeOut) {
		this.startTimeOut = startTimeOut;
	}
	public long getLastFailLogin() {
		return lastFailLogin;
	}
	public void setLastFailLogin(long lastFailLogin) {
		this.lastFailLogin = lastFailLogin;
	}
	
}
