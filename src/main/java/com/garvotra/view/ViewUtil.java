package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.util.Media;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Static helpers shared by the Swing views.
 */
public final class ViewUtil {

    /* Logger */
    public static Logger log = Logger.getLogger(ViewUtil.class);

    /** Extra pixels given to each column when it is fitted to its content. */
    private static final int COLUMN_MARGIN = 10;

    private ViewUtil() {
    }

    /**
     * Adds a right-click popup with Cut, Copy, Paste and Select All to a text component.
     */
    public static void addBasicEditingPopupToComponent(JTextComponent component) {
        addPopup(component, true);
    }

    /**
     * Adds a right-click popup with Copy and Select All to a (read-only) text component.
     */
    public static void addBasicEditingReadOnlyPopupToComponent(JTextComponent component) {
        addPopup(component, false);
    }

    private static void addPopup(final JTextComponent component, boolean editable) {
        final JPopupMenu popup = new JPopupMenu();

        if (editable) {
            JMenuItem mniCut = new JMenuItem(new DefaultEditorKit.CutAction());
            mniCut.setText("Cut");
            mniCut.setIcon(Media.iconCutMenu);
            popup.add(mniCut);
        }

        JMenuItem mniCopy = new JMenuItem(new DefaultEditorKit.CopyAction());
        mniCopy.setText("Copy");
        mniCopy.setIcon(Media.iconCopyMenu);
        popup.add(mniCopy);

        if (editable) {
            JMenuItem mniPaste = new JMenuItem(new DefaultEditorKit.PasteAction());
            mniPaste.setText("Paste");
            mniPaste.setIcon(Media.iconPasteMenu);
            popup.add(mniPaste);
        }

        popup.addSeparator();

        JMenuItem mniSelectAll = new JMenuItem("Select All");
        mniSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                component.requestFocus();
                component.selectAll();
            }
        });
        popup.add(mniSelectAll);

        // The trigger comes on press on some platforms and on release on others.
        component.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // The editor-kit actions work on the focused text component.
                    component.requestFocus();
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Returns the index of the tab with the given title, or -1 if there is none.
     */
    public static int getTabIndexForName(String title, JTabbedPane tabbedPane) {
        if (title == null || tabbedPane == null) {
            return -1;
        }
        return tabbedPane.indexOfTab(title);
    }

    /**
     * Sizes each column of a table to the widest of its header and cells.
     */
    public static void adjustTableColumnWidths(JTable table) {
        for (int column = 0; column < table.getColumnCount(); column++) {
            table.getColumnModel().getColumn(column).setPreferredWidth(getPreferredColumnWidth(table, column, Integer.MAX_VALUE));
        }
    }

    /**
     * The width needed to show the header and the first maxRows cells of a column.
     */
    static int getPreferredColumnWidth(JTable table, int column, int maxRows) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        int width = 0;

        TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
        if (headerRenderer == null && table.getTableHeader() != null) {
            headerRenderer = table.getTableHeader().getDefaultRenderer();
        }
        if (headerRenderer != null) {
            Component c = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
            width = c.getPreferredSize().width;
        }

        int rows = Math.min(table.getRowCount(), maxRows);
        for (int row = 0; row < rows; row++) {
            try {
                Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                width = Math.max(width, c.getPreferredSize().width);
            } catch (Exception e) {
                // A renderer that cannot show a value leaves the width as it is.
                log.debug("Could not measure cell " + row + "," + column + ": " + e.getMessage());
            }
        }

        return width + COLUMN_MARGIN;
    }

    /**
     * Asks whether an imported object should replace an existing one of the same name.
     *
     * @param name The name of the object.
     * @param type The kind of object, e.g. "scraping session".
     * @return Settings.IMPORT_YES, IMPORT_NO, IMPORT_YES_TO_ALL or IMPORT_CANCEL (closing the dialog
     *         counts as Cancel).
     */
    public static int promptReplaceImportObject(String name, String type) {
        Object[] options = new Object[] { "Yes", "No", "Yes to All", "Cancel" };
        int response = JOptionPane.showOptionDialog(getMainFrame(),
                "A " + type + " with the name " + name + " already exists. Would you like to replace it?",
                "Replace?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (response == JOptionPane.CLOSED_OPTION) {
            return Settings.IMPORT_CANCEL;
        }
        return response;
    }

    /**
     * The active window, or else the first visible frame (the workbench), or null.
     */
    private static Component getMainFrame() {
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active != null) {
            return active;
        }
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isVisible()) {
                return frames[i];
            }
        }
        return null;
    }
}
