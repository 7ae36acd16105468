/*
 * Opens a 640x480 window that shows the records of an extraction result, or an HTML help message
 * in their place. The constructor picks one of three views: a timeout message when the flag is
 * set, a no-matches message when the data set is null, has no record list or holds fewer than one
 * record, and otherwise the record tables. For the tables it stores the record list in alDataSet
 * and then calls addTables. addTables turns each record into a two-column key/value grid through
 * hashTableTo2DArray.
 */
package com.garvotra.view;

import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Category;

public class ExtractedDataDisplayer extends JFrame {
	public static Category		log				= Category.getInstance(ExtractedDataDisplayer.class.getName());

	/**
	 * Set only on the table path and left null in both message views; addTables iterates it, so it
	 * must be assigned before that call.
	 */
	ArrayList alDataSet = null;

	/**
	 * When extractionTimedOut is true the data set is never examined, even if it holds records.
	 */
	public ExtractedDataDisplayer(DataSet dataSet, boolean extractionTimedOut) {

		getRootPane().setLayout(new BorderLayout());
		setTitle("Extracted Data");

		// the extraction timed out, let the user know
		if (extractionTimedOut) {
			JPanel pnlMain = new JPanel(new BorderLayout());

			String text = "<html><table cellpadding=\"50\"><tr><td><p align=\"center\"><h2>The operation timed out while testing the extractor pattern.</h2></p> These tips might help:<br><ul>";
			text += "<li>Ensure that all of your extractor pattern tokens are formatted correctly (they should all begin with ~@ and end with @~, like so: ~@MY_TOKEN@~.</li>";
			text += "<li>Try making your pattern more specific. It's possible that a certain extractor pattern token is matching too much text. Try using a regular expression or including more HTML at the beginning or end of your extractor pattern to make it more specific.</li>";
			text += "<li>See the documentation on using extractor patterns for more tips.</li></ul>";
			text += "<p>Remember that you can adjust the timeout setting by selecting \"Setting\" from the \"Options\" menu, then clicking on the \"General\" tab. The setting is labelled \"Data extractor timeout\".</p></td></tr></table>";
			JLabel lblNoMatches = new JLabel(text, JLabel.CENTER);
			lblNoMatches.setBackground(Color.white);
			pnlMain.add(lblNoMatches, BorderLayout.CENTER);
			getRootPane().add(pnlMain, BorderLayout.CENTER);
		} else {
			// show a message if no extracted data exists
			if ((dataSet == null) || (dataSet.getAllDataRecords() == null) || (dataSet.getNumDataRecords() < 1)) {

				JPanel pnlMain = new JPanel(new BorderLayout());

				String text = "<html><table cellpadding=\"50\"><tr><td><p align=\"center\"><h2>Sorry, no matches were found.</h2></p> These tips might help:<br><ul>";
				text += "<li>Remember that screen-scraper might be \"tidying\" up the HTML before it applies any extractor patterns (click on Options->Settings and view the \"General\" tab for the setting that determines whether or not the HTML gets tidied).  You can view the \"tidied\" HTML by clicking on the \"Last Response\" tab.</li>";
				text += "<li>Create your extractor pattern little by little.  Start by inserting a single token (e.g. ~@FOO@~), click the \"Test Pattern\" button, ensure that the pattern is able to extract that one piece of data, then repeat these steps for each new token.</li></ul></td></tr></table>";
				JLabel lblNoMatches = new JLabel(text, JLabel.CENTER);
				lblNoMatches.setBackground(Color.white);
				pnlMain.add(lblNoMatches, BorderLayout.CENTER);
				getRootPane().add(pnlMain, BorderLayout.CENTER);
			} else {
				// This assignment must come before addTables, which reads the list size and each
				// element from this field.
				alDataSet = dataSet.getAllDataRecords();

				// now add the tables to the container to be displayed
				addTables();
			}
		}

		setIconImage(Media.iconApplicationLogo.getImage());
		setSize(new Dimension(640, 480));
		setVisible(true);
		show();

	} // end ExtractedDataDisplayer

	/**
	 * Stacks, for every record, a label numbered from 0, the table header, the table and a
	 * 15-pixel gap in one vertical panel, which becomes the view of the scroll pane added to the
	 * root pane.
	 */
	private void addTables() {

		JPanel pnlMain = new JPanel();
		pnlMain.setLayout(new BoxLayout(pnlMain, BoxLayout.Y_AXIS));

		// add the scrollpane
		JScrollPane spMain = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Each arrow click scrolls 10 pixels in either direction.
		spMain.getHorizontalScrollBar().setUnitIncrement(10);
		spMain.getVerticalScrollBar().setUnitIncrement(10);
		spMain.getViewport().setView(pnlMain);

		String[] columnNames = { "Key", "Value" };

		InternationalTableCellRenderer renderer = new InternationalTableCellRenderer();

		JLabel lblDescription = null;
		JTable tblDataRecord = null;
		for (int i = 0; i < alDataSet.size(); i++) {
			lblDescription = new JLabel("Data Record #" + i);
			pnlMain.add(lblDescription);

			tblDataRecord = new JTable(hashTableTo2DArray((DataRecord) alDataSet.get(i)), columnNames) {
				// override the getCellRenderer method
				@Override
				public TableCellRenderer getCellRenderer(int row, int column) {
					// Every String cell gets a fresh InternationalTableCellRenderer on each call,
					// and other value classes fall back to the table's normal renderer lookup.
					if (getModel().getValueAt(row, column).getClass() == String.class)
						return new InternationalTableCellRenderer();
					else
						return super.getCellRenderer(row, column);
				}
			};

			// to handle International data
			tblDataRecord.setDefaultRenderer(String.class, renderer);

			// The header is added by hand because the table sits in a plain panel rather than
			// directly in a JScrollPane, where Swing would place the header itself.
			pnlMain.add(tblDataRecord.getTableHeader());
			pnlMain.add(tblDataRecord);
			pnlMain.add(Box.createRigidArea(new Dimension(0, 15)));
		}

		getRootPane().add(spMain);

	} // end addTables

	/**
	 * Builds one row per key, in the record's key enumeration order, with the key in column 0 and
	 * its value in column 1; for example, keys NAME and PRICE give a 2x2 array. Keys and values
	 * must be Strings, or the casts throw ClassCastException.
	 */
	private String[][] hashTableTo2DArray(DataRecord htData) {

		// The row count comes from size(), so the enumeration must yield exactly that many keys;
		// an empty record yields a zero-row array and an empty table.
		String[][] result = new String[htData.size()][2];

		int element = 0;
		String key = null;
		for (Enumeration e = htData.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			result[element][0] = key;
			result[element][1] = (String) htData.get(key);
			element++;
		}

		return result;

	} // end hashTableTo2DArray

} // end ExtractedDataDisplayer
