package com.garvotra.common;

import java.util.Date;

import org.apache.commons.httpclient.Cookie;
import org.apache.log4j.Category;

/**
 * This class represents an HTTP header consisting
 * of a key(e.g., User-agent) and a value(Mozilla/1.0).
 */
public class HTTPHeader {
	public static Category log = Category.getInstance(HTTPHeader.class.getName());
	private String key = null;
	private String value = null;


/**
 * Constructor for the class: just stores the
 * key-value pair as an HTTPHeader object.
 *
 * @param key The key name (e.g., User-agent).
 * @param value The value to associate with
 * the key name (e.g., Mozilla/1.0).
 */
	public HTTPHeader(String key, String value) {
		setKey(key);
		setValue(value);
	} // end constructor


/**
 * Procedure that returns the header's key string.
 *
 * @return String
 */
	public String getKey() {
		return key;
	} // end procedure getKey


/**
 * Procedure that sets the header's key string.
 *
 * @param key The key string to set.
 */
	public void setKey(String key) {
		this.key = key;
	} // end procedure setKey


/**
 * Procedure that returns the header's value
 * to the caller.
 *
 * @return String
 */
	public String getValue() {
		return value;
	} // end procedure getValue


/**
 * Procedure that sets the header's value.
 *
 * @param value The value to set to the header.
 */
	public void setValue(String value) {
		this.value = value;
	} // end procedure setValue


/**
 * This function uses the HttpClient Cookie class to
 * build the cookie returned by a request.
 *
 * @param String cookie The string representation of the cookie.
 */
	public static Cookie parseRequestCookie(String cookie, String domain,
											String path, Date expires, boolean isSecure) {
		// Without "=" there is no name/value split, so null is returned.
		if(cookie == null || cookie.indexOf("=") == -1) {
			return(null);
		}

		// Remove any whitespace on the front of the cookie, and validate it.
		cookie = cookie.trim();
		boolean valid = validateCookie(cookie, domain, path, expires, isSecure);

		if(valid == true) {
			// The name is the text before the first "=", and the value is everything after it,
			// attributes included. Example: "id=a=b; path=/" gives name "id" and value "a=b;
			// path=/".
			Cookie ret = new Cookie(domain, cookie.substring(0, cookie.indexOf("=")),
									cookie.substring(cookie.indexOf("=") + 1), path,
									expires, isSecure);
			return(ret);
		} else {
			return(null);
		}
	} // end function parseRequestCookie


/**
 * This function performs simple syntax checks to determine whether
 * a given cookie is valid or not.
 *
 * @return boolean True, false
 */
	private static boolean validateCookie(String cookie, String domain,
											String path, Date expires, boolean isSecure) {
		// Break up the cookie string into parts, delimited by a semicolon.
		String[] cookieParts = cookie.split(";");
		String[] invalidParts = null;
		String part = null;

		// Only the cookie text is checked; the domain, path, expiry and secure flag are not
		// examined.
		for(int i = 0; i < cookieParts.length; i++) {
			// Get the cookie part.
			part = cookieParts[i];
			// Trim any leading or trailing whitespace.
			part = part.trim();

			// Make sure the part is valid: if it contains one or
			// more space, it's not.
			invalidParts = part.split(" ");

			// Each part is trimmed first, so "a=b; c=d" passes, while "a=b c" fails on its inner
			// space.
			if(invalidParts.length > 1) {
				return(false);
			}
		}

		return(true);
	} // end function validateCookie


/**
 * Procedure that returns a string representation of
 * this object.
 *
 * @return String
 */
	public String toString() {
		return(key + ": " + value);
	} // end procedure toString
} // end class HTTPHeader
