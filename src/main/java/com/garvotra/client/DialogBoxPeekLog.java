/*
 * Dialog that shows log text for one scraping session, fetched through the scraping-session
 * service's asynchronous peekLog call with the session ID and a line count. The count defaults to
 * 50, can be edited in a text box and is checked when the box loses focus; it takes effect on the
 * next fetch. Fetches happen once on opening, on Refresh, and every two seconds while Auto-refresh
 * is checked; Close cancels that timer before hiding.
 */
package com.garvotra.client;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.services.ScrapingSessionServiceAsync;

public class DialogBoxPeekLog extends DialogBox implements AppEventHandler, WebConstants {
    private String identifier = null;
    private VerticalPanel pnlMain = null;
    private TextArea txtLogContents = null;
    private TextBox txtNumberOfLinesToView = null;
    private String scrapeableSessionID = null;
    /**
     * -1 means not yet set; getNumLogLinesToView replaces it with the default on first read.
     */
    private int numLogLinesToView = -1;
    private final int DEFAULT_NUM_LOG_LINES_TO_VIEW = 50;
    private final int MAX_NUM_LOG_LINES_TO_VIEW = 100;
    /**
     * Created at the end of generateGUI; startAutoRefresh and stopAutoRefresh use it, so neither
     * may run before the GUI is built.
     */
    private Timer refresher = null;

    public DialogBoxPeekLog(String scrapeableSessionID) {
        // Order matters: the ID must be set before the first fetch, and generateGUI must come
        // before populateFields because the count box and log area it fills are created there.
        setScrapeableSessionID(scrapeableSessionID);
        generateGUI();
        populateFields();
    }

    private void populateFields() {
        // Reading the count here triggers the first-read default, which also writes 50 into the
        // box.
        txtNumberOfLinesToView.setText(String.valueOf(this.getNumLogLinesToView()));
        refreshLogText();
    }

    private void refreshLogText() {
        ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
        AsyncCallback callback = new AsyncCallback() {
            public void onSuccess(Object result) {
                setLogContentsOnTextBox((String) result);
            }

            public void onFailure(Throwable caught) {
            }
        };
        // The count is read at call time, so a value stored by the blur handler applies to the
        // next manual or timed fetch.
        scrapingSessionService.peekLog(this.getScrapeableSessionID(), this.getNumLogLinesToView(), callback);
    }

    private void setLogContentsOnTextBox(String logContents) {
        txtLogContents.setText(logContents);
    }

    private void generateGUI() {
        setText("Log Viewer");

        pnlMain = new VerticalPanel();
        FlexTable tblMain = new FlexTable();
        pnlMain.add(tblMain);

        HorizontalPanel pnlNumberOfLinesToView = new HorizontalPanel();
        pnlNumberOfLinesToView.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        Label lblNumberOfLinesToView = new Label("Number of lines to view (up to 100): ");
        pnlNumberOfLinesToView.add(lblNumberOfLinesToView);
        txtNumberOfLinesToView = new TextBox();
        txtNumberOfLinesToView.setVisibleLength(10);
        txtNumberOfLinesToView.addBlurHandler(new BlurHandler() {
            // Only checks and stores the count; it does not fetch the log.
            public void onBlur(BlurEvent event) {
                String newNumLinesToDisplay = ((TextBox) event.getSource()).getText();

                // Empty text, signs, spaces or letters fail this all-digits test and the box is
                // reset to the current count; e.g. typing -5 restores 50 when nothing else was
                // set.
                if (!newNumLinesToDisplay.matches("\\d+")) {
                    ((TextBox) event.getSource()).setText(String.valueOf(getNumLogLinesToView()));
                    return;
                }

                // Counts above MAX_NUM_LOG_LINES_TO_VIEW are shown as 100 in the box and kept as
                // the count.
                int requestedNumLines;
                try {
                    requestedNumLines = Integer.parseInt(newNumLinesToDisplay);
                } catch (NumberFormatException e) {
                    // A digit string too long for an int, such as twelve nines, lands here and is
                    // then capped to 100 like any other large value.
                    requestedNumLines = Integer.MAX_VALUE;
                }
                if (requestedNumLines > MAX_NUM_LOG_LINES_TO_VIEW) {
                    ((TextBox) event.getSource()).setText(String.valueOf(MAX_NUM_LOG_LINES_TO_VIEW));
                    newNumLinesToDisplay = String.valueOf(MAX_NUM_LOG_LINES_TO_VIEW);
                }

                // Parses either the original digits, known here to be at most 100, or the capped
                // 100; a typed 0 passes both checks and is stored as 0.
                setNumLogLinesToView(Integer.parseInt(newNumLinesToDisplay));
            }
        });
        pnlNumberOfLinesToView.add(txtNumberOfLinesToView);
        tblMain.setWidget(0, 0, pnlNumberOfLinesToView);

        CheckBox cbAutoRefresh = new CheckBox("Auto-refresh");
        cbAutoRefresh.setValue(Boolean.FALSE);
        cbAutoRefresh.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                boolean checked = ((CheckBox) event.getSource()).getValue();
                if (checked) {
                    startAutoRefresh();
                } else {
                    stopAutoRefresh();
                }
            }
        });
        tblMain.setWidget(0, 1, cbAutoRefresh);

        PushButton btnRefresh = new PushButton("Refresh");
        btnRefresh.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                refreshLogText();
            }
        });
        btnRefresh.setWidth("45");
        tblMain.setWidget(0, 2, btnRefresh);

        txtLogContents = new TextArea();
        txtLogContents.setCharacterWidth(75);
        txtLogContents.setVisibleLines(20);

        tblMain.setWidget(1, 0, txtLogContents);
        tblMain.getFlexCellFormatter().setColSpan(1, 0, 3);

        PushButton btnClose = new PushButton("Close");
        btnClose.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Cancels the timer first so a hidden dialog does not keep polling the service.
                stopAutoRefresh();
                DialogBoxPeekLog.this.hide();
            }
        });
        btnClose.setWidth("40");
        tblMain.setWidget(2, 0, btnClose);
        tblMain.getFlexCellFormatter().setColSpan(2, 0, 3);
        tblMain.getFlexCellFormatter().setHorizontalAlignment(2, 0, HasHorizontalAlignment.ALIGN_CENTER);

        setWidget(pnlMain);

        addRefresher();
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    private String getScrapeableSessionID() {
        return scrapeableSessionID;
    }

    private void setScrapeableSessionID(String scrapeableSessionID) {
        this.scrapeableSessionID = scrapeableSessionID;
    }

    private int getNumLogLinesToView() {
        // Lazy default: the first read sets 50 and writes it into the text box, so
        // txtNumberOfLinesToView must already exist.
        if (numLogLinesToView == -1) {
            numLogLinesToView = DEFAULT_NUM_LOG_LINES_TO_VIEW;
            txtNumberOfLinesToView.setText(String.valueOf(DEFAULT_NUM_LOG_LINES_TO_VIEW));
        }
        
        return numLogLinesToView;
    }

    private void setNumLogLinesToView(int numLogLinesToView) {
        this.numLogLinesToView = numLogLinesToView;
    }

    private void addRefresher() {
        refresher = new Timer() {
            public void run() {
                refreshLogText();
            }
        };
    }
    
    private void startAutoRefresh() {
        // Fires every 2000 ms; each tick issues a new peekLog call without waiting for the
        // previous one to return.
        refresher.scheduleRepeating(2000);
    }
    
    private void stopAutoRefresh() {
        // Cancelling a timer that is not scheduled has no effect, so Close can call this whether
        // or not auto-refresh is on.
        refresher.cancel();
    }

    /**
     * Does nothing; it only satisfies AppEventHandler.
     */
    public void handleAppEvent(AppEvent ape) {
    }
}
