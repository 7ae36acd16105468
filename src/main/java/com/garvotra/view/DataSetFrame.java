/*
 * Window that shows a DataSet either as one grid or as a stack of key/value tables, one per
 * record. The grid has a Sequence column plus the union of all record keys. A toolbar button
 * switches views, and each view is built once and then reused. init must be called after
 * construction to build and show the window. An empty set shows a help label instead. Size and
 * position are read from Settings and written back on every move or resize.
 */
package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataRecordInfo;
import com.garvotra.common.DataSet;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;

public class DataSetFrame extends JFrame implements FieldToComponentMapper {

    public static Category log = Category.getInstance(DataSetFrame.class.getName());
    private DataSet dataSet = null;
    private JTable tblDataSet = null;
    private JPanel pnlMain = null;
    private JPanel pnlGrid = null;
    private JPanel pnlList = null;
    private JScrollPane spList = null;
    private TableModelDataSet tmDataSet = null;
    private JScrollPane spDataSetTable = null;
    private JToolBar jButtonBar = null;
    private JButton btnViewAsGridList = null;
    /**
     * Static, so it is shared by every frame: a new frame opens in whichever view was chosen last.
     * Only changeView changes it, to "Grid" or "List".
     */
    private static String viewPreference = "Grid";

    /**
     * Only stores the data set; nothing is built until init.
     */
    public DataSetFrame(DataSet dataSet) {
        setDataSet(dataSet);
    }

    public void init() {
        setTitle("DataSet");
        this.setIconImage(Media.iconApplicationLogo.getImage());
        getContentPane().setLayout(new java.awt.BorderLayout());


        // getDataSet never returns null, so an absent data set takes this empty branch.
        if (getDataSet().getNumDataRecords() < 1) {
            // DataSet is empty!
            JLabel lblNoMatches = new JLabel("<html><table><tr><td><p align=\"center\"><h2>The data set is empty.</h2></p> These tips might help:<br><ul><li>Remember that screen-scraper might be \"tidying\" up the HTML before it applies<br>any extractor patterns (click on Options->Settings and view the \"General\" tab<br>for the setting that determines whether or not the HTML gets tidied).  You can<br>view the \"tidied\" HTML by clicking on the \"Last Response\" tab.</li><li>Create your extractor pattern little by little.  Start by inserting a single token<br>(e.g. ~@FOO@~), click the \"Test Pattern\" button,<br>ensure that the pattern is able to extract that one piece of data, then repeat<br>these steps for each new token.</li></ul></td></tr><tr><td><br><br></td></tr></table>", SwingConstants.CENTER);
            JPanel pnlLabel = new JPanel(new BorderLayout());
            pnlLabel.setBackground(Color.white);
            lblNoMatches.setBackground(Color.white);
            pnlLabel.add(lblNoMatches, BorderLayout.CENTER);

            getContentPane().add(pnlLabel, BorderLayout.CENTER);
        } else {
            // We found something
            pnlMain = new JPanel(new java.awt.BorderLayout());

            jButtonBar = new JToolBar();
            jButtonBar.setFloatable(false);
            getContentPane().add(jButtonBar, BorderLayout.NORTH);

            JLabel lblViewAs = new JLabel("View as: ");
            jButtonBar.add(lblViewAs);

            // The button is labelled with the view it switches to, not the one being shown.
            if (viewPreference.equals("Grid")) {
                btnViewAsGridList = new JButton("List");
            } else {
                btnViewAsGridList = new JButton("Grid");
            }

            btnViewAsGridList.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    changeView();
                }

            });
            btnViewAsGridList.setToolTipText("Change the view of the data set");
            jButtonBar.add(btnViewAsGridList);

            if (viewPreference.equals("Grid")) {
                generateDataSetGrid();
                pnlMain.add(pnlGrid, BorderLayout.CENTER);
            } else {
                generateDataSetList();
                pnlMain.add(spList, BorderLayout.CENTER);
            }

            getContentPane().add(pnlMain, BorderLayout.CENTER);
        }

        ActionListener escListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                DataSetFrame.this.dispose();
            }
        };

        // Escape disposes the frame whenever focus is anywhere in this window.
        getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Both keys must be present and parse as integers; if either fails, both fall back to
        // 640x480.
        if (Settings.getProperties().getProperty("DataSetFrame.LastWidth") != null && Settings.getProperties().getProperty("DataSetFrame.LastHeight") != null) {
            try {
                setSize(Integer.parseInt(com.garvotra.Settings.getProperties().getProperty("DataSetFrame.LastWidth")), Integer.parseInt(com.garvotra.Settings.getProperties().getProperty("DataSetFrame.LastHeight")));
            } catch (Exception e) {
                setSize(new java.awt.Dimension(640, 480));
            }
        } else {
            setSize(new java.awt.Dimension(640, 480));
        }

        if (Settings.getProperties().getProperty("DataSetFrame.LastX") != null && Settings.getProperties().getProperty("DataSetFrame.LastY") != null) {
            try {
                setLocation(Integer.parseInt(com.garvotra.Settings.getProperties().getProperty("DataSetFrame.LastX")), Integer.parseInt(com.garvotra.Settings.getProperties().getProperty("DataSetFrame.LastY")));
            } catch (Exception e) {
                setLocation(0, 0);
            }
        } else {
            setLocation(0, 0);
        }

        // Every resize or move saves Settings right away, so the next frame opens with the latest
        // bounds.
        addComponentListener(new java.awt.event.ComponentAdapter() {

            public void componentResized(ComponentEvent evt) {
                //update prefs
                Settings.getProperties().setProperty("DataSetFrame.LastWidth", String.valueOf(DataSetFrame.this.getWidth()));
                Settings.getProperties().setProperty("DataSetFrame.LastHeight", String.valueOf(DataSetFrame.this.getHeight()));
                Settings.save();
            }

            public void componentMoved(ComponentEvent evt) {
                //update prefs
                Settings.getProperties().setProperty("DataSetFrame.LastX", String.valueOf(new Double(DataSetFrame.this.getLocation().getX()).intValue()));
                Settings.getProperties().setProperty("DataSetFrame.LastY", String.valueOf(new Double(DataSetFrame.this.getLocation().getY()).intValue()));
                Settings.save();

            }
        });

        this.setResizable(true);
        this.setVisible(true);
        this.show();
    }

    /**
     * The button text decides the direction: "Grid" means the list is showing, so the grid is put
     * in. The generate methods return early once built, so switching back reuses the same
     * component.
     */
    private void changeView() {
        pnlMain.removeAll();

        if (btnViewAsGridList.getText().equals("Grid")) {
            generateDataSetGrid();
            pnlMain.add(pnlGrid, BorderLayout.CENTER);

            btnViewAsGridList.setText("List");
            viewPreference = "Grid";

        } else {
            generateDataSetList();
            pnlMain.add(spList, BorderLayout.CENTER);

            btnViewAsGridList.setText("Grid");
            viewPreference = "List";

        }

        // The panel's child changed after layout, so it has to be laid out and painted again.
        pnlMain.revalidate();
        pnlMain.repaint();
    }

    class Revalidator extends Thread {

        JPanel panel = null;

        public Revalidator(JPanel panel) {
            this.panel = panel;
        }

        public void run() {
            panel.revalidate();
            panel.repaint();
        }
    }

    /**
     * Returns at once if the grid already exists; changeView relies on this to toggle without
     * rebuilding.
     */
    public void generateDataSetGrid() {
        if (pnlGrid != null) {
            return;
        }

        pnlGrid = new JPanel();
        pnlGrid.setLayout(new BorderLayout());

        tblDataSet = new JTable() {

            public TableCellRenderer getCellRenderer(int row, int column) {
                try {
                    // A null cell value throws on getClass, and the catch then falls back to the
                    // default renderer.
                    if (getModel().getValueAt(row, column).getClass() == String.class) {
                        return new InternationalTableCellRenderer();
                    }
                } catch (Exception e) {
                    return super.getCellRenderer(row, column);
                }
                return super.getCellRenderer(row, column);
            }
        };

        JTableHeader tbh = tblDataSet.getTableHeader();
        tbh.setDefaultRenderer(new ColoredDataSetCellRenderer());
        tblDataSet.setBackground(Color.white);
        tmDataSet = new TableModelDataSet(getDataSet());
        tblDataSet.setModel(tmDataSet);
        spDataSetTable = new JScrollPane(tblDataSet, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        spDataSetTable.getHorizontalScrollBar().setUnitIncrement(10);
        spDataSetTable.getVerticalScrollBar().setUnitIncrement(10);

        // The array length comes from the column model. That model reflects tmDataSet only because
        // setModel was called above.
        double[] percentages = new double[tblDataSet.getColumnModel().getColumnCount()];
        for (int i = 0; i < tblDataSet.getColumnModel().getColumnCount(); i++) {
            percentages[i] = -1;
        }
        TableResizer tableResizer = new TableResizer(this, tblDataSet, null, percentages, true);

        pnlGrid.add(spDataSetTable, BorderLayout.CENTER);
    }

    /**
     * Creates an empty DataSet on first call. Because init calls this first, later direct reads of
     * the field see a non-null value.
     */
    public DataSet getDataSet() {
        if (dataSet == null) {
            dataSet = new DataSet();
        }
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Keeps its own reference to the data set, so edits made in the grid change the DataSet object
     * the frame was given.
     */
    class TableModelDataSet extends AbstractTableModel {

        private String[] columnNames = null;
        private DataSet dataSet = null;

        public TableModelDataSet(DataSet dataSet) {
            this.dataSet = dataSet;

            if (this.dataSet != null) {
            }

            // Column order is Sequence first, then keys in the order first seen. For example,
            // records with keys a,b and b,c give Sequence, a, b, c. An empty set leaves
            // columnNames null, so getColumnCount returns 0.
            if (this.dataSet.getNumDataRecords() > 0) {
                // 1. Go through all data records and get a union set of keys.
                // 2. Create a String[] of those keys + "Sequence" as [0]
                ArrayList columns = new ArrayList(); // will contain all keys

                com.garvotra.common.DataRecord tmpDataRecord = null;
                Object key = null;
                for (Iterator recordIterator = dataSet.getDataRecordIterator(); recordIterator.hasNext();) {
                    tmpDataRecord = (com.garvotra.common.DataRecord) recordIterator.next();
                    for (Iterator keyIterator = tmpDataRecord.getOrderedKeysIterator(); keyIterator.hasNext();) {
                        key = keyIterator.next();
                        if (!columns.contains(key)) {
                            columns.add(key);
                        }
                    }
                }

                String[] columnsArray = new String[columns.size() + 1]; // + 1 for Sequence field

                columnsArray[0] = "Sequence";
                int columnNum = 1;
                for (Iterator columnIterator = columns.iterator(); columnIterator.hasNext();) {
                    // Keys are cast to String, so a non-String key throws ClassCastException.
                    columnsArray[columnNum] = (String) columnIterator.next();
                    columnNum++;
                }

                setColumnNames(columnsArray);
            }
        }

        public void setColumnNames(String[] columnNames) {
            this.columnNames = columnNames;
        }

        public int getColumnCount() {
            if (columnNames == null) {
                return 0;
            }

            return columnNames.length;
        }

        public int getRowCount() {
            return dataSet.getNumDataRecords();
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * Returns the first non-null color any DataRecordInfo gives for the column name.
         * Out-of-range indexes return null.
         */
        public Color getColumnHeaderColor(int column) {
            if (column < 0) {
                return null;
            }
            if (column >= columnNames.length) {
                return null;
            }

            String columnString = columnNames[column];
            Color c;

            ArrayList dris = dataSet.getAllDataRecordInfo();

            for (Iterator i = dris.iterator(); i.hasNext();) {
                DataRecordInfo dri = (DataRecordInfo) i.next();

                c = dri.getColor(columnString);

                if (c != null) {
                    return c;
                }
            }

            return null;
        }

        public Object getValueAt(int row, int col) {
            if (getRowCount() == 0) {
                return null;
            }

            DataRecord dataRecord = dataSet.getDataRecord(row);

            if (dataRecord == null) {
                return null;
            }

            // The Sequence column shows the zero-based row index rather than a stored value.
            // Another column returns null for a record lacking that key.
            if (getColumnName(col).equals("Sequence")) {
                return String.valueOf(row);
            } else {
                return dataRecord.get(getColumnName(col));
            }
        }

        public Class getColumnClass(int c) {
            return String.class;
        }

        public boolean isCellEditable(int row, int col) {
            if (getColumnName(col).equals("Sequence")) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Writes straight into the record and then repaints every row.
         */
        public void setValueAt(Object value, int row, int col) {
            DataRecord dataRecord = dataSet.getDataRecord(row);
            dataRecord.put(getColumnName(col), value);

            fireTableDataChanged();
        }

        public void deleteRow(int row) {
            dataSet.deleteDataRecord(row);

            parametersDataUpdated();
        }

        /**
         * The structure-change event makes JTable rebuild its columns from the model, on top of
         * the plain data refresh.
         */
        public void parametersDataUpdated() {
            fireTableDataChanged();

            fireTableStructureChanged();
        }

        public void rowDeleted(int row) {
            fireTableRowsDeleted(row, row);
        }
    }

    /**
     * Returns early once built. Each record gets a label numbered from 0, matching the grid's
     * Sequence values, then its header, table and a 15-pixel gap.
     */
    private void generateDataSetList() {
        if (pnlList != null) {
            return;
        }

        ArrayList alDataSet = dataSet.getAllDataRecords();

        pnlList = new JPanel();
        pnlList.setLayout(new BoxLayout(pnlList, BoxLayout.Y_AXIS));

        spList = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spList.getHorizontalScrollBar().setUnitIncrement(10);
        spList.getVerticalScrollBar().setUnitIncrement(10);

        spList.getViewport().setView(pnlList);


        String[] columnNames = {"Key", "Value"};

        for (int i = 0; i < alDataSet.size(); i++) {
            pnlList.add(new JLabel("Data Record #" + i));
            JTable tblDataRecord = new JTable(hashTableTo2DArray((DataRecord) alDataSet.get(i)), columnNames);
            TableResizer tableResizer = new TableResizer(this, tblDataRecord, null, new double[]{-1, -1}, true);
            tblDataRecord.setDefaultRenderer(Object.class, new ColoredTableCellRenderer());
            // The tables are not wrapped in their own scroll panes, and JTable adds its header
            // only inside one, so the header is added to the panel by hand.
            pnlList.add(tblDataRecord.getTableHeader());
            pnlList.add(tblDataRecord);

            pnlList.add(Box.createRigidArea(new Dimension(0, 15)));
            tableResizer.adjustTableColumnWidths(null);
        }
    }

    /**
     * Colors a row by the key in column 0, so a row's Key and Value cells share one color.
     */
    class ColoredTableCellRenderer extends DefaultTableCellRenderer {

        public HashSet cellsToHighlight = new HashSet();

        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            String key = (String) table.getModel().getValueAt(row, 0);

            ArrayList dataRecordInfos = dataSet.getAllDataRecordInfo();
            DataRecordInfo dataRecordInfo = null;
            Color color = null;
            // This renderer instance is reused for every cell. Clearing first stops one row's
            // color from leaking into the next, and with null DefaultTableCellRenderer falls back
            // to the table background.
            setBackground(null);
            for (Iterator i = dataRecordInfos.iterator(); i.hasNext();) {
                dataRecordInfo = (DataRecordInfo) i.next();
                color = dataRecordInfo.getColor(key);
                if (color != null) {
                    // Set before the super call, which uses it as the unselected background.
                    // Selected cells still show the selection color.
                    setBackground(color);
                    break;
                }
            }

            super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            return this;
        }
    }

    /**
     * Rows follow the record's keys() enumeration, not the getOrderedKeysIterator order the grid
     * uses. Values are cast to String, so any other type throws ClassCastException.
     */
    private String[][] hashTableTo2DArray(DataRecord htData) {
        String[][] result = new String[htData.size()][2];

        int element = 0;
        String key = null;
        for (Enumeration e = htData.keys(); e.hasMoreElements();) {
            key = (String) e.nextElement();
            result[element][0] = key;
            result[element][1] = (String) htData.get(key);
            element++;
        }

        return result;
    }

    /**
     * f must be a field of this frame that holds a Component; reflection errors pass to the
     * caller.
     */
    public Component mapToComponent(Field f) throws Exception {
        return (Component) f.get(this);
    }

    /**
     * Header renderer for the grid. It casts the table's model to TableModelDataSet and passes on
     * a null color when a column has none.
     */
    class ColoredDataSetCellRenderer extends InternationalTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            TableModelDataSet m = (TableModelDataSet) table.getModel();
            setBackground(m.getColumnHeaderColor(column));

            super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            return this;
        }
    }
}
