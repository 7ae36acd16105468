/*
 * Models one saved script (its name, text, display language, folder and database ID) and maps each
 * display language to an engine identifier the Bean Scripting Framework can run. The static
 * initializer fills that map and registers the engine classes, and getScriptIdentifier and
 * getValidScriptLanguages read from that map. Instances are loaded from the database by ID,
 * unmarshalled from an XML import through a Castor mapping, or built in memory. save() writes them
 * back and keeps the returned ID. Folder membership, tree-node linkage, drag-and-drop transfer,
 * and name-based ordering and equality let the same object serve the folder tree and combo boxes.
 */
package com.garvotra.scraper;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.common.Deleteable;
import com.garvotra.common.Folderable;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.model.Folder;
import com.garvotra.model.FolderManager;
import com.garvotra.util.General;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Category;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
* Script model class. Holds a saved script together with its scripting language, which can be run
* at various points of a scraping session.
*/
public class Script implements Deleteable, Comparable, Transferable, Folderable {
    public static Category log = Category.getInstance(Script.class.getName());
    private String name                 = null;
    private String scriptText           = "";
    /**
     * Left null until set; getLanguage substitutes DEFAULT_LANGUAGE on first read and stores it in
     * this field.
     */
    private String language             = null;

    public static final String LANGUAGE_INTERPRETEDJAVA = "Interpreted Java";

    public static final String LANGUAGE_JAVASCRIPT      = "JavaScript";

    public static final String LANGUAGE_PYTHON          = "Python";

    public static final String LANGUAGE_JSCRIPT         = "JScript";

    public static final String LANGUAGE_VBSCRIPT        = "VBScript";

    public static final String LANGUAGE_PERL            = "Perl";

    public static final String DEFAULT_LANGUAGE         = LANGUAGE_INTERPRETEDJAVA;

    private DefaultMutableTreeNode node = null;
    /**
     * -1 means no database row yet; the ID constructor, setID and save() assign it, and save()
     * passes it to BScrapingSession.setScript and keeps the ID that call returns.
     */
    private int scriptID        = -1;
    private boolean overwriteOnImport = true;

    /**
     * Cache for getValidScriptLanguages; null until the first call fills it.
     */
    private static Object[] validScriptLanguages = null;

    //------- BEGIN CLASS MAP INIT
    private static Hashtable scriptLanguages = null;
    static {
        // Keys are the display names shown to users, and values are BSF engine identifiers.
        // Hashtable rejects null keys, which is why getScriptIdentifier checks for null before the
        // lookup.
        scriptLanguages = new Hashtable();
        scriptLanguages.put(LANGUAGE_INTERPRETEDJAVA,   "beanshell");
        scriptLanguages.put(LANGUAGE_JAVASCRIPT,        "javascript");
        scriptLanguages.put(LANGUAGE_PYTHON,            "jython");
        scriptLanguages.put(LANGUAGE_JSCRIPT,           "jscript");
        scriptLanguages.put(LANGUAGE_VBSCRIPT,          "vbscript");
        scriptLanguages.put(LANGUAGE_PERL,              "perlscript");
        // Registration only records an engine class name; isValidLanguage later tests whether that
        // class can actually be loaded.
        BSFManager.registerScriptingEngine("beanshell",  "bsh.util.BeanShellBSFEngine", null);
        BSFManager.registerScriptingEngine("javascript", "org.apache.bsf.engines.javascript.JavaScriptEngine", null);
        BSFManager.registerScriptingEngine("jython",     "com.garvotra.bsf.engines.jython.JythonEngine", null);
        // JScript, VBScript and Perl are all routed to the same ActiveScript engine class under
        // different identifiers.
        BSFManager.registerScriptingEngine("jscript",    "com.ibm.bsf.engines.activescript.ActiveScriptEngine", null);
        BSFManager.registerScriptingEngine("vbscript",   "com.ibm.bsf.engines.activescript.ActiveScriptEngine", null);
        BSFManager.registerScriptingEngine("perlscript", "com.ibm.bsf.engines.activescript.ActiveScriptEngine", null);
    }
    public static final DataFlavor INFO_FLAVOR  =
        new DataFlavor(Script.class, "Script");

    static DataFlavor flavors[] = {INFO_FLAVOR};
    //---------------- END CLASS MAP INIT

    private Folder folder = null;
    private String dateExported = null;
    /**
     * A plain flag for callers; save() neither reads nor clears it.
     */
    private boolean needsToBeSaved = false;

    public Script() { }

    public Script(String name) {
        this.name           = name;
    }

    /**
     * Reads one row for the ID. If there is none, the fields keep their defaults while scriptID
     * still holds the requested ID. A SQLException is only logged, which can leave the object
     * partly filled.
     */
    public Script(int scriptID) {
        this.scriptID = scriptID;
        ResultSet rs = BScrapingSession.getScript(scriptID);
        try {
            if (rs.next()) {
                name            = rs.getString("name");
                language        = rs.getString("language");
                scriptText      = rs.getString("scripttext");
                overwriteOnImport = rs.getBoolean("overwrite_on_import");
            }
        } catch (SQLException se) {
            log.error(se.getMessage());
        }
    }

    public Script(int scriptID, String name, String scriptText, String language, int folderID, boolean overwriteOnImport) {
        this.scriptID           = scriptID;
        this.name               = name;
        this.scriptText         = scriptText;
        this.language           = language;
        // Goes through setFolder so the folder also records this script as a child; the root
        // folder is stored as null.
        this.setFolder(FolderManager.getFolderByID(folderID));
        this.setOverwriteOnImport(overwriteOnImport);
    }

    /**
    * Returns the identifier for a language, based on the descriptive name.
    *
    * @param   languageName The display name for the scripting language.
    *
    * @return  A keyword for the scripting engine, to be passed to the BSFManager
    *          exec() method.
    */
    public static String getScriptIdentifier(String languageName) {
        // An unknown display name also yields null, from the map lookup.
        if (languageName == null)
            return null;
        return (String)scriptLanguages.get(languageName);
    }

    public boolean getOverwriteOnImport() {
        return overwriteOnImport;
    }

    public void setOverwriteOnImport(boolean overwriteOnImport) {
        this.overwriteOnImport = overwriteOnImport;
    }

    /**
    * Returns the Script object unmarshalled from an XML import file.
    *
    * @param reader The file handle to read from.
    *
    * @return The Script object.
    */
    public static Script unmarshalScript(Reader reader)
        throws MappingException, IOException, ValidationException, MarshalException {
        org.exolab.castor.mapping.Mapping mapping = new org.exolab.castor.mapping.Mapping();
        // The mapping file is read from the working directory again on every call.
        mapping.loadMapping(General.WORKING_DIR + "resource/mappings/Script.xml");
        Unmarshaller unmarshaller = new Unmarshaller(Script.class);
        unmarshaller.setMapping(mapping);
        // Keeps whitespace in element text, which preserves the indentation inside imported script
        // text.
        unmarshaller.setWhitespacePreserve(true);
        return (Script)unmarshaller.unmarshal(reader);
    }

    public static Object[] getValidScriptLanguages() {
        // Each engine is probed once and the result is cached for the rest of the run, so a later
        // change to the unstable-Windows-features setting does not change the returned list.
        if (validScriptLanguages == null) {
            TreeSet languages = new TreeSet();
            if (isValidLanguage(getScriptIdentifier(LANGUAGE_INTERPRETEDJAVA))) languages.add(LANGUAGE_INTERPRETEDJAVA);
            if (isValidLanguage(getScriptIdentifier(LANGUAGE_JAVASCRIPT)))      languages.add(LANGUAGE_JAVASCRIPT);
            if (isValidLanguage(getScriptIdentifier(LANGUAGE_JSCRIPT)))         languages.add(LANGUAGE_JSCRIPT);
            if (isValidLanguage(getScriptIdentifier(LANGUAGE_PERL)))            languages.add(LANGUAGE_PERL);
            if (isValidLanguage(getScriptIdentifier(LANGUAGE_PYTHON)))          languages.add(LANGUAGE_PYTHON);
            if (isValidLanguage(getScriptIdentifier(LANGUAGE_VBSCRIPT)))        languages.add(LANGUAGE_VBSCRIPT);
            // TreeSet orders the names by String.compareTo. With every engine available the array
            // reads Interpreted Java, JScript, JavaScript, Perl, Python, VBScript, since uppercase
            // S sorts before lowercase a.
            validScriptLanguages = languages.toArray();
        }
        return validScriptLanguages;
    }

    private static boolean isValidLanguage(String language) {
        // Takes an engine identifier, not a display name. Lower-casing the VBScript and JScript
        // display names gives their identifiers, but Perl's identifier perlscript differs from its
        // lowercase name, so it is looked up instead.
        if (   ((   LANGUAGE_VBSCRIPT.toLowerCase().equals(language)
                 || LANGUAGE_JSCRIPT.toLowerCase().equals(language)
                 || getScriptIdentifier(LANGUAGE_PERL).equals(language)
                )
                // VBScript, JScript and Perl are only offered when unstable Windows features are allowed.
                && !Settings.getAllowUnstableWindowsFeatures())
            )
            return false;
        try {
            // A fresh manager is used per check, and the check passes only if the registered
            // engine class loads without a BSFException.
            new BSFManager().loadScriptingEngine(language);
        } catch (BSFException bsfe) {
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScriptText() {
        return scriptText;
    }

    public void setScriptText(String scriptText) {
        this.scriptText = scriptText;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        // The root folder is treated like no folder, so top-level scripts hold null and are never
        // added as the root's child.
        if (folder == null || folder.equals(Folder.getRootFolder())) {
            this.folder = null;
        } else {
            this.folder = folder;
            // Every non-root call registers membership. A script that is moving must first be
            // removed from its old folder, as moveToNewFolder does.
            this.folder.addChild(this);
        }
    }

    public void removeFromFolder() {
        if (getFolder() == null) return;
        getFolder().removeChild(this);
    }

    public void moveToNewFolder(Folder folder) {
        // Removal comes first so the script is not left listed as a child of both folders.
        removeFromFolder();
        setFolder(folder);
    }

    /**
    * Returns the script's scripting language [JavaScript, Python, ...]. Defaults to Interpreted Java.
    */
    public String getLanguage() {
        // Writing the default back means a later save() stores it; save() reads the field
        // directly, so a language never read or set is passed as null.
        if (language == null)
            language = DEFAULT_LANGUAGE;
        return language;
    }

    /**
    * Sets the script's scripting language [JavaScript, Python, ...].
    */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
    * Sets the corresponding tree node for the object.
    */
    public void setNode(DefaultMutableTreeNode node) {
        this.node = node;
    }

    /**
    * Returns the corresponding tree node for the object.
    */
    public DefaultMutableTreeNode getNode() {
        return node;
    }

    /**
    * Returns the ID of the script in the GarvoTra database. This is an identifier
    * for retrieving from the database.
    */
    public int getID() {
        return scriptID;
    }

    /**
    * Sets the ID of the script in the GarvoTra database.
    */
    public void setID(int scriptID) {
        this.scriptID = scriptID;
    }

    /**
    * Returns the name of the script for display purposes.
    */
    @Override
    public String toString() {
        return name;
    }

    /**
    * Returns a JComboBox, with the scripts sorted by name.
    * @param hsScripts A HashSet of scripts (Script).
    */
    public static JComboBox getComboBoxForScripts(HashSet hsScripts) {
        JComboBox cmbScripts = new JComboBox();
        Script tmpScript = null;
        // Keyed by name, so scripts sharing an exact name collapse to the one iterated last, and a
        // null name makes TreeMap throw NullPointerException.
        TreeMap sortedMap = new TreeMap();
        Iterator it = hsScripts.iterator();
        while (it.hasNext()) {
            tmpScript = (Script)it.next();
            sortedMap.put(tmpScript.getName(), tmpScript);
        }
        // Values come back in ascending key order, which gives the combo box its alphabetical
        // order.
        it = sortedMap.values().iterator();
        while (it.hasNext()) {
            cmbScripts.addItem(it.next());
        }
        return cmbScripts;
    }

    /*
    * Inserts or updates the script in the database.
    */
    public void save() {
        int folderID = -1;
        // -1 is sent when the script has no folder, which includes scripts placed at the root.
        if (getFolder() != null) folderID = getFolder().getID();
        setID(BScrapingSession.setScript(scriptID, name, scriptText, language, folderID, overwriteOnImport));
    }

    public void delete() {
        // Deletes by ID only; the object, its folder membership and its tree node are left
        // untouched.
        BScrapingSession.deleteScript(scriptID);
    }

    public String getDateExported() {
        return dateExported;
    }

    public void setDateExported(String date) {
        dateExported = date;
    }

    public int compareTo(Object object) {
        // The special cases apply only when the other object is not a Script and its toString
        // matches this name. In that case a Folder, HTTPSession or ScrapingSession sorts first: a
        // script named Login compared with a folder shown as Login returns 1.
        if (   !(object instanceof Script)
            && General.equalsUpperCase(this.getName(),object.toString()))
        {
            if (object instanceof Folder)           { return 1; }
            if (object instanceof HTTPSession)      { return 1; }
            if (object instanceof ScrapingSession)  { return 1; }
        }
        // Otherwise this name is compared against the other object's toString, so scripts sort by
        // name among other tree items.
        return General.compareToUpperCase(this.getName(),object.toString());
    }

    /*
    * Scripts are equal when their names match, ignoring case.
    */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof Script)) {
            return false;
        }
        Script tmpScript = (Script)object;
        // A script without a name equals nothing, not even itself.
        if ((tmpScript.getName() == null) || (this.getName() == null)) {
            return false;
        }
        if (General.equalsUpperCase(this.getName(), tmpScript.getName())) {
            return true;
        }
        return false;
    }

    public static boolean readerPointsToImportableScript(Reader reader) {
        // Only searches the reader's content for the text <script; the XML is not parsed.
        return General.characterReaderContainsString(reader, "<script");
    }

    public boolean isDataFlavorSupported(DataFlavor df) {
        // Only INFO_FLAVOR is supported, and getTransferData hands back this same object.
        return (df.equals(INFO_FLAVOR));
    }

    public Object getTransferData(DataFlavor df)
        throws UnsupportedFlavorException, IOException
    {
        if (df.equals(INFO_FLAVOR))
            return this;
        else
            throw new UnsupportedFlavorException(df);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean getNeedsToBeSaved() {
        return needsToBeSaved;
    }

    public void setNeedsToBeSaved(boolean needsToBeSaved) {
        this.needsToBeSaved = needsToBeSaved;
    }

    public void dumpToLog() {
        if (log.isDebugEnabled()) {
            log.debug("Script name: " + this.getName());
        }
    }
}
