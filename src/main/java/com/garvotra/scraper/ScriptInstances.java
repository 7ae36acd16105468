/*
 * Keeps the set of ScriptInstance objects attached to one owner (a scraping session, scrapeable
 * file, extractor pattern or HTTP session) and moves them between memory and BScrapingSession
 * storage. load() fills the set once from the rows for the owner's ID. save() deletes all of the
 * owner's stored rows and writes the current set back. processScripts() runs the enabled instances
 * for one timing in sequence order. Most methods branch on the owner's type to choose which of the
 * four ID slots carries the owner's ID, and removeScriptInstance closes the gap it leaves in the
 * sequence numbers.
 */
package com.garvotra.scraper;

import com.garvotra.business.BScrapingSession;
import com.garvotra.common.Notifiable;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.util.KeyValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComboBox;

import org.apache.log4j.Category;

/**
 * <p>A series of scripts associated with a given thing,
 * such as a {@link com.garvotra.scraper.ScrapingSession | ScrapingSession},
 * a {@link com.garvotra.scraper.ScrapeableFile | ScrapeableFile} or
 * a {@link com.garvotra.scraper.ExtractorPattern | ExtractorPattern}.  A
 * script represents some sort of arbitrary code that's meant to be executed
 * while a {@link com.garvotra.scraper.ScrapingSession | ScrapingSession}
 * is in progress.</p>
 * @see com.garvotra.scraper.ExtractorPattern | ExtractorPattern
 * @see com.garvotra.scraper.ScrapeableFile | ScrapeableFile
 * @see com.garvotra.scraper.ScrapingSession | ScrapingSession
 */

public class ScriptInstances {
    public static Category log = Category.getInstance(ScriptInstances.class.getName());
    /**
     * ScriptInstance defines no equals or hashCode, so membership is by identity and two instances
     * with equal fields both stay in the set.
     */
    private HashSet hsScriptInstances = new HashSet();
    private Notifiable notifiable = null;
    private ScriptInstancesContainer owner = null;
    private String ownerName = null;
    private String ownerType = null;
    /**
     * Guards load(); only reset() turns it back to false.
     */
    private boolean isLoaded = false;

    public ScriptInstances() {

    }

    /**
     * Only the owner is stored here; ownerName and ownerType stay null unless setOwner or their
     * setters are called.
     */
    public ScriptInstances(ScriptInstancesContainer owner) {
        this.owner = owner;
    }

    /**
     * HashSet.clone is shallow, so both collections share the same ScriptInstance objects and a
     * sequence change in one shows in the other. When the source has no notifiable, the copy
     * stores a new default one. isLoaded starts false.
     */
    public ScriptInstances(ScriptInstances scriptInstances) {
        setOwner((ScriptInstancesContainer)scriptInstances.getOwner());
        setNotifiable(scriptInstances.getNotifiable());
        setScriptInstances((HashSet)scriptInstances.getScriptInstances().clone());
    }

    public Object getOwner() {
        return owner;
    }

    public void setOwner(ScriptInstancesContainer owner) {
        this.owner = owner;
        ownerName = owner.getName();
        // Compares exact classes, unlike the instanceof checks elsewhere, so a subclass of these
        // owners leaves ownerType unchanged. A null owner fails one line earlier, when getName()
        // is called.
        if (owner.getClass() == class$("com.garvotra.scraper.ExtractorPattern")) {
            ownerType = "ExtractorPattern";
        }
        else if (owner.getClass() == class$("com.garvotra.scraper.ScrapeableFile")) {
            ownerType = "ScrapeableFile";
        }
        else if (owner.getClass() == class$("com.garvotra.scraper.ScrapingSession")) {
            ownerType = "ScrapingSession";
        }
        else if (owner.getClass() == class$("com.garvotra.httpeek.HTTPSession")) {
            ownerType = "HTTPSession";
        }
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    /**
     * Stamps the owner's current ID into the matching slot. save() stamps it again before writing,
     * so an owner ID that changes after adding is still picked up.
     */
    public void addScriptInstance(ScriptInstance scriptInstance) {
        if (owner instanceof ScrapingSession) {
            scriptInstance.setScrapingSessionID(((ScrapingSession)owner).getID());
        }
        else if (owner instanceof ScrapeableFile) {
            scriptInstance.setScrapeableFileID(((ScrapeableFile)owner).getID());
        }
        else if (owner instanceof ExtractorPattern) {
            scriptInstance.setExtractorPatternID(((ExtractorPattern)owner).getID());
        }
        else if (owner instanceof HTTPSession) {
            scriptInstance.setHTTPSessionID(((HTTPSession)owner).getID());
        }

        hsScriptInstances.add(scriptInstance);
    }

    /**
     * Takes the first instance found with this sequence (in hash order when several share it). The
     * break right after remove keeps the iterator from advancing over a modified set. Higher
     * sequences then shift down by one, even if nothing matched.
     */
    public void removeScriptInstance(int sequence) {
        ScriptInstance tmpScriptInstance = null;
        for (Iterator i = hsScriptInstances.iterator();i.hasNext();) {
            tmpScriptInstance = (ScriptInstance)i.next();
            if (tmpScriptInstance.getSequence() == sequence) {
                hsScriptInstances.remove(tmpScriptInstance);
                break;
            }
        }
        resequence(sequence, false);
    }

    /**
     * Changes only sequences strictly greater than the argument. For example, removing 2 from
     * 1,2,3,4 leaves 1,3,4, and resequence(2, false) turns that into 1,2,3. resequence(2, true) on
     * 1,2,3,4 gives 1,2,4,5, which frees 3.
     */
    public void resequence(int sequence, boolean increaseSequences) {
        ScriptInstance tmpScriptInstance = null;
        int increaseDecreaseModifier = ((increaseSequences == true)? 1: -1);
        for (Iterator i = hsScriptInstances.iterator();i.hasNext();) {
            tmpScriptInstance = (ScriptInstance)i.next();
            if (tmpScriptInstance.getSequence() > sequence) {
                tmpScriptInstance.setSequence(tmpScriptInstance.getSequence() + (increaseDecreaseModifier * 1));
            }
        }
    }

    /**
     * Returns the first match in hash order, or null when no instance has this sequence.
     */
    public ScriptInstance getScriptInstance(int sequence) {
        ScriptInstance tmpScriptInstance = null;
        for (Iterator i = hsScriptInstances.iterator();i.hasNext();) {
            tmpScriptInstance = (ScriptInstance)i.next();
            if (tmpScriptInstance.getSequence() == sequence) {
                return tmpScriptInstance;
            }
        }
        return null;
    }

    /**
     * Returns the live set, so changes made through it change this collection.
     */
    public HashSet getScriptInstances() {
        return hsScriptInstances;
    }

    public Iterator getScriptInstacesIterator() {
        return hsScriptInstances.iterator();
    }

    public int getNumScriptInstances() {
        return hsScriptInstances.size();
    }

    public void setScriptInstances(HashSet hsScriptInstances) {
        this.hsScriptInstances = hsScriptInstances;
    }

    public int getTotalScriptInstances() {
        return hsScriptInstances.size();
    }

    /**
     * Without a set notifiable, each call creates a new ScrapingSessionNotifiableImpl and does not
     * keep it.
     */
    private Notifiable getNotifiable() {
        if (notifiable == null) {
            return new ScrapingSessionNotifiableImpl();
        }
        return notifiable;
    }

    public void setNotifiable(Notifiable notifiable) {
        this.notifiable = notifiable;
    }

    /**
     * Each item pairs display text with its timing code. Extractor patterns are offered before and
     * after the pattern, after each application, once if it matches and once if nothing matches.
     * An owner of any other type gets an empty box.
     */
    public JComboBox getValidWhenToRunValuesAsComboBox() {
        JComboBox cmbWhenToRunValues = new JComboBox();
        if (owner instanceof ScrapingSession) {
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS), ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_AFTER_SCRAPINGSESSION_ENDS), ScriptInstance.WHENTORUN_AFTER_SCRAPINGSESSION_ENDS));
        }
        else if (owner instanceof ScrapeableFile) {
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_BEFORE_FILE_IS_SCRAPED), ScriptInstance.WHENTORUN_BEFORE_FILE_IS_SCRAPED));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_AFTER_FILE_IS_SCRAPED), ScriptInstance.WHENTORUN_AFTER_FILE_IS_SCRAPED));
        }
        else if (owner instanceof ExtractorPattern) {
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_BEFORE_PATTERN_IS_APPLIED), ScriptInstance.WHENTORUN_BEFORE_PATTERN_IS_APPLIED));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_AFTER_PATTERN_IS_APPLIED), ScriptInstance.WHENTORUN_AFTER_PATTERN_IS_APPLIED));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_AFTER_EACH_PATTERN_APPLICATION), ScriptInstance.WHENTORUN_AFTER_EACH_PATTERN_APPLICATION));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_ONCE_IF_PATTERN_MATCHES), ScriptInstance.WHENTORUN_ONCE_IF_PATTERN_MATCHES));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_ONCE_IF_NO_MATCHES), ScriptInstance.WHENTORUN_ONCE_IF_NO_MATCHES));
        }
        else if (owner instanceof HTTPSession) {
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_BEFORE_ALL_HTTPTRANSACTIONS), ScriptInstance.WHENTORUN_BEFORE_ALL_HTTPTRANSACTIONS));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_BEFORE_HTTPREQUEST), ScriptInstance.WHENTORUN_BEFORE_HTTPREQUEST));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_AFTER_HTTPREQUEST), ScriptInstance.WHENTORUN_AFTER_HTTPREQUEST));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_BEFORE_HTTPRESPONSE), ScriptInstance.WHENTORUN_BEFORE_HTTPRESPONSE));
            cmbWhenToRunValues.addItem(new KeyValue(ScriptInstance.getHumanReadableFormOfWhenToRunValue(ScriptInstance.WHENTORUN_AFTER_HTTPRESPONSE), ScriptInstance.WHENTORUN_AFTER_HTTPRESPONSE));
        }
        return cmbWhenToRunValues;
    }

    /**
     * HTTP sessions and any other owner get -1, which the display lookup maps to null.
     */
    public int getDefaultWhenToRunValue() {
        if (owner instanceof ScrapingSession) {
            return ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS;
        }
        else if (owner instanceof ScrapeableFile) {
            return ScriptInstance.WHENTORUN_BEFORE_FILE_IS_SCRAPED;
        }
        else if (owner instanceof ExtractorPattern) {
            return ScriptInstance.WHENTORUN_BEFORE_PATTERN_IS_APPLIED;
        }
        return -1;
    }

    /**
     * Deleting first ensures rows for instances removed from the set do not survive. Each
     * remaining instance is then written again. For an owner of no listed type nothing is deleted,
     * but the instances are still saved.
     */
    public void save() {
        ScriptInstance tmpScriptInstance = null;
        if (owner instanceof ScrapingSession) {
            BScrapingSession.deleteScriptInstances(owner.getID(), -1, -1, -1);
        }
        else if (owner instanceof ScrapeableFile) {
            BScrapingSession.deleteScriptInstances(-1, owner.getID(), -1, -1);
        }
        else if (owner instanceof ExtractorPattern) {
            BScrapingSession.deleteScriptInstances(-1, -1, owner.getID(), -1);
        }
        else if (owner instanceof HTTPSession) {
            BScrapingSession.deleteScriptInstances(-1, -1, -1, owner.getID());
        }

        for (Iterator i = hsScriptInstances.iterator();i.hasNext();) {
            tmpScriptInstance = (ScriptInstance)i.next();
            if (owner instanceof ScrapingSession) {
                tmpScriptInstance.setScrapingSessionID(owner.getID());
            }
            else if (owner instanceof ScrapeableFile) {
                tmpScriptInstance.setScrapeableFileID(owner.getID());
            }
            else if (owner instanceof ExtractorPattern) {
                tmpScriptInstance.setExtractorPatternID(owner.getID());
            }
            else if (owner instanceof HTTPSession) {
                tmpScriptInstance.setHTTPSessionID(owner.getID());
            }
            tmpScriptInstance.save();
        }
    }

    /**
     * Each instance deletes its own row by owner IDs, sequence and timing; the in-memory set is
     * not cleared.
     */
    public void delete() {
        for (Iterator i = hsScriptInstances.iterator();i.hasNext();) {
            ((ScriptInstance)i.next()).delete();
        }
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    private void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    /**
     * Does nothing once loaded. The flag is set even when no rows came back. An SQLException makes
     * the load fail rather than keep a partial set that a later save would write back.
     */
    public void load() {
        if (isLoaded() == true) {
            return;
        }
        // rs stays null for an owner of no listed type; the loop's null check then ends the load
        // with an empty set still marked as loaded.
        ResultSet rs = null;
        if (owner instanceof ScrapingSession) {
            rs = BScrapingSession.getScriptInstances(owner.getID(), -1, -1, -1);
        }
        else if (owner instanceof ScrapeableFile) {
            rs = BScrapingSession.getScriptInstances(-1, owner.getID(), -1, -1);
        }
        else if (owner instanceof ExtractorPattern) {
            rs = BScrapingSession.getScriptInstances(-1, -1, owner.getID(), -1);
        }
        else if (owner instanceof HTTPSession) {
            rs = BScrapingSession.getScriptInstances(-1, -1, -1, owner.getID());
        }

        try {
            while (rs != null && rs.next()) {
                // Each row becomes an instance with ID -1 whose script is looked up by its stored
                // ID; addScriptInstance then fills the owner ID.
                addScriptInstance(new ScriptInstance(ScriptManager.getScript(rs.getInt("scriptid")), rs.getInt("whentorun"), rs.getInt("sequence"), rs.getBoolean("enabled")));
            }
        }
        catch (SQLException se) {
            log.error(se.getMessage());
            // The exception is rethrown before setLoaded, so the flag stays false and a later
            // load() tries again.
            throw new RuntimeException(se);
        }
        setLoaded(true);
    }

    /**
     * Clearing the set and the flag lets the next load() read storage again; the notifiable falls
     * back to the default.
     */
    public void reset() {
        hsScriptInstances.clear();
        isLoaded = false;
        notifiable = null;
    }

    /**
     * Runs instances in sequence order (gaps or duplicates in the sequences are tolerated).
     * Only instances whose timing matches whenToRun are considered.
     */
    public void processScripts(int whenToRun, ScriptContext scriptContext) throws ScriptException {
        ScriptInstance tmpScriptInstance = null;
        // Sorts a copy, so the set itself is untouched. The sort is stable but its input comes in
        // hash order, so instances with equal sequences run in no fixed order.
        ArrayList sortedScriptInstances = new ArrayList(hsScriptInstances);
        Collections.sort(sortedScriptInstances, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Orders by ascending sequence; for example 3,1,2 runs as 1,2,3.
                return ((ScriptInstance)o1).getSequence() - ((ScriptInstance)o2).getSequence();
            }
        });
        for (Iterator i = sortedScriptInstances.iterator();i.hasNext();) {
            tmpScriptInstance = (ScriptInstance)i.next();
            if (tmpScriptInstance.isEnabled() == true && tmpScriptInstance.getWhenToRun() == whenToRun) {
                // The script is fetched again from ScriptManager by name, so the instance's own
                // Script supplies only the name; when no script of that name is found, the
                // instance is skipped without a log entry.
                scriptContext.setScript(ScriptManager.getScript(tmpScriptInstance.getScript().getName()));
                if (scriptContext != null && scriptContext.getScript() != null) {
                    getNotifiable().log("Processing script: \"" + scriptContext.getScript().getName() + "\"");
                    // A ScriptException from process() is not caught, so it stops the scripts that
                    // remain.
                    scriptContext.process();
                }
            }
            else if (tmpScriptInstance.isEnabled() == false && tmpScriptInstance.getWhenToRun() == whenToRun) {
                // Only disabled instances with the requested timing are logged; instances with
                // other timings are ignored silently.
                getNotifiable().log("Skipping the following script because it's disabled: \"" + tmpScriptInstance.getScript().getName() + "\"");
            }
        }
    }

    /**
    * Implementation of the java one-liner that is automatically generated when
    * someone compiles certain types of code on certain types of compilers.
    */
    static Class class$(String className) {
        // Same as the helper in ScriptInstance; setOwner calls this copy to get the owner classes
        // it compares against.
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
