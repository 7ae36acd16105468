/*
 * Builds a dialog for creating or editing the schedule of a scraping session, and fills it from
 * the given data map or, for a new schedule, from the current date and time plus settings fetched
 * asynchronously. OK validates the fields in a fixed order and stops at the first error; only then
 * are the trimmed values sent to the scraping-session service. The session variables are turned
 * from one "name=value" per line into an "&"-joined escaped string for saving, and back for
 * display. The data map must be set before the widgets are built, because the title, label and
 * new/edit choice all read it.
 */
package com.garvotra.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garvotra.client.ext.thapar.util.DateFormat;
import com.garvotra.client.ext.thapar.widget.simpledatepicker.DateFormatter;
import com.garvotra.client.util.DataValidation;
import com.garvotra.client.util.ViewUtil;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.services.ScrapingSessionServiceAsync;

import java.util.Date;
import java.util.HashMap;

/**
 * Schedules a scraping session, or edits an existing schedule. The given map holds at least the
 * session's Name; a map with a ScheduledScrapingSessionID (a row of the Scheduled tab) edits that
 * schedule. A new schedule starts with today's date, the current time and the defaults from the
 * settings. Saving sends the fields through setScheduledScrapingSession and then shows the
 * Scheduled tab.
 */
public class DialogBoxScheduleScrapingSession extends DialogBox implements AppEventHandler, WebConstants {
    /**
     * Set by the constructor to GUI_DIALOG_BOX_SCHEDULE_SCRAPING_SESSION and returned through the
     * AppEventHandler interface.
     */
    private String identifier = null;
    private VerticalPanel pnlMain = null;
    /**
     * Caller's map, kept as given and read through getValue; it must not be null, since getValue
     * dereferences it.
     */
    private HashMap data = null;

    /**
     * Created in generateGUI and only filled afterwards, so they are null until generateGUI has
     * run.
     */
    private TextBox txtTimeout = null;
    private TextBox txtScheduleDate = null;
    private TextBox txtScheduleTime = null;
    private TextBox txtRepeatDays = null;
    private TextBox txtRepeatHours = null;
    private TextBox txtRepeatMinutes = null;
    private TextBox txtRepeatSeconds = null;
    private TextBox txtThresholdTime = null;
    private TextBox txtThresholdRecordCount = null;
    private TextArea txtSettableSessionVariables = null;

    /**
     * @param data Name of the scraping session, and for an existing schedule its other values,
     * keyed as in WebConstants.
     */
    public DialogBoxScheduleScrapingSession(HashMap data) {
        // Order matters: generateGUI reads the data through isNewSchedule and getValue, and
        // populateFields writes into the text boxes that generateGUI creates.
        setData(data);
        setIdentifier(GUI_DIALOG_BOX_SCHEDULE_SCRAPING_SESSION);
        generateGUI();
        populateFields();
    }

    private boolean isNewSchedule() {
        // A missing key and an empty ID both give "", so either one opens the dialog as a new
        // schedule.
        return getValue(SCHEDULED_SCRAPING_SESSION_ID).length() < 1;
    }

    /**
     * @return The value for the key in the given data, "" if it is missing.
     */
    private String getValue(String key) {
        Object value = data.get(key);
        return (value == null) ? "" : value.toString();
    }

    /**
     * For a new schedule the date, time and variables are set at once, but the numeric fields only
     * once the settings arrive; in edit mode every field comes from the data map.
     */
    private void populateFields() {
        if (isNewSchedule()) {
            // Start now, with the defaults from the settings.
            Date now = new Date();
            // Uses the same MM/DD/YYYY shape that validateFields checks, so an untouched date
            // passes the format test.
            txtScheduleDate.setText(new DateFormatter(DateFormat.DATE_FORMAT_MMDDYYYY).formatDate(now));
            // HH gives a 24-hour clock, for example 14:05:09, matching the HH:MM:SS label.
            txtScheduleTime.setText(new DateFormatter("HH:mm:ss").formatDate(now));
            txtSettableSessionVariables.setText(getHumanReadableSettableSessionVariables(getValue(SETTABLE_SESSION_VARIABLES)));

            // The reply comes later, so the numeric fields are empty at first; anything typed into
            // them before the settings arrive is overwritten in onSuccess.
            ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
            AsyncCallback callback = new AsyncCallback() {
                public void onSuccess(Object result) {
                    HashMap settings = (HashMap) result;
                    // Each settings value is cast to String, so the service must return strings
                    // for these keys.
                    txtTimeout.setText(WebUtil.getEmptyStringForEmptyValue((String) settings.get(DEFAULT_TIMEOUT)));
                    txtRepeatDays.setText(WebUtil.getEmptyStringForEmptyValue((String) settings.get(DEFAULT_REPEAT_DAYS)));
                    txtRepeatHours.setText(WebUtil.getEmptyStringForEmptyValue((String) settings.get(DEFAULT_REPEAT_HOURS)));
                    txtRepeatMinutes.setText(WebUtil.getEmptyStringForEmptyValue((String) settings.get(DEFAULT_REPEAT_MINUTES)));
                    txtRepeatSeconds.setText(WebUtil.getEmptyStringForEmptyValue((String) settings.get(DEFAULT_REPEAT_SECONDS)));
                    txtThresholdTime.setText(WebUtil.getEmptyStringForEmptyValue((String) settings.get(DEFAULT_THRESHOLD_TIME)));
                    txtThresholdRecordCount.setText(WebUtil.getEmptyStringForEmptyValue((String) settings.get(DEFAULT_THRESHOLD_RECORD_COUNT)));
                }

                // Without the settings the fields simply stay empty.
                public void onFailure(Throwable caught) {
                }
            };
            scrapingSessionService.getSettings(callback);
        } else {
            // Date and time are copied as stored, while the numeric fields go through
            // getEmptyStringForEmptyValue.
            txtTimeout.setText(WebUtil.getEmptyStringForEmptyValue(getValue(TIMEOUT)));
            txtScheduleDate.setText(getValue(SCHEDULE_DATE));
            txtScheduleTime.setText(getValue(SCHEDULE_TIME));
            txtRepeatDays.setText(WebUtil.getEmptyStringForEmptyValue(getValue(REPEAT_DAYS)));
            txtRepeatHours.setText(WebUtil.getEmptyStringForEmptyValue(getValue(REPEAT_HOURS)));
            txtRepeatMinutes.setText(WebUtil.getEmptyStringForEmptyValue(getValue(REPEAT_MINUTES)));
            txtRepeatSeconds.setText(WebUtil.getEmptyStringForEmptyValue(getValue(REPEAT_SECONDS)));
            txtThresholdTime.setText(WebUtil.getEmptyStringForEmptyValue(getValue(THRESHOLD_TIME)));
            txtThresholdRecordCount.setText(WebUtil.getEmptyStringForEmptyValue(getValue(THRESHOLD_RECORD_COUNT)));
            txtSettableSessionVariables.setText(getHumanReadableSettableSessionVariables(getValue(SETTABLE_SESSION_VARIABLES)));
        }
    }

    /**
     * Puts the label in column 0 and the box in column 1 of the given row, and returns the box so
     * the caller can keep it in a field.
     */
    private TextBox addTextBoxRow(FlexTable table, int row, String label, int visibleLength) {
        table.setWidget(row, 0, new Label(label));
        TextBox textBox = new TextBox();
        textBox.setVisibleLength(visibleLength);
        table.setWidget(row, 1, textBox);
        return textBox;
    }

    private void generateGUI() {
        setText(isNewSchedule() ? "Schedule Scraping Session" : "Edit Scheduled Scraping Session");

        pnlMain = new VerticalPanel();
        pnlMain.setSpacing(5);

        Label lblName = new Label("Scraping session: " + getValue(SCRAPING_SESSION_NAME));
        pnlMain.add(lblName);

        FlexTable tblFields = new FlexTable();
        // Post-increment gives each addTextBoxRow call the next free row: timeout 0, date 1, time
        // 2.
        int row = 0;
        txtTimeout = addTextBoxRow(tblFields, row++, "Timeout (minutes):", 10);
        txtScheduleDate = addTextBoxRow(tblFields, row++, "Date (MM/DD/YYYY):", 10);
        txtScheduleTime = addTextBoxRow(tblFields, row++, "Time (HH:MM:SS):", 10);

        // row is advanced only when the panel is placed, so the label and the repeat boxes share
        // row 3.
        tblFields.setWidget(row, 0, new Label("Repeat every:"));
        HorizontalPanel pnlRepeat = new HorizontalPanel();
        pnlRepeat.setSpacing(2);
        txtRepeatDays = new TextBox();
        txtRepeatHours = new TextBox();
        txtRepeatMinutes = new TextBox();
        txtRepeatSeconds = new TextBox();
        // Parallel arrays: index i pairs each box with its unit label, so both must stay in the
        // same order.
        TextBox[] repeatBoxes = { txtRepeatDays, txtRepeatHours, txtRepeatMinutes, txtRepeatSeconds };
        String[] repeatUnits = { "days", "hours", "minutes", "seconds" };
        for (int i = 0; i < repeatBoxes.length; i++) {
            repeatBoxes[i].setVisibleLength(4);
            pnlRepeat.add(repeatBoxes[i]);
            pnlRepeat.add(new Label(repeatUnits[i]));
        }
        tblFields.setWidget(row++, 1, pnlRepeat);

        txtThresholdTime = addTextBoxRow(tblFields, row++, "Time threshold:", 10);
        txtThresholdRecordCount = addTextBoxRow(tblFields, row++, "Record count threshold:", 10);

        // Same pattern as the repeat row: the label and the text area share a row, and row
        // advances after the area is placed.
        tblFields.setWidget(row, 0, new HTML("Session variables<br>(one name=value per line):"));
        txtSettableSessionVariables = new TextArea();
        txtSettableSessionVariables.setCharacterWidth(40);
        txtSettableSessionVariables.setVisibleLines(5);
        tblFields.setWidget(row++, 1, txtSettableSessionVariables);
        pnlMain.add(tblFields);

        HorizontalPanel pnlButtons = new HorizontalPanel();
        pnlButtons.setSpacing(5);

        PushButton btnOK = new PushButton("OK", new ClickHandler() {
            public void onClick(ClickEvent event) {
                saveScheduledScrapingSession();
            }
        });
        pnlButtons.add(btnOK);

        // Cancel only hides the dialog; nothing is sent and the data map is left unchanged.
        PushButton btnCancel = new PushButton("Cancel");
        btnCancel.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                hide();
            }
        });
        pnlButtons.add(btnCancel);

        pnlMain.add(pnlButtons);
        pnlMain.setCellHorizontalAlignment(pnlButtons, HasHorizontalAlignment.ALIGN_CENTER);

        setWidget(pnlMain);
    }

    /**
     * @return An error message for the first invalid field, or null if all fields are valid.
     */
    private String validateFields() {
        // Parallel arrays again; the order decides which error appears first when several fields
        // are wrong.
        TextBox[] numberBoxes = { txtTimeout, txtRepeatDays, txtRepeatHours, txtRepeatMinutes, txtRepeatSeconds, txtThresholdTime, txtThresholdRecordCount };
        String[] numberNames = { "timeout", "repeat days", "repeat hours", "repeat minutes", "repeat seconds", "time threshold", "record count threshold" };
        for (int i = 0; i < numberBoxes.length; i++) {
            // Blank passes, so an empty box is sent as "" rather than being rejected.
            if (!DataValidation.isBlankOrInteger(numberBoxes[i].getText().trim())) {
                return "The " + numberNames[i] + " must be a whole number.";
            }
        }

        String date = txtScheduleDate.getText().trim();
        // Format is checked before the present-or-future test, so that test only sees a blank date
        // or one of the right shape.
        if (!DataValidation.isDateBlankOrInStandardFormat(date)) {
            return "The date must be in the format MM/DD/YYYY.";
        }
        if (!DataValidation.isTimeBlankOrInStandardFormat(txtScheduleTime.getText().trim())) {
            return "The time must be in the format HH:MM:SS.";
        }
        try {
            if (!DataValidation.isDateInThePresentOrFuture(date)) {
                return "The date must be today or later.";
            }
        } catch (IllegalArgumentException e) {
            // Right shape but no real date, such as 13/45/2010.
            return "The date must be in the format MM/DD/YYYY.";
        }

        return null;
    }

    private void saveScheduledScrapingSession() {
        // Returns before building params, so nothing reaches the service while any field is
        // invalid.
        String error = validateFields();
        if (error != null) {
            ViewUtil.displayError(error);
            return;
        }

        // For a new schedule the ID is sent as "", which is what isNewSchedule also treats as new.
        HashMap params = new HashMap();
        params.put(SCRAPING_SESSION_NAME, getValue(SCRAPING_SESSION_NAME));
        params.put(SCHEDULED_SCRAPING_SESSION_ID, getValue(SCHEDULED_SCRAPING_SESSION_ID));
        params.put(TIMEOUT, txtTimeout.getText().trim());
        params.put(SCHEDULE_DATE, txtScheduleDate.getText().trim());
        params.put(SCHEDULE_TIME, txtScheduleTime.getText().trim());
        params.put(REPEAT_DAYS, txtRepeatDays.getText().trim());
        params.put(REPEAT_HOURS, txtRepeatHours.getText().trim());
        params.put(REPEAT_MINUTES, txtRepeatMinutes.getText().trim());
        params.put(REPEAT_SECONDS, txtRepeatSeconds.getText().trim());
        params.put(THRESHOLD_TIME, txtThresholdTime.getText().trim());
        params.put(THRESHOLD_RECORD_COUNT, txtThresholdRecordCount.getText().trim());
        // The text area is encoded rather than trimmed as a whole;
        // getEncodedSettableSessionVariables trims each line itself.
        params.put(SETTABLE_SESSION_VARIABLES, getEncodedSettableSessionVariables(txtSettableSessionVariables.getText()));

        ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
        AsyncCallback callback = new AsyncCallback() {
            public void onSuccess(Object result) {
                // Hiding happens only on success; on failure the dialog stays open with the
                // entered values.
                DialogBoxScheduleScrapingSession.this.hide();
                // Show the Scheduled tab with the new or changed schedule.
                AppEvent ape = new AppEvent(APE_SELECT_SHEDULED_TAB_AND_REFRESH_TABLE);
                AppEventRouter.getInstance().handleAppEvent(ape);
            }

            // The dialog stays open so the values can be corrected.
            public void onFailure(Throwable caught) {
                ViewUtil.displayError(caught.getMessage());
            }
        };
        // Sends the request and returns at once; the dialog closes, or the error shows, only when
        // the reply arrives.
        scrapingSessionService.setScheduledScrapingSession(params, callback);
    }

    /**
     * Turns "name=value" lines into "name=value&name=value", with & and = inside names and
     * values escaped by WebUtil.escapeSessionVarChars. Lines with no name are left out.
     */
    private String getEncodedSettableSessionVariables(String text) {
        StringBuffer returnVal = new StringBuffer();
        // Each line is trimmed, which also removes a trailing carriage return; for example, "a =
        // 1\nb=x=y\nc\n=5" gives key "a" with value " 1", key "b" with value "x=y", key "c" with
        // value "", and the last line is dropped because its key is empty.
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int equalsIndex = line.indexOf('=');
            String key = (equalsIndex == -1) ? line : line.substring(0, equalsIndex).trim();
            // Only the first "=" splits a line, so further "=" stay part of the value; the key is
            // trimmed but the value keeps its leading spaces.
            String value = (equalsIndex == -1) ? "" : line.substring(equalsIndex + 1);
            if (key.length() >= 1) {
                // The separator is added only between kept pairs, so skipped lines never leave a
                // stray "&".
                if (returnVal.length() > 0) {
                    returnVal.append("&");
                }
                returnVal.append(WebUtil.escapeSessionVarChars(key) + "=" + WebUtil.escapeSessionVarChars(value));
            }
        }
        return returnVal.toString();
    }

    /**
     * Turns "name=value&name=value" into one unescaped "name=value" line per pair.
     */
    private String getHumanReadableSettableSessionVariables(String sessionVariables) {
        StringBuffer returnVal = new StringBuffer();
        // An empty input splits into one empty piece with no "=", so the result is ""; every kept
        // pair ends with "\n", including the last one.
        String[] keyValues = sessionVariables.split("&");
        for (int i = 0; i < keyValues.length; i++) {
            int equalsIndex = keyValues[i].indexOf('=');
            // Requiring the "=" at index 1 or later skips pieces with no "=" and pieces with an
            // empty name, such as "=5".
            if (equalsIndex >= 1) {
                returnVal.append(WebUtil.unescapeSessionVarChars(keyValues[i].substring(0, equalsIndex)) + "="
                    + WebUtil.unescapeSessionVarChars(keyValues[i].substring(equalsIndex + 1)) + "\n");
            }
        }
        return returnVal.toString();
    }

    private void setData(HashMap data) {
        this.data = data;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Events routed to this dialog have no effect on it.
     */
    public void handleAppEvent(AppEvent ape) {
    }
}
