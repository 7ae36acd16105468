/*
 * Acts as the top-level controller of a hierarchical MVC tree. init builds the navigation tree
 * triad and runs startup checks, and handleAppEvent dispatches each AppEvent by its message string
 * to the model, the main view, the tree view, a child controller or the parent controller. HTTP
 * sessions, scraping sessions and scripts each get their own child triad the first time they are
 * loaded, keyed by the decimal string of the object's hashCode, and that triad is reused on later
 * loads. One AppEvent object is reused through each flow: branches overwrite its message and data
 * entries and call handleAppEvent recursively, so later steps read data that earlier steps left on
 * the event.
 */
package com.garvotra.controller;

import com.garvotra.Settings;
import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.httpeek.controller.ControllerHTTPSession;
import com.garvotra.httpeek.model.ModelHTTPSession;
import com.garvotra.httpeek.view.ViewHTTPSession;
import com.garvotra.model.Folder;
import com.garvotra.model.ModelScrapingSession;
import com.garvotra.model.ModelScript;
import com.garvotra.model.ModelTree;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.view.SplashScreen;
import com.garvotra.view.ViewMainFrame;
import com.garvotra.view.ViewScrapingSession;
import com.garvotra.view.ViewScript;
import com.garvotra.view.ViewTree;

import java.util.Enumeration;

import org.apache.log4j.Category;

/**
 * <p>Title: ControllerMainFrame.java</p>
 * <p>Description: Controller for the MVC architecture being used.</p>
 * <p>@see {@link AbstractController AbstractController}</p>
 */
public class ControllerMainFrame extends AbstractController {
  private static Category log = Category.getInstance(ControllerMainFrame.class.getName());
  private ModelTree mTree;
  private ViewTree vTree;
  private ControllerTree cTree;
  /**
   * These per-type fields point at the triad most recently created by LOAD_OBJECT; the controller
   * fields may instead point at one looked up there. They are null until the first object of that
   * type is loaded, and the branches that dereference them rely on such a load having already
   * happened.
   */
  private ViewHTTPSession vHTTPSession;
  private ControllerHTTPSession cHTTPSession;
  private ModelHTTPSession mHTTPSession;
  private ViewScrapingSession vScrapingSession;
  private ControllerScrapingSession cScrapingSession;
  private ModelScrapingSession mScrapingSession;
  private ViewScript vScript;
  private ControllerScript cScript;
  private ModelScript mScript;
  /**
   * Holds the scrapeable file stored by the last
   * PROMPT_TO_COMPARE_LAST_REQUEST_WITH_HTTP_TRANSACTION until the next
   * COMPARE_LAST_REQUEST_AND_HTTP_TRANSACTION uses it and clears it. A non-null value means a
   * comparison is pending, which IS_COMPARING_TO_LAST_REQUEST reports.
   */
  private ScrapeableFile scrapeableFileToCompare = null;

  /**
   * Initializes the MVC group
   */
  public void init() {
    // The tree triad is registered under the fixed key TREE. vTree must be set before any
    // tree-related event arrives, because many branches use the field directly instead of looking
    // up the child.
    mTree = new ModelTree();
    vTree = new ViewTree();
    cTree = new ControllerTree();

    // create the childTriad
    createChildTriad(mTree, vTree, cTree, "TREE");

    SplashScreen.sendMessage("Loading objects . . .");

    // The same event object is reused for both steps. The install directory check runs first, and
    // only the message then changes to start the database backup, so any data the first handler
    // stored is still on the event.
    AppEvent ape = new AppEvent("ENSURE_INSTALL_DIRECTORY_HAS_BEEN_SET");
    handleAppEvent(ape);
    ape.setMessage("BACKUP_DATABASE");
    handleAppEvent(ape);
  }

  /**
   * Handles application events, routing unhandled ones to the parent controller.
   *
   * @param ape {@link AppEvent AppEvent}
   */
  @Override
  public void handleAppEvent(final AppEvent ape) {
    // The renderer is written into the event under RENDERER, and the caller reads it back from the
    // same object after the call returns.
    if ("GET_TREE_RENDERER".equals(ape.getMessage())) {
      ape.setData("RENDERER", vTree.getRenderer());
      return;
    } else if ("GET_SCRAPING_SESSION_RENDERER".equals(ape.getMessage())) {
      // Returns without setting any data and without passing the event to the parent, so the
      // caller gets no renderer back.
      return;
    } else if ("INITIALIZE_SIZE".equals(ape.getMessage())) {
      getView().handleAppEvent(ape);
      return;
    } else if ("REMOVE_SCRAPING_SESSION_CHILD_CONTROLLER".equals(ape.getMessage())) {
      if (ape.getData("SCRAPINGSESSION") == null) {
        return;
      }
      // The requested session is saved here because each child's reply below overwrites the
      // SCRAPINGSESSION entry on the shared event.
      ScrapingSession scrapingSession = (ScrapingSession)ape.getData("SCRAPINGSESSION");
      ape.setMessage("GET_CURRENT_SCRAPINGSESSION");

      AbstractController childController;
      ControllerScrapingSession controllerScrapingSession;
      Enumeration enumControllers = getChildControllersEnumeration();
      // Each scraping-session child is asked for its current session, and the match is by name,
      // not by identity. On the first match its scraper is stopped before the child is removed,
      // and the loop ends. If no child matches, nothing is removed.
      while (enumControllers.hasMoreElements()) {
        childController = (AbstractController)enumControllers.nextElement();
        if (!(childController instanceof ControllerScrapingSession)) {
          continue;
        }
        controllerScrapingSession = (ControllerScrapingSession)childController;
        controllerScrapingSession.handleAppEvent(ape);
        if (ape.getData("SCRAPINGSESSION") == null) {
          continue;
        }
        ScrapingSession tmpScrapingSession = (ScrapingSession)ape.getData("SCRAPINGSESSION");
        if (tmpScrapingSession.getName().equals(scrapingSession.getName())) {
          ape.setMessage("STOP_SCRAPER");
          controllerScrapingSession.handleAppEvent(ape);
          // The removal key is the reported session's hash, which is the same key LOAD_OBJECT uses
          // when it creates a scraping-session triad.
          removeChildController(String.valueOf(tmpScrapingSession.hashCode()));
          break;
        }
      }
      return;
    } else if ("REMOVE_ALL_CHILD_CONTROLLERS".equals(ape.getMessage())) {
      removeAllChildControllers();
      return;
    } else if ("RUN_SCRAPING_SESSION".equals(ape.getMessage())) {
      // ensure scraping session object is loaded
      ape.setMessage("LOAD_OBJECT");
      // Loading first ensures a triad exists for the session. The run request then goes straight
      // to the vScrapingSession field.
      ape.setData("OBJECT_TO_LOAD", ape.getData("SCRAPINGSESSION"));
      handleAppEvent(ape);

      // run scraping session
      ape.setMessage("RUN_SCRAPING_SESSION");
      vScrapingSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("LOAD_OBJECT")) {
      // connect model, view, and controller for the object to be loaded
      // if it hasn't been loaded yet
      ScrapeableFile tmpScrapeableFile;
      ScrapingSession runningScrapingSession;

      // Dispatches on the runtime type of OBJECT_TO_LOAD. An object that is none of the five
      // handled types is ignored, and the event simply returns.
      if (ape.getData("OBJECT_TO_LOAD") instanceof HTTPSession) {
        HTTPSession currentHTTPSession;
        // When an HTTP session controller already exists, its current session is queried first.
        // The message is then restored to LOAD_OBJECT so the checks below still see the load
        // request.
        if (cHTTPSession != null) {
          ape.setMessage("GET_CURRENT_HTTPSESSION");
          cHTTPSession.handleAppEvent(ape);
          currentHTTPSession = (HTTPSession)ape.getData("HTTPSESSION");
          ape.setMessage("LOAD_OBJECT");
        }

        // No child under this object's hash means this is the first load. The object is flagged as
        // needing a save and a new triad is registered under that key. The controller is
        // initialised before the view, and then the session is loaded and its start/stop button
        // refreshed.
        if (getChildController(String.valueOf(ape.getData("OBJECT_TO_LOAD").hashCode())) == null) {
          ((HTTPSession)ape.getData("OBJECT_TO_LOAD")).setNeedsToBeSaved(true);
          vHTTPSession = new ViewHTTPSession();
          cHTTPSession = new ControllerHTTPSession();
          mHTTPSession = new ModelHTTPSession();
          createChildTriad(mHTTPSession, vHTTPSession, cHTTPSession, String.valueOf(ape.getData("OBJECT_TO_LOAD").hashCode()));
          cHTTPSession.init();
          vHTTPSession.init();

          // load the HTTP session into the GUI
          ape.setMessage("LOAD_HTTPSESSION");
          cHTTPSession.handleAppEvent(ape);

          // ensure the start/stop button is correct
          ape.setMessage("REFRESH_START_STOP_BUTTON");
          cHTTPSession.handleAppEvent(ape);
        } else {
          // Before cHTTPSession is switched below, the previously active controller is asked for
          // its session, and that session's name is pushed back to its own GUI via
          // SET_NAME_ON_GUI.
          ape.setMessage("GET_CURRENT_HTTPSESSION");
          cHTTPSession.handleAppEvent(ape);
          currentHTTPSession = (HTTPSession)ape.getData("HTTPSESSION");
          if (currentHTTPSession != null) {
            // load HTTP session's name into the GUI
            ape.setData("NAME", currentHTTPSession.getName());
            ape.setMessage("SET_NAME_ON_GUI");
            cHTTPSession.handleAppEvent(ape);
          }

          // The stored controller for the requested session becomes active. Its view's renderer is
          // put under HTTPSESSION_PANE for the main view to display.
          cHTTPSession = (ControllerHTTPSession)getChildController(String.valueOf(ape.getData("OBJECT_TO_LOAD").hashCode()));
          ape.setData("HTTPSESSION_PANE", cHTTPSession.getView().getRenderer());

          // ensure the start/stop button is correct
          ape.setMessage("REFRESH_START_STOP_BUTTON");
          cHTTPSession.getView().handleAppEvent(ape);
        }
        // set the active object to the loaded object
        ape.setMessage("SET_CURRENT_OBJECT");
        // SET_CURRENT_OBJECT takes the object still stored under OBJECT_TO_LOAD. After that, the
        // main view handles LOAD_HTTPSESSION using the same event data.
        getModel().handleAppEvent(ape);

        ape.setMessage("LOAD_HTTPSESSION");
        getView().handleAppEvent(ape);
      } else if (ape.getData("OBJECT_TO_LOAD") instanceof ScrapingSession) {
        ScrapingSession scrapingSessionToLoad = (ScrapingSession)ape.getData("OBJECT_TO_LOAD");
        // On first load the session is flagged as needing a save and gets a new triad under its
        // hash, with the controller initialised before the view. On a later load the stored
        // controller becomes active and its renderer is passed under SCRAPINGSESSION_PANE.
        if (getChildController(String.valueOf(scrapingSessionToLoad.hashCode())) == null) {
          scrapingSessionToLoad.setNeedsToBeSaved(true);
          vScrapingSession = new ViewScrapingSession();
          cScrapingSession = new ControllerScrapingSession();
          mScrapingSession = new ModelScrapingSession();
          createChildTriad(mScrapingSession, vScrapingSession, cScrapingSession, String.valueOf(scrapingSessionToLoad.hashCode()));
          cScrapingSession.init();
          vScrapingSession.init();
        } else {
          cScrapingSession = (ControllerScrapingSession)getChildController(String.valueOf(scrapingSessionToLoad.hashCode()));
          ape.setData("SCRAPINGSESSION_PANE", cScrapingSession.getView().getRenderer());
        }
        // set the active object to the loaded object
        ape.setMessage("SET_CURRENT_OBJECT");
        getModel().handleAppEvent(ape);

        ape.setMessage("LOAD_SCRAPINGSESSION");
        // The controller loads the session before the main view handles the same message. The text
        // component to search is taken from vScrapingSession, which is the view created most
        // recently.
        cScrapingSession.handleAppEvent(ape);
        ((ViewMainFrame)getView()).setTextComponentToSearch(vScrapingSession.getTextComponentToSearch());
        getView().handleAppEvent(ape);
      } else if (ape.getData("OBJECT_TO_LOAD") instanceof ScrapeableFile) {
        // cScrapingSession is null only until some scraping session has been loaded. In that case
        // the file's parent session is loaded recursively, which creates the triad and sets
        // cScrapingSession, and OBJECT_TO_LOAD is then restored to the file.
        if (cScrapingSession == null) {
          // initialize parent object
          tmpScrapeableFile = (ScrapeableFile)ape.getData("OBJECT_TO_LOAD");
          ape.setData("OBJECT_TO_LOAD", tmpScrapeableFile.getScrapingSession());
          ape.setMessage("LOAD_OBJECT");
          handleAppEvent(ape);
          // reset object to load
          ape.setData("OBJECT_TO_LOAD", tmpScrapeableFile);
        } else {
          // first ensure that we are loading the correct ScrapeableFile object
          tmpScrapeableFile = (ScrapeableFile)ape.getData("OBJECT_TO_LOAD");
          // If the parent session is currently running, that running session's file with the same
          // name replaces the requested object. For example, selecting file F of session S while S
          // runs loads the running S's F instead.
          runningScrapingSession = ScrapingSessionManager.getInstance().getRunningScrapingSession(tmpScrapeableFile.getScrapingSession().getName());

          // if the parent scraping session is running, use its ScrapeableFile object
          if (runningScrapingSession != null) {
            tmpScrapeableFile = runningScrapingSession.getScrapeableFile(tmpScrapeableFile.getName());
            ape.setData("OBJECT_TO_LOAD", tmpScrapeableFile);
          }
          // The controller is looked up under the parent session's hash. The recursive load that
          // follows also sets cScrapingSession, for the case where no child is registered yet.
          cScrapingSession = (ControllerScrapingSession)getChildController(String.valueOf(tmpScrapeableFile.getScrapingSession().hashCode()));

          // initialize parent object
          ape.setData("OBJECT_TO_LOAD", tmpScrapeableFile.getScrapingSession());
          ape.setMessage("LOAD_OBJECT");
          // The recursive load changes the message and makes the parent session the current
          // object. That is why OBJECT_TO_LOAD is restored afterwards, so the steps below make the
          // file current instead.
          handleAppEvent(ape);
          // reset object to load
          ape.setData("OBJECT_TO_LOAD", tmpScrapeableFile);
        }

        // set the active object to the loaded object
        tmpScrapeableFile = (ScrapeableFile)ape.getData("OBJECT_TO_LOAD");
        ape.setMessage("SET_CURRENT_OBJECT");
        getModel().handleAppEvent(ape);

        // load the scrapeableFile to the ScrapeableFile's view
        ape.setMessage("LOAD_SCRAPEABLEFILE");
        // The file is loaded into the scraping-session controller first, and then the main view
        // gets the same LOAD_SCRAPEABLEFILE message.
        cScrapingSession.handleAppEvent(ape);
        getView().handleAppEvent(ape);
      } else if (ape.getData("OBJECT_TO_LOAD") instanceof Script) {
        // This mirrors the other types. On first load the script is flagged as needing a save and
        // given a new triad under its hash. On a later load the stored controller reloads the
        // script and its renderer is passed under SCRIPT_PANE.
        if (getChildController(String.valueOf(ape.getData("OBJECT_TO_LOAD").hashCode())) == null) {
          ((Script)ape.getData("OBJECT_TO_LOAD")).setNeedsToBeSaved(true);
          vScript = new ViewScript();
          cScript = new ControllerScript();
          mScript = new ModelScript();
          createChildTriad(mScript, vScript, cScript, String.valueOf(ape.getData("OBJECT_TO_LOAD").hashCode()));
          cScript.init();
          vScript.init();
          ape.setMessage("LOAD_SCRIPT");
          cScript.handleAppEvent(ape);
        } else {
          cScript = (ControllerScript)getChildController(String.valueOf(ape.getData("OBJECT_TO_LOAD").hashCode()));
          ape.setMessage("LOAD_SCRIPT");
          cScript.handleAppEvent(ape);
          ape.setData("SCRIPT_PANE", cScript.getView().getRenderer());
        }
        // set the active object to the loaded object
        ape.setMessage("SET_CURRENT_OBJECT");
        getModel().handleAppEvent(ape);

        // The search target is set after the main view handles LOAD_SCRIPT, whereas the
        // scraping-session branch sets it before. It comes from vScript, the view created most
        // recently.
        ape.setMessage("LOAD_SCRIPT");
        getView().handleAppEvent(ape);
        ((ViewMainFrame)getView()).setTextComponentToSearch(vScript.getTextComponentToSearch());
      } else if (ape.getData("OBJECT_TO_LOAD") instanceof Folder) {
        // set the active object to the loaded object
        ape.setMessage("SET_CURRENT_OBJECT");
        // Folders have no triad. Loading one only records it as the current object.
        getModel().handleAppEvent(ape);
      }
      return;
    } else if (ape.getMessage().equals("GET_CURRENT_OBJECT")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SCROLL_TO_EXTRACTORPATTERN")) {
      // Goes to whichever scraping-session controller was last created or looked up, so the
      // intended session must have been loaded beforehand.
      cScrapingSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SET_HTTPSESSION_NAME")) {
      // The tree view applies the rename first. REFRESH_TREE then marks the HTTP session as the
      // altered object.
      vTree.handleAppEvent(ape);
      ape.setData("OBJECT_ALTERED", ape.getData("HTTPSESSION"));
      ape.setMessage("REFRESH_TREE");
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SET_SCRAPINGSESSION_NAME")) {
      vTree.handleAppEvent(ape);
      ape.setData("OBJECT_ALTERED", ape.getData("SCRAPINGSESSION"));
      ape.setMessage("REFRESH_TREE");
      vTree.handleAppEvent(ape);
      // The HTTP session controller, when one exists, is told to refresh its scraping session
      // combo box model after the rename.
      if (cHTTPSession != null) {
        ape.setMessage("REFRESH_SCRAPING_SESSION_COMBO_BOX_MODEL");
        cHTTPSession.handleAppEvent(ape);
      }
      return;
    } else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_NAME")) {
      // No OBJECT_ALTERED entry is set here, so REFRESH_TREE sees whatever entry the event already
      // carries.
      vTree.handleAppEvent(ape);
      ape.setMessage("REFRESH_TREE");
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SET_SCRIPT_NAME")) {
      vTree.handleAppEvent(ape);
      ape.setData("OBJECT_ALTERED", ape.getData("SCRIPT"));
      ape.setMessage("REFRESH_TREE");
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("REMOVE_FOLDER")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("REMOVE_HTTPSESSION")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("REMOVE_SCRAPINGSESSION")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("REMOVE_SCRIPT")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("REFRESH_TREE")) {
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("GET_OBJECT_BEFORE_OBJECTS_ROW")) {
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("ADD_NEW_HTTPSESSION")) {
      // The model creates the session and stores it under HTTPSESSION. Then the tree is refreshed,
      // the session is loaded through LOAD_OBJECT, its tree node is selected, and its name box is
      // highlighted through vHTTPSession.
      getModel().handleAppEvent(ape);
      ape.setData("OBJECT_ALTERED", ape.getData("HTTPSESSION"));
      ape.setMessage("REFRESH_TREE");
      vTree.handleAppEvent(ape);
      ape.setData("OBJECT_TO_LOAD", ape.getData("HTTPSESSION"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);
      ape.setData("OBJECT", ape.getData("OBJECT_TO_LOAD"));
      ape.setMessage("SELECT_TREE_NODE_FOR_OBJECT");
      vTree.handleAppEvent(ape);
      ape.setMessage("HIGHLIGHT_NAME_TEXT_BOX");
      vHTTPSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SELECT_TREE_NODE_FOR_OBJECT")) {
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("NOTIFY_DATABASE_CONNECTION_LOST")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("ADD_NEW_SCRAPINGSESSION")) {
      // in edition 0, ensure the user isn't creating more scraping sessions than allowed
      if (Settings.getEdition() == 0 && ScrapingSessionManager.getInstance().getNumScrapingSessions() >= 3) {
        // When the edition is 0 and three or more sessions already exist, the view is notified and
        // nothing is created. With two existing sessions the check passes and creation continues.
        ape.setMessage("NOTIFY_MAX_SCRAPING_SESSIONS");
        getView().handleAppEvent(ape);
        return;
      }
      // No data from this view call is checked; creation continues right after it returns. The
      // steps then follow the same flow as ADD_NEW_HTTPSESSION, with the extra combo box refresh
      // in between.
      ape.setMessage("VERIFY_WITHIN_MAX_SCRAPING_SESSIONS");
      getView().handleAppEvent(ape);

      ape.setMessage("ADD_NEW_SCRAPINGSESSION");
      getModel().handleAppEvent(ape);
      ape.setData("OBJECT_ALTERED", ape.getData("SCRAPINGSESSION"));
      ape.setMessage("REFRESH_TREE");
      vTree.handleAppEvent(ape);
      ape.setData("OBJECT_TO_LOAD", ape.getData("SCRAPINGSESSION"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);
      if (cHTTPSession != null) {
        ape.setMessage("REFRESH_SCRAPING_SESSION_COMBO_BOX_MODEL");
        cHTTPSession.handleAppEvent(ape);
      }
      ape.setData("OBJECT", ape.getData("OBJECT_TO_LOAD"));
      ape.setMessage("SELECT_TREE_NODE_FOR_OBJECT");
      vTree.handleAppEvent(ape);
      ape.setMessage("HIGHLIGHT_NAME_TEXT_BOX");
      vScrapingSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("ADD_NEW_SCRIPT")) {
      // Follows the same create, refresh, load, select and highlight sequence as for HTTP
      // sessions, but uses the SCRIPT data key and vScript.
      getModel().handleAppEvent(ape);
      ape.setData("OBJECT_ALTERED", ape.getData("SCRIPT"));
      ape.setMessage("REFRESH_TREE");
      vTree.handleAppEvent(ape);
      ape.setData("OBJECT_TO_LOAD", ape.getData("SCRIPT"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);
      ape.setData("OBJECT", ape.getData("OBJECT_TO_LOAD"));
      ape.setMessage("SELECT_TREE_NODE_FOR_OBJECT");
      vTree.handleAppEvent(ape);
      ape.setMessage("HIGHLIGHT_NAME_TEXT_BOX");
      vScript.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("ADD_NEW_FOLDER")) {
      // Folders follow the same sequence, except that the last step starts editing the folder's
      // tree node instead of highlighting a name box.
      getModel().handleAppEvent(ape);
      ape.setData("OBJECT_ALTERED", ape.getData("FOLDER"));
      ape.setMessage("REFRESH_TREE");
      vTree.handleAppEvent(ape);
      ape.setData("OBJECT_TO_LOAD", ape.getData("FOLDER"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);
      ape.setData("OBJECT", ape.getData("OBJECT_TO_LOAD"));
      ape.setMessage("SELECT_TREE_NODE_FOR_OBJECT");
      vTree.handleAppEvent(ape);
      ape.setMessage("START_EDITING_FOR_OBJECT");
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SAVE")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("BACKUP_DATABASE")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("NOTIFY_OF_VERSION_4")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("ASK_ABOUT_VIEWING_TUTORIAL")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("REFRESH_TREE")) {
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("EXPORT_SCRIPT")) {
      // load the object first
      ape.setData("OBJECT_TO_LOAD", ape.getData("SCRIPT"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);

      ape.setMessage("SELECT_TREE_NODE_FOR_OBJECT");
      ape.setData("OBJECT", ape.getData("SCRIPT"));
      vTree.handleAppEvent(ape);
      ape.setMessage("EXPORT_SCRIPT");
      cScript.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("ADD_SCRAPEABLEFILE")) {
      // first, make sure that the object's parent is loaded
      ape.setData("OBJECT_TO_LOAD", ape.getData("SCRAPING_SESSION"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);
      ape.setMessage("ADD_SCRAPEABLEFILE");
      cScrapingSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("IS_PROXY_SERVER_RUNNING")) {
      // first, make sure that the HTTP session is loaded
      ape.setData("OBJECT_TO_LOAD", ape.getData("HTTPSESSION"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);
      ape.setMessage("IS_PROXY_SERVER_RUNNING");
      cHTTPSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("START_PROXY_SERVER")) {
      // first, make sure that the HTTP session is loaded
      ape.setData("OBJECT_TO_LOAD", ape.getData("HTTPSESSION"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);
      ape.setMessage("START_PROXY_SERVER");
      cHTTPSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("STOP_PROXY_SERVER")) {
      // first, make sure that the HTTP session is loaded
      ape.setData("OBJECT_TO_LOAD", ape.getData("HTTPSESSION"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);
      ape.setMessage("STOP_PROXY_SERVER");
      cHTTPSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("RESTART_PROXY_SERVER")) {
      // first, make sure that the HTTP session is loaded
      ape.setData("OBJECT_TO_LOAD", ape.getData("HTTPSESSION"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);
      ape.setMessage("RESTART_PROXY_SERVER");
      cHTTPSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("EXPORT_SCRAPINGSESSION")) {
      // load the object first
      ape.setData("OBJECT_TO_LOAD", ape.getData("SCRAPING_SESSION"));
      ape.setMessage("LOAD_OBJECT");
      handleAppEvent(ape);

      ape.setMessage("SELECT_TREE_NODE_FOR_OBJECT");
      ape.setData("OBJECT", ape.getData("SCRAPING_SESSION"));
      vTree.handleAppEvent(ape);
      ape.setMessage("EXPORT_SCRAPINGSESSION");
      cScrapingSession.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("GET_ALL_SCRIPTS")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SCRIPT_ADDED")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SCRAPINGSESSION_ADDED")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("RUN_SCRIPT")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("IMPORT_SCRAPING_SESSION_OR_SCRIPT")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SELECT_AND_IMPORT_SCRAPING_SESSION_OR_SCRIPT")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SET_STATUSBAR")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("IMPORT_SCRAPING_SESSION")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("IMPORT_SCRIPT")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("GET_MAIN_FRAME")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("DISPLAY_TEMP_LABEL")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("IMPORT_FAILED")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("EXPORT_FAILED")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("PROMPT_REPLACE_OBJECT")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("DISPLAY_SCRIPT_ERROR")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("ORDER_SCRAPINGSESSION_NODE")) {
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("ENSURE_INSTALL_DIRECTORY_HAS_BEEN_SET")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("CHECK_FOR_UPDATES")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("CHECK_FOR_UPDATES_FAILED")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("NO_UPDATES_EXIST")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("PROMPT_FOR_UPDATE_DOWNLOAD")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("DOWNLOAD_UPDATE_CANCELLED")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("UPDATE_FILE_CORRUPTED") || ape.getMessage().equals("DOWNLOAD_UPDATE_FAILED")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("UPDATE_SUCCEEDED")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SHOW_BUSY_CURSOR")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SHOW_DEFAULT_CURSOR")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("DISPLAY_UPDATE_PROGRESS_TRACKER")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SET_UPDATE_PROGRESS_TRACKER_STATUS")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("CANCEL_UPDATE_DOWNLOAD")) {
      getModel().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("INCREMENT_UPDATE_PROGRESS_TRACKER")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("GET_GLOBALUNDOABLEEDITLISTENER")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("GET_UNDOMANAGER")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SET_UNDOMANAGER")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("CONFIRM_EXPORT_OVERWRITE")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("REVALIDATE_MAIN_FRAME")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("PASTE_SCRAPEABLE_FILE")) {
      // After the model pastes the file, the tree is refreshed so the new node appears.
      getModel().handleAppEvent(ape);
      ape.setMessage("REFRESH_TREE");
      vTree.handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("HANDLE_DELETE_ITEM")) {
      // The model handles the deletion first. The current object is then read back from the model
      // and compared with ITEM_TO_DELETE.
      getModel().handleAppEvent(ape);

      Object itemToDelete = ape.getData("ITEM_TO_DELETE");
      ape.setMessage("GET_CURRENT_OBJECT");
      getModel().handleAppEvent(ape);
      // The temporary label is shown in three cases: the deleted item equals the current object
      // and RESPONSE is true; a deleted scraping session is the parent of the current scrapeable
      // file; or any folder is deleted. For example, deleting session S while file F of S is
      // displayed takes the second case.
      Object currentObject = ape.getData("CURRENT_OBJECT");
      // if the deleted item is (or contains) the active object, or is a folder,
      // then display the temporary label
      if ((itemToDelete != null && currentObject != null && itemToDelete.equals(currentObject) && ape.getData("RESPONSE") != null && ((Boolean)ape.getData("RESPONSE")).booleanValue()) ||
          (itemToDelete != null && currentObject != null && itemToDelete instanceof ScrapingSession && currentObject instanceof ScrapeableFile && ((ScrapeableFile)currentObject).getScrapingSession().equals(itemToDelete)) ||
          (itemToDelete != null && itemToDelete instanceof Folder)) {
        ape.setMessage("DISPLAY_TEMP_LABEL");
        getView().handleAppEvent(ape);
      }
      // if a ScrapeableFile is deleted, then display the current object
      // if it is not being invoked manually
      else if (itemToDelete instanceof ScrapeableFile && currentObject instanceof ScrapeableFile && !((ScrapeableFile)currentObject).getWillBeInvokedManually() && ((ScrapeableFile)itemToDelete).getScrapingSession().equals(((ScrapeableFile)currentObject).getScrapingSession())) {
        // Otherwise, when a file is deleted while a file of the same session is current and not
        // invoked manually, the current file is reloaded through LOAD_OBJECT.
        ape.setData("OBJECT_TO_LOAD", currentObject);
        ape.setMessage("LOAD_OBJECT");
        handleAppEvent(ape);
      }
      // When a scraping session is deleted, an existing HTTP session controller refreshes its
      // scraping session combo box model.
      if (itemToDelete instanceof ScrapingSession) {
        if (cHTTPSession != null) {
          ape.setMessage("REFRESH_SCRAPING_SESSION_COMBO_BOX_MODEL");
          cHTTPSession.handleAppEvent(ape);
        }
      }
      return;
    } else if (ape.getMessage().equals("CONFIRM_DELETE")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("DISPLAY_FIND_DIALOG")) {
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("COMPARE_LAST_REQUEST_AND_HTTP_TRANSACTION")) {
      // When the caller supplies no file, the one stored by the last prompt is used instead. If
      // both a file and a transaction are present, the transaction's ID is recorded on the file.
      // The pending file is cleared before the view handles the comparison.
      if (ape.getData("SCRAPEABLEFILE") == null) {
        ape.setData("SCRAPEABLEFILE", scrapeableFileToCompare);
      }

      // ensure the HTTPTransaction has been associated with the ScrapeableFile
      if (ape.getData("SCRAPEABLEFILE") != null && ape.getData("HTTPTRANSACTION") != null) {
        ((ScrapeableFile)ape.getData("SCRAPEABLEFILE")).setHTTPTransactionID(((HTTPTransaction)ape.getData("HTTPTRANSACTION")).getID());
      }

      // reset scrapeableFileToCompare
      scrapeableFileToCompare = null;

      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("IS_COMPARING_TO_LAST_REQUEST")) {
      // Reports true only between a prompt and the compare request that consumes it.
      ape.setData("IS_COMPARING_TO_LAST_REQUEST", new Boolean(scrapeableFileToCompare != null));
      return;
    } else if (ape.getMessage().equals("PROMPT_TO_COMPARE_LAST_REQUEST_WITH_HTTP_TRANSACTION")) {
      // Remembers the file so that a later compare request without a SCRAPEABLEFILE entry can
      // still use it.
      scrapeableFileToCompare = (ScrapeableFile)ape.getData("SCRAPEABLEFILE");
      getView().handleAppEvent(ape);
      return;
    } else if (ape.getMessage().equals("SET_NAME_ON_GUI")) {
      // Routes the name to the controller field for the object's type, and a scrapeable file's
      // name goes to the scraping-session controller. A null object, or any other type, does
      // nothing and the event is not passed upward.
      Object object = ape.getData("OBJECT");
      if (object == null) {
        return;
      }

      if (object instanceof Script) {
        ape.setData("NAME", ((Script)ape.getData("OBJECT")).getName());
        cScript.handleAppEvent(ape);
      }
      else if (object instanceof HTTPSession) {
        ape.setData("NAME", ((HTTPSession)ape.getData("OBJECT")).getName());
        cHTTPSession.handleAppEvent(ape);
      }
      else if (object instanceof ScrapingSession) {
        ape.setData("NAME", ((ScrapingSession)ape.getData("OBJECT")).getName());
        cScrapingSession.handleAppEvent(ape);
      }
      else if (object instanceof ScrapeableFile) {
        ape.setData("NAME", ((ScrapeableFile)ape.getData("OBJECT")).getName());
        cScrapingSession.handleAppEvent(ape);
      }
    } else if (ape.getMessage().equals("MAIN_FRAME_REQUEST_FOCUS")) {
      getView().handleAppEvent(ape);
      return;
    }
    // route to the parent MVC
    else {
      // Any message not matched above goes to the parent controller. Matched messages are never
      // passed upward, even when their branch does nothing.
      getParentController().handleAppEvent(ape);
    }
  }
}
