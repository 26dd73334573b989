/*
 * Orders set records by set id in reverse, so a priority queue using this comparator hands out the
 * highest set id first.
 */
package com.fennevio.biom.commanderlink.bean;

import java.util.Comparator;

public class SynSetDataComparator implements Comparator<SyncOperationSetData>
{
	@Override
	public int compare(SyncOperationSetData arg0, SyncOperationSetData arg1)
	{
		if (arg0.mSetId < arg1.mSetId)
		{
			return 1;
		}
		else if (arg0.mSetId > arg1.mSetId)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}
}
