package com.garvotra.controller;

import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.ModelScrapeableFile;
import com.garvotra.model.ModelScriptInstances;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.view.ViewMainFrame;
import com.garvotra.view.ViewScrapeableFile;
import com.garvotra.view.ViewScriptInstances;

import java.util.Enumeration;

import org.apache.log4j.Category;

/**
 * I handle the events of a scraping session and manage the
 * triads of its scrapeable files and script instances.
 *   
 */
public class ControllerScrapingSession extends AbstractController {
	private static Category log = Category.getInstance( ControllerScrapingSession.class.getName() );
	
	/**
	 * These hold the triad of the most recently loaded scrapeable file. They are null until the
	 * first LOAD_SCRAPEABLEFILE, and SET_NAME_ON_GUI and SCROLL_TO_EXTRACTORPATTERN rely on them.
	 */
	private ViewScrapeableFile vScrapeableFile;
	private ControllerScrapeableFile cScrapeableFile;
	private ModelScrapeableFile mScrapeableFile;
	
	/**
	 * Replaced on every LOAD_SCRAPINGSESSION.
	 */
	ControllerScriptInstances cScriptInstances = null;
	ModelScriptInstances mScriptInstances = null;
	ViewScriptInstances vScriptInstances = null;

	public ControllerScrapingSession() {

	}
	
	public void init() {
	}
	
	/**
	 * 
	 * We respond to AppEvents here
	 * 
	 */
	public void handleAppEvent(AppEvent ape) {
		

		// The parent adds script data first. The model then loads the session, and the session
		// object becomes the script-instances container before the table is built.
		if (ape.getMessage().equals("LOAD_SCRAPINGSESSION")) {	

			//	forward to parent/main frame for processing for scriptinstances
				ape.setMessage("GET_ALL_SCRIPTS");
				this.getParentController().handleAppEvent(ape);
				
				//	give the model its scrapingsession
				ape.setMessage("LOAD_SCRAPINGSESSION");
				this.getModel().handleAppEvent(ape);
				
				cScriptInstances = new ControllerScriptInstances();
				mScriptInstances = new ModelScriptInstances();
				vScriptInstances = new ViewScriptInstances();
			    	
				ape.setMessage("SET_SCRIPTINSTANCES");
				//	set the model's scriptInstancesContainer data
				ape.setData("SCRIPTINSTANCESCONTAINER", ape.getData("OBJECT_TO_LOAD"));
				//	next line actually sets the model's scriptInstancesContainer
				mScriptInstances.handleAppEvent(ape);

				ape.setMessage("GET_VALID_WHENTORUN_VALUES_AS_COMBOBOX");
				//	get the Object array of valid whentorun values
				mScriptInstances.handleAppEvent(ape);
				//	give the view the data it needs to build the table
				ape.setMessage("SET_TABLEMODEL_ALLSCRIPTS_AND_VALIDWHENTORUNVALUES");
				vScriptInstances.handleAppEvent(ape);
				this.createChildTriad( mScriptInstances, vScriptInstances, cScriptInstances );
				                
				vScriptInstances.init();
				    	
				//get and add the script instance renderer
				ape.setData("SCRIPTINSTANCES_RENDERER", vScriptInstances.getRenderer());
       	ape.setMessage("LOAD_SCRAPINGSESSION");
				    	getView().handleAppEvent(ape);
		}		
	    
	   else if (ape.getMessage().equals("GET_CURRENT_SCRAPINGSESSION")) {	
	        this.getModel().handleAppEvent(ape);
	    } 
	   
	   else if (ape.getMessage().equals("PASTE_SCRAPEABLE_FILE")) {	
	        this.getModel().handleAppEvent(ape);
	    } 
	    
	   
	   else if (ape.getMessage().equals("SET_SCRAPINGSESSION_NAME")) {	
	        this.getModel().handleAppEvent(ape);
	        this.getParentController().handleAppEvent(ape);
	    } 
	    
	  
	   else if (ape.getMessage().equals("ADD_SCRAPEABLEFILE")) {	
	        this.getModel().handleAppEvent(ape);
	        // The same event is renamed REFRESH_TREE, with the added file as OBJECT_ALTERED. The
	        // caller sees REFRESH_TREE afterwards.
	        ape.setData("OBJECT_ALTERED", ape.getData("SCRAPEABLEFILE"));
	        ape.setMessage("REFRESH_TREE");
	        this.getParentController().handleAppEvent(ape);	     
	    }
	   
	   else if (ape.getMessage().equals("LOAD_SCRAPEABLEFILE")) {
		   // OBJECT_TO_LOAD must be a non-null ScrapeableFile. Its child key is the decimal
		   // hashCode text: a hash of 12345 gives the key "12345".
		   ScrapeableFile scrapeableFileToLoad = (ScrapeableFile)ape.getData("OBJECT_TO_LOAD");
		   //if we have no controller for this ScrapeableFile yet
		   if(this.getChildController(String.valueOf(scrapeableFileToLoad.hashCode())) == null){
			    //generate the triad for this controller/view/model
			    vScrapeableFile = new ViewScrapeableFile();
				cScrapeableFile = new ControllerScrapeableFile();
				mScrapeableFile = new ModelScrapeableFile();
				
				//	tie them together
				this.createChildTriad( mScrapeableFile, vScrapeableFile, cScrapeableFile, String.valueOf(scrapeableFileToLoad.hashCode()) );
				
				cScrapeableFile.init();
				vScrapeableFile.init();
		    } 
		    // we found the controller so lets use it and its child model and child view
		    else {
			    cScrapeableFile = (ControllerScrapeableFile)this.getChildController(String.valueOf(scrapeableFileToLoad.hashCode()));
			    vScrapeableFile = (ViewScrapeableFile)cScrapeableFile.getView();
			    mScrapeableFile = (ModelScrapeableFile)cScrapeableFile.getModel();
			    
			    // An already known file has its current tab refreshed before the load event.
			    ape.setMessage("REFRESH_CURRENT_TAB");
			    this.vScrapeableFile.handleAppEvent( ape );
		    }
		    //perform the load event
		    ape.setMessage("LOAD_SCRAPEABLEFILE");
	  		// The child's own hasBeenLoaded flag decides between a full load and a view refresh.
	  		cScrapeableFile.handleAppEvent(ape);	
	    
	    //always set the reference to the text edit panel
			((ViewMainFrame)this.getParentController().getView()).setTextComponentToSearch( vScrapeableFile.getTextComponentToSearch() );
			
			//switch to the tab requested if this is the case  
 	    if(ape.getData("TAB_TO_SELECT")!=null){
		   	// The tab is selected on the same event, whose message is then restored.
		   	ape.setMessage("SELECT_TAB");
		   	cScrapeableFile.handleAppEvent(ape);
		   	ape.setMessage("LOAD_SCRAPEABLEFILE");
	   }
	    	
	} 
	   
	   else if (ape.getMessage().equals("SET_CURRENT_SCRAPEABLEFILES_FROM_CURRENT_SCRAPINGSESSION")) {	
		   setCurrentScrapeableFilesFromScrapingSession();
	   }
	    

	   else if (ape.getMessage().equals("START_SCRAPER")) {	
	       // After the model starts the scraper, the event is run through this handler again as
	       // SELECT_LOG_TAB.
	       this.getModel().handleAppEvent(ape);
	       ape.setMessage("SELECT_LOG_TAB");
	       handleAppEvent(ape);
	    }
	    
	   else if (ape.getMessage().equals("SELECT_LOG_TAB")) {	
	       this.getView().handleAppEvent(ape);
	    }
	    
	   else if (ape.getMessage().equals("STOP_SCRAPER")) {	
	       this.getModel().handleAppEvent(ape);
	    }
	   
	   else if (ape.getMessage().equals("LOG_MESSAGE")) {	
	       this.getView().handleAppEvent(ape);
	    }
	   
	    else if (ape.getMessage().equals("SCRAPING_SESSION_COMPLETED")) {	
	       this.getView().handleAppEvent(ape);
	    }
	    
	    else if (ape.getMessage().equals("EXPORT_SCRAPINGSESSION")) {	
	    	 // The cursor messages match no branch here, so they go to the parent. The export
	    	 // prompt reaches the view before the model exports.
	    	 ape.setMessage("SHOW_BUSY_CURSOR");
	        handleAppEvent(ape);
	        ape.setMessage("PROMPT_FOR_EXPORT");
	        this.getView().handleAppEvent(ape);
			ape.setMessage("EXPORT_SCRAPINGSESSION");
	        this.getModel().handleAppEvent(ape);
	        ape.setMessage("SHOW_DEFAULT_CURSOR");
	        handleAppEvent(ape);
	    } 
	    
	    else if (ape.getMessage().equals( "SET_NAME_ON_GUI" ) ) {	
		       // Only ScrapingSession and ScrapeableFile objects are handled; anything else is
		       // ignored.
		       if(ape.getData("OBJECT") instanceof ScrapingSession){
		    	   this.getView().handleAppEvent( ape );
		       } else if(ape.getData("OBJECT") instanceof ScrapeableFile){
		    	   this.cScrapeableFile.handleAppEvent( ape );
		       }
		}
	    
	    else if (ape.getMessage().equals( "SCROLL_TO_EXTRACTORPATTERN" ) ) {
	    	 this.cScrapeableFile.handleAppEvent( ape );
	    }
	    
	    else {
	   		this.getParentController().handleAppEvent( ape );
	   	}
		   
	}
	
	 /**
	  * For each child ControllerScrapeableFile, its current file is replaced by the one with the
	  * same name in the current session. Names not found there are left unchanged.
	  */
	 private void setCurrentScrapeableFilesFromScrapingSession(){
		//	get the currentscrapingsession 
		    AppEvent ape = new AppEvent("GET_CURRENT_SCRAPINGSESSION");
		    ape.setMessage("GET_CURRENT_SCRAPINGSESSION");
		    this.handleAppEvent(ape);
		    ScrapingSession currentScrapingSession = (ScrapingSession)ape.getData("SCRAPINGSESSION");
			//	iterate through each of our childrens 
		    AbstractController childController;
		  
		    for(Enumeration enumControllers  = getChildControllersEnumeration(); enumControllers.hasMoreElements();){
		    	childController = (AbstractController)enumControllers.nextElement();
		    	
			//	and set on that the new currentscrapeablefile
			if(childController instanceof ControllerScrapeableFile){
				ControllerScrapeableFile controllerScrapeableFile = (ControllerScrapeableFile)childController;
				//	get the current scrapeablefile
				ape.setMessage("GET_CURRENT_SCRAPEABLEFILE");
				controllerScrapeableFile.handleAppEvent(ape);
				ScrapeableFile tmpScrapeableFile = (ScrapeableFile)ape.getData("SCRAPEABLEFILE");
				//	get the version from the current scrapingsession
				ScrapeableFile currentScrapeableFile = currentScrapingSession.getScrapeableFile(tmpScrapeableFile.getName() );
				//make sure we got this scrapeablefile from the current scrapingsession
				if(currentScrapeableFile!=null){
					//	copy it into the appevent
					ape.setMessage("SET_CURRENT_SCRAPEABLEFILE");
					// The shared event's SCRAPEABLEFILE is overwritten here; the next child's GET
					// overwrites it again.
					ape.setData("SCRAPEABLEFILE", currentScrapeableFile);
					//	set it on the scrapeablefile
					controllerScrapeableFile.handleAppEvent(ape);
				}
			}	
		}
	}
}
