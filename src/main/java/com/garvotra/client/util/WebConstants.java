/*
 * Shared constants for the client: keys for values passed in maps through GWT, status text, names
 * of application events and of the data sent with them, and identifiers for GUI components.
 * Nothing here holds state. Each String field is set from a literal and is therefore a
 * compile-time constant, so classes compiled against this interface inline the value, and changing
 * one means recompiling the classes that use it.
 */
package com.garvotra.client.util;

/**
 * Interface fields are implicitly public, static and final, so they can be read as
 * WebConstants.NAME or used unqualified by any class implementing the interface.
 */
public interface WebConstants
{
  //map keys - keys used to pass values in maps when passing objects with GWT
  public static final String FOLDER_NAME = "FolderName";
  /**
   * A map entry stored under one of these keys is found only by a lookup with exactly the same
   * string, so renaming a value breaks any code that still uses the old spelling.
   */
  public static final String SCRAPING_SESSIONS = "ScrapingSessions";
  public static final String SCRAPING_SESSION_NAME = "Name";
  public static final String SCRAPING_SESSION_ID = "ScrapingSessionID";
  /**
   * This key differs from SCRAPING_SESSION_ID by a single word, in its name and in its value, so
   * the two look up separate entries.
   */
  public static final String SCRAPEABLE_SESSION_ID = "ScrapeableSessionID";
  public static final String SCHEDULED_SCRAPING_SESSION_ID = "ScheduledScrapingSessionID";
  public static final String TIMEOUT = "Timeout";
  public static final String SETTABLE_SESSION_VARIABLES = "SettableSessionVariables";
  public static final String SCHEDULE_DATE = "ScheduleDate";
  public static final String SCHEDULE_TIME = "ScheduleTime";
  public static final String REPEAT_DAYS = "RepeatDays";
  public static final String REPEAT_HOURS = "RepeatHours";
  public static final String REPEAT_MINUTES = "RepeatMinutes";
  public static final String REPEAT_SECONDS = "RepeatSeconds";
  /**
   * Converts the repeat fields into seconds, for example 1 day, 2 hours, 3 minutes and 4 seconds
   * gives 86400 + 7200 + 180 + 4 = 93784 seconds.
   */
  public static final int SECONDS_IN_A_DAY = 86400;
  public static final int SECONDS_IN_AN_HOUR = 3600;
  public static final int SECONDS_IN_A_MINUTE = 60;
  public static final String THRESHOLD_TIME = "ThresholdTime";
  public static final String THRESHOLD_RECORD_COUNT = "ThresholdRecordCount";
  public static final String ENABLED = "Enabled";
  public static final String START_TIME = "StartTime";
  public static final String RUNNING_TIME = "RunningTime";
  public static final String PREVIOUS_RUNNING_TIME = "PreviousRunningTime";
  public static final String NUM_RECORDS = "NumRecords";
  public static final String PREVIOUS_NUM_RECORDS = "PreviousNumRecords";
  public static final String STATUS = "Status";
  /**
   * The value is "Error", not the constant's name, so lookups must use this constant or that exact
   * string.
   */
  public static final String IS_ERROR = "Error";
  public static final String ERROR_MESSAGE = "ErrorMessage";  
  /**
   * Each DEFAULT_ key pairs by name with a plain key above, such as DEFAULT_TIMEOUT with TIMEOUT,
   * but holds a different string, so a default and a current value are stored as separate entries.
   */
  public static final String DEFAULT_TIMEOUT = "DefaultTimeout";
  public static final String DEFAULT_REPEAT_DAYS = "DefaultRepeatDays";
  public static final String DEFAULT_REPEAT_HOURS = "DefaultRepeatHours";
  public static final String DEFAULT_REPEAT_MINUTES = "DefaultRepeatMinutes";
  public static final String DEFAULT_REPEAT_SECONDS = "DefaultRepeatSeconds";
  public static final String DEFAULT_THRESHOLD_TIME = "DefaultThresholdTime";
  public static final String DEFAULT_THRESHOLD_RECORD_COUNT = "DefaultThresholdRecordCount";  
  public static final String DOWNLOAD_FILE_TYPE_SCRAPING_SESSION = "DownloadFileTypeScrapingSession";
  /**
   * Unlike the keys above, these are text values to compare against. Comparison is exact,
   * including case and the space in "In Process".
   */
  public static final String STATUS_IN_PROCESS = "In Process";
  public static final String STATUS_COMPLETED = "Completed";
  public static final String STATUS_INTERRUPTED = "Interrupted";
  public static final String STATUS_UNKNOWN = "Unknown";
  
  //Application Processing Event constants
  public static final String APE_DISPLAY_SCRAPING_SESSION_SCHEDULER_DIALOG = "DISPLAY_SCRAPING_SESSION_SCHEDULER_DIALOG";
  /**
   * Each event value is the constant's name with the APE_ prefix removed.
   */
  public static final String APE_DISPLAY_PEEK_LOG_DIALOG = "DISPLAY_PEEK_LOG_DIALOG";
  public static final String APE_DISPLAY_NOTES_DIALOG = "DISPLAY_NOTES_DIALOG";
  public static final String APE_DISPLAY_SETTINGS_DIALOG = "DISPLAY_SETTINGS_DIALOG";
  public static final String APE_DISPLAY_IMPORT_DIALOG = "DISPLAY_IMPORT_DIALOG";
  public static final String APE_DISPLAY_ENTER_REGISTRATION_INFORMATION_DIALOG = "DISPLAY_ENTER_REGISTRATION_INFORMATION_DIALOG";
  public static final String APE_SCHEDULE_SCRAPING_SESSION = "SCHEDULE_SCRAPING_SESSION";
  public static final String APE_SELECT_TAB = "SELECT_TAB";
  public static final String APE_HIDE_REGISTRATION_BUTTON = "HIDE_REGISTRATION_BUTTON";
  public static final String APE_REFRESH_TABLE = "REFRESH_TABLE";
  public static final String APE_SELECT_SHEDULED_TAB_AND_REFRESH_TABLE = "SELECT_SHEDULED_TAB_AND_REFRESH_TABLE";  
  public static final String APE_SELECT_RUN_RUNNING_TAB_AND_REFRESH_TABLE = "SELECT_RUN_RUNNING_TAB_AND_REFRESH_TABLE";  
  
  //Application Processing Data constants
  public static final String APD_TAB_TO_SELECT = "TAB_TO_SELECT";
  /**
   * These name data passed with the events above.
   */
  public static final String APD_SCHEDULED_SCRAPING_SESSION_DATA = "SCHEDULED_SCRAPING_SESSION_DATA";
  public static final String APD_RUNNABLE_SESSION_TAB = "RUNNABLE_SESSION_TAB";
  public static final String APD_RUN_RUNNING_SESSION_TAB = "RUN_RUNNING_SESSION_TAB";
  public static final String APD_SCHEDULED_SESSION_TAB = "SCHEDULED_SESSION_TAB";
  public static final String APD_LOG_CONTENTS = "LOG_CONTENTS";
  public static final String APD_NUM_LOG_LINES_TO_DISPLAY = "NUM_LOG_LINES_TO_DISPLAY";
  public static final String APD_SCRAPEABLE_SESSION_ID = "SCRAPEABLE_SESSION_ID";
  /**
   * The value "SCRAPING_SESSION_ID" differs from SCRAPING_SESSION_ID's "ScrapingSessionID", so the
   * two keys are not interchangeable.
   */
  public static final String APD_SCRAPING_SESSION_ID = "SCRAPING_SESSION_ID";
  
  //GUI constants
  public static final String GUI_DIALOG_BOX_SCHEDULE_SCRAPING_SESSION = "DialogBoxScheduleScrapingSession";
  /**
   * These identifiers are plain strings naming GUI components.
   */
  public static final String GUI_PANEL_MAIN_CONTENT = "PanelMainContent";
  public static final String GUI_PANEL_RUNNABLE_SCRAPING_SESSIONS = "PanelRunnableScrapingSessions";
  public static final String GUI_PANEL_TOP_NAV = "PanelTopNav";
  public static final String GUI_PANEL_RUN_RUNNING_SCRAPING_SESSIONS = "PanelRunRunningScrapingSessions";
  public static final String GUI_PANEL_SCHEDULED_SCRAPING_SESSIONS = "PanelScheduledScrapingSessions";
  public static final String GUI_GARVOTRA_WEB = "GarvoTraWeb";
  public static final String GUI_SETTINGS_DIALOG = "SettingsDialog";
}
