package com.garvotra.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Starting and stopping the server as the README does, each in its own JVM: --start-server with
 * --interactive answers status and ends on quit; a running server ends on --stop-server.
 */
public class ServerLifecycleTest
{
    private final List<Process> started = new ArrayList<Process>();

    @After
    public void endStartedProcesses() throws Exception
    {
        for (Process p : started) {
            if (p.isAlive()) {
                p.destroy();
                p.waitFor(20, TimeUnit.SECONDS);
            }
        }
    }

    @Test(timeout = 180000)
    public void interactiveServerAnswersStatusAndEndsOnQuit() throws Exception
    {
        Output out = new Output(start("--start-server", "--interactive"));
        // Printed once the socket port is bound.
        out.await("Type \"quit\" to quit.");

        say(out.process, "status");
        out.await("0 scraping sessions currently running.");
        say(out.process, "quit");
        assertTrue("the server did not end on quit", out.process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, out.process.exitValue());
    }

    @Test(timeout = 180000)
    public void stopServerStopsARunningServer() throws Exception
    {
        Output server = new Output(start("--start-server"));
        server.await("The server is in non-interactive mode.");

        Output stop = new Output(start("--stop-server"));
        stop.await("The server was successfully stopped.");
        assertTrue("the server did not stop", server.process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(stop.process.waitFor(60, TimeUnit.SECONDS));
    }

    // ------------------------------------------------------------------------------------------

    private Process start(String... args) throws IOException
    {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ControllerMain.class.getName());
        for (String a : args) {
            command.add(a);
        }
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        started.add(p);
        return p;
    }

    private static void say(Process p, String line) throws IOException
    {
        OutputStream in = p.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /** Collects a process's output lines. */
    private static class Output extends Thread
    {
        final Process process;
        private final StringBuffer text = new StringBuffer();

        Output(Process process)
        {
            this.process = process;
            setDaemon(true);
            start();
        }

        public void run()
        {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            catch (IOException e) {
                // The process ended.
            }
        }

        void await(String expected) throws InterruptedException
        {
            for (int i = 0; i < 240 && text.indexOf(expected) < 0; i++) {
                Thread.sleep(250);
            }
            assertTrue("missing \"" + expected + "\" in:\n" + text, text.indexOf(expected) >= 0);
        }
    }
}
