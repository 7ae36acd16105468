package com.garvotra.controller;

import com.garvotra.action.NavigationAction;
import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.ModelExtractorPattern;
import com.garvotra.model.ModelNavigationAction;
import com.garvotra.model.ModelScriptInstances;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.view.ViewExtractorPattern;
import com.garvotra.view.ViewNavigationAction;
import com.garvotra.view.ViewScrapeableFile;
import com.garvotra.view.ViewScriptInstances;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Category;

/**
 * In charge for handling the view/ModelScrapeableFile logic/validation
 *   
 */
public class ControllerScrapeableFile extends AbstractController {
	/**
	 * The log category is keyed by this class's fully qualified name.
	 */
	private static Category log = Category.getInstance( ControllerScrapeableFile.class.getName() );
	
	/**
	 * False until the first LOAD_SCRAPEABLEFILE finishes. The first load builds the
	 * script-instances triad and loads the model; later loads only refresh the view.
	 */
	private boolean hasBeenLoaded = false;

	public ControllerScrapeableFile() {

	}
	
	public void init() {
	}
	
	/**
	 * Builds an empty extractor pattern triad. The INITIALIZE event goes to the new child
	 * controller first. The same event is then renamed ADD_EXTRACTORPATTERNVIEW, carries the
	 * view's renderer, and runs through this controller so the view adds it. The view is
	 * initialised last.
	 */
	private void generateExtractorPatternTriad() {
		ControllerExtractorPattern cExtractorPattern = new ControllerExtractorPattern();
		ModelExtractorPattern mExtractorPattern = new ModelExtractorPattern();
		ViewExtractorPattern vExtractorPattern = new ViewExtractorPattern();

		//tie them together
		this.createChildTriad( mExtractorPattern, vExtractorPattern, cExtractorPattern );

		//set extractorpattern renderer
		AppEvent ape = new AppEvent("INITIALIZE");
		cExtractorPattern.handleAppEvent(ape);
		ape.setData("EXTRACTORPATTERN_RENDERER", vExtractorPattern.getRenderer());
		ape.setMessage("ADD_EXTRACTORPATTERNVIEW");
		this.handleAppEvent(ape);
		vExtractorPattern.init();
	}
	
	/**
	 * Same sequence as the extractor pattern triad, using the navigation action renderer and
	 * ADD_NAVIGATIONACTIONVIEW.
	 */
	private void generateNavigationActionTriad() {
		ControllerNavigationAction cNavigationAction = new ControllerNavigationAction();
		ModelNavigationAction mNavigationAction = new ModelNavigationAction();
		ViewNavigationAction vNavigationAction = new ViewNavigationAction();
	
		//tie them together
		this.createChildTriad( mNavigationAction, vNavigationAction, cNavigationAction );
		
		//set navigationaction renderer
		AppEvent ape = new AppEvent("INITIALIZE");
		cNavigationAction.handleAppEvent(ape);
		ape.setData("NAVIGATIONACTION_RENDERER", vNavigationAction.getRenderer());
		ape.setMessage("ADD_NAVIGATIONACTIONVIEW");
		this.handleAppEvent(ape);
		vNavigationAction.init();
		
	}
	
	/**
	 * 
	 * We respond to AppEvents here
	 * 
	 */
	public void handleAppEvent(AppEvent ape) {
		
		if (ape.getMessage().equals("LOAD_SCRAPEABLEFILE")) {	
			// Reload path: one event object is renamed before each call to the view. It ends set
			// back to LOAD_SCRAPEABLEFILE so the caller gets its original message back.
			if(hasBeenLoaded) {
				//ask the view for its scrapeablefile pane
				ape.setMessage("GET_SCRAPEABLEFILE_PANE");
				this.getView().handleAppEvent(ape);
			
				ape.setMessage("LOAD_SCRAPEABLEFILE");

				//tell view to set name and sequence field
				ape.setMessage("SET_SCRAPEABLEFILE_NAME_AND_SEQUENCE_TEXTFIELD");
				this.getView().handleAppEvent(ape);
		
				ape.setMessage("HANDLE_ENABLE_DISABLE_PASTE_PATTERN_BUTTON");
				this.getView().handleAppEvent(ape);
				ape.setMessage("LOAD_SCRAPEABLEFILE");
			} else {
				//	forward to parent/main frame for processing for scriptinstances
				ape.setMessage("GET_ALL_SCRIPTS");
				// The parent handles GET_ALL_SCRIPTS first, so whatever it places on the event is
				// present when the script-instances view builds its table below.
				this.getParentController().handleAppEvent(ape);
			
				//give the model its scrapeablefile
				ape.setMessage("LOAD_SCRAPEABLEFILE");
				this.getModel().handleAppEvent(ape);

					ControllerScriptInstances cScriptInstances = new ControllerScriptInstances();
					ModelScriptInstances mScriptInstances = new ModelScriptInstances();
					ViewScriptInstances vScriptInstances = new ViewScriptInstances();
			    	
			    	// The object being loaded is handed over as the script-instances container.
			    	// The model must hold it before it is asked for the whenToRun values.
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
			                // The child triad is linked only after the view has its table data,
			                // and before the view is initialised.
			                this.createChildTriad( mScriptInstances, vScriptInstances, cScriptInstances );
			                
						vScriptInstances.init();
			    	
			    	//get and add the script instance renderer
						ape.setData("SCRIPTINSTANCES_RENDERER", vScriptInstances.getRenderer());
			    	// The view receives the script-instances renderer under
			    	// SCRIPTINSTANCES_RENDERER, with the message restored to LOAD_SCRAPEABLEFILE.
			    	ape.setMessage("LOAD_SCRAPEABLEFILE");
			    	getView().handleAppEvent(ape);
			    	
			    	// Set only at the very end, so if an earlier step throws, the next load takes
			    	// the full path again.
			    	this.hasBeenLoaded = true;
			}
		}
		
	    else if (ape.getMessage().equals("GET_CURRENT_SCRAPEABLEFILE")) {	
	     this.getModel().handleAppEvent(ape);
	    } 
	    
	    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_NAME")) {	
		     // The model updates the name first; the parent is then told so it can show the new
		     // name.
		     this.getModel().handleAppEvent(ape);
		     this.getParentController().handleAppEvent(ape);
		    } 
	    
	    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_URL")) {	
		     this.getModel().handleAppEvent(ape);
		    } 
	    
	    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_SEQUENCE")) {	
		     this.getModel().handleAppEvent(ape);
		    } 
	    
	    else if (ape.getMessage().equals("SET_CURRENT_SCRAPEABLEFILE")) {	
		     this.getModel().handleAppEvent(ape);
		    }
	    
	    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_BASIC_AUTHENTICATION_USERNAME")) {	
		     this.getModel().handleAppEvent(ape);
		    }
	    
	    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_BASIC_AUTHENTICATION_PASSWORD")) {	
		     this.getModel().handleAppEvent(ape);
		    } 
	    
	    else if (ape.getMessage().equals("ADD_SCRAPEABLEFILE")) {	
		     this.getModel().handleAppEvent(ape);
		     // The parent also receives ADD_SCRAPEABLEFILE after the model has handled it.
		     this.getParentController().handleAppEvent(ape);
		    } 
	    
	    else if (ape.getMessage().equals("ADD_PARAMETER")) {	
		     this.getModel().handleAppEvent(ape);
	    } 
	    
	    //	add extractor pattern to model
	    else if ( "ADD_EXTRACTORPATTERN".equals(ape.getMessage())) {
	    	// The model stores the pattern before its triad is built. EXTRACTORPATTERN must hold a
	    	// non-null ExtractorPattern: the cast and the toString() in the triad builder depend
	    	// on it.
	    	this.getModel().handleAppEvent(ape);
	    	//wire up the mvc triad for the extracorpattern
	    	this.generateAndAddExtractorPatternTriad((ExtractorPattern)ape.getData("EXTRACTORPATTERN"));
	    	
	    } 
	    
	    //	add extractor pattern panel to view
	    else if ( "ADD_EXTRACTORPATTERNVIEW".equals(ape.getMessage())) {
	        this.getView().handleAppEvent(ape);
	    }
	    
	    //	delete extractor pattern from model
	    else if ( "DELETE_EXTRACTORPATTERN".equals(ape.getMessage())) {
	    	this.getModel().handleAppEvent(ape);
	    }
	    
	    //	add navigationaction to model
	    else if ( "ADD_NAVIGATIONACTION".equals(ape.getMessage())) {
	    	// The model leaves a non-null NavigationAction in NAVIGATIONACTION (a new one when none
	    	// was given).
	    	this.getModel().handleAppEvent(ape);
	    	//wire up the mvc triad for the navigationaction
	    	this.generateAndAddNavigationActionTriad((NavigationAction)ape.getData("NAVIGATIONACTION"));
	    } 
	    
	    //	add navigation action panel to view
	    else if ( "ADD_NAVIGATIONACTIONVIEW".equals(ape.getMessage())) {
	        this.getView().handleAppEvent(ape);
	    }
	    
	    //	delete navigationaction from model
	    else if ( "DELETE_NAVIGATIONACTION".equals(ape.getMessage())) {
	    	this.getModel().handleAppEvent(ape);
	    }
	    
	    else if ( "DELETE_PARAMETER".equals(ape.getMessage())) {
	    	this.getModel().handleAppEvent(ape);
	    }
	    
	    else if ( "GET_LAST_SCRAPED_DATA".equals(ape.getMessage())) {
	    	this.getModel().handleAppEvent(ape);
	    }
	    
	    else if ( "SET_LAST_SCRAPED_DATA".equals(ape.getMessage())) {
	    	this.getModel().handleAppEvent(ape);
	    }
	    
	    else if ( "GET_NUM_EXTRACTORPATTERNS".equals(ape.getMessage())) {
	    	this.getModel().handleAppEvent(ape);
	    }
	    
	    else if ( "RESEQUENCE_EXTRACTORPATTERN_PANELS".equals(ape.getMessage() )) {
	       ape.setMessage("RESEQUENCE_EXTRACTORPATTERN_PANELS");
	       this.getView().handleAppEvent(ape);
	    }
	    
	    else if ( "SET_EXTRACTORPATTERN_SEQUENCE".equals(ape.getMessage() )) {
	       this.getModel().handleAppEvent(ape);
	    }
	    
	    //	handle bumping the sequence of the extractor pattern
	    else if ( "BUMP_SEQUENCE".equals(ape.getMessage())) {
		    this.getModel().handleAppEvent(ape);
	    }	
	    
	    else if ( "REVALIDATE_EXTRACTOR_PATTERNS_TAB".equals(ape.getMessage())) {
	    	this.getView().handleAppEvent(ape);
	    }

	    else if ( "HANDLE_ENABLE_DISABLE_PASTE_PATTERN_BUTTON".equals(ape.getMessage() )) {
	    	this.getView().handleAppEvent(ape);
	    }

		else if ( "GET_NUM_NAVIGATIONACTIONS".equals(ape.getMessage() )) {
		    this.getModel().handleAppEvent(ape);
	    }
		
		else if ( "RESEQUENCE_NAVIGATIONACTION_PANELS".equals(ape.getMessage() )) {
		       this.getView().handleAppEvent(ape);
		    }
		
		else if ( "GET_HTMLPAGE".equals(ape.getMessage() )) {
		    this.getModel().handleAppEvent(ape);
	    }
		
		else if ( "SET_NAVIGATIONACTION_SEQUENCE".equals(ape.getMessage() )) {
		       this.getModel().handleAppEvent(ape);
		    }
		
		else if ( "BUMP_SEQUENCE_NAVIGATIONACTION".equals(ape.getMessage() )) {
		       this.getModel().handleAppEvent(ape);
		    }	    
		
		else if ( "REVALIDATE_NAVIGATION_ACTIONS_TAB".equals(ape.getMessage() )) {
		       this.getView().handleAppEvent(ape);
		    }
	    
	    //	these are handled by the view and then also passed on to the parent
	    else if ( "CHOOSE_FIELD_FROM_BROWSER".equals(ape.getMessage())) {
		    // The view handles these first, then the parent gets the same event.
		    this.getView().handleAppEvent(ape);
		    this.getParentController().handleAppEvent( ape );
	    }
		
		else if ( "GET_CURRENT_WEBBROWSER".equals(ape.getMessage())) {
	       this.getView().handleAppEvent(ape);
	       this.getParentController().handleAppEvent( ape );
        }	
		
		else if ( "SHOW_ACTIONS_TAB".equals(ape.getMessage())) {
			this.getView().handleAppEvent(ape);
			this.getParentController().handleAppEvent( ape );
		}
		
		else if ( "APPLY_EXTRACT_DATA".equals(ape.getMessage())) {
			this.getModel().handleAppEvent(ape);
		}
	    

	    else if ( ape.getMessage().equals( "SET_NAME_ON_GUI") ) {
			this.getView().handleAppEvent( ape );
			return;
		}
		
		else if ( ape.getMessage().equals("SELECT_TAB") ) {
			this.getView().handleAppEvent( ape );
			return;
		}
		
		else if ( ape.getMessage().equals("MARK_DATARECORD_ON_LAST_RESPONSE") ) {
			this.getView().handleAppEvent( ape );
			return;
		}
			
		else if ( ape.getMessage().equals("SCROLL_TO_EXTRACTORPATTERN") ) {
			this.getView().handleAppEvent( ape );
			return;
		}		
	    //		forward to parent
	    else {
			// Any message not matched above goes up to the parent controller.
			this.getParentController().handleAppEvent( ape );
			return;
	    }
		
	}
	
	/**
	 * Generates the Model, View & Controller for the given extractorpattern
	 * 
	 * @param extractorPattern
	 */
	 public void generateAndAddExtractorPatternTriad(ExtractorPattern extractorPattern) {
		 
		 // The model receives the pattern before the triad is linked. The child is keyed by the
		 // pattern's toString(). The view's renderer must be a JTabbedPane for the cast below.
		 ModelExtractorPattern mExtractorPattern = new ModelExtractorPattern();
	    	ViewExtractorPattern vExtractorPattern = new ViewExtractorPattern();
	    	ControllerExtractorPattern cExtractorPattern = new ControllerExtractorPattern();
	    	
	    	AppEvent ape = new AppEvent("SET_EXTRACTORPATTERN");
	    	ape.setData("EXTRACTORPATTERN", extractorPattern);
	    	mExtractorPattern.handleAppEvent(ape);

	    	//	tie them together
	    	this.createChildTriad( mExtractorPattern, vExtractorPattern, cExtractorPattern, ape.getData("EXTRACTORPATTERN").toString());
	    	
	    	//	add the pattern panel to the view
	    	((ViewScrapeableFile)this.getView()).addExtractorPatternPanel(
	    	((JTabbedPane)vExtractorPattern.getRenderer()));
	    	// The pattern keeps a reference to its view. The view then gets the same
	    	// SET_EXTRACTORPATTERN event carrying the pattern.
	    	extractorPattern.setView(vExtractorPattern);
	    	//give the extractorPattern view the extractor pattern via ape
	    	vExtractorPattern.handleAppEvent(ape);
	    	
	    	
	    	// The controller is initialised before the view.
	    	cExtractorPattern.init();
			vExtractorPattern.init();
	   }
	 
	 
	 /**
	  * Mirrors the extractor pattern version. The child is keyed by the action's identity (its
	  * toString() is its name, null for a new action), and the renderer must be a JPanel.
	  */
	 public void generateAndAddNavigationActionTriad(NavigationAction navigationAction) {
		 
		 ModelNavigationAction mNavigationAction = new ModelNavigationAction();
	    	ViewNavigationAction vNavigationAction = new ViewNavigationAction();
	    	ControllerNavigationAction cNavigationAction = new ControllerNavigationAction();
	    	
	    	AppEvent ape = new AppEvent("SET_NAVIGATIONACTION");
	    	ape.setData("NAVIGATIONACTION", navigationAction);
	    	mNavigationAction.handleAppEvent(ape);

	    	//tie them together
	    	this.createChildTriad( mNavigationAction, vNavigationAction, cNavigationAction, String.valueOf(System.identityHashCode(navigationAction)));
	    	
	    	//	add the navigationaction panel to the view
	    	((ViewScrapeableFile)this.getView()).addNavigationActionPanel((JPanel)vNavigationAction.getRenderer());
	    	
	    	navigationAction.setView(vNavigationAction);
	    	//give the navigationAction view the navigation action via ape
	    	vNavigationAction.handleAppEvent(ape);
	    	
	    	cNavigationAction.init();
			vNavigationAction.init();
	   }
}
