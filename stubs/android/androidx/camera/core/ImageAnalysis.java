// Stand-in for CameraX (not served by any registry): the ImageAnalysis members the app calls.
// Frames come from the stand-in camera of ProcessCameraProvider while this use case is bound.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public interface Analyzer {
        /**
         * Gets one frame; the analyzer must close it.
         */
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (this) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    /**
     * Stand-in only (called by the stand-in camera): hands a frame to the analyzer on its
     * executor, or closes it when no analyzer is set.
     */
    public void deliverFrame(final ImageProxy image) {
        final Executor currentExecutor;
        final Analyzer currentAnalyzer;
        synchronized (this) {
            currentExecutor = executor;
            currentAnalyzer = analyzer;
        }
        if (currentAnalyzer == null || currentExecutor == null) {
            image.close();
            return;
        }
        currentExecutor.execute(new Runnable() {
            @Override
            public void run() {
                currentAnalyzer.analyze(image);
            }
        });
    }

    public static final class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
