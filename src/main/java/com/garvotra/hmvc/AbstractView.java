package com.garvotra.hmvc;

import java.awt.Component;

import org.apache.log4j.Category;

/**
 *  The view part of an HMVC triad. A view renders its triad onto a component
 *  (see {@link #getRenderer()}) and passes user actions on to its controller,
 *  which is set by {@link AbstractController#createChildTriad}.
 */
public abstract class AbstractView {
    static public Category log = Category.getInstance(AbstractView.class.getName());
    private AbstractController controller;

    /**
     * Set the controller of this view
     *
     * @param  ctrl Controller to be set for this view
     */
    public void setController( AbstractController ctrl ) {
        controller = ctrl;
    }

    /**
     * Return the controller of this view
     *
     * @return  Controller for this view (null until the triad is created)
     */
    public AbstractController getController() {
        return controller;
    }

    /**
     * Builds the view once its controller is set. Views that need no set-up
     * keep this empty default.
     */
    public void init() {
    }

    /**
     * Handle an application event
     *
     * @param  applicationEvent Event to be handled by this view
     */
    abstract public void handleAppEvent( AppEvent applicationEvent );

    /**
     * Return the component that this view is rendered onto
     *
     * @return  Component holding this view
     */
    abstract public Component getRenderer();
}
