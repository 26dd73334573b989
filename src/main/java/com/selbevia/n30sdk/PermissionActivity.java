package com.selbevia.n30sdk;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for camera and external-storage write access, then closes itself whether the user grants
 * them or not.
 */
public class PermissionActivity extends AppCompatActivity {

    private static final int ALL_PERMISSION_CODE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkPermissions();
    }

    protected void checkPermissions() {

        if (!hasPermissions(this.getApplicationContext())) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ALL_PERMISSION_CODE);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Finishes without reading grantResults, so callers must call hasPermissions again.
            case ALL_PERMISSION_CODE:
                finish();
                break;
            default:
                break;
        }
    }

    public static Boolean hasPermissions(Context ctx) {
        int result = (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PERMISSION_GRANTED ? 1 : 0);
        result |= (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED ? 2 : 0);
        // result is a two-bit mask, 1 for camera and 2 for storage. Only 3 means both were
        // granted, so camera alone gives 1 and false.
        return !(result != 3);
    }
}
