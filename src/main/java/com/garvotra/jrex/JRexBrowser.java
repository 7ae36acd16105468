/*
 * Loads a page in an embedded browser canvas and blocks until its HTML has been captured.
 * makeRequest gets a canvas through JRexManager, which registers this object as that canvas's
 * progress listener. It then loads the URL directly or, when post data is set, loads a generated
 * page that holds a hidden-field form. The progress callback onStateChange stores the finished
 * page's HTML, submits the generated form once when post data is pending, and notifies
 * contentsLock so the waiting makeRequest can return. getContents then yields the captured HTML,
 * or null if capture failed.
 */
package com.garvotra.jrex;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.mozilla.jrex.dom.html2.JRexHTMLDocumentImpl;
import org.mozilla.jrex.dom.html2.JRexHTMLFormElementImpl;
import org.mozilla.jrex.event.progress.ProgressEvent;
import org.mozilla.jrex.event.progress.ProgressListener;
import org.mozilla.jrex.ui.JRexCanvas;

public class JRexBrowser implements ProgressListener {
	private static Logger log = Logger.getLogger(
			JRexBrowser.class);

	private JRexCanvas canvas;
	private String contents;
	private Object contentsLock;
	private String url;
	private String referer;
	private String postData;

	private boolean waitOnce;

	public JRexBrowser() {
		canvas = null;
		contents = null;
		contentsLock = new Object();
		url = null;
		referer = null;
		postData = null;
		waitOnce = false;
	}

	public void onLinkStatusChange(ProgressEvent progressEvent) {
	}

	public void onLocationChange(ProgressEvent progressEvent) {
	}

	public void onProgressChange(ProgressEvent progressEvent) {
	}

	public void onSecurityChange(ProgressEvent progressEvent) {
	}

	public void onStatusChange(ProgressEvent progressEvent) {
	}

	/**
	 * Acts only on events where no document is loading. For a POST, the form page finishes, post
	 * data and contents are cleared, the first form is submitted and waitOnce is set with no
	 * notify. The next such event only clears waitOnce, and the one after that stores the response
	 * HTML and notifies.
	 */
	public void onStateChange(ProgressEvent progressEvent) {
		if (!progressEvent.isLoadingDocument()) {
			// Once contents is set, further events are ignored until makeRequest resets it.
			if (getContents() != null || waitOnce) {
				if (waitOnce) {
					waitOnce = false;
				}
				return;
			}

			JRexCanvas canvas = JRexManager.getReference()
					.getWindowManager()
					.getBrowser(progressEvent.getJRexPeer());
					
			try {
				// The URL we're loading is a GET, so we know we have the required html here
				//
				setContents(canvas.getNavigator().getContentString("text/html", 4));

				boolean forcedResubmit = false;
				if (getPostData() != null) {
					forcedResubmit = true;
					setPostData(null);
					setContents(null);

					JRexHTMLDocumentImpl doc = null;
					doc = (JRexHTMLDocumentImpl)canvas.getNavigator().getDocument();
					JRexHTMLFormElementImpl form = (JRexHTMLFormElementImpl)(doc.getForms().item(0));
					form.submit();
					waitOnce = true;
				}

				if (!forcedResubmit) {
					synchronized (contentsLock) {
						contentsLock.notifyAll();
					}
				}
			} catch (Exception e) {
				// Any failure, including a page without a form, still notifies so makeRequest
				// stops waiting, with contents possibly null.
				log.debug("Exception getting page contents: " + e.getMessage());
				synchronized (contentsLock) {
					contentsLock.notifyAll();
				}
			}
		}
	}

	private void setContents(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}

	private JRexCanvas getJRexCanvas() {
		// acquireCanvas blocks until JRexManager's windowCreated callback stores a canvas here
		// through setJRexCanvas; if that wait is interrupted, canvas can still be null.
		if (canvas == null)
			JRexManager.getReference().acquireCanvas(this);
		return canvas;
	}

	public void setJRexCanvas(JRexCanvas canvas) {
		this.canvas = canvas;
	}

	public boolean hasJRexCanvas() {
		return canvas != null;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	private String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	// Escapes text for use inside a quoted HTML attribute value
	private static String escapeHtml(String text) {
		if (text == null)
			return null;

		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				// The single quote must be escaped because the generated form quotes its
				// attributes with single quotes. For example, a'b becomes a&#39;b.
				case '\'': escaped.append("&#39;"); break;
				case '"': escaped.append("&quot;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public void makeRequest() {
		// Reset our contents
		setContents(null);

		try {
			if (getPostData() == null) {
				getJRexCanvas().getNavigator().loadURI(getURL(),
													   0,
													   getReferer(),
													   (getPostData() == null) ? null : new ByteArrayInputStream(getPostData().getBytes()),
													   null);
			} else {
				StringBuffer html = new StringBuffer();
				html.append("<html><head></head><body>");
				html.append("<form method='POST' action='" + escapeHtml(getURL()) + "' id='the_form'>");

				// Each &-separated pair is split at its first '=', URL-decoded as UTF-8 ('+'
				// becomes a space) and escaped, so "foo=bar&x=a%27b" yields inputs foo=bar and
				// x=a&#39;b. A token without '=' makes substring throw, which the outer catch
				// logs, and nothing is loaded.
				StringTokenizer tok = new StringTokenizer(getPostData(), "&");
				while (tok.hasMoreTokens()) {
					String data = tok.nextToken();
					html.append("<input type='hidden' name='" + escapeHtml(URLDecoder.decode(data.substring(0, data.indexOf("=")), "UTF-8")) + "' value='" + escapeHtml(URLDecoder.decode(data.substring(data.indexOf("=") + 1), "UTF-8")) + "'>");
				}

				html.append("</form>");
				html.append("</body></html>");
				// The generated page is loaded as a stream, and its form is submitted later from
				// onStateChange.
				getJRexCanvas().getNavigator().loadStream(new ByteArrayInputStream(html.toString().getBytes()),
											  null,
											  "text/html",
											  null,
											  0,
											  getReferer(), 
											  null,
											  true, 
											  null,
											  null,
											  null);
			}
	
			// The wait is skipped when onStateChange stored contents before this block; an
			// interrupt ends the wait with contents still null.
			synchronized (contentsLock) {
				if (getContents() == null) {
					try {
						contentsLock.wait();
					} catch (InterruptedException ie) {
						log.debug("Interrupted!!!");
					}
				}
			}
		} catch (Exception e) {
			log.debug("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no canvas was ever acquired.
	 */
	public void endSession() {
		if (canvas == null)
			return;

		JRexManager.getReference()
				   .getWindowManager()
				   .removeWindow(canvas.getJRexPeer());
		JRexManager.getReference()
				   .getWindowManager()
				   .destroyTab(canvas.getJRexPeer());
	}

	/**
	 * Sets the engine properties before constructing JRexManager, which starts the engine and
	 * becomes the shared reference, then runs one POST request.
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("jrex.dom.enable", "true");
		System.setProperty("jrex.gre.path", "C:\\work\\screenscraper_1.5\\src\\gre_win");
		System.setProperty("JREX_DEBUG", "false");

		new JRexManager();

		JRexBrowser ie = new JRexBrowser();
		ie.setURL("http://www.sample-books.example/phpinfo.php");
		ie.setPostData("foo=bar");
		ie.makeRequest();
	}
}
