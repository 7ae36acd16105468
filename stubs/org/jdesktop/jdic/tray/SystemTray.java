/*
 * Stand-in for JDIC's system tray (org.jdesktop.jdic.tray.SystemTray), which no Maven Central
 * coordinate serves (it also needed a native library). Written from its caller,
 * scraper/ScrapingServer.ServerSysTrayMenu. It hands on to java.awt.SystemTray; when the
 * environment is headless or has no system tray, adding an icon does nothing.
 */
package org.jdesktop.jdic.tray;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;

import org.apache.log4j.Logger;

public class SystemTray
{
    private static Logger log = Logger.getLogger(SystemTray.class);

    private static final SystemTray defaultSystemTray = new SystemTray();

    private SystemTray()
    {
    }

    public static SystemTray getDefaultSystemTray()
    {
        return defaultSystemTray;
    }

    /**
     * Shows the icon in the desktop's system tray, where there is one.
     */
    public void addTrayIcon(TrayIcon trayIcon)
    {
        if (GraphicsEnvironment.isHeadless() || !java.awt.SystemTray.isSupported()) {
            return;
        }
        try {
            java.awt.SystemTray.getSystemTray().add(trayIcon.toAWTTrayIcon());
        }
        catch (AWTException e) {
            log.warn("The system tray refused the icon: " + e.getMessage());
        }
    }
}
