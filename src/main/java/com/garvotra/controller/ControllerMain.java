/*
 * Starts the application from the command line and drives it into one of four modes: running a
 * named script, starting the servers, stopping a running server, or opening the Swing workbench.
 * main parses the options, fixes the working directory, loads settings and logging, starts the
 * embedded database, and loads, hot-swaps and then clears the scraping sessions before choosing
 * the mode. The static fields hold the server objects, which are created by startServers and
 * startDefaultProxyServer and later read by stopServers, exitApp and the interactive input thread.
 * exitApp is the common shutdown route and always ends the JVM.
 */
package com.garvotra.controller;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import com.incors.plaf.kunststoff.KunststoffLookAndFeel;
import com.incors.plaf.kunststoff.themes.KunststoffDesktopTheme;
import com.jgoodies.plaf.plastic.Plastic3DLookAndFeel;
import com.jgoodies.plaf.plastic.theme.Silver;
import com.l2fprod.gui.plaf.skin.Skin;
import com.garvotra.CommandLineScriptHandler;
import com.garvotra.Settings;
import com.garvotra.business.BHTTPSession;
import com.garvotra.business.BScrapingSession;
import com.garvotra.common.MemoryTracker;
import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.FileHTTPSessionNotifiable;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.ServerDaemon;
import com.garvotra.model.ModelMainFrame;
import com.garvotra.scraper.LWSServer;
import com.garvotra.scraper.RemoteScrapingSession;
import com.garvotra.scraper.RemoteScrapingSessionException;
import com.garvotra.scraper.ScheduledScrapingSessionManager;
import com.garvotra.scraper.ScrapingServer;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;
import com.garvotra.view.SplashScreen;
import com.garvotra.view.ViewMainFrame;

import jargs.gnu.CmdLineParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Top-level controller of the triad hierarchy; an instance exists only in workbench mode, while
 * the server and script modes use only its static members.
 */
public class ControllerMain extends AbstractController
{
    /**
     * Shared by both the static startup code and the instance methods, so it is static.
     */
    static public Category log = Category.getInstance(ControllerMain.class.getName());

    /** the scraping server for receiving requests on the port designated in the settings file */
    public static ScrapingServer scrapingServer = null;

    /** an HTTP server for proxying user HTTP requests */
    private static ServerDaemon serverDaemon = null;

    /** The HTTP interface for remote commanding a screen-scraper running on this machine */
    private static LWSServer servletServer;

    /**
     * The look and feel is installed before the splash is created so that the splash and every
     * later window use it; the splash stays visible while init builds the main frame and is
     * disposed only after init returns.
     */
    public ControllerMain()
    {
        setLookAndFeel();

        SplashScreen splash = new SplashScreen();
        splash.setVisible(true);

        init();
        splash.dispose();
    }
    /**
     * Builds the main frame's model, view and controller and attaches them as a child triad before
     * either is initialised, so the controller and view find their links in place when their init
     * runs; the view receives the splash so it can report progress on it.
     */
    public void init()
    {
        ModelMainFrame mMainFrame = new ModelMainFrame();
        ViewMainFrame vMainFrame = new ViewMainFrame();
        ControllerMainFrame cMainFrame = new ControllerMainFrame();

        createChildTriad(mMainFrame, vMainFrame, cMainFrame);

        cMainFrame.init();
        vMainFrame.init(SplashScreen.getSplash());
    }
    /**
     * Shutdown shared by every mode: it stops running sessions, saves the proxy session, possibly
     * blanks large fields, then calls System.exit, so it never returns to its caller.
     */
    public static void exitApp()
    {
        // Sessions are stopped first so none is still writing while the large fields are blanked
        // below.
        ScrapingSessionManager.getInstance().stopAllRunningScrapingSessions();

        // The server's default proxy session keeps its transactions in memory; they are stored
        // here so the workbench can open them.
        if ((serverDaemon != null) && (serverDaemon.getHTTPSession() != null)) {
            serverDaemon.getHTTPSession().save();
        }

        // Blanking happens when SaveLargeFields is missing or exactly "false"; any other value,
        // such as "true" or "False", keeps the fields. It also needs a live, writable database
        // connection.
        if        ((Settings.getProperties().getProperty("SaveLargeFields") == null)
                || (Settings.getProperties().getProperty("SaveLargeFields").equals("false"))) {
            if (DataMain.isConnected()) {
                if (!DataMain.isReadOnly()) {
                    // Large fields aren't set to be saved.  Blank them.
                    BScrapingSession.blankLargeFields();
                }
            }
        }

        // Status 0 is used on every path, including the error exits from main and launchWorkbench;
        // any registered JVM shutdown hooks run here.
        System.exit(0);
    }
    /**
     * Runs only when DefaultProxySession names a session; a missing or empty name means no proxy
     * is started. An unknown name is logged, and a port that cannot be bound leaves serverDaemon
     * set but without a session, which is why exitApp checks getHTTPSession for null.
     */
    private static void startDefaultProxyServer()
    {
        if (   (Settings.getProperties().getProperty("DefaultProxySession") != null)
                && (Settings.getProperties().getProperty("DefaultProxySession").length() > 0)) {
            ResultSet rs = BHTTPSession.getHTTPSessionByName(Settings.getProperties().getProperty("DefaultProxySession"));

            try {
                // Only the first matching row is used; if there is none, the early return still
                // passes through the finally block that closes the result set.
                if (!rs.next()) {
                    log.error("The proxy server designated is invalid: " + Settings.getProperties().getProperty("DefaultProxySession"));
                    return;
                }
                serverDaemon = new ServerDaemon();

                // ProxyPort is parsed here with Integer.parseInt.
                if (serverDaemon.initializeServer(Integer.parseInt(Settings.getProperties().getProperty("ProxyPort")))) {
                    HTTPSession httpSession = new HTTPSession(rs.getInt("httpsessionid"), rs.getString("name"), rs.getInt("folderid"),
                            rs.getString("key_store_file_path"), rs.getString("key_store_password"));
                    // The stored transactions come first, so new ones are numbered after them.
                    httpSession.load();
                    httpSession.setNotifiable(new FileHTTPSessionNotifiable(httpSession.getName(), Settings.getDefaultCharacterSet()));

                    // The session and its notifier are attached before startDaemon, so the daemon
                    // has somewhere to record transactions as soon as it runs.
                    serverDaemon.setHTTPSession(httpSession);
                    serverDaemon.startDaemon();
                }
                else {
                    log.error("The proxy server failed to start.  This is most likely because another service on this machine is already bound to port " + Settings.getProperties().getProperty("ProxyPort") + ".");
                }
            }
            catch (SQLException se) {
                log.error("An error occurred while retrieving the default proxy session from the database. The error message was: " + se.getMessage());
            }
            finally {
                // Runs on every path, including the early return and the SQLException branch.
                DataMain.closeResultSet(rs);
            }
        }
    }
    /**
     * Stop the main application
     *
     */
    public static void stopApplication()
    {
        // Plain alias for exitApp, so it also ends the JVM.
        exitApp();
    }
    /**
     * Empty: this top-level controller reacts to no application events.
     */
    public void handleAppEvent(AppEvent ape)
    {
    }

    /**
     * Chooses Plastic3D with the Silver theme only when os.name is exactly "Mac OS X", and
     * Kunststoff with its desktop theme otherwise. Each theme is set before its look and feel is
     * installed so the theme is in effect when the look and feel loads. Any failure is only
     * logged, leaving Swing's current look and feel in place.
     */
    private void setLookAndFeel()
    {
        Skin skin = null;

        try {
            if ("Mac OS X".equals(System.getProperty("os.name"))) {
                Plastic3DLookAndFeel.setMyCurrentTheme(new Silver());

                UIManager.setLookAndFeel("com.jgoodies.plaf.plastic.Plastic3DLookAndFeel");
            }
            else {
                KunststoffLookAndFeel.setCurrentTheme(new KunststoffDesktopTheme());

                javax.swing.UIManager.setLookAndFeel(new KunststoffLookAndFeel());            }
        }
        catch (ClassNotFoundException cnfe) {
            log.error("The class wasn't found when trying to set the look and feel.", cnfe);
        }
        catch (Exception e) {
            log.error("A problem occurred while setting the look and feel: " + e.getMessage(), e);
        }
    }
    /**
     * Executes runonce.script, resolved against the process's current directory rather than
     * WORKING_DIR, as a BeanShell script through BSF, then deletes it so it runs on one start
     * only. Each mode calls this once its run mode or lock is set, so the script runs in that
     * context.
     */
    private static void handleRunOnceScript()
    {
    	File runOnce = new File("runonce.script");

		if (runOnce.exists()) {
		    // If reading fails partway, whatever was read so far is still passed to the engine
		    // below.
		    StringBuffer scriptContents = new StringBuffer();

			try {
			    BufferedReader reader = new BufferedReader(new FileReader(runOnce));

				String line = null;

				// readLine drops line endings, so a newline is added back after each line before
				// the script reaches the engine.
				while ((line = reader.readLine()) != null) {
				    scriptContents.append(line).append("\n");
				}

				reader.close();
			}
			catch(Exception e) {
	            log.error("An exception occurred while saving a bookmark: " + e.getMessage(), e);
			}

			BSFManager manager = new BSFManager();
			// The engine name must be registered before exec can resolve the "beanshell" language
			// used below.
			BSFManager.registerScriptingEngine("beanshell", "bsh.util.BeanShellBSFEngine", null);

	        try {
	            // A null source name and zero line and column are passed, so engine errors carry
	            // no file position.
	            manager.exec("beanshell", null, 0, 0, scriptContents.toString());
	        }
	        catch (BSFException bsfe) {
	            log.error("An error occurred while processing the runonce.script file.  The error message was: " + bsfe.getMessage());
	        }

	        // Deleted whether or not the script succeeded.
	        runOnce.delete();
        }
    }
    public static void main(String[] args)
    {
		// Rules for starting up.
		// If passed the name of a script, then we're to invoke the script.
		// Could be sent a parameter to say "start server", "stop server" or "start server with command-line". Exception to this is if passed the "run script" parameter.
		// If no command-line arguments are passed, then attempt to launch the workbench.
		//		If it's already running, show an error and shut the current instance down.
        CmdLineParser parser = new CmdLineParser();

        // String options hold their argument; boolean options are Boolean.TRUE when given. Any
        // option not given yields null, which is why each Boolean below is null-checked before its
        // value is used.
        CmdLineParser.Option runScript = parser.addStringOption('s', "run-script");
        CmdLineParser.Option workingDirectory = parser.addStringOption('w', "working-dir");
        CmdLineParser.Option commandLineParams = parser.addStringOption('p', "params");
        CmdLineParser.Option start = parser.addBooleanOption('e', "start-server");
        CmdLineParser.Option stop = parser.addBooleanOption('t', "stop-server");
        CmdLineParser.Option interactive = parser.addBooleanOption('i', "interactive");
        CmdLineParser.Option hotSwap = parser.addBooleanOption('h', "hot-swap");

        try {
            // On any unknown or malformed option the usage text is printed and the process exits
            // before anything else is set up.
            parser.parse(args);
        }
        catch (CmdLineParser.OptionException e) {
            System.out.println("Error parsing command line arguments. Either execute without arguments or in one of these two ways:\njava -jar screen-scraper.jar {-s,--run-script} 'script_name' [{-p,--params} 'url-encoded_variable_string']\n-- OR --\njava -jar screen-scraper.jar --start-server [--interactive]");
			System.exit(0);
        }

        String scriptName = (String) parser.getOptionValue(runScript);
        String params = (String) parser.getOptionValue(commandLineParams);
        Boolean startServer = (Boolean) parser.getOptionValue(start);
        Boolean stopServer = (Boolean) parser.getOptionValue(stop);
        Boolean interactiveMode = (Boolean) parser.getOptionValue(interactive);
        String workingDir = (String) parser.getOptionValue(workingDirectory);
        Boolean doHotSwap = (Boolean) parser.getOptionValue(hotSwap);

        if (workingDir == null) {
            // Set the working directory to the default.
            try {
                General.WORKING_DIR = new File(".").getCanonicalPath();
            }
            catch (IOException ioe) {
                System.out.println("Failed to find the install directory. Please set the install directory by running screen-scraper in standard mode (with the GUI), selecting the Options->Settings menu item, then setting the appropriate path under the General tab.");
            }
        }
        else {
            // Set the working directory to the passed value.
            General.WORKING_DIR = workingDir;
        }


		// Removes a trailing double quote, e.g. C:\app\" becomes C:\app\; the next step then makes
		// sure a separator ends the path, so /opt/app becomes /opt/app/.
		if (General.WORKING_DIR.endsWith("\"")) {
 		    // Strip a trailing double-quote from the path.
 		    General.WORKING_DIR = General.WORKING_DIR.substring(0, General.WORKING_DIR.lastIndexOf("\""));
		}

		if (!General.WORKING_DIR.endsWith(File.separator)) {
		    General.WORKING_DIR = General.WORKING_DIR + File.separator;
		}

        // Loaded only after WORKING_DIR is final, since the later steps build paths from it.
        Settings.load();

		// When the edition is 0, which the debug message calls the basic edition, a server start
		// request ends the process here, because exitApp calls System.exit.
		if ((Settings.getEdition() == 0) && (startServer != null) && (startServer)) {
			if (log.isDebugEnabled()) {
				log.debug("Returning becase the server was invoked in the basic edition.");
			}

			ControllerMain.exitApp();
		}

		// log4j.properties puts the program log under ${garvotra.working.dir}.
		System.setProperty("garvotra.working.dir", General.WORKING_DIR);
		if (   ((stopServer != null)&&(stopServer == true))
			|| (((startServer != null) && (startServer == true)) && ((interactiveMode == null) || (interactiveMode == false)))) {
        	// The system property is set before configure so the log configuration can resolve it.
        	PropertyConfigurator.configure(General.WORKING_DIR + "resource/conf/log4j.properties");
        }
		else {
        	PropertyConfigurator.configure(General.WORKING_DIR + "resource/conf/log4j.properties");
		}

        // A missing or empty setting falls back to 5 concurrent sessions; a value such as 10 is
        // used as given.
        if (   (Settings.getProperties().getProperty("MaxConcurrentScrapingSessions") != null)
            && (Settings.getProperties().getProperty("MaxConcurrentScrapingSessions").length() > 0 )) {
            ScrapingSessionManager.setMaxConcurrentScrapingSessions(Integer.parseInt(Settings.getProperties().getProperty("MaxConcurrentScrapingSessions")));
        }
        else {
            ScrapingSessionManager.setMaxConcurrentScrapingSessions(5);
        }

		// When the edition is 1 and isFalseProfessional reports true, the user sees an error
		// dialog and the process exits.
		if ((Settings.getEdition() == 1) && (Settings.isFalseProfessional())) {
            // Only perform licensing verification if we're in the professional edition.
		    JOptionPane.showMessageDialog(null,
                    "Sorry, it appears as though this version of screen-scraper has become corrupted.\r\nIf you need help with this please email support@helpdesk.example.",
                    "Corrupted",
                    JOptionPane.ERROR_MESSAGE);
			ControllerMain.exitApp();
		}

        General.addPathsToClassPath();

        // The embedded database is started in every mode except stop-server, which only contacts
        // an already running server.
        if        ((stopServer == null)
                ||((stopServer != null) && (stopServer == false))) {
            DataMain.startHypersonic();
		}

		General.deleteCacheDatabase();

        General.addShutdownHook();
        General.setupMozilla();

        Settings.verifyMemoryAllocationSetting();

		// Fill the global scraping session collection.
		ScrapingSessionManager.getInstance().loadScrapingSessions(null);

        // Hot swap runs while the sessions are loaded; afterwards the global collection is emptied
        // again.
        General.doFullHotSwapFromFiles();

        ScrapingSessionManager.getInstance().removeAllScrapingSessions();

        // Samples the heap for the memory usage shown by the workbench, the server and scripts.
        MemoryTracker memoryTracker = MemoryTracker.getInstance();
        // Marked as a daemon thread so it does not keep the JVM alive on its own.
        memoryTracker.setDaemon(true);
        memoryTracker.start();

        // Modes are checked in a fixed precedence: script, then start-server, then stop-server,
        // then workbench. For example, -s name --start-server runs only the script.
        if ((scriptName != null) && (scriptName.length() > 0)) {
            Settings.setRunMode(Settings.RUN_MODE_COMMAND_LINE);
            General.ensureCommandLineLockFileExists();
            handleRunOnceScript();

            System.out.println("Initializing screen-scraper...");

            // Invoke the script that was passed in.
            new CommandLineScriptHandler(scriptName, params);
        }
        else if ((startServer != null) && (startServer == true)) {
            // Interactive mode is on only when --interactive was given; null counts as off.
            startServers(((interactiveMode != null) && (interactiveMode == true)));
        }
        else if ((stopServer != null) && (stopServer == true)) {
            System.out.println("Stopping server...");
            stopServers();
            // Stop mode has nothing else to do once the request is sent, so the process ends.
            System.exit(0);
        }
        else {
            launchWorkbench();
        }
    }
    /**
     * Refuses to open a second workbench, exiting after the dialog. The run mode is set before the
     * run-once script so the script runs in workbench mode.
     */
    private static void launchWorkbench()
    {
        if (General.workbenchIsOpen()) {
            // Another workbench is already running; don't launch a second one.
            JOptionPane.showMessageDialog(null,
                                          General.SECOND_INSTANCE_ERROR_MESSAGE,
                                          "Lock File Exists",
                                          JOptionPane.ERROR_MESSAGE);
			ControllerMain.exitApp();
        }

        Settings.setRunMode(Settings.RUN_MODE_WORKBENCH);
        handleRunOnceScript();

        new ControllerMain();
    }
    /**
     * A second server instance prints the error and exits before any lock is taken. Otherwise it
     * locks, runs the run-once script, starts the optional proxy, the scraping server and the HTTP
     * command interface, and starts the scheduler only in enterprise or higher editions.
     */
    private static void startServers(boolean interactiveMode)
    {
        if (General.serverIsOpen()) {
            System.out.println(General.SECOND_INSTANCE_ERROR_MESSAGE);
			System.exit(0);
        }

        General.lockServer();
        handleRunOnceScript();

        startDefaultProxyServer();

	// Stored in the static field so blockScrapingServer and the input thread can reach it.
	scrapingServer = new ScrapingServer();

        servletServer = new LWSServer();

        // If the scraping daemon fails to start, the process exits before the HTTP command
        // interface is started.
        if (!scrapingServer.startDaemon()) {
            System.out.println("The server failed to start.  This is most likely because another service on this machine is already bound to port " + Settings.getProperties().getProperty("ServerPort") + ".");
            System.exit(0);
        }

        servletServer.startServer();

        // Scheduling is served by the web interface of the enterprise edition.
        if (Settings.isEditionEnterpriseOrBetter()) {
            ScheduledScrapingSessionManager.startScheduler();
        }

        if (interactiveMode) {
            // Reads commands from standard input: "quit" in any case, e.g. "QUIT", calls exitApp,
            // "status" prints the scraping server status, and any other line is ignored before the
            // prompt is shown again.
            Thread thread = new Thread("Command-line Input Receiver Thread")
            {
                public void run()
                {
                    try {
                        // Retrieve user commands from the command line.
                        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

                        String expression = null;

                        System.out.println("Ready.");
                        System.out.println("Type \"quit\" to quit.");
                        System.out.print("? ");

                        try {
                            while (true) {
                                expression   = input.readLine();

                                if (expression.compareToIgnoreCase("quit") == 0) {
                                    ControllerMain.exitApp();
                                }
                                else if (expression.compareToIgnoreCase("status") == 0) {
                                    System.out.println(ControllerMain.scrapingServer.getStatus());
                                }

                                System.out.print("? ");
                            }
                        }
                        catch (IOException io) {
                            System.out.println("An IOException occurred.  The message was: " + io.getMessage());
                        }
                    }
                    catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
            };
            thread.start();
        }
        else {
            System.out.println("Ready.\nThe server is in non-interactive mode. Run the \"stop server\" script to stop it.");
        }
    }
    /**
     * Shuts down the command interface and proxy daemon only if this process created them. When
     * run through --stop-server, neither startServers nor startDefaultProxyServer has run in this
     * process, so both are null and the work is the request sent to the server listening on
     * ServerPort on localhost.
     */
    public static void stopServers()
    {
        if (servletServer != null) {
            servletServer.shutdown();
        }

        if ((serverDaemon != null) && (serverDaemon.daemonIsRunning())) {
            serverDaemon.shutdownDaemon();
        }

        DataMain.closeConnection();

        try {
            // All three failure types are reported to standard output the same way, with only
            // their message.
            RemoteScrapingSession remoteSession = new RemoteScrapingSession("localhost", Integer.parseInt(Settings.getProperties().getProperty("ServerPort")));
            remoteSession.stopServer();
            System.out.println("The server was successfully stopped.");
        }
        catch (RemoteScrapingSessionException rsse) {
            System.out.println("An error occurred while stopping the server. The message was: " + rsse.getMessage());
        }
        catch (UnknownHostException uhe) {
            System.out.println("An error occurred while stopping the server. The message was: " + uhe.getMessage());
        }
        catch (IOException iee) {
            System.out.println("An error occurred while stopping the server. The message was: " + iee.getMessage());
        }
    }
    /**
     * Does nothing when no scraping server has been created in this process.
     */
    public static void blockScrapingServer()
    {
        if (scrapingServer == null)
            return;

        scrapingServer.block();
    }
    /**
     * Replaces the static reference with a new server and returns whether its daemon started;
     * false is reported elsewhere as a likely port conflict.
     */
    public static boolean startScrapingServer()
    {
        scrapingServer = new ScrapingServer();
        return scrapingServer.startDaemon();
    }
}
