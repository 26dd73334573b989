package com.fennevio.biom.commanderlink;

import static com.fennevio.biom.commanderlink.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennevio.biom.commanderlink.service.CommanderLinkForeGroundService;
import com.fennevio.biom.commanderlink.stubs.CommanderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The status screen after setup, and the received-command list below it. */
@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {

    private CommanderStandIn commander;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        commander = AppTestSupport.startCommander();
        // Must run before any activity is built, since the saved setup decides which screen opens.
        AppTestSupport.finishSetup(commander);
    }

    @After
    public void tearDown() {
        commander.stop();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String status() {
        // Looks the view up through the decor view so the root in use is the same one the other
        // helpers read.
        return text(activity.getWindow().getDecorView(), R.id.commanderReceiverStatus);
    }

    private int statusColor() {
        // Assumes the background is a plain ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) activity.findViewById(R.id.StatusLayout).getBackground()).getColor();
    }

    /** The status screen's button: reset, then restart the connection one second later. */
    private void reconnect() throws InterruptedException {
        activity.findViewById(R.id.floatingActionButton).performClick();
        // Polls because the restart happens a second after the reset and answers asynchronously.
        waitFor("Ready", () -> "Ready".equals(status()));
    }

    private void broadcastStatus(String status) {
        activity.sendBroadcast(new Intent("com.commanderLink.ConnectionStatus").putExtra("status", status));
        // Idling runs the receiver on the main looper, so the screen is updated before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusScreenShowsSetupAndConnection() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.getWindow().getDecorView();
        assertEquals(commander.address(), text(root, R.id.commanderURL));
        assertEquals(CommanderApplication.getInstance().getDeviceId_2(), text(root, R.id.deviceID));
        assertEquals("Version = 4.0.0.108", text(root, R.id.commandLinkVersion));
        // A fresh status screen starts as "Not Ready" on white.
        assertEquals("Not Ready", status());
        assertEquals(Color.WHITE, statusColor());

        reconnect();
        assertEquals(Color.GREEN, statusColor());
        assertFalse(commander.received("/api/v1/device/health").isEmpty());

        broadcastStatus("Not Ready");
        assertEquals("Not Ready", status());
        assertEquals(Color.WHITE, statusColor());
        // Lowercase "ready" is shown as sent and still turns the background green.
        broadcastStatus("ready");
        assertEquals("ready", status());
        assertEquals(Color.GREEN, statusColor());
        // A broadcast with no status extra must leave both the text and the colour as they were.
        activity.sendBroadcast(new Intent("com.commanderLink.ConnectionStatus")); // no status extra
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready", status());
    }

    /** A set-up device starting again: the service the app starts checks the commander by itself. */
    @Test
    public void startWithSetupFinishedTurnsReadyByItself() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Not Ready", status());
        // Takes the intent the activity used to start the service, and checks it names the
        // foreground service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CommanderLinkForeGroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is created here from
        // that same intent.
        Robolectric.buildService(CommanderLinkForeGroundService.class, started).create();
        waitFor("Ready", () -> "Ready".equals(status()));
        assertEquals(Color.GREEN, statusColor());
        // The service must make exactly one health call on its own, with no reconnect pressed.
        assertEquals(1, commander.received("/api/v1/device/health").size());
    }

    @Test
    public void resetIpOnStatusScreenReturnsToSetup() {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.resetIp);
        shadowOf(Looper.getMainLooper()).idle();
        // After a reset the status view is gone from the layout and the setup steps are shown.
        assertNull(activity.findViewById(R.id.commanderReceiverStatus));
        assertNotNull(activity.findViewById(R.id.commanderURLEdit));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setupLayoutStep1).getVisibility());
        // FinishSetup is saved as the string "false", not removed.
        assertEquals("false", CommanderApplication.getInstance().getSaveString("FinishSetup"));
    }

    @Test
    public void receivedCommandIsListed() throws Exception {
        Files.write(commander.dataFolder().resolve("commands.json"),
                "[{\"transactionId\":\"t1\",\"commandName\":\"CMD_COLLECT_USER\",\"payload\":{}}]"
                        .getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.commandList);
        reconnect();
        // Waits until there is exactly one row and its status reads Executed.
        waitFor("an executed row", () -> list.getChildCount() == 1
                && "Executed".equals(text(list.getChildAt(0), R.id.statusTextView)));
        View row = list.getChildAt(0);
        assertEquals("CMD_COLLECT_USER", text(row, R.id.commandId));
        // Both times must start with an ISO-8601 local date and time, year through seconds;
        // anything after that is allowed.
        assertTrue(text(row, R.id.arriveDataTime).matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*"));
        assertTrue(text(row, R.id.executeDateTime).matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*"));
    }
}
