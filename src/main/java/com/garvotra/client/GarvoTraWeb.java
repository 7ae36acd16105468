package com.garvotra.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Module entry point. Builds the page and turns a SCHEDULE_SCRAPING_SESSION event into a request
 * to select the Scheduled tab.
 */
public class GarvoTraWeb implements EntryPoint, AppEventHandler {
    
    /**
     * Identification of this AppEventHandler.  Used primarily for debugging purposes.
     */
    private String identifier = null;
    

	@Override
	public void onModuleLoad() {

	    setupGUI();
	}


    public void setupGUI() {
        
        final VerticalPanel pnlMain         = new VerticalPanel();
        // The constructor already registers the top nav with the router and starts its memory
        // polling, before it is attached to the page.
        final PanelTopNav   pnlTop          = new PanelTopNav();
        final PanelMainContent pnlContent = new PanelMainContent();
        pnlMain.add(pnlTop);
        pnlMain.add(pnlContent);

        
        setIdentifier("GarvoTraWeb");
        AppEventRouter.getInstance().addAppEventHandler(this);
       
        
        RootPanel.get().add(pnlMain);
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

    @Override
    public void handleAppEvent(AppEvent ape) {

        // The same event object is changed and dispatched again. Once its message is SELECT_TAB,
        // this handler ignores it, so the dispatch does not loop.
        if ("SCHEDULE_SCRAPING_SESSION".equals(ape.getMessage())) {
            // Switch the viewable tab to the Scheduled tab...
            ape.setMessage("SELECT_TAB");
            ape.setData("TAB_TO_SELECT", "SCHEDULED_SESSION_TAB");
            AppEventRouter.getInstance().handleAppEvent(ape);
            return;
        }
    }
	
}
