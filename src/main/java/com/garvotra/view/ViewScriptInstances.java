package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.TableModelScriptInstances;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.General;
import com.garvotra.util.Media;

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
import java.lang.reflect.Field;
import java.util.TreeSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;

/**
 * Represents a view for manipulating script instances.
 */
public class ViewScriptInstances extends AbstractView implements FieldToComponentMapper {

    /**
     * Where to send log messages.
     */
    public static Category log = Category.getInstance(ViewScriptInstances.class.getName());

    JPanel pnlMain = null;

    private JButton btnAddScriptInstance = null;

    JTable tblScriptInstances = null;

    private TableResizer scriptInstancesTableResizer = null;

    private TableModelScriptInstances tmScriptInstances = null;

    private JScrollPane spScriptInstancesTable = null;

    private TreeSet tsAllScripts = null;

    private JComboBox cmbValidWhenToRunValuesAsComboBox = null;

    JPopupMenu scriptInstancesPopup = null;

    int lastClickedRow = -1;

    /**
     * Expects the SET_TABLEMODEL_ALLSCRIPTS_AND_VALIDWHENTORUNVALUES event to have been handled
     * first. The table model and the when-to-run combo box used below come only from that event,
     * and JTable rejects a null model.
     */
    public void init() {

        pnlMain = new JPanel();

        // Add Action button
        btnAddScriptInstance = new JButton("Add Script", Media.iconAdd);
        btnAddScriptInstance.setToolTipText("Associate a script with an event");
        btnAddScriptInstance.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // Tell the dispatcher that we are having an event
                AppEvent ape = new AppEvent("ADD_SCRIPTINSTANCE");
                handleAppEvent(ape);
            }
        });

        // Create the table
        tblScriptInstances = new JTable();

        // Change the background of the table
        tblScriptInstances.setBackground(Color.white);

        // Add keyboard handlers
        tblScriptInstances.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent keyEvent) {

                if ((keyEvent.getKeyCode() == KeyEvent.VK_DELETE)) {
                    // Show the busy cursor
                    General.showBusyCursor(pnlMain);

                    deleteCurrentlySelectedScriptInstances();

                    // Show the default cursor
                    General.showDefaultCursor(pnlMain);
                }
            }
        });

        // assign the model
        tblScriptInstances.setModel(tmScriptInstances);

        // make the right-click popup
        JMenuItem mniDeleteScriptInstance = new JMenuItem("Delete", Media.iconDeleteMenu);
        mniDeleteScriptInstance.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Show the busy cursor
                General.showBusyCursor(pnlMain);

                // Selected rows win even when the right-click landed on another row. Otherwise the
                // row under the pointer is deleted, shifted from 0-based to the 1-based sequence.
                if (tblScriptInstances.getSelectedRows().length > 0) {
                    // Delete the script instance
                    deleteCurrentlySelectedScriptInstances();
                } else {
                    // Delete the script instance
                    deleteScriptInstance(lastClickedRow + 1);
                }

                // Show the default cursor
                General.showDefaultCursor(pnlMain);
            }
        });

        scriptInstancesPopup = new JPopupMenu();
        scriptInstancesPopup.add(mniDeleteScriptInstance);

        MouseListener mouseListener = new MouseAdapter() {

            public void mouseReleased(MouseEvent e) {
                handleMouseClicked(e);
            }

            // Some platforms fire the popup trigger on press and others on release, so both events
            // are checked.
            public void mousePressed(MouseEvent e) {
                handleMouseClicked(e);
            }

            public void handleMouseClicked(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    lastClickedRow = tblScriptInstances.rowAtPoint(e.getPoint());

                    // A right-click outside any row shows no menu and keeps the -1 marker in
                    // lastClickedRow.
                    if (lastClickedRow == -1) {
                        return;
                    }

                    scriptInstancesPopup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };

        tblScriptInstances.addMouseListener(mouseListener);

        // Generate the renderer for the scripts
        generateScriptsRenderer();

        // Generate the renderer for "when to run"
        generateWhenToRunRenderer();

        // There is no horizontal scrolling; the column widths are fitted to the panel instead.
        spScriptInstancesTable = new JScrollPane(tblScriptInstances, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        spScriptInstancesTable.getHorizontalScrollBar().setUnitIncrement(10);
        spScriptInstancesTable.getVerticalScrollBar().setUnitIncrement(10);

        // Adjust the column widths
        scriptInstancesTableResizer = new TableResizer(pnlMain, tblScriptInstances, null, new double[] { -1, -1, -1, -1 }, true);

        try {
            // The layout looks up components by field name through mapToComponent. A failure is
            // only logged, leaving pnlMain without its laid-out children.
            ALE.brew(Settings.getALEFilePath(), "ScriptInstancesPanel", this, pnlMain);
        } catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
        }
    }

    /**
     * Handles deleting any currently selected script instances.
     */
    void deleteCurrentlySelectedScriptInstances() {
        // This relies on the selected indices coming back in ascending order. With rows {2, 5}, it
        // sends sequence 3, then 6 - 1 = 5. That is correct only if each delete removes exactly
        // one row before the next one is sent.
        int rows[] = tblScriptInstances.getSelectedRows();

        // Go through the selected rows
        for (int i = 0; i < rows.length; i++) {
            // Delete the script instance. Plus 1 because deleteScriptInstance() expects
            // the sequence to be 1's based but rows[i] will be 0 based, so we add
            // one to the current row.
            // Also subtracted is 'i', because as we delete rows, the indexes go down, so
            // we will deal with our current index being minus how many times we've iterated
            // through the rows.
            deleteScriptInstance((rows[i] + 1) - i);
        }
    }

    /**
     * Deletes the specified script instance.
     * 
     * @param sequence
     *            The 1-based sequence of the script instance to delete.
     */
    private void deleteScriptInstance(int sequence) {
        // Tell the dispatcher we want to delete the script instance
        AppEvent ape = new AppEvent("DELETE_SCRIPTINSTANCE");
        ape.setData("SCRIPTINSTANCE_NUMBER", new Integer(sequence));
        // DELETE_SCRIPTINSTANCE matches neither special case below, so it goes straight on to the
        // controller.
        handleAppEvent(ape);

        // generate the scripts renderer
        generateScriptsRenderer();

        // Generate the renderer for "when to run"
        generateWhenToRunRenderer();
    }

    /**
     * Adjusts the widths of the columns of the script instances table. These
     * are adjusted according to the size of the panel and fixed ratios.
     */
    private void adjustScriptInstancesTableColumnWidths() {
        if (log.isInfoEnabled()) {
            // The throwaway exception is logged only so the call stack shows who triggered the
            // resize.
            log.info("Adjusting script instances table column widths.", new RuntimeException());
        }

        if (log.isDebugEnabled()) {
            log.debug("Panel main width: " + pnlMain.getPreferredSize().getWidth());
        }

        if (log.isDebugEnabled()) {
            log.debug("Table width: " + tblScriptInstances.getPreferredSize().getWidth());
        }

        if (log.isDebugEnabled()) {
            log.debug("Scroll pane width: " + spScriptInstancesTable.getPreferredSize().getWidth());
        }

        // Set up the ratio of each column
        double percentages[] = { .40, .20, .20, .20 };
        // Widths come from the panel's preferred width, not the table's.
        Dimension tableDim = pnlMain.getPreferredSize();

        // Figure out the total width
        double total = 0;
        // Ratios are normalised over the columns actually present, and there must be at most four.
        // With three columns, the total is .8, so the shares are .5, .25 and .25.
        for (int i = 0; i < tblScriptInstances.getColumnModel().getColumnCount(); i++) {
            total += percentages[i];
        }

        // Loop through and calculate the actual widths we want
        for (int i = 0; i < tblScriptInstances.getColumnModel().getColumnCount(); i++) {
            TableColumn column = tblScriptInstances.getColumnModel().getColumn(i);
            // Example: a 500-pixel panel with four columns gives 200, 100, 100 and 100.
            column.setPreferredWidth((int) (tableDim.width * ((percentages[i]) / total)));
        }

    }

    /**
     * Generates the renderer for the "Script" column.
     */
    private void generateScriptsRenderer() {
        // The combo box is fetched fresh on each call so the editor lists the current scripts.
        JComboBox cmbScripts = ScriptManager.getScriptsComboBox();
        tblScriptInstances.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(cmbScripts));
    }

    /**
     * Generates the renderer for the "When to Run" column.
     */
    private void generateWhenToRunRenderer() {
        tblScriptInstances.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(cmbValidWhenToRunValuesAsComboBox));
    }

    /**
     * Handles events that happen to the object.
     * 
     * @param ape
     *            The event to handle.
     */
    public void handleAppEvent(AppEvent ape) {

        // Is everything initialized
        if ("SET_TABLEMODEL_ALLSCRIPTS_AND_VALIDWHENTORUNVALUES".equals(ape.getMessage())) {

            // This event only stores the values; it builds nothing, so it must arrive before init.
            tmScriptInstances = (TableModelScriptInstances) ape.getData("SCRIPTINSTANCES_TABLEMODEL");
            tsAllScripts = (TreeSet) ape.getData("SCRIPTS");
            cmbValidWhenToRunValuesAsComboBox = (JComboBox) ape.getData("VALID_WHENTORUN_VALUES_AS_COMBOBOX");
            return;
        }

        // Adding a script instance?
        if ("ADD_SCRIPTINSTANCE".equals(ape.getMessage())) {

            // Is there at least one script?
            if (ScriptManager.getNumScripts() < 1) {
                // With no scripts there is nothing to default to, so the add is silently dropped.
                return;
            }

            // Set up the default script
            ape.setData("DEFAULT_SCRIPT", ScriptManager.getScriptBySequence(0));

            // Send it on to the controller
            getController().handleAppEvent(ape);

            // Make sure the scroll pane is visible
            spScriptInstancesTable.setVisible(true);

            // Regenerate renderers
            generateScriptsRenderer();
            generateWhenToRunRenderer();

            // Adjust column widths
            scriptInstancesTableResizer.adjustTableColumnWidths(null);

            // We're done with this event
            return;
        }

        // Send all other events to the controller
        getController().handleAppEvent(ape);
    }

    /**
     * Gets the renderer for the object. In this case it is a panel.
     * 
     * @return Component JPanel The object's renderer.
     */
    public Component getRenderer() {
        // Null until init has run.
        return pnlMain;
    }

    /**
     * Given a field, returns the component that this field of the object holds.
     * 
     * @param f
     *            The field that is mapped.
     * @return Component The component represented by this field.
     */
    public Component mapToComponent(Field f) throws Exception {
        // f.get is called from inside this class, so private fields can be read this way.
        return (Component) f.get(this);
    }
}
