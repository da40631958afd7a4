/*
 * Checks that the adapter turns any list of objects into TextView rows showing each item as text,
 * and treats a null list as empty.
 */
package com.norteren.ab;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionAdapterTest {
    @Test
    public void listFillsRows() {
        SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(RuntimeEnvironment.getApplication());
        // A non-string item such as 42 is shown as its text "42".
        adapter.setList(new Object[]{"apple", 42, "pear"});
        assertEquals(3, adapter.getCount());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // With no view to recycle, getView must create a TextView that holds getText's value for
        // that row.
        for (int i = 0; i < 3; i++)
            assertEquals(adapter.getText(i),
                ((TextView) adapter.getView(i, null, parent)).getText().toString());
        assertEquals("42", adapter.getText(1));

        adapter.setList(null);
        assertEquals(0, adapter.getCount());
    }
}
