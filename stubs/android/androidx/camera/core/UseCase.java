// Stand-in for CameraX (not served by any registry): the base type of the use cases that
// ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
}
