package com.garvotra.common;

import com.garvotra.Settings;
import com.garvotra.business.BHTTPSession;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeUtil2;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.log4j.Category;

/**
 * A HTTP Response.  Use the HTTPResponse() or HTTPResponse(int, String, String)
 * constructor, then use the setter methods to set the different elements
 * of the response.
 */
public class HTTPResponse implements RunningHTTPResponse {
  /** Logger. */
    public static Category log = Category.getInstance(HTTPResponse.class.getName());

    private int responseID = -1;
    private HashSet hsHeaders    = new HashSet();
    private byte[]  bContent     = null;
    private String  statusLine   = null;
    private boolean contentUnencoded = false;  // true if/when any gz-encoding is removed
    private String  characterSet = null;
    private Boolean isBinary     = null;
    private Boolean isUsefulAsScrapeableFile = null;
    private boolean forceNonBinary = false;
    
    public HTTPResponse() {}
    
    public HTTPResponse(int responseID, String statusLine, String content) {
        this.responseID = responseID;
        this.statusLine = statusLine;
        // The bytes are encoded in the charset that getContentAsString decodes them with.
        this.bContent = content.getBytes(Charset.forName(getCharacterSet()));
        // The string content is already decoded, so the flag stops a gzip Content-Encoding header
        // from triggering decompression later.
        this.contentUnencoded = true;
        
        // This must run after responseID is set, because the headers are looked up by that id.
        loadHeaders();
    }
    
    public int getID() {
        return this.responseID;
    }
    
    public void setID(int responseID) {
        this.responseID = responseID;
    }
    
    public void setHeaders(HashSet responseHeaders) {
        this.hsHeaders = responseHeaders;
    }
    
    /**
     * Writes the status line, the headers and the content to the stream.
     */
    public synchronized void write(OutputStream os) throws Exception {
        // Status line
        os.write(new String(this.statusLine + General.CRLF).getBytes());            
        
        // Headers
        synchronized (hsHeaders) {
            Iterator i = hsHeaders.iterator();
            HTTPHeader header = null;
            while (i.hasNext()) {
                header = (HTTPHeader) i.next();
                // Headers are written as "key:value" with no space after the colon, in HashSet
                // order.
                os.write(new String(header.getKey() + ":" + header.getValue() + General.CRLF).getBytes());
            }
        }
        
        // End of headers
        os.write(General.CRLF.getBytes());
        
        // Content
        if (bContent != null) {
            // The content bytes are written as they are, so binary bodies and any charset arrive
            // unchanged and the body ends where Content-Length says.
            os.write(bContent);
        }
    }
    
    /**
     * Adds the header to the hsHeaders Set.
    */
    public synchronized void addHTTPHeader(HTTPHeader newHeader) {  
        synchronized (this.hsHeaders) {
            this.hsHeaders.add(newHeader);
        }
    }
    
   public synchronized void addHTTPHeader(String key, String value) {
        synchronized (this.hsHeaders) {
            this.hsHeaders.add(new HTTPHeader(key, value));
        }
    }
    
    /**
     * Adds the header to the hsHeaders Set.
     */
    public synchronized void setHeader(String header) {
        // The header must contain a colon. The key is everything before the first colon, and the
        // value starts two characters later, skipping the colon and one space: "Content-Type:
        // text/html" gives "text/html", and "X:" gives an empty value.
        String key = header.substring(0, header.indexOf(":"));
        
        String value = "";
        if (header.indexOf(":")+2 <= header.length()) {
            value = header.substring(header.indexOf(":")+2, header.length());
        }
        HTTPHeader httpHeader = new HTTPHeader(key, value);
        
        synchronized (this.hsHeaders) {
            this.hsHeaders.add(httpHeader);
        }
    }
    
    /**
     * Returns true if a Set-Cookie header contains the given key=value pair.
     */
    public boolean containsCookie(String key, String value) {
        Iterator i = getHTTPHeadersIterator();
        HTTPHeader tmpHTTPHeader = null;
        while (i.hasNext()) {
            tmpHTTPHeader = (HTTPHeader) i.next();
            // The key comparison ignores case. The value test is a plain substring search for
            // "key=value" anywhere in the header.
            if (tmpHTTPHeader.getKey().toUpperCase().equals("SET-COOKIE")
                    && tmpHTTPHeader.getValue().indexOf(key + "=" + value) != -1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Return a HashSet of the HTTPHeaders from this HTTPResponse.
     */
    public HashSet getHTTPHeaders() {
        return this.hsHeaders;
    }
    
    
    /**
     * Return an Iterator of the HTTPHeaders from this HTTPResponse.
     */
    public Iterator getHTTPHeadersIterator() {
        return getHTTPHeaders().iterator();
    }
    
    
    /**
     * Get the status line for this HTTPResponse.
     */ 
    public String getStatusLine() {
        return this.statusLine;
    }
    
    
    /**
     * Set the status line for this HTTPResponse.
     */
    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    
    /**
     * Return the int value of the statusCode attribute of the statusLine
     * (ie: for "HTTP/1.1 200 OK", return 200).
     */
    public int getStatusCode() {
        String statusLine = getStatusLine();
        try {
            // "HTTP/1.1 200 OK" splits into parts[1] = "200". A null status line or a non-numeric
            // code also ends as -1.
            String[] parts = statusLine.split(" ");
            if (parts.length <= 1) {
                return -1;
            } else {
                String statusCode = parts[1];
                return Integer.parseInt(statusCode);
            }
        } catch (Exception e) {
            return -1;
        }
    }
    
    
    /**
     * Gets a particular HTTP header (ie: "Location", "Content-Type", "User Agent", etc)
     */
    public String getHTTPHeader(String key) {
        HTTPHeader tmpHTTPHeader = null;
        Iterator i = getHTTPHeaders().iterator();
        synchronized (hsHeaders) {
            while (i.hasNext()) {
                tmpHTTPHeader = (HTTPHeader) i.next(); 
                // The lookup ignores case and returns the first match in HashSet order, so with
                // duplicate keys the one returned is unspecified.
                if (tmpHTTPHeader.getKey().toUpperCase().equals(key.toUpperCase())) {
                    return tmpHTTPHeader.getValue();
                }   
            }
        }
        
        return null;
    }
    
    
    /**
     * Remove the indicated HTTPHeader from the hsHeaders Set.
     */
    public void removeHTTPHeader(HTTPHeader oldHeader) {
        hsHeaders.remove(oldHeader);
    }
     
    
    /**
     * Remove the indicated key/value HTTPHeader from the hsHeaders Set.
     */
    public void removeHTTPHeader(String key, String value) {
        Iterator i = hsHeaders.iterator();
        HTTPHeader header = null;
        while(i.hasNext()) {
            header = (HTTPHeader) i.next();

            // Key and value must match exactly, including case, and only the first match is
            // removed. Leaving the loop straight after remove() means the iterator is never
            // advanced over the modified set.
            if (header.getKey().equals(key) && header.getValue().equals(value)) {
                hsHeaders.remove(header);
                break;
            }
        }    
    }
        
    
    /**
     * Remove the indicated HTTPHeader from the hsHeaders Set.
     */
    public void removeHTTPHeader(String key) {
        HTTPHeader tmpHTTPHeader = null;
        Iterator i = getHTTPHeaders().iterator();

        while (i.hasNext()) {
            tmpHTTPHeader = (HTTPHeader) i.next(); 
            // The key must match exactly, including case, and only one header is removed. The loop
            // returns right after remove(), so the iterator is not used again on the changed set.
            if (tmpHTTPHeader.getKey().equals(key)) {
                hsHeaders.remove(tmpHTTPHeader);
                return;
            }   
        }     
    }
    
    
    /**
     * Set the content of the HTTPResponse, represented as an array of bytes.
     */
    public void setContent(byte[] bContent) {
        // A null argument leaves the existing content unchanged, so content cannot be cleared this
        // way.
        if (bContent == null) {
            return;
        }
        
        this.bContent = bContent;
    }
    
    
    /**
     * Set the content of the HTTPResponse, represented as a String.
     */
    public void setContentAsString(String newContent) {
        setContent(newContent.getBytes(Charset.forName(getCharacterSet())));    
    }
    
    
    /**
     * Get the content of the HTTPResponse as an array of bytes.
     */
    public byte[] getContentAsByteArray() {
        return bContent;
    }
    
    
    /**
     * Returns true if the response is 2dd or a 3dd error 
     * (with 3dd error, if the response is valid, a status code
     * such as 300, 301, or 302 will be on the Status Line).
     */
    public boolean isUsefulAsScrapeableFile() {
        if (isUsefulAsScrapeableFile != null) {
            return isUsefulAsScrapeableFile.booleanValue();
        }
      
        if (getHTTPHeaders() == null || getHTTPHeaders().size() < 1) {
            // No headers, so don't process
            return false;
        }
        
        
        // Discard everything that way outside the 2dd and 3dd range
        int statusCode = getStatusCode();
        // A status outside 200-399 returns false without caching, so the status line is re-read on
        // every call. An unparsable status (-1) is let through.
        if ((statusCode <= 399 && statusCode >= 200) || statusCode == -1) { 
            //2dd OR 3dd response range. (-1 is exception code)
        } else {
            return false;
        }
      
      
        // Content is gunzipped before any binary or HTML test, so those tests read the decoded
        // bytes.
        decompressContentIfNecessary();
        
        // Discard all binary files
        if (contentIsBinary()) {
            isUsefulAsScrapeableFile = Boolean.FALSE;
            return false; 
        }
        
        
        // Discard CSS and JavaScript files
        String contentType = getContentTypeHeader();
        if (contentType != null && 
            (contentType.equals("TEXT/CSS") || 
             contentType.equals("APPLICATION/X-JAVASCRIPT") ||
             contentType.equals("TEXT/JAVASCRIPT") 
             )
            ) {
            // This branch returns false without setting isUsefulAsScrapeableFile, so CSS and
            // JavaScript are re-examined on each call.
            isBinary = Boolean.FALSE;
            return false;
        }
        
        
        //Discard files based on location header
        String location = getLocationHeader();
        if (location != null && isBinaryFile(location)) {
            isUsefulAsScrapeableFile = Boolean.FALSE;
            return false;
        }
        
        
        // Does the content look like either HTML or XML?  If so, accept the file as accurate.
        if (contentIsProbablyHTMLOrXML()) {
            isUsefulAsScrapeableFile = Boolean.TRUE;
            return true;
        }
        
        
        // If something slips through the cracks above, 
        // run the mime magic test as a last resort.
        if (isContentBinaryAccordingToMimeMagic()) {
            isUsefulAsScrapeableFile = Boolean.FALSE;
            return false;
        }
        
        
        isUsefulAsScrapeableFile = Boolean.TRUE;
        return true; 
    }
    
    
    /**
     * Returns true if the contents of the return value are likely to be binary.
     */
    public boolean contentIsBinary() {
        // forceNonBinary is checked before the cached answer, so setting it overrides an earlier
        // true result.
        if (getForceNonBinary()) {
            return false;
        }
    
        if (isBinary != null) {
            return isBinary.booleanValue();
        }
    
        if (getHTTPHeaders() == null || getHTTPHeaders().size() < 1) {
            isBinary = Boolean.FALSE;
            return false; // No headers, so don't process
        }
        
        decompressContentIfNecessary();
        
        String contentType = this.getContentTypeHeader();
        // Text-like types are accepted before the IMAGE/AUDIO/VIDEO/OCTET-STREAM test, and
        // TEXT/CSS is excluded here so it falls through to the later checks. Types are compared
        // uppercased and without parameters.
        if (contentType != null && !contentType.equals("TEXT/CSS") && 
            (contentType.indexOf("TEXT") != -1 ||
             contentType.indexOf("XML") != -1 ||
             contentType.indexOf("HTML") != -1 ||
             contentType.equals("APPLICATION/X-JAVASCRIPT") ||
             contentType.equals("APPLICATION/JAVASCRIPT") ||
             contentType.equals("APPLICATION/JSON") ||
             contentType.equals("APPLICATION/SMIL") ||
             contentType.equals("MAGNUS-INTERNAL/FCC"))) {
             
            isBinary = Boolean.FALSE;
            return false;
        } 

        if (contentType != null && 
            (contentType.indexOf("IMAGE") != -1||
             contentType.indexOf("AUDIO") != -1||
             contentType.indexOf("VIDEO") != -1||
             contentType.indexOf("OCTET-STREAM") != -1)) {
             
            isBinary = Boolean.TRUE;
            return true;
        }
        
        String location = this.getLocationHeader();
        if (location != null && isBinaryFile(location)) {
            isBinary = Boolean.TRUE;
            return true;
        }
        
        // Content sniffing runs only after both header checks, so a declared image type wins over
        // HTML-looking bytes.
        if (contentIsProbablyHTMLOrXML()) {
            isBinary = Boolean.FALSE;
            return false;
        }
    
        if (isContentBinaryAccordingToMimeMagic()) { 
            isBinary = Boolean.TRUE;
            return true; 
        }
        
        // An empty page is treated as non-binary
        if (getContentAsString() != null && getContentAsString().trim().length() < 1) {
            isBinary = Boolean.FALSE;
            return false;
        }
    
        isBinary = Boolean.FALSE;
        return false;
    }
    
    
    /**
     * Use the MimeUtil package to determine if the content is binary.
     */
    public boolean isContentBinaryAccordingToMimeMagic() {
        if (bContent != null) {
            try {
                String mimeType = getMimeType(bContent);
                // An empty body counts as not binary. Any other MIME type without "TEXT" in its
                // name counts as binary.
                if (mimeType.toUpperCase().equals("APPLICATION/X-EMPTY")) {
                    return false;
                }
                
                return mimeType.toUpperCase().indexOf("TEXT") == -1;
            }
            catch (IndexOutOfBoundsException ioob) {
                return false; // Found something the MimeUtil code can't handle; 
                              // don't make any decision of use/not-use based on it.
            }
            catch (MimeException me) {
                return false;
            }
        }
        
        return false;
    }
    
    
    private static MimeUtil2 mimeUtil = null;
    
    /**
     * Determines the MIME type of the content from its magic numbers ("application/x-empty" for
     * no content).
     */
    private static synchronized String getMimeType(byte[] content) throws MimeException {
        if (content.length == 0) {
            return "application/x-empty";
        }
        if (mimeUtil == null) {
            mimeUtil = new MimeUtil2();
            mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
        }
        return MimeUtil2.getMostSpecificMimeType(mimeUtil.getMimeTypes(content)).toString();
    }
    
    
    /**
     * Returns true if the contents of the return value look like HTML or XML.
     */
    public boolean contentIsProbablyHTMLOrXML() {
        String content = getContentAsString();
        String contentToCheck = null;
        
        // Only the start of the content is scanned (999 characters when it is longer than 1000).
        // "HTML" or "XML" anywhere in that span, in any case, counts as a match.
        if (content.length() > 1000) {
            contentToCheck = content.substring(0, 999);
        } else {
            contentToCheck = content;
        }
        
        contentToCheck = contentToCheck.toUpperCase();
        
        if (contentToCheck.indexOf("HTML") == -1 && contentToCheck.indexOf("XML") == -1) {
            return false;
        } else {
            return true;
        }
      
    }
    
    
    /**
     * Return the Content-Type header of this HTTPResponse.
     */
    public synchronized String getContentTypeHeader() {
        synchronized (hsHeaders) {
            String contentType = null;
            
            Iterator i = getHTTPHeaders().iterator();
            HTTPHeader tmpHTTPHeader = null;
            
            while (i.hasNext()) {
                tmpHTTPHeader = (HTTPHeader) i.next(); 
                if (tmpHTTPHeader.getKey().toUpperCase().equals("CONTENT-TYPE")) {
                    // The value is uppercased and cut at the first ';', so "text/html;
                    // charset=UTF-8" gives "TEXT/HTML".
                    contentType = tmpHTTPHeader.getValue().toUpperCase();
                    if (contentType != null && contentType.indexOf(";") != -1) {
                        contentType = contentType.substring(0, contentType.indexOf(";"));
                    }
                    
                    return contentType;
                }
            }
            return null;
        }
    }
    
    
    /**
     * Return the Location header of this HTTPResponse.
     */
    public synchronized String getLocationHeader() {
        synchronized (hsHeaders) {
            Iterator i = getHTTPHeaders().iterator();
            HTTPHeader tmpHTTPHeader = null;
            
            while (i.hasNext()) {
                tmpHTTPHeader = (HTTPHeader) i.next(); 
                
                if (tmpHTTPHeader.getKey().toUpperCase().equals("LOCATION")) {
                    return tmpHTTPHeader.getValue();
                }
            }
            
            return null;
        }
    }  
    
    
    /**
     * If the URL indicates a binary file type, return true.
     */
    private boolean isBinaryFile(String url) {
        // The URL must end with the extension, so "a.gif?x=1" is not treated as binary.
        if (url.toUpperCase().endsWith(".GIF")) {
            return true;
        }
        
        if (url.toUpperCase().endsWith(".JPG")) {
            return true;
        }
        
        if (url.toUpperCase().endsWith(".JPEG")) {
            return true;
        }
        
        if (url.toUpperCase().endsWith(".PNG")) {
            return true;
        }
        
        if (url.toUpperCase().endsWith(".SWF")) {
            return true;
        }
        
        
        return false;
    }
    
    
    /**
     * If the contents of this HTTPResponse is binary, the String "[Binary Data]"
     * will be returned, otherwise, the content as a string is returned.
     */
    public String getHumanReadableContent() {
        if (contentIsBinary()) {
            return "[Binary Data]";
        } else {
            return getContentAsString();
        }
    }
    
    
    /**
     * If the contents of this HTTPResponse is binary, the String "[Binary Data]"
     * will be returned, otherwise, the content as a string is returned.
     * Unlike getHumanReadableContent(), at most 100000 characters of content are returned.
     */
    public String getHumanReadableContentShort() {
        // Only keep the first 100000 characters of the response.
        String content = getHumanReadableContent();
        
        // The cap is 100000 characters, and the truncation notice is appended after them.
        if (content.length() > 100000 ) {
            content = content.substring(0,100000)
                           + General.CRLF
                           + "The response exceeded the maximum length and was truncated.  If you'd like to view the full response, click the \"Display Response in Browser\" button, then view the source in your web browser.";
        }
        
        return content;
    }
    
    
    /**
     * Looks for and if necessary, uncompresses, any compressed content.
     */
    private void decompressContentIfNecessary() {
        if (bContent != null && getHTTPHeader("Content-Encoding") != null) {
            // Only the exact lowercase value "gzip" triggers decoding. Because bContent is
            // replaced in place, contentUnencoded keeps it from being gunzipped twice.
            if ("gzip".equals(getHTTPHeader("Content-Encoding")) && !contentUnencoded) {
                decompressGZIPContent();
            }
        }
    }
    
    
    /**
     * Returns the content of the HTTPResponse as a String.
     * If the header Content-Encoding: gzip is in the response, 
     * this method automatically decompresses the content first.
     */
    public String getContentAsString() {
        if (bContent == null) {
            return "";
        }
        
        // Return uncompressed
        if (getHTTPHeader("Content-Encoding") != null) {
          
          // Same guard as decompressContentIfNecessary: the bytes are decoded once and the flag is
          // set.
          if ("gzip".equals(getHTTPHeader("Content-Encoding")) && !contentUnencoded) {
            decompressGZIPContent();
          } 
          
        }
        
        String content = null; 
        try {
          // The bytes are decoded with characterSet, or the default when it is unset. If both
          // charset names are unsupported, the result stays null.
          content = new String(bContent, getCharacterSet());
        } catch (UnsupportedEncodingException uee) {
            try {
                // Fall back to the default character set
                content = new String(bContent, Settings.getDefaultCharacterSet());
            } catch (UnsupportedEncodingException uee1) { }
        }
        return content;
    }
    
    
    /**
     * Replaces bContent with a decompressed version of the same bytes.
     */
    private void decompressZLIBContent() {
        bContent = General.decompressZlibContent(bContent);
        contentUnencoded = true;
    }
    
    
    /**
     * Replaces bContent with a decompressed version of the same bytes.
     */
    private void decompressGZIPContent() {
        bContent = General.decompressGzipStream(new ByteArrayInputStream(bContent), -1);
        contentUnencoded = true;
    }
    
    
    /**
     * Returns the raw response: status line, headers and human readable content.
     */
    public String getRawResponse() {
        StringBuffer sbRaw = new StringBuffer();
        
        if (getStatusLine() != null && getStatusLine().length() > 0) {
            sbRaw.append(getStatusLine() + General.CRLF);
        }
        
        // The header block and its blank line are written only when at least one header exists.
        if (getHTTPHeaders() != null && getHTTPHeaders().size() > 0) {
            HTTPHeader tmpHTTPHeader = null;
            Iterator i = getHTTPHeaders().iterator();
            while (i.hasNext()) {
                tmpHTTPHeader = (HTTPHeader) i.next();
            
                sbRaw.append(tmpHTTPHeader.getKey() + ": " + 
                             tmpHTTPHeader.getValue() + General.CRLF);
            }
            sbRaw.append(General.CRLF);
        }
        
        sbRaw.append(getHumanReadableContent());
        
        return sbRaw.toString();
    }
    
    
    /**
     * Save the HTTPResponse to the database.
     */
    public void save(int httpTransactionID) {
        String content = null;
        
        if (bContent == null) {
            content = new String();
        } else if (contentIsBinary()) {
            if (bContent.length > 1000) {
                byte[] contentToSave = new byte[1000];
                System.arraycopy(bContent, 0, contentToSave, 0, 1000);
                
                content = new String(contentToSave);
            } else {
                content = new String(bContent);
            }
        } else {
        
            content = getContentAsString();
            
            // Only save the first 100000 characters of the response.
            if (content.length() > 100000 ) {
                content = content.substring(0,100000)
                               + General.CRLF
                               + "The response exceeded the maximum length and was truncated.  If you'd like to view the full response, click the \"Display Response in Browser\" button, then view the source in your web browser.";
            }
        }
        
        // responseID takes the value returned here, and it must be assigned before the header rows
        // below are written under it. The old rows are deleted first so that re-saving does not
        // duplicate headers.
        responseID = BHTTPSession.setHTTPResponse(responseID, httpTransactionID, statusLine, content);

        //
        //Save headers...
        //
        //Delete all previous headers
        BHTTPSession.deleteHTTPHeader(-1, responseID);

        //Iterate through them
        HTTPHeader tmpHTTPHeader = null;
        Iterator i = getHTTPHeaders().iterator();
        while (i.hasNext()) {
            tmpHTTPHeader = (HTTPHeader) i.next();
            //Save to DB
            BHTTPSession.setHTTPHeader(-1, responseID, tmpHTTPHeader.getKey(), tmpHTTPHeader.getValue());
        }
    }  
    
    
    /**
     * Load the headers of this response from the database.
     */
    private void loadHeaders() {
        ResultSet rs = BHTTPSession.getHTTPHeaders(-1, responseID);
        
        try {
            // If a SQLException occurs, the headers read so far are kept and the error is only
            // logged. The result set is closed in every case.
            while (rs != null && rs.next()) {
                hsHeaders.add(new HTTPHeader(
                             rs.getString("key"),
                             rs.getString("value")));
            }
        } catch (SQLException se) {
            log.error(se.getMessage(), se);
        } finally {
            DataMain.closeResultSet(rs);
        } 
    } 
    
    
    /**
     * Delete the headers associated with this HTTPResponse from the database.
     */
    public void deleteHeaders() {
        BHTTPSession.deleteHTTPHeaders(-1, responseID);
    }
    
    
    /**
     * Return the character set from the Content-Type response header.
     */
    public String determineCharacterSet(HttpResponse httpResponse) {
        // When the OverrideServerEncoding property is "true", the server's Content-Type is ignored
        // entirely. This only returns a name; it never sets characterSet.
        if ("true".equals(Settings.getProperties().get("OverrideServerEncoding"))) {
            return Settings.getDefaultCharacterSet();
        }
        
        
        //Get the header
        Header header = httpResponse.getFirstHeader("Content-Type");

        if (header == null) {
            return Settings.getDefaultCharacterSet();
        }

        String contentType = header.getValue();  
        
        
        // Check for "charset" attribute
        if (contentType.toLowerCase().indexOf("charset") != -1) {
            try {
                // The loop returns the text after the first "=" in the first part that mentions
                // charset, so "text/html; charset=UTF-8" gives "UTF-8", and quotes around the name
                // are kept. A part with no "=" throws an index exception, which falls back to the
                // default.
                String parts[] = contentType.split(";");
                String part = null;

                // Go through each part of the Content-Type String
                for (int i = 0; i < parts.length; i++) {
                    part = parts[i];
                    // check for charset
                    if (part.toLowerCase().indexOf("charset") != -1) {
                        // Charset has been found and the 
                        // String should look like charset=xxxxx
                        String keyValue[] = part.trim().split("=");
                        // Return the second bit as the character set
                        return keyValue[1];
                    }
                }
            }
            // Something has gone wrong
            catch (Exception e) {
              return Settings.getDefaultCharacterSet();
            }
        }
        return Settings.getDefaultCharacterSet();
    }
    
    public String getCharacterSet() {
        // An unset character set means the configured default.
        if (this.characterSet == null) {
            return Settings.getDefaultCharacterSet();
        } else {
            return characterSet;
        }
    }
    
    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }
    
    public boolean getContentUnencoded() {
        return contentUnencoded;
    }
    
    public void setContentUnencoded(boolean contentUnencoded) {
        this.contentUnencoded = contentUnencoded;
    }
    
    public boolean getForceNonBinary() {
        return forceNonBinary;
    }
    
    public void setForceNonBinary(boolean forceNonBinary) {
        this.forceNonBinary = forceNonBinary;
    }
}
