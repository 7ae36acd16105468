package com.garvotra.httpeek;

import com.garvotra.business.BHTTPSession;
import com.garvotra.common.HTTPHeader;
import com.garvotra.common.HTTPRequest;
import com.garvotra.common.HTTPResponse;
import com.garvotra.scraper.ScriptContext;
import com.garvotra.scraper.ScriptException;
import com.garvotra.scraper.ScriptInstances;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyStore;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Category;

/**
 * This class represents a single HTTP request - response
 * interaction between the client and the proxy - proxy and
 * server.
 */
public class HTTPTransaction extends Thread implements Comparable {

	public static Category log = Category.getInstance(HTTPTransaction.class.getName());

	/**
	 * Stays -1 until save() stores the id returned by BHTTPSession.setHTTPTransaction; the request
	 * and response rows are keyed by that id.
	 */
	private int httpTransactionID = -1;

	private java.net.Socket socket = null;

	/**
	 * Orders transactions in compareTo, and is the key the HTTPTransactionManager stores this
	 * transaction under.
	 */
	private int sequence = -1;

	private String note = null;

	private boolean blocked = false;

	private HTTPRequest request = null;

	private HTTPResponse response = null;

	HTTPSession session = null;

	private URL url = null;

	private String status = "";

	private HTTPSessionNotifiable notifiable = null;

	/**
	 * Set by load() even when nothing was found, so the database is read at most once per
	 * instance.
	 */
	private boolean isLoaded = false;

    /**
     * Creates an HTTPTransaction from the socket and sequence
     * id passed in. The sequence orders the transactions.
     * <p>
     *
     * @param sequence
     * @param socket
     */
	public HTTPTransaction(int sequence, java.net.Socket socket) {
		// No session or notifiable is set here, so setHTTPSession and setNotifiable must be called
		// before run(), which calls setStatus and logs through the notifiable from its first
		// steps.
		this.socket = socket;
		this.sequence = sequence;
	}

    /**
     * Creates an HTTPTransaction with the passed in values.
     * <p>
     *
     * @param httpTransactionID
     * @param session
     * @param sequence
     * @param note
     */
	public HTTPTransaction(int httpTransactionID, HTTPSession session, int sequence, String note) {
		// The session must be set before setStatus below, because setStatus reports the change to
		// the session.
		setID(httpTransactionID);
		setHTTPSession(session);
		setSequence(sequence);
		setNote(note);

		setStatus("Transaction complete.");
		load();
	}

    /**
     * Creates an HTTPTransaction with the id that was passed in.
     * <p>
     *
     * @param httpTransactionID The id to set for this HTTPTransaction.
     */
	public HTTPTransaction(int httpTransactionID) {
		// No session is set here. load() does not need one, but any later setStatus call does.
		setID(httpTransactionID);

		load();
	}

    /**
     * Gets the HTTPTransaction id.
     * <p>
     *
     * @return The HTTPTransaction id.
     */
	public int getID() {
		return this.httpTransactionID;
	}

    /**
     * Sets the HTTPTransactions id.
     * <p>
     *
     * @param httpTransactionID The new id.
     */
	public void setID(int httpTransactionID) {
		this.httpTransactionID = httpTransactionID;
	}

    /**
     * Gets the HTTPSession for the transaction.
     * <p>
     *
     * @return The HTTPSession for the transaction.
     */
	public HTTPSession getHTTPSession() {
		return this.session;
	}

    /**
     * Sets the HTTPSession for the transaction.
     * <p>
     *
     * @param session The HTTPSession for the transaction.
     */
	public void setHTTPSession(HTTPSession session) {
		this.session = session;
	}

    /**
     * Gets the transaction sequence.
     * <p>
     *
     * @return The transaction sequence.
     */
	public int getSequence() {
		return this.sequence;
	}

    /**
     * Sets the transaction sequence.
     * <p>
     *
     * @param sequence Transaction sequence.
     */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

    /**
     * Gets the note for this transaction.
     * <p>
     *
     * @return The note for this transaction.
     */
	public String getNote() {
		return this.note;
	}

    /**
     * Sets the note for this transaction.
     * <p>
     *
     * @param note The note to be set for this transaction.
     */
	public void setNote(String note) {
		this.note = note;
	}

    /**
     * Gets the HTTPRequest for this transaction.
     * <p>
     *
     * @return The HTTPRequest.
     */
	public HTTPRequest getHTTPRequest() {
		return this.request;
	}

    /**
     * Gets the HTTPResponse for this transaction.
     * <p>
     *
     * @return The HTTPResponse.
     */
	public HTTPResponse getHTTPResponse() {
		return this.response;
	}

    /**
     * Gets the URL for this transaction.
     * <p>
     *
     * @return The URL.
     */
	public URL getURL() {
		return this.url;
	}

    /**
     * Gets the status of the transaction.
     * <p>
     *
     * @return The status.
     */
	public String getStatus() {
		return this.status;
	}

    /**
     * Sets the status of the transaction and tells the session about it.
     * <p>
     *
     * @param status The status.
     */
	private void setStatus(String status) {
		this.status = status;

		// The session must not be null here. Every status change, including "Error.", is reported
		// to the session.
		getHTTPSession().transactionUpdated(this);
	}

    /**
     * Gets the notifiable.
     * <p>
     *
     * @return The HTTPSessionNotifiable.
     */
	private HTTPSessionNotifiable getNotifiable() {
		return this.notifiable;
	}

    /**
     * Sets the notifiable.
     * <p>
     *
     * @param notifiable The notifiable.
     */
	public void setNotifiable(HTTPSessionNotifiable notifiable) {
		this.notifiable = notifiable;
	}

    /**
     * Disconnects the thread's socket.
     */
	public void disconnect() {
		try	{
			// Close this threads socket.
			if (socket != null) socket.close();

		} catch (IOException iox) {
			log.error("IOException: " + iox.getMessage(), iox);
		}
	}

    /**
     * Blocks communication between the client and proxy.
     */
	public void block() {
		// Set before disconnecting so isBlocked() is already true when run() sees its I/O fail.
		// run() clears this flag when it starts.
		blocked = true;

		disconnect();
	}

    /**
     * Returns whether or not the transaction has been blocked.
     * <p>
     *
     * @return Whether or not the transaction was blocked.
     */
	public boolean isBlocked() {
		return blocked;
	}

    /**
     * Runs the session's scripts for the given point of the transaction
     * (100 before request, 110 after request, 120 before response,
     * 130 after response).
     *
     * @param scriptInstances
     * @param whenToRun
     * @param scriptContext
     */
	private void processScriptInstances(ScriptInstances scriptInstances, int whenToRun, ScriptContext scriptContext) {
		// The response is created only after point 110. So the request is attached at every point,
		// but the response only at 120 and 130.
		if (whenToRun == 100 ||
			whenToRun == 110 ||
			whenToRun == 120 ||
			whenToRun == 130) {

			scriptContext.setRunningHTTPRequest(getHTTPRequest());
		}

		if (whenToRun == 120 ||
			whenToRun == 130) {

			scriptContext.setRunningHTTPResponse(getHTTPResponse());
		}

		if (whenToRun == 100) {
			getNotifiable().log("Processing scripts before an HTTP request.");

		} else if (whenToRun == 110) {
			getNotifiable().log("Processing scripts after an HTTP request.");

		} else if (whenToRun == 120) {
			getNotifiable().log("Processing scripts before an HTTP response.");

		} else if (whenToRun == 130) {
			getNotifiable().log("Processing scripts after an HTTP response.");
		}

		scriptContext.setHTTPSession(getHTTPSession());

		// A script error is logged and the transaction carries on. The finally block clears the
		// context variables whether or not a script failed.
		try {
			scriptInstances.processScripts(whenToRun, scriptContext);

		} catch (ScriptException se) {
			getNotifiable().log(getName() + ": An error occurred while processing the script: " + se.getScriptName());
			getNotifiable().log(getName() + ": The error message was: " + se.getMessage());

		} finally {
			scriptContext.resetContextVariables();
		}
	}

    /**
     * Builds a server-side SSL socket factory from the key store in the
     * resource directory.
     *
     * @return The SSL socket factory.
     */
    private SSLSocketFactory getSSLSocketFactory() throws Exception {
        String keystore = "/keystore";
        char[] keystorepass = "password".toCharArray();
        char[] keypassword = "password".toCharArray();

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

        // The key store is read from resource/ss.key under the working directory. A missing file
        // throws out of this method.
        InputStream keyStream = new FileInputStream(new File(General.WORKING_DIR + "resource/ss.key"));
        try {
            ks.load(keyStream, keystorepass);
        } finally {
            keyStream.close();
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, keypassword);

        SSLContext sslcontext = SSLContext.getInstance("TLS");
        // Key managers only: the null trust managers and random source select the provider
        // defaults. This makes the context usable for the server side of a handshake.
        sslcontext.init(kmf.getKeyManagers(), null, null);

        SSLSocketFactory factory = sslcontext.getSocketFactory();
        return factory;
    }

    /**
     * Parses the request from the browser, sends the request to the
     * server, gets the response, and sends it back to the browser.
     * Scripts are run before and after the request and the response.
     */
	public void run() {
		// Reset the blocked flag.
		blocked = false;

		// Replaced by the SSL socket's streams after a CONNECT, so every later read and write goes
		// through TLS.
		InputStream is = null;
		OutputStream osw = null;

		try {
			is = socket.getInputStream();
			osw = socket.getOutputStream();

		} catch (Exception xx) {
			log.error("Error getting output stream", xx);

			// This opens the raw socket's output stream again. A second failure is swallowed
			// there, and the status still becomes "Error.".
			sendErrorResponse();

			return;
		}

		try	{
			// Requires the session, because setStatus reports to it.
			setStatus("Connecting to client.");

			// Read the client's request from the socket's input stream.
			request = new HTTPRequest(is, null, null, -1);

			// If there is no request line associated with this request, then it wasn't
			// a request which we will be worrying about.
			if (request.getRequestLine() == null || request.getRequestLine().length() < 1) {
				// A blank or missing request line drops the transaction without writing anything
				// back to the client.
				getNotifiable().log("Error reading request from the browser.");

				getHTTPSession().removeHTTPTransaction(this);

				return;
			}

			// HTTPS: answer 200 OK, then layer SSL over the existing socket.
			if (request.getRequestLine().startsWith("CONNECT")) {
                getNotifiable().log("Received an HTTPS request.");

                setStatus("Writing 200 OK to client.");

                SSLSocket sslsocket = null;
                try {
                    HTTPResponse sslOK = new HTTPResponse();
                    // The 200 must be written and flushed before the handshake, because the client
                    // starts TLS only after reading it.
                    sslOK.setStatusLine("HTTP/1.0 200 Ok");
                    sslOK.write(osw);
                    osw.flush();

                    getNotifiable().log("Wrote 200 OK back to the client...");

                    SSLSocketFactory factory = getSSLSocketFactory();
                    getNotifiable().log("Attempting to layer ssl over existing socket...");

                    setStatus("Layering ssl over existing socket.");
                    // autoClose is true, so closing the SSL socket also closes the underlying
                    // client socket.
                    sslsocket = (SSLSocket)(factory.createSocket(
                        socket, socket.getInetAddress().getHostName(), socket.getPort(), true));

                    // Server mode: to the browser, the proxy acts as the server and presents the
                    // key loaded above.
                    sslsocket.setUseClientMode(false);

                    // The handshake is started explicitly so its failures land in the SSLException
                    // branch here, not at the first read.
                    sslsocket.startHandshake();

                    getNotifiable().log("Finished layering SSL over the existing socket...");

                } catch (SSLException se) {
                    getNotifiable().log("Error layering SSL over the existing socket.");
                    getHTTPSession().removeHTTPTransaction(this);

                    return;

                } catch (SocketException se) {
                    getNotifiable().log("Error layering SSL over the existing socket.");
                    getHTTPSession().removeHTTPTransaction(this);

                    return;

                } catch (IOException ioe) {
                    log.error("Error layering SSL over the existing socket. Message: " + ioe.getMessage(), ioe);
                    getNotifiable().log("Error layering SSL over the existing socket.");

                    sendErrorResponse();

                    return;
                }

                getNotifiable().log("Finished negotiating SSL - algorithm is " + sslsocket.getSession().getCipherSuite());

                // From here on the browser speaks TLS, so an error response must go through it.
                socket = sslsocket;

                try {
                    is = sslsocket.getInputStream();

                    // The CONNECT request's URL supplies the protocol, host and port for the
                    // request read from inside the tunnel.
                    URL url = request.getURL();

                    // Re-read the http request data...
                    request = new HTTPRequest(is, url.getProtocol(), url.getHost(), url.getPort());

                    osw = sslsocket.getOutputStream();

                } catch (SocketException se) {
                    getNotifiable().log("Error attaching an SSL stream to the socket.");

                    sendErrorResponse();

                    return;

                } catch (IOException ioe) {
                    getNotifiable().log("Error attaching an SSL stream to the socket.");

                    sendErrorResponse();

                    return;
                }
			}

            // Point 100 runs before the URL is taken from the request and before the outbound
            // request is built.
            processScriptInstances(getHTTPSession().getScriptInstances(), 100, new ScriptContext());

			url = request.getURL();

            // If the URL couldn't be read, drop this transaction.
            if (url == null) {
                // No URL means the transaction is dropped and the client gets no reply.
                getHTTPSession().removeHTTPTransaction(this);

                return;
            }

			getHTTPSession().log("Requesting URL: " + request.getURL().toString());

            setStatus("Sending request to server.");

            // Build the request to send to the web server.
            HttpRequestBase httpRequestMethod = null;

            // If this is a get-level request, create an HttpGet object (or the
            // matching HEAD, DELETE or OPTIONS object), else, set up an HttpPut,
            // HttpPatch or HttpPost object; then, after the fact, attach POST data to it
            // before sending it off to the server.
            if ("GET".equals(request.getRequestMethod())) {
                httpRequestMethod = new HttpGet(General.replaceInvalidCharactersInURL(request.getURL().toString()));
            } else if ("HEAD".equals(request.getRequestMethod())) {
                httpRequestMethod = new HttpHead(General.replaceInvalidCharactersInURL(request.getURL().toString()));
            } else if ("DELETE".equals(request.getRequestMethod())) {
                httpRequestMethod = new HttpDelete(General.replaceInvalidCharactersInURL(request.getURL().toString()));
            } else if ("OPTIONS".equals(request.getRequestMethod())) {
                httpRequestMethod = new HttpOptions(General.replaceInvalidCharactersInURL(request.getURL().toString()));
            } else {
                if ("PUT".equals(request.getRequestMethod())) {
                    httpRequestMethod = new HttpPut(General.replaceInvalidCharactersInURL(request.getURL().toString()));
                } else if ("PATCH".equals(request.getRequestMethod())) {
                    httpRequestMethod = new HttpPatch(General.replaceInvalidCharactersInURL(request.getURL().toString()));
                } else {
                    httpRequestMethod = new HttpPost(General.replaceInvalidCharactersInURL(request.getURL().toString()));
                }

                // Check to see if there is any POST data to send along with this request.
                String strPostData = request.getPOSTData();
                // With no POST data, the POST is sent without a body.
                if (strPostData != null) {
                    StringEntity stringEntity = new StringEntity(strPostData);
                    ((HttpEntityEnclosingRequestBase)httpRequestMethod).setEntity(stringEntity);
                }
            }

            // Before sending the request off to the web server, make sure
            // that certain of the client's headers are left out of the
            // request sent to the server. Cookies go into the client's
            // cookie store instead of the headers.
            Iterator it = request.getHTTPHeaders().iterator();
            while (it.hasNext()) {
                HTTPHeader tmpHTTPHeader = (HTTPHeader)it.next();

                String headerKey = tmpHTTPHeader.getKey().toUpperCase();

                // Header names are compared in upper case, so the filter ignores case.
                // Content-Length must be left out because HttpClient sets it from the entity and
                // rejects a request that already carries one.
                if (!headerKey.equals("PROXY-CONNECTION") &&
                    !headerKey.equals("ACCEPT-ENCODING") &&
                    !headerKey.equals("CONTENT-LENGTH")) {

                    if (headerKey.equals("COOKIE")) {
                        String cookieText = tmpHTTPHeader.getValue();

                        // "a=1; b; c=x=y" yields the cookies a="1", b with a null value, and
                        // c="x=y". Only the first '=' splits name from value.
                        String cookieTexts[] = cookieText.split(";");
                        for (int i = 0; i < cookieTexts.length; i++) {
                            cookieText = cookieTexts[i].trim();

                            BasicClientCookie newCookie = null;
                            if (cookieText.indexOf("=") != -1) {
                                newCookie = new BasicClientCookie(cookieText.substring(0, cookieText.indexOf("=")), cookieText.substring(cookieText.indexOf("=") + 1));
                            } else {
                                newCookie = new BasicClientCookie(cookieText, null);
                            }
                            // Each cookie is scoped to the request's host and path, expires 10 s
                            // (1000 * 10 ms) from now, and is secure for https URLs. It goes into
                            // the session client's shared store, so it can also ride on other
                            // requests until it expires.
                            newCookie.setDomain(url.getHost());
                            newCookie.setPath(url.getPath());
                            newCookie.setExpiryDate(new Date(System.currentTimeMillis() + (1000 * 10)));
                            newCookie.setSecure(url.toString().toLowerCase().startsWith("https"));

                            CookieStore cookieStore = getHTTPSession().getHttpClient().getCookieStore();
                            cookieStore.addCookie(newCookie);
                        }
                    } else {
                        httpRequestMethod.addHeader(tmpHTTPHeader.getKey(),
                                                    tmpHTTPHeader.getValue());
                    }
                }
            }

            // Request data from the server, trying up to three times...
            HttpResponse httpResponse = null;
            int statusCode = -1;
            // Up to 3 attempts. A new attempt is made only while no status was read (an
            // IOException) or the status is 100. If every attempt fails, httpResponse stays null.
            for (int i = 0; (statusCode == -1 || statusCode == 100) && i < 3; i++) {
                try {
                    // Send the modified client request to the Web server.
                    httpResponse = getHTTPSession().getHttpClient().execute((HttpUriRequest)httpRequestMethod);
                    statusCode = httpResponse.getStatusLine().getStatusCode();

                } catch (IOException ioe) {
                    log.error("An input/output error occurred while connecting to '" +
                                url + "'. The message was " + ioe.getMessage(), ioe);
                }
            }

            // Read the response from the server
            byte content[] = null;
            try {
                content = General.readContentFromHttpResponse(httpResponse, -1);

            } catch (IllegalStateException ise) {
            	log.error("An IllegalStateException occurred: " + ise.getMessage());

                sendErrorResponse();

                return;

            } catch (NullPointerException npe) {
                sendErrorResponse();

                return;
            }

            // Run any scripts that need to run after the request is sent.
            processScriptInstances(getHTTPSession().getScriptInstances(), 110, new ScriptContext());

            setStatus("Receiving response from server.");

            response = new HTTPResponse();

            // Set the HTTP status line for the response.
            response.setStatusLine("HTTP/1.1 " +
                                   httpResponse.getStatusLine().getStatusCode() + " " +
                                   httpResponse.getStatusLine().getReasonPhrase());


            response.setContent(content);

            // Read the incoming headers from the server and store them.
            HeaderIterator iter = httpResponse.headerIterator();
            while (iter.hasNext()) {
                Header header = iter.nextHeader();
                response.addHTTPHeader(header.getName(), header.getValue());
            }

            processScriptInstances(getHTTPSession().getScriptInstances(), 120, new ScriptContext());

            setStatus("Sending response to client.");

			// Begin building the response headers which are sent directly back to the
			// client, in the exact form that we received them, with the exception of
			// certain headers that had to be modified before continuing.
            // Write modified data to the client...
            response.getHTTPHeaders();
            try {
                // A server response with no headers at all is replaced by the error response.
                if (httpResponse.getAllHeaders().length == 0) {
                    sendErrorResponse();

                    return;
                }
                // Place the response status line in the header.
                osw.write(response.getStatusLine().getBytes());
                osw.write(General.CRLF.getBytes());

                // Place the headers into the header.
                it = response.getHTTPHeaders().iterator();
                while (it.hasNext()) {
                    HTTPHeader tmpHTTPHeader = (HTTPHeader)it.next();

                    // Leave out any headers having to do with chunked encoding -
                    // they don't work in this case, for one reason - we are sending
                    // an entire response back which is not chunked (it is the entire
                    // body).
                    if (tmpHTTPHeader.getKey() != null) {
                        if (tmpHTTPHeader.getKey().toLowerCase().indexOf("transfer-encoding") == -1) {
                            String key = new String(tmpHTTPHeader.getKey().getBytes());
                            String value = new String(tmpHTTPHeader.getValue().getBytes());
                            // A script may have changed the content, so the length sent is that
                            // of the content written below.
                            if (key.equalsIgnoreCase("content-length") && content != null) {
                                value = String.valueOf(response.getContentAsByteArray().length);
                            }

                            osw.write(key.getBytes());
                            osw.write(": ".getBytes());
                            osw.write(value.getBytes());
                            osw.write(General.CRLF.getBytes());
                            osw.flush();
                        }
                    }
                }

                // Place the blank line that signifies end-of-headers in the header.
                osw.write(General.CRLF.getBytes());

                // With no content, only the status line and headers are written.
                if (content != null) {
                    osw.write(response.getContentAsByteArray());
                }

                osw.flush();
                // Closing the socket's stream closes the socket, so each client connection carries
                // exactly one transaction.
                osw.close();
            } catch (IOException e) {
                sendErrorResponse();

                return;
            }

            // Run any scripts that need to run after the response is sent.
            processScriptInstances(getHTTPSession().getScriptInstances(), 130, new ScriptContext());

            setStatus("Transaction complete.");

            // The transaction is removed only after it has been fully relayed, and only when the
            // session is set to skip binary files.
            if (getHTTPSession().getDontLogBinaryFiles() &&
                (request.isBinaryAccordingToURL() || response.contentIsBinary())) {
                getHTTPSession().removeHTTPTransaction(this);
            }

		} catch (Exception e) {
    		// Any other failure, including key store errors from getSSLSocketFactory, ends in the
    		// error response.
    		log.error("An unexpected error occurred. The error was: " + e.getMessage(), e);

            sendErrorResponse();
		}
	}

	/**
	 * Writes a bare 404 status line with no headers to the raw socket and closes it. Write
	 * failures are ignored. The "Error." status set afterwards is what shouldBeFiltered treats as
	 * an error.
	 */
	private void sendErrorResponse() {
		try	{
			OutputStream osw = socket.getOutputStream();

			osw.write("HTTP/1.1 404 Not Found".getBytes());
			osw.write(General.CRLF.getBytes());
			osw.write(General.CRLF.getBytes());
			osw.flush();
			osw.close();

		} catch (IOException ioe) {}

		setStatus("Error.");
	}

    private String forceToHTTPS(String url) {
        return General.replace("http", "https", url);
    }

	/**
	 * This method determines what should be filtered from the UI if
	 * the user checks the "Only Show Transactions Useful For Scraping"
	 * checkbox in the HttPeek UI.
	 *
	 * @return Whether this transaction should be filtered.
	 */
	public boolean shouldBeFiltered() {
		boolean shouldBeFiltered = false;

		// If we don't have a response yet, then we shouldn't display this
		// transaction.
		if (getHTTPResponse() == null) {
			return true;
		}

		// If we have an error transaction, then we should filter this transaction.
		if (getStatus().startsWith("Error")) {
			return true;
		}

		// If we don't have any request line, that means it was a malformed
		// request, which is useless...
		if (getHTTPRequest().getRequestLine() == null ||
			(getHTTPRequest().getRequestLine() == null || getHTTPRequest().getRequestLine().trim().length() < 1)) {

			return true;
		}

		// Check the URL to see if it's useful as an HTTPeek document
		boolean isUsefulAsScrapeableFile = getHTTPRequest().isUsefulAsScrapeableFile();
		if (!isUsefulAsScrapeableFile) {
			// Then we should filter this transaction
			return true;
		}

		// Then check the response. If it is not useful as an HTTPeek document,
		// then we should filter this transaction.
		isUsefulAsScrapeableFile = getHTTPResponse().isUsefulAsScrapeableFile();
		if (!isUsefulAsScrapeableFile) {
			return true;
		}

		// False is reached only when every check above passes.
		return shouldBeFiltered;
	}

	/**
	 * Saves the transaction, then its request and response.
	 */
	public void save() {
        // Set the httpTransaction
		httpTransactionID = BHTTPSession.setHTTPTransaction(httpTransactionID, getHTTPSession().getID(), getSequence(), getNote());

		// Save the request and response, if present.
		if (request != null) request.save(httpTransactionID);
		if (response != null) response.save(httpTransactionID);
	}

	/**
	 * Loads the request and response of this transaction, once.
	 */
	protected void load() {
		if (getIsLoaded()) return;

		// Lets ensure that we are only called once to load the data for this transaction...
		ResultSet rs = null;

		// Only the first row is used, for the request here and for the response below.
		rs = BHTTPSession.getHTTPRequest(httpTransactionID);
        try {
            if (rs != null && rs.next()) {
                request = new HTTPRequest(rs.getInt("httprequestid"), rs.getString("requestmethod"), rs.getString("url"), rs.getString("postdata"), rs.getString("requestline"));
            }
        } catch (SQLException se) {
            log.error(se.getMessage(), se);

        } finally {
            DataMain.closeResultSet(rs);
        }
        if (request != null) {
    		// The URL is set only when a request row was found; otherwise it keeps its previous
    		// value.
    		url = request.getURL();
        }

        rs = BHTTPSession.getHTTPResponse(httpTransactionID);
        try {
            if (rs != null && rs.next()) {
                response = new HTTPResponse(rs.getInt("httpresponseid"), rs.getString("statusline"), rs.getString("content"));
            }
        } catch (SQLException se) {
            log.error(se.getMessage(), se);

        } finally {
            DataMain.closeResultSet(rs);
        }

		// Marked loaded even after a SQL error or missing rows, so load() never retries.
		setIsLoaded(true);
	}

	/**
	 * Deletes this transaction with its requests and responses.
	 */
	public void delete() {
		// The child rows are removed before the transaction row that keys them.
		deleteRequestsAndResponses();

		BHTTPSession.deleteHTTPTransaction(getID());
	}

	/**
	 * Deletes the requests and responses of this transaction, with their headers.
	 */
	public void deleteRequestsAndResponses() {
		// Only the headers of the request and response held in memory are deleted here.
		if (request != null) request.deleteHeaders();
		if (response != null) response.deleteHeaders();

		BHTTPSession.deleteHTTPRequests(httpTransactionID);
		BHTTPSession.deleteHTTPResponses(httpTransactionID);
	}

	private boolean getIsLoaded() {
		return isLoaded;
	}

	private void setIsLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

    /**
     * Compares this transaction to another by sequence. Returns 0 if the
     * argument is <code>null</code> or not an <code>HTTPTransaction</code>.
     * <p>
     *
     * @param httpTransaction
     * @return int
     */
	public int compareTo(Object httpTransaction) {
		if (httpTransaction == null || !(httpTransaction instanceof HTTPTransaction)) return 0;

		// A plain difference of sequences; for example, 3 vs 5 gives -2.
		return (getSequence() - ((HTTPTransaction)httpTransaction).getSequence());
	}

    /**
     * Returns a <code>String</code> object representing this
     * <code>HTTPTransaction</code>'s value.
     * <p>
     *
     * @return a string representation of this object.
     */
	public String toString() {
		if (getHTTPRequest() != null && getHTTPRequest().getURL() != null) {
			return getHTTPRequest().getURL().toString();

		} else {
			return String.valueOf(hashCode());
		}
	}
}
