/*
 * Orders app records by set id in reverse, placing the highest set id at the head of a priority
 * queue.
 */
package com.fennevio.biom.commanderlink.bean;

import java.util.Comparator;

public class SyncAppDataComparator implements Comparator<SyncOperationAppData>
{

	@Override
	public int compare(SyncOperationAppData arg0, SyncOperationAppData arg1)
	{
		if(arg0.mSetId < arg1.mSetId)
			return 1;
		else if(arg0.mSetId> arg1.mSetId)
			return -1;
		else
			return 0;
	}

}
