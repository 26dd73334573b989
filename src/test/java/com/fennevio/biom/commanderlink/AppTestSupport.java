package com.fennevio.biom.commanderlink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennevio.biom.commanderlink.stubs.CommanderStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * What several tests share: the commander stand-in with the device trusting it, and waiting for
 * the app's background work while its main looper runs.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stand-in on a free port over a fresh data folder; the device trusts its CA. */
    public static CommanderStandIn startCommander() throws Exception {
        Path data = Files.createTempDirectory("commander");
        CommanderStandIn commander = CommanderStandIn.start(data, 0);
        HttpsURLConnection.setDefaultSSLSocketFactory(commander.sslSocketFactory());
        return commander;
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Setup as a finished setup leaves it: address saved, setup flag stored, device synced. */
    public static void finishSetup(CommanderStandIn commander) {
        CommanderApplication app = CommanderApplication.getInstance();
        app.setSaveString("ServerAddress", commander.address());
        app.setSaveString("serverDevicePublicKey", commander.publicKeyBase64());
        app.setSaveString("FinishSetup", "true");
        app.setSaveLong(app.getDeviceId_2() + "_LastSyncTime", System.currentTimeMillis());
    }
}
