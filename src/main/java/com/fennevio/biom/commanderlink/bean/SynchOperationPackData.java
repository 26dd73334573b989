/*
 * Holds one numbered package of a set's payload, with app, set and package ids, send and receive
 * flags, and an arrival time made from the local time digits.
 */
package com.fennevio.biom.commanderlink.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SynchOperationPackData
{
	public Integer mAppId;
	public Integer mSetId;
	public Integer mPackId;
	public String mPayload;
	public boolean isSent;
	public boolean isReceive;
	public long mArriveTime;

	public SynchOperationPackData(Integer appId, Integer setId, Integer packId, String payload)
	{
		mSetId = setId;
		mAppId = appId;
		mPackId = packId;
		mPayload = payload;
		isSent = false;
		isReceive = false;
		mArriveTime = Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
	}

	/**
	 * Builds a package that knows only its number: the app and set ids are -1 and the payload is
	 * empty.
	 */
	public SynchOperationPackData(Integer packId)
	{
		mSetId = -1;
		mAppId = -1;
		mPackId = packId;
		mPayload = "";
		isSent = false;
		isReceive = false;
		mArriveTime = Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
	}

	public void setArriveTime(long arriveTime)
	{
		mArriveTime = arriveTime;
	}

	public long getArriveTime()
	{
		return mArriveTime;
	}
}
