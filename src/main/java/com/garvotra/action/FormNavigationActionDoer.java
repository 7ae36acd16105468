package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.HtmlCheckBoxInput;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlHiddenInput;
import com.gargoylesoftware.htmlunit.html.HtmlImageInput;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlPasswordInput;
import com.gargoylesoftware.htmlunit.html.HtmlRadioButtonInput;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;
import com.gargoylesoftware.htmlunit.html.HtmlTextArea;
import com.gargoylesoftware.htmlunit.html.HtmlTextInput;
import com.gargoylesoftware.htmlunit.html.SubmittableElement;
import com.garvotra.scraper.ScrapingSessionState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Fills matching form fields from a set of parameters, then submits by pressing Enter in a text
 * input or by clicking.
 */
public class FormNavigationActionDoer extends NavigationActionDoer
{
	/** Logger for this class. */
	public static Logger log =  Logger.getLogger(FormNavigationActionDoer.class);	

	////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Parameterized constructor.
	 */

	public FormNavigationActionDoer(HtmlElement htmlElement, HashSet<FormParameter> formParametersToSet)
	{
		setHtmlElement(htmlElement);
		// A null set is allowed; the form is then submitted with no fields changed.
		setFormParametersToSet(formParametersToSet);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Public Non-Static Methods
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Prepares an HTML form for submission --
	 * given a set of form parameters to set, loops
	 * through all form parameters and sets them
	 * appropriately.
	 * @param scrapingSessionState The current state of the scraping session.
	 */

	public void prepareFormForSubmission(ScrapingSessionState scrapingSessionState)
	{
		// Are we prepping a form that has no parameters to set?
		if (getFormParametersToSet() == null)
		{
			// The element is still clicked or typed into after this return; only the filling is
			// skipped.
			return;
		}

		// HashSet order is unspecified, so if two parameters match the same field, which value is
		// applied last cannot be predicted.
		for (FormParameter formParameter : getFormParametersToSet())
		{
			// Resolve the variables.
			String formParameterName = scrapingSessionState.resolveVariables(formParameter.getName());
			// Session variables in both the name and the value are resolved here, when the form is
			// submitted.
			String formParameterValue = scrapingSessionState.resolveVariables(formParameter.getValue());

			// Get a handle to the form that needs to be dealt with.
			// If the HtmlElement that started the form-based
			// navigation action is an HtmlForm, then use that.
			// Otherwise, retrieve the form enclosing that element.

			HtmlElement htmlElement = getHtmlElement();

			if (!(htmlElement instanceof HtmlForm))
			{
				// Null when the element is not inside a form.
				htmlElement = getHtmlElement().getEnclosingForm();
			}

			// Also false for null, so a parameter is skipped without error when no form can be
			// found.
			if (htmlElement instanceof HtmlForm)
			{
				HtmlForm htmlForm = (HtmlForm)htmlElement;
				// Matching is case-insensitive and by substring. For example, parameter "q"
				// matches fields named "q", "Query" and "sq".
				Set<SubmittableElement> submittableElements = getHtmlElements(htmlForm, formParameterName);


				for (SubmittableElement submittableElement : submittableElements)
				{
					// Checkboxes and radio buttons are only ever checked, never unchecked; those
					// whose value differs from the parameter stay as they were. Input types not
					// named below are left unchanged.
					if (submittableElement != null && (submittableElement instanceof HtmlInput || submittableElement instanceof HtmlSelect || submittableElement instanceof HtmlTextArea))
					{
                        // Are we dealing with a radio button?
                        // If yes, check the box if and only if its value matches the form parameter's value.                        
						if ((submittableElement instanceof HtmlRadioButtonInput) && (((HtmlRadioButtonInput)submittableElement).getValueAttribute().equals(formParameterValue)))
						{
                        	((HtmlRadioButtonInput)submittableElement).setChecked(true);
						}
                        // Or a checkbox?  
                        // If yes, check the box if and only if its value matches the form parameter's value.
                        else if ((submittableElement instanceof HtmlCheckBoxInput) && (((HtmlCheckBoxInput)submittableElement).getValueAttribute().equals(formParameterValue)))
						{
							((HtmlCheckBoxInput)submittableElement).setChecked(true);	
						}
                        // Or something else?						
						else if (submittableElement instanceof HtmlSelect)
						{
                            ((HtmlSelect)submittableElement).setSelectedAttribute(formParameterValue, true);
						}						
                        // Or something else?	
						else if (submittableElement instanceof HtmlTextArea)
						{
                            ((HtmlTextArea)submittableElement).setText(formParameterValue);						
						}
                        // Or something else?							
						else if (submittableElement instanceof HtmlHiddenInput || submittableElement instanceof HtmlPasswordInput || submittableElement instanceof HtmlTextInput)
						{
							((HtmlInput) submittableElement).setValueAttribute(formParameterValue);
						}	                       
					}
				}
			}
		}		
	}

	/**
	 * Retrieves the elements within an HtmlForm that have a name containing the specified  
     * name (case-insensitive), trying each supported tag in turn.	 	 
	 */

	private Set<SubmittableElement> getHtmlElements(HtmlForm htmlForm, String name)
	{
		// Tags are tried in the order a, input, image, select, textarea, and the first tag with
		// any match wins. For example, for parameter "city", an input named "city" hides a select
		// named "city_list".
		Set<SubmittableElement> submittableElements = null;
		
		submittableElements = getHtmlElements(htmlForm, "a", name);

		// Did we find anchors?
		if (submittableElements.size() > 0)
		{
			return submittableElements;
		}
		
		// Otherwise...
		submittableElements = getHtmlElements(htmlForm, "input", name);

		// Did we find elements?
		if (submittableElements.size() > 0)
		{
			return submittableElements;
		}
		
		// Otherwise...
		submittableElements = getHtmlElements(htmlForm, "image", name);

		// Did we find elements?
		if (submittableElements.size() > 0)
		{
			return submittableElements;
		}

		// Otherwise...
		submittableElements = getHtmlElements(htmlForm, "select", name);

		// Did we find elements?
		if (submittableElements.size() > 0)
		{
			return submittableElements;
		}
		
		// Otherwise...
		submittableElements = getHtmlElements(htmlForm, "textarea", name);

		// Did we find elements?
		if (submittableElements.size() > 0)
		{
			return submittableElements;
		}			
		
		// Empty when no tag matched, so the caller's loop does nothing for this parameter.
		return submittableElements;		
	}	

	/**
	 * Retrieves the elements with the specified tag within an HtmlForm that have a name containing the specified  
     * name (case-insensitive).	 	 
	 */

	private Set<SubmittableElement> getHtmlElements(HtmlForm htmlForm, String tagName, String name)
	{
		HashSet<SubmittableElement> submittableElements = new HashSet<SubmittableElement>();

		// Searches every element with this tag inside the form.
		List inputElements = htmlForm.getHtmlElementsByTagName(tagName);
		Iterator iterator = inputElements.iterator();
		HtmlElement htmlElement = null;

		while (iterator.hasNext()) 
		{
			htmlElement = (HtmlElement)iterator.next();

			// Only inputs, selects and textareas can pass this test; other elements with the tag
			// are ignored.
			if (htmlElement instanceof HtmlInput && ((HtmlInput) htmlElement).getNameAttribute().toUpperCase().indexOf(name.toUpperCase()) != -1 || 
				htmlElement instanceof HtmlImageInput && ((HtmlImageInput) htmlElement).getNameAttribute().toUpperCase().indexOf(name.toUpperCase()) != -1 ||
				htmlElement instanceof HtmlSelect && ((HtmlSelect) htmlElement).getNameAttribute().toUpperCase().indexOf(name.toUpperCase()) != -1 ||
				htmlElement instanceof HtmlTextArea && ((HtmlTextArea) htmlElement).getNameAttribute().toUpperCase().indexOf(name.toUpperCase()) != -1) 
			{
				// Kept in a set, so an element is added only once.
				submittableElements.add((SubmittableElement)htmlElement);
			}
		}

		return submittableElements;
	}	

  	/**
	 * Performs the specific action that this class represents.
	 * @param scrapingSessionState The current state of the scraping session.
	 * @param enableJavaScript Whether or not to enable JavaScript execution.	
	 * @return An HtmlPage object, if applicable for this type of action; will return null if there is no htmlElement to operate on. 	
	 * @throws IOException 
	 */

	@Override
	public HtmlPage doAction(ScrapingSessionState scrapingSessionState, boolean enableJavaScript) throws IOException
	{		
		// With no element, the form is neither filled nor submitted.
		if (getHtmlElement() == null)
		{	
			return null;
		}

		// The guard avoids building the message string when debug logging is off.
		if (log.isDebugEnabled())
		{
			log.debug("Element: " + getHtmlElement());
		}

		// Either enable or disable JavaScript, depending on what we were told to do
		getHtmlElement().getPage().getWebClient().getOptions().setJavaScriptEnabled(enableJavaScript);

		// Prepare the form/page for submission.
		prepareFormForSubmission(scrapingSessionState);

		// The fields are filled before this step, so the submission carries the new values. A text
		// input submits by typing a newline.
		if (getHtmlElement() instanceof HtmlTextInput)
		{       	
			// Type the '\n' char which submits the form and represent the response. 
			return (HtmlPage) getHtmlElement().type('\n');    		
		}
		else
		{	    	
			// Any other element is clicked. The cast fails with ClassCastException if the result
			// is not an HTML page.
			return (HtmlPage) getHtmlElement().click();
		}
	}
	
}
