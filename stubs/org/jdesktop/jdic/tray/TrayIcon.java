/*
 * Stand-in for JDIC's tray icon (org.jdesktop.jdic.tray.TrayIcon), which no Maven Central
 * coordinate serves (it also needed a native library). Written from its caller,
 * scraper/ScrapingServer.ServerSysTrayMenu: an icon with a tooltip and a Swing popup menu. It
 * hands on to java.awt.TrayIcon when the icon is added to the SystemTray; the Swing menu is shown
 * on the tray icon's popup trigger.
 */
package org.jdesktop.jdic.tray;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public class TrayIcon
{
    private final Icon icon;
    private final String caption;
    private final JPopupMenu popup;
    private boolean iconAutoSize;

    /** The AWT icon this one hands on to, made when added to the tray. */
    private java.awt.TrayIcon awtTrayIcon;

    public TrayIcon(Icon icon, String caption, JPopupMenu popup)
    {
        this.icon = icon;
        this.caption = caption;
        this.popup = popup;
    }

    /**
     * Whether the icon is scaled to the size the tray gives it.
     */
    public void setIconAutoSize(boolean autoSize)
    {
        this.iconAutoSize = autoSize;
        if (awtTrayIcon != null) {
            awtTrayIcon.setImageAutoSize(autoSize);
        }
    }

    /**
     * Makes the AWT tray icon; only called when the AWT system tray is supported.
     */
    java.awt.TrayIcon toAWTTrayIcon()
    {
        if (awtTrayIcon == null) {
            awtTrayIcon = new java.awt.TrayIcon(toImage(icon), caption);
            awtTrayIcon.setImageAutoSize(iconAutoSize);
            if (popup != null) {
                awtTrayIcon.addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent e) {
                        maybeShowPopup(e);
                    }

                    public void mouseReleased(MouseEvent e) {
                        maybeShowPopup(e);
                    }
                });
            }
        }
        return awtTrayIcon;
    }

    private void maybeShowPopup(MouseEvent e)
    {
        if (e.isPopupTrigger()) {
            // The menu has no owning component: it is placed at the pointer on the screen.
            popup.setLocation(e.getXOnScreen(), e.getYOnScreen());
            popup.setInvoker(popup);
            popup.setVisible(true);
        }
    }

    private static Image toImage(Icon icon)
    {
        if ((icon instanceof ImageIcon) && (((ImageIcon) icon).getImage() != null) && (icon.getIconWidth() > 0)) {
            return ((ImageIcon) icon).getImage();
        }
        int width = (icon != null && icon.getIconWidth() > 0) ? icon.getIconWidth() : 16;
        int height = (icon != null && icon.getIconHeight() > 0) ? icon.getIconHeight() : 16;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (icon != null && icon.getIconWidth() > 0) {
            Graphics g = image.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
        }
        return image;
    }
}
