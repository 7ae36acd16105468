package com.garvotra.common.help;

import com.garvotra.util.General;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Category;

/**
 * This class displays a help screen to the user.
 *
 *Example usage:
 *   HelpBrowser.displayHelpScreen("main");
 */
public class HelpBrowser extends JFrame implements HyperlinkListener
{
	/** The logging object for this class. */
 	public static Category log = Category.getInstance(HelpBrowser.class.getName());

 	private static HelpBrowser instance = null;
	private JPanel navBar = null;
 	private JButton btnBackward = null;
 	private JButton btnForward = null;
 	private JButton btnDisplayInBrowser = null;
	private JEditorPane helpScreen = null;
	JScrollPane spHelpScreen = null;
 	private ArrayList history = new ArrayList();
 	int historyMarker = -1;
	private URL currentURL = null;

	/**
	 * Retrieves the singleton instance of this class.
	 *
	 * @return the HelpBrowser singleton instance
	 */
	public static HelpBrowser getInstance()
	{
		// Created lazily on first use; every static entry point below goes through this one shared
		// instance.
		if (instance == null)
			instance = new HelpBrowser();
		return instance;
	}

	/** Displays the specified help screen to the user. */
	public static void displayHelpScreen(String fileName)
	{
		//initialize the browser and then display this new help screen
		getInstance().initializeBrowser();
		// The page is loaded before it is recorded, and recording resets the history marker to the
		// newest entry.
		getInstance().setFileName(fileName);
 		getInstance().showBrowser();

 		//add this entry to the browser history
 		getInstance().addToHistory(fileName);
	}

	/**
	 * Initializes the java internal help browser the first time it is needed.
	 */
	public void initializeBrowser()
	{
		//initialize this object the first time this object is requested
		if (helpScreen == null)
		{
			//setup layout
			getContentPane().setLayout(new BorderLayout());

			//setup navBar that the following buttons will be located in
			navBar = new JPanel();

			///////////////////////////////////////////////////////////////
			//setup NAVIGATE BACK button:
			btnBackward = new JButton(new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/back.gif"));
			btnBackward.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent actionEvent)
					{
						// Moves the history marker back before loading, so the marker already
						// points at the page being shown.
						setFileName(getPreviousIdentifier());
 						showBrowser();
					}
				}
			);
			btnBackward.setToolTipText("Go back in the browser's history");
			navBar.add(btnBackward);

			///////////////////////////////////////////////////////////////
			//setup NAVIGATE FORWARD button:
			btnForward = new JButton(new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/forward.gif"));
			btnForward.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent actionEvent)
					{
						// Moves the history marker forward; past the newest entry the lookup
						// returns null and the marker drops back to -1.
						setFileName(getNextIdentifier());
 						showBrowser();
					}
				}
			);
			btnForward.setToolTipText("Go forward in the browser's history");
			navBar.add(btnForward);

			///////////////////////////////////////////////////////////////
			//setup DISPLAY IN BROWSER button:
			btnDisplayInBrowser = new JButton(new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/browser.gif"));
			btnDisplayInBrowser.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent actionEvent)
					{
 						displayCurrentURLInBrowser();
					}
				}
			);
			btnDisplayInBrowser.setToolTipText("Display the current file in your default web browser");
			navBar.add(btnDisplayInBrowser);


			//////////////////////////////////////////////////////////////


			//add the navbar to the screen
			getContentPane().add(navBar, BorderLayout.NORTH);

			//add a browsing window to the screen
			helpScreen = new JEditorPane();
			// Make this an HTML page
			helpScreen.setContentType("text/html");
			// Make it non-editable
			helpScreen.setEditable(false);
			// Put a black line border around it
			helpScreen.setBorder(BorderFactory.createLineBorder(Color.black));
			//setup a listener so I can respond to links clicked
			helpScreen.addHyperlinkListener(this);

			//add a scrollpane for better viewing
			spHelpScreen = new JScrollPane(helpScreen, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			//set the scroll increments
			spHelpScreen.getHorizontalScrollBar().setUnitIncrement(10);
			spHelpScreen.getVerticalScrollBar().setUnitIncrement(10);

			getContentPane().add(spHelpScreen, BorderLayout.CENTER);

			//set the size of the panel to something reasonable
			this.setSize(640, 480);
		}
	}

 	/**
 	 * Sets the help file name and load the specified file.
 	 */
	public void setFileName(String name)
	{
		// The title is set before the null check, so a null name still changes the title even
		// though no page is loaded.
		setTitle(name);

		try
		{
			// A null name, as returned by the back or forward lookups at the ends of the history,
			// leaves currentURL and the displayed page as they were.
			if (name != null)
			{
				// A full URL (from the Help menu or a clicked link) is used as it is; an
				// identifier becomes the online page for it.
				if (!name.startsWith("http"))
				{
					name = "http://www.docs.example/support/docs/" + name + ".php";
				}
				if (name.startsWith("http"))
				{
					currentURL = new URL(name);
				}
				else
				{
					// The name is placed between a directory and an extension, so it is a bare
					// identifier such as "main", not a path.
					currentURL = new File("doc/screens/" + name + ".htm").toURL();
				}
				//display the page
				helpScreen.setPage(currentURL);
			}
		}
		catch (IOException ioe)
		{
			// Load failures are only logged, and currentURL keeps the value assigned above.
			log.error("IOException: " + ioe.getMessage());
		}
	}

 	/**
 	 * Opens the current help URL in the user's default browser.
 	 */
 	public void showBrowser()
	{
 		General.showBusyCursor(this);
 		// Failures from the external launcher are logged inside, so the default cursor is always
 		// restored.
 		openURLInNativeBrowser(currentURL.toString());
 		General.showDefaultCursor(this);
	}

 	public static void openURLInNativeBrowser(String url)
    {
    	try
		{
			// BrowserLauncher2 as served (1.3) lacks its platform config files, so General's
			// launcher, which tries the desktop browser first, opens the page.
			General.openURLInNativeBrowser(url);
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so callers get no signal that the launch failed.
			log.error("An error occurred while displaying the current help URL in the user's default browser.  The message was: " + e.getMessage());
		}
    }

 	public void displayCurrentURLInBrowser()
    {
    	try
		{
			//bring up the help screen window
			General.openURLInNativeBrowser(currentURL.toString());
		}
		catch (Exception e)
		{
			log.error("An error occurred while displaying the current help URL in the user's default browser.  The message was: " + e.getMessage());
		}
    }

 	/**
 	 * This method is used to respond to hyperlinks that are clicked within the html window of this class.
 	 * This allows for other help documents to be displayed within this browser window.
 	 */
	public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent)
	{
		if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			try
			{
				if (hyperlinkEvent.getURL().toString().startsWith("http"))
				{
					//display a different help page in the browser
					displayHelpScreen(hyperlinkEvent.getURL().toString());
				}
				else
				{
					//display a different help page in the browser
					displayHelpScreen(hyperlinkEvent.getURL().toString().substring(hyperlinkEvent.getURL().toString().lastIndexOf("/") + 1, hyperlinkEvent.getURL().toString().length() - 4));
				}
			}
			catch (Exception e)
			{
				log.error("An exception occurred while trying to set the new URL from a hyperlink event.  The message was: " + e.getMessage());
			}
		}
	}
	/**
	 * Adding a page while the marker is inside the history discards every entry after the marker,
	 * as a web browser does.
	 */
	private void addToHistory(String fileName)
	{
		//first, see if the user has gone back in the history and is now adding a different history list
		//skip this step if this is a reference not yet in the history
		if (historyMarker != -1)
		{
			// With 5 entries and the marker at 2, this is 2, so indices 4 and 3 are removed from
			// the end before the new entry is added.
			int numElementsToRemove = history.size() - historyMarker - 1;
			int historySize = history.size();
			for (int i = 0; i < numElementsToRemove; i++)
			{
				history.remove(historySize - i - 1);
			}
		}

		//add this item to the history
		history.add(fileName);

		//keep the history size down to 20 elements
		if (history.size() > 20)
		{
			// Caps the history at 20 by dropping the oldest entry, which shifts every index down
			// by one.
			history.remove(0);
		}

		//reset the history marker to index it to the last element of the history
		historyMarker = history.size() - 1;
	}

	private void dumpHistory()
	{
		for (int i = 0; i < history.size(); i++)
		{
		}
	}

	private String getPreviousIdentifier()
	{
		//return null if there is no history
		if (history.size() == 0)
		{
			return null;
		}

		//first, reset the marker to the last element if it is -1, indicating
		//that the user hasn't used the browser back button yet
		if (historyMarker == -1)
			historyMarker = history.size() - 1;

		//now, back up the history marker
		historyMarker--;

		//make sure we aren't trying to back up the history past the first index
		if (historyMarker == -1)
		{
			// The marker is clamped at 0, and null tells the caller there is nothing older to
			// show.
			historyMarker = 0;
			//don't do anything because we can't go back in
			//the history past its first index
			return null;
		}
		//get the file name in the history that the marker is
		//  now indexing.
		return (String) history.get(historyMarker);
	}

	private String getNextIdentifier()
	{
		dumpHistory();

		//return null if there is no history
		if (history.size() == 0)
		{
			return null;
		}

		//return null if there we aren't currently in the history
		if (historyMarker == -1)
		{
			return null;
		}

		//now, move the history marker forward
		historyMarker++;

		//make sure we aren't trying to move the history marker past the last index
		if (historyMarker >= history.size())
		{
			// Returning to -1 marks the newest entry, so the next addToHistory appends without
			// truncating.
			historyMarker = -1;

			//don't do anything because we can't move the history marker forward
			//past the last element (we'd be past the history anyway)
			return null;
		}

		//get the file name in the history that the marker is
		//  now indexing.
		return (String) history.get(historyMarker);
	}
}
