/*
 * Builds the application's header bar: a logo on the left and, right-aligned, a column holding
 * three buttons above a memory-usage label. The buttons only post AppEvents to the shared
 * AppEventRouter singleton, so whichever registered handlers react to those messages open the
 * dialogs. The constructor builds the widgets, registers this panel with the router, and then
 * starts two kinds of asynchronous server calls: a registration check that may hide the
 * registration button, and a polling timer that refreshes the memory label. A
 * HIDE_REGISTRATION_BUTTON event repeats the registration check.
 */
package com.garvotra.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.services.ScrapingSessionServiceAsync;

public class PanelTopNav extends HorizontalPanel implements AppEventHandler, WebConstants {

    
    /**
     * Held as a field because the asynchronous registration callback hides it long after the
     * constructor has returned.
     */
    private PushButton btnEnterRegistrationInformation = null;
    
    /**
     * Shows a placeholder until the first successful poll, then the latest server figure; a failed
     * poll leaves the previous text in place.
     */
    Label lblMemory = null;
    
    
    /**
     * Identification of this AppEventHandler.  Used primarily for debugging purposes.
     */
    private String identifier = null;

    
    
	public PanelTopNav() {
		
		setWidth("100%");
		setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
		
		Image logo = new Image("images/ss_logo.jpg");
		add(logo);

        PushButton        btnSettings;
		btnSettings = new PushButton("Settings", new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                AppEvent ape = new AppEvent("DISPLAY_SETTINGS_DIALOG");
                AppEventRouter.getInstance().handleAppEvent(ape);
            }
		});
        PushButton btnImport;
        btnImport = new PushButton("Import", new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                AppEvent ape = new AppEvent("DISPLAY_IMPORT_DIALOG");
                AppEventRouter.getInstance().handleAppEvent(ape);
                
            }
        });
		
        btnEnterRegistrationInformation = new PushButton("Enter registration information...", new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                AppEvent ape = new AppEvent("DISPLAY_ENTER_REGISTRATION_INFORMATION_DIALOG");
                AppEventRouter.getInstance().handleAppEvent(ape);
                
            }
        });
        
        
        final HorizontalPanel pnlButtons = new HorizontalPanel();
        pnlButtons.setSpacing(5);
        
        pnlButtons.add(btnSettings);
        pnlButtons.setCellHorizontalAlignment(btnSettings, HasHorizontalAlignment.ALIGN_RIGHT);
        
        pnlButtons.add(btnImport);
        pnlButtons.setCellHorizontalAlignment(btnImport, HasHorizontalAlignment.ALIGN_RIGHT);
        
        pnlButtons.add(btnEnterRegistrationInformation);
        pnlButtons.setCellHorizontalAlignment(btnEnterRegistrationInformation, HasHorizontalAlignment.ALIGN_RIGHT);
        
        
        lblMemory = new Label("Retrieving memory usage...");
        
        final VerticalPanel pnlNav = new VerticalPanel();
        pnlNav.setSpacing(5);
        pnlNav.add(pnlButtons);
        pnlNav.add(lblMemory);
        pnlNav.setCellHorizontalAlignment(lblMemory, HasHorizontalAlignment.ALIGN_RIGHT);
        
        
        add(pnlNav);
        setCellHorizontalAlignment(pnlNav, HasHorizontalAlignment.ALIGN_RIGHT);
        
        
        // Registering with the router is what lets HIDE_REGISTRATION_BUTTON messages reach
        // handleAppEvent below.
        setIdentifier("PanelTopNav");
        AppEventRouter.getInstance().addAppEventHandler(this);

        // Must run after btnEnterRegistrationInformation is assigned, because the success callback
        // dereferences that field.
        hideRegistrationIfRegistered();
        
        startMemoryUsageUpdater();
	}

	
	private void startMemoryUsageUpdater() {
	   
	    // The timer is not kept in any field, so nothing in this class can cancel it; polling
	    // continues for the life of the page.
	    Timer memoryUsageUpdater = new Timer() {
	        @Override
	        public void run() {
	            // Each tick fires a new asynchronous request without waiting for the previous one,
	            // so replies may arrive out of order.
	            updateMemoryUsage();
	        }
	    };
	    // Schedule repeating every 5 seconds.
	    memoryUsageUpdater.scheduleRepeating(5000);
	    
	}

	private void updateMemoryUsage() {
        //
        // Retrieve the memory usage percentage from the server.
        //
        ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
        AsyncCallback  callback = new AsyncCallback() {
            public void onSuccess(Object result)  {
                // The reply is unboxed from Integer and shown as a percentage, so a server value
                // of 42 displays "Memory usage: 42%".
                int memoryUsage = ((Integer) result).intValue();
                
                lblMemory.setText("Memory usage: " + memoryUsage + "%");
            }

            // An empty failure handler means errors are silent; the label keeps its last text and
            // the next tick simply tries again.
            @Override
            public void onFailure(Throwable caught) {
            }
        };
        scrapingSessionService.getMemoryUsage(callback);
	    
	}
	
    private void hideRegistrationIfRegistered() {
        //
        // Determine if the application has been validated.
        //
        ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
        AsyncCallback  callback = new AsyncCallback() {
            public void onSuccess(Object result)  {
                // Only a true reply hides the button; false leaves it visible, and nothing in this
                // class ever shows it again once hidden.
                boolean hasBeenRegistered = ((Boolean) result).booleanValue();
                if (hasBeenRegistered) {

                    btnEnterRegistrationInformation.setVisible(false);
                }
            }

            // On failure the registration button stays visible, so an unreachable server never
            // hides it.
            @Override
            public void onFailure(Throwable caught) {
            }
        };
        scrapingSessionService.hasBeenVal(callback);
    }
    
    /**
     * Obtain the identification of this AppEventHandler.  Used primarily for debugging purposes.
     * 
     * @return identification of this AppEventHandler.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Set the identification of this AppEventHandler.  Used primarily for debugging purposes.
     * 
     * @param identifier Identification of this AppEventHandler.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void handleAppEvent(AppEvent ape) {
        // Re-queries the server instead of hiding the button directly, so the button disappears
        // only if the server reports that registration succeeded.
        if ("HIDE_REGISTRATION_BUTTON".equals(ape.getMessage())) {
            hideRegistrationIfRegistered();
        }
            
    }
    
}
