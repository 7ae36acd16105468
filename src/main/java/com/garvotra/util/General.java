package com.garvotra.util;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.client.util.WebConstants;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ExtractorPatternToken;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

import example.vendor.licence.LicenceService;

/**
 * Static helpers used all over the application: database literals, strings, URLs and HTTP,
 * HTML clean-up, instance locks, licence checks, hot swapping and a few Swing helpers.
 *
 * The static initialiser touches neither Settings, DataMain nor Media: their static values are
 * built from {@link #WORKING_DIR}, which ControllerMain sets only after this class is loaded.
 */
public final class General
{
	public static Logger log = Logger.getLogger(General.class);

	/**
	 * The installation directory, always ending in a file separator so that relative paths such
	 * as "resource/conf/..." can be appended directly. ControllerMain (and Settings.main) may
	 * replace it; the initial value is the current directory.
	 */
	public static String WORKING_DIR = getCurrentDirectory();

	public static final String CRLF = "\r\n";

	public static final String SECOND_INSTANCE_ERROR_MESSAGE = "Another instance of this application is already running on this computer, so this one will close.";

	/**
	 * The length of the trial of an unregistered Professional or Enterprise installation.
	 */
	private static final long TRIAL_LENGTH_IN_MILLISECONDS = 30L * 24L * 60L * 60L * 1000L;

	/**
	 * Folder, under WORKING_DIR, whose exported scraping sessions and scripts are imported by the
	 * hot swap (and then deleted).
	 */
	private static final String IMPORT_DIRECTORY = "import/";

	/**
	 * Folder, under WORKING_DIR, of the instance locks. Each kind of instance has a sub-folder in
	 * which every running process of that kind holds a file lock on its own file, named after
	 * its process id. A lock dies with its process, so a file left behind by a process that
	 * ended does not count as a running instance.
	 */
	private static final String LOCK_DIRECTORY = "resource/locks/";
	private static final String WORKBENCH_LOCK = "workbench";
	private static final String SERVER_LOCK = "server";
	private static final String COMMAND_LINE_LOCK = "commandline";

	/**
	 * The locks this process holds, by kind.
	 */
	private static final Map<String, FileLock> heldLocks = new HashMap<String, FileLock>();

	private static boolean shutdownHookAdded = false;

	private static File lastSelectedDirectory = null;

	private static boolean mimeDetectorsRegistered = false;

	private General()
	{
	}

	private static String getCurrentDirectory()
	{
		String dir = null;
		try
		{
			dir = new File(".").getCanonicalPath();
		}
		catch (IOException ioe)
		{
			dir = new File(".").getAbsoluteFile().getParent();
		}
		if (!dir.endsWith(File.separator))
		{
			dir = dir + File.separator;
		}
		return dir;
	}

	// ------------------------------------------------------------------------------------------
	// Database and string helpers
	// ------------------------------------------------------------------------------------------

	/**
	 * Returns the value as an SQL string literal, with single quotes doubled, or the unquoted
	 * NULL for null.
	 */
	public static String prepareStringForDatabase(String value)
	{
		if (value == null)
		{
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	public static int booleanToInt(boolean value)
	{
		return value ? 1 : 0;
	}

	public static boolean intToBoolean(int value)
	{
		return value != 0;
	}

	/**
	 * Returns "" for null, else the object's toString().
	 */
	public static String nullToEmptyString(Object object)
	{
		if (object == null)
		{
			return "";
		}
		return object.toString();
	}

	/**
	 * True for null and for an object whose string form is empty.
	 */
	public static boolean isNullOrEmptyString(Object object)
	{
		return (object == null) || (object.toString().length() == 0);
	}

	/**
	 * True if the text parses as an int (surrounding blanks allowed).
	 */
	public static boolean isInt(String value)
	{
		if (value == null)
		{
			return false;
		}
		try
		{
			Integer.parseInt(value.trim());
			return true;
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
	}

	/**
	 * Returns the int held by a Number or a String. Null and blank values, which the web client
	 * sends for fields left empty, give -1. Any other value that is not an int throws a
	 * NumberFormatException.
	 */
	public static int getIntForObject(Object object)
	{
		if (object == null)
		{
			return -1;
		}
		if (object instanceof Number)
		{
			return ((Number)object).intValue();
		}
		String value = object.toString().trim();
		if (value.length() == 0)
		{
			return -1;
		}
		return Integer.parseInt(value);
	}

	public static int lessThanZeroToZero(int value)
	{
		return Math.max(0, value);
	}

	/**
	 * Case-insensitive equals; two nulls are equal.
	 */
	public static boolean equalsUpperCase(String string1, String string2)
	{
		if (string1 == null || string2 == null)
		{
			return string1 == string2;
		}
		return string1.toUpperCase().equals(string2.toUpperCase());
	}

	/**
	 * Case-insensitive compareTo; null sorts first.
	 */
	public static int compareToUpperCase(String string1, String string2)
	{
		if (string1 == null || string2 == null)
		{
			return (string1 == null ? 0 : 1) - (string2 == null ? 0 : 1);
		}
		return string1.toUpperCase().compareTo(string2.toUpperCase());
	}

	/**
	 * True if string1 starts with string2, ignoring case.
	 */
	public static boolean startsWithUpperCase(String string1, String string2)
	{
		if (string1 == null || string2 == null)
		{
			return false;
		}
		return string1.toUpperCase().startsWith(string2.toUpperCase());
	}

	/**
	 * Replaces every match of the Perl 5 regular expression find in source. As in Perl, a
	 * backslash in the replacement escapes the next character, so a value escaped with
	 * Perl5Compiler.quotemeta is inserted literally, and $1 etc. refer to groups.
	 *
	 * @param find    the regular expression
	 * @param replace the replacement
	 * @param source  the text to change
	 * @return the changed text, or source unchanged if find is not a valid expression
	 */
	public static String replace(String find, String replace, String source)
	{
		if (source == null || find == null)
		{
			return source;
		}
		try
		{
			org.apache.oro.text.regex.Pattern pattern = new Perl5Compiler().compile(find);
			return Util.substitute(new Perl5Matcher(), pattern, new Perl5Substitution(nullToEmptyString(replace)), source, Util.SUBSTITUTE_ALL);
		}
		catch (MalformedPatternException mpe)
		{
			log.error("Invalid regular expression \"" + find + "\": " + mpe.getMessage());
			return source;
		}
	}

	/**
	 * Counts the occurrences of subString in text before endIndex.
	 */
	public static int countMatchesSubString(String text, String subString, int endIndex)
	{
		if (text == null || subString == null || subString.length() == 0)
		{
			return 0;
		}
		String searched = text.substring(0, Math.max(0, Math.min(endIndex, text.length())));
		int count = 0;
		int index = searched.indexOf(subString);
		while (index != -1)
		{
			count++;
			index = searched.indexOf(subString, index + subString.length());
		}
		return count;
	}

	/**
	 * URL-encodes the value in the given character set (UTF-8 if that one is unknown).
	 * Null gives "".
	 */
	public static String encode(String value, String characterSet)
	{
		if (value == null)
		{
			return "";
		}
		try
		{
			return URLEncoder.encode(value, characterSet);
		}
		catch (Exception e)
		{
			return URLEncoder.encode(value, Charset.forName("UTF-8"));
		}
	}

	/**
	 * URL-decodes the value in the given character set (UTF-8 if that one is unknown). A value
	 * that is not validly encoded is returned unchanged. Null gives "".
	 */
	public static String decode(String value, String characterSet)
	{
		if (value == null)
		{
			return "";
		}
		try
		{
			try
			{
				return URLDecoder.decode(value, characterSet);
			}
			catch (UnsupportedEncodingException uee)
			{
				return URLDecoder.decode(value, Charset.forName("UTF-8"));
			}
		}
		catch (IllegalArgumentException iae)
		{
			return value;
		}
	}

	/**
	 * For example 3782000 gives "1 hour 3 minutes 2 seconds". Less than a second (or a
	 * negative value) gives "0 seconds".
	 */
	public static String getHumanReadableRepresentationOfMilliseconds(long milliseconds)
	{
		HashMap parts = deriveDaysHoursMinutesSecondsFromMilliseconds(milliseconds);
		StringBuffer result = new StringBuffer();
		appendTimePart(result, (String)parts.get("RepeatDays"), "day");
		appendTimePart(result, (String)parts.get("RepeatHours"), "hour");
		appendTimePart(result, (String)parts.get("RepeatMinutes"), "minute");
		appendTimePart(result, (String)parts.get("RepeatSeconds"), "second");
		if (result.length() == 0)
		{
			return "0 seconds";
		}
		return result.toString();
	}

	private static void appendTimePart(StringBuffer result, String amount, String unit)
	{
		if ("0".equals(amount))
		{
			return;
		}
		if (result.length() > 0)
		{
			result.append(" ");
		}
		result.append(amount).append(" ").append(unit);
		if (!"1".equals(amount))
		{
			result.append("s");
		}
	}

	/**
	 * Splits a duration in milliseconds into whole days, hours, minutes and seconds, returned
	 * as Strings under the keys RepeatDays, RepeatHours, RepeatMinutes and RepeatSeconds.
	 * A negative duration counts as 0.
	 */
	public static HashMap deriveDaysHoursMinutesSecondsFromMilliseconds(long milliseconds)
	{
		long seconds = Math.max(0, milliseconds) / 1000;
		HashMap result = new HashMap();
		result.put("RepeatDays", String.valueOf(seconds / WebConstants.SECONDS_IN_A_DAY));
		result.put("RepeatHours", String.valueOf((seconds % WebConstants.SECONDS_IN_A_DAY) / WebConstants.SECONDS_IN_AN_HOUR));
		result.put("RepeatMinutes", String.valueOf((seconds % WebConstants.SECONDS_IN_AN_HOUR) / WebConstants.SECONDS_IN_A_MINUTE));
		result.put("RepeatSeconds", String.valueOf(seconds % WebConstants.SECONDS_IN_A_MINUTE));
		return result;
	}

	/**
	 * Returns the names of the session variables referenced as ~#name#~ in the text.
	 */
	public static HashSet getVariableNames(String text)
	{
		HashSet names = new HashSet();
		if (text == null)
		{
			return names;
		}
		Matcher matcher = Pattern.compile("~#([^\\s~]+?)#~").matcher(text);
		while (matcher.find())
		{
			names.add(matcher.group(1));
		}
		return names;
	}

	/**
	 * Looks for the string near the start of the reader (within its first megabyte of
	 * characters) without consuming it: the reader is marked and reset, so the caller can read
	 * it from the start afterwards. A reader that does not support mark gives false.
	 */
	public static boolean characterReaderContainsString(Reader reader, String string)
	{
		final int readAheadLimit = 1024 * 1024;
		if (reader == null || string == null)
		{
			return false;
		}
		if (!reader.markSupported())
		{
			log.warn("The reader cannot be marked, so it is not searched for \"" + string + "\".");
			return false;
		}
		try
		{
			reader.mark(readAheadLimit);
			try
			{
				StringBuffer read = new StringBuffer();
				char[] buffer = new char[8192];
				int numRead;
				while (read.length() < readAheadLimit
						&& (numRead = reader.read(buffer, 0, Math.min(buffer.length, readAheadLimit - read.length()))) != -1)
				{
					int searchFrom = Math.max(0, read.length() - string.length());
					read.append(buffer, 0, numRead);
					if (read.indexOf(string, searchFrom) != -1)
					{
						return true;
					}
				}
				return false;
			}
			finally
			{
				reader.reset();
			}
		}
		catch (IOException ioe)
		{
			log.error("Error reading while looking for \"" + string + "\": " + ioe.getMessage(), ioe);
			return false;
		}
	}

	/**
	 * Appends the value's string form to the file, in the given encoding (the default character
	 * set if null). A null value writes nothing.
	 */
	public static void writeValueToFile(Object value, String fileName, String encoding) throws Exception
	{
		if (value == null)
		{
			return;
		}
		if (encoding == null)
		{
			encoding = Settings.getDefaultCharacterSet();
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(fileName, true), encoding);
		try
		{
			writer.write(value.toString());
		}
		finally
		{
			writer.close();
		}
	}

	public static int getCurrentYear()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * CRC32 of the file's content, or -1 if it cannot be read.
	 */
	public static long getCheckSum(File file)
	{
		CRC32 crc = new CRC32();
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					crc.update(buffer, 0, read);
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException ioe)
		{
			log.error("Error computing the checksum of " + file + ": " + ioe.getMessage(), ioe);
			return -1;
		}
		return crc.getValue();
	}

	// ------------------------------------------------------------------------------------------
	// HTML and extractor patterns
	// ------------------------------------------------------------------------------------------

	/**
	 * Collapses whitespace: every run of two or more whitespace characters, and every single
	 * line break or tab, becomes one space, and the ends are trimmed. Patterns and the text they
	 * are applied to both go through this, so they are matched on the same form, and the
	 * result holds no line breaks for "." to stop at.
	 */
	public static String stripUnnecessaryWhiteSpace(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.replaceAll("\\s{2,}|[\\t\\n\\x0B\\f\\r]", " ").trim();
	}

	/**
	 * Removes HTML comments and tags; the text between them stays.
	 */
	public static String stripHTML(String html)
	{
		if (html == null)
		{
			return null;
		}
		return html.replaceAll("(?s)<!--.*?-->", "").replaceAll("(?s)<[^>]*>", "");
	}

	/**
	 * Replaces HTML character references (&amp;amp;, &amp;#160;, ...) with their characters.
	 */
	public static String convertHTMLEntities(String text)
	{
		if (text == null)
		{
			return null;
		}
		prepareJericho();
		return net.htmlparser.jericho.CharacterReference.decode(text);
	}

	/**
	 * Jericho would pick its log4j 2 logger when it sees log4j on the class path, and that
	 * fails with log4j 1.2, so its logging goes through SLF4J (bound to log4j 1.2) instead.
	 */
	private static void prepareJericho()
	{
		if (net.htmlparser.jericho.Config.LoggerProvider == null)
		{
			net.htmlparser.jericho.Config.LoggerProvider = net.htmlparser.jericho.LoggerProvider.SLF4J;
		}
	}

	/**
	 * Turns extractor pattern text into a java.util.regex expression. The text between token
	 * markers (~@NAME@~) is matched literally. ~@IGNORE@~ becomes the non-capturing (?:.*?).
	 * Every other marker becomes one capturing group holding the token's regular expression,
	 * or .*? if the token has none, so the n-th token group belongs to the n-th token marker
	 * (the token with sequence n). Groups inside a token's own expression follow its group.
	 *
	 * @param patternText      the pattern text (whitespace already collapsed)
	 * @param extractorPattern the pattern that owns the tokens
	 * @return the regular expression
	 */
	public static String expressionize(String patternText, ExtractorPattern extractorPattern)
	{
		if (patternText == null)
		{
			return null;
		}
		StringBuffer regex = new StringBuffer();
		Matcher matcher = Pattern.compile(ExtractorPatternToken.REGULAR_EXPRESSION).matcher(patternText);
		int literalStart = 0;
		while (matcher.find())
		{
			if (matcher.start() > literalStart)
			{
				regex.append(Pattern.quote(patternText.substring(literalStart, matcher.start())));
			}
			literalStart = matcher.end();

			String identifier = matcher.group(1);
			if (ExtractorPatternToken.IGNORE_TOKEN.equals(identifier))
			{
				regex.append(ExtractorPatternToken.IGNORE_REGULAR_EXPRESSION);
				continue;
			}
			String tokenRegex = null;
			ExtractorPatternToken token = (extractorPattern == null) ? null : extractorPattern.getExtractorPatternToken(identifier);
			if (token != null)
			{
				tokenRegex = token.getRegularExpression();
			}
			if (tokenRegex == null || tokenRegex.length() == 0)
			{
				tokenRegex = ".*?";
			}
			regex.append("(").append(tokenRegex).append(")");
		}
		if (literalStart < patternText.length())
		{
			regex.append(Pattern.quote(patternText.substring(literalStart)));
		}
		return regex.toString();
	}

	/**
	 * Cleans up HTML with one of the tidiers:
	 * {@link Settings#TIDY_HTML_JTIDY} (1) JTidy, {@link Settings#TIDY_HTML_NEKO} (2) NekoHTML,
	 * {@link Settings#TIDY_HTML_JERICHO} (3) Jericho. {@link Settings#TIDY_HTML_DONT_TIDY} (0)
	 * returns the HTML unchanged.
	 *
	 * @return the tidied HTML, or "" if tidying failed (the callers then keep the original)
	 */
	public static String tidyHTML(String html, String characterSet, int type)
	{
		if (html == null)
		{
			return "";
		}
		if (characterSet == null)
		{
			characterSet = Settings.DEFAULT_CHARACTER_SET;
		}
		try
		{
			switch (type)
			{
				case 0:
					return html;

				case 1:
				{
					org.w3c.tidy.Tidy tidy = new org.w3c.tidy.Tidy();
					tidy.setQuiet(true);
					tidy.setShowWarnings(false);
					tidy.setShowErrors(0);
					tidy.setErrout(new PrintWriter(new StringWriter()));
					tidy.setTidyMark(false);
					tidy.setForceOutput(true);
					StringWriter out = new StringWriter();
					tidy.parse(new StringReader(html), out);
					return out.toString();
				}

				case 2:
				{
					StringWriter out = new StringWriter();
					org.cyberneko.html.HTMLConfiguration configuration = new org.cyberneko.html.HTMLConfiguration();
					configuration.setProperty("http://cyberneko.org/html/properties/filters",
							new org.apache.xerces.xni.parser.XMLDocumentFilter[] { new org.cyberneko.html.filters.Writer(out, characterSet) });
					configuration.parse(new org.apache.xerces.xni.parser.XMLInputSource(null, null, null, new StringReader(html), characterSet));
					return out.toString();
				}

				case 3:
				{
					prepareJericho();
					net.htmlparser.jericho.Source source = new net.htmlparser.jericho.Source(html);
					source.setLogger(null);
					return new net.htmlparser.jericho.SourceFormatter(source).setTidyTags(true).setIndentString("\t").toString();
				}

				default:
					log.error("Unknown HTML tidier type: " + type);
					return "";
			}
		}
		catch (Throwable t)
		{
			log.error("Error tidying HTML (type " + type + "): " + t.getMessage(), t);
			return "";
		}
	}

	// ------------------------------------------------------------------------------------------
	// URLs and HTTP
	// ------------------------------------------------------------------------------------------

	/**
	 * Returns the URL's path, "/" when it has none.
	 */
	public static String getPathForURL(URL url)
	{
		if (url == null)
		{
			return null;
		}
		String path = url.getPath();
		if (path == null || path.length() == 0)
		{
			return "/";
		}
		return path;
	}

	/**
	 * Returns the URL's query (the part after "?"), or null when it has none.
	 */
	public static String getQueryString(URL url)
	{
		if (url == null)
		{
			return null;
		}
		return url.getQuery();
	}

	/**
	 * Percent-encodes the characters that may not appear in a URI: blanks, control characters,
	 * " &lt; &gt; \ ^ ` { | } and every non-ASCII character (as UTF-8 bytes). Existing %xx
	 * escapes are left as they are.
	 */
	public static String replaceInvalidCharactersInURL(String url)
	{
		if (url == null)
		{
			return null;
		}
		StringBuffer result = new StringBuffer(url.length());
		for (int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if (c <= 0x20 || c >= 0x7F || "\"<>\\^`{|}".indexOf(c) != -1)
			{
				String ch;
				if (Character.isHighSurrogate(c) && i + 1 < url.length())
				{
					ch = url.substring(i, i + 2);
					i++;
				}
				else
				{
					ch = String.valueOf(c);
				}
				byte[] bytes = ch.getBytes(Charset.forName("UTF-8"));
				for (int j = 0; j < bytes.length; j++)
				{
					result.append('%').append(String.format("%02X", bytes[j] & 0xFF));
				}
			}
			else
			{
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Applies the global external proxy settings (ExternalProxyHost/Port/Username/Password and
	 * ExternalNTProxyUsername/Password/Host/Domain) to a commons-httpclient 3 client.
	 */
	public static void setProxySettingsOnHttpClient(org.apache.commons.httpclient.HttpClient httpClient, HostConfiguration hostConfiguration)
	{
		String host = getSetting("ExternalProxyHost");
		String port = getSetting("ExternalProxyPort");
		if (host.length() > 0 && isInt(port))
		{
			hostConfiguration.setProxy(host, Integer.parseInt(port.trim()));
		}

		String username = getSetting("ExternalProxyUsername");
		String password = getSetting("ExternalProxyPassword");
		if (username.length() > 0 && password.length() > 0)
		{
			httpClient.getState().setProxyCredentials(org.apache.commons.httpclient.auth.AuthScope.ANY,
					new org.apache.commons.httpclient.UsernamePasswordCredentials(username, password));
		}

		String ntUsername = getSetting("ExternalNTProxyUsername");
		String ntPassword = getSetting("ExternalNTProxyPassword");
		String ntHost = getSetting("ExternalNTProxyHost");
		String ntDomain = getSetting("ExternalNTProxyDomain");
		if (ntUsername.length() > 0 && ntPassword.length() > 0 && ntHost.length() > 0 && ntDomain.length() > 0)
		{
			httpClient.getState().setProxyCredentials(org.apache.commons.httpclient.auth.AuthScope.ANY,
					new org.apache.commons.httpclient.NTCredentials(ntUsername, ntPassword, ntHost, ntDomain));
		}
	}

	/**
	 * Applies the global external proxy settings (see above) to an httpclient 4 client.
	 */
	public static void setProxySettingsOnHttpClient(DefaultHttpClient httpClient)
	{
		String host = getSetting("ExternalProxyHost");
		String port = getSetting("ExternalProxyPort");
		if (host.length() > 0 && isInt(port))
		{
			httpClient.getParams().setParameter("http.route.default-proxy", new HttpHost(host, Integer.parseInt(port.trim())));
		}

		String username = getSetting("ExternalProxyUsername");
		String password = getSetting("ExternalProxyPassword");
		if (username.length() > 0 && password.length() > 0)
		{
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(username, password));
		}

		String ntUsername = getSetting("ExternalNTProxyUsername");
		String ntPassword = getSetting("ExternalNTProxyPassword");
		String ntHost = getSetting("ExternalNTProxyHost");
		String ntDomain = getSetting("ExternalNTProxyDomain");
		if (ntUsername.length() > 0 && ntPassword.length() > 0 && ntHost.length() > 0 && ntDomain.length() > 0)
		{
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new NTCredentials(ntUsername, ntPassword, ntHost, ntDomain));
		}
	}

	private static String getSetting(String key)
	{
		return nullToEmptyString(Settings.getProperties().getProperty(key)).trim();
	}

	/**
	 * Makes a GET request (through the global proxy settings) and returns the response body.
	 */
	public static String makeGETRequest(String url) throws Exception
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			setProxySettingsOnHttpClient(httpClient);
			HttpResponse response = httpClient.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			if (entity == null)
			{
				return "";
			}
			return EntityUtils.toString(entity, Settings.getDefaultCharacterSet());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Makes a HEAD request (through the global proxy settings) and returns the response headers
	 * as {name, value} pairs.
	 */
	public static String[][] makeHEADRequest(String url) throws Exception
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			setProxySettingsOnHttpClient(httpClient);
			HttpResponse response = httpClient.execute(new HttpHead(url));
			Header[] headers = response.getAllHeaders();
			String[][] result = new String[headers.length][2];
			for (int i = 0; i < headers.length; i++)
			{
				result[i][0] = headers[i].getName();
				result[i][1] = headers[i].getValue();
			}
			return result;
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * True if the response's Content-Encoding says gzip.
	 */
	public static boolean httpResponseIsInGzipFormat(HttpResponse httpResponse)
	{
		if (httpResponse == null)
		{
			return false;
		}
		Header[] headers = httpResponse.getHeaders("Content-Encoding");
		for (int i = 0; i < headers.length; i++)
		{
			if (headers[i].getValue() != null && headers[i].getValue().toLowerCase().indexOf("gzip") != -1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the body of the response, at most maxKBytes kilobytes (-1 reads all of it). A gzip
	 * body read with a limit is decompressed here, and the limit applies to the decompressed
	 * bytes; otherwise the bytes are returned as received.
	 */
	public static byte[] readContentFromHttpResponse(HttpResponse httpResponse, int maxKBytes) throws IOException
	{
		HttpEntity entity = httpResponse.getEntity();
		if (entity == null)
		{
			return new byte[0];
		}
		InputStream in = entity.getContent();
		if (in == null)
		{
			return new byte[0];
		}
		try
		{
			if (maxKBytes < 0)
			{
				return readStream(in, -1);
			}
			if (httpResponseIsInGzipFormat(httpResponse))
			{
				return decompressGzipStream(in, maxKBytes * 1024);
			}
			return readStream(in, maxKBytes * 1024);
		}
		finally
		{
			in.close();
		}
	}

	private static byte[] readStream(InputStream in, int maxBytes) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((maxBytes < 0 || out.size() < maxBytes)
				&& (read = in.read(buffer, 0, maxBytes < 0 ? buffer.length : Math.min(buffer.length, maxBytes - out.size()))) != -1)
		{
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * Inflates zlib (or raw deflate) data. Data that cannot be inflated is returned unchanged.
	 */
	public static byte[] decompressZlibContent(byte[] content)
	{
		if (content == null)
		{
			return null;
		}
		byte[] result = inflate(content, false);
		if (result == null)
		{
			result = inflate(content, true);
		}
		return (result == null) ? content : result;
	}

	private static byte[] inflate(byte[] content, boolean noWrap)
	{
		Inflater inflater = new Inflater(noWrap);
		try
		{
			inflater.setInput(content);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while (!inflater.finished())
			{
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				{
					break;
				}
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			inflater.end();
		}
	}

	/**
	 * Decompresses a gzip stream, at most maxBytes of output (-1 for all). A stream that ends
	 * early or is damaged gives what could be decompressed up to that point.
	 */
	public static byte[] decompressGzipStream(InputStream in, int maxBytes)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			GZIPInputStream gzip = new GZIPInputStream(in);
			byte[] buffer = new byte[8192];
			int read;
			while ((maxBytes < 0 || out.size() < maxBytes)
					&& (read = gzip.read(buffer, 0, maxBytes < 0 ? buffer.length : Math.min(buffer.length, maxBytes - out.size()))) != -1)
			{
				out.write(buffer, 0, read);
			}
		}
		catch (IOException ioe)
		{
			log.debug("The gzip stream ended early: " + ioe.getMessage());
		}
		return out.toByteArray();
	}

	/**
	 * The MIME type of the file, "application/octet-stream" if it cannot be determined.
	 */
	public static String getMimeType(File file)
	{
		try
		{
			return getMimeTypeThrowable(file);
		}
		catch (Exception e)
		{
			log.debug("Could not determine the MIME type of " + file + ": " + e.getMessage());
			return "application/octet-stream";
		}
	}

	/**
	 * The MIME type of the file, from its extension and its first bytes.
	 */
	public static String getMimeTypeThrowable(File file) throws Exception
	{
		synchronized (General.class)
		{
			if (!mimeDetectorsRegistered)
			{
				eu.medsea.mimeutil.MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
				eu.medsea.mimeutil.MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
				mimeDetectorsRegistered = true;
			}
		}
		return eu.medsea.mimeutil.MimeUtil.getMostSpecificMimeType(eu.medsea.mimeutil.MimeUtil.getMimeTypes(file)).toString();
	}

	/**
	 * Loopback addresses may always connect. Other addresses must be in the IPAddressesToAllow
	 * setting, a comma-separated list; an entry with fewer than four parts (such as 192.168)
	 * allows every address that starts with those parts.
	 */
	public static boolean ipAddressAllowedToConnect(String ipAddress)
	{
		if (ipAddress == null)
		{
			return false;
		}
		ipAddress = ipAddress.trim();
		try
		{
			if (InetAddress.getByName(ipAddress).isLoopbackAddress())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			log.debug("Not an IP address: " + ipAddress);
		}

		String[] allowed = nullToEmptyString(Settings.getIPAddressesToAllow()).split(",");
		for (int i = 0; i < allowed.length; i++)
		{
			String entry = allowed[i].trim();
			if (entry.length() == 0)
			{
				continue;
			}
			if (entry.equals(ipAddress))
			{
				return true;
			}
			String prefix = entry.endsWith(".") ? entry : entry + ".";
			if (ipAddress.startsWith(prefix))
			{
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Start-up, instance locks and hot swap
	// ------------------------------------------------------------------------------------------

	/**
	 * True if a Java runtime is shipped in WORKING_DIR/jre.
	 */
	public static boolean installIncludesJVM()
	{
		return new File(WORKING_DIR + "jre").exists();
	}

	/**
	 * Makes the jars in WORKING_DIR/lib/ext available. Since Java 9 the system class loader
	 * cannot be extended, so they go into a child loader that becomes this thread's context
	 * class loader (inherited by the threads it starts, and used by the script engines).
	 */
	public static void addPathsToClassPath()
	{
		File extDir = new File(WORKING_DIR + "lib" + File.separator + "ext");
		File[] jars = extDir.listFiles();
		if (jars == null)
		{
			return;
		}
		List<URL> urls = new ArrayList<URL>();
		for (int i = 0; i < jars.length; i++)
		{
			String name = jars[i].getName().toLowerCase();
			if (jars[i].isFile() && (name.endsWith(".jar") || name.endsWith(".zip")))
			{
				try
				{
					urls.add(jars[i].toURI().toURL());
				}
				catch (Exception e)
				{
					log.error("Could not add " + jars[i] + " to the class path: " + e.getMessage());
				}
			}
		}
		if (urls.isEmpty())
		{
			return;
		}
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null)
		{
			parent = General.class.getClassLoader();
		}
		Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[urls.size()]), parent));
	}

	/**
	 * Prepares the embedded Mozilla engine (JRex) if it is installed; without it nothing
	 * happens.
	 */
	public static void setupMozilla()
	{
		try
		{
			System.setProperty("jrex.dom.enable", "true");
			System.setProperty("JREX_DEBUG", "false");
			File grePath = new File(WORKING_DIR + "gre");
			if (System.getProperty("jrex.gre.path") == null && grePath.isDirectory())
			{
				System.setProperty("jrex.gre.path", grePath.getPath());
			}
		}
		catch (Throwable t)
		{
			log.debug("Mozilla was not set up: " + t.getMessage());
		}
	}

	/**
	 * Deletes the cache database (WORKING_DIR/resource/db/cache.*), unless another application
	 * instance is running and may be using it.
	 */
	public static void deleteCacheDatabase()
	{
		if (areMultipleApplicationsOpen())
		{
			return;
		}
		File dbDir = new File(WORKING_DIR + "resource" + File.separator + "db");
		File[] files = dbDir.listFiles();
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].getName().startsWith("cache."))
			{
				FileUtils.deleteFile(files[i]);
			}
		}
	}

	/**
	 * On exit: closes the database connection (DataMain leaves the database up while other
	 * instances run) and releases this process's instance locks.
	 */
	public static synchronized void addShutdownHook()
	{
		if (shutdownHookAdded)
		{
			return;
		}
		shutdownHookAdded = true;
		Runtime.getRuntime().addShutdownHook(new Thread("Shutdown Hook")
		{
			public void run()
			{
				try
				{
					DataMain.closeConnection();
				}
				catch (Throwable t)
				{
					log.error("Error closing the database connection: " + t.getMessage(), t);
				}
				releaseLocks();
			}
		});
	}

	/**
	 * True if another workbench is running and multiple instances are not allowed (setting
	 * AllowMultipleSimultaneousInstances). Otherwise this process takes the workbench lock and
	 * false is returned.
	 */
	public static boolean workbenchIsOpen()
	{
		if (isLockHeldByAnotherProcess(WORKBENCH_LOCK) && !Settings.getAllowMultipleSimultaneousInstances())
		{
			return true;
		}
		takeLock(WORKBENCH_LOCK);
		return false;
	}

	/**
	 * True if a server is running (in this process or another). Takes no lock.
	 */
	public static boolean serverIsOpen()
	{
		synchronized (heldLocks)
		{
			if (heldLocks.containsKey(SERVER_LOCK))
			{
				return true;
			}
		}
		return isLockHeldByAnotherProcess(SERVER_LOCK);
	}

	/**
	 * Marks this process as the running server: takes the server lock that
	 * {@link #serverIsOpen()} looks for, and switches into server run mode. To be called once
	 * serverIsOpen() has returned false, when the server starts.
	 */
	public static void lockServer()
	{
		takeLock(SERVER_LOCK);
		Settings.setRunMode(Settings.RUN_MODE_SERVER);
	}

	/**
	 * True if a command-line instance is running.
	 *
	 * @param includeThisProcess true to count this process's own command-line lock as well
	 */
	public static boolean commandLineIsOpen(boolean includeThisProcess)
	{
		if (includeThisProcess)
		{
			synchronized (heldLocks)
			{
				if (heldLocks.containsKey(COMMAND_LINE_LOCK))
				{
					return true;
				}
			}
		}
		return isLockHeldByAnotherProcess(COMMAND_LINE_LOCK);
	}

	/**
	 * Switches this process into command-line mode: takes a command-line lock and sets the
	 * command-line run mode.
	 */
	public static void lockCommandLine()
	{
		takeLock(COMMAND_LINE_LOCK);
		Settings.setRunMode(Settings.RUN_MODE_COMMAND_LINE);
	}

	/**
	 * Creates the folder that holds the command-line locks.
	 */
	public static void ensureCommandLineLockFileExists()
	{
		getLockDirectory(COMMAND_LINE_LOCK).mkdirs();
	}

	/**
	 * True if another workbench, server or command-line process is running.
	 */
	public static boolean areMultipleApplicationsOpen()
	{
		return isLockHeldByAnotherProcess(WORKBENCH_LOCK)
				|| isLockHeldByAnotherProcess(SERVER_LOCK)
				|| isLockHeldByAnotherProcess(COMMAND_LINE_LOCK);
	}

	private static File getLockDirectory(String kind)
	{
		return new File(WORKING_DIR + LOCK_DIRECTORY + kind);
	}

	private static File getOwnLockFile(String kind)
	{
		return new File(getLockDirectory(kind), ProcessHandle.current().pid() + ".lock");
	}

	/**
	 * True if a live process other than this one holds a lock of the kind. Lock files that no
	 * live process holds are deleted.
	 */
	private static boolean isLockHeldByAnotherProcess(String kind)
	{
		File[] lockFiles = getLockDirectory(kind).listFiles();
		if (lockFiles == null)
		{
			return false;
		}
		File ownLockFile = getOwnLockFile(kind).getAbsoluteFile();
		boolean held = false;
		for (int i = 0; i < lockFiles.length; i++)
		{
			if (!lockFiles[i].getName().endsWith(".lock") || lockFiles[i].getAbsoluteFile().equals(ownLockFile))
			{
				continue;
			}
			if (isLive(lockFiles[i]))
			{
				held = true;
			}
		}
		return held;
	}

	private static boolean isLive(File lockFile)
	{
		FileChannel channel = null;
		try
		{
			channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
			FileLock lock = channel.tryLock();
			if (lock == null)
			{
				return true;
			}
			// Nobody holds it: left behind by a process that has ended
			lock.release();
			channel.close();
			channel = null;
			lockFile.delete();
			return false;
		}
		catch (OverlappingFileLockException ofle)
		{
			// Held inside this JVM
			return true;
		}
		catch (IOException ioe)
		{
			// Gone (deleted by its owner) or unreadable
			return false;
		}
		finally
		{
			if (channel != null)
			{
				try
				{
					channel.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
	}

	private static void takeLock(String kind)
	{
		synchronized (heldLocks)
		{
			if (heldLocks.containsKey(kind))
			{
				return;
			}
			File lockFile = getOwnLockFile(kind);
			lockFile.getParentFile().mkdirs();
			// Another process may delete the file between its creation and the lock, taking
			// it for a stale one; the lock is then taken again on a new file.
			for (int attempt = 0; attempt < 3; attempt++)
			{
				FileChannel channel = null;
				try
				{
					channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
					FileLock lock = channel.tryLock();
					if (lock != null && lockFile.exists())
					{
						heldLocks.put(kind, lock);
						return;
					}
					if (lock != null)
					{
						lock.release();
					}
					channel.close();
				}
				catch (Exception e)
				{
					log.error("Could not take the " + kind + " lock " + lockFile + ": " + e.getMessage(), e);
					try
					{
						if (channel != null)
						{
							channel.close();
						}
					}
					catch (IOException ioe)
					{
					}
					return;
				}
			}
			log.error("Could not take the " + kind + " lock " + lockFile + ".");
		}
	}

	/**
	 * Releases and deletes the locks this process holds.
	 */
	private static void releaseLocks()
	{
		synchronized (heldLocks)
		{
			for (Iterator iterator = heldLocks.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				FileLock lock = (FileLock)entry.getValue();
				try
				{
					lock.release();
					lock.channel().close();
				}
				catch (IOException ioe)
				{
					log.debug("Error releasing a lock: " + ioe.getMessage());
				}
				getOwnLockFile((String)entry.getKey()).delete();
			}
			heldLocks.clear();
		}
	}

	/**
	 * Imports the scripts and scraping sessions dropped into the import folder.
	 */
	public static synchronized void doFullHotSwapFromFiles()
	{
		ScriptManager.hotSwapScriptsFromFiles();
		ScrapingSessionManager.getInstance().hotSwapScrapingSessionsFromFiles();
	}

	/**
	 * Reloads the scripts and scraping sessions from the database.
	 */
	public static synchronized void doFullHotSwapFromDatabase()
	{
		ScriptManager.hotSwapScriptsFromDatabase();
		ScrapingSessionManager.getInstance().hotSwapScrapingSessionsFromDatabase();
	}

	/**
	 * Returns the files in the import folder (WORKING_DIR/import/) that hold an exported object
	 * of the given type: a scraping session (ScrapingSession.class) or a script (Script.class).
	 * A session export also holds its scripts, so a script file is one without a session in
	 * it. The caller deletes each file once it is imported.
	 */
	public static HashSet getImportableFiles(Class type)
	{
		HashSet importableFiles = new HashSet();
		File importDir = new File(WORKING_DIR + IMPORT_DIRECTORY);
		importDir.mkdirs();
		File[] files = importDir.listFiles();
		if (files == null)
		{
			return importableFiles;
		}
		for (int i = 0; i < files.length; i++)
		{
			if (!files[i].isFile())
			{
				continue;
			}
			String content = null;
			try
			{
				content = new String(java.nio.file.Files.readAllBytes(files[i].toPath()), "ISO-8859-1");
			}
			catch (IOException ioe)
			{
				log.error("Could not read " + files[i] + ": " + ioe.getMessage());
				continue;
			}
			boolean isScrapingSession = content.indexOf("<scraping-session") != -1;
			if (type == ScrapingSession.class && isScrapingSession)
			{
				importableFiles.add(files[i]);
			}
			else if (type == Script.class && !isScrapingSession && content.indexOf("<script") != -1)
			{
				importableFiles.add(files[i]);
			}
		}
		return importableFiles;
	}

	// ------------------------------------------------------------------------------------------
	// Licence
	// ------------------------------------------------------------------------------------------

	/**
	 * Checks the licence.
	 *
	 * @return 0 for the Basic edition or a registered installation; otherwise the end of the
	 * trial in milliseconds, or -1 once the trial has ended. The trial starts when the database
	 * is first used (BScrapingSession.getPV) and lasts 30 days.
	 */
	public static long validate()
	{
		if (Settings.getEdition() == Settings.EDITION_BASIC)
		{
			return 0;
		}

		String registeredEmail = BScrapingSession.getLE();
		if (registeredEmail != null && registeredEmail.trim().length() > 0)
		{
			return 0;
		}

		long trialStart = BScrapingSession.getPV();
		if (trialStart <= 0)
		{
			log.error("The start of the trial could not be read.");
			return -1;
		}

		long trialEnd = trialStart + TRIAL_LENGTH_IN_MILLISECONDS;
		if (System.currentTimeMillis() > trialEnd)
		{
			return -1;
		}
		return trialEnd;
	}

	/**
	 * Asks the vendor's licence service whether the e-mail address is registered. If it is,
	 * the address is stored and this installation counts as registered.
	 *
	 * @return true if the address was accepted
	 */
	public static boolean valEA(String emailAddress)
	{
		if (emailAddress == null || emailAddress.trim().length() == 0)
		{
			return false;
		}
		emailAddress = emailAddress.trim();

		boolean registered = false;
		try
		{
			registered = LicenceService.isRegistered(emailAddress);
		}
		catch (Throwable t)
		{
			log.error("The licence service could not be reached: " + t.getMessage(), t);
		}
		if (!registered)
		{
			return false;
		}

		BScrapingSession.setLE(emailAddress);
		return true;
	}

	/**
	 * The id of this installation, made once and kept in the GUID setting.
	 */
	public static synchronized String getGUID()
	{
		String guid = Settings.getProperties().getProperty("GUID");
		if (guid == null || guid.length() == 0)
		{
			guid = UUID.randomUUID().toString();
			Settings.getProperties().setProperty("GUID", guid);
			Settings.save();
		}
		return guid;
	}

	// ------------------------------------------------------------------------------------------
	// Platform and Swing helpers
	// ------------------------------------------------------------------------------------------

	public static boolean isPlatformMac()
	{
		return System.getProperty("os.name", "").toLowerCase().indexOf("mac") != -1;
	}

	public static boolean isPlatformWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isPlatformLinux()
	{
		return System.getProperty("os.name", "").toLowerCase().indexOf("linux") != -1;
	}

	public static void showBusyCursor(Component component)
	{
		setCursor(component, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public static void showDefaultCursor(Component component)
	{
		setCursor(component, Cursor.getDefaultCursor());
	}

	/**
	 * Sets the cursor on the component's window (on the component itself if it has none).
	 */
	private static void setCursor(Component component, Cursor cursor)
	{
		if (component == null)
		{
			return;
		}
		Window window = (component instanceof Window) ? (Window)component : SwingUtilities.getWindowAncestor(component);
		if (window != null)
		{
			window.setCursor(cursor);
		}
		else
		{
			component.setCursor(cursor);
		}
	}

	/**
	 * The frame that holds the component (the shared owner frame if it has none).
	 */
	public static Frame getFrame(Component component)
	{
		return JOptionPane.getFrameForComponent(component);
	}

	/**
	 * See {@link Updater#getCenteredPoint(Component)}.
	 */
	public static Point getCenteredPoint(Component component)
	{
		return Updater.getCenteredPoint(component);
	}

	/**
	 * The directory last chosen in a file dialog, WORKING_DIR at first.
	 */
	public static File getLastSelectedDirectory()
	{
		if (lastSelectedDirectory == null)
		{
			return new File(WORKING_DIR);
		}
		return lastSelectedDirectory;
	}

	public static void setLastSelectedDirectory(File directory)
	{
		lastSelectedDirectory = directory;
	}

	/**
	 * A name may not be blank and may not contain : / \ or ?.
	 */
	public static boolean objectNameIsValid(String name)
	{
		if (name == null || name.trim().length() == 0)
		{
			return false;
		}
		return name.indexOf(':') == -1 && name.indexOf('/') == -1 && name.indexOf('\\') == -1 && name.indexOf('?') == -1;
	}

	/**
	 * Tells the user that the selection in the rendered HTML could not be found in the pattern.
	 */
	public static void notifyUserOfComplexHTML(Component component)
	{
		JOptionPane.showMessageDialog(getFrame(component),
				"<html>Sorry, the selected text could not be matched to the HTML of the pattern."
				+ "<br>The HTML around it is probably too complex. Please switch to the text view"
				+ "<br>and select the text there.",
				"Complex HTML", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns the part of sourceText that the selection in the pane shows, together with up to
	 * contextLength characters of sourceText on each side of it (a token's delimiters), or null
	 * if there is no selection or it cannot be told which part that is.
	 *
	 * In a plain-text pane the selection offsets are mapped onto sourceText (where a CRLF is
	 * one character of the pane). In an HTML pane, which shows rendered text, the selected
	 * text must occur in sourceText exactly once; if it occurs more often, up to contextLength
	 * rendered characters on each side of the selection must make it unique.
	 *
	 * @param editorPane    the pane
	 * @param sourceText    the text the pane shows
	 * @param contextLength characters of sourceText returned on each side of the selection, and
	 *                      of context used to tell repeated text apart
	 */
	public static String getCurrentlySelectedHTML(JEditorPane editorPane, String sourceText, int contextLength)
	{
		if (editorPane == null || sourceText == null)
		{
			return null;
		}
		String selectedText = editorPane.getSelectedText();
		if (selectedText == null || selectedText.length() == 0)
		{
			return null;
		}
		int selectionStart = editorPane.getSelectionStart();
		int selectionEnd = editorPane.getSelectionEnd();

		if (!"text/html".equals(editorPane.getContentType()))
		{
			int start = toSourceOffset(sourceText, selectionStart);
			int end = toSourceOffset(sourceText, selectionEnd);
			if (start <= end && end <= sourceText.length())
			{
				String candidate = sourceText.substring(start, end);
				if (candidate.replace("\r", "").equals(selectedText.replace("\r", "")))
				{
					return withContext(sourceText, start, end, contextLength);
				}
			}
		}

		int first = sourceText.indexOf(selectedText);
		if (first == -1)
		{
			return null;
		}
		if (sourceText.indexOf(selectedText, first + 1) == -1)
		{
			return withContext(sourceText, first, first + selectedText.length(), contextLength);
		}

		try
		{
			int length = editorPane.getDocument().getLength();
			String documentText = editorPane.getDocument().getText(0, length);
			String before = documentText.substring(Math.max(0, selectionStart - contextLength), Math.min(selectionStart, length));
			String after = documentText.substring(Math.min(selectionEnd, length), Math.min(length, selectionEnd + contextLength));
			String withContext = before + selectedText + after;
			int index = sourceText.indexOf(withContext);
			if (index != -1 && sourceText.indexOf(withContext, index + 1) == -1)
			{
				index += before.length();
				return withContext(sourceText, index, index + selectedText.length(), contextLength);
			}
		}
		catch (BadLocationException ble)
		{
			log.debug("Could not read the pane's text: " + ble.getMessage());
		}
		return null;
	}

	/** Returns sourceText from start to end with up to contextLength characters on each side. */
	private static String withContext(String sourceText, int start, int end, int contextLength)
	{
		return sourceText.substring(Math.max(0, start - contextLength), Math.min(sourceText.length(), end + contextLength));
	}

	/**
	 * Maps an offset in a document (line breaks are one character) to one in the text it came
	 * from (where a line break may be CRLF).
	 */
	private static int toSourceOffset(String sourceText, int documentOffset)
	{
		int sourceOffset = 0;
		int position = 0;
		while (sourceOffset < sourceText.length() && position < documentOffset)
		{
			if (sourceText.charAt(sourceOffset) == '\r' && sourceOffset + 1 < sourceText.length() && sourceText.charAt(sourceOffset + 1) == '\n')
			{
				sourceOffset += 2;
			}
			else
			{
				sourceOffset++;
			}
			position++;
		}
		return sourceOffset;
	}

	/**
	 * The names of the character sets this Java runtime supports.
	 */
	public static Object[] getDefaultCharacterSets()
	{
		return Charset.availableCharsets().keySet().toArray();
	}

	/**
	 * Opens the URL in the user's web browser.
	 */
	public static void openURLInNativeBrowser(String url)
	{
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		}
		catch (Exception e)
		{
			log.debug("The desktop browser could not be used: " + e.getMessage());
		}
		try
		{
			new edu.stanford.ejalbert.BrowserLauncher().openURLinBrowser(url);
		}
		catch (Exception e)
		{
			log.error("Could not open " + url + " in a web browser: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the HTML to a temporary file and opens it in the user's web browser. Relative
	 * links resolve against baseURL, through a base element added to the page.
	 */
	public static void displayStringInLocalWebBrowser(String html, String baseURL)
	{
		try
		{
			String page = nullToEmptyString(html);
			if (baseURL != null && baseURL.length() > 0 && page.toLowerCase().indexOf("<base ") == -1)
			{
				String base = "<base href=\"" + baseURL.replace("\"", "&quot;") + "\">";
				Matcher head = Pattern.compile("(?i)<head[^>]*>").matcher(page);
				if (head.find())
				{
					page = page.substring(0, head.end()) + base + page.substring(head.end());
				}
				else
				{
					page = base + page;
				}
			}
			File file = File.createTempFile("response", ".html");
			file.deleteOnExit();
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), Settings.getDefaultCharacterSet());
			try
			{
				writer.write(page);
			}
			finally
			{
				writer.close();
			}
			openURLInNativeBrowser(file.toURI().toString());
		}
		catch (Exception e)
		{
			log.error("Could not display the page in a web browser: " + e.getMessage(), e);
		}
	}
}
