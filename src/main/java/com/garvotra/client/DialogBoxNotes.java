/*
 * Dialog that shows the notes of one scraping session in a text area, loaded once through the
 * scraping-session service's asynchronous getScrapingSessionNotes call while the dialog is
 * constructed. The session ID is fixed at construction, and the Close button only hides the
 * dialog.
 */
package com.garvotra.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.services.ScrapingSessionServiceAsync;

public class DialogBoxNotes extends DialogBox implements AppEventHandler, WebConstants {
    private String identifier = null;
    private VerticalPanel pnlMain = null;
    private TextArea txtNotesContents = null;
    /**
     * Fixed at construction and read only to request the notes.
     */
    private String scrapingSessionID = null;

    public DialogBoxNotes(String scrapingSessionID) {
        // Order matters: the ID must be stored before the request goes out, and generateGUI must
        // run before populateFields because the callback writes into txtNotesContents, which
        // generateGUI creates.
        setScrapingSessionID(scrapingSessionID);
        generateGUI();
        populateFields();
    }

    private void populateFields() {
        // Starts the request and returns; the text area stays empty until the response arrives.
        refreshNotesText();
    }

    private void refreshNotesText() {
        ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
        AsyncCallback callback = new AsyncCallback() {
            public void onSuccess(Object result) {
                // Replaces the whole text area content with the returned string.
                setNotesContentsOnTextBox((String) result);
            }

            // On failure the text area stays empty and a message is shown.
            public void onFailure(Throwable caught) {
                Window.alert("Could not load the session notes: " + caught.getMessage());
            }
        };
        scrapingSessionService.getScrapingSessionNotes(this.getScrapingSessionID(), callback);
    }

    private void setNotesContentsOnTextBox(String notesContents) {
        txtNotesContents.setText(notesContents);
    }

    private void generateGUI() {
        setText("Scraping Session Notes");

        pnlMain = new VerticalPanel();
        FlexTable tblMain = new FlexTable();
        pnlMain.add(tblMain);

        txtNotesContents = new TextArea();
        txtNotesContents.setCharacterWidth(75);
        txtNotesContents.setVisibleLines(20);

        tblMain.setWidget(0, 0, txtNotesContents);

        PushButton btnClose = new PushButton("Close");
        btnClose.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                DialogBoxNotes.this.hide();
            }
        });
        btnClose.setWidth("40");
        tblMain.setWidget(1, 0, btnClose);
        // Centers the Close button in row 1, under the text area.
        tblMain.getFlexCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_CENTER);

        setWidget(pnlMain);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    private String getScrapingSessionID() {
        return scrapingSessionID;
    }

    private void setScrapingSessionID(String scrapingSessionID) {
        this.scrapingSessionID = scrapingSessionID;
    }

    /**
     * Does nothing; it only satisfies AppEventHandler.
     */
    public void handleAppEvent(AppEvent ape) {
    }
}
