package com.garvotra.scraper;

import com.gargoylesoftware.htmlunit.StringWebResponse;
import com.gargoylesoftware.htmlunit.TopLevelWindow;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.html.HtmlBase;
import com.gargoylesoftware.htmlunit.html.HtmlHead;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.garvotra.Settings;
import com.garvotra.action.ClickNavigationAction;
import com.garvotra.action.FormNavigationAction;
import com.garvotra.action.ListSelectionNavigationAction;
import com.garvotra.action.NavigationAction;
import com.garvotra.action.NavigationActionDoer;
import com.garvotra.action.TextEntryNavigationAction;
import com.garvotra.business.BNavigationAction;
import com.garvotra.business.BScrapingSession;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.common.Deleteable;
import com.garvotra.common.HTTPParameter;
import com.garvotra.common.HTTPRequest;
import com.garvotra.common.HTTPResponse;
import com.garvotra.exception.OperationTimedOutException;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.util.Base64;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Category;

/**
 * One page or local file of a scraping session: its URL, HTTP parameters, extractor patterns,
 * scripts and navigation actions. A file with an ID loads lazily from the database. scrape issues
 * the request, stores the response and applies the patterns.
 */
public class ScrapeableFile implements ScriptInstancesContainer, Deleteable, RunningScrapeableFile, Comparable {
  public static Category log = Category.getInstance(ScrapeableFile.class.getName());
  private String name = null;
  private String url = null;
  private String currentURL = null;
  private String currentPOSTData = null;
  /**
   * -1 means no sequence. setSequence keeps every stored value at -1 or positive.
   */
  private int sequence = -1;
  private String BASICAuthenticationUsername = null;
  private String BASICAuthenticationPassword = null;
  private String NTLMAuthenticationDomain = null;
  private String NTLMAuthenticationHost = null;

  private HashSet httpParameters = new HashSet();
  private HashSet originalHTTPParameters = null;
  private HashSet extractorPatterns = new HashSet();
  private ScrapingSession scrapingSession = null;
  private DefaultMutableTreeNode node = null;
  private ScriptInstances scriptInstances = new ScriptInstances(this);
  private String lastRequest = null;
  private HttpRequest lastHttpRequest = null;
  private String lastScrapedData = null;
  private int scrapeableFileID = -1;
  private RunningScrapingSession runningScrapingSession = null;
  private ScrapingSessionNotifiable scrapingSessionNotifiable = null;
  private boolean willBeInvokedManually = false;
  private ScrapeableFileNotifiable scrapeableFileNotifiable = null;
  private boolean isLoaded = false;
  private boolean isLoading = false;
  private boolean extractorPatternsLoaded = false;
  private boolean extractorPatternsLoading = false;
  private boolean httpParametersLoaded = false;
  private boolean httpParametersLoading = false;
  private URL referer = null;
  private String contentType = null;
  private boolean wasErrorOnRequest = false;
  private boolean inputOutputErrorOccurred = false;
  private boolean hasBasicHeaders = false;
  private boolean noExtractorPatternsMatched = false;
  private String userAgent = null;
  private int statusCode = -1;
  private boolean enableJavaScript = true;
  /**
   * Tidy mode code as used by getTidyHTML. The default is 1.
   */
  private int tidyHTML = 1;
  private String characterSet = null;
  private String fileToSaveToOnRequest = null;
  private String fileToSaveToBeforeTidying = null;
  private boolean retainNonTidiedHTML = false;
  private String nonTidiedHTML = null;
  private String requestEntity = null;
  private boolean restoreHTTPParametersAfterScraping = false;
  private boolean forceMultiPart = false;
  private TreeSet<NavigationAction> navigationActions = null;
  private boolean navigationActionsLoaded = false;
  private boolean navigationActionsLoading = false;
  private HtmlPage htmlPage = null;
  private NavigationActionDoer navigationActionDoer = null;
  private boolean authenticationPreemptive = true;
  private HashSet<BasicHeader> hsCustomHeaders = null;
  boolean extractorPatternsMatched = false;
  private int httpTransactionID = -1;
  /**
   * -1 means the whole response is read.
   */
  private int maxKBytes = -1;
  private boolean forceNonBinary = false;

  /**
   * Lets the redirect strategy record only the first request of each scrapeData call.
   */
  private boolean lastRequestHasBeenRecorded = false;

  public ScrapeableFile() {
    super();
    setLoaded(true);
  }

  /**
   * Reads the file, its parameters and its patterns from the database as soon as it is
   * constructed.
   */
  public ScrapeableFile(int scrapeableFileID) {
    super();
    setID(scrapeableFileID);
    load();
    loadHTTPParameters();
    loadExtractorPatterns();
  }

  public ScrapeableFile(ScrapeableFile scrapeableFile) {
    super();
    // Setting isLoading stops the getters and adders used below from triggering a database load on
    // this new object.
    isLoading = true;
    setName(scrapeableFile.getName());
    setURL(scrapeableFile.getURL());
    setSequence(scrapeableFile.getSequence());
    setWillBeInvokedManually(scrapeableFile.getWillBeInvokedManually());
    // The notifiable is shared with the source, not copied. Child objects below are copied.
    setScrapeableFileNotifiable(scrapeableFile.getScrapeableFileNotifiable());
    setBASICAuthenticationUsername(scrapeableFile.getBASICAuthenticationUsername());
    setBASICAuthenticationPassword(scrapeableFile.getBASICAuthenticationPassword());
    setTidyHTMLAsInt(scrapeableFile.getTidyHTMLAsInt());
    setHTTPTransactionID(scrapeableFile.getHTTPTransactionID());

    extractorPatternsLoading = true;
    for (int i = 1; i <= scrapeableFile.getNumHTTPParameters(); i++) {
      addHTTPParameter(new HTTPParameter(scrapeableFile.getHTTPParameter(i)));
    }
    extractorPatternsLoading = false;
    setHTTPParametersLoaded(true);
    for (int i = 1; i <= scrapeableFile.getNumExtractorPatterns(); i++) {
      ExtractorPattern tmpExtractorPattern = scrapeableFile.getExtractorPattern(i);
      if (tmpExtractorPattern != null) {
        addExtractorPattern(new ExtractorPattern(tmpExtractorPattern));
      }
    }
    setExtractorPatternsLoaded(true);
    //now copy all other fields
    Iterator iterator = scrapeableFile.getScriptInstances().getScriptInstacesIterator();
    while (iterator.hasNext()) {
      ScriptInstance tmpScriptInstance = (ScriptInstance) iterator.next();
      getScriptInstances().addScriptInstance(new ScriptInstance(tmpScriptInstance));
    }
    // Only the four known navigation action classes are copied. Any other subclass is left out of
    // the copy.
    Set<NavigationAction> navigationActions = scrapeableFile.getNavigationActions();
    for (NavigationAction navigationAction : navigationActions) {
      if (navigationAction instanceof ClickNavigationAction) {
        addNavigationAction(new ClickNavigationAction( (ClickNavigationAction) navigationAction));
      }
      else if (navigationAction instanceof FormNavigationAction) {
        addNavigationAction(new FormNavigationAction( (FormNavigationAction) navigationAction));
      }
      else if (navigationAction instanceof ListSelectionNavigationAction) {
        addNavigationAction(new ListSelectionNavigationAction( (ListSelectionNavigationAction)
            navigationAction));
      }
      else if (navigationAction instanceof TextEntryNavigationAction) {
        addNavigationAction(new TextEntryNavigationAction( (TextEntryNavigationAction) navigationAction));
      }
    }
    // The copies are new actions of this file, not the source's.
    navigationActions = getNavigationActions();
    for (NavigationAction navigationAction : navigationActions) {
      navigationAction.setID(-1);
      navigationAction.setScrapeableFile(this);
    }
    setLoaded(true);
  }

  public ScrapeableFile(String name) {
    super();
    setName(name);
    setLoaded(true);
  }

  public ScrapeableFile(int scrapeableFileID, ScrapingSession scrapingSession) {
    super();
    setID(scrapeableFileID);
    setScrapingSession(scrapingSession);
    load();
    loadHTTPParameters();
    loadExtractorPatterns();
  }

  public ScrapeableFile(String name, HTTPTransaction httpTransaction) {
    super();
    setName(name);
    if ( (httpTransaction != null) && (httpTransaction.getHTTPResponse() != null) &&
        (httpTransaction.getHTTPResponse().getHumanReadableContent() != null)) {
      setLastScrapedData(httpTransaction.getHTTPResponse().getHumanReadableContent());
    }
    if ( (httpTransaction != null) && (httpTransaction.getHTTPRequest() != null) &&
        (httpTransaction.getHTTPRequest().getRawRequest() != null)) {
      setLastRequest(httpTransaction.getHTTPRequest().getRawRequest());
    }
    if ( (httpTransaction != null) && (httpTransaction.getHTTPRequest() != null) &&
        (httpTransaction.getHTTPRequest().getURL() != null)) {
      // The query string is stripped from the URL and kept as GET parameters instead.
      setURL(httpTransaction.getHTTPRequest().getURLWithoutQueryString());
    }
    if ( (httpTransaction != null) &&
        (httpTransaction.getHTTPRequest() != null) &&
        (httpTransaction.getHTTPRequest().getQueryString() != null) &&
        (httpTransaction.getHTTPRequest().getQueryString().length() > 0)) {
      ArrayList getParams = httpTransaction.getHTTPRequest().getGETParametersAsArrayList();
      for (int i = 0; i < getParams.size(); i++) {
        HTTPParameter tmpHTTPParameter = (HTTPParameter) getParams.get(i);
        addHTTPParameter(tmpHTTPParameter);
      }
    }
    if ( (httpTransaction != null) &&
        (httpTransaction.getHTTPRequest() != null) &&
        (httpTransaction.getHTTPRequest().getPOSTData() != null) &&
        (httpTransaction.getHTTPRequest().getPOSTData().length() > 0)) {
      ArrayList postParams = httpTransaction.getHTTPRequest().getPOSTParametersAsArrayList();
      for (int i = 0; i < postParams.size(); i++) {
        HTTPParameter tmpHTTPParameter = (HTTPParameter) postParams.get(i);
        // POST parameters are numbered after the GET parameters already added.
        tmpHTTPParameter.setSequence(getNumHTTPParameters() + 1);
        addHTTPParameter(tmpHTTPParameter);
      }
    }
    if ( (httpTransaction != null) && (httpTransaction.getHTTPRequest() != null) &&
        (httpTransaction.getHTTPRequest().getHTTPHeader("Authorization") != null)) {
      String authorizationHeader = httpTransaction.getHTTPRequest().getHTTPHeader("Authorization");
      if (authorizationHeader.startsWith("Basic ")) {
        // Text after the 6-character "Basic " prefix is decoded and split at the first colon. For
        // example, "user:pa:ss" gives user "user" and password "pa:ss".
        authorizationHeader = new String(Base64.decode(authorizationHeader.substring(6)));
        setBASICAuthenticationUsername(authorizationHeader.substring(0,
            authorizationHeader.indexOf(":")));
        setBASICAuthenticationPassword(authorizationHeader.substring(authorizationHeader.indexOf(
            ":") + 1));
      }
    }

    if (httpTransaction != null) setHTTPTransactionID(httpTransaction.getID());
    setLoaded(true);
  }

  public ScrapeableFile(String name, String url, int sequence) {
    setName(name);
    setURL(url);
    setSequence(sequence);
    setLoaded(true);
  }

/**
 * getID
 *
 * @return int-The integer representing the web file to be scraped.
 */
  public int getID() {
    return scrapeableFileID;
  }

/**
 * setID
 *
 * @param scrapeableFileID int-The integer representing the web file to be scraped.
 */
  private void setID(int scrapeableFileID) {
    this.scrapeableFileID = scrapeableFileID;
  }

/**
 * getName
 *
 * @return String-The internal, descriptive name of this web file.
 */
  public String getName() {
    return name;
  }


/**
 * setName
 *
 * @param name String-The internal, descriptive name of this web file.
 */
  public void setName(String name) {
    this.name = name;
  }


/**
 * getURL
 *
 * @return String-The web address used to obtain the data.
 */
  public String getURL() {
    load();
    return url;
  }


/**
 * setURL
 *
 * @param url String-The web address used to obtain the data.
 */
  public void setURL(String url) {
    // A null URL is ignored. The stored URL is trimmed, but currentURL keeps the value as given.
    if (url == null) return;
    this.url = url.trim();
    //the current URL might be set to a new value each time this file is hit
    this.currentURL = url;
  }


/**
 * getCurrentURL
 *
 * @return String-The URL that was used on the most recent request.
 */
  public String getCurrentURL() {
    //the current URL might be set to a new value each time this file is hit
    return currentURL;
  }


/**
 * setCurrentURL
 *
 * @param currentURL The URL that was used on the most recent request.
 */
  private void setCurrentURL(String currentURL) {
    //the current URL might be set to a new value each time this file is hit
    this.currentURL = currentURL;
  }


/**
 * getSequence
 *
 * @return int-The number telling where in the sequence this file should be scraped.
 */
  public int getSequence() {
    return sequence;
  }


/**
 * setSequence
 *
 * @param sequence int-The number telling where in the sequence this file should be scraped.
 */
  public void setSequence(int sequence) {
    //set the sequence to -1 if 0 or smaller than -1
    if (sequence == 0 || sequence < -1) {
      sequence = -1;
    }
    // For example, 0 and -5 both become -1, while 3 stays 3.
    this.sequence = sequence;
  }


/**
 * getBASICAuthenticationUsername
 *
 * @return String
 */
  public String getBASICAuthenticationUsername() {
    return BASICAuthenticationUsername;
  }


/**
 * setBASICAuthenticationUsername
 *
 * @param BASICAuthenticationUsername String
 */
  public void setBASICAuthenticationUsername(String BASICAuthenticationUsername) {
    this.BASICAuthenticationUsername = BASICAuthenticationUsername;
  }


/**
 * getBASICAuthenticationPassword
 *
 * @return String
 */
  public String getBASICAuthenticationPassword() {
    return BASICAuthenticationPassword;
  }


/**
 * setBASICAuthenticationPassword
 *
 * @param BASICAuthenticationPassword String
 */
  public void setBASICAuthenticationPassword(String BASICAuthenticationPassword) {
    this.BASICAuthenticationPassword = BASICAuthenticationPassword;
  }


/**
 * getNTLMAuthenticationDomain
 *
 * @return String-The NTLM domain for any automatic BASIC authentication performed by this
 * ScrapeableFile.
 */
  public String getNTLMAuthenticationDomain() {
    return NTLMAuthenticationDomain;
  }


/**
 * setNTLMAuthenticationDomain
 *
 * @param domain String-The NTLM domain for any automatic BASIC authentication performed by this
 * ScrapeableFile.
 */
  public void setNTLMAuthenticationDomain(String domain) {
    NTLMAuthenticationDomain = domain;
  }


/**
 * setNTLMAuthenticationHost
 *
 * @param host String-The NTLM host for any automatic BASIC authentication performed by this
 * ScrapeableFile. If the host attribute is not set, screen-scraper uses the host name from the URL.
 */
  public void setNTLMAuthenticationHost(String host) {
    NTLMAuthenticationHost = host;
  }


/**
 * getNTLMAuthenticationHost
 *
 * @param url Used to retrieve the host if the NTLMAuthenticationHost has not been set
 * @return String This ScrapeableFile's NTLMAuthenticationHost.
 */
  private String getNTLMAuthenticationHost(URL url) {
    // Without an explicit host, the host of the request URL is used.
    if (NTLMAuthenticationHost != null) {
      return NTLMAuthenticationHost;
    }
    return url.getHost();
  }


/**
 * getLastHttpRequest
 *
 * @return HttpRequest-The most recent HTTP request used to obtain the data.
 */
  private HttpRequest getLastHttpRequest() {
    return lastHttpRequest;
  }


/**
 * setLastHttpRequest
 *
 * @param lastHttpRequest HttpRequest-The most recent HTTP request used to obtain the data.
 */
  private void setLastHttpRequest(HttpRequest lastHttpRequest) {
    this.lastHttpRequest = lastHttpRequest;
  }


/**
 * getLastRequest
 *
 * @return String-The most recent HTTP request used to obtain the data.
 */
  public String getLastRequest() {
    load();
    return lastRequest;
  }


/**
 * getLastRequestShort If the request exceeds a maximum size, the returned String is truncated.
 *
 * @return String-Similar to the return value from getLastRequest(), but might be truncated.
 */
  public String getLastRequestShort() {
    if (this.getLastRequest() == null) return null;
    String req = this.getLastRequest();
    // Cut at 100000 characters, and a note is appended.
    if (req.length() > 100000) {
      req = req.substring(0, 100000) +
          " (POST data exceeded maximum length and was truncated)";
    }
    return req;
  }


/**
 * setLastRequest
 *
 * @param lastRequest String-The most recent HTTP request used to obtain the data.
 */
  public void setLastRequest(String lastRequest) {
    // Null is stored as an empty string, and the listener gets the same value.
    if (lastRequest == null) lastRequest = "";
    this.lastRequest = lastRequest;
    if (scrapeableFileNotifiable != null) {
      scrapeableFileNotifiable.setLastRequest(lastRequest);
    }
  }


/**
 * wasErrorOnRequest
 *
 * @return boolean-True if an error occurred when fetching the original document to be scraped, otherwise false.
 */
  public boolean wasErrorOnRequest() {
    return wasErrorOnRequest;
  }


/**
 * setErrorOnRequest
 *
 * @param wasErrorOnRequest boolean-True if an error occurred when fetching the original document to be scraped, otherwise
 * false.
 */
  private void setErrorOnRequest(boolean wasErrorOnRequest) {
    this.wasErrorOnRequest = wasErrorOnRequest;
  }


/**
 * inputOutputErrorOccurred
 *
 * @return boolean-True if an InputOutputException occurred when fetching the original document to be scraped, otherwise
 * false.
 */
  public boolean inputOutputErrorOccurred() {
    return inputOutputErrorOccurred;
  }


/**
 * setInputOutputErrorOccurred
 *
 * @param inputOutputErrorOccurred boolean-True if an InputOutputException occurred when fetching the original document to be scraped,
 * otherwise false.
 */
  private void setInputOutputErrorOccurred(boolean inputOutputErrorOccurred) {
    this.inputOutputErrorOccurred = inputOutputErrorOccurred;
  }


/**
 * setNoExtractorPatternsMatched
 *
 * @param noExtractorPatternsMatched boolean
 */
  private void setNoExtractorPatternsMatched(boolean noExtractorPatternsMatched) {
    this.noExtractorPatternsMatched = noExtractorPatternsMatched;
  }


/**
 * noExtractorPatternsMatched
 *
 * @return boolean
 */
  public boolean noExtractorPatternsMatched() {
    return noExtractorPatternsMatched;
  }

  /**
   * Alias for getLastScrapedData
   * @return String
   */
  public String getContentAsString(){
    return getLastScrapedData();
  }

/**
 * getLastScrapedData
 *
 * @return String-The most recent data associated with this web file.
 */
  public String getLastScrapedData() {
    load();
    return lastScrapedData;
  }


/**
 * getLastScrapedDataShort
 *
 * @return String-The same value as getLastScrapedData().
 */
  public String getLastScrapedDataShort() {
    if(this.getLastScrapedData() == null) return null;
    String data = getLastScrapedData();
    return data;
  }


/**
 * setLastScrapedData
 *
 * @param lastScrapedData String-The most recent data associated with this web file.
 */
  public void setLastScrapedData(String lastScrapedData) {
    // Null is stored as an empty string, and the listener gets the same value.
    if (lastScrapedData == null) lastScrapedData = "";
    this.lastScrapedData = lastScrapedData;
    if (scrapeableFileNotifiable != null) {
      scrapeableFileNotifiable.setLastResponse(lastScrapedData);
    }
  }


/**
 * getScrapingSession
 *
 * @return ScrapingSession
 */
  public ScrapingSession getScrapingSession() {
    return scrapingSession;
  }


/**
 * setScrapingSession
 *
 * @param scrapingSession ScrapingSession
 */
  public void setScrapingSession(ScrapingSession scrapingSession) {
    this.scrapingSession = scrapingSession;
  }


/**
 * setNode
 *
 * @param node DefaultMutableTreeNode
 */
  public void setNode(DefaultMutableTreeNode node) {
    this.node = node;
  }


/**
 * getNode
 *
 * @return DefaultMutableTreeNode
 */
  public DefaultMutableTreeNode getNode() {
    return node;
  }


/**
 * getRunningScrapingSession
 *
 * @return RunningScrapingSession
 */
  public RunningScrapingSession getRunningScrapingSession() {
    return runningScrapingSession;
  }


/**
 * setRunningScrapingSession
 *
 * @param runningScrapingSession RunningScrapingSession
 */
  public void setRunningScrapingSession(RunningScrapingSession runningScrapingSession) {
    this.runningScrapingSession = runningScrapingSession;
  }


/**
 * getHTTPParametersIterator
 *
 * @return Iterator
 */
  private Iterator getHTTPParametersIterator() {
    return this.getHTTPParameters().iterator();
  }


/**
 * getHTTPParameters
 *
 * @return HashSet
 */
  public HashSet getHTTPParameters() {
    load();
    return httpParameters;
  }


/**
 * getHTTPParameterIterator
 *
 * @return Iterator
 */
  private Iterator getHTTPParameterIterator() {
    return getHTTPParameters().iterator();
  }


/**
 * addHTTPParameter
 *
 * @param httpParameter HTTPParameter
 */
  public void addHTTPParameter(HTTPParameter httpParameter) {
    // A null parameter is ignored. A parameter whose sequence is already taken replaces the
    // holder, and the holder is removed without resequencing the rest. A sequence past the end is
    // clamped to count + 1: with three parameters, adding one at sequence 7 stores it at 4. A
    // sequence below 1 shifts every existing parameter up by one and takes sequence 1.
    if (httpParameter == null) return;
    if (getHTTPParameter(httpParameter.getSequence()) != null) {
      removeHTTPParameter(httpParameter.getSequence(), false);
    }
    if (httpParameter.getSequence() > getNumHTTPParameters()) {
      httpParameter.setSequence(getNumHTTPParameters() + 1);
    }
    else if (httpParameter.getSequence() < 1) {
      // Passing 0 shifts every parameter with sequence above 0, so sequences 1,2,3 become 2,3,4
      // and slot 1 is free.
      resequenceHTTPParameters(0, true);
      httpParameter.setSequence(1);
    }

    getHTTPParameters().add(httpParameter);
  }


/**
 * bumpHTTPParameterSequences
 *
 * @param bottomSequence int
 * @param topSequence int
 * @param bumpModifier int
 */
  public void bumpHTTPParameterSequences(int bottomSequence, int topSequence, int bumpModifier) {
    HTTPParameter tmpHTTPParameter = null;
    if (bumpModifier < 0) {
      // When moving down, walk upward from bottomSequence + 1 so each lookup finds a parameter
      // that has not yet been moved. For example, bottom 2, top 5 and modifier -1 turn 3,4,5 into
      // 2,3,4.
      for (int i = bottomSequence + 1; i <= topSequence; i++) {
        tmpHTTPParameter = getHTTPParameter(i);
        if (tmpHTTPParameter != null) {
          tmpHTTPParameter.setSequence(tmpHTTPParameter.getSequence() + bumpModifier);
        }
      }
    }
    else {
      // When moving up, walk downward from topSequence - 1 for the same reason. For example,
      // bottom 2, top 5 and modifier +1 turn 4,3,2 into 5,4,3, highest first.
      for (int i = topSequence - 1; i >= bottomSequence; i--) {
        tmpHTTPParameter = getHTTPParameter(i);
        if (tmpHTTPParameter != null) {
          tmpHTTPParameter.setSequence(tmpHTTPParameter.getSequence() + bumpModifier);
        }
      }
    }
  }


/**
 * removeHTTPParameter
 *
 * @param sequence int
 */
  public void removeHTTPParameter(int sequence) {
    removeHTTPParameter(sequence, true);
  }


/**
 * removeHTTPParameter
 *
 * @param sequence int
 * @param doResequence boolean
 */
  public void removeHTTPParameter(int sequence, boolean doResequence) {
    // Sequences below 1 are ignored. Only the first match is removed, and with resequencing the
    // higher ones shift down. For example, removing 2 from 1..4 leaves 1,2,3.
    if (sequence < 1) return;
    HTTPParameter tmpHTTPParameter = null;
    Iterator iterator = this.getHTTPParametersIterator();
    while (iterator.hasNext()) {
      tmpHTTPParameter = (HTTPParameter) iterator.next();
      if (tmpHTTPParameter.getSequence() == sequence) {
        getHTTPParameters().remove(tmpHTTPParameter);
        // Breaking right after the removal keeps the iterator from being used on the changed set.
        break;
      }
    }
    if (doResequence) {
      resequenceHTTPParameters(sequence, false);
    }

  }

/**
 * Removes all HTTP Parameters associated with this ScrapeableFile. Throws an exception if the edition does not allow it.
 *
 * @throws Exception
 */
  public void removeAllHTTPParameters() throws Exception {
    // The edition check happens before anything is cleared, so a refused call leaves the
    // parameters intact.
    if (!Settings.isActionAllowed(1,
                                  this.getScrapingSession().getOriginatorEdition())) {
      throw new Exception(getName() +
                          ": The \"removeAllHTTPParameters\" method is not available in " +
                          "this edition of screen-scraper.");
    }
    this.getHTTPParameters().clear();
  }


/**
 * dumpHTTPParametersToLog
 */
  public void dumpHTTPParametersToLog() {
    //dump the parameters to the log
    if (log.isInfoEnabled())
      log.info(
          "################## Dumping HTTP parameters to the log. ######################",
          new RuntimeException()
          );
    // The info lines around this loop carry a new RuntimeException so the log shows the caller's
    // stack.
    Iterator iterator = getHTTPParametersIterator();
    while (iterator.hasNext()) {
      HTTPParameter tmpHTTPParameter = (HTTPParameter) iterator.next();
      tmpHTTPParameter.dumpToLog();
    }
    if (log.isInfoEnabled())
      log.info(
          "################## Finished dumping HTTP parameters to the log. ######################",
          new RuntimeException()
          );
  }


/**
 * resequenceHTTPParameters
 *
 * @param sequence int
 * @param increaseSequences boolean
 */
  private void resequenceHTTPParameters(int sequence, boolean increaseSequences) {
    //shifts the sequences greater than "sequence" up or down by one
    HTTPParameter tmpHTTPParameter = null;
    // Only sequences strictly greater than the given one move. For example, 3 with decrease turns
    // 4,5 into 3,4.
    int increaseDecreaseModifier = increaseSequences ? 1 : -1;
    Iterator iterator = this.getHTTPParametersIterator();
    while (iterator.hasNext()) {
      tmpHTTPParameter = (HTTPParameter) iterator.next();
      if (tmpHTTPParameter.getSequence() > sequence) {
        tmpHTTPParameter.setSequence(tmpHTTPParameter.getSequence() + increaseDecreaseModifier);
      }
    }
  }


/**
 * getHTTPParameter
 *
 * @param sequence int
 * @return HTTPParameter
 */
  public HTTPParameter getHTTPParameter(int sequence) {
    load();
    HTTPParameter tmpHTTPParameter = null;
    Iterator iterator = this.getHTTPParametersIterator();
    while (iterator.hasNext()) {
      tmpHTTPParameter = (HTTPParameter) iterator.next();
      if (tmpHTTPParameter.getSequence() == sequence) {
        return tmpHTTPParameter;
      }
    }
    return null;
  }


/**
 * getHTTPParameter
 *
 * @param key String
 * @return HTTPParameter
 */
  public HTTPParameter getHTTPParameter(String key) {
    // Keys are compared exactly and case-sensitively, and the first match wins. Parameters with
    // null keys are skipped.
    load();
    HTTPParameter tmpHTTPParameter = null;
    Iterator iterator = this.getHTTPParametersIterator();
    while (iterator.hasNext()) {
      tmpHTTPParameter = (HTTPParameter) iterator.next();
      if (tmpHTTPParameter.getKey() != null) {
        if (tmpHTTPParameter.getKey().equals(key)) {
          return tmpHTTPParameter;
        }
      }
    }
    return null;
  }


/**
 * setExtractorPatterns
 *
 * @param extractorPatterns HashSet<ExtractorPattern>
 */
  private void setExtractorPatterns(HashSet extractorPatterns) {
    this.extractorPatterns = extractorPatterns;
  }


/**
 * addExtractorPattern
 *
 * @param extractorPattern ExtractorPattern
 */
  public void addExtractorPattern(ExtractorPattern extractorPattern) {
    // Unlike addHTTPParameter, an existing pattern with the same sequence is not removed. Past the
    // end becomes count + 1, and below 1 becomes -1.
    if (extractorPattern == null) return;
    if (extractorPattern.getSequence() > getNumExtractorPatterns()) {
      extractorPattern.setSequence(getNumExtractorPatterns() + 1);
    }
    else if (extractorPattern.getSequence() < 1) {
      extractorPattern.setSequence( -1);
    }
    extractorPatterns.add(extractorPattern);
  }


/**
 * removeExtractorPattern
 *
 * @param extractorPattern ExtractorPattern
 */
  public void removeExtractorPattern(ExtractorPattern extractorPattern) {
    // The pattern is removed from memory and deleted from the database, then the remaining
    // sequences are closed up.
    if (extractorPattern == null) return;
    ExtractorPattern tmpExtractorPattern = null;
    Iterator iterator = this.getExtractorPatternsIterator();
    while (iterator.hasNext()) {
      tmpExtractorPattern = (ExtractorPattern) iterator.next();
      if (tmpExtractorPattern.equals(extractorPattern)) {
        getExtractorPatterns().remove(extractorPattern);
        extractorPattern.delete();
        break;
      }
    }
    squishExtractorPatterns();
  }


/**
 * getExtractorPattern
 *
 * @param sequence int
 * @return ExtractorPattern
 */
  public ExtractorPattern getExtractorPattern(int sequence) {
    ExtractorPattern tmpExtractorPattern = null;
    Iterator iterator = this.getExtractorPatternsIterator();
    while (iterator.hasNext()) {
      tmpExtractorPattern = (ExtractorPattern) iterator.next();
      if (tmpExtractorPattern.getSequence() == sequence) {
        return tmpExtractorPattern;
      }
    }
    return null;
  }


/**
 * getExtractorPattern
 *
 * @param name String
 * @return ExtractorPattern
 */
  public ExtractorPattern getExtractorPattern(String name) {
    //no name, no pattern
    if (name == null) return null;
    // Sequences 1 up to the highest one are searched, past any gap, so a pattern stored with
    // sequence -1 is never found by name.
    for (int i = 1, lastSequence = getLastExtractorPatternSequence(); i <= lastSequence; i++) {
      ExtractorPattern tmpExtractorPattern = null;
      tmpExtractorPattern = getExtractorPattern(i);
      if (tmpExtractorPattern != null && name.equals(tmpExtractorPattern.getName())) {
        return tmpExtractorPattern;
      }
    }
    return null;
  }


/**
 * getExtractorPatternByNameSpace
 *
 * @param namespace String
 * @return ExtractorPattern
 */
  private ExtractorPattern getExtractorPatternByNameSpace(String namespace) {
    //the namespace is colon-delimited:
    //one element is the pattern name,
    //two elements are the ScrapeableFile name and the pattern name,
    //three elements are the ScrapingSession name, the ScrapeableFile name and the pattern name.
    try {
      // Examples of the namespace: "Pattern" searches this file, "File:Pattern" searches the named
      // file in this session, and "Session:File:Pattern" uses ScrapingSessionManager to find the
      // session. With four or more elements no file is chosen and null is returned.
      String[] namespaceElements = namespace.split(":");
      ScrapingSession scrapingSession = null;
      if (namespaceElements.length > 2) {
        scrapingSession = ScrapingSessionManager.getInstance().
            getScrapingSession(namespaceElements[0]);
      }
      else {
        scrapingSession = this.getScrapingSession();
      }
      ScrapeableFile scrapeableFile = null;
      if (namespaceElements.length == 3) {
        scrapeableFile = scrapingSession.getScrapeableFile(namespaceElements[1]);
      }
      else if (namespaceElements.length == 2) {
        scrapeableFile = scrapingSession.getScrapeableFile(namespaceElements[0]);
      }
      else if (namespaceElements.length == 1) {
        scrapeableFile = this;
      }

      if (namespaceElements.length == 3) {
        return scrapeableFile.getExtractorPattern(namespaceElements[2]);
      }
      else if (namespaceElements.length == 2) {
        return scrapeableFile.getExtractorPattern(namespaceElements[1]);
      }
      else if (namespaceElements.length == 1) {
        return scrapeableFile.getExtractorPattern(namespaceElements[0]);
      }
    }
    catch (Exception e) {
      // Any failure in the lookup, such as a session or file that is not found, yields null
      // instead of an exception.
      return null;
    }

    return null;
  }


/**
 * resequenceExtractorPatterns
 *
 * @param sequence int
 * @param increaseSequences boolean
 */
  private void resequenceExtractorPatterns(int sequence, boolean increaseSequences) {
    //shifts the sequences greater than "sequence" up or down by one
    ExtractorPattern tmpExtractorPattern = null;
    // Only sequences strictly greater than the given one move, by exactly one.
    int increaseDecreaseModifier = increaseSequences ? 1 : -1;
    Iterator iterator = this.getExtractorPatternsIterator();
    while (iterator.hasNext()) {
      tmpExtractorPattern = (ExtractorPattern) iterator.next();
      if (tmpExtractorPattern.getSequence() > sequence) {
        tmpExtractorPattern.setSequence(tmpExtractorPattern.getSequence() +
                                        (increaseDecreaseModifier * 1));
      }
    }
  }


/**
 * Squishes the Extractor Patterns
 */
  private void squishExtractorPatterns() {
    // Renumbers patterns to a gap-free 1..n. The loop runs up to the highest stored sequence so
    // higher sequences are still reached. For example, for sequences 1,3,4 the loop runs to 4:
    // slot 2 is empty, and 3,4 become 2,3. Patterns stored with sequence -1 are never
    // visited.
    int sequence = 0;
    int lastSequence = getLastExtractorPatternSequence();
    for (int i = 1; i <= lastSequence; i++) {
      if (this.getExtractorPattern(i) != null) {
        sequence++;
        this.getExtractorPattern(i).setSequence(sequence);
      }
    }
  }

  /**
   * Returns the highest sequence held by any pattern, or 0 when there is none.
   */
  private int getLastExtractorPatternSequence() {
    int lastSequence = 0;
    for (Object extractorPattern : getExtractorPatterns()) {
      lastSequence = Math.max(lastSequence, ( (ExtractorPattern) extractorPattern).getSequence());
    }
    return lastSequence;
  }
  
  /**
   * Resets the internal Nullable Token flags on all ExtractorPatterns
   */
  public void resetContainsNullableTokens(){
    Iterator iterator = getExtractorPatternsIterator();
    while (iterator.hasNext()) {
      ExtractorPattern tmpExtractorPattern = (ExtractorPattern)iterator.next();
      tmpExtractorPattern.resetContainsNullableTokens();
    }    
  }


/**
 * getExtractorPatterns
 *
 * @return HashSet
 */
  public HashSet getExtractorPatterns() {
    loadExtractorPatterns();
    return extractorPatterns;
  }


/**
 * getExtractorPatternsIterator
 *
 * @return Iterator
 */
  public Iterator getExtractorPatternsIterator() {
    return getExtractorPatterns().iterator();
  }


/**
 * getNumExtractorPatterns
 *
 * @return int
 */
  public int getNumExtractorPatterns() {
    // Counts only the patterns in memory and does not trigger loading.
    return extractorPatterns.size();
  }


/**
 * getNumHTTPParameters
 *
 * @return int
 */
  public int getNumHTTPParameters() {
    load();
    return getHTTPParameters().size();
  }


/**
 * getScriptInstances
 *
 * @return ScriptInstances
 */
  public ScriptInstances getScriptInstances() {
    load();
    return scriptInstances;
  }


/**
 * setScriptInstances
 *
 * @param scriptInstances ScriptInstances
 */
  public void setScriptInstances(ScriptInstances scriptInstances) {
    this.scriptInstances = scriptInstances;
  }


/**
 * toString
 *
 * @return String
 */
  public String toString() {
    return name;
  }


/**
 * compareTo
 *
 * @param scrapeableFile Object
 * @return int-The result of the comparison.  Positive if this object is greater than the object being compared, negative if it is less than the object being compared, or zero if they are the same.
 */
  public int compareTo(Object scrapeableFile) {
    // Null and other types compare as equal (0). Names are compared without regard to case.
    if (scrapeableFile == null || !(scrapeableFile instanceof ScrapeableFile)) {
      return 0;
    }
    return General.compareToUpperCase( (this).getName(), scrapeableFile.toString());
  }


/**
 * equals
 *
 * @param object Object
 * @return boolean
 */
  public boolean equals(Object object) {
    // Equal only when both names are non-null and match ignoring case, and the sessions are both
    // null or equal.
    if (object == null) return false;
    if (!(object instanceof ScrapeableFile)) {
      return false;
    }
    ScrapeableFile tmpScrapeableFile = ( (ScrapeableFile) object);
    //both files need a name
    if (tmpScrapeableFile.getName() == null || getName() == null) {
      return false;
    }
    //if there is a scraping session - check its equality
    if ( ( (tmpScrapeableFile.getScrapingSession() == null && getScrapingSession() != null) ||
          (tmpScrapeableFile.getScrapingSession() != null && getScrapingSession() == null)) &&
        (tmpScrapeableFile.getScrapingSession() != null &&
         getScrapingSession() != null) &&
        !tmpScrapeableFile.getScrapingSession().equals(getScrapingSession())) {
      return false;
    }

    //names are compared case-insensitively
    if (General.equalsUpperCase(this.getName(), tmpScrapeableFile.getName())) {
      //both scraping sessions must be null or equal
      if (getScrapingSession() == null &&
          tmpScrapeableFile.getScrapingSession() == null ||
          getScrapingSession() != null &&
          getScrapingSession().equals(tmpScrapeableFile.getScrapingSession())) return true;
    }
    return false;
  }


/**
 * loadHTTPParameters
 */
  private void loadHTTPParameters() {
    if (this.getScrapingSession() != null) {
    }
    //guards against loading twice or re-entrant loading
    if (httpParametersLoaded() || httpParametersLoading) return;

    // addHTTPParameter calls getHTTPParameter, which calls load(). The loading flag stops that
    // path from starting a second load of the same rows.
    httpParametersLoading = true;
    ResultSet rs = BScrapingSession.getHTTPParametersForScrapeableFileID(getID());
    try {
      while (rs != null && rs.next()) {
        addHTTPParameter(
            new HTTPParameter(rs.getInt("scrapeablefileid"),
                              rs.getString("key"),
                              rs.getString("value"),
                              rs.getInt("sequence"),
                              rs.getString("httpparametertype")
            )
            );
      }
    }
    catch (SQLException se) {
      log.error(se.getMessage());
      // The load fails rather than keep a partial set that save() would write back.
      throw new RuntimeException(se);
    }
    finally {
      DataMain.closeResultSet(rs);
    }
    httpParametersLoaded = true;
    httpParametersLoading = false;
  }


/**
 * loadExtractorPatterns
 */
  private void loadExtractorPatterns() {
    //guards against loading twice or re-entrant loading
    if (extractorPatternsLoaded() || extractorPatternsLoading) return;
    // A negative ID means the file has never been saved, so there are no rows to read.
    if (getID() < 0) return;

    extractorPatternsLoading = true;
    ResultSet rs = BScrapingSession.getExtractorPatternsForScrapeableFileID(getID());
    try {
      while (rs != null && rs.next()) {
        addExtractorPattern(
            new ExtractorPattern(rs.getInt("extractorpatternid"),
                                 rs.getInt("scrapeablefileid"),
                                 rs.getString("identifier"),
                                 rs.getString("patterntext"),
                                 rs.getInt("sequence"),
                                 rs.getBoolean("save_in_session_variable"),
                                 rs.getInt("if_saved_in_session_variable"),
                                 rs.getBoolean("filter_duplicates"),
                                 rs.getBoolean("cache_data_set"),
                                 rs.getString("file_to_save_to"),
                                 rs.getString("file_to_save_to_delimiter"),
                                 rs.getBoolean("willbeinvokedmanually")
            )
            );
      }
    }
    catch (SQLException se) {
      log.error(se.getMessage(), se);
    }
    finally {
      DataMain.closeResultSet(rs);
    }
    setExtractorPatternsLoaded(true);
    extractorPatternsLoading = false;
  }


/**
 * save
 */
  public void save() {
    if (getScrapingSession() == null) {
      return;
    }
    // An object that has not finished loading is never written.
    if (!isLoaded) {
      return;
    }
    // Saving returns the row ID, which new files receive here. It must be set before the children
    // below are saved, since they store it.
    setID(BScrapingSession.setScrapeableFile(getID(),
                                             getScrapingSession().getID(),
                                             getName(),
                                             getURL(),
                                             getSequence(),
                                             getBASICAuthenticationUsername(),
                                             getBASICAuthenticationPassword(),
                                             Settings.getSaveLargeFields() ?
                                             getLastRequest() : null,
                                             Settings.getSaveLargeFields() ?
                                             getLastScrapedData() : null,
                                             getWillBeInvokedManually(),
                                             getTidyHTMLAsInt(),
                                             getHTTPTransactionID()));
    getScriptInstances().save();
    HTTPParameter tmpHTTPParameter = null;
    // All stored parameters are deleted and rewritten, so parameters removed in memory disappear
    // from the database too.
    BScrapingSession.deleteHTTPParameters(getID());
    Iterator iterator = getHTTPParametersIterator();
    while (iterator.hasNext()) {
      tmpHTTPParameter = (HTTPParameter) iterator.next();
      tmpHTTPParameter.setScrapeableFileID(getID());
      tmpHTTPParameter.save();
    }
    ExtractorPattern tmpExtractorPattern = null;
    iterator = getExtractorPatternsIterator();
    while (iterator.hasNext()) {
      tmpExtractorPattern = (ExtractorPattern) iterator.next();
      tmpExtractorPattern.setScrapeableFileID(getID());
      if(this.getName().equals("Search results--next page")){
      }
      tmpExtractorPattern.save();
    }
    Set<NavigationAction> navigationActions = getNavigationActions();
    for (NavigationAction navigationAction : navigationActions) {
      navigationAction.save();
    }
  }


/**
 * delete Deletes the ScrapeableFile, including any ExtractorPatterns.
 */
  public void delete() {
    // Loads first so that every child row is known, then deletes the children before the file's
    // own row.
    load();
    Iterator iterator = getExtractorPatternsIterator();
    while (iterator.hasNext()) {
      ( (ExtractorPattern) iterator.next()).delete();
    }
    Set<NavigationAction> navigationActions = getNavigationActions();
    for (NavigationAction navigationAction : navigationActions) {
      navigationAction.delete();
    }
    scriptInstances.delete();
    BScrapingSession.deleteHTTPParameters(getID());
    BScrapingSession.deleteScrapeableFile(scrapeableFileID);
  }


/**
 * containsFileOrPOSTParameters
 *
 * @return boolean
 */
  private boolean containsFileOrPOSTParameters() {
    // A request entity alone makes the request a POST.
    load();
    if (getRequestEntity() != null) {
      return true;
    }
    Iterator iterator = getHTTPParametersIterator();
    while (iterator.hasNext()) {
      HTTPParameter parameter = (HTTPParameter) iterator.next();
      if (parameter.getType().equals("POST") ||
          parameter.getType().equals("FILE")) {
        return true;
      }
    }
    return false;
  }


/**
 * containsFileUpload
 *
 * @return boolean
 */
  private boolean containsFileUpload() {
    load();
    Iterator iterator = getHTTPParametersIterator();
    while (iterator.hasNext()) {
      HTTPParameter parameter = (HTTPParameter) iterator.next();
      if (parameter.getType().equals("FILE")) {
        return true;
      }
    }
    return false;
  }


/**
 * containsAuthorizationParameters
 *
 * @return boolean
 */
  private boolean containsAuthorizationParameters() {
    load();
    // Both the username and the password must be non-empty. NTLM fields alone do not turn
    // authentication on.
    return (getBASICAuthenticationUsername() != null &&
            getBASICAuthenticationUsername().length() > 0 &&
            getBASICAuthenticationPassword() != null &&
            getBASICAuthenticationPassword().length() > 0);
  }


/**
 * getQueryStringOrPOSTData
 *
 * @param parameterType String
 * @param existingParameters String
 * @return String
 */
  private String getQueryStringOrPOSTData(String parameterType, String existingParameters) {
    load();
    HTTPParameter tmpHTTPParameter = null;
    StringBuffer params = new StringBuffer();
    String key = null;
    String value = null;
    // Parameters are emitted in sequence order 1..n. A missing sequence is logged and skipped.
    for (int i = 0; i < getNumHTTPParameters(); i++) {
      tmpHTTPParameter = getHTTPParameter(i + 1);
      if (tmpHTTPParameter == null) {
        log.warn("Found a null HTTP parameter. The parameter has a sequence of " + (i + 1) + ".");
      }
      else if (tmpHTTPParameter.getType().equals(parameterType)) {
        key = General.encode(getScrapingSession().
                             getScrapingSessionState().resolveVariables(tmpHTTPParameter.getKey()),
                             getCharacterSet());
        value = General.encode(getScrapingSession().getScrapingSessionState().
                               resolveVariables(tmpHTTPParameter.getValue()), getCharacterSet());
        // Variables are resolved first, then the result is encoded with the file's character set.
        // A parameter with an empty key contributes only its value. For example, a=1 followed by a
        // keyless value "raw" gives "a=1&raw".
        if (key != null && !"".equals(key)) {
          params.append(
              General.encode(
                  getScrapingSession().getScrapingSessionState().resolveVariables(
                      tmpHTTPParameter.getKey()), getCharacterSet()) +
              "=" +
              General.encode(
                  getScrapingSession().getScrapingSessionState().resolveVariables(
                      tmpHTTPParameter.getValue()), getCharacterSet()) +
              "&");
        }
        else {
          params.append(
              General.encode(
                  getScrapingSession().getScrapingSessionState().resolveVariables(
                      tmpHTTPParameter.getValue()), getCharacterSet()) + "&");
        }
      }
    }
    // Drops the trailing '&'. With no matching parameters the caller's existingParameters is
    // returned, which may be null.
    if (params.toString().length() > 0) {
      return params.toString().substring(0, params.length() - 1);
    }
    else {
      return existingParameters;
    }
  }


/**
 * getCurrentPOSTData
 *
 * @return String
 */
  public String getCurrentPOSTData() {
    //the current POST data might be set to a new value each time this file is hit
    return currentPOSTData;
  }


/**
 * setCurrentPOSTData
 *
 * @param currentPOSTData String
 */
  private void setCurrentPOSTData(String currentPOSTData) {
    //the current POST data might be set to a new value each time this file is hit
    this.currentPOSTData = currentPOSTData;
  }


/**
 * forceToHTTP
 *
 * @param url String
 * @return String
 */
  private String forceToHTTP(String url) {
    return "http://" + url.substring(url.indexOf(":") + 3);
  }


/**
 * isHTTPS
 *
 * @param url String
 * @return boolean
 */
  private boolean isHTTPS(String url) {
    if (url.startsWith("https")) {
      return true;
    }
    else {
      return false;
    }
  }


/**
 * processScriptInstances
 *
 * @param scriptInstances ScriptInstances
 * @param whenToRun int
 * @param scriptContext ScriptContext
 */
  private void processScriptInstances(ScriptInstances scriptInstances, int whenToRun,
                                      ScriptContext scriptContext) {
    // Script errors are logged and swallowed, so scraping continues. Context variables are reset
    // in the finally block so the next script stage starts clean.
    scriptContext.setRunningScrapeableFile(this);
    try {
      scriptInstances.processScripts(whenToRun, scriptContext);
    }
    catch (ScriptException se) {
      getScrapingSessionNotifiable().
          logError(getName() +
                   ": An error occurred while processing the script: " +
                   se.getScriptName());
      getScrapingSessionNotifiable().logError(getName() +
                                              ": The error message was: " + se.getMessage());
      log.warn(getName() +
               ": An error occurred while processing the script: " +
               se.getScriptName() +
               ". The error message was: " +
               se.getMessage() +
               ".",
               se);

    }
    finally {
      scriptContext.resetContextVariables();
    }
  }


/**
 * scrape
 *
 * @param httpClient DefaultHttpClient The HttpClient used to execute the request.
 */
  protected void scrape(DefaultHttpClient httpClient) {

    if (getScrapingSession().shouldStopScraping()) {
      getScrapingSessionNotifiable().log("Stopping the scraping session.");
      return;
    }
    // A null client ends the scrape before any script runs.
    if (httpClient == null) {
      return;
    }
    getScriptInstances().setNotifiable(getScrapingSessionNotifiable());
    getScrapingSessionNotifiable().logInfo("Scraping file: \"" + getName() + "\"");
    ScriptContext scriptContext = new ScriptContext(this.getRunningScrapingSession());
    getScrapingSession().setCurrentScriptContext(scriptContext);
    if (getScriptInstances().getNumScriptInstances() > 0) {
      getScrapingSessionNotifiable().
          log(new StringBuilder().append(getName()).append(": ").
              append("Processing scripts before a file is scraped.").toString());
      processScriptInstances(getScriptInstances(), 30, scriptContext);
    }

    String data = null;
    int numAttempts = 0;
    // A page reached through another file's navigation action is in that file's window, which
    // that file closes when it is done with its actions (see the end of this method).
    boolean pageIsFromNavigationAction = (this.getNavigationActionDoer() != null);
    // With a navigation action doer set, the page comes from performing that action in the browser
    // model instead of an HTTP request.
    if (this.getNavigationActionDoer() == null) {
      setHtmlPage(null);
      // Retries only when scrapeData flags an error, up to the session's getMaxHTTPRequests()
      // attempts. For example, with a limit of 3 and an error every time, scrapeData runs 3 times.
      // A limit of 0 or less still allows one attempt, because the count is checked after the
      // request.
      while (true) {
        data = scrapeData(httpClient);
        numAttempts++;
        //if there wasn't an error on the request don't try again,
        //or if the specified number of attempts have been made don't try again
        if (!wasErrorOnRequest() ||
            numAttempts >= getScrapingSession().getMaxHTTPRequests()) {
          break;
        }
        //reset the fact there was an error so we can try again
        setErrorOnRequest(false);
      }
    }
    else {
      try {
        // The doer's client uses this file's JavaScript setting, not the setting of the file that
        // created the doer.
        getNavigationActionDoer().getHtmlElement().getPage().getWebClient().getOptions().
            setJavaScriptEnabled(getEnableJavaScript());
        HtmlPage page = getNavigationActionDoer().doAction(
            getScrapingSession().getScrapingSessionState(), getEnableJavaScript());
        setHtmlPage(page);
        //point a base element in the head at the current URL
        String url = page.getWebResponse().getWebRequest().getUrl().toString();
        // The page's own URL becomes currentURL, and a base element pointing at it is added so
        // relative links in the XML resolve against it.
        setCurrentURL(url);
        if (page.getDocumentElement().getHtmlElementsByTagName("head").size() > 0) {
          try {
            HtmlHead head = (HtmlHead) page.getDocumentElement().getHtmlElementsByTagName("head").
                get(0);
            head.appendChildIfNoneExists("base");
            HtmlBase base = (HtmlBase) htmlPage.getDocumentElement().
                getHtmlElementsByTagName("base").get(0);
            base.setAttribute("href", url);
            head.appendChild(base);
          }
          catch (Exception e) {
            //failing to set the base element is not fatal
          }
        }
        data = page.asXml();
        getScrapingSessionNotifiable().log(getName() + ": Navigated to page: " +
                                           page.getWebResponse().getWebRequest().getUrl().
                                           toString());
      }
      catch (IOException ioe) {
        log.error("IOException: " + ioe.getMessage(), ioe);
      }
      // The doer is used once; later scrapes of this file make an HTTP request again.
      setNavigationActionDoer(null);
    }
    // After a stop request the previous data is kept, although extraction below still runs.
    if (!getScrapingSession().shouldStopScraping()) {
      setLastScrapedData(data);
    }
    //the data is in data, so use it for extractors
    extractData(scriptContext);
    if (!getScrapingSession().shouldStopScraping() &&
        getScriptInstances().getNumScriptInstances() > 0) {
      // Custom headers and the content type set for this request are cleared before the
      // after-scrape scripts run. Headers those scripts add therefore apply to the next request
      // made through this object.
      resetCustomHeaders();
      getScrapingSessionNotifiable().
          log(new StringBuilder().append(getName()).append(": ").
              append("Processing scripts after a file is scraped.").toString());
      processScriptInstances(getScriptInstances(), 40, scriptContext);
    }
    // Navigation actions run after all extraction and scripts. The top-level window of the page is
    // then closed so HtmlUnit releases it.
    handleNavigationActions();
    //close the top-level window of the current page
    if (!pageIsFromNavigationAction && htmlPage != null && htmlPage.getEnclosingWindow() instanceof TopLevelWindow) {
      ( (TopLevelWindow) htmlPage.getEnclosingWindow()).close();
    }
  }


/**
 * scrapeData
 *
 * @param httpClient DefaultHttpClient The HttpClient used to actually execute the request.
 * @return String
 */
  private String scrapeData(DefaultHttpClient httpClient) {
    // All three flags describe only the current request, so they are cleared before anything can
    // return early.
    setErrorOnRequest(false);
    setInputOutputErrorOccurred(false);
    setNoExtractorPatternsMatched(false);
    lastRequestHasBeenRecorded = false;
    if (getURL() == null) {
      getScrapingSessionNotifiable().log(getName() +
                                         ": Skipping this scrapeable file because the URL field is empty.");
      return null;
    }
    //lets resolve any session/argument variables here
    String strURL = getScrapingSession().getScrapingSessionState().resolveVariables(getURL());
    setCurrentURL(strURL);
    //if the URL doesn't start with http then it's definitely a local file
    if (!strURL.startsWith("http")) {
      // Any URL not starting with "http" (https included) is read as a local file path.
      return scrapeLocalFile(strURL);
    }

    /**Everything after this point is strictly for Http **/
    byte[] content = null;
    URL url = null;
    try {
      // Invalid characters are replaced before parsing, so the URL sent can differ from the
      // currentURL shown in the log.
      url = new URL(General.replaceInvalidCharactersInURL(strURL));
    }
    catch (MalformedURLException mfe) {
      log.error(mfe.getMessage(), mfe);
      getScrapingSessionNotifiable().
          log(
              getName()
              +
              ": Skipping this scrapeable file because the URL is malformed. The URL is: "
              + strURL);
      return null;
    }
    // Clearing the flag lets addBasicHeaders add the default headers to this new request.
    hasBasicHeaders = false;
    //use the requested URL as the default referer
    scrapingSession.setURLToUseAsReferer(url);
    // A new strategy is installed on every request because it writes into this file's currentURL
    // and lastHttpRequest. A client shared with another file would otherwise report into the wrong
    // object.
    httpClient.setRedirectStrategy(new CustomRedirectStrategy());
    // Builds the GET string from the GET parameters. When there are none, it returns the URL's own
    // query, which equals General.getQueryString(url), so nothing is appended.
    String queryString = getQueryStringOrPOSTData("GET", General.getQueryString(url));
    //append GET parameters that aren't already part of the URL
    if (queryString != null &&
        queryString.length() > 0 && !queryString.equals(General.getQueryString(url))) {
      if (getCurrentURL().indexOf("?") == -1) {
        setCurrentURL(getCurrentURL() + "?");
      }
      else {
        setCurrentURL(getCurrentURL() + "&");
      }
      setCurrentURL(getCurrentURL() + queryString);
    }
    getScrapingSessionNotifiable().logInfo(new StringBuilder().append(getName()).append(": ").append(
        "Resolved URL: ").append(General.replaceInvalidCharactersInURL(getCurrentURL())).toString());
    //POST data without and with the file upload parameters
    String postDataNoFileUploads = null;
    String postDataWithFileUploads = null;
    HttpRequestBase request = null;
    if (!containsFileOrPOSTParameters()) {
      if (getScrapingSession().getHTTPClientType() == 0) {
        try {
          request = new HttpGet(General.replaceInvalidCharactersInURL(getCurrentURL()));
        }
        catch (IllegalArgumentException iae) {
          // More than one '#' gets its own message. Other failures report the URISyntaxException
          // cause when there is one.
          int numPounds = StringUtils.countMatches(getCurrentURL(), "#");
          if (numPounds > 1) {
            getScrapingSessionNotifiable().logError(getName() +
                ": An error occurred while preparing to issue the HTTP request. The URL should contain only one # symbol.");
          }
          else {
            Throwable cause = iae.getCause();
            if (cause instanceof URISyntaxException) {
              getScrapingSessionNotifiable().logError(getName() +
                  ": An error occurred while processing the URL for the HTTP request. The error message was: " +
                  cause.getMessage());
            }
            else {
              getScrapingSessionNotifiable().logError(getName() +
                  ": An error occurred while preparing to issue the HTTP request. The error message was: " +
                  iae.getMessage());
            }
          }
          setErrorOnRequest(true);
          return null;
        }
      }
    }
    else {

      if (getRequestEntity() == null) {
        //build the POST data from the POST parameters
        postDataNoFileUploads = getQueryStringOrPOSTData("POST", null);
      }
      else {
        postDataNoFileUploads = getRequestEntity();
      }

      if (getScrapingSession().getHTTPClientType() == 0) {
        try {
          request = new HttpPost(General.replaceInvalidCharactersInURL(getCurrentURL()));
        }
        catch (IllegalArgumentException iae) {
          getScrapingSessionNotifiable().logError(getName() +
                                                  ": An error occurred while preparing to issue the HTTP request: " +
                                                  getCurrentURL());
          setErrorOnRequest(true);
          return null;
        }
        //file uploads make this a multi-part request; otherwise the body is sent as a string entity
        if (containsFileUpload() && getRequestEntity() == null || getForceMultiPart()) {
          // Reached when there is a FILE parameter and no request entity, or whenever
          // forceMultiPart is set. && binds tighter than ||, so forcing multi-part also overrides
          // a request entity set with setRequestEntity.
          getScrapingSessionNotifiable().log(getName() + ": This will be a multi-part request.");
          String fileUploadData = getQueryStringOrPOSTData("FILE", null);
          FormBodyPart[] parts = getPostParamParts(postDataNoFileUploads, fileUploadData);
          //squishing the two POST data strings together (with fileUploads and without)
          postDataWithFileUploads = postDataNoFileUploads + (
              postDataNoFileUploads != null &&
              postDataNoFileUploads.length() > 0 ? "&" :
              "") + fileUploadData;
          // postDataWithFileUploads only feeds the log and getCurrentPOSTData. For example, "a=1"
          // and "up=report.txt" give "a=1&up=report.txt". The request body is built from the
          // parts.
          // Browser-compatible parts carry only Content-Disposition (and a Content-Type for files),
          // the headers CustomStringBody leaves out; httpmime 4.5's strict mode would write them
          // and fails on the null values.
          MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
          for (int i = 0; i < parts.length; i++) {
            reqEntity.addPart(parts[i]);
          }
          ( (HttpPost) request).setEntity(reqEntity);
        }
        else {
          postDataWithFileUploads = postDataNoFileUploads;
          try {
            StringEntity stringEntity = new StringEntity(postDataNoFileUploads,
                                                         getCharacterSet());
            ( (HttpPost) request).setEntity(stringEntity);
          }
          catch (java.nio.charset.UnsupportedCharsetException | java.nio.charset.IllegalCharsetNameException uee) {
            getScrapingSessionNotifiable().
                logError(getName() +
                         ": Failed to set POST data using character set: " +
                         getCharacterSet());
          }

          // The form content type is the default. setContentType replaces it only for
          // non-multipart bodies, since the multipart entity supplies its own.
          if (this.getContentType() == null) {
            request.addHeader(
                new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
          }
          else {
            request.addHeader(new BasicHeader("Content-Type", getContentType()));
          }
        }
      }
      // Null POST data is stored as an empty string.
      setCurrentPOSTData(General.nullToEmptyString(postDataWithFileUploads));
      getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(": ").
                                         append("POST data: ").append(postDataWithFileUploads)
                                         .toString());
    }
    // Default headers go on before custom headers. Customs are added beside them and do not
    // replace them, except where the default was skipped because a matching custom header exists.
    addBasicHeaders(request);
    //now add any custom HTTP headers specified
    addCustomHeaders(request);

    // A Referer header is added only when setReferer gave a value and no custom header matches
    // "Referer".
    if (getReferer() != null && !customHeadersContainHeader("Referer")) {
      getScrapingSessionNotifiable().log("Setting referer to: " + getReferer().toString());
      request.addHeader(new BasicHeader("Referer", getReferer().toString()));
    }
    BasicHttpContext authContext = null;
    if (containsAuthorizationParameters()) {
      String username = getScrapingSession().getScrapingSessionState().resolveVariables(
          getBASICAuthenticationUsername());
      String password = getScrapingSession().getScrapingSessionState().resolveVariables(
          getBASICAuthenticationPassword());
      String domain = getScrapingSession().getScrapingSessionState().resolveVariables(
          getNTLMAuthenticationDomain());
      String host = getScrapingSession().getScrapingSessionState().resolveVariables(
          getNTLMAuthenticationHost(url));
      getScrapingSessionNotifiable().log("Using username: " + username);
      // NTLM credentials are used only when both the resolved domain and host are non-empty.
      // Otherwise BASIC credentials are scoped to the URL's host. A port of -1 means any port.
      if (domain != null && domain.length() > 0 && host != null && host.length() > 0) {
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(host, -1),
            new NTCredentials(username, password, host, domain));
      }
      else {
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
        // Basic credentials are bound to the URL's own host even when an NTLM host is configured.
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), -1), creds);
      }
    }
    if (getScrapingSession().getHTTPClientType() == 0) {
      getScrapingSession().setProxySettingsOnHttpClient(httpClient);
    }

    getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(": ").
                                       append("Sending request.").toString());

    int statusCode = -1;
    HttpResponse httpResponse = null;
    if (getScrapingSession().getHTTPClientType() == 0) {
      int attempt = 0;
      // Repeats while no status has been read or the server answered 100 Continue, at most 5
      // times. For example, four 100 responses followed by a 200 end on the fifth pass with status
      // 200.
      while ( (statusCode == -1 || statusCode == 100) && attempt < 5) {
        try {
          httpResponse = httpClient.execute(request);

          statusCode = httpResponse.getStatusLine().getStatusCode();
          setStatusCode(statusCode);
          attempt++;
        }
        catch (IOException ioe) {
          log.warn("An input/output error occurred while connecting to '" + url +
                   "'. The message was " + ioe.getMessage(), ioe);
          getScrapingSessionNotifiable().logError(new StringBuilder().append(getName()).append(
              ": ").
                                                  append("An input/output error occurred while connecting to '").
                                                  append(url).append("'. The message was ").
                                                  append(ioe.getMessage()).
                                                  append(".").toString());
          // A connection-level I/O failure is blamed on the current proxy when proxies come from a
          // pool. Both error flags are set, so scrape may retry with the next proxy.
          if (getScrapingSession().getUseProxyFromPool()) {
            getScrapingSession().currentProxyServerIsBad();
          }
          setInputOutputErrorOccurred(true);
          setErrorOnRequest(true);
          return null;
        }
      }

      // A 4xx or 5xx status flags the request as failed, but the body is still read and returned.
      // Extractor patterns then run on the error page, and scrape may retry.
      if (statusCode > 399 && statusCode < 600) {
          setErrorOnRequest(true);
          getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).
                                             append(": ").append(
              "Warning! Received a status code of: ").append(statusCode).append(".").toString());
      }
      try {
        content = General.readContentFromHttpResponse(httpResponse, getMaxResponseLength());

      }
      catch (IllegalStateException ise) {
        getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(": ").
                                           append("Failed to scrape this page. The error message was: ").
                                           append(ise.getMessage()).append(".").toString());
        setErrorOnRequest(true);
        return null;
      }
      catch (Exception e) {
        getScrapingSessionNotifiable().logError(new StringBuilder().append(getName()).append(": ").
                                                append(
            "An error occurred while getting the body of the HTTP response. The message was: ").
                                                append(e.getMessage()).append(".").toString());
        // A 404 is not blamed on the proxy. Any other failure while reading the body marks the
        // current pooled proxy as bad.
        if (getScrapingSession().getUseProxyFromPool() &&
            this.getStatusCode() != 404) {
          getScrapingSession().currentProxyServerIsBad();
        }
        setErrorOnRequest(true);
        return null;
      }
      if (!getScrapingSession().shouldStopScraping()) {
        // The recorded request comes from the request captured in the redirect strategy plus the
        // POST data, so it shows what was sent on the wire.
        setLastRequest( (new HTTPRequest(getLastHttpRequest(), postDataWithFileUploads)).
                       getRawRequest());
      }
    }

    HTTPResponse response = new HTTPResponse();

    if (getScrapingSession().getHTTPClientType() == 0) {

      response.setForceNonBinary(getForceNonBinary());

      //if content is in GZip and a max response length is set
      if (General.httpResponseIsInGzipFormat(httpResponse) &&
          getMaxResponseLength() != -1) {
        // A gzip body cut short by a max response length is flagged as unencoded for HTTPResponse.
        response.setContentUnencoded(true);
      }
      // The status line is rebuilt with HTTP/1.1 whatever protocol version the server used.
      response.setStatusLine("HTTP/1.1 " + httpResponse.getStatusLine().getStatusCode() + " " +
                             httpResponse.getStatusLine().getReasonPhrase());
      response.setContent(content);
      HeaderIterator iter = httpResponse.headerIterator();
      Header header = null;
      while (iter.hasNext()) {
        header = iter.nextHeader();
        response.addHTTPHeader(header.getName(), header.getValue());
      }

      // An explicitly set character set wins over the one found in the response. The chosen value
      // is also stored in characterSet, so from then on getCharacterSet and later requests of this
      // file use it instead of detecting it again.
      String charSet = null;
      //an explicitly set character set overrides the one determined from the response
      if (characterSet == null) {
        charSet = response.determineCharacterSet(httpResponse);
      }
      else {
        charSet = characterSet;
      }

      //character set now determined, now set it locally and send it to the response
      response.setCharacterSet(charSet);
      //also set it on this class
      setCharacterSet(charSet);
    }

    String rawResponse = null;
    if (getScrapingSession().getHTTPClientType() == 0) {
      // Saves the raw response before tidying.
      if (getFileToSaveToBeforeTidying() != null) {
        saveBytesAsFile(response.getRawResponse().getBytes(), getFileToSaveToBeforeTidying());
      }
      if (getRetainNonTidiedHTML() || getScrapingSession().getRetainNonTidiedHTML()) {
        setNonTidiedHTML(response.getRawResponse());
      }
    }

    if ( (getTidyHTMLAsInt() > 0) && (response.getRawResponse() != null)) {
      String responseBody = null;
      String responseHeaders = null;
      if (getScrapingSession().getHTTPClientType() == 0) {
        // Splits the raw response at the first blank line, and the + 4 skips the two CRLF
        // separators. For example, "HTTP/1.1 200 OK\r\nA: b\r\n\r\n<html>" gives headers "HTTP/1.1
        // 200 OK\r\nA: b" and body "<html>". The headers are put back in front of the tidied body
        // below.
        responseBody = response.getRawResponse().substring(response.getRawResponse().
            indexOf(General.CRLF + General.CRLF) + 4);
        responseHeaders = response.getRawResponse().substring(0,
            response.getRawResponse().indexOf(General.CRLF + General.CRLF));
      }
      String tidiedHTML = General.tidyHTML(responseBody, getCharacterSet(), getTidyHTMLAsInt());
      // An empty tidy result is treated as failure, and the untidied raw response is returned
      // instead.
      if (tidiedHTML.length() > 0) {
        if (getScrapingSession().getHTTPClientType() == 0) {
          rawResponse = responseHeaders + General.CRLF + General.CRLF + tidiedHTML;
        }
      }
      else {
        //now assign rawResponse, but tidying failed (return original)
        rawResponse = response.getRawResponse();
        getScrapingSessionNotifiable().logWarn(getName() +
                                               ": " +
                                               "Sorry, tidying HTML failed. Returning the original HTML.");
      }
    }
    else { //now assign rawResponse
      rawResponse = response.getRawResponse();
    }
    if (getScrapingSession().getHTTPClientType() == 0 && wasErrorOnRequest()) {
      if (getScrapingSession().getUseProxyFromPool() &&
          this.getStatusCode() != 404) {
        getScrapingSession().currentProxyServerIsBad();
      }
      setErrorOnRequest(true);
    }

    if (getScrapingSession().getHTTPClientType() == 0) {
      if (getFileToSaveToOnRequest() != null) {
        // Saves the response content bytes, not the tidied text.
        saveBytesAsFile(response.getContentAsByteArray(), getFileToSaveToOnRequest());
      }
    }

    try {
      String tmpURL = getCurrentURL();

      // The final URL, after redirects, becomes the default referer for the session's next
      // request. A URL that cannot be parsed leaves the earlier referer in place.
      scrapingSession.setURLToUseAsReferer(new URL(tmpURL));
    }
    catch (MalformedURLException mfue) {
      if (log.isDebugEnabled()) {
        log.debug("MalformedURLException: " + mfue.getMessage());
      }
    }
    lastRequestHasBeenRecorded = false;
    return rawResponse;
  }

  private class CustomRedirectStrategy extends DefaultRedirectStrategy {
    @Override
    public java.net.URI getLocationURI(org.apache.http.HttpRequest request, org.apache.http.HttpResponse response, HttpContext context) throws ProtocolException {
      URI uri = super.getLocationURI(request, response, context);

      // Every redirect hop overwrites currentURL. After the request, getCurrentURL holds the final
      // location, and that value later becomes the referer and the base for resolveRelativeURL.
      setCurrentURL(uri.toString());
      getScrapingSessionNotifiable().logInfo(getName() + ": Redirecting to: " + uri);
      return uri;
    }

    @Override
    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
      Header locationHeader = response.getFirstHeader("location");
      int statusCode = response.getStatusLine().getStatusCode();

      //we must set the last HTTP request here so our record matches
      //the actual request issued
      if (request!=null && !lastRequestHasBeenRecorded) {
        // Only the first request seen by isRedirected during one scrapeData call is kept.
        // scrapeData clears the flag at its end, so the next request is recorded again.
        // getLastRequest therefore shows the request that was issued first, not the last redirect
        // hop.
        setLastHttpRequest(request);
        lastRequestHasBeenRecorded = true;
      }

      boolean isRedirected = false;
      // 301 and 302 redirect only when a Location header is present. 303 and 307 are reported as
      // redirects even without one. Any other status, including 308, is not followed here.
      if (statusCode == 302 || statusCode == 301) {
          if (locationHeader != null) isRedirected = true;
      }
      else if (statusCode == 307 || statusCode == 303) {
          isRedirected = true;
      }

      if (isRedirected && locationHeader != null) {
        String location = locationHeader.getValue();
        // The URI built here is discarded. The call only makes an unparseable Location raise a
        // ProtocolException before the redirect is followed.
        createLocationURI(General.replaceInvalidCharactersInURL(location));
      }
      return isRedirected;
    }

    @Override
    protected URI createLocationURI(String location) throws ProtocolException {
      try {
        return new URI(General.replaceInvalidCharactersInURL(location));
      } catch (URISyntaxException ex) {
        throw new ProtocolException("Invalid redirect URI: " + location, ex);
      }
    }
  }

/**
 * scrapeLocalFile
 *
 * @param strURL String
 * @return String-An empty String if the file could not be loaded.
 */
  private String scrapeLocalFile(String strURL) {
    String fileName = strURL;
    getScrapingSessionNotifiable().log("Scraping local file: " + fileName);
    BufferedReader reader = null;
    StringBuffer fileContents = new StringBuffer();
    FileInputStream fis = null;
    InputStreamReader isr = null;
    Reader in = null;
    try {
      fis = new FileInputStream(strURL);
      // The file is decoded with the file's character set, falling back to the session's.
      isr = new InputStreamReader(fis, getCharacterSet());
      in = new BufferedReader(isr);
      int ch;
      while ( (ch = in.read()) > -1) {
        fileContents.append((char) ch);
      }
    }
    catch (Exception e) {
      log.warn("An error occurred while reading in the file: " +
               fileName +
               ". The error was " +
               e.getMessage() +
               ". The scrapeable file was: " +
               getName() +
               ", and the scraping session was: " +
               getScrapingSession().getName() +
               ".");
      getScrapingSessionNotifiable().logError(
          "An error occurred while reading in the file: " +
          fileName +
          ". The error was " +
          e.getMessage() +
          ". The scrapeable file was: " +
          getName() +
          ", and the scraping session was: " +
          getScrapingSession().getName() +
          ".");
      // A read failure returns an empty string, not null, and leaves the last request and last
      // data unchanged.
      return "";
    }
    finally {
      try {
        if (reader != null) reader.close();
        if (fis != null) fis.close();
        if (in != null) in.close();
      }
      catch (IOException ioe) {
        log.error("Error closing file: " + fileName + ".");
        getScrapingSessionNotifiable().log("Error closing file: " + fileName + ".");
      }
    }
    String finalResponse = null;
    if (getScrapingSession().getHTTPClientType() == 0) {
      if (getFileToSaveToBeforeTidying() != null) {
        saveBytesAsFile(fileContents.toString().getBytes(), getFileToSaveToBeforeTidying());
      }
      if (getFileToSaveToOnRequest() != null) {
        saveBytesAsFile(fileContents.toString().getBytes(), getFileToSaveToOnRequest());
      }
      if (getRetainNonTidiedHTML() || getScrapingSession().getRetainNonTidiedHTML()) {
        setNonTidiedHTML(fileContents.toString());
      }
    }

    //local files are tidied only when there are no navigation actions
    if ( (getTidyHTMLAsInt() > 0) && (getNumNavigationActions() < 1)) {
      String tidiedHTML = General.tidyHTML(fileContents.toString(), getCharacterSet(),
                                           getTidyHTMLAsInt());
      if (tidiedHTML.length() > 0) {
        finalResponse = tidiedHTML;
      }
      else {
        finalResponse = fileContents.toString();
        getScrapingSessionNotifiable().logWarn(getName() +
                                               ": " +
                                               "Sorry, tidying HTML failed. Returning the original HTML.");
      }
    }
    else {
      finalResponse = fileContents.toString();
    }

    // Local reads record a pseudo-request "Local file: <path>" and store the result themselves,
    // unlike HTTP reads, where the caller stores it.
    setLastRequest("Local file: " + strURL);
    setLastScrapedData(finalResponse);
    return finalResponse;
  }


/**
 * getPostParamParts
 *
 * @param stringParams String
 * @param fileParams String
 * @return FormBodyPart[]
 */
  private FormBodyPart[] getPostParamParts(String stringParams, String fileParams) {
    // Parts are keyed by decoded parameter name, so a later parameter with the same name replaces
    // an earlier one.
    HashMap paramsToReturn = new HashMap();

    if (stringParams != null) {
      String[] strings = stringParams.split("&");

      for (int i = 0; i < strings.length; i++) {
        String[] param = strings[i].split("=");
        String param1 = "";
        String param2 = "";
        if (param.length > 0) {
          param1 = param[0];
        }
        if (param.length > 1) {
          param2 = param[1];
        }
        try {
          FormBodyPart stringPart = new FormBodyPart(URLDecoder.decode(param1, getCharacterSet()),
                                                     new CustomStringBody(URLDecoder.decode(param2,
              getCharacterSet()), Charset.forName(getCharacterSet())));
          paramsToReturn.put(URLDecoder.decode(param1, getCharacterSet()), stringPart);
        }
        catch (UnsupportedEncodingException uee) {
          // When the character set is not supported, the raw, undecoded name and value are used
          // instead. A part that fails even then is dropped.
          try {
            paramsToReturn.put(param1,
                               new FormBodyPart(param1, new StringBody(param2)));
          }
          catch (UnsupportedEncodingException uee2) {
            //the parameter is skipped
          }
        }
      }
    }
    if (fileParams != null) {
      String[] files = fileParams.split("&");

      for (int i = 0; i < files.length; i++) {
        String[] param = files[i].split("=");
        File file = null;
        String paramName = null;
        String fileName = null;
        String key = null;
        String value = null;
        if (param.length > 0) {
          key = param[0];
        }
        if (param.length > 1) {
          value = param[1];
        }
        try {
          paramName = URLDecoder.decode(key, getCharacterSet());
        }
        catch (UnsupportedEncodingException uee) {
          paramName = key;
        }
        // A FILE parameter with no value is logged and produces no part.
        if (value != null) {
          try {
            fileName = URLDecoder.decode(value, getCharacterSet());
          }
          catch (UnsupportedEncodingException uee) {
            fileName = value;
          }
          file = new File(fileName);
          try {
            //ensure a correct guess at mime type
            String mimeType = null;
            if (file != null) {
              mimeType = General.getMimeType(file);
            }
            else {
              mimeType = "application/octet-stream";
            }
            FileBody fileBody = new FileBody(file, mimeType,
                                             null);
            FormBodyPart filePart = new FormBodyPart(paramName, fileBody);
            paramsToReturn.put(paramName, filePart);
            if (file != null) {
              getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(
                  ": ").
                                                 append("Will upload the file \"").
                                                 append(file.getCanonicalPath()).
                                                 append("\" using the parameter name \"").append(
                  paramName).append("\".").toString());
            }
          }
          catch (FileNotFoundException fnfe) {
            try {
              getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(
                  ": ").
                                                 append("Skipping the FILE parameter ").append(key).
                                                 append(
                  " because the file path \"").append(file.getCanonicalPath()).append(
                  "\" is invalid.").toString());
            }
            catch (IOException ioe) {
              getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(
                  ": ").
                                                 append("Skipping the FILE parameter ").append(key).
                                                 append(
                  " because the file path \"").append(fileName).append("\" is invalid.").toString());
            }

          }
          catch (IOException ioe) {
            getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(
                ": ").
                                               append("Skipping the FILE parameter ").append(key).
                                               append(
                " because the file path \"").append(fileName).append("\" is invalid.").toString());
          }
        }
        else {
          getScrapingSessionNotifiable().
              logWarn(getName() + ": No file name was specified for the FILE HTTP parameter \"" + key + "\".");
        }
      }
    }
    //keep only the parts whose key matches an HTTP parameter of this file
    FormBodyPart[] paramsFinal = new FormBodyPart[paramsToReturn.size()];
    // The result array has one slot per collected part. Parts without a matching parameter leave
    // their slots unfilled.
    int i = 0;
    Iterator iterator = paramsToReturn.keySet().iterator();
    while (iterator.hasNext()) {
      String key = (String) iterator.next();
      HTTPParameter tmpHTTPParameter = getHTTPParameter(key);
      if (tmpHTTPParameter != null) {
        FormBodyPart tmpFormBodyPart = (FormBodyPart) paramsToReturn.get(tmpHTTPParameter.getKey());
        paramsFinal[i] = tmpFormBodyPart;
        i++;
      }
    }

    return paramsFinal;
  }

  /**
   * Reports null for the transfer encoding and the MIME type instead of StringBody's values, for
   * the plain text fields of a multipart request.
   */
  class CustomStringBody extends StringBody {

    public CustomStringBody(String name, Charset charset) throws UnsupportedEncodingException {
      super(name, charset);
    }

    public String getTransferEncoding(){
      return null;
    }

    public String getMimeType(){
      return null;
    }

  }

  private HashSet<BasicHeader> getCustomHeaders() {
    // Created lazily. resetCustomHeaders sets it back to null.
    if (hsCustomHeaders == null) {
      hsCustomHeaders = new HashSet<BasicHeader> ();
    }
    return hsCustomHeaders;
  }

  private int getNumCustomHeaders() {
    return getCustomHeaders().size();
  }

  public void removeAllHTTPHeaders() {
    getCustomHeaders().clear();
  }

  public void addHTTPHeader(String key, String value) throws Exception {

    if (!Settings.isActionAllowed(2,
                                  this.getScrapingSession().getOriginatorEdition())) {
      throw new Exception(getName() +
                          ": The \"addHTTPHeader\" method is not available in " +
                          "this edition of screen-scraper.");
    }

    if (key == null) {
      getScrapingSessionNotifiable().log(getName() +
                                         ": Not adding an HTTP header because the key/name was null.");
      return;
    }
    //replace any existing header with the same name
    for (BasicHeader header : getCustomHeaders()) {
      // Headers are matched by exact, case-sensitive name, and at most one is replaced. The break
      // right after removal keeps the for-each iterator valid.
      if (header.getName().equals(key)) {
        getCustomHeaders().remove(header);
        break;
      }
    }

    this.getCustomHeaders().add(new BasicHeader(key, value));
  }

  public void removeHTTPHeader(String key) throws Exception {

    if (!Settings.isActionAllowed(2,
                                  this.getScrapingSession().getOriginatorEdition())) {
      throw new Exception(getName() +
                          ": The \"addHTTPHeader\" method is not available in " +
                          "this edition of screen-scraper.");
    }

    if (key == null) {
      getScrapingSessionNotifiable().log(getName() +
                                         ": Not removing an HTTP header because the key null.");
      return;
    }
    for (BasicHeader header : getCustomHeaders()) {
      if (header.getName().equals(key)) {
        getCustomHeaders().remove(header);
        break;
      }
    }
  }

  public void removeHTTPHeader(String key, String value) throws Exception {

    if (!Settings.isActionAllowed(2,
                                  this.getScrapingSession().getOriginatorEdition())) {
      throw new Exception(getName() +
                          ": The \"addHTTPHeader\" method is not available in " +
                          "this edition of screen-scraper.");
    }

    if (key == null || value == null) {
      getScrapingSessionNotifiable().
          log(getName() +
              ": Not removing an HTTP header because the key/value null.");
      return;
    }
    for (BasicHeader header : getCustomHeaders()) {
      // Removes only a header whose name and value both match exactly.
      if (header.getName().equals(key) && header.getValue().equals(value)) {
        getCustomHeaders().remove(header);
        break;
      }
    }
  }

  private void addCustomHeaders(HttpRequestBase httpRequestBase) {
    for (BasicHeader header : getCustomHeaders()) {
      httpRequestBase.addHeader(header);
    }
  }

  private boolean customHeadersContainHeader(String headerName) {
    if (hsCustomHeaders == null && headerName == null) {
      return false;
    }
    for (BasicHeader header : getCustomHeaders()) {
      // Matching is a case-insensitive substring test on the whole header text "Name: value", not
      // an exact name match. For example, a custom "Accept-Language" header makes a check for
      // "Accept" succeed, so the default Accept header is then left out.
      if (header.toString() != null && header.toString().toUpperCase().indexOf(headerName.toUpperCase()) != -1) {
        return true;
      }
    }
    return false;
  }

  private void resetCustomHeaders() {
    if (hsCustomHeaders == null) {
      return;
    }
    hsCustomHeaders.clear();
    hsCustomHeaders = null;
    // Clearing also drops a content type set with setContentType.
    contentType = null;
  }

  private void addBasicHeaders(HttpRequestBase httpRequestBase) {
    // hasBasicHeaders is cleared at the start of every scrapeData call, so the default headers are
    // added once per request. The Accept headers are skipped when a custom header matches their
    // name.
    if (hasBasicHeaders) {
      return;
    }

    if (!customHeadersContainHeader("Accept")) {
      httpRequestBase.addHeader("Accept",
                                "text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
    }
    // User-Agent is always added, whatever custom headers exist. A custom User-Agent header is
    // sent alongside it.
    httpRequestBase.addHeader("User-Agent", getUserAgent());
    if (!customHeadersContainHeader("Accept-Encoding")) {
      httpRequestBase.addHeader("Accept-Encoding", "gzip");
    }
    if (!customHeadersContainHeader("Accept-Language")) {
      httpRequestBase.addHeader("Accept-Language", "en-us,en;q=0.5");
    }
    if (!customHeadersContainHeader("Accept-Charset")) {
      httpRequestBase.addHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
    }
    hasBasicHeaders = true;
  }

  protected void setScrapingSessionNotifiable(ScrapingSessionNotifiable scrapingSessionNotifiable) {
    this.scrapingSessionNotifiable = scrapingSessionNotifiable;
  }

  private ScrapingSessionNotifiable getScrapingSessionNotifiable() {
    // Without a registered notifiable, each call gets a new ScrapingSessionNotifiableImpl, and
    // nothing is kept between calls.
    if (scrapingSessionNotifiable == null) {
      return new ScrapingSessionNotifiableImpl();
    }
    return scrapingSessionNotifiable;
  }


/**
 * getWillBeInvokedManually
 *
 * @return boolean
 */
  public boolean getWillBeInvokedManually() {
    load();
    return willBeInvokedManually;
  }


/**
 * setWillBeInvokedManually
 *
 * @param willBeInvokedManually boolean
 */
  public void setWillBeInvokedManually(boolean willBeInvokedManually) {
    this.willBeInvokedManually = willBeInvokedManually;
  }


/**
 * getScrapeableFileNotifiable
 *
 * @return ScrapeableFileNotifiable
 */
  public ScrapeableFileNotifiable getScrapeableFileNotifiable() {
    return scrapeableFileNotifiable;
  }


/**
 * setScrapeableFileNotifiable
 *
 * @param scrapeableFileNotifiable ScrapeableFileNotifiable
 */
  public void setScrapeableFileNotifiable(ScrapeableFileNotifiable scrapeableFileNotifiable) {
    this.scrapeableFileNotifiable = scrapeableFileNotifiable;
  }


/**
 * getReferer The URL to be used as the referer. This is the URL of the page that should be set as "coming from" or
 * "pointing here" via the "Referer" HTTP header.
 *
 * @return URL
 */
  public URL getReferer() {
    return referer;
  }


/**
 * setReferer The URL to be used as the referer. This is the URL of the page that should be set as "coming from" or
 * "pointing here" via the "Referer" HTTP header.
 *
 * @param referer URL
 */
  public void setReferer(URL referer) {
    this.referer = referer;
  }


/**
 * setReferer The URL to be used as the referer. This is the URL of the page that should be set as "coming from" or
 * "pointing here" via the "Referer" HTTP header. Logs an error and does nothing if the edition does not allow it.
 *
 * @param strReferer The URL of the page that should be set as "coming from" or "pointing here" via the "Referer" HTTP
 * header.
 */
  public void setReferer(String strReferer) {
    if (!Settings.isActionAllowed(1,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().logError(getName()
                                                   +
                                                   ": The \"setReferer\" method is not available in this edition of screen-scraper.");
      return;
    }
    if (strReferer == null) {
      this.referer = null;
      return;
    }
    URL referer = null;
    try {
      referer = new URL(strReferer);
    }
    catch (MalformedURLException mfue) {
      getScrapingSessionNotifiable().
          log(getName() + ": Error--attempted to set an invalid URL as the referer: " + strReferer + ".");
    }
    // A malformed referer is logged and leaves the referer null, not unchanged.
    this.referer = referer;
  }


/**
 * resetReferer Resets (nulls out) the Referer.
 */
  public void resetReferer() {
    referer = null;
  }


/**
 * setContentType Logs an error and does nothing if the edition does not allow it.
 *
 * @param contentType The content type for this ScrapeableFile when POST data is used.
 */
  public void setContentType(String contentType) {
    if (!Settings.isActionAllowed(1,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().
          logError(getName() +
                   ": The \"setContentType\" method is not available in this edition of screen-scraper."
          );
      return;
    }
    this.contentType = contentType;
  }


/**
 * getContentType
 *
 * @return String The content type for this ScrapeableFile when POST data is used.
 */
  public String getContentType() {
    return contentType;
  }


/**
 * extractDataPre
 *
 * @param scriptContext ScriptContext
 * @param extractorPattern ExtractorPattern
 * @param scripts boolean
 * @return boolean
 */
  private boolean extractDataPre(ScriptContext scriptContext, ExtractorPattern extractorPattern,
                                 boolean scripts) {
    // Before-pattern scripts run even when the pattern text is blank, and only when scripts is
    // true.
    if (extractorPattern != null && extractorPattern.getScriptInstances() != null) {
      extractorPattern.getScriptInstances().setNotifiable(getScrapingSessionNotifiable());
      if (!getScrapingSession().shouldStopScraping() &&
          extractorPattern.getScriptInstances().getNumScriptInstances() > 0 && scripts) {
        getScrapingSessionNotifiable().
            log(new StringBuilder().append(getName()).append(": ").
                append("Processing scripts before all pattern applications.").toString());
        processScriptInstances(extractorPattern.getScriptInstances(),
                               50, scriptContext);
      }
    }
    if (extractorPattern == null ||
        extractorPattern.getPatternText() == null ||
        extractorPattern.getPatternText().length() <= 0) {
      getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(": ").append(
          "The pattern text was blank or the extractor pattern was invalid, so it is being skipped.").
                                         toString());
      return false;
    }
    return true;
  }


/**
 * extractData
 *
 * @param scriptContext ScriptContext
 */
  private void extractData(ScriptContext scriptContext) {
    DataSet dataSet = null;
    ExtractorPattern tmpExtractorPattern = null;
    // Reset for this file. The inner extractData sets it when any pattern yields a record.
    extractorPatternsMatched = false;
    for (int sequence = 1; sequence <= getNumExtractorPatterns(); sequence++) {
      tmpExtractorPattern = getExtractorPattern(sequence);
      //manually invoked ExtractorPatterns should not be processed here
      //these can only be invoked manually
      if (tmpExtractorPattern != null) {
        // Patterns marked for manual invocation are never applied automatically.
        if (tmpExtractorPattern.getWillBeInvokedManually()) {
          continue;
        }
        if (getScrapingSession().shouldStopScraping()) return;
        try {
          DataSet tmpDataSet = null;
          // A null result with a stop request ends extraction. A null result without one just
          // moves on to the next pattern.
          if ( (tmpDataSet = extractData(scriptContext, tmpExtractorPattern, getLastScrapedData(),
                                         true)) == null &&
              getScrapingSession().shouldStopScraping()) return;
        }
        catch (OperationTimedOutException otoe) {
          getScrapingSessionNotifiable().
              log(new StringBuilder().append(getName()).append(": ").
                  append("Warning! The operation timed out while applying the extractor pattern, so it is being skipped.").toString());
        }
        catch (Exception e) {
          getScrapingSessionNotifiable().
              log(getName() +
                  ": An error occurred while applying the extractor pattern, so it is being skipped.  The error was: " +
                  e.getMessage());
        }
      }
    }
    // The warning and flag are raised only when this file has patterns and none of them produced a
    // record.
    if (!extractorPatternsMatched && getNumExtractorPatterns() > 0) {
      getScrapingSessionNotifiable().
          log(getName() +
              ": Warning! No matches were made by any of the extractor patterns associated with this scrapeable file.");
      setNoExtractorPatternsMatched(true);
    }
  }


/**
 * extractData
 *
 * @param scriptContext ScriptContext
 * @param extractorPattern ExtractorPattern
 * @param text String
 * @param scripts boolean
 * @throws Exception
 * @return DataSet
 */
  private DataSet extractData(ScriptContext scriptContext, ExtractorPattern extractorPattern,
                              String text, boolean scripts) throws Exception {
    if (!extractDataPre(scriptContext, extractorPattern, scripts)) {
      return null;
    }
    if (getScrapingSession().shouldStopScraping()) return null;

    // The stored last scraped data replaces the text argument when scripts run, because the
    // before-pattern scripts may have replaced it.
    if (scripts) {
      //re-get the last scraped data since scripts may have changed it
      text = getLastScrapedData();
    }

    getScrapingSessionNotifiable().
        log(new StringBuilder().append(getName()).append(": ").
            append("Applying extractor pattern: ").append(extractorPattern.getIdentifier()).
            toString());
    // Patterns are applied to the text after General.stripUnnecessaryWhiteSpace, not to the exact
    // stored response.
    DataSet dataSet = extractorPattern.applyPattern(General.stripUnnecessaryWhiteSpace(text),
                                                    getScrapingSessionNotifiable(),
                                                    getScrapingSession().getScrapingSessionState(),
                                                    null);
    dataSet.setCharacterSet(getCharacterSet());
    return extractData(scriptContext, extractorPattern, dataSet, scripts);
  }


/**
 * extractDataNoExtraStuff extracts the data; however, it never looks at the session variables or
 * alters them.
 *
 * @param scriptContext ScriptContext
 * @param extractorPattern ExtractorPattern
 * @param text String
 * @throws Exception
 * @return DataSet
 */
  private DataSet extractDataNoExtraStuff(ScriptContext scriptContext,
                                          ExtractorPattern extractorPattern, String text) throws
      Exception {
    // Applies the pattern without scripts, session variables or script stages.
    if (extractorPattern != null && extractorPattern.getScriptInstances() != null) {
      extractorPattern.getScriptInstances().setNotifiable(getScrapingSessionNotifiable());
    }
    if (extractorPattern == null ||
        extractorPattern.getPatternText() == null ||
        extractorPattern.getPatternText().length() <= 0) {
      getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(": ").append(
          "The pattern text was blank or the extractor pattern was invalid, so it is being skipped.").
                                         toString());
      return null;
    }
    DataSet dataSet = extractorPattern.applyPattern(General.stripUnnecessaryWhiteSpace(text),
                                                    getScrapingSessionNotifiable(),
                                                    getScrapingSession().getScrapingSessionState(),
                                                    null);
    dataSet.setCharacterSet(getCharacterSet());
    return dataSet;
  }


/**
 * extractData
 *
 * @param scriptContext ScriptContext
 * @param extractorPattern ExtractorPattern
 * @param dataSet DataSet
 * @param scripts boolean
 * @return DataSet
 */
  public DataSet extractData(ScriptContext scriptContext, ExtractorPattern extractorPattern,
                             DataSet dataSet, boolean scripts) {
    // Same as the five-argument form, with logging and session saving on.
    return extractData(scriptContext, extractorPattern, dataSet, scripts, false);
  }


/**
 * extractData
 *
 * @param scriptContext ScriptContext
 * @param extractorPattern ExtractorPattern
 * @param dataSet DataSet
 * @param scripts boolean
 * @param isApplyPattern boolean
 * @return DataSet
 */
  public DataSet extractData(ScriptContext scriptContext, ExtractorPattern extractorPattern,
                             DataSet dataSet, boolean scripts, boolean isApplyPattern) {
    int counter = -1;
    ExtractorPatternToken tmpExtractorPatternToken = null;
    String key = null;
    Enumeration enumeration = null;

    if (!isApplyPattern) {
      getScrapingSessionNotifiable().
          logInfo(new StringBuilder().append(getName()).append(": ").append(
              "Extracting data for pattern \"").append(extractorPattern.getIdentifier()).append(
              "\"").toString());
    }
    // The data set is saved to the session variable before records are processed. Any duplicate
    // filtering there has already happened when the loop below runs. Pattern applications through
    // isApplyPattern never touch the session.
    if (!isApplyPattern) dataSet = saveDataSetInSessionVariable(extractorPattern, dataSet);
    if (dataSet == null) {
      return null;
    }
    if (dataSet.getNumDataRecords() < 1) {
      if (!isApplyPattern) {
        getScrapingSessionNotifiable().
            log(new StringBuilder().append(getName()).append(": ").
                append("The pattern did not find any matches.").toString());
      }
    }
    else {
      if (!isApplyPattern) {
        getScrapingSessionNotifiable().
            log(new StringBuilder().append(getName()).append(": ").
                append("The following data elements were found:").toString());
      }
    }

    if (dataSet.getNumDataRecords() > 0) {
      extractorPatternsMatched = true;
    }

    //do stuff for each DataRecord in the DataSet here
    int numRecords = dataSet.getNumDataRecords();

    for (counter = 0; counter < numRecords && !getScrapingSession().shouldStopScraping(); counter++) {
      DataRecord tmpDataRecord = dataSet.getDataRecord(counter);
      if (!isApplyPattern) {
        getScrapingSessionNotifiable().log(extractorPattern.getIdentifier() +
                                           "--DataRecord " +
                                           counter + ": ");
      }

      for (Iterator iterator = tmpDataRecord.getOrderedKeysIterator();
          iterator.hasNext() && !getScrapingSession().shouldStopScraping();) {
        key = (String) iterator.next();
        tmpExtractorPatternToken = extractorPattern.getDeepExtractorPatternToken(key);
        //if this data element had the "resolve relative url" flag set, then resolve it here
        if (tmpExtractorPatternToken != null &&
            tmpExtractorPatternToken.getResolveRelativeURL() &&
            tmpDataRecord.get(tmpExtractorPatternToken.getIdentifier()) != null) {
          if (!isApplyPattern) {
            getScrapingSessionNotifiable().log("We're going to resolve a relative url for the token: " +
                                               tmpExtractorPatternToken.getIdentifier());
          }
          String tokenToResolve = (String) tmpDataRecord.get(tmpExtractorPatternToken.getIdentifier()
              );
          // Relative URLs are resolved before value mapping, so a mapping set sees the absolute
          // URL.
          tokenToResolve = resolveRelativeURL(tokenToResolve);
          tmpDataRecord.put(tmpExtractorPatternToken.getIdentifier(), tokenToResolve);
        }
        if (tmpExtractorPatternToken != null &&
            tmpExtractorPatternToken.getMappingSet() != null &&
            tmpDataRecord.get(tmpExtractorPatternToken.getIdentifier()) != null) {
          String originalValue = (String) tmpDataRecord.get(tmpExtractorPatternToken.getIdentifier()
              );
          String mappedValue = tmpExtractorPatternToken.getMappingSet().mapValue(originalValue);
          // The record keeps its original value when the mapping returns null or the same value.
          if (!originalValue.equals(mappedValue) && mappedValue != null) {
            tmpDataRecord.put(tmpExtractorPatternToken.getIdentifier(), mappedValue);
            if (!isApplyPattern) {
              getScrapingSessionNotifiable().log("Mapped the value \"" + originalValue +
                                                 "\" to \"" + mappedValue + "\".");
            }
          }
          else {
            if (!isApplyPattern) {
              getScrapingSessionNotifiable().log("Unable to map the value \"" + originalValue +
                                                 "\".");
            }
          }
        }
        if (!isApplyPattern) {
          getScrapingSessionNotifiable().log(key + "=" + dataSet.getDataRecord(counter).get(key));
        }
        //this the code for setting session variables
        if (tmpExtractorPatternToken != null &&
            tmpExtractorPatternToken.getSaveInSessionVariable() && !isApplyPattern) {
          if (!isApplyPattern) {
            getScrapingSessionNotifiable().log("Storing this value in a session variable.");
          }
          this.getScrapingSession().getScrapingSessionState().setVariable(key,
              dataSet.getDataRecord(counter).get(key));
        }
      }

      //process scripts for the extractor pattern
      //scripts are for extractor patterns
      if (!getScrapingSession().shouldStopScraping() &&
          extractorPattern.getScriptInstances().getNumScriptInstances() > 0 && scripts) {
        if (!isApplyPattern) {
          getScrapingSessionNotifiable().
              log(new StringBuilder().append(getName()).append(": ").
                  append(extractorPattern.getName()).append(": ").
                  append("Processing scripts after a pattern application.").toString());
        }
        // Per-record scripts see the record being processed and the whole set.
        scriptContext.setDataRecord(dataSet.getDataRecord(counter));
        scriptContext.setDataSet(dataSet);
        processScriptInstances(extractorPattern.getScriptInstances(),
                               80, scriptContext);
      }

    }

    // Session variables for nullable tokens are cleared when this application found no value for
    // them. Tokens of sub-patterns are checked as well.
    if (extractorPattern.containsNullableTokens()) {
      //so, we now need to iterate through all of the tokens and if they're here and the nullSessionVariable
      //flag is on then we need to go ahead and clear out the respective session variable
      //first iterate through the main extractor pattern tokens
      for (Iterator iterator = extractorPattern.getExtractorPatternTokensIterator();
          iterator.hasNext(); ) {
        tmpExtractorPatternToken = (ExtractorPatternToken) iterator.next();
        //if we found a hit and the flag is true then proceed with checking it
        if (tmpExtractorPatternToken.getNullSessionVariable()) {
          nullSessionVariableIfNoDataFound(tmpExtractorPatternToken.getIdentifier(), dataSet);
        }
      }
      //next, get the sub patterns and iterate through their tokens
      for (Iterator iteratorSub = extractorPattern.getSubExtractorPatternsIterator();
          iteratorSub.hasNext(); ) {
        ExtractorPattern tmpSubExtractorPattern = (ExtractorPattern) iteratorSub.next();
        for (Iterator iteratorToken = tmpSubExtractorPattern.getExtractorPatternTokensIterator();
            iteratorToken.hasNext(); ) {
          tmpExtractorPatternToken = (ExtractorPatternToken) iteratorToken.next();
          if (tmpExtractorPatternToken.getNullSessionVariable()) {
            nullSessionVariableIfNoDataFound(tmpExtractorPatternToken.getIdentifier(), dataSet);
          }
        }
      }
    }

    //process scripts for the extractor pattern once if the pattern matched
    //scripts are for extractor patterns
    if (!getScrapingSession().shouldStopScraping() &&
        extractorPattern.getScriptInstances().getNumScriptInstances() > 0 && scripts &&
        dataSet.getNumDataRecords() > 0) {
      if (!isApplyPattern) {
        getScrapingSessionNotifiable().
            log(new StringBuilder().append(getName()).append(": ").
                append(extractorPattern.getName()).append(": ").
                append("Processing scripts once if pattern matches.").toString());
      }
      //the data record will be the first one from the data set
      scriptContext.setDataRecord(dataSet.getDataRecord(0));
      // Run once when the pattern matched, with the first record as the current one.
      scriptContext.setDataSet(dataSet);
      processScriptInstances(extractorPattern.getScriptInstances(),
                             85,
                             scriptContext);
    }
    if (!getScrapingSession().shouldStopScraping() &&
        extractorPattern.getScriptInstances().getNumScriptInstances() > 0 && scripts &&
        dataSet.getNumDataRecords() <= 0) {
      if (!isApplyPattern) {
        getScrapingSessionNotifiable().
            log(new StringBuilder().append(getName()).append(": ").
                append(extractorPattern.getName()).append(": ").
                append("Processing scripts once if no matches.").toString());
      }
      // Run once when nothing matched. The data record left over from earlier script runs is not
      // replaced here.
      scriptContext.setDataSet(dataSet);
      processScriptInstances(extractorPattern.getScriptInstances(),
                             87,
                             scriptContext);
    }

    //process scripts for the extractor pattern
    //scripts are for extractor patterns
    if (!getScrapingSession().shouldStopScraping() &&
        extractorPattern.getScriptInstances().getNumScriptInstances() > 0 && scripts) {
      if (!isApplyPattern) {
        getScrapingSessionNotifiable().
            log(new StringBuilder().append(getName()).append(": ").
                append(extractorPattern.getName()).append(": ").
                append("Processing scripts after all pattern applications.").toString());
      }
      // Run after all records, whether or not anything matched.
      scriptContext.setDataSet(dataSet);
      processScriptInstances(extractorPattern.getScriptInstances(),
                             60, scriptContext);
    }

    //clear the records of the cached data set if it exists
    if (getScrapingSession().getScrapingSessionState().getVariable(
        extractorPattern.getIdentifier()) != null &&
        getScrapingSession().getScrapingSessionState().getVariable(
            extractorPattern.getIdentifier()) instanceof DataSet &&
        ( (DataSet) getScrapingSession().getScrapingSessionState().getVariable(
            extractorPattern.getIdentifier())).hasBeenCached()) {
      ( (DataSet) getScrapingSession().getScrapingSessionState().getVariable(
          extractorPattern.getIdentifier())).clearDataRecords();
    }

    // Before returning, a cached set stored under the pattern's identifier has its records
    // cleared. The set returned here keeps its records.
    return dataSet;
  }

  private void nullSessionVariableIfNoDataFound(String identifier, DataSet dataSet) {
    //the data set passed in to this method should be the current data set extracted
    //by the current extractor pattern, not the session variable since it might
    //contain an updated data set with previous findings...
    if (identifier == null || dataSet == null) return;
    // Checks only the set from this application, not the session variable, which may hold appended
    // records from earlier pages.
    Object val = dataSet.getFirstValueForKey(identifier);
    //no value found, so null out the session variable
    if (val == null) {
      getScrapingSessionNotifiable().log(this.getName() +
                                         ": Setting the following session variable to null: " +
                                         identifier);
      getScrapingSession().setVariable(identifier, null);
      return;
    }
  }

/**
 * saveDataSetInSessionVariable
 *
 * @param extractorPattern ExtractorPattern
 * @param dataSet DataSet
 * @return DataSet
 */
  private DataSet saveDataSetInSessionVariable(ExtractorPattern extractorPattern,
                                               DataSet dataSet) {
    // Nothing is stored unless the pattern asks to save automatically. In every branch the set
    // returned is the one passed in, not the stored one.
    if (extractorPattern.getAutomaticallySaveInSessionVariable()) {
      getScrapingSessionNotifiable().log(getName() + ": Saving data set \"" +
                                         extractorPattern.getName() +
                                         "\" into a session variable.");
      if (extractorPattern.getCacheDataSet()) {
        getScrapingSessionNotifiable().log(getName() + ": Caching data set \"" +
                                           extractorPattern.getName() + "\".");
        if (getScrapingSession().getScrapingSessionState().
            getVariable(extractorPattern.getIdentifier()) == null) {
          // With no stored set yet, the new set is cached against nothing and then stored by the
          // first-time block below. Otherwise the new records go into the stored set's cache, and
          // the stored set stays in the session variable.
          dataSet.cache(null);
        }
        else {
          ( (DataSet) getScrapingSession().getScrapingSessionState().
           getVariable(extractorPattern.getIdentifier())).cache(dataSet);
        }
      }
      else { //not caching
        if (getScrapingSession().getScrapingSessionState().
            getVariable(extractorPattern.getIdentifier()) != null) {
          //append the new DataSet to the existing one
          if (extractorPattern.getIfSavedInSessionVariable() == 0) {
            // A setting of 0 appends the new records to the stored set, filtered by the pattern's
            // duplicate tokens. Any other setting replaces the stored set.
            HashSet tokens = extractorPattern.getTokenIdentifiersToBeUsedInFilteringDuplicates();
            getScrapingSessionNotifiable().
                log(new StringBuilder().append(getName()).append(": ").
                    append("Appending data set \"").append(extractorPattern.getIdentifier()).
                    append("\" to an existing data set. ").append(tokens != null ?
                                                                 "The resulting data set will be filtered for duplicates." :
                                                                 "").toString());
            ( (DataSet) getScrapingSession().getScrapingSessionState().
             getVariable(extractorPattern.getIdentifier())).
                append(dataSet, extractorPattern.getTokenIdentifiersToBeUsedInFilteringDuplicates());
          }
          else {
            getScrapingSessionNotifiable().
                log(new StringBuilder().append(getName()).append(": ").
                    append("Overwriting data set \"").append(extractorPattern.getIdentifier()).
                    append("\" to an existing data set.").toString());
            getScrapingSession().getScrapingSessionState().setVariable(extractorPattern.
                getIdentifier(), dataSet);
          }
          getScrapingSessionNotifiable().
              log(getName() + ": Number of data records for data set \"" +
                  extractorPattern.getIdentifier() + "\" is now " +
                  ( (DataSet) getScrapingSession().getScrapingSessionState().getVariable(
                      extractorPattern.getIdentifier())).getNumDataRecords());
        }
        else {
          if (extractorPattern.getFilterDuplicates()) {
            // Duplicates are filtered here only on the first save. Later saves filter during
            // append.
            dataSet.filterDuplicates(extractorPattern.getTokenIdentifiersToBeUsedInFilteringDuplicates());
          }
        }
      }
      //if setVariable was not done above then do it here
      if (getScrapingSession().getScrapingSessionState().
          getVariable(extractorPattern.getIdentifier()) == null) {
        getScrapingSessionNotifiable().log(getName() + ": Saving the data set for the first time.");
        getScrapingSession().getScrapingSessionState().
            setVariable(extractorPattern.getIdentifier(), dataSet);
      }
    }
    return dataSet;
  }


/**
 * resolveRelativeURL Resolves the given URL against the current URL of this ScrapeableFile.
 *
 * @param urlToResolve A URL that should be resolved against the page upon which the extractor pattern was applied.
 * @return String A resolved URL.
 */
  public String resolveRelativeURL(String urlToResolve) {
    // In edition 0 the URL is not resolved: the input is returned as it is.
    if (Settings.getEdition() == 0) {
      this.getScrapingSessionNotifiable().log(getName() +
                                              ": Returning because resolveRelativeURL was called in the basic edition.");
      return urlToResolve;
    }
    if (this.getScrapingSession().isRunning() && Settings.getRunMode() !=
        Settings.RUN_MODE_WORKBENCH) {
      getScrapingSessionNotifiable().log("Resolving relative URL for this value.");
      getScrapingSessionNotifiable().log("Value before: " + urlToResolve);
    }

    URL relativeURL = null;
    URL baseURL = null;
    try {
      baseURL = new URL(getCurrentURL());
      relativeURL = new URL(baseURL, urlToResolve);
      urlToResolve = relativeURL.toExternalForm();
    }
    catch (Exception e) {
      if (this.getScrapingSession().isRunning()) {
        getScrapingSessionNotifiable().log("The relative URL + \"" + getCurrentURL() +
                                           "\" could not be resolved.");
      }
    }
    if (this.getScrapingSession().isRunning() && Settings.getRunMode() !=
        Settings.RUN_MODE_WORKBENCH) {
      getScrapingSessionNotifiable().log("Value after: " + urlToResolve);
    }
    return urlToResolve;
  }


/**
 * extractData Returns a new DataSet containing the data extracted from the number of tokens.  This method is used to apply
 * extractor patterns to in memory data, variables and arguments.
 *
 * @param text String String containing data to extract.
 * @param name String Name of the extractor pattern to apply.
 * @return DataSet The DataSet created by applying the extractor pattern.
 */
  public DataSet extractData(String text, String name) {
    if (Settings.getEdition() == 0) {
      this.getScrapingSessionNotifiable().
          log(getName() + ": Returning because extractData was called in the basic edition.");
      return null;
    }
    // Null text or name gives an empty set, while an unknown pattern gives null.
    if (text == null || name == null) return new DataSet();

    //need to get the extractor pattern by name.
    ExtractorPattern extractorPattern = getExtractorPatternByNameSpace(name);
    if (extractorPattern == null) {
      this.getScrapingSessionNotifiable().log(getName() +
                                              ": Unable to find an extractor pattern named: " + name);
      return null;
    }
    ScriptContext scriptContext = new ScriptContext(getRunningScrapingSession());
    getScrapingSession().setCurrentScriptContext(scriptContext);
    DataSet dataSet = null;
    try {
      // Patterns applied this way never run their scripts.
      dataSet = extractData(scriptContext, extractorPattern, text, false);
    }
    catch (OperationTimedOutException otoe) {
      getScrapingSession().logError(
          "A timeout error occurred while applying the extractor pattern \"" + name +
          "\" to the following text: ");
      getScrapingSession().logError(text);
      getScrapingSession().logError(
          "To resolve this you might try increasing the data extractor timeout value in the \"Settings\" window," +
          " and or adjusting regular expressions to make the extracor pattern more specific." +
          " This can also occur when the text to which the extractor pattern is being applied is very large." +
          " If this is the case, you might also try limiting the size of the text.");
    }
    catch (Exception e) {
      getScrapingSession().logError(
          "An error occurred while applying the extractor pattern.  The error was: " +
          e.getMessage());
    }
    return dataSet;
  }


/**
 * Returns a String value containing the data extracted from one token. This method is used to apply extractor patterns to in memory
 * data, variables and arguments.
 *
 * @param text The local data against which to apply the extractor pattern.
 * @param name The name of the extractor pattern to apply.
 * @return String The value extracted from the first data record of the first matched token.
 */
  public String extractOneValue(String text, String name) {
    if (!Settings.isActionAllowed(1,
                                  this.getScrapingSession().getOriginatorEdition())) {
      this.getScrapingSessionNotifiable().logError(getName() +
          ": The \"extractOneValue\" method is not available in this edition of screen-scraper."
          );
      return null;
    }
    if (text == null || name == null) {
      return null;
    }
    else {
      DataSet dataSet = extractData(text, name);
      if (dataSet == null) return null;
      dataSet.setCharacterSet(this.getCharacterSet());
      // DATARECORD entries are removed first so that they are not returned as the value.
      dataSet.removeDATARECORDs();
      if (dataSet != null && dataSet.getNumDataRecords() > 0) {
        try {
          // The value returned is whichever one the first record's values iterator yields first.
          Iterator values = dataSet.getDataRecord(0).values().iterator();
          return (String) values.next();
        }
        catch (Exception e) {
          this.getScrapingSessionNotifiable().logError(getName() +
              ": An error occurred while extracting one value. The error was: " + e.getMessage());
          return null;
        }
      }
      else {
        return null;
      }
    }
  }

  /**
   * Returns a String value containing the data extracted from one token. This method
   * is used to apply extractor patterns to in memory data, variables and arguments.
   * @param text to apply pattern.
   * @param name of extractor pattern to be applied.
   * @param token the token to be looked up in the extractor pattern
   * @return the result of the one token looked up.
   */
  public String extractOneValue(String text,String name,String token){
      if (!Settings.isActionAllowed(1,this.getScrapingSession().getOriginatorEdition())){
          this.getScrapingSessionNotifiable().logError(getName()+": The \"extractOneValue\" method is not available in this edition of screen-scraper.");
          return null;
      }
      if (text==null || name==null|| token==null)return null;
      DataSet dataSet = extractData(text,name);
      if (dataSet == null) return null;
      dataSet.setCharacterSet(this.getCharacterSet());
      if(dataSet != null && dataSet.getNumDataRecords() > 0){
          try{
              DataRecord rec = dataSet.getDataRecord(0);
              // A missing token returns null with a warning, not an error.
              String ret =(String) rec.get(token);
              if(ret==null){
                  this.getScrapingSessionNotifiable().log("Warning: the token \""+token+"\" doesn't exist in the Extractor Patterm: \""+name+"\".");
              }
              return ret;
          }catch(Exception e){
              this.getScrapingSessionNotifiable().logError(getName()+": An error occurred while extracting one value. The error was: "+e.getMessage());
              return null;
          }
          }else{
              return null;
          }

  }
/**
 * Loads this ScrapeableFile from attributes stored in the database.
 */
  protected void load() {
    // Guards against loading twice and against re-entry through getters called during loading.
    // Those getters call load() themselves.
    if (isLoaded || isLoading) return;

    isLoading = true;
    if (getID() < 0) return;
    ResultSet rsScrapeableFile = BScrapingSession.getScrapeableFile(getID());
    try {
      if (rsScrapeableFile != null && rsScrapeableFile.next()) {
        setName(rsScrapeableFile.getString("name"));
        //only set the URL if it hasn't been set yet
        if (url == null) {
          // Values set before loading, such as by a constructor, take priority over the stored URL
          // and sequence.
          setURL(rsScrapeableFile.getString("url"));
        }
        if (sequence == -1) {
          setSequence(rsScrapeableFile.getInt("sequence"));
        }
        setBASICAuthenticationUsername(rsScrapeableFile.getString("basicauthenticationusername"));
        setBASICAuthenticationPassword(rsScrapeableFile.getString("basicauthenticationpassword"));
        setLastRequest(rsScrapeableFile.getString("lastrequest"));
        setLastScrapedData(rsScrapeableFile.getString("lastscrapeddata"));
        setWillBeInvokedManually(rsScrapeableFile.getBoolean("willbeinvokedmanually"));
        setTidyHTMLAsInt(rsScrapeableFile.getInt("tidyhtml"));
        //a null value in the DB would be read as zero, so map it to the default of -1
        setHTTPTransactionID( (rsScrapeableFile.getString("httptransactionid") == null) ? -1 :
                             rsScrapeableFile.getInt("httptransactionid"));
        loadHTTPParameters();
        loadExtractorPatterns();
        scriptInstances.setOwner(this);
        scriptInstances.load();
      }
    }
    catch (SQLException se) {
      log.error(se.getMessage(), se);
    }
    finally {
      DataMain.closeResultSet(rsScrapeableFile);
    }
    // Marked loaded even after an SQL error, so the database is not queried again.
    setLoaded(true);
    isLoading = false;
  }


/**
 * flagAsLoaded
 */
  public void flagAsLoaded() {
    // Marks everything loaded so an object built in memory never reads the database.
    setLoaded(true);
    setHTTPParametersLoaded(true);
    setExtractorPatternsLoaded(true);
  }


/**
 * isLoaded
 *
 * @return boolean
 */
  private boolean isLoaded() {
    return isLoaded;
  }


/**
 * setLoaded
 *
 * @param isLoaded boolean
 */
  private void setLoaded(boolean isLoaded) {
    this.isLoaded = isLoaded;
  }


/**
 * httpParametersLoaded
 *
 * @return boolean
 */
  private boolean httpParametersLoaded() {
    return httpParametersLoaded;
  }


/**
 * setHTTPParametersLoaded
 *
 * @param httpParametersLoaded boolean
 */
  private void setHTTPParametersLoaded(boolean httpParametersLoaded) {
    this.httpParametersLoaded = httpParametersLoaded;
  }


/**
 * extractorPatternsLoaded
 *
 * @return boolean
 */
  private boolean extractorPatternsLoaded() {
    return extractorPatternsLoaded;
  }


/**
 * setExtractorPatternsLoaded
 *
 * @param extractorPatternsLoaded boolean
 */
  private void setExtractorPatternsLoaded(boolean extractorPatternsLoaded) {
    this.extractorPatternsLoaded = extractorPatternsLoaded;
  }


/**
 * getTidyHTMLAsInt
 *
 * @return int
 */
  public int getTidyHTMLAsInt() {
    //the basic edition takes the setting from the "TidyHTML" property
    if (Settings.getEdition() == 0) {
      String strTidyHTML = Settings.getProperties().getProperty("TidyHTML");
      //if not set, tidy
      if (strTidyHTML == null) {
        return 1;
      }
      //"false" means don't tidy
      else if ("false".equals(strTidyHTML)) {
        return 0;
      }
      //any other value means tidy
      else {
        return 1;
      }

    }
    else {
      return tidyHTML;
    }
  }


/**
 * getTidyHTML
 *
 * @return String
 */
  public String getTidyHTML() {
    // 0 maps to "dont", 2 to "neko", 3 to "jericho", and 1 or any other value to "jtidy".
    if (getTidyHTMLAsInt() == Settings.TIDY_HTML_DONT_TIDY) {
      return "dont";
    }
    else if (getTidyHTMLAsInt() == Settings.TIDY_HTML_NEKO) {
      return "neko";
    }
    else if (getTidyHTMLAsInt() == Settings.TIDY_HTML_JERICHO) {
      return "jericho";
    }
    else if (getTidyHTMLAsInt() == Settings.TIDY_HTML_JTIDY) {
      return "jtidy";
    }
    else {
      return "jtidy";
    }
  }


/**
 * setTidyHTML
 *
 * @param tidyHTML String
 */
  public void setTidyHTML(String tidyHTML) {
    // Strings not listed leave the current setting unchanged.
    if (tidyHTML.equals("true")) {
      setTidyHTMLAsInt(1);
    }
    else if (tidyHTML.equals("false")) {
      setTidyHTMLAsInt(0);
    }
    else if (tidyHTML.equals("dont")) {
      setTidyHTMLAsInt(0);
    }
    else if (tidyHTML.equals("neko")) {
      //only true when setting it, setting to 1 instead
      setTidyHTMLAsInt(1);
    }
    else if (tidyHTML.equals("jericho")) {
      setTidyHTMLAsInt(3);
    }
    else if (tidyHTML.equals("jtidy")) {
      setTidyHTMLAsInt(1);
    }

  }


/**
 * setTidyHTMLAsInt
 *
 * @param tidyHTML int
 */
  public void setTidyHTMLAsInt(int tidyHTML) {
    //only true when setting it, setting to 1 instead
    if (tidyHTML == 2) {
      tidyHTML = 1;
    }
    this.tidyHTML = tidyHTML;
  }


/**
 * getCharacterSet
 *
 * @return String
 */
  public String getCharacterSet() {
    if (characterSet == null) {
      // Without a character set of its own, the file uses the session's.
      return getScrapingSession().getCharacterSet();
    }
    return characterSet;
  }


/**
 * setCharacterSet
 *
 * @param characterSet String
 */
  public void setCharacterSet(String characterSet) {
    this.characterSet = characterSet;
  }


/**
 * getFileToSaveToOnRequest
 *
 * @return String
 */
  private String getFileToSaveToOnRequest() {
    return fileToSaveToOnRequest;
  }


/**
 * getFileToSaveToBeforeTidying
 *
 * @return String
 */
  private String getFileToSaveToBeforeTidying() {
    return fileToSaveToBeforeTidying;
  }


/**
 * getUserAgent
 *
 * @return String
 */
  public String getUserAgent() {
    if (userAgent == null) {
      // The default User-Agent is used when none was set.
      return "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.1.4322)";
    }
    return userAgent;
  }


/**
 * setUserAgent This is the user agent passed up along with the HTTP request.
 *
 * @param userAgent The user agent to be passed up when data is requested from the server (defaults
 * to "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.1.4322)".
 */
  public void setUserAgent(String userAgent) {
    if (!Settings.isActionAllowed(1,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().logError(getName()
                                                   +
                                                   ": The \"setUserAgent\" method is not available in this edition of screen-scraper.");
      return;
    }
    this.userAgent = userAgent;
  }


/**
 * getRetainNonTidiedHTML
 *
 * @return boolean
 */
  public boolean getRetainNonTidiedHTML() {
    return retainNonTidiedHTML;
  }


/**
 * setRetainNonTidiedHTML Whether the HTML should also be kept as it was before tidying.
 *
 * @param retainNonTidiedHTML boolean
 */
  public void setRetainNonTidiedHTML(boolean retainNonTidiedHTML) {
    if (!Settings.isActionAllowed(2,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().logError(getName() +
          ": The \"setRetainNonTidiedHTML\" method is not available in this edition of screen-scraper.");
      return;
    }
    this.retainNonTidiedHTML = retainNonTidiedHTML;
  }


/**
 * getNonTidiedHTML
 *
 * @return String
 */
  public String getNonTidiedHTML() {
    if (!Settings.isActionAllowed(2,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().logError(getName() +
          ": The \"getNonTidiedHTML\" method is not available in this edition of screen-scraper.");
      return null;
    }
    return nonTidiedHTML;
  }


/**
 * setNonTidiedHTML
 *
 * @param nonTidiedHTML String
 */
  private void setNonTidiedHTML(String nonTidiedHTML) {
    this.nonTidiedHTML = nonTidiedHTML;
  }


/**
 * getRequestEntity
 *
 * @return String
 */
  public String getRequestEntity() {
    return requestEntity;
  }


/**
 * setRequestEntity
 *
 * @param requestEntity String
 */
  public void setRequestEntity(String requestEntity) {
    if (!Settings.isActionAllowed(1,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().
          logError(getName() +
                   ": The \"setRequestEntity\" method is not available in this edition of screen-scraper."
          );
      return;
    }
    this.requestEntity = requestEntity;
  }


/**
 * getStatusCode
 *
 * @return int
 */
  public int getStatusCode() {
    if (!Settings.isActionAllowed(1,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().logError(getName() +
          ": The \"getStatusCode\" method is not available in this edition of screen-scraper.");
      return -1;
    }
    return statusCode;
  }


/**
 * setStatusCode
 *
 * @param statusCode int
 */
  private void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }


/**
 * getOriginalHTTPParameters
 *
 * @return HashSet
 */
  private HashSet getOriginalHTTPParameters() {
    return originalHTTPParameters;
  }


/**
 * setOriginalHTTPParameters
 *
 * @param originalHTTPParameters HashSet
 */
  private void setOriginalHTTPParameters(HashSet originalHTTPParameters) {
    this.originalHTTPParameters = originalHTTPParameters;
  }


/**
 * restoreOriginalHTTPParameters
 */
  public void restoreOriginalHTTPParameters() {
    // Restores only when restoreHTTPParametersAfterScraping was called. Otherwise this does
    // nothing.
    if (restoreHTTPParametersAfterScraping) {
      httpParameters = this.getOriginalHTTPParameters();
    }
  }


/**
 * restoreHTTPParametersAfterScraping Keeps a copy of the current HTTPParameters so that they can be restored after
 * scraping.
 */
  public void restoreHTTPParametersAfterScraping() {
    this.restoreHTTPParametersAfterScraping = true;
    // HashSet.clone copies the set but shares the HTTPParameter objects. Changes made to a
    // parameter in place are therefore not undone by a restore.
    this.setOriginalHTTPParameters( (HashSet) getHTTPParameters().clone());
  }


/**
 * saveFileOnRequest Sets this ScrapeableFile to save the response content to the given file. By default
 * no file is generated.
 *
 * @param fileToSaveToOnRequest The name of the file to save as a String, including the file path.
 */
  public void saveFileOnRequest(String fileToSaveToOnRequest) {
    if (!Settings.isActionAllowed(2,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().logError(getName() +
          ": The \"saveFileOnRequest\" method is not available in this edition of screen-scraper."
          );
      return;
    }

    this.fileToSaveToOnRequest = fileToSaveToOnRequest;
  }


/**
 * saveFileBeforeTidying Sets this ScrapeableFile to save the raw response to the given file before it is tidied.
 * By default no file is generated.
 *
 * @param fileToSaveToBeforeTidying The name of the file to save as a string, including the file path.
 */
  public void saveFileBeforeTidying(String fileToSaveToBeforeTidying) {
    // Edition 0 ignores the call.
    if (Settings.getEdition() == 0) {
      this.getScrapingSessionNotifiable().log(getName() +
                                              ": Returning because saveFileBeforeTidying was called in the basic edition.");
      return;
    }
    this.fileToSaveToBeforeTidying = fileToSaveToBeforeTidying;
  }


/**
 * saveBytesAsFile
 *
 * @param bContent byte[]
 * @param filePath String
 */
  private void saveBytesAsFile(byte[] bContent, String filePath) {
    getScrapingSessionNotifiable().log(new StringBuilder().append(getName()).append(": ").
                                       append("Saving the file: ").append(filePath).toString());
    try {
      InputStream inputStream = new ByteArrayInputStream(bContent);
      // An existing file at the path is overwritten.
      FileOutputStream out = new FileOutputStream(filePath);
      int read = inputStream.read();
      if (read != -1) out.write(read);
      while (read != -1) {
        read = inputStream.read();
        if (read != -1) out.write(read);
      }
      out.close();
    }
    catch (FileNotFoundException fnfe) {
      getScrapingSessionNotifiable().logError(new StringBuilder().append(getName()).append(": ").
                                              append(
          "An error occurred while saving a file on request. The error was: ").
                                              append(fnfe.getMessage()).toString());
    }
    catch (IOException ioe) {
      getScrapingSessionNotifiable().logError(new StringBuilder().append(getName()).append(": ").
                                              append(
          "An error occurred while saving a file on request. The error was: ").
                                              append(ioe.getMessage()).toString());
    }
  }


/**
 * getForceMultiPart
 *
 * @return boolean
 */
  public boolean getForceMultiPart() {
    return forceMultiPart;
  }


/**
 * setForceMultiPart Logs an error and does nothing if the edition does not allow it.
 *
 * @param forceMultiPart
 */
  public void setForceMultiPart(boolean forceMultiPart) {
    if (!Settings.isActionAllowed(1,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().logError(getName() +
          ": The \"setForceMultiPart\" method is not available in this edition of screen-scraper."
          );
      return;
    }
    this.forceMultiPart = forceMultiPart;
  }


/**
 * handleNavigationActions
 */
  private void handleNavigationActions() {
    // Files without navigation actions never build an HtmlPage.
    if (getNumNavigationActions() < 1) {
      return;
    }
    if (!getScrapingSession().shouldStopScraping()) {
      HtmlPage htmlPage = getHtmlPage();
      if (htmlPage == null) {
        return;
      }
      setHtmlPage(htmlPage);
      Set<NavigationAction> navigationActions = getNavigationActions();
      for (NavigationAction navigationAction : navigationActions) {
        // Actions flagged as invoked from a script run only through invokeAction.
        if (navigationAction.getInvokedFromScript()) {
          continue;
        }

        invokeNavigationAction(navigationAction);
      }
    }
  }


/**
 * invokeAction This method invokes the navigation action with the specified name.
 *
 * @param name The name of the navigation action to be performed.
 * @see NavigationAction
 */
  public void invokeAction(String name) {
    if (name == null) {
      getScrapingSessionNotifiable().
          logDebug(new StringBuilder().append(getName()).append(": ").
                   append("An attempt to was made to invoke a navigation action with a null identifier.").
                   toString());
      return;
    }
    Set<NavigationAction> navigationActions = this.getNavigationActions();
    // Every action with the name runs, not just the first. Names are compared case-sensitively.
    for (NavigationAction navigationAction : navigationActions) {
      if (navigationAction.getName().equals(name)) {

        getScrapingSessionNotifiable().
            logDebug(new StringBuilder().append(getName()).append(": ").
                     append("Invoking the navigation action with the name: ").append(name).toString());

        invokeNavigationAction(navigationAction);
      }
    }
  }


/**
 * invokeNavigationAction
 *
 * @param navigationAction NavigationAction
 */
  private void invokeNavigationAction(NavigationAction navigationAction) {
    if (navigationAction == null) {
      return;
    }
    // The action may match several HTML elements, and each is handled in turn with its own doer.
    List<NavigationActionDoer> navigationActionDoers =
        navigationAction.getNavigationActionDoers(getHtmlPage(),
                                                  getScrapingSession().getScrapingSessionState());
    //for each HTML element apply the navigation action associated with it
    for (NavigationActionDoer navigationActionDoer : navigationActionDoers) {
      //if there is a target file to be scraped then scrape it--if not then doAction
      ScrapeableFile targetScrapeableFile = navigationAction.getTargetScrapeableFile();
      // With no target file, the action is performed in place, and the resulting page becomes the
      // base for the next action.
      if (targetScrapeableFile == null) {
        try {

          getScrapingSessionNotifiable().logDebug(new StringBuilder().append(getName()).append(": ").
                                                  append("Processing navigation action: ").
                                                  append(navigationAction.getName()).append(".").toString());

          HtmlPage newPage = navigationActionDoer.doAction(getScrapingSession().
              getScrapingSessionState(), getEnableJavaScript());
          //load this new page back up into this scrapeable file so the next navigation action can be completed with this as the base
          setHtmlPage(newPage);
        }
        catch (IOException ioe) {
          log.error("IOException: " + ioe.getMessage(), ioe);
          getScrapingSessionNotifiable().logDebug(new StringBuilder().append(getName()).append(": ").
              append("An error occurred while invoking the navigation action \"").
              append(navigationAction.getName()).append("\". The error message was: ").
              append(ioe.getMessage()).toString());
        }
      }
      else {

        getScrapingSessionNotifiable().logDebug(new StringBuilder().append(getName()).append(": ").
                                                append("Processing navigation action: ").
                                                append(navigationAction.getName()).append(".").toString());
        getScrapingSessionNotifiable().logDebug(new StringBuilder().append(getName()).append(": ").
            append("Using HTML element: ").append(navigationActionDoer.getHtmlElement().asXml()).
            append(".").toString());

        // With a target file, the doer is handed over and the session scrapes that file, which
        // then uses the doer path in scrape.
        targetScrapeableFile.setNavigationActionDoer(navigationActionDoer);
        getScrapingSessionNotifiable().logDebug(new StringBuilder().append(getName()).append(": ").
                                                append("Transitioning to scrapeable file: ").
                                                append(targetScrapeableFile.getName()).append(".").
                                                toString());
        getScrapingSession().scrapeFile(targetScrapeableFile);
      }
      // Each doer is reset after use.
      navigationActionDoer.reset();
    }
    // The target files' pages have taken this file's browser window, so the next action starts
    // again from a page built from this file's data; the used window is closed.
    if (navigationAction.getTargetScrapeableFile() != null && !navigationActionDoers.isEmpty()) {
      if (getHtmlPage().getEnclosingWindow() instanceof TopLevelWindow) {
        ( (TopLevelWindow) getHtmlPage().getEnclosingWindow()).close();
      }
      setHtmlPage(null);
    }
  }


/**
 * getHtmlPage
 *
 * @return HtmlPage
 */
  public HtmlPage getHtmlPage() {
    // A page already set is reused. Otherwise a page is built from the last scraped data and is
    // not cached here.
    if (htmlPage != null) {
      return htmlPage;
    }

    WebClient webClient = new WebClient();
    webClient.getOptions().setJavaScriptEnabled(getEnableJavaScript());
    //don't throw on script errors in the page
    webClient.getOptions().setThrowExceptionOnScriptError(false);

    // HtmlUnit exceptions for script errors and failing status codes are turned off so that error
    // pages still produce a page.
    webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

    URL url = null;
    try {
      url = new URL(getCurrentURL());
    }
    catch (MalformedURLException mfue) {
      //url stays null
    }
    WebWindow webWindow = webClient.openWindow(url,
                                               "");

    HtmlPage page = null;
    StringWebResponse webResponse = null;

    //build a web response from the last scraped data
    try {
      // The last scraped data is wrapped as a response for currentURL so relative links resolve
      // against the page that was fetched.
      webResponse = new StringWebResponse(getLastScrapedData(),
                                          getCharacterSet(),
                                          (url != null || getCurrentURL() == null) ?
                                          new URL(getCurrentURL()) :
                                          new File(getCurrentURL()).toURI().toURL());
    }
    catch (MalformedURLException mfue) {
      log.warn("MalformedURLException: " + mfue.getMessage(), mfue);
    }
    catch (IOException ioe) {
      log.warn("IOException: " + ioe.getMessage(), ioe);
    }
    try {
      page = (HtmlPage) webClient.loadWebResponseInto(webResponse, webWindow);
    }
    catch (IOException ioe) {
      log.warn("IOException: " + ioe.getMessage(), ioe);
      return null;
    }
    catch (Exception e) {
      //log a warning just in case
      log.warn("An Exception occurred loading a web response: " + e.getMessage(), e);

      //if JavaScript is enabled, try without JavaScript enabled
      if (webClient.getOptions().isJavaScriptEnabled()) {
        // A non-I/O failure with JavaScript on is retried once with JavaScript off.
        try {
          webClient.getOptions().setJavaScriptEnabled(false);
          page = (HtmlPage) webClient.loadWebResponseInto(webResponse, webWindow);
          if (log.isDebugEnabled()) {
            log.debug("Returning a page without JavaScript enabled.");
          }
        }
        catch (IOException ioe) {
          log.warn("IOException: " + ioe.getMessage(), ioe);
          return null;
        }
      } else { return null; }
    } finally {
      // The windows of this client are closed only if loading failed: the page's window must stay
      // open for navigation actions to act on it (scrape closes it when the file is done).
      if (page == null) {
        webClient.closeAllWindows();
      }
    }
    return page;
  }


/**
 * setHtmlPage
 *
 * @param htmlPage HtmlPage
 */
  private void setHtmlPage(HtmlPage htmlPage) {
    this.htmlPage = htmlPage;
  }


/**
 * loadNavigationActions
 */
  protected void loadNavigationActions() {
    if (!Settings.allowNavigationActions()) {
      return;
    }
    //If navigation actions have been loaded or are
    //in the midst of being loaded then return
    if (navigationActionsLoaded() || navigationActionsLoading) {
      return;
    }

    if (getID() < 0) {
      return;
    }

    navigationActionsLoading = true;
    ResultSet rs = null;
    rs = BNavigationAction.getNavigationActionsForScrapeableFileID(getID());

    try {
      while (rs != null && rs.next()) {
        ScrapeableFile targetScrapeableFile = null;
        // A target ID of -1 or less means no target. An ID equal to this file's own ID points back
        // at this object.
        if ( (rs.getInt("target_scrapeablefileid") > -1)) {
          if ( (rs.getInt("target_scrapeablefileid") ==
                this.getID())) {
            targetScrapeableFile = this;
          }
          else {
            targetScrapeableFile = this.getScrapingSession().getScrapeableFileByID(rs.getInt(
                "target_scrapeablefileid"));
          }
        }
        // Type codes map to classes as follows: 1 form, 2 text entry, 3 click, 4 list selection.
        // Rows of any other type are ignored.
        if (rs.getInt("navigation_action_type") == 3) {
          addNavigationAction(new ClickNavigationAction(rs.getInt("navigation_actionid"),
              this, rs.getString("name"), targetScrapeableFile,
              rs.getString("criteria"), rs.getString("parameters_to_set"), rs.getBoolean(
              "invoked_from_script"), rs.getInt("sequence")));
        }
        else if (rs.getInt("navigation_action_type") == 1) {
          addNavigationAction(new FormNavigationAction(rs.getInt("navigation_actionid"),
              this,
              rs.getString(
              "name"), targetScrapeableFile, rs.getString("criteria"),
              rs.getString("parameters_to_set"), rs.getBoolean("invoked_from_script"),
              rs.getInt("sequence")));
        }
        else if (rs.getInt("navigation_action_type") == 4) {
          addNavigationAction(new ListSelectionNavigationAction(rs.getInt(
              "navigation_actionid"), this, rs.getString("name"), targetScrapeableFile,
              rs.getString("criteria"), rs.getString("parameters_to_set"),
              rs.getBoolean(
              "invoked_from_script"), rs.getInt("sequence")));
        }
        else if (rs.getInt("navigation_action_type") == 2) {
          addNavigationAction(new TextEntryNavigationAction(rs.getInt("navigation_actionid"), this,
              rs.getString("name"), targetScrapeableFile, rs.getString("criteria"),
              rs.getString("parameters_to_set"), rs.getBoolean("invoked_from_script"),
              rs.getInt("sequence")));
        }

      }
    }
    catch (SQLException se) {
      log.error(se.getMessage(), se);
    }
    finally {
      DataMain.closeResultSet(rs);
    }
    setNavigationActionsLoaded(true);
    navigationActionsLoading = false;
  }


/**
 * navigationActionsLoaded
 *
 * @return boolean
 */
  private boolean navigationActionsLoaded() {
    return navigationActionsLoaded;
  }


/**
 * setNavigationActionsLoaded
 *
 * @param navigationActionsLoaded boolean
 */
  private void setNavigationActionsLoaded(boolean navigationActionsLoaded) {
    this.navigationActionsLoaded = navigationActionsLoaded;
  }


/**
 * getNavigationActions
 *
 * @return TreeSet
 */
  public TreeSet getNavigationActions() {
    // The set is created and loaded on first access only. When navigation actions are not allowed,
    // it stays empty.
    if (navigationActions == null) {
      navigationActions = new TreeSet();
      if (!navigationActionsLoaded) {
        loadNavigationActions();
      }
    }
    return this.navigationActions;
  }


/**
 * resequenceNavigationActions
 *
 * @param sequence int
 * @param increaseSequences boolean
 */
  private void resequenceNavigationActions(int sequence, boolean increaseSequences) {
    //shifts the sequences greater than "sequence" up or down by one
    NavigationAction tmpNavigationAction = null;
    // Only sequences strictly greater than the given one move, by exactly one.
    int increaseDecreaseModifier = increaseSequences ? 1 : -1;
    Iterator iterator = this.getNavigationActionsIterator();
    while (iterator.hasNext()) {
      tmpNavigationAction = (NavigationAction) iterator.next();
      if (tmpNavigationAction.getSequence() > sequence) {
        tmpNavigationAction.setSequence(tmpNavigationAction.getSequence() +
                                        (increaseDecreaseModifier * 1));
      }
    }
  }


/**
 * ensureNavigationActionsHaveScrapeableFileReference
 */
  protected void ensureNavigationActionsHaveScrapeableFileReference() {
    // Re-links every action to this file and looks up its target by name in the current session.
    Set<NavigationAction> navigationActions = getNavigationActions();
    for (NavigationAction navigationAction : navigationActions) {
      navigationAction.setScrapeableFile(this);
      if (navigationAction.getTargetScrapeableFileName() != null) {
        navigationAction.setTargetScrapeableFile(getScrapingSession().
                                                 getScrapeableFile(navigationAction.
                                                                   getTargetScrapeableFileName()));
      }
    }
  }


/**
 * Squishes the NavigationActions
 */
  private void squishNavigationActions() {
    // Same gap-closing renumbering as squishExtractorPatterns. For example, actions at 1,2,4
    // become 1,2,3.
    int sequence = 0;
    int lastSequence = 0;
    for (Object navigationAction : getNavigationActions()) {
      lastSequence = Math.max(lastSequence, ( (NavigationAction) navigationAction).getSequence());
    }
    for (int i = 1; i <= lastSequence; i++) {
      if (getNavigationAction(i) != null) {
        sequence++;
        getNavigationAction(i).setSequence(sequence);
      }
    }
  }


/**
 * addNavigationAction
 *
 * @param navigationAction NavigationAction
 */
  public void addNavigationAction(NavigationAction navigationAction) {
    // Same clamping as extractor patterns: past the end becomes count + 1, and below 1 becomes -1.
    if (navigationAction.getSequence() > getNumNavigationActions()) {
      navigationAction.setSequence(getNumNavigationActions() + 1);
    }
    else if (navigationAction.getSequence() < 1) {
      navigationAction.setSequence( -1);
    }
    getNavigationActions().add(navigationAction);
  }


/**
 * getNavigationActionsIterator
 *
 * @return Iterator
 */
  public Iterator getNavigationActionsIterator() {
    return this.getNavigationActions().iterator();
  }


/**
 * getNumNavigationActions
 *
 * @return int
 */
  public int getNumNavigationActions() {
    return getNavigationActions().size();
  }


/**
 * removeNavigationAction
 *
 * @param navigationAction NavigationAction
 */
  public void removeNavigationAction(NavigationAction navigationAction) {
    // The action is removed from memory and deleted from the database, then the remaining
    // sequences are closed up.
    if (navigationAction == null) return;
    NavigationAction tmpNavigationAction = null;
    Iterator iterator = this.getNavigationActionsIterator();
    while (iterator.hasNext()) {
      tmpNavigationAction = (NavigationAction) iterator.next();
      if (tmpNavigationAction.equals(navigationAction)) {
        getNavigationActions().remove(navigationAction);
        navigationAction.delete();
        break;
      }
    }
    squishNavigationActions();
  }


/**
 * getNavigationAction
 *
 * @param sequence int
 * @return NavigationAction
 */
  public NavigationAction getNavigationAction(int sequence) {
    NavigationAction tmpNavigationAction = null;
    Iterator iterator = this.getNavigationActionsIterator();
    while (iterator.hasNext()) {
      tmpNavigationAction = (NavigationAction) iterator.next();
      if (tmpNavigationAction.getSequence() == sequence) {
        return tmpNavigationAction;
      }
    }
    return null;
  }


/**
 * reset
 */
  public void reset() {
    // Detaches the session and drops the cached page, while parameters and patterns are kept.
    setScrapingSession(null);
    setHtmlPage(null);
  }


/**
 * getNavigationActionDoer
 *
 * @return NavigationActionDoer
 */
  protected NavigationActionDoer getNavigationActionDoer() {
    return navigationActionDoer;
  }


/**
 * setNavigationActionDoer
 *
 * @param navigationActionDoer NavigationActionDoer
 */
  protected void setNavigationActionDoer(NavigationActionDoer navigationActionDoer) {
    this.navigationActionDoer = navigationActionDoer;
  }


/**
 * getEnableJavaScript
 *
 * @return boolean
 */
  public boolean getEnableJavaScript() {
    return enableJavaScript;
  }


/**
 * setEnableJavaScript
 *
 * @param enableJavaScript boolean
 */
  public void setEnableJavaScript(boolean enableJavaScript) {
    this.enableJavaScript = enableJavaScript;
  }


/**
 * getAuthenticationPreemptive
 *
 * @return boolean
 */
  public boolean getAuthenticationPreemptive() {
    return authenticationPreemptive;
  }


/**
 * setAuthenticationPreemptive
 *
 * @param authenticationPreemptive boolean
 */
  public void setAuthenticationPreemptive(boolean authenticationPreemptive) {
    this.authenticationPreemptive = authenticationPreemptive;
  }


/**
 * getHTTPTransactionID
 *
 * @return int
 */
  public int getHTTPTransactionID() {
    return httpTransactionID;
  }


/**
 * setHTTPTransactionID
 *
 * @param httpTransactionID int
 */
  public void setHTTPTransactionID(int httpTransactionID) {
    this.httpTransactionID = httpTransactionID;
  }


/**
 * getMaxResponseLength
 *
 * @return int The size of the content retrieved (in kilobytes).
 */
  public int getMaxResponseLength() {
    // Given in kilobytes. -1 reads everything.
    return maxKBytes;
  }


/**
 * setMaxResponseLength Sets the maximum number of kilobytes retrieved from a web page. Logs an error and does nothing
 * if the edition does not allow it.
 *
 * @param maxKBytes int The number of kilobytes to download from a web page. -1 (the default) downloads the entire
 * document.
 */
  public void setMaxResponseLength(int maxKBytes) {
    if (!Settings.isActionAllowed(1,
                                  this.getScrapingSession().getOriginatorEdition())) {

      this.getScrapingSessionNotifiable().logError(getName()
                                                   +
                                                   ": The \"setMaxResponseLength\" method is not available in this edition of screen-scraper."
          );
      return;
    }
    this.maxKBytes = maxKBytes;
  }


/**
 * getForceNonBinary
 *
 * @return boolean
 */
  public boolean getForceNonBinary() {
    return forceNonBinary;
  }


/**
 * setForceNonBinary This method will force screen-scraper to treat data as though it is non-binary (i.e. character data) for the
 * purposes of counting kilobytes when the setMaxResponseLength is called.
 *
 * @param forceNonBinary boolean
 */
  public void setForceNonBinary(boolean forceNonBinary) {
    this.forceNonBinary = forceNonBinary;
  }


/**
 * dumpToLog
 */
  public void dumpToLog() {
    if (log.isInfoEnabled())
      log.info(
          "-------> Scrapeable file name: " + getName() + " (" + hashCode() + ")",
          new RuntimeException()
          );
  }
}
