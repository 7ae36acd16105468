package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.lang.reflect.Field;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;

/**
 * A window which encapsulates the program logo screen when the program loads.
 * Contains an image label and a label for the version number/copyright
 *
 */
public class SplashScreen extends JWindow implements FieldToComponentMapper {
	
    /** Logger for this class */
    private static Category log = Category.getInstance(SplashScreen.class.getName());
    
    /**
     * The most recently constructed splash screen, or null once it has been disposed. Static
     * callers reach it through sendMessage.
     */
    private static SplashScreen instance;
    private JLabel lblCopyright;
    private JLabel lblMessage;
    private JLabel lblImage;
    
	/**
	 * default constructor
	 */
	public SplashScreen() {
        JPanel pnlMain = new JPanel();
        pnlMain.setBackground(new Color(47, 45, 95));
	    // Each new splash replaces the reference, so messages always go to the newest one.
	    instance = this;
	
	    this.getContentPane().setBackground(new Color(255, 255, 255));
	    
	    lblImage = new JLabel(Media.splashScreen); 
		lblImage.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 0), BorderFactory.createLineBorder(new Color(47, 45, 95))));
	    
		lblCopyright = new JLabel("version " + Settings.getProperties().getProperty("Version") + " - " + Settings.getEditionAsString() + " edition;  " + "\u00A9" + " copyright 2002-2005 Example Corp");
        lblCopyright.setBorder(new EmptyBorder(new Insets(2, 10, 2, 10)));
        lblCopyright.setForeground(Color.white);
        lblCopyright.setHorizontalAlignment(SwingConstants.CENTER);
	    
        lblMessage = new JLabel("Loading screen-scraper . . .");
        lblMessage.setBorder(new EmptyBorder(new Insets(2, 10, 2, 10)));
        lblMessage.setForeground(Color.white);
        lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
        
        getContentPane().add(pnlMain, BorderLayout.CENTER);
        
        // Brew up the GUI of the splash panel
        try {
            // ALE places the labels into pnlMain through mapToComponent. A layout failure is only
            // logged and the window is still packed and shown.
            ALE.brew(Settings.getALEFilePath(), "SplashScreen", this, pnlMain);
        }
        catch(Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
        }
        
        // Packing first fixes the window size, which centering needs.
        pack();
        setLocation(General.getCenteredPoint(this));
	}
	
	/**
	 * sets the icon used on the splash screen
	 * @param image
	 */
	public void setSplashImage(ImageIcon image) {
		// A null image leaves the current icon in place.
		if(image == null)
			return;
        
		lblImage.setIcon(image);
	}
	
	/**
	 * sets the message on the label
	 * @param m
	 */
	public void setMessage(String m) {
		lblMessage.setText(m);
	}
	
	/**
	 * sends the message to the current splash screen, if there is one
	 * @param m
	 */
	public static void sendMessage(String m) {
    	// Does nothing when no splash exists or after it was disposed.
    	if(instance != null)
    		instance.setMessage(m);
    }
	
	public static SplashScreen getSplash() {
    	return instance;
    }
    
    public void dispose() {
    	// Cleared before disposing so that later sendMessage calls become no-ops.
    	instance = null;
    	super.dispose();
    }
    
    /* (non-Javadoc)
     * @see jfd.ale.FieldToComponentMapper#mapToComponent(java.lang.reflect.Field)
     */
    public Component mapToComponent(Field field) throws Exception {
        // Fields handed over by ALE must hold Components, or the cast throws.
        Component component = (Component)field.get(this);
        return component;
    }
}
