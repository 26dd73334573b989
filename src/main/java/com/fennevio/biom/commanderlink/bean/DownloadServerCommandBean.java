/*
 * Extends a server command with the state of a data download for one target application. It holds
 * paths to the application's folder and to two marker files, a priority queue and a concurrent map
 * of sync operations (both null until assigned), and a DataSync_State that starts at BEGIN. The
 * path getters join the configured resource path, the target application and a file name with the
 * platform separator. Set the target application before calling them: with the default empty name,
 * the application segment is empty.
 */
package com.fennevio.biom.commanderlink.bean;

import com.fennevio.biom.commanderlink.util.FileUtil;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadServerCommandBean extends ServerCommandBean{
	public static String checkFileName = "distribute.sem";	
	public static String blockFileName = "fetching.sem";
			
	public PriorityQueue<SyncOperationAppData> syncOperationQueue = null;
	public ConcurrentHashMap<Integer, SyncOperationAppData> syncOperationHashMap = null;
	DataSync_State downloadState = DataSync_State.BEGIN;

	public String getCheckFileName() {
		return FileUtil.getConfigurationResourcePath() + File.separator + targetApplication + File.separator + checkFileName;
	}

	public String getBlockFileName() {
		return FileUtil.getConfigurationResourcePath() + File.separator + targetApplication + File.separator + blockFileName;
	}
	
	public String getApplicationPath() {
		return FileUtil.getConfigurationResourcePath() + File.separator + targetApplication;
	}

	private String targetApplication = "";
	
	public String getTargetApplication() {
		return targetApplication;
	} 

	public void setTargetApplication(String param_targetApp) {
		targetApplication = param_targetApp;
	} 

	public DataSync_State getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(DataSync_State downloadState) {
		this.downloadState = downloadState;
	}

	/**
	 * Maps each stage to an int code from -2 (WAIT) to 3 (FINISH). valueOf(int) looks the code up
	 * in a static map built once at class load and returns null for an unknown code.
	 */
	public enum DataSync_State {
		WAIT(-2), BEGIN(-1), MANIFEST(0), DATA_SET(1), DATA_ITEM(2), FINISH(3);

		private int value;
		private static Map map = new HashMap<>();

		private DataSync_State(int value) {
			this.value = value;
		}

		static {
			for (DataSync_State state : DataSync_State.values()) {
				map.put(state.value, state);
			}
		}

		public static DataSync_State valueOf(int state) {
			return (DataSync_State) map.get(state);
		}

		public int getStatus() {
			return this.value;
		}

	}
	
    /**
     * Orders pack data by the key appId*100 + setId*10 + packId. For example, app 1, set 2, pack 3
     * gives 123 and sorts before app 1, set 3, pack 0, which gives 130.
     */
    public class SynPackDataComparator implements Comparator<SynchOperationPackData>{ 
    	
        @Override
        public int compare(SynchOperationPackData p1, SynchOperationPackData p2) 
        { 
        	if ( (p1.mAppId*100+p1.mSetId*10+p1.mPackId) <  (p2.mAppId*100+p2.mSetId*10+p2.mPackId) ) 
        		return -1; 
        	else if ((p1.mAppId*100+p1.mSetId*10+p1.mPackId) >  (p2.mAppId*100+p2.mSetId*10+p2.mPackId) ) 
        		return 1; 
        	else 
        		return 0; 
        } 
    }
}
