package com.fennevio.biom.commanderlink;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/**
 * Handles the frames of the camera's analysis use case. The processor owns each frame it is
 * given and closes it.
 */
public interface VisionImageProcessor {

    /**
     * Processes one camera frame; the overlay is where results may be drawn.
     */
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    /**
     * Stops the processor; later frames are only closed.
     */
    void stop();
}
