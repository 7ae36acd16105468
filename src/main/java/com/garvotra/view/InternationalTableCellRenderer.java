package com.garvotra.view;

import com.garvotra.Settings;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that uses the font chosen in the settings, so text in any language (for
 * example Chinese or Arabic) is shown rather than empty boxes.
 */
public class InternationalTableCellRenderer extends DefaultTableCellRenderer {

    public InternationalTableCellRenderer() {
        super();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Font font = Settings.getDefaultFont();
        if (font != null) {
            c.setFont(font);
        }
        return c;
    }
}
