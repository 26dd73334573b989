package com.fennevio.biom.commanderlink;

import static com.fennevio.biom.commanderlink.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennevio.biom.commanderlink.stubs.CommanderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Setup by address with its failure branches, and the setup menu. */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    /**
     * Stays null in tests that never start a commander, which is why tearDown checks it before
     * stopping.
     */
    private CommanderStandIn commander;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (commander != null) {
            commander.stop();
        }
    }

    private void launchAndSubmit(String address) {
        // setupActivity runs the activity through create, start and resume, so the layout is ready
        // before the text goes in.
        activity = Robolectric.setupActivity(MainActivity.class);
        this.<EditText>view(R.id.commanderURLEdit).setText(address);
        // The action button must already be visible after text is entered, so a failure here
        // points at the edit field and not at the setup call.
        assertEquals(View.VISIBLE, view(R.id.floatingActionButton).getVisibility());
        view(R.id.floatingActionButton).performClick();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The unchecked cast lets each caller pick the view type, so a wrong type fails with
        // ClassCastException at the call site, not here.
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private String saved(String key) {
        // The tests expect an empty string, not null, for a key that holds no address.
        return CommanderApplication.getInstance().getSaveString(key);
    }

    @Test
    public void setupByAddressReachesDoneAndOpensStatus() throws Exception {
        commander = AppTestSupport.startCommander();
        launchAndSubmit("127.0.0.1:" + commander.port());

        assertEquals(commander.address(), text(R.id.commanderURLEdit));
        assertEquals(commander.address(), saved("ServerAddress"));
        waitFor("step 4", () -> view(R.id.setupLayoutStep4).getVisibility() == View.VISIBLE);
        assertEquals("Done", this.<Button>view(R.id.floatingActionButton).getText().toString());
        assertEquals(activity.getString(R.string.SetupInstructionStep2Success), text(R.id.step2Status));
        assertEquals("true", saved("FinishSetup"));
        assertEquals(commander.publicKeyBase64(), saved("serverDevicePublicKey"));
        File cert = new File(Environment.getExternalStorageDirectory(), "WEBS-CA.crt");
        assertEquals(commander.caCertificatePem(), new String(Files.readAllBytes(cert.toPath()), StandardCharsets.UTF_8));

        // Pressing the button again, now labelled Done, leaves setup. Idling the main looper runs
        // the posted work that builds the status screen before it is inspected.
        view(R.id.floatingActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view(R.id.commanderReceiverStatus));
        assertEquals(View.VISIBLE, view(R.id.commanderReceiverStatus).getVisibility());
        assertEquals(commander.address(), text(R.id.commanderURL));
    }

    @Test
    public void invalidAddressIsRejected() {
        launchAndSubmit("not a url");
        // Advancing the Robolectric clock by one second runs any work the activity posted with a
        // delay up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.SetupInvalidAddress), text(R.id.step2Status));
        assertEquals("", saved("ServerAddress"));
        assertEquals(View.VISIBLE, view(R.id.step2Status).getVisibility());
    }

    /**
     * Returns the port so a caller can find that exact address in the exported log.
     */
    private int submitWhereNothingListens() throws Exception {
        int port;
        // Port 0 makes the system pick a free port. Closing the socket straight away leaves
        // nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        launchAndSubmit("127.0.0.1:" + port);
        String fail = activity.getString(R.string.SetupInstructionStep2Fail);
        waitFor("step 2 failure", () -> fail.equals(text(R.id.step2Status)));
        return port;
    }

    @Test
    public void serverThatIsDownShowsStep2Fail() throws Exception {
        submitWhereNothingListens();
        assertTrue(view(R.id.step2Status).isShown());
        assertTrue(view(R.id.setupLayoutStep4).getVisibility() != View.VISIBLE);
        assertFalse("true".equals(saved("FinishSetup")));
    }

    @Test
    public void refusedCertificateShowsStep3Fail() throws Exception {
        commander = AppTestSupport.startCommander();
        Files.write(commander.dataFolder().resolve("certificate.refused"), new byte[0]);
        launchAndSubmit("127.0.0.1:" + commander.port());
        String fail = activity.getString(R.string.SetupInstructionStep3Fail);
        waitFor("step 3 failure", () -> fail.equals(text(R.id.step3Status)));
        assertTrue(view(R.id.setupLayoutStep4).getVisibility() != View.VISIBLE);
        assertFalse("true".equals(saved("FinishSetup")));
    }

    @Test
    public void resetIpClearsAddressAndReturnsToStepZero() {
        // The address is saved before the activity exists, so onCreate loads it into the edit
        // field.
        CommanderApplication.getInstance().setSaveString("ServerAddress", "srv.example:8443/commander");
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("srv.example:8443/commander", text(R.id.commanderURLEdit));

        shadowOf(activity).clickMenuItem(R.id.resetIp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(R.id.commanderURLEdit));
        assertEquals("", saved("ServerAddress"));
        // After a reset the screen matches a first start: the QR button is shown and the action
        // button is not.
        assertEquals(View.VISIBLE, view(R.id.floatingQRButton).getVisibility());
        assertTrue(view(R.id.floatingActionButton).getVisibility() != View.VISIBLE);
        assertTrue(view(R.id.setupLayoutStep4).getVisibility() != View.VISIBLE);
    }

    @Test
    public void exportLogWritesTheAppLogToDownloads() throws Exception {
        int port = submitWhereNothingListens();
        // No toast exists before the click, so the one awaited below can only come from the
        // export.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.ExportLog);
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast text is "Export log ==>" followed by the full path of the written file in the
        // public downloads folder.
        assertTrue(toast, toast.startsWith("Export log ==>" + downloads + File.separator + "CommanderLink_"));
        assertTrue(toast, toast.matches(".*CommanderLink_\\d{8}_\\d{6}\\.log"));
        // Cutting off the fixed prefix leaves the file path, so the log is read from where the
        // toast says it was written.
        String log = new String(Files.readAllBytes(new File(toast.substring("Export log ==>".length())).toPath()),
                StandardCharsets.UTF_8);
        // The failed setup call must be logged at error level with the CommanderLink tag and a
        // CRLF line end. The health URL carries the /commander path even though the typed address
        // had none.
        assertTrue(log, log.contains("E/CommanderLink: DoHttpsCall https://127.0.0.1:" + port + "/commander/api/v1/device/health\r\n"));
    }
}
