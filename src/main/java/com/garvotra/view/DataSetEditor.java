/*
 * Table cell editor that shows a button for a DataSet cell. getTableCellEditorComponent stores the
 * cell's value. A click opens a DataSetFrame over that same DataSet and ends the edit at once, so
 * getCellEditorValue hands back the unchanged object.
 */
package com.garvotra.view;

import com.garvotra.common.DataSet;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.apache.log4j.Category;

public class DataSetEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

    public static Category log = Category.getInstance(DataSetEditor.class.getName());
    private JButton button = null;
    protected static final String EDIT = "edit";
    private DataSetFrame dataSetFrame = null;
    private DataSet dataSet = null;

    public DataSetEditor() {
        button = new JButton();
        button.setActionCommand(EDIT);
        button.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        if (EDIT.equals(e.getActionCommand())) {
            dataSetFrame = new DataSetFrame(dataSet);
            dataSetFrame.init();

            // Editing stops before the window takes focus, so the table is not left in edit mode
            // while the frame is open.
            fireEditingStopped();

            dataSetFrame.requestFocus();
        }
    }

    public Object getCellEditorValue() {
        return dataSet;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        dataSet = (DataSet) value;
        return button;
    }
}
