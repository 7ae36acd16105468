package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionState;
import com.garvotra.scraper.ScriptContext;
import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;

/**
 * BreakpointFrame is a floating view that is shown while a session
 * hits a breakpoint and is paused.  The user has the option to change
 * variables, view data sets and data records, and to either continue
 * the session or to stop it.
 *
 * @see com.garvotra.common.Script
 * @see jfd.ale.ALE
 */
public class BreakpointFrame extends JFrame implements FieldToComponentMapper {
	public static Category log = Category.getInstance(BreakpointFrame.class.getName());

	private ScriptContext currentScriptContext = null;
	private ScrapingSession currentScrapingSession = null;
   /**
    * This starts as true. It is set again on entry to pauseSession and cleared only after a normal
    * wake-up.
    */
   private boolean isPaused = true;
   /**
    * This is the monitor pauseSession waits on and unpauseSession notifies. The two methods must
    * share it.
    */
   private Object pauseLock = new Object();

   // Buttons area
	private JPanel pnlButtons = null;
	private JButton btnPlay = null;
	private JButton btnStop = null;

	// Variables area
	private JPanel pnlVariables = null;
   private JLabel lblSessionVariables = null;
	private JTable tblSessionVariables = null;
	private TableModelSessionVariables tmSessionVariables = null;
	private JScrollPane spSessionVariablesTable = null;
	private JPopupMenu sessionVariablesPopup = null;

   private DataSetRenderer dataSetRenderer = null;
   private DataSetEditor dataSetEditor = null;
   private JButton btnCurrentDataSet = null;
   private JLabel lblCurrentScript = null;
   private JLabel lblCurrentScrapeableFile = null;
   private JLabel lblNoDataSet = null;
   private JPanel pnlDataSet = null;

   private JLabel lblCurrentDataRecord = null;
   private JPanel pnlDataRecord = null;
	private JTable tblDataRecord = null;
	private TableModelDataRecord tmDataRecord = null;
	private JScrollPane spDataRecordTable = null;

   /**
    * Creates a breakpoint frame for the given script context and scraping session.
    */
   public BreakpointFrame(ScriptContext scriptContext, ScrapingSession scrapingSession) {
      // The constructor only stores its arguments. The UI is built by init().
      setCurrentScriptContext(scriptContext);
      setScrapingSession(scrapingSession);
   }

   public void init() {
      // A nickname shows in the title, e.g. "dev" gives "Breakpoint (dev)". An empty nickname adds
      // nothing.
      String instanceName = Settings.getProperties().getProperty("nickname", "");
      if (!instanceName.equals("")) {
         instanceName = " (" + instanceName + ")";
      }
      setTitle("Breakpoint" + instanceName);
		setIconImage(Media.iconApplicationLogo.getImage());

      getContentPane().setLayout(new BorderLayout());

      // Generate the top panel
      generateButtonsPanel();

      // Generate the variables panel
      generateVariablesPanel();

      // Handle the window close button
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(
         new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
               // If the session is still paused, let the user decide what to do
               if (btnPlay.isEnabled()) {
                  int response = -1;
                  response = JOptionPane.showConfirmDialog(BreakpointFrame.this, "The session is still paused.  Would you like to resume?  If you click \"No\" the session will be stopped.", "Session Still Paused", JOptionPane.YES_NO_CANCEL_OPTION);
                  if (response == JOptionPane.YES_OPTION) {
                     unpauseSession();
                  } else if (response == JOptionPane.NO_OPTION) {
                     if (getScrapingSession() != null)
                        getScrapingSession().stopScraping();
                     unpauseSession();
                  } else if (response == JOptionPane.CANCEL_OPTION || response == JOptionPane.CLOSED_OPTION) {
                     setVisible(true);
                     return;
                  }
               }

               // Then simply dispose of the window.
               dispose();
            }
         }
      );

      getContentPane().add(pnlButtons, BorderLayout.NORTH);
      getContentPane().add(pnlVariables, BorderLayout.CENTER);

      setResizable(true);
      setVisible(true);
      show();
   }

	/**
	 * Generates the area to the top that contains the play
	 * and stop buttons.
	 */
	private void generateButtonsPanel() {
      pnlButtons = new JPanel();

      btnPlay = new JButton(Media.iconPlaySmall);
		btnPlay.setToolTipText("Continue the session");
      btnPlay.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
               // Disabling both buttons tells the close handler the session is no longer paused.
               // It also stops a second click from sending another notify.
               btnPlay.setEnabled(false);
               btnStop.setEnabled(false);

               unpauseSession();
            }
         }
      );

		btnStop = new JButton(Media.iconStopSmall);
		btnStop.setToolTipText("Stop the session");
		btnStop.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					btnPlay.setEnabled(false);
					btnStop.setEnabled(false);

					// Notify the ScrapingSession
               if (getScrapingSession() != null) {
					   getScrapingSession().stopScraping();
               }

               // Here the paused thread is released after the session is told to stop.
               unpauseSession();
				}
			}
		);

      try {
         ALE.brew(Settings.getALEFilePath(), "BreakpointButtonBar", this, pnlButtons);
      } catch (Exception e) {
         log.error("An error occurred while laying out the settings general panel. The error was: " + e.getMessage());
      }
   }

	/**
	 * Generates the variables panel.
	 */
	private void generateVariablesPanel() {
		pnlVariables = new JPanel();

      // With no session there are no variables. The frame shows only this label and returns before
      // the tables and the layout are built, so those fields stay null.
      if (getScrapingSession() == null) {
         lblSessionVariables = new JLabel("The session has not yet begun, so there are no variables in scope.");
         pnlVariables.setLayout(new BorderLayout());
         pnlVariables.add(lblSessionVariables, BorderLayout.CENTER);
         setSize(new Dimension(640, 480));
         return;
      }

      lblSessionVariables = new JLabel("Session variables:");

      // Initialize the custom DataSet renderer and editor
      dataSetRenderer = new DataSetRenderer();
      dataSetEditor = new DataSetEditor();

      // To decide when to use a special renderer, we look at the cell's value
      // and, if it's an instance of one of our classes (DataSet), we use a
      // special renderer.  Otherwise, we use the default renderer.
      tblSessionVariables = new JTable() {
         public TableCellRenderer getCellRenderer(int row, int column) {
            // Renderers and editors are picked per cell by exact class. A subclass of DataSet or
            // String gets the default renderer.
            if (this.getModel().getValueAt(row, column).getClass() == DataSet.class) {
               return dataSetRenderer;
            } else if (this.getModel().getValueAt(row, column).getClass() == String.class) {
               return new InternationalTableCellRenderer();
            } else
            { return super.getCellRenderer(row, column); }
         }
         public TableCellEditor getCellEditor(int row, int column) {
            if (this.getModel().getValueAt(row, column).getClass() == DataSet.class) {
               return dataSetEditor;
            } else
            { return super.getCellEditor(row, column); }
         }
      };
      tblSessionVariables.setBackground(Color.white);

      tblSessionVariables.addKeyListener(
         new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
               // Delete
               if (keyEvent.getKeyCode() == KeyEvent.VK_DELETE) {
               }
            }
         }
      );

		new TableResizer(this, tblSessionVariables, null, new double[] {-1, -1}, true);

      JMenuItem mniDeleteSessionVariable = new JMenuItem("Delete", Media.iconDeleteMenu);
      mniDeleteSessionVariable.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               General.showBusyCursor(BreakpointFrame.this);

               General.showDefaultCursor(BreakpointFrame.this);
            }
         }
      );
      sessionVariablesPopup = new JPopupMenu();
      sessionVariablesPopup.add(mniDeleteSessionVariable);

      MouseListener mouseListener = new MouseAdapter() {
         public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
            }
         }
      };
      tblSessionVariables.addMouseListener(mouseListener);

      tmSessionVariables = new TableModelSessionVariables();
      // The model reads the session state directly, so rows show the variables as they are when
      // the table asks.
      tmSessionVariables.setScrapingSessionState(getScrapingSession().getScrapingSessionState());
      tblSessionVariables.setModel(tmSessionVariables);

      spSessionVariablesTable = new JScrollPane(tblSessionVariables, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      spSessionVariablesTable.getHorizontalScrollBar().setUnitIncrement(10);
      spSessionVariablesTable.getVerticalScrollBar().setUnitIncrement(10);

      // Generate the current script message
      String scriptName = null;
      // Each link of the chain may be null. Without a script name the message starts empty.
      if (getCurrentScriptContext() != null && getCurrentScriptContext().getScript() != null && getCurrentScriptContext().getScript().getName() != null) {
         scriptName = getCurrentScriptContext().getScript().getName();
      }
      StringBuffer currentScriptMessage = new StringBuffer();
      if (scriptName != null) {
         currentScriptMessage.append("Current script: " + scriptName);
      } else {
         currentScriptMessage.append("");
      }
      // The stack count is added only when a running session is reachable. For example, 1 gives
      // "(1 script on the stack)" and 3 gives "(3 scripts on the stack)".
      int stackSize = -1;
      if (getCurrentScriptContext() != null && getCurrentScriptContext().getRunningScrapingSession() != null) {
         stackSize = getCurrentScriptContext().getRunningScrapingSession().getNumScriptsOnStack();
         currentScriptMessage.append(" (" + stackSize + " script" + (stackSize > 1 ? "s" : "") + " on the stack)");
      }
      lblCurrentScript = new JLabel(currentScriptMessage.toString());

      // Generate the current scrapeable file message, if available
      if (getCurrentScriptContext() != null && getCurrentScriptContext().getRunningScrapeableFile() != null) {
         lblCurrentScrapeableFile = new JLabel("Current scrapeable file: " + getCurrentScriptContext().getRunningScrapeableFile().getName());
      } else {
         lblCurrentScrapeableFile = new JLabel("Current scrapeable file: ");
      }

      // Generate the DataSet panel.
      // If there is no data set, give this feedback.  Otherwise, present
      // a button that will show the data set.
      pnlDataSet = new JPanel(new BorderLayout());
      if (getDataSet() == null) {
         lblNoDataSet = new JLabel("No data set is currently in scope.");
         pnlDataSet.add(lblNoDataSet, BorderLayout.CENTER);
      } else {
         btnCurrentDataSet = new JButton("Current data set (click to view)", Media.iconDataset);
         btnCurrentDataSet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
               // The data set is checked again on click, because the context may have moved on
               // since the button was made.
               if (getDataSet() != null) {
                  DataSetFrame dataSetFrame = new DataSetFrame(getDataSet());
                  dataSetFrame.init();
               } else {
                  JOptionPane.showMessageDialog(BreakpointFrame.this, "The current scraping session has ended, so this variable is no longer in scope.", "Session Ended", JOptionPane.ERROR_MESSAGE);
               }
            }
         });
         pnlDataSet.add(btnCurrentDataSet, BorderLayout.CENTER);
      }

      // Generate the DataRecord panel
      if (getDataRecord() == null) {
         lblCurrentDataRecord = new JLabel("No data record is in scope.");
         pnlDataRecord = new JPanel();
      } else {
         lblCurrentDataRecord = new JLabel("Current data record:");
         pnlDataRecord = new JPanel(new BorderLayout());

         tblDataRecord = new JTable();
         tblDataRecord.setBackground(Color.white);
		   new TableResizer(this, tblDataRecord, null, new double[] {-1, -1}, true);

         tmDataRecord = new TableModelDataRecord();
         tmDataRecord.setDataRecord(getDataRecord());
         tblDataRecord.setModel(tmDataRecord);
         tblDataRecord.setDefaultRenderer(String.class, new InternationalTableCellRenderer());

         spDataRecordTable = new JScrollPane(tblDataRecord, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         spDataRecordTable.getHorizontalScrollBar().setUnitIncrement(10);
         spDataRecordTable.getVerticalScrollBar().setUnitIncrement(10);

         pnlDataRecord.add(spDataRecordTable, BorderLayout.CENTER);
      }

      // A saved size is used only if both values exist and parse as integers. Otherwise the frame
      // falls back to 640x480.
      if (Settings.getProperties().getProperty("BreakpointFrame.LastWidth") != null && Settings.getProperties().getProperty("BreakpointFrame.LastHeight") != null) {
         try {
            setSize(Integer.parseInt(Settings.getProperties().getProperty("BreakpointFrame.LastWidth")), Integer.parseInt(Settings.getProperties().getProperty("BreakpointFrame.LastHeight")));
         } catch (Exception e) {
            setSize(new Dimension(640, 480));
         }
      } else {
         setSize(new Dimension(640, 480));
      }

      // A saved position is used only if both values parse. Otherwise the frame goes to the
      // top-left corner.
      if (Settings.getProperties().getProperty("BreakpointFrame.LastX") != null && Settings.getProperties().getProperty("BreakpointFrame.LastY") != null) {
         try {
            setLocation(Integer.parseInt(Settings.getProperties().getProperty("BreakpointFrame.LastX")), Integer.parseInt(Settings.getProperties().getProperty("BreakpointFrame.LastY")));
         } catch (Exception e) {
            setLocation(0, 0);
         }
      } else {
         setLocation(0, 0);
      }

      // Each resize or move writes the new bounds and saves the settings at once. The next
      // breakpoint frame then opens where this one was left.
      addComponentListener(new ComponentAdapter() {
         public void componentResized(ComponentEvent event) {
            Settings.getProperties().setProperty("BreakpointFrame.LastWidth", String.valueOf(getWidth()));
            Settings.getProperties().setProperty("BreakpointFrame.LastHeight", String.valueOf(getHeight()));
            Settings.save();
         }
         public void componentMoved(ComponentEvent event) {
            // The double coordinates are truncated to int, e.g. 120.0 is stored as "120".
            Settings.getProperties().setProperty("BreakpointFrame.LastX", String.valueOf(new Double(getLocation().getX()).intValue()));
            Settings.getProperties().setProperty("BreakpointFrame.LastY", String.valueOf(new Double(getLocation().getY()).intValue()));
            Settings.save();
         }
      });

      try {
         // This runs last, so every component field above is set before the layout places them by
         // name.
         ALE.brew(Settings.getALEFilePath(), "VariablesBreakpointPanel", this, pnlVariables);
      } catch (Exception e) {
         log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
      }
	}

	/**
	 * Returns the current instance of ScriptContext.
	 *
	 * @return The current instance of <i>ScriptContext</i>.
	 * @see com.garvotra.scraper.ScriptContext
	 */
	public ScriptContext getCurrentScriptContext() {
		return this.currentScriptContext;
	}

	/**
	 * Sets the current instance of <i>ScriptContext</i>.
	 *
	 * @param scriptContext The current instance of <i>ScriptContext</i>.
	 * @see com.garvotra.scraper.ScriptContext
	 */
	public void setCurrentScriptContext(ScriptContext scriptContext) {
		this.currentScriptContext = scriptContext;
	}

   /**
    * Sets the current instance of the caller's <code>ScrapingSession</code>.
    * This will only be used if <code>getCurrentScriptContext()</code> returns
    * <code>null</code>.
    *
    * @param scrapingSession The caller's <code>ScrapingSession</code>.
    * @see com.garvotra.scraper.ScrapingSession
    */
   private void setScrapingSession(ScrapingSession scrapingSession) {
      this.currentScrapingSession = scrapingSession;
   }

   /**
    * Returns the caller's <code>ScrapingSession</code>.  It will either
    * be obtained using <code>getCurrentScriptContext().getRunningScrapingSession()</code>
    * or, if not available, by referencing the <code>currentScrapingSession</code>
    * instance variable.
    *
    * @return The <code>ScrapingSession</code> of the object that triggered
    * this <code>BreakpointFrame</code>.
    * @see com.garvotra.scraper.ScrapingSession
    */
   private ScrapingSession getScrapingSession() {
      // When a script context exists, its running session is used even if it is null. The session
      // passed to the constructor is used only when there is no context.
      if (getCurrentScriptContext() == null) return this.currentScrapingSession;
      return (ScrapingSession)getCurrentScriptContext().getRunningScrapingSession();
   }

   /**
    * Returns the <code>DataSet</code> that is in scope, or <code>null</code>
    * if there is none.
    *
    * @return The <code>DataSet</code> that is in scope.
    * @see com.garvotra.common.DataSet
    */
   private DataSet getDataSet() {
      if (getCurrentScriptContext() != null && getCurrentScriptContext().getDataSet() != null) {
         return getCurrentScriptContext().getDataSet();
      } else {
         return null;
      }
   }

   /**
    * Returns the current instance of the <code>DataRecord</code> that
    * is in scope.
    *
    * @return The current instance of the <code>DataRecord</code> that is in scope.
    * @see com.garvotra.common.DataRecord
    */
   private DataRecord getDataRecord() {
      if (getCurrentScriptContext() != null && getCurrentScriptContext().getDataRecord() != null) {
         return getCurrentScriptContext().getDataRecord();
      } else {
         return null;
      }
   }

   /**
    * Halts the current thread until the <i>Play</i> or <i>Stop</i>
    * button is clicked in this <code>BreakpointFrame</code>.
    *
    */
   public void pauseSession() {
      // This blocks the calling thread until unpauseSession notifies pauseLock. It must not run on
      // the event thread, or the Play and Stop handlers could never run.
      synchronized (pauseLock) {
         try {
            setIsPaused(true);
            pauseLock.wait();
            setIsPaused(false);
         } catch (InterruptedException ie) {
            log.error("Error while attempting to pause a session: " + ie.getMessage());
         }
      }
   }

   /**
    * Restarts the thread that was suspended via <code>pauseSession()</code>.
    *
    */
   public void unpauseSession() {
      // The session's breakpoint flag is cleared before the waiting thread is woken. Only one
      // waiter is notified. A notify with no thread waiting is lost.
      if (getScrapingSession() != null)
         getScrapingSession().setShouldBreakpoint(false);
      synchronized (pauseLock) {
         pauseLock.notify();
      }
   }

   /**
    * Returns <code>true</code> if the session that triggered this
    * <code>BreakpointFrame</code> has been paused; <code>false</code>
    * otherwise.
    */
   public boolean isPaused() {
      return isPaused;
   }

   private void setIsPaused(boolean isPaused) {
      this.isPaused = isPaused;
   }

   // Implementation of FieldToComponentMapper
   public Component mapToComponent(Field field) throws Exception {
      // This has the same reflective lookup as the splash window. It reads this frame's own fields
      // for the layout.
      return (Component)field.get(this);
   }

	/**
	 * TableModelSessionVariables is an <code>AbstractTableModel</code>
    * that manages the <code>ScrapingSessionState</code>'s list of
    * variables.
	 *
	 * @see javax.swing.table.AbstractTableModel
    * @see com.garvotra.scraper.ScrapingSessionState
	 */
	class TableModelSessionVariables extends AbstractTableModel {
		private String[] columnNames = null;
		private ScrapingSessionState scrapingSessionState = null;

		public TableModelSessionVariables() {
			super();
			String[] columnNames = { "Key", "Value" };
			setColumnNames(columnNames);
		}

		public void setColumnNames(String[] columnNames) {
			this.columnNames = columnNames;
		}

		public void setScrapingSessionState(ScrapingSessionState scrapingSessionState) {
			this.scrapingSessionState = scrapingSessionState;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			// The row count is read live from the session state on every call.
			return scrapingSessionState.getNumVariables();
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			// With no variables, every cell is null.
			if (getRowCount() == 0) return null;
         String key = scrapingSessionState.getVariableName(row);
         if (key == null) return null;

			// Columns are matched by header text, so any new names passed to setColumnNames must
			// still include "Key" and "Value".
			if (getColumnName(col).equals("Key")) {
            return key;
			} else if (getColumnName(col).equals("Value")) {
				return scrapingSessionState.getVariable(key);
			}

			return null;
		}

		/**
		 * Only the Value column is editable. Keys identify the variables.
		 */
		public boolean isCellEditable(int row, int col) {
			if (getColumnName(col).equals("Key")) {
				return false;
			} else {
				return true;
			}
		}

		public void setValueAt(Object value, int row, int col) {
         // Note that currently only Values may be updated; variables are
         // referenced by their key name.
         String key = scrapingSessionState.getVariableName(row);

			// A row with no variable name is not written, but the table is still refreshed.
			if (getColumnName(col).equals("Value") && key != null) {
            scrapingSessionState.setVariable(key, value);
			}
			fireTableDataChanged();
		}

		/**
		 * Delete the data at the given row.
		 *
		 * @param rowIndex The row to delete.
		 */
		public void deleteRow(int rowIndex) {
         String key = scrapingSessionState.getVariableName(rowIndex);
         if (key != null) {
				// A variable is removed by setting it to null. Data and structure are then both
				// refreshed.
				scrapingSessionState.setVariable(key, null);
				parametersDataUpdated();
			}
		}

		/**
		 * Call this when the contents of the TableModel have changed either
		 * about the actual data contained therein or the structure of
		 * the data.
		 */
		public void parametersDataUpdated() {
			fireTableDataChanged();
			// The structure event also makes the table rebuild its columns from the model.
			fireTableStructureChanged();
		}

		/**
		 * Call this after deleting a row.
		 *
		 * @param rowIndex The row that was deleted.
		 */
		// This way the table doesn't have to regenerate the entire display
		public void rowDeleted(int rowIndex) {
			// This only notifies listeners. It removes nothing from the session state.
			fireTableRowsDeleted(rowIndex, rowIndex);
		}
	}

	/**
	 * TableModelDataRecord is an <code>AbstractTableModel</code>
    * that manages the current <code>DataRecord</code>.
	 *
	 * @see javax.swing.table.AbstractTableModel
    * @see com.garvotra.common.DataRecord
	 */
	public class TableModelDataRecord extends AbstractTableModel {
		private String[] columnNames = null;
		private DataRecord dataRecord = null;

		public TableModelDataRecord() {
			super();
			String[] columnNames = { "Key", "Value" };
			setColumnNames(columnNames);
		}

		public void setColumnNames(String[] columnNames) {
			this.columnNames = columnNames;
		}

		public void setDataRecord(DataRecord dataRecord) {
			this.dataRecord = dataRecord;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			// The row count is the record's size, read on each call.
			return dataRecord.size();
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			if (getRowCount() == 0) return null;
         String key = null;

         int counter = 0;
         // A row number maps to that position in the record's key enumeration, e.g. row 2 is the
         // third key. So the order follows the enumeration. Past the end, the last key is used.
         Enumeration enumeration = dataRecord.keys();
         while (enumeration.hasMoreElements()) {
            key = (String)enumeration.nextElement();

            if (counter == row) break;
            counter++;
         }
			if (getColumnName(col).equals("Key")) {
            return key;
			} else if (getColumnName(col).equals("Value")) {
				return dataRecord.get(key);
			}
			return null;
		}

		/**
		 * Every column reports String, so the String renderer set on this table applies to keys
		 * and values alike.
		 */
		public Class getColumnClass(int column) {
			return String.class;
		}

		public boolean isCellEditable(int row, int col) {
			if (getColumnName(col).equals("Key")) {
				return false;
			} else {
				return true;
			}
		}
		public void setValueAt(Object value, int row, int col) {
         String key = null;
         int counter = 0;
         // This uses the same position-to-key walk as getValueAt, so an edit lands on the key
         // shown in that row.
         Enumeration enumeration = dataRecord.keys();
         while (enumeration.hasMoreElements()) {
            key = (String)enumeration.nextElement();
            if (counter == row) break;
            counter++;
         }

         // The edited value is written straight into the record under that key.
         dataRecord.put(key, value);
			fireTableDataChanged();
		}

		/**
		 * Call this when the contents of the TableModel have changed either
		 * about the actual data contained therein or the structure of
		 * the data.
		 */
		public void parametersDataUpdated() {
			fireTableDataChanged();
			fireTableStructureChanged();
		}

		/**
		 * Call this after deleting a row.
		 *
		 * @param rowIndex The row that was deleted.
		 */
		// This way the table doesn't have to regenerate the entire display
		public void rowDeleted(int rowIndex) {
			fireTableRowsDeleted(rowIndex, rowIndex);
		}
	}

}
