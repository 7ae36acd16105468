/*
 * A check run against the data tree's root, answering true or false.
 */
package com.garvotra.datamanager;

public interface DataFilter {
    public boolean run(RootNode root);
}
