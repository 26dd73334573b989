/*
 * Holds one set within a sync operation: its app and set ids, payload and type, send and receive
 * flags, and arrival time. It can own a priority queue of package records, which
 * getSynchOperationPackData searches by package id.
 */
package com.fennevio.biom.commanderlink.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.PriorityQueue;

public class SyncOperationSetData
{
	public Integer mAppId;
	public Integer mSetId;
	public String mPayload;
	public String mPayloadType;
	public boolean isDone;
	public boolean isSent;
	public boolean isReceive;
	public long mArriveTime;
	public PriorityQueue<SynchOperationPackData> mPackDataPriorityQueue = null;

	/**
	 * Builds a placeholder set: the app id is -1 and the payload type stays null.
	 */
	public SyncOperationSetData(Integer setId)
	{
		mAppId = -1;
		mSetId = setId;
		mPayload = "";
		isDone = false;
		isSent = false;
		isReceive = false;
		mPackDataPriorityQueue = null;
		// Digits of the local time formatted as yyyyMMddHHmmssSSS, read as a long so that arrival
		// times compare numerically.
		mArriveTime = Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));

	}

	public SyncOperationSetData(Integer appId, Integer setId, String payload,String payloadType)
	{
		mAppId = appId;
		mSetId = setId;
		mPayload = payload;
		mPayloadType = payloadType;
		isDone = false;
		isSent = false;
		isReceive = false;
		mPackDataPriorityQueue = null;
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

	/**
	 * The queue starts as null in both constructors and must be set first. Both ids are unboxed,
	 * so a null package id throws. A duplicate id returns the last match in iteration order, and
	 * no match returns null.
	 */
	public SynchOperationPackData getSynchOperationPackData(Integer packId)
	{
		SynchOperationPackData returnPackData = null;
		for (SynchOperationPackData s : mPackDataPriorityQueue)
		{
			if (s.mPackId.intValue() == packId.intValue())
			{
				returnPackData = s;
			}
		}
		return returnPackData;
	}
}
