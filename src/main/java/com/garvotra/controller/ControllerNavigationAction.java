package com.garvotra.controller;

import com.garvotra.action.NavigationAction;
import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;

import org.apache.log4j.Category;

/**
 * Controller for one navigation action of a scrapeable file. It is the sibling of
 * ControllerExtractorPattern; its parent is the scrapeable file's controller.
 */
public class ControllerNavigationAction extends AbstractController
{
	private static Category log = Category.getInstance(ControllerNavigationAction.class.getName());

	public ControllerNavigationAction()
	{
	}

	/**
	 * Navigation actions have no scripts of their own, so there are no child triads to build.
	 */
	public void init()
	{
	}

	public void handleAppEvent(AppEvent ape)
	{
		if ("INITIALIZE".equals(ape.getMessage()))
		{
			// Nothing to set up before the view is initialised.
		}
		else if ("GET_CURRENT_NAVIGATIONACTION".equals(ape.getMessage())
				|| "SET_NAVIGATIONACTION".equals(ape.getMessage())
				|| "SET_NAVIGATIONACTION_NAME".equals(ape.getMessage())
				|| "SET_CRITERIA".equals(ape.getMessage())
				|| "SET_TARGET_SCRAPEABLEFILE".equals(ape.getMessage())
				|| "SET_INVOKED_FROM_SCRIPT".equals(ape.getMessage())
				|| "SET_FORM_PARAMETERS_TO_SET".equals(ape.getMessage()))
		{
			getModel().handleAppEvent(ape);
		}
		else if ("DELETE_NAVIGATIONACTION".equals(ape.getMessage()))
		{
			// The scrapeable file closes the gap in the sequences itself when the action is
			// removed, so no bump is needed.
			ape.setMessage("GET_CURRENT_NAVIGATIONACTION");
			getModel().handleAppEvent(ape);
			ape.setMessage("DELETE_NAVIGATIONACTION");
			getParentController().handleAppEvent(ape);

			//resequence all panels
			ape.setMessage("RESEQUENCE_NAVIGATIONACTION_PANELS");
			getParentController().handleAppEvent(ape);
		}
		else if ("SET_SEQUENCE".equals(ape.getMessage()))
		{
			//get the number of navigation actions from the parent
			ape.setMessage("GET_NUM_NAVIGATIONACTIONS");
			getParentController().handleAppEvent(ape);

			ape.setMessage("GET_CURRENT_NAVIGATIONACTION");
			getModel().handleAppEvent(ape);
			NavigationAction navigationAction = (NavigationAction)ape.getData("NAVIGATIONACTION");

			// Sequences travel as Strings; a sequence past the end is moved to the end.
			int numNavigationActions = Integer.parseInt((String)ape.getData("NUM_NAVIGATIONACTIONS"));
			int newSequence = Integer.parseInt((String)ape.getData("NEW_SEQUENCE"));
			if (newSequence > numNavigationActions)
			{
				newSequence = numNavigationActions;
			}
			if (newSequence < 1)
			{
				newSequence = 1;
			}

			//the file's actions are a set sorted by sequence, so this one is taken out while the sequences change
			navigationAction.getScrapeableFile().getNavigationActions().remove(navigationAction);

			//bump the sequence numbers of the other actions the other direction as necessary
			ape.setMessage("BUMP_SEQUENCE_NAVIGATIONACTION");
			if (newSequence > navigationAction.getSequence())
			{
				ape.setData("BUMP_SEQUENCE_TOP", String.valueOf(newSequence));
				ape.setData("BUMP_SEQUENCE_BOTTOM", String.valueOf(navigationAction.getSequence()));
				ape.setData("BUMP_MODIFIER", new Integer(-1));
			}
			else
			{
				ape.setData("BUMP_SEQUENCE_TOP", String.valueOf(navigationAction.getSequence()));
				ape.setData("BUMP_SEQUENCE_BOTTOM", String.valueOf(newSequence));
				ape.setData("BUMP_MODIFIER", new Integer(1));
			}
			getParentController().handleAppEvent(ape);

			//set the sequence for this navigation action
			navigationAction.setSequence(newSequence);
			navigationAction.getScrapeableFile().getNavigationActions().add(navigationAction);

			//resequence all panels
			ape.setMessage("RESEQUENCE_NAVIGATIONACTION_PANELS");
			getParentController().handleAppEvent(ape);
		}
		else
		{
			//route everything else to the parent
			getParentController().handleAppEvent(ape);
		}
	}
}
