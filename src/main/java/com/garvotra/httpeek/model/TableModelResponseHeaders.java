package com.garvotra.httpeek.model;

import com.garvotra.common.HTTPHeader;
import com.garvotra.common.HTTPResponse;

import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

/**
 * Shows a response's headers as Key/Value rows for a read-only table.
 */
public class TableModelResponseHeaders extends AbstractTableModel {
	public static Category log = Category.getInstance(TableModelResponseHeaders.class.getName());

	//This class handles the DATA that will sit behind the data grid.

	private String columnNames[] = null;
	private HTTPResponse response = null;

	public TableModelResponseHeaders() {
		String[] columnNames = {"Key", "Value"};
		this.setColumnNames(columnNames);
	}

	public void setColumnNames (String[] columnNames) { this.columnNames = columnNames; }
	public void setHTTPResponse (HTTPResponse response) { this.response = response; }

	public int getColumnCount() { return columnNames.length; }
	public int getRowCount() { 
		// A missing response or header list gives an empty table, not an error.
		if ((response == null) || (response.getHTTPHeaders() == null)) {
			return 0; 
		} else { return response.getHTTPHeaders().size(); }
	}

	//Column name.
	public String getColumnName(int col) { return columnNames[col]; }

	//Value (row, col)
	public Object getValueAt(int row, int col) {

		//No content -> no value
		if (this.getRowCount() == 0) {
			return null;
		}

		// Walks the headers in order up to the requested row. Row 0 reads the first header.
		HTTPHeader tmpHTTPHeader = null;

		//Cycle through the headers until correct index reached.
		Iterator itr = this.response.getHTTPHeaders().iterator();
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
		Iterator itr = this.response.getHTTPHeaders().iterator();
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

	public void responseDataUpdated() {
		//The datamodel for the associated HTTPResponse has been updated and the TableModel need to refresh itself.
		this.fireTableDataChanged();
	}

}
