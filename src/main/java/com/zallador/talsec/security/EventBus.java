package com.zallador.talsec.security;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

/**
 * What every check records into: the states of the runs in an event registry, and the codes and
 * details that the checks found as report items.
 */
public class EventBus {
    public final boolean enabled;
    public final EventRegistry events = new EventRegistry();
    public final List<JsonConsumer> items = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonConsumer> extraItems = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param enabled whether checks report the real names and lists that they find
     */
    public EventBus(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
