/*
 * Counts each outcome of one check in counts, indexed by EventType ordinal, and keeps the latest
 * outcome and, when given, its time; every method is synchronized so concurrent runs can share one
 * record.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The runs of one check: how often each outcome occurred and when the last run happened.
 */
public class EventRecord {
    public enum EventType { CLEAN, DETECTED }

    public final int[] counts = new int[EventType.values().length];
    public EventType last;
    public Long lastTime;

    public EventRecord(EventType event, Long timestamp) {
        if (timestamp != null) {
            updateAt(event, timestamp);
        } else {
            update(event);
        }
    }

    public synchronized void update(EventType event) {
        counts[event.ordinal()]++;
        last = event;
    }

    public synchronized void updateAt(EventType event, long timestamp) {
        update(event);
        lastTime = timestamp;
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (EventType type : EventType.values()) {
            json.put(type.name().toLowerCase(), counts[type.ordinal()]);
        }
        // last is set by either constructor path, so it is present here; time is written only once
        // some update carried a timestamp, and a later untimed update keeps the earlier time.
        json.put("last", last.name().toLowerCase());
        if (lastTime != null) {
            json.put("time", lastTime.longValue());
        }
        return json;
    }
}
