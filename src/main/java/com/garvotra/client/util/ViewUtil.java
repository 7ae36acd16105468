package com.garvotra.client.util;

import com.google.gwt.user.client.Window;

/**
 * Helpers for showing errors and reloading the page.
 *
 */
public class ViewUtil
{

	/**
	 * Browser alert is modal, so script execution pauses until the user dismisses it.
	 */
	public static void displayError(String s) {
		Window.alert(s);
		
	}

	/**
	 * Cause the page to be refreshed.  Will request the page from the server.
	 */
	public static native void reloadPage()
	/*-{
		$wnd.location.reload();
	}-*/;
}
