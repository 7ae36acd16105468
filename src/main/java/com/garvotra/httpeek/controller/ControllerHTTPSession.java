package com.garvotra.httpeek.controller;

import com.garvotra.controller.ControllerScriptInstances;
import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.ModelScriptInstances;
import com.garvotra.view.ViewScriptInstances;

import org.apache.log4j.Category;

/**
 * Routes HTTPSession events to its model, its view or the parent controller. Unknown messages go
 * to the parent.
 */
public class ControllerHTTPSession extends AbstractController {
	private static Category log = Category.getInstance(ControllerHTTPSession.class.getName());

	//ScriptInstances controller.
	ControllerScriptInstances cScriptInstances = null;
	ModelScriptInstances mScriptInstances = null;
	ViewScriptInstances vScriptInstances = null;

	public void init() {
	}

	/**
	 * The same event object is passed through each step with its message rewritten, so data set by
	 * one handler is there for the next.
	 */
	public void handleAppEvent(AppEvent event) {

		if (event.getMessage().equals("LOAD_HTTPSESSION")) {
			//A HTTPSession is being loaded into the HTTPSession view.

			//Get all scripts so they can be used by the ViewScripts.
			event.setMessage("GET_ALL_SCRIPTS");
			// The parent is asked first so the event carries all scripts before the
			// ScriptInstances view is loaded.
			this.getParentController().handleAppEvent(event);

			//Build up another triad for the ScriptInstance list and it's related data (i.e. rendereres, table models, etc).
			this.cScriptInstances = new ControllerScriptInstances();
			this.mScriptInstances = new ModelScriptInstances();
			this.vScriptInstances = new ViewScriptInstances();

			//Pass in the container so that the model can extract it's scriptInstances from.
			event.setMessage("SET_SCRIPTINSTANCES");			
			// The session being loaded is passed as the container the ScriptInstances model reads
			// from.
			event.setData("SCRIPTINSTANCESCONTAINER", event.getData("OBJECT_TO_LOAD"));
			this.mScriptInstances.handleAppEvent(event);

			//Set up the array of valid whenToRun values used by the view for the ScriptInstances.
			event.setMessage("GET_VALID_WHENTORUN_VALUES_AS_COMBOBOX");
			this.mScriptInstances.handleAppEvent(event);

			//Send the model's scriptInstances to the associated view and load up.
			event.setMessage("SET_TABLEMODEL_ALLSCRIPTS_AND_VALIDWHENTORUNVALUES");			
			// The view needs both the scripts and the whenToRun values already set on the event by
			// the steps above.
			this.vScriptInstances.handleAppEvent(event);

			//Setup the tree structure.
			this.createChildTriad(this.mScriptInstances, this.vScriptInstances, this.cScriptInstances);
			// The child triad is wired before init(), so the view has its controller and model
			// when it initialises.
			this.vScriptInstances.init();

			//Pass the renderer from the ViewScriptInstances into the event so it can be added to the ViewHTTPSession.
			event.setData("SCRIPTINSTANCES_RENDERER", this.vScriptInstances.getRenderer());

			//Now load the HTTPSession.
			event.setMessage("LOAD_HTTPSESSION");
			// The model runs first because it puts TABLE_MODEL into the event, which the view then
			// reads.
			this.getModel().handleAppEvent(event);
			this.getView().handleAppEvent(event);

		} else if (event.getMessage().equals("GET_CURRENT_HTTPSESSION")) {
			//Get the current HTTPSession which has been loaded up.
			this.getModel().handleAppEvent(event);
		} else if (event.getMessage().equals("START_DAEMON")) {
			//Instruct HTTPSession to start it's ServerDaemon.
			this.getModel().handleAppEvent(event);
		} else if (event.getMessage().equals("STOP_DAEMON")) {
			//Instruct HTTPSession to stop it's ServerDaemon.
			this.getModel().handleAppEvent(event);
		} else if (event.getMessage().equals("IS_DAEMON_RUNNING")) {
			//Is the HTTPSession's ServerDaemon running?
			this.getModel().handleAppEvent(event);
		} else if (event.getMessage().equals("START_PROXY_SERVER")) {
			//The workbench names the daemon the proxy server: start it, then show its state.
			event.setMessage("START_DAEMON");
			this.getModel().handleAppEvent(event);
			event.setMessage("REFRESH_START_STOP_BUTTON");
			this.getView().handleAppEvent(event);
		} else if (event.getMessage().equals("STOP_PROXY_SERVER")) {
			event.setMessage("STOP_DAEMON");
			this.getModel().handleAppEvent(event);
			event.setMessage("REFRESH_START_STOP_BUTTON");
			this.getView().handleAppEvent(event);
		} else if (event.getMessage().equals("RESTART_PROXY_SERVER")) {
			//A running daemon is stopped and started again so it binds the new port.
			event.setMessage("IS_DAEMON_RUNNING");
			this.getModel().handleAppEvent(event);
			if (Boolean.TRUE.equals(event.getData("DAEMON_IS_RUNNING"))) {
				event.setMessage("STOP_DAEMON");
				this.getModel().handleAppEvent(event);
				event.setMessage("START_DAEMON");
				this.getModel().handleAppEvent(event);
			}
			event.setMessage("REFRESH_START_STOP_BUTTON");
			this.getView().handleAppEvent(event);
		} else if (event.getMessage().equals("IS_PROXY_SERVER_RUNNING")) {
			event.setMessage("IS_DAEMON_RUNNING");
			this.getModel().handleAppEvent(event);
			event.setData("PROXY_SERVER_IS_RUNNING", event.getData("DAEMON_IS_RUNNING"));
		} else if (event.getMessage().equals("REFRESH_START_STOP_BUTTON")
				|| event.getMessage().equals("SET_NAME_ON_GUI")
				|| event.getMessage().equals("HIGHLIGHT_NAME_TEXT_BOX")
				|| event.getMessage().equals("REFRESH_SCRAPING_SESSION_COMBO_BOX_MODEL")) {
			//Messages for this session's view.
			this.getView().handleAppEvent(event);
		} else if (event.getMessage().equals("LOG_MESSAGE")) {
			//Log a message.
			this.getView().handleAppEvent(event);
		} else if (event.getMessage().equals("REFRESH_SESSION_VIEW")) {
			//Get the session view to refresh it contents (this is a result of http traffic).
			this.getView().handleAppEvent(event);
		} else if (event.getMessage().equals("SET_HTTPSESSION_NAME")) {
			//Set the HTTPSession name.
			this.getModel().handleAppEvent(event);
			//Set the HTTPSession name in Main Frame if it is currently loaded.
			this.getParentController().handleAppEvent(event);
		} else if (event.getMessage().equals("SET_HTTPSESSION_PORT")) {
			//Set the HTTPSession port.
			this.getModel().handleAppEvent(event);
		} else if (event.getMessage().equals("DELETE_TRANSACTION")) {
			//Delete a transaction.
			this.getModel().handleAppEvent(event);
		} else if (event.getMessage().equals("DELETE_ALL_TRANSACTIONS")) {
			//Delete all transactions.
			this.getModel().handleAppEvent(event);
		} else if (event.getMessage().equals("HANDLE_PROXY_SERVER_FAILED_TO_START")) {
			//Daemon failed to start.
			this.getView().handleAppEvent(event);
		} else { this.getParentController().handleAppEvent(event); }
	}
}
