/*
 * Dialog that uploads a local file with a multipart POST to the ss/importFile path under the
 * module base URL. Submit posts the form; when the server response comes back, the dialog shows
 * either the response text stripped of HTML tags or a success message, then hides and reloads the
 * whole page. Cancel only hides the dialog.
 */
package com.garvotra.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garvotra.client.util.ViewUtil;
import com.garvotra.client.util.WebConstants;

public class DialogBoxFileImport extends DialogBox implements AppEventHandler, WebConstants {
    private String identifier = null;
    private VerticalPanel pnlMain = null;
    /**
     * Kept as a field because both the Submit click handler and the submit-complete handler use
     * it.
     */
    private FormPanel form = null;

    public DialogBoxFileImport() {
        generateGUI();
    }

    private void generateGUI() {
        setText("Import Scraping Session or Script");

        pnlMain = new VerticalPanel();

        HTML lblInstructions = new HTML("Find a scraping session or script on your local<br>file system that you'd like to upload.");
        lblInstructions.setWordWrap(true);
        lblInstructions.setStyleName("instructionText");
        pnlMain.add(lblInstructions);

        form = new FormPanel();
        // Built from the GWT module base URL, so the target follows wherever the module is served
        // from.
        String importFileURL = GWT.getModuleBaseURL() + "ss/importFile";
        form.setAction(importFileURL);
        form.setEncoding(FormPanel.ENCODING_MULTIPART);
        form.setMethod(FormPanel.METHOD_POST);

        VerticalPanel pnlForm = new VerticalPanel();
        form.setWidget(pnlForm);

        FileUpload upload = new FileUpload();
        // The file part of the multipart body is posted under this field name.
        upload.setName("fileToImport");
        pnlForm.add(upload);

        HorizontalPanel pnlButtons = new HorizontalPanel();
        pnlButtons.setSpacing(5);

        PushButton btnSubmit = new PushButton("Submit", new ClickHandler() {
            public void onClick(ClickEvent event) {
                form.submit();
            }
         });
        pnlButtons.add(btnSubmit);

        PushButton btnCancel = new PushButton("Cancel");
        btnCancel.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                hide();
            }
        });
        pnlButtons.add(btnCancel);

        pnlForm.add(pnlButtons);
        pnlForm.setCellHorizontalAlignment(pnlButtons, HasHorizontalAlignment.ALIGN_CENTER);

        form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
            public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
                String result = event.getResults();
                // Any response containing the lowercase substring error counts as a failure; the
                // test is case-sensitive.
                if (result.indexOf("error") != -1) {
                    // Strips every tag before display, e.g. <pre>error: bad file</pre> becomes
                    // error: bad file.
                    result = result.replaceAll("<[^>]*>", "");
                    ViewUtil.displayError(result);
                } else {
                    ViewUtil.displayError("The file imported successfully.");
                }
                DialogBoxFileImport.this.hide();
                // Reloads after both outcomes, discarding the current client state along with this
                // dialog.
                ViewUtil.reloadPage();
            }
        });

        pnlMain.add(form);

        setWidget(pnlMain);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void handleAppEvent(AppEvent ape) {
    }
}
