package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.controller.ControllerMain;
import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Accepts remote connections on the ServerPort port and hands each one to the handler manager. As
 * a notifiable it discards all log output.
 */
public class ScrapingServer extends Thread implements ScrapingSessionNotifiable {

	public static org.apache.log4j.Category log = org.apache.log4j.Category.getInstance( ScrapingServer.class.getName() );

	private boolean blocked = false;
	private ServerSocket serverSocket;
	private boolean daemonRunning = false;

	RemoteScrapingSessionHandlerManager sessionManager = new RemoteScrapingSessionHandlerManager();
	
	// Responsible for the creation of a system tray menu
	private ServerSysTrayMenu sysTrayMenu = null;

	private final String STOP_SERVER_COMMAND = "stop_server";

	public ScrapingServer() {

		// A result of -1 ends the application before any sessions or scripts are loaded.
		if ( General.validate() == -1 ) {
			System.out.println( "Sorry, your trial license has expired." );
			log.error( "Sorry, your trial license has expired." );
			// Run the exit app code
			ControllerMain.exitApp();
		}

		System.out.println( "Initializing screen-scraper server. Please wait..." );
		setName("Server Thread");
		setDaemon(true);

		// Initialize the scraping sessions. 
		// We pass  null here to ensure that all scrapingSessions get loaded because we are starting screen-scraper as server! 
		ScrapingSessionManager.getInstance().loadScrapingSessions( null );
		// Initialize the scripts
		ScriptManager.loadScripts();
		// Hot-swap from files
		General.doFullHotSwapFromFiles();
		// Only the last setDaemon before start() counts. The thread is therefore non-daemon and
		// keeps the JVM alive while it accepts connections.
		setDaemon(false);

		String os_name = System.getProperty("os.name");
		// The tray menu is set up only when os.name contains "WIN", in any case.
		if ( os_name.toUpperCase().indexOf("WIN") != -1 )
			setupSysTrayMenu();
	}
	
	/**
	 * On a failed bind, such as a port already in use, the error is only logged and false is
	 * returned.
	 */
	private boolean initializeServer(int port) {
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			log.error(e.toString());
			return false;
		}
		return true;
	}
	
	public boolean daemonIsRunning() {
		return daemonRunning;
	}
	
	/**
	 * ServerPort must parse as an int, or NumberFormatException reaches the caller. start() works
	 * once per instance, so starting again after a shutdown throws IllegalThreadStateException.
	 */
	public boolean startDaemon() {
		
		blocked = false;
		daemonRunning = true;		
		if (! initializeServer(Integer.parseInt(Settings.getProperties().getProperty("ServerPort")))) {
			daemonRunning = false;
			return false;
		}
		
		this.start();
		return true;		
	}
	
	/**
	 * Closing the socket makes the pending accept() throw. run() then calls block() and the loop
	 * ends.
	 */
	public void shutdownDaemon() {

		try {
			serverSocket.close();
		} catch (IOException e ){
			log.error(e.toString());
		}
		daemonRunning = false;
	}
	
	public void block() {
		// Set before the close so that run() returns at the top of its loop.
		blocked = true;
		shutdownDaemon();
	}
	
	public boolean isBlocked() {
		return blocked;
	}
	
	public String getStatus() {
		return sessionManager.getNumRemoteScrapingSessionHandlers() + 
				" scraping sessions currently running.";
	}

	/**
	 * Loops until blocked. Each accepted socket is checked and registered on its own thread, so
	 * the check never holds up the next accept().
	 */
	public void run() {

		Socket socket = null;
		
		try {
			while (true) {
				if (blocked) return;
				try {
					// The address check and registration run on a HandlerInserter thread.
					new HandlerInserter(this, serverSocket.accept()).start();
					
				} catch (IOException e) {
					log.error(e.toString());
					// Any accept failure, including the one shutdownDaemon causes, stops the
					// server for good.
					block();
				}
			} // while (true)
			
		} catch ( Exception e ) {
			log.error( "An unexpected error occurred. The error was: " + e.getMessage(), e );
		}
	}

	public void log(String msg) {
	}

	public void logDebug(String msg) {}
	public void logInfo(String msg) {}
	public void logWarn(String msg) {}
	public void logError(String msg) {}
	public int getLoggingLevel() { return -1; }
	public void setLoggingLevel(int loggingLevel) {
		// Do nothing - always keep this at none
	}

	public void scrapingSessionCompleted() {
        ScrapingSessionManager.getInstance().scrapingSessionFinished( null );
	}
	
	private void setupSysTrayMenu() {

		// Creating the menu fills in the "sysTrayMenu" field, which
		// causes the system tray menu to be displayed.
		try {
			sysTrayMenu = new ServerSysTrayMenu();
		} catch ( UnsatisfiedLinkError ule ) {
			// Do nothing - the native tray library isn't available,
			// so a system tray menu will not be displayed.
		}

	} // setupSysTrayMenu()

	private void setupSunSysTrayMenu() {
		
		TrayIcon trayIcon = null;
		ActionListener listener = null;
		
		if (SystemTray.isSupported()) {
			SystemTray tray = SystemTray.getSystemTray();

			// Specify what should happen when the systray menu is clicked or double-clicked
	        listener = new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                MenuItem item = (MenuItem)e.getSource();
	                String command = item.getLabel();
	                if (command.equalsIgnoreCase("Stop Server")) {
	        			ControllerMain.stopServers();
	        			System.exit(0);
	                }
	            }
	        };
	        
	        // Dynamically create the popup menu for the tray
	        PopupMenu popup = new PopupMenu();

	        MenuItem stopServerMenuItem = new MenuItem("Stop server");
	        stopServerMenuItem.addActionListener(listener);
	        popup.add(stopServerMenuItem);
	        
	        trayIcon = new TrayIcon(Media.iconApplicationLogo.getImage(), "screen-scraper server", popup);
	        trayIcon.addActionListener(listener);
	        
	        try {
				tray.add(trayIcon);
			} catch (AWTException e) {
				log.error( "Error setting up systray icon: " + e.getMessage() );
			}

		}
		
	} // setupSunSysTrayMenu()

	class ServerSysTrayMenu implements ActionListener {

		private JPopupMenu menu = null;
		private org.jdesktop.jdic.tray.TrayIcon trayIcon = null;
		org.jdesktop.jdic.tray.SystemTray tray = org.jdesktop.jdic.tray.SystemTray.getDefaultSystemTray();
			
		public ServerSysTrayMenu() {

			// If the system look and feel cannot be set, the default one stays.
			try {
				// set best look and feel (try the system)
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception ex) {}

			menu = new JPopupMenu();
				
			JMenuItem menuItem = new JMenuItem("Stop server", Media.iconStopServerSystray);
			menuItem.addActionListener(this);

			menu.add(menuItem);

			ImageIcon icon = Media.iconApplicationLogo;
			trayIcon = new org.jdesktop.jdic.tray.TrayIcon(icon, "screen-scraper server", menu);
			trayIcon.setIconAutoSize(true);

			tray.addTrayIcon(trayIcon);
		}
	
		public void actionPerformed(ActionEvent e) {
			JMenuItem menuItem = (JMenuItem)e.getSource();
			String command = menuItem.getText();
			// The match ignores case, so it fires for the "Stop server" label.
			if ( command.equalsIgnoreCase( "Stop Server" ) ) {
				// Servers are stopped before the JVM exits.
				ControllerMain.stopServers();
				System.exit( 0 );
			}
		}
	}

}
