/*
 * Stand-in for the Android device that hosts the app (Robolectric is Android here). It does the
 * host's part and no more: starts the commander stand-in on 127.0.0.1 with the device trusting it,
 * launches the launcher activity, starts the services the app asked for, optionally types the
 * commander address and presses Next as a user would, then keeps the main looper running. It
 * prints what the screen shows (and the whole received-command list) whenever that changes and
 * saves the screen as a PNG.
 *
 * Run by the README's start command; settings (system properties):
 *   host.seconds  how long the app runs (default 60)
 *   host.data     the stand-in's data folder (default stubs/commander/example)
 *   host.port     the stand-in's port (default 8443)
 *   host.type     "yes" to type the stand-in's address into setup and press Next (default yes)
 *   host.png      where the screen is saved (default target/screen.png)
 */
package com.fennevio.biom.commanderlink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.MainActivity;
import com.fennevio.biom.commanderlink.R;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = CommanderApplication.class)
public class CommanderLinkHost {

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("host.seconds", "60"));
        int port = Integer.parseInt(System.getProperty("host.port", "8443"));
        CommanderStandIn commander = CommanderStandIn.start(
                Paths.get(System.getProperty("host.data", "stubs/commander/example")), port);
        // The device's platform trust holds the commander's CA.
        HttpsURLConnection.setDefaultSSLSocketFactory(commander.sslSocketFactory());
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            Application application = RuntimeEnvironment.getApplication();
            Intent service;
            while ((service = shadowOf(application).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            }
            String screen = show(activity, "");
            if ("yes".equals(System.getProperty("host.type", "yes"))) {
                EditText url = activity.findViewById(R.id.commanderURLEdit);
                if (url != null && url.isShown()) {
                    url.setText(commander.address());
                    activity.findViewById(R.id.floatingActionButton).performClick();
                }
            }
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                Thread.sleep(200);
                screen = show(activity, screen);
            }
            save(activity.getWindow().getDecorView());
        } finally {
            commander.stop();
        }
    }

    /** Prints the visible texts when they differ from the last print. */
    private static String show(MainActivity activity, String last) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        texts.append("-- received commands --\n");
        for (CommandBean command : CentralDataEngine.getEngine().getCommandListReceive()) {
            texts.append(command.getCommand()).append(" | ").append(command.getArrivalDateTimeStr()).append(" | ")
                    .append(command.getExecuteDateTimeStr()).append(" | ").append(command.getStatus()).append('\n');
        }
        String screen = texts.toString();
        if (!screen.equals(last)) {
            System.out.println("---- screen ----\n" + screen);
        }
        return screen;
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(View root) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("host.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + path);
    }
}
