package com.fennevio.biom.commanderlink.barcodescanner;

import android.content.Context;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.fennevio.biom.commanderlink.GraphicOverlay;
import com.fennevio.biom.commanderlink.VisionImageProcessor;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.EventType;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads QR codes from camera frames with ZXing. The frame's first plane (Y, the luminance) is
 * decoded; each code found is sent to the engine as ProcessQRCode with its text in Message.obj.
 * Every frame is closed once it is read.
 */
public class BarcodeScannerProcessor implements VisionImageProcessor {
    private static final String TAG = "CommanderLink";

    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private volatile boolean isShutdown = false;

    public BarcodeScannerProcessor(Context context) {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
        try {
            if (isShutdown) {
                return;
            }
            String text = decode(image);
            if (text != null && !isShutdown) {
                Log.d(TAG, "QR code found: " + text);
                CentralDataEngine.getEngine().sendEvent(EventType.ProcessQRCode, 0, 0, text);
            }
        } finally {
            image.close();
        }
    }

    /**
     * Decodes the QR code of one frame, or gives null when the frame holds none.
     */
    String decode(ImageProxy image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = luminanceOf(image.getPlanes()[0], width, height);
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException e) {
            // NotFound, Checksum or Format: no readable code in this frame.
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * Copies the Y plane into width*height bytes; rows may be padded up to the row stride.
     */
    private static byte[] luminanceOf(ImageProxy.PlaneProxy plane, int width, int height) {
        ByteBuffer buffer = plane.getBuffer().duplicate();
        buffer.rewind();
        int rowStride = plane.getRowStride();
        byte[] luminance = new byte[width * height];
        for (int row = 0; row < height; row++) {
            buffer.position(row * rowStride);
            buffer.get(luminance, row * width, width);
        }
        return luminance;
    }

    @Override
    public void stop() {
        isShutdown = true;
    }
}
