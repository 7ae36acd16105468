package com.garvotra.view.languagesupport;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.fife.ui.rsyntaxtextarea.TokenTypes;
import org.fife.ui.rsyntaxtextarea.modes.JavaTokenMaker;

/**
 * Syntax highlighting for scripts in "Interpreted Java" (BeanShell). The syntax is Java's; in
 * addition the objects that scripts are given (session, scrapeableFile, dataSet, ...) are shown
 * as variables. ViewScript loads this class by name.
 */
public class InterpretedJavaTokenMaker extends JavaTokenMaker {

    /** The objects a script can use without declaring them. */
    private static final Set<String> SCRIPT_OBJECTS = new HashSet<String>(Arrays.asList(new String[] {
        "session", "scrapeableFile", "dataSet", "dataRecord", "sutil", "request", "response", "proxySession", "params"
    }));

    public InterpretedJavaTokenMaker() {
        super();
    }

    @Override
    public void addToken(char[] array, int start, int end, int tokenType, int startOffset, boolean hyperlink) {
        if (tokenType == TokenTypes.IDENTIFIER && SCRIPT_OBJECTS.contains(new String(array, start, end - start + 1))) {
            tokenType = TokenTypes.VARIABLE;
        }
        super.addToken(array, start, end, tokenType, startOffset, hyperlink);
    }
}
