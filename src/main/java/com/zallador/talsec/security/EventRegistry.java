/*
 * Keeps one EventRecord per string key and updates it as events arrive. recordEvent creates or
 * updates entries, and toJson writes every entry under its key; both hold the registry's lock, so
 * they do not interleave with each other.
 */
package com.zallador.talsec.security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRegistry {
    public final Map<String, EventRecord> entries = new HashMap<String, EventRecord>(15);

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, EventRecord> entry : this.entries.entrySet()) {
            String key = entry.getKey();
            EventRecord record = entry.getValue();
            json.put(key, record.toJson());
        }
        return json;
    }

    /**
     * Applies the same timed-or-untimed update as recordEvent to a record the caller already
     * holds, without a map lookup and without taking the registry's lock.
     */
    public final void applyEvent(EventRecord record, EventRecord.EventType event, Long timestamp) {
        if (timestamp != null) {
            record.updateAt(event, timestamp.longValue());
        } else {
            record.update(event);
        }
    }

    /**
     * A null timestamp uses the record's untimed update. An unseen key gets a new EventRecord
     * built from the event and the timestamp, which may be null.
     */
    public synchronized void recordEvent(String key, EventRecord.EventType event, Long timestamp) {
        EventRecord record = this.entries.get(key);
        if (record != null) {
            if (timestamp != null) {
                record.updateAt(event, timestamp.longValue());
            } else {
                record.update(event);
            }
        } else {
            this.entries.put(key, new EventRecord(event, timestamp));
        }
    }
}
