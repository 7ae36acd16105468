/*
 * Builds a settings dialog whose rows come from two parallel arrays: a label and a text box per
 * setting key. It then fills the boxes asynchronously from the scraping session service. On OK,
 * every trimmed value is checked to be blank or a whole number before the whole map is sent back
 * with saveSettings. The dialog hides itself only after the save succeeds, while Cancel hides it
 * without saving.
 */
package com.garvotra.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garvotra.client.util.DataValidation;
import com.garvotra.client.util.ViewUtil;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.services.ScrapingSessionServiceAsync;

import java.util.HashMap;

/**
 * Shows and saves the server's default settings used when a scraping session is run with
 * "Run Now" or scheduled: timeout, repeat interval and thresholds. Values are loaded with
 * getSettings and stored with saveSettings.
 */
public class DialogBoxSettings extends DialogBox implements AppEventHandler, WebConstants {
    /**
     * Set in the constructor to GUI_SETTINGS_DIALOG and only read back through getIdentifier.
     */
    private String identifier = null;
    private VerticalPanel pnlMain = null;

    /**
     * Setting keys, their labels and their text boxes, in the same order.
     */
    private static final String[] SETTING_KEYS = { DEFAULT_TIMEOUT, DEFAULT_REPEAT_DAYS, DEFAULT_REPEAT_HOURS,
        DEFAULT_REPEAT_MINUTES, DEFAULT_REPEAT_SECONDS, DEFAULT_THRESHOLD_TIME, DEFAULT_THRESHOLD_RECORD_COUNT };
    /**
     * Must be at least as long as SETTING_KEYS, because generateGUI and saveSettings index both
     * arrays with the same i.
     */
    private static final String[] SETTING_LABELS = { "Default timeout (minutes):", "Default repeat days:",
        "Default repeat hours:", "Default repeat minutes:", "Default repeat seconds:", "Default time threshold:",
        "Default record count threshold:" };
    /**
     * Sized from SETTING_KEYS so that box i always edits the value of key i; the boxes themselves
     * are created in generateGUI.
     */
    private TextBox[] txtSettings = new TextBox[SETTING_KEYS.length];

    public DialogBoxSettings() {
        setIdentifier(GUI_SETTINGS_DIALOG);
        // The boxes must exist before the settings arrive, since the getSettings callback writes
        // into txtSettings by index.
        generateGUI();
        populateFields();
    }

    private void populateFields() {
        ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
        AsyncCallback callback = new AsyncCallback() {
            public void onSuccess(Object result) {
                HashMap settings = (HashMap) result;
                for (int i = 0; i < SETTING_KEYS.length; i++) {
                    // Settings that are not set come back as null.
                    String value = (String) settings.get(SETTING_KEYS[i]);
                    txtSettings[i].setText((value == null) ? "" : value);
                }
            }

            public void onFailure(Throwable caught) {
                // On failure the boxes stay empty but the dialog is still shown, so OK would save
                // blank values.
                ViewUtil.displayError("The settings could not be retrieved.");
            }
        };
        scrapingSessionService.getSettings(callback);
    }

    private void generateGUI() {
        setText("Settings");

        pnlMain = new VerticalPanel();
        pnlMain.setSpacing(5);

        FlexTable tblSettings = new FlexTable();
        for (int i = 0; i < SETTING_KEYS.length; i++) {
            tblSettings.setWidget(i, 0, new Label(SETTING_LABELS[i]));
            txtSettings[i] = new TextBox();
            txtSettings[i].setVisibleLength(10);
            tblSettings.setWidget(i, 1, txtSettings[i]);
        }
        pnlMain.add(tblSettings);

        HorizontalPanel pnlButtons = new HorizontalPanel();
        pnlButtons.setSpacing(5);

        // OK does not hide the dialog itself; saveSettings hides it only when the server call
        // succeeds.
        PushButton btnOK = new PushButton("OK", new ClickHandler() {
            public void onClick(ClickEvent event) {
                saveSettings();
            }
        });
        pnlButtons.add(btnOK);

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

    private void saveSettings() {
        HashMap settings = new HashMap();
        for (int i = 0; i < SETTING_KEYS.length; i++) {
            // Trimming means " 5 " is checked and stored as "5".
            String value = txtSettings[i].getText().trim();
            // Validation stops at the first bad field and nothing is sent. A blank value passes
            // and is sent as an empty string. For example, "abc" in the first row shows "Default
            // timeout (minutes) must be a whole number."
            if (!DataValidation.isBlankOrInteger(value)) {
                // The label without its trailing colon names the field.
                ViewUtil.displayError(SETTING_LABELS[i].substring(0, SETTING_LABELS[i].length() - 1) + " must be a whole number.");
                return;
            }
            // Each key is always put in the map, even blank ones, so the server receives all seven
            // settings.
            settings.put(SETTING_KEYS[i], value);
        }

        ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
        AsyncCallback callback = new AsyncCallback() {
            public void onSuccess(Object result) {
                DialogBoxSettings.this.hide();
            }

            // The dialog stays open so saving can be tried again.
            public void onFailure(Throwable caught) {
                // The server's exception message is shown as it is.
                ViewUtil.displayError(caught.getMessage());
            }
        };
        scrapingSessionService.saveSettings(settings, callback);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * No application events are acted on; the dialog is driven only by its own buttons.
     */
    public void handleAppEvent(AppEvent ape) {
    }
}
