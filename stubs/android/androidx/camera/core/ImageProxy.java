// Stand-in for CameraX (not served by any registry): the ImageProxy members the app calls. Frames
// are YUV_420_888 images of which the stand-in fills only plane 0, the luminance (Y).
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    /**
     * Plane 0 is the luminance (Y), one byte per pixel, rows getRowStride() bytes apart.
     */
    PlaneProxy[] getPlanes();

    /**
     * Gives the frame back to the camera.
     */
    @Override
    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();
    }
}
