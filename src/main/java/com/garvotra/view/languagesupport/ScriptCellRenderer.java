package com.garvotra.view.languagesupport;

import com.garvotra.util.Media;

import javax.swing.Icon;
import javax.swing.JList;

import org.fife.ui.autocomplete.CompletionCellRenderer;
import org.fife.ui.autocomplete.FunctionCompletion;
import org.fife.ui.autocomplete.TemplateCompletion;

/**
 * Renders the entries of the script completion list: functions with their parameters and return
 * types, and code templates.
 */
public class ScriptCellRenderer extends CompletionCellRenderer {

    public ScriptCellRenderer() {
        super();
        setShowTypes(true);
    }

    @Override
    protected void prepareForFunctionCompletion(JList list, FunctionCompletion fc, int index, boolean selected, boolean hasFocus) {
        super.prepareForFunctionCompletion(list, fc, index, selected, hasFocus);
        setIconWithDefault(fc, getScriptIcon());
    }

    @Override
    protected void prepareForTemplateCompletion(JList list, TemplateCompletion tc, int index, boolean selected, boolean hasFocus) {
        super.prepareForTemplateCompletion(list, tc, index, selected, hasFocus);
        setIconWithDefault(tc, getScriptIcon());
    }

    /**
     * The script icon, or the empty icon when its file is not installed.
     */
    private Icon getScriptIcon() {
        if (Media.iconScriptSmall.getIconWidth() > 0) {
            return Media.iconScriptSmall;
        }
        return getEmptyIcon();
    }
}
