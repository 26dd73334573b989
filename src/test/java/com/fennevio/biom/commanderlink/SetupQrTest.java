package com.fennevio.biom.commanderlink;

import static com.fennevio.biom.commanderlink.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.EventType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Setup by QR code through the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupQrTest {

    private static final String FRAME_PROPERTY = "commanderlink.camera.frame";

    private MainActivity activity;
    private EditText url;
    private View cameraLayout;

    @After
    public void tearDown() {
        System.clearProperty(FRAME_PROPERTY);
    }

    /** Points the camera at a QR code holding the text and presses the QR button. */
    private void scan(String qrText) throws Exception {
        // Permission is granted before the activity starts, so the QR button opens the camera
        // instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.setupActivity(MainActivity.class);
        url = activity.findViewById(R.id.commanderURLEdit);
        cameraLayout = activity.findViewById(R.id.cameraQRLayout);

        // A 300 by 300 module matrix is copied pixel by pixel into a bitmap: set modules black,
        // others white.
        BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // A temp file keeps each test's frame separate and is removed when the JVM exits.
        File frame = File.createTempFile("qrframe", ".png");
        frame.deleteOnExit();
        try (OutputStream out = new FileOutputStream(frame)) {
            // PNG is lossless, so the quality value of 100 has no effect and the module edges stay
            // sharp for decoding.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the QR button is pressed so the camera finds the frame as soon as it opens.
        System.setProperty(FRAME_PROPERTY, frame.getPath());

        activity.findViewById(R.id.floatingQRButton).performClick();
        assertEquals(View.VISIBLE, cameraLayout.getVisibility());
    }

    @Test
    public void qrCodeFillsCommanderAddress() throws Exception {
        scan("{\"token\":\"t\",\"commander\":\"https://srv.example:8443\",\"notification port\":\"61616\"}");
        waitFor("address from the QR code", () -> url.getText().length() > 0);
        assertEquals("https://srv.example:8443/commander", url.getText().toString());
        // A successful read hides the camera layout and shows the action button, ready for the
        // next step.
        assertEquals(View.GONE, cameraLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingActionButton).getVisibility());
    }

    @Test
    public void qrCodeWhoseCommanderEndsInCommanderIsNotDoubled() throws Exception {
        scan("{\"token\":\"t\",\"commander\":\"https://srv.example:8443/commander\",\"notification port\":\"61616\"}");
        waitFor("address from the QR code", () -> url.getText().length() > 0);
        assertEquals("https://srv.example:8443/commander", url.getText().toString());
    }

    /** After a denial the QR button shows the rationale, and its OK asks for the camera again. */
    @Test
    public void qrButtonAfterADenialAsksThroughTheRationale() {
        // With the rationale flag set, the QR button shows a snackbar instead of asking for the
        // camera directly. The permission is never granted in this test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.floatingQRButton).performClick();
        // Idling lets the snackbar be laid out, so its action view can be found by the Material
        // id.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Only the camera is asked for, exactly once in the last request, after the snackbar's
        // action is pressed.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void qrCodeThatIsNotTheSetupJsonChangesNothing() throws Exception {
        List<Object> codes = new ArrayList<>();
        // Subscribing to ProcessQRCode shows the raw decoded text, so the test can tell a read
        // that was ignored from no read at all.
        CentralDataEngine.getEngine().registerSubcriber(EventType.ProcessQRCode, m -> codes.add(m.obj));
        scan("just some text");
        waitFor("the code to be read", () -> !codes.isEmpty());
        // Idling after the event lets the activity finish its handling, so the checks below see
        // the final state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("just some text", codes.get(0));
        assertEquals("", url.getText().toString());
        // The camera stays open, waiting for a code it can use.
        assertEquals(View.VISIBLE, cameraLayout.getVisibility());
    }
}
