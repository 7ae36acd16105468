package com.garvotra;

import com.garvotra.util.General;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * JUnit TestCase for testing the functionality of the Settings class.
 *
 * @see com.garvotra.Settings
 *
 */
public class SettingsTest extends TestCase {

    public SettingsTest(String testName) {
        super(testName);
    }

    protected void setUp() throws Exception {
        // Runs before every test. Paths are built by plain concatenation onto WORKING_DIR, so it
        // must be the canonical current directory ending in a separator.
        General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
    }

    protected void tearDown() throws Exception {
    }

    /**
     * JUnit TestSuite method that allows JUnit to find all the current test cases.
     *
     * @return a JUnit TestSuite of all test cases
     */
    public static Test suite() {
        // A TestSuite built from the class picks up every public no-argument method whose name
        // starts with "test".
        TestSuite suite = new TestSuite(SettingsTest.class);
        return suite;
    }

    /**
     * SUT:load()
     *
     * Loading reads the settings file as it is on disk.
     */
    public void testLoad() {
        System.out.println("testLoad");

        try {
            Properties file = new Properties();
            FileInputStream in = new FileInputStream(General.WORKING_DIR + "resource/conf/screen-scraper.properties");
            file.load(in);
            in.close();
            Settings.load();
            // After a load the settings hold exactly what the file holds.
            Assert.assertEquals(file, Settings.getProperties());
        }
        catch (Exception e) {
            fail(e.getMessage());
        }
    }

    /**
     * SUT:save()
     *
     * Saving writes the settings, including a new key, to the file.
     */
    public void testSave() {
        System.out.println("testSave");

        try {
            Settings.getProperties().setProperty("SettingsTest.Saved", "yes");
            Settings.save();
            Properties file = new Properties();
            FileInputStream in = new FileInputStream(General.WORKING_DIR + "resource/conf/screen-scraper.properties");
            file.load(in);
            in.close();
            Assert.assertEquals("yes", file.getProperty("SettingsTest.Saved"));
        }
        catch (Exception e) {
            fail(e.getMessage());
        }
        finally {
            Settings.getProperties().remove("SettingsTest.Saved");
            Settings.save();
        }
    }

    /**
     * SUT:reload()
     *
     * After a save and a reload the allow list from the file is in effect.
     */
    public void testReload() {
        System.out.println("testReload");

        String original = Settings.getProperties().getProperty("IPAddressesToAllow", "");
        try {
            Settings.getProperties().setProperty("IPAddressesToAllow", "10.0.0.1");
            Settings.save();
            Settings.reload();
            Assert.assertEquals("10.0.0.1", Settings.getIPAddressesToAllow());
            Settings.getProperties().setProperty("IPAddressesToAllow", "10.0.0.2");
            Settings.save();
            Settings.reload();
            Assert.assertEquals("10.0.0.2", Settings.getIPAddressesToAllow());
        }
        finally {
            Settings.getProperties().setProperty("IPAddressesToAllow", original);
            Settings.save();
            Settings.reload();
        }
    }

    /**
     * SUT:getProperties()
     *
     * The settings are loaded once and the same object is returned afterwards.
     */
    public void testGetProperties() {
        System.out.println("testGetProperties");

        Assert.assertNotNull(Settings.getProperties());
        Assert.assertSame(Settings.getProperties(), Settings.getProperties());
        Assert.assertNotNull(Settings.getProperties().getProperty("ServerPort"));
    }

    /**
     * SUT:verifyMemoryAllocationSetting()
     *
     * A numeric MaximumMemoryAllocation is applied to the launcher files; any other value is not.
     */
    public void testVerifyMemoryAllocationSetting() {
        System.out.println("testVerifyMemoryAllocationSetting");

        String original = Settings.getProperties().getProperty("MaximumMemoryAllocation");
        File vmOptions = new File(General.WORKING_DIR + Settings.serverVMOptionsFilePath);
        try {
            writeFile(vmOptions, "-Xmx64m");
            // A value that is not a number leaves the launcher files alone.
            Settings.getProperties().setProperty("MaximumMemoryAllocation", "lots");
            Settings.verifyMemoryAllocationSetting();
            Assert.assertEquals("-Xmx64m", readFirstLine(vmOptions));
            // A number is applied to them.
            Settings.getProperties().setProperty("MaximumMemoryAllocation", "384");
            Settings.verifyMemoryAllocationSetting();
            Assert.assertEquals("-Xmx384m", readFirstLine(vmOptions));
        }
        catch (Exception e) {
            fail(e.getMessage());
        }
        finally {
            vmOptions.delete();
            Settings.getProperties().setProperty("MaximumMemoryAllocation", original);
        }
    }

    /**
     * SUT:setMaximumMemoryAllocation()
     *
     * The heap size is stored and written into the launcher options.
     */
    public void testSetMaximumMemoryAllocation() {
        System.out.println("testSetMaximumMemoryAllocation");

        String original = Settings.getProperties().getProperty("MaximumMemoryAllocation");
        File vmOptions = new File(General.WORKING_DIR + Settings.ssVMOptionsFilePath);
        File wrapperConf = new File(General.WORKING_DIR + Settings.wPropertiesFilePath);
        try {
            writeFile(vmOptions, "-Xmx64m -Dx=1");
            writeFile(wrapperConf, "wrapper.java.classpath.1=lib\\garvotra.jar");
            Settings.setMaximumMemoryAllocation(512);
            // Only the heap flag of the launcher's options changes.
            Assert.assertEquals("-Xmx512m -Dx=1", readFirstLine(vmOptions));
            // The service configuration keeps its Windows paths.
            String conf = new String(java.nio.file.Files.readAllBytes(wrapperConf.toPath()));
            Assert.assertTrue(conf, conf.contains("\nwrapper.java.classpath.1=lib\\garvotra.jar\n"));
            Assert.assertTrue(conf, conf.contains("\nwrapper.java.maxmemory=512\n"));
            Assert.assertEquals("512", Settings.getProperties().getProperty("MaximumMemoryAllocation"));
            Assert.assertEquals(512, Settings.getMaximumMemoryAllocation());
        }
        catch (Exception e) {
            fail(e.getMessage());
        }
        finally {
            vmOptions.delete();
            wrapperConf.delete();
            Settings.getProperties().setProperty("MaximumMemoryAllocation", original);
        }
    }

    /**
     * SUT:setSOAPPort()
     *
     * Set the SOAP port to 9091 and check that the server port in the LWS properties file
     * is set accordingly. Then restore the original port.
     *
     */
    public void testSetSOAPPort() {
        System.out.println("testSetSOAPPort");

        int testPort = 9091;
        // Fallback restored in the finally block when the stored SOAPPort can't be read.
        int originalSOAPPort = 9090;

        try {
            // A null properties object, a missing key or a non-numeric value all throw here and
            // leave the fallback in place.
            originalSOAPPort = Integer.parseInt(Settings.getProperties().getProperty("SOAPPort"));
        }
        catch (Exception e) {
            // do nothing if unable to load the current SOAP port
        }
        try {
            Settings.setSOAPPort(testPort);
            // Relies on WORKING_DIR from setUp ending in a separator.
            File settingsFile = new File(General.WORKING_DIR + Settings.lwsPropertiesFilePath);
            Assert.assertTrue(settingsFile.exists());
            Properties lwsPropertiesFile = new Properties();
            lwsPropertiesFile.load(new FileInputStream(settingsFile));
            // The file is read back from disk, so this checks its contents after setSOAPPort, not
            // in-memory state.
            Assert.assertEquals(testPort, Integer.parseInt(lwsPropertiesFile.getProperty("server.port")));
        }
        catch (Exception e) {
            e.printStackTrace();
            // Assertion failures are Errors, not Exceptions, so they skip this catch. The finally
            // block runs either way.
            fail(e.getMessage());
        }
        finally {
            // restore the original SOAP port setting, writing out the settings to disk in the process
            Settings.setSOAPPort(originalSOAPPort);
            // The port is restored regardless. The save only runs when settings are loaded.
            if (Settings.getProperties() != null) {
                Settings.save();
            }
        }
    }

    /**
     * SUT:setInstallDirectory()
     *
     * The install directory is stored with a trailing separator and saved.
     */
    public void testSetInstallDirectory() {
        System.out.println("testSetInstallDirectory");

        String original = Settings.getProperties().getProperty("InstallDirectory");
        try {
            Settings.setInstallDirectory(General.WORKING_DIR + "installed");
            // The directory is stored with a trailing separator, and saved.
            Properties file = new Properties();
            FileInputStream in = new FileInputStream(General.WORKING_DIR + "resource/conf/screen-scraper.properties");
            file.load(in);
            in.close();
            Assert.assertEquals(General.WORKING_DIR + "installed" + File.separator, file.getProperty("InstallDirectory"));
        }
        catch (Exception e) {
            fail(e.getMessage());
        }
        finally {
            if (original == null) {
                Settings.getProperties().remove("InstallDirectory");
            }
            else {
                Settings.getProperties().setProperty("InstallDirectory", original);
            }
            Settings.save();
        }
    }

    /**
     * SUT:regenerateBatchAndShellScripts()
     *
     * Launcher scripts that exist are rewritten for the install directory; none is created.
     */
    public void testRegenerateBatchAndShellScripts() {
        System.out.println("testRegenerateBatchAndShellScripts");

        String original = Settings.getProperties().getProperty("InstallDirectory");
        File startScript = new File(General.WORKING_DIR + "start_server.sh");
        File restartScript = new File(General.WORKING_DIR + "restart_server.sh");
        try {
            writeFile(startScript, "old");
            Settings.getProperties().setProperty("InstallDirectory", "/opt/installed/");
            Settings.regenerateBatchAndShellScripts();
            // A script that exists calls the server script of the install directory; none is created.
            String contents = new String(java.nio.file.Files.readAllBytes(startScript.toPath()), "UTF-8");
            Assert.assertTrue(contents, contents.startsWith("#! /bin/sh"));
            Assert.assertTrue(contents, contents.endsWith("\"/opt/installed/server\" start"));
            Assert.assertFalse(restartScript.exists());
        }
        catch (Exception e) {
            fail(e.getMessage());
        }
        finally {
            startScript.delete();
            if (original == null) {
                Settings.getProperties().remove("InstallDirectory");
            }
            else {
                Settings.getProperties().setProperty("InstallDirectory", original);
            }
        }
    }

    /**
     * SUT:getEdition()
     *
     * The shipped settings name the Enterprise edition.
     */
    public void testGetEdition() {
        System.out.println("testGetEdition");

        Assert.assertEquals(Settings.EDITION_ENTERPRISE, Settings.getEdition());
        Assert.assertEquals("enterprise", Settings.getEditionAsString());
        Assert.assertTrue(Settings.isEditionProOrBetter());
    }

    /**
     * SUT:checkFalseProfessional()
     *
     * The tray library is on the classpath, so the professional edition is genuine.
     */
    public void testCheckFalseProfessional() {
        System.out.println("testCheckFalseProfessional");

        Assert.assertFalse(Settings.isFalseProfessional());
    }

    /**
     * SUT:getALEFilePath()
     *
     * The Enterprise edition lays out its windows from gui.ale, which ships.
     */
    public void testGetALEFilePath() {
        System.out.println("testGetALEFilePath");

        Assert.assertEquals(General.WORKING_DIR + "resource/conf/gui.ale", Settings.getALEFilePath());
        Assert.assertTrue(new File(Settings.getALEFilePath()).exists());
    }

    private static void writeFile(File file, String line) throws java.io.IOException {
        java.io.FileWriter writer = new java.io.FileWriter(file);
        writer.write(line + "\n");
        writer.close();
    }

    private static String readFirstLine(File file) throws java.io.IOException {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(file));
        String line = reader.readLine();
        reader.close();
        return line;
    }

}
