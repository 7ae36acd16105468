/*
 * Stand-in for Cobra's org.lobobrowser.html.HtmlRendererContext (see UserAgentContext): the
 * context a rendered document lives in, which is told when the user clicks a link.
 */
package org.lobobrowser.html;

import java.net.URL;

import org.w3c.dom.html2.HTMLElement;

public interface HtmlRendererContext
{
    /**
     * Returns the user agent context this renderer context was made with.
     */
    UserAgentContext getUserAgentContext();

    /**
     * Called when the user clicks a link in the rendered document.
     *
     * @param linkNode the link's element, or null where the renderer cannot give it (the stand-in
     *                 renderer never can)
     * @param url      the link's address, resolved against the document's address
     * @param target   the link's target frame name, or null
     */
    void linkClicked(HTMLElement linkNode, URL url, String target);
}
