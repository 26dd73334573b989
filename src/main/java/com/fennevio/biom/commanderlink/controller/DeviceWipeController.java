/*
 * Carries out device-admin commands from the server: locking the screen, wiping the device,
 * announcing a reset and resetting local application state. Lock and wipe need this app to be an
 * active device administrator through DeviceAdminSampleReceiver. When it is not, they open the
 * system prompt that asks the user to grant that role, and the lock or wipe is not performed on
 * that call. The static clean helpers delete files in the app's cache, database, preference and
 * file folders, but ExecuteCommand does not call them. Results go back through NotifyResult, which
 * posts a sendDeviceCommandAck payload.
 */
package com.fennevio.biom.commanderlink.controller;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.R;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.ServerCommandBean;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.EventType;
import com.fennevio.biom.commanderlink.util.LogUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceWipeController extends ResultHandler implements
		ControllerInterface {
	private Context context;
	private DevicePolicyManager mDPM;
	/**
	 * Names the receiver component the system must list as an active admin before lockNow or
	 * wipeData may be called.
	 */
	private ComponentName mDeviceAdminSample;
	
	public static final String TAG = "DataCleanManager";
	
	public DeviceWipeController(Context context) {
		Log.d("MyDeviceMControl", "MyDeviceManageController");
		this.context = context;
		if (mDPM == null) {
			mDPM = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
		Log.d("MyDeviceMControl", "MyDeviceManageController1");
		mDeviceAdminSample = new ComponentName(context,
				DeviceAdminSampleReceiver.class);

		Log.d("MyDeviceMControl", "MyDeviceManageController end");
	}

	public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    public static void cleanDatabases(Context context) {
        // The path is built from the package name under /data/data, not asked of the Context, so
        // it depends on the app's data living at that location.
        deleteFilesByDirectory(new File("/data/data/"
                + context.getPackageName() + "/databases"));
    }

    public static void cleanSharedPreference(Context context) {
        deleteFilesByDirectory(new File("/data/data/"
                + context.getPackageName() + "/shared_prefs"));
    }

    public static void cleanDatabaseByName(Context context, String dbName) {
        context.deleteDatabase(dbName);
    }

    public static void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());
    }


    /**
     * The external cache is touched only when storage is MEDIA_MOUNTED. getExternalCacheDir can
     * still return null, which deleteFilesByDirectory ignores.
     */
    public static void cleanExternalCache(Context context) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }


    public static void cleanCustomCache(String filePath) {
        deleteFilesByDirectory(new File(filePath));
    }

    /**
     * Runs in this order: internal cache, external cache, databases, preferences, files, then each
     * extra path. With no extra arguments the varargs array is empty and the loop does nothing.
     */
    public static void cleanApplicationData(Context context, String... filepath) {
        cleanInternalCache(context);
        cleanExternalCache(context);
        cleanDatabases(context);
        cleanSharedPreference(context);
        cleanFiles(context);
        for (String filePath : filepath) {
            cleanCustomCache(filePath);
        }
    }

    /**
     * Does nothing for a null, missing or non-directory path. Only direct children are deleted,
     * and File.delete fails on a non-empty subfolder, so nested folders and their contents remain.
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }
	/**
	 * WIPE_EXTERNAL_STORAGE asks the system to erase external storage as part of the factory
	 * reset.
	 */
	public void doWipe() {
		if (isActiveAdmin()) {
			mDPM.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
		} else {
			doActiveAdmin();
		}
	}

	/**
	 * The screen is locked only when three things hold: the admin is active, the keyguard reports
	 * a secure device (PIN, pattern or password set), and the payload carries a non-empty
	 * "unlockpwd". The password is never applied and only gates lockNow. Example: admin active,
	 * device has a PIN, no unlockpwd means nothing happens. The keyguard comes from the
	 * application context, not the stored one.
	 */
	public void doLock(CommandBean bean) {
		ServerCommandBean commande = (ServerCommandBean)bean;
		String pass = commande.getJsonTag("unlockpwd");
		if (isActiveAdmin()) {
			KeyguardManager keyguardMgr = (KeyguardManager) CommanderApplication
					.getWEBSApplicationContext().getSystemService(
							Context.KEYGUARD_SERVICE);
			if (keyguardMgr != null && keyguardMgr.isDeviceSecure()) {
				if (!TextUtils.isEmpty(pass)) {
					mDPM.lockNow();
				}
			}		
		} else {
			doActiveAdmin();
		}

	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and starting an
	 * activity from one without it throws. Failures from startActivity are printed and swallowed,
	 * so the caller cannot tell whether the prompt appeared.
	 */
	public void doActiveAdmin() {
		if (!isActiveAdmin()) {
			Log.d("PromptAddminAdd", "Prompt for Add Link as Admin app");
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,context.getString(R.string.add_admin_extra_app_text));
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("PromptAddminAdd", "End Prompt for Add Link as Admin app");
		}
	}

	/**
	 * The system calls this receiver when the admin role is granted or removed. It must be
	 * declared in the manifest with device-admin metadata for the prompt above to name it.
	 */
	public static class DeviceAdminSampleReceiver extends DeviceAdminReceiver {

		@Override
		public void onEnabled(Context context, Intent intent) {
			super.onEnabled(context, intent);
			LogUtil.d(TAG,"onEnabled");
		}

		@Override
		public void onDisabled(Context context, Intent intent) {
			super.onDisabled(context, intent);
			
		}

	}
	
    /**
     * Sends only the platform and device serial. A JSONException leaves content partly filled and
     * the post still goes out.
     */
    private void signalReset() {
        JSONObject content = new JSONObject();
        try {
            content.put("platform", "android");
            content.put("deviceSerialNumber", CommanderApplication.getInstance().getDeviceId_2());
        } catch (JSONException e) {
            
        }
        String href = "https://" + CommanderApplication.getInstance().getSaveString("ServerAddress") + "/api/v1/device/reset";
        DoHttpsCall(href, content.toString());
    }

	/**
	 * Names are matched case-insensitively on getCommandName. Every branch, unknown names
	 * included, returns COMMAND_SUCCESS, and the bean's own status is set only in the reset
	 * branch.
	 */
	@Override
	public CommandBean.COMMAND_STATUS ExecuteCommand(CommandBean bean) {
		if (bean.getCommandName().equalsIgnoreCase(
				"CMD_LOCK_DEVICE")) {
			doLock(bean);
		} else if (bean.getCommandName().equalsIgnoreCase(
				"CMD_WIPE_DATA")) {
			doWipe();
		}else if (bean.getCommandName().equalsIgnoreCase( "CMD_SIGNAL_RESET" )) {
		    signalReset();
		} else if(bean.getCommandName().equalsIgnoreCase("CMD_RESET_APPLICATION")||
		                bean.getCommandName().equalsIgnoreCase("CMD_RESET_APPLICATION_COMPLETE")){
		    CentralDataEngine engine = CentralDataEngine.getEngine();

            // For both reset commands, the success ack is posted first. Then FinishSetup is set to
            // "false", the home-screen and data-reset events are raised, AppResetSendToApplication
            // is cleared and the transaction is recorded as "Executed".
            bean.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_SUCCESS);

            NotifyResult(bean);
            
		    CommanderApplication
            .getInstance().setSaveString("FinishSetup", "false");
               engine.sendEvent(EventType.LoadHomeStatusScreen);            
               engine.sendEvent(EventType.Data_Reset);

            
            CommanderApplication
            .getInstance().setSaveString("AppResetSendToApplication",
                    "false");
            engine.updateCommandStatus(bean.getTransactionId(), "Executed");
		}
		return CommandBean.COMMAND_STATUS.COMMAND_SUCCESS;
	}

	@Override
	public void NotifyResult(CommandBean bean) {
		// The cast requires a ServerCommandBean, as in the lock path that reads JSON tags.
		ServerCommandBean craftedCommand = (ServerCommandBean) bean;
		String payload = getNotificationPayload(craftedCommand, craftedCommand.getCommandStatus().getStatus());

		// 组装URL
		String href = "https://" + CommanderApplication.getInstance().getSaveString("ServerAddress") + "/api/v1/sendDeviceCommandAck";
		DoHttpsCall(href, payload);
	}

	private boolean isActiveAdmin() {
		// The policy manager is queried twice: once for this log line and once for the result.
		Log.d("isActiveAdmin", "Value =" + mDPM.isAdminActive(mDeviceAdminSample));
		return mDPM.isAdminActive(mDeviceAdminSample);
	}
	

	@Override
	public void NotifyAck(CommandBean bean) {

	}
}
