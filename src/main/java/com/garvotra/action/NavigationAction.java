package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.garvotra.business.BNavigationAction;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSessionState;
import com.garvotra.view.ViewNavigationAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A navigation action of a scrapeable file: it finds HTML elements on the scraped page by criteria
 * ("attribute=value") and acts on each of them (type 1 form, 2 text entry, 3 click, 4 list
 * selection). With a target scrapeable file, the target is scraped from the page the action leads
 * to; otherwise the action is performed in place.
 * <P>
 * The form parameters to set of a form action are stored as one string of URL-encoded "name=value"
 * pairs joined by "&" (UTF-8); text entry and list selection store their value as it is.
 * Actions are ordered by sequence.
 */
public abstract class NavigationAction implements Comparable
{
	/** Logger for this class. */
	public static Logger log = Logger.getLogger(NavigationAction.class);

	private static final String ENCODING = "UTF-8";

	private int navigationActionID = -1;
	private ScrapeableFile scrapeableFile = null;
	private String name = null;
	private ScrapeableFile targetScrapeableFile = null;
	private String targetScrapeableFileName = null;
	private String criteria = null;
	private boolean invokedFromScript = false;
	private int sequence = -1;
	private String formParametersToSet = null;
	private HtmlElementIdentifier htmlElementIdentifier = null;
	private ViewNavigationAction view = null;

	////////////////////////////////////////////////////////////////////////////////////
	// Abstract Methods
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the HTML tag attributes by which elements can be identified for this action.
	 */
	public abstract String[] getAttributes();

	/**
	 * Returns the doer that performs this action on the given element.
	 */
	protected abstract NavigationActionDoer getNavigationActionDoerForHtmlElement(HtmlElement htmlElement);

	/**
	 * Returns the navigation action type: 1 form, 2 text entry, 3 click, 4 list selection.
	 */
	public abstract int getNavigationActionType();

	////////////////////////////////////////////////////////////////////////////////////
	// Public Non-Static Methods
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Finds the elements of the page that match the criteria (session variables resolved) and
	 * returns one doer per element, in document order. Empty for a null page.
	 */
	public List<NavigationActionDoer> getNavigationActionDoers(HtmlPage htmlPage, ScrapingSessionState scrapingSessionState)
	{
		List<NavigationActionDoer> navigationActionDoers = new ArrayList<NavigationActionDoer>();
		if (htmlPage == null)
		{
			return navigationActionDoers;
		}
		String resolvedCriteria = getCriteria();
		if (scrapingSessionState != null && resolvedCriteria != null)
		{
			resolvedCriteria = scrapingSessionState.resolveVariables(resolvedCriteria);
		}
		HtmlElementIdentifier identifier = new HtmlElementIdentifier(resolvedCriteria);
		for (HtmlElement htmlElement : identifier.getMatchingElements(htmlPage))
		{
			navigationActionDoers.add(getNavigationActionDoerForHtmlElement(htmlElement));
		}
		if (log.isDebugEnabled())
		{
			log.debug("Navigation action \"" + getName() + "\" (" + resolvedCriteria + ") matched " + navigationActionDoers.size() + " element(s).");
		}
		return navigationActionDoers;
	}

	/**
	 * Saves the action; a new action gets its ID here.
	 */
	public void save()
	{
		// A target file that has not been saved yet (e.g. in a new or imported session, whose files
		// are saved in no set order) is saved first, so that its ID is stored.
		if (getTargetScrapeableFile() != null && getTargetScrapeableFile().getID() == -1)
		{
			getTargetScrapeableFile().save();
		}
		setID(BNavigationAction.setNavigationAction(getID(),
			(getScrapeableFile() == null ? -1 : getScrapeableFile().getID()),
			getName(), getNavigationActionType(),
			(getTargetScrapeableFile() == null ? -1 : getTargetScrapeableFile().getID()),
			getCriteria(), getFormParametersToSet(), getInvokedFromScript(), getSequence()));
	}

	/**
	 * Deletes the stored action.
	 */
	public void delete()
	{
		BNavigationAction.deleteNavigationAction(getID());
	}

	/**
	 * Orders actions by sequence.
	 */
	public int compareTo(Object object)
	{
		NavigationAction navigationAction = (NavigationAction)object;
		if (getSequence() < navigationAction.getSequence())
		{
			return -1;
		}
		if (getSequence() > navigationAction.getSequence())
		{
			return 1;
		}
		return 0;
	}

	public String toString()
	{
		return getName();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Form parameters
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the form parameters to set as a set.
	 */
	public HashSet<FormParameter> getFormParametersToSetAsSet()
	{
		return new HashSet<FormParameter>(getFormParametersToSetAsList());
	}

	/**
	 * Returns the value to enter or to select (text entry and list selection keep their value as
	 * the whole stored string).
	 */
	public String getFormParametersToSetAsSingleValue()
	{
		return getFormParametersToSet();
	}

	public int getNumFormParametersToSet()
	{
		return getFormParametersToSetAsList().size();
	}

	/**
	 * Returns the form parameter in the given row (0-based), or null.
	 */
	public FormParameter getFormParameterToSet(int row)
	{
		List<FormParameter> formParameters = getFormParametersToSetAsList();
		if (row < 0 || row >= formParameters.size())
		{
			return null;
		}
		return formParameters.get(row);
	}

	public void addFormParameterToSet(String name, String value)
	{
		List<FormParameter> formParameters = getFormParametersToSetAsList();
		formParameters.add(new FormParameter(name, value));
		setFormParametersToSetFromList(formParameters);
	}

	public void setFormParameterToSetName(int row, String name)
	{
		List<FormParameter> formParameters = getFormParametersToSetAsList();
		if (row < 0 || row >= formParameters.size())
		{
			return;
		}
		formParameters.get(row).setName(name);
		setFormParametersToSetFromList(formParameters);
	}

	public void setFormParameterToSetValue(int row, String value)
	{
		List<FormParameter> formParameters = getFormParametersToSetAsList();
		if (row < 0 || row >= formParameters.size())
		{
			return;
		}
		formParameters.get(row).setValue(value);
		setFormParametersToSetFromList(formParameters);
	}

	public void removeFormParameterToSet(int row)
	{
		List<FormParameter> formParameters = getFormParametersToSetAsList();
		if (row < 0 || row >= formParameters.size())
		{
			return;
		}
		formParameters.remove(row);
		setFormParametersToSetFromList(formParameters);
	}

	/**
	 * Parses the stored string into its parameters, in stored order.
	 */
	private List<FormParameter> getFormParametersToSetAsList()
	{
		List<FormParameter> formParameters = new ArrayList<FormParameter>();
		if (formParametersToSet == null || formParametersToSet.length() == 0)
		{
			return formParameters;
		}
		String[] pairs = formParametersToSet.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			if (pairs[i].length() == 0)
			{
				continue;
			}
			int index = pairs[i].indexOf('=');
			String pairName = (index == -1 ? pairs[i] : pairs[i].substring(0, index));
			String pairValue = (index == -1 ? "" : pairs[i].substring(index + 1));
			formParameters.add(new FormParameter(decode(pairName), decode(pairValue)));
		}
		return formParameters;
	}

	private void setFormParametersToSetFromList(List<FormParameter> formParameters)
	{
		StringBuilder sb = new StringBuilder();
		for (FormParameter formParameter : formParameters)
		{
			if (sb.length() > 0)
			{
				sb.append('&');
			}
			sb.append(encode(formParameter.getName())).append('=').append(encode(formParameter.getValue()));
		}
		setFormParametersToSet(sb.toString());
	}

	private static String encode(String text)
	{
		try
		{
			return URLEncoder.encode(text == null ? "" : text, ENCODING);
		}
		catch (UnsupportedEncodingException uee)
		{
			return text;
		}
	}

	private static String decode(String text)
	{
		try
		{
			return URLDecoder.decode(text, ENCODING);
		}
		catch (Exception e)
		{
			return text;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Get and Set Methods
	////////////////////////////////////////////////////////////////////////////////////

	public int getID()
	{
		return navigationActionID;
	}

	public void setID(int navigationActionID)
	{
		this.navigationActionID = navigationActionID;
	}

	public ScrapeableFile getScrapeableFile()
	{
		return scrapeableFile;
	}

	public void setScrapeableFile(ScrapeableFile scrapeableFile)
	{
		this.scrapeableFile = scrapeableFile;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ScrapeableFile getTargetScrapeableFile()
	{
		return targetScrapeableFile;
	}

	public void setTargetScrapeableFile(ScrapeableFile targetScrapeableFile)
	{
		this.targetScrapeableFile = targetScrapeableFile;
	}

	/**
	 * Returns the name of the target scrapeable file (kept on export and import, where the target
	 * object is looked up again by name).
	 */
	public String getTargetScrapeableFileName()
	{
		if (targetScrapeableFile != null)
		{
			return targetScrapeableFile.getName();
		}
		return targetScrapeableFileName;
	}

	public void setTargetScrapeableFileName(String targetScrapeableFileName)
	{
		this.targetScrapeableFileName = targetScrapeableFileName;
	}

	public String getCriteria()
	{
		return criteria;
	}

	public void setCriteria(String criteria)
	{
		this.criteria = criteria;
	}

	public boolean getInvokedFromScript()
	{
		return invokedFromScript;
	}

	public void setInvokedFromScript(boolean invokedFromScript)
	{
		this.invokedFromScript = invokedFromScript;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public String getFormParametersToSet()
	{
		return formParametersToSet;
	}

	public void setFormParametersToSet(String formParametersToSet)
	{
		this.formParametersToSet = formParametersToSet;
	}

	public HtmlElementIdentifier getHtmlElementIdentifier()
	{
		return htmlElementIdentifier;
	}

	public void setHtmlElementIdentifier(HtmlElementIdentifier htmlElementIdentifier)
	{
		this.htmlElementIdentifier = htmlElementIdentifier;
	}

	public ViewNavigationAction getView()
	{
		return view;
	}

	public void setView(ViewNavigationAction view)
	{
		this.view = view;
	}
}
