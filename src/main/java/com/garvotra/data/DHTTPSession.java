package com.garvotra.data;

import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.sql.ResultSet;

import org.apache.log4j.Category;

/**
 *  This class does all of the data manipulation and access for the HTTP object/table.
 *  It has static methods only.  It eliminates all data access
 *  code from the data object itself to keep thing nice and easy.
 * 
 */
public class DHTTPSession {
    public static Category log = Category.getInstance(DHTTPSession.class.getName());

    /**
     * Set/Save a HTTP session
     *
     * @param httpSessionID -1 for insert, > 0 for update
     * @param name the name for the session
     * @param folderID the parent folder / category ID
     * @return the HTTP Session ID
     */
    public static int setHTTPSession(int httpSessionID, String name, int folderID, 
    		String keyStoreFilePath, String keyStorePassword) {
    	if (httpSessionID == -1) {
            return DataMain.executeInsert("INSERT INTO httpsession ( name," +
            		"folderid, key_store_file_path, key_store_password) " +
                    "VALUES ( " + 
                    General.prepareStringForDatabase(name) + ", " + 
                    folderID + ", " +
                    General.prepareStringForDatabase(keyStoreFilePath) + ", " +
                    General.prepareStringForDatabase(keyStorePassword) + ")");
        } else {
            DataMain.executeUpdate("UPDATE httpsession SET " +
                    "name = " + General.prepareStringForDatabase(name) + ", " +
                    "folderid = " + folderID + ", " +
                    "key_store_file_path = " + General.prepareStringForDatabase(keyStoreFilePath) + ", " +
                    "key_store_password = " + General.prepareStringForDatabase(keyStorePassword) + " " +
                    "WHERE httpsessionid = " + httpSessionID);
            return httpSessionID;
        }
    }

    /**
     * Set/Save HTTP Transaction
     *
     * @param httpTransactionID -1 for insert, > 0 for update
     * @param httpSessionID the parent HTTP session
     * @param sequence sequence/order within the session
     * @param note optional
     * @return the HTTP Transaction ID
     */
    public static int setHTTPTransaction(int httpTransactionID, int httpSessionID, int sequence, String note) {
    	if (httpTransactionID == -1) {
            return DataMain.executeInsert("INSERT INTO httptransaction ( httpsessionid, sequence, note) " +
                    "VALUES ( " + 
                    httpSessionID + ", " + 
                    sequence + ", " + 
                    General.prepareStringForDatabase(note) + ")");
        } else {
            DataMain.executeUpdate("UPDATE httptransaction SET " +
                    "httpsessionid = " +httpSessionID+ ", " +
                    "sequence = " + sequence + " " +
            		", " +
                    "note = " + General.prepareStringForDatabase(note) + " " +
                    "WHERE httptransactionid = " + httpTransactionID);
            return httpTransactionID;
        }
    }

    /**
     * Set/Save a HTTP Request
     *
     * @param requestID -1 for insert, > 0 for update
     * @param httpTransactionID the parent transaction ID
     * @param requestMethod GET, POST, etc
     * @param url REquest URL
     * @param postData
     * @param requestLine
     * @return the new requestID
     */
    public static int setHTTPRequest(int requestID, int httpTransactionID, String requestMethod, 
    		String url, String postData, String requestLine) {
    	if (requestID == -1) {
            return DataMain.executeInsert("INSERT INTO httprequest ( httptransactionid, requestmethod, url, postdata, requestline) " +
                    "VALUES ( " + 
                    httpTransactionID + ", " + 
                    General.prepareStringForDatabase(requestMethod) + ", " + 
                    General.prepareStringForDatabase(url) + ", " + 
                    General.prepareStringForDatabase(postData) + ", " + 
                    General.prepareStringForDatabase(requestLine) + ")");
        } else {
            DataMain.executeUpdate("UPDATE httprequest SET " +
                    "httptransactionid = " + httpTransactionID + ", " +
                    "requestmethod = " + General.prepareStringForDatabase(requestMethod) + ", " +
                    "url = " + General.prepareStringForDatabase(url) + ", " +
                    "postdata = " + General.prepareStringForDatabase(postData) + ", " +
                    "requestline = " + General.prepareStringForDatabase(requestLine) + " " +
                    "WHERE httprequestid = " + requestID);
            return requestID;
        }
    }

    /**
     * Save/Set HTTP Response
     *
     * @param responseID -1 for insert, > 0 for update
     * @param httpTransactionID the parent transaction ID
     * @param statusLine
     * @param content what the server returns
     * @return the new responseID
     */
    public static int setHTTPResponse(int responseID, int httpTransactionID, String statusLine, 
    		String content) {
    	if (responseID == -1) {
            return DataMain.executeInsert("INSERT INTO httpresponse ( httptransactionid, statusline, content) " +
                    "VALUES ( " + 
                    httpTransactionID + ", " + 
                    General.prepareStringForDatabase(statusLine) + ", " + 
                    General.prepareStringForDatabase(content) + ")");
        } else {
            DataMain.executeUpdate("UPDATE httpresponse SET " +
                    "httptransactionid = " + httpTransactionID + ", " +
                    "statusline = " + General.prepareStringForDatabase(statusLine) + ", " +
                    "content = " + General.prepareStringForDatabase(content) + " " +
                    "WHERE httpresponseid = " + responseID);
            return responseID;
        }
    }

    /**
     * Save/Set a HTTP Header
     *
     * @param requestID, the parent request ID (0/-1 if setting a response header)
     * @param responseID, the parent response ID (0/-1 if setting a request header)
     * @param key
     * @param value
     */
    public static void setHTTPHeader(int requestID, int responseID, String key, String value) {
    	DataMain.executeInsert("INSERT INTO httpheader ( httprequestid, httpresponseid, key, value) " +
                "VALUES ( " +
                requestID + ", " +
                responseID + ", " +
                General.prepareStringForDatabase(key) + ", " +
                General.prepareStringForDatabase(value) + ")");
    }

    /**
     * Delete all headers for a given request ID and response ID
     *
     * @param requestID
     * @param responseID If deleting request headers, then pass in 0 for the responseID
     */
    public static void deleteHTTPHeader(int requestID, int responseID) {
        DataMain.executeDelete("DELETE FROM httpheader WHERE httprequestid = " + requestID + " AND httpresponseid = " + responseID);
    }

    /**
     * Return all HTTP sessions ordered by name
     * 
     * @return ResultSet of http session records
     */
    public static ResultSet getAllHTTPSessions() {
    	return DataMain.executeSelect("SELECT * FROM httpsession ORDER BY name");
    }

    /**
     * Return a HTTP session record matching the passed in name
     * 
     * @param name the name of the session to query
     * @return ResultSet of the found http session
     */
    public static ResultSet getHTTPSessionByName(String name) {
    	return DataMain.executeSelect("SELECT * FROM httpsession WHERE name = " + General.prepareStringForDatabase(name));
    }

    /**
     * Get all HTTP Transaction records for a given HTTP Session
     * 
     * @param httpSessionID the session ID whose transactions need to be found
     * @return a ResultSet of the transAction records found
     */
    public static ResultSet getHTTPTransactions(int httpSessionID) {
    	return DataMain.executeSelect("SELECT * FROM httptransaction WHERE httpsessionid = " + httpSessionID + " ORDER BY sequence");
    }

    /**
     * Get the HTTP Request record for the given HTTP Transaction ID
     * 
     * @param httpTransactionID the transaction ID to query
     * @return ResultSet of the found HTTP Request record
     */
    public static ResultSet getHTTPRequest(int httpTransactionID) {
    	return DataMain.executeSelect("SELECT * FROM httprequest WHERE httptransactionid = " + httpTransactionID);
    }

    /**
     * Get the HTTP Response for the given HTTP Transaction ID
     * 
     * @param httpTransactionID the transaction ID to query
     * @return ResultSet of the found HTTP Response record
     */
    public static ResultSet getHTTPResponse(int httpTransactionID) {
    	return DataMain.executeSelect("SELECT * FROM httpresponse WHERE httptransactionid = " + httpTransactionID);
    }

    /**
     * All HTTP headers for the given HTTPRequestID and HTTPResponseID
     * NOTE: if looking for a request, pass in 0 or -1 for the responseID.
     * NOTE: If looking for a response, pass in 0 or -1 for the requestID.
     *
     * @param requestID HTTP Request ID
     * @param responseID HTTP response ID
     * @return ResultSet of the HTTP headers found
     */
    public static ResultSet getHTTPHeaders(int requestID, int responseID) {
    	return DataMain.executeSelect("SELECT * FROM httpheader WHERE httprequestid = " + requestID + " AND httpresponseid = " + responseID);
    }

    /**
     * Delete all HTTP headers for the given HTTP request ID or response ID
     *
     * @param requestID HTTP request ID or 0/-1 if you want to delete a response header
     * @param responseID HTTP response ID or 0/-1 if you want to delete a request header
     */
    public static void deleteHTTPHeaders(int requestID, int responseID) {
    	DataMain.executeDelete("DELETE FROM httpheader WHERE httprequestid = " + requestID + " AND httpresponseid = " + responseID);
    }

    /**
     * Delete all HTTP requests for the given HTTPtransaction ID
     * 
     * @param httpTransactionID the transaction ID whose request record(s) need to be deleted
     */
    public static void deleteHTTPRequests(int httpTransactionID) {
    	DataMain.executeDelete("DELETE FROM httprequest WHERE httptransactionid = " + httpTransactionID);
    }

    /**
     * Delete the HTTP response record(s) for the given transaction ID
     * 
     * @param httpTransactionID the transaction record whose response record needs to be deleted
     */
    public static void deleteHTTPResponses(int httpTransactionID) {
    	DataMain.executeDelete("DELETE FROM httpresponse WHERE httptransactionid = " + httpTransactionID);
    }

    /**
     * Delete a HTTP transaction record.  This is assuming you have already deleted all responses and requests
     * that fall under the transaction ID.
     *
     * @param httpTransactionID the transaction ID to delete
     */
    public static void deleteHTTPTransaction(int httpTransactionID) {
    	DataMain.executeDelete("DELETE FROM httptransaction WHERE httptransactionid = " + httpTransactionID);
    }

    /**
     * Delete the HTTP transaction record(s) for the given HTTP session ID
     * 
     * @param httpSessionID the session ID whose transact records need to be deleted
     */
    public static void deleteHTTPTransactions(int httpSessionID) {
    	DataMain.executeDelete("DELETE FROM httptransaction WHERE httpsessionid = " + httpSessionID);
    }

    /**
     * Delete a HTTP session record.
     *
     * @param httpSessionID the session ID to delete
     */
    public static void deleteHTTPSession(int httpSessionID) {
    	DataMain.executeDelete("DELETE FROM httpsession WHERE httpsessionid = " + httpSessionID);
    }
}
