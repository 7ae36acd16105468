package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataRecordInfo;
import com.garvotra.common.DataSet;
import com.garvotra.common.Notifiable;
import com.garvotra.exception.OperationTimedOutException;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

/******************************
* ExtractorPattern Class      
* Obect that contains a data extraction pattern. Multiple Extractor Patterns can be
* associated with one file that can be scraped.
******************************/
public class ExtractorPattern implements ScriptInstancesContainer
{
	
	
	//Define global logging object
	public static Category log = Category.getInstance(ExtractorPattern.class.getName()) ;
	
	//Fields for the ExtractorPattern
	private String identifier = null;
	private String patternText = null;
	private ScriptInstances scriptInstances = null;
	private int extractorPatternID = -1;
	private int scrapeableFileID = -1;
	private ExtractorPattern parentExtractorPattern = null;
	private HashSet hsExtractorPatternTokens = new HashSet();
	private HashSet subExtractorPatterns = null;
	private HashSet subExtractorPatternsToBeDeleted = null;
	private int sequence = -1;
	private boolean automaticallySaveInSessionVariable = false;
	public static final String STR_APPEND = "append";
	public static final String STR_OVERWRITE = "overwrite";
	public static final int INT_APPEND = 0;
	public static final int INT_OVERWRITE = 1;
	private int ifSavedInSessionVariable = INT_APPEND;
	private AbstractView view = null;
	private boolean filterDuplicates = false;
	private boolean cacheDataSet = false;
	private String fileToSaveTo = null;
	private String fileToSaveToDelimiter = null;
	private boolean willBeInvokedManually = false;
	private Boolean containsNullableTokens = null;
	
	/******************************
	* ExtractorPattern
	* Default constructor
	******************************/
	public ExtractorPattern()
	{
		
	}//end ExtractorPattern
		
	/******************************
	* ExtractorPattern
	* Create a new ExtractorPattern with the expected parameters
	******************************/
	public ExtractorPattern(String identifier, String patternText, int sequence)
	{
		setIdentifier(identifier);
		setPatternText(patternText);
		setSequence(sequence);
	}//end ExtractorPattern
		
	/******************************
	* ExtractorPattern
	* Instantiates an existing ExtractorPattern.  This will pull in all related script instances,
	* extractor pattern tokens and sub-extractor patterns.
	******************************/
	public ExtractorPattern(int extractorPatternID, int scrapeableFileID, String identifier, String patternText, int sequence, boolean automaticallySaveInSessionVariable, int ifSavedInSessionVariable, boolean filterDuplicates, boolean cacheDataSet, String fileToSaveTo, String fileToSaveToDelimiter, boolean willBeInvokedManually)
	{
		setID(extractorPatternID);
		setScrapeableFileID(scrapeableFileID);
		setIdentifier(identifier);
		setPatternText(patternText);
		setSequence(sequence);
		setAutomaticallySaveInSessionVariable(automaticallySaveInSessionVariable);
		setIfSavedInSessionVariable(ifSavedInSessionVariable);
		setFilterDuplicates(filterDuplicates);
		setCacheDataSet(cacheDataSet);
		setFileToSaveTo(fileToSaveTo);
		setFileToSaveToDelimiter(fileToSaveToDelimiter);
		setWillBeInvokedManually(willBeInvokedManually);
		// The owner is set before load so the loaded script instances attach to this pattern.
		getScriptInstances().setOwner(this);
		getScriptInstances().load();
		// Tokens load with the ID set above. Each loaded sub-pattern runs this same constructor,
		// so the whole tree is loaded recursively.
		loadExtractorPatternTokens();
		loadSubExtractorPatterns();
	}//end ExtractorPattern
	
	/******************************
	* ExtractorPattern
	* Constructor that creates a copy of the extractor pattern
	******************************/
	public ExtractorPattern(ExtractorPattern extractorPattern)
	{
		// The ID and scrapeable file ID are not copied and stay -1. The copy's tokens, script
		// instances and sub-patterns are new objects built from the source's.
		setIdentifier(extractorPattern.getIdentifier());
		setPatternText(extractorPattern.getPatternText());
		setSequence(extractorPattern.getSequence());
		setAutomaticallySaveInSessionVariable(extractorPattern.getAutomaticallySaveInSessionVariable());
		setIfSavedInSessionVariable(extractorPattern.getIfSavedInSessionVariable());
		setFilterDuplicates(extractorPattern.getFilterDuplicates());
		setCacheDataSet(extractorPattern.getCacheDataSet());
		setFileToSaveTo(extractorPattern.getFileToSaveTo());
		setFileToSaveToDelimiter(extractorPattern.getFileToSaveToDelimiter());
		setWillBeInvokedManually(extractorPattern.getWillBeInvokedManually());
		
		Iterator iterator = extractorPattern.getScriptInstances().getScriptInstacesIterator();
		while(iterator.hasNext())
		{
			ScriptInstance tmpScriptInstance = (ScriptInstance)iterator.next();
			if(tmpScriptInstance == null)
			{
				continue;
			}//end if
			this.getScriptInstances().addScriptInstance(new ScriptInstance(tmpScriptInstance));
		}//end while
		
		Iterator iterator1 = extractorPattern.getExtractorPatternTokensIterator();
		while(iterator1.hasNext())
		{
			ExtractorPatternToken tmpExtractorPatternToken = (ExtractorPatternToken)iterator1.next();
			
			this.addExtractorPatternToken(new ExtractorPatternToken(tmpExtractorPatternToken));
		}//end while
		
		//Copy any sub-extractor patterns.
		int tmpNumSubExtractorPatterns = extractorPattern.getNumSubExtractorPatterns();
		// Sub-patterns are copied by sequence from 1 to the count. Each copy is recursive, and
		// addSubExtractorPattern sets its parent to this copy.
		for(int i = 1; i <= tmpNumSubExtractorPatterns; i++)
		{
			ExtractorPattern tmpExtractorPattern = extractorPattern.getSubExtractorPattern(i);
			if(tmpExtractorPattern == null)
			{
				continue;
			}//end if
			else
			{
				// Each copy gets this pattern as its parent through addSubExtractorPattern.
				this.addSubExtractorPattern((new ExtractorPattern(tmpExtractorPattern)));
			}//end else
		}//end for
			
	}//end ExtractorPattern
	
	
	
	
	/******************************
	* setID
	* Sets the extractorPatternID for the ExtractorPattern
	******************************/	
	private void setID(int extractorPatternID)
	{
		this.extractorPatternID = extractorPatternID;
	}//end setID


	/******************************
	* getID
	* Returns the extractorPatternID for the ExtractorPattern
	******************************/	
	public int getID()
	{
		return extractorPatternID;
	}//end getID
	
	
	
	/******************************
	* setScrapeableFileID
	* Sets the scrapeableFileID for the ExtractorPattern
	******************************/	
	protected void setScrapeableFileID(int scrapeableFileID)
	{
		this.scrapeableFileID = scrapeableFileID;
	}//end setScrapeableFileID


	/******************************
	* getScrapeableFileID
	* Returns the scrapeableFileID for the ExtractorPattern
	******************************/		
	public int getScrapeableFileID()
	{
		return scrapeableFileID;
	}//end getScrapeableFileID
	
	
	/******************************
	* getParentExtractorPattern
	* Returns the parent ExtractorPattern for this ExtractorPattern, if there is one.  If there
	* is no parent ExtractorPattern this method returns null.
	******************************/		
	public ExtractorPattern getParentExtractorPattern()
	{
		return parentExtractorPattern;
	}//end getParentExtractorPattern
	
	
	/******************************
	* setParentExtractorPattern
	* Sets the parent ExtractorPattern for this ExtractorPattern.  A null parent is ignored.
	******************************/		
	private void setParentExtractorPattern(ExtractorPattern parentExtractorPattern)
	{
		// A null parent is ignored, so once set, a parent link cannot be cleared through this
		// method.
		if(parentExtractorPattern == null)
		{
			return;
		}//end if
		
		this.parentExtractorPattern = parentExtractorPattern;
	}//end setParentExtractorPattern
	
	
	/******************************
	* getIdentifier
	* Returns the identifier for the ExtractorPattern
	******************************/
	public String getIdentifier()
	{
		return identifier;
	}//end getIdentifier


	/******************************
	* setIdentifier
	* Sets the identifier for the ExtractorPattern
	******************************/
	public void setIdentifier(String identifier)
	{
		
		this.identifier = identifier;
			
	}//end setIdentifier
	
	
	/**
	 * This is an alias for the identifier, used in log and warning messages.
	 */
	public String getName()
	{
		return identifier;
	}//end getName
	
	
	/******************************
	* getPatternText
	* Returns the pattern text for the ExtractorPattern
	******************************/
	public String getPatternText()
	{
		return patternText;
	}//end getPatternText


	/******************************
	* setPatternText
	* Sets the pattern text for the ExtractorPattern
	******************************/
	public void setPatternText(String patternText)
	{
		
		this.patternText = patternText;
			
	}//end setPatternText
	
	
	/******************************
	* getSequence
	* Returns the sequence for the ExtractorPattern
	******************************/
	public int getSequence()
	{
		return sequence;
	}//end getSequence


	/******************************
	* setSequence
	* Sets the sequence for the ExtractorPattern
	******************************/
	public void setSequence(int sequence)
	{
		
		this.sequence = sequence;
			
	}//end setSequence
	
	
	/******************************
	* getView
	* Returns the view for the ExtractorPattern
	******************************/
	public AbstractView getView()
	{
		return view;
	}//end getView


	/******************************
	* setView
	* Sets the view for the ExtractorPattern
	******************************/
	public void setView(AbstractView view)
	{
		
		this.view = view;
			
	}//end setView

	
	/******************************
	* getScriptInstances
	* Returns the ScriptInstances object from the ExtractorPattern.  If the ScriptsInstances
	* object has not been instantiated yet it is instantiated and then returned.  
	******************************/
	public ScriptInstances getScriptInstances()
	{
		if(scriptInstances == null)
		{
			scriptInstances = new ScriptInstances(this);
		}//end if
		
		return scriptInstances;
	}//end getScriptInstances
	
	
	/******************************
	* setScriptInstances
	* Sets the ScriptInstances object for the ExtractorPattern
	******************************/
	public void setScriptInstances(ScriptInstances scriptInstances)
	{
		
		this.scriptInstances = scriptInstances;
			
	}//end setScriptInstances
	

	
	/******************************
	* save
	* Persists the extractor pattern to the database
	******************************/	
	public void save()
	{
		// The returned ID is stored before tokens and sub-patterns are saved. Tokens are stamped
		// with getID(), and each sub-pattern passes its parent's ID when it saves itself.
		this.setID(BScrapingSession.setExtractorPattern(getID(), 
														getScrapeableFileID(), 
														getParentExtractorPattern() == null ? -1 : getParentExtractorPattern().getID(), 
														getIdentifier(), 
														getPatternText(), 
														getSequence(), 
														getAutomaticallySaveInSessionVariable(),
														getIfSavedInSessionVariable(),
														getFilterDuplicates(),
														getCacheDataSet(),
														getFileToSaveTo(),
														getFileToSaveToDelimiter(),
														getWillBeInvokedManually()));	
		
		//If this is a parent pattern, save out the other parent pattern related objects.
		if(getParentExtractorPattern() == null)
		{
			//Save the related ScriptInstances for the ExtractorPattern
			getScriptInstances().save();
		}//end if
			
		
		//Save any ExtractorPatternTokens for this pattern; delete them all, and 
		//save them again below.
		BScrapingSession.deleteExtractorPatternTokens(getID());
		ExtractorPatternToken tmpExtractorPatternToken = null;
		Iterator iterator = this.getExtractorPatternTokensIterator();
		while(iterator.hasNext())
		{
			tmpExtractorPatternToken = (ExtractorPatternToken)iterator.next();
			tmpExtractorPatternToken.setExtractorPatternID(getID());
			tmpExtractorPatternToken.save();
		}//end while
		
		//Get rid of any sub extractor-patterns that have been marked for deletion.
		Iterator iterator1 = this.getSubExtractorPatternsToBeDeletedIterator();
		while(iterator1.hasNext())
		{
			ExtractorPattern tmpExtractorPattern = (ExtractorPattern)iterator1.next();
			tmpExtractorPattern.delete();
		}//end while
		clearSubExtractorPatternsToBeDeleted();
			
		//Save any sub extractor patterns for this extractor pattern, if there are any.
		ExtractorPattern subExtractorPattern = null;
		boolean subExtractorPatternsContainInvalidSequenceNumbers = false;
		if(this.getNumSubExtractorPatterns() > 0)
		{
			// Sub-patterns are treated as misnumbered when none has sequence 1. They are then
			// renumbered 1, 2, 3… in HashSet iteration order, so the new numbers need not follow
			// the old order.
			subExtractorPatternsContainInvalidSequenceNumbers = (getSubExtractorPattern(1) == null);
		}//end if
		
		int sequence = 1;
		Iterator iterator2 = this.getSubExtractorPatternsIterator();
		while(iterator2.hasNext())
		{
			subExtractorPattern = (ExtractorPattern)iterator2.next();
			
			// The parent link is set before the sub-pattern saves, so the parent ID it writes is
			// this pattern's ID.
			subExtractorPattern.setParentExtractorPattern(this);
			
			if(subExtractorPatternsContainInvalidSequenceNumbers)
			{
				subExtractorPattern.setSequence(sequence);
			}//end if
			
			subExtractorPattern.save();
			
			sequence++;
		}//end while	
			
	}//end save	
	
	/******************************
	* stripNonSubExtractorPatternStuff
	* Strips out the sub-extractor patterns, script instances, identifier and scrapeable file ID.
	******************************/
	public void stripNonSubExtractorPatternStuff()
	{
		getSubExtractorPatterns().clear();
		// A later getScriptInstances call creates a fresh, empty ScriptInstances.
		setScriptInstances(null);
		setIdentifier(null);
		setScrapeableFileID(-1);
	}//end stripNonSubExtractorPatternStuff

	/******************************
	* delete
	* Deletes the extractor pattern form the database
	******************************/	
	public void delete()
	{
		//Delete the script instances for this pattern.
		getScriptInstances().load();
		getScriptInstances().delete();
		
		//Delete any sub-ExtractorPatterns
		this.deleteSubExtractorPatterns();
				
		//Delete the ExtractorPatternTokens.
		BScrapingSession.deleteExtractorPatternTokens(extractorPatternID);
		
		BScrapingSession.deleteExtractorPattern(extractorPatternID);
	}//end delete
	
	
	
	/**
	 * Each child deletes its own script instances, children, tokens and row.
	 */
	private void deleteSubExtractorPatterns()
	{
		Iterator iterator = this.getSubExtractorPatternsIterator();
		while(iterator.hasNext())
		{
			ExtractorPattern tmpExtractorPattern = (ExtractorPattern)iterator.next();
			tmpExtractorPattern.delete();
		}//end while
	}//end deleteSubExtractorPatterns
	

	/******************************
	* getSubExtractorPatterns
	* Returns a HashSet of all of the Sub-ExtractorPatterns for this ExtractorPattern.  If the HashSet
	* is null, it is instantiated before returning it.
	******************************/
	public HashSet getSubExtractorPatterns()
	{
		//If getSubExtractorPatterns is null then instantiate it; this is so the
		//getSubExtractorPatterns is never null
		if(subExtractorPatterns == null)
		{
			subExtractorPatterns = new HashSet();
		}//end if
		
		return subExtractorPatterns;
	}//end getSubExtractorPatterns
	

	/******************************
	* getSubExtractorPatternsIterator
	* This method returns the Iterator of the sub-extractor patterns.
	******************************/
	public Iterator getSubExtractorPatternsIterator()
	{
		return getSubExtractorPatterns().iterator();
	}//end getSubExtractorPatternsIterator
	
	/******************************
	* getSubExtractorPatternsToBeDeleted
	* The returns the HashSet of sub-ExtractorPatterns that are marked to be deleted when the ExtractorPattern
	* they belong to is saved.
	******************************/
	private HashSet getSubExtractorPatternsToBeDeleted()
	{
		//If getSubExtractorPatternsToBeDeleted is null then instantiate it.
		if(subExtractorPatternsToBeDeleted == null)
		{
			subExtractorPatternsToBeDeleted = new HashSet();
		}//end if
		
		return subExtractorPatternsToBeDeleted;
	}//end getSubExtractorPatternsToBeDeleted
	
	
	/******************************
	* getSubExtractorPatternsToBeDeletedIterator
	* This method returns an iterator of the sub-ExtractorPatterns marked for deletion.
	******************************/
	public Iterator getSubExtractorPatternsToBeDeletedIterator()
	{
		return getSubExtractorPatternsToBeDeleted().iterator();
	}//end getSubExtractorPatternsToBeDeletedIterator
	

	
	/******************************
	* addSubExtractorPatternToBeDeleted
	* Adds a sub extactor pattern to the list to be deleted.
	******************************/
	public void addSubExtractorPatternToBeDeleted(ExtractorPattern subExtractorPatternToBeDeleted)
	{
		if(subExtractorPatternToBeDeleted == null)
		{
			return;
		}//end if
		
		subExtractorPatternToBeDeleted.setParentExtractorPattern(this);
		
		getSubExtractorPatternsToBeDeleted().add(subExtractorPatternToBeDeleted);
	}//end addSubExtractorPatternToBeDeleted
	
	
	/******************************
	* getNumSubExtractorPatternsToBeDeleted
	* This method returns the number of sub-ExtractorPatterns marked for deletion.
	******************************/
	public int getNumSubExtractorPatternsToBeDeleted()
	{
		return getSubExtractorPatternsToBeDeleted().size();
	}//end getNumSubExtractorPatternsToBeDeleted
	
	
	/******************************
	* clearSubExtractorPatternsToBeDeleted
	* This method clears all of the sub-ExtractorPatterns marked for deletion out.
	******************************/
	private void clearSubExtractorPatternsToBeDeleted()
	{
		getSubExtractorPatternsToBeDeleted().clear();
	}//end clearSubExtractorPatternsToBeDeleted
	

	/******************************
	* addExtractorPatternToken
	* Adds an ExtractorPatternToken to the list of ExtractorPatternTokens for this ExtractorPattern
	******************************/
	public void addExtractorPatternToken(ExtractorPatternToken extractorPatternToken)
	{
		if(extractorPatternToken == null)
		{
			return;
		}//end if
		
		//Make sure this token doesn't already exist for this extractor pattern.
		ExtractorPatternToken tmpExtractorPatternToken = null;
		Iterator iterator = this.getExtractorPatternTokensIterator();
		while(iterator.hasNext())
		{
			tmpExtractorPatternToken = (ExtractorPatternToken)iterator.next();
			if(tmpExtractorPatternToken.getIdentifier().equals(extractorPatternToken.getIdentifier()))
			{
				return;
			}//end if
		}//end while
		
		//If we made it this far then the ExtractorPatternToken doesn't exist for this ExtractorPattern yet, so
		//add it.
		this.getExtractorPatternTokens().add(extractorPatternToken);
	}//end addExtractorPatternToken
	
	
	/******************************
	* removeExtractorPatternToken
	* This method removes an ExtractorPatternToken from the list of ExtractorPatternTokens.
	******************************/
	public void removeExtractorPatternToken(int sequence)
	{
		ExtractorPatternToken tmpExtractorPatternToken = null;
		Iterator iterator = this.getExtractorPatternTokensIterator();
		while(iterator.hasNext())
		{
			tmpExtractorPatternToken = (ExtractorPatternToken)iterator.next();
			if(tmpExtractorPatternToken.getSequence() == sequence)
			{
				// The loop breaks right after removing from the set it is iterating, so the
				// iterator is never advanced after the change.
				this.getExtractorPatternTokens().remove(tmpExtractorPatternToken);
				break;	
			}//end if
		}//end while
		
		// Every token above the removed sequence moves down by one. For example, removing 2 from
		// 1, 2, 3, 4 leaves 1, 2, 3.
		resequence(sequence, false);
		
	}//end removeExtractorPatternToken
	
	/**
	 * When increaseSequences is true, sequences above the given value rise by one. When it is
	 * false, they fall by one.
	 */
	private void resequence(int sequence, boolean increaseSequences)
	{
		ExtractorPatternToken tmpExtractorPatternToken = null;
		int increaseDecreaseModifier = 1;
		if(!increaseSequences)
		{
			increaseDecreaseModifier = -1;
		}//end if
		
		Iterator iterator = this.getExtractorPatternTokensIterator();
		while(iterator.hasNext())
		{
			tmpExtractorPatternToken = (ExtractorPatternToken)iterator.next();
			if(tmpExtractorPatternToken.getSequence() > sequence)
			{
				tmpExtractorPatternToken.setSequence(tmpExtractorPatternToken.getSequence() + (increaseDecreaseModifier * 1));
			}//end if
		}//end while
		
	}//end resequence
	
	/******************************
	* getExtractorPatternToken
	* This method returns a specified ExtractorPatternToken from the list by its sequence number.  If the sequence number
	* does not match one of the ExtractorPatternTokens then a null is returned.
	******************************/
	public ExtractorPatternToken getExtractorPatternToken(int sequence)
	{
		ExtractorPatternToken tmpExtractorPatternToken = null;
		
		Iterator iterator = this.getExtractorPatternTokensIterator();
		while(iterator.hasNext())
		{
			tmpExtractorPatternToken = (ExtractorPatternToken)iterator.next();
			if(tmpExtractorPatternToken.getSequence() == sequence)
			{
				return tmpExtractorPatternToken;
			}//end if
		}//end while
		
		return null;
	}//end getExtractorPatternToken
	
	/******************************
	* getExtractorPatternToken
	* This method returns a specified ExtractorPatternToken from the list by its identifier name.  If the identifier
	* does not match one of the ExtractorPatternTokens then a null is returned.
	******************************/
	public ExtractorPatternToken getExtractorPatternToken(String identifier)
	{
		ExtractorPatternToken tmpExtractorPatternToken = null;
		
		Iterator iterator = this.getExtractorPatternTokensIterator();
		while(iterator.hasNext())
		{
			tmpExtractorPatternToken = (ExtractorPatternToken)iterator.next();
			if(tmpExtractorPatternToken.getIdentifier().equals(identifier))
			{
				return tmpExtractorPatternToken;
			}//end if
		}//end while
		
		return null;
	}//end getExtractorPatternToken
	
	/******************************
	* getDeepExtractorPatternToken
	* This method returns a specified ExtractorPatternToken from the list by its identifier name.  If the identifier
	* does not match one of the ExtractorPatternTokens then a null is returned.  It also
	* searches the extractor pattern tokens of all sub-extractor patterns of the extractor pattern.
	******************************/
	public ExtractorPatternToken getDeepExtractorPatternToken(String identifier)
	{
		ExtractorPatternToken extractorPatternToken = null;
		
		extractorPatternToken = this.getExtractorPatternToken(identifier);
		
		if(extractorPatternToken != null)
		{
			return extractorPatternToken;
		}//end if
		else
		{
			//We didn't find the token on this pattern, but check the sub-extactor patterns...
			Iterator iterator = this.getSubExtractorPatternsIterator();
			while(iterator.hasNext())
			{
				ExtractorPattern tmpExtractorPattern = (ExtractorPattern)iterator.next();
				extractorPatternToken = tmpExtractorPattern.getExtractorPatternToken(identifier);
				if(extractorPatternToken != null)
				{
					return extractorPatternToken;
				}//end if
			}//end while
			
			//If we made it here then we didn't find the token
			return extractorPatternToken;
		}//end else
		
	}//end getDeepExtractorPatternToken
	
	
	public Iterator getExtractorPatternTokensIterator()
	{
		return getExtractorPatternTokens().iterator();
	}//end getExtractorPatternTokensIterator
	
	/******************************
	* getExtractorPatternTokens
	* Returns the hashset of extractor pattern tokens.  This is a direct pointer, and not a copy;
	* objects in this hashset can be manipulated.
	******************************/
	public HashSet getExtractorPatternTokens()
	{
		return hsExtractorPatternTokens;
	}//end getExtractorPatternTokens
	
	
	/******************************
	* getExtractorPatternTokensCopy
	* Returns a shallow copy of the HashSet of ExtractorPatternTokens contained in this extractorPattern.  The
	* tokens themselves are shared with the original HashSet.
	******************************/
	public HashSet getExtractorPatternTokensCopy()
	{
		// Only the set is cloned, so changing a token through the copy also changes the original.
		return (HashSet) hsExtractorPatternTokens.clone();
	}//end getExtractorPatternTokensCopy
	
	/******************************
	* removeAllExtractorPatternTokens
	* Removes all of the ExtractorPatternTokens from the extractor pattern object.
	******************************/
	public void removeAllExtractorPatternTokens()
	{
		hsExtractorPatternTokens.clear();
	}//end removeAllExtractorPatternTokens

	/******************************
	* getNumExtractorPatternTokens
	* Returns the total number of extractor pattern tokens contained in this extractor pattern.
	******************************/
	public int getNumExtractorPatternTokens()
	{
		return hsExtractorPatternTokens.size();
	}//end getNumExtractorPatternTokens
	
	
	public boolean getAutomaticallySaveInSessionVariable()
	{
		return automaticallySaveInSessionVariable;
	}

	public void setAutomaticallySaveInSessionVariable(boolean automaticallySaveInSessionVariable)
	{
		this.automaticallySaveInSessionVariable = automaticallySaveInSessionVariable;
	}

	public int getIfSavedInSessionVariable()
	{
		return ifSavedInSessionVariable;
	}

	public void setIfSavedInSessionVariable(int ifSavedInSessionVariable)
	{
		this.ifSavedInSessionVariable = ifSavedInSessionVariable;
	}

	/**
	 * Any string other than "append" maps to overwrite, and a null argument throws
	 * NullPointerException.
	 */
	public static int getIntSaveInSessionVariableForString(String saveInSessionVariable)
	{
		return (saveInSessionVariable.equals(STR_APPEND) ? INT_APPEND : INT_OVERWRITE);
	}

	public static String getStringSaveInSessionVariableForInt(int saveInSessionVariable)
	{
		return (saveInSessionVariable == INT_APPEND ? STR_APPEND : STR_OVERWRITE);
	}

	/******************************
	* loadExtractorPatternTokens
	* Loads and all extractor pattern tokens related to the extractor pattern.
	******************************/
	private void loadExtractorPatternTokens()
	{
		//Load any extractor pattern tokens for the pattern, and add them to the set.
		ResultSet rs = BScrapingSession.getExtractorPatternTokens(getID());
	
		try{
			while(rs != null && rs.next())
			{
				addExtractorPatternToken(new ExtractorPatternToken(rs.getInt("extractorpatternid"),
																rs.getString("identifier"),
																rs.getBoolean("exclude_from_data"),
																rs.getInt("sequence"),
																rs.getBoolean("saveinsessionvariable"),
																rs.getString("regularexpression"),
																rs.getBoolean("compound_key"),
																rs.getBoolean("strip_html"),
																rs.getBoolean("resolve_relative_url"),
																rs.getBoolean("replace_html_entities"),
																rs.getBoolean("trim_whitespace"),
																rs.getBoolean("null_session_variable"),
																rs.getString("mapping_setid") == null ? -1 : rs.getInt("mapping_setid")
																));
			}//end while
		}//end try
		catch(SQLException se)
		{
			// On an SQL error, the error is logged and the load fails rather than keeping a partial set.
			log.error(se.getMessage(), se);
			throw new RuntimeException(se);
		}//end catch
		finally
		{
			DataMain.closeResultSet(rs);
		}//end finally
	}//end loadExtractorPatternTokens
	
	
	/******************************
	* loadSubExtractorPatterns
	* Loads and all sub-extractor patterns related to the extractor pattern.
	******************************/
	private void loadSubExtractorPatterns()
	{
		// A pattern that has not been saved has no stored children, so no query is made for it.
		if(getID() == -1)
		{
			return;
		}//end if
		
		//Load any sub-extractor patterns for the pattern, and add them to the set.
		ResultSet rs = BScrapingSession.getSubExtractorPatterns(getID());
		ExtractorPattern subExtractorPattern = null;
		boolean needSequencing = false;
		
		try{
			while(rs != null && rs.next())
			{
				subExtractorPattern = 	new ExtractorPattern(rs.getInt("extractorpatternid"),
																rs.getInt("scrapeablefileid"),
																rs.getString("identifier"),
																rs.getString("patterntext"),
																rs.getInt("sequence"),
																rs.getBoolean("save_in_session_variable"),
																rs.getInt("if_saved_in_session_variable"),
																rs.getBoolean("filter_duplicates"),
																rs.getBoolean("cache_data_set"),
																rs.getString("file_to_save_to"),
																rs.getString("file_to_save_to_delimiter"),
																rs.getBoolean("willbeinvokedmanually")
																);																
				// A stored sequence of -1 means the row was never numbered. After loading, all
				// sub-patterns are then numbered 1..n in HashSet iteration order.
				if(rs.getInt("sequence") == -1)
				{
					needSequencing = true;
				}//end if
				addSubExtractorPattern(subExtractorPattern);
			}//end while
		}//end try
		catch(SQLException se)
		{
			log.error(se.getMessage(), se);
		}//end catch
		finally
		{
			DataMain.closeResultSet(rs);
		}//end finally
		
		//If one of the sub-extractor patterns didn't have a sequence already then assign one.
		if(needSequencing)
		{
			sequenceSubExtractorPatterns();
		}//end if
	}//end loadSubExtractorPatterns

	/******************************
	* getNumSubExtractorPatterns
	* This method returns the number of sub-ExtractorPatterns for the extractor pattern.
	******************************/
	public int getNumSubExtractorPatterns()
	{
		return getSubExtractorPatterns().size();
	}//end getNumSubExtractorPatterns
	
	
	/******************************
	* addSubExtractorPattern
	* Adds a sub extactor pattern to the extractor pattern.
	******************************/
	public void addSubExtractorPattern(ExtractorPattern subExtractorPattern)
	{
		if(subExtractorPattern == null)
		{
			return;
		}//end if
		
		subExtractorPattern.setParentExtractorPattern(this);
		
		getSubExtractorPatterns().add(subExtractorPattern);
	}//end addSubExtractorPattern
	
	
	/******************************
	* removeSubExtractorPattern
	* This method finds a specific sub-ExtractorPattern and removes it from the list.
	******************************/
	public void removeSubExtractorPattern(ExtractorPattern subExtractorPattern)
	{
	
		if(subExtractorPattern == null)
		{
			return;
		}//end if
		
		//Add the extractor pattern to the list of patterns to be deleted.
		this.addSubExtractorPatternToBeDeleted(subExtractorPattern);
		
		ExtractorPattern tmpExtractorPattern = null;
		Iterator iterator = this.getSubExtractorPatternsIterator();
		while(iterator.hasNext())
		{
			tmpExtractorPattern = (ExtractorPattern)iterator.next();
			if(tmpExtractorPattern.equals(subExtractorPattern))
			{
				// The method returns right after removing from the set it is iterating, so the
				// iterator is not used again. The remaining sequences are then closed up.
				getSubExtractorPatterns().remove(tmpExtractorPattern);
				
				
				//Because this removal may have introduced a gap in the sequences, resequence all sequences.
				squishSubExtractorPatterns();
				
				return;	
			}//end if
		}//end while
		
		
			
	}//end removeSubExtractorPattern
	
	/******************************
	* squishSubExtractorPatterns
	* This method reegenerates the sequence numbers for all sub-ExtractorPatterns.  The first sub-ExtractorPattern will always be 1, 
	* incrementing upward.  This routine is generally called after a sub-ExtractorPattern is removed from the list, and a gap in sequence
	* numbers is created.
	******************************/
	private void squishSubExtractorPatterns()
	{
		// Gaps are skipped by extending the upper bound for each missing number. For example,
		// sequences 1, 3 and 4 with a count of 3 become 1, 2 and 3: i=2 finds nothing and raises
		// the bound to 4, so i=3 and i=4 are still visited.
		int sequence = 0;
		int lastSequence = getNumSubExtractorPatterns();
		int maxSequence = getMaxSubExtractorPatternSequence();
		for(int i=1; i <= lastSequence && i <= maxSequence; i++)
		{
			if(getSubExtractorPattern(i) == null)
			{
				lastSequence++;
			}//end if
			else
			{
				sequence++;
				getSubExtractorPattern(i).setSequence(sequence);
			}//end else
		}//end for
				
	}//end squishSubExtractorPatterns
	
	
	/**
	 * Returns the highest sequence held by any sub-pattern, or 0 when there is none.
	 */
	private int getMaxSubExtractorPatternSequence()
	{
		int maxSequence = 0;
		Iterator iterator = this.getSubExtractorPatternsIterator();
		while(iterator.hasNext())
		{
			ExtractorPattern tmpExtractorPattern = (ExtractorPattern)iterator.next();
			if(tmpExtractorPattern.getSequence() > maxSequence)
			{
				maxSequence = tmpExtractorPattern.getSequence();
			}//end if
		}//end while
		
		return maxSequence;
	}//end getMaxSubExtractorPatternSequence
	
	
	
	/******************************
	* sequenceSubExtractorPatterns
	* This method makes sure that sub-ExtractorPatterns have sequences assigned.  The first sub-ExtractorPattern will always be 
	* 1, scribing upwards.
	******************************/
	public void sequenceSubExtractorPatterns()
	{
		// If every sub-pattern already has a sequence other than -1, the existing numbering is
		// kept.
		if(subExtractorPatternsAreSequenced())
		{
			return;
		}//end if
		
		int sequence = 1;
		Iterator iterator = this.getSubExtractorPatternsIterator();
		while(iterator.hasNext())
		{
			ExtractorPattern tmpExtractorPattern = (ExtractorPattern)iterator.next();
			tmpExtractorPattern.setSequence(sequence);
			sequence++;
		}//end while
				
	}//end sequenceSubExtractorPatterns
	
	
	/******************************
	* subExtractorPatternsAreSequenced
	* This method checks to see if the sequence numbers have been assigned to the sub-ExtractorPatterns.  If a single sub-ExtractorPattern
	* is missing the sequence then a false is returned.
	******************************/
	private boolean subExtractorPatternsAreSequenced()
	{
		Iterator iterator = this.getSubExtractorPatternsIterator();
		while(iterator.hasNext())
		{
			ExtractorPattern tmpExtractorPattern = (ExtractorPattern)iterator.next();
			if(tmpExtractorPattern.getSequence() == -1)
			{
				return false;
			}//end if
		}//end while
		
		return true;			
	}//end subExtractorPatternsAreSequenced
	
	
	/******************************
	* getSubExtractorPattern
	* This method returns a specific sub-ExtractorPatterns for the extractor pattern based on the sequence.
	* If there is no sub-ExtractorPattern for the specified sequence then a null is returned.
	******************************/
	public ExtractorPattern getSubExtractorPattern(int sequence)
	{
		// This is a linear scan that returns the first sub-pattern with the given sequence, or
		// null when there is none.
		Iterator iterator = this.getSubExtractorPatternsIterator();
		while(iterator.hasNext())
		{
			ExtractorPattern tmpExtractorPattern = (ExtractorPattern)iterator.next();
			if(tmpExtractorPattern.getSequence() == sequence)
			{
				return tmpExtractorPattern;
			}//end if
		}//end while
		
		return null;
	}//end getSubExtractorPattern
	
	
	/******************************
	* bumpSubExtractorPatternSequences
	* This method is used when modifying sequences of sub-ExtractorPatterns; a specific set of sequences is changed.  The changes can be positive
	* (1) or negative (-1).  I do a lot of work to make sure that sequences don't get doubled up; doing a +1 on the bottom and working upward
	* could be a problem if there is already a sequence above with the value being incremented.  Therefore, I work from top to down when 
	* manipulating sequences as needed.
	******************************/
	public void bumpSubExtractorPatternSequences(int bottomSequence, int topSequence, int bumpModifier)
	{
		ExtractorPattern tmpExtractorPattern = null;
		
		// A negative bump walks upward from bottom+1 to top. For example, bottom 2 and top 5 give
		// 3→2, 4→3, 5→4, which frees slot 5.
		if(bumpModifier < 0)
		{
			for(int i=(bottomSequence + 1); i <= topSequence; i++)
			{
				tmpExtractorPattern = getSubExtractorPattern(i);
				if(tmpExtractorPattern != null)
				{
					tmpExtractorPattern.setSequence(tmpExtractorPattern.getSequence() + bumpModifier);
				}//end if
			}//end for
		}//end if
		else
		{
			// A positive bump walks downward from top-1 to bottom. For example, bottom 2 and top 5
			// give 4→5, 3→4, 2→3, which frees slot 2. Because getSubExtractorPattern returns the
			// first match, this order keeps each lookup from finding a pattern that has just been
			// moved.
			for(int i=(topSequence - 1); i >= bottomSequence; i--)
			{
				tmpExtractorPattern = getSubExtractorPattern(i);
				if(tmpExtractorPattern != null)
				{
					tmpExtractorPattern.setSequence(tmpExtractorPattern.getSequence() + bumpModifier);
				}//end if
			}//end for
		}//end else
	}//end bumpSubExtractorPatternSequences
	
	

	public boolean getFilterDuplicates()
	{
		return filterDuplicates;
	}


	public void setFilterDuplicates(boolean filterDuplicates)
	{
		this.filterDuplicates = filterDuplicates;
	}


	public boolean getCacheDataSet()
	{
		return cacheDataSet;
	}


	public void setCacheDataSet(boolean cacheDataSet)
	{
		this.cacheDataSet = cacheDataSet;
	}


	public String getFileToSaveTo()
	{
		return fileToSaveTo;
	}


	public void setFileToSaveTo(String fileToSaveTo)
	{
		this.fileToSaveTo = fileToSaveTo;
	}


	public String getFileToSaveToDelimiter()
	{
		return fileToSaveToDelimiter;
	}


	public void setFileToSaveToDelimiter(String fileToSaveToDelimiter)
	{
		this.fileToSaveToDelimiter = fileToSaveToDelimiter;
	}


	public boolean getWillBeInvokedManually()
	{
		return willBeInvokedManually;
	}


	public void setWillBeInvokedManually(boolean willBeInvokedManually)
	{
		this.willBeInvokedManually = willBeInvokedManually;
	}
	
	
	/**
	 * Call this after changing tokens, because containsNullableTokens caches its answer on first
	 * use.
	 */
	public void resetContainsNullableTokens()
	{
		containsNullableTokens = null;
	}//end resetContainsNullableTokens
	
	
	/**
	 * Checks this pattern's tokens and those of its direct sub-patterns for a null session
	 * variable flag. The result is cached until resetContainsNullableTokens is called.
	 */
	public boolean containsNullableTokens()
	{
		if(containsNullableTokens == null)
		{
			Iterator iterator = this.getExtractorPatternTokensIterator();
			while(iterator.hasNext())
			{
				ExtractorPatternToken tmpExtractorPatternToken = (ExtractorPatternToken)iterator.next();
				if(tmpExtractorPatternToken.getNullSessionVariable())
				{
					containsNullableTokens = new Boolean(true);
					break;
				}//end if
			}//end while
			
			if(containsNullableTokens == null)
			{
				Iterator iteratorSub = this.getSubExtractorPatternsIterator();
				while(iteratorSub.hasNext())
				{	
					ExtractorPattern tmpSubExtractorPattern = (ExtractorPattern)iteratorSub.next();
					Iterator iteratorToken = tmpSubExtractorPattern.getExtractorPatternTokensIterator();
								
					while(iteratorToken.hasNext())
					{
						ExtractorPatternToken tmpExtractorPatternToken = (ExtractorPatternToken)iteratorToken.next();
						if(tmpExtractorPatternToken.getNullSessionVariable())
						{
							containsNullableTokens = new Boolean(true);
							break;
						}//end if
					}//end while								
				}//end while
			}//end if
			
			if(containsNullableTokens == null)
			{
				containsNullableTokens = new Boolean(false);
			}//end if
		}//end if
		
		return containsNullableTokens;
	}//end containsNullableTokens
	
	
	/******************************
	* getTokenIdentifiersToBeUsedInFilteringDuplicates
	* Returns a set of the token identifiers tokens in the extractor pattern whose compound key attributes are set to true.
	******************************/
	public HashSet getTokenIdentifiersToBeUsedInFilteringDuplicates()
	{
		// Returns null, never an empty set, both when duplicate filtering is off and when no token
		// is marked as a compound key.
		if(!this.getFilterDuplicates())
		{
			return null;
		}//end if		
		
		HashSet tokenIdentifiers = new HashSet();
		ExtractorPatternToken tmpToken = null;
		Iterator iterator = this.getExtractorPatternTokensIterator();
		while(iterator.hasNext())
		{
			tmpToken = (ExtractorPatternToken)iterator.next();
			if(tmpToken.getCompoundKey())
			{
				tokenIdentifiers.add(tmpToken.getIdentifier());
			}//end if
		}//end while
		
		if(tokenIdentifiers.size() > 0)
		{
			return tokenIdentifiers;
		}//end if
		
		return null;
	}//end getTokenIdentifiersToBeUsedInFilteringDuplicates
	

	/******************************
	* getPatternTextAsRegularExpression
	* This method converts the ExtractorPattern's pattern text to a regular expression, and returns
	* it as a string.
	******************************/
	private String getPatternTextAsRegularExpression(ScrapingSessionState scrapingSessionState)
	{
		String patternText = this.getPatternText();
		
		
		if(patternText == null || patternText.length() < 1)
		{
			return null;
		}//end if
		
		
		patternText = General.stripUnnecessaryWhiteSpace(patternText);
		
		// Session variables are resolved only when the text holds a ~#name#~ marker and a session
		// state was supplied.
		if(patternText != null && patternText.matches(".*~#[^\\s~]+#~.*") && scrapingSessionState != null)
		{
			patternText = scrapingSessionState.resolveVariables(patternText);
		}//end if
			
		return General.expressionize(patternText, this);
		
	}//end getPatternTextAsRegularExpression
	
	
	/******************************
	* calcTokenGroupOffsets
	* Maps each token's position in the pattern text to the number of extra regex groups the token contains.
	******************************/
	private Map calcTokenGroupOffsets()
	{
		try{
			
			this.getPatternText();
			java.util.regex.Pattern p = ExtractorPatternToken.REGULAR_EXPRESSION_PATTERN;
			
			// Now create matcher object.
			java.util.regex.Matcher m = p.matcher(this.patternText);
			
			HashMap offsets = new HashMap();
			int sequence = 0;
			while( m.find() ) 
			{
				 String identifier = m.group(1);
				 ExtractorPatternToken t = this.getExtractorPatternToken(identifier);
				 if(t != null)
				 {
					 sequence++;
					 int offset = t.getNumGroups();
					 offsets.put(sequence,offset);
					 
				 }
				 
			}
	
			return offsets;
		
		}catch(Exception e)
		{
			log.error("unknown exception in calcTokenGroupOffset", e);
		}
		
		return new HashMap();
	}
	
	/******************************
	* applyPattern
	* This method takes the referenced piece of text, performs the data extraction on it using the extractor pattern, and 
	* returns the DataSet.
	******************************/
	public DataSet applyPattern(String content, Notifiable notifiable, ScrapingSessionState scrapingSessionState, ExtractorPattern subExtractorPattern) throws Exception
	{
			// Empty content or an empty pattern yields an empty DataSet without starting a thread.
			if(content == null || content.length() < 1 || this.getPatternText() == null || this.getPatternText().length() < 1)
			{
				return new DataSet();
			}//end if
	
			long startTime = System.currentTimeMillis();
			long pollTime = System.currentTimeMillis();
			final int POLL_DELAY = 10; //(milliseconds)
			// This 5000 ms default is always replaced by the global setting on the next statement.
			long timeoutInterval = 5000;
			
			//The timeoutInterval is persisted as a global setting.
			timeoutInterval = Settings.getDataExtractorTimeout();
			 

			//Runs the extraction in its own thread so that it can be timed out.
			class TimeoutThread extends Thread {
				
				private volatile boolean isFinished = false;
				private String content = null;
				private ExtractorPattern extractorPattern = null;
				private ExtractorPattern subExtractorPattern = null;
				private Notifiable notifiable = null;
				private ScrapingSessionState scrapingSessionState = null;
				private volatile Exception exception = null;
				private ArrayList alDataSet = new ArrayList();
				private ArrayList<DataRecordInfo> dsInfo = new ArrayList<DataRecordInfo>();

				public TimeoutThread(String content, ExtractorPattern extractorPattern, Notifiable notifiable, ScrapingSessionState scrapingSessionState, ExtractorPattern subExtractorPattern) {
						setName("DataExtractTimeoutThread");
						this.content = content;
						this.extractorPattern = extractorPattern;
						this.notifiable = notifiable;
						this.scrapingSessionState = scrapingSessionState;
						this.subExtractorPattern = subExtractorPattern;
					}//end constructor
				
				public void run()
				{
					String regularExpression = null;
					
					regularExpression = extractorPattern.getPatternTextAsRegularExpression(scrapingSessionState);
				
					Pattern pattern = null;
					try
					{
						// An invalid expression, or a null one from empty pattern text, is stored
						// and rethrown to the caller by the waiting thread.
						pattern = Pattern.compile(regularExpression);
					}//end try
					catch(Exception e)
					{
						setException(e);
						return;
					}//end catch
					
					Matcher matcher = pattern.matcher(new InterruptibleCharSequence(content));
						
					try
					{
						
						while(matcher.find())
						{
							DataRecord tmpDataRecord = new DataRecord();
							int tokenNum = 0;
							DataRecordInfo dri = new DataRecordInfo();
							Map groupOffset = extractorPattern.calcTokenGroupOffsets();
							// Tokens are matched to groups by sequence: the nth token-carrying
							// group is looked up as the token with sequence n, so token sequences
							// must run 1..n in the order the tokens appear in the pattern text.
							for(int group = 1; group < matcher.groupCount()+1; group++)
							{
								tokenNum++;
								ExtractorPatternToken tmpExtractorPatternToken = extractorPattern.getExtractorPatternToken(tokenNum);
								// The value is read before the offset is applied, so it always
								// comes from the token's own outer group.
								String value = matcher.group(group);
								int tokenGroup = group;
								if(groupOffset.containsKey(tokenNum))
								{
									int offset = (Integer)groupOffset.get(tokenNum);
									// This skips the token's inner regex groups so the loop's
									// increment lands on the next token's group. For example, if
									// token 1 holds two inner groups, groups 1, 2 and 3 belong to
									// it; the offset of 2 moves group to 3, and the increment
									// makes 4, which is token 2.
									group += offset;
								}
								
								// The token must be non-null. When a specific sub-pattern was
								// requested, only the DATARECORD token (or one with no identifier)
								// is processed. The record then carries DATARECORD plus that
								// sub-pattern's output.
								if((this.subExtractorPattern == null || tmpExtractorPatternToken == null || tmpExtractorPatternToken.getIdentifier() == null || tmpExtractorPatternToken.getIdentifier().equals("DATARECORD")) && tmpExtractorPatternToken != null)
								{
									//Manipulate the value if necessary.
									value = this.manipulateValue(tmpExtractorPatternToken, value);
									
									// Null means the token is excluded from data, or its group did
									// not take part in the match. Either way nothing is stored and
									// no highlight offsets are recorded.
									if(value != null)
									{
										tmpDataRecord.put(tmpExtractorPatternToken.getIdentifier(), value);
										
										// keep track of offsets for token replacement highlighting
										int start = matcher.start(tokenGroup);
										int end = matcher.end(tokenGroup);
										dri.addVariable(tmpExtractorPatternToken.getIdentifier(), start, end, false);
										
										//If this token is the DATARECORD, then I need to look and see if there are any
										//sub-extractor patterns for the DATARECORD.  If there are, run them against the datarecord
										//and add any key-value pairs that come out to the DataRecord (along tokens with the same key in the TmpDataRecord)
										if(tmpExtractorPatternToken.getIdentifier().equals("DATARECORD") && value != null && value.length() > 0)
										{							
											dri.setDATARECORD(value, tmpExtractorPatternToken.getStripHTML(), tmpExtractorPatternToken.getReplaceHTMLEntities());
											
											// Sub-patterns run in sequence order from 1 to the
											// count. When a sequence number is absent, the lookup
											// returns null and the else branch logs a skip
											// warning.
											for(int i = 1; i <= extractorPattern.getNumSubExtractorPatterns(); i++)
											{
												HashSet itemsToBeRemoved = new HashSet(); // keep track of items to be removed
												ExtractorPattern tmpSubExtractorPattern = extractorPattern.getSubExtractorPattern(i);
												//Don't execute this sub-extractor pattern if a specific sub-pattern was passed in and this isn't it.
												if(this.subExtractorPattern != null && tmpSubExtractorPattern != this.subExtractorPattern)
												{
													continue;
												}//end if
												
												if(tmpSubExtractorPattern != null && (tmpSubExtractorPattern.getPatternText() != null && tmpSubExtractorPattern.getPatternText().length() > 0))
												{
													// The sub-pattern runs against the DATARECORD text
													// through a full applyPattern call, with its own
													// thread and timeout, and with no notifiable, so its
													// log messages are dropped.
													DataSet tmpDataSet = tmpSubExtractorPattern.applyPattern(value, null, scrapingSessionState, null);
													
													//Only use the first record.
													if(tmpDataSet.getNumDataRecords() > 0) 
													{
														itemsToBeRemoved.clear(); // make sure it's always empty when we use it
														
														DataRecord firstDataRecord = tmpDataSet.getDataRecord(0);
														
														DataRecordInfo tmpDri = tmpDataSet.getDataRecordInfo(0);
														
														// Variables found by the sub-pattern are flagged
														// true, setting them apart from top-level tokens in
														// the record info.
														for(String key : tmpDri.getVariables()) {
															dri.addVariable(key, tmpDri.getStart(key), tmpDri.getEnd(key),true);
														}
														
														// scan variables for null or empty string subs;
														// empty values from sub-parsing would
														// overwrite existing variables
														Enumeration enumeration = firstDataRecord.keys();
														while(enumeration.hasMoreElements()) {
															String key = (String)enumeration.nextElement();
															if(firstDataRecord.get(key) == null || ((String)firstDataRecord.get(key)).length() < 1) {	
																itemsToBeRemoved.add(key);
															}
														}
														
														Iterator iterator = itemsToBeRemoved.iterator();
														while(iterator.hasNext()) {
															firstDataRecord.remove(iterator.next());
														}
														
														tmpDataRecord.putAll(firstDataRecord);
													}//end if
												}//end if
												else
												{
													if(extractorPattern.getName() != null)
													{
														this.logWarn("A sub-extractor pattern for " + extractorPattern.getName() + " was blank or invalid, so it is being skipped.");
													}//end if
												}//end else
											}//end for
										}//end if
									}//end if
								}//end if
							}//end for
							
							
							// Highlight colours are assigned only in workbench run mode.
							if(Settings.getRunMode() == Settings.RUN_MODE_WORKBENCH) {
								dri.setColors();
							}
							
							dsInfo.add(dri);
							
							//Add the DataRecord to the DataSet
							alDataSet.add(tmpDataRecord);
						}//end while
						
						// This is set only after every match has been processed, so the waiting
						// caller never reads a partial DataSet as finished.
						isFinished = true;
					}//end try
					catch(InterruptedException interruptedException)
					{
						setException(interruptedException);
					}//end catch
					catch(Exception se)
					{
						setException(se);
					}//end catch
			}//end run
			
			
			public Exception getException()
			{
				return exception;
			}//end getException
			
			
			private void setException(Exception exception)
			{
				this.exception = exception;
			}//end setException
			
			
			public void log(String message)
			{
				if(this.notifiable != null)
				{
					this.notifiable.log(message);
				}//end if
			}//end log
			
			
			public void logInfo(String message)
			{
				if(this.notifiable != null)
				{
					this.notifiable.logInfo(message);
				}//end if
			}//end logInfo
			
			
			public void logWarn(String message)
			{
				if(this.notifiable != null)
				{
					this.notifiable.logWarn(message);
				}//end if
			}//end logWarn
			
			
			public void logError(String message)
			{
				if(this.notifiable != null)
				{
					this.notifiable.logError(message);
				}//end if
			}//end logError
			
			
			private String manipulateValue(ExtractorPatternToken token, String value)
			{
				if(token != null)
				{
					// Excluded tokens return null, which keeps them out of the record.
					if(token.getExcludeFromData())
					{
						return null;
					}//end if
					
					if(token.getStripHTML())
					{
						value = General.stripHTML(value);
					}//end if
										
					if(token.getReplaceHTMLEntities())
					{
						value = General.convertHTMLEntities(value);
					}//end if
					
					if(token.getTrimWhiteSpace() && value != null)
					{
						value = value.trim();
					}//end if
				}//end if
				
				return value;
				
			}//end manipulateValue
			
			
			public boolean isFinished() {
				return isFinished;
			}//end isFinished

			/**
			 * A new DataSet is built on each call and carries the record info that lines up with
			 * the records.
			 */
			public DataSet getExtractedData()
			{
				DataSet ds = new DataSet(alDataSet);
				ds.setDataRecordInfo(dsInfo);
				return ds;
			}//end getExtractedData
		}//end class TimeoutThread
		
		
		TimeoutThread timeoutThread = new TimeoutThread(content, this, notifiable, scrapingSessionState, subExtractorPattern);
		timeoutThread.start();
			
			
		//Wait for the interval, or the thread to finish.
			
		while(pollTime < (startTime + timeoutInterval))
		{
			Thread.sleep(POLL_DELAY);
			pollTime += POLL_DELAY;
			
			// The wait ends early as soon as the worker either finishes or stores an exception.
			if(timeoutThread.isFinished() || timeoutThread.getException() != null)
			{
				break;
			}//end if
		}//end wait loop
			
		//See if the thread raised an exception.
			
		if(timeoutThread.getException() != null)
		{
			// An InterruptedException from the worker is reported to the caller as a timeout, not
			// as an extraction error.
			if(timeoutThread.getException() instanceof InterruptedException)
			{
				throw new OperationTimedOutException();
			}//end if
			else
			{
				throw timeoutThread.getException();
			}//end else
		}//end if

		//If the thread didn't finish, kill it.
			
		if(timeoutThread.isFinished() == false)
		{
			//The thread didn't finish in the alloted time, so kill it.
			timeoutThread.interrupt();
			throw new OperationTimedOutException();
		}//end if
		
			
		//If we made it here then the thread finished.
			
		return timeoutThread.getExtractedData();
	}//end applyPattern
	
	
	/**
	 * java.util.regex reads its input through charAt. Checking the interrupt flag on every
	 * character lets a long-running match, such as heavy backtracking, be stopped from the polling
	 * thread.
	 */
	public class InterruptibleCharSequence implements CharSequence {
	    CharSequence inner = null;

	    public InterruptibleCharSequence(CharSequence inner) {
	        this.inner = inner;
	    }

	    public char charAt(int index) {
	        if (Thread.interrupted()) { // clears flag if set
	            // charAt cannot throw a checked exception, so the interruption is wrapped in a
	            // RuntimeException. The worker's generic catch stores it.
	            throw new RuntimeException(new InterruptedException());
	        }
	        return inner.charAt(index);
	    }

	    public int length() { return inner.length(); }

	    public CharSequence subSequence(int start, int end) {
	        // Subsequences are wrapped as well, so matching against them also stays interruptible.
	        return new InterruptibleCharSequence(inner.subSequence(start, end));
	    }

	    public String toString() {
	        return inner.toString();
	    }
	}
	
	
	
	public void dumpToLog()
	{
		if(log.isInfoEnabled())
		{
			// The RuntimeException is created only so the log shows the caller's stack trace.
			log.info("Dumping an extractor pattern.", new RuntimeException());
		}//end if
		
		if(log.isDebugEnabled())
		{
			log.debug("Name: -----> " + this.getName());
		}//end if

		if(log.isDebugEnabled())
		{
			log.debug("Pattern text: " + this.getPatternText());
		}//end if
		
	}//end dumpToLog
	
	
}//end ExtractorPattern
