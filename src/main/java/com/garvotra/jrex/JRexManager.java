/*
 * Owns the embedded browser engine and its window manager, and hands new tabs to JRexBrowser
 * instances. Constructing it starts the engine, creates the window manager with itself as window
 * listener, sets default preferences, and records itself as the instance getReference returns.
 * acquireCanvas opens a tab and blocks until the windowCreated callback attaches that tab's canvas
 * to the requesting browser.
 */
package com.garvotra.jrex;

import java.awt.Window;

import org.apache.log4j.Logger;
import org.mozilla.jrex.JRexFactory;
import org.mozilla.jrex.event.window.WindowListener;
import org.mozilla.jrex.exception.JRexException;
import org.mozilla.jrex.pref.JRexPreference;
import org.mozilla.jrex.ui.JRexCanvas;
import org.mozilla.jrex.window.JRexWindowManager;

public class JRexManager implements WindowListener {
	private static Logger log = Logger.getLogger(
			JRexManager.class);

	private JRexWindowManager winManager;
	private int parentPeerID;

	/**
	 * getReference creates this lazily, and each constructor call overwrites it.
	 */
	static JRexManager staticManager = null;

	private JRexBrowser browser;
	private Object canvasGetterLock;

	private Window window;

	public JRexManager() {
		winManager = null;
		parentPeerID = -1;
		browser = null;
		canvasGetterLock = new Object();
		window = null;

		init();

		// All preferences share one try, so when one fails it is logged and the ones after it are
		// not set.
		try {
		    JRexPreference.getInstance().setDefaultIntPref("network.http.connect.timeout", 15);
			JRexPreference.getInstance().setDefaultIntPref("network.image.imageBehavior", 2);
			JRexPreference.getInstance().setDefaultBoolPref("security.warn_entering_secure", false);
			JRexPreference.getInstance().setDefaultBoolPref("security.warn_entering_weak", false);
			JRexPreference.getInstance().setDefaultBoolPref("security.warn_leaving_secure", false);
			JRexPreference.getInstance().setDefaultBoolPref("security.warn_submit_insecure", false);
			JRexPreference.getInstance().setDefaultBoolPref("security.warn_viewing_mixed", false);
			JRexPreference.getInstance().setDefaultBoolPref("update_notifications.enabled", false);
		} catch (JRexException jre) {
			log.debug("Exception setting preferences: " + jre.getMessage());
		}

		JRexManager.staticManager = this;
	}

	public static JRexManager getReference() {
		if (staticManager == null) {
			staticManager = new JRexManager();
		}
		return staticManager;
	}

	public JRexWindowManager getWindowManager() {
		return winManager;
	}

	public Window getWindow() {
		return window;
	}

    private void init() {
        if (winManager != null) {
            // return if already initilialized.
            if (log.isDebugEnabled()) {
				log.debug("Returning because we're already initialized.");
			}
            return;
        }

		// An engine start failure is logged and stops setup.
		try {
			JRexFactory.getInstance().startEngine();
		} catch (Exception e) {
			log.error("Error starting engine: " + e.getMessage(), e);
			throw new IllegalStateException("Error starting engine", e);
		}

        winManager = (JRexWindowManager) JRexFactory.getInstance().getImplInstance("WindowManager");

        winManager.create(2);

        winManager.addJRexWindowListener(this);
        winManager.init (null);
    }

	/**
	 * The disposal of any window disposes the whole window manager.
	 */
	public void windowDisposing(int windowID) {
		winManager.dispose();
	}

	/**
	 * The first window created becomes the parent for later tabs. Before any browser has asked for
	 * a canvas, the window is kept as the top-level window; after that, each new window's canvas
	 * goes to the most recent requester, which is then woken.
	 */
	public void windowCreated(int windowID) {
		if (parentPeerID == -1) {
			parentPeerID = windowID;
		}

		if (browser == null) {
			window = winManager.getBrowserWindow(windowID);
		} else {
			JRexCanvas canvas = winManager.getBrowser(windowID);
			canvas.addProgressListener(browser);
			browser.setJRexCanvas(canvas);
			
			synchronized (canvasGetterLock) {
				canvasGetterLock.notifyAll();
			}
		}
	}

	/**
	 * Synchronized so only one browser waits for a tab at a time, because windowCreated delivers
	 * to whichever browser is stored in the field. An interrupt ends the wait early and leaves the
	 * browser without a canvas.
	 */
	public synchronized void acquireCanvas(JRexBrowser browser) {
		this.browser = browser;
		winManager.openNewTab(parentPeerID, null, 0);

		synchronized (canvasGetterLock) {
			while (!this.browser.hasJRexCanvas()) {
				try {
					canvasGetterLock.wait();
				} catch (InterruptedException ie) {
					log.debug("Interrupted!!!");
					break;
				}
			}
		}
	}
}
