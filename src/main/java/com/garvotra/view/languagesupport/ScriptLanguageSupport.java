/*
 * Plugs one lazily built completion provider into RSyntaxTextArea editors: install turns on the
 * provider's macros, wires an AutoCompletion configured from the inherited settings and passes it
 * to installImpl, while uninstall turns the macros off and calls uninstallImpl.
 */
package com.garvotra.view.languagesupport;

import javax.swing.ListCellRenderer;

import org.fife.rsta.ac.AbstractLanguageSupport;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class ScriptLanguageSupport extends AbstractLanguageSupport {

    private ScriptCompletionProvider provider;

    @Override
    protected ListCellRenderer createDefaultCompletionCellRenderer() {
        return new ScriptCellRenderer();
    }

    /**
     * The provider is built on first use, so the completion XML is parsed once per language
     * support object and the same provider serves every later install and uninstall.
     */
    private ScriptCompletionProvider getProvider() {
        if (provider == null) {
            provider = new ScriptCompletionProvider();
        }
        return provider;
    }

    public void install(RSyntaxTextArea textArea) {
        ScriptCompletionProvider provider = getProvider();
        provider.enableMacros(true);
        AutoCompletion ac = createAutoCompletion(provider);
        ac.setAutoActivationDelay(getAutoActivationDelay());
        ac.setShowDescWindow(getShowDescWindow());
        ac.setParameterAssistanceEnabled(isParameterAssistanceEnabled());
        ac.install(textArea);
        installImpl(textArea, ac);
    }

    public void uninstall(RSyntaxTextArea textArea) {
        ScriptCompletionProvider provider = getProvider();
        // Template enabling is a static switch on RSyntaxTextArea, so this turns templates off for
        // all editors, not just the one passed in.
        provider.enableMacros(false);
        uninstallImpl(textArea);
    }

}
