package com.garvotra.model;

import com.garvotra.action.NavigationAction;
import com.garvotra.hmvc.AbstractModel;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.scraper.ScrapeableFile;

import org.apache.log4j.Category;

/**
 * This class represents the model for one navigation action of a scrapeable file.
 */
public class ModelNavigationAction extends AbstractModel {

	/**
	 * A reference to the logger for this class.
	 */
	public static Category log = Category.getInstance(ModelNavigationAction.class.getName());

	/**
	 * The navigation action this model holds.
	 */
	private NavigationAction currentNavigationAction = null;

	/**
	 * Constructor.
	 */
	public ModelNavigationAction() {

	}

	/**
	 * This method handles the model related events for the navigation action. The setters assume
	 * SET_NAVIGATIONACTION has already supplied an action.
	 *
	 * @param ape The application event object that holds the information for the event that occurred.
	 */
	@Override
	public void handleAppEvent(AppEvent ape) {
		if ("SET_NAVIGATIONACTION".equals(ape.getMessage())) {
			currentNavigationAction = (NavigationAction)ape.getData("NAVIGATIONACTION");
		} else if ("GET_CURRENT_NAVIGATIONACTION".equals(ape.getMessage())) {
			ape.setData("NAVIGATIONACTION", currentNavigationAction);
		} else if ("SET_NAVIGATIONACTION_NAME".equals(ape.getMessage())) {
			currentNavigationAction.setName((String)ape.getData("NAME"));
		} else if ("SET_CRITERIA".equals(ape.getMessage())) {
			currentNavigationAction.setCriteria((String)ape.getData("CRITERIA"));
		} else if ("SET_TARGET_SCRAPEABLEFILE".equals(ape.getMessage())) {
			// A null target means the action acts on the page in place.
			currentNavigationAction.setTargetScrapeableFile((ScrapeableFile)ape.getData("TARGET_SCRAPEABLEFILE"));
		} else if ("SET_INVOKED_FROM_SCRIPT".equals(ape.getMessage())) {
			currentNavigationAction.setInvokedFromScript(((Boolean)ape.getData("INVOKED_FROM_SCRIPT")).booleanValue());
		} else if ("SET_FORM_PARAMETERS_TO_SET".equals(ape.getMessage())) {
			currentNavigationAction.setFormParametersToSet((String)ape.getData("FORM_PARAMETERS_TO_SET"));
		} else if ("SET_SEQUENCE".equals(ape.getMessage())) {
			// Throws NumberFormatException if the sequence text is not an integer.
			currentNavigationAction.setSequence(Integer.parseInt(String.valueOf(ape.getData("SEQUENCE"))));
		} else {
			getController().handleAppEvent(ape);
		}
	}

}
