package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.controller.ControllerMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Runs one scraping session. lazyScrape runs it on this thread; standardScrape runs it on the
 * caller's thread, and the thread it then starts does nothing.
 */
public class Scraper extends Thread {

	public static org.apache.log4j.Category log = org.apache.log4j.Category.getInstance(Scraper.class.getName());

	private ScrapingSession scrapingSession = null;
	private ScrapingSessionNotifiable scrapingSessionNotifiable = null;

	private boolean doLazyScrape = true;

	public Scraper() {
		setScrapingSession(scrapingSession);
	}
	
	private ScrapingSession getScrapingSession() { 
		return scrapingSession; 
	}
	
	/**
	 * The thread takes the session's name. A null session leaves the current thread name
	 * unchanged.
	 */
	protected void setScrapingSession(ScrapingSession scrapingSession) {
		this.scrapingSession = scrapingSession;
		if (this.scrapingSession != null) {
			setName(this.scrapingSession.getName());
		}
	}

	/**
	 * The flag must be set before start() so that run() sees it. A Thread can be started only
	 * once, so a second call on the same instance throws IllegalThreadStateException.
	 */
	protected void lazyScrape() {
		doLazyScrape = true;
		this.start();
	}
	
	/**
	 * Blocks the caller until the whole scrape has finished.
	 */
	protected void standardScrape() {
		doLazyScrape = false;
		scrape();
		this.start();
	}
	
	public void run() {
		if (doLazyScrape) {
			scrape();
		}
	}

	/**
	 * Builds an HTTP client only when the session has none. The finally block clears it again, so
	 * normally every run builds a fresh one.
	 */
	private void scrape() {

		ThreadSafeClientConnManager manager = null;

		try {

			getScrapingSession().markStopTime();
			// Reset a number of fields that need to be reset every time we start running
			getScrapingSession().resetInitialValues();
			
			getScrapingSessionNotifiable().logInfo("Starting scraper.");
			getScrapingSessionNotifiable().logInfo("Running scraping session: " + getScrapingSession().getName());

			// This call will get us the proxy settings for anonymization (if using
			// anonymization, that is)		
			getScrapingSession().prepareAnonymization();

			if (getScrapingSession().getHttpClient() == null) {
				// Create and initialize HTTP parameters
				HttpParams params = new BasicHttpParams();
	
				// "Reject all cookies" is never passed as a policy. It is handled further down by
				// removing the cookie interceptors, so both checks must use the same string.
				if (!"Reject all cookies".equals(getScrapingSession().getCookiePolicyAsHttpClientString())) {
					HttpClientParams.setCookiePolicy(params, getScrapingSession().getCookiePolicyAsHttpClientString());
				}
	
		        // Create and initialize scheme registry 
		        SchemeRegistry schemeRegistry = new SchemeRegistry();
		        schemeRegistry.register(
		                new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		        
				// Get the KeyStorePath or just get an empty array.
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		
				// A keystore is loaded only for a non-blank path. Both the path and the password
				// have ~#name#~ variables resolved first.
				if ( (getScrapingSession().getKeyStoreFilePath() != null) && (getScrapingSession().getKeyStoreFilePath().trim().length() > 0) ) {
					KeyStore keyStore = KeyStore.getInstance("JKS");
					String keyStoreFilePath = getScrapingSession().getScrapingSessionState().resolveVariables( getScrapingSession().getKeyStoreFilePath() );
					InputStream keyStream = (new FileInputStream(new File(keyStoreFilePath)));
					String keyStorePassword = null;
					try {
						keyStorePassword = getScrapingSession().getScrapingSessionState().resolveVariables( getScrapingSession().getKeyStorePassword() );
						keyStore.load(keyStream, keyStorePassword.toCharArray());
					} finally {
						keyStream.close();
					}
					kmf.init(keyStore, keyStorePassword.toCharArray());
				} else {
					kmf.init(null, null);
				}
		
				        SSLContext sslcontext = SSLContext.getInstance("TLS");
		        // Passing null trust managers makes the context use the JVM's default trust store
		        // to check server certificates.
		        sslcontext.init(kmf.getKeyManagers(), null, new SecureRandom());
				SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslcontext);
				// The browser-compatible verifier accepts wildcard certificates more loosely than
				// the strict verifier does.
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		        schemeRegistry.register(
		                new Scheme("https", 443, sslSocketFactory)); 
		        
		        // Each run that builds a client creates its own manager over this run's scheme
		        // registry. It is not shut down here: a child session may still share the client.
		        if (manager == null) {
			        manager   = new ThreadSafeClientConnManager(schemeRegistry);
			        // With no limits the pool never makes a request wait for a free connection.
			        manager.setMaxTotal(Integer.MAX_VALUE);
			        manager.setDefaultMaxPerRoute(Integer.MAX_VALUE);	       	
		        }
		        
				DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
				
				// Add a retry handler
				httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(getScrapingSession().getMaxHTTPRequests() * 3, true));
				
				if ("Reject all cookies".equals(getScrapingSession().getCookiePolicyAsHttpClientString())) {
					httpClient.removeRequestInterceptorByClass(RequestAddCookies.class);
					httpClient.removeResponseInterceptorByClass(ResponseProcessCookies.class);
				}
				
				// Set the same connection timeout for HTTP and HTTPS connections
		        httpClient.getParams().setParameter("http.socket.timeout", getScrapingSession().getConnectionTimeout());
		        // The socket timeout bounds waiting for data and the connection timeout bounds
		        // connecting. Both use the session value, in milliseconds.
		        httpClient.getParams().setParameter("http.connection.timeout", getScrapingSession().getConnectionTimeout());

		        // Add NTLM auth scheme
		        httpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());

				// Stored on the session so that file scraping uses it until the finally block
				// clears it.
				getScrapingSession().setHttpClient(httpClient);
			}			

			// Running through the scraping session to see if there are any actions that
			// are related to the crawling process. Make sure this happens before we start
			// the scraping, though.
			getScrapingSession().determineUsesNavigationActions();

			// Execute pre-scraping scripts
			try {
				// A failing pre-scraping script is only logged, and scraping still goes ahead.
				getScrapingSession().processPreScrapingScripts();
			} catch (Exception e) {
				log.error("The following error occurred: " + e.getMessage(), e);
			}
			
			ScrapeableFile scrapeableFile = null;

				// Scrapeable files are numbered from 1 to getNumScrapeableFiles() inclusive. A
				// stop request is checked before each file.
				for (int i = 1; (i <= getScrapingSession().getNumScrapeableFiles()) && (getScrapingSession() != null) && (!getScrapingSession().shouldStopScraping()); i++) {

					// Grab one of the scraperable files from the scraping session
					scrapeableFile = getScrapingSession().getScrapeableFile(i);

					// The character set is applied even to files invoked manually, so they use it
					// when a script runs them later.
					if (scrapeableFile != null) {
						scrapeableFile.setCharacterSet(getScrapingSession().getCharacterSet()); 
					}

					// Scrape it if it can be scraped on its own
					if ((scrapeableFile != null) && (!scrapeableFile.getWillBeInvokedManually())) {
						try {
							// An error in one file is logged and the loop moves on to the next
							// file.
							getScrapingSession().scrapeFile( scrapeableFile );
						} catch (Exception e) {
							log.error("The following error occurred: " + e.getMessage(), e);
						}
					}

					// Check again to see if the scraping session has been told to stop
					if ((getScrapingSession() == null) || (getScrapingSession().shouldStopScraping())) {
						// Checked after each file, so a stop raised while a file runs skips the
						// rest.
						break;
					}

				}
	
			// See if we were told to stop scraping, for whatever reason.
			if (! getScrapingSession().shouldStopScraping()) {
				// Execute post-scraping scripts
				try {
					// Post-scraping scripts are skipped when the session was told to stop.
					getScrapingSession().processPostScrapingScripts();
				} catch (Exception e) {
					log.error("The following error occurred: " + e.getMessage(), e);
				}
			}
			
			
			// Wait for any file downloads (i.e. from the browser) to complete
			getScrapingSession().waitForFileDownloadsToComplete();
			
			// Update fields
			getScrapingSession().setIsRunning(false);
	
			// See if any anonymity proxies need to be terminated (closed, shut downed, killed)
			if (getScrapingSession().getTerminateProxiesOnCompletion()) {
				getScrapingSession().terminateAllAnonymousProxies();
			}
			
			getScrapingSession().setIsCompleted(true);
			getScrapingSessionNotifiable().logInfo("Scraping session \"" + getScrapingSession().getName() + "\" finished.");
			
			if (getScrapingSession().getNotifyNotifableOfCompletion()) {
				// With no notifiable set, this reaches a fresh ScrapingSessionNotifiableImpl that
				// has no parent, so nothing happens.
				getScrapingSessionNotifiable().scrapingSessionCompleted();
			}

            ScrapingSessionManager.getInstance().scrapingSessionFinished( getScrapingSession() );

			// If this is a command-line-launched instance of screen-scraper,
			// then we're going to want to exit screen-scraper.
			if ( (Settings.getRunMode() == Settings.RUN_MODE_COMMAND_LINE) && (ScrapingSessionManager.getInstance().getNumRunnableScrapingSessions() == 0) ) {
				ControllerMain.exitApp();
			}

		} catch (Exception e) {	
			// On this path the session is marked not running and the manager is told it
			// finished, but it is not marked completed and no completion notice is sent.
			log.error("An error occurred while running a scraping session. The message was: " + e.getMessage() + " (Current Object: " + hashCode() + ")", e );
			if (getScrapingSession() != null) {
				getScrapingSession().setIsRunning(false);
				ScrapingSessionManager.getInstance().scrapingSessionFinished( getScrapingSession() );
				if ( (Settings.getRunMode() == Settings.RUN_MODE_COMMAND_LINE) && (ScrapingSessionManager.getInstance().getNumRunnableScrapingSessions() == 0) ) {
					ControllerMain.exitApp();
				}
			}
		} finally {	
			
			// Runs on every path so that the next run builds a new client.
			if ( (getScrapingSession() != null) && (getScrapingSession().getHttpClient() != null) ) {
				getScrapingSession().setHttpClient(null);
			}
		}

	} // scrape()

	/**
	 * Never returns null. Without a set notifiable, messages go to a new no-op instance on each
	 * call.
	 */
	public ScrapingSessionNotifiable getScrapingSessionNotifiable() {

		if (this.scrapingSessionNotifiable == null) {
			return new ScrapingSessionNotifiableImpl();
		}
		else {
			return this.scrapingSessionNotifiable;
		}
	}

	public void setScrapingSessionNotifiable(ScrapingSessionNotifiable scrapingSessionNotifiable) {
		this.scrapingSessionNotifiable = scrapingSessionNotifiable;
	}

	/**
	 * After this, messages go to a no-op notifier.
	 */
	public void resetScrapingSessionNotifiable() {
		this.scrapingSessionNotifiable = null;
	}

}
