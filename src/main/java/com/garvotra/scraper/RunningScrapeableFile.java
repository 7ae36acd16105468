/*
 * Declares what a script may do with the scrapeable file being scraped: read its name, URLs, POST
 * data and response, extract data from text by name, and shape the request before it is sent
 * (parameters, headers, referer, content type, user agent, body, multipart, response size,
 * saving). After the request, the status code and the three error flags report how it went.
 */
package com.garvotra.scraper;

import com.garvotra.common.DataSet;
import com.garvotra.common.HTTPParameter;

/**
 * The view of a scrapeable file that scripts get as "scrapeableFile" while it is being scraped.
 */
public interface RunningScrapeableFile {

	public String getName();

	public String getURL();

	public String getCurrentURL();

	public String getCurrentPOSTData();

	public String getContentAsString();

	public String getLastScrapedData();

	public DataSet extractData(String text, String name);

	/**
	 * The two-argument form names only what to extract; the three-argument overload also passes a
	 * token name.
	 */
	public String extractOneValue(String text, String name);

	public String extractOneValue(String text, String name, String token);

	public void addHTTPParameter(HTTPParameter httpParameter);

	/**
	 * Parameters are removed by sequence number, not by the HTTPParameter object given to
	 * addHTTPParameter.
	 */
	public void removeHTTPParameter(int sequence);

	public void removeAllHTTPParameters() throws Exception;

	public void addHTTPHeader(String key, String value) throws Exception;

	public void removeHTTPHeader(String key) throws Exception;

	/**
	 * Unlike the overload above, this one also names the value to remove, not just the key.
	 */
	public void removeHTTPHeader(String key, String value) throws Exception;

	public void setReferer(String strReferer);

	public void setContentType(String contentType);

	public void setUserAgent(String userAgent);

	public void setRequestEntity(String requestEntity);

	public int getStatusCode();

	public void saveFileOnRequest(String fileToSaveToOnRequest);

	public void saveFileBeforeTidying(String fileToSaveToBeforeTidying);

	public void setRetainNonTidiedHTML(boolean retainNonTidiedHTML);

	public String getNonTidiedHTML();

	public void setForceMultiPart(boolean forceMultiPart);

	public void setMaxResponseLength(int maxKBytes);

	public void setForceNonBinary(boolean forceNonBinary);

	public boolean wasErrorOnRequest();

	public boolean inputOutputErrorOccurred();

	public boolean noExtractorPatternsMatched();

	public String resolveRelativeURL(String urlToResolve);

	public void invokeAction(String name);
}
