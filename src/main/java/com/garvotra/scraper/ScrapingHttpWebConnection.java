package com.garvotra.scraper;

import com.gargoylesoftware.htmlunit.HttpWebConnection;
import com.gargoylesoftware.htmlunit.WebClient;

import org.apache.http.impl.client.HttpClientBuilder;

public class ScrapingHttpWebConnection extends HttpWebConnection {
	
	public ScrapingHttpWebConnection(final WebClient webClient) {
		super(webClient);
	}
	
	/**
	 * Returns the builder from which HtmlUnit makes the internal http client, so the scraping
	 * session can configure it before the first request.
	 */
	public HttpClientBuilder getInternalHttpClientBuilder() {
		return super.getHttpClientBuilder();
	}
}
