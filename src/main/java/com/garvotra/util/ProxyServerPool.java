package com.garvotra.util;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.exception.AnonymousProxyException;
import com.garvotra.scraper.ScrapingSessionNotifiable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Represents a pool of proxy servers.
 *
 * @see ProxyServer
 */
public class ProxyServerPool {
  
  public static Logger log = Logger.getLogger(ProxyServerPool.class);
  
  private static ProxyServerPool automaticAnonymizationProxyServerPool = null;
  
  //true while we're loading in the remote proxy servers that will be used
  private static volatile boolean isLoadingAutomaticAnonymizationProxies = false;
  
  //true once we've loaded in the remote automatic anonymization proxy servers
  private static volatile boolean hasLoadedAutomaticAnonymizationProxies = false;
  
  private Vector proxyServers = null;
  
  /**
   * Static, so hosts marked bad in one pool are skipped by every pool. It is created lazily by
   * getBadProxies; lines 277 and 350 record a host only once the set exists.
   */
  private static Set<String> badProxies = null;
  
  private int proxyNum = -1;
  private int numRequiredProxies = -1;
  
  private Boolean isCyclingProxyServers = null;
  
  private int numRequestsPerProxy = 1;
  private int numRequestsWithCurrentProxy = 0;
  
  private ScrapingSessionNotifiable scrapingSessionNotifiable = null;
  
  /**
   * Filter state: numProxiesSentToBeValidated is the index of the next proxy to start, and
   * numProxiesValidated counts finished checks.
   */
  private int numProxiesToValidateConcurrently = 10;
  private Object filterLock = new Object();
  private HashSet proxyServersToBeRemoved = null;
  private int numProxiesValidated = 0;
  private int numProxiesSentToBeValidated = 0;
  
  private int connectionTimeout = -1;
  
  private boolean wasPopulatedRemotely = false;
  
  private int repopulateThreshold = -1;
  
  private File poolFile = null;
  
  //the number of milliseconds we will wait for each poll of the proxy server
  private final int timeOut = 20000;
  
  //max amount of time we'll wait for a proxy server to spawn. 10 mins
  private long maxWaitTime = 600000;
  
  /**
   * Prepares screen-scraper to function with VPS Anonymization. This involves two primary things:
   * 
   * 1) Creates the instances necesary to anonymize.<br/>
   * 2) Sets the system proxy settings so that screen-scraper uses the anonymous proxies.<br/>
   *
   * Note that if automatic anonymization fails, an AnonymousProxyException will be thrown
   * and the instances will be terminated.  This will most likely be because the
   * AlloWed IP Addresses setting has not been corrected set in the Anonymous
   * Proxy section of the Settings dialog box.
   *
   */
  public void prepareAnonymousProxies(int numRequiredProxies, Vector proxyServersVector)
      throws AnonymousProxyException {
    
    // Set first so that repopulation and bad proxy reports take the remote path.
    wasPopulatedRemotely = true;
    
    // The pool works on the caller's Vector itself, not a copy, so proxies added or removed here
    // show up in the caller's Vector.
    setProxyServersVector(proxyServersVector);
    setNumRequiredProxies(numRequiredProxies);
    
    //might have already been loaded. if so, we don't need to do
    //anything.
    if (hasLoadedAutomaticAnonymizationProxies) {
      log("Automatic anonymous proxies have already been loaded.");
      // Positions rotation on the first proxy only if nothing is current yet, so an existing
      // position is kept.
      if (proxyNum == -1) proxyNum = 0;
      return;
    }
    
    //if this is true, it means the proxies are in the process of being determined
    //at the moment, so we'll just wait until they're in place.
    if (isLoadingAutomaticAnonymizationProxies) {
      log("The proxies are currently loading.  Waiting until they're loaded.");
    }
    
    // Polls every 3 seconds with no upper bound. An interrupt does not end the wait.
    synchronized (ProxyServerPool.class) {
    while (isLoadingAutomaticAnonymizationProxies) {
      try {
        ProxyServerPool.class.wait(3000);
      } catch (InterruptedException ie) {
        //we don't particularly care, so we suppress the error
      }
    }
    
    // Checked again because the loader we waited for may have finished the job.
    if (hasLoadedAutomaticAnonymizationProxies) {
      if (proxyNum == -1) proxyNum = 0;
      return;
    }
    
    // Set before any network call so that concurrent callers wait in the loop above. Each throwing
    // path in spawnProxiesUntilRequiredNumberIsMet clears it first; otherwise later callers would
    // wait forever.
    isLoadingAutomaticAnonymizationProxies = true;
    }
    
    try {
      //populates this object with the current proxies that may be available
      populateFromServer();
      
      //updates the proxy settings in case there were already proxies available
      AnonymousProxyUtils.updateProxySettings();
    } catch (AnonymousProxyException ape) {
      // Cleared as on the other throwing paths, so that later callers do not wait for ever.
      isLoadingAutomaticAnonymizationProxies = false;
      throw ape;
    }
    
    //if there are fewer proxy servers running than required, we'll
    //need to spawn some.
    if (getNumProxyServers() < getNumRequiredProxies()) {
      
      spawnProxiesUntilRequiredNumberIsMet();
      
    } else {
      
      // else if there was already one proxy server available
      if (getNumProxyServers() == 1) {
        log("There was already a proxy server running, not spawning any more.");
      // else if there were already several servers running
      } else {
        log("There were already " + getNumProxyServers() + " proxy servers, not spawning any more.");
      }
      
    }
    
    if (proxyNum == -1) proxyNum = 0;
    
    // Loading is cleared before loaded is set, so waiters leave their loop and then see the loaded
    // flag.
    isLoadingAutomaticAnonymizationProxies = false;
    
    hasLoadedAutomaticAnonymizationProxies = true;
    
  }
  
  /**
   * Called when we need to spawn more proxy servers.  Does not return
   * until the new proxies are alive and available.
   */
  private void spawnProxiesUntilRequiredNumberIsMet() {
    
    // For example, 5 required with 2 running requests 3 new instances.
    int difference = getNumRequiredProxies() - getNumProxyServers();
    
    if (getNumProxyServers() == 0) {
      log("There were no proxy servers available. Requesting " +
          difference + " proxy server" + (difference > 1 ? "s" : "") + ".");
    } else {
      
      if (getNumProxyServers() == 1) {
        log("There is already 1 proxy server running, requesting " +
            difference + " more.");
      } else {
        log("There are already " + getNumProxyServers() + " proxy servers running, " +
            "requesting " + difference + " more.");
      }
      
    }
    
    //starts the proxies to spawn
    try {
      AnonymousProxyUtils.spawnProxyInstances(difference);
    } catch (AnonymousProxyException ape) {
      isLoadingAutomaticAnonymizationProxies = false;
      throw ape;
    }
    
    long timeWaited = 0;
    
    //waits for the proxies to start
    while (getNumProxyServers() < getNumRequiredProxies()) {
      // Logged only after the first poll.
      if (timeWaited > 0)
          log("The proxy servers still haven't loaded. Will check again in " +
          (timeOut / 1000) + " seconds.");
      // The check runs before each sleep, so the exception comes only once timeWaited passes
      // 600000 ms: after 31 polls of 20000 ms, about 620 seconds after spawning began.
      if (timeWaited > maxWaitTime) {
        isLoadingAutomaticAnonymizationProxies = false;
        throw new AnonymousProxyException("Max wait time for launching of proxies exceeded.");
      }
      try {
        Thread.sleep(timeOut);
      } catch (InterruptedException ie) {
        isLoadingAutomaticAnonymizationProxies = false;
        throw new AnonymousProxyException("An error occurred while attempting " +
            "to pause the ProxyServerPool. The error message was: " + ie.getMessage(), ie);
      }
      timeWaited += timeOut;
      // Refreshed after every sleep so that newly started instances are counted toward the
      // required number.
      try {
        populateFromServer();
      } catch (AnonymousProxyException ape) {
        isLoadingAutomaticAnonymizationProxies = false;
        throw ape;
      }
    }
    
    log("Loaded the following number of proxy servers: " +
        getNumProxyServers());
    
    if (waitTillProxiesAreAlive()) {
      
      log("The proxy servers are now loaded.");
      
    } else {//the proxies were being blocked
      
      //we get the port to specify in the error message before killing all the proxies
      int port = ((ProxyServer)getProxyServers().get(0)).getPort();
      
      // Cleared before terminating, which may throw too, so that other callers are not left waiting.
      isLoadingAutomaticAnonymizationProxies = false;
      
      //since the proxies are being blocked, we obviously won't be able to use them
      //so we kill them.
      AnonymousProxyUtils.terminateRunningProxies();
      
      throw new AnonymousProxyException("screen-scraper is not able to communicate with " +
          "the proxy servers.  This is most likely because outgoing port " + port + " is blocked " +
          "on your firewall.  It may also be because the "
          + "\"Allowed IP addresses\" setting in the " +
          "\"Anonymous Proxy\" section of the \"Settings\" dialog box has not been properly " +
          "set.  Please fix this and re-attempt.  " +
          "All proxies will be terminated.");
      
    }
    
  }
  
  /**
   * @returns true if all the proxies in the pool are functional, and false if
   * they never become available.  If they're not available, they most likely
   * are being blocked.
   */
  private boolean waitTillProxiesAreAlive() {
    
    log("Waiting until all proxies are available." +
        " This may take several minutes.");
    
    ProxyServer badProxy = null;
    
    // Vector's own methods lock the same monitor, so other threads cannot change the pool during
    // this check.
    synchronized (proxyServers) {
      
      Iterator i = getProxyServers().iterator();
      ProxyServer tmpProxyServer;
      
      while (i.hasNext()) {
        tmpProxyServer = (ProxyServer)i.next();
        
        // Blocks until this proxy is alive, blocked or unavailable; proxies are checked one at a
        // time.
        tmpProxyServer.waitTillIsAlive(getScrapingSessionNotifiable());
        
        if (tmpProxyServer.isBlocked()) {
          
          // One blocked proxy fails the whole pool; the caller then terminates all of them.
          return false;
          
        } else if (tmpProxyServer.isUnavailable()) {
          
          //if this proxy server was not available, we'll stop checking through the
          //rest of the proxies, as that will just take a while. we'll then
          //terminate this one and spawn a new one in its place.
          //we save the proxy server so that we can remove it after this iterator
          //is complete. if we remove it now we'll get a concurrent modification exception
          badProxy = tmpProxyServer;
          break;
        }
      }
    }
    
    if (badProxy != null) {
      
      log("Found a proxy server that spawned, but never became available." +
          " We'll terminate this one and spawn another in its place.");
      
      if (badProxies != null) getBadProxies().add(badProxy.getHost());
      
      reportBadProxyToServer(badProxy);
      
      // Removed after the loop ends, because removing during iteration would throw
      // ConcurrentModificationException.
      proxyServers.remove(badProxy);
      
      populateFromServer();
      
      // Starts again from the first proxy after every replacement; each unavailable proxy adds one
      // level of recursion.
      return waitTillProxiesAreAlive();
      
    }
    
    return true;
  }
  
  private Set<String> getBadProxies() {
    if (badProxies == null) badProxies = Collections.synchronizedSet(new HashSet());
    return badProxies;
  }
  
  private boolean proxyHasBeenReportedAsBad(String host) {
    // A null host never counts as bad.
    if (host == null) return false;
    getBadProxies();
    // A synchronizedSet must be locked by hand while it is iterated.
    synchronized (badProxies) {
      for(String tmpHost:getBadProxies()) {
        if (tmpHost == null) continue;
        if (tmpHost.equals(host)) return true;
      }
    }
    return false;
  }
  
  /**
   * Lets the pool know that the current proxy server is bad and should not
   * be used by the pool.  The purpose of this is so that when a proxy
   * fails, the entire scraping session does not need to fail.  A "bad" proxy in this
   * case might be one that not longer exists, or is being blocked, or can't
   * be reached for some reason.
   * <br/><br/>
   * When this method is called, the bad
   * proxy is removed from the pool.  If at that point the threshold is met for
   * repopulating, then the pool is repopulated (either with new servers through
   * VPS Anonymization or from the pool file, whichever was used to originally
   * populate the pool).
   *
   */
  public void currentProxyServerIsBad() {
    
    //nothing more to do if the current proxy was already reported as bad
    if (getCurrentProxyServer() != null && getCurrentProxyServer().getHost() != null &&
        proxyHasBeenReportedAsBad(getCurrentProxyServer().getHost())) {
      log("The current proxy server was previously reported as bad.");
      return;
    }
    
    if (getCurrentProxyServer() == null) return;
    
    waitTillCurrentProxyServerIsAlive();
    
    // When the current proxy is unavailable, it is first marked as bad, so the recursive call
    // returns at once and the proxy is removed below. The loop ends once a proxy is usable, none is current, or the
    // replacement is still unavailable.
    while(true) {
      getCurrentProxyServer().waitTillIsAlive(getScrapingSessionNotifiable());
      if (getCurrentProxyServer().isUnavailable()) {
        log("The current proxy server spawned, but is unavailable.");
      } else {
        break;
      }
      getBadProxies().add(getCurrentProxyServer().getHost());
      currentProxyServerIsBad();
      if (getCurrentProxyServer() == null ||
          getCurrentProxyServer().isUnavailable()) break;
    }
    
    log("Removing the current proxy server from the pool.");
    
    if (badProxies != null) getBadProxies().add(getCurrentProxyServer().getHost());
    
    reportBadProxyToServer(getCurrentProxyServer());
    
    removeCurrentProxyServer();
    
    repopulateIfThresholdMet();
    
  }
  
  /**
   * After the number of proxies in the pool is fewer than the number specified
   * by a call to <code>setRepopulateThreshold</code>, this method will trigger
   * the repopulating of the pool with new servers.  If VPS Anonymization is being
   * used, this will consist of spawning new instances, and this method should not
   * be called until the new instances are alive.  If an automatic population
   * file is being used, this will involve populating the pool with the automatic
   * population file.
   *
   * @see #setPoolFile
   * @see #setRepopulateThreshold
   */
  public void repopulateIfThresholdMet() {
    // The default threshold of -1 never triggers, since the pool size is never negative. A
    // threshold of 3 with 2 proxies left does trigger.
    if (getRepopulateThreshold() > getNumProxyServers()) {
      log("We currently have fewer proxies than the minimum required.");
      // Repopulates the same way the pool was filled: new instances for a remote pool, otherwise
      // the pool file.
      if (wasPopulatedRemotely) {
        spawnProxiesUntilRequiredNumberIsMet();
      } else {
        if (getPoolFile() == null) {
          log("Can't repopulate because we don't have a file to populate from.");
        } else {
          log("Repopulating from file: " + getPoolFile());
          populateFromFile(getPoolFile());
          log("After repopulating we now have the following number of proxy servers: " +
              getNumProxyServers());
        }
      }
    }
  }
  
  private void reportBadProxyToServer(ProxyServer proxyServer) {
    
    //proxies without an instance ID are not reported to the central server
    if (proxyServer == null || proxyServer.getInstanceID() == null) return;
    
    if (!wasPopulatedRemotely) return;
    
    log("Reporting the following bad proxy server to the central server: " +
        proxyServer.getHost() + ":" + proxyServer.getPort());
    
    try {
      
      // A missing email is sent as an empty value.
      String email = General.nullToEmptyString(BScrapingSession.getLE());
      
      General.makeGETRequest(Settings.getAnonymizationURLPrepend() +
          "/screen-scraper/proxy/report_bad_proxy/?instance_id=" + proxyServer.getInstanceID() +
          "&registered_email=" + General.encode(email, Settings.getDefaultCharacterSet()) +
          "&instance_type=t1.micro");
      
    } catch (Exception e) {
      //we don't particularly care
    }
    
  }
  
  private void removeCurrentProxyServer() {
    // When proxyNum equals the size, getCurrentProxyServer returns null and the next check
    // returns.
    if (getNumProxyServers() < proxyNum) return;
    if (getCurrentProxyServer() == null) return;
    // Removing by index shifts the following proxy into this slot, so proxyNum now points at the
    // next proxy without being incremented.
    proxyServers.remove(proxyNum);
    log("After removing a proxy server we have the following number: " + getNumProxyServers());
  }
  
  /**
   * Removes all know proxy servers.
   *
   */
  public void removeAllProxyServers() {
    getProxyServers().clear();
    // Clears the static flag, so the next prepareAnonymousProxies call in any pool loads from the
    // server again.
    hasLoadedAutomaticAnonymizationProxies = false;
  }
  
  private void removeProxyServer(ProxyServer proxyServer) {
    if (proxyServer == null) return;
    getProxyServers().remove(proxyServer);
  }
  
  /**
   * Returns the current proxy server.  Note that this method is not something that should
   * be needed in most circumstances.  Typically, proxy rotation is set up and then handled
   * automatically without code interaction.  If, however, a request is not working
   * with the proxies, it may be useful to know which proxy is currently being used.
   *
   * @return The current proxy server being used for requests, or null if
   * there is no current proxy server
   */
  public ProxyServer getCurrentProxyServer() {
    // -1 means no proxy has been selected yet.
    if (proxyNum < 0) return null;
    if (proxyNum > (getProxyServers().size() - 1)) return null;
    return (ProxyServer)getProxyServers().get(proxyNum);
  }
  
  /**
   * The first call to this method will return the first proxy server in the list.  The second
   * call will return the second proxy server, and so on.  Once the end of the list is reached,
   * the first proxy server in the list will once again be returned. This cycling will
   * continue for the duration of the scraping session.
   *
   * @return The next proxy server to use for requests
   */
  public ProxyServer getNextProxyServer() {
    
    // Repopulates before choosing so that the threshold is checked on every request.
    repopulateIfThresholdMet();
    
    // Rotation rule: proxyNum advances only when the counter equals numRequestsPerProxy. With 3
    // requests per proxy, calls 1 to 3 use proxy 0 and call 4 moves to proxy 1 with the counter
    // back at 1.
    if (getNumRequestsPerProxy() == getNumRequestsWithCurrentProxy()) {
      ++proxyNum;
      resetNumRequestsWithCurrentProxy();
    }
    
    incrementNumRequestsWithCurrentProxy();
    
    // Wraps to the first proxy past the end of the pool, and also after removals have shrunk it.
    // Also from -1 (nothing chosen yet, as after populateFromFile), so the first call gives the
    // first proxy.
    if (proxyNum < 0 || proxyNum > (getNumProxyServers() - 1)) proxyNum = 0;
    
    //skips proxies that were already reported as bad
    if (getCurrentProxyServer() != null && proxyHasBeenReportedAsBad(getCurrentProxyServer().getHost())) {
      // Each pass removes one proxy already reported as bad and starts over, so this ends on a
      // proxy that is not marked bad.
      removeCurrentProxyServer();
      return getNextProxyServer();
    }
    
    log("Getting the next proxy server.");
    
    waitTillCurrentProxyServerIsAlive();
    
    if (getCurrentProxyServer() == null) return null;
    
    while(true) {
      getCurrentProxyServer().waitTillIsAlive(getScrapingSessionNotifiable());
      if (getCurrentProxyServer().isUnavailable()) {
        log("The current proxy server spawned, but is unavailable.");
      } else {
        break;
      }
      currentProxyServerIsBad();
      if (getCurrentProxyServer() == null ||
          getCurrentProxyServer().isUnavailable()) break;
    }
    
    return getCurrentProxyServer();
  }
  
  /**
   * The purpose of this method is so that if one calls getNextProxyServer or
   * getCurrentProxyServer and the proxy servers are still loading, getNextProxyServer
   * and getCurrentProxyServer will be able to simply wait and not immediately return
   * null.  If this method didn't exist, then either the action chain would error and
   * these methods would return null until the proxies had loaded. This method
   * will help ensure that whatever is using VPS Anonymization isn't failing to proxy
   * when the proxy servers are actually in the process of just fully loading.
   *
   */
  public void waitTillCurrentProxyServerIsAlive() {
    // Waits up to 40 passes of 3 seconds (120 seconds), refreshing from the server each pass. It
    // returns quietly even if no proxy turns up.
    if (getCurrentProxyServer() != null) return;
    final int MAX_WAITS = 40;
    final long PAUSE_TIME = 3000;//3 seconds
    for(int numWaits=0;numWaits<MAX_WAITS;numWaits++) {
      if (getCurrentProxyServer() != null) return;
      try {
        log("Waiting till proxy servers become available...");
        populateFromServer();
        Thread.currentThread().sleep(PAUSE_TIME);
      } catch (InterruptedException ie) {
        //we don't particularly care, we'll just keep waiting
      }
    }
  }
  
  private void setProxyServersVector(Vector proxyServers) {
    this.proxyServers = proxyServers;
  }
  
  private Vector getProxyServers() {
    if (proxyServers == null) proxyServers = new Vector();
    return proxyServers;
  }
  
  public void populateFromServer() {
    
    log("Populating from the server.");
    
    boolean proxyFoundStillSpawning = false;
    
    try {
      
      String email = General.nullToEmptyString(BScrapingSession.getLE());
      String responseBody = General.makeGETRequest(
          Settings.getAnonymizationURLPrepend() +
              "/screen-scraper/proxy/get_current_proxies/?registered_email=" +
              General.encode(email, Settings.getDefaultCharacterSet()));
      
      // An empty or missing response leaves the pool unchanged and does not mark it as populated
      // remotely.
      if (responseBody == null) return;
      
      if (responseBody.trim().length() < 1) return;
      
      // One proxy per line; the trim below also drops a trailing carriage return.
      String proxies[] = responseBody.split("\n");
      
      ProxyServer tmpProxyServer;
      for(int i=0;i<proxies.length;i++) {
        
        tmpProxyServer = new ProxyServer(proxies[i].trim());
        
        //if there are proxies that are currently being spawned, it's important to
        //realize this so we don't take whatever proxies are running as complete.
        //so we set this flag and populate again later.  if we didn't do this, there
        //could be several that we needed that aren't even running yet
        if (tmpProxyServer.getPort() == -1 &&
            (tmpProxyServer.getHost() != null && tmpProxyServer.getHost().trim().equals("STILL_SPAWNING"))) {
          proxyFoundStillSpawning = true;
          break;
        }
        
        // Lines without a host or port are skipped rather than failing the whole list.
        if (tmpProxyServer.getHost() == null) continue;
        
        if (tmpProxyServer.getPort() == -1) continue;
        
        addProxyServer(tmpProxyServer);
      }
      
    } catch (Exception e) {
      // Any failure is rethrown, including parsing errors from the ProxyServer constructor. No
      // throws clause is needed, so AnonymousProxyException is unchecked and reaches callers of
      // getNextProxyServer and waitTillCurrentProxyServerIsAlive as well.
      throw new AnonymousProxyException("Failed to populate the pool remotely.  " +
          "The error message was: " + e.getMessage(), e);
    }
    
    if (proxyFoundStillSpawning) {
      log("There are proxies in the process of spawning.  Pausing, then will populate again in a moment.");
      try {
        Thread.sleep(timeOut);
      } catch (InterruptedException ie) {
        throw new AnonymousProxyException("An error occurred while attempting " +
            "to pause the ProxyServerPool. The error message was: " + ie.getMessage(), ie);
      }
      // Lines read before the STILL_SPAWNING marker are already in the pool; addProxyServer skips
      // them when they come back on the retry. This retries every 20 seconds with no upper limit,
      // and the pool is marked as remote only once a full list has been read.
      populateFromServer();
    } else {
      wasPopulatedRemotely = true;
    }
    
  }
  
  /**
   * Populates the pool from a proxy pool file.  The pool file is a simple text
   * file with the host and port of each proxy server on its own line.  The host
   * and port should be separated by a colon, as in host:port.
   *
   * @param file The file to use for population
   */
  public void populateFromFile(File file) {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      String proxyServer = null;
      while ((proxyServer = reader.readLine()) != null) {
        try {
          // Each line is added on its own, so one bad line does not stop the rest. Entries add to
          // the existing pool and duplicates are skipped.
          ProxyServer tmpProxyServer = new ProxyServer(proxyServer.trim());
          // A line that is not host:port gives no host; it is skipped, as in populateFromServer.
          if (tmpProxyServer.getHost() == null) continue;
          addProxyServer(tmpProxyServer);
        } catch (Exception e) {
          //we catch errors here so that they will be localized.  if we let any
          //exception and/or error percolate up, they'd cause all the proxy servers
          //to fail, since they'd cause the entire population to fail.
        }
      }
      reader.close();
    } catch (Exception e) {
      log("An error occurred while populating the proxy " +
          "pool from a file. The error message was: " + e.getMessage());
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
          //nothing more can be done here
        }
      }
    }
  }
  
  /**
   * Returns the file whose data was used to populate the pool.  This will only
   * be set for the case of a file poulation.  All other cases return null.
   * This is used for determining the file used to repopulate the pool once
   * the number of proxies gets under the threshold, and if a different file
   * should be used for repopulation.
   *
   * @see #setRepopulateThreshold
   * @see #setPoolFile
   */
  public File getPoolFile() {
    return poolFile;
  }
  
  /**
   * Sets the file used to repopulate the pool.  The file is a simple text
   * file with the host and port of each proxy server on its own line.  The host
   * and port should be separated by a colon, as in host:port.  The file is used
   * for automatic repopulation, if that threshold is met.
   *
   * @see #populateFromFile(File)
   *
   * @param poolFile The file to use
   */
  public void setPoolFile(File poolFile) {
    this.poolFile = poolFile;
  }
  
  /**
   * Sets the file used to repopulate the pool.  The file is a simple text
   * file with the host and port of each proxy server on its own line.  The host
   * and port should be separated by a colon, as in host:port.  The file is used
   * for automatic repopulation, if that threshold is met.
   *
   * @see #populateFromFile(String)
   * @see #setRepopulateThreshold
   *
   * @param filePath The file to use
   */
  public void setPoolFile(String filePath) {
    this.poolFile = new File(filePath);
  }
  
  /**
   * Populates the pool from a proxy pool file.  The pool file is a simple text
   * file with the host and port of each proxy server on its own line.  The host
   * and port should be separated by a colon, as in host:port.
   *
   * @param filePath The file to use for population
   */
  public void populateFromFile(String filePath) {
    // Unlike populateFromFile(File), this also records the file for later repopulation.
    this.poolFile = new File(filePath);
    populateFromFile(this.poolFile);
  }
  
  /**
   * Replaces the contents in place so that the same Vector, possibly the caller's, stays in use.
   */
  private void setProxyServers(Collection proxies) {
    getProxyServers().removeAllElements();
    getProxyServers().addAll(proxies);
  }
  
  private void addProxyServer(ProxyServer proxyServer) {
    
    if (proxyServer == null) return;
    
    // Makes sure the Vector exists before its monitor is used below.
    getProxyServers();
    
    synchronized (proxyServers) {
      Iterator i = getProxyServers().iterator();
      ProxyServer tmpProxyServer;
      while (i.hasNext()) {
        tmpProxyServer = (ProxyServer)i.next();
        // Duplicates are detected with ProxyServer.equals.
        if (proxyServer.equals(tmpProxyServer)) return;
      }
    }
    
    getProxyServers().add(proxyServer);
    
  }
  
  /**
   * Writes the proxy pool to a text file so it can be easily read if
   * necessary.
   *
   * @param filePath The location of the file to create with the contents of the pool
   */
  public void writeProxyPoolToFile(String filePath) {
    log("Writing the proxy pool to the file: " + filePath);
    FileWriter fileWriter = null;
    try {
      File file = new File(filePath);
      fileWriter = new FileWriter(file);
      synchronized(proxyServers) {
        Iterator i = getProxyServers().iterator();
        ProxyServer proxyServer;
        while(i.hasNext()) {
          proxyServer = (ProxyServer)i.next();
          // Uses the same host:port per line format that populateFromFile reads.
          fileWriter.write(proxyServer.getHost() + ":" + proxyServer.getPort());
          fileWriter.write("\n");
        }
      }
      fileWriter.close();
    } catch (Exception e) {
      log("An error occurred while writing the proxy list to a file. The error message was: " + e.getMessage());
    } finally {
      if (fileWriter != null) {
        try {
          fileWriter.close();
        } catch (Exception e) {
          //nothing more can be done here
        }
      }
    }
  }
  
  /**
   * sends the local proxy server list to the log
   */
  public void outputProxyServersToLog() {
    if (getNumProxyServers() == 0) {
      log("There are currently no proxy servers in the pool.");
    } else {
      log("The pool currently consists of the following proxy servers " +
          "(" + getNumProxyServers() + " total):");
      
      synchronized(proxyServers) {
        Iterator i = getProxyServers().iterator();
        ProxyServer proxyServer;
        while(i.hasNext()) {
          proxyServer = (ProxyServer)i.next();
          log(proxyServer.getHost() + ":" + proxyServer.getPort());
        }
      }
    }
  }
  
  public int getNumProxyServers() {
    return getProxyServers().size();
  }
  
  private int getNumRequestsPerProxy() {
    return numRequestsPerProxy;
  }
  
  /**
   * The number of times a proxy will be used before switching to the next one.  The
   * default is once per proxy.
   *
   */
  public void setNumRequestsPerProxy(int numRequestsPerProxy) {
    this.numRequestsPerProxy = numRequestsPerProxy;
  }
  
  private int getNumRequestsWithCurrentProxy() {
    return numRequestsWithCurrentProxy;
  }
  
  private void resetNumRequestsWithCurrentProxy() {
    numRequestsWithCurrentProxy = 0;
  }
  
  private void incrementNumRequestsWithCurrentProxy() {
    ++numRequestsWithCurrentProxy;
  }
  
  public ScrapingSessionNotifiable getScrapingSessionNotifiable() {
    return scrapingSessionNotifiable;
  }
  
  public void setScrapingSessionNotifiable(ScrapingSessionNotifiable scrapingSessionNotifiable) {
    this.scrapingSessionNotifiable = scrapingSessionNotifiable;
  }
  
  private int getNumRequiredProxies() {
    return numRequiredProxies;
  }
  
  private void setNumRequiredProxies(int numRequiredProxies) {
    this.numRequiredProxies = numRequiredProxies;
  }
  
  private void log(String message) {
    // Log calls go through the notifiable; without one (a pool used before
    // session.setProxyServerPool) they go to the log4j log.
    if (getScrapingSessionNotifiable() == null) {
      log.info(message);
      return;
    }
    getScrapingSessionNotifiable().log(message);
  }
  
  /**
   * Returns the number of seconds screen-scraper will wait for a response from a proxy
   * server.  Unless set explicitly, this is read from the "ConnectionTimeout"
   * setting, falling back to 3 if that can't be read.
   *
   * @see #setConnectionTimeout
   */
  public int getConnectionTimeout() {
    // -1 means not yet known. The setting is read once and cached; a missing or non-numeric value
    // falls back to 3 seconds.
    if (connectionTimeout == -1) {
      try {
        connectionTimeout = Integer.parseInt(
            Settings.getProperties().getProperty("ConnectionTimeout"));
      } catch (Exception e) {
        connectionTimeout = 3;
      }
    }
    return connectionTimeout;
  }
  
  /**
   * The number of seconds to wait for a response from a proxy when attempting
   * to determine if it is valid.
   *
   * @see #getConnectionTimeout
   */
  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }
  
  /**
   * If using the filter function, this value determines how many proxies will be tested at
   * a time.  The system it runs on may have a limitation to the number of threads
   * that it can effectively manage.  The default is 10.
   *
   * @see #filter
   */
  public int getNumProxiesToValidateConcurrently() {
    return numProxiesToValidateConcurrently;
  }
  
  /**
   * If using the filter function, this value determines how many proxies will be tested at
   * a time.  The system it runs on may have a limitation to the number of threads
   * that it can effectively manage.  The default is 10.
   *
   * @see #filter
   */
  public void setNumProxiesToValidateConcurrently(int numProxiesToValidateConcurrently) {
    this.numProxiesToValidateConcurrently = numProxiesToValidateConcurrently;
  }
  
  /**
   * After the number of proxies in the pool is fewer than the number specified
   * by a call this method, this method will trigger the repopulating of the pool
   * with new servers.  If VPS Anonymization is being used, this will consist of
   * spawning new instances, and this method should not be called until the new
   * instances are alive.  If an automatic population file is being used, this
   * will involve populating the pool with the automatic population file.
   * The default setting for this is -1, which means no further attempts will
   * be made to populate the pool once it runs out of entries.
   *
   * @see #setPoolFile
   * @see #repopulateIfThresholdMet
   */
  public int getRepopulateThreshold() {
    return repopulateThreshold;
  }
  
  /**
   * After the number of proxies in the pool is fewer than the number specified
   * by a call this method, this method will trigger the repopulating of the pool
   * with new servers.  If VPS Anonymization is being used, this will consist of
   * spawning new instances, and this method should not be called until the new
   * instances are alive.  If an automatic population file is being used, this
   * will involve populating the pool with the automatic population file.
   * The default setting for this is -1, which means no further attempts will
   * be made to populate the pool once it runs out of entries.  If you set this
   * method to less than the value of the current setting, it will be ignored,
   * as it's assumed this was an accident.
   *
   * @see #setPoolFile
   * @see #repopulateIfThresholdMet
   */
  public void setRepopulateThreshold(int repopulateThreshold) {
    // The threshold can only be raised; lower values are logged and ignored.
    if (repopulateThreshold < this.repopulateThreshold) {
      log("Not setting the repopulate threshold to " + repopulateThreshold +
          " because we already have a higher repopulate threshold of " + this.repopulateThreshold + ".");
      return;
    }
    this.repopulateThreshold = repopulateThreshold;
  }
  
  private HashSet getProxyServersToBeRemoved() {
    if (proxyServersToBeRemoved == null) proxyServersToBeRemoved = new HashSet();
    return proxyServersToBeRemoved;
  }
  
  private void addProxyServerToBeRemoved(ProxyServer proxyServer) {
    getProxyServersToBeRemoved().add(proxyServer);
  }
  
  /**
   * Runs on the validator thread. Each finished validation starts the next one, so at most
   * numProxiesToValidateConcurrently run at once. With 25 proxies and 10 at a time, 10 start first
   * and each completion starts another until all 25 are sent.
   */
  private void proxyValidated(ProxyServer proxyServer, boolean isValid) {
    // The counters are shared by the validator threads and filter, so they change under the lock.
    synchronized(filterLock) {
      ++numProxiesValidated;
      if (!isValid) {
        log("This proxy server will be removed: " + proxyServer.getDescription());
        addProxyServerToBeRemoved(proxyServer);
      } else {
        log("This proxy server will be kept: " + proxyServer.getDescription());
      }
      validateNextProxyServer();
    }
  }
  
  class ProxyServerValidator extends Thread {
    
    ProxyServer proxyServer = null;
    
    public ProxyServerValidator(ProxyServer proxyServer) {
      this.proxyServer = proxyServer;
    }
    
    public void run() {
      boolean isValid = proxyServer.validate(getConnectionTimeout(), true);
      proxyValidated(proxyServer, isValid);
    }
    
  }
  
  private void validateNextProxyServer() {
    // Wakes filter once every proxy has reported back.
    if (numProxiesValidated >= getProxyServers().size()) {
      synchronized(filterLock) {
        filterLock.notify();
      }
      return;
    }
    // Proxies are started by position in the pool; nothing more is started once all of them have
    // been sent.
    if (numProxiesSentToBeValidated < getNumProxyServers()) {
      ProxyServer proxyServer = (ProxyServer)getProxyServers().get(numProxiesSentToBeValidated);
      ProxyServerValidator proxyServerValidator = new ProxyServerValidator(proxyServer);
      proxyServerValidator.start();
      ++numProxiesSentToBeValidated;
      log("Validating proxy: " + numProxiesSentToBeValidated + " of " + getNumProxyServers());
    }
  }
  
  /**
   * Removes any proxy servers that are not working.  Each proxy in the pool is
   * validated using the given connection timeout, and any proxy that fails
   * validation is removed from the pool.  Timout errors are considered to be
   * indications of bad proxies.
   * <br/><br/>
   * It is also possible to both set the timeout for this method and run it using another
   * method in this class. See <code>setConnectionTimeout</code> and <code>filter()</code>.
   *
   * @see #setConnectionTimeout
   * @see #filter()
   *
   * @param connectionTimeout The number of seconds until which to wait when making the test request
   */
  public void filter(int connectionTimeout) {
    
    log("Filtering the proxy server pool.");
    
    int totalProxies = getNumProxyServers();
    
    log("Number of proxies to test: " + totalProxies);
    log("Connection timeout is: " + connectionTimeout);
    setConnectionTimeout(connectionTimeout);
    
    synchronized(filterLock) {
      // Each filter run checks every proxy anew.
      numProxiesValidated = 0;
      numProxiesSentToBeValidated = 0;
      getProxyServersToBeRemoved().clear();
      
      // Calls beyond the pool size start nothing, because of the check in validateNextProxyServer.
      for(int i=0;i<getNumProxiesToValidateConcurrently();i++) {
        validateNextProxyServer();
      }
      
      try {
        // The lock is held from the start of the validations, so no notice can be missed; an
        // empty pool does not wait at all.
        while (numProxiesValidated < getNumProxyServers()) {
          filterLock.wait();
        }
      } catch (InterruptedException ie) {
        //we don't particularly care about this interruption. we only care about being notified
        //when all the proxies have been tested
        log.error("Error while attempting to wait on proxy filtering: " + ie.getMessage());
      }
    }
    
    ProxyServer proxyServer;
    // Removals wait until every validator has finished, because validators are started by index
    // into the same Vector.
    for(Iterator i=getProxyServersToBeRemoved().iterator();i.hasNext();) {
      proxyServer = (ProxyServer)i.next();
      removeProxyServer(proxyServer);
    }
    
    log("Finished filtering proxy servers.  We now have the following number of good proxy servers: " +
        getNumProxyServers());
    
    //in case there were duplicates (same host and port), keep one of each, then order them by
    //response time, fastest first
    ArrayList uniqueProxyServers = new ArrayList();
    for(Iterator i=getProxyServers().iterator();i.hasNext();) {
      proxyServer = (ProxyServer)i.next();
      if (!uniqueProxyServers.contains(proxyServer)) uniqueProxyServers.add(proxyServer);
    }
    Collections.sort(uniqueProxyServers);
    setProxyServers(uniqueProxyServers);
    
  }
  
  /**
   * Removes any proxy servers that are not working.  Each proxy in the pool is
   * validated using the current connection timeout, and any proxy that fails
   * validation is removed from the pool.  Timout errors are considered to be
   * indications of bad proxies.
   * <br/><br/>
   * It is also possible to both set the timeout for this method and run it using another
   * method in this class. See <code>setConnectionTimeout</code> and <code>filter(int)</code>.
   *
   * @see #getConnectionTimeout
   * @see #filter(int)
   */
  public void filter() {
    filter(getConnectionTimeout());
  }
  
}
