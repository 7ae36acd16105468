/*
 * Shows a ScriptInstances collection as a four-column Swing table whose cells are read and edited
 * in place. Table rows count from zero but instances are looked up by sequence from one, so cell
 * access adds one to the row. Columns are matched by header text rather than by position, so the
 * names set in the constructor decide both values and column classes. setScriptInstances must be
 * called before the table asks for rows, and every edit fires a full data-changed event.
 */
package com.garvotra.model;

import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptInstance;
import com.garvotra.scraper.ScriptInstances;
import com.garvotra.util.KeyValue;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

public class TableModelScriptInstances extends AbstractTableModel 
{
    //Logger
    public static Category log = Category.getInstance(TableModelScriptInstances.class.getName());
	
	private String columnNames[] = null;
	private ScriptInstances scriptInstances = null;

	public TableModelScriptInstances()
	{
		String columns[] = {"Script Name", "Sequence", "When to Run", "Enabled?"};
		setColumnNames(columns);
	}

	public void setColumnNames(String[] cols)
	{
		columnNames = cols;
	}

	public void setScriptInstances(ScriptInstances set)
	{
		scriptInstances = set;
	}

	/****************************
	  Overridden abstract methods
	****************************/
	public int getColumnCount()
	{
		return columnNames.length;
	}

	public int getRowCount()
	{
		return scriptInstances.getTotalScriptInstances();
	}

	public String getColumnName(int col)
	{
		return columnNames[col];
	}

	public Object getValueAt(int row, int col)
	{
		if (getRowCount() == 0)
			return null;

		ScriptInstance scriptInstance = scriptInstances.getScriptInstance(row+1);

		if (scriptInstance == null)
			return null;
		else {
			if (scriptInstance != null && scriptInstance.getScript() != null) {
				// A header that matches none of the four strings gives null for every cell in that
				// column.
				if (getColumnName(col).equals("Script Name"))
					return scriptInstance.getScript().getName();
				else if (getColumnName(col).equals("Sequence"))
					return new Integer(scriptInstance.getSequence());
				else if (getColumnName(col).equals("When to Run"))
					return ScriptInstance.getHumanReadableFormOfWhenToRunValue(scriptInstance.getWhenToRun());
				else if (getColumnName(col).equals("Enabled?"))
					return new Boolean(scriptInstance.isEnabled());					
				else
					return null;
			}
			else
				return null;
		}
	}

    // Return values appropriate for the columns; this
    // will allow Java to choose default renderer & editor
    public Class getColumnClass(int column) 
    {
		if (getColumnName(column).equals("Sequence"))
			return Integer.class;
		else if (getColumnName(column).equals("Enabled?"))
			return Boolean.class;
		else 
			return String.class;
    }

 	public boolean isCellEditable(int row, int col)
	{
		return true;
	}

	public void setValueAt(Object value, int row, int col) 
	{
		//Commit the change to the data
		ScriptInstance scriptInstance = scriptInstances.getScriptInstance(row+1);

		if (scriptInstance == null)
			return;
		
		if (getColumnName(col).equals("Script Name"))
			scriptInstance.setScript((Script)value);
		else if (getColumnName(col).equals("Sequence")) {
			if (value == null)
				return;

			// The value is cast to Integer, then clamped to the valid range: with 5 instances,
			// entering 9 becomes 5 and entering 0 becomes 1.
			int newSequence = ((Integer)value).intValue();
			
			// Reset it to either 1, or the maximum number
			if (newSequence > scriptInstances.getNumScriptInstances())
				newSequence = scriptInstances.getNumScriptInstances();
				
			if (newSequence < 1)
				newSequence = 1;
				
			// Resequence it
			ScriptInstance resequenceScriptInstance = scriptInstances.getScriptInstance(newSequence);
			// Swaps sequence numbers with the instance now at the target, so moving 2 to 4 gives
			// the old fourth instance sequence 2 and keeps the numbers unique; the old sequence
			// must be read before the edited instance is renumbered.
			resequenceScriptInstance.setSequence(scriptInstance.getSequence());
			scriptInstance.setSequence(newSequence);
		}
		else if (getColumnName(col).equals("When to Run")) {
			if (value == null)
				return;
				
			// The editor supplies a KeyValue, and only its value is stored.
			scriptInstance.setWhenToRun(((KeyValue)value).getValue());
		}
		else if (getColumnName(col).equals("Enabled?"))
			scriptInstance.setEnabled(((Boolean)value).booleanValue());
			
		//notify the change
		fireTableDataChanged();
	}

	/****************************
	  Custom methods for this
	  table model object
	****************************/
	public void deleteRow(int row)
	{
		// Passes the row index unchanged, without the one added in cell access.
		scriptInstances.removeScriptInstance(row);
		scriptInstancesDataUpdated();
	}

	public void scriptInstancesDataUpdated()
	{
		fireTableDataChanged();
		// The structure event also makes the JTable rebuild its columns from getColumnCount and
		// getColumnName.
		fireTableStructureChanged(); 
	}

	public void rowDeleted(int row)
	{
		// Only fires the event; the caller must already have removed the data.
		fireTableRowsDeleted(row,row);
	}
}
