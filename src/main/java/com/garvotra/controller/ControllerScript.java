/*
 * Routes AppEvents for a script by matching each message in turn and sending it to the model, the
 * view, the parent controller, or several of these in a fixed order. Any message not matched here
 * goes up to the parent. Export reuses one event, changing its message between steps.
 */
package com.garvotra.controller;

import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;

import org.apache.log4j.Category;

/**
 * I control the ModelScript.
 * 
 */
public class ControllerScript extends AbstractController {
	
	private static Category log = Category.getInstance( ControllerScript.class.getName() );

	 

	public ControllerScript() {

	}
	
	public void init() {
	}
	
	/**
	 * 
	 * We respond to AppEvents here
	 * 
	 */
	public void handleAppEvent(AppEvent ape) {

    if ( ape.getMessage().equals("LOAD_SCRIPT") ) {
			this.getModel().handleAppEvent( ape );
			this.getView().handleAppEvent( ape );
			return;
		}
    
    else if ( ape.getMessage().equals("GET_CURRENT_SCRIPT") ) {
			this.getModel().handleAppEvent( ape );
			return;
		}
    
    else if ( ape.getMessage().equals("SET_SCRIPT_NAME") ) {
		this.getModel().handleAppEvent(ape);
		// A rename updates the model first, then passes the same event up to the parent as well.
		this.getParentController().handleAppEvent(ape);
		return;
    }
    
    else if ( ape.getMessage().equals("SET_SCRIPT_LANGUAGE") ) {
    	this.getModel().handleAppEvent(ape);
    	return;
    }
    
    else if ( ape.getMessage().equals("SET_SCRIPT_TEXT") ) {
    	this.getModel().handleAppEvent(ape);
    	return;
    }
    
    else if ( ape.getMessage().equals("EXPORT_SCRIPT") ) {	
   	 ape.setMessage("SHOW_BUSY_CURSOR");
     // SHOW_BUSY_CURSOR matches no branch here, so this recursive call ends in the final else and
     // reaches the parent.
     handleAppEvent(ape);
     ape.setMessage("PROMPT_FOR_EXPORT");
     this.getView().handleAppEvent(ape);
	   // The message is reset to EXPORT_SCRIPT because the view saw the same event under
	   // PROMPT_FOR_EXPORT.
	   ape.setMessage("EXPORT_SCRIPT");
     this.getModel().handleAppEvent(ape);
     ape.setMessage("SHOW_DEFAULT_CURSOR");
     handleAppEvent(ape);
    }
    
    else if (ape.getMessage().equals( "SET_NAME_ON_GUI" ) ) {
	   this.getView().handleAppEvent( ape );
	 	return;
		}

    else if ( ape.getMessage().equals("SET_NAME_ON_GUI") ) {
		this.getView().handleAppEvent( ape );
		return;
	}

	//		forward to parent
	   else {
			this.getParentController().handleAppEvent( ape );
			return;
		  }
		}
	}
