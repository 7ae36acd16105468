package com.garvotra.httpeek.model;

import com.garvotra.common.HTTPHeader;
import com.garvotra.common.HTTPRequest;

import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

/**
 * Shows a request's headers as Key/Value rows for a read-only table.
 */
public class TableModelRequestHeaders extends AbstractTableModel {
	public static Category log = Category.getInstance(TableModelRequestHeaders.class.getName());
	
	//This class handles the DATA that will sit behind the data grid.

	private String columnNames[] = null;
	private HTTPRequest request = null;

	public TableModelRequestHeaders() {
		String[] columnNames = {"Key", "Value"};
		this.setColumnNames(columnNames);
	}
	
	public void setColumnNames (String[] columnNames) { this.columnNames = columnNames; }
	public void setHTTPRequest (HTTPRequest request) { this.request = request; }

	public int getColumnCount() { return columnNames.length; }
	public int getRowCount() { 
		// A missing request or header list gives an empty table, not an error.
		if ((request == null) || (request.getHTTPHeaders() == null)) {
			return 0; 
		} else { return request.getHTTPHeaders().size(); }
	}

	//Column name.
	public String getColumnName(int col) { return columnNames[col]; }

	//Value (row, col)
	public Object getValueAt(int row, int col) {

		//No content -> no value
		if (this.getRowCount() == 0) {
			return null;
		}

		// Walks the headers in order up to the requested row. Row 2 reads the third header.
		HTTPHeader tmpHTTPHeader = null;

		//Cycle through the headers until correct index reached.
		Iterator itr = this.request.getHTTPHeaders().iterator();
		int i = 0;
		while (itr.hasNext()) {
			tmpHTTPHeader = (HTTPHeader)itr.next();
			if (i == row) {
				// Columns are matched by name, so a column renamed through setColumnNames returns
				// null. So do rows past the end.
				if (this.getColumnName(col).equals("Key")) {
					return tmpHTTPHeader.getKey();
				} else if (this.getColumnName(col).equals("Value")) {
					return tmpHTTPHeader.getValue();
				}
			}
			i++;
		}
		return null;
	}

	//Make sure we know we're dealing with Strings.
	public Class getColumnClass(int column){
		// Every column is reported as String, so the table renders all cells as text.
		return java.lang.String.class;
	}

	//Not editable mode only right now.
	public boolean isCellEditable(int row, int col) { return false; }

	//Set information in the table.
	public void setValueAt(Object value, int row, int col) {
	}

	//Delete a row.
	public void deleteRow (int row) {
	}

	/**
	 * Returns the row of the first header with the given key, counted as getValueAt counts rows;
	 * -1 if no header has that key.
	 */
	public int getRowForHeaderKey(String key) {
		if (this.getRowCount() == 0) {
			return -1;
		}
		Iterator itr = this.request.getHTTPHeaders().iterator();
		int i = 0;
		while (itr.hasNext()) {
			HTTPHeader tmpHTTPHeader = (HTTPHeader)itr.next();
			if ((tmpHTTPHeader.getKey() != null) && tmpHTTPHeader.getKey().equals(key)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public void requestDataUpdated() {
		//The datamodel for the associated HTTPRequest has been updated and the TableModel need to refresh itself.
		this.fireTableDataChanged();
	}

}
