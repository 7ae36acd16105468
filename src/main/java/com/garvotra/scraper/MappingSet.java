package com.garvotra.scraper;

import com.garvotra.business.BMapping;
import com.garvotra.util.DataMain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Ordered by name.
 */
public class MappingSet implements Comparable
{
    public static Logger log = Logger.getLogger(MappingSet.class);

    private int mappingSetID = -1;
    private String name = null;
    /**
     * Sorted by Mapping.compareTo, which uses the sequence. Changing a sequence in place does not
     * re-sort the set.
     */
    private TreeSet mappings = null;
    private HashSet mappingsToBeDeleted = null;

    /**
     * Constructor
     */
    public MappingSet()
    {
    }

    /**
     * Constructor
     */
    public MappingSet(String name)
    {
        setName(name);
    }

    /**
     * Constructor
     */
    public MappingSet(int mappingSetID, String name)
    {
        // Set properties
        setID(mappingSetID);
        setName(name);

        // Load mappings
        loadMappings();
    }


    /**
     * Loads the mappings of this set from the database.
     */
    private void loadMappings()
    {
        // Rows go through addMapping, so the stored sequence column is replaced by 1..n in row
        // order.
        ResultSet rs = BMapping.getMappingsForMappingSet(getID());

        try
        {
            // A null result set leaves the set empty.
            while (rs != null && rs.next())
            {
                addMapping(new Mapping(rs.getInt("mappingid"),
                                       rs.getString("to_value"),
                                       rs.getString("from_value"),
                                       rs.getInt("mapping_type"),
                                       rs.getBoolean("is_case_sensitive"),
                                       rs.getInt("sequence")));
            }
        }
        catch (SQLException se)
        {
            log.error(se.getMessage(), se);
        }
        finally
        {
            // Closed even after an SQLException, which keeps only the rows read before the
            // failure.
            DataMain.closeResultSet(rs);
        }
    }

    /**
     * Returns the ID of the item.
     */
    public int getID()
    {
        return mappingSetID;
    }

    private void setID(int mappingSetID)
    {
        this.mappingSetID = mappingSetID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public TreeSet getMappings()
    {
        if (mappings == null)
        {
            mappings = new TreeSet();
        }

        return mappings;
    }

    public Iterator getMappingsIterator()
    {
        return getMappings().iterator();
    }

    public void addMapping(Mapping mapping)
    {
        // The sequence must be set before insertion, because the TreeSet places the element by it.
        // With 3 mappings, the new one gets 4 and sorts last.
        mapping.setSequence(getNumMappings() + 1);

        getMappings().add(mapping);
    }

    /**
     * Shifts the sequence of every mapping within the given range up or down by one.
     */
    public void resequence(int beginSequence, int endSequence, boolean increaseSequences)
    {
        int increaseDecreaseModifier = (increaseSequences ? 1 : -1);

        Iterator iterator = getMappingsIterator();

        Mapping tmpMapping = null;

        while (iterator.hasNext())
        {
            tmpMapping = ((Mapping) iterator.next());

            // Both bounds are inclusive.
            if (tmpMapping.getSequence() >= beginSequence &&
                tmpMapping.getSequence() <= endSequence)
            {
                tmpMapping.setSequence(tmpMapping.getSequence() + (increaseDecreaseModifier * 1));
            }
        }
    }

    public int getNumMappings()
    {
        return getMappings().size();
    }

    public Mapping getMapping(int index)
    {
        // Sequences start at 1. The lookup is a linear scan by sequence, not by position.
        if (index < 1)
        {
            return null;
        }

        Iterator iterator = getMappingsIterator();

        Mapping tmpMapping = null;

        while (iterator.hasNext())
        {
            tmpMapping = ((Mapping) iterator.next());

            if (tmpMapping.getSequence() == index)
            {
                return tmpMapping;
            }
        }

        return null;
    }

    private HashSet getMappingsToBeDeleted()
    {
        if (mappingsToBeDeleted == null)
        {
            mappingsToBeDeleted = new HashSet();
        }

        return mappingsToBeDeleted;
    }

    public Iterator getMappingsToBeDeletedIterator()
    {
        return getMappingsToBeDeleted().iterator();
    }

    public void addMappingToBeDeleted(Mapping mapping)
    {
        getMappingsToBeDeleted().add(mapping);
    }

    /**
     * Removes the mapping, marks it for deletion and closes the gap in the sequences.
     */
    public void deleteMapping(Mapping mapping)
    {
        // Removal must come before resequencing, because the TreeSet finds the element by its
        // current sequence.
        getMappings().remove(mapping);

        getMappingsToBeDeleted().add(mapping);

        // The upper bound is the count before removal. Deleting sequence 2 of 4 moves 3 and 4 down
        // to 2 and 3.
        resequence(mapping.getSequence(), getNumMappings() + 1, false);
    }

    /**
     * Sequences the mappings.
     */
    private void resequenceMappings()
    {
        int tmpSequence = 0;

        Iterator iterator = getMappingsIterator();

        Mapping tmpMapping = null;

        while (iterator.hasNext())
        {
            tmpMapping = (Mapping) iterator.next();
            tmpMapping.setSequence(tmpSequence);

            tmpSequence++;
        }
    }


    public String toString()
    {
        return getName();
    }

    /**
     * Looks for a mapping that maps the specified value. If a mapping maps the value, then the TO value or the "TO"
     * value of the regex back reference for the value will be returned. If no mapping maps the value, then the value
     * will be returned.
     */
    public String mapValue(String value)
    {
        // The first match in sequence order wins. With no match, the input is returned unchanged,
        // including null.
        Iterator iterator = getMappingsIterator();

        Mapping tmpMapping = null;

        while (iterator.hasNext())
        {
            tmpMapping = ((Mapping) iterator.next());

            // If we have a matched mapping
            if (tmpMapping.mapValue(value))
            {
                // For regular expression matches, we have to replace the backreferences with the actual values
                if (tmpMapping.getMappingType() == Mapping.TYPE_REGULAR_EXPRESSION)
                {
                    return tmpMapping.getToValueWithBackReferencesReplaced(value);
                }
                else
                {
                    // Otherwise we just return the "TO" value
                    return tmpMapping.getToValue();
                }
            }
        }

        return value;
    }

    /**
     * Compares this mapping set to the specified mapping set based on the name.
     */
    public int compareTo(Object mappingSet)
    {
        if (mappingSet == null ||
            ((MappingSet) mappingSet).getName() == null ||
            getName() == null)
        {
            // A null argument or a missing name sorts this set first.
            return -1;
        }

        return getName().compareTo(((MappingSet) mappingSet).getName());
    }

    /**
     * Deletes this mapping set and all of its mappings.
     */
    public void delete()
    {
        Iterator iterator = getMappingsIterator();
        Mapping tmpMapping = null;

        while (iterator.hasNext())
        {
            tmpMapping = (Mapping) iterator.next();
            // Mappings with ID -1 are skipped inside Mapping.delete.
            tmpMapping.delete();
        }

        BMapping.deleteMappingSet(getID());
    }

    /**
     * Saves the mapping set and its mappings, and deletes the mappings marked for deletion.
     */
    public void save()
    {
        // Save the actual set
        setID(BMapping.setMappingSet(getID(), getName()));

        // Save the mappings
        Iterator iterator = getMappingsIterator();
        Mapping tmpMapping = null;

        while (iterator.hasNext())
        {
            tmpMapping = (Mapping) iterator.next();
            // The set's ID is assigned above before this, so the mappings of a newly saved set get
            // its new ID.
            tmpMapping.setMappingSetID(getID());
            tmpMapping.save();
        }

        // Delete any mappings that are waiting to be deleted
        iterator = getMappingsToBeDeletedIterator();
        tmpMapping = null;

        while (iterator.hasNext())
        {
            tmpMapping = (Mapping) iterator.next();
            // Mappings that were removed before ever being saved have ID -1 and are skipped.
            tmpMapping.delete();
        }
    }
}
