package com.garvotra.model;

import com.garvotra.hmvc.AbstractModel;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.General;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Model for all interactions with the Script the user is working with.
 * 
 */
public class ModelScript 
    extends AbstractModel 
{
    /**
     * Log4J Category element
     */ 
    public static Category log = Category.getInstance(ModelScript.class.getName());

    /**
     * The currently loaded Script that the user is working with.
     */
    private Script currentScript = null;

    /**
     * Returns the currently loaded Script instance. 
     *
     * @return The script currently being used by this application.
     */
    private Script getCurrentScript()
    {
        return currentScript;
    }

    /**
     * Sets the Script instance that this model is to manage.  
     *
     * @param script The Script instance that this model is to manage.
     */
    private void setCurrentScript(Script script)
    {
        currentScript = script;
    }

	/**
	 * Handles the AppEvents of interest to this model.
	 * 
	 * @param ape AppEvent.
	 */
	public void handleAppEvent(AppEvent ape)
	{	        
        /**
         * Load script
         */
        if("LOAD_SCRIPT".equals(ape.getMessage()))
        {
            /**
             * Load the script
             */ 
            currentScript = (Script)ape.getData("OBJECT_TO_LOAD");

            // The field is assigned directly and the method returns. No notifiable or other
            // registration is made for scripts.
            return;      
        }	
        /**
         * Get the current script
         */
        else if("GET_CURRENT_SCRIPT".equals(ape.getMessage()))
        {
            // The caller reads the script back from the same event object it sent.
            ape.setData("SCRIPT", getCurrentScript());
            return;
        }	
        /**
         * Set script name
         */ 
        else if(ape.getMessage().equals("SET_SCRIPT_NAME"))
        {
            /**
             * Set the script name from the event
             */
            getCurrentScript().setName(
                (String)ape.getData("NAME"));

            // The renamed script goes back on the event, and the scripts combo box is regenerated
            // after the name change.
            ape.setData("SCRIPT", getCurrentScript());
            ScriptManager.generateScriptsComboBox();
        }
        /**
         * Set script text
         */ 
        else if(ape.getMessage().equals("SET_SCRIPT_TEXT"))
        {
            /**
             * Set the text from the event
             */
            getCurrentScript().setScriptText((String)ape.getData("SCRIPTTEXT"));
        }
        /**
         * Set script language
         */ 
        else if(ape.getMessage().equals("SET_SCRIPT_LANGUAGE"))
        {
            /**
             * Set the script language from the event
             */
            getCurrentScript().setLanguage((String)ape.getData("LANGUAGE"));
        }
        /**
         * Export Script
         */
        else if(ape.getMessage().equals("EXPORT_SCRIPT"))
        { 
            // Without a target file the export does nothing.
            if(ape.getData("FILE_TO_SAVE_TO") == null)
            {
                return;
            }

            /**
             * Use the mapping file in the resource/mappings folder
             */
            Mapping mapping = new Mapping();

            /**
             * Load the mapping
             */
            try
            {
                /**
                 * Load the mapping file
                 */
                mapping.loadMapping(General.WORKING_DIR + "resource/mappings/Script.xml");
    
                /**
                 * Output the file
                 */
                File fileToSaveTo = (File)ape.getData("FILE_TO_SAVE_TO");
    
                /**
                 * If the file exists prompt for overwrite
                 */
                if(fileToSaveTo.exists())
                {
                    // There is no PROMPT_FOR_OVERWRITE option here, so an existing file always
                    // triggers confirmation. The controller has to set a Boolean "OVERWRITE". A
                    // missing value throws and is only logged by the last catch.
                    ape.setMessage("CONFIRM_EXPORT_OVERWRITE");

                    /**
                     * Call the Controller to handle the event
                     */
                    getController().handleAppEvent(ape);

                    /**
                     * If they don't want to overwrite, then we don't care ...
                     */
                    if(!((Boolean)ape.getData("OVERWRITE")).booleanValue())
                    {
                        return;
                    }
                }

                /**
                 * Writer for the exported file
                 */
                FileWriter out2 = new FileWriter(fileToSaveTo);

                /**
                 * Date exported
                 */
                try
                {
                    /**
                     * Get the date exported info
                     */
                    SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss");
                    String dateExported = null;

                    // The pattern gives the full month name, two-digit day, four-digit year and
                    // 24-hour time.
                    dateExported = df.format(new Date());

                    // The date is set on the current script before marshalling so it is written
                    // into the file. It stays on the script afterwards. A failure here is ignored
                    // and the export continues.
                    getCurrentScript().setDateExported(dateExported);
                }
                catch(Exception e)
                {
                }

                try
                {
                // Writes through out2 using the mapping loaded above.
                Marshaller m2 = new Marshaller(out2);

                /**
                 * Set the mapping to the one we loaded
                 */
                m2.setMapping(mapping);

                /**
                 * Do the actual marshalling
                 */
                m2.marshal(getCurrentScript());            
                }
                finally
                {
                    out2.close();
                }
            }
            /**
             * IO Exception
             */
            catch(IOException ioe)
            {
                // Export errors here are only logged. No event is sent to the controller.
                log.error("An IOException occurred: " + ioe.getMessage(), ioe);
            }
            /**
             * Castor: Mapping Exception
             */
            catch(MappingException me)
            {
                log.error("An MappingException occurred: " + me.getMessage(), me);
            }
            /**
             * Castor: Marshalling Exception
             */
            catch(MarshalException me)
            {
                log.error("An MarshalException occurred: " + me.getMessage(), me);
            }
            /**
             * Castor: Validation Exception
             */
            catch(ValidationException ve)
            {
                log.error("An ValidationException occurred: " + ve.getMessage(), ve);
            }
            /**
             * Other Exceptions
             */
            catch(Exception e)
            {
                // Catches anything the specific handlers miss, such as a missing OVERWRITE answer.
                log.error("An exception occurred. Message: " + e.getMessage(), e);
            }
        }
	}
    
}
