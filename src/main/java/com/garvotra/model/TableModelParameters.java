package com.garvotra.model;

import com.garvotra.common.HTTPParameter;
import com.garvotra.scraper.ScrapeableFile;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

/**
 * Model for all table column data for the HTTPParameters page.
 * 
 */
public class TableModelParameters 
    extends AbstractTableModel 
{
    /**
     * Log4J Category element
     */ 
    public static Category log = Category.getInstance(TableModelParameters.class.getName());

    /**
     * Column names
     */
    private String[] columnNames = null;

    /**
     * The ScrapeableFile whose HTTP parameters this TableModelParameters is managing.
     */
    private ScrapeableFile scrapeableFile = null;

    /**
     * Constructor
     */
    public TableModelParameters()
    {
        /**
         * Setup column names
         */
        String[] columnNames = new String[] {

            /**
             * Key
             */ 
            "Key",

            /**
             * Value
             */ 
            "Value",

            /**
             * Sequence
             */ 
            "Sequence",

            /**
             * Type
             */ 
            "Type"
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
    public void setColumnNames(String[]   columnNames)
    {
        this.columnNames = columnNames;
    }

    /**
     * Sets the ScrapeableFile whose HTTP parameters this TableModelParameters is to manage.  
     *
     * @param scrapeableFile The ScrapeableFile whose HTTP parameters this TableModelParameters is to manage.
     */
    public void setScrapeableFile(ScrapeableFile scrapeableFile)
    {
        this.scrapeableFile = scrapeableFile;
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
         // setScrapeableFile must be called before the table asks for rows.
         return scrapeableFile.getNumHTTPParameters();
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

        // Parameters are looked up one-based (row + 1), so table row 0 is parameter 1.
        HTTPParameter parameter = scrapeableFile.getHTTPParameter(row + 1);

        if(parameter == null)
        {
            return null;
        }

        if(getColumnName(col).equals("Key")) return parameter.getKey();
        else if(getColumnName(col).equals("Value")) return parameter.getValue();
        else if(getColumnName(col).equals("Sequence")) return new Integer(parameter.getSequence());
        else if(getColumnName(col).equals("Type")) return parameter.getType();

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
        // Integer makes the editor hand setValueAt an Integer for Sequence. Every other column is
        // edited as a String.
        if(getColumnName(column).equals("Sequence"))
        {
            return Integer.class;
        }
        else
        {
            return String.class;
        }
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
        // The same one-based lookup as getValueAt.
        HTTPParameter parameter = scrapeableFile.getHTTPParameter(row + 1);

        /**
         * Get the column header for this column
         */
        if(getColumnName(col).equals("Key")) 
        {
            parameter.setKey((String)value);
        }
        else if(getColumnName(col).equals("Value")) 
        {
            parameter.setValue((String)value);
        }
        else if(getColumnName(col).equals("Sequence")) 
        {
            /**
             * Set sequence
             */
            int sequence = ((Integer)value).intValue();

            /**
             * Parameters cannot have a sequence number less than 1 or greater than the number 
             * of parameters in this file.  Out of range sequence numbers are clamped.
             */
            if(sequence > scrapeableFile.getNumHTTPParameters())
            {
                // Out-of-range values are clamped, not rejected. With 4 parameters, entering 9
                // gives 4 and entering 0 gives 1.
                sequence = scrapeableFile.getNumHTTPParameters();
            }

            if(sequence < 1)
            {
                sequence = 1;
            }

            /**
             * The parameter is being renumbered to a higher place in the list so we need
             * to move others up.
             */
            if(sequence > parameter.getSequence())
            {
                // Moving later passes the old number first and -1. Moving parameter 2 to 4 calls
                // bumpHTTPParameterSequences(2, 4, -1).
                scrapeableFile.bumpHTTPParameterSequences(
                    parameter.getSequence(), 
                    sequence, 
                    -1);
            }
            /**
             * The parameter is being renumbered to a earlier place in the list 
             * so we need to move others down.
             */
            else
            {
                // Moving earlier passes the new number first and 1. Moving 4 to 2 calls
                // bumpHTTPParameterSequences(2, 4, 1). An unchanged sequence also lands here with
                // equal bounds.
                scrapeableFile.bumpHTTPParameterSequences(
                    sequence, 
                    parameter.getSequence(), 
                    1);
            }

            // The edited parameter's own number is set only after the others are bumped.
            parameter.setSequence(sequence);
        }
        else if(getColumnName(col).equals("Type")) 
        {
            parameter.setType((String)value);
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
        scrapeableFile.removeHTTPParameter(row, true);
        // Reloads rows and columns after the parameter is removed.
        parametersDataUpdated();
    }

    /**
     * Notifies the table that the parameters data has been updated.
     */
    public void parametersDataUpdated()
    {
        fireTableDataChanged();
        // The structure event makes the table rebuild its columns as well as reload the rows.
        fireTableStructureChanged();        
    }
    
    /**
     * Notifies the table that a row has been deleted.
     * 
     * @param row Row to delete.
     */
    public void rowDeleted(int row)
    {
        // Only notifies listeners. The file's parameters are not changed here.
        fireTableRowsDeleted(row, row);
    }
}
