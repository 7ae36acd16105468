package com.garvotra.scraper;

/**
 * NTLM authentication for the scraping HTTP clients. Hands on to the NTLM scheme factory of
 * HttpClient, which carries its own NTLM engine.
 */
public class NTLMSchemeFactory extends org.apache.http.impl.auth.NTLMSchemeFactory {
}
