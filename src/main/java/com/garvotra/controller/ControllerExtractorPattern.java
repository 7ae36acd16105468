/*
 * Controls one extractor pattern by relaying AppEvent messages between its model and its parent
 * controller. One AppEvent is reused for each step: data set by one handler is read by the next,
 * and the message is changed before each hand-off. For this reason the order of calls within each
 * branch matters. init builds a child script-instances triad from the current pattern, and
 * handleAppEvent handles deletion, resequencing and pattern application, passing anything else to
 * the parent.
 */
package com.garvotra.controller;

import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.ModelScriptInstances;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.view.ViewScriptInstances;

import org.apache.log4j.Category;

public class ControllerExtractorPattern extends AbstractController
{
	private static Category log = Category.getInstance(ControllerExtractorPattern.class.getName());

	public void init()
  	{
  		// The parent fills the event with all scripts before the model adds EXTRACTORPATTERN to
  		// the same event. The view later uses both values when it builds its table model.
  		AppEvent ape = new AppEvent("GET_ALL_SCRIPTS");
  		getParentController().handleAppEvent(ape);

  		//setup triads
	    ape.setMessage("GET_CURRENT_EXTRACTORPATTERN");
		getModel().handleAppEvent(ape);

		ControllerScriptInstances cScriptInstances = new ControllerScriptInstances();
		ModelScriptInstances mScriptInstances = new ModelScriptInstances();
		ViewScriptInstances vScriptInstances = new ViewScriptInstances();

		ape.setMessage("SET_SCRIPTINSTANCES");
		// The pattern itself acts as the container of script instances given to the child model.
		ape.setData("SCRIPTINSTANCESCONTAINER", ape.getData("EXTRACTORPATTERN"));
		mScriptInstances.handleAppEvent(ape);

		ape.setMessage("GET_VALID_WHENTORUN_VALUES_AS_COMBOBOX");
		mScriptInstances.handleAppEvent(ape);
		ape.setMessage("SET_TABLEMODEL_ALLSCRIPTS_AND_VALIDWHENTORUNVALUES");
		vScriptInstances.handleAppEvent(ape);

		// The child view is initialized only after the triad is linked, so its renderer exists
		// before it is sent to this view.
		createChildTriad(mScriptInstances, vScriptInstances, cScriptInstances);
		vScriptInstances.init();
		//send the renderer (which is the table) to the views

		ape.setData("SCRIPTINSTANCES_RENDERER", vScriptInstances.getRenderer());
		ape.setMessage("SET_SCRIPTINSTANCES_RENDERER");
		getView().handleAppEvent(ape);
  	}

	public void handleAppEvent(AppEvent ape)
	{
		if ("DELETE_EXTRACTORPATTERN".equals(ape.getMessage()))
		{
			ape.setMessage("GET_CURRENT_EXTRACTORPATTERN");
			getModel().handleAppEvent(ape);
			ape.setMessage("DELETE_EXTRACTORPATTERN");
			getParentController().handleAppEvent(ape);

			ape.setMessage("BUMP_SEQUENCE");
			// Patterns after the deleted one are shifted down by one. For example, deleting
			// sequence 3 sends top and bottom "4" with modifier -1.
			ape.setData("BUMP_SEQUENCE_TOP", String.valueOf(((ExtractorPattern)ape.getData("EXTRACTORPATTERN")).getSequence() + 1));
			ape.setData("BUMP_SEQUENCE_BOTTOM", String.valueOf(((ExtractorPattern)ape.getData("EXTRACTORPATTERN")).getSequence() + 1));
			ape.setData("BUMP_MODIFIER", new Integer(-1));
			getParentController().handleAppEvent(ape);

			//resequence all panels
			ape.setMessage("RESEQUENCE_EXTRACTORPATTERN_PANELS");
			getParentController().handleAppEvent(ape);

			//the resequence event is also passed on to the parent
			getParentController().handleAppEvent(ape);
		}
		else if ("GET_CURRENT_EXTRACTORPATTERN".equals(ape.getMessage()) || "VERIFY_SELECTED_TEXT_IS_TOKEN".equals(ape.getMessage()))
		{
			getModel().handleAppEvent(ape);
		}
		else if ("SET_IDENTIFIER".equals(ape.getMessage()) || "SET_PATTERNTEXT".equals(ape.getMessage()))
		{
			getModel().handleAppEvent(ape);
		}
		else if ("SET_SEQUENCE".equals(ape.getMessage()))
		{
			//get the number of extractor patterns from the parent
			ape.setMessage("GET_NUM_EXTRACTORPATTERNS");
			getParentController().handleAppEvent(ape);

			//see if the sequence number entered is valid
			ape.setMessage("GET_CURRENT_EXTRACTORPATTERN");
			getModel().handleAppEvent(ape);
			// Sequences are carried as strings and parsed here, so a non-numeric entry throws
			// NumberFormatException. A value past the end is clamped to the pattern count plus
			// one. For example, with 5 patterns, 9 becomes "6".
			if (Integer.parseInt((String)ape.getData("NEW_SEQUENCE")) > Integer.parseInt((String)ape.getData("NUM_EXTRACTORPATTERNS")))
				ape.setData("NEW_SEQUENCE", String.valueOf(Integer.parseInt((String)ape.getData("NUM_EXTRACTORPATTERNS")) + 1));

			//bump the sequence numbers the other direction as necessary
			ape.setMessage("BUMP_SEQUENCE");
			// Moving later (current 2, new 4) sends top "4", bottom "2" and modifier -1. Moving
			// earlier (current 4, new 2) sends top "4", bottom "2" and modifier +1.
			if (Integer.parseInt((String)ape.getData("NEW_SEQUENCE")) > ((ExtractorPattern)ape.getData("EXTRACTORPATTERN")).getSequence())
			{
				ape.setData("BUMP_SEQUENCE_TOP", ape.getData("NEW_SEQUENCE"));
				ape.setData("BUMP_SEQUENCE_BOTTOM", String.valueOf(((ExtractorPattern)ape.getData("EXTRACTORPATTERN")).getSequence()));
				ape.setData("BUMP_MODIFIER", new Integer(-1));
			}
			else
			{
				ape.setData("BUMP_SEQUENCE_TOP", String.valueOf(((ExtractorPattern)ape.getData("EXTRACTORPATTERN")).getSequence()));
				ape.setData("BUMP_SEQUENCE_BOTTOM", ape.getData("NEW_SEQUENCE"));
				ape.setData("BUMP_MODIFIER", new Integer(1));
			}
			getParentController().handleAppEvent(ape);

			//set the sequence for this extractor pattern
			((ExtractorPattern)ape.getData("EXTRACTORPATTERN")).setSequence(Integer.parseInt(String.valueOf(ape.getData("NEW_SEQUENCE"))));

			//resequence all panels
			ape.setMessage("RESEQUENCE_EXTRACTORPATTERN_PANELS");
			getParentController().handleAppEvent(ape);
		}
		else if ("ADD_EXTRACTORPATTERNTOKEN".equals(ape.getMessage()))
		{
			getModel().handleAppEvent(ape);
		}
		else if ("EXTRACT_AND_GENERATE_TOKENS".equals(ape.getMessage()))
		{
			getModel().handleAppEvent(ape);
		}
		else if ("APPLY_PATTERN_TO_LAST_SCRAPED_DATA".equals(ape.getMessage()))
		{
			// The parent first adds the last scraped data to the event. The message is then
			// restored so the model knows which operation to run on that data.
			ape.setMessage("GET_LAST_SCRAPED_DATA");
			getParentController().handleAppEvent(ape);

			ape.setMessage("APPLY_PATTERN_TO_LAST_SCRAPED_DATA");
			getModel().handleAppEvent(ape);
		}
		else if ("APPLY_SUBPATTERN_TO_LAST_SCRAPED_DATA".equals(ape.getMessage()))
		{
			ape.setMessage("GET_LAST_SCRAPED_DATA");
			getParentController().handleAppEvent(ape);

			ape.setMessage("APPLY_SUBPATTERN_TO_LAST_SCRAPED_DATA");
			getModel().handleAppEvent(ape);
		}
		else
		{
			//route everything else to the parent
			getParentController().handleAppEvent(ape);
		}
	}
}
