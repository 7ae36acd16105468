/*
 * Stand-in for a third-party GWT tree-table widget's item (com.mattboyd.gwt.treetable.client
 * .TreeItem); see TreeTable. One row of a TreeTable, with its cell values and its child items.
 * GWT-translatable.
 */
package com.mattboyd.gwt.treetable.client;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.user.client.ui.Widget;

public class TreeItem
{
    private final TreeTable table;
    private final TreeItem parent;
    private final Object[] columns;
    private final List<TreeItem> children = new ArrayList<TreeItem>();

    TreeItem(TreeTable table, TreeItem parent, Object[] columns)
    {
        this.table = table;
        this.parent = parent;
        this.columns = columns;
    }

    /**
     * Adds a child item, shown below this item and its other descendants.
     *
     * @param columns the row's cell values, one per column
     * @return the new item
     */
    public TreeItem addItem(Object[] columns)
    {
        return table.insertItem(this, columns);
    }

    /**
     * Returns the widget in the tree column (the first), or null if that cell holds text.
     */
    public Widget getWidget()
    {
        if (columns.length > 0 && columns[0] instanceof Widget) {
            return (Widget) columns[0];
        }
        return null;
    }

    /** The number of ancestors this item has. */
    int getDepth()
    {
        int depth = 0;
        for (TreeItem p = parent; p != null; p = p.parent) {
            depth++;
        }
        return depth;
    }

    void addChild(TreeItem child)
    {
        children.add(child);
    }

    /** This item's last descendant in display order, or the item itself if it has no children. */
    TreeItem getLastDescendant()
    {
        TreeItem last = this;
        while (!last.children.isEmpty()) {
            last = last.children.get(last.children.size() - 1);
        }
        return last;
    }
}
