/*
 * Shows the regular expressions held in RegularExpressionManager's shared list as an editable
 * three-column table. The nested table model reads and writes that list directly, so the table's
 * rows, edits, additions and deletions act on the list itself, and each cell edit saves its
 * expression at once. The frame connects the add button, the Delete key and a right-click popup to
 * the model. It passes its fields to ALE.brew, which lays them out through mapToComponent. Closing
 * the window saves every expression and then disposes the frame.
 */
package com.garvotra.view;

import com.jgoodies.uif_lite.panel.SimpleInternalFrame;
import com.garvotra.Settings;
import com.garvotra.model.RegularExpression;
import com.garvotra.model.RegularExpressionManager;
import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;

/**
 * This class allows you to edit regular expressions
 */
public class RegularExpressionsEditor extends JFrame implements FieldToComponentMapper {
	
    public static Category log = Category.getInstance(RegularExpressionsEditor.class.getName());
    
    JPanel pnlMain = null;
    private JPanel pnlGeneral = null;
    
    private SimpleInternalFrame headerGeneralSettings = null;
    private JButton btnAddRegularExpression = null;
    
    JTable tblRegularExpressions = null;
    TableModelRegularExpressions tmRegularExpressions = null;
    private JScrollPane spRegularExpressionsTable = null;
    
	JPopupMenu regularExpressionsPopup = null;
    /**
     * Row under the last popup-trigger click, used by the popup's Delete item when nothing is
     * selected; -1 means the click hit no row.
     */
    int lastClickedRow = -1;
    
    /**
     * Creates the instance
     */
    public RegularExpressionsEditor() {
        
        setTitle("Regular Expressions Editor");
        
        // Must run first: it creates tmRegularExpressions, which the closing listener below uses,
        // and pnlGeneral, which loadPanel adds.
        generateGeneralPanel();
        
        setIconImage(new ImageIcon(General.WORKING_DIR + "resource/media/ss_icon.gif").getImage());
        
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Saves every expression through the model before the frame goes away.
                tmRegularExpressions.save();
                dispose();
            }
        });
        
        // Closing via the x is handled by the window listener above; escape only hides the editor
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        ActionListener closeListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
            }
        };
        getRootPane().registerKeyboardAction(closeListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        pnlMain = new JPanel();
        
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(pnlMain, BorderLayout.CENTER);
        
        // pnlMain has to exist before this call, since loadPanel sets its layout and adds the
        // panel to it.
        loadPanel(pnlGeneral);
        
        setSize(new Dimension(580, 405));
        setVisible(true);
        show();
    }
    
    /**
     * Loads the given panel into the main panel
     * @param panel the panel to load
     */
    private void loadPanel(JPanel panel) {
        // The layout is reset to BorderLayout on each call, and revalidate and repaint make a
        // panel added to a visible frame appear.
        pnlMain.setLayout(new BorderLayout());
        pnlMain.add(panel, BorderLayout.CENTER); 
        pnlMain.revalidate();
        pnlMain.repaint();
    }
    
    /**
     * Generates the general panel
     */
    private void generateGeneralPanel() {
        pnlGeneral = new JPanel();
        
        btnAddRegularExpression = new JButton("Add Regular Expression", Media.iconAdd);
        btnAddRegularExpression.setToolTipText("Add a new regular expression");
        btnAddRegularExpression.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Appends an empty expression to the shared list; it shows as a new last row whose
                // cells can then be typed in.
                tmRegularExpressions.addBlankRegularExpression();
            } 
        });
        
        tblRegularExpressions = new JTable();
        tblRegularExpressions.setBackground(Color.white);
        // Delete removes every selected row; with nothing selected, the loop in
        // deleteCurrentlySelectedRegularExpressions does nothing.
        tblRegularExpressions.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
                if(keyEvent.getKeyCode() == KeyEvent.VK_DELETE)
                    deleteCurrentlySelectedRegularExpressions();
            }
        });
        
        JMenuItem mniDeleteParameters = new JMenuItem("Delete");
        mniDeleteParameters.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The busy cursor covers the deletion, which saves nothing but calls delete() on
                // each removed expression.
                General.showBusyCursor(pnlMain);
                
                // When any row is selected, the selection is deleted and the clicked row is
                // ignored; lastClickedRow is used only when the selection is empty.
                if(tblRegularExpressions.getSelectedRows().length > 0)
                    deleteCurrentlySelectedRegularExpressions();
                else
                    deleteRegularExpression(lastClickedRow);
                
                General.showDefaultCursor(pnlMain);
            }
        });
        
        regularExpressionsPopup = new JPopupMenu();
        regularExpressionsPopup.add(mniDeleteParameters);
        
        
        MouseListener mouseListener = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Forwarding presses lets the popup open on whichever event the platform treats as
                // the popup trigger, press or release.
                mouseReleased(e);
            }
            
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    lastClickedRow = tblRegularExpressions.rowAtPoint(e.getPoint()); 
                    // A click below the last row gives -1, so no menu opens there.
                    if(lastClickedRow == -1)
                        return;
                    
                    regularExpressionsPopup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
        
        tblRegularExpressions.addMouseListener(mouseListener);
        
        // Setting the model makes the table take its three columns and its rows from the shared
        // expression list.
        tmRegularExpressions = new TableModelRegularExpressions(this);
        tblRegularExpressions.setModel(tmRegularExpressions);
        
        // With no horizontal scrollbar the columns are fitted to the visible width; the unit
        // increments make each arrow click scroll 10 pixels.
        spRegularExpressionsTable = new JScrollPane(tblRegularExpressions, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        spRegularExpressionsTable.getHorizontalScrollBar().setUnitIncrement(10);
        spRegularExpressionsTable.getVerticalScrollBar().setUnitIncrement(10);
        
        // Brew up the GUI for the general panel
        try {
            // Builds pnlGeneral from the "RegularExpressionsEditorPanel" layout in the ALE file
            // and looks up this editor's components through mapToComponent; on failure the message
            // is logged and construction carries on.
            ALE.brew(Settings.getALEFilePath(), "RegularExpressionsEditorPanel", this, pnlGeneral);
        }
        catch(Exception e) {
            log.error("An error occurred while laying out the settings general panel. The error was: " + e.getMessage());
        }
    }
    
    /**
     * Deletes the currently selected rows
     */
    final void deleteCurrentlySelectedRegularExpressions() {
        // getSelectedRows returns indices in ascending order, which the index adjustment below
        // relies on.
        int[] selectedRows = tblRegularExpressions.getSelectedRows();
        int temp = 0;
        for(int i = 0; i < selectedRows.length; i++) {
            // each earlier deletion shifts the remaining rows up by one
            temp = selectedRows[i] - i;
            // Example: with rows 2 and 5 selected, the first pass deletes row 2 and the second
            // deletes 5 - 1 = 4, the row that held the old row 5.
            deleteRegularExpression(temp);
        }
    }
    
    /**
     * Deletes the regular expression corresponding to the row specified
     * @param rowIndex the row index to delete
     */
    private void deleteRegularExpression(int rowIndex) {
        // Deletion goes through the model, which deletes the stored expression and drops it from
        // the shared list.
        tmRegularExpressions.deleteRow(rowIndex);
    }
        
    /**
     * Returns the value of the given field on this editor as a Component; the ALE layout call
     * passes this editor as its mapper, so the fields named in the layout must already hold their
     * components.
     */
    public Component mapToComponent(Field field) throws Exception {
        Component component = (Component)field.get(this);
        return component;
    }
    
    /**
     * The class which reads/displays regular expression data in a JTable
     */
    static class TableModelRegularExpressions extends AbstractTableModel {
        
    	/**
    	 * Shadowed by the constructor's local array of the same name, which is what ends up stored
    	 * here.
    	 */
    	@SuppressWarnings("hiding")
		private String[] columnNames;
    	private String COL_IDENTIFIER;
        private String COL_EXPRESSION;
        private String COL_DESCRIPTION;
        private final RegularExpressionsEditor editor;
        
        /**
         * @param editor the owning editor
		 */
		public TableModelRegularExpressions(RegularExpressionsEditor editor) {
			super();
            this.editor = editor;
			
			this.columnNames = null;
            COL_IDENTIFIER = "Identifier";
            COL_EXPRESSION = "Expression";
            COL_DESCRIPTION = "Description";
            
            // The order here fixes the column indexes: 0 is Identifier, 1 is Expression and 2 is
            // Description.
            String[] columnNames = {COL_IDENTIFIER, COL_EXPRESSION, COL_DESCRIPTION};
            setColumnNames(columnNames);
		}

		/**
		 * Sets the table column names
		 * @param columnNames the column names
		 */
		public void setColumnNames(String[] columnNames) {
            this.columnNames = columnNames;
        }
        
        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount() {
            // Always 3 with the names set in the constructor.
            return columnNames.length;
        }
        
        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getRowCount()
         */
        public int getRowCount() {
            // Rows are read live from the shared list, so changes made to it elsewhere show once
            // the table repaints or a change event fires.
            return RegularExpressionManager.getRegularExpressions().size();
        }
        
        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        public String getColumnName(int col) {
            return columnNames[col];
        }
        
        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        public Object getValueAt(int row, int col) {
            // An empty list yields null, and a null element in the list also gives an empty cell.
            if(getRowCount() == 0)
                return null;
            
            RegularExpression regularExpression = (RegularExpression)RegularExpressionManager.getRegularExpressions().get(row);
            if(regularExpression == null)
                return null;
            
            // Columns are matched by name, not index: column 1 is named Expression, so it returns
            // getExpression(); an index whose name matches none returns null.
            if(getColumnName(col).equals(COL_IDENTIFIER))
                return regularExpression.getName();
            else if(getColumnName(col).equals(COL_EXPRESSION))
                return regularExpression.getExpression();
            else if(getColumnName(col).equals(COL_DESCRIPTION))
                return regularExpression.getDescription();
            
            return null;
        }
        
        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        public Class getColumnClass(int column) {
            // Every column is String, so the table renders and edits each cell as plain text.
            return String.class; 
        }
        
        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#isCellEditable(int, int)
         */
        public boolean isCellEditable(int row, int col) {
            // All cells are editable, and setValueAt casts each new value to String.
            return true;
        }
        
        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
         */
        public void setValueAt(Object value, int row, int col) {
            // Edits go straight onto the object stored in the shared list.
            RegularExpression regularExpression = (RegularExpression)RegularExpressionManager.getRegularExpressions().get(row);
            if(getColumnName(col).equals(COL_IDENTIFIER)) {
                regularExpression.setName((String)value);
            }
            else if(getColumnName(col).equals(COL_EXPRESSION)) {
                regularExpression.setExpression((String)value);
            }
            else if(getColumnName(col).equals(COL_DESCRIPTION)) {
                regularExpression.setDescription((String)value);
            }
            
            // Each edit is saved at once through save(), then the table is told to redraw all
            // rows.
            regularExpression.save();
            fireTableDataChanged();
        }
        
        /**
         * Deletes a row from the table
         * @param row the row to delete
         */
        public void deleteRow(int row) {
            ((RegularExpression)RegularExpressionManager.getRegularExpressions().get(row)).delete();
            // Runs after the element's own delete(); removing by index shifts every later
            // expression up by one, which deleteCurrentlySelectedRegularExpressions accounts for.
            RegularExpressionManager.getRegularExpressions().remove(row);
            regularExpressionDataUpdated();
        } 
        
        /**
         * notify the client that the table contents have changed
         */
        public void regularExpressionDataUpdated() {
            // Beyond redrawing rows, the structure change also makes the table rebuild its columns
            // from the model.
            fireTableDataChanged();
            fireTableStructureChanged();
        }
        
        /**
         * Adds a blank regular expression row to the table
         */
        public void addBlankRegularExpression() {
            // The new expression is only added to the list here; it is saved on its first cell
            // edit or when the window closes.
            RegularExpressionManager.getRegularExpressions().add(new RegularExpression());
            regularExpressionDataUpdated();
        }
        
        /**
         * notifies the table that a row was deleted
         * @param row the row that was deleted
         */
        public void rowDeleted(int row) {
            // Reports the removal of the single row at the given index rather than a full refresh.
            fireTableRowsDeleted(row, row);
        }
        
        /**
         * Save the current table contents
         */
        public void save() {
            // Calls save() on each expression in list order; the window's closing listener relies
            // on this.
            Iterator it = RegularExpressionManager.getRegularExpressions().iterator();
            while(it.hasNext())
                ((RegularExpression)it.next()).save();
        }
    }
}
