package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.garvotra.scraper.ScrapeableFile;

import org.apache.log4j.Logger;

/**
 * Navigation action that clicks a single HTML element; its type code is 3.
 */
public class ClickNavigationAction extends NavigationAction
{
	/** Logger for this class. */
	public static Logger log =  Logger.getLogger(ClickNavigationAction.class);

	////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Default constructor.
	 */

	public ClickNavigationAction()
	{}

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
		// A new array is built on each call, so a caller can change the returned array without
		// affecting later calls. "text anywhere" has a space, so it cannot be an HTML attribute
		// name.
		String[] attributes =
		{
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
	 * Parameterized constructor.
	 * @param scrapeableFile The ScrapeableFile object that is the source of the click action.
	 */

	public ClickNavigationAction(ScrapeableFile scrapeableFile)
	{
		setScrapeableFile(scrapeableFile);
		// Starts with the criteria "name=" with no value after it.
		setCriteria("name=");
	}

	/**
	 * Parameterized constructor.
	 * @param navigationActionID The ID of the click action.
	 * @param scrapeableFile The ScrapeableFile object that is the source of the click action.
	 * @param name The name of the click action.
	 * @param targetScrapeableFile The ScrapeableFile object that is the target of the click action.
	 * @param criteria The navigation criteria for the source HTML element.
	 * @param formParametersToSet A string of form parameters to set.
	 * @param invokedFromScript Flag that is set if the click action was invoked from a script.
	 * @param sequence For action chains, the sequence of this action in the chain.
	 */

	public ClickNavigationAction(
		int navigationActionID, 
		ScrapeableFile scrapeableFile,
		String name, 
		ScrapeableFile targetScrapeableFile, 
		String criteria,
		String formParametersToSet, 
		boolean invokedFromScript, 
		int sequence)	
	{
		// formParametersToSet is accepted but not stored, unlike in FormNavigationAction.
		setID(navigationActionID);
		setScrapeableFile(scrapeableFile);
		setName(name);
		setTargetScrapeableFile(targetScrapeableFile);
		setCriteria(criteria);						
		setInvokedFromScript(invokedFromScript);
		setSequence(sequence);			
	}

	/**
	 * Copy constructor.
	 * @param textEntryNavigationAction The ClickNavigationAction instance to copy.
	 */

	public ClickNavigationAction(ClickNavigationAction textEntryNavigationAction)
	{
		// Copies the same fields the parameterized constructor sets; the HTML element identifier
		// is not copied.
		setID(textEntryNavigationAction.getID());
		setScrapeableFile(textEntryNavigationAction.getScrapeableFile());
		setName(textEntryNavigationAction.getName());
		setTargetScrapeableFile(textEntryNavigationAction.getTargetScrapeableFile());
		setCriteria(textEntryNavigationAction.getCriteria());						
		setInvokedFromScript(textEntryNavigationAction.getInvokedFromScript());
		setSequence(textEntryNavigationAction.getSequence());
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Public Non-Static Methods
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Given an HtmlElement, returns an appropriate NavigationActionDoer object.  
	 * @param htmlElement An HtmlElement.
	 * @return An appropriate NavigationActionDoer object for the specified HtmlElement. 
	 */

	@Override
	protected NavigationActionDoer getNavigationActionDoerForHtmlElement(HtmlElement htmlElement)
	{
		// A new doer is built for each element, bound to that element.
		return new ClickNavigationActionDoer(htmlElement);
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
		// Click actions report 3; form actions report 1.
		return 3;
	}
	
}
