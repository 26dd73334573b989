// Stand-in for CameraX (not served by any registry): the device camera behind one bound
// ImageAnalysis. Every FRAME_INTERVAL_MS on the main looper, while the owner is at least STARTED,
// it reads the image file (PNG or JPEG) named by the system property "commanderlink.camera.frame",
// turns it into a luminance frame and hands it to the analysis. No property, or a file that does
// not decode, gives no frame.
package androidx.camera.lifecycle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

final class FileFrameCamera implements Runnable, LifecycleEventObserver {
    static final String FRAME_PROPERTY = "commanderlink.camera.frame";
    static final long FRAME_INTERVAL_MS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProcessCameraProvider provider;
    private final LifecycleOwner owner;
    private final ImageAnalysis analysis;
    private boolean running;

    FileFrameCamera(ProcessCameraProvider provider, LifecycleOwner owner, ImageAnalysis analysis) {
        this.provider = provider;
        this.owner = owner;
        this.analysis = analysis;
    }

    void start() {
        running = true;
        // The observer is told the current state at once, which starts the frames when STARTED.
        owner.getLifecycle().addObserver(this);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
        owner.getLifecycle().removeObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            provider.unbind(analysis);
        } else if (event == Lifecycle.Event.ON_START) {
            handler.removeCallbacks(this);
            handler.post(this);
        } else if (event == Lifecycle.Event.ON_STOP) {
            handler.removeCallbacks(this);
        }
    }

    @Override
    public void run() {
        if (!running || !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        ImageProxy frame = readFrame(System.getProperty(FRAME_PROPERTY));
        if (frame != null) {
            analysis.deliverFrame(frame);
        }
        handler.postDelayed(this, FRAME_INTERVAL_MS);
    }

    private static ImageProxy readFrame(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // Read as bytes: decodeByteArray needs no file descriptor, under Robolectric either.
            byte[] encoded = Files.readAllBytes(new File(path).toPath());
            bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
        } catch (IOException e) {
            Log.w("CameraStandIn", "No frame: cannot read " + path, e);
            return null;
        }
        if (bitmap == null) {
            Log.w("CameraStandIn", "No frame: cannot decode " + path);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        byte[] luminance = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int a = (pixels[i] >>> 24) & 0xff;
            int r = (pixels[i] >> 16) & 0xff;
            int g = (pixels[i] >> 8) & 0xff;
            int b = pixels[i] & 0xff;
            int y = (r * 299 + g * 587 + b * 114) / 1000;
            // Transparent parts count as white paper.
            luminance[i] = (byte) ((y * a + 255 * (255 - a)) / 255);
        }
        return new Frame(width, height, luminance);
    }

    /** One luminance frame, upright (rotation 0). */
    private static final class Frame implements ImageProxy, ImageInfo, ImageProxy.PlaneProxy {
        private final int width;
        private final int height;
        private final ByteBuffer buffer;

        Frame(int width, int height, byte[] luminance) {
            this.width = width;
            this.height = height;
            this.buffer = ByteBuffer.wrap(luminance);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return 0;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{this};
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }

        @Override
        public int getRowStride() {
            return width;
        }

        @Override
        public void close() {
        }
    }
}
