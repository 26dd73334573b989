/*
 * Checks the first start of MainActivity with nothing saved. The device id field must show the
 * app's id and must not be empty. The address field is empty, and only the QR button is offered,
 * since the action button stays hidden until an address is typed.
 */
package com.fennevio.biom.commanderlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    @Test
    public void firstStartShowsSetupStepOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText deviceId = activity.findViewById(R.id.deviceId);
        EditText url = activity.findViewById(R.id.commanderURLEdit);
        // The shown id must equal getDeviceId_2, and the next line makes sure that value is not
        // empty.
        assertEquals(CommanderApplication.getInstance().getDeviceId_2(), deviceId.getText().toString());
        assertFalse(deviceId.getText().toString().isEmpty());
        assertEquals("", url.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingQRButton).getVisibility());
        assertTrue(activity.findViewById(R.id.floatingActionButton).getVisibility() != View.VISIBLE);
    }
}
