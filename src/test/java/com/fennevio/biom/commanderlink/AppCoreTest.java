/*
 * Robolectric tests of the app's core wiring. They check that startup launches the foreground
 * service and that saved settings reach the preferences file at once. They also check that the
 * engine delivers an event sent from another thread only to subscribers still registered, on the
 * main looper. A third test checks that LoadHomeStatusScreen switches MainActivity to the status
 * screen.
 */
package com.fennevio.biom.commanderlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.CommanderLinkForeGroundService;
import com.fennevio.biom.commanderlink.service.EventSubscriber;
import com.fennevio.biom.commanderlink.service.EventType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    @Test
    public void appStartsTheServiceAndKeepsSettingsOnDisk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getNextStartedService gives the first service Intent the application started, so the app
        // must already have started the service by the time the test runs.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CommanderLinkForeGroundService.class.getName(), service.getComponent().getClassName());

        CommanderApplication.getInstance().setSaveString("ServerAddress", "10.1.2.3/commander");
        CommanderApplication.getInstance().setSaveLong("Offline", 42);
        // What a restarted app reads: the preferences file written at once.
        String saved = new String(Files.readAllBytes(
                new File(app.getDataDir(), "shared_prefs/application_info.xml").toPath()), "UTF-8");
        // The file text is the failure message, so a failed check shows what was actually written.
        assertTrue(saved, saved.contains("10.1.2.3/commander"));
        assertEquals(42, CommanderApplication.getInstance().getSaveLong("Offline"));
        // A key that was never saved reads back as empty text, not null.
        assertEquals("", CommanderApplication.getInstance().getSaveString("NeverSaved"));
        // The device id must come out the same on repeated calls.
        assertEquals(CommanderApplication.getInstance().getDeviceId_2(), CommanderApplication.getInstance().getDeviceId_2());
    }

    @Test
    public void eventsReachRegisteredSubscribersOnTheMainThread() throws Exception {
        CentralDataEngine engine = CentralDataEngine.getEngine();
        List<Message> received = new ArrayList<>();
        List<Looper> loopers = new ArrayList<>();
        EventSubscriber registered = message -> {
            // The message is copied because a message handed to a subscriber may be recycled once
            // dispatch ends.
            received.add(Message.obtain(message));
            loopers.add(Looper.myLooper());
        };
        // If unregistering failed, this subscriber would add a null entry and the size check below
        // would see 2.
        EventSubscriber removed = message -> received.add(null);
        engine.registerSubcriber(EventType.ProcessQRCode, registered);
        engine.registerSubcriber(EventType.ProcessQRCode, removed);
        engine.unregisterSubcriber(EventType.ProcessQRCode, removed);

        // The event is sent from a background thread with arg1 3 and obj "code". join makes sure
        // it is queued before the main looper is idled.
        Thread sender = new Thread(() -> engine.sendEvent(EventType.ProcessQRCode, 3, 0, "code"));
        sender.start();
        sender.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(EventType.ProcessQRCode.ordinal(), received.get(0).what);
        assertEquals(3, received.get(0).arg1);
        assertEquals("code", received.get(0).obj);
        // Delivery must hop to the main looper even though the sender ran elsewhere.
        assertSame(Looper.getMainLooper(), loopers.get(0));
    }

    @Test
    public void loadHomeStatusScreenSwitchesToTheStatusScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Before the event, the activity shows a screen without the status view.
        assertNull(activity.findViewById(R.id.commanderReceiverStatus));
        CentralDataEngine.getEngine().sendEvent(EventType.LoadHomeStatusScreen);
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.commanderReceiverStatus);
        assertNotNull(status);
        // No setup is done in this test, so the status screen shows "Not Ready".
        assertEquals("Not Ready", status.getText().toString());
    }
}
