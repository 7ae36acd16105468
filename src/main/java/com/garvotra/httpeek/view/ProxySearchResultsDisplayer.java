/*
 * Frame that lists search hits and lets a row click open the matching transaction in the
 * ViewHTTPSession. The constructors only store the result list, the view and an optional
 * cookie-mode flag; init must be called afterwards to build, size and show the window. An empty
 * list gives a centred no-results label. Otherwise a read-only table is backed by
 * TableModelSearchResults over the same list, so a table row number is also the list index the
 * click handler looks up. Cookie mode changes the title and adds a Cookie column.
 */
package com.garvotra.httpeek.view;

import com.garvotra.httpeek.ProxySearchResult;
import com.garvotra.util.General;
import com.garvotra.util.Media;
import com.garvotra.view.TableResizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Logger;

public class ProxySearchResultsDisplayer extends JFrame implements FieldToComponentMapper {

    /** log4j logger */
    public static Logger log = Logger.getLogger(ProxySearchResultsDisplayer.class);
    
    private JPanel pnlMain = null;
    private JTable tblSearchResults = null;
    private ArrayList<ProxySearchResult> searchResults = null;
    private ViewHTTPSession vHTTPSession = null;
    /**
     * Set only by the three-argument constructor and read by both init and the table model, so it
     * must be fixed before init builds the model.
     */
    private boolean displayingCookieSearchResults = false;
    
    public ProxySearchResultsDisplayer(ArrayList<ProxySearchResult> searchResults, ViewHTTPSession vHTTPSession) {
        
        setSearchResults(searchResults);
        setViewHTTPSession(vHTTPSession);
    }
    
    public ProxySearchResultsDisplayer(ArrayList<ProxySearchResult> searchResults, ViewHTTPSession vHTTPSession, boolean displayingCookieSearchResults) {
        
        setSearchResults(searchResults);
        setViewHTTPSession(vHTTPSession);
        this.displayingCookieSearchResults = displayingCookieSearchResults;
    }
    
    public void init() {

        if(displayingCookieSearchResults) {
            setTitle("JavaScript Cookie Search Results");
        }
        else {
            setTitle("Search Results");
        }
        
        setIconImage(Media.iconApplicationLogo.getImage());
        
        getContentPane().setLayout(new BorderLayout());
        
        // Only a list of size zero takes this branch; a null list fails here on size().
        if(getSearchResults().size() < 1) {
            JLabel lblNoMatches = new JLabel("No results were found.", JLabel.CENTER);
            
            JPanel pnlLabel = new JPanel(new BorderLayout());
            pnlLabel.setBackground(Color.white);
            lblNoMatches.setBackground(Color.white);
            
            pnlLabel.add(lblNoMatches, BorderLayout.CENTER);
            getContentPane().add(pnlLabel, BorderLayout.CENTER);
            
            setSize(new Dimension(580, 320));
        }
        else {        
            pnlMain = new JPanel(new BorderLayout());
            
            tblSearchResults = new JTable();
    
            TableModelSearchResults tmSearchResults = new TableModelSearchResults(getSearchResults());
            tblSearchResults.setModel(tmSearchResults);
            
            // A press always shows the selected row's result, and on Windows a release does as
            // well.
            tblSearchResults.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    if (!General.isPlatformWindows()) {
                        return;
                    }
                    
                    handleMouseClicked(e);
                }
                
                public void mousePressed(MouseEvent e) {
                    handleMouseClicked(e);
                }
                
                public void handleMouseClicked(MouseEvent e) {                
                    // The selected row is used directly as an index into searchResults, which
                    // holds because the table has no sorter or filter and its model reads this
                    // same list.
                    getViewHTTPSession().displaySearchResult(searchResults.get(tblSearchResults.getSelectedRow()));
                }
            });

            // With horizontal scrolling turned off, the columns are fitted to the viewport width
            // instead of scrolling sideways.
            JScrollPane spSearchResults = new JScrollPane(tblSearchResults, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            spSearchResults.getHorizontalScrollBar().setUnitIncrement(10);
            spSearchResults.getVerticalScrollBar().setUnitIncrement(10);
    
            pnlMain.add(spSearchResults, BorderLayout.CENTER);
            
            getContentPane().add(pnlMain, BorderLayout.CENTER);
            
            setSize(new Dimension(640, 480));
            
            // Holds one entry per model column: four in cookie mode and three otherwise, matching
            // the column names the model picks from the same flag.
            double[] columns = null;
            
            // -1.0 makes every column fill the available width
            if(displayingCookieSearchResults) {
                columns = new double[] { -1.0, -1.0, -1.0, -1.0 };
            }
            else {
                columns = new double[] { -1.0, -1.0, -1.0 };
            }

            // The resizer is created only for its effect on the panel and table; no reference to
            // it is kept.
            new TableResizer(pnlMain, tblSearchResults, null, columns, false);
            
        }
        
        // Escape disposes the frame from any focused component inside it.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        };

        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0); 
        getRootPane().registerKeyboardAction(actionListener, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        setResizable(true);
        setVisible(true);  
        show();
    }
    
    private ArrayList<ProxySearchResult> getSearchResults() {
        return searchResults;
    }

    private void setSearchResults(ArrayList<ProxySearchResult> searchResults) {
        this.searchResults = searchResults;
    }
    
    private ViewHTTPSession getViewHTTPSession() {
        return vHTTPSession;
    }

    private void setViewHTTPSession(ViewHTTPSession vHTTPSession) {
        this.vHTTPSession = vHTTPSession;
    }
    
    /**
     * As an inner class it reads the enclosing frame's displayingCookieSearchResults while being
     * constructed, which decides whether the Cookie column exists.
     */
    class TableModelSearchResults extends AbstractTableModel {

        private String[] columnNames = null; 
        private ArrayList<ProxySearchResult> searchResults = null;
        
        public TableModelSearchResults(ArrayList<ProxySearchResult> searchResults) {
            this.searchResults = searchResults;
            if(displayingCookieSearchResults) {
                setColumnNames(new String[] { "URL", "Location", "Header", "Cookie" });
            }
            else {
                setColumnNames(new String[] { "URL", "Location", "Header" });
            }
        }
        
        public void setColumnNames(String[] columnNames) {
            this.columnNames = columnNames;            
        }
        
        public int getColumnCount() { 
            return columnNames.length; 
        }

        public int getRowCount() { 
            return searchResults.size(); 
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }        

        /**
         * Cells are resolved by column name, not index: URL comes from the transaction's request,
         * Location is returned as stored, and Header and Cookie pass through
         * General.nullToEmptyString; an unknown name or a null list entry yields null.
         */
        public Object getValueAt(int row, int col) {

            if(getRowCount() == 0) {
                return null;
            }

            ProxySearchResult searchResult = searchResults.get(row);
            
            if(searchResult == null) {
                return null;
            }          
            
            if(getColumnName(col).equals("URL")) {
                return searchResult.getHTTPTransaction().getHTTPRequest().getURL().toString();
            }
            else if(getColumnName(col).equals("Location")) {
                return searchResult.getLocation();   
            }  
            else if(getColumnName(col).equals("Header")) {
                return General.nullToEmptyString(searchResult.getHeaderName());
            }
            else if(getColumnName(col).equals("Cookie")) {
                return General.nullToEmptyString(searchResult.getCookie());
            }
            
            return null;
        }

        /**
         * Every column is declared as String, so the default renderer shows each value as plain
         * text.
         */
        public Class getColumnClass(int c) {
            return String.class;
        }

        /**
         * No cell is editable, so the table never routes edits to setValueAt.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }
                
        public void setValueAt(Object value, int row, int col) {
        }
                
        public void deleteRow(int row) {
        }
    }
    
    /**
     * Returns the component held in the given field of this frame; a field holding anything other
     * than a Component fails with ClassCastException.
     */
    public Component mapToComponent(Field f) throws Exception {
        return ((Component) f.get(this));
    }
    

}
