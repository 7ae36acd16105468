/*
 * Contract for receivers of routed AppEvents, found by their identifier string.
 */
package com.garvotra.client;

public interface AppEventHandler {
    public void handleAppEvent(AppEvent ape);
    public String getIdentifier();
    public void setIdentifier(String identifier);
}
