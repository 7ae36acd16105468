package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.model.Folder;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;
import com.garvotra.view.ViewUtil;

import java.io.File;
import java.io.FileReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComboBox;

import org.apache.log4j.Category;

/**
 * Container for easy access and management of all of the scripts.
 * 
 */
public class ScriptManager {

    /**
     * Shared by every caller; all members are static, so there is one script cache per class
     * loader.
     */
    public static Category log = Category.getInstance(ScriptManager.class
            .getName());

    /**
     * Null means "not loaded yet"; loadScripts() fills it once and it is never reset to null
     * afterwards.
     */
    private static HashSet hsScripts = null;

    /**
     * Runs the scripts (see ScriptContext.process). Unbounded, because a script waits for the
     * scripts it starts (session.executeScript) on threads of this same pool.
     */
    private static ExecutorService executorService = null;

    /**
     * The combo box of all scripts offered in the workbench; rebuilt by generateScriptsComboBox.
     */
    private static JComboBox cmbScripts = null;

    /**
     * Returns the executor service on which scripts run.
     */
    public static synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    /**
     * Returns the Script corresponding to scriptID, null if none found.
     * 
     * @param scriptID the id of the script to return
     * @return the Script corresponding to scriptID, null if non found
     */
    public static Script getScript(int scriptID) {

        // Linear scan, and the first script whose ID matches wins.
        Script tmpScript = null;

        Iterator iterator = getScripts().iterator();
        while (iterator.hasNext()) {
            tmpScript = (Script) iterator.next();
            if (tmpScript.getID() == scriptID) {
                return tmpScript;
            }
        }
        return null;
    }

    /**
     * Returns the Script corresponding to scriptName, null if none found.
     * 
     * @param scriptName the name of the script to return
     * @return the Script corresponding to scriptName, null if non found
     */
    public static Script getScript(String scriptName) {

        loadScripts();

        Script tmpScript = null;

        // Names act as the lookup key throughout this class; the first script with an equal name
        // is returned.
        Iterator iterator = getScripts().iterator();
        while (iterator.hasNext()) {
            tmpScript = (Script) iterator.next();
            if (tmpScript.getName().equals(scriptName)) {
                return tmpScript;
            }
        }
        return null;
    }

    /**
     * Returns the HashSet of all of the Scripts in the database.
     * 
     * @return a HashSet of all of the Scripts in the database
     */
    public static HashSet getScripts() {

        loadScripts();

        return hsScripts;
    }

    /**
     * Returns the number of Scripts in this container.
     * 
     * @return the number of Scripts in this container
     */
    public static int getNumScripts() {
        return getScripts().size();
    }

    /**
     * Returns the HashSet of all of the Scripts in the database as a sorted
     * TreeSet.
     * 
     * @return a TreeSet of the Scripts in the database
     */
    public static synchronized TreeSet getScriptsAsTreeSet() {
        // A fresh sorted copy is built on every call, so ordering follows Script's natural
        // ordering and costs O(n log n) each time.
        TreeSet tsScripts = new TreeSet(getScripts());
        return tsScripts;
    }

    /**
     * Returns the Script found at the index n in the sorted list of Scripts,
     * or null if the index n is out of range
     * (n < 0 || n > getNumScripts() - 1).
     * 
     * @param sequence the index in this container to return
     * @return the Script located at the sequence, null if out of range
     */
    public static synchronized Script getScriptBySequence(int sequence) {

        // Bounds are checked against the HashSet size. Scripts that compare equal collapse into
        // one entry in the TreeSet, so an index near the end can still fall through to the final
        // null.
        if (sequence < 0 || sequence > getNumScripts() - 1) {
            return null;
        }

        int i = 0;
        Script tmpScript = null;

        Iterator iterator = getScriptsAsTreeSet().iterator();

        while (iterator.hasNext()) {
            tmpScript = (Script) iterator.next();
            if (i == sequence) {
                return tmpScript;
            }
            i++;
        }

        return null;
    }

    /**
     * Adds this script to the HashSet of scripts.
     * 
     * @param script the script to add
     */
    protected static void addScript(Script script) {
        // HashSet.add ignores a script equal to one already held, so adding a duplicate leaves the
        // set unchanged.
        getScripts().add(script);
    }

    /**
     * Loads all of the Scripts from the database into a global HashSet. Will
     * only load Scripts if the HashSet does not already exist.
     * 
     */
    public static void loadScripts() {

        // Don't load the Scripts from the database if we have
        // already obtained them (if the HashSet is not null).
        if (hsScripts != null) {
            return;
        }

        // The set is assigned before any rows are read. After any return, including the
        // SQLException path, later calls keep whatever rows were read and never query again.
        hsScripts = new HashSet();

        ResultSet rs = BScrapingSession.getAllScripts();

        try {
            // A null ResultSet leaves an empty but loaded cache.
            while ((rs != null) && rs.next()) {
                hsScripts.add(new Script(rs.getInt("scriptid"), rs
                        .getString("name"), rs.getString("scripttext"), rs
                        .getString("language"), rs.getInt("folderid"), rs
                        .getBoolean("overwrite_on_import")));
            }
        } catch (SQLException se) {
            log.error(se.getMessage());
            return;
        } finally {
            // Runs on both the normal and the error path, so the ResultSet is always handed back
            // for closing.
            DataMain.closeResultSet(rs);
        }
    }

    /**
     * Returns the Script given the name of the script and a HashSet to look
     * through, or null if non is found.
     * 
     * <p>
     * <b>Note:</b> The HashSet must consist of Scripts.
     * </p>
     * 
     * @param scriptName the name of the Script to return
     * @param scripts the HashSet to look through (Must consist of Scripts)
     * @return the Script with name scriptName or null if none found
     */
    private Script getScriptByName(String scriptName, HashSet scripts) {
        loadScripts();

        Script tmpScript = null;

        Iterator iterator = scripts.iterator();
        while (iterator.hasNext()) {
            tmpScript = (Script) iterator.next();
            if (tmpScript.getName().equals(scriptName)) {
                return tmpScript;
            }
        }
        return null;
    }

    /**
     * Deletes from the container scriptInstances all references to the Script
     * script.
     * 
     * @param scriptInstances the container for the ScriptInstances
     * @param script the Script to remove
     */
    public static void removeScriptInstances(ScriptInstances scriptInstances,
            Script script) {

        if ((scriptInstances.getScriptInstances() == null) || (script == null)) {
            return;
        }

        ScriptInstance tmpScriptInstance = null;
        // Matches are collected first and removed in a second pass, so the collection is not
        // changed while it is being iterated.
        HashSet scriptInstancesToRemove = new HashSet();

        // ////////////////////////////////////
        // Remove the Script from the container scriptInstances.
        // ////////////////////////////////////
        Iterator iterator = scriptInstances.getScriptInstances().iterator();
        while (iterator.hasNext()) {

            tmpScriptInstance = (ScriptInstance) iterator.next();

            if (tmpScriptInstance.getScript() == null) {
                continue;
            }

            if (tmpScriptInstance.getScript().getName() == null) {
                continue;
            }

            // Instances are matched by script name, not object identity, so copies of the script
            // with the same name are removed too.
            if (tmpScriptInstance.getScript().getName().equals(script.getName())) {

                scriptInstancesToRemove.add(tmpScriptInstance);
            }
        }

        Iterator iterator1 = scriptInstancesToRemove.iterator();

        // Remove the superfluous ScriptInstances
        while (iterator1.hasNext()) {
            // Removal goes by the instance's sequence, not by object.
            scriptInstances.removeScriptInstance(((ScriptInstance) iterator1
                    .next()).getSequence());
        }

        // Saves only when something was actually removed.
        if (scriptInstancesToRemove.size() > 0) {
            // Save the ScriptInstances because they have been updated
            scriptInstances.save();
        }
    }

    /**
     * Deletes all references to the Script script and finally removes the
     * Script script from the ScriptManager.
     * 
     * @param script the Script to delete
     */
    public static void removeScript(Script script) {

        ScrapingSession tmpScrapingSession = null;
        ScrapeableFile tmpScrapeableFile = null;
        Iterator iteratorSS = null;
        Iterator iteratorSF = null;
        Iterator iteratorEP = null;

        // Every session, scrapeable file and extractor pattern is visited, so no instance of the
        // script is left behind before it leaves the manager.
        iteratorSS = ScrapingSessionManager.getInstance()
                .getScrapingSessionsIterator();

        while (iteratorSS.hasNext()) {

            tmpScrapingSession = (ScrapingSession) iteratorSS.next();

            // ////////////////////////////////////
            // Remove the Script from the container
            // scriptInstances for this scrapingSession.
            // ////////////////////////////////////
            removeScriptInstances(tmpScrapingSession.getScriptInstances(),
                    script);

            iteratorSF = tmpScrapingSession.getScrapeableFilesIterator();

            while (iteratorSF.hasNext()) {

                tmpScrapeableFile = (ScrapeableFile) iteratorSF.next();

                // ////////////////////////////////////
                // Remove the Script from the container
                // scriptInstances for this ScrapeableFile.
                // ////////////////////////////////////
                removeScriptInstances(tmpScrapeableFile.getScriptInstances(),
                        script);

                iteratorEP = tmpScrapeableFile.getExtractorPatternsIterator();

                while (iteratorEP.hasNext()) {

                    // ////////////////////////////////////
                    // Remove the Script from the container
                    // scriptInstances for this ExtractorPattern.
                    // ////////////////////////////////////
                    removeScriptInstances(
                            ((ExtractorPattern) iteratorEP.next())
                                    .getScriptInstances(), script);
                }
            }
        }

        Script tmpScript = null;
        Iterator iterator = getScripts().iterator();

        while (iterator.hasNext()) {

            tmpScript = (Script) iterator.next();

            // At most one script is removed. The break is needed because removing from the HashSet
            // and then continuing this iterator would throw ConcurrentModificationException.
            if (tmpScript.getName().equals(script.getName())) {
                getScripts().remove(tmpScript);
                break;
            }

        }
    }

    /**
     * Commits the scriptText of all of the scripts in the ScriptManager.
     * 
     */
    public static void saveScripts() {
        Iterator iterator = getScripts().iterator();

        while (iterator.hasNext()) {
            ((Script) iterator.next()).save();
        }
    }

    /**
     * Simply replaces the script with name script's name value with script.
     * 
     * @param script the script to update
     */
    public static synchronized void replaceScript(Script script) {
        Script tmpScript = null;

        Iterator iterator = getScripts().iterator();

        while (iterator.hasNext()) {

            tmpScript = (Script) iterator.next();

            // Only the first same-named script is updated, and only its text and language; its ID
            // stays as it was.
            if (tmpScript.getName().equals(script.getName())) {
                tmpScript.setScriptText(script.getScriptText());
                tmpScript.setLanguage(script.getLanguage());
                break;
            }

        }
    }

    /**
     * Imports Scripts from specific folders via the hot swap feature.
     * 
     */
    public static synchronized void hotSwapScriptsFromFiles() {
        // Every listed file is consumed: it is deleted in the finally block whether or not its
        // import succeeded.
        HashSet importableScripts = General.getImportableFiles(Script.class);
        File importableScript = null;
        Script newScript = null;
        FileReader reader = null;
        boolean importOccurred = false;

        Iterator iterator = importableScripts.iterator();

        while (iterator.hasNext()) {
            // Set for each file found, not each successful import, so saveScripts() runs whenever
            // at least one file was present.
            importOccurred = true;
            importableScript = (File) iterator.next();
            newScript = null;

            try {
                reader = new FileReader(importableScript);

                newScript = Script.unmarshalScript(reader);

                hotSwapScript(newScript);

            } catch (Exception e) {
                // Uses the script's name once unmarshalling succeeded, and the file name
                // otherwise.
                log
                        .error("While attempting to import the script \""
                                + (newScript != null ? newScript.getName()
                                        : importableScript.getName())
                                + "\" the following error occurred: "
                                + e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ce) {
                        log.error(ce.getMessage());
                    }
                    reader = null;
                }
                importableScript.delete();
            }
        }

        if (importOccurred) {
            // Save the hot swapped scripts
            saveScripts();
        }
    }

    /**
     * Imports all of the Scripts from the database and hot swaps them if they
     * already exist in the system.
     * 
     */
    public static void hotSwapScriptsFromDatabase() {

        // Unlike loadScripts(), this always queries. Existing scripts keep their ID and only take
        // the row's text and language; unknown names are added.
        ResultSet rs = BScrapingSession.getAllScripts();

        try {
            while ((rs != null) && rs.next()) {
                hotSwapScript(new Script(rs.getInt("scriptid"), rs
                        .getString("name"), rs.getString("scripttext"), rs
                        .getString("language"), rs.getInt("folderid"), rs
                        .getBoolean("overwrite_on_import")));
            }
        } catch (SQLException se) {
            log.error(se.getMessage());
            return;
        } finally {
            DataMain.closeResultSet(rs);
        }
    }

    /**
     * Replaces or adds the script to the ScriptManager.
     * 
     * @param script the script to hot swap
     */
    private static void hotSwapScript(Script script) {

        // The name decides between replace and add; this also triggers the lazy load if the cache
        // is still empty.
        if (getScript(script.getName()) != null) {
            replaceScript(script);
        } else {
            addScript(script);
        }
    }

    /**
     * Takes the scriptInstances listed in the scrapingSession (and thereby any
     * attached ScrapeableFiles or ExtractorPatterns) and extracts a HashSet of
     * all of the referenced Scripts associated with them. The HashSet consists
     * of Script objects.
     * 
     * @param scrapingSession the ScrapingSession to get ScriptManager Scripts
     *        from
     * @return a HashSet of of referenced Scripts associated with
     *         scrapingSession
     */
    public static HashSet extractInvokedScriptsFromScrapingSession(
            ScrapingSession scrapingSession) {

        Iterator iteratorSF = null;
        Iterator iteratorEP = null;
        ScrapeableFile tmpScrapeableFile = null;
        ExtractorPattern tmpExtractorPattern = null;

        HashSet scripts = new HashSet();

        // ////////////////////////////////////
        // Extract the Scripts from the scriptInstances for
        // this scrapingSession.
        // ////////////////////////////////////
        scrapingSession.getScriptInstances().setOwner(scrapingSession);
        aggregateScriptsForScriptInstances(
                scrapingSession.getScriptInstances(), scripts);

        iteratorSF = scrapingSession.getScrapeableFilesIterator();

        while (iteratorSF.hasNext()) {

            tmpScrapeableFile = (ScrapeableFile) iteratorSF.next();

            // ////////////////////////////////////
            // Extract the Scripts from the scriptInstances for
            // this ScrapeableFile.
            // ////////////////////////////////////
            tmpScrapeableFile.getScriptInstances().setOwner(tmpScrapeableFile);
            aggregateScriptsForScriptInstances(tmpScrapeableFile
                    .getScriptInstances(), scripts);

            tmpScrapeableFile.setScrapingSession(scrapingSession);

            iteratorEP = tmpScrapeableFile.getExtractorPatternsIterator();

            while (iteratorEP.hasNext()) {

                tmpExtractorPattern = (ExtractorPattern) iteratorEP.next();

                // ////////////////////////////////////
                // Extract the Scripts from the scriptInstances for
                // this ExtractorPattern.
                // ////////////////////////////////////
                tmpExtractorPattern.getScriptInstances().setOwner(
                        tmpExtractorPattern);
                aggregateScriptsForScriptInstances(tmpExtractorPattern
                        .getScriptInstances(), scripts);
            }
        }
        return scripts;
    }

    /**
     * Examines the container scriptInstances for all of the instances of their
     * referenced Scripts and adds them to the container scripts if they don't
     * already exist.
     * <p>
     * The algorithm uses the ScriptManager to get a reference to the most
     * current Script (since it is bound to an ExtractorPattern at this point
     * through its invocation).
     * </p>
     * 
     * @param scriptInstances the ScriptInstances to examine for Scripts
     * @param scripts the HashSet of Scripts that should have all of the Scripts
     *        for each ScriptInstance added to it
     */
    private static void aggregateScriptsForScriptInstances(
            ScriptInstances scriptInstances, HashSet scripts) {

        ScriptInstance tmpScriptInstance = null;
        Script tmpScript = null;
        Iterator scriptsIterator = null;
        boolean scriptExists = false;

        Iterator iterator = scriptInstances.getScriptInstances().iterator();

        while (iterator.hasNext()) {

            tmpScriptInstance = (ScriptInstance) iterator.next();

            if (tmpScriptInstance.getScript() == null) {
                continue;
            }

            scriptsIterator = scripts.iterator();

            while (scriptsIterator.hasNext()) {

                tmpScript = (Script) scriptsIterator.next();

                // Deduplication goes by name, not by HashSet equality, so two distinct Script
                // objects with the same name count once.
                if (tmpScriptInstance.getScript().getName().equals(
                        tmpScript.getName())) {
                    scriptExists = true;
                    break;
                }
            }

            if (!scriptExists) {
                scripts.add(tmpScriptInstance.getScript());
            }

            // ////////////////////////////////////////////
            // There is actually always only one of these two things
            // happening. Either the referenced Script has already been
            // added or it is going to be added. In either case, we can
            // make sure we actually reference the most current version
            // of the Script in the Script Manager (there will be only
            // one of these in scripts analogous to the one found in the
            // ScriptManager).
            // ////////////////////////////////////////////
            tmpScript = getScript(tmpScriptInstance.getScript().getName());

            if (tmpScript != null) {
                tmpScriptInstance.setScript(tmpScript);
            }

            // Must be reset for every instance; otherwise one match would suppress all later
            // additions.
            scriptExists = false;
        }
    }

    /**
     * Creates, adds and saves a new script named "New Script", "New Script1", ... (the first name
     * not yet taken) in the given folder.
     * 
     * @param folder the folder of the new script (null for the root folder)
     * @return the new script
     */
    public static synchronized Script addNewScript(Folder folder) {
        String baseName = "New Script";
        String name = baseName;
        for (int i = 1; getNumScriptsWithName(name) > 0; i++) {
            name = baseName + i;
        }
        Script script = new Script(name);
        script.setFolder(folder);
        script.save();
        addScript(script);
        return script;
    }

    /**
     * Returns the number of scripts with the given name, ignoring case.
     */
    public static int getNumScriptsWithName(String name) {
        if (name == null) {
            return 0;
        }
        int numScripts = 0;
        Iterator iterator = getScripts().iterator();
        while (iterator.hasNext()) {
            if (General.equalsUpperCase(((Script) iterator.next()).getName(), name)) {
                numScripts++;
            }
        }
        return numScripts;
    }

    /**
     * Rebuilds the combo box of all scripts, sorted by name.
     */
    public static synchronized void generateScriptsComboBox() {
        cmbScripts = Script.getComboBoxForScripts(getScripts());
    }

    /**
     * Returns the combo box of all scripts, sorted by name (built on first use).
     */
    public static synchronized JComboBox getScriptsComboBox() {
        if (cmbScripts == null) {
            generateScriptsComboBox();
        }
        return cmbScripts;
    }

    /**
     * Imports a script. A script with a new name is added to the folder and saved. An existing
     * script of the same name takes the text and language of the imported one, if the
     * ForceOverwriteScripts setting is on, or else if the imported script may overwrite
     * (overwriteOnImport) and, when asked for, the user agrees.
     * 
     * @param script the imported script
     * @param folder the folder for a new script (null for the root folder)
     * @param promptForOverwrite whether to ask before an existing script is replaced
     * @return true if the script was added or replaced
     */
    public static synchronized boolean importScript(Script script, Folder folder, boolean promptForOverwrite) {
        Script existingScript = getScript(script.getName());
        if (existingScript == null) {
            script.setFolder(folder);
            script.save();
            addScript(script);
            return true;
        }
        if (!Settings.getForceOverwriteScripts()) {
            if (!script.getOverwriteOnImport()) {
                return false;
            }
            if (promptForOverwrite) {
                int response = ViewUtil.promptReplaceImportObject(script.getName(), "script");
                if ((response != Settings.IMPORT_YES) && (response != Settings.IMPORT_YES_TO_ALL)) {
                    return false;
                }
            }
        }
        if (existingScript != script) {
            replaceScript(script);
            existingScript.setOverwriteOnImport(script.getOverwriteOnImport());
        }
        existingScript.save();
        return true;
    }

    /**
     * Imports the scripts invoked by an imported scraping session (see importScript). When asked
     * for, the user is prompted before each existing script is replaced: "Yes to All" stops the
     * prompting, "Cancel" stops the import.
     * 
     * @param scripts the scripts (Script) to import
     * @param folder the folder for new scripts (null for the root folder)
     * @param promptForOverwrite whether to ask before an existing script is replaced
     * @throws ImportScriptException when the user cancels the import
     */
    public static void importScripts(HashSet scripts, Folder folder, boolean promptForOverwrite)
            throws ImportScriptException {
        Iterator iterator = scripts.iterator();
        while (iterator.hasNext()) {
            Script script = (Script) iterator.next();
            Script existingScript = getScript(script.getName());
            if ((existingScript != null) && (existingScript != script) && promptForOverwrite
                    && !Settings.getForceOverwriteScripts() && script.getOverwriteOnImport()) {
                int response = ViewUtil.promptReplaceImportObject(script.getName(), "script");
                if (response == Settings.IMPORT_CANCEL) {
                    throw new ImportScriptException("The import of the script \"" + script.getName() + "\" was cancelled.");
                }
                if (response == Settings.IMPORT_NO) {
                    continue;
                }
                if (response == Settings.IMPORT_YES_TO_ALL) {
                    promptForOverwrite = false;
                }
            }
            importScript(script, folder, false);
        }
    }
}
