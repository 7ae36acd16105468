package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.garvotra.scraper.ScrapingSessionState;

import java.io.IOException;
import java.util.HashSet;

/**
 * Performs a navigation action on one matched HTML element.
 */
public abstract class NavigationActionDoer
{
	private HtmlElement htmlElement = null;
	private HashSet<FormParameter> formParametersToSet = null;

	/**
	 * Performs the action and returns the resulting page (null when there is no element to act on).
	 * @param scrapingSessionState The current state of the scraping session, used to resolve variables.
	 * @param enableJavaScript Whether or not to enable JavaScript execution.
	 */
	public abstract HtmlPage doAction(ScrapingSessionState scrapingSessionState, boolean enableJavaScript) throws IOException;

	public HtmlElement getHtmlElement()
	{
		return htmlElement;
	}

	public void setHtmlElement(HtmlElement htmlElement)
	{
		this.htmlElement = htmlElement;
	}

	public HashSet<FormParameter> getFormParametersToSet()
	{
		return formParametersToSet;
	}

	public void setFormParametersToSet(HashSet<FormParameter> formParametersToSet)
	{
		this.formParametersToSet = formParametersToSet;
	}

	/**
	 * Releases the element and the parameters once the doer has been used.
	 */
	public void reset()
	{
		setHtmlElement(null);
		setFormParametersToSet(null);
	}
}
