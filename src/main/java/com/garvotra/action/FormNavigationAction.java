package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.garvotra.scraper.ScrapeableFile;

import org.apache.log4j.Logger;

/**
 * Navigation action that fills form fields and then submits; its type code is 1.
 */
public class FormNavigationAction extends NavigationAction
{
	/** Logger for this class. */
	public static Logger log =  Logger.getLogger(FormNavigationAction.class);

	////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Default constructor.
	 */

	public FormNavigationAction()
	{}

	/**
	 * Parameterized constructor.
	 * @param scrapeableFile The ScrapeableFile object that is the source of the form action.
	 */

	public FormNavigationAction(ScrapeableFile scrapeableFile)
	{
		setScrapeableFile(scrapeableFile);
		// Starts with the criteria "name=" with no value after it, the same as a click action.
		setCriteria("name=");
	}

	/**
	 * Parameterized constructor. 
	 * @param navigationActionID The ID of the form action.
	 * @param scrapeableFile The ScrapeableFile object that is the source of the form action.
	 * @param name The name of the form action.
	 * @param targetScrapeableFile The ScrapeableFile object that is the target of the form action.
	 * @param criteria The navigation criteria for the source HTML element.
	 * @param formParametersToSet A string of form parameters to set.
	 * @param invokedFromScript Flag that is set if the form action was invoked from a script.
	 * @param sequence For action chains, the sequence of this action in the chain.
	 */

	public FormNavigationAction(
		int navigationActionID, 
		ScrapeableFile scrapeableFile,
		String name, 
		ScrapeableFile targetScrapeableFile, 
		String criteria,
		String formParametersToSet, 
		boolean invokedFromScript, 
		int sequence)	
	{
		setID(navigationActionID);
		setScrapeableFile(scrapeableFile);
		setName(name);
		setTargetScrapeableFile(targetScrapeableFile);
		setCriteria(criteria);						
		setInvokedFromScript(invokedFromScript);
		setSequence(sequence);
		// Unlike the click action, the form parameters are kept, because the doer needs them to
		// fill the form.
		setFormParametersToSet(formParametersToSet);
	}

	/**
	 * Copy constructor.
	 * @param formNavigationAction The FormNavigationAction instance to copy.
	 */

	public FormNavigationAction(FormNavigationAction formNavigationAction)
	{
		// Copies the form parameters and the HTML element identifier as well as the common fields.
		setID(formNavigationAction.getID());
		setScrapeableFile(formNavigationAction.getScrapeableFile());
		setName(formNavigationAction.getName());
		setTargetScrapeableFile(formNavigationAction.getTargetScrapeableFile());
		setCriteria(formNavigationAction.getCriteria());						
		setInvokedFromScript(formNavigationAction.getInvokedFromScript());
		setSequence(formNavigationAction.getSequence());
		setFormParametersToSet(formNavigationAction.getFormParametersToSet());
		setHtmlElementIdentifier(formNavigationAction.getHtmlElementIdentifier());
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Public Non-Static Methods
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns an array of supported HTML tag attributes.  Useful for,
	 * but not limited to, populating combo boxes.
	 * 
	 * @return An array of supported HTML tag attributes.
	 */

	@Override
	public String[] getAttributes()
	{
		// Same as the click action's list, plus "action". A new array is returned on each call.
		String[] attributes =
		{ 
		    "action",
		    "href",
		    "id",
			"name",
		    "src",
			"text anywhere",
			"value"
		};

		return attributes;
	}

	/**
	 * Given an HtmlElement, returns an appropriate NavigationActionDoer object.  
	 * @param htmlElement An HtmlElement.
	 * @return An appropriate NavigationActionDoer object for the specified HtmlElement. 
	 */

	@Override
	protected NavigationActionDoer getNavigationActionDoerForHtmlElement(HtmlElement htmlElement)
	{
		// The doer receives the parameters as a set, which it uses to fill the form before
		// submitting.
		return new FormNavigationActionDoer(htmlElement, getFormParametersToSetAsSet());
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Public Non-Static Get Methods
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the navigation action type.
	 *	@return The navigation action type.
	 */
	
	@Override
	public int getNavigationActionType() 
	{
		return 1;
	}
	
}
