package com.garvotra.scraper;

import com.gargoylesoftware.htmlunit.HttpWebConnection;
import com.gargoylesoftware.htmlunit.WebClient;

import org.apache.http.impl.client.DefaultHttpClient;

public class ScrapingHttpWebConnection extends HttpWebConnection {
	
	public ScrapingHttpWebConnection(final WebClient webClient) {
		super(webClient);
	}
	
	public DefaultHttpClient getInternalHttpClient() {
		
		// The cast through Object always compiles. It throws ClassCastException when the object is
		// not a DefaultHttpClient.
		return (DefaultHttpClient)(Object)super.getHttpClient();
	}
}
