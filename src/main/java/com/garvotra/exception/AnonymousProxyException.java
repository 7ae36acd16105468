package com.garvotra.exception;

/**
 * Thrown when anonymous proxies cannot be obtained, started or terminated. Unchecked, so the proxy
 * pool can throw it from methods that declare nothing.
 */
public class AnonymousProxyException extends RuntimeException {

	public AnonymousProxyException(String message) {
		super(message);
	}

	public AnonymousProxyException(String message, Throwable cause) {
		super(message, cause);
	}
}
