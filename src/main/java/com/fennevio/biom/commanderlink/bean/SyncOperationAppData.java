/*
 * Holds one app-level sync operation: its app id, command name, payload, progress flags and
 * arrival timestamp. Set records can be attached in a priority queue, and getSyncSetData looks up
 * a set in that queue by id.
 */
package com.fennevio.biom.commanderlink.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.PriorityQueue;

public class SyncOperationAppData
{
	public String mAppID;
	public Integer mSetId;
	public String mCmdName;
	public String mPayload;
	public boolean isDone;
	public int mStep;
	public boolean isReceive;
	/**
	 * Both constructors leave this queue null, so it must be assigned before getSyncSetData is
	 * called, or the loop throws a NullPointerException.
	 */
	public PriorityQueue<SyncOperationSetData> mmSetDataPriorityQueue;
	public long mArriveTime;
	public String mKeyIdCommandReceive="";

	public SyncOperationAppData(Integer id)
	{
		mSetId = id;
		mAppID = "";
		mCmdName = "";
		mPayload = "";
		isDone = false;
		mStep = 0;
		isReceive = false;
		mmSetDataPriorityQueue = null;
		// The current local time is formatted as 17 digits and read back as a long, so later
		// operations get larger values and the values sort in time order.
		mArriveTime = Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		mKeyIdCommandReceive= "";
	}

	public SyncOperationAppData(String appId, Integer setId, String cmdName, String payload,String keyIdCommandReceive)
	{
		mAppID = appId;
		mSetId = setId;
		mCmdName = cmdName;
		mPayload = payload;
		isDone = false;
		mStep = 0;
		isReceive = false;
		mmSetDataPriorityQueue = null;
		mArriveTime = Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		mKeyIdCommandReceive = keyIdCommandReceive;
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
	 * Scans every entry in the queue and skips null entries. If several sets share the id, the
	 * last one visited wins, and the queue's iteration order is not its priority order. Returns
	 * null when nothing matches.
	 */
	public SyncOperationSetData getSyncSetData(Integer setId)
	{
		SyncOperationSetData returnSetData = null;
		for (SyncOperationSetData s : mmSetDataPriorityQueue)
		{
			if (s != null)
			{
				if (s.mSetId.equals(setId))
				{
					returnSetData = s;
				}
			}
		}
		return returnSetData;
	}
}
