/*
 * Holds one scraping session's settings and runtime state, and drives a run of it. Scrapeable
 * files are loaded from the database on first access and kept in a set; each file's sequence
 * number, not the set, gives the run order. When scraped, each file is handed the session's
 * HttpClient, notifiable and referer. A run begins in startScraping, which builds a Scraper,
 * registers with ScrapingSessionManager and picks lazy or standard scraping. After that,
 * shouldStopScraping, stopScraping, setIsCompleted and reset handle timeouts, interruption,
 * clean-up and the return to an unloaded state. Session variables live in a lazily created
 * ScrapingSessionState, and most script-facing methods first check Settings.isActionAllowed
 * against the originator edition, then either throw or log and return a default.
 */
package com.garvotra.scraper;

import com.gargoylesoftware.htmlunit.WebClient;
import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.common.Deleteable;
import com.garvotra.common.FileNotifiable;
import com.garvotra.common.Folderable;
import com.garvotra.exception.AnonymousProxyException;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.ie.InternetExplorer;
import com.garvotra.model.Folder;
import com.garvotra.model.FolderManager;
import com.garvotra.util.AnonymousProxyUtils;
import com.garvotra.util.General;
import com.garvotra.util.ProxyServer;
import com.garvotra.util.ProxyServerPool;
import com.garvotra.util.ScrapingUtil;
import com.garvotra.view.BreakpointFrame;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.httpclient.HttpState;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Category;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * The class is several things at once: its own container for script instances, a deletable item
 * that sits in a folder, the running session handed to scrapeable files, and a Transferable that
 * carries itself under INFO_FLAVOR. Both compareTo and equals go by name, ignoring case as
 * General.equalsUpperCase judges.
 */
public class ScrapingSession
	implements ScriptInstancesContainer, Deleteable, RunningScrapingSession,
				Comparable, java.awt.datatransfer.Transferable, Folderable {

	public static Category log = Category.getInstance(
		com.garvotra.scraper.ScrapingSession.class.getName()
	);

	private String name = null;
	/**
	 * Created lazily by getScrapeableFiles and filled by loadScrapeableFiles. addScrapeableFile
	 * refuses a file whose name matches an existing one ignoring case and whose sequence is the
	 * same, so that kind of duplicate never enters through it.
	 */
	private HashSet scrapeableFiles = null;
    private javax.swing.tree.DefaultMutableTreeNode node = null;
    private ScriptInstances scriptInstances 
    	= new ScriptInstances( this );
    /**
     * Stays -1 until a constructor or save assigns one. loadScrapeableFiles and delete use it as
     * the database key.
     */
    private int scrapingSessionID = -1;
    private ScrapingSessionState scrapingSessionState = null;
    private Scraper scraper = null;
    private ScrapingSessionNotifiable scrapingSessionNotifiable = null;
    /**
     * Raised by stopScraping and by the timeout check in shouldStopScraping. It is cleared by
     * startScraping and whenever setIsRunning(false) is called.
     */
    private boolean stopScraping = false;
    private boolean isRunning = false;
    private boolean isCompleted = false;
    private boolean notifyNotifableOfCompletion = true;
    /**
     * A commons-httpclient state object, created on demand by getState and dropped by
     * resetScrapingSessionState and reset.
     */
    private HttpState state = null;
    private DefaultHttpClient httpClient = null;
    private WebClient webClient = null;
    /**
     * The loaded flag is set once the database load has run, even if it failed or found nothing,
     * so the load does not repeat until reset clears it. The loading flag is true only during the
     * load; it keeps the addScrapeableFile calls made inside the load from starting a nested one.
     */
    private boolean scrapeableFilesLoaded = false;
    private boolean scrapeableFilesLoading = false;
    private boolean doLazyScrape = true;

    /**
     * Timeout in minutes, -1 meaning none. markStopTime turns it into the absolute stopTime in
     * milliseconds, which shouldStopScraping compares with the clock.
     */
    private int timeout = -1;
    private long stopTime = -1;
    private long startTime = -1;
    private boolean sessionTimedOut = false;
    private int numRecordsScraped = 0;
    private int relativeTimeThreshold = -1;
    private int relativeRecordsScrapedThreshold = -1;
    private URL urlToUseAsReferer = null;
    private String notes = null;
    private boolean fatalErrorOccurred = false;
    private boolean retainNonTidiedHTML = false;
    /**
     * Built up by setErrorMessage and appendErrorMessage. getErrorMessage creates it empty on
     * demand, so once the edition check passes it yields an empty string rather than null.
     */
    private StringBuffer errorMessage = null;
    
    public static final String STRING_ACCORDING_TO_COOKIE_SPEC = "According to cookie spec";
    public static final String STRING_BEST_MATCH               = "Best Match";
    public static final String STRING_COMPATIBILITY            = "Compatibility";
    public static final String STRING_NETSCAPE_DRAFT           = "Netscape draft";
    public static final String STRING_REJECT                   = "Reject all cookies";
    public static final String STRING_STRICT_MODE              = "Strict mode";
	/**
	 * These codes sit beside the plain codes 0, 1 and 2 that the mapping methods use literally: 0
	 * maps to compatibility, 1 to netscape and 2 to rfc2109. The two human-readable maps turn each
	 * code into its STRING_ label and back.
	 */
	public static final int INT_REJECT                         = 99;
	public static final int INT_BEST_MATCH                     = 111;
	public static final int INT_STRICT_MODE                    = -888;

    /**
     * Default 0, which getCookiePolicyAsHttpClientString maps to "compatibility".
     */
    private int cookiePolicy = 0;

    private ScriptContext currentScriptContext = null;
    private com.garvotra.view.BreakpointFrame breakpointFrame = null;

    private boolean resetOnCompletion = true;

    private InternetExplorer internetExplorerBrowser = null;

    public static final String STRING_HTTP_CLIENT_HTTPCLIENT
        = "HttpClient (recommended)";
    public static final String STRING_HTTP_CLIENT_MOZILLA
        = "Mozilla";
    public static final String STRING_HTTP_CLIENT_IE
        = "Internet Explorer (Windows Only)";

    public static final int INT_HTTP_CLIENT_HTTPCLIENT = 0;
    public static final int INT_HTTP_CLIENT_MOZILLA = 1;
    public static final int INT_HTTP_CLIENT_IE = 2;

    /**
     * setHTTPClientType stores INT_HTTP_CLIENT_HTTPCLIENT for every non-negative argument, so this
     * field only ever holds that value.
     */
    private int httpClientType = INT_HTTP_CLIENT_HTTPCLIENT;
    /**
     * getWebClient sizes its retry handler at three times this value. The setter is edition-gated.
     */
    private int maxHTTPRequests = 1;
    
    private String externalProxyUsername = null;
    private String externalProxyPassword = null;
    private String externalProxyHost = null;
    private String externalProxyPort = null;
    
    private String externalNTProxyUsername = null;
    private String externalNTProxyPassword = null;
    private String externalNTProxyHost = null;
    private String externalNTProxyDomain = null;
    
    private boolean useStrictMode = true;

    private boolean anonymize = false;
    private boolean terminateProxiesOnCompletion = false;
    /**
     * Read through getNumberOfRequiredProxies, which clamps the stored value into the range 1 to
     * 20 before returning it.
     */
    private int numberOfRequiredProxies = 5;
    
    public static final DataFlavor INFO_FLAVOR = new DataFlavor(com.garvotra.scraper.ScrapingSession.class, "Scraping Session");
    /**
     * The only flavor this session offers. getTransferDataFlavors returns this static array
     * itself, not a copy.
     */
    static DataFlavor flavors[] = {INFO_FLAVOR};
    
    private Folder folder = null;
    
    private boolean useProxyFromPool = false;
    private ProxyServerPool proxyServerPool = null;
    /**
     * The proxy the pool last handed out in setProxySettingsOnHttpClient;
     * getCurrentProxyServerFromPool reports it.
     */
    private ProxyServer proxyServerFromPool = null;
    
    private boolean restoreHTTPParametersAfterScraping = false;

    /**
     * Key and value packets queued by sendDataToClient and drained by
     * getDataToSendToClientAsArrayAndFlush. Every access after creation is synchronized on the
     * list itself.
     */
    private ArrayList dataToSendToClient = null;

    private int originatorEdition = -1;
    
    // Debug
    private int loggingLevel = 1;
    
    private boolean usesNavigationActions = false;
    
    /**
     * Holds nested ScriptContexts. getCurrentScriptContext reads the top, and pushScriptContext
     * stops the session when the depth reaches maxScriptsOnStack, which is 50 by default.
     */
    private java.util.Stack scriptContextStack = null;
    private int maxScriptsOnStack = 50;
    
    private String dateExported = null;
    
    private boolean needsToBeSaved = false;
    
    private String characterSet = null;

    private boolean shouldBreakpoint = false;

    private int scrapeableSessionID = -1;

    /**
     * Created by the first lazy downloadFile call with getMaxConcurrentFileDownloads threads, then
     * reused by later calls. stopScraping and reset shut it down and null it, so the next lazy
     * download builds a fresh pool.
     */
    private Executor executorFileDownloader = null;
	private int maxConcurrentFileDownloads = 10;

	private long dateUpdated = 0;
	
	private HashSet executeScriptScriptsToExport = null;

	/**
	 * Held in milliseconds, with -1 meaning unset. setConnectionTimeout takes seconds and
	 * multiplies by 1000.
	 */
	private int connectionTimeout = -1;
	
	/**
	 * A parent keeps its running children here so that stopScraping can stop them. A child removes
	 * itself from its parent's set when it is marked completed.
	 */
	private HashSet<ScrapingSession> hsChildScrapingSessions = null;
	private ScrapingSession parentScrapingSession = null;
	
	private String keyStoreFilePath = null;
	private String keyStorePassword = null;
	
	// Needed for Castor
	public ScrapingSession() {}
	
	/**
	 * Builds a copy of another session's configuration, scrapeable files and script instances;
	 * export marshals such a copy instead of the live session. The copied files are new objects
	 * tied to this session, so changes to them do not reach the source's files.
	 */
	public ScrapingSession( ScrapingSession ss ){
		this.setName( ss.getName() );
		this.setCookiePolicy( ss.getCookiePolicy() );
		this.setHTTPClientType( ss.getHTTPClientType() );
		this.setMaxHTTPRequests( ss.getMaxHTTPRequests() );
		this.setExternalProxyUsername( ss.getExternalProxyUsername() );
		this.setExternalProxyPassword( ss.getExternalProxyPassword() );
		this.setExternalProxyHost( ss.getExternalProxyHost() );
		this.setExternalProxyPort( ss.getExternalProxyPort() );
		this.setExternalNTProxyUsername( ss.getExternalNTProxyUsername() );
		this.setExternalNTProxyPassword( ss.getExternalNTProxyPassword() );
		this.setExternalNTProxyHost( ss.getExternalNTProxyHost() );
		this.setExternalNTProxyDomain( ss.getExternalNTProxyDomain() );
		this.setAnonymize( ss.getAnonymize() );
		this.setTerminateProxiesOnCompletion( ss.getTerminateProxiesOnCompletion() );
		this.setNumberOfRequiredProxies( ss.getNumberOfRequiredProxies() );
		this.setOriginatorEdition( ss.getOriginatorEdition() );
		this.setLoggingLevel( ss.getLoggingLevel() );
		this.setNotes( ss.getNotes() );
		this.setUseStrictMode( ss.getUseStrictMode() );
		this.setCharacterSet( ss.getCharacterSet() );
		this.setKeyStoreFilePath( ss.getKeyStoreFilePath() );
		this.setKeyStorePassword( ss.getKeyStorePassword() );
		
		ScrapeableFile tmpScrapeableFile = null;
		// Iterating the source makes it load its own files from the database first, if it had not
		// yet done so.
		Iterator iScrapeableFilesToCopy = ss.getScrapeableFilesIterator();

		// The ID is not set until after this loop, so a database load triggered by the first
		// addScrapeableFile queries with the default ID -1. scrapeableFilesLoaded is set after the
		// loop so that no later access reloads over the copied files.
		while( iScrapeableFilesToCopy.hasNext() ){
			tmpScrapeableFile = new ScrapeableFile(
				(ScrapeableFile)iScrapeableFilesToCopy.next()
			);
			tmpScrapeableFile.setScrapingSession( this );
			// Each copy takes this session's character set, which falls back to
			// Settings.getDefaultCharacterSet when none was copied.
			tmpScrapeableFile.setCharacterSet( this.getCharacterSet() );
			this.addScrapeableFile( tmpScrapeableFile );
		}
		scrapeableFilesLoaded = true;
		// The copied navigation actions still point at the original's files; they are pointed at
		// this copy's files (by name), so actions hand their pages to the files that run here.
		this.ensureScrapeableFilesHaveScrapingSessionReference();
		this.setNode( ss.getNode() );
		this.setScriptInstances( new ScriptInstances( ss.getScriptInstances() ) );
		this.setID( ss.getID() );

		// A file-based notifiable is not shared. The copy gets its own, named from the session
		// name, the character set and this object's hash code, and its log file name is published
		// as the SS_LOG_FILE_NAME session variable. Any other kind of notifiable is shared with
		// the source.
		if( ss.getScrapingSessionNotifiable() instanceof FileScrapingSessionNotifiable ){
			FileScrapingSessionNotifiable notifiable
				= new FileScrapingSessionNotifiable(
					this.getName(), this.getCharacterSet(),
					String.valueOf( this.hashCode() )
				);
			this.setScrapingSessionNotifiable( notifiable );
			this.setLogFileNameAsSessionVariable();
		} else {
			this.setScrapingSessionNotifiable(
				ss.getScrapingSessionNotifiable()
			);
		}
	}

	public ScrapingSession( String name ) {
		this.name = name;
	}
	
	/**
	 * Builds a session from stored column values. The argument named externalNTProxyPort is stored
	 * as the NT proxy domain; save passes getExternalNTProxyDomain in that same position.
	 */
	public ScrapingSession( 
		int scrapingSessionID, String name, int cookieHandling, int cookiePolicy, 
		int httpClientType, int maxHTTPRequests,
		String externalProxyUsername, String externalProxyPassword,
		String externalProxyHost, String externalProxyPort,
		String externalNTProxyUsername, String externalNTProxyPassword,
		String externalNTProxyHost, String externalNTProxyPort, 
		boolean useStrictMode, int folderID, String notes, boolean anonymize,
		boolean terminateProxiesOnCompletion, int numberOfRequiredProxies,
		int originatorEdition, int loggingLevel, String characterSet,
		String keyStoreFilePath, String keyStorePassword,
		long dateUpdated
	) {
		
		this.setID( scrapingSessionID );
		this.setName( name );
		this.setCookiePolicy( cookiePolicy );
		this.setHTTPClientType( httpClientType );
		this.setMaxHTTPRequests( maxHTTPRequests );
		this.setExternalProxyUsername( externalProxyUsername );
		this.setExternalProxyPassword( externalProxyPassword );
		this.setExternalProxyHost( externalProxyHost );
		this.setExternalProxyPort( externalProxyPort );
		this.setExternalNTProxyUsername( externalNTProxyUsername );
		this.setExternalNTProxyPassword( externalNTProxyPassword );
		this.setExternalNTProxyHost( externalNTProxyHost );
		this.setExternalNTProxyDomain( externalNTProxyPort );
		this.setUseStrictMode( useStrictMode );
		// FolderManager resolves the ID. setFolder treats null and the root folder alike, and for
		// any other folder registers this session as its child.
		this.setFolder(
			FolderManager.getFolderByID( folderID )
		);
		this.setNotes( notes );
		this.setAnonymize( anonymize );
		this.setTerminateProxiesOnCompletion(
			terminateProxiesOnCompletion
		);
		this.setNumberOfRequiredProxies(
			numberOfRequiredProxies
		);
		this.setOriginatorEdition( originatorEdition );
		this.setLoggingLevel( loggingLevel );
		// A stored originator edition of 0 discards the stored character set, so getCharacterSet
		// returns the default.
		if( this.getOriginatorEdition() != 0 ){
			this.setCharacterSet( characterSet );
		} else {
			this.setCharacterSet( null );
		}
		this.setKeyStoreFilePath( keyStoreFilePath );
		this.setKeyStorePassword( keyStorePassword );
		this.setDateUpdated( dateUpdated );
		this.scriptInstances.setOwner( this );
		this.scriptInstances.load();
	}

    /**
     * Reads a session from XML using the Castor mapping at resource/mappings/ScrapingSession.xml
     * under General.WORKING_DIR, and loads that mapping on every call. Whitespace in text content
     * is kept as written. Castor builds the object through the no-argument constructor, so none of
     * the loading done by the other constructors happens here.
     */
    public static ScrapingSession unmarshalScrapingSession(
        Reader reader
    ) throws org.exolab.castor.mapping.MappingException, java.io.IOException,
    		org.exolab.castor.xml.ValidationException,
    		org.exolab.castor.xml.MarshalException {

	    org.exolab.castor.mapping.Mapping mapping = new org.exolab.castor.mapping.Mapping();
	    mapping.loadMapping( 
		    com.garvotra.util.General.WORKING_DIR 
		    	+ "resource/mappings/ScrapingSession.xml"
	    );

		Unmarshaller unmarshaller 
			= new Unmarshaller( ScrapingSession.class );
		unmarshaller.setMapping( mapping );
		unmarshaller.setWhitespacePreserve( true );

		return (ScrapingSession)unmarshaller.unmarshal(reader);

    }

	/**
	 * Builds a fresh Scraper for each run and gives one notifiable to both the scraper and the
	 * script instances, so their log output goes to the same place.
	 */
	private void initScraper(){
		scraper = new Scraper();
		scraper.setScrapingSession( this );
		scraper.setScrapingSessionNotifiable(
			this.getScrapingSessionNotifiable()
		);
	    this.getScriptInstances().setNotifiable(
		    this.getScrapingSessionNotifiable()
	    );
	}
	
	/**
	 * Runs only when anonymize is set and Settings reports Pro edition or better. If the proxies
	 * cannot be loaded, the failure is logged and the session is stopped.
	 */
	public void prepareAnonymization() {
		if( anonymize == true && Settings.isEditionProOrBetter() ){
			
			try {
				
				getScrapingSessionNotifiable().log(
					"Loading currently available "
					+ "anonymous proxies."
				);

				proxyServerPool = new ProxyServerPool();
				proxyServerPool.setScrapingSessionNotifiable(
					this.getScrapingSessionNotifiable()
				);

				// The threshold is 80 percent of the required count, rounded: 5 proxies give 4, 7
				// give round(5.6) = 6, and 20 give 16.
				proxyServerPool.setRepopulateThreshold(
					Math.round(
						((float)0.80)
						* (new Integer(getNumberOfRequiredProxies())).floatValue()
					)
				);

				proxyServerPool.prepareAnonymousProxies(
					getNumberOfRequiredProxies(),
					AnonymousProxyUtils.getAutomaticAnonymizationProxyServersVector()
				);

				// setProxyServerPool also turns useProxyFromPool on, which
				// setProxySettingsOnHttpClient reads.
				this.setProxyServerPool( proxyServerPool );
				
			} catch(AnonymousProxyException e){

				getScrapingSessionNotifiable().log(
					"Could not load the anonymous proxies: "
					+ e.getMessage()
				);

				this.stopScraping();
			}
		}
	}
	
	/**
	 * Stops the running proxies and empties the pool. getProxyServerPool is dereferenced without a
	 * check, so a pool must still be installed; setIsCompleted(true) clears it. Only
	 * AnonymousProxyException is caught, and it is logged.
	 */
	public void terminateAllAnonymousProxies(){
		try {
			getScrapingSessionNotifiable().log(
				"Terminating all anonymous proxy servers."
			);

			AnonymousProxyUtils.terminateRunningProxies();
			this.getProxyServerPool().removeAllProxyServers();
			
			getScrapingSessionNotifiable().log(
				"The anonymous proxy servers have been terminated."
			);

		} catch(AnonymousProxyException e){
			getScrapingSessionNotifiable().log(
				"Termination of anonymous proxies failed. "
				+ e.getMessage()
			);
		}
	}
	
	public boolean doLazyScrape(){
		return doLazyScrape;
	}
	
	public void setDoLazyScrape( boolean doLazyScrape ){
		this.doLazyScrape = doLazyScrape;
	}
	
	public InternetExplorer getIEBrowser(){
		return internetExplorerBrowser;
	}
	
	public void setIEBrowser( InternetExplorer internetExplorerBrowser ){
		this.internetExplorerBrowser = internetExplorerBrowser;
	}

	/**
	 * Does nothing when no browser has been set. reset calls this during clean-up.
	 */
	public void destroyIEBrowser(){
		if( this.getIEBrowser() != null ){
			this.getIEBrowser().destroy();			
		}
	}
	
	public void recreateIEBrowser(){
		if( this.getIEBrowser() == null ){
			return;
		}
		
	}
	
	public int getHTTPClientType(){
		return httpClientType;
	}
	
	public void setHTTPClientType( int httpClientType ){
		// A negative type leaves the field unchanged.
		if( httpClientType < 0 ){
			return;
		}
		// Scrapeable files only build requests for the HttpClient client (the Mozilla and IE
		// clients are not part of this build), so every type is run as HttpClient.
		this.httpClientType = INT_HTTP_CLIENT_HTTPCLIENT;
	}

	/**
	 * Maps a display label to its code, and any unknown label falls back to the HttpClient code. A
	 * null label throws NullPointerException, because equals is called on it.
	 */
	public static int mapHTTPClientTypeStringToInt( String httpClientType ){
		if( httpClientType.equals( STRING_HTTP_CLIENT_HTTPCLIENT ) ){
			return INT_HTTP_CLIENT_HTTPCLIENT;
		} else if( httpClientType.equals( STRING_HTTP_CLIENT_MOZILLA ) ){
			return INT_HTTP_CLIENT_MOZILLA;
		} else if( httpClientType.equals( STRING_HTTP_CLIENT_IE ) ){
			return INT_HTTP_CLIENT_IE;
		}
		
		// Default value
		return INT_HTTP_CLIENT_HTTPCLIENT;
	}

	/**
	 * The reverse of the label map. An unknown code yields the HttpClient label.
	 */
	public static String mapHTTPClientIntToString( int httpClient ){
		if( httpClient == INT_HTTP_CLIENT_HTTPCLIENT ){
			return STRING_HTTP_CLIENT_HTTPCLIENT;
		} else if( httpClient == INT_HTTP_CLIENT_MOZILLA ){
			return STRING_HTTP_CLIENT_MOZILLA;
		} else if( httpClient == INT_HTTP_CLIENT_IE ){
			return STRING_HTTP_CLIENT_IE;
		}
		
		// Default value
		return STRING_HTTP_CLIENT_HTTPCLIENT;
	}
    
	/**
	 * Edition-gated read of the pool size used when the lazy download executor is first built. The
	 * default is 10.
	 */
	public int getMaxConcurrentFileDownloads() throws Exception {
		if( ! Settings.isActionAllowed(
			1, this.getOriginatorEdition()
		) ){
			throw new Exception(
				getName()
				+ ": The \"getMaxConcurrentFileDownloads\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		return maxConcurrentFileDownloads;
	}

	/**
	 * Only takes effect before the first lazy download builds the executor, or after stopScraping
	 * or reset has discarded it.
	 */
	public void setMaxConcurrentFileDownloads( int maxConcurrentFileDownloads )
		throws Exception {

		if( ! Settings.isActionAllowed(
			1, this.getOriginatorEdition()
		) ){
			throw new Exception(
				getName()
				+ ": The \"setMaxConcurrentFileDownloads\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		this.maxConcurrentFileDownloads = maxConcurrentFileDownloads;
	}

	/**
	 * With doLazy false, this just calls the three-argument downloadFile on the caller's thread.
	 * With doLazy true, it queues that call on the shared fixed pool and returns true once the
	 * task is accepted, before the file is fetched. A failure inside the task is only logged
	 * through logError.
	 */
	public boolean downloadFile(
		final String urlString, final String fileName,
		final int maxNumAttempts, boolean doLazy
	) throws Exception {
		if( ! Settings.isActionAllowed(
			2, this.getOriginatorEdition()
		) ){
			throw new Exception(
				getName()
				+ ": The \"lazy\" version of the \"downloadFile\" "
				+ "method is not available in this edition of screen-scraper."
			);
		}

		if( doLazy ){

			getScrapingSessionNotifiable().log(
				this.getName() + ": "
				+ "Downloading " + urlString + " in its own thread."
			);

			// Both the pool's size and whether it exists are settled by the first lazy download.
			// Later calls reuse it.
			if( executorFileDownloader == null ){
				executorFileDownloader
					= Executors.newFixedThreadPool(
						getMaxConcurrentFileDownloads()
					);
			}

			int maxAttempts = 10;
			int numAttempts = 0;

			// A rejected hand-off, as a ThreadPoolExecutor does after shutdown, is retried up to
			// 10 times with a 3 second sleep between tries. The caller can therefore block for
			// about 30 seconds before the download is given up.
			while( numAttempts < maxAttempts ){

				numAttempts++;

				try {

					// The Thread subclass serves only as a Runnable. The pool calls its run method
					// on a pool thread and never starts it as a thread of its own.
					executorFileDownloader.execute(
						new Thread("File Downloader Thread") {
						    public void run() {
								try {
									downloadFile(
										urlString, fileName, maxNumAttempts
									);	
								} catch (Exception e){
									logError( e.getMessage() );
								}
						    }
						}
					);

					// The download has been handed to the executor
					return true;

				} catch( RejectedExecutionException ree ){
					if( log.isDebugEnabled() ){
						log.debug(
							"RejectedExecutionException occurred. "
							+ "Num attempts: " + numAttempts
						);
					}
					try {
						Thread.currentThread().sleep( 3000 );
					} catch(InterruptedException ie){}
				}

			}

			// Reached when every attempt was rejected, so the caller learns the download never
			// started.
			if( numAttempts == maxAttempts ){
				getScrapingSessionNotifiable().logError(
					this.getName() + ": "
					+ "An error occurred while attempting to download the "
					+ "file at: " + urlString + ". The system is too "
					+ "busy to handle the file download at this time."
				);
				
				return false;
			}
			
			return true;
			
		} else {

			return downloadFile( urlString, fileName, maxNumAttempts );

		}
		
	}

	/**
	 * Scrape the file at the specified URL, saving it to the specified
	 * filename.
	 */
	public boolean downloadFile( String urlString, String fileName, 
			int maxNumAttempts )
			throws Exception {

	    if( ! Settings.isActionAllowed(
	    	1, this.getOriginatorEdition()
    	) ){
			throw new Exception(
				getName()
				+ ": The \"downloadFile\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
	    
	    // Calls the two-argument download up to maxNumAttempts times and stops at the first
	    // success. With 3 attempts that all fail, the retry message is logged after the first and
	    // second failures only, and false is returned. A count of 0 or less makes no attempt and
	    // returns false.
	    int numAttempts = 0;
	    getScrapingSessionNotifiable().log(
		    "Attempting a file download with the following maximum "
		    + "number of attempts: " + maxNumAttempts
	    );
	    for( int i = 0; i < maxNumAttempts; i++){
			boolean success = downloadFile( urlString, fileName );
			numAttempts++;
			if( success ){
				getScrapingSessionNotifiable().log(
					"The file download succeeded."
				);
				return true;
			} else {
				if( numAttempts < maxNumAttempts ){
					getScrapingSessionNotifiable().log(
						"The file download failed. Making another attempt..."
					);
				}
			}
	    }
	    return false;
	}

	/**
	 * Scrape the file at the specified URL, saving it to the specified
	 * filename.
	 */
	public boolean downloadFile( String urlString, String fileName )
		throws Exception {

		if( ! Settings.isActionAllowed(
			1, this.getOriginatorEdition()
		) ){
			throw new Exception(
				getName()
				+ ": The \"downloadFile\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}

		// A null URL or file name is logged and reported as a failure, not thrown.
		if( urlString == null || fileName == null ){

			getScrapingSessionNotifiable().log(
				"Not downloading a file because the URL string or "
				+ "file name is null."
			);
			return false;

		}

		// The URL is trimmed first. A string HttpGet cannot parse throws IllegalArgumentException,
		// which is not an IOException, so it propagates to the caller.
		HttpGet httpGet = new HttpGet( urlString.trim() );

		// Set the User-Agent (default value is the one used by IE 6 on Windows XP)
		httpGet.addHeader(
			"User-Agent",
			"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.1.4322)"
		);

		try {

			// Uses the client set through setHttpClient. Nothing in this class creates one, so a
			// session without a client fails here with NullPointerException.
			HttpResponse httpResponse =
				this.getHttpClient().execute( httpGet );
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 counts as a failure, including 204 and redirects the
			// client did not follow. The body is consumed so the client's connection is released
			// for reuse.
			if (statusCode != 200) {
				getScrapingSessionNotifiable().logError(
					"ERROR: Failed to retrieve the file: " + urlString
					+ ". The server returned a status code of " + statusCode + "."
				);
				EntityUtils.consume( httpResponse.getEntity() );
				return false;
			}

			byte[] outputBuffer = null;
			byte[] tmpBuffer = null;
			int bufferLength = 1024 * 4;  // This is a 4K buffer
			int len = 0;

			InputStream inputStream
				= new BufferedInputStream(
					httpResponse.getEntity().getContent()
				);

			outputBuffer = new byte[bufferLength];

			try {
				FileOutputStream out
					= new FileOutputStream( fileName );

				try {
					// Copies through a 4 KB buffer and writes only the len bytes each read
					// returned. The nested finally blocks close the file before the response
					// stream, even when a write fails.
					while ((len = inputStream.read(outputBuffer, 0, bufferLength)) != -1) {
						tmpBuffer = new byte[len];
						System.arraycopy( outputBuffer, 0, tmpBuffer, 0, len );
						out.write(tmpBuffer);
					}
				} finally {
					out.close();
				}
			} finally {
				inputStream.close();
			}

			getScrapingSessionNotifiable().log(
				"Wrote file from: " + urlString + " to file: " + fileName
			);

			return true;

		} catch (IOException e) {

			// Network and file errors are logged and reported as false. A partly written file is
			// left on disk.
			getScrapingSessionNotifiable().logError(
				"ERROR: Failed to save the file: " + fileName
				+ ". The error message was: " + e.getMessage() + "."
			);
			return false;

		}

	}

	/**
	 * Polls once a second until no pool thread is running a download. getActiveCount does not
	 * count tasks still waiting in the queue, so the loop can return while queued downloads
	 * remain.
	 */
	public void waitForFileDownloadsToComplete() {

		// stopScraping may clear the field while this waits.
		ThreadPoolExecutor executor = (ThreadPoolExecutor)executorFileDownloader;
		if( executor == null ){
			return;
		}

		while( executor.getActiveCount() > 0 ){

				getScrapingSessionNotifiable().log(
					"Waiting for file downloads to complete. Active "
					+ "download count is: "
					+ executor.getActiveCount()
				);

				try {
					this.pause(1000);
				} catch(Exception e){
					// Just catch it and continue on.
				}
		}

	}
        
    public void setID( int scrapingSessionID ) {
	this.scrapingSessionID = scrapingSessionID;
    }
    
    public int getID() {
	return scrapingSessionID;
    }

    public String getName(){
	return name;
    }

    public void setName( String name ){
	this.name = name;
    }

    public Folder getFolder(){
		return folder;
	}

	/**
	 * Null or the root folder stores null, so a session at the root has no folder. Any other
	 * folder gets this session added as a child. The previous folder is not touched here, which is
	 * why moveToNewFolder removes the session first.
	 */
	public void setFolder( Folder folder ){
		if( folder == null
			|| folder.equals( Folder.getRootFolder() )
		){
			this.folder = null;
			return;
		}
		this.folder = folder;
		this.folder.addChild( this );
	}

	public void removeFromFolder(){
		if( this.getFolder() == null ){
			return;
		}
		this.getFolder().removeChild( this );
	}

	public void moveToNewFolder( Folder folder ){
		this.removeFromFolder();
		this.setFolder( folder );
	}

    public int getCookiePolicy(){
	return cookiePolicy;
    }

    /**
     * Maps the stored code to the policy name used for HttpClient: 2 gives rfc2109, 0
     * compatibility, INT_BEST_MATCH best-match, 1 netscape, and INT_REJECT the STRING_REJECT label
     * itself. getWebClient compares against that label to turn cookies off. INT_STRICT_MODE and
     * unknown codes give compatibility.
     */
    public String getCookiePolicyAsHttpClientString(){
		if( cookiePolicy == 2 ){
			return "rfc2109";
		} else if( cookiePolicy == 0 ){
			return "compatibility";
		} else if( cookiePolicy == INT_BEST_MATCH ){
			return "best-match";
		} else if( cookiePolicy == 1 ){
			return "netscape";
		} else if( cookiePolicy == INT_REJECT ){
			return "Reject all cookies";
		}

		// Default behavior
	 	return "compatibility"; 
    }

    public void setCookiePolicy( int cookiePolicy ){
	this.cookiePolicy = cookiePolicy;
    }

    /**
     * Unknown labels map to 2. A null label throws NullPointerException.
     */
    public static int mapCookiePolicyHumanReadableStringToInt(
		String cookiePolicy
	){
		if( cookiePolicy.equals( STRING_ACCORDING_TO_COOKIE_SPEC ) ){
			return 2;
		} else if( cookiePolicy.equals( STRING_BEST_MATCH ) ){
			return INT_BEST_MATCH;
		} else if( cookiePolicy.equals( STRING_COMPATIBILITY ) ){
			return 0;
		} else if( cookiePolicy.equals( STRING_NETSCAPE_DRAFT ) ){
			return 1;
		} else if( cookiePolicy.equals( STRING_REJECT ) ){
			return INT_REJECT;
		} else if( cookiePolicy.equals( STRING_STRICT_MODE ) ){
			return INT_STRICT_MODE;
		}
		
		return 2;
    }

    /**
     * Unlike getCookiePolicyAsHttpClientString, this map has a label for INT_STRICT_MODE. Unknown
     * codes fall back to the compatibility label.
     */
    public static String mapCookiePolicyIntToHumanReadableString(
		int cookiePolicy
	){
		if( cookiePolicy == 2 ){
			return STRING_ACCORDING_TO_COOKIE_SPEC;
		} else if( cookiePolicy == 0 ){
			return STRING_COMPATIBILITY;
		} else if( cookiePolicy == INT_BEST_MATCH ){
			return STRING_BEST_MATCH;
		} else if( cookiePolicy == 1 ){
			return STRING_NETSCAPE_DRAFT;
		} else if( cookiePolicy == INT_REJECT ){
			return STRING_REJECT;
		} else if( cookiePolicy == INT_STRICT_MODE ){
			return STRING_STRICT_MODE;
		}
		
		// Default behavior
	 	return STRING_COMPATIBILITY; 
    }

    public void setNode( javax.swing.tree.DefaultMutableTreeNode node ){
	this.node = node;
    }

    public javax.swing.tree.DefaultMutableTreeNode getNode(){
	return node;
    }
    
    /**
     * Finds the next free default name. An existing name equal to the base moves the counter from
     * 0 to 1, and the base followed by digits moves it one past the largest number seen. With
     * files "New Scrapeable File" and "New Scrapeable File3", the result is "New Scrapeable File4"
     * in either iteration order. With no match, the plain base is returned.
     */
    public String getNextDefaultScrapeableFileName(){
		String nextName = "New Scrapeable File";
		int nextID = 0;

		ScrapeableFile tmpScrapeableFile = null;
		
		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();
		    
		    String currentName = tmpScrapeableFile.getName();
		    currentName = currentName.trim();

		    if( General.startsWithUpperCase(
			    currentName, nextName
		    ) ){
			// The current name is longer than the next name
			if( currentName.length() > nextName.length() ){

				// Chop off the first part of the name up to the end of the next name
				String ending = currentName.substring(
					nextName.length(), currentName.length()
				);

				try {
					// The suffix must parse on its own. "New Scrapeable File 2", with its leading
					// space, is ignored, as is "New Scrapeable FileX"; the catch swallows the
					// parse failure.
					int endingInt = Integer.parseInt( ending );

					if( endingInt >= nextID || nextID == 0 ){
					    // Yes! Bump the next ID number up
					    nextID = endingInt + 1;
					}
				} catch( Exception xx ){}
			}
			// This current name is the same as the default name
			else if( nextID == 0 ){
			    nextID++;
			}
		    }
		}

		if( nextID != 0 ){
			nextName += Integer.toString( nextID );
		}

		return( nextName.trim() );
    }
    
    /**
     * Forces the database load first, so the count includes stored files.
     */
    public int getNumScrapeableFiles(){
		loadScrapeableFiles();
		return getScrapeableFiles().size();
    }

    /**
     * Counts files with a positive sequence, which leaves out the -1 given to manually invoked
     * files. replaceScrapeableFile and validateSequences use this count as the highest sequence in
     * use.
     */
    public int getNumScrapeableFilesWithSequence(){
		loadScrapeableFiles();
		int numFilesWithSequence = 0;

        ScrapeableFile tmpScrapeableFile = null;

        Iterator iterator = getScrapeableFilesIterator();
        while( iterator.hasNext() ){

            tmpScrapeableFile = (ScrapeableFile)iterator.next();

	    	if( tmpScrapeableFile.getSequence() > 0 ){
				numFilesWithSequence++;
	    	}
		
        }
		
		return numFilesWithSequence;
    }
    
    public void resetInitialValues(){
		this.resetContainsNullableTokens();
    }
    
    public void resetContainsNullableTokens(){

		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

			ScrapeableFile tmpScrapeableFile
		    	= (ScrapeableFile)iterator.next();

		    tmpScrapeableFile.resetContainsNullableTokens();
		}
    }
    
    /**
     * Copies the client's cookie store into an array. This needs a client set through
     * setHttpClient.
     */
    public Cookie[] getCookies(){

		CookieStore cookieStore = this.getHttpClient().getCookieStore();
		Cookie[] cookieArray = new Cookie[cookieStore.getCookies().size()];
		int i = 0;

		for( Cookie cookie : cookieStore.getCookies() ){
			cookieArray[i] = cookie;
			i++;
		}

		return cookieArray;
    }

    /**
     * Created on first use. resetScrapingSessionState and reset null it, so the next call starts
     * with an empty state.
     */
    public HttpState getState() {
	if( state == null ){
	    state = new HttpState();
	}

	return state;
    }

    public void setState( HttpState state ){
	this.state = state;
    }

    /**
     * Only setHttpClient supplies this client, and reset sets it back to null.
     */
    public DefaultHttpClient getHttpClient(){
		return httpClient;
    }
    
    public void setHttpClient( DefaultHttpClient httpClient ){
		this.httpClient = httpClient;
    }
    
    /**
     * Builds the HtmlUnit client once and caches it until resetScrapingSessionState or reset
     * clears it, so cookie policy, retry count and timeout are read only when it is built.
     * JavaScript runs, and neither script errors nor failing status codes throw. The retry handler
     * allows three times maxHTTPRequests retries (1 gives 3), including requests that were already
     * sent.
     */
    public WebClient getWebClient(){
		if( webClient == null ){
		    webClient = new WebClient(
	        	com.gargoylesoftware.htmlunit.BrowserVersion.getDefault()
	    	);
		    webClient.getOptions().setJavaScriptEnabled(true);
		    webClient.getOptions().setThrowExceptionOnScriptError(false);
		    webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
		    
		    // Allow access to sites with a self-signed SSL cert
		    webClient.getOptions().setUseInsecureSSL(true);
		    
		    // Make meta refreshes happen immediately with no delay
		    webClient.setRefreshHandler(
		    	new com.gargoylesoftware.htmlunit.ImmediateRefreshHandler()
		    );
		    
		    // Set up the web connection so we can use our httpClient
		    ScrapingHttpWebConnection scrapingHttpWebConnection
		    	= new ScrapingHttpWebConnection(webClient);

		    // Configure the builder of the web connection's internal http client
		    // (HtmlUnit builds the client from it, and handles cookies and NTLM itself: its
		    // cookie manager follows the browser's cookie rules, and the builder's default
		    // authentication schemes include NTLM)
		    org.apache.http.impl.client.HttpClientBuilder httpClientBuilder
		    	= scrapingHttpWebConnection.getInternalHttpClientBuilder();
		    // No limit is placed on pooled connections, either overall or per host, so the
		    // session's concurrent requests are not held back by a pool limit.
		    httpClientBuilder.setMaxConnTotal(Integer.MAX_VALUE);
		    httpClientBuilder.setMaxConnPerRoute(Integer.MAX_VALUE);
					    
		    // Set max retries
		    httpClientBuilder.setRetryHandler(
		    	new DefaultHttpRequestRetryHandler(
		    		this.getMaxHTTPRequests() * 3,
		    		true
		    	)
		    );
		    
		    // Don't save cookies
		    if( ScrapingSession.STRING_REJECT.equals(
		    		this.getCookiePolicyAsHttpClientString()
		    ) ){
			    // The reject label is the one getCookiePolicyAsHttpClientString returns for
			    // INT_REJECT. Every other policy leaves the cookie manager enabled.
			    webClient.getCookieManager().setCookiesEnabled( false );
		    }
		    
		    // Set the connection timeout
		    webClient.getOptions().setTimeout(
		    	this.getConnectionTimeout()
		    );
		    
		    // Now make sure the web connection is using our own http client
		    webClient.setWebConnection(
		    	scrapingHttpWebConnection
	    	);
		    
		}
		
		return webClient;
    }

    protected void setWebClient( WebClient webClient ){
		this.webClient = webClient;
    }
    
    /**
     * Null is ignored, and so is a file whose name matches an existing one ignoring case and whose
     * sequence is the same. A same-named file with a different sequence is added alongside. The
     * added file is then pointed back at this session. Iterating the set first triggers the
     * database load, unless loadScrapeableFiles is already running.
     */
    public void addScrapeableFile(
	ScrapeableFile scrapeableFile
    ){
		if( scrapeableFile == null ){
		    return;
		}

		ScrapeableFile tmpScrapeableFile = null;
		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();

		    if( General.equalsUpperCase(
			    tmpScrapeableFile.getName(), scrapeableFile.getName() )
			&& tmpScrapeableFile.getSequence() ==
			    scrapeableFile.getSequence() ){

			return;
		    }
		}
		getScrapeableFiles().add( scrapeableFile );
		scrapeableFile.setScrapingSession( this );
    }

    /**
     * Removes the first file whose name matches ignoring case, then closes the gap: with sequences
     * 1, 2 and 3, removing 2 turns 3 into 2. Removing a file with sequence -1, or finding no
     * match, leaves the others alone, because resequencing ignores values below 1.
     */
    public void removeScrapeableFile( String name ){
		loadScrapeableFiles();
		if( name == null ){
		    return;
		}

		ScrapeableFile tmpScrapeableFile = null;
		int sequence = -1;
		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();
		    if( General.equalsUpperCase(
			    tmpScrapeableFile.getName(), name )
		    ){
			sequence = tmpScrapeableFile.getSequence();
			// Removing through the set rather than the iterator only works because the loop breaks
			// at once. Going on to iterate would throw ConcurrentModificationException.
			getScrapeableFiles().remove(
			    tmpScrapeableFile
			);
			break;
		    }
		}

		resequenceScrapeableFiles( sequence, false );
    }

    /**
     * Works like the name form but matches by sequence. Values below 1 are ignored, so manually
     * invoked files cannot be removed this way.
     */
    public void removeScrapeableFile( int sequence ){
		loadScrapeableFiles();
		if( sequence < 1 ){
		    return;
		}

		ScrapeableFile tmpScrapeableFile = null;
		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();
		    if( tmpScrapeableFile.getSequence() == sequence ){
				getScrapeableFiles().remove(
				    tmpScrapeableFile
				);
				break;
		    }
		}

		resequenceScrapeableFiles( sequence, false );
    }

    /**
     * Swaps in a new version by name. A file that is not invoked manually is placed last: if three
     * sequenced files remain after the old one is removed, the new one gets 4, whatever sequence
     * it arrived with.
     */
    public void replaceScrapeableFile(
	ScrapeableFile scrapeableFile
    ){
		if( scrapeableFile == null ){
			return;
		}

		this.removeScrapeableFile( scrapeableFile.getName() );
		
		if( ! scrapeableFile.getWillBeInvokedManually() ){
			int numScrapeableFilesWithSequence
				= this.getNumScrapeableFilesWithSequence();
			scrapeableFile.setSequence( numScrapeableFilesWithSequence + 1 );
		}
		
		this.addScrapeableFile( scrapeableFile );
    }
    
    /**
     * Shifts every sequence above the given one by one, up or down. The given position itself is
     * left alone, so after a removal it must already be free before shifting down.
     */
    private void resequenceScrapeableFiles(
	int sequence, boolean increaseSequences
    ){
		if( sequence < 1 ){
		    return;
		}

		ScrapeableFile tmpScrapeableFile = null;
		int increaseDecreaseModifier = ( ( increaseSequences ) ? 1 : -1 );

		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();

		    if( tmpScrapeableFile.getSequence() > sequence ){

				// Shift the current sequence by one
				tmpScrapeableFile.setSequence(
				    tmpScrapeableFile.getSequence()
				    	+ increaseDecreaseModifier
				);
		    }
		}

    }
    
    /**
     * Shifts sequences in the inclusive range by one. validateSequences uses it to pull later
     * files down into a hole.
     */
    public void bumpScrapeableFileSequences(
		int minimumSequence, int maximumSequence, boolean bumpUp
    ){
		ScrapeableFile tmpScrapeableFile = null;

		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();

		    // Check the sequence ID
		    if( tmpScrapeableFile.getSequence() >= minimumSequence &&
				tmpScrapeableFile.getSequence() <= maximumSequence ){

				// Adjust its sequence ID
				tmpScrapeableFile.setSequence(
				    tmpScrapeableFile.getSequence() + ( ( bumpUp ) ? 1 : -1 )
				);
		    }
		}
    }
    
    /**
     * Repairs sequence numbers in two passes. First, when two files share a sequence, each file
     * met later in the inner scan with that value gets -1 and is marked manual; which file keeps
     * the number depends on the set's iteration order. Then holes are closed one at a time: with
     * sequences 1, 2 and 4 the count is 3 and position 3 is empty, so 3 through 4 shift down and 4
     * becomes 3. The loop repeats until a full scan finds no hole.
     */
    public void validateSequences(){
		// Ensure that there are no double-assignments of sequences
		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){
			ScrapeableFile tmpScrapeableFile
				= (ScrapeableFile)iterator.next();
			if( tmpScrapeableFile.getWillBeInvokedManually() 
				|| tmpScrapeableFile.getSequence() == -1
			){
				continue;
			}
			Iterator iterator2 = getScrapeableFilesIterator();
			while( iterator2.hasNext() ){
				ScrapeableFile tmpScrapeableFile2 = 
					(ScrapeableFile)iterator2.next();
				if( tmpScrapeableFile.equals(
					tmpScrapeableFile2
				) ){
					continue;
				}
				if( tmpScrapeableFile.getSequence()
					== tmpScrapeableFile2.getSequence() ){
					
					tmpScrapeableFile2.setSequence(-1);
					tmpScrapeableFile2.setWillBeInvokedManually(true);
				}
			}
		}
	
		// Ensure that there aren't any "holes" in the sequence numbers
		boolean holeFound = true;
		while( holeFound ) {
	
			holeFound = false;
			
			for( int i = 1; i <= this .getNumScrapeableFilesWithSequence();
					i++ ) {
				ScrapeableFile tmpScrapeableFile 
					= this .getScrapeableFile( i );
				if( tmpScrapeableFile == null ) {
					holeFound = true;
					this .bumpScrapeableFileSequences( 
							i,
							this .getNumScrapeableFilesWithSequence() + 1,
							false );
					break;
				}
			}
		}
    }

    public Iterator getScrapeableFilesIterator(){
		return( getScrapeableFiles().iterator() );
    }

    /**
     * Returns the live set, creating it and running the one-time database load on first use.
     * Changes callers make to it change the session.
     */
    public HashSet getScrapeableFiles(){
		if( scrapeableFiles == null ){
		    scrapeableFiles = new HashSet();
		}

		loadScrapeableFiles();
		return scrapeableFiles;
    }    

    public void setScrapeableFiles( HashSet scrapeableFiles ){
		this.scrapeableFiles = scrapeableFiles;
    }
    
    /**
     * A linear search that returns null when no file has that sequence.
     */
    public ScrapeableFile getScrapeableFile(
		int sequence
    ){
		loadScrapeableFiles();
		ScrapeableFile tmpScrapeableFile = null;

		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();
		    if( tmpScrapeableFile.getSequence() == sequence ){

			return( tmpScrapeableFile );
		    }
		}

		return( null );
    }

    public ScrapeableFile getScrapeableFileByID(
		int scrapeableFileID
    ){
		loadScrapeableFiles();
		ScrapeableFile tmpScrapeableFile = null;

		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();
		    if( tmpScrapeableFile.getID() == scrapeableFileID ){

				return( tmpScrapeableFile );
		    }
		}

		return( null );
    }

    /**
     * Indexes the unsequenced files from 0, in their natural ordering inside a TreeSet. Index 0 is
     * the first of them, and an index at or beyond their count gives null.
     */
    public ScrapeableFile getNonSequencedScrapeableFileBySequence(int sequence) {
    	loadScrapeableFiles();
    	ScrapeableFile tmpScrapeableFile = null;
    	int tmpSequence = 0;
    	Iterator iterator = getNonSequencedScrapeableFilesIterator();
    	while (iterator.hasNext()) {
    		tmpScrapeableFile = (ScrapeableFile) iterator.next();
    		if (tmpSequence == sequence) {
    			return( tmpScrapeableFile );
    		}
    		tmpSequence += 1;
    	}
    	return( null );
    }
    
    /**
     * Collects only files whose sequence is exactly -1. Because it builds a TreeSet,
     * ScrapeableFile must be Comparable. Files with 0 or other non-positive values are left out.
     */
    private TreeSet getNonSequencedScrapeableFiles() {
		TreeSet nonSequencedScrapeableFiles = new TreeSet();
		Iterator iterator = getScrapeableFilesIterator();
		while (iterator.hasNext()) {
		    ScrapeableFile tmpScrapeableFile 
		    	= (ScrapeableFile)iterator.next();
		    if (tmpScrapeableFile.getSequence() == -1) {
		    	nonSequencedScrapeableFiles.add(tmpScrapeableFile);
		    }
		}
		return nonSequencedScrapeableFiles;		    
    }
    
    private Iterator getNonSequencedScrapeableFilesIterator() {
    	return( getNonSequencedScrapeableFiles().iterator() );
    }

    public ScrapeableFile getScrapeableFile(
		String name
    ){
		loadScrapeableFiles();
		ScrapeableFile tmpScrapeableFile = null;

		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();
		    if( General.equalsUpperCase(
		    		tmpScrapeableFile.getName(), name ) ){
			return( tmpScrapeableFile );
		    }
		}
		
		return( null );
    }

    /**
     * Points every file, and the navigation actions inside it, back at this session.
     */
    public void ensureScrapeableFilesHaveScrapingSessionReference(){
    	
		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    ScrapeableFile tmpScrapeableFile
		    	= (ScrapeableFile)iterator.next();
		    if( tmpScrapeableFile != null ){
		    	tmpScrapeableFile.setScrapingSession( this );
		    	tmpScrapeableFile.ensureNavigationActionsHaveScrapeableFileReference();
		    }			
		}
    }
    
    /**
     * Uses the same comparison as getScrapeableFile(String) and returns the first match, or null.
     */
    public ScrapeableFile getScrapeableFileCaseInsensitive(
	String name
    ){
		loadScrapeableFiles();
		ScrapeableFile tmpScrapeableFile = null;

		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){

		    tmpScrapeableFile = (ScrapeableFile)iterator.next();
		    if( General.equalsUpperCase(
			    tmpScrapeableFile.getName(), name
		    ) ){
			return( tmpScrapeableFile );
		    }
		}
		
		return( null );
    }

    public String toString(){
	return name;
    }

    public ScriptInstances getScriptInstances(){
	return scriptInstances;
    }

    public void setScriptInstances(
	ScriptInstances scriptInstances
    ){
		this.scriptInstances = scriptInstances;
    }

    /**
     * Loads files from the database at most once per loaded state. The loading flag is raised
     * first because addScrapeableFile reaches getScrapeableFiles, which calls back here; without
     * the flag, each added row would start another load. A null result set adds nothing and an
     * SQLException is only logged, yet both still mark the files as loaded, so nothing retries
     * until reset clears the flags.
     */
    private void loadScrapeableFiles(){
		if( scrapeableFilesLoading == false
	    	&& scrapeableFilesLoaded == false ){
	    
		    scrapeableFilesLoading = true;
	    
		    ResultSet rs
			= BScrapingSession.getScrapeableFilesBasicForScrapingSessionID(
			    scrapingSessionID
			);
	    
		    ScrapeableFile tmpScrapeableFile = null;

		    try {
				while( rs != null && rs.next() ){

				    tmpScrapeableFile = new ScrapeableFile(
					rs.getInt( "scrapeablefileid" ),
					this
				    );

				    // Explicitly use addScrapeableFile because this pushes
				    // through a two-way reference and sets the ScrapingSession
				    // in the ScrapeableFile.
				    this.addScrapeableFile(
					tmpScrapeableFile
				    );
				}
		    }
		    catch( SQLException se ){
			log.error( se.getMessage() );
		    }

		    // Mark as loaded even when the result set was empty.
		    scrapeableFilesLoading = false;
		    scrapeableFilesLoaded = true;
		}
    }
    
    /**
     * Writes the session row and stores the ID the business layer returns, before saving the
     * script instances. Files are saved one by one only when they have been loaded, so unloaded
     * files are not read from the database just to be written back.
     */
    public void save(){
		int folderID = -1;
		if( this.getFolder() != null ) {
			folderID = this.getFolder().getID();
		}
	
		this.setID(
			BScrapingSession.setScrapingSession(
				scrapingSessionID, name,
				this.getCookiePolicy(), this.getHTTPClientType(),
				this.getMaxHTTPRequests(),
				this.getExternalProxyUsername(), this.getExternalProxyPassword(),
				this.getExternalProxyHost(), this.getExternalProxyPort(),
				this.getExternalNTProxyUsername(), this.getExternalNTProxyPassword(),
				this.getExternalNTProxyHost(), this.getExternalNTProxyDomain(),
				this.getUseStrictMode(), folderID, this.getNotes(),
				this.getAnonymize(), this.getTerminateProxiesOnCompletion(),
				this.getNumberOfRequiredProxies(), this.getOriginatorEdition(),
				this.getLoggingLevel(), this.getCharacterSet(),
				this.getKeyStoreFilePath(), this.getKeyStorePassword()
			)
	    );
	
	    scriptInstances.save();
	
	    if( scrapeableFilesLoaded == true ){
			this.loadScrapeableFiles();
			Iterator iterator = this.getScrapeableFilesIterator();
			while( iterator.hasNext() ){
		
			    com.garvotra.scraper.ScrapeableFile tmpScrapeableFile
					= (com.garvotra.scraper.ScrapeableFile)iterator.next();
			    tmpScrapeableFile.save();
			}
		}
    }    

    /**
     * Adds the cookie to the HttpClient's store. A null expiry date makes it a session cookie.
     */
    public void setCookie( String domain, String name, String value, 
		String path, java.util.Date expires, boolean secure
    ) throws Exception {
		
		if( ! Settings.isActionAllowed(
			1, this.getOriginatorEdition()
		) ){
			throw new Exception(
				getName()
				+ ": The \"setCookie\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		BasicClientCookie newCookie = new BasicClientCookie( name, value );
		newCookie.setDomain( domain );
		newCookie.setPath( path );
		newCookie.setExpiryDate( expires );
		newCookie.setSecure( secure );
		
	    CookieStore cookieStore = this.getHttpClient().getCookieStore();
	    cookieStore.addCookie( newCookie );
    }

    /**
     * Shorthand for path "/", no expiry and not secure.
     */
    public void setCookie( String domain, String name, String value ) 
    	throws Exception {
		if( ! Settings.isActionAllowed(
			1, this.getOriginatorEdition()
		) ){
			throw new Exception(
				getName()
				+ ": The \"setCookie\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		this.setCookie( domain, name, value, "/", null, false );
    }
    
    public void clearCookies() throws Exception {
		if( ! Settings.isActionAllowed(
			2, this.getOriginatorEdition()
		) ){
			throw new Exception(
				getName()
				+ ": The \"clearCookies\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
    	this.getHttpClient().getCookieStore().clear();
	}

    /**
     * Deletes the child records before the session's own: each file, then the script instances,
     * then the session row, its schedules and its scrapeable-session rows by ID. Last, it empties
     * the in-memory set.
     */
    public void delete(){
		loadScrapeableFiles();
		Iterator iterator = getScrapeableFilesIterator();
		while( iterator.hasNext() ){
	
		    ((ScrapeableFile)iterator.next()).delete();
		}
	
		this.getScriptInstances().delete();
	
		BScrapingSession.deleteScrapingSession(
		    this.getID()
		);
	
		BScrapingSession.deleteScheduledScrapingSessionByScrapingSessionID(
		    this.getID()
		);
		
		BScrapingSession.deleteScrapeableSessionByScrapingSessionID(
			this.getID()
	    );
		
		this.removeAllScrapeableFiles();
    }

	private void removeAllScrapeableFiles() {
		this.getScrapeableFiles().clear();
	}

    /**
     * Clears any earlier stop request, marks the session running, builds a new Scraper and
     * registers with ScrapingSessionManager before the start time is recorded. With Enterprise
     * edition or better in server run mode, it also records a ScrapeableSession carrying the prior
     * run's elapsed time and record count. doLazyScrape chooses the scraping method last.
     */
    public void startScraping(){
		stopScraping = false;
		this.setIsRunning( true );

	    this.initScraper();
		ScrapingSessionManager.getInstance().addRunningScrapingSession( this );
		
		this.setStartTime( System.currentTimeMillis() );

		if( Settings.isEditionEnterpriseOrBetter()
			&& Settings.getRunMode() == Settings.RUN_MODE_SERVER ){

			ScrapeableSessionManager.load();
			
			ScrapeableSession scrapeableSession
				= new ScrapeableSession( this );

			ScrapeableSession previousScrapeableSession
				= ScrapeableSessionManager.getPriorScrapeableSession(
					scrapeableSession
				);
			if( previousScrapeableSession != null ){
				scrapeableSession.setPreviousElapsedTime(
					previousScrapeableSession.getElapsedTime()
				);
				scrapeableSession.setPreviousNumRecordsScraped(
					previousScrapeableSession.getNumRecordsScraped()
				);
			}
			
			ScrapeableSessionManager.addScrapeableSession(
				scrapeableSession
			);
			
			scrapeableSession.save();
		}

		if( this.doLazyScrape() ){
			scraper.lazyScrape();
		} else {
		    scraper.standardScrape();
		}
    }    

	/**
	 * Runs a named script in a new ScriptContext bound to this session, and throws if the script
	 * does not exist. A ScriptException during processing is logged to the notifiable and to log4j
	 * but not rethrown; other exceptions propagate.
	 */
	public void executeScript( String scriptName ) throws Exception {
		
	    if( ! Settings.isActionAllowed(
	    	1, this.getOriginatorEdition()
    	) ){
			throw new Exception(
				getName()
				+ ": The \"executeScript\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
	    
	    Script script = ScriptManager.getScript( scriptName );
	    if( script == null ){
		    throw new Exception(
			"Couldn't execute the script: \"" + scriptName + "\" because "
			+ "it doesn't exist.");
	    }
	
	    try {

            this.getScrapingSessionNotifiable().log(
                "Executing script: \"" + scriptName + "\"."
            );

		    ScriptContext scriptContext = new ScriptContext( this );
		    scriptContext.setScript( script );
		    scriptContext.process();
	
	    } catch( ScriptException se ){

            this.getScrapingSessionNotifiable().logError(
                this.getName() + ": "
		    	+ "An error occurred while processing the script: "
		    	+ se.getScriptName()
            );
	
            this.getScrapingSessionNotifiable().logError(
                this.getName() + ": "
                + "The error message was: " + se.getMessage()
            );
	
            log.warn(
                this.getName() + ": "
                + "An error occurred while processing the script: "
                + se.getScriptName()
		    	+ ". The error message was: "
                + se.getMessage() + ".", se
            );
	    }
    }
    
    /**
     * Makes a new context current and passes it with 10 to processScripts. A ScriptException is
     * logged and the session carries on.
     */
    protected void processPreScrapingScripts(){
    	
    	this.getScrapingSessionNotifiable().log(
    		"Processing scripts before scraping session begins."
    	);

		try {

		    ScriptContext scriptContext = new ScriptContext( this );
		    this.setCurrentScriptContext( scriptContext );
		    // Scripts that run before the scraping session begins
		    this.getScriptInstances().processScripts(
		    	10,
		    	scriptContext
			);										  
	
		} catch( ScriptException se ){

			this.getScrapingSessionNotifiable().logError(
				this.getName() + ": "
		    	+ "An error occurred while processing the script: "
		    	+ se.getScriptName()
			);
	
			this.getScrapingSessionNotifiable().log(
				this.getName() + ": "
		    	+ "The error message was: "
		    	+ se.getMessage()
			);
	
			log.warn(
				this.getName() + ": "
		    	+ "An error occurred while processing the script: "
		    	+ se.getScriptName()
		    	+ ". The error message was: "
		    	+ se.getMessage() + ".", se 
			);
	
		}

    }
    
    /**
     * Skipped when shouldStopScraping reports a stop, and that very call can stop a timed-out
     * session or open a breakpoint. Otherwise a new current context is passed with 20 to
     * processScripts.
     */
    protected void processPostScrapingScripts(){
    	
    	if( this.shouldStopScraping() ){
    		return;
    	}
    	
	 	this.getScrapingSessionNotifiable().log(
	 		"Processing scripts after scraping session has ended."
	 	);

		try {
		   
            ScriptContext scriptContext = new ScriptContext( this );
            this.setCurrentScriptContext( scriptContext );
            // Scripts that run after the scraping session ends
            this.getScriptInstances().processScripts(
            	20,
            	scriptContext
            );
	
		} catch( ScriptException se ) {

	      this.getScrapingSessionNotifiable().logError(
	      		this.getName() + ": "
		      	+ "An error occurred while processing the script: "
		      	+ se.getScriptName()
	       );
	
		   this.getScrapingSessionNotifiable().logError(
				this.getName() + ": "
				+ "The error message was: "
				+ se.getMessage()
		   );
	
		   log.warn(
		   		this.getName() + ": "
		      	+ "An error occurred while processing the script: "
		      	+ se.getScriptName()
		      	+ ". The error message was: "
		      	+ se.getMessage() + ".", se 
		   );

        }
    }    

    /**
     * Variable access goes through the lazily created ScrapingSessionState, so reading before any
     * write creates an empty state instead of failing.
     */
    public Object getVariable( String variable ){
		return getScrapingSessionState().getVariable( variable );
    }

    /**
	 * This is a convenience method.
	 */
    public Object getv( String variable ){
	return getVariable( variable );
    }
    
    protected String getAllSessionVariablesAsURLEncodedString(){
	return getScrapingSessionState().getAllSessionVariablesAsURLEncodedString();
    }

    public void setVariable( String variable, Object value ){
	getScrapingSessionState().setVariable( variable, value );
    }
	
    /**
	 * This is a convenience method.
	 */
    public void setv( String variable, Object value ){
	setVariable( variable, value );
    }

    public void clearAllSessionVariables(){
    	getScrapingSessionState().clearVariables();
    }
	
    /**
     * Only String values are converted. Other types and missing variables are left as they are.
     */
    public void convertHTMLEntitiesInVariable( String variable ) {
		
		Object value = getVariable( variable );
		if( value != null && value instanceof String ){
		    value = General.convertHTMLEntities( (String)value );
		    setVariable( variable, value );
		}
	
	}    
    
    /**
     * Edition-gated. I/O errors while reading are logged, not thrown, so the caller only learns of
     * a missing file through the log.
     */
    public void loadVariables( String fileToReadFrom ) throws Exception {
    	
		if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
		) ){
			if( log.isDebugEnabled() ){
				log.debug( "2" );
			}
			throw new Exception(
				getName()
				+ ": The \"loadVariables\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		try {
		    this.getScrapingSessionNotifiable().log(
			this.getName() + ": "
			+ "Loading session variables from: "
			+ fileToReadFrom
		    );
		    this.getScrapingSessionState().loadVariables( fileToReadFrom );
		}
		catch( java.io.IOException ioe ){
		    this.getScrapingSessionNotifiable().logError(
			this.getName() + ": "
			+ "Sorry, the following error occurred while loading session "
			+ "variables: " + ioe.getMessage()
		    );
		}
    }

    public void saveVariables( String fileToSaveTo ) throws Exception {
		if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			throw new Exception(
				getName()
				+ ": The \"saveVariables\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}

		try {
		    this.getScrapingSessionNotifiable().log(
			this.getName() + ": "
			+ "Saving session variables to: "
			+ fileToSaveTo
		    );
		    this.getScrapingSessionState().saveVariables( fileToSaveTo );
		}
		catch( java.io.IOException ioe ){
		    this.getScrapingSessionNotifiable().logError(
			"The following error occurred while saving session variables: "
			+ ioe.getMessage()
		    );
		}
    }

    /**
     * Adds to a numeric variable and keeps its type. A missing variable becomes an Integer holding
     * value. The String "7" plus 3 is stored as the String "10", and the Integer 7 plus 3 becomes
     * Integer 10. A String that does not parse is logged as an error and left unchanged, any other
     * type is only logged, and sums wrap on int overflow.
     */
    public void addToVariable(
		String variable, int value
    ) throws Exception {
    	
		if( ! Settings.isActionAllowed(
				1, this.getOriginatorEdition()
			) ){
			throw new Exception(
				getName()
				+ ": The \"addToVariable\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}

		Object existingValue = getVariable( variable );
		if( existingValue == null ){
	
		    this.getScrapingSessionNotifiable().log(
			this.getName() + ": "
			+ "Successfully created session variable \""
			+ variable
			+ "\" with an initial value of "
			+ value
			+ ". The object type of the variable is Integer."
		    );
	
		    setVariable( variable, new Integer( value ) );
	
		    return;
		}
	
		if( existingValue instanceof String ){
	
		    try {
			
                    int intVal = Integer.parseInt( (String)existingValue );
                    intVal += value;
                    setVariable( variable, String.valueOf( intVal ) );
                    this.getScrapingSessionNotifiable().log(
			this.getName() + ": "
                        + "Successfully added " + value + " to session variable "
                        + variable + "."
                    );
                } catch( Exception e ){
		    this.getScrapingSessionNotifiable().logError(
			this.getName() + ": "
                        + "An error occurred while attempting to add " + value
                        + " to session variable " + variable + ". The error "
                        + "message was: " + e.getMessage()
                    );
                }
	
		}
		else if( existingValue instanceof Integer ){
	
		    try {
			
			int intVal = ((Integer)existingValue).intValue();
			intVal += value;
			setVariable( variable, new Integer( intVal ) );
			this.getScrapingSessionNotifiable().log(
			    this.getName() + ": "
			    + "Successfully added " + value + " to session variable "
			    + variable + "."
			);
		    }
		    catch( Exception e ){
		      this.getScrapingSessionNotifiable().logError(
			this.getName() + ": "
			+ "An error occurred while attempting to add " + value
			+ " to session variable " + variable + ". The error "
			+ "message was: " + e.getMessage()
		      );
		    }
	
		}
		else {
	
		    this.getScrapingSessionNotifiable().log(
			this.getName() + ": "
			+ "Error--attempted to add " + value
			+ " to session variable " + variable
			+ ", which is not a String nor an Integer."
		    );
	
		}
	
    }
	
    public ScrapingSessionState getScrapingSessionState(){
		if( scrapingSessionState == null ){
		    scrapingSessionState = new ScrapingSessionState();
		}
	
		return scrapingSessionState;
    }

    /**
     * Null is ignored, so this cannot clear the state; resetScrapingSessionState does that.
     */
    public void setScrapingSessionState(
		ScrapingSessionState scrapingSessionState
    ) {
		if( scrapingSessionState == null ){
		    return;
		}
		this.scrapingSessionState = scrapingSessionState;
    }

	/**
	 * Drops the variables, the cached HtmlUnit client and the HttpState, and each is rebuilt empty
	 * on next access. The HttpClient and the scrapeable files are kept.
	 */
	public void resetScrapingSessionState(){
		this.scrapingSessionState = null;
		this.setWebClient(null);
		this.setState(null);
	}

    /**
     * Null is ignored. A new notifiable at once receives the session's logging level.
     */
    public void setScrapingSessionNotifiable(
		ScrapingSessionNotifiable scrapingSessionNotifiable
    ){
		if( scrapingSessionNotifiable == null ){
		    return;
		}
	
		this.scrapingSessionNotifiable = scrapingSessionNotifiable;
		this.getScrapingSessionNotifiable().setLoggingLevel(
			this.getLoggingLevel()
		);
    }

    /**
     * With no notifiable set, a new default is built on every call, so nothing set on it, such as
     * a logging level, carries over to the next call.
     */
    public ScrapingSessionNotifiable getScrapingSessionNotifiable(){
		if( scrapingSessionNotifiable == null ){
		    // Fall back to a default notifiable if none has been set
		    return new ScrapingSessionNotifiableImpl();
		}
    
		return scrapingSessionNotifiable;
    }

    private void resetScrapingSessionNotifiable(){
		scrapingSessionNotifiable = null;
    }

    public void log( int message ){
	this.getScrapingSessionNotifiable().log(
	    "" + message
	);
    }

    public void log( Object message ){
	this.getScrapingSessionNotifiable().log(
	    java.lang.String.valueOf( message )
	);
    }
	
    public void logDebug( Object message ) throws Exception {
		this.logDebug( java.lang.String.valueOf( message ) );
    }

    /**
     * Edition-gated, then logged exactly like log(Object), with no separate debug channel.
     */
    public void logDebug( String message ) throws Exception {
		
	    if( ! Settings.isActionAllowed(
            1, this.getOriginatorEdition()
        ) ){
			throw new Exception(
				getName()
				+ ": The \"logDebug\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}

		this.log( message );
    }

    public void logInfo( Object message ){
		this.logInfo( java.lang.String.valueOf( message ) );
    }

    public void logInfo( String message ){
		this.getScrapingSessionNotifiable().logInfo( message );
    }

    public void logWarn( String message ){
		this.getScrapingSessionNotifiable().logWarn( message );
    }

    public void logWarn( Object message ){
		this.logWarn( java.lang.String.valueOf( message ) );
    }

    public void logError( String message ){
		this.getScrapingSessionNotifiable().logError( message );
    }

    public void logError( Object message ){
		this.logError( java.lang.String.valueOf( message ) );
    }
    
    /**
     * Edition-gated without throwing: a failed check logs a notice and returns. Otherwise it logs
     * the message, then one tab-prefixed line per stack frame of t. The throwable's own message
     * and cause are not printed, and a null t throws NullPointerException.
     */
    public void logError( Object message, Throwable t ){
    	
		if( ! Settings.isActionAllowed(
				1, this.getOriginatorEdition()
			) ){
				this.logError(
					getName()
					+ ": The \"logError\" method is not "
					+ "available in this edition of screen-scraper."
				);
				return;
			}
		
		this.logError( java.lang.String.valueOf( message ) );
		StackTraceElement[] stea = t.getStackTrace();
		for( StackTraceElement ste : stea ){
			this.logError( "\t" + ste.toString() );
		}
		
    }
    
	/**
	 * DataSet and DataRecord values are logged as placeholders instead of their contents. Other
	 * values go through string concatenation, so null prints as null.
	 */
	public void logVariables() throws Exception {
	    if( ! Settings.isActionAllowed(
            1, this.getOriginatorEdition()
        ) ){
			throw new Exception(
				getName()
				+ ": The \"logVariables\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
	
		this.log(
	    	"====================================================="
		);
		this.log(
	    	"---> Logging all session variables: "
		);
		String key = null;
		Object value = null;
	
		Iterator iterator
	    	= this.getScrapingSessionState().getSessionVariableKeysIterator();
		while( iterator.hasNext() ){
		    
		    key = (String)iterator.next();
		    value = this.getVariable( key );
            
		    if( value instanceof DataSet ){
				value = "[DataSet]";
			} else if( value instanceof DataRecord ){
				value = "[DataRecord]";
			}
		    
		    this.log(
			key + "=" + value
		    );
		}
		this.log(
			"---> Done logging all session variables."
		);
		this.log(
			"====================================================="
		);
    }

    /**
     * Only scrapes a file if one with the same name belongs to this session, though it need not be
     * the same object. The file gets this session as its running session, along with the session's
     * character set, notifiable and referer, and is then scraped with the session's HttpClient.
     */
    public void scrapeFile( ScrapeableFile scrapeableFile ){ 

		if( scrapeableFile == null ){
		    this.getScrapingSessionNotifiable().log(
				this.getName() + ": "
				+ "The value \"null\" was passed to the \"scrapeFile\" "
				+ "method, so no file will be scraped."
		    );
		    return;
		}
	
		if( this.getScrapeableFile( scrapeableFile.getName() ) == null ){
		    this.getScrapingSessionNotifiable().log(
				this.getName() + ": "
			    + "Attempted to scrape an invalid scrapeable file called: "
			    + scrapeableFile.getName()
			    + ". No file will be scraped."
		    );
		    return;
		}
	
		scrapeableFile.setRunningScrapingSession( this );
		scrapeableFile.setCharacterSet( this.getCharacterSet() );
		scrapeableFile.setScrapingSessionNotifiable(
		    this.getScrapingSessionNotifiable()
		);
		scrapeableFile.setReferer(
		    this.getURLToUseAsReferer()
		);
		scrapeableFile.scrape(
			this.getHttpClient()
		);
    }
	
	/**
	 * This allows for setting a referer when manually invoking files.
	 */
	public URL getURLToUseAsReferer(){
	    return urlToUseAsReferer;
	}
	
	public void setURLToUseAsReferer( URL urlToUseAsReferer ){
	    this.urlToUseAsReferer = urlToUseAsReferer;
	}
	
	/**
	 * Unlike the object form, a missing name throws. Exceptions raised while scraping are logged
	 * as internal errors to log4j and the notifiable, not rethrown.
	 */
	public void scrapeFile( String scrapeableFileName )
		throws Exception {

		ScrapeableFile tmpScrapeableFile 
			= this.getScrapeableFile( scrapeableFileName );
		
		if( tmpScrapeableFile == null ){
	
		    throw new Exception(
				this.getName() + ": "
				+ "Sorry, I couldn't find a scrapeable file with the name \""
				+ scrapeableFileName
				+ "\", which was passed to the \"scrapeFile\" method, so no "
				+ "file will be scraped. Note that scrapeable file names "
				+ "are case sensitive."
		    );
		}
	
		try {
		    this.scrapeFile( tmpScrapeableFile );
		}
		catch( Exception e ){
    	    this.getScrapingSessionNotifiable().logError(
				"An internal error occurred, which has been logged in "
		    	+ "the error.log file.  Please contact support@"
				+ "vendor.example for help."
		    );
		    log.error(
				"Internal error: "
		    	+ e.getMessage(), e
		    );
		}
    }    

    public void pause( long time ) throws Exception {
		ScrapingUtil scrapingUtil  = new ScrapingUtil( this );
		scrapingUtil.pause( time );
    }    

    /**
     * Reads the top of the context stack without removing it. An empty stack gives null.
     */
    public ScriptContext getCurrentScriptContext(){
		if( this.getScriptContextStack().size() < 1 ){
		    return( null );
		}
	
		ScriptContext tmpCurrentScriptContext
		    = (ScriptContext )this.getScriptContextStack().peek();
		if( tmpCurrentScriptContext != null ){
		    return( tmpCurrentScriptContext );
		}
		
		return( null );
    }

    public void setCurrentScriptContext(
	ScriptContext currentScriptContext
    ){
	this.currentScriptContext = currentScriptContext;
    }

    /**
     * Outside the workbench, unless settings allow the window elsewhere, it logs all variables
     * instead. A second call while the current frame is paused returns at once. Otherwise any
     * previous frame is disposed and a new one is built around the current script context. Both
     * the disposal and the launch run on the Swing event thread through invokeLater, and
     * pauseSession is then called on the caller's thread.
     */
    public void breakpoint() throws Exception {
	
	if( ! Settings.isActionAllowed(
        1, this.getOriginatorEdition()
    ) ){
		throw new Exception(
			getName()
			+ ": The \"breakpoint\" method is not "
			+ "available in this edition of screen-scraper."
		);
	}
    
    if( Settings.getRunMode() != Settings.RUN_MODE_WORKBENCH
		&& ! Settings.displayBreakpointWindowOutsideOfWorkbench()
	) {
		this.logVariables();
		return;
	}

	if( breakpointFrame != null &&
	    breakpointFrame.isPaused() == true ){

	    return;
	}

    BreakpointFrameDisposer breakpointFrameDisposer
    	= new BreakpointFrameDisposer( breakpointFrame );
    javax.swing.SwingUtilities.invokeLater(
    	breakpointFrameDisposer
    );
	    
	breakpointFrame
	    = new com.garvotra.view.BreakpointFrame(
		this.getCurrentScriptContext(),
		this
	    );

    BreakpointFrameLauncher breakpointFrameLauncher
    	= new BreakpointFrameLauncher( breakpointFrame );
	javax.swing.SwingUtilities.invokeLater(
		breakpointFrameLauncher
	);
	
	breakpointFrame.pauseSession();
    }
    
	/**
	 * Extends Thread but is only passed to SwingUtilities.invokeLater, so run executes on the
	 * Swing event dispatch thread.
	 */
	class BreakpointFrameLauncher extends Thread {
		BreakpointFrame breakpointFrame = null;
		public BreakpointFrameLauncher( BreakpointFrame breakpointFrame ){
			this.breakpointFrame = breakpointFrame;
		}
		public void run(){
			breakpointFrame.init();
		}
	}

    /**
     * A paused frame is unpaused before it is disposed, so its paused session is resumed before
     * the window goes. A null or hidden frame is left alone.
     */
    class BreakpointFrameDisposer extends Thread {
        
    	BreakpointFrame breakpointFrame = null;

        public BreakpointFrameDisposer(
        	BreakpointFrame breakpointFrame
        ){
        	this.breakpointFrame = breakpointFrame;
        }

    	public void run(){
            if( breakpointFrame != null ){
            	
            	if( breakpointFrame.isVisible() ){
					
                    if( breakpointFrame.isPaused() == true ){

                        breakpointFrame.unpauseSession();
                    }
					breakpointFrame.dispose();
					
				}
            }
		}
    }
    
    public void sendMail(
	String subject, String body, String recipients,
	String attachments, String headers
    ) throws Exception {
    	
		ScrapingUtil scrapingUtil  = new ScrapingUtil( this );
		scrapingUtil.sendMail( subject, body, recipients,
				attachments, headers );
    }

    /**
     * Works in order. In Enterprise server mode it marks the tracking row Interrupted, then
     * terminates the current script context and disposes any breakpoint window. The download pool
     * is shut down with shutdownNow, which interrupts running downloads and drops queued ones, and
     * the field is nulled. Child sessions are stopped, and only then is the stop flag raised.
     */
    public void stopScraping(){

    	if( Settings.isEditionEnterpriseOrBetter()
			&& Settings.getRunMode() == Settings.RUN_MODE_SERVER ){
			
		    ScrapeableSessionManager.setScrapeableSessionStatus(
			this,
			"Interrupted"
		    );
		} 
    	
	    if( this.getCurrentScriptContext() != null ){
    		this.getCurrentScriptContext().terminate();
    	}

    	BreakpointFrameDisposer breakpointFrameDisposer
    		= new BreakpointFrameDisposer( breakpointFrame );
	    javax.swing.SwingUtilities.invokeLater(
        	breakpointFrameDisposer
        );
	    
		if( executorFileDownloader != null ){
			((ExecutorService)executorFileDownloader).shutdownNow();
			executorFileDownloader = null;
		}
		
		this.stopChildScrapingSessions();

		stopScraping = true;
    }
	
	public boolean getShouldBreakpoint(){
		return shouldBreakpoint;
	}
	
	public void setShouldBreakpoint( boolean shouldBreakpoint ){
		this.shouldBreakpoint = shouldBreakpoint;
	}
    
	/**
	 * Besides reporting the flag, this is where timeouts take effect. Once stopTime has passed,
	 * and no stop is already pending, it logs, records sessionTimedOut and calls stopScraping.
	 * With shouldBreakpoint set, every call opens a breakpoint, and breakpoint errors are logged
	 * rather than thrown.
	 */
	public boolean shouldStopScraping(){

		if( this.stopScraping == false
    	    && this.getStopTime() != -1
    	    && this.getStopTime() <= System.currentTimeMillis() ){

			getScrapingSessionNotifiable().log(
				"Stopping because the session has timed out."
			);
			setSessionTimedOut( true );
			this.stopScraping();
	    }

		if( shouldBreakpoint ){
			try {
				this.breakpoint();
			} catch(Exception e){
				this.logError( e.getMessage() );
			}
		}
		
	    return stopScraping;
    }

    /* Default operation is false. True indicates that we should be stopping. */
    public void setStopScraping( boolean stopScraping ){
	this.stopScraping = stopScraping;
    }

    /**
     * Marking the session not running also clears any pending stop request, so the next run starts
     * clean.
     */
    public void setIsRunning( boolean isRunning ){
		this.isRunning = isRunning;
		if( this.isRunning() == false ){
		    stopScraping = false;
		}
    }

    public boolean isRunning(){
	return isRunning;
    }

    protected boolean isCompleted(){
	return isCompleted;
    }

    /**
     * Marking the session complete restores the files' original HTTP parameters and drops the
     * proxy pool, which also turns useProxyFromPool off. It detaches from the parent, and it
     * clears each file's HTTP headers and, where the edition allows, its user agent. Passing false
     * only clears the flag.
     */
    public void setIsCompleted( boolean isCompleted ){
		this.isCompleted = isCompleted;
		if( this.isCompleted ){
	
		    this.restoreOriginalHTTPParameters();
	
		    this.setProxyServerPool( null );
		    
		    notifyParentOfCompletion();
		    
		    // Clear these to free up memory
			Iterator iterator = this.getScrapeableFilesIterator();
			ScrapeableFile tmpScrapeableFile = null;
			while( iterator.hasNext() ){
	
			    tmpScrapeableFile 
			    	= (ScrapeableFile)iterator.next();
			    // Reset the user agent where the edition allows it
			    if( Settings.isActionAllowed(
                    1, this.getOriginatorEdition()
                ) ){
			    	
		    		tmpScrapeableFile.setUserAgent( null );
			    }
			    
			    tmpScrapeableFile.removeAllHTTPHeaders();
			}
		}
    }

    public boolean getNotifyNotifableOfCompletion(){
    	return notifyNotifableOfCompletion;
    }
    
    public void setNotifyNotifableOfCompletion( 
			boolean notifyNotifableOfCompletion
    ){
    	this.notifyNotifableOfCompletion = notifyNotifableOfCompletion;
    }
    
    /**
     * Hands the session to ScrapingSessionManager instead of calling startScraping directly.
     */
    public void scrape(){
	ScrapingSessionManager.getInstance().runScrapingSession( this );
    }    

    public int getTimeout() {
		return timeout;
    }

	public long getStartTime(){
		return startTime;
	}

	public void setStartTime( long startTime ){
		this.startTime = startTime;
	}
	
    public void setTimeout( int timeout ){
		this.timeout = timeout;
    }

    private long getStopTime() {
	return stopTime;
    }
    
    private void setStopTime( long stopTime ) {
			this.stopTime = stopTime;
    }
    
    /**
     * Resets the start time and, when a timeout is set, computes the stop time from minutes: a
     * timeout of 5 gives the start plus 300000 ms. The product is computed in int arithmetic, so
     * timeouts above 35791 minutes overflow before they are added.
     */
    public void markStopTime(){
		this.setStartTime( System.currentTimeMillis() );
		if( this.getTimeout() != -1 ){
		    // The timeout is in minutes
		    this.setStopTime(
		    	this.getStartTime()
		    	+ this.getTimeout()
		    	* 60000
		    );
		}
    }

    /**
     * Measured from startTime, which both startScraping and markStopTime set. Returns -1 after
     * logging when the edition check fails.
     */
    public long getElapsedRunningTime(){
    	
	    if( ! Settings.isActionAllowed(
            1, this.getOriginatorEdition()
        ) ){
			this.logError(
				getName()
				+ ": The \"getElapsedRunningTime\" method is not "
				+ "available in this edition of screen-scraper."
			);
			return -1;
		}

		return System.currentTimeMillis() - this.getStartTime(); 
	}
	
    /**
     * Under one second, a fixed message is logged. Otherwise the text is built from the day, hour,
     * minute and second parts that General returns, skipping parts equal to "0" and using the
     * singular for "1": 1 hour, 0 minutes and 5 seconds logs " 1 hour 5 seconds". The elapsed time
     * is read twice, so the two readings can differ slightly.
     */
    public void logElapsedRunningTime() throws Exception {

	    if( ! Settings.isActionAllowed(
            1, this.getOriginatorEdition()
        ) ){
			throw new Exception(
				getName()
				+ ": The \"logElapsedRunningTime\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		if( this.getElapsedRunningTime() < 1000 ){

		    this.getScrapingSessionNotifiable().log(
				"Scraping session elapsed running time: "
		    	+ "less than a second."
		    );

		    return;
		}

		HashMap elapsedTimes =
		    General.deriveDaysHoursMinutesSecondsFromMilliseconds(
				this.getElapsedRunningTime()
		    );
	
		StringBuffer elapsedTimeMessage = new StringBuffer();
	
		if( elapsedTimes.get( "RepeatDays" ) != null
			&& ! elapsedTimes.get( "RepeatDays" ).equals( "0" ) ){
		    elapsedTimeMessage.append(	" "
		    	+ elapsedTimes.get( "RepeatDays" )
		    	+ " day"
		   		+ ( ( elapsedTimes.get( "RepeatDays" ).equals( "1" ) ) 
		       		? "" : "s" ) );
		}

		if( elapsedTimes.get( "RepeatHours" ) != null
	    	&& ! elapsedTimes.get( "RepeatHours" ).equals( "0" ) ) {
		    elapsedTimeMessage.append(
		    	" "
		   		+ elapsedTimes.get( "RepeatHours" )
				+ " hour"
		   		+ ( ( elapsedTimes.get( "RepeatHours" ).equals( "1" ) )
		       		? "" : "s" ) );
		}

		if( elapsedTimes.get( "RepeatMinutes" ) != null
			&& ! elapsedTimes.get( "RepeatMinutes" ).equals( "0" ) ) {
		    elapsedTimeMessage.append(
		    	" "
		    	+ elapsedTimes.get( "RepeatMinutes" )
		    	+ " minute"
		       	+ ( ( elapsedTimes.get( "RepeatMinutes" ).equals( "1" ) )
		       		? "" : "s" ) );
		}

		if( elapsedTimes.get( "RepeatSeconds" ) != null
			&& ! elapsedTimes.get( "RepeatSeconds" ).equals( "0" ) ) {
		    elapsedTimeMessage.append(
		    	" "
		    	+ elapsedTimes.get( "RepeatSeconds" )
		    	+ " second"
		       	+ ( ( elapsedTimes.get( "RepeatSeconds" ).equals( "1" ) )
		       		? "" : "s" ) );
		}
	
		this.getScrapingSessionNotifiable().log(
			"Scraping session elapsed running time:"
		    + elapsedTimeMessage.toString()
		);
		
    }
    
    /**
     * Logs the time of day in 24-hour form, such as 14:05:09. Formatting failures are swallowed.
     */
    public void logCurrentTime() throws Exception {

	    if( ! Settings.isActionAllowed(
            1, this.getOriginatorEdition()
        ) ){
			throw new Exception(
				getName()
				+ ": The \"logCurrentTime\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		try {

			java.text.SimpleDateFormat simpleDateFormat
				= new java.text.SimpleDateFormat( "HH:mm:ss" );

			String formattedDate = null;
        
			formattedDate = simpleDateFormat.format( new java.util.Date() );
	
			this.getScrapingSessionNotifiable().log(
				"Current time: " + formattedDate
			);

		} catch( Exception e ){}
		
    }

    /**
     * Same as logCurrentTime, but the text also holds the full month name, the day and the year
     * before the time.
     */
    public void logCurrentDateAndTime() throws Exception {

	    if( ! Settings.isActionAllowed(
            1, this.getOriginatorEdition()
        ) ){
			throw new Exception(
				getName()
				+ ": The \"logCurrentDateAndTime\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
    	
		try {

			java.text.SimpleDateFormat simpleDateFormat
				= new java.text.SimpleDateFormat( "MMMM dd, yyyy HH:mm:ss" );

			String formattedDate = null;
        
			formattedDate = simpleDateFormat.format( new java.util.Date() );
	
			this.getScrapingSessionNotifiable().log(
				"Current date: " + formattedDate
			);

		} catch( Exception e ){}

    }
    
    /**
     * Edition-gated without throwing: a failed check logs and reports false.
     */
    public boolean getFatalErrorOccurred(){
		if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			this.logError(
				getName()
				+ ": The \"getFatalErrorOccurred\" method is not "
				+ "available in this edition of screen-scraper."
			);
			return false;
		}
		return fatalErrorOccurred;
    }
	
    public void setFatalErrorOccurred( boolean fatalErrorOccurred )
    	throws Exception {

		if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			throw new Exception(
				getName()
				+ ": The \"setFatalErrorOccurred\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		this.fatalErrorOccurred = fatalErrorOccurred;
    }

    /**
     * Returns an empty string when nothing was recorded, and null after logging when the edition
     * check fails.
     */
    public String getErrorMessage(){
		if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			this.logError(
				getName()
				+ ": The \"getErrorMessage\" method is not "
				+ "available in this edition of screen-scraper."
			);
			return null;
		}
		
		if( errorMessage == null ){
		    errorMessage = new StringBuffer();
		}
		return errorMessage.toString();
    }

    /**
     * Replaces the whole message. Null is ignored rather than clearing it.
     */
    public void setErrorMessage( String errorMessage ) throws Exception {

    	if( ! Settings.isActionAllowed(
    				2, this.getOriginatorEdition()
    			) ){
	    		throw new Exception(
	    			getName()
	    			+ ": The \"setErrorMessage\" method is not "
	    			+ "available in this edition of screen-scraper."
	    		);
    	}
    	
	if( errorMessage == null ){
	    return;
	}
	this.errorMessage = new	StringBuffer();
	this.errorMessage.append( errorMessage );
    }

    /**
     * Each piece is prefixed with General.CRLF, so text appended to an empty message still starts
     * on a new line.
     */
    public void appendErrorMessage( String errorMessage ) throws Exception {
    	if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			throw new Exception(
				getName()
				+ ": The \"appendErrorMessage\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
	
		if( this.errorMessage == null ){
		    this.errorMessage = new StringBuffer();
		}
	
		this.errorMessage.append( General.CRLF + errorMessage );
    }

    /**
     * Edition-gated entry for scripts that pass a String or an Integer. It replaces the count
     * rather than adding to it.
     */
    public void setNumRecordsScraped( Object numRecordsScraped )
    	throws Exception {
    	if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			throw new Exception(
				getName()
				+ ": The \"setNumRecordsScraped\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		this.setNumRecordsScraped(
			numRecordsScraped, false
	    );
	
    }

    /**
     * Does nothing, without any message, when the edition check fails.
     */
    public void resetNumRecordsScraped() {
    	if( Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			this.setNumRecordsScraped( 0 );
		}
		
    }
    
    public void addToNumRecordsScraped( Object numRecordsScraped )
		throws Exception {
    	
		if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			throw new Exception(
				getName()
				+ ": The \"addToNumRecordsScraped\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}

		this.setNumRecordsScraped(
			numRecordsScraped, true
		);
	
    }    

    /**
	 * In the default implementation, this method merely sets the value.
	 * It can be overriden to commit records scraped to a database.
	 */
    public void setNumRecordsScraped(
		Object numRecordsScraped, boolean addToValue
    ){
		// Accepts only a String or an Integer. With addToValue, "12" added to 5 gives 17; without
		// it, the count becomes 12. Null, other types and strings that do not parse are logged and
		// leave the count unchanged.
		if( numRecordsScraped == null ){
		    this.getScrapingSessionNotifiable().log(
			"Attempted to set the number of records scraped, but the value "
			+ "passed in was null.  The value will not be set."
		    );
		    return;
		}
	
		if( ! ( numRecordsScraped instanceof String ) &&
	    	! ( numRecordsScraped instanceof Integer ) ){
	
		    this.getScrapingSessionNotifiable().log(
			"Attempted to set the number of records scraped, but the value "
			+ "passed in was not a String, Integer, or int.  The value "
			+ "will not be set."
		    );
		    return;
		}
	
		if( numRecordsScraped instanceof String ){
	
		    try {
			if( addToValue ){
			    this.numRecordsScraped
				= this.getNumRecordsScraped() +
					Integer.parseInt( (String)numRecordsScraped );
			} else {
			    this.numRecordsScraped
			    	= Integer.parseInt( (String)numRecordsScraped );
			}
		    }
		    catch( NumberFormatException nfe ){
		    	this.getScrapingSessionNotifiable().log(
		        	"Failed to set the number of records scraped.  The value "
		    		+ "passed in was a String, but couldn't be parsed to an "
		        	+ "integer.  The value will not be set."
	    		);
	    		return;
		    }
		}
	
		if( numRecordsScraped instanceof Integer ){
		
		    if( addToValue ){
		    	this.numRecordsScraped = this.getNumRecordsScraped()
		    		+ ((Integer)numRecordsScraped).intValue();
		    } else {
		    	this.numRecordsScraped = ((Integer)numRecordsScraped).intValue();
		    }
		}
	
    }    
 
    public void addToNumRecordsScraped( int numRecordsScraped )
    	throws Exception {
	
		if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			throw new Exception(
				getName()
				+ ": The \"addToNumRecordsScraped\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		this.setNumRecordsScraped(
			numRecordsScraped, true
		);
    }    

    /**
	 * In the default implementation, this method merely sets the value.
	 * It can be overriden to commit records scraped to a database.
	 */
    public void setNumRecordsScraped( int numRecordsScraped )
    {
			this.setNumRecordsScraped( numRecordsScraped, false );
    }

    /**
	 * In the default implementation, this method merely sets the value.
	 * It can be overriden to commit records scraped to a database.
	 */
    public void setNumRecordsScraped(
		int numRecordsScraped, boolean addToValue
    ){
		// The int forms have no edition check of their own. Adding still reads through
		// getNumRecordsScraped, so when that check fails the value is added to -1.
		if( addToValue ){
		    this.numRecordsScraped
		    	= this.getNumRecordsScraped() + numRecordsScraped;
		} else {
		    this.numRecordsScraped = numRecordsScraped;
		}
    }
	

    /**
	 * In the default implementation, this method merely retrieves the
	 * value.  It can be overriden to retrieve records scraped from
	 * a database.
	 */
    public int getNumRecordsScraped(){
		if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			this.logError(
				getName()
				+ ": The \"getNumRecordsScraped\" method is not "
				+ "available in this edition of screen-scraper."
			);
			return -1;
		}
		return this.numRecordsScraped;
    }    

	public int getRelativeTimeThreshold(){
		return relativeTimeThreshold;
	}
	
	public void setRelativeTimeThreshold( int relativeTimeThreshold ){
		this.relativeTimeThreshold = relativeTimeThreshold;
	}
	
	public int getRelativeRecordsScrapedThreshold(){
		return this.relativeRecordsScrapedThreshold;
	}
	
	public void setRelativeRecordsScrapedThreshold(
		int relativeRecordsScrapedThreshold
	){
		this.relativeRecordsScrapedThreshold
			= relativeRecordsScrapedThreshold;
	}
	
	/**
	 * Set only by the timeout path in shouldStopScraping. Nothing in this class clears it, reset
	 * included.
	 */
	public boolean sessionTimedOut(){
		return sessionTimedOut;
	}

	private void setSessionTimedOut( boolean sessionTimedOut ){
		this.sessionTimedOut = sessionTimedOut;
	}
	
    public boolean resetOnCompletion(){
		return resetOnCompletion;
    }

    public void setResetOnCompletion( boolean resetOnCompletion ){
		this.resetOnCompletion = resetOnCompletion;
    }

    /**
     * Clears the manual referer and each file's own referer.
     */
    public void resetReferers(){
		this.setURLToUseAsReferer( null );
		com.garvotra.scraper.ScrapeableFile tmpScrapeableFile = null;
		Iterator iterator = this.getScrapeableFilesIterator();
		while( iterator.hasNext() ){
	
		    tmpScrapeableFile = 
		    	(com.garvotra.scraper.ScrapeableFile)iterator.next();
		    tmpScrapeableFile.resetReferer();
		}
    }

    /**
     * Returns the session to its unloaded state after a run. Files are reset and then removed from
     * memory, and with the loaded flags cleared, the next access reads them from the database
     * again. Cached data set tables are dropped through the current state before that state is
     * nulled; asking afterwards would create a fresh, empty state with nothing to drop. Unlike
     * stopScraping, this shuts the download pool down with shutdown, so queued downloads still
     * run.
     */
    public void reset(){
		com.garvotra.scraper.ScrapeableFile tmpScrapeableFile = null;
		Iterator iterator = this.getScrapeableFilesIterator();
		while( iterator.hasNext() ){
	
		    tmpScrapeableFile = 
		    	(com.garvotra.scraper.ScrapeableFile)iterator.next();
		    tmpScrapeableFile.reset();
		}
	
		if( this.scrapeableFiles != null ){
		    this.scrapeableFiles.clear();
		}
		this.scriptInstances.reset();
	
        // Drop any cached database tables
	 	this.getScrapingSessionState().dropCachedDataSetTables();
	 	
	 	this.scrapingSessionState = null;
		this.state = null;

		if( this.getHttpClient() != null ){
			this.setHttpClient(null);
		}
		
		this.cleanUpWebClient();

		this.scrapeableFilesLoaded = false;
		this.scrapeableFilesLoading = false;
		if( this.scraper != null ){
		    this.scraper.resetScrapingSessionNotifiable();
	
		    // Make certain the scraper holds no reference to the session.
		    this.scraper.setScrapingSession( null );
		}
	
		this.resetScrapingSessionNotifiable();
		this.scraper = null;

	    this.destroyIEBrowser();

		if( executorFileDownloader != null ){
			((ExecutorService)executorFileDownloader).shutdown();
			executorFileDownloader = null;
		}

	    this.flushDataToSendToClient();

	    this.setKeyStoreFilePath( null );
	    this.setKeyStorePassword( null );
    }
    
    /**
     * Closes every HtmlUnit window before dropping the client, so open pages are released along
     * with it.
     */
    private void cleanUpWebClient(){
		
		if( this.webClient == null ){
		    return;
		}
		
		this.webClient.closeAllWindows();
		this.setWebClient( null );		
    }

    /**
     * Marks the files as loaded without reading the database. The flag is set before iterating
     * because iterating calls loadScrapeableFiles, which would otherwise run the load.
     */
    public void flagAsLoaded(){
		this.scrapeableFilesLoaded = true;
		com.garvotra.scraper.ScrapeableFile tmpScrapeableFile = null;
		Iterator iterator = this.getScrapeableFilesIterator();
		while( iterator.hasNext() ){
	
		    tmpScrapeableFile = (com.garvotra.scraper.ScrapeableFile)iterator.next();
		    tmpScrapeableFile.flagAsLoaded();
		}
    }
	
    public int getMaxHTTPRequests(){
	return this.maxHTTPRequests;
    }

    /**
     * Edition-gated without throwing: a failed check logs and keeps the old value. Both
     * constructors call this before setOriginatorEdition, so there the check uses
     * getOriginatorEdition's lazy default, the running edition.
     */
    public void setMaxHTTPRequests( int maxHTTPRequests ){
		if( ! Settings.isActionAllowed(
				1, this.getOriginatorEdition()
			) ){
				this.logError(
					getName()
					+ ": The \"setMaxHTTPRequests\" method is not "
					+ "available in this edition of screen-scraper."
				);
				return;
			}
			
			this.maxHTTPRequests = maxHTTPRequests;
    }
    
    public String getExternalProxyUsername() {
	    return externalProxyUsername;
    }

    public void setExternalProxyUsername( 
    	String proxyUsername ) {
	    this.externalProxyUsername = proxyUsername;
    }

    public String getExternalProxyPassword() {
	    return externalProxyPassword;
    }

    public void setExternalProxyPassword(String proxyPassword) {
	    this.externalProxyPassword = proxyPassword;
    }

    public String getExternalProxyHost() {
	    return externalProxyHost;
    }

    public void setExternalProxyHost( String proxyServer ) {
			this.externalProxyHost = proxyServer;
    }
    
    public String getExternalProxyPort() {
	    return externalProxyPort;
    }

    public void setExternalProxyPort( 
    	String externalProxyPort ) {
	    this.externalProxyPort = externalProxyPort;
    }

    public String getExternalNTProxyUsername() {
	    return this.externalNTProxyUsername;
    }
    
	public void setExternalNTProxyUsername(
    	String externalNTProxyUsername
    ) {
		this.externalNTProxyUsername = externalNTProxyUsername;
    }

    public String getExternalNTProxyPassword() {
	    return externalNTProxyPassword;
    }
    
	public void setExternalNTProxyPassword(
    	String externalNTProxyPassword
    ) {
	    this.externalNTProxyPassword = externalNTProxyPassword;
    }

    public String getExternalNTProxyHost() {
	    return externalNTProxyHost;
    }
    
	public void setExternalNTProxyHost( String externalNTProxyHost ) {
			this.externalNTProxyHost = externalNTProxyHost;
    }

    public String getExternalNTProxyDomain() {
	    return externalNTProxyDomain;
    }
    
	public void setExternalNTProxyDomain( String externalNTProxyDomain ) {
			this.externalNTProxyDomain = externalNTProxyDomain;
    }

    public boolean getUseStrictMode(){
		return useStrictMode;
    }
    
    public void setUseStrictMode( boolean useStrictMode ){
		this.useStrictMode = useStrictMode;
    }
    
    public boolean getTerminateProxiesOnCompletion(){
		return this.terminateProxiesOnCompletion;
	}
    
    public void setTerminateProxiesOnCompletion( 
    	boolean terminateProxiesOnCompletion 
    ){
		this.terminateProxiesOnCompletion = terminateProxiesOnCompletion;
	}
	
	public boolean getAnonymize(){
		return anonymize;
	}

	public void setAnonymize( boolean anonymize ){
		this.anonymize = anonymize;
	}
	
    /**
     * Clamps and stores the value: 0 or below becomes 5, 25 becomes 20, and values from 1 to 20
     * pass through unchanged.
     */
    public int getNumberOfRequiredProxies(){
		if( numberOfRequiredProxies < 1 ){
		    numberOfRequiredProxies = 5;
		}
		if( numberOfRequiredProxies > 20 ){
		    numberOfRequiredProxies = 20;
		}
	
		return numberOfRequiredProxies;
    }    

    public void setNumberOfRequiredProxies(
    	int numberOfRequiredProxies
    ){
		this.numberOfRequiredProxies = numberOfRequiredProxies;
    }
    
    /**
     * Drops each file's last scraped data and last request. export calls this on its copy, so the
     * original session's files keep theirs.
     */
    public void clearLastRequestsAndResponses(){
		com.garvotra.scraper.ScrapeableFile tmpScrapeableFile = null;
		Iterator iterator = this.getScrapeableFilesIterator();
		while( iterator.hasNext() ) {
			tmpScrapeableFile = (com.garvotra.scraper.ScrapeableFile)iterator.next();
			tmpScrapeableFile.setLastScrapedData( null );
			tmpScrapeableFile.setLastRequest( null );
		}
    }

	/**
	 * Add an XML feed item to the DataSet variable XML_FEED.
	 */
    public void addXMLFeedItem(
    	String title, String link, String description, java.util.Date publishedDate
    ){
	
		// Creates XML_FEED as an empty DataSet on first use. If something else is stored under
		// that name, the item is logged as not added.
		if( this.getVariable("XML_FEED") == null ){
		    this.setVariable( "XML_FEED", new DataSet() );
		}
	
		if( ! ( this.getVariable( "XML_FEED" ) instanceof DataSet ) ){
		    getScrapingSessionNotifiable().log(
				"Couldn't add an XML feed item because the session variable "
				+ "XML_FEED is not a DataSet."
		    );
		    return;
		}
	
		getScrapingSessionNotifiable().log(
			"Adding an XML feed item."
	    );
		getScrapingSessionNotifiable().log(
			"Title: " + title
		);
		getScrapingSessionNotifiable().log(
			"Link: " + link
		);
		getScrapingSessionNotifiable().log(
			"Description: " + description
		);
		if( publishedDate != null ){
			getScrapingSessionNotifiable().log(
				"Published date: " + publishedDate
			);
		}
	
		// Each item becomes one DataRecord with the keys TITLE, LINK, DESCRIPTION and
		// PUBLISHED_DATE. A null date is stored as null.
		DataSet xmlFeed = (DataSet)this.getVariable( "XML_FEED" );
		DataRecord feedItem = new DataRecord();
	
		feedItem.put( "TITLE", title );
		feedItem.put( "LINK", link );
		feedItem.put( "DESCRIPTION", description );
		feedItem.put( "PUBLISHED_DATE", publishedDate );
		
		xmlFeed.addDataRecord( feedItem );
		
    }

    public void setUseProxyFromPool( boolean useProxyFromPool ){
		this.useProxyFromPool = useProxyFromPool;
    }

    public boolean getUseProxyFromPool(){
	return useProxyFromPool;
    }

    public ProxyServerPool getProxyServerPool(){
		return proxyServerPool;
    }

    /**
     * Null turns pool use off as well as clearing the pool. A new pool receives this session's
     * notifiable and turns pool use on.
     */
    public void setProxyServerPool( ProxyServerPool proxyServerPool ){
		if( proxyServerPool == null ){
		    this.setUseProxyFromPool( false );
		    this.proxyServerPool = null;
		    return;
		}
		proxyServerPool.setScrapingSessionNotifiable(
			this.getScrapingSessionNotifiable()
		);
		this.proxyServerPool = proxyServerPool;
		this.setUseProxyFromPool( true );
    }

    public ProxyServer getCurrentProxyServerFromPool(){
	    return proxyServerFromPool;
    }

    /**
     * Edition-gated without throwing, and with no pool it only logs. Otherwise the pool itself
     * handles its current proxy.
     */
    public void currentProxyServerIsBad(){

	    if( ! Settings.isActionAllowed(
                1, this.getOriginatorEdition()
            ) ){
			this.logError(
					getName()
					+ ": The \"currentProxyServerIsBad\" method is not "
					+ "available in this edition of screen-scraper."
				);
				return;
		}

    	if( this.getProxyServerPool() == null ){
    		this.getScrapingSessionNotifiable().log(
    			"The currentProxyServerIsBad method was called, but "
    			+ "we have no current proxy pool."
    		);
    		return;
    	}

    	this.getScrapingSessionNotifiable().log(
    		"Reporting the current proxy server as bad."
    	);

    	this.getProxyServerPool().currentProxyServerIsBad();
    }
    
	/**
	 * Sets the proxy route and credentials on the given client, and a global proxy setting
	 * overrides everything here. Host, port and credentials pass through
	 * ScrapingSessionState.resolveVariables first. The pool is used whenever pool use is on and a
	 * pool exists; each call asks it for the next proxy and sets nothing if it returns none. When
	 * pool use is on but no pool exists, the configured host and port are used instead.
	 */
	public void setProxySettingsOnHttpClient( DefaultHttpClient httpClient ){

		// If the global setting is being used, set the proxy, and don't do
		// anything else.
		if( Settings.getUseGlobalExternalProxyForAllScrapingSessions() ){
			General.setProxySettingsOnHttpClient( httpClient );
			return;
		}
		
		// Set the proxy host (if not null and not blank)
		String externalProxyHost
	    	= this.getScrapingSessionState().resolveVariables( this.getExternalProxyHost() );
        String externalProxyPort
    		= this.getScrapingSessionState().resolveVariables( this.getExternalProxyPort() );
        if( (	externalProxyHost != null
        		&& externalProxyHost.length() > 0
        		&& externalProxyPort != null
        		&& externalProxyPort != ""
        		&& externalProxyPort.length() > 0				)
                || this.getUseProxyFromPool() ){

            if( this.getUseProxyFromPool() &&
                this.getProxyServerPool() != null ){

                proxyServerFromPool = this.getProxyServerPool().getNextProxyServer();

                if( proxyServerFromPool != null ){

                	this.getScrapingSessionNotifiable().log(
                		"Using proxy server: " + proxyServerFromPool.getDescription()
                	);

					HttpHost proxy = new HttpHost( proxyServerFromPool.getHost(), proxyServerFromPool.getPort()	);
					// http.route.default-proxy is the HttpClient 4 parameter that sets the default
					// proxy route.
					httpClient.getParams().setParameter("http.route.default-proxy", proxy);
                }
            } else {
            	
            	this.getScrapingSessionNotifiable().log(
        			"Using proxy server: " + externalProxyHost + ":" + externalProxyPort
        		);

				// The port must parse as an int. A value such as "80a" throws
				// NumberFormatException out of this method.
				HttpHost proxy = new HttpHost( externalProxyHost, Integer.parseInt( externalProxyPort ) );
				httpClient.getParams().setParameter("http.route.default-proxy", proxy);
            }
        }
		
		// Set the regular proxy credentials (if not null and not blank)
        String externalProxyUsername 
        	= this.getScrapingSessionState().resolveVariables( this.getExternalProxyUsername() );
        String externalProxyPassword 
        	= this.getScrapingSessionState().resolveVariables( this.getExternalProxyPassword() );
        // Both kinds of credentials are registered for any host and port under the same scope.
        // When both are configured, the NT credentials, which are set second, replace these in the
        // provider.
        if( externalProxyUsername != null
				&& externalProxyUsername.length() > 0
				&& externalProxyPassword != null
				&& externalProxyPassword.length() > 0 ){
            httpClient.getCredentialsProvider().setCredentials(
            	new org.apache.http.auth.AuthScope( org.apache.commons.httpclient.auth.AuthScope.ANY_HOST, AuthScope.ANY_PORT ),
            	new UsernamePasswordCredentials( externalProxyUsername, externalProxyPassword )
            );
        }
		
		// Set the NT proxy credentials (taking care to resolve any variables)
        String externalNTProxyUsername
	    	= this.getScrapingSessionState().resolveVariables( this.getExternalNTProxyUsername() );
        String externalNTProxyPassword
    		= this.getScrapingSessionState().resolveVariables( this.getExternalNTProxyPassword() );
        String externalNTProxyHost
    		= this.getScrapingSessionState().resolveVariables( this.getExternalNTProxyHost() );
        String externalNTProxyDomain
    		= this.getScrapingSessionState().resolveVariables( this.getExternalNTProxyDomain() );
        // All four NT values must be non-empty, and the NT host goes in the workstation position
        // of NTCredentials. The client-type test always passes, because setHTTPClientType only
        // stores the HttpClient type.
        if( externalNTProxyUsername != null
				&& externalNTProxyUsername.length() > 0
				&& externalNTProxyPassword != null
				&& externalNTProxyPassword.length() > 0
				&& externalNTProxyHost != null
				&& externalNTProxyHost.length() > 0
				&& externalNTProxyDomain != null
				&& externalNTProxyDomain.length() > 0
				&& this.getHTTPClientType() == INT_HTTP_CLIENT_HTTPCLIENT ){
        	
            httpClient.getCredentialsProvider().setCredentials(
            	new org.apache.http.auth.AuthScope( org.apache.commons.httpclient.auth.AuthScope.ANY_HOST, AuthScope.ANY_PORT ),
        		new NTCredentials(
                	externalNTProxyUsername, externalNTProxyPassword,
                	externalNTProxyHost, externalNTProxyDomain
            	)
        	);
            
        }

	}

	/**
	 * Never returns null; a missing note reads as an empty string.
	 */
	public String getNotes(){
		if( notes == null ){
			return "";
		}
        return notes;
    }

    public void setNotes( String notes ){
        this.notes = notes;
    }
    
    /**
     * Requires the current notifiable to implement FileNotifiable. Any other type throws
     * ClassCastException.
     */
    public void setLogFileNameAsSessionVariable(){
    	this.setVariable(
    		"SS_LOG_FILE_NAME",
    		((FileNotifiable)this.getScrapingSessionNotifiable()).getLogFileName()
    	);
    }
    
    /**
     * Prefers the file name held by a FileNotifiable. Otherwise it returns the SS_LOG_FILE_NAME
     * variable, which must be a String or the cast fails.
     */
    public String getLogFileName(){

		if( ! Settings.isActionAllowed(
				1, this.getOriginatorEdition()
			) ){
			this.logError(
				getName()
				+ ": The \"getLogFileName\" method is not "
				+ "available in this edition of screen-scraper."
			);
			return null;
		}
    	
	    if( this.getScrapingSessionNotifiable() != null
	    		&& this.getScrapingSessionNotifiable()
	    			instanceof FileNotifiable ){
	    	
	    	return ((FileNotifiable)this.getScrapingSessionNotifiable())
	    		.getLogFileName();
	    }
	    return (String)this.getVariable(
    		"SS_LOG_FILE_NAME"
    	);
    }
    
    public boolean getRetainNonTidiedHTML(){
		return retainNonTidiedHTML;
    }

    public void setRetainNonTidiedHTML( boolean retainNonTidiedHTML )
    	throws Exception {

		if( ! Settings.isActionAllowed(
				2, this.getOriginatorEdition()
			) ){
			throw new Exception(
				getName()
				+ ": The \"setRetainNonTidiedHTML\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		this.retainNonTidiedHTML = retainNonTidiedHTML;
    }
	
	/**
	 * Writes the session as XML through the Castor mapping, in the session's character set or else
	 * the default. A copy is marshalled, so the live session's requests and responses are left
	 * alone. The copy carries the running edition as its originator, the export date, and the
	 * scripts its scripts call through executeScript. Closing the writer also closes the caller's
	 * stream.
	 */
	public void export( OutputStream outputStream ) throws Exception {
		
		org.exolab.castor.mapping.Mapping mapping = new org.exolab.castor.mapping.Mapping();
		mapping.loadMapping(
			General.WORKING_DIR
			+ "resource/mappings/ScrapingSession.xml"
		);
		
		String characterSet = null;
		if( this.getCharacterSet() != null ){
			characterSet = this.getCharacterSet();
		} else { 
			characterSet = Settings.getDefaultCharacterSet();
		}
		
		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter( outputStream, characterSet )
			);
		ScrapingSession scrapingSessionToExport
			= new ScrapingSession( this );

		// Set the originator edition to the edition we're currently in
		scrapingSessionToExport.setOriginatorEdition(
			Settings.getEdition()
		);
		
		// Clear out prior responses and requests--we don't need to be
		// exporting those.
		scrapingSessionToExport.clearLastRequestsAndResponses();
		
		// Set the date that we're exporting this scraping session
		try {
			java.text.SimpleDateFormat simpleDateFormat
				= new java.text.SimpleDateFormat( "MMMM dd, yyyy HH:mm:ss" );
			String formattedDate = null;
			formattedDate = simpleDateFormat.format( new java.util.Date() );
			scrapingSessionToExport.setDateExported( formattedDate );
		} catch( Exception e ){}
		
		// Explicitly declare which ExecuteScript scripts we're exporting
		// in this scraping session
		scrapingSessionToExport.clearExecuteScriptScripts();
		scrapingSessionToExport.addAllExecuteScriptScriptsToExport();
		
		Marshaller marshaller = new Marshaller( writer );
		marshaller.setEncoding( characterSet );
		marshaller.setMapping( mapping );
		marshaller.marshal( scrapingSessionToExport );
		writer.close();
		
    }

	/**
	 * Scans every script the session invokes, as ScriptManager finds them, for literal calls such
	 * as session.executeScript( "Load Data" ), and adds each named script that exists. Only quoted
	 * names with no quotes inside are matched, so a call with a variable argument adds nothing.
	 * Scripts found this way are not scanned in turn.
	 */
	public void addAllExecuteScriptScriptsToExport(){
		HashSet invokedScripts
			= ScriptManager.extractInvokedScriptsFromScrapingSession( this );
		Iterator iterator = invokedScripts.iterator();
		while( iterator.hasNext() ){
			Script tmpScript = (Script)iterator.next();
			if( tmpScript.getScriptText()
					.indexOf( "executeScript" ) != -1 ){
				java.util.regex.Pattern pattern 
					= java.util.regex.Pattern.compile(
					".*?session\\s*.\\s*executeScript\\s*\\(\\s*\"([^\"]*)\"\\s*\\).*?",
					java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.MULTILINE
				);
				java.util.regex.Matcher matcher
					= pattern.matcher(
						tmpScript.getScriptText()
					);
				while( matcher.find() ){
					String scriptName = null;
					// The pattern has a single group, so this loop reads only group 1 for each
					// match.
					for( int group = 1; group < matcher.groupCount()+1;
							group++ ){
						scriptName = matcher.group( group );
						Script script = ScriptManager.getScript( scriptName );
						if( script != null ){
							this.addExecuteScriptScriptToExport( script );
						}
					}
				}
			}
		}
	}

	public HashSet getExecuteScriptScriptsToExport(){
		if( executeScriptScriptsToExport == null ){
			executeScriptScriptsToExport = new HashSet();
		}
		return executeScriptScriptsToExport; 
	}
	
	public void addExecuteScriptScriptToExport( Script script ){
		this.getExecuteScriptScriptsToExport().add( script );
	}
	
	private void clearExecuteScriptScripts(){
		this.getExecuteScriptScriptsToExport().clear();
	}
	
	/**
	 * Orders by name, ignoring case. When an object of another kind has the same name, 1 is
	 * returned for a Folder, HTTPSession or Script, so it sorts before this session; other types
	 * with an equal name compare as equal.
	 */
	public int compareTo( Object object ){
		if( !( object instanceof com.garvotra.scraper.ScrapingSession )
	    	&& General.equalsUpperCase( this.getName(), object.toString() )
	    ){
	    	if( object instanceof com.garvotra.model.Folder ){
				return 1;
	    	} else if( object instanceof HTTPSession ){
	    		return 1;
	    	} else if( object instanceof com.garvotra.scraper.Script ){
	    		return 1;
	    	}
		}		
		
		return General.compareToUpperCase( this.getName(), object.toString() );
	}
	
	/**
	 * Two sessions are equal when both have non-null names that match ignoring case. A session
	 * without a name is not equal to anything, not even itself.
	 */
	public boolean equals( Object object ){
		
		if( object == null ){
			return false;
		}
		
		if( !( object instanceof ScrapingSession ) ){
			return false;
		}

		ScrapingSession tmpScrapingSession = (ScrapingSession)object;
		
	    if( tmpScrapingSession.getName() == null || this.getName() == null ){
	    	return false;
		}

		if( General.equalsUpperCase( 
				tmpScrapingSession.getName(), 
				this.getName() 
		) ){
	    	return true;
		}
		
		return false;
	}
	
	/**
	 * Judges by content alone: any reader containing the text <scraping-session counts as
	 * importable.
	 */
	public static boolean readerPointsToImportableScrapingSession( Reader reader ){
		return General.characterReaderContainsString(
			reader, "<scraping-session"
		);
	}

	/**
	 * Sets the flag and asks each loaded file to restore its parameters after scraping.
	 * setIsCompleted performs the actual restore.
	 */
	public void restoreHTTPParametersAfterScraping(){
		restoreHTTPParametersAfterScraping = true;
		com.garvotra.scraper.ScrapeableFile tmpScrapeableFile = null;
		Iterator iterator = this.getScrapeableFilesIterator();
		while( iterator.hasNext() ){
	
		    tmpScrapeableFile = 
		    	(com.garvotra.scraper.ScrapeableFile)iterator.next();
		    tmpScrapeableFile.restoreHTTPParametersAfterScraping();
		}
	}
	
	private void restoreOriginalHTTPParameters(){
		com.garvotra.scraper.ScrapeableFile tmpScrapeableFile = null;
		Iterator iterator = this.getScrapeableFilesIterator();
		while( iterator.hasNext() ){
	
		    tmpScrapeableFile = 
		    	(com.garvotra.scraper.ScrapeableFile)iterator.next();
		    tmpScrapeableFile.restoreOriginalHTTPParameters();
		}
	}

	public String reformatDate(
		String date, String dateFormatFrom, String dateFormatTo
	) throws Exception {
		
		ScrapingUtil scrapingUtil  = new ScrapingUtil( this );
		return scrapingUtil.reformatDate(
			date, dateFormatFrom, dateFormatTo
		);
		
	}
	
	public String reformatDate( String date, String dateFormatTo ) throws Exception {
		ScrapingUtil scrapingUtil = new ScrapingUtil( this );
		return scrapingUtil.reformatDate(
			date, dateFormatTo
		);
	}

	/**
	 * An unset edition (-1) is replaced on first read by the running edition and kept, so later
	 * edition checks compare against that value.
	 */
	public int getOriginatorEdition() {
		if( originatorEdition == -1 ){
			originatorEdition = com.garvotra.Settings.getEdition();
		}
		return originatorEdition;
	}
	
	public void setOriginatorEdition( int originatorEdition ){
		this.originatorEdition = originatorEdition;
	}

	public void resizeImageFixWidth(
		String originalFile, String thumbnailFile, int newWidthSize,
		boolean deleteOriginalFile
	) throws Exception {
		ScrapingUtil scrapingUtil = new ScrapingUtil( this );
		scrapingUtil.resizeImageFixWidth(
			originalFile, thumbnailFile, newWidthSize, deleteOriginalFile
		);
	}
	
	public void resizeImageFixHeight(
		String originalFile, String thumbnailFile, int newHeightSize,
		boolean deleteOriginalFile
	) throws Exception {
		ScrapingUtil scrapingUtil = new ScrapingUtil( this );
		scrapingUtil.resizeImageFixHeight(
			originalFile, thumbnailFile, newHeightSize, deleteOriginalFile
		);
	}
	
	public void resizeImageFixWidthAndHeight(
		String originalFile, String thumbnailFile, int newWidthSize,
		int newHeightSize, boolean deleteOriginalFile
	) throws Exception {
		ScrapingUtil scrapingUtil = new ScrapingUtil( this );
		scrapingUtil.resizeImageFixWidthAndHeight(
			originalFile, thumbnailFile, newWidthSize, newHeightSize,
			deleteOriginalFile
		);
	}
	
	public int getImageHeight( String imagePath ) throws Exception {
		ScrapingUtil scrapingUtil = new ScrapingUtil( this );
		return scrapingUtil.getImageHeight(
			imagePath
		);
	}
	
	public int getImageWidth( String imagePath ) throws Exception {
		ScrapingUtil scrapingUtil = new ScrapingUtil( this );
		return scrapingUtil.getImageWidth(
			imagePath
		);
	}
	
	public int getMemoryUsage() throws Exception {
		ScrapingUtil scrapingUtil = new ScrapingUtil( this );
		return scrapingUtil.getMemoryUsage();
	}

	public int getLoggingLevel() {
		return loggingLevel;
	}
	
	// Levels run from 1 (Debug) to 4 (Error)
	public void setLoggingLevel( int loggingLevel ){
		// Values outside 1 to 4 become 1, so 7 sets Debug. The level is then pushed to the
		// notifiable, or to a throwaway default when none is set.
		if( loggingLevel < 1
			|| loggingLevel > 4 ){
			loggingLevel = 1;
		}
		this.loggingLevel = loggingLevel;
		if( this.getScrapingSessionNotifiable() != null ){
			this.getScrapingSessionNotifiable().setLoggingLevel(
				this.getLoggingLevel()
			);
		}
	}
	
	/**
	 * Only the exact labels Debug, Info, Warn and Error change the level. Any other text leaves it
	 * unchanged, and null throws NullPointerException.
	 */
	public void setLoggingLevel( String loggingLevel ){
		if( loggingLevel.equals( "Debug" ) ){
			this.setLoggingLevel( 1 );
		} else if( loggingLevel.equals( "Info" ) ){
			this.setLoggingLevel( 2 );
		} else if( loggingLevel.equals( "Warn" ) ){
			this.setLoggingLevel( 3 );
		} else if( loggingLevel.equals( "Error" ) ){
			this.setLoggingLevel( 4 );
		}
	}

	public boolean getUsesNavigationActions(){
		return usesNavigationActions;
	}
	
	private void setUsesNavigationActions( boolean usesNavigationActions ){
		this.usesNavigationActions = usesNavigationActions;
	}

	/**
	 * Stops at the first file with a navigation action. With none, or with no files at all, the
	 * flag is false.
	 */
	public void determineUsesNavigationActions(){
		Iterator iterator = this.getScrapeableFilesIterator();
		while( iterator.hasNext() ){
			ScrapeableFile tmpScrapeableFile
				= (ScrapeableFile)iterator.next();
			if( tmpScrapeableFile.getNumNavigationActions() > 0 ){
				this.setUsesNavigationActions( true );
				return;
			}
		}
		this.setUsesNavigationActions( false );
	}
	
	private Stack getScriptContextStack(){
		if( scriptContextStack == null ){
			scriptContextStack = new Stack();
		}
		return scriptContextStack;
	}
	
	/**
	 * When the depth equals the limit (50 contexts by default), the session is stopped but the new
	 * context is still pushed, so the stack reaches 51. Because the test is for equality, it fires
	 * once as the depth passes the limit.
	 */
	public void pushScriptContext( ScriptContext scriptContext ){
		if( this.getNumScriptsOnStack() == this.getMaxScriptsOnStack() ) {
			this.getScrapingSessionNotifiable().logError(
				this.getName() + ": "
				+ "ERROR--halting the scraping session "
				+ "because the maximum number of scripts allowed on the stack was "
				+ "reached.  Current number on the stack is: "
				+ this.getNumScriptsOnStack() + "."
			);
			this.stopScraping();
		}
		this.getScriptContextStack().push( scriptContext );
	}
	
	/**
	 * Popping an empty stack throws EmptyStackException, so every pop must be paired with a push.
	 */
	public void popScriptContext(){
		this.getScriptContextStack().pop();
	}
	
	public int getNumScriptsOnStack(){
		return this.getScriptContextStack().size();
	}
	
	public int getMaxScriptsOnStack(){
		return maxScriptsOnStack;
	}
	
	public void setMaxScriptsOnStack( int maxScriptsOnStack ){
		if( ! Settings.isActionAllowed(
				1, this.getOriginatorEdition()
			) ){
				this.logError(
					getName()
					+ ": The \"setMaxScriptsOnStack\" method is not "
					+ "available in this edition of screen-scraper."
				);
				return;
			}
		
			this.maxScriptsOnStack = maxScriptsOnStack;
	}

	public int getScrapeableSessionID(){
	    if( ! Settings.isActionAllowed(
            2, this.getOriginatorEdition()
        ) ){
			this.logError(
				getName()
				+ ": The \"getScrapeableSessionID\" method is not "
				+ "available in this edition of screen-scraper."
			);
			return -1;
		}
		return scrapeableSessionID;
	}

    public void setScrapeableSessionID( int scrapeableSessionID ){
    	this.scrapeableSessionID = scrapeableSessionID;
    }
    
    private HashSet<ScrapingSession> getChildScrapingSessions(){
    	if( hsChildScrapingSessions == null ){
    		hsChildScrapingSessions = new HashSet<ScrapingSession>();
    	}
    	return hsChildScrapingSessions;
    }
    
    protected void addChildScrapingSession( ScrapingSession childScrapingSession ){
    	this.getChildScrapingSessions().add( childScrapingSession );
    }

    protected void removeChildScrapingSession( 
    	ScrapingSession childScrapingSession 
    ){
    	this.getChildScrapingSessions().remove( childScrapingSession );
    }
    
    protected ScrapingSession getParentScrapingSession(){
    	return parentScrapingSession;
    }
    
    protected void setParentScrapingSession( 
    	ScrapingSession parentScrapingSession 
    ){
    	this.parentScrapingSession = parentScrapingSession;
    }
    
    /**
     * Only detaches this session from the parent's set; the parent's flags and run are unaffected.
     */
    private void notifyParentOfCompletion(){
    	if( this.getParentScrapingSession() != null ){
    		this.getParentScrapingSession().removeChildScrapingSession( this );
     	}
    }
    
    /**
     * Stops every registered child. Children leave the set only when they complete.
     */
    public void stopChildScrapingSessions(){
		for( ScrapingSession scrapingSession 
				: this.getChildScrapingSessions() ){
			scrapingSession.stopScraping();
		}
    }

    /**
     * Never returns null: an unset character set falls back to Settings.getDefaultCharacterSet.
     */
    public String getCharacterSet() {
    	if( characterSet == null ){
    		return Settings.getDefaultCharacterSet();
    	}
    	
		return characterSet;
	}

	/**
	 * Blank text such as "  " is stored as null, so the default applies.
	 */
	public void setCharacterSet( String characterSet ) {
		if( characterSet != null
			&& characterSet.trim().length() < 1 ){
			characterSet = null;
		}
		this.characterSet = characterSet;
	}

	/**
	 * Reads the export file line by line in the given charset and returns the text inside the
	 * first <character_set> element found within a single line:
	 * <character_set>ISO-8859-1</character_set> gives ISO-8859-1. An element split across lines,
	 * an unreadable file or a missing tag gives null.
	 */
	public static String getCharacterSetFromScrapingSessionExportFile(
		File file, String charSet
	){

		try {

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							new FileInputStream( file ),
							charSet
						)
				);
			try {
			String line = null;

			while( ( line = reader.readLine() ) != null ){

				if( line.indexOf( "<character_set>" ) != -1 ){
					java.util.regex.Pattern pattern 
						= java.util.regex.Pattern.compile(
						".*?<character_set>([^<>]*)<.*?",
						java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.MULTILINE
					);
					java.util.regex.Matcher matcher
						= pattern.matcher(
							line
						);
					if( matcher.find() ){
						String characterSet
							= matcher.group( 1 );
						return characterSet;
					}
				}

			}

			} finally {
				reader.close();
			}

		} catch(Exception e){
			log.warn( "Exception: " + e.getMessage() );
			// Character set isn't being found--just return null
			return null;
		}
		
		return null;
		
	}
	
	/**
	 * Tries UTF-8, UTF-16, UTF-16BE and UTF-16LE in turn, since the tag only matches when the file
	 * is decoded in a fitting encoding. The first charset that yields a value wins.
	 */
	public static String getCharacterSetFromScrapingSessionExportFile(
		File file
	){
		String charSet = null;
		charSet
			= getCharacterSetFromScrapingSessionExportFile(
				file, "UTF-8"
			);
		if( charSet != null ){
			return charSet;
		}
		
		charSet = getCharacterSetFromScrapingSessionExportFile(
			file, "UTF-16"
		);
		if( charSet != null ){
			return charSet;
		}
		
		charSet = getCharacterSetFromScrapingSessionExportFile(
			file, "UTF-16BE"
		);
		if( charSet != null ){
			return charSet;
		}
		
		charSet = getCharacterSetFromScrapingSessionExportFile(
			file, "UTF-16LE"
		);
		if( charSet != null ){
			return charSet;
		}
		
		return null;
	}

	public String getDateExported() {
		return dateExported;
	}

	public void setDateExported( String date ) {
		this.dateExported = date;
	}

	public long getDateUpdated(){
		return dateUpdated;
	}

	public void setDateUpdated( long dateUpdated ){
		this.dateUpdated = dateUpdated;
	}

	// Indicate if this scraping session needs to be saved to the db
	public boolean getNeedsToBeSaved(){
		return needsToBeSaved;
	}

	public void setNeedsToBeSaved( boolean needsToBeSaved ){
		this.needsToBeSaved = needsToBeSaved;
	}

	/**
	 * Returns milliseconds. An explicit value set through setConnectionTimeout wins. Next comes
	 * the ConnectionTimeout property, in seconds times 1000, so 30 gives 30000. Otherwise the
	 * result is 60000.
	 */
	public int getConnectionTimeout(){
		if( connectionTimeout != -1 ){
			return connectionTimeout;
		}
		if( com.garvotra.util.General.isInt(
			com.garvotra.Settings.getProperties().getProperty(
				 "ConnectionTimeout"
			)) ) {
				return Integer.parseInt(
				com.garvotra.Settings.getProperties().getProperty(
						 "ConnectionTimeout"
				)
				) * 1000;
				}
		return 60000;
	}

	/**
	 * Takes seconds: 45 stores 45000.
	 */
	public void setConnectionTimeout( int connectionTimeout ){
		this.connectionTimeout = connectionTimeout * 1000;
	}

	public String getKeyStoreFilePath(){
		return keyStoreFilePath;
	}

	public void setKeyStoreFilePath( String keyStoreFilePath ){
		this.keyStoreFilePath = keyStoreFilePath;
	}

	public String getKeyStorePassword(){
		return keyStorePassword;
	}

	public void setKeyStorePassword( String keyStorePassword ){
		this.keyStorePassword = keyStorePassword;
	}

	private ArrayList getDataToSendToClient(){
		if( dataToSendToClient == null ){
			dataToSendToClient = new ArrayList();
		}
		return dataToSendToClient;
	}
	
	/**
	 * Takes a snapshot and clears the list under its lock, so each packet added by
	 * sendDataToClient is either returned now or kept for the next call. The list is created first
	 * because synchronizing on a null field would throw.
	 */
	public Object[] getDataToSendToClientAsArrayAndFlush(){
		this.getDataToSendToClient();
		Object[] data = null;
		synchronized( dataToSendToClient ){
			data = this.getDataToSendToClient().toArray();
			this.getDataToSendToClient().clear();
		}
		return data;
	}
	
	/**
	 * Used by reset. Does nothing when no data was ever queued.
	 */
	private void flushDataToSendToClient(){
		if( dataToSendToClient == null ){
			return;
		}
		
		synchronized( dataToSendToClient ){
			this.getDataToSendToClient().clear();
		}
	}

	/**
	 * Queues a two-element packet of key and value, ignoring null keys and values. Values that are
	 * not a String, DataRecord or DataSet are turned into their string form, so Integer 5 is sent
	 * as "5".
	 */
	public void sendDataToClient(
		String key, Object value
	) throws Exception {
		
		if( ! com.garvotra.Settings.isActionAllowed(
				2,
				this.getOriginatorEdition()
		) ){
			throw new Exception(
				this.getName()
				+ ": The \"sendDataToClient\" method is not "
				+ "available in this edition of screen-scraper."
			);
		}
		
		if( key == null || value == null ){
			return;
		}
		
		if( ! ( value instanceof String )
			&& ! ( value instanceof DataRecord )
			&& ! ( value instanceof DataSet ) ){
			value = value.toString();
		}
		
		Object[] dataPacket = {
				key,
				value
		};
		
		this.getDataToSendToClient();
		synchronized( dataToSendToClient ){
			this.getDataToSendToClient().add( dataPacket );
		}
	}

	public boolean isDataFlavorSupported( DataFlavor df ){
		return ( df.equals( INFO_FLAVOR ) );
	}

	/**
	 * Returns this session itself, not a copy, for the one supported flavor.
	 */
	public Object getTransferData( DataFlavor df )
		throws UnsupportedFlavorException, IOException {
		if( df.equals( INFO_FLAVOR ) ){
			return this;
		} else {
			throw new UnsupportedFlavorException( df );
		}
	}

	public DataFlavor[] getTransferDataFlavors(){
		return flavors;
	}
	
	/**
	 * Logs a new RuntimeException along with the message, so the log shows the stack that asked
	 * for the dump.
	 */
	public void dumpToLog(){
		if( log.isInfoEnabled() ){
			log.info(
				"Dumping scraping session: " + this.getName()
				+ " (" + this.hashCode() + ")", new RuntimeException()
			);
		}
	}
	
}
