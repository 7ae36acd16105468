/*
 * Represents one scraping-session log file in the log folder under the working directory, with
 * static helpers to list, size, read, tail and delete those files. getLogNames lists and sorts the
 * folder's file names through the nested filter, and getScrapingSessionServerLogs wraps each name
 * in an instance that parses the session name and start time from it. Each per-file helper first
 * resolves the caller's name through getLogFile, which gives null for paths outside the folder,
 * and turns that null into its own fallback result.
 */
package com.garvotra.server;

import com.garvotra.Settings;
import com.garvotra.util.General;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Category;

public class ScrapingSessionServerLog
{
	public static Category log = Category.getInstance(ScrapingSessionServerLog.class.getName());
	
	private String scrapingSessionName = null;
	private long scrapingSessionStartTime = -1;
	private String logFileName = null;
	
	/**
	 * Expects names like "MySession.1700000000000.log": parts[0] becomes the session name and
	 * parts[1] the start time in milliseconds. With no dot the start time stays -1. A non-numeric
	 * second part also leaves the start time at -1.
	 */
	public ScrapingSessionServerLog(String scrapingSessionLogName)
	{
		this.logFileName = scrapingSessionLogName;
		
		// split takes a regular expression, so the dot is escaped to split on literal dots;
		// "A.123.log" gives three parts and only the first two are used.
		String[] parts = scrapingSessionLogName.split("\\.");
		
		// A name made only of dots, such as "..", splits into an empty array because trailing
		// empty strings are dropped, so the session name can stay null.
		if(parts.length > 0)
		{
			this.scrapingSessionName = parts[0];
		}
		
		if(parts.length > 1)
		{
			try
			{
				this.scrapingSessionStartTime = Long.parseLong(parts[1]);
			}
			catch(NumberFormatException e)
			{
				this.scrapingSessionStartTime = -1;
			}
		}
	}
	
	public String getScrapingSessionName()
	{
		return this.scrapingSessionName;
	}
	
	public long getScrapingSessionStartTime()
	{
		return this.scrapingSessionStartTime;
	}
	
	public String getLogFileName()
	{
		return this.logFileName;
	}
	
	public String getLogFileNameURLEncoded()
	{
		if(getLogFileName() == null)
		{
			return null;
		}
		else
		{
			// The name is encoded with the configured default character set, for use where the
			// file name has to travel inside a URL.
			return General.encode(this.logFileName, Settings.getDefaultCharacterSet());
		}
	}
	
	public String getScrapingSessionStartTimeFormatted()
	{
		try
		{
			// A start time of -1 is not special-cased here and formats as a date just before the
			// epoch; only an exception thrown while formatting leads to the empty string.
			return DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.MEDIUM).format(new Date(getScrapingSessionStartTime()));
		}
		catch(Exception e)
		{
			return "";
		}
	}
	
	public static String getLogFolderPath()
	{
		// The trailing slash lets getLogFile append a bare file name directly.
		return General.WORKING_DIR + "log/";
	}
	
	/**
	 * Returns a raw list of ScrapingSessionServerLog in the sorted order from getLogNames, and an
	 * empty list when the log folder is missing.
	 */
	public static ArrayList getScrapingSessionServerLogs()
	{
		String[] logNames = getLogNames();
		ArrayList logs = new ArrayList();
		
		if(logNames == null)
		{
			return logs;
		}
		
		for(int i = 0; i < logNames.length; i++)
		{
			ScrapingSessionServerLog serverLog = new ScrapingSessionServerLog(logNames[i]);
			logs.add(serverLog);
		}
		
		return logs;
	}
	
	/**
	 * Names sort lexicographically, so logs of one session whose start times have equal digit
	 * counts come out in chronological order; null means the folder is missing or is not a
	 * directory.
	 */
	public static String[] getLogNames()
	{
		File logDir = new File(getLogFolderPath());
		
		if(logDir.exists() && logDir.isDirectory())
		{
			String[] files = logDir.list(new ScrapingSessionLogFilenameFilter());
			Arrays.sort(files);
			
			return files;
		}
		
		return null;
	}
	
	/**
	 * Rejects empty names and three fixed names; any other entry in the folder, including
	 * subdirectories, is accepted.
	 */
	private static class ScrapingSessionLogFilenameFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			if(name == null || name.length() < 1)
			{
				return false;
			}
			
			if("tidy.log".equals(name) || "error.log".equals(name) || "CVS".equals(name))
			{
				return false;
			}
			
			return true;
		}
	}
	
	private static File getLogFile(String filename)
	{
		File file = new File(getLogFolderPath() + filename);

		try
		{
			// The separator is appended so that a sibling folder whose name merely begins with
			// "log", such as "log2", cannot pass the prefix test.
			String folderPath = new File(getLogFolderPath()).getCanonicalPath() + File.separator;

			// Comparing canonical paths resolves ".." segments and symbolic links first, so a name
			// like "../x" that ends up outside the log folder yields null.
			if (file.getCanonicalPath().startsWith(folderPath))
			{
				return file;
			}
		}
		catch (IOException e)
		{
			log.error("Couldn't resolve log file: " + filename);
		}

		return null;
	}
	
	public static long getLogSize(String filename)
			throws IOException
	{
		File file = getLogFile(filename);

		if (file == null)
		{
			// A name outside the log folder reports size 0, the same as File.length gives for a
			// missing file.
			return 0;
		}

		return file.length();
	}
	
	/**
	 * Three outcomes: the whole file as text in the platform default charset, an empty string if
	 * reading fails, or a fixed apology when the file is outside the folder, missing or
	 * unreadable.
	 */
	public static String getLog(String filename)
	{
		File file = getLogFile(filename);

		if (file != null && file.exists() && file.canRead())
		{
			try (RandomAccessFile logFile = new RandomAccessFile(file, "r"))
			{
				long size = logFile.length();
				byte[] content = new byte[(int) size];

				logFile.readFully(content);

				return new String(content);
			}
			catch (Exception ex)
			{
				return "";
			}
		}
		
		return "Sorry, the log file can't be found.";
	}
	
	/**
	 * With start true, reads up to lines lines from the top; with start false, reads the last
	 * lines lines. Each line gets "\n" appended, and a read failure gives null rather than the
	 * empty string of the other getLog.
	 */
	public static String getLog(String filename, boolean start, int lines)
	{
		File file = getLogFile(filename);

		if (file != null && file.exists() && file.canRead())
		{
			try (RandomAccessFile logFile = new RandomAccessFile(file, "r"))
			{
				StringBuffer sb = new StringBuffer();

				// when not reading from the top, seek to the start of the last lines
				if (!start)
				{
					ArrayList linePositions = new ArrayList();
					String line = "";

					do
					{
						// The pointer is recorded before each read, including once more at end of
						// file, so a file of N lines gives N+1 positions.
						linePositions.add(new Long(logFile.getFilePointer()));
					}
					while (( line = logFile.readLine() ) != null);

					int firstLine;

					if (lines >= linePositions.size())
					{
						firstLine = 0;
					}
					else
					{
						// With 10 lines and lines = 3 there are 11 positions, so firstLine = 11 -
						// 3 - 1 = 7, the start of the eighth line, and lines eight to ten are
						// read.
						firstLine = linePositions.size() - lines - 1;
					}

					logFile.seek(((Long) linePositions.get(firstLine)).longValue());
				}

				for (int i = 0; i < lines; i++)
				{
					// RandomAccessFile.readLine turns each byte into one char, so multi-byte
					// characters are not decoded as in the whole-file getLog.
					String line = logFile.readLine();

					if (line == null)
					{
						break;
					}
					else
					{
						sb.append(line).append("\n");
					}
				}

				return sb.toString();
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		
		return "Sorry, the log file can't be found.";
	}
	
	/**
	 * Deletes the named file plus every file in the folder whose name contains that name, such as
	 * "A.log.1" for "A.log". Returns true if at least one delete succeeded.
	 */
	public static boolean removeLog(String filename)
	{
		File mainLogFile = getLogFile(filename);
		
		if(mainLogFile == null || !mainLogFile.exists())
		{
			return false;
		}
		
		File logFolder = new File(getLogFolderPath());
		
		HashSet<File> filesToBeDeleted = new HashSet<File>();
		
		for(int i = 0; i < logFolder.listFiles().length; i++)
		{
			File tmpLogFile = logFolder.listFiles()[i];
			String tmpLogFileName = tmpLogFile.getName();
			
			// The named file contains its own name, so it is also in the set; the set keeps each
			// file only once.
			if(tmpLogFileName.indexOf(filename) != -1)
			{
				filesToBeDeleted.add(tmpLogFile);
			}
		}
		
		// All matches are collected before anything is deleted, so the deletes do not change the
		// listing being walked.
		boolean deleteSucceeded = mainLogFile.delete();
		
		for(File tmpLogFile: filesToBeDeleted)
		{
			if(tmpLogFile.delete())
			{
				deleteSucceeded = true;
			}
		}
		
		if (!deleteSucceeded)
		{
			log.error("Couldn't delete: " + mainLogFile.getPath());
		}
		
		return deleteSucceeded;
	}
}
