package com.garvotra;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a class of the program in a child JVM, as a user would from the README
 * (same classpath as the tests, working directory = the tests' working directory), for the
 * entry points that end the process with System.exit. Output (stdout and stderr) goes to a file
 * that the test polls.
 */
public class ChildJvm
{
	private final Process process;
	private final File outputFile;

	/**
	 * @param args JVM options, then the main class, then its arguments
	 */
	public static ChildJvm start(String... args) throws IOException
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(args));
		File outputFile = File.createTempFile("child-jvm", ".out");
		outputFile.deleteOnExit();
		ProcessBuilder builder = new ProcessBuilder(command).directory(new File("."))
				.redirectErrorStream(true).redirectOutput(outputFile);
		return new ChildJvm(builder.start(), outputFile);
	}

	/** Runs the child to its end and returns it (fails, killing it, after the timeout). */
	public static ChildJvm run(int timeoutSeconds, String... args) throws Exception
	{
		ChildJvm child = start(args);
		child.exitCode(timeoutSeconds);
		return child;
	}

	private ChildJvm(Process process, File outputFile)
	{
		this.process = process;
		this.outputFile = outputFile;
	}

	public String output() throws IOException
	{
		return new String(Files.readAllBytes(outputFile.toPath()), StandardCharsets.UTF_8);
	}

	/** Waits until the output contains text; fails (killing the child) after the timeout. */
	public String waitFor(String text, int timeoutSeconds) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
		while (!output().contains(text))
		{
			if ((System.currentTimeMillis() > end || !process.isAlive()) && !output().contains(text))
			{
				destroy();
				fail("\"" + text + "\" did not appear; the output was:\n" + output());
			}
			Thread.sleep(200);
		}
		return output();
	}

	/** Sends one line to the child's standard input. */
	public void type(String line) throws IOException
	{
		Writer writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		writer.write(line + System.lineSeparator());
		writer.flush();
	}

	/** Waits for the child to end and returns its exit code; fails (killing it) after the timeout. */
	public int exitCode(int timeoutSeconds) throws Exception
	{
		if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS))
		{
			destroy();
			fail("The child JVM did not end; its output was:\n" + output());
		}
		return process.exitValue();
	}

	/** Ends the child if it still runs (its shutdown hook closes the database). */
	public void destroy() throws InterruptedException
	{
		if (process.isAlive())
		{
			process.destroy();
			if (!process.waitFor(30, TimeUnit.SECONDS))
			{
				process.destroyForcibly().waitFor();
			}
		}
	}
}
