package com.garvotra.util;

import com.garvotra.Settings;
import com.garvotra.common.MemoryTracker;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Category;

/**
 * An object for accessing exposed screen-scraper functionality.
 */
public class ScrapingUtil {
	private static Category log = Category.getInstance(ScrapingUtil.class.getName());	
	
	/**
	 * The session that this ScrapingUtil belongs to.
	 */
	private ScrapingSession scrapingSession = null;
	

	/**
	 * Create a new ScrapingUtil.
	 * 
	 * @param scrapingSession The session that the object belongs to
	 */
	public ScrapingUtil(ScrapingSession scrapingSession) {
		setScrapingSession(scrapingSession);
	}

	// -------------------------------------------------------------------------
	// Getters and setters
	// -------------------------------------------------------------------------

	/**
	 * Get the session that the object belongs to.
	 * 
	 * @return the session that the object belongs to
	 */
	private ScrapingSession getScrapingSession() {
		return scrapingSession;
	}

	/**
	 * The edition the session was made with; without a session (a script run from the command
	 * line) the edition of this installation.
	 */
	private int getOriginatorEdition() {
		if (getScrapingSession() == null)
			return Settings.getEdition();
		return getScrapingSession().getOriginatorEdition();
	}

	/**
	 * The name of the session, for messages; null without a session.
	 */
	private String getScrapingSessionName() {
		if (getScrapingSession() == null)
			return null;
		return getScrapingSession().getName();
	}

	/**
	 * Set the session that the object belongs to.
	 * 
	 * @param scrapingSession the session that the object belongs to
	 */
	private void setScrapingSession(ScrapingSession scrapingSession) {
		this.scrapingSession = scrapingSession;
	}
	
	
	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------
	
	/**
	 * Change the format of a date. This method uses SimpleDateFormat
	 * patterns for parsing and formatting the date. If any argument is
	 * null or empty, the date is returned unchanged.
	 * 
	 * @param date The date 
	 * @param dateFormatFrom The format of the date being passed in 
	 * @param dateFormatTo The format you want the date to be in 
	 */
	public String reformatDate(String date, String dateFormatFrom,
			String dateFormatTo) throws Exception {
		if(!Settings.isActionAllowed(1, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"reformatDate\" method is not available in this edition of screen-scraper.");
		if (date == null || date.length() < 1 || dateFormatFrom == null
				|| dateFormatFrom.length() < 1 || dateFormatTo == null
				|| dateFormatTo.length() < 1) {
			return date;
		} else {
			// Get the SimpleDateFormat from which to parse the date
			SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat(
					dateFormatFrom);
			Date parsedDate = null;
			// First parse the date, then format
			try {
				parsedDate = simpleDateFormatFrom.parse(date);
			} catch (ParseException pe) {
				throw new Exception("An error occurred while parsing the date \""
						+ date
						+ "\" using the pattern \""
						+ dateFormatFrom
						+ "\". The error message was: "
						+ pe.getMessage() + ".");
			}
			// Get the SimpleDateFormat to which to convert the date
			SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat(
					dateFormatTo);
			String formattedDate = null;
			try {
				formattedDate = simpleDateFormatTo.format(parsedDate);
				return formattedDate;
			} catch (Exception e) {
				throw new Exception("An error occurred while converting the date \""
						+ date
						+ "\" to the format \""
						+ dateFormatTo
						+ "\". The error message was: "
						+ e.getMessage() + ".");
			}
		}
	}
	
	/**
	 * Change the format of a date by sending it to a remote date conversion
	 * service. If any argument is null or empty, the date is returned
	 * unchanged.
	 * 
	 * @param date The date 
	 * @param dateFormatTo The format you want the date to be in 
	 */
	public String reformatDate(String date, String dateFormatTo) throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"reformatDate\" method is not available in this edition of screen-scraper.");
		if (date == null || date.length() < 1 || dateFormatTo == null || dateFormatTo.length() < 1) {
			return date;
		} else {
			dateFormatTo = URLEncoder.encode(dateFormatTo, "UTF-8");
			date = URLEncoder.encode(date, "UTF-8");
			String url = "https://www.dateservice.example/util/strtotime.php?date_time=" + date + "&output=text&format=" + dateFormatTo;
			String formattedDate = General.makeGETRequest(url);
			return formattedDate;
		}
	}
	
	/**
	 * Get the height in pixels of the given image.
	 * 
	 * @param imageFile The path of the image file
	 * @return The height in pixels of the given image
	 */
	public int getImageHeight(String imageFile) throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"getImageHeight\" method is not available in this edition of screen-scraper.");
		return FileUtils.getImageHeight(imageFile);
	}
	
	/**
	 * Get the width in pixels of the given image.
	 * 
	 * @param imageFile The path of the image file
	 * @return The width in pixels of the given image
	 */
	public int getImageWidth(String imageFile) throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"getImageWidth\" method is not available in this edition of screen-scraper.");
		return FileUtils.getImageWidth(imageFile);
	}
	
	/**
	 * Get the maximum amount of memory allocated to the Java heap.
	 * 
	 * @return The maximum size of the Java heap
	 */
	public int getMaximumMemoryAllocation() throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"getMaximumMemoryAllocation\" method is not available in this edition of screen-scraper.");
		return Settings.getMaximumMemoryAllocation();
	}
	
	/**
	 * Get the average amount of memory used, rounded to an integer.
	 * 
	 * @return The average memory usage
	 */
	public int getMemoryUsage() throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"getMemoryUsage\" method is not available in this edition of screen-scraper.");
		return Math.round(MemoryTracker.getInstance().getAverageMemoryUsage());
	}

	
	/**
	 * Causes the scraping session to pause for a certain number of milliseconds before continuing.  
	 * 
	 * @param ms the number of milliseconds for which to pause
	 */
	public void pause(long ms) throws Exception {
		if(!Settings.isActionAllowed(1, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"pause\" method is not available in this edition of screen-scraper.");
		Thread.currentThread();
		Thread.sleep(ms);
	}
	
	/**
	 * Creates a thumbnail out of an image file with the given width.
	 * 
	 * @param origLocation The full path of the original image file
	 * @param thumbnailLocation The full path of the thumbnail to be created
	 * @param maxWidth The width of the thumbnail
	 * @param deleteOrig True if the original image file should be deleted upon conversion, false if it should not
	 */
	public void resizeImageFixWidth(String origLocation, String thumbnailLocation, int maxWidth, boolean deleteOrig) throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"resizeImageFixWidth\" method is not available in this edition of screen-scraper.");
		FileUtils.resizeImage(origLocation, thumbnailLocation, maxWidth, -1, deleteOrig);
	}
	
	/**
	 * Creates a thumbnail out of an image file with the given height.
	 * 
	 * @param origLocation The full path of the original image file
	 * @param thumbnailLocation The full path of the thumbnail to be created
	 * @param maxHeight The height of the thumbnail
	 * @param deleteOrig True if the original image file should be deleted upon conversion, false if it should not
	 */
	public void resizeImageFixHeight(String origLocation, String thumbnailLocation, int maxHeight, boolean deleteOrig) throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"resizeImageFixHeight\" method is not available in this edition of screen-scraper.");
		FileUtils.resizeImage(origLocation, thumbnailLocation, -1, maxHeight, deleteOrig);
	}
	
	/**
	 * Creates a thumbnail out of an image file with the given width and height.
	 * 
	 * @param origLocation The full path of the original image file
	 * @param thumbnailLocation The full path of the thumbnail to be created
	 * @param maxWidth The width of the thumbnail
	 * @param maxHeight The height of the thumbnail
	 * @param deleteOrig True if the original image file should be deleted upon conversion, false if it should not
	 */
	public void resizeImageFixWidthAndHeight(String origLocation, String thumbnailLocation, int maxWidth, int maxHeight, boolean deleteOrig) throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"resizeImageFixWidthAndHeight\" method is not available in this edition of screen-scraper.");
		FileUtils.resizeImage(origLocation, thumbnailLocation, maxWidth, maxHeight, deleteOrig);
	}
	
	
	/**
	 * Sends an email using the configured mail server settings.
	 * First 3 arguments to sendMail cannot be null.
	 * 
	 * @param subject the subject of the email
	 * @param body the body of the email
	 * @param emailRecipients a list of recipients, delimited by commas
	 */
	public void sendMail(String subject, String body,
			String emailRecipients) throws Exception {
		sendMail(subject, body, emailRecipients, null,
				null);
	}

	/**
	 * Sends an email using the configured mail server settings.
	 * First 3 arguments to sendMail cannot be null.
	 * 
	 * @param subject the subject of the email
	 * @param body the body of the email
	 * @param emailRecipients a list of recipients, delimited by commas
	 * @param attachments A list of files to attach, delimited by commas
	 * @param headers extra header lines for the email, delimited by tabs
	 */
	public void sendMail(String subject, String body,
			String emailRecipients, String attachments, String headers)
			throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"sendMail\" method is not available in this edition of screen-scraper.");
		
		String mailHost = Settings.getProperties().getProperty("MailServerHost");
		String mailUName = Settings.getProperties().getProperty("MailServerUsername");
		String mailPassword = Settings.getProperties().getProperty("MailServerPassword");
		String mailPort = "25";
		if(Settings.getProperties().getProperty("MailServerPort") != null && Settings.getProperties().getProperty("MailServerPort").length() > 0)
			mailPort = Settings.getProperties().getProperty("MailServerPort");
		boolean mailUsesTLS = false;
		try {
			mailUsesTLS = Settings.getProperties().getProperty("MailServerUsesTLS").equals("true");
		} catch(Exception ne) {}
		
		if (mailHost == null) {
			throw new Exception("Please check the Mail Server settings. "
					+ "The \"Host\" field must not be blank.\n"
					+ "Message not sent.");
		}

		if (subject == null || body == null || emailRecipients == null) {
			throw new Exception("First 3 arguments to sendMail cannot be null.");
		}

		// Set mail settings
		Properties props = new Properties();
		if(mailUsesTLS) {
			props.put("mail.smtp.starttls.enable","true");
			props.put("mail.smtp.ssl.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		}
        props.put("mail.smtp.host", mailHost);
        props.put("mail.smtp.port", mailPort);
		if ((mailUName != null) && (mailUName.length() > 0)
				&& (mailPassword != null) && (mailPassword.length() > 0)) {
			props.put("mail.smtp.user", mailUName);
			props.put("mail.smtp.password", mailPassword);
			props.put("mail.smtp.auth", "true");
		}
		props.put("mail.smtp.socketFactory.fallback", "false");
		props.setProperty("mail.smtp.quitwait", "false");

		// create a session with the current properties
		Session mailsession =
			Session.getInstance(props, null);
		MimeMessage message = new MimeMessage(mailsession);
		message.setSubject(subject);

		// create a multi-part message
		Multipart multipart = new MimeMultipart();

		// create and fill the first message part
		MimeBodyPart messageBody = new MimeBodyPart();
		messageBody.setText(body);
		multipart.addBodyPart(messageBody);

		// add the recipient
		message.setRecipients(Message.RecipientType.TO, emailRecipients);

		// Handle attachments
		if (attachments != null) {
			String[] attachmentList = attachments.split(",");
			for (int i = 0; i < attachmentList.length; i++) {
				FileDataSource fds = new FileDataSource(attachmentList[i]);
				MimeBodyPart mbp = new MimeBodyPart();
				mbp.setDataHandler(new DataHandler(fds));
				mbp.setFileName(attachmentList[i]);
				multipart.addBodyPart(mbp);
			}
		}
		message.setContent(multipart);

		// Handle headers
		if (headers != null) {
			String[] headerList = headers.split("\t");
			for (int i = 0; i < headerList.length; i++) {
				message.addHeaderLine(headerList[i]);
			}
		}

		message.saveChanges();
		// send the message
		Transport transport = null;
		try {
			transport = mailsession.getTransport("smtp");
			transport.connect(mailHost, mailUName,
					mailPassword);
			transport.sendMessage(message,
					message.getAllRecipients());
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (transport != null) {
				transport.close();
			}
		}
	}
	
	/**
	 * The same as {@link com.garvotra.util.General#isNullOrEmptyString(Object)
	 * General.isNullOrEmptyString(Object)}
	 */
	public boolean isNullOrEmptyString(Object param) {
		return General.isNullOrEmptyString(param);
	}

	/**
	 * The same as {@link com.garvotra.util.General#equalsUpperCase(String, String)
	 * General.equalsUpperCase(String, String)}
	 */
	public boolean equalsIgnoreCase(String string1, String string2)	{
		return General.equalsUpperCase(string1, string2);
	}

	/**
	 * The same as {@link com.garvotra.util.General#startsWithUpperCase(String, String)
	 * General.startsWithUpperCase(String, String)}
	 */
	public boolean startsWithUpperCase(String string1, String string2) {
		return General.startsWithUpperCase(string1, string2);
	}

	/**
	 * The same as {@link com.garvotra.util.General#isInt(String)
	 * General.isInt(String)}
	 */
	public synchronized boolean isInt(Object param)	throws Exception {
		if (!(param instanceof String))
			throw new Exception(
			"The parameter passed to the \"isInt\" method must be a string.");
		return General.isInt((String) param);
	}

	/**
	 * The same as {@link com.garvotra.util.General#nullToEmptyString(Object)
	 * General.nullToEmptyString(Object)}
	 */
	public synchronized String nullToEmptyString(Object obj) {
		return General.nullToEmptyString(obj);
	}

	/**
	 * The same as {@link com.garvotra.util.General#writeValueToFile(Object, String, String)
	 * General.writeValueToFile(Object, String, String)}
	 */
	public void writeValueToFile(Object valueToWrite, String fileToWriteTo,
			String encoding) throws Exception {
		General
		.writeValueToFile(valueToWrite, fileToWriteTo, encoding);
	}

	/**
	 * The same as {@link com.garvotra.util.General#convertHTMLEntities(String)
	 * General.convertHTMLEntities(String)}
	 */
	public String convertHTMLEntities(String val) {
		return General.convertHTMLEntities(val);
	}

	/**
	 * Unzips the given file.
	 * 
	 * @param zipLocation The location of the zip file to unzip
	 * @throws Exception May throw an exception any number of reasons
	 */
	public void unzipFile(String zipLocation) throws Exception {
		FileUtils.unzipFile(new File(zipLocation));
	}

	/**
	 * Make a GET request that returns a string.
	 * 
	 * @see com.garvotra.util.General#makeGETRequest(String)
	 */
	public String makeGETRequest(String urlString) throws Exception {
		return General.makeGETRequest(urlString);
	}
	
	/**
	 * Make a HEAD request which returns headers.
	 * 
	 * @see com.garvotra.util.General#makeHEADRequest(String)
	 */
	public String[][] makeHEADRequest(String urlString) throws Exception {
		return General.makeHEADRequest(urlString);
	}

	/**
	 * Get the version of screen-scraper that is being used.
	 *  
	 * @return the version of screen-scraper that is being used.
	 */
	public String getGarvoTraVersion() {
		return Settings.getProperties().getProperty("Version");
	}

	/**
	 * Get the screen-scraper edition that is being used.
	 * 
	 *  @return the edition of screen-scraper that is being used
	 */
	public String getGarvoTraEdition() {
		return Settings.getEditionAsString();
	}
	
	/**
	 * Returns true if screen-scraper is running on Linux or one of
	 * its variants, false otherwise.
	 * 
	 * @return true if screen-scraper is running on Linux or one of
	 * its variants, false otherwise
	 */
	public boolean isPlatformLinux() {
		return General.isPlatformLinux();
	}
	
	/**
	 * Returns true if screen-scraper is running on a Mac or one of
	 * its variants, false otherwise.
	 * 
	 * @return true if screen-scraper is running on a Mac or one of
	 * its variants, false otherwise
	 */
	public boolean isPlatformMac() {
		return General.isPlatformMac();
	}
	
	/**
	 * Returns true if screen-scraper is running on Windows or one of
	 * its variants, false otherwise.
	 * 
	 * @return true if screen-scraper is running on Windows or one of
	 * its variants, false otherwise
	 */
	public boolean isPlatformWindows() {
		return General.isPlatformWindows();
	}
	
	/**
	 * Gets the MIME type for a file, such as "application/octet-stream",
	 * "image/gif" or "text/html".
	 * 
	 * @param fileName The name of the file for which to return a MIME type
	 * @return The MIME type of the given file
	 * @throws Exception May throw an exception if the MIME type cannot be determined
	 */
	public String getMimeType(String fileName) throws Exception {
		return General.getMimeTypeThrowable(new File(fileName));
	}
	
	/**
	 * Gets the directory in which screen-scraper is installed.
	 * 
	 * @return The installation directory used by screen-scraper
	 */
	public String getInstallDir() {
		return General.WORKING_DIR;
	}
	
	/**
	 * Gets the number of screen-scraper scraping sessions which are
	 * running.
	 * 
	 * @return The number of scraping sessions which are running
	 */
	public int getNumRunningScrapingSessions() throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"getNumRunningScrapingSessions\" method is not available in this edition of screen-scraper.");
		return ScrapingSessionManager.getInstance().getNumRunningScrapingSessions();
	}
	
	/**
	 * Gets the number of screen-scraper scraping sessions which are
	 * runnable.
	 * 
	 * @return The number of scraping sessions which are runnable
	 * @see com.garvotra.scraper.ScrapingSessionManager#getNumRunnableScrapingSessions()
	 */
	public int getNumRunnableScrapingSessions() throws Exception {
		if(!Settings.isActionAllowed(2, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"getNumRunnableScrapingSessions\" method is not available in this edition of screen-scraper.");
		return ScrapingSessionManager.getInstance().getNumRunnableScrapingSessions();
	}
	
	/**
	 * Converts a string to a float, ignoring all non-digits and non-periods
	 * in the string, so strings like &quot;$50.00&quot; can be converted.
	 * 
	 * @param string The string to convert
	 * @return The float conversion of the string
	 */
	public float stringToFloat(String string) throws Exception {
		if(!Settings.isActionAllowed(1, this.getOriginatorEdition()))
			throw new Exception(this.getScrapingSessionName() + ": The \"stringToFloat\" method is not available in this edition of screen-scraper.");
		return Float.parseFloat(string.replaceAll("[^\\d\\.]", ""));
	}
	
}
