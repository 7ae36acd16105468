/*
 * Stand-in for Cobra's org.lobobrowser.html.test.SimpleUserAgentContext (see
 * org.lobobrowser.html.UserAgentContext): the default user agent context.
 */
package org.lobobrowser.html.test;

import org.lobobrowser.html.UserAgentContext;

public class SimpleUserAgentContext implements UserAgentContext
{
    public SimpleUserAgentContext()
    {
    }
}
