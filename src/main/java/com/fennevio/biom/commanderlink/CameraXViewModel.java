package com.fennevio.biom.commanderlink;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Gives the camera provider to the screens. The provider is requested once, on the first call,
 * and is set on the main thread when it is ready.
 */
public final class CameraXViewModel extends AndroidViewModel {
    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraXViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            final ListenableFuture<ProcessCameraProvider> providerFuture =
                    ProcessCameraProvider.getInstance(getApplication());
            providerFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        cameraProviderLiveData.setValue(providerFuture.get());
                    } catch (ExecutionException | InterruptedException e) {
                        // The live data stays empty, so nothing is bound.
                        Log.e("CommanderLink", "Camera provider not available", e);
                    }
                }
            }, ContextCompat.getMainExecutor(getApplication()));
        }
        return cameraProviderLiveData;
    }
}
