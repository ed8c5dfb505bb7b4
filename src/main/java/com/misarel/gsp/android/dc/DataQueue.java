package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import com.misarel.android.utils.FileUtils;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Events waiting to be sent. Pushed from callers' threads, sent by the agent's thread and flushed
 * by a timer, so every method locks the queue. What flushToFile writes is read back by the next
 * queue built on the same Context, so pending events survive a restart.
 */
public class DataQueue {
    private static final String TAG = "DataQueue";
    private static final String FILE_NAME = "gsp_dc_queue.json";
    // Events per batch. The agent sends a batch in one request header, so it stays small.
    private static final int MAX_BATCH = 10;

    public static class Entry {
        public final String data;
        public final long index;

        Entry(String data, long index) {
            this.data = data;
            this.index = index;
        }
    }

    private final File file;
    private final List<Entry> entries = new ArrayList<>();
    private long nextIndex = 0;
    private boolean dirty = false;

    public DataQueue(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try {
                JSONArray saved = new JSONArray(FileUtils.readFileToString(file));
                for (int i = 0; i < saved.length(); i++) {
                    entries.add(new Entry(saved.getString(i), nextIndex++));
                }
            } catch (Exception e) {
                Log.e(TAG, "unable to read saved events", e);
            }
        }
    }

    public synchronized void push(String data) {
        entries.add(new Entry(data, nextIndex++));
        dirty = true;
    }

    public synchronized boolean hasData() {
        return !entries.isEmpty();
    }

    /**
     * The oldest events, at most MAX_BATCH of them; non-empty while hasData() is true.
     */
    public synchronized List<Entry> getSendData() {
        return new ArrayList<>(entries.subList(0, Math.min(MAX_BATCH, entries.size())));
    }

    /**
     * Removes every event up to and including the one with this index.
     */
    public synchronized void delSendData(long index) {
        while (!entries.isEmpty() && entries.get(0).index <= index) {
            entries.remove(0);
            dirty = true;
        }
    }

    /**
     * Writes the pending events when they changed since the last write. Errors are only logged, so
     * the flush timer keeps running.
     */
    public synchronized void flushToFile() {
        if (!dirty) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Entry entry : entries) {
            array.put(entry.data);
        }
        try {
            FileUtils.writeStringToFile(file, array.toString());
            dirty = false;
        } catch (Exception e) {
            Log.e(TAG, "unable to save events", e);
        }
    }
}
