/*
 * Routes script-instance events in the controller hierarchy: add and delete requests go to this
 * controller's model, and every other message goes up to the parent controller.
 */
package com.garvotra.controller;

import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;

import org.apache.log4j.Category;

public class ControllerScriptInstances extends AbstractController{

	private static  Category log = Category.getInstance(ControllerScriptInstances.class.getName());

	public ControllerScriptInstances() {
	}

	public void init() { 
	}

	public void handleAppEvent(AppEvent ape) {	

		// Both recognised messages take the same path, and matching is exact and case-sensitive.
		if (ape.getMessage().equals("ADD_SCRIPTINSTANCE")) {	
			getModel().handleAppEvent(ape);
			
		} else if (ape.getMessage().equals("DELETE_SCRIPTINSTANCE")) {	
			getModel().handleAppEvent(ape);
			
		} else {
			getParentController().handleAppEvent(ape);
		}
	}


}
