/*
 * Builds and maintains a Swing editing panel for one navigation action, whose data it fetches from
 * the controller by sending request AppEvents through handleAppEvent. The panel object is created
 * in the constructor, but its components are created, wired and laid out only in init, which can
 * be called again to rebuild the panel from scratch. Each edit is reported back as an AppEvent.
 * The loading flag is raised for the duration of init, and the item listeners and saveCriteria
 * that check it send nothing while it is set. Extra rows for form fields or for a single value are
 * added depending on the action's type.
 */
package com.garvotra.view;

import com.garvotra.action.FormNavigationAction;
import com.garvotra.action.NavigationAction;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.TableModelFormParametersToSet;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;

/**
 * The view for one navigation action (click, form submission, list selection or text entry) of a
 * scrapeable file. It is the sibling of ViewExtractorPattern and is shown under the "Actions" tab.
 */
public class ViewNavigationAction extends AbstractView implements FieldToComponentMapper {

	// Used to write to the debug log
	public static Category log = Category.getInstance(ViewNavigationAction.class.getName());

	/** Shown in the target combo when the action acts on the page in place. */
	private static final String NO_TARGET = "(none)";

	// The panel holding everything; it exists from construction on, so the parent can place it
	// before init() fills it.
	private JPanel pnlMain = null;

	/**
	 * These fields stay null until init runs, and each call to init replaces them; mapToComponent
	 * reads them by reflection.
	 */
	JLabel lblTitle = null;
	JButton btnDelete = null;
	JLabel lblName = null;
	JTextField txtName = null;
	JLabel lblSequence = null;
	JTextField txtSequence = null;
	JLabel lblCriteria = null;
	JComboBox cmbCriteriaAttribute = null;
	JTextField txtCriteriaValue = null;
	JButton btnChooseField = null;
	JLabel lblTarget = null;
	JComboBox cmbTargetScrapeableFile = null;
	JCheckBox jcbInvokedFromScript = null;
	JLabel lblValue = null;
	JTextField txtValue = null;
	JLabel lblFormParameters = null;
	JButton btnAddFormParameter = null;
	JTable tblFormParameters = null;
	JScrollPane spFormParameters = null;
	TableModelFormParametersToSet tmFormParameters = null;

	/** Set while the fields are being filled, so the listeners send nothing back. */
	private boolean loading = false;

	/**
	 * Only the outer panel is made here, so getRenderer has something to return before init has
	 * filled it.
	 */
	public ViewNavigationAction() {
		super();
		pnlMain = new JPanel(new GridBagLayout());
		pnlMain.setBorder(BorderFactory.createEtchedBorder());
	}

	/**
	 * Returns the navigation action this view represents, as held by the model.
	 */
	public NavigationAction getCurrentNavigationAction() {
		// This message is not handled locally, so handleAppEvent passes it to the controller,
		// which is expected to put the action under NAVIGATIONACTION; a null result is possible,
		// and init checks for it.
		AppEvent ape = new AppEvent("GET_CURRENT_NAVIGATIONACTION");
		handleAppEvent(ape);
		return (NavigationAction)ape.getData("NAVIGATIONACTION");
	}

	/**
	 * Builds the panel for the current navigation action.
	 */
	public void init() {
		// With no current action, init returns before clearing, so the panel keeps whatever it
		// showed before.
		NavigationAction navigationAction = getCurrentNavigationAction();
		if (navigationAction == null) {
			return;
		}
		loading = true;
		// Clearing the panel first lets init rebuild it without piling up duplicate rows.
		pnlMain.removeAll();

		lblTitle = new JLabel(getTypeName(navigationAction.getNavigationActionType()));
		lblTitle.setFont(lblTitle.getFont().deriveFont(java.awt.Font.BOLD));

		btnDelete = new JButton("Delete", Media.iconDelete);
		btnDelete.setToolTipText("Delete this action");
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The action is deleted only on OK; Cancel or closing the dialog sends nothing.
				int option = JOptionPane.showConfirmDialog(btnDelete,
						"Are you sure you want to delete this action?  This action cannot be undone.",
						"Delete Action", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (option == JOptionPane.OK_OPTION) {
					handleAppEvent(new AppEvent("DELETE_NAVIGATIONACTION"));
				}
			}
		});

		lblName = new JLabel("Name: ");
		txtName = new JTextField(General.nullToEmptyString(navigationAction.getName()), 25);
		ViewUtil.addBasicEditingPopupToComponent(txtName);
		// The name is sent on every loss of focus, even when it has not changed.
		txtName.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				AppEvent ape = new AppEvent("SET_NAVIGATIONACTION_NAME");
				ape.setData("NAME", txtName.getText());
				handleAppEvent(ape);
			}
		});

		lblSequence = new JLabel("Sequence: ");
		txtSequence = new JTextField(String.valueOf(navigationAction.getSequence()), 5);
		ViewUtil.addBasicEditingPopupToComponent(txtSequence);
		txtSequence.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// The current sequence is read from the model when focus is lost, not when the
				// panel was built. For example, with 5 actions and a current sequence of 3, typing
				// "7" or "x" reverts the field to 3, and the check below then returns without
				// sending anything.
				int sequence = getCurrentNavigationAction().getSequence();
				// Anything that is not an integer from 1 to the number of actions reverts.
				if (!General.isInt(txtSequence.getText()) || Integer.parseInt(txtSequence.getText()) < 1
						|| Integer.parseInt(txtSequence.getText()) > getNumNavigationActions()) {
					txtSequence.setText(String.valueOf(sequence));
				}
				// After a revert, the text always parses; this return avoids sending a sequence
				// that has not changed.
				if (Integer.parseInt(txtSequence.getText()) == sequence) {
					return;
				}
				AppEvent ape = new AppEvent("SET_SEQUENCE");
				// The new sequence is sent as the field's text, not as an int.
				ape.setData("NEW_SEQUENCE", txtSequence.getText());
				handleAppEvent(ape);
			}
		});

		// The criteria are stored as "attribute=value".
		lblCriteria = new JLabel("Field: ");
		cmbCriteriaAttribute = new JComboBox(navigationAction.getAttributes());
		txtCriteriaValue = new JTextField(20);
		ViewUtil.addBasicEditingPopupToComponent(txtCriteriaValue);
		String criteria = navigationAction.getCriteria();
		if (criteria != null) {
			// The criteria are split at the first '=', so "name=a=b" gives attribute "name" and
			// value "a=b". A criteria string without '=' is treated as an attribute alone and
			// leaves the value empty. An attribute that is not in the list leaves the uneditable
			// combo's selection unchanged.
			int equalsIndex = criteria.indexOf('=');
			if (equalsIndex == -1) {
				cmbCriteriaAttribute.setSelectedItem(criteria);
			} else {
				cmbCriteriaAttribute.setSelectedItem(criteria.substring(0, equalsIndex));
				txtCriteriaValue.setText(criteria.substring(equalsIndex + 1));
			}
		}
		cmbCriteriaAttribute.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A change of selection fires both DESELECTED and SELECTED; reacting only to
				// SELECTED saves once.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					saveCriteria();
				}
			}
		});
		txtCriteriaValue.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				saveCriteria();
			}
		});

		btnChooseField = new JButton("Choose field...");
		btnChooseField.setToolTipText("Choose the field from the last response");
		btnChooseField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The view itself travels in the event under ACTION_VIEW; setCriteriaAttribute and
				// setCriteriaValue are the entry points for writing a chosen field back.
				AppEvent ape = new AppEvent("CHOOSE_FIELD_FROM_BROWSER");
				ape.setData("ACTION_VIEW", ViewNavigationAction.this);
				handleAppEvent(ape);
			}
		});

		lblTarget = new JLabel("Target scrapeable file: ");
		cmbTargetScrapeableFile = new JComboBox();
		// This placeholder always comes first and stands for no target; the listener below turns
		// it into null.
		cmbTargetScrapeableFile.addItem(NO_TARGET);
		ScrapeableFile sourceFile = navigationAction.getScrapeableFile();
		ScrapingSession scrapingSession = sourceFile == null ? null : sourceFile.getScrapingSession();
		if (scrapingSession != null) {
			// The TreeSet sorts the other files by their natural ordering, so they must be
			// Comparable. Files that compare as equal appear only once. The source file is skipped
			// by identity, so an action cannot target its own file.
			TreeSet scrapeableFiles = new TreeSet();
			for (Iterator iter = scrapingSession.getScrapeableFilesIterator(); iter.hasNext();) {
				Object scrapeableFile = iter.next();
				if (scrapeableFile != sourceFile) {
					scrapeableFiles.add(scrapeableFile);
				}
			}
			for (Iterator iter = scrapeableFiles.iterator(); iter.hasNext();) {
				cmbTargetScrapeableFile.addItem(iter.next());
			}
		}
		// A target that is not in the list, such as the source file itself, leaves the placeholder
		// selected.
		if (navigationAction.getTargetScrapeableFile() != null) {
			cmbTargetScrapeableFile.setSelectedItem(navigationAction.getTargetScrapeableFile());
		}
		cmbTargetScrapeableFile.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() != ItemEvent.SELECTED || loading) {
					return;
				}
				AppEvent ape = new AppEvent("SET_TARGET_SCRAPEABLEFILE");
				Object selected = cmbTargetScrapeableFile.getSelectedItem();
				// Any selection that is not a ScrapeableFile, meaning the placeholder, is sent as
				// a null target.
				ape.setData("TARGET_SCRAPEABLEFILE", selected instanceof ScrapeableFile ? selected : null);
				handleAppEvent(ape);
			}
		});

		jcbInvokedFromScript = new JCheckBox("This action will be invoked from a script");
		jcbInvokedFromScript.setSelected(navigationAction.getInvokedFromScript());
		jcbInvokedFromScript.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (loading) {
					return;
				}
				AppEvent ape = new AppEvent("SET_INVOKED_FROM_SCRIPT");
				// The state is sent as a Boolean on every toggle; this listener is not limited to
				// SELECTED events.
				ape.setData("INVOKED_FROM_SCRIPT", Boolean.valueOf(jcbInvokedFromScript.isSelected()));
				handleAppEvent(ape);
			}
		});

		// Form submissions set a list of form fields; text entries and list selections one value.
		if (navigationAction instanceof FormNavigationAction) {
			lblFormParameters = new JLabel("Form fields to set:");
			tmFormParameters = new TableModelFormParametersToSet();
			tmFormParameters.setFormNavigationAction((FormNavigationAction)navigationAction);
			tblFormParameters = new JTable(tmFormParameters);
			tblFormParameters.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Only the row given by getSelectedRow, the lowest selected index, is removed,
					// even when several rows are selected.
					if (e.getKeyCode() == KeyEvent.VK_DELETE && tblFormParameters.getSelectedRow() != -1) {
						tmFormParameters.deleteRow(tblFormParameters.getSelectedRow());
					}
				}
			});
			// Each row is one field; a new row starts empty and is filled in the table.
			btnAddFormParameter = new JButton("Add Form Field", Media.iconAdd);
			btnAddFormParameter.setToolTipText("Add a form field to set");
			btnAddFormParameter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((FormNavigationAction)getCurrentNavigationAction()).addFormParameterToSet("", "");
					tmFormParameters.dataUpdated();
				}
			});
			spFormParameters = new JScrollPane(tblFormParameters);
			spFormParameters.setPreferredSize(new Dimension(400, 100));
		} else if (navigationAction.getNavigationActionType() == 2 || navigationAction.getNavigationActionType() == 4) {
			lblValue = new JLabel(navigationAction.getNavigationActionType() == 2 ? "Text to enter: " : "Value to select: ");
			txtValue = new JTextField(General.nullToEmptyString(navigationAction.getFormParametersToSet()), 25);
			ViewUtil.addBasicEditingPopupToComponent(txtValue);
			txtValue.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					AppEvent ape = new AppEvent("SET_FORM_PARAMETERS_TO_SET");
					ape.setData("FORM_PARAMETERS_TO_SET", txtValue.getText());
					handleAppEvent(ape);
				}
			});
		}

		// Layout: one labelled row per property.
		int row = 0;
		// The grid has four columns, and row++ on the last cell of each line moves the next cells
		// down a row.
		addCell(lblTitle, 0, row, 3, false);
		addCell(btnDelete, 3, row++, 1, false);
		addCell(lblName, 0, row, 1, false);
		addCell(txtName, 1, row, 1, true);
		addCell(lblSequence, 2, row, 1, false);
		addCell(txtSequence, 3, row++, 1, false);
		addCell(lblCriteria, 0, row, 1, false);
		addCell(cmbCriteriaAttribute, 1, row, 1, false);
		addCell(txtCriteriaValue, 2, row, 1, true);
		addCell(btnChooseField, 3, row++, 1, false);
		addCell(lblTarget, 0, row, 1, false);
		addCell(cmbTargetScrapeableFile, 1, row++, 3, true);
		addCell(jcbInvokedFromScript, 0, row++, 4, false);
		// The optional block to lay out is chosen by which component the type branch above
		// created.
		if (spFormParameters != null) {
			addCell(lblFormParameters, 0, row, 3, false);
			addCell(btnAddFormParameter, 3, row++, 1, false);
			addCell(spFormParameters, 0, row++, 4, true);
		} else if (txtValue != null) {
			addCell(lblValue, 0, row, 1, false);
			addCell(txtValue, 1, row++, 3, true);
		}

		// The flag is cleared only after every listener is attached; revalidate is needed because
		// components were removed and added to a panel that may already be showing.
		loading = false;
		pnlMain.revalidate();
	}

	/**
	 * Filled cells take all the extra width through weightx 1.0; other cells keep their preferred
	 * size and sit at the left of their cell.
	 */
	private void addCell(Component component, int x, int y, int width, boolean fill) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = width;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		if (fill) {
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
		}
		pnlMain.add(component, c);
	}

	/**
	 * Only 1, 2 and 4 have their own names; any other value, such as 0 or 3, is shown as Click.
	 */
	private static String getTypeName(int navigationActionType) {
		switch (navigationActionType) {
			case 1: return "Form Submission";
			case 2: return "Text Entry";
			case 4: return "List Selection";
			default: return "Click";
		}
	}

	private int getNumNavigationActions() {
		AppEvent ape = new AppEvent("GET_NUM_NAVIGATIONACTIONS");
		handleAppEvent(ape);
		// The count comes back as a String; a missing or non-numeric reply makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt((String)ape.getData("NUM_NAVIGATIONACTIONS"));
	}

	private void saveCriteria() {
		if (loading) {
			return;
		}
		AppEvent ape = new AppEvent("SET_CRITERIA");
		// The criteria are joined as attribute=value, so "id" with "q" gives "id=q", and an empty
		// value gives "id=".
		ape.setData("CRITERIA", cmbCriteriaAttribute.getSelectedItem() + "=" + txtCriteriaValue.getText());
		handleAppEvent(ape);
	}

	/**
	 * Sets the attribute the field is identified by (chosen in the FieldChooserDialog).
	 */
	public void setCriteriaAttribute(String attribute) {
		cmbCriteriaAttribute.setSelectedItem(attribute);
		// setSelectedItem fires no event when the item is already selected, so this explicit save
		// keeps the model up to date; when the selection does change, the item listener saves as
		// well.
		saveCriteria();
	}

	/**
	 * Sets the value of the attribute the field is identified by (chosen in the FieldChooserDialog).
	 */
	public void setCriteriaValue(String value) {
		// setText raises no focus event, so the value would not be saved without this call.
		txtCriteriaValue.setText(value);
		saveCriteria();
	}

	public void handleAppEvent(AppEvent ape) {
		// Only these two messages are handled here; all others go to the controller.
		if ("SET_NAVIGATIONACTION".equals(ape.getMessage())) {
			// The model already holds the action; the panel is built from it in init().
			return;
		} else if ("UPDATE_SEQUENCE_BOX".equals(ape.getMessage())) {
			// A sequence update can arrive before init has created the field.
			if (txtSequence != null) {
				txtSequence.setText((String)ape.getData("SEQUENCE"));
			}
		} else {
			// Everything else, including SHOW_ACTIONS_TAB, goes to the controller.
			getController().handleAppEvent(ape);
		}
	}

	public Component getRenderer() {
		// The same panel is returned every time, so a rebuild by init is seen by whoever placed
		// it.
		return pnlMain;
	}

	/**
	 * Maps an ALE field to its component in this view.
	 */
	public Component mapToComponent(Field f) throws Exception {
		// The field's current value on this view is returned, which is null before init; a field
		// that does not hold a Component makes the cast throw ClassCastException.
		return (Component)f.get(this);
	}
}
