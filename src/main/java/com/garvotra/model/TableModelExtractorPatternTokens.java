package com.garvotra.model;

import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ExtractorPatternToken;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

/**
 * Model for all Table Column data for the ExtractorPatternTokens page.
 * 
 */
public class TableModelExtractorPatternTokens 
    extends AbstractTableModel 
{
    /**
     * Log4J Category element
     */ 
    public static Category log = Category.getInstance(TableModelExtractorPatternTokens.class.getName());

    /**
     * Column names
     */
    private String[] columnNames = null;

    /**
     * The ExtractorPattern instance that this TableModelExtractorPatternTokens is managing.
     */
    private ExtractorPattern extractorPattern = null;
    
    /**
     * Column Names
     */    
    private static String COL_IDENTIFIER           = "Identifier";
    /**
     * Columns are matched by header text in getValueAt, setValueAt and getColumnClass. The array
     * order can change, but the names must stay these constants.
     */
    private static String COL_EXCLUDE_FROM_DATA    = "Exclude from Data";
    private static String COL_SAVEINSESSIONVARIABLE= "Save in Session Variable";
    private static String COL_REGULAREXPRESSION    = "Regular Expression (Optional)";
    
    /**
     * Constructor
     */
    public TableModelExtractorPatternTokens()
    {
        /**
         * Setup column names
         */
        String[] columnNames = new String[] {
    
            /**
             * Identifier
             */ 
            COL_IDENTIFIER,
    
            /**
             * Exclude from data
             */ 
            COL_EXCLUDE_FROM_DATA,

            /**
             * SaveinSessionVariable
             */ 
            COL_SAVEINSESSIONVARIABLE,

            /**
             * RegularExpression
             */ 
            COL_REGULAREXPRESSION        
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
     * Sets the ExtractorPattern instance that this TableModelExtractorPatternTokens is to manage.  
     *
     * @param extractorPattern The ExtractorPattern instance that this TableModelExtractorPatternTokens is to manage.
     */
    public void setExtractorPattern(ExtractorPattern extractorPattern)
    {
        this.extractorPattern = extractorPattern;
    }
    
    /**
     * Returns the number of columns in the TableModel.
     * 
     * @return The number of columns contained in this TableModel.
     */
    public int getColumnCount() 
    {
        // Column names set through setColumnNames that match none of the constants give null
        // cells.
        return columnNames.length;
    }

    /**
     * Returns the number of rows in the TableModel.
     *
     * @return The number of rows contained in this TableModel.
     */
    public int getRowCount() 
    {
         // setExtractorPattern must be called before the table asks for rows.
         return extractorPattern.getNumExtractorPatternTokens();
    }

    /**
     * Returns the column header name.
     *
     * @param col Column to return the column name from.
     *
     * @return A String containing the column name for the column specified in the input parameter.
     */
    public String getColumnName(int col) 
    {
        return columnNames[col];
    }

    /**
     * Returns the Value of the row, column specified in the method call.
     *
     * @param row Row.
     * @param col Column.
     *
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

        /**
         * Get ExtractorPatternToken 
         */ 
         ExtractorPatternToken extractorPatternToken = extractorPattern.getExtractorPatternToken(row + 1);
         
         /**
          * If null ...
          */
         if(extractorPatternToken == null)
         {
             // Tokens are looked up one-based (row + 1), so table row 0 is token 1. A missing
             // token shows as an empty cell.
             return null;
         }

         /**
          * Return column data
          */         
        if(getColumnName(col).equals(COL_IDENTIFIER)) return extractorPatternToken.getIdentifier();        
        else if(getColumnName(col).equals(COL_EXCLUDE_FROM_DATA)) return new Boolean(extractorPatternToken.getExcludeFromData());
        else if(getColumnName(col).equals(COL_SAVEINSESSIONVARIABLE)) return new Boolean(extractorPatternToken.getSaveInSessionVariable());
        else if(getColumnName(col).equals(COL_REGULAREXPRESSION)) return extractorPatternToken.getRegularExpression();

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
        // Only the two flag columns report Boolean, matching the Boolean objects from getValueAt,
        // so they render as checkboxes. setValueAt casts their values back to Boolean.
        if(getColumnName(column).equals(COL_EXCLUDE_FROM_DATA) ||
           getColumnName(column).equals(COL_SAVEINSESSIONVARIABLE))
        {
            return Boolean.class;
        }

        return String.class;
    }

    /**
     * Indicates if a column is editable or not.
     *
     * 
     * @param row Row.
     * @param col Column.
     *
     * @return True if the cell contained in the row, column input parameters values is editable, otherwise false. 
     */
    public boolean isCellEditable(int row, int col) 
    {
        // Every cell is editable, the identifier included.
        return true;
    }    

    /**
     * Sets a new object to the row, col position specified.
     *
     * @param value New value.
     * @param row Row.
     * @param col Column.
     */
    public void setValueAt(Object value, int row, int col) 
    {
        // The same one-based lookup as getValueAt.
        ExtractorPatternToken extractorPatternToken = extractorPattern.getExtractorPatternToken(row + 1);

        if(getColumnName(col).equals(COL_IDENTIFIER)) extractorPatternToken.setIdentifier((String)value); 
        else if(getColumnName(col).equals(COL_EXCLUDE_FROM_DATA)) extractorPatternToken.setExcludeFromData(((Boolean)value).booleanValue());
        else if(getColumnName(col).equals(COL_SAVEINSESSIONVARIABLE)) extractorPatternToken.setSaveInSessionVariable(((Boolean)value).booleanValue());
        else if(getColumnName(col).equals(COL_REGULAREXPRESSION)) extractorPatternToken.setRegularExpression((String)value);

        // A full data refresh follows every single-cell edit.
        fireTableDataChanged();
    }    
 
    /**
     * Deletes row from table model.
     * 
     * @param row Row to delete.
     */
    public void deleteRow(int row)
    {
        extractorPattern.removeExtractorPatternToken(row);
        extractorPatternDataUpdated();
    }

    /**
     * Notifies the table that the extractorPatternTokens data has been updated.
     */
    public void extractorPatternDataUpdated()
    {
        // The structure event makes the table rebuild its columns from getColumnCount and
        // getColumnName as well as reload the rows.
        fireTableDataChanged();
        fireTableStructureChanged();        
    }
    
    /**
     * Notifies the table that a row has been deleted.
     * 
     * @param row Row to delete.
     */
    public void rowDeleted(int row)
    {
        // Only notifies listeners. Nothing is removed from the pattern here.
        fireTableRowsDeleted(row, row);
    }
}
