package com.garvotra.view.languagesupport;

import com.garvotra.util.General;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.rsyntaxtextarea.CodeTemplateManager;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.templates.CodeTemplate;

/**
 * Completion lists are keyed by the text up to and including the trigger, for example "obj.".
 */
public class ScriptCompletionProvider extends DefaultCompletionProvider {

    private Map<String, List<Completion>> methodCompletions;

    private List<CodeTemplate> macros;

    private String triggerChar;

    public ScriptCompletionProvider() {
        super();

        XmlCodeCompletionParser p = new XmlCodeCompletionParser(this);
        // The XML is read once per provider, from the working directory. Parse errors are only
        // printed.
        p.parseXmlFile(new File(General.WORKING_DIR + "resource/conf/language.xml").toURI().toString());
        this.macros = p.getMacros();
        this.methodCompletions = p.getCodeCompletions();
        this.triggerChar = p.getTriggerChar();
        // Without a readable file there is no environment element; "." is the trigger it defines.
        if (this.triggerChar == null) {
            this.triggerChar = ".";
        }
    }

    @Override
    protected List getCompletionsImpl(JTextComponent comp) {
        String entered = getQualifiedEnteredText(comp);

        // Check whether the entered text contains the trigger.
        int triggerLoc = entered.lastIndexOf(triggerChar);
        if (triggerLoc != -1) {

            // There is a point inside the text string.
            // We need to wait till the user enters at least one char before the
            // trigger. At that point, their entered value will contain no
            // trigger, and our new entered value "spamvar." will show a trigger
            // at the end.
            // So only continue if my adjusted entered text ends with the
            // trigger or if we had a non-empty completion list before. (The
            // last case allows you to type past the point.)

            if (!entered.endsWith(triggerChar) && completions.isEmpty()) {
                this.completions.clear();
                return super.getCompletionsImpl(comp);
            }

            // Only the text after the last trigger is dropped, so "a.b.c" looks up "a.b.".
            entered = entered.substring(0, triggerLoc);
            entered += triggerChar;

            List<Completion> varCompletionList = this.methodCompletions.get(entered);
            this.completions.clear();
            if (varCompletionList != null) {
                this.completions.addAll(varCompletionList);
                Collections.sort(this.completions);
            }
        } else {
            // Without a trigger in the entered text, no method completions are offered.
            this.completions.clear();
        }

        return super.getCompletionsImpl(comp);

    }

    /**
     * Returns the text just before the current caret position that could be the
     * start of something auto-completable.
     * <p/>
     * This method returns all characters before the caret that -- according to
     * {@link #isValidChar(char)} -- are valid characters or the trigger
     * character. So, for example, if the trigger is '.' and the text on a line
     * looks like this: <br>
     * <code>&nbsp;&nbsp;&nbsp;&nbsp;<b>System.ou</b>|</code> <br>
     * (where | represents the caret) then <code>"System.ou"</code> will be
     * returned.
     * 
     * @param comp
     *            The text component.
     * @return The entered text, or an empty string if there is none.
     */
    public String getQualifiedEnteredText(JTextComponent comp) {
        // Only the caret's own line is examined; text on earlier lines never contributes.
        Document doc = comp.getDocument();
        int dot = comp.getCaretPosition();
        Element root = doc.getDefaultRootElement();
        int index = root.getElementIndex(dot);
        Element elem = root.getElement(index);
        int start = elem.getStartOffset();
        int len = dot - start;
        try {
            doc.getText(start, len, seg);
        } catch (BadLocationException ble) {
            ble.printStackTrace();
            return "";
        }

        int segEnd = seg.offset + len;
        start = segEnd - 1;
        // Only the first character of the configured trigger string takes part in the scan.
        char triggerChar = this.triggerChar.charAt(0);
        // This walks backwards from the caret and stops at the first character that is neither
        // valid nor the trigger, or at the line start.
        while (start >= seg.offset && (isValidChar(seg.array[start]) || triggerChar == seg.array[start])) {
            start--;
        }
        start++;

        len = segEnd - start;
        // An empty string is returned when the caret follows whitespace or punctuation, or sits at
        // the line start.
        String returnVal = len==0 ? "" : new String(seg.array, start, len);
        return returnVal;
    }

    public boolean isAutoActivateOkay(JTextComponent t) {
        return true;
    }

    /**
     * Adds all of the template macros to RSyntaxTextArea. If
     * <code>true</code> is passed in, enable templates in RSyntaxTextArea and
     * add all templates defined in this class. If <code>false</code> is passed
     * in, disable templates in RSyntaxTextArea.
     * 
     * @param enable
     *            Whether to enable templates.
     */
    public void enableMacros(boolean enable) {

        try {

            // Template settings on RSyntaxTextArea are static, so this affects every text area.
            // Exceptions are only printed.
            if (enable) {
                RSyntaxTextArea.setTemplatesEnabled(true);
                CodeTemplateManager ctm = RSyntaxTextArea.getCodeTemplateManager();
                for (CodeTemplate ct : macros) {
                    ctm.addTemplate(ct);
                }
            } else {
                RSyntaxTextArea.setTemplatesEnabled(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
