/*
 * LWSServer configures and launches the embedded web server on a background thread named
 * "LWSServer". The constructor sets the lws.home system property, startServer fetches the shared
 * Bootstrap, sets the listening and shutdown ports from Settings, then starts the thread whose run
 * method calls start. The Bootstrap reference is static, so every LWSServer instance starts or
 * stops the same server.
 */
package com.garvotra.scraper;

import com.gefionsoftware.lws.startup.Bootstrap;
import com.garvotra.Settings;
import com.garvotra.util.General;

import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Runs the embedded Light Web Server in its own thread.
 */
public class LWSServer implements Runnable
{
    public static Category log = Category.getInstance(LWSServer.class.getName());

    private static Bootstrap server = null;

    /**
     * Default constructor.
     */
    public LWSServer()
    {
        // Tells Light Web Server where its home directory is
        System.setProperty("lws.home", General.WORKING_DIR + "resource/lws");
    }


    public void startServer()
    {
        // Set up the server
        if (server == null)
        {
            server = Bootstrap.getInstance();
        }

        Properties conf = new Properties();

        // When SOAPPort or WebServerShutdownPort is missing, the ports default to 8779 and 9005.
        conf.setProperty("server.port", (Settings.getProperties().getProperty("SOAPPort") == null ? "8779" : Settings.getProperties().getProperty("SOAPPort")));
        conf.setProperty("server.shutdown.port", (Settings.getProperties().getProperty("WebServerShutdownPort") == null ? "9005" : Settings.getProperties().getProperty("WebServerShutdownPort")));

        server.setCustomServerProperties(conf);

        Thread runner = new Thread(this);
        runner.setName("LWSServer");
        runner.start();
    }

    public void shutdown()
    {
        if (server == null)
        {
            server = Bootstrap.getInstance();
        }

        server.stop();
    }


    /**
     * Relies on startServer having set the static server first; otherwise server is still null
     * here.
     */
    public void run()
    {
        server.start();
    }
}
