package com.garvotra.util;

import com.garvotra.Settings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.tools.ant.types.Path;

public class Updater {

	public static Logger log = Logger.getLogger(Updater.class);

	public static final String UPDATE_DIRECTORY = "update"; 
	public static final String UPDATE_FILE = "update.zip"; 

	private static String WORKING_DIR = null;

	/**
	 * Properties.
	 */
	private static Properties properties = null;
	private static String propertiesFilePath = "resource/conf/screen-scraper.properties";
	private static boolean loaded = false;

	

	/**
	 * Perform the actual update. This method could be invoked in one of 2
	 * ways - either as a standalone process that gets launched using the
	 * main method, or it could be invoked locally just by calling the
	 * update method directly.
	 *
	 * @param updateFile    The update file
	 * @param workingDir    The working directory
	 * @param versionNumber The version of ss being installed
	 * @param isStandAlone  True if running as a separate process
	 */
	public void update(File updateFile, String workingDir, String versionNumber, boolean isStandAlone) {
		if(isStandAlone) {
			// Show a message dialog while the update is installed
			new UpdaterMessageDialog();
			// Wait ten seconds before starting
			try { Thread.currentThread(); Thread.sleep(10000); } catch(Exception e) {}
		}
		
		System.out.println("Performing the update.");
		try { System.out.println("Update file: " + updateFile.getCanonicalPath()); } catch(Exception e) {}
		System.out.println("Working dir: " + workingDir);
		System.out.println("Version number: " + versionNumber);
		
		WORKING_DIR = workingDir;
		
		// Unzip the file
		try {
			System.out.println("Unzipping the file.");
			FileUtils.unzipFile(updateFile);
			System.out.println("Done unzipping the file.");
		} catch(IOException ioe) {
			System.err.println("Error: " + ioe.getMessage());
			if(isStandAlone)
				System.exit(1);
			return;
		}
		
		// Delete the zip
		System.out.println("Deleting the file.");
		FileUtils.deleteFile(updateFile);
		System.out.println("Done deleting the file.");

		// Copy all of the unzipped files to the installation directory
		System.out.println("Copying the contents of the update dir.");
		FileUtils.copyDir(new File(workingDir + UPDATE_DIRECTORY), new File(workingDir));
		System.out.println("Done copying the contents of the update dir.");
		
		// Delete all the unzipped files
		File updateDir = new File(workingDir + UPDATE_DIRECTORY);
		FileUtils.deleteDir(updateDir);
		updateDir.mkdir(); // Create the directory, but the method above blows it away

		// Set the new version number
		getProperties().setProperty("Version", versionNumber);
		save();
		
		// Stop the app, if this update wasn't performed from within ss.
		if(isStandAlone)
			System.exit(0);
	}

	/**
	 * Launch the {@link com.garvotra.util.Updater Updater} by spawning
	 * a new process.
	 * 
	 * @param updateFile    The update file
	 * @param workingDir    The working directory
	 * @param versionNumber The version of ss being installed
	 */
	public static void launchUpdater(File updateFile, String workingDir, String versionNumber) {
		JavaLauncher updaterLauncher = new JavaLauncher();
		updaterLauncher.setClassname("com.garvotra.util.Updater");
		updaterLauncher.setFork(true);
		Path classpath = new Path(updaterLauncher.getProject());
		classpath.setPath(workingDir + "updater.jar");
		updaterLauncher.setClasspath(classpath);
		System.out.println("Classpath: " + classpath);
		updaterLauncher.setDir(new File("."));
	
		try {
			updaterLauncher.setArgs("\"" + updateFile.getCanonicalPath() + "\" " + "\"" + workingDir + "\" " + "\"" + versionNumber + "\" ");
		} catch(Exception e) {
			System.err.println("Exception: " + e.getMessage());
		}
	
		updaterLauncher.setSpawn(true);
		// execute
		updaterLauncher.setNewenvironment(true);
		updaterLauncher.execute();
		
	}
	


	public static void load() {
		try {
			properties = new Properties();
			loaded = false;
			try (FileInputStream in = new FileInputStream(new File(WORKING_DIR + propertiesFilePath))) {
				properties.load(in);
			}
			loaded = true;
		} catch (Exception e) {
			log.error("An error occurred while loading the properties file.  "
					+ "The error was: " + e.getMessage());
		}
	}

	public static void save() {
		try {
			if (!loaded) {
				log.error("The properties file was not loaded, so it will not be saved.");
				return;
			}
			try (FileOutputStream out = new FileOutputStream(new File(WORKING_DIR + propertiesFilePath))) {
				properties.store(out, "This file is manipulated by screen-scraper. Edit it manually at your own risk!");
			}
		} catch (Exception e) {
			log.error("An error occurred while saving the properties file.  "
					+ "The error was: " + e.getMessage());
		}
	}

	public static Properties getProperties() {
		if (properties == null) {
			load();
		}
		return properties;
	}

	private class UpdaterMessageDialog extends JDialog {
		
		/**
		 * The label shown in the status.
		 */
		private JLabel lblStatus = null;

		/**
		 * Construct a new UpdaterMessageDialog.
		 */
		public UpdaterMessageDialog() {
			setSize(new Dimension(300, 125));
			setResizable(false);
			setTitle("Installing update...");
			lblStatus = new JLabel("Installing the update. Please don't launch screen-scraper until this message disappears.", SwingConstants.CENTER);
			lblStatus.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			getContentPane().add(lblStatus);
			pack();
			setVisible(true);
			setLocation(getCenteredPoint(this));
		}
	}

	/**
	 * Get the point where the given component would need to be
	 * positioned to be vertically and horizontally centered.
	 * @param component the component
	 * @return the point where the given component would need to be
	 * positioned to be vertically and horizontally centered
	 */
	public static Point getCenteredPoint(Component component) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = component.getSize();
		return new Point((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
	}

	/**
	 * Perform the update within the running application if an update
	 * file is present in the update directory.
	 */
	public void handleLocalUpdate() {
		// Check for the update
		File updateFile = new File(General.WORKING_DIR + "update" + File.separator + "update.zip");
		new File(General.WORKING_DIR + "update").mkdir(); // If the directory doesn't exist
		if(!updateFile.exists()) {
			return;
		}
		// ... perform the update
		update(updateFile, General.WORKING_DIR, Settings.getProperties().getProperty("Version"), false);
	}


	public static void main(String args[]) {
		
		String updateFile = args[0];
		String workingDir = args[1];
		String versionNumber = args[2];

		PropertyConfigurator.configure(workingDir + "resource/conf/log4j.properties");
		Updater updater = new Updater();
		updater.update(new File(updateFile), workingDir, versionNumber, true);
		
	}

}
