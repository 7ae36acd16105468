/*
 * Keeps the script instances of one container, and the table model that shows them, and changes
 * them in answer to application events. SET_SCRIPTINSTANCES must come first, since the other
 * messages use both fields.
 */
package com.garvotra.model;

import com.garvotra.hmvc.AbstractModel;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptInstance;
import com.garvotra.scraper.ScriptInstances;
import com.garvotra.scraper.ScriptInstancesContainer;

import org.apache.log4j.Category;

public class ModelScriptInstances extends AbstractModel
{
  
  /** The log. */
  public static Category log = Category.getInstance(ModelScriptInstances.class.getName());
  
  private ScriptInstances scriptInstances = null;
  private TableModelScriptInstances tmScriptInstances = null;
  
  /**
   * Instantiates a new model script instances.
   */
  public ModelScriptInstances()
  {
    super();
  }

  public void handleAppEvent(AppEvent ape)
  {
    if ("SET_SCRIPTINSTANCES".equals(ape.getMessage()))
    {
      // The container supplies the instances and is recorded as their owner. A new table model is
      // built each time and returned to the caller.
      this.scriptInstances = ((ScriptInstancesContainer)ape.getData("SCRIPTINSTANCESCONTAINER")).getScriptInstances();
      this.scriptInstances.setOwner( (ScriptInstancesContainer)ape.getData("SCRIPTINSTANCESCONTAINER") );
      
      this.tmScriptInstances = new TableModelScriptInstances();
      this.tmScriptInstances.setScriptInstances(this.scriptInstances);
      
      ape.setData("SCRIPTINSTANCES_TABLEMODEL", this.tmScriptInstances);
    }
    else if (ape.getMessage().equals("ADD_SCRIPTINSTANCE"))
    {
      // A new instance uses the caller's DEFAULT_SCRIPT and the default when-to-run value and is
      // numbered total+1; the table model is then told so the view refreshes.
      ScriptInstance scriptInstanceToAdd = new ScriptInstance((Script)ape.getData("DEFAULT_SCRIPT"),
                                                              this.scriptInstances.getDefaultWhenToRunValue(),
                                                              this.scriptInstances.getTotalScriptInstances() + 1, true);
      this.scriptInstances.addScriptInstance(scriptInstanceToAdd);  
      
      this.tmScriptInstances.scriptInstancesDataUpdated();    
    }
    else if (ape.getMessage().equals("GET_VALID_WHENTORUN_VALUES_AS_COMBOBOX"))
    {
      ape.setData("VALID_WHENTORUN_VALUES_AS_COMBOBOX", this.scriptInstances.getValidWhenToRunValuesAsComboBox());
    }
    else if (ape.getMessage().equals("DELETE_SCRIPTINSTANCE"))
    {
      // Deletion goes through the table model by row number, which must be an Integer.
      this.tmScriptInstances.deleteRow(((Integer)ape.getData("SCRIPTINSTANCE_NUMBER")).intValue());
    }    
  }


  }
