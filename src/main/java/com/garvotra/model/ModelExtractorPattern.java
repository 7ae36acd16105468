package com.garvotra.model;

import com.garvotra.common.DataSet;
import com.garvotra.exception.OperationTimedOutException;
import com.garvotra.hmvc.AbstractModel;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ExtractorPatternToken;
import com.garvotra.util.General;

import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

/**
 * This class represents the model for the pattern extractor frame.
 */
public class ModelExtractorPattern extends AbstractModel {

	/**
	 * A reference to the logger for this class.
	 */
	public static Category log = Category.getInstance(ModelExtractorPattern.class.getName());
	
	/**
	 * This attribute contains the current extractor pattern associated with this frame.
	 */
	private ExtractorPattern currentExtractorPattern = null;
	
	/**
	 * Constructor.
	 */
	public ModelExtractorPattern() {
		
	}
	
	/**
	 * This method gets the current extractor pattern associated with the frame.
	 */
	private ExtractorPattern getCurrentExtractorPattern() {
		return currentExtractorPattern;
	}
	
	/**
	 * This method sets the current extractor pattern associated with the frame.
	 */
	private void setCurrentExtractorPattern(ExtractorPattern extractorPattern) {
		currentExtractorPattern = extractorPattern;
	}
	
	/**
	 * This method parses through the given extractor pattern and extracts the tokens and puts them in the tokens tab.
	 */
	private void extractAndGenerateTokens(ExtractorPattern extractorPattern) {
		Object iteratorObj = null;
		String input = extractorPattern.getPatternText();
		// The copy is taken before the tokens are cleared, so existing tokens and their settings
		// can be reused by identifier.
		HashSet tokens = extractorPattern.getExtractorPatternTokensCopy();
		//clear all tokens from the extractor pattern since we will be generating a fresh list of tokens
		extractorPattern.removeAllExtractorPatternTokens();
		
		//Create a Pattern object
		Pattern pattern = ExtractorPatternToken.REGULAR_EXPRESSION_PATTERN;
		//Now create matcher object.
		Matcher matcher = pattern.matcher(input);
		// Only non-IGNORE tokens are counted, starting at 1. Matches A, IGNORE, B get sequences 1
		// and 2.
		int sequence = 0;
		
		while (matcher.find()) {
			ExtractorPatternToken extractorPatternToken = null;
			String identifier = matcher.group(1);
			//make sure the token found is not the ignore token
			if(!identifier.equals("IGNORE")) {
				sequence++;
				//determine if this token already exists
				iteratorObj = tokens.iterator();
				while (((Iterator<ExtractorPatternToken>)iteratorObj).hasNext()) {
					ExtractorPatternToken tmpExtractorPatternToken = ((Iterator<ExtractorPatternToken>)iteratorObj).next();
					// The first existing token with the same identifier is reused.
					if (tmpExtractorPatternToken.getIdentifier().equals(identifier)) {
						extractorPatternToken = tmpExtractorPatternToken;
						break;
					}
				}
				if(extractorPatternToken != null) {
					//since the token already exists, just add the existing token back into the extractor pattern
					//after updating its sequence
					extractorPatternToken.setSequence(sequence);
					extractorPattern.addExtractorPatternToken(extractorPatternToken);
				} else {
					//determine surrounding text
					int start = matcher.start();
					int end = matcher.end();
					String charBefore = null;
					String charAfter = null;
					// This takes one character on either side of the match. Either stays null when
					// the match touches the start or end of the text.
					if(start > 0) {
						charBefore = input.substring(start-1, start);
					}
					if(end < input.length()) {
						charAfter = input.substring(end, end+1);	
					}
					extractorPattern.addExtractorPatternToken(
							new ExtractorPatternToken(identifier, sequence, charBefore, charAfter, null));
				}
			}
		}
	}	
	
	/**
	 * This method handles the model related events on behalf of this frame.
	 * 
	 * @param ape The application event object that holds the information for the event that occurred.
	 */
	@Override
	public void handleAppEvent(AppEvent ape) {
		if("SET_EXTRACTORPATTERN".equals(ape.getMessage())) {
			setCurrentExtractorPattern((ExtractorPattern)ape.getData("EXTRACTORPATTERN"));
		} else if("GET_CURRENT_EXTRACTORPATTERN".equals(ape.getMessage())) {
			ape.setData("EXTRACTORPATTERN", getCurrentExtractorPattern());
		} else if("SET_IDENTIFIER".equals(ape.getMessage())) {
			// These setters assume SET_EXTRACTORPATTERN has already supplied a pattern.
			getCurrentExtractorPattern().setIdentifier(((String)ape.getData("IDENTIFIER")));
		} else if("SET_PATTERNTEXT".equals(ape.getMessage())) {
			getCurrentExtractorPattern().setPatternText(((String)ape.getData("PATTERNTEXT")));
		} else if("SET_SEQUENCE".equals(ape.getMessage())) {
			// Throws NumberFormatException if the sequence text is not an integer.
			getCurrentExtractorPattern().setSequence(Integer.parseInt(((String)ape.getData("SEQUENCE"))));
		} else if("ADD_EXTRACTORPATTERNTOKEN".equals(ape.getMessage())) {
			// The new token takes the next sequence after the existing tokens.
			getCurrentExtractorPattern().addExtractorPatternToken(
					new ExtractorPatternToken("Identifier", (getCurrentExtractorPattern().getNumExtractorPatternTokens()+1)));
		} else if("APPLY_PATTERN_TO_LAST_SCRAPED_DATA".equals(ape.getMessage()) || "APPLY_SUBPATTERN_TO_LAST_SCRAPED_DATA".equals(ape.getMessage())) {
			if(	(getCurrentExtractorPattern().getPatternText() != null) &&
				(getCurrentExtractorPattern().getPatternText().length() > 0)) {
				//first extract and generate the tokens from the given pattern
				ape.setMessage("EXTRACT_AND_GENERATE_TOKENS");
				ape.setData("EXTRACTORPATTERN", getCurrentExtractorPattern());
				handleAppEvent(ape);
				
				//this code is to handle execution timeouts.
				try {
					ape.setData("EXTRACTED_DATA", getCurrentExtractorPattern().applyPattern(
												General.stripUnnecessaryWhiteSpace(
														(String)ape.getData("LASTSCRAPEDDATA")
												), null, null, (ExtractorPattern)ape.getData("SUB_EXTRACTORPATTERN")));
					ape.setData("OPERATION_TIMED_OUT", Boolean.FALSE);
				} catch(OperationTimedOutException otoe) {
					// A timeout sets only this flag and no error message.
					ape.setData("OPERATION_TIMED_OUT", Boolean.TRUE);
				} catch(Exception e){
					// Other errors report false here along with a message, so callers can tell a
					// timeout from a failure.
					ape.setData("OPERATION_TIMED_OUT", Boolean.FALSE);
					ape.setData("OTHER_ERROR_MESSAGE", "An error occurred while applying the extractor pattern.  The error message was: " + e.getMessage());
				}
			} else {
				//no pattern text has been entered so just set the extracted data to an empty dataset
				ape.setData("OPERATION_TIMED_OUT", new Boolean(false));
				// Empty or missing pattern text yields an empty data set rather than an error.
				ape.setData("EXTRACTED_DATA", new DataSet());
			}
		} else if("VERIFY_SELECTED_TEXT_IS_TOKEN".equals(ape.getMessage())) {
			String selectedText = (String)ape.getData("SELECTED_TEXT");
			ape.setData("IS_TOKEN", verifyToken(selectedText));
		} else if("EXTRACT_AND_GENERATE_TOKENS".equals(ape.getMessage())) {
			ExtractorPattern extractorPattern = (ExtractorPattern)ape.getData("EXTRACTORPATTERN");
			extractAndGenerateTokens(extractorPattern);
		}
	}
	
	/**
	 * This method verifies that the given text is an acceptable token name.
	 */
	private boolean verifyToken(String selectedText) {
		boolean isAToken = false;
		if(selectedText != null) {
			//Create a Pattern object
			Pattern pattern = ExtractorPatternToken.REGULAR_EXPRESSION_PATTERN;
			//Now create matcher object.
			Matcher matcher = pattern.matcher(selectedText);
			// matches() requires the whole selection to be exactly one token, unlike find() during
			// extraction.
			if(matcher.matches()) {
				isAToken = true;
			}
		}
		return isAToken;
	}

}
