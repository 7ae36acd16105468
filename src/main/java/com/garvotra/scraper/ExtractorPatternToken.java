package com.garvotra.scraper;

import com.garvotra.business.BScrapingSession;
import com.garvotra.common.DataRecord;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Category;

/**
 * Represents a token in an extractor pattern.
 */
public class ExtractorPatternToken
{
    /**
     * Shared logger for every token instance.
     */
    public static Category log = Category.getInstance(ExtractorPatternToken.class.getName());

    private String identifier = null;
    private boolean excludeFromData = false;
    private boolean saveInSessionVariable = false;
    /**
     * Defaults to true, unlike the other flags, so a token built with the blank or three-argument
     * constructor is treated as a compound key.
     */
    private boolean compoundKey = true;
    private boolean stripHTML = false;
    private boolean resolveRelativeURL = false;
    private boolean replaceHTMLEntities = false;
    private boolean trimWhiteSpace = false;
    private boolean nullSessionVariable = false;
    private String regularExpression = null;
    /**
     * -1 marks the sequence and pattern ID as not yet assigned; the three-argument constructor
     * leaves the pattern ID at -1.
     */
    private int sequence = -1;
    private int extractorPatternID = -1;
    private MappingSet mappingSet = null;

    /**
     * Returns a regular expression that can be used to extract the tokens from a string in which they appear.
     */
    public static String REGULAR_EXPRESSION = "~@(.*?)@~";

    /**
     * REGULAR_EXPRESSION compiled; group 1 is the token identifier.
     */
    public static final Pattern REGULAR_EXPRESSION_PATTERN = Pattern.compile(REGULAR_EXPRESSION);

    /**
     * The string sequence that is used as the prefix for begin token delimiters.
     */
    public static String BEGIN_TOKEN_DELIMITER = "~@";

    /**
     * The string sequence that is used as the prefix for end token delimiters.
     */
    public static String END_TOKEN_DELIMITER = "@~";

    /**
     * The string sequence that is used as the literalized prefix for begin token delimiters.
     */
    public static String LITERALIZED_BEGIN_TOKEN_DELIMITER = "\\\\~\\\\@";

    /**
     * The string sequence that is used as the literalized prefix for end token delimiters.
     */
    public static String LITERALIZED_END_TOKEN_DELIMITER = "\\\\@\\\\~";

    /**
     * The regular expression for a required token.
     */
    public static final String REQUIRED_REGULAR_EXPRESSION = "(.+?)";

    /**
     * The regular expression for an optional token.
     */
    public static final String OPTIONAL_REGULAR_EXPRESSION = "(.*?)";

    /**
     * The regular expression for a token that is ignored.
     */
    public static final String IGNORE_REGULAR_EXPRESSION = "(?:.*?)";

    /**
     * The token identifier that is ignored.
     */
    public static final String IGNORE_TOKEN = "IGNORE";

    /**
     * The regular expression that is used to extract the tokens from a pattern string.
     */
    public static String TOKEN_REGULAR_EXPRESSION = BEGIN_TOKEN_DELIMITER + REQUIRED_REGULAR_EXPRESSION +
                                                    END_TOKEN_DELIMITER;

    /**
     * The regular expression that is used to extract the tokens from a literalized pattern string.
     */
    public static String LITERALIZED_TOKEN_REGULAR_EXPRESSION = LITERALIZED_BEGIN_TOKEN_DELIMITER +
                                                                REQUIRED_REGULAR_EXPRESSION +
                                                                LITERALIZED_END_TOKEN_DELIMITER;

    /**
     * Creates a blank token.
     */
    public ExtractorPatternToken()
    {
    }

    /**
     * Creates a token with the specified information.
     */
    public ExtractorPatternToken(String identifier, boolean excludeFromData, int sequence)
    {
        setIdentifier(identifier);
        setExcludeFromData(excludeFromData);
        setSequence(sequence);
    }

    /**
     * Creates a new token with default settings.
     */
    public ExtractorPatternToken(String identifier, int sequence)
    {
        setIdentifier(identifier);
        setSequence(sequence);
    }

    /**
     * Creates a new token for text selected in a pattern. When the character after the selection
     * is a quote, the token gets a regular expression that stops at that quote (e.g. [^"]*), unless
     * the selected text itself holds that quote. Otherwise no regular expression is set.
     */
    public ExtractorPatternToken(String identifier, int sequence, String charBefore, String charAfter, String selectedText)
    {
        this(identifier, sequence);
        if (charAfter != null && (charAfter.equals("\"") || charAfter.equals("'"))
            && (selectedText == null || selectedText.indexOf(charAfter) == -1))
        {
            setRegularExpression("[^" + charAfter + "]*");
        }
    }

    /**
     * Copies every setting of the given token. The mapping set is shared.
     */
    public ExtractorPatternToken(ExtractorPatternToken extractorPatternToken)
    {
        setIdentifier(extractorPatternToken.getIdentifier());
        setExcludeFromData(extractorPatternToken.getExcludeFromData());
        setSequence(extractorPatternToken.getSequence());
        setSaveInSessionVariable(extractorPatternToken.getSaveInSessionVariable());
        setRegularExpression(extractorPatternToken.getRegularExpression());
        setCompoundKey(extractorPatternToken.getCompoundKey());
        setStripHTML(extractorPatternToken.getStripHTML());
        setResolveRelativeURL(extractorPatternToken.getResolveRelativeURL());
        setReplaceHTMLEntities(extractorPatternToken.getReplaceHTMLEntities());
        setTrimWhiteSpace(extractorPatternToken.getTrimWhiteSpace());
        setNullSessionVariable(extractorPatternToken.getNullSessionVariable());
        this.mappingSet = extractorPatternToken.getMappingSet();
    }

    /**
     * Creates a token with the specified information.
     */
    public ExtractorPatternToken(int extractorPatternID, String identifier, boolean excludeFromData, int sequence,
                                 boolean saveInSessionVariable, String regularExpression, boolean compoundKey,
                                 boolean stripHTML, boolean resolveRelativeURL, boolean replaceHTMLEntities,
                                 boolean trimWhiteSpace, boolean nullSessionVariable, int mappingSetID)
    {
        // The pattern ID has only a protected setter, so apart from subclasses this constructor is
        // the one place it is given.
        setExtractorPatternID(extractorPatternID);

        setIdentifier(identifier);
        setExcludeFromData(excludeFromData);
        setSequence(sequence);
        setSaveInSessionVariable(saveInSessionVariable);
        setRegularExpression(regularExpression);
        setCompoundKey(compoundKey);
        setStripHTML(stripHTML);
        setResolveRelativeURL(resolveRelativeURL);
        setReplaceHTMLEntities(replaceHTMLEntities);
        setTrimWhiteSpace(trimWhiteSpace);
        setNullSessionVariable(nullSessionVariable);
        // The set found by ID goes through setMappingSet, so the stored instance may be the
        // manager's object of the same name rather than the one returned here.
        setMappingSet(MappingSetManager.getInstance().getMappingSetByID(mappingSetID));
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public boolean getExcludeFromData()
    {
        return excludeFromData;
    }

    public void setExcludeFromData(boolean excludeFromData)
    {
        this.excludeFromData = excludeFromData;
    }

    /**
     * True for the token that holds the data record of a sub-extractor pattern.
     */
    public boolean isDataRecord()
    {
        return DataRecord.DATARECORD.equals(getIdentifier());
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public int getExtractorPatternID()
    {
        return extractorPatternID;
    }

    /**
     * Protected so callers outside the package cannot move a token to another pattern after
     * construction.
     */
    protected void setExtractorPatternID(int extractorPatternID)
    {
        this.extractorPatternID = extractorPatternID;
    }

    public boolean getSaveInSessionVariable()
    {
        return saveInSessionVariable;
    }

    public void setSaveInSessionVariable(boolean saveInSessionVariable)
    {
        this.saveInSessionVariable = saveInSessionVariable;
    }

    public String getRegularExpression()
    {
        return regularExpression;
    }

    public void setRegularExpression(String regularExpression)
    {
        this.regularExpression = regularExpression;
    }

    /**
     * Returns the number of capturing groups in the token's own regular expression (0 when it has
     * none or it does not compile).
     */
    public int getNumGroups()
    {
        if (regularExpression == null || regularExpression.length() == 0)
        {
            return 0;
        }
        try
        {
            return Pattern.compile(regularExpression).matcher("").groupCount();
        }
        catch (PatternSyntaxException pse)
        {
            return 0;
        }
    }

    public boolean getCompoundKey()
    {
        return compoundKey;
    }

    public void setCompoundKey(boolean compoundKey)
    {
        this.compoundKey = compoundKey;
    }

    public boolean getStripHTML()
    {
        return stripHTML;
    }

    public void setStripHTML(boolean stripHTML)
    {
        this.stripHTML = stripHTML;
    }

    public boolean getResolveRelativeURL()
    {
        return resolveRelativeURL;
    }

    public void setResolveRelativeURL(boolean resolveRelativeURL)
    {
        this.resolveRelativeURL = resolveRelativeURL;
    }

    public boolean getReplaceHTMLEntities()
    {
        return replaceHTMLEntities;
    }

    public void setReplaceHTMLEntities(boolean replaceHTMLEntities)
    {
        this.replaceHTMLEntities = replaceHTMLEntities;
    }

    public boolean getTrimWhiteSpace()
    {
        return trimWhiteSpace;
    }

    public void setTrimWhiteSpace(boolean trimWhiteSpace)
    {
        this.trimWhiteSpace = trimWhiteSpace;
    }

    public boolean getNullSessionVariable()
    {
        return nullSessionVariable;
    }

    public void setNullSessionVariable(boolean nullSessionVariable)
    {
        this.nullSessionVariable = nullSessionVariable;
    }

    public MappingSet getMappingSet()
    {
        return mappingSet;
    }

    /**
     * Registers the mapping set with the manager and uses the managed instance of the same name when there is one.
     */
    public void setMappingSet(MappingSet mappingSet)
    {
        // Registration happens before the lookup by name, so the field ends up holding whatever
        // instance the manager returns for that name. The argument is not necessarily the object
        // kept.
        MappingSetManager.getInstance().addMappingSet(mappingSet);

        // A null set is still handed to the manager, and the field becomes null.
        if (mappingSet != null)
        {
            MappingSet tmpMappingSet = MappingSetManager.getInstance().getMappingSetByName(mappingSet.getName());

            if (tmpMappingSet != null)
            {
                this.mappingSet = tmpMappingSet;
                return;
            }
        }

        // Reached when the argument is null or the manager has no set under its name.
        this.mappingSet = mappingSet;
    }

    protected void save()
    {
        // A set that has no ID yet (e.g. one that came with an imported session) is saved first,
        // so the token is stored with the set's ID.
        if (getMappingSet() != null && getMappingSet().getID() == -1)
        {
            getMappingSet().save();
        }

        // When there is no mapping set, -1 is stored, the same "unassigned" value the ID fields
        // start with.
        BScrapingSession.setExtractorPatternToken(getExtractorPatternID(), getIdentifier(), getExcludeFromData(), getSequence(),
                                                  getSaveInSessionVariable(), getRegularExpression(), getCompoundKey(),
                                                  getStripHTML(), getResolveRelativeURL(), getReplaceHTMLEntities(),
                                                  getTrimWhiteSpace(), getNullSessionVariable(),
                                                  (getMappingSet() == null ? -1 : getMappingSet().getID()));
    }
}
