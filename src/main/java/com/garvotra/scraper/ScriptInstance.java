/*
 * Holds one attachment of a script to an owner: the script, a timing code for the point in a
 * scraping or HTTP session where it runs, a sequence that orders it among its siblings, and an
 * enabled flag. The four owner IDs start at -1 and are filled in by the ScriptInstances collection
 * that holds the instance. save() and delete() pass those IDs, together with sequence and timing,
 * to BScrapingSession, so the owner ID must be set before either is called. A static lookup turns
 * a timing code into display text.
 */
package com.garvotra.scraper;

import com.garvotra.business.BScrapingSession;

import org.apache.log4j.Category;

/**
 * <p>Stores information about how and when a script is meant
 * to run.</p>
 */

public class ScriptInstance {
    public static Category log = Category.getInstance(ScriptInstance.class.getName());
    private Script script = null;
    /**
     * Both stay -1 until a constructor or setter assigns them; -1 matches no timing code, so such
     * an instance never runs in processScripts.
     */
    private int sequence = -1;
    private int whenToRun = -1;

    /**
     * Timing codes are only compared with ==, both here and by ScriptInstances, so their numeric
     * order carries no meaning in the shown code.
     */
    public final static int WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS = 10;
    public final static int WHENTORUN_AFTER_SCRAPINGSESSION_ENDS = 20;
    public final static int WHENTORUN_BEFORE_FILE_IS_SCRAPED = 30;
    public final static int WHENTORUN_AFTER_FILE_IS_SCRAPED = 40;
    public final static int WHENTORUN_BEFORE_PATTERN_IS_APPLIED = 50;
    public final static int WHENTORUN_AFTER_PATTERN_IS_APPLIED = 60;
    public final static int WHENTORUN_BEFORE_EACH_PATTERN_APPLICATION = 70;
    public final static int WHENTORUN_AFTER_EACH_PATTERN_APPLICATION = 80;
    public final static int WHENTORUN_ONCE_IF_PATTERN_MATCHES = 85;
    public final static int WHENTORUN_ONCE_IF_NO_MATCHES = 87;
    public final static int WHENTORUN_BEFORE_ALL_HTTPTRANSACTIONS = 90;
    public final static int WHENTORUN_BEFORE_HTTPREQUEST = 100;
    public final static int WHENTORUN_AFTER_HTTPREQUEST = 110;
    public final static int WHENTORUN_BEFORE_HTTPRESPONSE = 120;
    public final static int WHENTORUN_AFTER_HTTPRESPONSE = 130;


    /**
     * -1 means unset. ScriptInstances fills only the owner ID that matches its owner's type, so
     * the other three go to storage as -1.
     */
    private int scriptInstanceID = -1;
    private int scrapingSessionID = -1;
    private int scrapeableFileID = -1;
    private int extractorPatternID = -1;
    private int httpSessionID = -1;
    private boolean enabled = true;

    public ScriptInstance() {

    }

    /**
     * Leaves every ID at -1; ScriptInstances.load builds instances this way and lets
     * addScriptInstance set the owner ID.
     */
    public ScriptInstance(Script script, int whenToRun, int sequence, boolean enabled) {
        setScript(script);
        setWhenToRun(whenToRun);
        setSequence(sequence);
        setEnabled(enabled);
    }

    /**
     * Enabled is not a parameter here, so it keeps its default of true.
     */
    public ScriptInstance(int scriptInstanceID, Script script, int whenToRun, int sequence) {
        setID(scriptInstanceID);
        setScript(script);
        setWhenToRun(whenToRun);
        setSequence(sequence);
    }

    /**
     * Copies the script, timing, sequence and enabled flag. The IDs stay -1 until the copy is
     * added to its owner and saved.
     */
    public ScriptInstance(ScriptInstance scriptInstance) {
        setScript(scriptInstance.getScript());
        setWhenToRun(scriptInstance.getWhenToRun());
        setSequence(scriptInstance.getSequence());
        setEnabled(scriptInstance.isEnabled());
    }

    public int getID() {
        return scriptInstanceID;
    }

    /**
     * Private, so outside this constructor the ID changes only through save().
     */
    private void setID(int scriptInstanceID) {
        this.scriptInstanceID = scriptInstanceID;
    }

    public Script getScript() {
        return script;
    }

    public void setScript(Script script) {
        this.script = script;
    }

    public int getWhenToRun() {
        return whenToRun;
    }

    public void setWhenToRun(int whenToRun) {
        this.whenToRun = whenToRun;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setScrapingSessionID(int scrapingSessionID) {
        this.scrapingSessionID = scrapingSessionID;
    }

    public void setScrapeableFileID(int scrapeableFileID) {
        this.scrapeableFileID = scrapeableFileID;
    }

    public void setExtractorPatternID(int extractorPatternID) {
        this.extractorPatternID = extractorPatternID;
    }
    public void setHTTPSessionID(int httpSessionID) {
        this.httpSessionID = httpSessionID;
    }

    /**
     * Returns null for any value outside the fifteen constants, for example the -1 of a freshly
     * built instance.
     */
    public static String getHumanReadableFormOfWhenToRunValue(int whenToRun) {
        if (whenToRun == WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS) {
            return "Before scraping session begins";
        }
        else if (whenToRun == WHENTORUN_AFTER_SCRAPINGSESSION_ENDS) {
            return "After scraping session ends";
        }
        else if (whenToRun == WHENTORUN_BEFORE_FILE_IS_SCRAPED) {
            return "Before file is scraped";
        }
        else if (whenToRun == WHENTORUN_AFTER_FILE_IS_SCRAPED) {
            return "After file is scraped";
        }
        else if (whenToRun == WHENTORUN_BEFORE_PATTERN_IS_APPLIED) {
            return "Before pattern is applied";
        }
        else if (whenToRun == WHENTORUN_AFTER_PATTERN_IS_APPLIED) {
            return "After pattern is applied";
        }
        else if (whenToRun == WHENTORUN_BEFORE_EACH_PATTERN_APPLICATION) {
            return "Before each pattern application";
        }
        else if (whenToRun == WHENTORUN_AFTER_EACH_PATTERN_APPLICATION) {
            return "After each pattern application";
        }
        else if (whenToRun == WHENTORUN_ONCE_IF_PATTERN_MATCHES) {
            return "Once if pattern matches";
        }
        else if (whenToRun == WHENTORUN_ONCE_IF_NO_MATCHES) {
            return "Once if no matches";
        }
        else if (whenToRun == WHENTORUN_BEFORE_ALL_HTTPTRANSACTIONS) {
            // The text shown for this code speaks of a proxy session rather than of HTTP
            // transactions.
            return "Beginning of proxy session";
        }
        else if (whenToRun == WHENTORUN_BEFORE_HTTPREQUEST) {
            return "Before HTTP request";
        }
        else if (whenToRun == WHENTORUN_AFTER_HTTPREQUEST) {
            return "After HTTP request";
        }
        else if (whenToRun == WHENTORUN_BEFORE_HTTPRESPONSE) {
            return "Before HTTP response";
        }
        else if (whenToRun == WHENTORUN_AFTER_HTTPRESPONSE) {
            return "After HTTP response";
        }
        return null;
    }

    /**
     * If the script has no ID yet, the stored script with the same name lends its ID; if none is
     * found, -1 is sent. The ID returned by storage replaces scriptInstanceID, so a later save
     * passes the ID obtained by the earlier one.
     */
    public void save() {
        if (script.getID() == -1) {
            if (ScriptManager.getScript(script.getName()) != null) {
                script.setID(ScriptManager.getScript(script.getName()).getID());
            }
        }
        scriptInstanceID = BScrapingSession.setScriptInstance(scriptInstanceID, script.getID(), scrapingSessionID, scrapeableFileID, extractorPatternID, httpSessionID, sequence, whenToRun, enabled);
    }

    public void delete() {
        // Only the row of this owner with this instance's sequence and run time is removed.
        BScrapingSession.deleteScriptInstance(scrapingSessionID, scrapeableFileID, extractorPatternID, httpSessionID, sequence, whenToRun);
    }

    /**
    * Implementation of the java one-liner that is automatically generated when
    * someone compiles certain types of code on certain types of compilers.
    */
    static Class class$(String className) {
        // Turns a missing class into NoClassDefFoundError, which is an Error, so callers need no
        // checked-exception handling.
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
