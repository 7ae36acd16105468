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
     * @todo test cases
     */
    public void testLoad() {
        System.out.println("testLoad");

        fail("The test case is empty.");
    }

    /**
     * SUT:save()
     *
     * @todo test cases
     */
    public void testSave() {
        System.out.println("testSave");

        fail("The test case is empty.");
    }

    /**
     * SUT:getProperties()
     *
     * @todo test cases
     */
    public void testGetProperties() {
        System.out.println("testGetProperties");

        fail("The test case is empty.");
    }

    /**
     * SUT:verifyMemoryAllocationSetting()
     *
     * @todo test cases
     */
    public void testVerifyMemoryAllocationSetting() {
        System.out.println("testVerifyMemoryAllocationSetting");

        fail("The test case is empty.");
    }

    /**
     * SUT:setMaximumMemoryAllocation()
     *
     * @todo test cases
     */
    public void testSetMaximumMemoryAllocation() {
        System.out.println("testSetMaximumMemoryAllocation");

        fail("The test case is empty.");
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
        // Fallback restored in the finally block when the stored SoapPort can't be read.
        int originalSOAPPort = 9090;

        try {
            // A null properties object, a missing key or a non-numeric value all throw here and
            // leave the fallback in place.
            originalSOAPPort = Integer.parseInt(Settings.getProperties().getProperty("SoapPort"));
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
     * @todo test cases
     */
    public void testSetInstallDirectory() {
        System.out.println("testSetInstallDirectory");

        fail("The test case is empty.");
    }

    /**
     * SUT:regenerateBatchAndShellScripts()
     *
     * @todo test cases
     */
    public void testRegenerateBatchAndShellScripts() {
        System.out.println("testRegenerateBatchAndShellScripts");

        fail("The test case is empty.");
    }

    /**
     * SUT:getEdition()
     *
     * @todo test cases
     */
    public void testGetEdition() {
        System.out.println("testGetEdition");

        fail("The test case is empty.");
    }

    /**
     * SUT:checkFalseProfessional()
     *
     * @todo test cases
     */
    public void testCheckFalseProfessional() {
        System.out.println("testCheckFalseProfessional");

        fail("The test case is empty.");
    }

    /**
     * SUT:getALEFilePath()
     *
     * @todo test cases
     */
    public void testGetALEFilePath() {
        System.out.println("testGetALEFilePath");

        fail("The test case is empty.");
    }

}
