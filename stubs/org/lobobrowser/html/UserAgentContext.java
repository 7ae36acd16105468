/*
 * Stand-in for Cobra's org.lobobrowser.html.UserAgentContext (the Lobo project's HTML renderer,
 * which no Maven Central coordinate serves under these package names). It describes the "browser"
 * a document is rendered for; the plain stand-in renderer (see gui.HtmlPanel) needs nothing from
 * it, and the project's code only passes it along.
 */
package org.lobobrowser.html;

public interface UserAgentContext
{
}
