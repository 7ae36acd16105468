/*
 * Shows a named server log as an HTML page: doGet reads log_name and an optional num_last_lines
 * count, and outputLog prints the log text, HTML-escaped, in a textarea.
 */
package com.garvotra.web;

import com.garvotra.server.ScrapingSessionServerLog;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Category;

public class ViewLog extends HttpServlet {
	

	public static Category log = Category.getInstance(ViewLog.class.getName());
	
	
	/** 
	 * This is a servlet for viewing the server log.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException {
			
		
		PrintWriter out = response.getWriter(); 
		response.setContentType("text/html");
		
		// Stays -1 when the parameter is absent or not a number. String.valueOf turns a missing
		// value into "null", which parseInt rejects, and the catch keeps the default.
		int numLastLines = -1;
		try {
			numLastLines = Integer.parseInt(String.valueOf(request.getParameter("num_last_lines")));
		}
		catch (Exception e) {}

		outputLog(out, request.getParameter("log_name"), numLastLines);
		
	}

	
	private void outputLog(PrintWriter out, String logName, int numLastLines) {
			
		out.println("<center>");

		out.println("<form>");

		// A positive count goes to the three-argument getLog, and anything else uses the
		// one-argument form. Escaping stops log text such as "</textarea>" from closing the
		// element.
		out.println("<textarea rows='25' cols='75'>" + StringEscapeUtils.escapeHtml(numLastLines > 0 ? ScrapingSessionServerLog.getLog(logName, false, numLastLines) : ScrapingSessionServerLog.getLog(logName)) + "</textarea>");

		out.println("</form>");

		out.println("</center>");

	}

	
	
}
