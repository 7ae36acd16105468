/*
 * Table cell renderer that shows the fixed text "DataSet (click to view)" in the default font from
 * Settings.
 */
package com.garvotra.view;

import com.garvotra.Settings;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Category;

public class DataSetRenderer extends JLabel implements TableCellRenderer {

    public static Category log = Category.getInstance(DataSetRenderer.class.getName());

    public DataSetRenderer() {
        super();

        this.setText("DataSet (click to view)");
    }

    /**
     * The cell value is ignored. The same label is returned for every cell, and selection and
     * focus do not change its look.
     */
    public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus, int row, int column) {
        setFont(com.garvotra.Settings.getDefaultFont());

        return this;
    }
}
