/*
 * Stand-in for Cobra's org.lobobrowser.html.parser.InputSourceImpl (see
 * org.lobobrowser.html.UserAgentContext): a SAX input source made of a character stream and the
 * address of the document it holds, which relative links are resolved against.
 */
package org.lobobrowser.html.parser;

import java.io.Reader;

import org.xml.sax.InputSource;

public class InputSourceImpl extends InputSource
{
    public InputSourceImpl(Reader characterStream, String uri)
    {
        super(characterStream);
        setSystemId(uri);
    }
}
