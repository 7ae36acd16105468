package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.common.help.HelpButton;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.MappingSetComboBoxModel;
import com.garvotra.model.RegularExpression;
import com.garvotra.model.RegularExpressionManager;
import com.garvotra.model.TableModelMappingSet;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ExtractorPatternToken;
import com.garvotra.scraper.Mapping;
import com.garvotra.scraper.MappingSet;
import com.garvotra.scraper.MappingSetManager;
import com.garvotra.util.Clipboard;
import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.undo.UndoManager;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;

	/**
	 * The view for an ExtractorPattern.
	 */
	public class ViewExtractorPattern extends AbstractView implements FieldToComponentMapper {

		// Used to write to the debug log
		public static Category log = Category.getInstance(ViewExtractorPattern.class.getName());
		
		// The panel to be shown in the "Main" tab.
		private JPanel pnlMain = null;

		// The panel to be shown in the "Sub-Extractor Patterns" tab
		private JPanel pnlSubExtractorPatterns = null;
		
		// The panel to be shown in the "Advanced" tab.
		private JPanel pnlAdvanced = null;
		
		// Used as a wrapper for the tabs.
		private JTabbedPane tpMain = null;
		
		// Button to delete this extractor pattern.
		JButton btnDeleteExtractorPattern = null;
		
		// Label for pattern text box.
		JLabel lblPattern = null;
		
		// Label for identifier box.
		JLabel lblIdentifier = null;

		// Text field containing the name of this extractor pattern.
		JTextField txtIdentifier = null;

		// Label for the sequence text box.
		JLabel lblSequence = null;

		// TextField containing sequence in which this pattern should be executed.
		JTextField txtSequence = null;

		// TextPane containing the extractor pattern
		JTextPane txtPattern = null;
		
		// Popup used to show token information
		Popup tokenPopup = null;
		
		// Set of rectangles used to determine when to show popups
		HashSet<RectangleToken> tokenRectangles = new HashSet<RectangleToken>();
		
		// Used to create a delayed-event that will show token popups
		TokenPopupShower tokenPopupShower = null;
		
		// Used to create a delayed-event that will hide tokens that currently are shown on the screen.
		TokenPopupExpirer tokenPopupExpirer = null;

		// Checkbox specifying whether or not to wrap the text.
		JCheckBox jcbWrapText = null;

		// Scrollpane containing extractor pattern.
		JScrollPane spPatternText = null;
		
		// Label for the scripts section.
		JLabel lblScripts = null;
		
		// Optional panel to contain modified renderer for alerting users about invoked/currently executing scripts
		JPanel pnlScriptInstancesRenderer = null;

		// Button to run a text pattern on raw text.
		JButton btnApplyPatternToLastScrapedData = null;
		
		// Button to view highlighted extracted data from last scraped item
		JButton btnHighlightExtractedData = null;

		// Button to copy this extractor pattern.
		JButton btnCopyPattern = null;

		// Button to paste a child extractor pattern
		JButton btnPasteSubPattern = null;
		
		// Button to switch between text and HTML display
		JButton btnPatternTextChangeContentType = null;
		
		// JButton to link to Help
		HelpButton btnPatternsPanelHelp = null;
		
		// Checkbox specifying whether to save this extractor pattern's output in a session variable.
		JCheckBox jcbSaveInSessionVariable = null;
		
		JLabel lblJoinAppend = null;
		
		JComboBox cmbJoinAppend = null;
		
		// Checkbox specifying whether or not to filter duplicates.
		JCheckBox jcbFilterDuplicates = null;
		
		private JCheckBox jcbCacheDataSet = null;
		
		// Checkbox indicating whether a pattern should be run manually from within a script.
		private JCheckBox jcbWillBeInvokedManually = null;
		
		// Popup menu to be displayed when a user right-clicks a token.
		private JPopupMenu popup = null;
		
		// Popup menu item to display when a user right-clicks on a piece of the pattern that is not a token
		private JMenuItem mniGeneratePattern = null;
		
		// Popup menu item to display when a user right-clicks on a piece of the pattern that is a token
		private JMenuItem mniEditToken = null;
		
		// Tabs taller than this get HEIGHT_MODIFIER added when selected.
		private static final int MINIMUM_RESIZE_HEIGHT = 580;
		
		// Extra height added to the tabs; larger on Mac and Linux.
		private static int HEIGHT_MODIFIER = 30;
		
		/**
		 * Create a new ViewExtractorPattern.
		 */
		public ViewExtractorPattern() {
			super();
			
			tpMain = new JTabbedPane();
			
			/**
			 * Fix misaligned components on Mac and Linux.
			 */
			if (General.isPlatformMac()) {
				// HEIGHT_MODIFIER is static, so each construction sets it again. The value depends
				// only on the platform.
				HEIGHT_MODIFIER = 60;
			} else if (General.isPlatformLinux()) {
				HEIGHT_MODIFIER = 55;
			}
		}

		/**
		 * Returns the extractor pattern this view represents.
		 */
		private ExtractorPattern getCurrentExtractorPattern() {
			// Every call asks the controller again, and nothing is cached here, so each reader
			// sees the current pattern.
			AppEvent ape = new AppEvent("GET_CURRENT_EXTRACTORPATTERN");
			handleAppEvent(ape);
			return (ExtractorPattern) ape.getData("EXTRACTORPATTERN");
		}

		/**
		 * Initializes this view.
		 */
		public void init() {

			// Initialize panel.
			pnlMain = new JPanel();

			// Get the global undoable edit listener.
			AppEvent ape = new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
			getController().handleAppEvent(ape);
			UndoableEditListener undoableEditListener = (UndoableEditListener)ape.getData("GLOBALUNDOABLEEDITLISTENER");

			// Add an etched border around the pane.
			pnlMain.setBorder(BorderFactory.createEtchedBorder());

			// Initialize buttons.
			btnDeleteExtractorPattern = new JButton("Delete", Media.iconDelete);
			btnDeleteExtractorPattern.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if ( userConfirmedDelete(btnDeleteExtractorPattern) ) {
							AppEvent ape = new AppEvent("DELETE_EXTRACTORPATTERN");
							handleAppEvent(ape);
						}
					}
				}
			);
			btnDeleteExtractorPattern.setToolTipText("Delete this extractor pattern");
			
			btnApplyPatternToLastScrapedData = new JButton("Test Pattern", Media.iconApplyPattern);
			btnApplyPatternToLastScrapedData.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						applyPatternToLastScrapedData(null);
						General.getFrame(pnlMain).repaint();
					}
				}
			);
			btnApplyPatternToLastScrapedData.setToolTipText("Apply this extractor pattern to the text found under the \"Last Response\" tab");
			
			btnHighlightExtractedData = new JButton("Highlight Extracted Data", Media.iconHighlightExtractedData);
			btnHighlightExtractedData.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					General.showBusyCursor(pnlMain);
					highlightExtractedData();
					General.showDefaultCursor(pnlMain);
				}
			} );
			btnHighlightExtractedData.setToolTipText("Highlight data that would be extracted under the \"Last Response\" tab");

			btnCopyPattern = new JButton("Copy", Media.iconCopySmall);
			btnCopyPattern.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						Clipboard.put(getCurrentExtractorPattern());
						AppEvent ape = new AppEvent("HANDLE_ENABLE_DISABLE_PASTE_PATTERN_BUTTON");
						handleAppEvent(ape);
					}
				}
			);
			btnCopyPattern.setToolTipText("Copy this extractor pattern");
			
			btnPatternTextChangeContentType = new JButton("Display as HTML");
			btnPatternTextChangeContentType.setToolTipText("Display the pattern text as HTML");
			btnPatternTextChangeContentType.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						// Show the busy cursor.
						General.showBusyCursor(pnlMain);
						// The label is the only record of the current mode.
						// setPatternAndGenerateTokens checks the same string, so both places must
						// change together.
						if ( btnPatternTextChangeContentType.getText().equals("Display as HTML") ) {
							btnPatternTextChangeContentType.setText("Display as Text");
							txtPattern.setContentType("text/html");
							txtPattern.setEditable(false);

							// In HTML mode a null pattern leaves the pane's previous content in
							// place rather than clearing it.
							if ( getCurrentExtractorPattern().getPatternText() != null ) {
								txtPattern.setText(getCurrentExtractorPattern().getPatternText());
							}
						} else {
							btnPatternTextChangeContentType.setText("Display as HTML");
							txtPattern.setContentType("text/text");
							txtPattern.setText(getCurrentExtractorPattern().getPatternText());
							txtPattern.setEditable(true);
						}
						// Show the default cursor.
						General.showDefaultCursor(pnlMain);
					}
				}		
			);
			
			btnPatternsPanelHelp = new HelpButton("patterns_panel_general");

			/*handled on focus out*/
			lblIdentifier = new JLabel("Identifier: ");
			txtIdentifier = new JTextField(getCurrentExtractorPattern().getIdentifier(), 25);
			ViewUtil.addBasicEditingPopupToComponent(txtIdentifier);
			txtIdentifier.setText(getCurrentExtractorPattern().getIdentifier());
			txtIdentifier.addFocusListener(
				new FocusAdapter() {
					public void focusLost(FocusEvent focusEvent) {
						AppEvent ape = new AppEvent("SET_IDENTIFIER");
						ape.setData("IDENTIFIER", txtIdentifier.getText());
						getController().handleAppEvent(ape);
					}
				}
			);
			txtIdentifier.getDocument().addUndoableEditListener(undoableEditListener);

			/*handled on focus out*/
			lblSequence = new JLabel("Sequence: ");
			txtSequence = new JTextField(String.valueOf(getCurrentExtractorPattern().getSequence()), 5);
			ViewUtil.addBasicEditingPopupToComponent(txtSequence);
			txtSequence.addFocusListener(
				new FocusAdapter() {
					public void focusLost(FocusEvent focusEvent) {
						// A sequence is accepted only if it is an integer from 1 to the number of
						// patterns in the parent scrapeable file. Anything else reverts to the
						// stored value. Example: with 3 patterns, "0", "4" and "x" all revert.
						if ( General.isInt(txtSequence.getText()) == false ||
							  Integer.parseInt(txtSequence.getText()) < 1 ||
							  Integer.parseInt(txtSequence.getText()) > getNumExtractorPatternsForParentScrapeableFile() ) {
							txtSequence.setText(String.valueOf(getCurrentExtractorPattern().getSequence()));
						}
						
						// Don't raise an event if nothing actually changed.
						if ( Integer.parseInt(txtSequence.getText()) == getCurrentExtractorPattern().getSequence() ) {
							return;
						}

						AppEvent ape = new AppEvent("SET_SEQUENCE");
						ape.setData("NEW_SEQUENCE", txtSequence.getText());
						getController().handleAppEvent(ape);
					}
				}
			);
			txtSequence.getDocument().addUndoableEditListener(undoableEditListener);

			/*handled on focus out*/
			lblPattern = new JLabel("Pattern text:");
			txtPattern = new JTextPane();		
			txtPattern.setBackground(java.awt.Color.white);
			txtPattern.setFont(Settings.getDefaultFont());
			txtPattern.setEditable(true);
			txtPattern.setBorder(BorderFactory.createLineBorder(Color.black));
			
        	// The filter must be on the document before any setText call. Only edits that pass
        	// through it trigger token coloring.
        	ExtractorEditorFilter extractorEditorFilter = new ExtractorEditorFilter(txtPattern, getCurrentExtractorPattern());
			(( AbstractDocument)txtPattern.getStyledDocument()).setDocumentFilter(extractorEditorFilter);
			
			// Put the extractor pattern document in the text pane.
			if ( getCurrentExtractorPattern().getPatternText() == null ) {
				txtPattern.setText("");
			} else {
				txtPattern.setText(getCurrentExtractorPattern().getPatternText());
			}
    		
    		// The document filter is installed before the text is loaded, so the initial load is
    		// colored, but that load also reaches the undo manager. Discarding it here stops the
    		// first Ctrl+Z from emptying the pane.
    		extractorEditorFilter.clearUndo();
			
			// Handle focus listener
			txtPattern.addFocusListener(
				new FocusAdapter() {
					public void focusLost(FocusEvent focusEvent) {
						hideTokenPopup();
						// Once the popup is hidden, the references are dropped, so the next hover
						// creates fresh objects.
						tokenPopupShower = null;
						tokenPopupExpirer = null;
						tokenPopup = null;
					
						// Set pattern text.
						setPatternAndGenerateTokens();						
					}		
				}
			);

			spPatternText = new JScrollPane(txtPattern, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
			spPatternText.getHorizontalScrollBar().setUnitIncrement(10);
			spPatternText.getVerticalScrollBar().setUnitIncrement(10);
			
			// Handles the popup menu and double-click token editing.
			MouseListener mouseListener = new MouseAdapter() {
                // Override method
                public void mouseReleased(MouseEvent e) {
                    handlePopup(e);
                }

                // Override method
                public void mousePressed(MouseEvent e) {
                    handlePopup(e);
                }

                // Handles a click to determine if a popup should be displayed
                private void handlePopup(MouseEvent e) {
                    if ( e.isPopupTrigger() == true && e.getSource() instanceof JEditorPane ) {
                    	handleEnableDisablePopupMenuItems((JEditorPane)e.getSource(), mniEditToken, mniGeneratePattern);
                        popup.show( e.getComponent(), e.getX(), e.getY() );  
                    }                 
                }
            
			    // Override method.
				public void mouseClicked(MouseEvent mouseEvent) {
					if ( mouseEvent.getClickCount() == 2 ) {
						hideTokenPopup();
					
						// Try to set the selection based on the position of the word where the double click occurred.
						setSelectionIfToken(txtPattern);
												
						// If currently selected HTML is a token edit it if the user requested.
						String currentlySelectedText = null;
						if ( txtPattern.getContentType().equals("text/html") ) {
							// In HTML mode the pane shows rendered output, so the selection is
							// mapped against the stored pattern text. In text mode the pane's own
							// text is used.
							currentlySelectedText = General.getCurrentlySelectedHTML(txtPattern, getCurrentExtractorPattern().getPatternText(), 2);
						} else {
							String patternText = txtPattern.getText();
							currentlySelectedText = General.getCurrentlySelectedHTML(txtPattern, patternText, 2);
						}
                    						
						if ( isToken(currentlySelectedText) == true ) {
							// Make sure the pattern and the tokens are on the extractor pattern.
							setPatternAndGenerateTokens();							
							
							// Get the extractor pattern token for this name.	
							String identifier = currentlySelectedText.substring(ExtractorPatternToken.BEGIN_TOKEN_DELIMITER.length(), currentlySelectedText.length() - ExtractorPatternToken.END_TOKEN_DELIMITER.length());								
							ExtractorPatternToken tmpExtractorPatternToken = getCurrentExtractorPattern().getExtractorPatternToken(identifier);
                    					
							boolean isNew = false;
							if ( tmpExtractorPatternToken == null ) {
								// An unknown identifier gets a new token numbered one past the
								// current count and is added to the pattern before the editor
								// opens.
								tmpExtractorPatternToken = new ExtractorPatternToken(
									identifier, getCurrentExtractorPattern().getNumExtractorPatternTokens() + 1
								);
							
								getCurrentExtractorPattern().addExtractorPatternToken(tmpExtractorPatternToken);
								isNew = true;
							}
                            						
							TokenEditor tokenEditor = new TokenEditor(tmpExtractorPatternToken, isNew, txtPattern, getCurrentExtractorPattern(), identifier, mouseEvent);
							tokenEditor.activate();
						}
					}
				}
                
			    // Override method
                public void mouseExited(MouseEvent mouseEvent) {
					tokenPopupShower = null;
					tokenPopupExpirer = null;
					hideTokenPopup();
                }
			};
            
			txtPattern.addMouseListener(mouseListener);
            
			MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent mouseEvent) {
					ExtractorPatternToken extractorPatternToken = getTokenCoveredByPoint(new Point(mouseEvent.getX(), mouseEvent.getY()), getCurrentExtractorPattern(), tokenRectangles, txtPattern);
					if ( extractorPatternToken == null ) {
						if ( tokenPopupShower != null ) {
							hideTokenPopup();
						}
						return;
					} else if ( tokenPopupShower != null && extractorPatternToken.getIdentifier().equals(tokenPopupShower.getTokenName()) ) {
						// already showing
						return;
					}
                            
					// If we get here there is a token under the mouse.
					hideTokenPopup();
                            
					// Stop any active TokenPopupShower.
					if ( tokenPopupShower != null ) {
						tokenPopupShower.cancel();
						tokenPopupShower = null;
					}
                            
					// Stop any active TokentPopupExpirer.
					if ( tokenPopupExpirer != null ) {
						tokenPopupExpirer.cancel();
						tokenPopupExpirer = null;
					}
                            
					// Start the TokenPopupShower.
					tokenPopupShower = new TokenPopupShower(extractorPatternToken.getIdentifier(), tokenRectangles, txtPattern, getCurrentExtractorPattern(), mouseEvent);
					tokenPopupShower.start();
				}
			};
			txtPattern.addMouseMotionListener(mouseMotionListener);
            
			txtPattern.addKeyListener(
				new KeyAdapter() {
					public void keyPressed(KeyEvent keyEvent) {
						regenerateRectangleTokens(tokenRectangles, txtPattern);
					}
				}
			);

			popup = new JPopupMenu();
			mniGeneratePattern = new JMenuItem("Generate extractor pattern token from selected text", Media.iconGenerateExtractorPattern);
			mniGeneratePattern.addMouseListener(
				new MouseAdapter() {
					public void mousePressed(MouseEvent mouseEvent) {
						String currentlySelectedText = General.getCurrentlySelectedHTML(txtPattern, getCurrentExtractorPattern().getPatternText(), 2);
						if ( currentlySelectedText == null || isToken(currentlySelectedText) == true ) {
							return;
						}
																
						String originalText = txtPattern.getSelectedText();
						int start = txtPattern.getSelectionStart();
						int end = txtPattern.getSelectionEnd();
						
						// Adjust for CRLFs in the pattern text
						int numHardReturns = General.countMatchesSubString(getCurrentExtractorPattern().getPatternText(), General.CRLF, start);
						String charBefore = null;
						String charAfter = null;
						// charBefore and charAfter are the single characters next to the selection
						// in the pattern text. Each stays null when the index check fails, and the
						// token constructor receives that null.
						if ( start - 1 + numHardReturns >= 0 ) {
							charBefore = getCurrentExtractorPattern().getPatternText().substring(start - 1 + numHardReturns, start + numHardReturns);
						}
						if ( end + 1 + numHardReturns <= getCurrentExtractorPattern().getPatternText().length() ) {
							charAfter = getCurrentExtractorPattern().getPatternText().substring(end + numHardReturns, end + 1 + numHardReturns);
						}
						ExtractorPatternToken extractorPatternToken = new ExtractorPatternToken(
							"Identifier", getCurrentExtractorPattern().getNumExtractorPatternTokens() + 1, charBefore, charAfter, originalText
						);
						
						getCurrentExtractorPattern().addExtractorPatternToken(extractorPatternToken);
						TokenEditor tokenEditor = new TokenEditor(extractorPatternToken, true, txtPattern, getCurrentExtractorPattern(), "Identifier", mouseEvent);
						tokenEditor.activate();
					
					}
				}
			);
			
			mniEditToken = new JMenuItem("Edit token", Media.iconEditToken);
			mniEditToken.addMouseListener(
				new MouseAdapter() {
					public void mousePressed(MouseEvent mouseEvent) {
						String currentlySelectedText = General.getCurrentlySelectedHTML(txtPattern, getCurrentExtractorPattern().getPatternText(), 2);
						if ( currentlySelectedText == null ) {
							if ( txtPattern.getContentType().equals("text/html") ) {
								General.notifyUserOfComplexHTML(pnlMain);
							}
							
							return;
						}
						
						if ( isToken(currentlySelectedText) == true ) {
							// Make sure the pattern and the tokens are on the extractor pattern.
							setPatternAndGenerateTokens();
							
							// Get the extractor pattern token for this name.	
							String identifier = currentlySelectedText.substring(ExtractorPatternToken.BEGIN_TOKEN_DELIMITER.length(), currentlySelectedText.length() - ExtractorPatternToken.END_TOKEN_DELIMITER.length());								
							ExtractorPatternToken tmpExtractorPatternToken = getCurrentExtractorPattern().getExtractorPatternToken(identifier);
                    					
							boolean isNew = false;
							if ( tmpExtractorPatternToken == null ) {
								tmpExtractorPatternToken = new ExtractorPatternToken(
									identifier, getCurrentExtractorPattern().getNumExtractorPatternTokens() + 1
								);
							
								getCurrentExtractorPattern().addExtractorPatternToken(tmpExtractorPatternToken);
								isNew = true;
							}
                            						
							TokenEditor tokenEditor = new TokenEditor(tmpExtractorPatternToken, isNew, txtPattern, getCurrentExtractorPattern(), identifier, mouseEvent);
							tokenEditor.activate();
						}
					}
				}
			);
            
			JMenuItem mniCopy = new JMenuItem( new DefaultEditorKit.CopyAction() );
			mniCopy.setIcon(Media.iconCopySmall);
			mniCopy.setText("Copy");
                    	
			JMenuItem mniCut = new JMenuItem( new DefaultEditorKit.CutAction() );
			mniCut.setIcon(Media.iconCutMenu);
			mniCut.setText("Cut");
                    	
			JMenuItem mniPaste = new JMenuItem( new DefaultEditorKit.PasteAction() );
			mniPaste.setIcon(Media.iconPasteSmall);
			mniPaste.setText("Paste");

			popup.add(mniGeneratePattern);
			popup.add(mniEditToken);
			popup.addSeparator();
			popup.add(mniCopy);
			popup.add(mniCut);
			popup.add(mniPaste);
		
			lblScripts = new JLabel("Scripts");

			try {
				// Brew layout			
				ALE.brew(Settings.getALEFilePath(), "ExtractorPatternsPanel", this, pnlMain);
			} catch ( Exception ale ) {
				log.error("An error occurred while laying out the extractor patterns panel. The error was: " + ale.getMessage());
			}			

			pnlSubExtractorPatterns = new JPanel();
			pnlSubExtractorPatterns.setAlignmentY(7.0F);
			pnlSubExtractorPatterns.setLayout( new BoxLayout(pnlSubExtractorPatterns, BoxLayout.Y_AXIS) );
			pnlSubExtractorPatterns.add( Box.createRigidArea(new Dimension(0, 5) ) );
			
			reloadSubExtractorPatternPanels();
			
			if (Settings.isEditionProOrBetter()) {
			
				// Instantiate advanced panel.
				pnlAdvanced = new JPanel();
				
				/*handled in item state changed listener*/
				jcbSaveInSessionVariable = new JCheckBox("Automatically save the data set generated by this extractor pattern in a session variable.");
				jcbSaveInSessionVariable.addItemListener(new CheckBoxListener());
				jcbSaveInSessionVariable.setSelected(getCurrentExtractorPattern().getAutomaticallySaveInSessionVariable());
				
				
				/*handled in item state changed listener*/
				lblJoinAppend = new JLabel("If a data set by the same name has already been saved in a session variable do the following: ");
				cmbJoinAppend = new JComboBox<String>();
				cmbJoinAppend.addItem("append");
				cmbJoinAppend.addItem("overwrite");
				// The combo box holds "append" and "overwrite". These strings must match what
				// ExtractorPattern's string/int converters accept, in both directions.
				cmbJoinAppend.setSelectedItem(ExtractorPattern.getStringSaveInSessionVariableForInt(getCurrentExtractorPattern().getIfSavedInSessionVariable()));
				cmbJoinAppend.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							getCurrentExtractorPattern().setIfSavedInSessionVariable(ExtractorPattern.getIntSaveInSessionVariableForString((String)cmbJoinAppend.getSelectedItem()));
						}
					}
				);

				/*handled in item state changed listener*/
				jcbSaveInSessionVariable = new JCheckBox("Automatically save the data set generated by this extractor pattern in a session variable");
				jcbSaveInSessionVariable.addItemListener(new CheckBoxListener());
				jcbSaveInSessionVariable.setSelected(getCurrentExtractorPattern().getAutomaticallySaveInSessionVariable());
				
				/*handled in item state changed listener*/
				// Only disable "Filter duplicates" if "Automatically save" check box is unchecked
				jcbFilterDuplicates = new JCheckBox("Filter duplicate records");
				jcbFilterDuplicates.addItemListener(new CheckBoxListener());
				jcbFilterDuplicates.setSelected(getCurrentExtractorPattern().getFilterDuplicates());	
				if (getCurrentExtractorPattern().getAutomaticallySaveInSessionVariable() == false) {
					jcbFilterDuplicates.setEnabled(false);
				}

				/*handled in item state changed listener*/
				jcbCacheDataSet = new JCheckBox("Cache the data set (check this box if the data set will be large or if you'd like to filter duplicates)");
				jcbCacheDataSet.addItemListener(new CheckBoxListener());
				jcbCacheDataSet.setSelected(getCurrentExtractorPattern().getCacheDataSet());	
				if (getCurrentExtractorPattern().getCacheDataSet() == false) {
					jcbCacheDataSet.setEnabled(false);
				}

				// Disable the session variable options unless the data set is automatically saved.
				if (getCurrentExtractorPattern().getAutomaticallySaveInSessionVariable() == false) {
					jcbFilterDuplicates.setEnabled(false);
					cmbJoinAppend.setEnabled(false);
					lblJoinAppend.setEnabled(false);	
					jcbCacheDataSet.setEnabled(false);
				} else {
					jcbFilterDuplicates.setEnabled(true);
					cmbJoinAppend.setEnabled(true);
					lblJoinAppend.setEnabled(true);	
					jcbCacheDataSet.setEnabled(true);
				}

				/*handled in item state changed listener, updates the sequence box color*/
				jcbWillBeInvokedManually = new JCheckBox("This extractor pattern will be invoked manually" +
					" from a script (i.e., it will not be invoked automatically in sequence)");
				jcbWillBeInvokedManually.addItemListener(new CheckBoxListener());
				jcbWillBeInvokedManually.setSelected(getCurrentExtractorPattern().getWillBeInvokedManually());	
	
				try {
					// Brew layout			
					ALE.brew(Settings.getALEFilePath(), "ExtractorPatternsAdvancedPanel", this, pnlAdvanced);
				} catch ( Exception ale ) {					
					log.error("An error occurred while laying out the extractor patterns advanced panel. The error was: " + ale.getMessage());
				}
			}

			tpMain.addTab("Main", pnlMain);
			tpMain.addTab("Sub-Extractor Patterns", pnlSubExtractorPatterns);
			if (Settings.isEditionProOrBetter()) {
				tpMain.addTab("Advanced", pnlAdvanced);
			}

			// Resize screen if we can't fit everything
			Dimension preferredDim = pnlMain.getPreferredSize();
			// The tab pane's preferred height is the main panel's plus HEIGHT_MODIFIER. Example: a
			// 500-pixel panel gives 530, or 560 on Mac and 555 on Linux.
			preferredDim.setSize(preferredDim.getWidth(), preferredDim.getHeight() + HEIGHT_MODIFIER);
			tpMain.setPreferredSize(preferredDim);
			
			dynamicResizeTab(tpMain);
							
		}
		
		/**
		 * Listens for tab changes and to dynamically resize tabs accordingly.
		 */
		private void dynamicResizeTab(JTabbedPane pane) {
			pane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Get reference of tab
					JTabbedPane pane = (JTabbedPane)e.getSource();
					Component p = pane.getSelectedComponent();
					
					// If the tab is taller than MINIMUM_RESIZE_HEIGHT, add HEIGHT_MODIFIER to its height
					Dimension preferredDim = p.getPreferredSize();
					// Only tabs taller than 580 pixels resize the pane. Example: a 600-pixel tab
					// gives 630, or 660 on Mac. Shorter tabs keep the pane's previous preferred
					// size.
					if (preferredDim.getHeight() > MINIMUM_RESIZE_HEIGHT) {
						preferredDim.setSize(preferredDim.getWidth(), preferredDim.getHeight() + HEIGHT_MODIFIER);
						pane.setPreferredSize(preferredDim);	
					}
				}
			});		
		}		
		
		/** 
		 * Add a subExtractorPattern to the view.
		 */
		private void addSubExtractorPattern(ExtractorPattern subExtractorPattern) {
			SubExtractorPatternPanel subExtractorPatternPanel = new SubExtractorPatternPanel(subExtractorPattern);
			pnlSubExtractorPatterns.setAlignmentX(Component.LEFT_ALIGNMENT);
			pnlSubExtractorPatterns.add( subExtractorPatternPanel );
		}
		
		/**
		 * Remove one subExtractorPatternPanel and have the rest shift up.
		 */
		private void removeSubExtractorPatternPanel(SubExtractorPatternPanel subExtractorPatternPanel) {
			// Remove the extractor pattern from the extractor pattern.
			getCurrentExtractorPattern().removeSubExtractorPattern(subExtractorPatternPanel.getSubExtractorPattern());
			
			// Remove the panel from the screen.
			pnlSubExtractorPatterns.remove(subExtractorPatternPanel);
			
			// Reload the sub extractor patterns so they are sequenced correctly.
			reloadSubExtractorPatternPanels();
			
			// Make the parent extractor tab big/smaller depending on how many children it has.
			adjustSizeOfSubExtractorTab();
		}

		/**
		 * Reload all of the subExtractorPattern panels.
		 */
		private void reloadSubExtractorPatternPanels() {
			// Sequence the sub extractor patterns.
			getCurrentExtractorPattern().sequenceSubExtractorPatterns();
			
			// Remove existing SubExtractorPatternPanels
			pnlSubExtractorPatterns.removeAll();


			// Subextractor pattern buttons panel
			JPanel pnlSubExtractorPatternButtons = new JPanel();
			pnlSubExtractorPatternButtons.setLayout( new BoxLayout(pnlSubExtractorPatternButtons, BoxLayout.X_AXIS) );
			pnlSubExtractorPatternButtons.setAlignmentY(Component.TOP_ALIGNMENT);
						
			// Add the button that lets users add new sub extractor patterns.
			JPanel pnlAddSubExtractorPatternPadder = new JPanel(new BorderLayout());
			Border paddedBorder = BorderFactory.createEmptyBorder(4,4,4,4);
			pnlAddSubExtractorPatternPadder.setBorder(paddedBorder);
			JButton btnAddSubExtractorPattern = new JButton("Add Sub-Extractor Pattern", Media.iconAdd);
			btnAddSubExtractorPattern.setAlignmentX(Component.LEFT_ALIGNMENT);
			btnAddSubExtractorPattern.setToolTipText("Add a new sub-extractor pattern");
			btnAddSubExtractorPattern.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						generateSubExtractorPattern(null);
					}
				}
			);
			// The button is centered in a padded panel whose maximum width is the button plus the
			// border. This keeps the BoxLayout from stretching it.
			pnlAddSubExtractorPatternPadder.add(btnAddSubExtractorPattern, BorderLayout.CENTER);
			// The +8 is because we're always adding 2 borders of 4 pixels each because of "paddedBorder".
			pnlAddSubExtractorPatternPadder.setMaximumSize( new Dimension(new Double(btnAddSubExtractorPattern.getPreferredSize().getWidth()).intValue() + 8, new Double(pnlAddSubExtractorPatternPadder.getPreferredSize().getHeight()).intValue()) );			
			
			/**
			 * Create paste button.
			 */
			btnPasteSubPattern = new JButton("Paste Sub-Extractor Pattern", Media.iconPasteSmall);
			btnPasteSubPattern.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						Object obj = Clipboard.get();
						if ( obj instanceof ExtractorPattern ) {
							ExtractorPattern subExtractorPattern = new ExtractorPattern((ExtractorPattern)obj);
							
							// A pasted pattern is numbered one past the current sub-pattern count,
							// so it lands last.
							subExtractorPattern.setSequence(getCurrentExtractorPattern().getNumSubExtractorPatterns() + 1);
							subExtractorPattern.stripNonSubExtractorPatternStuff();
							getCurrentExtractorPattern().addSubExtractorPattern(subExtractorPattern);
							addSubExtractorPattern(subExtractorPattern);
							notifyUserIfNoDATARECORD();
							adjustSizeOfSubExtractorTab();
						}
					}
				}
			);
			btnPasteSubPattern.setToolTipText("Paste a sub-extractor pattern from the clipboard");
			
			/**
			 * Initialize paste button.
			 */
			Object obj = Clipboard.get();
			// The paste button reflects the clipboard only when the panels are reloaded. Later
			// changes arrive through the UPDATE_PASTE_BUTTON event.
			boolean canPaste = (obj instanceof ExtractorPattern);
			btnPasteSubPattern.setEnabled(canPaste);
			
			// Add "Add subpattern" button to layout
			pnlSubExtractorPatternButtons.add(pnlAddSubExtractorPatternPadder);
			
			// The paste button is not offered in edition 0.
			if (Settings.getEdition() != 0) {
			
				// Add "Paste subpattern" button to layout
				pnlSubExtractorPatternButtons.add(btnPasteSubPattern);
				
			}
			
			// Add buttons flush left
			pnlSubExtractorPatterns.add(pnlSubExtractorPatternButtons);
			
			
			pnlSubExtractorPatterns.add( Box.createRigidArea(new Dimension(5, 5) ) );

			// Loop through sub extractor patterns.
			for ( int i = 1; i <= getCurrentExtractorPattern().getNumSubExtractorPatterns(); i++ ) {
				ExtractorPattern tmpExtractorPattern = getCurrentExtractorPattern().getSubExtractorPattern(i);

				addSubExtractorPattern(tmpExtractorPattern);
			}
		}
		
        
        /**
         * Generate a new empty sub extactor pattern.
		 */
		private void generateSubExtractorPattern(String patternText) {
			ExtractorPattern subExtractorPattern = new ExtractorPattern();
			subExtractorPattern.setPatternText(patternText);
			subExtractorPattern.setSequence(getCurrentExtractorPattern().getNumSubExtractorPatterns() + 1);
			getCurrentExtractorPattern().addSubExtractorPattern(subExtractorPattern);
			addSubExtractorPattern(subExtractorPattern);
			notifyUserIfNoDATARECORD();
			adjustSizeOfSubExtractorTab();
		}

		/**
		 *  Make sure the extractor pattern showing subextractor patterns is big enough to accomodate them.
		 */
		private void adjustSizeOfSubExtractorTab() {
			pnlSubExtractorPatterns.revalidate();
			pnlSubExtractorPatterns.repaint();
			Dimension preferredDim = pnlSubExtractorPatterns.getPreferredSize();
			// The sub-pattern tab's pane is 40 pixels taller than its content, and this overrides
			// any earlier preferred size of tpMain.
			preferredDim.setSize(preferredDim.getWidth(), preferredDim.getHeight() + 40d);
			tpMain.setPreferredSize(preferredDim);
		}

		/**
		 * See if the user wants to be advised that sub-patterns are only useful if the extractor pattern contains a DATARECORD token.
		 */
		private void notifyUserIfNoDATARECORD() {
			// Only the literal "~@DATARECORD@~" counts. A null pattern text or a missing pattern
			// gives no prompt.
			if ( getCurrentExtractorPattern() != null && getCurrentExtractorPattern().getPatternText() != null && getCurrentExtractorPattern().getPatternText().indexOf("~@DATARECORD@~") == -1 ) {
				String subExtractorPatternDocURL = "http://docs.example/using_sub-extractor_patterns";
				if ( JOptionPane.showConfirmDialog(
						General.getFrame(tpMain),
						"<html>" +
						"In order to use sub-extractor patterns your extractor pattern needs to<br>" +
						"contain a ~@DATARECORD@~ token, which it currently doesn't.<br>" +
						"Would you like to read documentation on this?",
						"Missing DATARECORD",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
					try { Desktop.getDesktop().browse(new URI(subExtractorPatternDocURL)); } catch (Exception e) {
						JOptionPane.showMessageDialog(General.getFrame(tpMain),
                                                              "<html>Sorry, screen-scraper couldn't open the URL in your browser. Please go to this URL:<br>" +
                                                              subExtractorPatternDocURL,
                                                              "Couldn't open URL",
                                                              JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
				
		/**
		 * If the extractor pattern will be run manually from within a script then indicate this to the user by colouring the sequence text box pink.
		 *
		 * If it will be run as part of an automatically running ScrapeableFile's ExtractorPattern sequence, then colour it white.
		 */
		private void updateSequencePatternManual(boolean enabled) {
			if ( enabled == true ){
			 	txtSequence.setBackground(java.awt.Color.WHITE);
			} else { 
				txtSequence.setBackground(java.awt.Color.PINK);
			}			
		}
		
		/**
		 * Hides the token popup after a delay.
		 */
		private class TokenPopupExpirer extends Thread {
			boolean isCanceled = false;
			
			public TokenPopupExpirer() {
				super();
			}
			
			// Override method.
			public void run() {
				try {
					currentThread();
					// A shown popup is hidden after 7 s unless cancel() was called first.
					Thread.sleep(7000);
				} catch ( 	InterruptedException ie) {}	
				
				if ( isCanceled == false ) {
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							if ( isCanceled == false ) {
								hideTokenPopup();
							}
						}
					} );
				}
			}
			
			public void cancel() {
				isCanceled = true;
			}
		}

		private void hideTokenPopup() {
			if ( tokenPopupShower != null ) {
				tokenPopupShower.cancel();
				tokenPopupShower = null;
			}
			
			if ( tokenPopupExpirer != null ) {
				tokenPopupExpirer.cancel();
				tokenPopupExpirer = null;
			}

			// Kill a popup displayed to the user.
			if ( tokenPopup != null ) {
				tokenPopup.hide();
			}
		}
		
		/**
		 * Shows the token popup after a delay when the user hovers over an extractor pattern token.
		 */
		private class TokenPopupShower extends Thread {
			HashSet<RectangleToken> tokenRectangles = null;
			JTextPane textPane = null;
			ExtractorPattern extractorPattern = null;
			MouseEvent mouseEvent = null;
			boolean isCanceled = false;
			String tokenName = null;
			
			public TokenPopupShower(String tokenName, HashSet<RectangleToken> tokenRectangles, JTextPane textPane, ExtractorPattern extractorPattern, MouseEvent mouseEvent) {
				super();
				this.tokenName = tokenName;
				this.tokenRectangles = tokenRectangles;
				this.textPane = textPane;
				this.extractorPattern = extractorPattern;
				this.mouseEvent = mouseEvent;
			}
			
			public String getTokenName() {
				return tokenName;
			}
			
			public void cancel() {
				isCanceled = true;
			}
			
			// Override method.
			public void run() {
				try {
					currentThread();
					// Hover delay before the popup appears. cancel() only sets a flag, so a
					// cancelled shower still sleeps the full second and then does nothing.
					Thread.sleep(1000);
				} catch ( 	InterruptedException ie) {}	
				
				if ( isCanceled == false ) {
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							if ( isCanceled == false ) {
								handleTokenPopup(tokenRectangles, textPane, extractorPattern, mouseEvent);
								
								// Start the TokentPopupExpirer now that the popup is showing.
								tokenPopupExpirer = new TokenPopupExpirer();
								tokenPopupExpirer.start();
							}
						}
					} );
				}
			}
		}
		
		/**
		 * This is used to determine if a point is over a token on the extractor pattern.
		 */
		private ExtractorPatternToken getTokenCoveredByPoint(Point point, ExtractorPattern extractorPattern, HashSet<RectangleToken> tokenRectangles, JTextPane textPane) {
			// Rectangles are built lazily on the first hover. A pattern with no tokens leaves the
			// set empty and rebuilds it on every mouse move.
			if ( tokenRectangles.size() == 0 ) {
				regenerateRectangleTokens(tokenRectangles, textPane);
			}
			
			for ( Iterator<RectangleToken> i = tokenRectangles.iterator(); i.hasNext(); ) {
				RectangleToken rectangle = i.next();
				
				if ( rectangle.contains(point.getX(), point.getY()) == true ) {
					return extractorPattern.getExtractorPatternToken(rectangle.getTokenName());
				}
			}
			
			return null;
		}
		
		/**
		 * This class is used to represent the position of a token so that a popup display can be shown when a user puts their mouse cursor over a token.
		 */
		private class RectangleToken extends Rectangle {
			
			String tokenName = null;
			
			// Constructor
			public RectangleToken(int x, int y, int width, int height, String tokenName) {
				super(x, y, width, height);
				setTokenName(tokenName);
			}
			
			public String getTokenName() {
				return tokenName;
			}
			
			public void setTokenName(String tokenName) {
				this.tokenName = tokenName;
			}
		}
		
		/**
		 * Used to generate a list of rectangles that can be used to determin if a point is over a token.
		 * This is used to determine when the user puts their mouse over a token so a mini-tooltip can popup to show the regular expression that is being used to match it.
		 */
		private void regenerateRectangleTokens(HashSet<RectangleToken> tokenRectangles, JTextPane textPane) {
			if ( tokenRectangles == null ) {
				return;
			}
			
			// Clear the set first.
			tokenRectangles.clear();
			
			// Match offsets from the pane's text are used directly as model positions for
			// modelToView. The rectangles only line up while that text matches the document's own
			// offsets.
			Matcher matcher = ExtractorPatternToken.REGULAR_EXPRESSION_PATTERN.matcher( textPane.getText() );
			while ( matcher.find() ) {
				String extractorToken = matcher.group(1);
				
				int startPos = matcher.start();
				int endPos = matcher.end();
				
				try {
					// Get the screen coordinates.
					Rectangle startRect = textPane.modelToView(startPos);
					Rectangle endRect = textPane.modelToView(endPos);
					
					// Create the RectangleToken object and add it to the HashSet.
					RectangleToken tokenRect = new RectangleToken((int)startRect.getX(), (int)startRect.getY(), (int)(endRect.getX() - startRect.getX()), (int)startRect.getHeight(), extractorToken);
					tokenRectangles.add(tokenRect);
				} catch ( BadLocationException ble ) {
					// Do nothing.
				}
			}
		}
		
		/**
		 * Display a popup window containing helpful information to the user when they put their mouse over a token.
		 */
		private void handleTokenPopup(HashSet<RectangleToken> tokenRectangles, JTextPane textPane, ExtractorPattern extractorPattern, MouseEvent mouseEvent) {			
			boolean foundToken = false;
			for ( Iterator<RectangleToken> i = tokenRectangles.iterator(); i.hasNext(); ) {
				RectangleToken rectangle = i.next();
				
				// The hit test uses the coordinates captured when hovering began, not the current
				// mouse position.
				if ( rectangle.contains(mouseEvent.getX(), mouseEvent.getY()) ) {
					ExtractorPatternToken token = extractorPattern.getExtractorPatternToken(rectangle.getTokenName());
					// A rectangle can outlive its token if the token was deleted but rectangles
					// were not rebuilt. No popup is shown in that case.
					if ( token == null ) {
						// If we get here the token they are hovering over has been deleted and can no longer be used.
						foundToken = false;
					} else {
						foundToken = true;
						
						// Hide the current visible popup immediately if it's on the screen.
						hideTokenPopup();
						
						// Show the popup to the user.
						JPanel pnlPopup = new JPanel(new BorderLayout());
						Border border = new CompoundBorder( new LineBorder(Color.black), new EmptyBorder(3,3,3,3) );
						pnlPopup.setBorder(border);
                        
						String regEx = token.getRegularExpression();       
						// A token with a null or empty expression shows a placeholder instead of
						// an empty label.
						if ( regEx == null || regEx.length() < 1 ) {
							regEx = "(no regular expression)";
						} else {
							RegularExpression regularExpression = RegularExpressionManager.getRegularExpressionByExpression(regEx);
                            
							// Escape the regex string if its not blank
							if ( regEx != null ) {
								// The label renders HTML. "<" is escaped so the expression shows
								// literally, and "&nbsp;" becomes "&amp;nbsp;" so it appears as
								// text rather than a space.
								regEx = regEx.replaceAll("<", "&lt;");
								regEx = regEx.replaceAll("&nbsp;", "&amp;nbsp;");
							}
                            
							// A known named expression is shown in bold, with its name in italics.
							if ( regularExpression != null ) {
								regEx = "<b>" + regEx + "</b> <i>(" + regularExpression.getName() + ")</i>";
							}
						}
						JLabel lblPopup = new JLabel("<html>RegEx: " + regEx);
						pnlPopup.add(lblPopup, BorderLayout.CENTER);
						
						// The popup sits at the token's right edge, 3 pixels above its top, so it
						// does not cover the token.
						Point point = new Point((int)(rectangle.getX() + rectangle.getWidth()), (int)rectangle.getY() - 3);
						SwingUtilities.convertPointToScreen(point, (Component)mouseEvent.getSource());
						PopupFactory factory = PopupFactory.getSharedInstance();
						
						// Instantiate the popup.
						tokenPopup = factory.getPopup( (Component)mouseEvent.getSource(), pnlPopup, (int)point.getX(), (int)point.getY() );
						
						// And now show it.
						tokenPopup.show();
					}
					
					// Only the first rectangle containing the point is used.
					break;
				} 
			}
			
			// Hide the current showing popup, if any.
			if ( foundToken == false ) {
				hideTokenPopup();
			}
		}
		
		/**
		 * Used to let the ExtractorPattern know how it should build the extractor pattern whenever its focus listener fires.
		 */
		private void setPatternAndGenerateTokens() {
			AppEvent ape = null;
			
			// The button's label doubles as the view-mode flag. "Display as HTML" means the pane
			// holds the raw pattern, so only then is its text written back. In HTML mode the pane
			// shows rendered, read-only output, and storing that would replace the pattern source.
			if ( btnPatternTextChangeContentType.getText().equals("Display as HTML") == true ) {
				// Set pattern text.
				ape = new AppEvent("SET_PATTERNTEXT");
				ape.setData("PATTERNTEXT", txtPattern.getText());
				getController().handleAppEvent(ape);
			}
						
			// Extract extractor pattern tokens.
			ape = new AppEvent("EXTRACT_AND_GENERATE_TOKENS");
			ape.setData("EXTRACTORPATTERN", getCurrentExtractorPattern());
			handleAppEvent(ape);
			
			// Now that the tokens have been regenerated let's set new rectangles so popups for the user can be added.
			regenerateRectangleTokens(tokenRectangles, txtPattern);
		}
		
		/**
		 * Provides extractor pattern editing capabilities.
		 */
		class ExtractorEditorFilter extends DocumentFilter {
			
			JTextPane editor;
			ExtractorPattern extractor;
			
			/**
			 * Undo manager class.
			 */
			final UndoManager undoManager; //used to undo an action
			
			ExtractorEditorFilter(JTextPane editor, ExtractorPattern extractor) {
				this.editor = editor;
				this.extractor = extractor;
				
				undoManager = new UndoManager();
				
				editor.getDocument().addUndoableEditListener(new UndoableEditListener() {
					public void undoableEditHappened(UndoableEditEvent e) {
						// Recoloring by updateTokenColors sends attribute edits named "style
						// change" to this listener. Skipping them keeps the undo stack to text
						// edits only; without this, each Ctrl+Z would undo a recolor instead of a
						// keystroke.
						if ( e.getEdit().getUndoPresentationName().equals("Undo style change") )
							return;
						undoManager.addEdit(e.getEdit());
					}
				});
			
				/**
				 * Undo keystroke
				 */
				editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "undo");
				editor.getActionMap().put("undo", new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						try {
							undoManager.undo();
							updateTokenColors(ExtractorEditorFilter.this.extractor, editor.getStyledDocument());
						} catch (Throwable t) {
							Toolkit.getDefaultToolkit().beep();
						}
					}
				});
			    
				/**
				* Redo keystroke
				*/
			    editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "redo");
				editor.getActionMap().put("redo", new AbstractAction() {
					public void actionPerformed(ActionEvent evt) {
						try {
							undoManager.redo();
							updateTokenColors(ExtractorEditorFilter.this.extractor, editor.getStyledDocument());
						} catch (Throwable t) {
							Toolkit.getDefaultToolkit().beep();
						}
					}
				});
			}

		    public void clearUndo() {
				undoManager.discardAllEdits();
			}				
			
			/**
			 * Inserting text (adding to the end of the line and in the middle of the line).
			 */
			public void insertString(DocumentFilter.FilterBypass fb, int offs, String str, AttributeSet a) throws BadLocationException {
				super.insertString(fb, offs, str, a);
				updateTokenColors(extractor, (StyledDocument)fb.getDocument());
			}
			
			/**
			 * Replacing text (changes through insertions and deletions).
			 */
			public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				super.replace(fb, offset, length, text, attrs);
				updateTokenColors(extractor, (StyledDocument)fb.getDocument());
			}
			
			/**
			 * Removing text (using backspace and delete).
			 */
			public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
				super.remove(fb, offset, length);
				updateTokenColors(extractor, (StyledDocument)fb.getDocument());
			}			
			
			/**
			 * Update text color based on contents.
			 */
			public void updateTokenColors(ExtractorPattern extractor, StyledDocument doc) {
				// A DocumentFilter runs while the document is mid-edit. The recolor is queued on
				// the event thread so it runs after the edit completes, against the final text.
				// Doing it inline would change attributes of a document that is still being
				// modified.
				EventQueue.invokeLater(
					new Runnable() {
						public void run() {
							String text = null;
							try {
								text = doc.getText(0, doc.getLength());
							} catch (BadLocationException ex) {
								log.error(ex.getMessage(), ex);
							}
							/*no text, nothing to do*/	
							if (text == null || text.equals("")) {
								return;							
							}
							text = text.replaceAll("\\r\\n", "\\n");
							SimpleAttributeSet attrs;
							attrs = new SimpleAttributeSet();		
							// Set everything to black, because stuff is initially the color of the last edited sxpression
							StyleConstants.setForeground(attrs, Color.black);
							// Set everything to black							
							doc.setCharacterAttributes(0, text.length(), attrs, true);
							
							// Find tokens
							Matcher m = ExtractorPatternToken.REGULAR_EXPRESSION_PATTERN.matcher(text);
							// Each match is colored by its token. It gets 153,0,0 when the pattern
							// has that token and it saves to a session variable, and 0,0,140
							// otherwise, including names with no token defined yet. The whole
							// document is recolored on every edit, so cost grows with pattern
							// length.
							while (m.find()) {
								String extractorToken = m.group(1);
								ExtractorPatternToken t = extractor.getExtractorPatternToken(extractorToken);
								if (t != null && t.getSaveInSessionVariable()) {
									StyleConstants.setForeground(attrs, new Color(153,0,0));
								} else {
									StyleConstants.setForeground(attrs, new Color(0,0,140));
								}
								doc.setCharacterAttributes(m.start(), m.end() - m.start(), attrs, true);							
							}
						}
					}
				);
			}
		}
		
		/**
		 * This class is used to represent a specific subExtractorPattern.
		 */
		class SubExtractorPatternPanel extends JPanel implements FieldToComponentMapper {
			
			private JButton btnDeleteSubExtractorPattern = null;
			private JButton btnCopySubExtractorPattern = null;
			private JTextPane txtSubPattern = null;
			private JScrollPane spSubPatternText = null;
			private ExtractorPattern subExtractorPattern = null;
			private HashSet<RectangleToken> tokenRectangles = new HashSet<RectangleToken>();
			private JButton btnApplySubPatternToLastScrapedData = null;
			private JButton btnHighlightExtractedDataSubPattern = null;
			private JButton btnCopySubPattern = null;
			private JLabel lblSequence = null;
			private JTextField txtSequence = null;
						
			// Popup menu to be displayed when a user right-clicks a token.
			private JPopupMenu popup = null;

			// Popup menu item to display when a user right-clicks on a piece of the pattern that is not a token
			private JMenuItem mniGeneratePattern = null;
			
			// Popup menu item to display when a user right-clicks on a piece of the pattern that is a token
			private JMenuItem mniEditToken = null;

			public SubExtractorPatternPanel(ExtractorPattern subExtractorPattern) {
				super();
				this.subExtractorPattern = subExtractorPattern;
				
				// Get the undoable edit listener.
				AppEvent ape = new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
				getController().handleAppEvent(ape);
				UndoableEditListener undoableEditListener = (UndoableEditListener)ape.getData("GLOBALUNDOABLEEDITLISTENER");
				
				btnDeleteSubExtractorPattern = new JButton("Delete", Media.iconDelete);			
				btnDeleteSubExtractorPattern.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							if ( userConfirmedDelete(btnDeleteSubExtractorPattern) ) {
								removeSubExtractorPatternPanel(SubExtractorPatternPanel.this);
							}
						}
					}
				);
				btnDeleteSubExtractorPattern.setToolTipText("Delete this sub-extractor pattern");
				
				btnCopySubPattern = new JButton("Copy", Media.iconCopySmall);
				btnCopySubPattern.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							Clipboard.put(getCurrentExtractorPattern());
							AppEvent ape = new AppEvent("HANDLE_ENABLE_DISABLE_PASTE_PATTERN_BUTTON");
							handleAppEvent(ape);
						}
					}
				);
				btnCopySubPattern.setToolTipText("Delete this sub-extractor pattern");

				btnApplySubPatternToLastScrapedData = new JButton("Test Pattern", Media.iconApplyPattern);
				btnApplySubPatternToLastScrapedData.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							General.showBusyCursor(SubExtractorPatternPanel.this);
							applyPatternToLastScrapedData(getSubExtractorPattern());
							General.showDefaultCursor(SubExtractorPatternPanel.this);												
						}
					}
				);
				btnApplySubPatternToLastScrapedData.setToolTipText("Apply the pattern to the text found under the \"Last Response\" tab");

				btnHighlightExtractedDataSubPattern = new JButton("Highlight Extracted Data", Media.iconHighlightExtractedData);
				btnHighlightExtractedDataSubPattern.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							General.showBusyCursor(pnlMain);
							highlightExtractedData();
							General.showDefaultCursor(pnlMain);
						}										
					} 
				);
				btnHighlightExtractedDataSubPattern.setToolTipText("Highlight data that would be extracted under the \"Last Response\" tab");
				
				btnCopySubPattern = new JButton("Copy", Media.iconCopySmall);
				btnCopySubPattern.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							Clipboard.put(getSubExtractorPattern());
							AppEvent ape = new AppEvent("HANDLE_ENABLE_DISABLE_PASTE_PATTERN_BUTTON");
							handleAppEvent(ape);
						}
					}
				);
				btnCopySubPattern.setToolTipText("Copy this sub-extractor pattern");
				
				lblSequence = new JLabel("Sequence: ");
				txtSequence = new JTextField(String.valueOf(subExtractorPattern.getSequence()), 3);
				ViewUtil.addBasicEditingPopupToComponent(txtSequence);
				txtSequence.addFocusListener(
					new FocusAdapter() {
						public void focusLost(FocusEvent focusEvent) {
							// Sub-pattern sequences must fall between 1 and the parent's
							// sub-pattern count. Invalid input reverts to this pattern's stored
							// sequence.
							if ( General.isInt(txtSequence.getText()) == false ||
								  Integer.parseInt(txtSequence.getText()) < 1 ||
								  Integer.parseInt(txtSequence.getText()) > getCurrentExtractorPattern().getNumSubExtractorPatterns() ) {
								txtSequence.setText(String.valueOf(subExtractorPattern.getSequence()));
							}
							
							if ( Integer.parseInt(txtSequence.getText()) == subExtractorPattern.getSequence() ) {
								// Nothing has changed.
								return;
							}
							
							// "Unearth" variables so we don't have to make a bunch of calls to SubExtractorPatternPanel.this
							int sequence = Integer.parseInt(txtSequence.getText());
							ExtractorPattern subExtractorPattern = SubExtractorPatternPanel.this.subExtractorPattern;
							
							// Both bump calls pass the lower sequence first, and the sign gives
							// the direction. Example: moving from 2 to 4 calls (2, 4, -1), and
							// moving from 4 to 2 calls (2, 4, 1). This pattern's own sequence is
							// set afterwards.
							if ( sequence > subExtractorPattern.getSequence() ) {
								// Bump down the rest of the children
								getCurrentExtractorPattern().bumpSubExtractorPatternSequences(subExtractorPattern.getSequence(), sequence, -1);
							} else {
								// Bump up the rest of the children
								getCurrentExtractorPattern().bumpSubExtractorPatternSequences(sequence, subExtractorPattern.getSequence(), 1);
							}
							
							// Now set the sequence for this one.
							subExtractorPattern.setSequence(sequence);
							
							// Reload the panels.
							reloadSubExtractorPatternPanels();

							// Repaint the parent extractor tab.
							pnlMain.repaint();
							// pnlMain is refreshed after the reload so the parent tab reflects the
							// new child order.
							pnlMain.revalidate();
						}
					}
				);
				txtSequence.getDocument().addUndoableEditListener(undoableEditListener);
				
				txtSubPattern = new JTextPane();
				ExtractorEditorFilter f = new ExtractorEditorFilter(txtSubPattern, subExtractorPattern);
				(( AbstractDocument)txtSubPattern.getStyledDocument()).setDocumentFilter(f);
				txtSubPattern.setText( subExtractorPattern.getPatternText() );
				// The initial load is cleared from undo, as in the main pane.
				f.clearUndo();
				
				txtSubPattern.setEditable(true);
				txtSubPattern.setBorder(BorderFactory.createLineBorder(Color.black));
				txtSubPattern.addFocusListener(
					new FocusAdapter() {
						public void focusLost(FocusEvent focusEvent) {
							setPatternText();
						}		
					}
				);
				
				MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
					public void mouseMoved(MouseEvent mouseEvent) {
						ExtractorPatternToken extractorPatternToken = getTokenCoveredByPoint(new Point(mouseEvent.getX(), mouseEvent.getY()), subExtractorPattern, tokenRectangles, txtSubPattern);
						if ( extractorPatternToken == null ) {
							if ( tokenPopupShower != null ) {
								hideTokenPopup();
							}
							return;
						} else if ( tokenPopupShower != null && extractorPatternToken.getIdentifier().equals(tokenPopupShower.getTokenName()) ) {
							// already showing
							return;
						}
						
						// If we get here there is a token under the mouse.
						hideTokenPopup();
						
						// Stop any active TokenPopupShower.
						if ( tokenPopupShower != null ) {
							tokenPopupShower.cancel();
							tokenPopupShower = null;
						}
						
						// Stop any active TokentPopupExpirer.
						if ( tokenPopupExpirer != null ) {
							tokenPopupExpirer.cancel();
							tokenPopupExpirer = null;
						}
						
						// Start the TokenPopupShower.
						tokenPopupShower = new TokenPopupShower(extractorPatternToken.getIdentifier(), tokenRectangles, txtSubPattern, subExtractorPattern, mouseEvent);
						tokenPopupShower.start();	
					}
				};
				txtSubPattern.addMouseMotionListener(mouseMotionListener);
				
				txtSubPattern.addKeyListener(
					new KeyAdapter() {
						public void keyPressed(KeyEvent keyEvent) {
							regenerateRectangleTokens(tokenRectangles, txtSubPattern);
						}
					}
				);
				
                txtSubPattern.setBackground(java.awt.Color.white);

				spSubPatternText = new JScrollPane(txtSubPattern, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
				spSubPatternText.getHorizontalScrollBar().setUnitIncrement(10);
				spSubPatternText.getVerticalScrollBar().setUnitIncrement(10);
				
				try {
					ALE.brew(Settings.getALEFilePath(), "SubExtractorPatternsPanel", this, this);
				} catch ( Exception ale ) {					
					log.error("An error occurred while laying out the sub-extractor pattern panel. The error was: " + ale.getMessage());
				}
				
				// Handles the popup menu and double-click token editing.
				MouseListener mouseListener = new MouseAdapter() {
					// Override method
					public void mouseReleased(MouseEvent e) {
						handlePopup(e);
					}
					
					// Override method
					public void mousePressed(MouseEvent e) {
						handlePopup(e);
					}
					
					// Handles a click to determine if a popup should be displayed
					private void handlePopup(MouseEvent e) {
						if ( e.isPopupTrigger() == true && e.getSource() instanceof JEditorPane ) {
							handleEnableDisablePopupMenuItems((JEditorPane)e.getSource(), mniEditToken, mniGeneratePattern);
	                        popup.show( e.getComponent(), e.getX(), e.getY() );  
	                    }                 
					}
					
					// Override method.
					public void mouseClicked(MouseEvent mouseEvent) {
						if ( mouseEvent.getClickCount() == 2 ) {
							hideTokenPopup();
	                    	
							// Try to set the selection based on the position of the word where the double click occurred.
							setSelectionIfToken(txtSubPattern);
	                    	
							// Get the contents of the text pane.
							setPatternText();		
														
							// If empty don't allow it to be token'd.
							if ( txtSubPattern == null || txtSubPattern.getText() == null || txtSubPattern.getText().length() < 1 ) {
								return;
							}
														
							// Get selected html.
							String currentlySelectedText = General.getCurrentlySelectedHTML(txtSubPattern, txtSubPattern.getText(), 2);												
														
							// If the user clicked on antything other than plain text notify them and return.
							if ( currentlySelectedText == null ) {
								// If we get here perhaps the user highlighted an image.  Let them know this is not possible.
								if ( txtSubPattern.getContentType().equals("text/html") ) {
									General.notifyUserOfComplexHTML(pnlMain);
								}
								return;
							}
														
							if ( isToken(currentlySelectedText) == true ) {
								// Get the extractor pattern token for this name.	
								String identifier = currentlySelectedText.substring(ExtractorPatternToken.BEGIN_TOKEN_DELIMITER.length(), currentlySelectedText.length() - ExtractorPatternToken.END_TOKEN_DELIMITER.length());								
								ExtractorPatternToken tmpExtractorPatternToken = subExtractorPattern.getExtractorPatternToken(identifier);
														
								boolean isNew = false;
								if ( tmpExtractorPatternToken == null ) {
									tmpExtractorPatternToken = new ExtractorPatternToken(
										identifier, subExtractorPattern.getNumExtractorPatternTokens() + 1
									);
									
									subExtractorPattern.addExtractorPatternToken(tmpExtractorPatternToken);
									isNew = true;
								}
														
								TokenEditor tokenEditor = new TokenEditor(tmpExtractorPatternToken, isNew, txtSubPattern, subExtractorPattern, identifier, mouseEvent);
								tokenEditor.activate();
							}
						}
					}
	                
					// Override method
					public void mouseExited(MouseEvent mouseEvent) {
						tokenPopupShower = null;
						tokenPopupExpirer = null;
						hideTokenPopup();
					}
				};
				
				txtSubPattern.addMouseListener(mouseListener);
				
				popup = new JPopupMenu();
				mniGeneratePattern = new JMenuItem("Generate extractor pattern token from selected text", Media.iconGenerateExtractorPattern);
				mniGeneratePattern.addMouseListener(
					new MouseAdapter() {
						public void mousePressed(MouseEvent mouseEvent) {
							String currentlySelectedText = General.getCurrentlySelectedHTML(txtSubPattern, subExtractorPattern.getPatternText(), 2);
							if ( currentlySelectedText == null || isToken(currentlySelectedText) == true ) {
								return;
							}
							
							setPatternText();
							
							String originalText = txtSubPattern.getSelectedText();
							int start = txtSubPattern.getSelectionStart();
							int end = txtSubPattern.getSelectionEnd();
							
							String charBefore = null;
							String charAfter = null;
							if ( start - 1 >= 0 ) {
								charBefore = subExtractorPattern.getPatternText().substring(start - 1, start);
							}
							if ( end + 1 <= subExtractorPattern.getPatternText().length() ) {
								charAfter = subExtractorPattern.getPatternText().substring(end, end + 1);
							}
							
							ExtractorPatternToken extractorPatternToken = new ExtractorPatternToken("Identifier", 
								subExtractorPattern.getNumExtractorPatternTokens() + 1, charBefore, charAfter, originalText
							);
							
							subExtractorPattern.addExtractorPatternToken(extractorPatternToken);
							
							TokenEditor tokenEditor = new TokenEditor(extractorPatternToken, true, txtSubPattern, subExtractorPattern, "Identifier", mouseEvent);
							tokenEditor.activate();
						
						}
					}
				);
				
				mniEditToken = new JMenuItem("Edit token", Media.iconEditToken);
				mniEditToken.addMouseListener(
					new MouseAdapter() {
						public void mousePressed(MouseEvent mouseEvent) {
							// Tell the extractor pattern to update the current text.
							setPatternText();
							
							String currentlySelectedText = General.getCurrentlySelectedHTML(txtSubPattern, subExtractorPattern.getPatternText(), 2);
							if ( 	currentlySelectedText == null ) {
								// The selection could not be read; tell the user if the pane shows HTML.
								if ( txtSubPattern.getContentType().equals("text/html") ) {
									General.notifyUserOfComplexHTML(pnlMain);
								}
								return;
							}
							
							if ( isToken(currentlySelectedText) == true ) {
								// Make sure the pattern and the tokens are on the extractor pattern.
								setPatternAndGenerateTokens();
									
								// Get the extractor pattern token for this name.	
								String identifier = currentlySelectedText.substring(ExtractorPatternToken.BEGIN_TOKEN_DELIMITER.length(), currentlySelectedText.length() - ExtractorPatternToken.END_TOKEN_DELIMITER.length());								
								ExtractorPatternToken tmpExtractorPatternToken = subExtractorPattern.getExtractorPatternToken(identifier);
													
								boolean isNew = false;
								if ( tmpExtractorPatternToken == null ) {
									tmpExtractorPatternToken = new ExtractorPatternToken(
										identifier, subExtractorPattern.getNumExtractorPatternTokens() + 1
									);
						
									subExtractorPattern.addExtractorPatternToken(tmpExtractorPatternToken);
									isNew = true;
								}
													
								TokenEditor tokenEditor = new TokenEditor(tmpExtractorPatternToken, isNew, txtSubPattern, subExtractorPattern, identifier, mouseEvent);
								tokenEditor.activate();
							}
						}
					}
				);
                        	
				JMenuItem mniCopy = new JMenuItem( new DefaultEditorKit.CopyAction() );
				mniCopy.setIcon(Media.iconCopySmall);
				mniCopy.setText("Copy");
                        	
				JMenuItem mniCut = new JMenuItem( new DefaultEditorKit.CutAction() );
				mniCut.setIcon(Media.iconCutMenu);
				mniCut.setText("Cut");
                        	
				JMenuItem mniPaste = new JMenuItem( new DefaultEditorKit.PasteAction() );
				mniPaste.setIcon(Media.iconPasteSmall);
				mniPaste.setText("Paste");

				popup.add(mniGeneratePattern);
				popup.add(mniEditToken);
				popup.addSeparator();
				popup.add(mniCopy);
				popup.add(mniCut);
				popup.add(mniPaste);				
			}
			
			/**
			 * Returns the sub-extractor pattern shown by this panel.
			 */
			public ExtractorPattern getSubExtractorPattern() {
				return subExtractorPattern;
			}
			
			/**
			 * Stores the text pane's contents as the pattern text and regenerates the tokens.
			 */
			private void setPatternText() {
				getSubExtractorPattern().setPatternText( txtSubPattern.getText() );
                                
				// Extract extractor pattern tokens.
				AppEvent ape = new AppEvent("EXTRACT_AND_GENERATE_TOKENS");
				ape.setData("EXTRACTORPATTERN", subExtractorPattern);
				handleAppEvent(ape);
			}
			
			// Override method.
			public Component mapToComponent(Field f) throws Exception {
				return (Component)f.get(this);
			}
			
			/**
			 * Apply the subextractor pattern to the last scraped data.
			 */
			public void applySubPatternToLastScrapedData() {
				AppEvent ape = new AppEvent("APPLY_SUBPATTERN_TO_LAST_SCRAPED_DATA");
				ape.setData("SUB_EXTRACTORPATTERN", getSubExtractorPattern());

				handleAppEvent(ape);
				
				((DataSet)ape.getData("EXTRACTED_DATA")).removeDataRecordFields();
				displayDataSet((DataSet)ape.getData("EXTRACTED_DATA"), (Boolean)ape.getData("OPERATION_TIMED_OUT"), null);
			}
		}
		
		/**
		 * Used to determinted if currently selected text is an extractor pattern token (don't falsely identify ignore tokens).
		 */
		private boolean isToken(String currentlySelectedText) {			
			// Make sure this is a token and not an ignore token.
			if (	currentlySelectedText != null &&
					currentlySelectedText.startsWith(ExtractorPatternToken.BEGIN_TOKEN_DELIMITER) == true &&
					currentlySelectedText.endsWith(ExtractorPatternToken.END_TOKEN_DELIMITER) == true &&
					isIgnoreToken(currentlySelectedText) == false ) {
				AppEvent ape = new AppEvent("VERIFY_SELECTED_TEXT_IS_TOKEN");
				ape.setData("SELECTED_TEXT", currentlySelectedText);
				getController().handleAppEvent(ape);
				// The controller must put a Boolean under IS_TOKEN; unboxing a missing value would
				// throw.
				return (Boolean)ape.getData("IS_TOKEN");
			}
			return false;
		}
		
		/**
		 * Returns true if this "token" is really an "ignore token".
		 */
		private boolean isIgnoreToken(String text) {
			if ( text != null ) {
				// Only an exact match with IGNORE_TOKEN counts as an ignore token.
				return text.equals(ExtractorPatternToken.IGNORE_TOKEN);
			}
			return false;
		}
		
		/**
		 * Used to determine if Edit Token and Create Token definitions should be visible to the user in their right-click menu.
		 */
		private void handleEnableDisablePopupMenuItems(JEditorPane editorPane, JMenuItem mniEditToken, JMenuItem mniGeneratePattern) {
			// A right-click inside a token's identifier selects it first, so the menu state below
			// reflects the whole token.
			setSelectionIfToken(editorPane);
						
			// Enable/disable Edit Token and Generate Token depending on whether the user highlighted a token.
			if ( editorPane.getSelectedText() != null ) {
				String selectedHTML = General.getCurrentlySelectedHTML(editorPane, editorPane.getText(), 2);
						
				if ( isToken(selectedHTML) ) {
					// If the user right-clicks a token, allow them to edit it.
					mniEditToken.setEnabled(true);
					mniGeneratePattern.setEnabled(false);
				} else if ( isIgnoreToken(selectedHTML) ) {
					// If we get here the user rightclicked an ignore token.  No option is available.
					mniEditToken.setEnabled(false);
					mniGeneratePattern.setEnabled(false);
				} else {
					// If we get here we allow the user to generate a token based on the text they highlighted.
					mniEditToken.setEnabled(false);
					mniGeneratePattern.setEnabled(true);
				}
			} else {
				mniEditToken.setEnabled(false);
				mniGeneratePattern.setEnabled(false);
			}
		}
		
		/**
		 * This attempts to figure out if the currently selected bit of text in the JEditorPane is a token.
		 * This is called from mouseClicked inside of the JEditorPane so the user can select a toke "by accident" (double clicking sometimes only selects the data inside of the delimiters).
		 * It is also called prior to showing the jpopupmenu to allow the user to generate a token if they right click.
		 */
		private void setSelectionIfToken(JEditorPane jText) {
			// The shortest possible token is both delimiters plus a one-character identifier. With
			// two-character delimiters such as ~@ and @~ that is 5, for example "~@A@~". Shorter
			// documents cannot hold a token, so no search is done.
			int minumumTextLength = ExtractorPatternToken.BEGIN_TOKEN_DELIMITER.length() + ExtractorPatternToken.END_TOKEN_DELIMITER.length() + 1;  // At the very least there has to be a single character for an identifier.
			
			// Get the document and it's text.
			Document doc = jText.getDocument();
			
			String text = null;
			try {
				text = doc.getText(0, doc.getLength());
			} catch (BadLocationException ble) {
				log.debug("ERROR: ViewExtractorPattern.java method setSelectionIfToken(): " + ble.getMessage());
			}

			// Get the position of the caret (current insertion point).
			int caret = jText.getCaretPosition();
			
			// Try to set selection to token.
			if ( text == null || text.length() < minumumTextLength ) {
				return;
			}

			// Get "lastIndex" of BEGIN_TOKEN_DELIMITER text before the caret.
			int startIndex = text.lastIndexOf(ExtractorPatternToken.BEGIN_TOKEN_DELIMITER, caret);
			if ( startIndex != -1 ) {
				startIndex += ExtractorPatternToken.BEGIN_TOKEN_DELIMITER.length();
			}

			// Get "firstIndex" of END_TOKEN_DELIMITER text after the caret.
			int lastIndex = text.indexOf(ExtractorPatternToken.END_TOKEN_DELIMITER, caret);
			
			// Setup tokenName if a token exists at that location.
			if ( startIndex != -1 && lastIndex != -1 ) {
				// Both comparisons are strict. A caret directly after the begin delimiter or
				// directly before the end delimiter does not select the token.
				if ( caret > startIndex && caret < lastIndex ) {
					// Get the tokenName
					String tokenName = ExtractorPatternToken.BEGIN_TOKEN_DELIMITER + text.substring(startIndex, lastIndex) + ExtractorPatternToken.END_TOKEN_DELIMITER;
					
					// The rebuilt "~@name@~" string is checked as a real token before selecting.
					// An ignore token or unknown text between delimiters leaves the selection
					// unchanged.
					if ( isToken(tokenName) == true ) {
						jText.setSelectionStart(startIndex);
						jText.setSelectionEnd(lastIndex);
					}
				}
			}
		}
		
		/**
		 * Used to replace an identifier name with a token (naming a token or selecting a subtokens data).
		 */
		private void replaceOriginalTokenIdentifierWithNewIdentifier(String originalIdentifier, String identifier, boolean isNewToken, JEditorPane editorPane, ExtractorPattern extractorPattern) {
			if (isNewToken) {
				// Ensure extractorPattern is valid and contains something.
				if ( extractorPattern == null || extractorPattern.getPatternText() == null || extractorPattern.getPatternText().length() < 1 ) {
					return;
				}
			}

			int currentSelectionStart = editorPane.getSelectionStart();
			int currentSelectionEnd = editorPane.getSelectionEnd();
			
			// Adjust for CRLFs in the pattern text
			int numHardReturns = General.countMatchesSubString(extractorPattern.getPatternText(), General.CRLF, currentSelectionStart);

			// Get the text from the begging up to the first delimiter.
			String startChunk = extractorPattern.getPatternText().substring(0, currentSelectionStart + numHardReturns);
			
			// Get the rest of the text.
			String endChunk = extractorPattern.getPatternText().substring(currentSelectionEnd + numHardReturns);
			
			if (isNewToken) {
				// Now build a new patterntext that contains the new identifier.
				String newPatternText = startChunk + ExtractorPatternToken.BEGIN_TOKEN_DELIMITER + identifier + ExtractorPatternToken.END_TOKEN_DELIMITER + endChunk;
				
				// Set the patern text so that it will generate the token rectangles.
				extractorPattern.setPatternText(newPatternText);						
			} else {
				// Now build a new patterntext that contains the selected data + the new identifier (without a surrounding token).
				String newPatternText = startChunk + identifier + endChunk;
				
				// Set the patern text so that it will generate the token rectangles.
				extractorPattern.setPatternText(newPatternText);						
			}
			
			// Now set the selections.
			// For a new token, shift the selection past the begin delimiter.
			int newSelectionStart = editorPane.getSelectionStart();
			// The end is counted from the old selection start plus the new identifier's length.
			// The selection afterwards covers exactly the new name, whatever the old name's length
			// was.
			int newSelectionEnd = newSelectionStart + identifier.length();
			if (isNewToken) {
				// A new token's text gains a begin delimiter before the selected identifier, so
				// the selection moves right by that delimiter's length, taken here as 2 to match
				// "~@". Example: selection starting at 10 with identifier "NAME" becomes 12..16,
				// which selects NAME inside ~@NAME@~.
				newSelectionStart = newSelectionStart + 2;
				newSelectionEnd = newSelectionEnd + 2;
			}		

			editorPane.setText(extractorPattern.getPatternText());
			JEditorPaneTextSelector selector = new JEditorPaneTextSelector(editorPane, newSelectionStart, newSelectionEnd);
			// The selection is applied later on the event thread, after the setText above and the
			// recolor it queues. Although JEditorPaneTextSelector extends Thread, it is only ever
			// run through invokeLater here and never started.
			SwingUtilities.invokeLater(selector);
		} 

		/**
		 * This is used to set the selection startign and ending position immediately after the editor ahs been notified of a pattern change.
		 */
		class JEditorPaneTextSelector extends Thread {
			JEditorPane editorPane = null;
			int selectionStart = -1;
			int selectionEnd = -1;
			
			public JEditorPaneTextSelector(JEditorPane editorPane, int selectionStart, int selectionEnd) {
				super();
				this.editorPane = editorPane;
				this.selectionStart = selectionStart;
				this.selectionEnd = selectionEnd;
			}
			
			// Override method.
			public void run() {
				editorPane.setSelectionStart(selectionStart);
				editorPane.setSelectionEnd(selectionEnd);
			}
		}
		
		/**
		 * A GUI for editing extractor pattern definitions.
		 */
		class TokenEditor extends JDialog implements FieldToComponentMapper {
			
			// Panel on which everything is lain.
			JTabbedPane tpMain = null;
			
			// Used to group all of the "mini panels" for the main tab.
			JPanel pnlGeneral = null;
			
			// Panel on which the regular expression text field(s) are loaded.
			JPanel pnlRegularExpression = null;
			
			// The panel that will be added to the "Advanced" tab.
			JPanel pnlAdvanced = null;
			
			// The panel that will be added to the "Mapping" tab.
			JPanel pnlMapping = null;
			
			ExtractorPatternToken token = null;
			boolean isNewToken = false;
			
			/*field names matter: ALE binds components by field name*/
			
			// Label preceding text field containing the token for this token.
			JLabel lblTokenIdentifier = null;
			
			// Textfield containing identifier used for this token.
			JTextField txtIdentifier = null;
			
			JCheckBox jcbSaveInSessionVariable = null;
			
			JCheckBox jcbNullSessionVariable = null;
			
			// Checkbox used to tell GarvoTra to filter duplicates in datarecords based on the identifier for this nonDataRecord token.
			JCheckBox jcbUseToFilterDuplicates = null;
			
			// Checkbox used to indicate whether ss should strip html out of the text pulled in by the tokens regular expression
			JCheckBox jcbStripHTML = null;
			
			// Checkbox used to tell SS to convert relative URLs to absolute ones
			JCheckBox jcbResolveRelativeURL = null;
			
			// Checkbox used to tell SS to replace HTML entities in this token with normal characters
			JCheckBox jcbReplaceHTMLEntities = null;
			
			// Checkbox used to tell SS to trim leading and trailing white space
			JCheckBox jcbTrimWhiteSpace = null;
			
			// Checkbox used to tell SS to exclude a non-DATARECORD token from the DataSet/DataRecord
			JCheckBox jcbExcludeFromData = null;
			
			/*field names matter: ALE binds components by field name*/
			
			// Label preceding text field containing regular expression used for this token.
			JLabel lblRegularExpression = null;
			
			// Label preceding text box that lets users enter their own regular expressions.
			JLabel lblEnterRegularExpression = null;
			
			// Textfield containing regular expression used for this token.
			JTextField txtRegularExpression = null;

			// Label that sits between the enter label and the select field.
			JLabel lblOrRegularExpression = null;

			// Label that sits to the left of the select box.
			JLabel lblSelectRegularExpression = null;

			// Combo box used for selecting a predefined regular expression.
			JComboBox cmbRegularExpression = null;
									
			// Label preceding combo box.
			JLabel lblMappingSet = null;

			// Combo box for selecting a mapping.
			JComboBox cmbMappingSets = null;

			// Table that shows the currently selected mapping set, if any.
			JTable tblMappingSet = null;

			// Used to wrap the table.
			JScrollPane spMappingTable = null;

			// Used to delete the selected mapping set.
			JButton btnDeleteMappingSet = null;

			// Used to add a mapping to the selected mapping set.
			JButton btnAddMapping = null;
			
			//Table model and some room for the mappingSet
			MappingSetComboBoxModel mappingSetComboBoxModel = null;
			TableModelMappingSet tableModelMappingSet = null;
			MappingSet mappingSet = null;

			// Popup menu to be displayed when a user right-clicks a mapping.
			private JPopupMenu deletePopup = null;

			// JEditorPane or Extractor Pattern sub class that contains the pattern in which the token sits.
			JEditorPane editorPane = null;
			
			// The extractor pattern being opperated on.  This is only used when creating a new token from a user-selected bit of text.
			ExtractorPattern extractorPattern = null;
			
			// The original identifier for the selected token.  If the user renames the token another function needs to do a find/replace on the extractorpattern.
			String originalIdentifier = null;
			
			public TokenEditor(ExtractorPatternToken token, boolean isNewToken, JEditorPane editorPane, ExtractorPattern extractorPattern, String originalIdentifier ) {
				// With no mouse event the dialog keeps its default location.
				this(token, isNewToken, editorPane, extractorPattern, originalIdentifier, null);
			}
			
			// Constructor
			public TokenEditor(ExtractorPatternToken token, boolean isNewToken, JEditorPane editorPane, ExtractorPattern extractorPattern, String originalIdentifier, MouseEvent mouseEvent) {
				super();
				
				// Save the extractor pattern token.
				this.token = token;
				
				this.isNewToken = isNewToken;
				
				// JEditorPane instance on which the token being edited is displayed.  This is used to update the textual display afer the identifier is changed.
				this.editorPane = editorPane;
				
				// The extractor pattern being edited/operating on.
				this.extractorPattern = extractorPattern;
				
				// The original identifier is used to do a find/replace on the extractorpattern so that the token has its new name.
				this.originalIdentifier = originalIdentifier;

				if (General.isPlatformMac() == false) {
					setIconImage(Media.iconApplicationLogo.getImage());
				}
				
				// Close the dialog without saving when escape is pressed.
				ActionListener escActionListener = new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						dispose();
					}
				};
				getRootPane().registerKeyboardAction(escActionListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

				// Add listener to enter key so we can take the user back to the extractor pattern without having to click the close button.
				ActionListener enterActionLisener = new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						// Enter and the window close button both save only a valid name. An
						// invalid name shows the error and re-activates the dialog, which stays
						// open. Escape closes without saving.
						if ( isNameValid( txtIdentifier.getText() ) == true ) {
							save();
							dispose();
						} else {
							notifyUserOfInvalidName();
							activate();
						}
					}
				};	
				getRootPane().registerKeyboardAction(enterActionLisener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);			
				
				// Set the window title.
				if ( isNewToken == true ) {
					setTitle("Add Token");
				} else {
					setTitle("Edit Token");
				}
				
				addWindowListener(
					new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							if ( isNameValid( txtIdentifier.getText() ) == true ) {
								save();
								dispose();
							} else {
								notifyUserOfInvalidName();
								activate();
							}
						}
					}
				);
				
				Dimension defaultSize = new Dimension(300, 300);
				// The last dialog size is stored in the settings properties by save(). A value
				// that cannot be parsed as an integer falls back to 300x300.
				if (Settings.getProperties().getProperty("TokenEditor.LastWidth") != null &&
					Settings.getProperties().getProperty("TokenEditor.LastHeight") != null) {
					
					try {
						setSize(
							Integer.parseInt(Settings.getProperties().getProperty("TokenEditor.LastWidth")),
							Integer.parseInt(Settings.getProperties().getProperty("TokenEditor.LastHeight"))
						);
					} catch ( Exception e ) {
						// The stored size is unreadable.  Just reset to 300x300.
						setSize(defaultSize);
					}
					
				} else {
					setSize(defaultSize);
				}

				// Instantiate panels.
				generateGeneralPanel();
				if (Settings.isEditionEnterpriseOrBetter()) {
					generateMappingPanel();
					generateAdvancedPanel();
				} 	

				/**
				 * Instantiate tabs and add panels if user is properly licensed.
				 */
				tpMain = new JTabbedPane();
				tpMain.addTab("General", loadPanel(pnlGeneral));
				if (Settings.isEditionEnterpriseOrBetter()) {
					tpMain.addTab("Mapping", loadPanel(pnlMapping) );
					tpMain.addTab("Advanced", loadPanel(pnlAdvanced) );
				}

				// Select the whole identifier whenever the dialog is activated.
				addWindowListener(
					new WindowAdapter() {
						public void windowActivated(WindowEvent e) {
							txtIdentifier.setSelectionStart(0);
							txtIdentifier.setSelectionEnd(txtIdentifier.getText().length());
						}
					}
				);
				getContentPane().add(tpMain, BorderLayout.CENTER);
				
				if ( mouseEvent != null ) {
					Point p = mouseEvent.getPoint();
					SwingUtilities.convertPointToScreen(p, mouseEvent.getComponent());
					// The dialog is centered on the click point. Example: a click at screen (800,
					// 600) with a 300x300 dialog puts the top-left corner at (650, 450).
					p = new Point( (int)(p.getX() - (getSize().getWidth() / 2)), (int)(p.getY() - (getSize().getHeight() / 2)) );
					setLocation(p);
				}				
				
				setVisible(true);
				show();
			}
			
			/**
			 * Used to determine whether the name contains anything besides 0-9, a-z, A-Z and underscores. 
			 */
			private boolean isNameValid(String name) {
				// Any character outside 0-9, a-z, A-Z and underscore fails the name. Example:
				// "MY_TOKEN1" passes, and "my-token" or "a b" fails. A null or empty name fails.
				if ( name == null || name.length() < 1 || name.matches(".*[^\\da-zA-Z_].*") == true ) {
					return false;
				}
				return true;
			}
			
			/**
			 * Notified a user that they should use only alphanumeric characters or underscores in the identifier.
			 */
			private void notifyUserOfInvalidName() {
				JOptionPane.showMessageDialog(General.getFrame(tpMain), "Sorry, the identifier can contain only underscores and alpha-numeric characters.", "Invalid Name", JOptionPane.ERROR_MESSAGE);
			}
			
			/**
			 * Restores the token name to the one being edited. 
			 */
			private void restoreTokenNameToOriginal() {
				txtIdentifier.setText(token.getIdentifier());
			}
			
			/**
			 * Sets the token and the name of the token from the values contained in the editor. and
			 * replaces the name in the extractor pattern.
			 */
			private void save() {
				// Save the size.
				Settings.getProperties().setProperty("TokenEditor.LastWidth", String.valueOf(getWidth()));
				Settings.getProperties().setProperty("TokenEditor.LastHeight", String.valueOf(getHeight()));
				// The dialog size is persisted on every save, before the token is updated.
				Settings.save();
							
				// Save the token.
				setExtractorPatternToken();

				/**
				 * Update the JEditorPane with the new identifier name.
				 */
				replaceOriginalTokenIdentifierWithNewIdentifier( originalIdentifier, token.getIdentifier(), isNewToken, editorPane, extractorPattern );
			}
			
			/**
			 * Activate (show) the token editor.
			 */
			public void activate() {
				// The deferred run comes after any pending events, so the dialog is shown with the
				// General tab selected and focus in the identifier field. windowActivated then
				// selects the whole identifier.
				SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							setVisible(true);
							requestFocus();
							tpMain.setSelectedIndex(ViewUtil.getTabIndexForName("General", tpMain));
							txtIdentifier.grabFocus();
						}
					}
				);
			}
			
			/**
			 * Wraps the specified panel in a new main panel.
			 */
			private JPanel loadPanel(JPanel panel) {
				JPanel pnlMain = new JPanel( new BorderLayout() );
				pnlMain.add(panel, BorderLayout.CENTER );
				
				pnlMain.revalidate();
				pnlMain.repaint();
				
				return pnlMain;
			}

			/**
			 * Generate a panel that defines how the ExtractorPatterns are built.
			 */
			private void generateGeneralPanel() {
				pnlGeneral = new JPanel();
								
				// Initialize identifier name.
				lblTokenIdentifier = new JLabel("Identifier: ");
				txtIdentifier = new JTextField(originalIdentifier, 15);
				
				jcbSaveInSessionVariable = new JCheckBox("Save in session variable");
				jcbSaveInSessionVariable.setSelected(token.getSaveInSessionVariable());
				jcbNullSessionVariable = new JCheckBox("Null session variable if no match");
				jcbNullSessionVariable.setSelected(token.getNullSessionVariable());

				// Initialize regular expression labels.
				lblRegularExpression = new JLabel("Regular Expression:");
				lblEnterRegularExpression = new JLabel("Enter: ");
				txtRegularExpression = new JTextField(token.getRegularExpression(), 20);
				lblOrRegularExpression = new JLabel("- or -");
				lblSelectRegularExpression = new JLabel("Select: ");
				cmbRegularExpression = new JComboBox<Object>(RegularExpressionManager.getRegularExpressions().toArray());
				
				// Add a blank entry at the top.
				cmbRegularExpression.insertItemAt("", 0);
				
				// Set default to regular expression assigned to this token (if possible).
				cmbRegularExpression.setSelectedItem( RegularExpressionManager.getRegularExpressionByExpression(token.getRegularExpression()) );
				
				/**
				 * Add selected regular expression to text field.
				 */
				cmbRegularExpression.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							// Picking a predefined expression overwrites whatever was typed in the
							// field.
							if ( cmbRegularExpression.getSelectedItem() instanceof RegularExpression ) {
								txtRegularExpression.setText(((RegularExpression)cmbRegularExpression.getSelectedItem()).getExpression());
							} else {
								txtRegularExpression.setText("");
							}
						}
					}
				);

				try {
					// Brew layout.
					ALE.brew(Settings.getALEFilePath(), "ExtractorPatternTokenEditorGeneralPanel", this, pnlGeneral);
				} catch ( Exception ale ) {					
					log.error("An error occurred while laying out the general panel of the extractor pattern token editor. The error was: " + ale.getMessage());
				}
			}
			
			/**
			 * Generate a panel that defines advanced settings.
			 */
			private void generateAdvancedPanel() {
				pnlAdvanced = new JPanel();

				jcbUseToFilterDuplicates = new JCheckBox("Use to filter duplicates");
				jcbUseToFilterDuplicates.setSelected(token.getCompoundKey());
				
				jcbStripHTML = new JCheckBox("Strip HTML");
				jcbStripHTML.setSelected(token.getStripHTML());
				
				jcbResolveRelativeURL = new JCheckBox("Resolve relative URL to absolute URL");
				jcbResolveRelativeURL.setSelected(token.getResolveRelativeURL());
				
				jcbReplaceHTMLEntities = new JCheckBox("Convert HTML entities");
				jcbReplaceHTMLEntities.setSelected(token.getReplaceHTMLEntities());
				
				jcbTrimWhiteSpace = new JCheckBox("Trim white space");
				jcbTrimWhiteSpace.setSelected(token.getTrimWhiteSpace());

				jcbExcludeFromData = new JCheckBox("Exclude from DataSet/DataRecord");
				jcbExcludeFromData.setSelected(token.getExcludeFromData());
				
				// Don't allow users to modify jcbExcludeFromData if the token is a DATARECORD.
				if ( token.isDataRecord() ) {
					// A DATARECORD token cannot be excluded from the data, so the box is locked.
					jcbExcludeFromData.setEnabled(false);
				}
								
				try {
					ALE.brew(Settings.getALEFilePath(), "ExtractorPatternTokenEditorAdvancedPanel", this, pnlAdvanced);
				} catch ( Exception ale ) {					
					log.error("An error occurred while laying out the advanced panel of the extractor pattern token editor. The error was: " + ale.getMessage());
				}
			}
			
			/**
			 * Generate a panel that defines the mapping sets
			 */
			private void generateMappingPanel() {
				pnlMapping = new JPanel();

				lblMappingSet = new JLabel("Set: ");
				mappingSetComboBoxModel = new MappingSetComboBoxModel();
				cmbMappingSets = new JComboBox<Object>(mappingSetComboBoxModel);
				cmbMappingSets.setEditable(true);
				cmbMappingSets.addActionListener(mappingSetComboBoxModel);
				/**
				 * When a new mapping item is selected, populate the table with a new table model.
				 */
				cmbMappingSets.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							// This listener also fires from the setSelectedItem call below, before
							// the table and its model exist. It returns early then, and the
							// token's set is loaded once at the end of generateMappingPanel
							// instead.
							if ( tableModelMappingSet == null || tblMappingSet == null ) {
								return;
							}
							
							// The combo box is editable, so the selection can be a typed String
							// instead of a MappingSet. Names are resolved through
							// MappingSetManager before loading.
							Object mappingSet = ((JComboBox<?>)actionEvent.getSource()).getSelectedItem();
							if ( mappingSet instanceof String ) {
								mappingSet = MappingSetManager.getInstance().getMappingSet((String)mappingSet);
							}
							loadMappingSet((MappingSet)mappingSet);
						}
					}
				);
				cmbMappingSets.setSelectedItem( token.getMappingSet() == null ? MappingSetComboBoxModel.NO_MAPPING_SET : token.getMappingSet().toString() );

				btnAddMapping = new JButton("Add Mapping", Media.iconAdd);
				btnAddMapping.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							mappingSet.addMapping( new Mapping() );
							tableModelMappingSet.fireTableDataChanged();
						}
					}
				);
				btnAddMapping.setEnabled(false);

				btnDeleteMappingSet = new JButton("Delete Set", Media.iconDelete);
				btnDeleteMappingSet.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							MappingSetManager.getInstance().deleteMappingSet(mappingSet.getName());
							mappingSetComboBoxModel.removeElement(MappingSetManager.getInstance().getMappingSet(mappingSet.getName()));
							mappingSet = null;
							mappingSetComboBoxModel.setSelectedItem(MappingSetComboBoxModel.NO_MAPPING_SET);
							tableModelMappingSet.setMappingSet(null);
							tableModelMappingSet.fireTableDataChanged();
							btnDeleteMappingSet.setEnabled(false);
							btnAddMapping.setEnabled(false);
						}
					}
				);
				btnDeleteMappingSet.setEnabled(false);
				
				tblMappingSet = new JTable();
				tblMappingSet.setBackground(java.awt.Color.white);
				/**
				 * Allow deletion of mappings by pressing the delete key.
				 */
				tblMappingSet.addKeyListener(
					new KeyAdapter() {
						public void keyPressed(KeyEvent keyEvent) {
							if ( keyEvent.getKeyCode() == KeyEvent.VK_DELETE ) {
								General.showBusyCursor(pnlMain);
								deleteCurrentlySelectedMappings();
								General.showDefaultCursor(pnlMain);
							}
						}
					}
				);
				
				// Disabled until an item is selected in the combo box above.

				tableModelMappingSet = new TableModelMappingSet();
				tblMappingSet.setModel(tableModelMappingSet);
				tblMappingSet.setEnabled(false);
				
				spMappingTable = new JScrollPane(tblMappingSet, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				spMappingTable.getHorizontalScrollBar().setUnitIncrement(10);
				spMappingTable.getVerticalScrollBar().setUnitIncrement(10);
								
				/**
				 * Create combo box for mapping type.
				 */
				JComboBox cmbMappingType = new JComboBox<Object>();
				cmbMappingType.addItem("Contains");
				cmbMappingType.addItem("Equals");
				cmbMappingType.addItem("Regular Expression");
				// Column 2 of the mapping table is edited through a combo box offering the three
				// match types.
				tblMappingSet.getColumnModel().getColumn(2).setCellEditor( new DefaultCellEditor(cmbMappingType) );
				
				// Instantiate the popup.
				deletePopup = new JPopupMenu();

				// Add a delete menu item to the popup menu.
				JMenuItem mniDeleteParameters = new JMenuItem("Delete", Media.iconDeleteMenu);
				mniDeleteParameters.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							General.showBusyCursor(tpMain);
							deleteCurrentlySelectedMappings();
							General.showDefaultCursor(tpMain);				
						}
					}
				);
				deletePopup.add(mniDeleteParameters);
				
				// Show the delete popup on the popup trigger.
				MouseListener mouseListener = new MouseAdapter() {
						
					// The trigger comes on press on some platforms and on release on others.
					public void mousePressed(MouseEvent e) {
						mouseReleased(e);
					}

					// Override method
					public void mouseReleased(MouseEvent e) {
						if ( e.isPopupTrigger() == true ) {
							deletePopup.show( e.getComponent(), e.getX(), e.getY() );  
						}                 
					}
				};
				tblMappingSet.addMouseListener(mouseListener);
				
				try {
					ALE.brew(Settings.getALEFilePath(), "ExtractorPatternTokenEditorMappingPanel", this, pnlMapping);
				} catch ( Exception ale ) {					
					log.error("An error occurred while laying out the mapping panel of the extractor pattern token editor. The error was: " + ale.getMessage());
				}
				
				// This must run after the buttons and table model above exist, because
				// loadMappingSet enables and disables them.
				loadMappingSet(token.getMappingSet());
			}

			private void loadMappingSet(MappingSet mappingSet) {
				this.mappingSet = mappingSet;
				tableModelMappingSet.setMappingSet(mappingSet);
				tableModelMappingSet.fireTableDataChanged();
				// The model is told rows changed so the table repaints with the new set's rows.
				tableModelMappingSet.fireTableRowsDeleted(0, (int)tblMappingSet.getSize().getHeight());
				tableModelMappingSet.fireTableRowsUpdated(0, (int)tblMappingSet.getSize().getHeight());
				// The table and both buttons stay disabled while no set is loaded.
				tblMappingSet.setEnabled(mappingSet == null ? false : true);
				btnAddMapping.setEnabled(mappingSet == null ? false : true);
				btnDeleteMappingSet.setEnabled(mappingSet == null ? false : true);
				// The token takes the chosen set immediately, not in save(). Closing the dialog
				// with Escape therefore does not undo a mapping-set change.
				token.setMappingSet(mappingSet);
			}
			
			/**
			 * This is used to delete all or a subset of the currently selected mappings.
			 */
			public void deleteCurrentlySelectedMappings() {
				int[] selectedRows = tblMappingSet.getSelectedRows();
				for ( int i = 0; i < selectedRows.length; i++ ) {
					// JTable returns selected rows in ascending order. Every earlier deletion
					// shifts later rows up by one, which the "- i" undoes. The index passed is the
					// row plus one. Example: selected rows {2, 5} give deleteMapping(3) and then
					// deleteMapping(5).
					deleteMapping(selectedRows[i] + 1 - i);
				}
			}

			/**
			 * Delete a mapping.
			 */
			public void deleteMapping(int index) {
				tableModelMappingSet.deleteRow(index);
			}
			
			/**
			 * Updates the extractor pattern token with the settings specified by the user.
			 */
			private void setExtractorPatternToken() {
				token.setIdentifier( txtIdentifier.getText() );
				token.setSaveInSessionVariable( jcbSaveInSessionVariable.isSelected() );
				token.setNullSessionVariable( jcbNullSessionVariable.isSelected() );
				
				token.setRegularExpression( txtRegularExpression.getText() );
					
				// The advanced checkboxes are created only by generateAdvancedPanel, under the
				// same edition check. Reading them outside this check would hit null fields.
				if (Settings.isEditionEnterpriseOrBetter()) {
					token.setCompoundKey( jcbUseToFilterDuplicates.isSelected() );
					token.setStripHTML( jcbStripHTML.isSelected() );
					token.setResolveRelativeURL( jcbResolveRelativeURL.isSelected() );
					token.setReplaceHTMLEntities( jcbReplaceHTMLEntities.isSelected() );
					token.setTrimWhiteSpace( jcbTrimWhiteSpace.isSelected() );
					token.setExcludeFromData( jcbExcludeFromData.isSelected() );
				}
			}
			
			// Override method.
			public Component mapToComponent(Field f) throws Exception {
				return (Component)f.get(this);
			}
		}
		
		/**
		 * Handles the various "save in session variable" and related checkboxes on the advanced panel.
		 */
		class CheckBoxListener implements ItemListener   {
			public void itemStateChanged(ItemEvent e) {
				Object source = e.getItemSelectable();
	
				if (source == jcbWrapText) {
					if (e.getStateChange() == ItemEvent.DESELECTED) {
					}
				} else if (source == jcbSaveInSessionVariable) {
					// Toggle switch for variable saving.
					getCurrentExtractorPattern().setAutomaticallySaveInSessionVariable( (e.getStateChange() != ItemEvent.DESELECTED) );
					
					// Don't process if "filter duplicates" isn't initialized
					if (jcbFilterDuplicates == null) {
						return;
					}
				
					if (getCurrentExtractorPattern().getAutomaticallySaveInSessionVariable() == false) {
						jcbFilterDuplicates.setEnabled(false);
						cmbJoinAppend.setEnabled(false);
						lblJoinAppend.setEnabled(false);
						jcbCacheDataSet.setEnabled(false);
					} else {
						jcbFilterDuplicates.setEnabled(true);
						cmbJoinAppend.setEnabled(true);
						lblJoinAppend.setEnabled(true);
						jcbCacheDataSet.setEnabled(true);
					}
					
				} else if (source == jcbFilterDuplicates) {
					// Toggle switch indicating whether to filter duplicates?
					getCurrentExtractorPattern().setFilterDuplicates( (e.getStateChange() != ItemEvent.DESELECTED) );
				} else if (source == jcbCacheDataSet) {
					// Toggle switch for data set caching.
					getCurrentExtractorPattern().setCacheDataSet( (e.getStateChange() != ItemEvent.DESELECTED) );
				} else if (source == jcbWillBeInvokedManually) {
					// Toggle switch that indicates whether the pattern will be manually invoked within
					// a script (if so, it won't fire automatically as part of the parent ScrapeableFile's sequence.
					boolean manually = (e.getStateChange() != ItemEvent.DESELECTED);
					getCurrentExtractorPattern().setWillBeInvokedManually( manually );
					// The flag is inverted for updateSequencePatternManual. Manual patterns get a
					// pink sequence box, and automatic ones a white box.
					updateSequencePatternManual(!manually);
				}
			}
		}
		
		/**
		 * A null argument tests the main pattern. A non-null one tests that sub-pattern. The test
		 * runs off the event thread.
		 */
		public void applyPatternToLastScrapedData(ExtractorPattern subExtractorPattern) {
			(new PatternApplier(subExtractorPattern)).start();
		}
		
		/**
		 * Private class used to run an ExtractorPattern against the last scraped data in a separate thread.
		 */
		private class PatternApplier extends Thread {
		
			ExtractorPattern subExtractorPattern = null;
			
			public PatternApplier(ExtractorPattern subExtractorPattern) {
				super();
				
				this.subExtractorPattern = subExtractorPattern;
			}
			
			// Override method.
			public void run() {
				// Set the busy cursor.
				General.showBusyCursor(pnlMain);
				
				// Show status message.	
				AppEvent apeStatusBar = new AppEvent("SET_STATUSBAR");
				apeStatusBar.setData("MESSAGE", "Testing extractor pattern.  Please wait...");
				apeStatusBar.setData("BLANK_AUTOMATICALLY", new Boolean(false));
				handleAppEvent(apeStatusBar);
				
				AppEvent ape = new AppEvent("APPLY_PATTERN_TO_LAST_SCRAPED_DATA");
				ape.setData("SUB_EXTRACTORPATTERN", subExtractorPattern);
				
				handleAppEvent(ape);
				
				DataSet set = (DataSet)ape.getData("EXTRACTED_DATA");
				// The controller must always set OPERATION_TIMED_OUT, since a missing value would
				// fail when unboxed.
				boolean extractionTimedOut = ((Boolean)ape.getData("OPERATION_TIMED_OUT")).booleanValue();
				String otherErrorMessage = (String)ape.getData("OTHER_ERROR_MESSAGE");
				
				// An error message ends the test early, after clearing the cursor and status bar.
				if ( otherErrorMessage != null ) {
					JOptionPane.showMessageDialog(pnlMain, "<html>" + otherErrorMessage, "Extractor Pattern Error", JOptionPane.WARNING_MESSAGE);
					General.showDefaultCursor(pnlMain);
					apeStatusBar.setData("MESSAGE", "");
					handleAppEvent(apeStatusBar);
					return;
				}

				// Defensive coding
				if (extractionTimedOut == false) {
					// Extract the data
					AppEvent ape1 = new AppEvent("APPLY_EXTRACT_DATA");
					ape1.setData("EXTRACTOR_PATTERN", getCurrentExtractorPattern());
					ape1.setData("DATASET", set);
					handleAppEvent(ape1);
					set = (DataSet)ape1.getData("DATASET");
				}
				
				// Sub-pattern results drop the DATARECORD field from every record before display.
				if ( subExtractorPattern != null ) {
					for ( int i = 0; i < set.getNumDataRecords(); i++ ) {
						DataRecord tmpDataRecord = set.getDataRecord(i);

						tmpDataRecord.remove("DATARECORD");
					}
				}

				// Display the results.
				displayDataSet(set, extractionTimedOut, (String)ape.getData("OTHER_ERROR_MESSAGE"));
				
				// Blank the status message.	
				apeStatusBar.setData("MESSAGE", "");
				handleAppEvent(apeStatusBar);
				
				// Show the default cursor.
				General.showDefaultCursor(pnlMain);
			}
		}
		
		/**
		 * Highlights the data that would be extracted by the ExtractorPattern in the "Last Response" tab.
		 */
		private void highlightExtractedData() {
			// Unlike the test button, highlighting runs later on the event thread, so the UI does
			// not respond until it finishes.
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						// Show the busy cursor.
						General.showBusyCursor(pnlMain);
										
						// Show status message.	
						AppEvent apeStatusBar = new AppEvent("SET_STATUSBAR");
						apeStatusBar.setData("MESSAGE", "Highlighting extracted data.  Please wait...");
						apeStatusBar.setData("BLANK_AUTOMATICALLY", new Boolean(false));
						handleAppEvent(apeStatusBar);
										
						AppEvent ape = new AppEvent("APPLY_PATTERN_TO_LAST_SCRAPED_DATA");
						handleAppEvent(ape);
										
						DataSet set = (DataSet)ape.getData("EXTRACTED_DATA");
						boolean extractionTimedOut = ((Boolean)ape.getData("OPERATION_TIMED_OUT")).booleanValue();
						String otherErrorMessage = (String)ape.getData("OTHER_ERROR_MESSAGE");
						
						// Check for unhandled error.
						if ( otherErrorMessage != null ) {
							JOptionPane.showMessageDialog(pnlMain, "<html>" + otherErrorMessage, "Extractor Pattern Error", JOptionPane.WARNING_MESSAGE);
							General.showDefaultCursor(pnlMain);
							apeStatusBar.setData("MESSAGE", "");
							handleAppEvent(apeStatusBar);
							return;
						}
						
						// Check for extracts that didn't find anything first.
						if (set.getNumDataRecords() == 0) {
							JOptionPane.showMessageDialog(General.getFrame(pnlMain), "Sorry, this pattern didn't find any matches.", "No matches", JOptionPane.ERROR_MESSAGE);
							// Show the default cursor.
							General.showDefaultCursor(pnlMain);
							return;
						}

						// Defensive coding
						if (extractionTimedOut == false) {
							// Extract the data
							AppEvent ape1 = new AppEvent("APPLY_EXTRACT_DATA");
							ape1.setData("EXTRACTOR_PATTERN", getCurrentExtractorPattern());
							ape1.setData("DATASET", set);
							handleAppEvent(ape1);
							set = (DataSet)ape1.getData("DATASET");
						}

						// Highlight the data.
						highlightDataSetInLastResponse(set, extractionTimedOut, (String)ape.getData("OTHER_ERROR_MESSAGE"));
										
						// Blank the status message.	
						apeStatusBar.setData("MESSAGE", "");
						handleAppEvent(apeStatusBar);
										
						// Show the default cursor.
						General.showDefaultCursor(pnlMain);
					}
				}
			);
		}
		
		/**
		 * Show a window that lets the user view applied data with this utility.
		 */
		private void displayDataSet(DataSet dataSet, boolean extractionTimedOut, String otherErrorMessage) {
			// A timeout shows tips and returns, so the error message and data set are ignored.
			if ( extractionTimedOut == true ) {
				JOptionPane.showMessageDialog(pnlMain, 
					"<html><table><tr><td><p align=\"center\"><h2>The operation timed out while applying the extractor pattern.</h2></p>" +
					" These tips might help:<br><ul>" +
					"<li>Ensure that all of your extractor pattern tokens are formatted correctly (they should all begin with<br>" +
					"~@ and end with @~, like so: ~@MY_TOKEN@~.</li>" +
					"<li>Try making your pattern more specific. It's possible that a certain extractor pattern token is matching<br>" +
					"too much text. Try using a regular expression or including more HTML at the beginning or end of your<br>" +
					"extractor pattern to make it more specific.</li><li>See the documentation on using extractor patterns for more tips.</li></ul>" +
					"<p>Remember that you can adjust the timeout setting by selecting \"Setting\" from the \"Options\" menu, then clicking<br>" +
					"on the \"General\" tab. The setting is labelled \"Data extractor timeout\".</p></td></tr></table>",
					"Extractor Pattern Timed Out",
					JOptionPane.WARNING_MESSAGE);
				return;
			} 
			
			// We only get here if the extractor pattern executed without a timeout.  The next statement will check for an unhandled error message.
			if ( otherErrorMessage != null ) {
				JOptionPane.showMessageDialog(pnlMain, "<html>" + otherErrorMessage, "Extractor Pattern Error", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			DataSetFrame dataSetFrame = new DataSetFrame(dataSet);
			dataSetFrame.init();			
		}

		/**
		 * Used to hightlight data in the "Last Response" tab that is going to be extracted by this ExtractorPattern.
		 */
		private void highlightDataSetInLastResponse(DataSet dataSet, boolean extractionTimedOut, String otherErrorMessage) {
			if ( extractionTimedOut == true ) {
				JOptionPane.showMessageDialog(pnlMain, 
					"<html><table><tr><td><p align=\"center\"><h2>The operation timed out while applying the extractor pattern.</h2></p>" +
					" These tips might help:<br><ul>" +
					"<li>Ensure that all of your extractor pattern tokens are formatted correctly (they should all begin with<br>" +
					"~@ and end with @~, like so: ~@MY_TOKEN@~.</li>" +
					"<li>Try making your pattern more specific. It's possible that a certain extractor pattern token is matching<br>" +
					"too much text. Try using a regular expression or including more HTML at the beginning or end of your<br>" +
					"extractor pattern to make it more specific.</li><li>See the documentation on using extractor patterns for more tips.</li></ul>" +
					"<p>Remember that you can adjust the timeout setting by selecting \"Setting\" from the \"Options\" menu, then clicking<br>" +
					"on the \"General\" tab. The setting is labelled \"Data extractor timeout\".</p></td></tr></table>",
					"Extractor Pattern Timed Out",
					JOptionPane.WARNING_MESSAGE);
				return;
			} 

			// We only get here if the extractor pattern executed without a timeout.  The next statement will check for an unhandled error message.
			if ( otherErrorMessage != null ) {
				JOptionPane.showMessageDialog(pnlMain, "<html>" + otherErrorMessage, "Extractor Pattern Error", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			AppEvent ape = new AppEvent("MARK_DATARECORD_ON_LAST_RESPONSE");
			ape.setData("DATASET", dataSet);
			ape.setData("VIEW_EXTRACTOR_PATTERN", this);
			handleAppEvent(ape);
		}

		/**
		 * Returns the number of extractor patterns in the parent scrapeable file.
		 */
		private int getNumExtractorPatternsForParentScrapeableFile() {
			AppEvent ape = new AppEvent("GET_NUM_EXTRACTORPATTERNS");
			handleAppEvent(ape);
			// The controller returns the count as a String. It must parse as an integer or this
			// throws.
			return Integer.parseInt((String)ape.getData("NUM_EXTRACTORPATTERNS")); 
		}
		
		/**
		 * Handles an AppEvent.
		 */
		public void handleAppEvent(AppEvent ape) {
			// Messages not handled here go to the controller. getCurrentExtractorPattern and the
			// other requests in this class depend on that forwarding.
			if ( "SET_SCRIPTINSTANCES_RENDERER".equals(ape.getMessage()) ) {
				pnlScriptInstancesRenderer = (JPanel)ape.getData("SCRIPTINSTANCES_RENDERER");
			} else if ( "UPDATE_SEQUENCE_BOX".equals(ape.getMessage()) ) {
				txtSequence.setText((String)ape.getData("SEQUENCE"));
			} else if ( "UPDATE_PASTE_BUTTON".equals(ape.getMessage()) ) {
				boolean canPaste = ((Boolean)ape.getData("CAN_PASTE")).booleanValue();
				btnPasteSubPattern.setEnabled(canPaste);
			} else if ( "GENERATE_SUBEXTRACTORPATTERN".equals(ape.getMessage()) ) {
				generateSubExtractorPattern((String)ape.getData("PATTERN_TEXT"));
			} else if ( "SELECT_SUBEXTRACTORPATTERNS_TAB".equals(ape.getMessage()) ) {
				tpMain.setSelectedIndex(ViewUtil.getTabIndexForName("Sub-Extractor Patterns", tpMain));
			} else if ( "GET_EXTRACTORPATTERN".equals(ape.getMessage()) ) {
				tpMain.setSelectedIndex(ViewUtil.getTabIndexForName("Sub-Extractor Patterns", tpMain));
			} else {
				getController().handleAppEvent(ape);
			}
		}
		
		/**
		 * Returns the renderer of the view.
		 */
		public Component getRenderer() {
			return tpMain;
		}	
			
		/**
		 * Maps an ALE field to its component in this view.
		 */
		public Component mapToComponent(Field f) throws Exception {
			// ALE passes fields named in the layout file, and the field's current value is
			// returned. Any component named in the layout must be assigned before brew is called.
			return (Component)f.get(this);
		}

		/**
		 * This is used to give the user a popup asking them if they are sure they want to delete something.
		 */
		private boolean userConfirmedDelete(Component component) {
			int option = JOptionPane.showConfirmDialog(component,
					"Are you sure you want to delete this extractor pattern?  This action cannot be undone.",
					"Delete Extraction Pattern",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			
			// Only OK confirms; Cancel or closing the dialog returns false.
			if ( option == JOptionPane.OK_OPTION ) {
				return true;
			}
			return false;
		}
	
	}
