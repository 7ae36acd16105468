package com.garvotra.view;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/**
 * Keeps the column widths of a table in step with the size of the component that holds it.
 * Each column's width is either a share of the container's width or fitted to the column's
 * content, with any width left over spread over the columns that have no fixed share.
 */
public class TableResizer {

    /* Logger */
    public static Logger log = Logger.getLogger(TableResizer.class);

    /** At most this many rows are measured when a column is fitted to its content. */
    private static final int MAX_ROWS_MEASURED = 200;

    private Component container = null;
    private JTable table = null;
    private double[] ratios = null;
    private double[] columns = null;
    private boolean autoFit = false;

    /**
     * @param container The component whose width the columns share; resizing it re-adjusts them.
     * @param table The table.
     * @param ratios Share of the container width for each column, or null.
     * @param columns One entry per column: -1 lets the column share the free width (or use its
     *        entry in ratios); a value of 0 or more fixes the column at that share of the width.
     * @param autoFit Whether columns without a share are first fitted to their content.
     */
    public TableResizer(Component container, JTable table, double[] ratios, double[] columns, boolean autoFit) {
        this.container = container;
        this.table = table;
        this.ratios = ratios;
        this.columns = columns;
        this.autoFit = autoFit;

        container.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                adjustTableColumnWidths(null);
            }

            public void componentShown(ComponentEvent e) {
                adjustTableColumnWidths(null);
            }
        });

        if (autoFit) {
            // New content may need wider columns.
            table.getModel().addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            adjustTableColumnWidths(null);
                        }
                    });
                }
            });
        }

        adjustTableColumnWidths(null);
    }

    /**
     * Sets the preferred width of every column from the current width of the container.
     *
     * @param ignored Not used.
     */
    public void adjustTableColumnWidths(Object ignored) {
        TableColumnModel columnModel = table.getColumnModel();
        int numColumns = columnModel.getColumnCount();
        if (numColumns == 0) {
            return;
        }

        int totalWidth = container.getWidth();
        if (container instanceof JComponent) {
            Insets insets = ((JComponent) container).getInsets();
            totalWidth -= insets.left + insets.right;
        }
        if (totalWidth <= 0) {
            totalWidth = table.getWidth();
        }
        if (totalWidth <= 0) {
            return;
        }

        int[] widths = new int[numColumns];
        boolean[] flexible = new boolean[numColumns];
        int usedWidth = 0;
        int numFlexible = 0;
        int flexibleWidth = 0;

        for (int i = 0; i < numColumns; i++) {
            if (columns != null && i < columns.length && columns[i] >= 0) {
                widths[i] = (int) (totalWidth * columns[i]);
            } else if (ratios != null && i < ratios.length && ratios[i] >= 0) {
                widths[i] = (int) (totalWidth * ratios[i]);
            } else {
                flexible[i] = true;
                numFlexible++;
                if (autoFit) {
                    widths[i] = ViewUtil.getPreferredColumnWidth(table, i, MAX_ROWS_MEASURED);
                    flexibleWidth += widths[i];
                }
            }
            usedWidth += widths[i];
        }

        // The width left over goes to the flexible columns: in proportion to their content when
        // fitted, otherwise in equal parts.
        int freeWidth = totalWidth - usedWidth;
        if (numFlexible > 0 && freeWidth > 0) {
            for (int i = 0; i < numColumns; i++) {
                if (!flexible[i]) {
                    continue;
                }
                if (autoFit && flexibleWidth > 0) {
                    widths[i] += (int) ((long) freeWidth * widths[i] / flexibleWidth);
                } else {
                    widths[i] += freeWidth / numFlexible;
                }
            }
        }

        for (int i = 0; i < numColumns; i++) {
            columnModel.getColumn(i).setPreferredWidth(Math.max(widths[i], 1));
        }
        table.doLayout();
    }
}
