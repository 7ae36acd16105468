package com.garvotra.util;

/**
 * Static Base64 helper over java.util.Base64. Decoding uses the MIME decoder, which skips
 * line breaks and other characters outside the Base64 alphabet.
 */
public class Base64
{
	public static byte[] decode(String encoded)
	{
		if (encoded == null)
		{
			return null;
		}
		return java.util.Base64.getMimeDecoder().decode(encoded);
	}
}
