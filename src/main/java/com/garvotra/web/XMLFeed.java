package com.garvotra.web;

import com.garvotra.Settings;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.scraper.FileScrapingSessionNotifiable;
import com.garvotra.scraper.RunnableScrapingSession;
import com.garvotra.util.General;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class XMLFeed extends HttpServlet {
	

	public static Category log = Category.getInstance(XMLFeed.class.getName());
	
	/** The default feed format. */
	private static final String DEFAULT_FEED_TYPE = "rss_1.0";

	
	
	/** 
	 * This is a servlet for generating XML feeds.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException {
			
		handleRequest(request, response);

	}
	
	/** 
	 * This is a servlet for generating XML feeds.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException {
			
		handleRequest(request, response);
		
	}
	
	/**
	 * This runs the requested scraping session and writes its results as a feed.
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		
		// The feed is declared as UTF-8; the writer must be made with that encoding.
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		
		try {
				
			// get the name of the scraping session which should be scraped
			String scrapingSession = request.getParameter("scraping_session");
			
			General.doFullHotSwapFromFiles();
			
			// build the scraping session
			RunnableScrapingSession session = new RunnableScrapingSession(scrapingSession);  // build the session
			FileScrapingSessionNotifiable notifiable = new FileScrapingSessionNotifiable(scrapingSession, Settings.getDefaultCharacterSet(), String.valueOf(hashCode()));
			session.setScrapingSessionNotifiable(notifiable);
			
			// add the request parameters as session variables
			Enumeration e = request.getParameterNames();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				if (!name.equals("scraping_session")) session.setVariable(name, request.getParameter(name));
			}
			
			// run the session
			session.setDoLazyScrape(false);
			session.scrape();
			
			// get the result (a data set passed through the XML_FEED session variable)
			DataSet items = (DataSet) session.getVariable("XML_FEED");
			
			SyndFeed feed;
			
			if (items == null) {
				throw new Exception("The XML_FEED session variable was null.");
			}
			else {
				feed = getFeed(
						session.getVariable("XML_FEED_TITLE") != null && session.getVariable("XML_FEED_TITLE") instanceof String ? (String) session.getVariable("XML_FEED_TITLE") : scrapingSession, 
						session.getVariable("XML_FEED_LINK") != null && session.getVariable("XML_FEED_LINK") instanceof String ? (String) session.getVariable("XML_FEED_LINK") : "http://www.feeds.example/", 
						session.getVariable("XML_FEED_DESCRIPTION") != null && session.getVariable("XML_FEED_DESCRIPTION") instanceof String ? (String) session.getVariable("XML_FEED_DESCRIPTION") : scrapingSession, 
						items
						);
				if (isValidFeedType(session.getVariable("XML_FEED_FORMAT"))) {
					feed.setFeedType((String) session.getVariable("XML_FEED_FORMAT"));
				}
				else {
					feed.setFeedType(DEFAULT_FEED_TYPE);
				}
			}
			
			// send the XML
			response.setContentType("application/xml; charset=UTF-8");
			SyndFeedOutput output = new SyndFeedOutput();
			output.output(feed, response.getWriter());

		}
		catch(Exception e) {
			log.error("An error occurred while generating the XML feed.", e);
			if (!response.isCommitted()) {
				response.resetBuffer();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.setContentType("text/plain; charset=UTF-8");
			}
			out.write("An error occurred: " + e.getMessage());
		}
		
	}
	
	
	/**
	 * This returns a feed object using the specified information.
	 * 
	 * Each data record in the items parameter represents a feed item (or entry).
	 * Each entry may have the following elements:
	 * TITLE - this must be a String
	 * LINK - this must be a String
	 * DESCRIPTION - this must be a String
	 * PUBLISHED_DATE - this must be a Date
	 */
	private SyndFeed getFeed(String feedTitle, String feedLink, String description, DataSet items) throws Exception {
		SyndFeed feed = new SyndFeedImpl();
		feed.setTitle(feedTitle);
		feed.setLink(feedLink);
		feed.setDescription(description);
		List entries = new ArrayList();
		for (int i=0; i<items.getNumDataRecords(); i++) {
			DataRecord item = items.getDataRecord(i);
			entries.add(getFeedItem(item.get("TITLE"), item.get("LINK"), item.get("DESCRIPTION"), item.get("PUBLISHED_DATE")));
		}
		feed.setEntries(entries);
		return feed;
	}
	
	/**
	 * This returns a feed entry using the specified attributes.
	 */
	private SyndEntry getFeedItem(Object title, Object link, Object descriptionText, Object publishedDate) throws Exception {
		
		SyndEntry entry = new SyndEntryImpl();
		
		if (title == null) title = "";
		if (!(title instanceof String)) throw new Exception("The title element in one of the feed items was not a string.  The title was: " + title + ".");
		entry.setTitle((String) title);
		
		if (link == null) link = "";
		if (!(link instanceof String)) throw new Exception("The link element in one of the feed items was not a string.  The link was: " + link + ".");
		entry.setLink((String) link);
		
		if (publishedDate == null) publishedDate = new Date();
		if (!(publishedDate instanceof Date)) throw new Exception("The published date element in one of the feed items was not a valid date.  The date was: " + publishedDate + ".");
		entry.setPublishedDate((Date) publishedDate);

		if (descriptionText == null) descriptionText = "";
		if (!(descriptionText instanceof String)) throw new Exception("The description element in one of the feed items was not a string.  The description was: " + descriptionText + ".");
		SyndContent description;
		description = new SyndContentImpl();
		description.setType("text/html");
		description.setValue((String) descriptionText);
		entry.setDescription(description);

		return entry;
	}
	
	/**
	 * This returns true if the specified feedType is valid, and false otherwise.
	 * 
	 * It must be one of the following:
	 *   - atom_0.3
	 *   - rss_0.9
	 *   - rss_0.91N
	 *   - rss_0.91U
	 *   - rss_0.92
	 *   - rss_0.93
	 *   - rss_0.94
	 *   - rss_1.0
	 *   - rss_2.0
	 */
	private boolean isValidFeedType(Object feedType) {
		if (feedType == null || !(feedType instanceof String) || ((String)feedType).length() < 1) {
			return false;
		}
		else {
			return feedType.equals("atom_0.3") || feedType.equals("rss_0.9") || feedType.equals("rss_0.91N") || feedType.equals("rss_0.91U") || feedType.equals("rss_0.92") || feedType.equals("rss_0.93") || feedType.equals("rss_0.94") || feedType.equals("rss_1.0") || feedType.equals("rss_2.0");
		}
	}

}
