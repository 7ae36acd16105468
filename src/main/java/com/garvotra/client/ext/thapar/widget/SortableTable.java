package com.garvotra.client.ext.thapar.widget;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.SourcesTableEvents;
import com.google.gwt.user.client.ui.TableListener;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A FlexTable whose row 0 holds column headers and whose other rows can be sorted by a column.
 * Clicking a text header sorts rows 1..n by that column; clicking the same header again reverses
 * the order. Cell values are kept so that they can be compared: Comparable values (Strings,
 * Integers, widgets implementing Comparable) compare with compareTo, anything else by its text.
 * Sorting moves the rows themselves, so row styles and widgets stay with their rows.
 * Only uses what GWT translates to JavaScript (no java.text, no reflection).
 */
@SuppressWarnings("deprecation")
public class SortableTable extends FlexTable implements TableListener {

    /**
     * Values of the data rows; element i holds the values (an ArrayList by column) of table row
     * i + 1.
     */
    private ArrayList rowValues = new ArrayList();

    /**
     * Column last sorted on, -1 if none.
     */
    private int sortColumn = -1;
    private boolean sortAscending = true;


    public SortableTable() {
        // Clicks on text headers sort. A header holding a widget (such as a select-all check
        // box) is not a sort header.
        addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                HTMLTable.Cell cell = getCellForEvent(event);
                if (cell != null && cell.getRowIndex() == 0 && getWidget(0, cell.getCellIndex()) == null) {
                    onCellClicked(SortableTable.this, 0, cell.getCellIndex());
                }
            }
        });
    }


    /**
     * Puts a text header into row 0.
     */
    public void addColumnHeader(String name, int index) {
        setHTML(0, index, name);
    }

    /**
     * Puts a widget header into row 0.
     */
    public void addColumnHeader(Widget widget, int index) {
        setWidget(0, index, widget);
    }

    /**
     * Sets the value of a data cell (row 1 and up) and shows it: a Widget as itself, anything else
     * as HTML text (null as empty).
     */
    public void setValue(int row, int col, Object value) {
        if (row > 0) {
            while (rowValues.size() < row) {
                rowValues.add(new ArrayList());
            }
            ArrayList values = (ArrayList) rowValues.get(row - 1);
            while (values.size() <= col) {
                values.add(null);
            }
            values.set(col, value);
        }

        if (value instanceof Widget) {
            setWidget(row, col, (Widget) value);
        } else {
            setHTML(row, col, (value == null) ? "" : value.toString());
        }
    }

    /**
     * Removes a row and its kept values.
     */
    public void removeRow(int row) {
        super.removeRow(row);
        if (row > 0 && row <= rowValues.size()) {
            rowValues.remove(row - 1);
        }
    }

    /**
     * A click on header row 0 sorts the data rows by the clicked column; other rows are ignored.
     */
    public void onCellClicked(SourcesTableEvents sender, int row, int cell) {
        if (row != 0) {
            return;
        }
        if (cell == sortColumn) {
            sortAscending = !sortAscending;
        } else {
            sortColumn = cell;
            sortAscending = true;
        }
        sortRows();
    }


    private void sortRows() {
        // Rows that have no kept values (never set through setValue) are not moved.
        int numRows = Math.min(rowValues.size(), getRowCount() - 1);
        if (numRows < 2) {
            return;
        }

        // Pair each row's values with its row element, so both can be reordered together.
        ArrayList rows = new ArrayList();
        for (int i = 0; i < numRows; i++) {
            rows.add(new Object[] { rowValues.get(i), getRowFormatter().getElement(i + 1) });
        }

        final int col = sortColumn;
        final int direction = sortAscending ? 1 : -1;
        Collections.sort(rows, new Comparator() {
            public int compare(Object o1, Object o2) {
                Object v1 = getCellValue((ArrayList) ((Object[]) o1)[0], col);
                Object v2 = getCellValue((ArrayList) ((Object[]) o2)[0], col);
                return direction * compareValues(v1, v2);
            }
        });

        // Re-append the row elements in sorted order after the rows that are not moved.
        Element first = getRowFormatter().getElement(1);
        Element body = first.getParentElement();
        Element after = (numRows + 1 < getRowCount()) ? getRowFormatter().getElement(numRows + 1) : null;
        for (int i = 0; i < numRows; i++) {
            Object[] entry = (Object[]) rows.get(i);
            rowValues.set(i, entry[0]);
            body.insertBefore((Element) entry[1], after);
        }
    }

    private static Object getCellValue(ArrayList values, int col) {
        return (col < values.size()) ? values.get(col) : null;
    }

    /**
     * Nulls come first; values of the same class that are Comparable use compareTo, all others
     * compare by their text.
     */
    private static int compareValues(Object v1, Object v2) {
        if (v1 == null || v2 == null) {
            return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
        }
        if (v1 instanceof Comparable && v1.getClass() == v2.getClass()) {
            return ((Comparable) v1).compareTo(v2);
        }
        return v1.toString().compareTo(v2.toString());
    }
}
