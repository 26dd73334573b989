/*
 * Orders package records by a combined key built from their app, set and package ids, smallest key
 * first.
 */
package com.fennevio.biom.commanderlink.bean;

import java.util.Comparator;

public class SynPackDataComparator implements Comparator<SynchOperationPackData>
{

	@Override
	public int compare(SynchOperationPackData arg0, SynchOperationPackData arg1) {
		// The key is appId*100 + setId*10 + packId; app 1, set 2, pack 3 gives 123, which sorts
		// before app 1, set 3, pack 0 at 130.
		if(arg0.mAppId*100+arg0.mSetId*10+arg0.mPackId < arg1.mAppId*100+arg1.mSetId*10+arg1.mPackId)
			return -1;
		else if(arg0.mAppId*100+arg0.mSetId*10+arg0.mPackId > arg1.mAppId*100+arg1.mSetId*10+arg1.mPackId)
			return 1;
		else
			return 0;
	}

}
