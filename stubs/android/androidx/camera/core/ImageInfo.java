// Stand-in for CameraX (not served by any registry): the ImageInfo member the app calls.
package androidx.camera.core;

public interface ImageInfo {
    /**
     * Degrees the frame must be turned clockwise to be upright.
     */
    int getRotationDegrees();
}
