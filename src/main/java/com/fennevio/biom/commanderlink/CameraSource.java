package com.fennevio.biom.commanderlink;

/**
 * Camera source of the earlier scanner. HomeSetupFragment only keeps a field of this type, left
 * null; the camera now comes from CameraX (see CameraXViewModel).
 */
public class CameraSource {
}
