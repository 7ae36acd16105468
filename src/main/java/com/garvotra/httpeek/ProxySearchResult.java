/*
 * Records one search hit inside a proxied HTTPTransaction: which part of the exchange matched,
 * optionally the header name and cookie involved, and the hit's start point and length. The
 * location is normally one of the SEARCH_RESULT_* labels. compareTo sorts hits by the
 * transaction's sequence, then by location text, then by start point. This keeps results from the
 * same transaction and the same part together and in order.
 */
package com.garvotra.httpeek;

import org.apache.log4j.Logger;

public class ProxySearchResult implements Comparable {

	public static Logger log = Logger.getLogger(ProxySearchResult.class);

	private HTTPTransaction httpTransaction = null;

	private String location = null;

	private String headerName = null;

	/**
	 * Both startPoint and length stay -1 until a constructor or setter assigns them.
	 */
	private int startPoint = -1;

	private int length = -1;

	private String cookie = null;

	public static final String SEARCH_RESULT_REQUEST_LINE = "Request Line";

	public static final String SEARCH_RESULT_REQUEST_HEADER_KEY = "Request Header Key";

	public static final String SEARCH_RESULT_REQUEST_HEADER_VALUE = "Request Header Value";

	public static final String SEARCH_RESULT_POST_DATA = "POST Data";

	public static final String SEARCH_RESULT_RESPONSE_STATUS_LINE = "Response Status Line";

	public static final String SEARCH_RESULT_RESPONSE_HEADER_KEY = "Response Header Key";

	public static final String SEARCH_RESULT_RESPONSE_HEADER_VALUE = "Response Header Value";

	public static final String SEARCH_RESULT_RESPONSE_BODY = "Response Body";

	/**
	 * Shorter constructors leave headerName, and also cookie, as null.
	 */
	public ProxySearchResult(HTTPTransaction httpTransaction, String location, int startPoint, int length) {
		setHTTPTransaction(httpTransaction);
		setLocation(location);
		setStartPoint(startPoint);
		setLength(length);
	}

	public ProxySearchResult(HTTPTransaction httpTransaction, String location, int startPoint, int length, String headerName) {
		setHTTPTransaction(httpTransaction);
		setLocation(location);
		setHeaderName(headerName);
		setStartPoint(startPoint);
		setLength(length);
	}

	public ProxySearchResult(HTTPTransaction httpTransaction, String location, int startPoint, int length, String headerName, String cookie) {
		setHTTPTransaction(httpTransaction);
		setLocation(location);
		setHeaderName(headerName);
		setStartPoint(startPoint);
		setLength(length);
		setCookie(cookie);
	}

	public HTTPTransaction getHTTPTransaction() {
		return this.httpTransaction;
	}

	private void setHTTPTransaction(HTTPTransaction httpTransaction) {
		this.httpTransaction = httpTransaction;
	}

	public String getLocation() {
		return this.location;
	}

	private void setLocation(String location) {
		this.location = location;
	}

	public String getHeaderName() {
		return this.headerName;
	}

	private void setHeaderName(String headerName) {
		this.headerName = headerName;
	}

	public int getStartPoint() {
		return this.startPoint;
	}

	public void setStartPoint(int startPoint) {
		this.startPoint = startPoint;
	}

	public int getLength() {
		return this.length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getCookie() {
		return this.cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

    /**
     * Orders by transaction sequence, then by location, then by start point.
     *
     * @param psr
     * @return int
     */
	public int compareTo(Object psr) {
		// Null or foreign arguments return 0, so they compare as equal to any result.
		if (psr == null || !(psr instanceof ProxySearchResult)) return 0;

		ProxySearchResult proxySearchResult = (ProxySearchResult)psr;

		// Both results must hold a non-null transaction or this line throws NullPointerException.
		// Example: sequences 7 and 3 give 4, so this result sorts after the other.
		int sequenceDiff = (getHTTPTransaction().getSequence() - proxySearchResult.getHTTPTransaction().getSequence());
		if (sequenceDiff != 0) return sequenceDiff;

		// Locations must be non-null. With equal locations, start points 40 and 12 give 28.
		// Otherwise String ordering applies, so "POST Data" sorts before "Request Line".
		if (getLocation().equals(proxySearchResult.getLocation())) {
			return (getStartPoint() - proxySearchResult.getStartPoint());

		} else {
			return getLocation().compareTo(proxySearchResult.getLocation());
		}
	}

	/**
	 * Only the location and header name are written, and only when debug logging is enabled.
	 */
	public void dumpToLog() {
		if (log.isDebugEnabled()) log.debug("Location: " + getLocation());
		if (log.isDebugEnabled()) log.debug("Header name: " + getHeaderName());
	}
}
