/*
 * Opens a window that sets the last request of a scrapeable file beside the request of a proxied
 * HTTP transaction, on four tabs: host, path and query parameters, POST parameters, cookies, and
 * headers. The constructor parses both requests, then init has each generate method fill a
 * proxy-side table in the proxy's own order and a scrapeable-file table aligned to it row by row,
 * with a ColoredTableCellRenderer marking the cells that differ. Entries found only on the
 * scrapeable-file side are appended below the aligned rows and highlighted. Window size and
 * position are restored from Settings and written back on every resize or move, and each resize
 * queues formatting of all ten tables on the event dispatch thread.
 */
package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.common.HTTPParameter;
import com.garvotra.common.HTTPRequest;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Logger;

/**
 * Frame comparing the last request of a scrapeable file with the request of a proxy transaction.
 */

public class ScrapeableFileHTTPTransactionComparer extends JFrame implements FieldToComponentMapper {
	public static Logger log = Logger.getLogger(com.garvotra.view.ScrapeableFileHTTPTransactionComparer.class);

	/**
	 * Both requests are read by every generate method, so the constructor sets them before init
	 * runs; neither is changed after that.
	 */
	private HTTPRequest scrapeableFileRequest = null;
	private HTTPRequest httpTransactionRequest = null;

	/**
	 * These labels, tables and scroll panes are never added to a panel in this class's code; they
	 * are kept in fields, and mapToComponent returns a field's value for a given Field to the
	 * ALE.brew calls that lay out each panel.
	 */
	private JScrollPane spURL = null;
	private JPanel pnlURL = null;
	private JLabel lblScrapeableFileURL = null;
	private JLabel lblProxyTransactionURL = null;
	private JTable tblBasicURLScrapeableFile = null;
	private JScrollPane spBasicURLScrapeableFile = null;
	private JTable tblBasicURLProxyTransaction = null;
	private JScrollPane spBasicURLProxyTransaction = null;
	private JTable tblParameterURLScrapeableFile = null;
	private JScrollPane spParameterURLScrapeableFile = null;
	private JTable tblParameterURLProxyTransaction = null;
	private JScrollPane spParameterURLProxyTransaction = null;

	private JScrollPane spPost = null;
	private JPanel pnlPost = null;
	private JLabel lblScrapeableFilePost = null;
	private JLabel lblProxyTransactionPost = null;
	private JTable tblParameterPostScrapeableFile = null;
	private JScrollPane spParameterPostScrapeableFile = null;
	private JTable tblParameterPostProxyTransaction = null;
	private JScrollPane spParameterPostProxyTransaction = null;

	private JScrollPane spCookies = null;
	private JPanel pnlCookies = null;
	private JLabel lblScrapeableFileCookies = null;
	private JLabel lblProxyTransactionCookies = null;
	private JTable tblCookiesScrapeableFile = null;
	private JScrollPane spCookiesScrapeableFile = null;
	private JTable tblCookiesProxyTransaction = null;
	private JScrollPane spCookiesProxyTransaction = null;

	private JScrollPane spHeaders = null;
	private JPanel pnlHeaders = null;
	private JLabel lblScrapeableFileHeaders = null;
	private JLabel lblProxyTransactionHeaders = null;
	private JTable tblHeadersScrapeableFile = null;
	private JScrollPane spHeadersScrapeableFile = null;
	private JTable tblHeadersProxyTransaction = null;
	private JScrollPane spHeadersProxyTransaction = null;

	/**
	 * Read by every ColoredTableCellRenderer instance, so changing it recolours the highlighted
	 * cells of all four scrapeable-file tables together.
	 */
	private Color tableHighlightColor = new Color(157, 204, 255);

	public ScrapeableFileHTTPTransactionComparer(ScrapeableFile scrapeableFile, HTTPTransaction httpTransaction) {
		String sfLastRequest = scrapeableFile.getLastRequest();

		// Strip the trailing "Multi-part entity" marker (and the two characters before it) from the request.
		if (sfLastRequest.endsWith("Multi-part entity")) {
			// The cut ends two characters before the first occurrence of the marker, e.g.
			// "abc\r\nMulti-part entity" gives index 5, minus 2 is 3, leaving "abc".
			sfLastRequest = sfLastRequest.substring(0, sfLastRequest.indexOf("Multi-part entity") - 2);
		}
		// The scrapeable file's request exists only as raw text, so it is parsed here into the
		// same HTTPRequest form that the transaction already supplies, letting both sides be
		// queried the same way.
		scrapeableFileRequest = new HTTPRequest(sfLastRequest);
		httpTransactionRequest = httpTransaction.getHTTPRequest();

		// Must come last: every panel builder reads both request fields.
		init();
	}

	private void init() {
		setTitle("Compare Last Request and Proxy Transaction");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Column widths depend on the frame width, so every resize re-queues formatting of all
		// tables.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				formatTables();
			}
		});

		setIconImage(Media.iconApplicationLogo.getImage());
		getContentPane().setLayout(new BorderLayout());
		JTabbedPane tpMain = new JTabbedPane();
		getContentPane().add(tpMain, BorderLayout.CENTER);
		getContentPane().add(new JLabel("Notable differences are highlighted."), BorderLayout.SOUTH);

		generateURLPanel();
		generatePostPanel();
		generateCookiesPanel();
		generateHeadersPanel();

		tpMain.addTab("URL", spURL);
		tpMain.addTab("POST Data", spPost);
		tpMain.addTab("Cookies", spCookies);
		tpMain.addTab("Headers", spHeaders);

		// Restores the last saved size only when both keys exist; a missing key or a value that is
		// not an integer, e.g. LastWidth "800" with LastHeight "abc", throws from parseInt and
		// falls back to 640x480.
		if (Settings.getProperties().getProperty("ScrapeableFileHTTPTransactionComparerFrame.LastWidth") != null && Settings.getProperties().getProperty("ScrapeableFileHTTPTransactionComparerFrame.LastHeight") != null) {
			try {
				setSize(Integer.parseInt(Settings.getProperties().getProperty("ScrapeableFileHTTPTransactionComparerFrame.LastWidth")), Integer.parseInt(Settings.getProperties().getProperty("ScrapeableFileHTTPTransactionComparerFrame.LastHeight")));
			} catch (Exception e) {
				setSize(new Dimension(640, 480));
			}
		} else {
			setSize(new Dimension(640, 480));
		}

		// Same rule as the size: both coordinates must be present and parse as integers, otherwise
		// the frame opens at the top-left corner.
		if (Settings.getProperties().getProperty("ScrapeableFileHTTPTransactionComparerFrame.LastX") != null && Settings.getProperties().getProperty("ScrapeableFileHTTPTransactionComparerFrame.LastY") != null) {
			try {
				setLocation(Integer.parseInt(Settings.getProperties().getProperty("ScrapeableFileHTTPTransactionComparerFrame.LastX")), Integer.parseInt(Settings.getProperties().getProperty("ScrapeableFileHTTPTransactionComparerFrame.LastY")));
			} catch (Exception e) {
				setLocation(0, 0);
			}
		} else {
			setLocation(0, 0);
		}

		// Every resize and move is written to Settings and saved at once, so the next comparer
		// opens with this window's last geometry.
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Settings.getProperties().setProperty("ScrapeableFileHTTPTransactionComparerFrame.LastWidth", String.valueOf(com.garvotra.view.ScrapeableFileHTTPTransactionComparer.this.getWidth()));
				Settings.getProperties().setProperty("ScrapeableFileHTTPTransactionComparerFrame.LastHeight", String.valueOf(com.garvotra.view.ScrapeableFileHTTPTransactionComparer.this.getHeight()));
				Settings.save();
			}

			public void componentMoved(ComponentEvent e) {
				// getLocation().getX() returns a double; intValue truncates it so the stored text
				// parses with Integer.parseInt on the next restore.
				Settings.getProperties().setProperty("ScrapeableFileHTTPTransactionComparerFrame.LastX", String.valueOf((new Double(com.garvotra.view.ScrapeableFileHTTPTransactionComparer.this.getLocation().getX())).intValue()));
				Settings.getProperties().setProperty("ScrapeableFileHTTPTransactionComparerFrame.LastY", String.valueOf((new Double(com.garvotra.view.ScrapeableFileHTTPTransactionComparer.this.getLocation().getY())).intValue()));
				Settings.save();
			}
		});

		// The frame shows itself at the end of construction, so creating a comparer is all a
		// caller needs to do to display it.
		setResizable(true);
		setVisible(true);
		show();
	}

	/**
	 * Builds the URL tab: a two-row Host/Path table per side, plus the query parameter tables
	 * aligned by key with a fallback match by value.
	 */
	private void generateURLPanel() {
		pnlURL = new JPanel();
		spURL = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		spURL.getHorizontalScrollBar().setUnitIncrement(10);
		spURL.getVerticalScrollBar().setUnitIncrement(10);
		spURL.getViewport().setView(pnlURL);

		lblScrapeableFileURL = new JLabel("Scrapeable File");
		lblProxyTransactionURL = new JLabel("Proxy Transaction");

		Object[] basicColumns = { "Field", "Value" };
		// Row 0 holds the Host header and row 1 the URL path; the highlight points below depend on
		// this order.
		Object[][] basicDataProxyTransaction = { { "Host", httpTransactionRequest.getHTTPHeader("Host") }, { "Path", httpTransactionRequest.getURL().getPath() } };
		tblBasicURLProxyTransaction = new JTable(basicDataProxyTransaction, basicColumns);
		spBasicURLProxyTransaction = getJScrollPaneContainingJTable(tblBasicURLProxyTransaction);

		Object[][] basicDataScrapeableFile = { { "Host", scrapeableFileRequest.getHTTPHeader("Host") }, { "Path", scrapeableFileRequest.getURL().getPath() } };
		tblBasicURLScrapeableFile = new JTable(basicDataScrapeableFile, basicColumns);
		spBasicURLScrapeableFile = getJScrollPaneContainingJTable(tblBasicURLScrapeableFile);

		ColoredTableCellRenderer scrapeableFileHostPathColoredTableCellRenderer = new com.garvotra.view.ScrapeableFileHTTPTransactionComparer.ColoredTableCellRenderer();
		// A differing host or path highlights the whole row, column 0 and 1, of that row; only the
		// scrapeable-file table gets a highlighting renderer, so the proxy side always shows plain
		// cells.
		if (!httpTransactionRequest.getHTTPHeader("Host").equals(scrapeableFileRequest.getHTTPHeader("Host"))) {
			scrapeableFileHostPathColoredTableCellRenderer.addCellToHighlight(new Point(0, 0));
			scrapeableFileHostPathColoredTableCellRenderer.addCellToHighlight(new Point(0, 1));
		}
		if (!httpTransactionRequest.getURL().getPath().equals(scrapeableFileRequest.getURL().getPath())) {
			scrapeableFileHostPathColoredTableCellRenderer.addCellToHighlight(new Point(1, 0));
			scrapeableFileHostPathColoredTableCellRenderer.addCellToHighlight(new Point(1, 1));
		}
		tblBasicURLScrapeableFile.setDefaultRenderer(Object.class, scrapeableFileHostPathColoredTableCellRenderer);

		ArrayList proxyTransactionGETParameters = httpTransactionRequest.getGETParametersAsArrayList();
		ArrayList scrapeableFileGETParameters = scrapeableFileRequest.getGETParametersAsArrayList();

		// The proxy table lists parameters in the proxy's own order; its row indexes are the
		// reference positions for the aligned scrapeable-file rows.
		Object[][] parameterDataProxyTransaction = new Object[proxyTransactionGETParameters.size()][2];
		for (int i = 0; i < proxyTransactionGETParameters.size(); i++) {
			HTTPParameter tmpHTTPParameter = (HTTPParameter) proxyTransactionGETParameters.get(i);
			parameterDataProxyTransaction[i][0] = tmpHTTPParameter.getKey();
			parameterDataProxyTransaction[i][1] = tmpHTTPParameter.getValue();
		}
		tblParameterURLProxyTransaction = new JTable(parameterDataProxyTransaction, basicColumns);
		spParameterURLProxyTransaction = getJScrollPaneContainingJTable(tblParameterURLProxyTransaction);

		// scrapeableFileParametersForTable gets exactly one entry per proxy row in the loop, so
		// row i on both sides always describes the same proxy parameter.
		ArrayList scrapeableFileParametersForTable = new ArrayList();
		ColoredTableCellRenderer scrapeableFileColoredTableCellRenderer = new com.garvotra.view.ScrapeableFileHTTPTransactionComparer.ColoredTableCellRenderer();
		HTTPParameterManager parameterManager = new HTTPParameterManager(scrapeableFileGETParameters);

		// For proxy row i: no match gives a placeholder and highlights both cells, a match with
		// another value highlights only the value cell, an equal value leaves the row plain.
		// Example: proxy [id=5, q=x] against scrapeable file [id=7, page=2] gives row 0 id=7 with
		// its value highlighted, row 1 a highlighted placeholder, and page=2 appended as a
		// highlighted row 2.
		for (int i = 0; i < proxyTransactionGETParameters.size(); i++) {
			HTTPParameter proxyParameter = (HTTPParameter) proxyTransactionGETParameters.get(i);
			// getParameterByKey returns the first match, so if the proxy has the same key twice
			// both rows show the same scrapeable-file parameter.
			HTTPParameter sfParameter = parameterManager.getParameterByKey(proxyParameter.getKey());

			if (sfParameter == null) {
				// Only the URL tab falls back to a value match; a parameter found this way may
				// carry a different key, yet its row stays unhighlighted because the values are
				// equal.
				sfParameter = parameterManager.getParameterByValue(proxyParameter.getValue());
			}

			if (sfParameter == null) {
				// The placeholder keeps the two tables' row indexes in step when the scrapeable
				// file has nothing for this proxy parameter.
				scrapeableFileParametersForTable.add(new HTTPParameter());
				scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 0));
				scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 1));
			} else if (sfParameter != null && !sfParameter.getValue().equals(proxyParameter.getValue())) {
				scrapeableFileParametersForTable.add(sfParameter);
				scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 1));
			} else {
				scrapeableFileParametersForTable.add(sfParameter);
			}
		}

		// The highlight rows are computed before addAll, while size() still equals the number of
		// proxy rows: with 2 aligned rows and 1 extra parameter, row 2 is highlighted. Moving
		// addAll above this loop would shift every highlight down.
		ArrayList differentParameters = parameterManager.getDifferentParametersByKey(proxyTransactionGETParameters);
		for (int i = 0; i < differentParameters.size(); i++) {
			scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(scrapeableFileParametersForTable.size() + i, 0));
			scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(scrapeableFileParametersForTable.size() + i, 1));
		}
		scrapeableFileParametersForTable.addAll(differentParameters);

		// The aligned list is copied into a key/value array because the JTable constructor used
		// here takes row data as Object[][].
		Object[][] parameterDataScrapeableFile = new Object[scrapeableFileParametersForTable.size()][2];
		for (int i = 0; i < scrapeableFileParametersForTable.size(); i++) {
			HTTPParameter tmpHTTPParameter = (HTTPParameter) scrapeableFileParametersForTable.get(i);
			parameterDataScrapeableFile[i][0] = tmpHTTPParameter.getKey();
			parameterDataScrapeableFile[i][1] = tmpHTTPParameter.getValue();
		}
		tblParameterURLScrapeableFile = new JTable(parameterDataScrapeableFile, basicColumns);
		// The array-based table model reports Object as every column's class, so this default
		// renderer draws every cell of the table.
		tblParameterURLScrapeableFile.setDefaultRenderer(Object.class, scrapeableFileColoredTableCellRenderer);
		spParameterURLScrapeableFile = getJScrollPaneContainingJTable(tblParameterURLScrapeableFile);

		try {
			// A layout failure is only logged, so construction goes on and the remaining tabs are
			// still built.
			ALE.brew(Settings.getALEFilePath(), "ScrapeableFileHTTPTransactionComparerURLPanel", this, pnlURL);
		} catch (Exception e) {
			log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
		}
	}

	/**
	 * Builds the POST tab with the same alignment and highlighting as the URL parameters, but
	 * matches by key only and has no host or path table.
	 */
	private void generatePostPanel() {
		pnlPost = new JPanel();
		spPost = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		spPost.getHorizontalScrollBar().setUnitIncrement(10);
		spPost.getVerticalScrollBar().setUnitIncrement(10);
		spPost.getViewport().setView(pnlPost);

		lblScrapeableFilePost = new JLabel("Scrapeable File");
		lblProxyTransactionPost = new JLabel("Proxy Transaction");

		Object[] basicColumns = { "Field", "Value" };
		ArrayList proxyTransactionPOSTParameters = httpTransactionRequest.getPOSTParametersAsArrayList();
		ArrayList scrapeableFilePOSTParameters = scrapeableFileRequest.getPOSTParametersAsArrayList();

		Object[][] parameterDataProxyTransaction = new Object[proxyTransactionPOSTParameters.size()][2];
		for (int i = 0; i < proxyTransactionPOSTParameters.size(); i++) {
			HTTPParameter tmpHTTPParameter = (HTTPParameter) proxyTransactionPOSTParameters.get(i);
			parameterDataProxyTransaction[i][0] = tmpHTTPParameter.getKey();
			parameterDataProxyTransaction[i][1] = tmpHTTPParameter.getValue();
		}
		tblParameterPostProxyTransaction = new JTable(parameterDataProxyTransaction, basicColumns);
		spParameterPostProxyTransaction = getJScrollPaneContainingJTable(tblParameterPostProxyTransaction);

		ArrayList scrapeableFileParametersForTable = new ArrayList();
		ColoredTableCellRenderer scrapeableFileColoredTableCellRenderer = new com.garvotra.view.ScrapeableFileHTTPTransactionComparer.ColoredTableCellRenderer();
		HTTPParameterManager parameterManager = new HTTPParameterManager(scrapeableFilePOSTParameters);

		for (int i = 0; i < proxyTransactionPOSTParameters.size(); i++) {
			HTTPParameter proxyParameter = (HTTPParameter) proxyTransactionPOSTParameters.get(i);
			// Without a value fallback, any proxy key that the scrapeable file lacks always gives
			// a highlighted placeholder row.
			HTTPParameter sfParameter = parameterManager.getParameterByKey(proxyParameter.getKey());

			if (sfParameter == null) {
				scrapeableFileParametersForTable.add(new HTTPParameter());
				scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 0));
				scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 1));
			} else if (sfParameter != null && !sfParameter.getValue().equals(proxyParameter.getValue())) {
				scrapeableFileParametersForTable.add(sfParameter);
				scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 1));
			} else {
				scrapeableFileParametersForTable.add(sfParameter);
			}
		}

		// As in the URL tab, the highlight rows use the aligned row count before the extras are
		// added.
		ArrayList differentParameters = parameterManager.getDifferentParametersByKey(proxyTransactionPOSTParameters);
		for (int i = 0; i < differentParameters.size(); i++) {
			scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(scrapeableFileParametersForTable.size() + i, 0));
			scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(scrapeableFileParametersForTable.size() + i, 1));
		}
		scrapeableFileParametersForTable.addAll(differentParameters);

		Object[][] parameterDataScrapeableFile = new Object[scrapeableFileParametersForTable.size()][2];
		for (int i = 0; i < scrapeableFileParametersForTable.size(); i++) {
			HTTPParameter tmpHTTPParameter = (HTTPParameter) scrapeableFileParametersForTable.get(i);
			parameterDataScrapeableFile[i][0] = tmpHTTPParameter.getKey();
			parameterDataScrapeableFile[i][1] = tmpHTTPParameter.getValue();
		}
		tblParameterPostScrapeableFile = new JTable(parameterDataScrapeableFile, basicColumns);
		tblParameterPostScrapeableFile.setDefaultRenderer(Object.class, scrapeableFileColoredTableCellRenderer);
		spParameterPostScrapeableFile = getJScrollPaneContainingJTable(tblParameterPostScrapeableFile);

		try {
			// Errors are logged and swallowed, matching the other tabs.
			ALE.brew(Settings.getALEFilePath(), "ScrapeableFileHTTPTransactionComparerPostPanel", this, pnlPost);
		} catch (Exception e) {
			log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
		}
	}

	/**
	 * Builds the Cookies tab with the same key-only alignment as the POST tab, over each request's
	 * cookie list.
	 */
	private void generateCookiesPanel() {
		pnlCookies = new JPanel();
		spCookies = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		spCookies.getHorizontalScrollBar().setUnitIncrement(10);
		spCookies.getVerticalScrollBar().setUnitIncrement(10);
		spCookies.getViewport().setView(pnlCookies);

		lblScrapeableFileCookies = new JLabel("Scrapeable File");
		lblProxyTransactionCookies = new JLabel("Proxy Transaction");

		Object[] basicColumns = { "Field", "Value" };
		ArrayList proxyTransactionCookies = httpTransactionRequest.getCookiesAsArrayList();
		ArrayList scrapeableFileCookies = scrapeableFileRequest.getCookiesAsArrayList();

		Object[][] cookiesProxyTransaction = new Object[proxyTransactionCookies.size()][2];
		for (int i = 0; i < proxyTransactionCookies.size(); i++) {
			HTTPParameter tmpHTTPParameter = (HTTPParameter) proxyTransactionCookies.get(i);
			cookiesProxyTransaction[i][0] = tmpHTTPParameter.getKey();
			cookiesProxyTransaction[i][1] = tmpHTTPParameter.getValue();
		}
		tblCookiesProxyTransaction = new JTable(cookiesProxyTransaction, basicColumns);
		spCookiesProxyTransaction = getJScrollPaneContainingJTable(tblCookiesProxyTransaction);

		ArrayList scrapeableFileCookiesForTable = new ArrayList();
		ColoredTableCellRenderer scrapeableFileColoredTableCellRenderer = new com.garvotra.view.ScrapeableFileHTTPTransactionComparer.ColoredTableCellRenderer();
		// The manager wraps the scrapeable file's cookie list itself; the lookups below only read
		// it.
		HTTPParameterManager parameterManager = new HTTPParameterManager(scrapeableFileCookies);

		for (int i = 0; i < proxyTransactionCookies.size(); i++) {
			HTTPParameter proxyParameter = (HTTPParameter) proxyTransactionCookies.get(i);
			HTTPParameter sfParameter = parameterManager.getParameterByKey(proxyParameter.getKey());

			if (sfParameter == null) {
				scrapeableFileCookiesForTable.add(new HTTPParameter());
				scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 0));
				scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 1));
			} else if (sfParameter != null && !sfParameter.getValue().equals(proxyParameter.getValue())) {
				scrapeableFileCookiesForTable.add(sfParameter);
				scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 1));
			} else {
				scrapeableFileCookiesForTable.add(sfParameter);
			}
		}

		// Cookies that only the scrapeable file sends end up as highlighted rows below the aligned
		// ones.
		ArrayList differentParameters = parameterManager.getDifferentParametersByKey(proxyTransactionCookies);
		for (int i = 0; i < differentParameters.size(); i++) {
			scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(scrapeableFileCookiesForTable.size() + i, 0));
			scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(scrapeableFileCookiesForTable.size() + i, 1));
		}
		scrapeableFileCookiesForTable.addAll(differentParameters);

		Object[][] cookiesScrapeableFile = new Object[scrapeableFileCookiesForTable.size()][2];
		for (int i = 0; i < scrapeableFileCookiesForTable.size(); i++) {
			HTTPParameter tmpHTTPParameter = (HTTPParameter) scrapeableFileCookiesForTable.get(i);
			cookiesScrapeableFile[i][0] = tmpHTTPParameter.getKey();
			cookiesScrapeableFile[i][1] = tmpHTTPParameter.getValue();
		}
		tblCookiesScrapeableFile = new JTable(cookiesScrapeableFile, basicColumns);
		tblCookiesScrapeableFile.setDefaultRenderer(Object.class, scrapeableFileColoredTableCellRenderer);
		spCookiesScrapeableFile = getJScrollPaneContainingJTable(tblCookiesScrapeableFile);

		try {
			ALE.brew(Settings.getALEFilePath(), "ScrapeableFileHTTPTransactionComparerCookiesPanel", this, pnlCookies);
		} catch (Exception e) {
			log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
		}
	}

	/**
	 * Builds the Headers tab; alignment matches the POST tab, but some headers are exempt from
	 * highlighting on the aligned rows.
	 */
	private void generateHeadersPanel() {
		pnlHeaders = new JPanel();
		spHeaders = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		spHeaders.getHorizontalScrollBar().setUnitIncrement(10);
		spHeaders.getVerticalScrollBar().setUnitIncrement(10);
		spHeaders.getViewport().setView(pnlHeaders);

		lblScrapeableFileHeaders = new JLabel("Scrapeable File");
		lblProxyTransactionHeaders = new JLabel("Proxy Transaction");

		Object[] basicColumns = { "Field", "Value" };
		ArrayList proxyTransactionHeaders = httpTransactionRequest.getHeadersAsArrayList();
		ArrayList scrapeableFileHeaders = scrapeableFileRequest.getHeadersAsArrayList();

		Object[][] headersProxyTransaction = new Object[proxyTransactionHeaders.size()][2];
		for (int i = 0; i < proxyTransactionHeaders.size(); i++) {
			HTTPParameter tmpHTTPParameter = (HTTPParameter) proxyTransactionHeaders.get(i);
			headersProxyTransaction[i][0] = tmpHTTPParameter.getKey();
			headersProxyTransaction[i][1] = tmpHTTPParameter.getValue();
		}
		tblHeadersProxyTransaction = new JTable(headersProxyTransaction, basicColumns);
		spHeadersProxyTransaction = getJScrollPaneContainingJTable(tblHeadersProxyTransaction);

		HashSet headersNotToHighlight = new HashSet();
		headersNotToHighlight.add("Cookie");
		headersNotToHighlight.add("Cookie2");
		headersNotToHighlight.add("Accept-Encoding");
		headersNotToHighlight.add("Cache-Control");
		headersNotToHighlight.add("Accept-Charset");
		headersNotToHighlight.add("Keep-Alive");
		headersNotToHighlight.add("Proxy-Connection");
		headersNotToHighlight.add("Pragma");
		headersNotToHighlight.add("Accept");

		ArrayList scrapeableFileHeadersForTable = new ArrayList();
		ColoredTableCellRenderer scrapeableFileColoredTableCellRenderer = new com.garvotra.view.ScrapeableFileHTTPTransactionComparer.ColoredTableCellRenderer();
		HTTPParameterManager parameterManager = new HTTPParameterManager(scrapeableFileHeaders);

		for (int i = 0; i < proxyTransactionHeaders.size(); i++) {
			HTTPParameter proxyParameter = (HTTPParameter) proxyTransactionHeaders.get(i);
			HTTPParameter sfParameter = parameterManager.getParameterByKey(proxyParameter.getKey());

			if (sfParameter == null) {
				scrapeableFileHeadersForTable.add(new HTTPParameter());
				// An exempt header that the scrapeable file lacks still gets a placeholder row,
				// keeping the indexes aligned, just without colour.
				if (!headersNotToHighlight.contains(proxyParameter.getKey())) {
					scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 0));
					scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 1));
				}
			} else if (sfParameter != null && !sfParameter.getValue().equals(proxyParameter.getValue())) {
				scrapeableFileHeadersForTable.add(sfParameter);
				if (!headersNotToHighlight.contains(proxyParameter.getKey())) {
					scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(i, 1));
				}
			} else {
				scrapeableFileHeadersForTable.add(sfParameter);
			}
		}

		// The exemption set is not consulted here: an extra scrapeable-file header is highlighted
		// even when its key is in headersNotToHighlight.
		ArrayList differentParameters = parameterManager.getDifferentParametersByKey(proxyTransactionHeaders);
		for (int i = 0; i < differentParameters.size(); i++) {
			scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(scrapeableFileHeadersForTable.size() + i, 0));
			scrapeableFileColoredTableCellRenderer.addCellToHighlight(new Point(scrapeableFileHeadersForTable.size() + i, 1));
		}
		scrapeableFileHeadersForTable.addAll(differentParameters);

		Object[][] headersScrapeableFile = new Object[scrapeableFileHeadersForTable.size()][2];
		for (int i = 0; i < scrapeableFileHeadersForTable.size(); i++) {
			HTTPParameter tmpHTTPParameter = (HTTPParameter) scrapeableFileHeadersForTable.get(i);
			headersScrapeableFile[i][0] = tmpHTTPParameter.getKey();
			headersScrapeableFile[i][1] = tmpHTTPParameter.getValue();
		}
		tblHeadersScrapeableFile = new JTable(headersScrapeableFile, basicColumns);
		tblHeadersScrapeableFile.setDefaultRenderer(Object.class, scrapeableFileColoredTableCellRenderer);
		spHeadersScrapeableFile = getJScrollPaneContainingJTable(tblHeadersScrapeableFile);

		try {
			ALE.brew(Settings.getALEFilePath(), "ScrapeableFileHTTPTransactionComparerHeadersPanel", this, pnlHeaders);
		} catch (Exception e) {
			log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
		}
	}

	/**
	 * Wraps one list from the scrapeable file's request and answers lookups against it by linear
	 * scan; the list reference is stored as given, not copied.
	 */
	class HTTPParameterManager {
		ArrayList parameters = null;

		public HTTPParameterManager(ArrayList parameters) {
			this.parameters = parameters;
		}

		/**
		 * A null key returns null at once; otherwise the first entry whose key equals the given
		 * one wins, so later entries with a duplicate key are never returned.
		 */
		public HTTPParameter getParameterByKey(String key) {
			if (key == null) {
				return null;
			}

			for (int i = 0; i < parameters.size(); i++) {
				HTTPParameter tmpParameter = (HTTPParameter) parameters.get(i);
				if (tmpParameter.getKey().equals(key)) {
					return tmpParameter;
				}
			}
			return null;
		}

		/**
		 * Same scan as getParameterByKey but on values; with several entries sharing a value, the
		 * first in list order is returned.
		 */
		public HTTPParameter getParameterByValue(String value) {
			if (value == null) {
				return null;
			}
			for (int i = 0; i < parameters.size(); i++) {
				HTTPParameter tmpParameter = (HTTPParameter) parameters.get(i);
				if (tmpParameter.getValue().equals(value)) {
					return tmpParameter;
				}
			}
			return null;
		}

		/**
		 * Returns, in the wrapped list's order, each entry whose key appears nowhere in
		 * parametersToCompare. Keyless entries count as matched when the other list has a keyless
		 * entry with an equal value. Example: wrapped [a=1, b=2, c=3] against [a=9, c=3] returns
		 * [b=2]; values of keyed entries are never compared.
		 */
		public ArrayList getDifferentParametersByKey(ArrayList parametersToCompare) {
			ArrayList differentParameters = new ArrayList();

			for (int i = 0; i < parameters.size(); i++) {
				HTTPParameter parameter1 = (HTTPParameter) parameters.get(i);
				boolean parameterFound = false;

				for (int j = 0; j < parametersToCompare.size(); j++) {
					HTTPParameter parameter2 = (HTTPParameter) parametersToCompare.get(j);
					// The inner loop keeps scanning after a match; parameterFound only ever turns
					// true, so the extra iterations do not change the result.
					if ((parameter1.getKey() != null && parameter2.getKey() != null && parameter1.getKey().equals(parameter2.getKey())) || (parameter1.getKey() == null && parameter2.getKey() == null && parameter1.getValue().equals(parameter2.getValue()))) {
						parameterFound = true;
					}
				}

				if (!parameterFound) {
					differentParameters.add(parameter1);
				}
			}
			return differentParameters;
		}
	}

	/**
	 * Each scrapeable-file table has its own instance holding its own cell set; a single component
	 * paints every cell, so the background is set on every call, or one cell's colour would carry
	 * over to the next.
	 */
	class ColoredTableCellRenderer extends DefaultTableCellRenderer {
		/**
		 * Holds Point(row, column), with x as the row and y as the column; Point compares by
		 * coordinates, so a freshly built Point in the lookup finds a stored one.
		 */
		public HashSet cellsToHighlight = new HashSet();

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setEnabled(table == null || table.isEnabled());
			// Background is set before the super call: DefaultTableCellRenderer keeps a background
			// set through setBackground as its unselected colour and applies it for unselected
			// cells, while selected cells still show the table's selection colour.
			if (cellsToHighlight.contains(new Point(row, column))) {
				setBackground(tableHighlightColor);
			} else {
				setBackground(Color.white);
			}
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			return this;
		}

		public void addCellToHighlight(Point point) {
			cellsToHighlight.add(point);
		}
	}

	/**
	 * Called from the resize listener; each call queues one formatter per table, so repeated
	 * resizes repeat all of the formatting work.
	 */
	private void formatTables() {
		formatTable(tblBasicURLScrapeableFile);
		formatTable(tblBasicURLProxyTransaction);
		formatTable(tblParameterURLScrapeableFile);
		formatTable(tblParameterURLProxyTransaction);
		formatTable(tblParameterPostScrapeableFile);
		formatTable(tblParameterPostProxyTransaction);
		formatTable(tblCookiesScrapeableFile);
		formatTable(tblCookiesProxyTransaction);
		formatTable(tblHeadersScrapeableFile);
		formatTable(tblHeadersProxyTransaction);
	}

	/**
	 * A fresh TableFormatter is queued with invokeLater on each call; only its run method is used,
	 * on the event dispatch thread, and it is never started as a thread.
	 */
	private void formatTable(JTable table) {
		com.garvotra.view.ScrapeableFileHTTPTransactionComparer.TableFormatter tableFormatter = new TableFormatter(table);
		SwingUtilities.invokeLater(tableFormatter);
	}

	/**
	 * Formats a table; run deferred on the event dispatch thread.
	 */
	class TableFormatter extends Thread {
		JTable table = null;

		public TableFormatter(JTable table) {
			this.table = table;
		}

		/**
		 * Sets grid lines, grid colour, white background and single-interval selection, then lets
		 * ViewUtil fit the column widths to the table's current contents.
		 */
		public void run() {
			table.setShowHorizontalLines(true);
			table.setShowVerticalLines(true);
			table.setBackground(Color.white);
			table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			table.setGridColor(Color.gray);
			ViewUtil.adjustTableColumnWidths(table);
		}
	}

	/**
	 * Wraps a table in a scroll pane that never scrolls sideways and whose preferred height adds
	 * one and a half row heights to the table's own, e.g. 3 rows of 16 pixels give 48 + 24 = 72.
	 */
	private JScrollPane getJScrollPaneContainingJTable(JTable table) {
		JScrollPane scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		Dimension tablePreferredSize = table.getPreferredSize();
		tablePreferredSize.setSize(tablePreferredSize.getWidth(), tablePreferredSize.getHeight() + (table.getRowHeight() * 1.5));
		scrollPane.setPreferredSize(tablePreferredSize);
		return scrollPane;
	}

	/**
	 * This method is used by ALE. There is no reason to call it manually.
	 * @param f Field
	 * @return component
	 * @throws Exception Exception
	 */
	public Component mapToComponent(Field f) throws Exception {
		// Returns this frame's value for the given field, cast to Component; a field holding
		// anything else throws ClassCastException, and any exception from Field.get propagates to
		// the caller.
		return (Component) f.get(this);
	}
}
