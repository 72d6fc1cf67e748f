/*
 * Builds the adapter with a single item and reads its views under Robolectric. Position 0 is a
 * placeholder row that the adapter supplies itself, so the count is one more than the items given
 * and the first item moves to position 1.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The spinner with a placeholder first row: the placeholder shows, padded, and the items follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class MySpinnerAdapterTest {

    @Test
    public void placeholderRowComesBeforeTheItems() {
        // Only the second option is passed in; the first row comes from the adapter.
        MySpinnerAdapter adapter = new MySpinnerAdapter(RuntimeEnvironment.getApplication(), Arrays.asList("女性"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView placeholder = (TextView) adapter.getView(0, null, parent);
        assertEquals("男性", placeholder.getText().toString());
        assertEquals(10, placeholder.getPaddingTop());
        assertEquals(2, adapter.getCount());
        assertEquals("女性", ((TextView) adapter.getView(1, null, parent)).getText().toString());
    }
}
