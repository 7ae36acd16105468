/*
 * Static business facade over DHTTPSession for a stored HTTP session tree. A session has ordered
 * transactions with notes, each transaction has a request and a response, and headers are keyed by
 * a request id and response id pair. Each method forwards its arguments unchanged and adds no
 * logic of its own.
 */
package com.garvotra.business;

import com.garvotra.data.DHTTPSession;

import java.sql.ResultSet;

import org.apache.log4j.Category;

public class BHTTPSession {
	
	public static Category log = Category.getInstance(BHTTPSession.class.getName());
	
	/* HTTP session */
	
	public static int setHTTPSession(int httpSessionID, String name, int folderID, String keyStoreFilePath, String keyStorePassword) {
		// The keystore path and password are stored as given, with the session's name and folder.
		return DHTTPSession.setHTTPSession(httpSessionID, name, folderID, keyStoreFilePath, keyStorePassword);
	}
	
	public static int setHTTPTransaction(int httpTransactionID, int httpSessionID, int sequence, String note) {
		// sequence orders the transaction within its session, and note is free text.
		return DHTTPSession.setHTTPTransaction(httpTransactionID, httpSessionID, sequence, note);
	}
	
	public static int setHTTPRequest(int requestID, int httpTransactionID, String requestMethod, String url, String postData, String requestLine) {
		// postData and requestLine are stored together with the method and URL.
		return DHTTPSession.setHTTPRequest(requestID, httpTransactionID, requestMethod, url, postData, requestLine);
	}
	
	public static int setHTTPResponse(int responseID, int httpTransactionID, String statusLine, String content) {
		return DHTTPSession.setHTTPResponse(responseID, httpTransactionID, statusLine, content);
	}
	
	public static void setHTTPHeader(int requestID, int responseID, String key, String value) {
		// A header is filed under both ids, so the same key can appear separately for a request
		// and for a response.
		DHTTPSession.setHTTPHeader(requestID, responseID, key, value);
	}
	
	public static void deleteHTTPHeader(int requestID, int responseID) {
		// Singular form; deleteHTTPHeaders below forwards to a separate plural data method with
		// the same two ids.
		DHTTPSession.deleteHTTPHeader(requestID, responseID);
	}
	
	public static ResultSet getAllHTTPSessions() {
		return DHTTPSession.getAllHTTPSessions();
	}
	
	public static ResultSet getHTTPSessionByName(String name) {
		// Looks up by name, not by id.
		return DHTTPSession.getHTTPSessionByName(name);
	}
	
	public static ResultSet getHTTPTransactions(int httpSessionID) {
		// Reads by owning session id, while getHTTPRequest and getHTTPResponse read by transaction
		// id.
		return DHTTPSession.getHTTPTransactions(httpSessionID);
	}
	
	public static ResultSet getHTTPRequest(int httpTransactionID) {
		return DHTTPSession.getHTTPRequest(httpTransactionID);
	}
	
	public static ResultSet getHTTPResponse(int httpTransactionID) {
		return DHTTPSession.getHTTPResponse(httpTransactionID);
	}
	
	public static ResultSet getHTTPHeaders(int requestID, int responseID) {
		return DHTTPSession.getHTTPHeaders(requestID, responseID);
	}
	
	public static void deleteHTTPHeaders(int requestID, int responseID) {
		DHTTPSession.deleteHTTPHeaders(requestID, responseID);
	}
	
	public static void deleteHTTPRequests(int httpTransactionID) {
		DHTTPSession.deleteHTTPRequests(httpTransactionID);
	}
		
	public static void deleteHTTPResponses(int httpTransactionID) {
		DHTTPSession.deleteHTTPResponses(httpTransactionID);
	}
			
	public static void deleteHTTPTransaction(int httpTransactionID) {
		// Forwards only the single delete. Removing the transaction's requests, responses or
		// headers is done through the separate delete methods here, or by whatever DHTTPSession
		// does itself.
		DHTTPSession.deleteHTTPTransaction(httpTransactionID);
	}
	
	public static void deleteHTTPTransactions(int httpSessionID) {
		// Deletes by owning session id, not by transaction id.
		DHTTPSession.deleteHTTPTransactions(httpSessionID);
	}
	
	public static void deleteHTTPSession(int httpSessionID) {
		DHTTPSession.deleteHTTPSession(httpSessionID);
	}
}
