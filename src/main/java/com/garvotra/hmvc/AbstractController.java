package com.garvotra.hmvc;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Category;

/**
 *  This classes takes up a different model/view/controller structure
 *  (Hierarchical Model View Controller) in which each controller can have
 *  any number of child triad conceptions: a model, a view, and a controller.
 *
 * The only controller to exist in most software based on HMVC is the highest
 * level controller, which is usually known as the application controller.
 *
 *  After creating the application controller, HMVC centers around the idea
 *  of having each controller create its own MVC triads and assign them
 *  just as the application controller does.
 *
 *
 */

public abstract class AbstractController {
    static public Category log = Category.getInstance(AbstractController.class.getName());
    /**
     * Maps each identifier string to one child controller. Hashtable allows neither null keys nor
     * null values.
     */
    private Hashtable childControllers = new Hashtable();
    private AbstractController parentController;
    private AbstractModel model;
    private AbstractView   view;

    /**
     *  This method is used to create a child controller, a model, and a view.  All
     *  components must already exist and were created by the initiating
     *  (parent) controller. Model may be null.
     *
     * @param parameterModel Model (or null) to be set to this controller
     * @param parameterView View to be set to this controller
     * @param parameterChildController Child controller to be set to the
     * parameter model and parameter view
     * @param controllerIdentifier Identifier of the child controller for this 
     * controller
     */
    public void createChildTriad(AbstractModel parameterModel, AbstractView parameterView, AbstractController parameterChildController, String controllerIdentifier) {
        // The view must not be null, or this throws before anything is wired. The model may be
        // null and is then skipped, but it is still stored on the child as null.
        parameterView.setController(parameterChildController);
        if (parameterModel != null) {
            parameterModel.setController(parameterChildController);
        }
        // Wires both directions: the view and model point at the child, and the child points back
        // at them and at this controller as parent.
        parameterChildController.setView(parameterView);
        parameterChildController.setModel(parameterModel);
        parameterChildController.setParentController(this);
        // An existing child under the same identifier is replaced. A null identifier throws
        // NullPointerException from the Hashtable.
        setChildController(parameterChildController, controllerIdentifier);
    }

    public void createChildTriad(AbstractModel parameterModel, AbstractView parameterView, AbstractController parameterChildController) {
        // Defaults the identifier to the child's class name, so two children of the same class
        // replace each other unless distinct identifiers are given.
        createChildTriad(parameterModel, parameterView, parameterChildController, parameterChildController.getClass().getName());
    }

    public void createChildTriad(AbstractView parameterView, AbstractController parameterChildController) {
        createChildTriad(null, parameterView, parameterChildController, parameterChildController.getClass().getName());
    }

    /**
     *  If any of the MVC components of the controller created via a call to the createChildTriad
     *  are modified, then this method should be called to modify records already in the table of 
     *  child controllers, otherwise handleAppEvent may not work correctly.
     * 
     * Search the controller by identifier and overwrite it if found
     *
     * @param  parentController Controller to be added or replaced
     * @param controllerIdentifier Identifier for the controller to be added
     * or replaced
     *
     */
    private void setChildController( AbstractController parentController, String controllerIdentifier ) {
        // Replaces any child already stored under this identifier; the replaced child's parent
        // link is left unchanged.
        childControllers.put(controllerIdentifier, parentController);
    }

    /**
     * Find and return the requested controller
     *
     * @param  controllerIdentifier ID of the controller to be fetched
     * @return  Controller matching the requested ID
     *
     */
    public AbstractController getChildController( String controllerIdentifier ) {
        // Returns null when no child is registered under the identifier; a null identifier throws
        // NullPointerException.
        return (AbstractController)childControllers.get(controllerIdentifier);
    }

    /**
     * Set the parent controller
     *
     * @param  ctrl Parent controller to be set
     *
     */
    public void setParentController( AbstractController ctrl ) {
        parentController = ctrl;
    }

    /**
     *  Return the parent controller
     *
     * @return  Parent controller
     */
    public AbstractController getParentController() {
        return parentController;
    }


    /**
     * Set this controller's model
     *
     * @param  mod Model to be set for this controller
     *
     */
    public void setModel( AbstractModel mod ) {
        model = mod;
    }

    /**
     * Return this controller's model
     *
     * @return  Model for this controller
     *
     */
    public AbstractModel getModel() {
        return model;
    }

    /**
     *  Set this controller's view
     *
     * @param  viw View to be set for this controller
     *
     */
    public void setView( AbstractView viw ) {
        view = viw;
    }

    /**
     * Return this controller's view
     *
     * @return  View for this controller
     *
     */
    public AbstractView getView() {
        return view;
    }

    /**
     * Handle an application event
     *
     * @param  applicationEvent Event to be handled by this controller
     */
    abstract public void handleAppEvent( AppEvent applicationEvent );

    /**
    * Return the number of children controllers for this system
    * 
    *@return The number of child controllers for this controller
    */
    public int getNumChildControllers() {
        return childControllers.size();
    }

    /**
     *  Return a enum to allow iteration through the child controllers
     *  for this parent controller
     *@return  Enumeration type to allow iteration through the stored child controllers
     */
    public Enumeration getChildControllersEnumeration() {
        // Iteration order follows the Hashtable, not insertion order.
        return childControllers.elements();
    }

    /**
    *  Return a set of controller IDs to allow this method's caller the ability to know all
    *  of the IDs for the controllers that have been created within this controller
    *@return  A String array of controller IDs available to this controller
    */
    public String[] getChildControllerIDs() {
        // Keys are listed in Hashtable order; an empty table yields an empty array.
        Object[] objects = childControllers.keySet().toArray();
        String[] strings = new String[objects.length];
        for (int i=0; i<objects.length; i++) {
            strings[i] = objects[i].toString();
        }
        return strings;
    }

    /**
     *  Allow this controller's creator to remove
     *  a controller's info from the set of
     *  controllers belonging to this controller
     *@param  controllerIdentifier ID of controller to be removed
     */
    public void removeChildController(String controllerIdentifier) {
        // Only drops the table entry; the removed child still references this controller as its
        // parent. Unknown identifiers are ignored.
        childControllers.remove(controllerIdentifier);
    }

    /**
     *  Empty out the child controllers that are contained in this class which allows finalizing of those objects.
     */
    public void removeAllChildControllers() {
        // Children keep their own parent, model and view references; only this table is emptied.
        childControllers.clear();
    }

}
