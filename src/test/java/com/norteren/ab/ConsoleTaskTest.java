/*
 * Robolectric test of the console logger. Entries made before start leave no file and send
 * nothing. After start, each entry is appended to the log file as one JSON line, and a sender
 * thread broadcasts entries in batches; setImmediate makes output broadcast before it returns.
 * Real threads and sleeps are involved, so waits poll the recorded broadcasts for up to about five
 * seconds.
 */
package com.norteren.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTaskTest {
    private Application app;

    /** The text of each broadcast sent to the app builder so far. */
    private List<String> sent() {
        // The list is iterated under its own lock because the sender thread may send while the
        // test reads it.
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        List<String> texts = new ArrayList<String>();
        synchronized (intents) {
            for (Intent intent : intents) {
                // Only console broadcasts to the receiving package that carry non-empty text are
                // counted.
                if (ConsoleTask.ACTION_SEND_TO_CONSOLE.equals(intent.getAction())
                        && "com.norteren.appbuilder2".equals(intent.getPackage())
                        && intent.getStringExtra("text").length() != 0)
                    texts.add(intent.getStringExtra("text"));
            }
        }
        return texts;
    }

    private void waitForBroadcasts(int count) throws InterruptedException {
        // Polls at most 100 times 50 ms, about five seconds, then asserts the exact count, so
        // extra broadcasts also fail.
        for (int i = 0; i < 100 && sent().size() < count; i++)
            Thread.sleep(50);
        assertEquals(count, sent().size());
    }

    @Test
    public void logsToFileAndBroadcasts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The file location depends only on the context, so it can be checked before start has
        // created it.
        File file = ConsoleTask.getFile(app);
        ConsoleTask.output("1", "page.js", 3, "before start");
        assertFalse(file.exists());
        assertEquals(0, sent().size());

        ConsoleTask.start(app);
        // Gives the started sender thread time to begin before the first entry.
        Thread.sleep(100);
        ConsoleTask.output("1", "page.js", 3, "first");
        waitForBroadcasts(1);

        // the sender thread sent "first" just now, so the next entries wait and go out together
        Thread.sleep(100);
        ConsoleTask.output("2", "page.js", 4, "second");
        // The exception overload records the exception's class name, its message and a trace
        // string on one line.
        ConsoleTask.output("2", new IllegalStateException("broken"), "at page.js:5");
        waitForBroadcasts(2);
        // Two lines in the second broadcast, the message and then the exception.
        assertEquals(2, sent().get(1).split("\n").length);

        ConsoleTask.setImmediate(true);
        ConsoleTask.output("3", "page.js", 6, "now");
        // No wait here, because with immediate on the broadcast has already gone out.
        assertTrue(sent().get(sent().size() - 1).contains("\"now\""));
        // The setting belongs to ConsoleTask, not to this test, so it is turned off again before
        // later output.
        ConsoleTask.setImmediate(false);

        // Four lines are first, second, the exception and now; the entry from before start is
        // absent.
        String[] lines = IOUtils.readInputStreamToString(new FileInputStream(file), "UTF-8").split("\n");
        assertEquals(4, lines.length);
        JSONObject message = new JSONObject(lines[1]);
        assertEquals("2", message.getString("id"));
        assertEquals("message", message.getString("type"));
        assertEquals("second", message.getString("message"));
        assertEquals(4, message.getInt("line"));
        JSONObject exception = new JSONObject(lines[2]);
        assertEquals("java.lang.IllegalStateException", exception.getJSONObject("exception").getString("type"));
        assertEquals("broken", exception.getJSONObject("exception").getString("message"));
        assertEquals("at page.js:5", exception.getString("trace"));
        // The batch is exactly the two file lines, each ending in a newline.
        assertEquals(lines[1] + "\n" + lines[2] + "\n", sent().get(1));
    }
}
