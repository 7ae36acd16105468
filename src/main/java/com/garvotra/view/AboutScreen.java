package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
 * Shows a splash screen with the version, edition, copyright and
 * licensing info. Clicking it closes it.
 * <br/><br/>
 * The splash image comes from <code>Media</code>.
 * @see com.garvotra.util.Media
 * @see jfd.ale.ALE
 */
public class AboutScreen extends JWindow implements FieldToComponentMapper {
   /**
    * Shared by all instances and written to only when the layout step fails.
    */
   private static Category log = Category.getInstance(AboutScreen.class.getName());

   private JLabel lblCopyright;
   private JLabel lblURL;
   private JLabel lblLicensed;
   private JLabel lblClickToClose;
   /**
    * Kept as a field so setSplashImage can replace its icon after construction.
    */
   private JLabel lblImage = null;

	/**
	 * Default constructor.
	 */
	public AboutScreen() {
      JPanel pnlMain = new JPanel();
      pnlMain.setBackground(new Color(47, 45, 95));

      lblImage = new JLabel(Media.splashScreen);
      // Outer empty border leaves a 1-pixel margin on the top, left and bottom but none on the
      // right, around a line border in the panel colour.
      lblImage.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 0), BorderFactory.createLineBorder(new Color(47, 45, 95))));

      // Generate all of the labels that are placed on the image.
      String copy = "";
      copy = "version " + Settings.getProperties().getProperty("Version") + " - " + Settings.getEditionAsString() + " edition; \u00a9 copyright 2002-" + General.getCurrentYear() + " Example Corp";
      lblCopyright = new JLabel(copy);
      lblCopyright.setForeground(Color.white);
      lblCopyright.setBorder(new EmptyBorder(new Insets(2, 10 ,2, 10)));
      lblCopyright.setHorizontalAlignment(SwingConstants.CENTER);

      lblURL = new JLabel("www.vendor.example/product");
      lblURL.setBorder(new EmptyBorder(new Insets(2 ,10, 2, 10)));
      lblURL.setForeground(Color.white);
      lblURL.setHorizontalAlignment(SwingConstants.CENTER);

      String email = BScrapingSession.getLE();
      // A null, empty or whitespace-only value such as "  " counts as unlicensed and selects the
      // second message.
      if (email != null && email.trim().length() >= 1) {
         lblLicensed = new JLabel("Licensed to: " + email);
      } else {
         lblLicensed = new JLabel("This instance of screen-scraper is not yet licensed.");
      }
      lblLicensed.setBorder(new EmptyBorder(new Insets(2 ,10, 2, 10)));
      lblLicensed.setForeground(Color.white);
      lblLicensed.setHorizontalAlignment(SwingConstants.CENTER);

      lblClickToClose = new JLabel("click to close");
      lblClickToClose.setBorder(new EmptyBorder(new Insets(2 ,10, 2, 10)));
      lblClickToClose.setForeground(Color.white);
      lblClickToClose.setHorizontalAlignment(SwingConstants.CENTER);

      addMouseListener(
         new MouseAdapter() {
            public void mousePressed(MouseEvent mouseEvent) {
               General.showDefaultCursor(AboutScreen.this);
               dispose();
            }
         }
      );

      getContentPane().add(pnlMain, BorderLayout.CENTER);

      // A layout failure is only logged, so the window is still packed and centered even if the
      // labels were never placed.
      try {
         ALE.brew(Settings.getALEFilePath(), "AboutScreen", this, pnlMain);
      } catch (Exception e) {
         log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
      }

      pack();
      setLocation(General.getCenteredPoint(this));
   }

   /**
    * Allows the default splash image that comes with screen-scraper
    * to be changed.
    *
    * @param image The new splash image.
    */
   public void setSplashImage(ImageIcon image) {
      // A null image is ignored, and the current picture stays.
      if (image == null) return;
      lblImage.setIcon(image);
   }

   public void dispose() {
      super.dispose();
   }

   // Implementation of FieldToComponentMapper
   public Component mapToComponent(Field field) throws Exception {
      // Returns the object held in the given field of this window; the cast throws if that field
      // does not hold a Component.
      return (Component)field.get(this);
   }
}
