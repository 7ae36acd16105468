package com.garvotra.web;

import com.garvotra.client.util.WebConstants;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Sends a scraping session's export file to the web interface (ss/downloadFile?type=
 * DownloadFileTypeScrapingSession&key=<scraping session name>), named as the workbench names
 * exports.
 */
public class DownloadFile extends HttpServlet implements WebConstants {

	public static Category log = Category.getInstance(DownloadFile.class.getName());

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		String type = request.getParameter("type");
		String key = request.getParameter("key");

		if (!DOWNLOAD_FILE_TYPE_SCRAPING_SESSION.equals(type)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown download type: " + type);
			return;
		}

		ScrapingSession scrapingSession = ScrapingSessionManager.getInstance().getScrapingSession(key);
		if (scrapingSession == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "The scraping session \"" + key + "\" could not be found.");
			return;
		}

		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + scrapingSession.getName() + " (Scraping Session).sss\"");
		try {
			scrapingSession.export(response.getOutputStream());
		}
		catch (Exception e) {
			log.error("An error occurred while exporting the scraping session \"" + key + "\": " + e.getMessage(), e);
			if (!response.isCommitted()) {
				response.reset();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred while exporting the scraping session: " + e.getMessage());
			}
		}
	}
}
