/*
 * Loads the application's images and icons as public static final ImageIcon constants, each read
 * from a path under General.WORKING_DIR when the class is first initialized. Java runs these field
 * initializers in textual order and then the static block at the end, so every icon object exists
 * before that block inspects it. The block walks all public fields by reflection and gives any
 * icon whose file could not be loaded a transparent 16x16 image. Each constant is one object
 * shared by every caller, so a change to its image shows up wherever it is used.
 */
package com.garvotra.util;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.ImageIcon;

/**
 * General media class, storing references to all images and icons used
 * by this application.
 *
 */
public class Media
{
	/**
	 * Each ImageIcon(String) constructor waits until its file has finished loading, so the first
	 * touch of Media pays for reading every file below. A missing file throws nothing here; it
	 * leaves an icon whose width is -1, which the static block then handles.
	 */
	public final static ImageIcon iconApplicationLogo = new ImageIcon(General.WORKING_DIR+"resource/media/ss_icon.png");
	/**
	 * The splash screen is a JPEG but goes through the same fallback as the icons, so if
	 * splash.jpg is absent it becomes a 16x16 transparent image rather than an error.
	 */
	public final static ImageIcon splashScreen = new ImageIcon(General.WORKING_DIR+"resource/media/splash.jpg");

	/**
	 * Large and small variants are separate files and separate objects, so a missing large file is
	 * patched without touching its small twin.
	 */
	public final static ImageIcon iconScrapingSessionLarge = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/scraping_session_large.png");
	public final static ImageIcon iconScrapingSessionSmall = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/scraping_session_small.png");
	public final static ImageIcon iconExportScrapingSession = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/export_scraping_session.png");

	/**
	 * All paths join WORKING_DIR and a relative path by plain string concatenation, so the files
	 * are found only if WORKING_DIR already ends with the separator this path expects.
	 */
	public final static ImageIcon iconScrapeableFileLarge = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/scrapeable_file_large.png");
	public final static ImageIcon iconAddScrapeableFile = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/add_scrapeable_file.png");
	public final static ImageIcon iconScrapeableFileSmall = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/scrapeable_file_small.png");
	
	/**
	 * The sequenced variant is its own file, so if it is missing only this icon falls back to the
	 * blank image while the plain small icon still shows.
	 */
	public final static ImageIcon iconScrapeableFileSmallSequenced = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/scrapeable_file_small_sequenced.png");
	/**
	 * Named for its use but stored as compare.png; the file name, not the field name, decides what
	 * has to be present on disk.
	 */
	public final static ImageIcon iconCompareRequestWithProxyTransaction = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/compare.png");


	/**
	 * Field names say Small and Big while the files say small and large; the code only ever refers
	 * to the file names.
	 */
	public final static ImageIcon iconProxySessionSmall = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/proxy_session_small.png");
	public final static ImageIcon iconProxySessionBig = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/proxy_session_large.png");

	/**
	 * The script icons follow the large, export and small pattern of the scraping-session icons
	 * above, each with its own file.
	 */
	public final static ImageIcon iconScriptLarge = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/script_large.png");
	public final static ImageIcon iconExportScript = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/export_script.png");
	public final static ImageIcon iconScriptSmall = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/script_small.png");

	/**
	 * This has no -16x16 suffix, so its size comes from save.png itself, unlike iconSaveMenu
	 * further down.
	 */
	public final static ImageIcon iconSave = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/save.png");

	public final static ImageIcon iconFolder = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/folder.png");
	public final static ImageIcon iconFolderLarge = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/folder_large.png");

	/**
	 * Three copy sizes come from three files; if any one is missing it becomes 16x16, whatever
	 * size the real file would have had.
	 */
	public final static ImageIcon iconCopy = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/copy.png");
	public final static ImageIcon iconCopyMedium = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/copy_med.png");
	public final static ImageIcon iconCopySmall = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/copy_small.png");
	public final static ImageIcon iconCut = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/cut.png");
	public final static ImageIcon iconPaste = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/paste.png");
	public final static ImageIcon iconPasteSmall = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/paste_small.png");

	/**
	 * iconSettings and iconSettingsMenu load different files, so installing one does not supply
	 * the other.
	 */
	public final static ImageIcon iconSettings = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/settings.png");
	public final static ImageIcon iconHelpLarge = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/help_large.png");
	public final static ImageIcon iconHelpSmall = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/help_small.png");

	/**
	 * The four settings-category icons are independent; a missing file blanks only its own icon.
	 */
	public final static ImageIcon iconGeneralSettings = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/general_settings.png");
	public final static ImageIcon iconServerRelatedSettings = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/server_settings.png");
	public final static ImageIcon iconExternalProxySettings = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/external_proxy_settings.png");
	public final static ImageIcon iconAnonymousProxySettings = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/anonymous_proxy_settings.png");

	/**
	 * play_small.png and stop_small.png are loaded again further down for other fields; each load
	 * makes a distinct ImageIcon.
	 */
	public final static ImageIcon iconPlayLarge = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/play_large.png");
	public final static ImageIcon iconPlaySmall = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/play_small.png");
	public final static ImageIcon iconBreakpointSmall = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/breakpoint_small.png");
	public final static ImageIcon iconStopLarge = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/stop_large.png");
	public final static ImageIcon iconStopSmall = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/stop_small.png");
	/**
	 * A missing systray file gives an icon the same size as the other fallbacks, 16x16.
	 */
	public final static ImageIcon iconStopServerSystray = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/stop_server_systray.png");

	/**
	 * These have no size in their file names, so when the files exist their dimensions come from
	 * the files. Only when a load fails are they forced to 16x16.
	 */
	public final static ImageIcon iconAdd = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/add.png");
	public final static ImageIcon iconClear = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/clear.png");
	public final static ImageIcon iconDelete = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/delete.png");
	public final static ImageIcon iconDeleteLarge = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/delete_large.png");
	public final static ImageIcon iconApplyPattern = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/apply_pattern.png");
	public final static ImageIcon iconHighlightExtractedData = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/highlight-extracted.png");
	public final static ImageIcon iconFind = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/find.png");
	public final static ImageIcon iconGlobe = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/globe.png");
	public final static ImageIcon iconText = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/text.png");
	public final static ImageIcon iconShowScriptInstances = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/show_script_instances.png");
	public final static ImageIcon iconDataset = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/dataset.png");
	public final static ImageIcon iconRefreshSmall = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/refresh_small.png");
	public final static ImageIcon iconDetectJavaScriptCookies = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/detect_javascript_cookies.png");

	/**
	 * The -16x16 files match the fallback size, so a missing one keeps the same footprint as the
	 * real file would.
	 */
	public final static ImageIcon iconFolderMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/add_folder-16x16.png");
	public final static ImageIcon iconProxySessionMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/add_proxy_session-16x16.png");
	public final static ImageIcon iconScrapeableFileMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/add_scrapeable_file-16x16.png");
	public final static ImageIcon iconScrapingSessionMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/add_scraping_session-16x16.png");
	public final static ImageIcon iconScriptMenu = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/add_script-16x16.png");
	public final static ImageIcon iconSaveMenu = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/save-16x16.png");
	public final static ImageIcon iconBackupDatabaseMenu = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/backup_database-16x16.png");	
	/**
	 * import.png, exit.png, redo.png, undo.png and purchase.png sit among the 16x16 files without
	 * that suffix, so their size is whatever their files hold.
	 */
	public final static ImageIcon iconImport = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/import.png");	
	public final static ImageIcon iconExit = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/exit.png");
	public final static ImageIcon iconCopyMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/copy-16x16.png");
	public final static ImageIcon iconCutMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/cut-16x16.png");
	public final static ImageIcon iconPasteMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/paste-16x16.png");
	public final static ImageIcon iconRedo = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/redo.png");
	public final static ImageIcon iconUndo = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/undo.png");
	public final static ImageIcon iconSettingsMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/settings-16x16.png");
	public final static ImageIcon iconRegexMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/regex-16x16.png");
	public final static ImageIcon iconPurchase = new ImageIcon(General.WORKING_DIR +"resource/media/system_icons/purchase.png");	
	public final static ImageIcon iconRegisterMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/registration-16x16.png");
	public final static ImageIcon iconCheckForUpdatesMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/check_for_updates-16x16.png");
	public final static ImageIcon iconTutorialsMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/tutorials-16x16.png");
	public final static ImageIcon iconOverviewMenu = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/overview-16x16.png");
	public final static ImageIcon iconGettingStartedMenu = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/getting_started-16x16.png");
	public final static ImageIcon iconTableOfContentsMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/table_of_contents-16x16.png");
	public final static ImageIcon iconAboutMenu = new ImageIcon(General.WORKING_DIR+"resource/media/system_icons/about-16x16.png");	
	public final static ImageIcon iconDeleteMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/delete-16x16.png");

	/**
	 * This reuses play_small.png from iconPlaySmall but is a separate object: the file is read
	 * again, and giving this icon a new image leaves iconPlaySmall unchanged.
	 */
	public final static ImageIcon iconProxyStartMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/play_small.png");
	public final static ImageIcon iconProxyStopMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/stop_small.png");
	
	/**
	 * This is a third ImageIcon for play_small.png, independent of iconPlaySmall and
	 * iconProxyStartMenu in the same way.
	 */
	public final static ImageIcon iconRunScrapingSessionMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/play_small.png");
	
	/**
	 * The export menu icons use their own -16x16 files rather than the larger export icons above.
	 */
	public final static ImageIcon iconExportScriptMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/export_script-16x16.png");
	public final static ImageIcon iconExportScrapingSessionMenu = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/export_scraping_session-16x16.png");
	
	/**
	 * The last icons read hyphenated or single-word file names; any added after them are still
	 * covered by the fallback as long as they are public.
	 */
	public final static ImageIcon iconRename = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/rename.png");
	public final static ImageIcon iconEditToken = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/edit-token.png");
	public final static ImageIcon iconGenerateExtractorPattern = new ImageIcon(General.WORKING_DIR + "resource/media/system_icons/generate-extractor.png");

	/**
	 * An icon whose file is not installed has a size of -1, which squeezes the text of the labels,
	 * buttons and tree nodes that carry it ("Del..."). Each such icon gets a blank 16x16 image
	 * instead and keeps its file name as its description.
	 */
	static
	{
		// getFields returns only public fields, including inherited ones, and Media inherits none.
		// So a private or package-private icon added later would skip the fallback.
		for (Field field : Media.class.getFields())
		{
			try
			{
				// A null receiver works only for static fields, and the cast requires an
				// ImageIcon. A public instance field or a public field of another type would
				// therefore throw here and abort class initialization.
				ImageIcon icon = (ImageIcon) field.get(null);
				// A failed load reports -1. For example, a missing delete.png gives width -1,
				// which passes this test, and afterwards getIconWidth returns 16.
				if (icon.getIconWidth() <= 0)
				{
					// A new TYPE_INT_ARGB image starts with every pixel zero, which is fully
					// transparent, so the component reserves 16x16 of space but draws nothing.
					icon.setImage(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
				}
			}
			catch (IllegalAccessException e)
			{
				// all fields are public
			}
		}
	}

}
