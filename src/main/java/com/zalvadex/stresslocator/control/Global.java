/*
 * Holds app-wide static state and copies saved SharedPreferences values into static fields it
 * inherits from Settings, so other code can read them without a Context. updatePreferences
 * refreshes the paid-service flags first, then the profile, logging and measurement fields, and
 * both directory getters resolve a string resource through the given Context.
 */
package com.zalvadex.stresslocator.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorhrv.model.Settings;

/**
 * 
 * Keeps global data for the app
 *
 */

public class Global extends Settings{
	
	  public static double crashTime = 150.0;
	  public static boolean isZen = false;
	  public static double timeMaxHf = 0.0;
	  public static double timeMaxLf = 0.0;

	public static int currentLevel = -1;
	public static int score =0;
	/**
	 * An inner class can still declare static final String constants, so callers use
	 * Global.ProgramType.SLEEP without creating an instance.
	 */
	public class ProgramType {
	    public static final String SLEEP = "sleep";
	    public static final String PREVENTION = "prevention";
	    public static final String GENERAL_MEASURE = "general_measure";
	    public static final String BEFORE_PHYSICAL = "before_physical";
	    public static final String AFTER_PHYSICAL = "after_physical";
	    public static final String CONTEST_EX = "contest_exercise";
	    public static final String AFTER_STRESS = "after_stress";
	    public static final String BEFORE_STRESS = "before_stress";
	}
	
	/**
	 * The history, metronom and program values are the same keys that
	 * updatePaidServicesPreferences reads.
	 */
	public class PaidServicesType {
		public static final String TIME_WINDOW = "time_window_enabled";
		public static final String VIEW_DETAILS = "view_details_enabled";
		public static final String HISTORY = "history_enabled";
		public static final String METRONOM = "metronom_enabled";
		public static final String PROGRAM = "program_enabled";
	}
	/*Servers*/

	public static String domain = Settings.domain;

	public static String bluetooth_sensor_key = "";
	public static String sensor_type_key = "";
	public static String sensor_type_value_zephyr = "ZEPHYR";
	public static String sensor_type_value_polar = "POLAR";
	
   /*
   * update the app preferences
   */
  public static void updatePreferences(SharedPreferences sharedPref){
	  updatePaidServicesPreferences(sharedPref);
	  
		try {
			// Age is stored as a string, so it must be parsed. A missing key gives "-1", which
			// parses to -1, while a non-numeric value such as "abc" falls back to 40.
			USER_AGE = Integer.parseInt(sharedPref.getString("Age", "-1"));
		} catch (NumberFormatException e) {
			USER_AGE = 40;
		}

		setNAME(sharedPref.getString("Name", ""));
		EMAIL = sharedPref.getString("Email", "");
		DATA_LOG = sharedPref.getBoolean("logger", false);
		AUTOSEND = sharedPref.getBoolean("autosend", true);
		isRRLog = sharedPref.getBoolean("RRlog", false);
		// True only when the stored value is exactly "expert". A missing key defaults to
		// "measurement", which gives false.
		isExpert = sharedPref.getString("program", "measurement").equals("expert");
		
		GUID = sharedPref.getString("GUID", "-");
		
		// This parse has no catch, so a non-numeric stored value makes parseInt throw
		// NumberFormatException out of this method.
		measure_index = Integer.parseInt(sharedPref.getString("measure_index", "0"));
		
    sl9 = sharedPref.getString ("sl9", "-");

    // Kept as a string, with "3200" as the default when the key is missing.
    duration = sharedPref.getString ("duration", "3200");

		Log.d("STLOC-INFO", "DEBUG LOG :"+DATA_LOG+" details: NAME: "+ getNAME()+ "measnum " + measure_index + "sl9 " + sl9);
  }
  
  //get the name of the directory in the resources 
   public static String getAppDirectoryName(Context context) {
  	   return context.getResources().getString(R.string.app_directory_name);
     }
 
     //get the name of the directory in the resources 
   public static String getUserDirectoryName(Context context) {
  	   return context.getResources().getString(R.string.app_directory_name);
     }


  /*
   * update the paid services preferences (stored in the Settings fields)
   */
  public static void updatePaidServicesPreferences(SharedPreferences sharedPref){
	  
		// Global reads these through the Settings fields it inherits.
		Settings.HISTORY_ENABLED = sharedPref.getBoolean("history_enabled", false);
		Settings.METRONOM_ENABLED = sharedPref.getBoolean("metronom_enabled", false);
		Settings.PROGRAM_ENABLED = sharedPref.getBoolean("program_enabled", false);
  }

}
