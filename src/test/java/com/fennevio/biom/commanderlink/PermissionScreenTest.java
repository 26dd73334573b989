/*
 * Drives PermissionActivity through Robolectric with different preset grants to check when it asks
 * for permissions and when it closes. Grants are placed on the shadow application before the
 * activity is built. The shadow activity records the last request. The test answers that request
 * by calling onRequestPermissionsResult itself, as the platform would.
 */
package com.fennevio.biom.commanderlink;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.selbevia.n30sdk.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The permission screen asks for camera and storage, then closes. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreenTest {

    /**
     * This is the shared application whose shadow holds the granted set; grants must be set before
     * building the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void closesAtOnceWhenCameraAndStorageAreGranted() {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        // setup() runs the activity up to resumed, so any permission check and request happens
        // inside this call.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // A null last request shows no permission dialog was asked for at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withOnlyTheCameraAsksForBothAndClosesAfterTheAnswer() {
        shadowOf(app).grantPermissions(CAMERA);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both are requested in this order, including the camera that is already granted.
        assertArrayEquals(new String[] {CAMERA, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Replays the recorded request code and names with storage denied; finishing afterwards
        // shows that a denial still closes the screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
    }
}
