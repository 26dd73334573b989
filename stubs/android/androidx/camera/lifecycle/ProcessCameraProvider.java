// Stand-in for CameraX (not served by any registry): the ProcessCameraProvider members the app
// calls. It stands in for the device camera: an ImageAnalysis bound to a lifecycle gets frames
// read from the image file named by the system property "commanderlink.camera.frame" (see
// FileFrameCamera). Call it on the main thread, as CameraX requires.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** Bound use cases; an ImageAnalysis has its frame feed, a Preview has none (null). */
    private final Map<UseCase, FileFrameCamera> bound = new IdentityHashMap<>();

    private ProcessCameraProvider() {
    }

    /**
     * The one provider of the process, ready at once.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * Binds the use cases to the owner's lifecycle: an ImageAnalysis gets frames while the owner
     * is at least STARTED, until it is unbound or the owner is destroyed.
     */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("The lifecycle owner is destroyed");
        }
        for (UseCase useCase : useCases) {
            unbind(useCase);
            FileFrameCamera camera = null;
            if (useCase instanceof ImageAnalysis) {
                camera = new FileFrameCamera(this, lifecycleOwner, (ImageAnalysis) useCase);
            }
            bound.put(useCase, camera);
            if (camera != null) {
                camera.start();
            }
        }
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (bound.containsKey(useCase)) {
                FileFrameCamera camera = bound.remove(useCase);
                if (camera != null) {
                    camera.stop();
                }
            }
        }
    }

    public void unbindAll() {
        List<UseCase> all = new ArrayList<>(bound.keySet());
        unbind(all.toArray(new UseCase[0]));
    }
}
