package com.garvotra.util;

/**
 * The application's own clipboard for copying and pasting objects (extractor patterns,
 * scrapeable files, tree items) inside the workbench. It is not the system clipboard and
 * holds one object at a time.
 */
public class Clipboard
{
	private static Object contents = null;

	public static synchronized void put(Object object)
	{
		contents = object;
	}

	public static synchronized Object get()
	{
		return contents;
	}
}
