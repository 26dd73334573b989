/*
 * Checks under Robolectric that the password adapter builds one row per bean and puts each bean's
 * password into the row's word text view. Beans are built by the bean helper and read back through
 * the word helper. The same row is then passed back as a convertView to check that recycled rows
 * are rebound.
 */
package com.fennevio.biom.commanderlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fennevio.biom.commanderlink.adapter.PasswordAdapter;
import com.fennevio.biom.commanderlink.bean.PasswordBean;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password rows for character and image beans. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAdapterTest {

    @Test
    public void rowsShowCharacterAndImageBeans() {
        // A real ListView gives getView a parent to inflate rows against.
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        PasswordAdapter adapter = new PasswordAdapter();
        adapter.setData(new ArrayList<>(Arrays.asList(
                bean("7", true, 0),
                bean("cat", false, android.R.drawable.btn_star),
                bean("dog", false, 0))));
        parent.setAdapter(adapter);

        assertEquals(3, adapter.getCount());
        // A null convertView makes the adapter build a fresh row, which is kept for the recycling
        // check below.
        View first = adapter.getView(0, null, parent);
        assertEquals("7", word(first));
        assertEquals("cat", word(adapter.getView(1, null, parent)));
        assertEquals("", word(adapter.getView(2, null, parent))); // image bean without an image
        // a recycled row is reused and shows the bean of its new position
        assertSame(first, adapter.getView(1, first, parent));
        // The recycled row now shows position 1, so it no longer holds "7".
        assertEquals("cat", word(first));
    }

    /**
     * isChar picks a character bean or an image bean; imgId 0 gives an image bean with no
     * drawable, as in the third row.
     */
    private static PasswordBean bean(String password, boolean isChar, int imgId) {
        PasswordBean bean = new PasswordBean();
        bean.setPassword(password);
        bean.setChar(isChar);
        bean.setImg_id(imgId);
        return bean;
    }

    /**
     * The cast requires every row layout to hold a TextView with id word.
     */
    private static String word(View row) {
        return ((TextView) row.findViewById(R.id.word)).getText().toString();
    }
}
