package com.garvotra.model;

import com.garvotra.action.FormNavigationAction;
import com.garvotra.action.FormParameter;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Model for all table column data for the FormNavigationParametersToSet list.
 * 
 */
public class TableModelFormParametersToSet 
    extends AbstractTableModel 
{
    /**
     * Log4J Logger element
     */ 
    public static Logger log = Logger.getLogger(TableModelFormParametersToSet.class);

    /**
     * Column names
     */
    private String[] columnNames = null;

    /**
     * The FormNavigationAction instance that this TableModelFormParametersToSet is managing.
     */
    private FormNavigationAction formNavigationAction = null;

    /**
     * Constructor
     */
    public TableModelFormParametersToSet()
    {
        /**
         * Setup column names
         */
        String[] columnNames = new String[] {

            /**
             * Form element name
             */ 
            "Form Element Name",

            /**
             * Value
             */ 
            "Value"
        };

        /**
         * Set the column names
         */
        setColumnNames(columnNames);
    }

    /**
     * Sets the names of the columns for this table model.  
     * @param columnNames A String array containing names of each of the columns to be 
     * displayed on this table model.
     */
    public void setColumnNames(String[] columnNames)
    {
        this.columnNames = columnNames;
    }

    /**
     * Returns the FormNavigationAction instance that this TableModelFormParametersToSet is managing.  
     *
     * @return The FormNavigationAction instance that this TableModelFormParametersToSet is managing.
     */
    public FormNavigationAction getFormNavigationAction()
    {
        return formNavigationAction;
    }

    /**
     * Sets the FormNavigationAction instance that this TableModelFormParametersToSet is to manage.  
     *
     * @param formNavigationAction The FormNavigationAction instance that this TableModelFormParametersToSet is to manage.
     */
    public void setFormNavigationAction(FormNavigationAction formNavigationAction)
    {
        this.formNavigationAction = formNavigationAction;
    }

    /**
     * Returns the number of columns in the TableModel.
     * @return The number of columns contained in this TableModel.
     */
    public int getColumnCount() 
    {
        return columnNames.length;
    }

    /**
     * Returns the number of rows in the TableModel.
     * @return The number of rows contained in this TableModel.
     */
    public int getRowCount() 
    {
        // A missing action reports zero rows, so the table can be shown before one is attached.
        // getValueAt and setValueAt rely on this through getRowCount.
        if(getFormNavigationAction() == null)
        {
            return 0;
        }

        return getFormNavigationAction().getNumFormParametersToSet();
    }

    /**
     * Returns the column header name.
     * @param col Column to return the column name from.
     * @return A String containing the column name for the column specified in the input parameter.
     */
    public String getColumnName(int col) 
    {
        return columnNames[col];
    }

    /**
     * Returns the Value of the row, column specified in the method call.
     * @param row Row.
     * @param col Column.
     * @return The value for the row, column specified.
     */
    public Object getValueAt(int row, int col) 
    {
        /**
         * No rows
         */ 
        if(getRowCount() == 0)
        {
            return null;
        }

        // Form parameters are fetched zero-based, directly by table row, unlike the one-based
        // lookups in the other table models.
        FormParameter formParameter = 
            getFormNavigationAction().getFormParameterToSet(row);

        if(formParameter == null)
        {
            return null;
        }

        // Columns are matched by the header text set in the constructor, so renaming a header
        // there needs the same change here.
        if(getColumnName(col).equals("Form Element Name")) return formParameter.getName();
        else if(getColumnName(col).equals("Value")) return formParameter.getValue();

        /**
         * Unknown column
         */
        return null;

    }

    /**
     * Returns a class for the column.  This is useful for when the column contains checkbox values.
     * 
     * @param column Column to return the class for.
     * 
     * @return The class of the values in the column specified.
     */
    public Class getColumnClass(int column)
    {
        // Every column is String, so edited values reach setValueAt as Strings.
        return String.class;
    }

    /**
     * Indicates if a column is editable or not.
     *
     * @param row Row.
     * @param col Column.
     *
     * @return True if the cell contained in the row, column input parameters values is editable, otherwise false. 
     */
    public boolean isCellEditable(int row, int col) 
    {
        return true;
    }    

    /**
     * Sets a new object to the row, col position specified.
     * @param value New value.
     * @param row Row.
     * @param col Column.
     */
    public void setValueAt(Object value, int row, int col) 
    {
        // Edits are ignored when there are no rows, which includes when no action is attached.
        if(getRowCount() == 0)
        {
            return;
        }

        /**
         * Get the column header for this column
         */
        if(getColumnName(col).equals("Form Element Name")) 
        {
            // Updates go through the action by row index rather than through the FormParameter
            // object.
            getFormNavigationAction().setFormParameterToSetName(row, (String)value);
        }
        else if(getColumnName(col).equals("Value")) 
        {
            getFormNavigationAction().setFormParameterToSetValue(row, (String)value);
        }
         
        fireTableDataChanged();
    }    
 
    /**
     * Deletes row from table model.
     * 
     * @param row Row to delete.
     */
    public void deleteRow(int row)
    {
        // Deleting with no action attached does nothing.
        if(getFormNavigationAction() == null)
        {
            return;
        }

        // Removal uses the same zero-based row index as the lookups.
        getFormNavigationAction().removeFormParameterToSet(row);
        dataUpdated();
    }

    /**
     * Notifies the table that the data has been updated.
     */
    public void dataUpdated()
    {
        fireTableDataChanged();
        // Reloads both rows and columns after a deletion or bulk change.
        fireTableStructureChanged();        
    }
    
    /**
     * Notifies the table that a row has been deleted.
     * 
     * @param row Row to delete.
     */
    public void rowDeleted(int row)
    {
        // Only notifies listeners. The action is not changed here.
        fireTableRowsDeleted(row, row);
    }
}
