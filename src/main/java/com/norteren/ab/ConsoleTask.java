/*
 * Collects debug output as JSON entries and passes each one on in two ways: it is appended as one
 * line to debug/console.txt under the app's external files folder, and it is queued in a shared
 * buffer. A single background thread, started by start, waits on that buffer and sends its
 * contents as a broadcast to one fixed package, spacing its sends at least SEND_ONCE_IN
 * milliseconds apart unless immediate mode is on. Every output call does nothing until start has
 * stored the Context.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleTask implements Runnable {
    public static final String CONSOLE_FILE = "debug/console.txt";
    public static final String ACTION_SEND_TO_CONSOLE = "com.norteren.ab.SEND_TO_CONSOLE";
    public static File getFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        return new File(dir, CONSOLE_FILE);
    }

    private static final StringBuffer buffer = new StringBuffer();

    public static void start(Context context) {
        // Only the first call takes effect; later calls are ignored, even when they pass another
        // Context.
        if (theTask != null) return;
        theContext = context;
        theTask = new ConsoleTask();
        Thread thread = new Thread(theTask);
        thread.start();
        Log.i("ConsoleTask", "started");
    }

    public static boolean isActive() {
        return theContext != null;
    }

    public static void output(String pid, String src, int lineNumber, String message) {
        if (!isActive()) return;

        JSONObject entry = new JSONObject();
        try {
            entry.put("type", "message");
            entry.put("src", src);
            entry.put("line", lineNumber);
            entry.put("message", message);
            output(pid, entry);
        } catch (JSONException e) {
        }
    }

    public static void output(String pid, Throwable ex, String trace) {
        Log.i("ConsoleTask", "output Throwable, active=" + isActive() + ", exception=" + ex);
        if (!isActive()) return;

        JSONObject entry = new JSONObject();
        try {
            {
                JSONObject e = new JSONObject();
                e.put("type", ex.getClass().getName());
                e.put("message", ex.getMessage());
                entry.put("exception", e);
            }
            entry.put("trace", trace);
            output(pid, entry);
        } catch (JSONException e) {
        }
    }

    /**
     * The "id" key is written into the caller's own object before it is serialised.
     */
    public static void output(String pid, JSONObject json) {
        if (!isActive()) {
            Log.i("ConsoleTask", "Console is not active");
            return;
        }

        try {
            json.put("id", pid);
        } catch (JSONException e) { }

        File file = getFile(theContext);
        String text = json.toString();
        try {
            file.getParentFile().mkdirs();
            // Append mode keeps earlier entries, giving one JSON object per line.
            FileWriter fw = new FileWriter(file, true);
            try {
                fw.append(text);
                fw.append("\n");
            } finally {
                fw.close();
            }
        } catch (Throwable e) {
            // A file error is only logged, and the entry is still queued for broadcast below.
            Log.e("ConsoleTask", "error", e);
        }

        sendToAppBuilder(text);
    }

    public static void sendToAppBuilder(String text) {
        StringBuffer out = ConsoleTask.buffer;
        synchronized (out) {
            out.append(text);
            out.append("\n");
            // Wakes the sending thread if it is waiting on an empty buffer.
            out.notifyAll();
        }

        // In immediate mode the caller's thread flushes at once instead of waiting for the sending
        // thread.
        if (immediate)
            ConsoleTask.sendToAppBuilder();
    }

    private static Context theContext;
    private static ConsoleTask theTask;
    public static final long SEND_ONCE_IN = 1000;

    private static boolean immediate;

    public static void sendToAppBuilder() {
        StringBuffer out = ConsoleTask.buffer;
        String text;
        // Taking and clearing the text under the lock means anything appended afterwards goes out
        // with the next batch, never twice.
        synchronized (out) {
            text = out.toString();
            out.setLength(0);
        }
        Intent cons = new Intent(ConsoleTask.ACTION_SEND_TO_CONSOLE);
        cons.putExtra("pn", theContext.getPackageName());
        cons.putExtra("text", text);
        cons.setPackage("com.norteren.appbuilder2");
        theContext.sendBroadcast(cons);
        Log.i("ConsoleTask", "Sent to console, text=" + text);
    }

    public static void setImmediate(boolean on) {
        immediate = on;
    }

    @Override
    public void run() {
        // Starting from 0 lets the first batch go out without delay.
        long lastRun_ms = 0;

        while (true)
        {
            try {
                long sleep = 0;
                StringBuffer out = ConsoleTask.buffer;
                synchronized (out) {
                    // text appended while this thread was outside the lock is sent without waiting
                    if (out.length() == 0)
                        out.wait();
                    if (out.length() != 0) {
                        long now = System.currentTimeMillis();
                        long dt = now - lastRun_ms;
                        // Example: with the last send at 10000 ms and text arriving at 10300, dt
                        // is 300, so the thread sleeps 700 ms and then sends everything gathered
                        // in the meantime.
                        if (immediate || (dt >= SEND_ONCE_IN)) {
                            sendToAppBuilder();
                            lastRun_ms = System.currentTimeMillis();
                        } else
                            sleep = SEND_ONCE_IN - dt;                        
                    }
                }
                // The sleep happens outside the lock, so writers can keep appending while the
                // batch waits.
                if (sleep != 0) {
                    if (!immediate)
                        Thread.sleep(sleep);
                    sendToAppBuilder();
                    lastRun_ms = System.currentTimeMillis();
                }
            } catch (Throwable e) {
                // Errors, including an interrupted sleep, are logged and the loop carries on, so
                // the thread never ends.
                Log.e("ConsoleTask", "error", e);
            }
        }
    }
}
