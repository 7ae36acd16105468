/*
 * Carries a message string and a map of keyed data between parts of the client UI; the router
 * dispatches on the message and receivers read the data by key. Both stay mutable, so one event
 * can be rewritten and sent again.
 */
package com.garvotra.client;

import java.util.HashMap;

public class AppEvent {
    private String eventMessage = null;
    private HashMap hmData = null;

    public AppEvent(String strEventMessage) {
        eventMessage = strEventMessage;
        hmData = new HashMap();
    }

    public AppEvent(String strEventMessage, Object key, Object value) {
        eventMessage = strEventMessage;
        hmData = new HashMap();
        setData(key, value);
    }

    public void setMessage(String strEventMessage) {
        eventMessage = strEventMessage;
    }

    public String getMessage() {
        return eventMessage;
    }

    public void setData(Object key, Object value) {
        try {
            hmData.put(key, value);
        } catch (NullPointerException npe) {
            // ignore
        }
    }

    /**
     * Returns null for a key that was never set.
     */
    public Object getData(Object key) {
        return hmData.get(key);
    }
}
