/*
 * Robolectric tests for EventMonitor, which reads JSON instructions and binds listeners to views
 * under a root view. A small fixed view tree lets each test see which views a selector picked, by
 * checking which ones gained a click listener. Further tests check that consume sets a long
 * click's return value and that bad instructions fail as soon as the monitor is built.
 */
package com.norteren.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventMonitorTest {
    private MainActivity activity;
    private FrameLayout root;
    private View[] views;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tree is separate from the activity's layout, so only views made here can match, and
        // the group reuses the webView id.
        buildTree();
    }

    private void buildTree() {
        // root > group (id webView) > child (tag a) > grandchild (tag a); root > other (tag a)
        root = new FrameLayout(activity);
        LinearLayout group = new LinearLayout(activity);
        group.setId(R.id.webView);
        FrameLayout child = new FrameLayout(activity);
        child.setTag("a");
        TextView grandchild = new TextView(activity);
        grandchild.setTag("a");
        TextView other = new TextView(activity);
        other.setTag("a");
        child.addView(grandchild);
        group.addView(child);
        root.addView(group);
        root.addView(other);
        views = new View[]{group, child, grandchild, other};
    }

    private void bind(String instruction) throws JSONException {
        // Building the monitor binds at once, so the object need not be kept; org.json accepts the
        // unquoted keys and single quotes used in these instructions.
        new EventMonitor(root, new JSONObject("{instructions: [" + instruction + "]}"));
    }

    /** Binds a click to the selector and names the views that got it: g(roup), c(hild), (g)r(andchild), o(ther). */
    private String clickBound(String selector) throws JSONException {
        // A fresh tree for each call, so listeners bound by earlier selectors are not counted.
        buildTree();
        bind("{selector: " + selector + ", event: 'click', action: {type: 'fireEvent'}}");
        String names = "";
        // Worked example: if only child and grandchild were bound, this returns "cr".
        for (int i = 0; i < views.length; i++)
            if (views[i].hasOnClickListeners())
                names += "gcro".charAt(i);
        return names;
    }

    @Test
    public void selectorsPickViews() throws Exception {
        // By default only the matched view itself is bound.
        assertEquals("g", clickBound("{id: 'webView'}"));
        // With self off and immediate descendants, only the group's direct child is bound, not the
        // grandchild.
        assertEquals("c", clickBound("{id: 'webView', self: false, descendants: 'immediate'}"));
        // The whole subtree under the group, itself included, but not other.
        assertEquals("gcr", clickBound("{id: 'webView', descendants: 'all'}"));
        // A tag matches every view tagged a, at any depth.
        assertEquals("cro", clickBound("{tag: 'a'}"));
        // Matches the two TextViews, grandchild and other.
        assertEquals("ro", clickBound("{instanceOf: 'android.widget.TextView'}"));
        // An empty selector binds nothing rather than every view.
        assertEquals("", clickBound("{}"));
    }

    @Test
    public void consumeOverridesActionResult() throws Exception {
        bind("{selector: {id: 'webView'}, event: 'longClick', action: {type: 'fireEvent'}}");
        // Without consume, performLongClick returns false here.
        assertFalse(views[0].performLongClick());
        // This bind replaces the group's long-click listener, because a view holds only one.
        bind("{selector: {id: 'webView'}, event: 'longClick', action: {type: 'fireEvent'}, consume: true}");
        assertTrue(views[0].performLongClick());
    }

    @Test
    public void badInstructionsThrow() throws Exception {
        // Each case must throw an Error, not an exception: an id that matches nothing, an unknown
        // event and an unknown action type.
        String[] errors = {
            "{selector: {id: 'nothing'}, event: 'click', action: {type: 'fireEvent'}}",
            "{selector: {id: 'webView'}, event: 'swipe', action: {type: 'fireEvent'}}",
            "{selector: {id: 'webView'}, event: 'click', action: {type: 'launch'}}"};
        for (String instruction : errors) {
            try {
                bind(instruction);
                fail(instruction);
            } catch (Error expected) {
            }
        }
        // A missing event key surfaces as org.json's JSONException rather than an Error.
        try {
            bind("{selector: {id: 'webView'}, action: {type: 'fireEvent'}}");
            fail();
        } catch (JSONException expected) {
        }
    }
}
