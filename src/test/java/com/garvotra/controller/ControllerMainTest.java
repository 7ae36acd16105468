package com.garvotra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvotra.ChildJvm;
import com.garvotra.Settings;
import com.garvotra.util.General;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start modes of ControllerMain.main, each run as the README runs it (a child JVM in the
 * working directory, because every mode ends with System.exit).
 */
public class ControllerMainTest
{
	private static final String MAIN = "com.garvotra.controller.ControllerMain";

	private ChildJvm server;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
		Settings.load();
	}

	@After
	public void stopServer() throws Exception
	{
		if (server != null)
		{
			server.destroy();
		}
	}

	/** Start-up runs its whole course and hands over to launchWorkbench (the window needs a display). */
	@Test
	public void workbenchStartReachesLaunchWorkbench() throws Exception
	{
		ChildJvm workbench = ChildJvm.run(120, "-Djava.awt.headless=true", MAIN);

		String output = workbench.output();
		assertTrue(output, output.contains("java.awt.HeadlessException"));
		assertTrue(output, output.contains("at " + MAIN + ".launchWorkbench("));
		assertFalse(output, output.contains(" ERROR "));
	}

	/** --start-server serves ServerPort, a second --start-server is refused, --stop-server ends it. */
	@Test
	public void startServerRefusesASecondServerAndStopServerEndsIt() throws Exception
	{
		server = ChildJvm.start(MAIN, "--start-server");
		server.waitFor("The server is in non-interactive mode.", 120);
		new Socket("127.0.0.1", Integer.parseInt(Settings.getProperties().getProperty("ServerPort"))).close();

		ChildJvm second = ChildJvm.start(MAIN, "--start-server");
		assertEquals(0, second.exitCode(120));
		assertTrue(second.output(), second.output().contains(General.SECOND_INSTANCE_ERROR_MESSAGE));

		ChildJvm stop = ChildJvm.start(MAIN, "--stop-server");
		assertEquals(0, stop.exitCode(120));
		assertTrue(stop.output(), stop.output().contains("The server was successfully stopped."));

		assertEquals(0, server.exitCode(60));
		assertFalse(server.output(), server.output().contains(" ERROR "));
	}

	/** --start-server --interactive answers status and ends on quit. */
	@Test
	public void interactiveServerAnswersStatusAndQuits() throws Exception
	{
		server = ChildJvm.start(MAIN, "--start-server", "--interactive");
		server.waitFor("Type \"quit\" to quit.", 120);

		server.type("status");
		server.waitFor("0 scraping sessions currently running.", 30);
		server.type("quit");

		assertEquals(0, server.exitCode(60));
	}

	/** -s runs a script by name with the -p parameters; the script arrives through the import folder. */
	@Test
	public void runScriptRunsTheNamedScriptWithItsParameters() throws Exception
	{
		File importFolder = new File(General.WORKING_DIR + "import");
		importFolder.mkdirs();
		File scriptFile = new File(importFolder, "ControllerMainTestScript.xml");
		FileWriter writer = new FileWriter(scriptFile);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<script>\n"
				+ "<name>ControllerMainTestScript</name>\n<language>Interpreted Java</language>\n"
				+ "<script_text>System.out.println(\"Hello \" + params.get(\"who\") + \" \" + params.get(\"n\"));</script_text>\n"
				+ "<overwrite_on_import>true</overwrite_on_import>\n"
				+ "<date_exported>January 01, 2024 00:00:00</date_exported>\n</script>\n");
		writer.close();

		ChildJvm script = ChildJvm.run(120, MAIN, "-s", "ControllerMainTestScript", "-p", "who=World&n=2");

		assertEquals(script.output(), 0, script.exitCode(0));
		assertTrue(script.output(), script.output().contains("Running script \"ControllerMainTestScript\"..."));
		assertTrue(script.output(), script.output().contains("Hello World 2"));
		assertFalse("the import file is consumed", scriptFile.exists());
	}

	/** A runonce.script in the working directory runs, line by line, before the script mode, and is deleted. */
	@Test
	public void runOnceScriptRunsAndIsDeleted() throws Exception
	{
		File runOnce = new File("runonce.script");
		FileWriter writer = new FileWriter(runOnce);
		writer.write("// left by an update\nSystem.out.println(\"runonce ran\");\n");
		writer.close();

		ChildJvm script = ChildJvm.run(120, MAIN, "-s", "NoSuchScriptOrSession");

		assertTrue(script.output(), script.output().contains("runonce ran"));
		assertFalse("the script is deleted", runOnce.exists());
	}

	/** -s on a name that is neither a script nor a scraping session says so and ends. */
	@Test
	public void runScriptOnAnUnknownNameSaysSoAndEnds() throws Exception
	{
		ChildJvm script = ChildJvm.run(120, MAIN, "-s", "NoSuchScriptOrSession");

		assertEquals(script.output(), 0, script.exitCode(0));
		assertTrue(script.output(), script.output().contains(
				"Sorry, I couldn't find a script or scraping session with the name \"NoSuchScriptOrSession\"."));
	}
}
