package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Identifies HTML elements by criteria of the form "attribute=value", e.g. "name=q" or "id=main".
 * The pseudo attribute "text anywhere" matches the innermost elements whose text contains the value.
 */
public class HtmlElementIdentifier
{
	/** Logger for this class. */
	public static Logger log = Logger.getLogger(HtmlElementIdentifier.class);

	/** The pseudo attribute that matches on the text of an element. */
	public static final String TEXT_ANYWHERE = "text anywhere";

	private String attribute = null;
	private String value = null;

	/**
	 * Parses the criteria. The attribute is everything before the first "=", the value everything
	 * after it. Criteria without "=" are taken as text to find anywhere.
	 */
	public HtmlElementIdentifier(String criteria)
	{
		if (criteria == null)
		{
			criteria = "";
		}
		int index = criteria.indexOf('=');
		if (index == -1)
		{
			setAttribute(TEXT_ANYWHERE);
			setValue(criteria);
		}
		else
		{
			setAttribute(criteria.substring(0, index).trim());
			setValue(criteria.substring(index + 1));
		}
	}

	public String getAttribute()
	{
		return attribute;
	}

	public void setAttribute(String attribute)
	{
		this.attribute = attribute;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Returns the criteria string ("attribute=value") for these settings.
	 */
	public String getCriteria()
	{
		return attribute + "=" + (value == null ? "" : value);
	}

	/**
	 * Returns the elements of the page, in document order, that match. An empty list for a null page.
	 */
	public List<HtmlElement> getMatchingElements(HtmlPage htmlPage)
	{
		List<HtmlElement> htmlElements = new ArrayList<HtmlElement>();
		if (htmlPage == null || attribute == null || value == null)
		{
			return htmlElements;
		}
		for (HtmlElement htmlElement : htmlPage.getHtmlElementDescendants())
		{
			if (matches(htmlElement))
			{
				htmlElements.add(htmlElement);
			}
		}
		return htmlElements;
	}

	/**
	 * Tells whether the element matches. For "text anywhere", only an element none of whose child
	 * elements contains the text matches, so the enclosing elements are not returned as well.
	 */
	public boolean matches(HtmlElement htmlElement)
	{
		if (TEXT_ANYWHERE.equalsIgnoreCase(attribute))
		{
			if (value.length() == 0 || htmlElement.asText().indexOf(value) == -1)
			{
				return false;
			}
			for (DomElement child : htmlElement.getChildElements())
			{
				if (child.asText().indexOf(value) != -1)
				{
					return false;
				}
			}
			return true;
		}
		return htmlElement.hasAttribute(attribute) && htmlElement.getAttribute(attribute).equals(value);
	}

	public String toString()
	{
		return getCriteria();
	}
}
