package com.garvotra.hmvc;

import org.apache.log4j.Category;

/**
 *  The model part of an HMVC triad. A model holds the data of its triad and
 *  talks to the rest of the application only through its controller, which
 *  is set by {@link AbstractController#createChildTriad}.
 */
public abstract class AbstractModel {
    static public Category log = Category.getInstance(AbstractModel.class.getName());
    private AbstractController controller;

    /**
     * Set the controller of this model
     *
     * @param  ctrl Controller to be set for this model
     */
    public void setController( AbstractController ctrl ) {
        controller = ctrl;
    }

    /**
     * Return the controller of this model
     *
     * @return  Controller for this model (null until the triad is created)
     */
    public AbstractController getController() {
        return controller;
    }

    /**
     * Handle an application event
     *
     * @param  applicationEvent Event to be handled by this model
     */
    abstract public void handleAppEvent( AppEvent applicationEvent );
}
