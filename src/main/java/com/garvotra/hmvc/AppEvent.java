package com.garvotra.hmvc;

import java.util.Hashtable;

import org.apache.log4j.Category;

public class AppEvent {
    static private Category log = Category.getInstance(AppEvent.class.getName());
    private String eventMessage;
    private Hashtable htData;

    /**
     *  Constructor for the AppEvent object
     *
     * @param  strEventMessage Name of this event
     */
    public AppEvent(String strEventMessage) {
        eventMessage = strEventMessage;
        // The data table is always created, so getData never fails on a missing table.
        htData = new Hashtable();
    }

    /**
     *  This is an overloaded constructor which takes a
     *  single key/value pair to add to the event
     *
     * @param  strEventMessage Name of this event
     * @param  key             Key for data object to be added
     * @param  value           Value for data object to be added
     */
    public AppEvent(String strEventMessage, Object key, Object value) {
        eventMessage = strEventMessage;
        htData = new Hashtable();
        // A null key or value is dropped by setData, leaving the event with no data.
        setData(key, value);
    }

    /**
     * Sets the message attribute of the AppEvent object
     *
     * @param  strEventMessage The new message value
     *
     */
    public void setMessage(String strEventMessage) {
        eventMessage = strEventMessage;
    }

    /**
     * Gets the message attribute of the AppEvent object
     *
     * @return  The message value
     *
     */
    public String getMessage() {
        return eventMessage;
    }

    /**
     * Set data associated with this event
     *
     * @param  key   Key to be added to event
     * @param  value Value to be added to event
     *
     */
    public void setData(Object key, Object value) {
        try {
            // Hashtable throws NullPointerException on a null key or value. Such pairs are
            // silently not stored, so a later getData returns null. An existing key is
            // overwritten.
            htData.put(key, value);
        }
        catch (NullPointerException npe) {//just ignore this at this point
        }
    }

    /**
     *  Return an object once its key is provided
     *
     * @param  key Key for the object to be retrieved
     * @return  Object found through lookup
     *
     */
    public Object getData(Object key) {
        // Returns null for an absent key; a null key throws, because no catch is used here.
        return htData.get(key);
    }
}
