/*
 * A model with an empty event handler: every event it receives is ignored, and it changes no state
 * and returns no data.
 */
package com.garvotra.model;

import com.garvotra.hmvc.AbstractModel;
import com.garvotra.hmvc.AppEvent;

import org.apache.log4j.Category;

public class ModelTree extends AbstractModel
{
  
  /** The log. */
  public static Category log = Category.getInstance(ModelTree.class.getName());
  
  /**
   * Instantiates a new model tree.
   */
  public ModelTree()
  {
    super();
  }

  public void handleAppEvent(AppEvent ape)
  {

  }


  }
