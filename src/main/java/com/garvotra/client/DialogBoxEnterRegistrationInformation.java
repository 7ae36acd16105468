/*
 * Dialog that asks for a registration email address and checks it through the scraping-session
 * service's asynchronous valEA call. A true result shows a confirmation and sends
 * HIDE_REGISTRATION_BUTTON through the router, which delivers it to the handler registered as
 * PanelTopNav; a false result or a failed call shows the same invalid-registration message. The
 * dialog hides itself after any response, while Cancel hides it without contacting the service.
 */
package com.garvotra.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garvotra.client.util.ViewUtil;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.services.ScrapingSessionServiceAsync;

public class DialogBoxEnterRegistrationInformation extends DialogBox implements AppEventHandler, WebConstants {
    /**
     * Key under which AppEventRouter finds this dialog; stays null until setIdentifier is called.
     */
    private String identifier = null;
    private VerticalPanel pnlMain = null;
    private TextBox txtEmail = null;

    public DialogBoxEnterRegistrationInformation() {
        generateGUI();
    }

    private void generateGUI() {
        setText("Enter Registration Information");

        pnlMain = new VerticalPanel();

        HTML lblInstructions = new HTML("Please enter the email address you used<br>to register screen-scraper:");
        lblInstructions.setWordWrap(true);
        pnlMain.add(lblInstructions);

        txtEmail = new TextBox();
        txtEmail.setVisibleLength(30);
        pnlMain.add(txtEmail);
        pnlMain.setCellHorizontalAlignment(txtEmail, HasHorizontalAlignment.ALIGN_CENTER);

        HorizontalPanel pnlButtons = new HorizontalPanel();
        pnlButtons.setSpacing(5);

        // The click starts an asynchronous call and returns at once; the dialog stays open until
        // one of the callback methods runs.
        PushButton btnOK = new PushButton("OK", new ClickHandler() {
            public void onClick(ClickEvent event) {
                ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                AsyncCallback callback = new AsyncCallback() {
                    public void onSuccess(Object result) {
                        // The result is cast to Boolean; true takes the valid path and false the
                        // invalid one.
                        boolean res = ((Boolean) result).booleanValue();
                        if (res) {
                            ViewUtil.displayError("Your registration is valid.");
                            // A new event with no data; the router maps this message to the
                            // handler registered as PanelTopNav.
                            AppEvent ape = new AppEvent("HIDE_REGISTRATION_BUTTON");
                            AppEventRouter.getInstance().handleAppEvent(ape);
                        } else {
                            ViewUtil.displayError("Sorry, your registration is invalid. If you are not connected to the Internet please do so and try again.");
                        }
                        // Hides on both outcomes, after the message has been shown.
                        DialogBoxEnterRegistrationInformation.this.hide();
                    }

                    // Network or server failures are reported to the user as an invalid
                    // registration, not as a separate error.
                    public void onFailure(Throwable caught) {
                        ViewUtil.displayError("Sorry, your registration is invalid. If you are not connected to the Internet please do so and try again.");
                        DialogBoxEnterRegistrationInformation.this.hide();
                    }
                };
                // The address is sent exactly as typed, without trimming or checks, and may be
                // empty.
                scrapingSessionService.valEA(txtEmail.getText(), callback);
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

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Does nothing; it only satisfies AppEventHandler.
     */
    public void handleAppEvent(AppEvent ape) {
    }
}
