/*
 * Mapping holds one rule that turns a matching input value into a "to" value, matching by
 * equality, substring or whole-string regular expression, with or without case. mapValue only
 * decides whether the rule applies, and getToValueWithBackReferencesReplaced builds the regex
 * output. compareTo orders mappings by sequence for the sorted set that holds them. save and
 * delete persist the rule through BMapping.
 */
package com.garvotra.scraper;

import com.garvotra.business.BMapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Mapping implements Comparable
{
    public static Logger log = Logger.getLogger(Mapping.class);

    private String fromValue = null;
    private String toValue = null;
    /**
     * These codes are the values of mappingType; mapValue switches on the same numbers 0, 1 and 2
     * as literals.
     */
    public static final int TYPE_EQUALS = 0;
    public static final int TYPE_CONTAINS = 1;
    public static final int TYPE_REGULAR_EXPRESSION = 2;

    public static final String STR_TYPE_EQUALS = "Equals";
    public static final String STR_TYPE_CONTAINS = "Contains";
    public static final String STR_TYPE_REGULAR_EXPRESSION = "Regular Expression";
    
    /**
     * A new mapping is an equals match that ignores case.
     */
    private int mappingType = TYPE_EQUALS;
    private boolean isCaseSensitive = false;
    private int sequence = -1;
    /**
     * -1 marks a mapping not yet stored; save replaces it with the ID BMapping returns.
     */
    private int mappingID = -1;
    private int mappingSetID = -1;

    /**
     * Constructor
     */
    public Mapping()
    {
    }

    /**
     * Constructor
     */
    public Mapping(String toValue)
    {
        setToValue(toValue);
    }

    /**
     * Constructor
     */
    public Mapping(int mappingID, String toValue, String fromValue, int mappingType, boolean isCaseSensitive, int sequence)
    {
        // Set properties
        setID(mappingID);
        setToValue(toValue);
        setFromValue(fromValue);
        setMappingType(mappingType);
        setIsCaseSensitive(isCaseSensitive);
        setSequence(sequence);
    }

    /**
     * Returns the ID of the item.
     */
    public int getID()
    {
        return mappingID;
    }

    private void setID(int mappingID)
    {
        this.mappingID = mappingID;
    }

    public int getMappingSetID()
    {
        return mappingSetID;
    }

    protected void setMappingSetID(int mappingSetID)
    {
        this.mappingSetID = mappingSetID;
    }

    public String getFromValue()
    {
        return fromValue;
    }

    public void setFromValue(String fromValue)
    {
        this.fromValue = fromValue;
    }

    public String getToValue()
    {
        return toValue;
    }

    public void setToValue(String toValue)
    {
        this.toValue = toValue;
    }

    public int getMappingType()
    {
        return mappingType;
    }

    public void setMappingType(int mappingType)
    {
        this.mappingType = mappingType;
    }

    public boolean getIsCaseSensitive()
    {
        return isCaseSensitive;
    }

    public void setIsCaseSensitive(boolean isCaseSensitive)
    {
        this.isCaseSensitive = isCaseSensitive;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    /**
     * Returns true if this mapping matches the value based on the mapping criteria.
     */
    public boolean mapValue(String value)
    {
        // A mapping with no from value, or a null input, never matches.
        if (getFromValue() == null || value == null)
        {
            return false;
        }

        // Perform the proper match
        switch (getMappingType())
        {
            case 0:
                return mapEqualsValue(value);
            case 1:
                return mapContainsValue(value);
            case 2:
                return mapRegularExpressionValue(value);
            default:
                return false;
        }
    }

    /**
     * Returns true if this is an equals match.
     */
    private boolean mapEqualsValue(String value)
    {
        if (!getIsCaseSensitive())
        {
            return (getFromValue().toUpperCase().equals(value.toUpperCase()));
        }

        return getFromValue().equals(value);
    }

    /**
     * Returns true if this is a contains match.
     */
    private boolean mapContainsValue(String value)
    {
        if (!getIsCaseSensitive())
        {
            // Example: from "ab", value "xABy" gives "XABY" containing "AB", so it matches.
            return (value.toUpperCase().indexOf(getFromValue().toUpperCase()) != -1);
        }

        return (value.indexOf(getFromValue()) != -1);
    }

    /**
     * Returns true if this is a regular expression match.
     */
    private boolean mapRegularExpressionValue(String value)
    {
        // An empty value never matches a regex mapping, even a pattern such as ".*" that would
        // accept it.
        if (value.length() < 1)
        {
            return false;
        }

        Matcher matcher = getRegularExpressionMatcher(value);

        if (matcher == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Returning false because the matcher is null.");
            }

            return false;
        }

        // matches() needs the whole value to fit; from "a" does not match "cat".
        return matcher.matches();
    }

    /**
     * For reg exp matchers, this will replace the special back references with their actual values. This does not apply
     * to normal "equals" and "contains" type mappings.
     */
    public String getToValueWithBackReferencesReplaced(String value)
    {
        // If there are no back references, then return the original value
        if (getToValue().indexOf("\\") == -1)
        {
            return getToValue();
        }

        // MappingSet.mapValue calls this only after a regex match, so the value is expected to fit
        // the pattern.
        Matcher matcher = getRegularExpressionMatcher(value);

        // If the value does not fit, the to value is returned with its backslash references
        // untouched.
        if (!matcher.matches())
        {
            return getToValue();
        }

        String replacedValue = getToValue();

        // Each \n in the to value becomes group n. Example: from "(\w+)-(\d+)", to "\2:\1", value
        // "ab-12" gives "12:ab". A group that did not take part becomes empty, and
        // quoteReplacement keeps $ or \ in the captured text literal.
        for (int i = 1; i < matcher.groupCount() + 1; i++)
        {
            replacedValue = replacedValue.replaceAll("\\\\" + i, Matcher.quoteReplacement(matcher.group(i) == null ? "" : matcher.group(i)));
        }

        return replacedValue;
    }

    /**
     * Returns a matcher that can be used against a source value.
     */
    private Matcher getRegularExpressionMatcher(String value)
    {
        // Check for case sensitive matching
        Pattern pattern = null;

        // The pattern is compiled anew on each call; UNICODE_CASE extends case folding beyond
        // ASCII.
        if (!getIsCaseSensitive())
        {
            pattern = Pattern.compile(getFromValue(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        else
        {
            pattern = Pattern.compile(getFromValue());
        }

        return pattern.matcher(value);
    }
    
    /**
     * Compares this Mapping to the specified mapping based on the sequence.
     */
    public int compareTo(Object mapping)
    {
        // Anything that is not a Mapping sorts first. Two mappings with the same sequence compare
        // as equal, so a TreeSet keeps only one of them.
        if (mapping == null || !(mapping instanceof Mapping))
        {
            return -1;
        }

        return (new Integer(getSequence())).compareTo(new Integer(((Mapping) mapping).getSequence()));
    }
    
    /**
     * Returns the specified mapping type as a human friendly String.
     */
    public static String getHumanFriendlyMappingType(int mappingType)
    {
        // Unknown type codes give null.
        switch (mappingType)
        {
            case TYPE_EQUALS:
                return STR_TYPE_EQUALS;
            case TYPE_CONTAINS:
                return STR_TYPE_CONTAINS;
            case TYPE_REGULAR_EXPRESSION:
                return STR_TYPE_REGULAR_EXPRESSION;
            default:
                return null;
        }
    }

    /**
     * Returns the actual mapping type for the specified human friendly mapping type.
     */
    public static int getMappingTypeForHumanFriendlyMapingType(String strMappingType)
    {
        // Reverse of getHumanFriendlyMappingType; null or an unknown label gives -1.
        if (STR_TYPE_EQUALS.equals(strMappingType))
        {
            return TYPE_EQUALS;
        }
        else if (STR_TYPE_CONTAINS.equals(strMappingType))
        {
            return TYPE_CONTAINS;
        }
        else if (STR_TYPE_REGULAR_EXPRESSION.equals(strMappingType))
        {
            return TYPE_REGULAR_EXPRESSION;
        }
        else
        {
            return -1;
        }
    }

    protected void delete()
    {
        // An unsaved mapping has no database row to delete.
        if (getID() == -1)
        {
            return;
        }

        BMapping.deleteMapping(getID());
    }

    protected void save()
    {
        // The returned ID is kept so that later save and delete calls act on the same row.
        setID(BMapping.setMapping(getID(), getMappingSetID(), getToValue(), getFromValue(), getMappingType(), getIsCaseSensitive(), getSequence()));
    }

    public void dumpToLog()
    {
        if (log.isInfoEnabled())
        {
            // The RuntimeException is logged only to print the caller's stack trace.
            log.info("Mapping:", new RuntimeException());
        }

        if (log.isDebugEnabled())
        {
            log.debug("From: " + getFromValue());
        }

        if (log.isDebugEnabled())
        {
            log.debug("To: " + getToValue());
        }

    }
}
