package com.garvotra.view;

import com.garvotra.common.DataRecord;
import com.garvotra.common.DataRecordInfo;
import com.garvotra.common.DataSet;
import com.garvotra.util.General;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.apache.log4j.Logger;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * The text area of the "Last Response" tab. Besides showing the response it can highlight the data
 * an extractor pattern found in it: each data record's DATARECORD range, and each extracted token,
 * in the colour the pattern gave it.
 */
public class LastResponseTextArea extends RSyntaxTextArea {

    /* Logger */
    public static Logger log = Logger.getLogger(LastResponseTextArea.class);

    /** Used when a token has no colour of its own. */
    private static final Color DEFAULT_HIGHLIGHT_COLOR = new Color(255, 255, 153);

    /** The highlights currently painted. */
    private List highlightTags = new ArrayList();

    /** Start and end of each highlighted data record, in text order: {start, end}. */
    private List recordRanges = new ArrayList();

    /** Index of the record getNextHighlightPosition returns next. */
    private int nextRecord = 0;

    public LastResponseTextArea() {
        super();
    }

    /**
     * Highlights the data records of a data set. The offsets in the data set refer to the response
     * with unnecessary white space stripped (the text the pattern was applied to); they are mapped
     * onto the text shown here.
     *
     * @param dataSet The data set, or null to remove every highlight.
     */
    public void highlightDataSet(DataSet dataSet) {
        Highlighter highlighter = getHighlighter();
        for (Iterator iter = highlightTags.iterator(); iter.hasNext();) {
            highlighter.removeHighlight(iter.next());
        }
        highlightTags.clear();
        recordRanges.clear();
        nextRecord = 0;

        if (dataSet == null) {
            repaint();
            return;
        }

        String text = getText();
        int[] offsetMap = mapStrippedOffsets(General.stripUnnecessaryWhiteSpace(text), text);

        List dataRecordInfos = dataSet.getAllDataRecordInfo();
        for (int i = 0; i < dataRecordInfos.size(); i++) {
            DataRecordInfo dri = (DataRecordInfo) dataRecordInfos.get(i);
            int recordStart = -1;

            // The DATARECORD range first, so the tokens are painted over it.
            if (dri.contains(DataRecord.DATARECORD) && !dri.isSub(DataRecord.DATARECORD)) {
                recordStart = dri.getStart(DataRecord.DATARECORD);
                int start = mapOffset(offsetMap, recordStart);
                int end = mapOffset(offsetMap, dri.getEnd(DataRecord.DATARECORD));
                if (addHighlight(start, end, dri.getColor(DataRecord.DATARECORD))) {
                    recordRanges.add(new int[] { start, end });
                }
            }

            int firstTokenStart = -1;
            for (Iterator vars = dri.getVariables().iterator(); vars.hasNext();) {
                String var = (String) vars.next();
                if (DataRecord.DATARECORD.equals(var)) {
                    continue;
                }
                int start = dri.getStart(var);
                int end = dri.getEnd(var);
                if (dri.isSub(var)) {
                    // Sub-pattern offsets are relative to the DATARECORD text, which only matches
                    // the response when it was neither stripped of HTML nor converted.
                    if (recordStart == -1 || dri.isDATARECORDStripped() || dri.isDATARECORDConverted()) {
                        continue;
                    }
                    start += recordStart;
                    end += recordStart;
                }
                start = mapOffset(offsetMap, start);
                end = mapOffset(offsetMap, end);
                if (addHighlight(start, end, dri.getColor(var)) && (firstTokenStart == -1 || start < firstTokenStart)) {
                    firstTokenStart = start;
                }
            }

            // A record without a DATARECORD token is found by its first token.
            if (recordStart == -1 && firstTokenStart != -1) {
                recordRanges.add(new int[] { firstTokenStart, firstTokenStart });
            }
        }
        repaint();
    }

    private boolean addHighlight(int start, int end, Color color) {
        if (start < 0 || end <= start || end > getDocument().getLength()) {
            return false;
        }
        try {
            highlightTags.add(getHighlighter().addHighlight(start, end,
                    new DefaultHighlighter.DefaultHighlightPainter(color == null ? DEFAULT_HIGHLIGHT_COLOR : color)));
            return true;
        } catch (BadLocationException e) {
            log.debug("Could not highlight " + start + "-" + end + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Maps each offset in the stripped text to the offset of the same character in the shown text.
     * Stripping only removes or shortens white space, so the other characters appear in the same
     * order in both.
     */
    private static int[] mapStrippedOffsets(String stripped, String shown) {
        if (stripped == null) {
            stripped = "";
        }
        int[] map = new int[stripped.length() + 1];
        int d = 0;
        for (int s = 0; s < stripped.length(); s++) {
            char c = stripped.charAt(s);
            if (Character.isWhitespace(c)) {
                map[s] = d;
                if (d < shown.length() && Character.isWhitespace(shown.charAt(d))) {
                    d++;
                }
            } else {
                while (d < shown.length() && shown.charAt(d) != c && Character.isWhitespace(shown.charAt(d))) {
                    d++;
                }
                map[s] = d;
                if (d < shown.length() && shown.charAt(d) == c) {
                    d++;
                }
            }
        }
        map[stripped.length()] = d;
        return map;
    }

    /**
     * The shown offset for an offset in the stripped text; -1 when it lies beyond the shown text.
     */
    private static int mapOffset(int[] offsetMap, int offset) {
        if (offset < 0 || offset >= offsetMap.length) {
            return -1;
        }
        return offsetMap[offset];
    }

    /**
     * Returns the start of the next highlighted data record, going round to the first after the
     * last.
     *
     * @return The offset, or -1 if nothing is highlighted.
     */
    public int getNextHighlightPosition() {
        if (recordRanges.isEmpty()) {
            return -1;
        }
        if (nextRecord >= recordRanges.size()) {
            nextRecord = 0;
        }
        int position = ((int[]) recordRanges.get(nextRecord))[0];
        nextRecord++;
        return position;
    }

    /**
     * Tells whether a selection lies inside one highlighted data record, so a sub-extractor
     * pattern can be made from it.
     */
    public boolean selectionInSubExtractor(int start, int end) {
        for (Iterator iter = recordRanges.iterator(); iter.hasNext();) {
            int[] range = (int[]) iter.next();
            if (range[1] > range[0] && start >= range[0] && end <= range[1]) {
                return true;
            }
        }
        return false;
    }
}
