/*
 * Stand-in for a third-party GWT tree-table widget (com.mattboyd.gwt.treetable.client.TreeTable),
 * which no Maven Central coordinate serves. Written from its caller,
 * client/PanelRunnableScrapingSessions: a FlexTable whose rows are tree items. Items added to the
 * table are appended at the top level; items added to an item appear below it (after its last
 * descendant), with the first column indented by depth. Row i of the table is item i, header
 * included. A cell shows a Widget value as the widget, any other value as text.
 * GWT-translatable (module TreeTable.gwt.xml).
 */
package com.mattboyd.gwt.treetable.client;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Widget;

public class TreeTable extends FlexTable
{
    /** Left indent of the first column per level of depth, in pixels. */
    private static final int INDENT_PX = 16;

    /** The items in display order; item i is shown in row i. */
    private final List<TreeItem> items = new ArrayList<TreeItem>();

    public TreeTable()
    {
        super();
    }

    /**
     * Adds a top-level item at the end of the table.
     *
     * @param columns the row's cell values, one per column
     * @return the new item, to which child items can be added
     */
    public TreeItem addItem(Object[] columns)
    {
        return insertItem(null, columns);
    }

    /**
     * Returns the item shown in the given row.
     */
    public TreeItem getItem(int row)
    {
        return items.get(row);
    }

    /**
     * Removes every item and row.
     */
    public void removeItems()
    {
        removeAllRows();
        items.clear();
    }

    /**
     * Adds an item under parent (at the top level when parent is null), after the parent's last
     * descendant, and renders its row.
     */
    TreeItem insertItem(TreeItem parent, Object[] columns)
    {
        TreeItem item = new TreeItem(this, parent, columns);

        int row;
        if (parent == null) {
            row = items.size();
        }
        else {
            row = items.indexOf(parent.getLastDescendant()) + 1;
            parent.addChild(item);
        }

        items.add(row, item);
        insertRow(row);

        for (int column = 0; column < columns.length; column++) {
            Object value = columns[column];
            if (value instanceof Widget) {
                setWidget(row, column, (Widget) value);
            }
            else {
                setText(row, column, (value == null) ? "" : value.toString());
            }
        }
        if (item.getDepth() > 0 && columns.length > 0) {
            getCellFormatter().getElement(row, 0).getStyle().setPaddingLeft(INDENT_PX * item.getDepth(), Unit.PX);
        }

        return item;
    }
}
