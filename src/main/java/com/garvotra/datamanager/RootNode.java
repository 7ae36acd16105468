package com.garvotra.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Top of the data tree built by a DataManager. Its children are the top-level DataNodes; it is
 * not itself a DataNode and never becomes a parent of its children, so a node without parents
 * counts as top level.
 */
public class RootNode {
    private Set<DataNode> children = new LinkedHashSet<DataNode>();

    /**
     * Adding a node that is already a child does nothing.
     */
    public void addChild(DataNode child) {
        if (child != null) {
            children.add(child);
        }
    }

    public void removeChild(DataNode child) {
        children.remove(child);
    }

    /**
     * The live collection of top-level nodes, in the order they were added.
     */
    public Collection<DataNode> getChildren() {
        return children;
    }

    /**
     * Returns a new set holding every node in the tree, at any depth, whose schema has this name
     * (ignoring case). Callers may detach the nodes while iterating the set.
     */
    public Set<DataNode> getChildren(String schemaName) {
        Set<DataNode> found = new LinkedHashSet<DataNode>();
        for (DataNode n : getAllNodes()) {
            if (n.getSchema().getName().equalsIgnoreCase(schemaName)) {
                found.add(n);
            }
        }
        return found;
    }

    /**
     * Returns a new set of every node reachable from this root, parents before their children.
     */
    Set<DataNode> getAllNodes() {
        Set<DataNode> visited = new LinkedHashSet<DataNode>();
        for (DataNode child : children) {
            collect(child, visited);
        }
        List<DataNode> order = new ArrayList<DataNode>(visited);
        Collections.reverse(order);
        return new LinkedHashSet<DataNode>(order);
    }

    private void collect(DataNode n, Set<DataNode> visited) {
        if (!visited.add(n)) {
            return;
        }
        for (DataNode child : n.getChildren()) {
            collect(child, visited);
        }
        visited.remove(n);
        visited.add(n);
    }
}
