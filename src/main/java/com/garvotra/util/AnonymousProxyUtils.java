/*
 * Calls the anonymization proxy service over HTTP GET to count, configure, spawn and terminate
 * proxy instances, with helper threads that run two of these calls and report to a Swing label.
 * Each request carries the value of BScrapingSession.getLE() and a password from the settings
 * properties, URL-encoded with the default character set. Every request method reads the response
 * as lines: a first line "error:" signals failure, a third line "noaccount" becomes the fixed
 * no-account message, and otherwise the second line becomes the exception message. The threads
 * compare exception messages with that fixed message to choose which dialog to show.
 */
package com.garvotra.util;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.exception.AnonymousProxyException;

import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class AnonymousProxyUtils
{
	private static Logger log = Logger.getLogger(AnonymousProxyUtils.class);
	
	/**
	 * Address of the service information page; it appears in the no-account log message and is
	 * what the threads open in the browser when the user answers yes.
	 */
	public static String anonymousProxyInfoURL = "http://community.vendor.example/Anonymization";
	/**
	 * Thrown as the exact exception message for "noaccount" responses, and the threads identify
	 * that case by string equality against it, so its text must not be altered where it is thrown.
	 */
	public static String noAnonymousProxyAccountLogMessage = "It appears that you are not signed up for the Acme anonymization service. If you are interested in learning about this service visit " + anonymousProxyInfoURL;
	public static String noAnonymousProxyAccountPopUpMessage = "It appears that you are not signed up for the Acme anonymization service. Would you like to learn about this service?";
	
	/**
	 * Public and lazily created by the getter below, so code that reads the field directly can see
	 * null before the first getter call.
	 */
	public static Vector automaticAnonymizationProxyServers = null;
	
	/**
	 * Returns the shared list of automatic anonymization proxy servers,
	 * creating it if it doesn't exist yet.
	 */
	public static Vector getAutomaticAnonymizationProxyServersVector()
	{
		if(automaticAnonymizationProxyServers == null)
		{
			automaticAnonymizationProxyServers = new Vector();
		}
		
		return automaticAnonymizationProxyServers;
	}
	
	/**
	 * Fetches the number of proxy servers in the user's account
	 * of the anonymization service.
	 * @return the number of proxies.
	 */
	public static int getNumProxies()
		throws AnonymousProxyException
	{
		// A missing value becomes the empty string before it is encoded into the query.
		String email = General.nullToEmptyString(BScrapingSession.getLE());
		String password = Settings.getProperties().getProperty("AnonymousProxyPassword");

		String request = Settings.getAnonymizationURLPrepend() + "/screen-scraper/proxy/get_num_proxies/"+
							 "?registered_email=" + General.encode(email, Settings.getDefaultCharacterSet()) +
							 "&password=" + General.encode(password, Settings.getDefaultCharacterSet());

		String responseBody;
		
		try
		{
			responseBody = General.makeGETRequest(request);
		}
		catch(Exception e)
		{
			throw new AnonymousProxyException("Failed to spawn the proxies.  The error message was: "+e.getMessage(), e);
		}

		// Rejecting blank bodies first means the split below yields at least one element, so
		// response[0] always exists.
		if (responseBody == null || responseBody.trim().length() < 1)
		{
			throw new AnonymousProxyException("Blank response from server.");
		}
		
		// A body of "error:\nWrong password" throws "Wrong password"; "error:\nx\nnoaccount"
		// throws the no-account message; "error:" alone throws the generic message.
		String[] response = responseBody.split("\n");

		// The lower-casing makes "ERROR:" match as well.
		if (response[0].toLowerCase().equals("error:"))
		{
			if(response.length > 2 && response[2].equals("noaccount"))
			{
				throw new AnonymousProxyException(noAnonymousProxyAccountLogMessage);
			}
			else
			{
				if(response.length > 1)
				{
					throw new AnonymousProxyException(response[1]);
				}
				else
				{
					throw new AnonymousProxyException("Could not get the number of proxies.");
				}
			}
		}

		// A non-numeric first line makes parseInt throw NumberFormatException, which is
		// wrapped in AnonymousProxyException.
		try
		{
			// A successful body such as "3\n" yields 3; only the first line is used.
			return Integer.parseInt(response[0]);
		}
		catch(NumberFormatException e)
		{
			throw new AnonymousProxyException("Could not get the number of proxies.", e);
		}
	}
	
	/**
	 * Updates the user's anonymization proxy server settings.
	 */
	public static void updateProxySettings()
		throws AnonymousProxyException
	{
		String email = General.nullToEmptyString(BScrapingSession.getLE());
		String password = Settings.getProperties().getProperty("AnonymousProxyPassword");
		// Both values are sent as text exactly as stored in the settings properties, without
		// validation here.
		String anonymousProxyAllowedIPs = Settings.getProperties().getProperty("AnonymousProxyAllowedIPs");
		String anonymousProxyMaxRunning = Settings.getProperties().getProperty("AnonymousProxyMaxRunning");
		
		String request = Settings.getAnonymizationURLPrepend() + "/screen-scraper/proxy/update_settings/"+
							 "?registered_email=" + General.encode(email, Settings.getDefaultCharacterSet()) +
							 "&password=" + General.encode(password, Settings.getDefaultCharacterSet()) +
		 					 "&ip_addresses_allowed_to_connect=" + General.encode(anonymousProxyAllowedIPs, Settings.getDefaultCharacterSet()) +
							 "&max_running_proxies=" + General.encode(anonymousProxyMaxRunning, Settings.getDefaultCharacterSet());

		String responseBody;
		
		try
		{
			responseBody = General.makeGETRequest(request);
		}
		catch(Exception e)
		{
			throw new AnonymousProxyException("Failed to update the proxy settings.  The error message was: "+e.getMessage(), e);
		}

		if (responseBody == null || responseBody.trim().length() < 1)
		{
			throw new AnonymousProxyException("Blank response from server.");
		}
		
		// Any first line other than "error:" counts as success; the rest of the body is ignored.
		String[] response = responseBody.split("\n");

		if (response[0].toLowerCase().equals("error:"))
		{
			if(response.length > 2 && response[2].equals("noaccount"))
			{
				throw new AnonymousProxyException(noAnonymousProxyAccountLogMessage);
			}
			else
			{
				if(response.length > 1)
				{
					throw new AnonymousProxyException(response[1]);
				}
				else
				{
					throw new AnonymousProxyException("Could not update proxy settings.");
				}
			}
		}
	}
	
	/**
	 * Takes down any running proxy instances.
	 */
	public static void terminateRunningProxies()
		throws AnonymousProxyException
	{
		String email = General.nullToEmptyString(BScrapingSession.getLE());
		String password = Settings.getProperties().getProperty("AnonymousProxyPassword");
		String request = Settings.getAnonymizationURLPrepend() + "/screen-scraper/proxy/terminate_instances/"+
							 "?registered_email=" + General.encode(email, Settings.getDefaultCharacterSet()) +
							 "&password=" + General.encode(password, Settings.getDefaultCharacterSet()) + "";

		String responseBody;
		
		try
		{
			responseBody = General.makeGETRequest(request);
		}
		catch(Exception e)
		{
			throw new AnonymousProxyException("Failed to terminate the proxies.  The error message was: "+e.getMessage(), e);
		}

		if (responseBody == null || responseBody.trim().length() < 1)
		{
			throw new AnonymousProxyException("Blank response from server.");
		}
		
		String[] response = responseBody.split("\n");

		// As in the other requests, a non-error first line is taken as success without further
		// checks.
		if (response[0].toLowerCase().equals("error:"))
		{
			if(response.length > 2 && response[2].equals("noaccount"))
			{
				throw new AnonymousProxyException(noAnonymousProxyAccountLogMessage);
			}
			else
			{
				if(response.length > 1)
				{
					throw new AnonymousProxyException(response[1]);
				}
				else
				{
					throw new AnonymousProxyException("Could not terminate proxies.");
				}
			}
		}
	}
	
	/**
	 * Spawn new instances of proxy servers.
	 * 
	 * @param numberOfInstances The total number of instances you want.
	 */
	public static void spawnProxyInstances(int numberOfInstances)
		throws AnonymousProxyException
	{
		String email = General.nullToEmptyString(BScrapingSession.getLE());
		String password = Settings.getProperties().getProperty("AnonymousProxyPassword");
		
		String request = Settings.getAnonymizationURLPrepend() + "/screen-scraper/proxy/spawn_instances/"+
							 "?registered_email=" + General.encode(email, Settings.getDefaultCharacterSet()) +
							 "&password=" + General.encode(password, Settings.getDefaultCharacterSet()) +
							 "&num_instances=" + General.encode(""+numberOfInstances, Settings.getDefaultCharacterSet()) +
							 "&instance_type=t1.micro";

		String responseBody;
		
		try
		{
			responseBody = General.makeGETRequest(request);
		}
		catch(Exception e)
		{
			throw new AnonymousProxyException("Failed to spawn the proxies.  The error message was: "+e.getMessage(), e);
		}

		if (responseBody == null || responseBody.trim().length() < 1)
		{
			throw new AnonymousProxyException("Blank response from server.");
		}
		
		String[] response = responseBody.split("\n");

		if (response[0].toLowerCase().equals("error:"))
		{
			if(response.length > 2 && response[2].equals("noaccount"))
			{
				throw new AnonymousProxyException(noAnonymousProxyAccountLogMessage);
			}
			else
			{
				if(response.length > 1)
				{
					throw new AnonymousProxyException(response[1]);
				}
				else
				{
					throw new AnonymousProxyException("Could not spawn proxies.");
				}
			}
		}
	}
	
	/**
	 * Fetches the number of running proxies and displays the information in the specified
	 * JLabel.
	 * 
	 * @param lblInstances The JLabel in which to display the information.
	 */
	public static void getNumberOfRunnigProxies(JLabel lblInstances)
	{
		// Returns at once; the label is set later from the new thread, after the network call
		// finishes.
		Thread temp = new GetNumberRunningProxies(lblInstances);
		temp.setName("numProxy");
		temp.setPriority(Thread.MIN_PRIORITY);
		temp.start();
	}
	
	/**
	 * Takes down all running proxies and updates the message inside of the JLabel with the
	 * results.
	 * 
	 * @param lblMessage The JLabel in which to put the results.
	 */
	public static void terminateRunningProxies(JLabel lblMessage)
	{
		// Overloads the no-argument terminateRunningProxies; this one runs that call on a
		// background thread and reports the outcome in the label.
		Thread temp = new TerminateRunningProxies(lblMessage);
		temp.setName("terminateProxies");
		temp.setPriority(Thread.MIN_PRIORITY);
		temp.start();
	}
	
	/**
	 * Responsible for asynchronously fetching the number of running proxies and
	 * refreshing the associated JLabel with the information.
	 */
	public static class GetNumberRunningProxies extends Thread
	{
		/**
		 * The label that the run method sets to the proxy count or to "Error".
		 */
		JLabel lblInstances;
		
		/**
		 * Private, so threads are created only through getNumberOfRunnigProxies, which also names
		 * them and lowers their priority.
		 */
		private GetNumberRunningProxies(JLabel lblInstances)
		{
			this.lblInstances = lblInstances;
		}
		
		@Override
		public void run()
		{
			try
			{
				int count = getNumProxies();
				lblInstances.setText(""+count);
			}
			catch(AnonymousProxyException e)
			{
				lblInstances.setText("Error");
				
				// The no-account case offers to open the information page; any other failure shows
				// the exception message in an error dialog.
				if(e.getMessage().equals(noAnonymousProxyAccountLogMessage))
				{
					if(JOptionPane.showConfirmDialog(General.getFrame(lblInstances), noAnonymousProxyAccountPopUpMessage, "Error retrieving the number of proxies", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					{
						General.openURLInNativeBrowser(anonymousProxyInfoURL);
					}
				}
				else
				{
					JOptionPane.showMessageDialog(General.getFrame(lblInstances), "There was an error while retrieving the number of proxies. The error was: "+e.getMessage(), "Error retrieving the number of proxies", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	/**
	 * Responsible for asynchronously taking down all instances and refreshing the
	 * associated JLabel with the information.
	 */
	public static class TerminateRunningProxies extends Thread
	{
		/**
		 * The label that the run method sets to "Proxies Terminated." or to "Error".
		 */
		JLabel lblMessage;
		
		private TerminateRunningProxies(JLabel lblMessage)
		{
			this.lblMessage = lblMessage;
		}
		
		@Override
		public void run()
		{
			try
			{
				// The label changes to the success text only when the call returns without an
				// exception.
				terminateRunningProxies();
				lblMessage.setText("Proxies Terminated.");
			}
			catch(AnonymousProxyException e)
			{
				lblMessage.setText("Error");
				
				// Same branching as in GetNumberRunningProxies: a yes/no prompt leading to the
				// information page for the no-account message, otherwise an error dialog with the
				// message.
				if(e.getMessage().equals(noAnonymousProxyAccountLogMessage))
				{
					if(JOptionPane.showConfirmDialog(General.getFrame(lblMessage), noAnonymousProxyAccountPopUpMessage, "Error terminating the proxies", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					{
						General.openURLInNativeBrowser(anonymousProxyInfoURL);
					}
				}
				else
				{
					JOptionPane.showMessageDialog(General.getFrame(lblMessage), "There was an error while terminating the proxies. The error was: "+e.getMessage(), "Error terminating the proxies", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
}
