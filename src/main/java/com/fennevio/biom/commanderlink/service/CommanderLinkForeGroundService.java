package com.fennevio.biom.commanderlink.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fennevio.biom.commanderlink.CommanderApplication;

/**
 * Keeps the app running in the foreground and, while setup is done, has the engine check the
 * commander and poll it for pending commands, once at the start and then every POLL_INTERVAL_MS.
 */
public class CommanderLinkForeGroundService extends Service {

    public static final long POLL_INTERVAL_MS = 30000;
    private static final String CHANNEL_ID = "CommanderLink";
    private static volatile boolean isSetupDone = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void setIsSetupDone(boolean setupDone) {
        isSetupDone = setupDone;
    }

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            if (isSetupDone) {
                // The server check reports Connection_Status and, once connected, fetches the commands.
                CentralDataEngine.getEngine().sendEvent(EventType.FetchCommandFromServer);
            }
            mHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A process started after setup keeps polling, as setup itself would have let it.
        setIsSetupDone(CommanderApplication.getInstance().getSaveString("FinishSetup").equalsIgnoreCase("true"));
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "CommanderLink", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(1, builder.setContentTitle("CommanderLink")
                .setContentText("Connected to the commander")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        mHandler.post(mPoll);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mPoll);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
