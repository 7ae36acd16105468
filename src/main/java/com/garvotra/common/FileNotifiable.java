/*
 * Writes log lines to a file under the working directory's log folder, filtered by a numeric level
 * and rotated by size. The constructor leaves the writer null when OutputLogFiles is absent or
 * "false", and every later write is then a no-op. writeLogLine is synchronized. Before each write
 * it reopens a deleted file and rotates the file once it passes the configured size in megabytes.
 */
package com.garvotra.common;

import com.garvotra.Settings;
import com.garvotra.util.General;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.log4j.Category;

public class FileNotifiable implements Notifiable {
    
    public static Category log = Category.getInstance(FileNotifiable.class.getName());
    
    private BufferedWriter writer = null;
	/**
	 * Threshold where 1 is debug, 2 is info, 3 is warn and 4 is error. A message is written when
	 * this value is at or below its level's number.
	 */
	private int loggingLevel = 1;
	private File logFile = null;
	private String characterSet = null;
    
	public FileNotifiable(String logFileName, String characterSet) {
		//  If Logging is turned off in the properties file, return
		//  so we don't log!
		if (Settings.getProperties().getProperty("OutputLogFiles") == null ||
			Settings.getProperties().getProperty("OutputLogFiles").equals("false")) {
			return;
		}

		this.characterSet = characterSet;
		setLogFile(new File(General.WORKING_DIR + "log" + File.separator + logFileName));
	
		// Generate the file and the bufferedWriter
		generateAndSetBufferedWriter();
	}

	/**
	 * FileOutputStream without append truncates an existing file. IOException, including an
	 * unknown character set, is swallowed and leaves writer as it was.
	 */
	private void generateAndSetBufferedWriter() {
		try {
			// If it doesn't exist, this will create it automatically
			getLogFile().getParentFile().mkdirs();
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getLogFile()), characterSet));
		}
		catch (IOException ioe) {
		}
	}
    
	public synchronized void writeLogLine(String line) {
		if (writer == null) {
			return;
		}
		
		// If the log file has been deleted / not created, create it again
		if (!getLogFile().exists()) {
			closeLog();
			generateAndSetBufferedWriter();
		}

		// The setting is in megabytes; 1048576 converts it to bytes.
		if (logFile.length() > (Settings.getMaxScrapingSessionLogFileSize() * 1048576L)) {
			rotateLogFiles();
		}
		
		try {
			writer.write(line + General.CRLF);
			writer.flush();
		}
		catch (IOException ioe) { 
		}
	}
 
	/**
	 * Finds the highest numeric suffix among files whose names contain the log name, then renames
	 * from the top down so nothing is overwritten. With session.log, session.log.1 and
	 * session.log.2, .2 becomes .3, .1 becomes .2, and the live file becomes .1 before a fresh
	 * file is opened.
	 */
	private void rotateLogFiles() {
		// Close the existing log
		closeLog();
		
		// Check how many other log files, if any, that I have
		File logFolder = getLogFile().getParentFile();
		
		int highestSequence = 0;
		
		for (int i=0; i < logFolder.listFiles().length; i++) {
			File tmpLogFile = logFolder.listFiles()[i];
			
			String tmpLogFileName = tmpLogFile.getName();
			if (tmpLogFileName.indexOf(getLogFileName()) != -1) {
				String suffix = tmpLogFileName.substring(tmpLogFileName.lastIndexOf(".") + 1);
				if (General.isInt(suffix)) {
					try {
						int candidateHighestSequence = Integer.parseInt(suffix);
						
						if (candidateHighestSequence > highestSequence) {
							highestSequence = candidateHighestSequence;
						}
					}
					catch (Exception e) {
					}
				}
			}
		}
		
		// Go backwards and rename all log files
		// e.g. rename session.log.3 to session.log.4
		for (int i=highestSequence; i >= 0; i--) {
			File tmpLogFile = new File(getLogFile().getAbsolutePath() + "." + i);
			tmpLogFile.renameTo(new File(getLogFile().getAbsolutePath() + "." + (i + 1)));
		}
		
		getLogFile().renameTo(new File(getLogFile().getAbsolutePath() + ".1"));
		new File(getLogFile().getAbsolutePath() + ".1");
		generateAndSetBufferedWriter();
		
	}
	
	public void closeLog() {
		if (writer == null) {
			return;
		}
		
		try {
			writer.close();
		}
		catch (IOException ioe) {
			log.error("A problem occurred while closing the log for a scraping session.");
		}		
	}

	private File getLogFile() {
		return logFile;
	}

	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}

	public String getLogFileName() {
		if (getLogFile() == null) {
			return null;
		}
		
		return getLogFile().getName();
	}

	public int getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(int loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public void log(String message) {
		logDebug(message);
	}
	
	public void logDebug(String message) {
		if (getLoggingLevel() <= 1) {
			writeLogLine(message);
		}
		

	}

	public void logInfo(String message) {
		if (getLoggingLevel() <= 2) {
			writeLogLine(message);
		}
	}
	
	public void logWarn(String message) {
		if (getLoggingLevel() <= 3) {
			writeLogLine(message);
		}
	}

	public void logError(String message) {
		if (getLoggingLevel() <= 4) {
			writeLogLine(message);
		}
	}	    
}
