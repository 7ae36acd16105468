package com.garvotra.model;

import com.garvotra.scraper.Mapping;
import com.garvotra.scraper.MappingSet;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Model for all table column data for the MappingSet list.
 * 
 */
public class TableModelMappingSet 
    extends AbstractTableModel 
{
    /**
     * Log4J Logger element
     */ 
    public static Logger log = Logger.getLogger(TableModelMappingSet.class);

    /**
     * Column names
     */
    private String[] columnNames = null;

    /**
     * The MappingSet instance that this TableModelMappingSet is managing.
     */
    private MappingSet mappingSet = null;

    /**
     * Constructor
     */
    public TableModelMappingSet()
    {
        /**
         * Setup column names
         */
        String[] columnNames = new String[] {

            /**
             * From
             */ 
            "From",

            /**
             * To
             */ 
            "To",

            /**
             * Type
             */ 
            "Type",

            /**
             * Case sensitive
             */ 
            "Case Sensitive?",

            /**
             * Sequence
             */ 
            "Sequence"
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
     * Returns the MappingSet instance that this TableModelMappingSet is managing.  
     *
     * @return The MappingSet instance that this TableModelMappingSet is managing.
     */
    public MappingSet getMappingSet()
    {
        return mappingSet;
    }

    /**
     * Sets the MappingSet instance that this TableModelMappingSet is to manage.  
     *
     * @param mappingSet The MappingSet instance that this TableModelMappingSet is to manage.
     */
    public void setMappingSet(MappingSet mappingSet)
    {
        this.mappingSet = mappingSet;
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
        // A missing MappingSet reports zero rows, which guards getValueAt and setValueAt.
        if(getMappingSet() == null)
        {
            return 0;
        }

        return getMappingSet().getNumMappings();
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

        // Mappings are looked up one-based (row + 1), so table row 0 is mapping 1.
        Mapping mapping = getMappingSet().getMapping(row + 1);

        if(mapping == null)
        {
            return null;
        }

        if(getColumnName(col).equals("From")) return mapping.getFromValue();
        else if(getColumnName(col).equals("To")) return mapping.getToValue();
        else if(getColumnName(col).equals("Type")) return Mapping.getHumanFriendlyMappingType(mapping.getMappingType());
        else if(getColumnName(col).equals("Case Sensitive?")) return new Boolean(mapping.getIsCaseSensitive());
        else if(getColumnName(col).equals("Sequence")) return new Integer(mapping.getSequence());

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
        // Boolean gives a checkbox, and Integer makes the editor hand setValueAt an Integer, which
        // the Sequence branch casts.
        if(getColumnName(column).equals("Case Sensitive?"))
        {
            return Boolean.class;
        }
        else if(getColumnName(column).equals("Sequence"))
        {
            return Integer.class;
        }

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
        // Edits are ignored when there are no rows, which includes when no MappingSet is attached.
        if(getRowCount() == 0)
        {
            return;
        }

        /**
         * Get Mapping
         */ 
        Mapping mapping = getMappingSet().getMapping(row + 1);

        /**
         * Get the column header for this column
         */
        if(getColumnName(col).equals("From")) 
        {
            mapping.setFromValue((String)value);
        }
        else if(getColumnName(col).equals("To")) 
        {
            mapping.setToValue((String)value);
        }
        else if(getColumnName(col).equals("Type")) 
        {
            // This is the inverse of the human-friendly text that getValueAt shows in the Type
            // column.
            mapping.setMappingType(
                Mapping.getMappingTypeForHumanFriendlyMapingType((String)value));
        }
        else if(getColumnName(col).equals("Case Sensitive?")) 
        {
            mapping.setIsCaseSensitive(((Boolean)value).booleanValue());
        }
        else if(getColumnName(col).equals("Sequence")) 
        {
            /**
             * The sequence integer
             */
            int sequence = ((Integer)value).intValue();

            /**
             * Bounds checking
             */
            if(sequence < 1 || sequence > getMappingSet().getNumMappings())
            {
                // Out-of-range values keep the current sequence, so the edit is dropped rather
                // than clamped. In-range moves pass the lower number first, with the flag giving
                // the direction. With 5 mappings, moving 4 to 2 calls resequence(2, 4, true), and
                // moving 2 to 4 calls resequence(2, 4, false).
                sequence = mapping.getSequence();
            }
            else
            {
                /**
                 * Let the MappingSet renumber the sequence
                 */
                if(sequence < mapping.getSequence())
                    getMappingSet().resequence(sequence, mapping.getSequence(), true);
                else
                    getMappingSet().resequence(mapping.getSequence(), sequence, false);
            }

            /**
             * Set new sequence
             */
            mapping.setSequence(sequence);            
        }

        // A full refresh, since a resequence can change the numbers shown on other rows.
        fireTableDataChanged();
    }    
 
    /**
     * Deletes row from table model.
     * 
     * @param row Row to delete.
     */
    public void deleteRow(int row)
    {
        if(getMappingSet() == null)
        {
            return;
        }

        getMappingSet().deleteMapping(getMappingSet().getMapping(row));
        // Reloads rows and columns after the mapping is removed.
        dataUpdated();
    }

    /**
     * Notifies the table that the data has been updated.
     */
    public void dataUpdated()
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
        fireTableRowsDeleted(row, row);
    }
}
