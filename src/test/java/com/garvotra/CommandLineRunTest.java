/*
 * Runs the controller's command line in a separate JVM and checks what it prints, what it logs and
 * what it leaves behind. The class setup prepares the fixture environment, takes the command-line
 * lock and starts the local shop site. Each test passes the site's port to the child as the PORT
 * parameter, and teardown stops the site. runControllerMain builds the child's java command from
 * the running JVM's own home and class path, waits for the child to end and returns its merged
 * output as text. Each test builds its names from the current time in base 36, so every run gets
 * fresh names.
 */
package com.garvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvotra.scraper.EngineFixture;
import com.garvotra.util.General;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command line: ControllerMain -s NAME -p PARAMS in a child JVM (CommandLineScriptHandler),
 * against the stored session of EngineFixture and the shop site on 127.0.0.1.
 */
public class CommandLineRunTest {

    /**
     * Port of the local shop site, set once in setUp and passed to the child as the PORT
     * parameter.
     */
    private static int port;

    @BeforeClass
    public static void setUp() throws Exception {
        EngineFixture.initEnvironment();
        EngineFixture.holdCommandLineLock();
        // The returned port stays fixed for the whole class, so every test can reach the same
        // site.
        port = EngineFixture.startSite();
    }

    @AfterClass
    public static void tearDown() {
        // Stops the site started in setUp once all tests have run.
        EngineFixture.stopSite();
    }

    /** Runs ControllerMain with the arguments in the working directory and returns its output. */
    public static String runControllerMain(String... args) throws Exception {
        // Six fixed entries come before the -w value, which needs a seventh slot; the copyOf below
        // adds it. With args "-s", "X" the final array has nine entries: java, the headless flag,
        // -cp, the class path, the main class, -w, the working directory, -s and X.
        String[] command = new String[args.length + 6];
        // The child uses the same java executable as the running test JVM.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs AWT in headless mode, so the child needs no display.
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = "com.garvotra.controller.ControllerMain";
        command[5] = "-w";
        // copyOf grows the array by one slot, filled with null, which the next line fills with the
        // working directory.
        command = java.util.Arrays.copyOf(command, args.length + 7);
        command[6] = General.WORKING_DIR;
        // The caller's arguments follow the working directory, starting at index 7.
        System.arraycopy(args, 0, command, 7, args.length);
        File output = File.createTempFile("cli", ".out");
        // Standard error is merged into standard output and both go to the temp file, so the
        // returned text holds both streams in the order written.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        // waitFor returns false if the child is still running after 120 seconds, and this
        // assertion then fails.
        assertTrue("the command line run ended", process.waitFor(120, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        output.delete();
        return text;
    }

    @Test
    public void runsStoredSessionWithParameters() throws Exception {
        // For example, a millisecond count of 35 gives "z"; the suffix keeps this run's session
        // name apart from earlier ones.
        String suffix = Long.toString(System.currentTimeMillis(), 36);
        EngineFixture.buildSession(suffix);
        // The session's closing script writes its variables to this file, one URL-encoded
        // name=value line each.
        File variables = File.createTempFile("vars", ".txt");

        // Parameters travel as one name=value string joined by "&"; OUT names the file the closing
        // script writes to.
        String out = runControllerMain("-s", "Engine " + suffix,
            "-p", "PORT=" + port + "&CATEGORY=tools&OUT=" + variables.getAbsolutePath());

        // both files were fetched: a GET with the variable in its URL, then a POST
        assertTrue(out, EngineFixture.requests.contains("GET /shop/tools?page=1"));
        // The search file was posted with the query Drill, taken from a record seen earlier.
        assertTrue(out, EngineFixture.requests.contains("POST /search q=Drill"));
        // the log (standard output at the session's logging level, debug)
        assertTrue(out, out.contains("JavaScript saw record:Saw=hand"));
        // The Python script saw the Listing file answer with status 200.
        assertTrue(out, out.contains("Python saw file:Listing:200"));
        // A script error is logged under the file's name and the run goes on.
        assertTrue(out, out.contains("Search: An error occurred while processing the script: Broken " + suffix));
        assertTrue(out, out.contains("Nowhere: An input/output error occurred while connecting to 'http://"
            + EngineFixture.UNKNOWN_HOST + "/'"));
        // This finish message shows that the session ran to its end despite the two failures.
        assertTrue(out, out.contains("Scraping session \"Engine " + suffix + "\" finished."));
        // the program's log file (log4j, log/garvotra.log) has the warnings with their causes
        String programLog = new String(Files.readAllBytes(new File(General.WORKING_DIR + "log/garvotra.log").toPath()), StandardCharsets.UTF_8);
        // The program log adds the script's own message and line, which the console line leaves
        // out.
        assertTrue(programLog.contains("Search: An error occurred while processing the script: Broken " + suffix
            + ". The error message was: Exception (line 2): deliberate failure"));
        // The unknown host's cause is written to the program log with its exception class.
        assertTrue(programLog.contains("java.net.UnknownHostException: " + EngineFixture.UNKNOWN_HOST));

        // the session variables, saved by the script that runs when the session ends
        Properties saved = new Properties();
        // Each line is split at its first "="; a line without "=" makes substring throw. Only the
        // value is URL-decoded.
        for (String line : Files.readAllLines(variables.toPath())) {
            saved.setProperty(line.substring(0, line.indexOf('=')), URLDecoder.decode(line.substring(line.indexOf('=') + 1), "UTF-8"));
        }
        variables.delete();
        // The same trace is expected from all three script languages: the start category, three
        // records and the file with its status.
        String saw = "start:tools;record:Hammer=hand;record:Saw=hand;record:Drill=power;file:Listing:200;";
        assertEquals(saw, saved.getProperty("SAW_JAVA"));
        assertEquals(saw, saved.getProperty("SAW_JS"));
        assertEquals(saw, saved.getProperty("SAW_PY"));
        assertEquals("Drill", saved.getProperty("QUERY"));
        // COUNT is saved by the session's scripts; this run expects "2".
        assertEquals("2", saved.getProperty("COUNT"));
    }

    @Test
    public void runsScriptWithParamsAndRefusesUnknownName() throws Exception {
        String suffix = Long.toString(System.currentTimeMillis(), 36);
        // A script under a unique name, run directly rather than as part of a session.
        com.garvotra.scraper.Script script = new com.garvotra.scraper.Script("Params " + suffix);
        // The script prints the color parameter, whether a session is set, a reformatted date and
        // whether memory use is positive.
        script.setScriptText("print(\"color is \" + params.get(\"color\") + \", session is \" + (session == void ? \"none\" : \"set\"));\n"
            + "print(\"date \" + sutil.reformatDate(\"2024-02-03\", \"yyyy-MM-dd\", \"dd/MM/yyyy\") + \", memory \" + (sutil.getMemoryUsage() > 0));");
        // The script is stored so that the child process can find it by name.
        com.garvotra.scraper.ScriptManager.importScript(script, null, false);

        // The "+" in "dark+red" is decoded as a space, and the script prints "dark red".
        String out = runControllerMain("-s", "Params " + suffix, "-p", "color=dark+red&x=1");
        assertTrue(out, out.contains("Running script \"Params " + suffix + "\"..."));
        // session is void here because -s named a script, not a scraping session.
        assertTrue(out, out.contains("color is dark red, session is none"));
        // sutil without a session
        assertTrue(out, out.contains("date 03/02/2024, memory true"));

        // No -p is given; the name matches neither a script nor a session.
        out = runControllerMain("-s", "Nothing " + suffix);
        assertTrue(out, out.contains("Sorry, I couldn't find a script or scraping session with the name \"Nothing "
            + suffix + "\"."));
    }
}
