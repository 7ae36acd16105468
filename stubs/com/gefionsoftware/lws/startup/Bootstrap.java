/*
 * Stand-in for Gefion Software's LiteWebServer start-up class (com.gefionsoftware.lws.startup
 * .Bootstrap), a servlet container that no Maven Central coordinate serves. Written from its
 * caller, scraper/LWSServer. It hands on to embedded Jetty 9.4 (org.eclipse.jetty:jetty-webapp):
 * the web application whose root is the LWS home directory (system property lws.home, with
 * WEB-INF/web.xml) is served at "/" on server.port. The settings come from
 * lws.home/conf/server.properties, overridden by setCustomServerProperties. While the server runs,
 * the loopback port server.shutdown.port takes the line "SHUTDOWN" to stop it.
 */
package com.gefionsoftware.lws.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public class Bootstrap
{
    private static Logger log = Logger.getLogger(Bootstrap.class);

    private static final String SHUTDOWN_COMMAND = "SHUTDOWN";

    private static Bootstrap instance = null;

    private Properties customServerProperties = new Properties();

    /** The running server, or null. */
    private Server server = null;

    /** Listens on the shutdown port while the server runs, or null. */
    private ServerSocket shutdownSocket = null;

    private Bootstrap()
    {
    }

    /**
     * Returns the one container of this VM.
     */
    public static synchronized Bootstrap getInstance()
    {
        if (instance == null) {
            instance = new Bootstrap();
        }
        return instance;
    }

    /**
     * Sets properties (server.port, server.shutdown.port) that take precedence over those in
     * lws.home/conf/server.properties at the next start.
     */
    public void setCustomServerProperties(Properties properties)
    {
        customServerProperties = (properties == null) ? new Properties() : properties;
    }

    /**
     * Starts the server and blocks until it is stopped. A failure to start is logged and ends the
     * call.
     */
    public void start()
    {
        String home = System.getProperty("lws.home", "resource/lws");

        Properties conf = new Properties();
        File confFile = new File(home, "conf/server.properties");
        if (confFile.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(confFile);
                conf.load(in);
            }
            catch (IOException e) {
                log.warn("Could not read " + confFile + ": " + e.getMessage());
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        // Already read.
                    }
                }
            }
        }
        conf.putAll(customServerProperties);

        // Jetty logs through java.util.logging: the slf4j on the class path (1.5.x, through
        // mime-util) is older than the one Jetty's slf4j logger needs.
        if (System.getProperty("org.eclipse.jetty.util.log.class") == null) {
            System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.JavaUtilLog");
        }

        Server newServer;
        int shutdownPort;
        try {
            int port = Integer.parseInt(conf.getProperty("server.port", "8779").trim());
            shutdownPort = Integer.parseInt(conf.getProperty("server.shutdown.port", "-1").trim());

            WebAppContext webApp = new WebAppContext();
            webApp.setContextPath("/");
            webApp.setResourceBase(new File(home).getAbsolutePath());
            webApp.setDescriptor(new File(home, "WEB-INF/web.xml").getAbsolutePath());
            // The servlets are the application's own classes and share its state.
            webApp.setParentLoaderPriority(true);
            // The server's own configuration is not to be served.
            webApp.setProtectedTargets(new String[] { "/WEB-INF", "/META-INF", "/conf" });

            newServer = new Server(port);
            newServer.setHandler(webApp);
            newServer.setStopAtShutdown(true);
        }
        catch (NumberFormatException e) {
            log.error("Invalid port in the web server settings: " + e.getMessage());
            return;
        }

        synchronized (this) {
            if (server != null) {
                log.warn("The web server is already running.");
                return;
            }
            server = newServer;
        }

        try {
            newServer.start();
            log.info("Web server listening on port " + conf.getProperty("server.port", "8779") + ", serving " + home);
            if (shutdownPort > 0) {
                startShutdownListener(shutdownPort);
            }
            newServer.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            log.error("The web server could not start: " + e.getMessage(), e);
            try {
                newServer.stop();
            }
            catch (Exception e2) {
                // Nothing more to release.
            }
        }
        finally {
            synchronized (this) {
                if (server == newServer) {
                    server = null;
                }
            }
            closeShutdownListener();
        }
    }

    /**
     * Stops the server if it is running; start then returns.
     */
    public void stop()
    {
        Server running;
        synchronized (this) {
            running = server;
        }
        if (running != null) {
            try {
                running.stop();
            }
            catch (Exception e) {
                log.error("Error stopping the web server: " + e.getMessage(), e);
            }
        }
        closeShutdownListener();
    }

    /**
     * Listens on the loopback shutdown port for the shutdown command.
     */
    private void startShutdownListener(int port)
    {
        final ServerSocket socket;
        try {
            socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        }
        catch (IOException e) {
            log.warn("Could not listen on the web server shutdown port " + port + ": " + e.getMessage());
            return;
        }
        synchronized (this) {
            shutdownSocket = socket;
        }

        Thread listener = new Thread("LWS shutdown listener") {
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        try {
                            client.setSoTimeout(10000);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
                            String line = reader.readLine();
                            if (line != null && line.trim().equals(SHUTDOWN_COMMAND)) {
                                stop();
                            }
                        }
                        finally {
                            client.close();
                        }
                    }
                    catch (IOException e) {
                        // Closed by stop, or a client that went away.
                    }
                }
            }
        };
        listener.setDaemon(true);
        listener.start();
    }

    private void closeShutdownListener()
    {
        ServerSocket socket;
        synchronized (this) {
            socket = shutdownSocket;
            shutdownSocket = null;
        }
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                // Already closed.
            }
        }
    }
}
