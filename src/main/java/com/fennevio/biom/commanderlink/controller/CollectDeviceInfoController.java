/*
 * Answers a device-information command by posting one report of system data and installed apps to
 * the server saved as ServerAddress. ExecuteCommand marks the command processing and reports that
 * through NotitfyServer, then collectDeviceInfo lists launcher activities, gathers package details
 * for each via getApplicationDetail and calls ToCommanderServer, which posts the report and then
 * reports success. NotifyAck and NotifyResult also go through NotitfyServer to the
 * sendDeviceCommandAck endpoint. transactionId, filter and applicationList are instance fields
 * written by collectDeviceInfo and read by ToCommanderServer, so overlapping collections on one
 * instance would overwrite each other.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.ApplicationDetailsEntity;
import com.fennevio.biom.commanderlink.bean.ApplicationEntity;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.ServerCommandBean;
import com.fennevio.biom.commanderlink.util.HttpClientHelper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectDeviceInfoController extends ResultHandler implements ControllerInterface {
    private Context context =null;
    private JSONObject filter=null;
    private String transactionId;
    /**
     * Rebuilt empty on each collectDeviceInfo call and holds only packages whose details were
     * read; ToCommanderServer reports exactly this list.
     */
    List<ApplicationDetailsEntity> applicationList;
    public CollectDeviceInfoController(Context context)
    {
        this.context=context;
    }
    public void collectDeviceInfo(CommandBean cmd)
    {
        transactionId=cmd.getTransactionId();
        // An mParam that is not valid JSON leaves filter null instead of failing the command.
        try {
            filter = new JSONObject(cmd.getmParam());
        }catch(Exception ex){filter=null;}

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = context.getPackageManager();

        // MATCH_ALL asks the platform not to filter results; a package with several launcher
        // activities yields one entry per activity, so it is detailed and reported once per entry.
        List<ResolveInfo> launcherActivities = pm.queryIntentActivities(intent,   PackageManager.MATCH_ALL);

        List<ApplicationEntity> apps = new ArrayList<>();
        if (launcherActivities != null && launcherActivities.size() > 0) {
            for (ResolveInfo info : launcherActivities) {
                ApplicationEntity appInfo = new ApplicationEntity();
                appInfo.id = info.activityInfo.packageName;
                appInfo.name = info.activityInfo.loadLabel(pm).toString();
                appInfo.iconUri = "app://" + appInfo.id;
                apps.add(appInfo);
            }

            // Order comes from ApplicationEntity's own compareTo, and the report keeps this order
            // because applicationList is filled in the same sequence.
            Collections.sort(apps);
        }

        // Each collection starts from an empty list.
        applicationList =new ArrayList<>();
        for(ApplicationEntity app:apps)
        {
               Log.d("CommanderLink",">>>>>>>"+" get Detail app"+app.name);
               ApplicationDetailsEntity detail = getApplicationDetail(app);
               if (detail != null) {
                   applicationList.add(detail);
               }
        }

        // ToCommanderServer already sets success and posts it via NotifyResult; this repeat only
        // fixes the value ExecuteCommand returns.
        ToCommanderServer(cmd);
        cmd.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_SUCCESS);

    }

    public  void   ToCommanderServer(CommandBean cmd) {
        //upload device information to server
        JSONObject jsonHTTP = new JSONObject();
        try {

            jsonHTTP.put("transactionId", this.transactionId);
            // A fresh random guid per report, independent of transactionId, so two reports for one
            // command differ here.
            UUID uuid = UUID.randomUUID();
            jsonHTTP.put("guid",uuid.toString());
            jsonHTTP.put("apiVersion","2.1");
            jsonHTTP.put("deviceSerialNumber", CommanderApplication.getInstance().getDeviceId_2());

            JSONArray jsonApps = new JSONArray();
            JSONObject jsonSystem = new JSONObject();

            jsonSystem.put("osVersion", Build.VERSION.RELEASE);
            jsonSystem.put("platform", "Android");
            jsonSystem.put("manufacture", Build.MANUFACTURER + " " + Build.MODEL);

            jsonSystem.put("androidSecurityPatch", Build.VERSION.SECURITY_PATCH);

            jsonHTTP.put("systemInfo",jsonSystem);

            // With no collected details the applications key is left out rather than sent as an
            // empty array.
            if(this.applicationList!=null&&this.applicationList.size()>0) {

                for (ApplicationDetailsEntity appDetail : this.applicationList) {
                    JSONObject item = new JSONObject();
                    item.put("appName", appDetail.getName());  //name
                    item.put("version", appDetail.versionName); // version
                    item.put("versionCode", appDetail.versionCode); // versionid

                    item.put("appId",appDetail.getId());
                    Date install = new Date(appDetail.firstInstallTime);
                    Date update = new Date(appDetail.lastUpdateTime);

                    // Uses the device's default time zone and locale, so an install near midnight
                    // UTC can show the previous or next day depending on the zone.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                    item.put("install", dateFormat.format(install));
                    item.put("update", dateFormat.format(update));
                    // When the installer package is null, JSONObject.put removes the key, so such
                    // apps carry no installer field.
                    item.put("installer", appDetail.installerPackage);

                    // target goes out as a number while sdk is converted to a string, so the two
                    // SDK fields differ in JSON type.
                    item.put("target", appDetail.targetSdkVersion);
                    item.put("sdk", String.valueOf(appDetail.minSdkVersion));
                    item.put("systemApp", appDetail.isSystemApp ? "YES" : "NO");
                    // Base64.DEFAULT adds line breaks to the text. An app without icon bytes is
                    // posted with an empty icon.
                    item.put("appIcon", appDetail.appImage == null ? ""
                            : new String(Base64.encode(appDetail.appImage, Base64.DEFAULT)));
                    item.put("appIconType", "jpeg");
                    item.put("misc","");
                    jsonApps.put(item);
                }
                jsonHTTP.put("applications", jsonApps);
            }

        }catch (Exception ex){}

        // Any exception while building the JSON is swallowed above, so the fields added before it
        // are still posted.
        String url ="https://"+ CommanderApplication.getInstance().getSaveString("ServerAddress")+
                "/api/v1/collectDeviceInfo";
         // The HTTP response is not inspected; the command is marked successful whatever the
         // server answers.
         DoHttpsCall(url,jsonHTTP.toString());
        Log.d("CommanderLink",jsonHTTP.toString());

        cmd.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_SUCCESS);
       // NotifyResult posts the success status through NotitfyServer.
       NotifyResult(cmd);
    }
    /**
     * Get the detail information for an application
     * @param info the application to inspect
     * @return the collected details, or null when the package could not be read
     */
    public ApplicationDetailsEntity getApplicationDetail(ApplicationEntity info) {
        // Each section below makes its own getPackageInfo call with a narrow flag set; a failing
        // icon only loses the icon, while any other failure drops the whole entry.
        ApplicationDetailsEntity appInfo = new ApplicationDetailsEntity();
        PackageManager pm = context.getPackageManager();
        try {
            // A package removed after the launcher query throws here. The catch at the end then
            // returns null.
            PackageInfo pkInfo = pm.getPackageInfo(info.getId(), PackageManager.GET_ACTIVITIES |
                    PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS |
                    PackageManager.GET_INSTRUMENTATION | PackageManager.GET_INTENT_FILTERS | PackageManager.GET_META_DATA |
                    PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_URI_PERMISSION_PATTERNS |
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS);

            appInfo.id = info.getId();
            // Uses the application label, which can differ from the launcher activity label
            // already held in info.name.
            appInfo.name = pkInfo.applicationInfo.loadLabel(pm).toString();
            appInfo.dataDir = pkInfo.applicationInfo.dataDir;
            appInfo.nativeLibraryDir = pkInfo.applicationInfo.nativeLibraryDir;
            appInfo.versionName = pkInfo.versionName;
            appInfo.versionCode = pkInfo.versionCode;
            appInfo.installerPackage = pm.getInstallerPackageName(info.getId());
            appInfo.firstInstallTime = pkInfo.firstInstallTime;
            appInfo.lastUpdateTime = pkInfo.lastUpdateTime;
            appInfo.apkFile = pkInfo.applicationInfo.publicSourceDir;
            appInfo.targetSdkVersion = pkInfo.applicationInfo.targetSdkVersion;
            appInfo.minSdkVersion = pkInfo.applicationInfo.minSdkVersion;
            // A bit test on the application flags; for non-system packages isSystemApp keeps the
            // entity's default.
            if ((pkInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                appInfo.isSystemApp = true;
            }
            // activities
            if (pkInfo.activities != null) {
                // ComponentInfo serves only as a name pair here: packageName holds the component
                // class name and name its display label; services, providers and receivers below
                // use the same pairing.
                appInfo.activities = new ComponentInfo[pkInfo.activities.length];
                int index = 0;
                for (ActivityInfo aiCurrent : pkInfo.activities) {
                    ComponentInfo ci = new ComponentInfo();
                    ci.packageName = aiCurrent.name;
                    ci.name = aiCurrent.loadLabel(pm).toString();
                    appInfo.activities[index++] = ci;
                }
            }
            // certificates/signatures
            PackageInfo pkSignature = pm.getPackageInfo(info.getId(), PackageManager.GET_SIGNATURES);
            if (pkSignature.signatures != null) {
                MessageDigest digest;
                // "SHA" is the standard alias for SHA-1, giving a 20-byte fingerprint per
                // signature.
                digest = MessageDigest.getInstance("SHA");
                appInfo.signatures = new String[pkSignature.signatures.length];
                int index = 0;
                for (Signature current : pkSignature.signatures) {
                    // digest() resets the MessageDigest, so each signature is hashed on its own
                    // despite the shared instance.
                    digest.update(current.toByteArray());
                    final StringBuilder str = new StringBuilder();
                    for (byte msgByte : digest.digest()) {
                        str.append(":").append(String.format("%02x", msgByte));
                    }
                    // Each byte becomes a colon plus two lower-case hex digits; substring(1) drops
                    // the leading colon and the result is upper-cased, so bytes 0x0a, 0xff give
                    // 0A:FF.
                    appInfo.signatures[index++] = str.substring(1).toUpperCase(Locale.US);
                }
            }
            // services
            PackageInfo pkService = pm.getPackageInfo(info.getId(), PackageManager.GET_SERVICES);
            if (pkService.services != null) {
                appInfo.services = new ComponentInfo[pkService.services.length];
                int index = 0;
                for (ServiceInfo si : pkService.services) {
                    ComponentInfo ci = new ComponentInfo();
                    ci.packageName = si.name;
                    ci.name = si.loadLabel(pm).toString();
                    appInfo.services[index++] = ci;
                }
            }
            // permissions
            PackageInfo pkPermissions = pm.getPackageInfo(info.getId(), PackageManager.GET_PERMISSIONS | PackageManager.GET_URI_PERMISSION_PATTERNS);
            if (pkPermissions.permissions != null || pkPermissions.requestedPermissions != null) {
                int index = 0;
                // Example: 2 declared and 3 requested permissions give count 5, with requested
                // names at slots 0-2 and declared ones at 3-4.
                int count = pkPermissions.permissions == null ? 0 : pkPermissions.permissions.length;
                // The array holds requested permissions followed by declared ones.
                if (pkPermissions.requestedPermissions != null) {
                    count += pkPermissions.requestedPermissions.length;
                }
                appInfo.permissions = new ComponentInfo[count];
                // Requested permissions come only as name strings, so both fields get the same
                // name.
                if (pkPermissions.requestedPermissions != null) {
                    for (String current : pkPermissions.requestedPermissions) {
                        ComponentInfo component = new ComponentInfo();
                        component.packageName = current;
                        component.name = current;
                        appInfo.permissions[index++] = component;
                    }
                }
                // The ternary substitutes an empty array so a package that only requests
                // permissions passes through this loop without touching a null array.
                for (PermissionInfo pi : pkPermissions.permissions == null ? new PermissionInfo[0] : pkPermissions.permissions) {
                    ComponentInfo ci = new ComponentInfo();
                    ci.packageName = pi.name;
                    ci.name = pi.loadLabel(pm).toString();
                    appInfo.permissions[index++] = ci;
                }
            }
            // provider
            PackageInfo pkProvider = pm.getPackageInfo(info.getId(), PackageManager.GET_PROVIDERS);
            if (pkProvider.providers != null) {
                appInfo.providers = new ComponentInfo[pkProvider.providers.length];
                int index = 0;
                for (ProviderInfo pi : pkProvider.providers) {
                    ComponentInfo ci = new ComponentInfo();
                    ci.packageName = pi.name;
                    ci.name = pi.loadLabel(pm).toString();
                    appInfo.providers[index++] = ci;
                }
            }
            // receivers
            PackageInfo pkReceivers = pm.getPackageInfo(info.getId(), PackageManager.GET_RECEIVERS);
            if (pkReceivers.receivers != null) {
                appInfo.receivers = new ComponentInfo[pkReceivers.receivers.length];
                int index = 0;
                for (ActivityInfo ai : pkReceivers.receivers) {
                    ComponentInfo ci = new ComponentInfo();
                    ci.packageName = ai.name;
                    ci.name = ai.loadLabel(pm).toString();
                    appInfo.receivers[index++] = ci;
                }
            }
            // metadata
            PackageInfo pkMetaData = pm.getPackageInfo(info.getId(), PackageManager.GET_META_DATA);
            if (pkMetaData.applicationInfo.metaData != null) {
                Set<String> metaDatas = pkMetaData.applicationInfo.metaData.keySet();
                // Sized to all keys, but null values are skipped without advancing index, so three
                // keys of which one has a null value leave the last slot null.
                appInfo.metadata = new ComponentInfo[metaDatas.size()];
                int index = 0;
                for (String md : metaDatas) {
                    Object value = pkMetaData.applicationInfo.metaData.get(md);
                    if (value != null) {
                        ComponentInfo ci = new ComponentInfo();
                        ci.packageName = value.toString();
                        ci.name = md;
                        appInfo.metadata[index++] = ci;
                    }
                }
            }
            // Separate try so an icon failure only leaves appImage unset: a drawable with no
            // intrinsic size reports -1, which createBitmap rejects.
            try {
                Drawable appicon = pm.getApplicationIcon(info.getId());
                Bitmap bm = Bitmap.createBitmap(appicon.getIntrinsicWidth(), appicon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                appicon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                appicon.draw(canvas);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 JPEG; ToCommanderServer later Base64-encodes these bytes and labels
                // them jpeg.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                appInfo.setAppImage(baos.toByteArray());
                appInfo.setAppTypeImage("jpeg"); //fixed value
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch(Exception  ex){
            // collectDeviceInfo skips a null result, so such a package is missing from the report.
            return null;
        }
        return appInfo;
    }


    @Override
    public CommandBean.COMMAND_STATUS ExecuteCommand(CommandBean commandBean) {

        // The server first sees PROCESSING from this method, then SUCCESS when ToCommanderServer
        // calls NotifyResult during collectDeviceInfo.
        commandBean.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_PROCESSING);

        NotitfyServer(commandBean); //report processing status to commander server

        collectDeviceInfo(commandBean);

        return commandBean.getCommandStatus();
    }

    @Override
    public void NotifyAck(CommandBean commandBean) {
        // Only this path in the class calls initHttpClientHelper, and it runs before the ack is
        // posted.
        HttpClientHelper.initHttpClientHelper();
        commandBean.setCommandStatus(CommandBean.COMMAND_STATUS.COMMAND_ACK);
        NotitfyServer(commandBean);

    }


    @Override
    public void NotifyResult(CommandBean commandBean) {
        //report command execution result to server
        /// refer sendDeviceCommandAck
        NotitfyServer(commandBean);
    }

    public    void NotitfyServer(CommandBean cmd)
    {

              // The cast requires a ServerCommandBean; any other CommandBean throws
              // ClassCastException, which nothing here catches.
              ServerCommandBean    serverBean = (ServerCommandBean) cmd;
                // The body comes from ResultHandler's getNotificationPayload with the status of
                // the command's current state; the same endpoint serves ack, processing and result
                // reports.
                String payload =getNotificationPayload(serverBean,serverBean.getCommandStatus().getStatus());
                String url ="https://"+ CommanderApplication.getInstance().getSaveString("ServerAddress")+
                        "/api/v1/sendDeviceCommandAck";
                DoHttpsCall(url,payload);
    }




}
