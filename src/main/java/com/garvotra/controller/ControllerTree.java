/*
 * Routes tree events in the controller hierarchy: a request to remove a scraping-session node goes
 * to this controller's view, and every other message is passed up to the parent controller.
 */
package com.garvotra.controller;

import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;

import org.apache.log4j.Category;

public class ControllerTree extends AbstractController{

	private static  Category log = Category.getInstance(ControllerTree.class.getName());

	public ControllerTree() {
	}

	public void init() { 
	}

	public void handleAppEvent(AppEvent ape) {	

		
		if (ape.getMessage().equals("REMOVE_SCRAPINGSESSION_NODE")) {
			getView().handleAppEvent(ape);
			
		} else {
			getParentController().handleAppEvent(ape);
		}
	}


}
