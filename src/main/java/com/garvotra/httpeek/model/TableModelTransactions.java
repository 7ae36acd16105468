package com.garvotra.httpeek.model;

import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPTransaction;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

/**
 * Shows each session transaction as a URL/Status row, read-only.
 */
public class TableModelTransactions extends AbstractTableModel {
	public static Category log = Category.getInstance(TableModelTransactions.class.getName());
	
	//This class handles the DATA that will sit behind the data grid.

	private String columnNames[] = null;
	private HTTPSession session = null;

	public TableModelTransactions() {
		String[] columnNames = {"URL", "Status"};
		this.setColumnNames(columnNames);
	}

	public void setColumnNames (String[] columnNames) { this.columnNames = columnNames; }
	public void setHTTPSession (HTTPSession session) { this.session = session; }

	public int getColumnCount() { return columnNames.length; }
	public int getRowCount() { 
		// Before a session is set the table is empty.
		if (this.session == null) {
			return 0;
		}
		return this.session.getNumHTTPTransactions(); 
	}

	//Column name.
	public String getColumnName(int col) { return columnNames[col]; }

	//Value (row, col)
	public Object getValueAt(int row, int col) {

		//No content -> no value
		if (this.getRowCount() == 0) {
			return null;
		}

		// Table rows start at 0 and transaction keys start at 1, so row 0 reads key 1. A missing
		// key gives an empty cell.
		HTTPTransaction transaction = this.session.getHTTPTransaction(row+1);
		if (transaction == null) {
			return null;
		} else {
			// Columns are matched by name, so a column renamed through setColumnNames returns
			// null.
			if (this.getColumnName(col).equals("URL")) {
				return transaction.getURL();
			} else if (this.getColumnName(col).equals("Status")) {
				return transaction.getStatus();
			}
		}
		return null;
	}

	//Make sure we know we're dealing with Strings.
	public Class getColumnClass(int column){
		return java.lang.String.class;
	}

	//Not editable mode only right now.
	public boolean isCellEditable(int row, int col) { return false; }

	//Set information in the table.
	public void setValueAt(Object value, int row, int col) {
	}

	//Delete a row.
	public void deleteRow (int row) {
		this.session.removeHTTPTransaction(this.session.getHTTPTransaction(row));
	}

	//The datamodel for the associated HTTPSession has been updated and the TableModel need to refresh itself.
	// The proxy's threads call this while they hold the session's lock, so the table events go out on
	// the event thread, where the table may read the session.
	public synchronized void sessionDataUpdated() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireTableDataChanged();
			}
		});
	}
	
	public void rowDeleted(int rowNum) {
		// Reports a single deleted row, so the start and end index are the same.
		this.fireTableRowsDeleted(rowNum, rowNum);
	}
	
	public void deleteAllRows () {
		//Removes all the transactions and updates the TableModel.
		this.session.deleteAllTransactions();
		// The table is refreshed after the session clears its transactions, so it reads the new
		// count.
		this.sessionDataUpdated();
	}

}
