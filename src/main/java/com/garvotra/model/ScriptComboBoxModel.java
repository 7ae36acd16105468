/*
 * Shows ScriptManager's scripts as combo box items, asking the manager for the count and for each
 * item on every call instead of storing them in the model.
 */
package com.garvotra.model;

import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptManager;

import javax.swing.DefaultComboBoxModel;

import org.apache.log4j.Category;

public class ScriptComboBoxModel extends DefaultComboBoxModel 
{
    //Logger
    public static Category log = Category.getInstance(ScriptComboBoxModel.class.getName());

	/*******************************
	  Methods for Super Class
	*******************************/
	public Object getElementAt(int sequence)
	{
	    // The list index is passed unchanged as the sequence number.
	    Script script = ScriptManager.getScriptBySequence(sequence);

		if (script!=null)
			return script;
		else
			return null;
	}

   	public int getSize()
   	{
		return ScriptManager.getNumScripts();
	}
}
