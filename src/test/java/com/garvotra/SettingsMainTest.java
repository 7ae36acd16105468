/*
 * Checks the installer step of Settings.main inside a scratch directory under the current one. The
 * test copies the real properties file into the scratch directory and writes two launcher scripts
 * and a vmoptions file. It then runs the step and reads back the working directory, the saved
 * InstallDirectory, the launchers' rewritten last lines and the memory option. A launcher that was
 * not created beforehand must stay absent. The finally block removes the whole tree, whatever the
 * outcome.
 */
package com.garvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvotra.util.General;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Properties;

import org.junit.Test;

/**
 * Settings.main InstallationDirectory DIR, the installer's step: it makes DIR the install
 * directory, saves it in DIR's settings and rewrites the launcher files that exist there.
 */
public class SettingsMainTest
{
	@Test
	public void installationDirectorySetsTheDirectoryAndRewritesTheLaunchersThatExist() throws Exception
	{
		// The canonical path is used so that it can be compared as text with General.WORKING_DIR.
		File dir = new File("settings-main-test").getCanonicalFile();
		String home = dir.getPath() + File.separator;
		new File(dir, "resource/conf").mkdirs();
		Files.copy(new File("resource/conf/screen-scraper.properties").toPath(),
				new File(dir, "resource/conf/screen-scraper.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The launchers start with placeholder text, so the assertions see only what the step
		// writes.
		write(new File(dir, "start_server.sh"), "old\n");
		write(new File(dir, "stop_server.sh"), "old\n");
		// Only the -Xmx value is replaced and other options stay. For example, "-Xmx64m -Dx=1"
		// becomes "-Xmx" plus MaximumMemoryAllocation plus "m -Dx=1".
		write(new File(dir, "screen-scraper.vmoptions"), "-Xmx64m -Dx=1\n");

		try
		{
			Settings.main(new String[] { "InstallationDirectory", dir.getPath() });

			assertEquals(home, General.WORKING_DIR);
			Properties saved = new Properties();
			FileInputStream in = new FileInputStream(new File(dir, "resource/conf/screen-scraper.properties"));
			saved.load(in);
			in.close();
			assertEquals(home, saved.getProperty("InstallDirectory"));
			// The launcher must end with the quoted install path plus "server", followed by start.
			assertTrue(read(new File(dir, "start_server.sh")).endsWith("\"" + home + "server\" start"));
			assertTrue(read(new File(dir, "stop_server.sh")).endsWith("\"" + home + "server\" stop"));
			assertEquals("-Xmx" + saved.getProperty("MaximumMemoryAllocation") + "m -Dx=1\n",
					read(new File(dir, "screen-scraper.vmoptions")));
			// restart_server.sh was never written here, so the step must not create it.
			assertFalse(new File(dir, "restart_server.sh").exists());
		}
		finally
		{
			// Reverse order puts children before their parents, so each directory is already empty
			// when it is deleted.
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
		}
	}

	private static void write(File file, String text) throws IOException
	{
		// Writes the text as UTF-8, replacing any earlier content.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException
	{
		// Reads the whole file as UTF-8 text, so endsWith and equals compare exact content.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
