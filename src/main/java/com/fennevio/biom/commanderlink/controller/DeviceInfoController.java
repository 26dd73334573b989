/*
 * Receives results from the app list task, as a list of application entities, and from the app
 * info task, as one detail entity, through their OnFinish callbacks, and keeps the context it was
 * built with and an error flag.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;

import com.fennevio.biom.commanderlink.bean.ApplicationDetailsEntity;
import com.fennevio.biom.commanderlink.bean.ApplicationEntity;
import com.fennevio.biom.commanderlink.util.AppInfoTask;
import com.fennevio.biom.commanderlink.util.AppListTask;

import java.util.List;

import org.json.JSONObject;

public class DeviceInfoController implements AppListTask.OnFinish, AppInfoTask.OnFinish {

	boolean isError = false;
	private Context context;
	
	public DeviceInfoController( Context context ) {
		this.context = context;
	}

	public void GetDeviceInfo(JSONObject payload) {
	}

	@Override
	public void onFinish(List<ApplicationEntity> result) {
	}

	@Override
	public void onFinish(ApplicationDetailsEntity result) {
	}
	
	
}
