package com.garvotra.model;

import com.garvotra.scraper.MappingSet;
import com.garvotra.scraper.MappingSetManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.apache.log4j.Logger;

/**
 * This class represents the model for the mapping set combo box
 */
public class MappingSetComboBoxModel extends DefaultComboBoxModel implements ActionListener {

	/**
	 * A reference to the logger for this class.
	 */
	public static Logger log = Logger.getLogger(MappingSetComboBoxModel.class);
	
	/**
	 * This is the small amount of text that will be contained in the combo box when no mapping set has been selected. 
	 */
	public static String NO_MAPPING_SET = "<none>";
	
	/**
	 * Constructor.
	 */
	public MappingSetComboBoxModel() {
		// The stored element only seeds the list; getElementAt and getSize read from the mapping
		// set manager instead.
		super();
		//add the initial element to the combo box
		addElement(NO_MAPPING_SET);
	}
	
	/**
	 * This method returns the mapping set at the given sequential value above the element that is at the
	 * value one less than this value since the first element will always be the "<none>" text.
	 */
	@Override
	public Object getElementAt(int index) {
		if(index == 0) {
			return NO_MAPPING_SET;
		}
		// Row 0 is the placeholder, so each row maps to the manager sequence one below it: row 3
		// is sequence 2.
		MappingSet mappingSet = MappingSetManager.getInstance().getMappingSetBySequence((index-1));
		if(mappingSet != null) {
			return mappingSet;
		}
		
		return null;
	}
	
	/**
	 * This method returns the number of mapping sets that there are to choose from plus one for the initial no mapping set element.
	 */
	@Override
	public int getSize() {
		// One extra row for the placeholder, so four mapping sets give a size of five.
		return MappingSetManager.getInstance().getNumMappingSets() + 1;
	}
	
	/**
	 * This method handles events performed on the combo box.
	 */
	public void actionPerformed(ActionEvent e) {
		Object mappingSet = ((JComboBox)e.getSource()).getSelectedItem();
		
		// A String selection is either the placeholder or a name with no matching set. A selected
		// MappingSet needs no action.
		if(mappingSet instanceof String) {
			if(((String)mappingSet).equals(NO_MAPPING_SET)) {
				//no mapping set was selected so nothing needs to happen
				return;
			}
			//a new mapping set needs to be created
			if(MappingSetManager.getInstance().getMappingSet(((String)mappingSet)) == null) {
				mappingSet = new MappingSet(((String)mappingSet));
				// The element is added only when the manager accepts the new set.
				if(MappingSetManager.getInstance().addMappingSet(((MappingSet)mappingSet))) {
					addElement(mappingSet);
				}
			}
		}
	}
}
