/*
 * Static helpers for the persistence tests. startProgramData sets the program's working directory
 * and starts the database, and it must run before buildAndSaveSession, which registers two
 * folders, four scripts, a mapping set and a session and saves them through their managers. export
 * writes a session's XML, runProgram launches ControllerMain in a separate JVM against a given
 * directory and returns its merged output, and canonicalExport turns an export into a string that
 * can be compared. Because the dump script is saved with the session, a child run on the same
 * database can start it by name with -s.
 */
package com.garvotra.persist;

import com.garvotra.Settings;
import com.garvotra.common.HTTPParameter;
import com.garvotra.model.Folder;
import com.garvotra.model.FolderManager;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ExtractorPatternToken;
import com.garvotra.scraper.Mapping;
import com.garvotra.scraper.MappingSet;
import com.garvotra.scraper.MappingSetManager;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptInstance;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shared by the persistence tests: the working directory set-up, a scraping session that uses
 * every kind of saved object, the program run in a child JVM, and XML exports compared with the
 * order of sibling elements ignored (the objects keep their children in hash sets).
 */
final class PersistFixture {

	/**
	 * Names end with this run's time, so that objects left in target/work by earlier runs are
	 * never taken for this run's.
	 */
	static final String RUN = String.valueOf(System.currentTimeMillis());
	/**
	 * Used both to build the session and inside the dump script's lookup, so the child program
	 * finds this run's session.
	 */
	static final String SESSION = "Persist session " + RUN;
	/** Script run by the child program (-s); it exports the session it loaded and lists folders. */
	static final String DUMP_SCRIPT = "Persist dump " + RUN;
	/**
	 * Also looked up by name in the dump script, which prints this script's folder.
	 */
	static final String FILE_SCRIPT = "Persist file script " + RUN;

	private PersistFixture() {
	}

	/** Sets WORKING_DIR to the current directory (target/work), loads the settings, starts the database. */
	static void startProgramData() throws Exception {
		// The trailing separator matters because callers append names directly, as in WORKING_DIR
		// + "import".
		General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
		Settings.load();
		DataMain.startHypersonic();
	}

	/**
	 * Builds, in a folder, a scraping session with two scrapeable files (parameters, an extractor
	 * pattern with tokens, a mapping set and a sub-pattern), scripts and script instances at the
	 * session, file and pattern levels, and saves it all as the workbench's Save does.
	 */
	static ScrapingSession buildAndSaveSession() {
		// Only the top folder goes to FolderManager; the sub-folder is linked in both directions,
		// and the dump prints the session folder's parent, so that link must survive saving.
		Folder folder = new Folder("Persist folder " + RUN);
		FolderManager.addFolder(folder);
		Folder subFolder = new Folder("Persist sub-folder " + RUN);
		subFolder.setParentFolder(folder);
		folder.addChild(subFolder);

		// The script writes dump.xml and dump.txt relative to the child's working directory, which
		// runProgram sets to workDir; it is also attached to the session below, so the compared
		// export includes an instance that refers to it.
		Script dump = script(DUMP_SCRIPT, subFolder,
				"import com.garvotra.scraper.*;\n"
				+ "ScrapingSession s = ScrapingSessionManager.getInstance().getScrapingSession(\"" + SESSION + "\");\n"
				+ "s.export(new java.io.FileOutputStream(\"dump.xml\"));\n"
				+ "java.io.PrintWriter w = new java.io.PrintWriter(\"dump.txt\");\n"
				+ "w.println(\"session folder=\" + s.getFolder() + \"/\" + (s.getFolder() == null ? null : s.getFolder().getParentFolder()));\n"
				+ "w.println(\"script folder=\" + ScriptManager.getScript(\"" + FILE_SCRIPT + "\").getFolder());\n"
				+ "w.println(\"mapping sets=\" + MappingSetManager.getInstance().getNumMappingSets());\n"
				+ "w.close();\n");
		// The tab and newline in the text check that whitespace survives saving, loading and
		// exporting.
		Script sessionScript = script("Persist session script " + RUN, folder, "session.log(\"begins\");\n\tsession.log(\"indented\");");
		Script fileScript = script(FILE_SCRIPT, folder, "session.log(\"file\");");
		// No folder, so script() leaves this one's overwrite-on-import flag off, unlike the other
		// three.
		Script patternScript = script("Persist pattern script " + RUN, null, "session.log(dataRecord.get(\"PRICE\"));");

		// Registered with its own manager rather than through the session; the COLOUR token refers
		// to it, and the dump reports how many mapping sets were loaded.
		MappingSet mappingSet = new MappingSet("Persist colours " + RUN);
		mappingSet.addMapping(new Mapping(-1, "Red", "rouge", Mapping.TYPE_EQUALS, true, 1));
		mappingSet.addMapping(new Mapping(-1, "Blue", "bl.*", Mapping.TYPE_REGULAR_EXPRESSION, false, 2));
		MappingSetManager.getInstance().addMappingSet(mappingSet);

		ScrapingSession session = new ScrapingSession(SESSION);
		session.setFolder(subFolder);
		// Each optional session property is set, so a property lost in saving or loading makes the
		// before and after exports differ.
		session.setCookiePolicy(2);
		session.setHTTPClientType(1);
		session.setMaxHTTPRequests(7);
		session.setExternalProxyHost("proxy.example");
		session.setExternalProxyPort("3128");
		session.setExternalProxyUsername("puser");
		session.setExternalProxyPassword("ppass");
		session.setExternalNTProxyHost("nt.example");
		session.setExternalNTProxyDomain("DOMAIN");
		session.setExternalNTProxyUsername("ntuser");
		session.setExternalNTProxyPassword("ntpass");
		session.setUseStrictMode(true);
		// Mixes a non-ASCII letter, quotes, an ampersand, angle brackets and a newline to exercise
		// XML escaping on export and import.
		session.setNotes("Caf\u00e9 notes with 'quotes' & <angle> brackets\nand a second line");
		session.setTerminateProxiesOnCompletion(true);
		session.setNumberOfRequiredProxies(3);
		session.setOriginatorEdition(Settings.getEdition());
		session.setLoggingLevel(3);
		session.setCharacterSet("ISO-8859-1");
		session.setKeyStoreFilePath("keys/store.jks");
		session.setKeyStorePassword("storepass");
		session.getScriptInstances().addScriptInstance(new ScriptInstance(sessionScript, ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS, 1, true));
		session.getScriptInstances().addScriptInstance(new ScriptInstance(dump, ScriptInstance.WHENTORUN_AFTER_SCRAPINGSESSION_ENDS, 2, false));

		ScrapeableFile search = new ScrapeableFile("Search results", "http://127.0.0.1/search", 1);
		search.setBASICAuthenticationUsername("buser");
		search.setBASICAuthenticationPassword("bpass");
		search.setTidyHTMLAsInt(3);
		search.addHTTPParameter(new HTTPParameter("q", "~#SEARCH#~", 1, "GET"));
		search.addHTTPParameter(new HTTPParameter("page", "1", 2, "POST"));
		search.getScriptInstances().addScriptInstance(new ScriptInstance(fileScript, ScriptInstance.WHENTORUN_AFTER_FILE_IS_SCRAPED, 1, true));

		ExtractorPattern pattern = new ExtractorPattern("PRODUCT", "<td>~@NAME@~</td><td>~@COLOUR@~</td><td>~@PRICE@~</td>", 1);
		pattern.setAutomaticallySaveInSessionVariable(true);
		pattern.setIfSavedInSessionVariable(2);
		pattern.setFilterDuplicates(true);
		pattern.setCacheDataSet(true);
		pattern.setFileToSaveTo("out/products.csv");
		pattern.setFileToSaveToDelimiter(";");
		ExtractorPatternToken name = new ExtractorPatternToken("NAME", false, 1);
		name.setRegularExpression("[^<>]*");
		name.setStripHTML(true);
		name.setTrimWhiteSpace(true);
		name.setCompoundKey(true);
		pattern.addExtractorPatternToken(name);
		ExtractorPatternToken colour = new ExtractorPatternToken("COLOUR", false, 2);
		colour.setMappingSet(mappingSet);
		colour.setSaveInSessionVariable(true);
		colour.setNullSessionVariable(true);
		pattern.addExtractorPatternToken(colour);
		ExtractorPatternToken price = new ExtractorPatternToken("PRICE", true, 3);
		price.setReplaceHTMLEntities(true);
		price.setResolveRelativeURL(true);
		pattern.addExtractorPatternToken(price);
		// The sub-pattern is given a null name and attached under PRODUCT with its own token.
		ExtractorPattern sub = new ExtractorPattern(null, "<b>~@CURRENCY@~</b>", 1);
		sub.addExtractorPatternToken(new ExtractorPatternToken("CURRENCY", false, 1));
		pattern.addSubExtractorPattern(sub);
		pattern.getScriptInstances().addScriptInstance(new ScriptInstance(patternScript, ScriptInstance.WHENTORUN_AFTER_EACH_PATTERN_APPLICATION, 1, true));
		search.addExtractorPattern(pattern);
		session.addScrapeableFile(search);

		ScrapeableFile details = new ScrapeableFile("Details", "http://127.0.0.1/details?id=~#ID#~", 2);
		details.setWillBeInvokedManually(true);
		details.addHTTPParameter(new HTTPParameter("lang", "fr", 1, "GET"));
		session.addScrapeableFile(details);

		// The session is marked loaded and in need of saving, and the manager's save at the end is
		// what writes it.
		session.flagAsLoaded();
		session.setNeedsToBeSaved(true);
		ScrapingSessionManager.getInstance().addScrapingSession(session);

		// The workbench's Save (ModelMainFrame "SAVE"), in its order.
		FolderManager.save();
		ScriptManager.saveScripts();
		MappingSetManager.getInstance().save();
		// Sessions are saved last, after the folders, scripts and mapping set they refer to.
		ScrapingSessionManager.getInstance().save();
		return session;
	}

	private static Script script(String name, Folder folder, String text) {
		Script script = new Script(name);
		script.setLanguage(Script.LANGUAGE_INTERPRETEDJAVA);
		script.setScriptText(text);
		script.setFolder(folder);
		// Only the scripts placed in a folder are flagged to overwrite on import.
		script.setOverwriteOnImport(folder != null);
		// Registered with ScriptManager under the same folder; the scripts are written later by
		// ScriptManager.saveScripts.
		ScriptManager.importScript(script, folder, false);
		return script;
	}

	static File export(ScrapingSession session, File file) throws Exception {
		// Closed in finally, so the file is complete and released even when export throws, before
		// callers copy or parse it.
		FileOutputStream out = new FileOutputStream(file);
		try {
			session.export(out);
		}
		finally {
			out.close();
		}
		return file;
	}

	/**
	 * Runs the program (ControllerMain) in a child JVM with the given working directory and
	 * arguments, and returns what it printed.
	 */
	static String runProgram(File workDir, String... args) throws Exception {
		// The child uses this JVM's java binary and class path, runs headless, and gets -w with a
		// trailing separator, the same form as WORKING_DIR.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"com.garvotra.controller.ControllerMain", "-w", workDir.getCanonicalPath() + File.separator));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output so one stream holds everything printed,
		// and starting in workDir makes relative paths such as dump.xml land there.
		Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		// Reading to the end returns once the child closes its output; reading before waiting
		// keeps a full pipe buffer from stalling the child.
		byte[] output = process.getInputStream().readAllBytes();
		// A child still running after 180 seconds is killed; the output already read is returned
		// either way, and the exit code is never checked.
		if (!process.waitFor(180, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return new String(output, StandardCharsets.UTF_8);
	}

	/** The export's elements as text, with date_exported left out and siblings sorted. */
	static String canonicalExport(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return canonical(factory.newDocumentBuilder().parse(file).getDocumentElement());
	}

	/**
	 * Example: <a><c>2</c><b>1</b>x</a> gives <a><b>1</b><c>2</c></a>. Child strings are sorted,
	 * and the text x is dropped because an element with child elements keeps only them; a leaf
	 * keeps its text and CDATA joined. Attributes, comments and the whitespace between elements
	 * never appear in the result.
	 */
	private static String canonical(Element element) {
		List<String> children = new ArrayList<String>();
		StringBuilder text = new StringBuilder();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				// Elements named date_exported are dropped at every depth, together with their
				// content.
				if (!"date_exported".equals(node.getNodeName())) {
					children.add(canonical((Element)node));
				}
			}
			else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(node.getNodeValue());
			}
		}
		// Each child string begins with its tag, so siblings sort by tag and then by content;
		// identical siblings stay repeated, so their count is still compared.
		Collections.sort(children);
		return "<" + element.getTagName() + ">" + (children.isEmpty() ? text.toString() : String.join("", children)) + "</" + element.getTagName() + ">";
	}

	static String read(File file) throws Exception {
		// Reads the whole file as UTF-8, the way the dump script's PrintWriter output is read back
		// in the tests.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
