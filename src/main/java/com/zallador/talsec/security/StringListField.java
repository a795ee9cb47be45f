/*
 * Writes a named list of strings into a JSON object as an array field, and bases equality and
 * hashing on the name and the list contents.
 */
package com.zallador.talsec.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringListField implements JsonConsumer {
    public final String name;
    public final List<String> values;

    public StringListField(String name, List<String> values) {
        this.name = name;
        // A null list is replaced by an empty one, so accept never iterates null and writes an
        // empty array in that case.
        if (values == null) {
            this.values = new ArrayList<>();
        } else {
            this.values = values;
        }
    }

    @Override
    public void accept(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (String value : this.values) {
            array.put(value);
        }
        json.put(this.name, array);
    }

    /**
     * An exact class match is required, so an instance of a subclass is never equal to a plain
     * StringListField.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StringListField stringListField = (StringListField) obj;
        if (!Objects.equals(this.name, stringListField.name) || !Objects.equals(this.values, stringListField.values)) {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.values);
    }
}
