/*
 * Holds one HTTP request as a request line, method, URL, version, a set of headers, POST data and
 * an optional multi-part marker, and works with them in memory and in storage. Five constructors
 * fill these fields: from a client socket stream, from raw request text, from parts already
 * parsed, from a stored request row (whose headers are then loaded by ID), or from an Apache
 * HttpRequest. The header set is shared by every header, cookie, multi-part and raw-text method.
 * POST parameters are parsed lazily from the POST data. save writes the request through
 * BHTTPSession and keeps the ID it returns, and a cached flag sorts URLs worth scraping from
 * binary, style, script and sitecheck files.
 */
package com.garvotra.common;

import com.garvotra.Settings;
import com.garvotra.business.BHTTPSession;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.message.BasicRequestLine;
import org.apache.log4j.Category;

/**
 * Headers live in a HashSet, so getRawRequest, getHTTPHeader and the list methods see them in the
 * set's iteration order, not the order they arrived in.
 */
public class HTTPRequest implements RunningHTTPRequest{
    //Logging mechanism for log4j
    public static Category log = Category.getInstance(HTTPRequest.class.getName());

    /**
     * Stays -1 until a constructor, setID or save assigns it. save replaces it with the ID
     * returned by BHTTPSession.setHTTPRequest, and loadHeaders reads the stored headers by it.
     */
    private int requestID = -1;
    private String requestMethod = null;
    private URL url = null;
    /**
     * The parts constructor replaces this set with the caller's own set object, so header changes
     * made later through this request also show in the caller's set.
     */
    private HashSet hsHeaders = new HashSet();  // Headers
    private String postData = null;
    /**
     * Only the Apache constructor sets this, to "Multi-part entity". getRawRequest appends it
     * after a line break, and the raw-text constructor strips that same trailing marker again.
     */
    private String requestEntity = null;  // used for multi-part requests
    String requestLine = null;

    /**
     * Null until getPOSTParameters first runs. After that it is not rebuilt, so a later
     * setPOSTData leaves it holding the earlier parameters.
     */
    Hashtable postParameters = null;
    String version = null;
    /**
     * Null until isUsefulAsScrapeableFile first runs; after that, that method returns this stored
     * answer.
     */
    private Boolean isUsefulAsScrapeableFile = null;  // flag to avoid trying to scrape binary files, sitecheck files, etc.

    public HTTPRequest(InputStream is, String protocol, String host, int port) throws Exception{
        String request = getInputAsString(is);

        // getInputAsString ends every header line with CRLF, and split drops trailing empty
        // strings. So "POST / HTTP/1.1\r\nHost: x\r\n\r\na=b" gives ["POST / HTTP/1.1", "Host: x",
        // "", "a=b"], while a GET with no body ends at its last header.
        String []tokens = request.split("\r\n");

        this.requestLine = tokens[0];

        boolean isMultiPart = false;
        boolean startedMultiPartPOSTData = false;
        boolean isPostWithContentLengthZero = false;  // POST request with Content-Length: 0
        boolean startedBody = false;  // passed the blank line that ends the headers of a non-multipart request
        String multiPartBoundary = null;
        StringBuffer tmpPOSTData = new StringBuffer();

        for (int i = 1; i < tokens.length; i++){
            String token = tokens[i];

            // This test runs on every line, not just headers. The boundary is the text after the
            // first "=", so "Content-Type: multipart/form-data; boundary=--B" gives "--B".
            if (token.toUpperCase().indexOf("MULTIPART/FORM-DATA") != -1){
                multiPartBoundary = token.substring(token.indexOf("=")+1);
                isMultiPart = true;
            }
            // For a POST, the last line ends the body unless a "Content-Length: 0" header was seen
            // or this line is that header. Either way a bodiless POST keeps its last header as a
            // header.
            if (getRequestLine().startsWith("POST") && !isPostWithContentLengthZero && !token.toUpperCase().equals("CONTENT-LENGTH: 0")&& i == (tokens.length -1)){
                if (isMultiPart){
                    tmpPOSTData.append(token);
                    this.postData = tmpPOSTData.toString();
                }
                else
                    this.postData = tmpPOSTData.append(token).toString();
            }
            else if (startedBody) tmpPOSTData.append(token + General.CRLF);
            else if (!isMultiPart && token.length() == 0) startedBody = true;
            else if (token.indexOf(":") != -1 && startedMultiPartPOSTData == false){
                // Only the exact text "Content-Length: 0", with one space and in any casing, marks
                // the POST as bodiless.
                if (token.toUpperCase().equals("CONTENT-LENGTH: 0")) isPostWithContentLengthZero = true;
                String key = token.substring(0, token.indexOf(':'));
                // The value is the text after the colon, without surrounding whitespace.
                String value = token.substring(token.indexOf(':')+1).trim();
                hsHeaders.add(new HTTPHeader(key, value));
            }
            else{
                // The first line containing the boundary starts multi-part collection. That line
                // and every later one, blank lines included, are kept with CRLF.
                if (token != null && multiPartBoundary != null && token.indexOf(multiPartBoundary) != -1) startedMultiPartPOSTData = true;
                if (startedMultiPartPOSTData) tmpPOSTData.append(token + General.CRLF);
            }
        }

        // Without a space in the request line, method, version and URL all stay null.
        if (getRequestLine() != null && getRequestLine().indexOf(" ") != -1){
            StringTokenizer tokenizer = new StringTokenizer(getRequestLine(), " ");

            this.requestMethod = tokenizer.nextToken();

            try{
                String urlString = tokenizer.nextToken();
                this.version = tokenizer.nextToken();

                if (requestMethod.equalsIgnoreCase("CONNECT")){
                    //HTTPS tunneling (not obvious!)
                    urlString = "https://" + urlString;
                }
                else if (protocol != null && host != null){
                    urlString = protocol + "://" + host + (port > -1 && port != 443 ? ":" + String.valueOf(port) : "") + urlString;
                }

                this.setURL(new URL(urlString));
            }
            catch(MalformedURLException mfue){
                log.error(mfue.getMessage(), mfue);
            }
        }

    }

    public HTTPRequest(String request){
        // With null or empty text every field keeps its default: the ID is -1 and the URL, request
        // line and POST data are null.
        if (request == null || request.length() < 1) return;

        // The uppercase test and the exact "Multi-part entity" search together match the text
        // getRawRequest appends. The -2 also removes the CRLF in front of the marker, so raw text
        // from getRawRequest parses back without it.
        if (request.toUpperCase().indexOf("MULTIPART/FORM-DATA") != -1 && request.toUpperCase().endsWith("MULTI-PART ENTITY")){
            //here we are stripping out the trailing "Multi-part entity" marker text, together with the line break before it
            request = request.substring(0, request.indexOf("Multi-part entity")-2);
        }

        // The blank line ends the headers, so a POST's data is all that follows it, whatever its lines hold.
        if (request.startsWith("POST") && request.indexOf("\r\n\r\n") != -1){
            // The +4 skips the blank line, so for "POST / HTTP/1.1\r\nHost: a\r\n\r\nx=1" the data
            // is "x=1" and only the headers remain in request.
            this.postData = request.substring(request.indexOf("\r\n\r\n") + 4);
            request = request.substring(0, request.indexOf("\r\n\r\n"));
        }

        String token = null;

        // StringTokenizer treats "\r" and "\n" as separate delimiters and skips empty tokens, so
        // blank lines vanish here. That is why the POST data is cut off above, before this split.
        StringTokenizer tokens = new StringTokenizer(request, "\r\n");  // split request into at the line delimiters

        setRequestLine(tokens.nextToken());

        // Do first to support post data immediately following requestLine
        while (tokens.hasMoreTokens()){
            token = tokens.nextToken();
            // countTokens() == 0 means this is the last token. For a POST without a blank line the
            // last line is taken as data, even when it is a header.
            if (this.getRequestLine().startsWith("POST") && tokens.countTokens() == 0 && this.postData == null)  // If post request parse and Last Token
                this.postData = token;
            else if (token.indexOf(":") != -1) {
                // The value starts two characters after the colon, so the form "Name: value" with
                // exactly one space is expected. "Host: a.com" gives "a.com".
                hsHeaders.add(new HTTPHeader(token.substring(0, token.indexOf(':')), token.substring(token.indexOf(':')+2, token.length())));
            }
        }

        // The request line must have method, URI and version separated by spaces. A missing part
        // throws NoSuchElementException, which the MalformedURLException handler below does not
        // catch.
        tokens = new StringTokenizer(this.getRequestLine(), " ");

        this.requestMethod = tokens.nextToken();

        try{
            String urlString = tokens.nextToken();
            this.version = tokens.nextToken();

            // The key matches "Host" in any casing. Without it a relative URL fails to parse, is
            // logged, and url stays null.
            this.setURL(new URL(toAbsoluteURL(requestMethod, urlString, getHTTPHeader("Host"))));
        }
        catch(MalformedURLException mfue){
            log.error(mfue.getMessage(), mfue);
        }
    }

    /**
     * Builds a request from an already parsed request line, header set and POST data
     * @param requestLine The HTTP request line
     * @param requestHeaders The request headers
     * @param postData The POST data
     */
    public HTTPRequest(String requestLine, HashSet requestHeaders, String postData){
        try{
            this.setRequestLine(requestLine);
            StringTokenizer tokens = new StringTokenizer(this.getRequestLine(), " ");

            this.requestMethod = tokens.nextToken();
            // No host is passed, so a relative URI such as "/x" fails to parse. Because everything
            // is in one try block, that failure also leaves version, headers and POST data
            // unassigned.
            this.url = new URL(toAbsoluteURL(requestMethod, tokens.nextToken(), null));
            this.version = tokens.nextToken();
            // The caller's set is kept as it is, not copied.
            this.hsHeaders = requestHeaders;
            this.postData = postData;
        }
        catch(Exception xx){
            log.error(xx.getMessage(), xx);
        }
    }

    public HTTPRequest(int requestID, String requestMethod, String url, String postData, String requestLine){
        this.requestID = requestID;
        this.requestMethod = requestMethod;

        try{
            // The stored URL must already be absolute; a parse failure is logged and url stays
            // null.
            this.url = new URL(url);
        }
        catch(MalformedURLException mue){
            log.error(mue.getMessage(), mue);
        }

        this.postData = postData;
        this.setRequestLine(requestLine);

        StringTokenizer tokens = new StringTokenizer(getRequestLine(), " ");
        // Skips the method and URI tokens, because method and URL come from the separate
        // arguments.
        tokens.nextToken();
        tokens.nextToken();
        this.version = tokens.nextToken();

        // Must come after requestID is assigned above, since the stored headers are looked up by
        // that ID.
        loadHeaders();
    }

    /**
     * Makes the URI of a request line absolute: a CONNECT target gets "https://" (HTTPS
     * tunneling, not obvious!), and a relative URI gets "http://" and the host, when one is given.
     */
    private static String toAbsoluteURL(String requestMethod, String urlString, String host){
        if (requestMethod.equalsIgnoreCase("CONNECT")) return "https://" + urlString;
        if (!urlString.startsWith("http") && host != null) return "http://" + host + urlString;
        return urlString;
    }

    /**
     * This is the constructor that takes an org.apache.http.HttpRequest object and converts it to a local object
     * @param httpRequest The HttpRequest object that contains the HTTP request to be converted
     */
    public HTTPRequest(HttpRequest httpRequest, String postData){
        // A null request leaves an empty object with ID -1 and null fields.
        if (httpRequest == null) return;

        try{
            // Rebuilds the line as method, URI and protocol version joined by single spaces, so it
            // can be split the same way as the other constructors' request lines.
            requestLine = getRequestLine(httpRequest);
            StringTokenizer tokens = new StringTokenizer(requestLine, " ");

            requestMethod = tokens.nextToken();
            try{
                // A request sent without a proxy has a relative URI; its host is in the Host header.
                Header hostHeader = httpRequest.getFirstHeader("Host");
                this.url = new URL(toAbsoluteURL(requestMethod, tokens.nextToken(), hostHeader != null ? hostHeader.getValue() : null));
            } catch (MalformedURLException mfue){
                log.error(mfue.getMessage(), mfue);
            }
            // The URL has its own try block, so a malformed URI still lets the version, headers
            // and POST data be set.
            this.version = tokens.nextToken();

            Header []headers = httpRequest.getAllHeaders();

            for (int i = 0; i < headers.length; i++){
                Header header = headers[i];
                // Headers arrive in Apache's order, but the HashSet does not keep that order.
                this.addHTTPHeader(header.getName(), header.getValue());
            }

            this.postData = postData;  // passed in (for now)

            // isMultiPart scans the headers added above, so this check has to come after the
            // header loop.
            if (httpRequest instanceof EntityEnclosingRequestWrapper && isMultiPart()) requestEntity = "Multi-part entity";
        }
        catch(Exception xx){
            log.error(xx.getMessage(), xx);
        }
    }

    /**
     * This method is used to get the HTTP request message from the client
     * @return The HTTP request message
     *
     */
    private String getInputAsString(InputStream is){
        // Reads header lines up to the blank line, ending each with CRLF, then reads exactly
        // Content-Length more characters as the body. Without a Content-Length header no body is
        // read at all.
        StringBuffer sbContent = new StringBuffer();
        BufferedReader input = null;

        try {
            // ISO-8859-1 maps each byte to one char, so counting chars below is the same as
            // counting the Content-Length bytes.
            input  = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            // should never happen when you use something like UTF-8 or ISO-8859-1
            // Log it, but it can be ignored.
            log.warn("UnsupportedEncodingException: " + e.getMessage());
            input  = new BufferedReader(new InputStreamReader(is));
        }

        int contentLength = 0;

        try{
            String strBuffer = null;

            while ((strBuffer = input.readLine()) != null){
                // A line starting "Content-Length:" in any casing sets the length.
                if (strBuffer.toUpperCase().startsWith("CONTENT-LENGTH:")){
                    // Both ":" and " " are delimiters, so "Content-Length: 42" gives
                    // "Content-Length" and then "42". A value that is not a number throws
                    // NumberFormatException, which the IOException handler does not catch.
                    StringTokenizer tokenizer = new StringTokenizer(strBuffer, ": ");
                    tokenizer.nextToken();
                    contentLength = Integer.parseInt(tokenizer.nextToken());
                }

                sbContent.append(strBuffer + General.CRLF);

                // Stops at the blank line, so the body is then read by count and not by lines.
                if ("".equals(strBuffer)) break;
            }
        }
        catch(IOException ioe){
            log.error(ioe.toString(), ioe);
        }

        try{
            if (contentLength > 0){
                ByteArrayOutputStream postData = new ByteArrayOutputStream();

                for( int i = 0; i < contentLength; i++ ){
                    int c = input.read();
                    // A stream that ends early leaves a shorter body and does not wait for more.
                    if (c == -1) break;
                    postData.write((byte) c);
                }

                // The bytes are decoded with the platform default charset, not ISO-8859-1.
                String postDataString = new String(postData.toByteArray());

                sbContent.append(postDataString);
            }
        }
        catch(IOException ioe){
            log.error(ioe.toString(), ioe);
        }

        return sbContent.toString();
    }

    private String getRequestLine(HttpRequest httpRequest){
        // The cast requires a BasicRequestLine. Any other implementation throws
        // ClassCastException, which the calling constructor catches and logs.
        BasicRequestLine requestLine = (BasicRequestLine) httpRequest.getRequestLine();

        return requestLine.getMethod() + " " + requestLine.getUri() + " " + requestLine.getProtocolVersion();
    }

    public void setHeaders(org.apache.commons.httpclient.Header[] headers){
        for(int i = 0; i < headers.length; ++i){
            // Each header is trimmed and passed to setHeader, which expects the "name: value"
            // form.
            setHeader(headers[i].toExternalForm().trim());
        }
    }

    public void setHeader(String header){
        // A header with no colon makes indexOf return -1, and substring then throws.
        String key = header.substring(0, header.indexOf(":"));
        String value = "";
        // The value starts two characters after the colon, or is empty when the text ends there.
        // "Accept:" gives "", and "Host: a" gives "a".
        if (header.indexOf(":") + 2 <= header.length()) value = header.substring(header.indexOf(":") + 2, header.length());

        HTTPHeader httpHeader = new HTTPHeader(key, value);
        hsHeaders.add(httpHeader);
    }

    public void setHeader(String key, String value){
        hsHeaders.add(new HTTPHeader(key, value));
    }

    public void addHTTPHeader(HTTPHeader newHeader){
        hsHeaders.add(newHeader);
    }

    public void removeHTTPHeader(HTTPHeader oldHeader){
        hsHeaders.remove(oldHeader);
    }

    public void removeHTTPHeader(String key, String value){
        HTTPHeader tmpHTTPHeader = null;

        Iterator iterator = hsHeaders.iterator();

        while (iterator.hasNext()){
            tmpHTTPHeader = (HTTPHeader) iterator.next();

            // The match is case-sensitive on both key and value, and only the first match in
            // iteration order is removed.
            if (tmpHTTPHeader.getKey().equals(key) && tmpHTTPHeader.getValue().equals(value)){
                hsHeaders.remove(tmpHTTPHeader);  // safe only because the loop stops right after removing
                break;
            }
        }
    }

    public int getID(){
        return requestID;
    }

    public void setID(int requestID){
        this.requestID = requestID;
    }

    public String getRequestMethod(){
        return requestMethod;
    }

    public void setRequestLine(String requestMethod, URL url, String httpVersion){
        // Only the request line, URL and version change; the requestMethod field keeps its earlier
        // value.
        this.setRequestLine(requestMethod + " " + url.toString() + " " + httpVersion);

        this.url = url;
        this.version = httpVersion;
    }

    public void setRequestLine(String requestMethod, String urlString, String httpVersion){
        try{
            // The line is replaced before the URL is parsed, so on a malformed URL the new line
            // stays while url and version keep their old values.
            this.setRequestLine(requestMethod + " " + urlString + " " + httpVersion);

            this.url = new URL(urlString);
            this.version = httpVersion;
        }
        catch(MalformedURLException xx){
            log.error("A URL was malformed. The message was: " + xx.getMessage(), xx);
        }
    }

    private void setRequestLine(String requestLine){
        this.requestLine = requestLine;
    }

    public String getRequestLine(){
        return requestLine;
    }

    // inserts an "s" after the first "http" in the request line
    public void forceRequestLineToHTTPS(){
        this.requestLine = requestLine.substring(0, requestLine.indexOf("http") + 4) + "s" + requestLine.substring(requestLine.indexOf("http") + 4);
    }

    public URL getURL(){
        return url;
    }

    public String getURLAsString(){
        return url.toString();
    }

    public String getURLWithoutQueryString(){
        if (getURL() == null || getURL().toString().length() < 1) return null;

        if (getURL().toString().indexOf("?") == -1)  return getURL().toString();
        else   {
            return getURL().toString().substring(0, getURL().toString().indexOf("?"));
        }
    }

    public void setURL(URL url){
        this.url = url;
    }

    public String getQueryString(){
        return General.getQueryString(getURL());
    }

    public String getPOSTData(){
        return postData;
    }

    public String getPOSTDataShort(){  // for when we need to save to DB we don't want a field which exceeds the max length
        // Keeps at most 100000 characters and marks any cut with a trailing note; save stores this
        // form.
        if (getPOSTData() != null && getPOSTData().length() > 100000)
            return getPOSTData().substring(0, 100000) + " (POST data exceeded maximum length and was truncated)";
        else
            return getPOSTData();
    }

    public void setPOSTData(String postData){
        this.postData = postData;
    }

    public Hashtable getPOSTParameters(){
        // Built on the first call from the current POST data; addPOSTParameter and
        // removePOSTParameter edit this same table.
        if (postParameters == null){
            postParameters = new Hashtable<>();
            generatePOSTParameters();
        }

        return postParameters;
    }

    public String getPOSTParameter(String key){
        return (String) getPOSTParameters().get(key);
    }

    public ArrayList getGETParametersAsArrayList(){
        ArrayList alGETParameters = new ArrayList();
        // The sequence goes up even when decoding a parameter fails, so each number matches the
        // parameter's position in the query string.
        int sequence = 1;  //first parameter's sequential number

        if (getQueryString() != null && getQueryString().length() > 0){
            String token = null;
            StringTokenizer stParameters = null;

            stParameters = new StringTokenizer(getQueryString(), "&");

            while (stParameters.hasMoreTokens()){
                token = stParameters.nextToken();

                try{
                    //in this case, it is assumed that the parameter is a single value, instead of a name-value pair
                    if (token.indexOf("=") == -1)
                        alGETParameters.add(new HTTPParameter(null, URLDecoder.decode(token, Settings.getDefaultCharacterSet()), sequence, "GET"));
                    else
                        alGETParameters.add(new HTTPParameter(URLDecoder.decode(token.substring(0, token.indexOf("=")), Settings.getDefaultCharacterSet()), URLDecoder.decode(token.substring(token.indexOf("=")+1), Settings.getDefaultCharacterSet()), sequence, "GET"));
                }
                catch (UnsupportedEncodingException e){
                    log.error("An error occurred while trying to encode the string " + token + ". The message was: " + e.getMessage(), e);
                }

                sequence++;
            }
        }

        return alGETParameters;
    }

    public ArrayList getPOSTParametersAsArrayList(){
        ArrayList alPOSTParameters = new ArrayList();
        int sequence = 1;  //first parameter's sequential number

        // Multi-part parsing needs both the multi-part header and at least one
        // "Content-Disposition: form-data;" line in the data.
        if (isMultiPart() && getPOSTData() != null && getPOSTData().indexOf("Content-Disposition: form-data;") != -1){
            String boundary = getMultiPartBoundary();

            String []tokens = getPOSTData().split("\r\n");

            String key = null;
            String value = null;
            String line = null;
            boolean isFileParameter = false;
            HTTPParameter tmpHTTPParameter = null;

            // Starts at 1 to skip the opening boundary line. For "--B", a line naming "a", "", "1"
            // and "--B--", the key becomes a, the value "" and then "1", and the closing boundary
            // emits (a, "1", 1, "POST").
            for (int i = 1; i < tokens.length; i++){
                line = tokens[i];

                if (line.toUpperCase().indexOf("FORM-DATA") != -1){
                    if (line.toUpperCase().indexOf("FILENAME") != -1) isFileParameter = true;
                    int startParam = 0;
                    int endParam = 0;

                    // Reads the name between NAME=" and the next quote. The value is not
                    // URL-decoded here; only the key is, below.
                    startParam = line.toUpperCase().indexOf("NAME=\"") + 6;// 6 for length of NAME=\"
                    endParam = line.indexOf("\"", startParam);

                    key = line.substring(startParam, endParam);
                    value = "";
                }
                else if (line.indexOf(boundary) != -1){
                    try{//in this case, it is assumed that the parameter (both name and value are single values, and not name-value pairs
                        tmpHTTPParameter = new HTTPParameter(URLDecoder.decode(key, Settings.getDefaultCharacterSet()), value, sequence, isFileParameter ? "FILE" : "POST");

                        alPOSTParameters.add(tmpHTTPParameter);
                    }
                    catch (UnsupportedEncodingException e){
                        log.error("UnsupportedEncodingException: " + e.getMessage(), e);
                    }

                    isFileParameter = false;
                    sequence++;
                }
                else{
                    // @TODO: Actually add file contents here?  That could take up too much memory or null-out the line
                    if (isFileParameter){
                        // A file part's value is never its contents, only this placeholder text.
                        value = "[insert file path here]";
                    }
                    else{
                        //Not sure if there is such a thing as CR/LF'd form-data or key=value pairs, but we test for it here
                        value += line;
                    }
                }
            }
        }

        else if (getPOSTData() != null && getPOSTData().length() > 0 && getPOSTData().indexOf("=") != -1){
            String token = null;
            StringTokenizer stParameters = null;

            stParameters = new StringTokenizer(getPOSTData(), "&");

            while (stParameters.hasMoreTokens()){
                token = stParameters.nextToken();

                try{
                    //in this case, it is assumed that the parameter is name-value pair
                    alPOSTParameters.add(new HTTPParameter(URLDecoder.decode(token.substring(0, token.indexOf("=")), Settings.getDefaultCharacterSet()), URLDecoder.decode(token.substring(token.indexOf("=")+1), Settings.getDefaultCharacterSet()), sequence, "POST"));
                }
                catch (Exception e){
                    log.error("An error occurred while trying to encode the string " + token + ". The message was: " + e.getMessage(), e);
                }

                sequence++;
            }
        }

        return alPOSTParameters;
    }

    private String getMultiPartBoundary(){
        HTTPHeader tmpHTTPHeader = null;
        Iterator iterator = getHTTPHeadersIterator();

        while (iterator.hasNext()){
            tmpHTTPHeader = (HTTPHeader) iterator.next();

            // Takes the first multi-part header in set order and returns the text after its first
            // "=".
            if (tmpHTTPHeader.getValue() != null && tmpHTTPHeader.getValue().toUpperCase().indexOf("MULTIPART/FORM-DATA") != -1) return tmpHTTPHeader.getValue().substring(tmpHTTPHeader.getValue().indexOf("=")+1);
        }

        return null;
    }

    public boolean isMultiPart(){
        HTTPHeader tmpHTTPHeader = null;
        Iterator iterator = getHTTPHeadersIterator();

        while (iterator.hasNext()){
            tmpHTTPHeader = (HTTPHeader) iterator.next();

            // Looks for multipart/form-data, in any casing, in any header value, whatever the key.
            if (tmpHTTPHeader.getValue() != null && tmpHTTPHeader.getValue().toUpperCase().indexOf("MULTIPART/FORM-DATA") != -1) return true;
        }

        return false;
    }

    public void addPOSTParameter(String key, String value){
        // This changes only the parsed table, not postData, so getRawRequest and save don't show
        // it.
        getPOSTParameters().put(key, value);
    }

    public void removePOSTParameter(String key){
        getPOSTParameters().remove(key);
    }

    private void generatePOSTParameters(){
        if (getPOSTData() == null || getPOSTData().length() < 1) return;

        String token = null;
        StringTokenizer stParameters = null;

        // Same as getPOSTParametersAsArrayList, except that values are decoded as UTF-8 rather
        // than the default character set and keys are not decoded at all.
        stParameters = new StringTokenizer(getPOSTData(), "&");

        while (stParameters.hasMoreTokens()){
            token = stParameters.nextToken();

            try{
                // A duplicate name replaces the earlier value in the Hashtable. A token with no
                // "=" throws, and that throw is logged.
                addPOSTParameter(token.substring(0, token.indexOf("=")), URLDecoder.decode(token.substring(token.indexOf("=")+1), "UTF-8"));
            }
            catch (Exception e){
                log.error("An error occurred while trying to decode the string " + token + ". The message was: " + e.getMessage(), e);
            }
        }
    }

    public ArrayList getCookiesAsArrayList(){
        ArrayList alCookies = new ArrayList();
        StringBuffer cookieString = new StringBuffer();
        HTTPHeader tmpHTTPHeader = null;
        Iterator iterator = getHTTPHeadersIterator();

        while (iterator.hasNext()){
            tmpHTTPHeader = (HTTPHeader) iterator.next();

            // Matching is case-sensitive on any key beginning "Cookie". Several such headers are
            // joined with "; " between them.
            if (tmpHTTPHeader.getKey().startsWith("Cookie")) cookieString.append((cookieString.length() > 0 ? "; " : "") + tmpHTTPHeader.getValue());
        }

        if (cookieString.toString() != null && cookieString.toString().length() > 0){
            String token = null;
            StringTokenizer stCookies = null;

            // Both ";" and " " are delimiters, so any space splits a cookie. "a=1; b; c=x=y" gives
            // (a, "1"), (b, null) and (c, "x=y").
            stCookies = new StringTokenizer(cookieString.toString(), "; ");

            while (stCookies.hasMoreTokens()){
                token = stCookies.nextToken();

                String key = null;
                String value = null;

                if (token.indexOf("=") != -1){
                    key = token.substring(0, token.indexOf("="));
                    value = token.substring(token.indexOf("=") + 1);
                }
                else{
                    key = token;
                }

                // Cookies and headers get sequence -1, because only GET and POST parameters are
                // numbered.
                alCookies.add(new HTTPParameter(key, value, -1, "COOKIE"));
            }
        }

        return alCookies;
    }

    public ArrayList getHeadersAsArrayList(){
        ArrayList alHeaders = new ArrayList();
        HTTPHeader tmpHTTPHeader = null;
        Iterator iterator = getHTTPHeadersIterator();

        while (iterator.hasNext()){
            tmpHTTPHeader = (HTTPHeader) iterator.next();
            alHeaders.add(new HTTPParameter(tmpHTTPHeader.getKey(), tmpHTTPHeader.getValue(), -1, "HEADER"));
        }

        return alHeaders;
    }

    public HashSet getHTTPHeaders(){
        // Returns the live set, not a copy, so callers who change it change this request's
        // headers.
        return hsHeaders;
    }

    public Iterator getHTTPHeadersIterator(){
        return getHTTPHeaders().iterator();
    }

    public void addHTTPHeader(String key, String value){
        hsHeaders.add(new HTTPHeader(key, value));
    }

    public String getHTTPHeader(String key){
        HTTPHeader tmpHTTPHeader = null;
        Iterator it = getHTTPHeaders().iterator();

        while (it.hasNext()){
            tmpHTTPHeader = (HTTPHeader) it.next();

            // The key match ignores case. With several matches, the HashSet iteration order
            // decides which one wins.
            if (tmpHTTPHeader.getKey().equalsIgnoreCase(key)) return tmpHTTPHeader.getValue();
        }

        return null;
    }

    public String getRawRequest(){
        StringBuffer sbRaw = new StringBuffer();
        String key = null;

        // Rebuilds the request as text that the raw-text constructor can parse again.
        sbRaw.append(getRequestLine() + General.CRLF);

        HTTPHeader tmpHTTPHeader = null;
        Iterator it = getHTTPHeaders().iterator();

        while (it.hasNext()){
            tmpHTTPHeader = (HTTPHeader) it.next();
            sbRaw.append(tmpHTTPHeader.getKey() + ": " + tmpHTTPHeader.getValue() + General.CRLF);
        }

        if (this.getPOSTData() != null){  // blank line separates the headers from the POST data
            // Every header line already ends with CRLF, so this extra CRLF makes the blank line
            // before the data.
            sbRaw.append(General.CRLF + this.getPOSTData());
        }

        if (requestEntity != null) sbRaw.append(General.CRLF + requestEntity);

        return sbRaw.toString();
    }

    public void save(int httpTransactionID){
        // Without a URL or request line nothing is written and requestID stays as it was.
        if (url == null || url.toString().length() < 1 || getRequestLine() == null || getRequestLine().length() < 1) return;
        // Stores the possibly truncated POST data and keeps the ID returned, which the header
        // calls below use.
        requestID = BHTTPSession.setHTTPRequest(requestID, httpTransactionID, requestMethod, url.toString(), getPOSTDataShort(), requestLine);

        // Runs before the insert loop, so the header rows are written for the ID just returned,
        // one per header in the current set.
        BHTTPSession.deleteHTTPHeader(requestID, -1);

        //Insert any new headers
        HTTPHeader tmpHTTPHeader = null;
        Iterator it = getHTTPHeaders().iterator();

        while (it.hasNext()){
            tmpHTTPHeader = (HTTPHeader) it.next();

            BHTTPSession.setHTTPHeader(requestID, -1, tmpHTTPHeader.getKey(), tmpHTTPHeader.getValue());
        }
    }

    private void loadHeaders(){
        ResultSet rs = BHTTPSession.getHTTPHeaders(requestID, -1);

        // Reads the "key" and "value" columns of each row; a null result set adds nothing.
        try{
            while (rs != null && rs.next()) hsHeaders.add(new HTTPHeader(rs.getString("key"), rs.getString("value")));
        }
        catch (SQLException se) {
            log.error(se.getMessage());
        }
        finally{
            // Runs whether or not reading failed, so the result set is always handed back to
            // DataMain.
            DataMain.closeResultSet(rs);  // close
        }
    }

    public void deleteHeaders(){
        BHTTPSession.deleteHTTPHeaders(requestID, -1);
    }

    public boolean isUsefulAsScrapeableFile(){
        // The first answer is cached, so a later change of URL does not change it.
        if (isUsefulAsScrapeableFile != null){
            return isUsefulAsScrapeableFile.booleanValue();
        }

        if (isBinaryAccordingToURL()){
            isUsefulAsScrapeableFile = Boolean.FALSE;
            return false;
        }
        else{
            String url = getURL().toString().toUpperCase();

            if (url.indexOf("?") == -1 && (url.endsWith(".CSS") || url.endsWith(".JS"))){
                isUsefulAsScrapeableFile = Boolean.FALSE;
                return false;
            }
            else if (url.endsWith("/ROOTDESC.XML")){
                isUsefulAsScrapeableFile = Boolean.FALSE;
                return false;
            }
            //Don't store any SiteCheck files
            else if (url.startsWith("HTTP://SITECHECK")){
                    isUsefulAsScrapeableFile = Boolean.FALSE;
                    return false;
            }
            else{
                isUsefulAsScrapeableFile = Boolean.TRUE;
                return true;
            }
        }
    }
    
   public boolean isBinaryAccordingToURL(){
        // Needs a URL set, since a null URL throws here.
        String url = getURL().toString().toUpperCase();

        if (url.indexOf("?") == -1 && (url.endsWith(".JPG") || url.endsWith(".PNG") || url.endsWith(".GIF") || url.endsWith(".SWF") || url.endsWith(".ICO"))){
            return true;
        }

        return false;
    }
}
