package com.garvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.data.DScrapingSession;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence rules of General.validate over the control table (trial start pv, registered
 * e-mail le): a fresh database starts a 30-day trial, an ended trial gives -1, a registered
 * installation gives 0, and the licence service (a stand-in) registers no one.
 */
public class LicenceTest
{
	private static final long TRIAL = 30L * 24 * 60 * 60 * 1000;

	private long trialStart;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
		Settings.load();
		DataMain.startHypersonic();
		assertTrue(DataMain.isConnected());
		assertEquals(Settings.EDITION_ENTERPRISE, Settings.getEdition());
	}

	@AfterClass
	public static void tearDownClass()
	{
		DataMain.closeConnection();
	}

	@Before
	public void keepTrialStart()
	{
		trialStart = BScrapingSession.getPV();
	}

	/** Puts the control table back as it was, so that later runs stay inside the trial. */
	@After
	public void restoreControlTable()
	{
		DScrapingSession.setPV(trialStart);
		BScrapingSession.setLE(null);
	}

	@Test
	public void freshDatabaseStartsAThirtyDayTrialThatLaterChecksKeep() throws Exception
	{
		DataMain.executeDelete("DELETE FROM control");

		long before = System.currentTimeMillis();
		long trialEnd = General.validate();
		long after = System.currentTimeMillis();

		assertTrue(trialEnd >= before + TRIAL && trialEnd <= after + TRIAL);
		assertEquals(trialEnd - TRIAL, BScrapingSession.getPV());
		Thread.sleep(5);
		assertEquals(trialEnd, General.validate());
	}

	@Test
	public void endedTrialGivesMinusOneAndTheLicenceServiceRefuses()
	{
		DScrapingSession.setPV(System.currentTimeMillis() - TRIAL - 60000);
		assertEquals(-1, General.validate());

		assertFalse(General.valEA("someone@example.com"));
		assertNull(BScrapingSession.getLE());
		assertEquals(-1, General.validate());
	}

	@Test
	public void registeredInstallationGivesZero()
	{
		DScrapingSession.setPV(System.currentTimeMillis() - TRIAL - 60000);
		BScrapingSession.setLE("someone@example.com");

		assertEquals(0, General.validate());
	}
}
