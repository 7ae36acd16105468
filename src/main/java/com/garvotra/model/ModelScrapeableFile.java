/*
 * Holds the scrapeable file being edited and applies edits to it from application events, writing
 * any results back into the same event. LOAD_SCRAPEABLEFILE must come first. It sets the current
 * file and builds the parameter table model that later parameter messages use, and every other
 * message works on that file. Extractor patterns, navigation actions and HTTP parameters are
 * numbered from 1, and new items get count+1. The two bump methods shift a range of numbers when
 * an item moves, and moving the file itself within its session is passed on to the session, which
 * renumbers the other files.
 */
package com.garvotra.model;

import com.garvotra.action.ClickNavigationAction;
import com.garvotra.action.FormNavigationAction;
import com.garvotra.action.ListSelectionNavigationAction;
import com.garvotra.action.NavigationAction;
import com.garvotra.action.TextEntryNavigationAction;
import com.garvotra.common.HTTPParameter;
import com.garvotra.hmvc.AbstractModel;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ScrapeableFile;

import org.apache.log4j.Category;

public class ModelScrapeableFile extends AbstractModel
{
  
  /** The log. */
  public static Category log = Category.getInstance(ModelScrapeableFile.class.getName());
  
  /**
   * The file that every message after LOAD_SCRAPEABLEFILE reads or changes; it stays null until
   * that message arrives, and the other branches dereference it.
   */
  private ScrapeableFile currentScrapeableFile = null;
  /**
   * Parameter table model bound to the current file; it is rebuilt on each load, refreshed after
   * ADD_PARAMETER and used to delete rows.
   */
  private TableModelParameters tmParameters = null;
  
  /**
   * Instantiates a new model scrapeable file.
   */
  public ModelScrapeableFile()
  {
    super();
  }
  
  /**
   * Bump sequences.
   *
   * @param bottomSequence the bottom sequence
   * @param topSequence the top sequence
   * @param bumpModifier the bump modifier
   */
  public void bumpSequences(int bottomSequence, int topSequence, int bumpModifier)
  {
    // Shifts the sequence of each extractor pattern found between the bounds by bumpModifier,
    // skipping numbers with no pattern. A negative modifier covers bottom+1 through top, and a
    // zero or positive one covers bottom through top-1.
    ExtractorPattern tmpExtractorPattern = null;
    
    // The loop runs against the direction of the shift, so when patterns are looked up by their
    // current number, one just moved is not met again. Example: with bottom 2, top 5 and modifier
    // -1, it visits 3, 4, 5 and they become 2, 3, 4.
    if (bumpModifier < 0)
    {
      for (int i = bottomSequence + 1; i <= topSequence; i++)
      {
        tmpExtractorPattern = this.currentScrapeableFile.getExtractorPattern(i);
        if (tmpExtractorPattern != null)
        {
          tmpExtractorPattern.setSequence(tmpExtractorPattern.getSequence() + bumpModifier);
        }
      }  
    }
    else
    {
      // Example: with bottom 2, top 5 and modifier +1, it visits 4, 3, 2 and they become 5, 4, 3.
      for (int i = topSequence - 1; i >= bottomSequence; i--)
      {
        tmpExtractorPattern = this.currentScrapeableFile.getExtractorPattern(i);
        if (tmpExtractorPattern != null)
        {
          tmpExtractorPattern.setSequence(tmpExtractorPattern.getSequence() + bumpModifier);
        }
      }       
    }


  }

  /**
   * Bumps the sequences of the navigation actions between the two sequences, the same way
   * bumpSequences does for extractor patterns.
   */
  public void bumpNavigationActionSequences(int bottomSequence, int topSequence, int bumpModifier)
  {
    NavigationAction tmpNavigationAction = null;

    if (bumpModifier < 0)
    {
      for (int i = bottomSequence + 1; i <= topSequence; i++)
      {
        tmpNavigationAction = this.currentScrapeableFile.getNavigationAction(i);
        if (tmpNavigationAction != null)
        {
          tmpNavigationAction.setSequence(tmpNavigationAction.getSequence() + bumpModifier);
        }
      }
    }
    else
    {
      for (int i = topSequence - 1; i >= bottomSequence; i--)
      {
        tmpNavigationAction = this.currentScrapeableFile.getNavigationAction(i);
        if (tmpNavigationAction != null)
        {
          tmpNavigationAction.setSequence(tmpNavigationAction.getSequence() + bumpModifier);
        }
      }
    }
  }

  public void handleAppEvent(AppEvent ape)
  {
    // Each branch matches the message text, and only the first match runs; results go back under a
    // key in the same event.
    if ("LOAD_SCRAPEABLEFILE".equals(ape.getMessage()))
    {
      this.currentScrapeableFile = (ScrapeableFile)ape.getData("OBJECT_TO_LOAD");
      
      // A fresh table model is made for each loaded file and handed back under
      // PARAMETERS_TABLEMODEL, so the view can show its parameters.
      this.tmParameters = new TableModelParameters();
      this.tmParameters.setScrapeableFile(this.currentScrapeableFile);
      
      ape.setData("PARAMETERS_TABLEMODEL", this.tmParameters);
    }
    else if ("GET_CURRENT_SCRAPEABLEFILE".equals(ape.getMessage()))
    {
      ape.setData("SCRAPEABLEFILE", this.currentScrapeableFile);
    }
    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_NAME"))
    {
      this.currentScrapeableFile.setName((String)ape.getData("NAME"));
      
      // Return current working object to caller.
      ape.setData("SCRAPEABLEFILE", this.currentScrapeableFile);
    }
    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_URL"))
    {
      this.currentScrapeableFile.setURL((String)ape.getData("URL"));
    }
    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_BASIC_AUTHENTICATION_USERNAME"))
    {
      this.currentScrapeableFile.setBASICAuthenticationUsername((String)ape.getData("BASIC_AUTHENTICATION_USERNAME"));
    }
    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_BASIC_AUTHENTICATION_PASSWORD"))
    {
      this.currentScrapeableFile.setBASICAuthenticationPassword((String)ape.getData("BASIC_AUTHENTICATION_PASSWORD"));
    }    
    else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_SEQUENCE"))
    {
      // SEQUENCE must be an Integer here, unlike the String values that the pattern and action
      // sequence messages expect.
      int newSequence = ((Integer)ape.getData("SEQUENCE")).intValue();

      // If user entered a sequence that is greater than the total number of scrapeablefiles available, then
      // set this scrapeablefile's sequence to be at the end.
      if (this.currentScrapeableFile.getScrapingSession() != null &&
          (newSequence > this.currentScrapeableFile.getScrapingSession().getNumScrapeableFilesWithSequence()))
      {
        newSequence = this.currentScrapeableFile.getScrapingSession().getNumScrapeableFilesWithSequence();
      }    

      // If the user entered a sequence < 1, then set this scrapeablefile's sequence to be at the beginning.
      if ( newSequence < 1 )
      {
        newSequence = 1;
      }

      // The clamped value is written back so the caller sees where the file actually went.
      ape.setData("SEQUENCE", new Integer(newSequence));
      
      // Example: moving from 5 to 2 hands files 2 through 4 to the session with true, and moving
      // from 2 to 5 hands 3 through 5 with false. The file's own number lies outside both ranges
      // and is set only after the others move.
      if (this.currentScrapeableFile.getScrapingSession() != null)
      {
        // We need to move the sequences of the other ScrapeableFiles "above" this one in the list.
        if (this.currentScrapeableFile.getSequence() > newSequence)
        {
          this.currentScrapeableFile.getScrapingSession().bumpScrapeableFileSequences(newSequence, 
                                                                                      this.currentScrapeableFile.getSequence() - 1, 
                                                                                      true);      
        }
        else
        {
          this.currentScrapeableFile.getScrapingSession().bumpScrapeableFileSequences(this.currentScrapeableFile.getSequence() + 1, 
                                                                                      newSequence, 
                                                                                      false);     
        }         
      }
 
      this.currentScrapeableFile.setSequence(newSequence);      
    }    
    else if (ape.getMessage().equals("SAVE"))
    {
      this.currentScrapeableFile.save();
    }
    else if (ape.getMessage().equals("ADD_PARAMETER"))
    {
      // A new parameter starts with a placeholder key and value and is numbered count+1; the table
      // model is told afterwards so its rows match the file.
      this.currentScrapeableFile.addHTTPParameter(new HTTPParameter("key", "value", this.currentScrapeableFile.getNumHTTPParameters() + 1)); 
      this.tmParameters.parametersDataUpdated();   
    }
    else if ("ADD_EXTRACTORPATTERN".equals(ape.getMessage()))
    {
      ExtractorPattern extractorPattern = null;
      
      // A pattern supplied by the caller is added as it is and keeps its own sequence. Otherwise a
      // new one is numbered count+1 and gets PATTERN_TEXT if one was given.
      if (ape.getData("EXTRACTORPATTERN") == null)
      {
        extractorPattern = new ExtractorPattern();
        
        if (ape.getData("PATTERN_TEXT") != null)
        {
          extractorPattern.setPatternText((String)ape.getData("PATTERN_TEXT"));
        }
          
        extractorPattern.setSequence(this.currentScrapeableFile.getNumExtractorPatterns() + 1);
        
        // Store the new ExtractorPattern we just created in the event in case the caller needs to access it.
        ape.setData("EXTRACTORPATTERN", extractorPattern);        
      }

      this.currentScrapeableFile.addExtractorPattern((ExtractorPattern)ape.getData("EXTRACTORPATTERN"));
    }
    else if ("DELETE_EXTRACTORPATTERN".equals(ape.getMessage()))
    {
      this.currentScrapeableFile.removeExtractorPattern((ExtractorPattern)ape.getData("EXTRACTORPATTERN"));
    }    
    else if ("DELETE_PARAMETER".equals(ape.getMessage()))
    {
      // Deletion goes through the table model, which takes an Integer row number, rather than
      // through the file directly.
      this.tmParameters.deleteRow(((Integer)ape.getData("PARAMETER_NUMBER")).intValue());
    }
    else if ("GET_LAST_SCRAPED_DATA".equals(ape.getMessage()))
    {
      ape.setData("LASTSCRAPEDDATA", this.currentScrapeableFile.getLastScrapedData());
    }
    else if ("SET_LAST_SCRAPED_DATA".equals(ape.getMessage()))
    {
      this.currentScrapeableFile.setLastScrapedData((String)ape.getData("LASTSCRAPEDDATA"));
    }  
    else if ("GET_NUM_EXTRACTORPATTERNS".equals(ape.getMessage()))
    {
      // The count comes back as a String, not an Integer.
      ape.setData("NUM_EXTRACTORPATTERNS", String.valueOf(this.currentScrapeableFile.getNumExtractorPatterns()));
    }
    else if ("SET_EXTRACTORPATTERN_SEQUENCE".equals(ape.getMessage()))
    {
      // SEQUENCE and NEW_SEQUENCE must be Strings holding numbers; a missing key or non-numeric
      // text makes parseInt throw. Only this one pattern is renumbered, so a caller that moves it
      // uses BUMP_SEQUENCE for the others.
      if (this.currentScrapeableFile.getExtractorPattern(Integer.parseInt((String)ape.getData("SEQUENCE"))) != null)
      {
        this.currentScrapeableFile.getExtractorPattern(Integer.parseInt((String)ape.getData("SEQUENCE"))).setSequence(Integer.parseInt((String)ape.getData("NEW_SEQUENCE")));
      }
    }
    else if ("BUMP_SEQUENCE".equals(ape.getMessage()))
    {
      // String.valueOf lets each value be an Integer or a String. A missing value becomes the text
      // "null", and parseInt then throws NumberFormatException.
      bumpSequences(Integer.parseInt(String.valueOf(ape.getData("BUMP_SEQUENCE_BOTTOM"))), 
                    Integer.parseInt(String.valueOf(ape.getData("BUMP_SEQUENCE_TOP"))),
                    Integer.parseInt(String.valueOf(ape.getData("BUMP_MODIFIER"))));
    }    
    else if ("ADD_NAVIGATIONACTION".equals(ape.getMessage()))
    {
      // A new action is made from NAVIGATIONACTION_TYPE (1 form, 2 text entry, 3 click, 4 list
      // selection) and numbered count+1. An action the caller supplies is already stored in the
      // scrapeable file, so its type is ignored.
      if (ape.getData("NAVIGATIONACTION") == null)
      {
        NavigationAction navigationAction = null;
        // NAVIGATIONACTION_TYPE must be an Integer. Any type other than 1, 2 or 4 yields a click
        // action, not only 3.
        int navigationActionType = ((Integer)ape.getData("NAVIGATIONACTION_TYPE")).intValue();
        if (navigationActionType == 1)
        {
          navigationAction = new FormNavigationAction(this.currentScrapeableFile);
        }
        else if (navigationActionType == 2)
        {
          navigationAction = new TextEntryNavigationAction(this.currentScrapeableFile);
        }
        else if (navigationActionType == 4)
        {
          navigationAction = new ListSelectionNavigationAction(this.currentScrapeableFile);
        }
        else
        {
          navigationAction = new ClickNavigationAction(this.currentScrapeableFile);
        }
        // The action is numbered after those already stored, then returned under NAVIGATIONACTION
        // so the caller can edit it.
        navigationAction.setSequence(this.currentScrapeableFile.getNumNavigationActions() + 1);
        this.currentScrapeableFile.addNavigationAction(navigationAction);

        ape.setData("NAVIGATIONACTION", navigationAction);
      }
    }
    else if ("DELETE_NAVIGATIONACTION".equals(ape.getMessage()))
    {
      this.currentScrapeableFile.removeNavigationAction((NavigationAction)ape.getData("NAVIGATIONACTION"));
    }
    else if ("GET_NUM_NAVIGATIONACTIONS".equals(ape.getMessage()))
    {
      // The count is returned as a String, like GET_NUM_EXTRACTORPATTERNS.
      ape.setData("NUM_NAVIGATIONACTIONS", String.valueOf(this.currentScrapeableFile.getNumNavigationActions()));
    }
    else if ("SET_NAVIGATIONACTION_SEQUENCE".equals(ape.getMessage()))
    {
      // Works like SET_EXTRACTORPATTERN_SEQUENCE but for navigation actions: String values, one
      // action renumbered, and the rest left to BUMP_SEQUENCE_NAVIGATIONACTION.
      if (this.currentScrapeableFile.getNavigationAction(Integer.parseInt((String)ape.getData("SEQUENCE"))) != null)
      {
        this.currentScrapeableFile.getNavigationAction(Integer.parseInt((String)ape.getData("SEQUENCE"))).setSequence(Integer.parseInt((String)ape.getData("NEW_SEQUENCE")));
      }
    }
    else if ("BUMP_SEQUENCE_NAVIGATIONACTION".equals(ape.getMessage()))
    {
      // Parses its values the same way as BUMP_SEQUENCE.
      bumpNavigationActionSequences(Integer.parseInt(String.valueOf(ape.getData("BUMP_SEQUENCE_BOTTOM"))),
                                    Integer.parseInt(String.valueOf(ape.getData("BUMP_SEQUENCE_TOP"))),
                                    Integer.parseInt(String.valueOf(ape.getData("BUMP_MODIFIER"))));
    }
    else if ("GET_HTMLPAGE".equals(ape.getMessage()))
    {
      ape.setData("HTMLPAGE", this.currentScrapeableFile.getHtmlPage());
    }
  }

  }
