/*
 * Stand-in for the W3C DOM Level 2 HTML interface org.w3c.dom.html2.HTMLElement, which came with
 * the Cobra HTML renderer's jar (see org.lobobrowser.html) and which no Maven Central artifact on
 * the build path supplies. Only the type is used (HtmlRendererContext.linkClicked).
 */
package org.w3c.dom.html2;

import org.w3c.dom.Element;

public interface HTMLElement extends Element
{
}
