/*
 * Buffers console log entries in a thread-safe deque until flush drains them into a list for
 * sending. Each entry is a map holding the level name, the text and a millisecond timestamp taken
 * when the entry is added.
 */
package com.calrorel.client.entity.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class ConsoleLog {

    private LinkedBlockingDeque<Map<String, String>> logEntries= new LinkedBlockingDeque<Map<String, String>>();

    public enum Level {
        info, error, warning, fatal, debug, eof
    }
    public void addEntry(Level level, String text) {
        try {
            // The deque has no capacity bound, so putLast does not block. If it is interrupted
            // anyway, the trace is printed and the entry is dropped.
            logEntries.putLast(createEntry(level, text));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Map<String, String> createEntry(Level level, String text) {
        Map<String, String> entry = new HashMap<String, String>();
        entry.put("level", level.name());
        entry.put("text", text);
        entry.put("timestamp",Long.toString(System.currentTimeMillis()));
        return entry;
    }

    public int size() {
        return logEntries.size();
    }

    public ArrayList<Map<String, String>> flush() throws InterruptedException {
        ArrayList<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        Map<String, String> entry;
        // pollFirst returns null once the deque is empty, which ends the loop. Entries that other
        // threads add during the drain may land in this batch or the next.
        while((entry=logEntries.pollFirst()) != null){
            entries.add(entry);
        }
        return entries;
    }
}
