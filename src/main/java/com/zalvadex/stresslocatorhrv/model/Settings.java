/*
 * Keeps the app's configuration in mutable static fields that any class reads or writes without an
 * instance, together with helpers that build paths from them. The user name comes from getNAME(),
 * which switches between two static sources depending on strpackage; getUserDirectory() joins that
 * name to appDirectory, and the outbox and sent folders also sit under appDirectory. The mp3
 * lookup prefers a directory set through setMp3Directory() and otherwise falls back to the
 * context's external files folder. The nested classes hold only constants, so they serve as plain
 * string or int codes.
 */
package com.zalvadex.stresslocatorhrv.model;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Settings {

	public static final String APP_LOG_PREFIX = "STLOC-";
	public static final String BLUETOOTH_SENSOR_DEFAULT = "";
	public static final int MAX_LEVEL = 6;

	private static String NAME = "unknown client";
	public static String PAIRING_NAME = "StressLocator";
	public static String strpackage = "com.zalvadex.stresslocator";
	/**
	 * Class containing the possible programs that the user can do
	 */
	public class ProgramType {
		public static final String GENERAL_MEASURE = "general_measure";
		public static final String BEFORE_STRESS = "before_stress";
		public static final String AFTER_STRESS = "after_stress";
		public static final String BEFORE_PHYSICAL = "before_physical";
		public static final String AFTER_PHYSICAL = "after_physical";
		public static final String PREVENTION = "prevention";
		public static final String CONTEST_EX = "contest_exercise";
		public static final String SLEEP = "sleep";
	}

	/**
	 * Class containing all the possible paid functions types
	 */
	public class PaidServicesType {
		public static final String PROGRAM = "program_enabled";
		public static final String HISTORY = "history_enabled";
		public static final String VIEW_DETAILS = "view_details_enabled";
		public static final String TIME_WINDOW = "time_window_enabled";
		public static final String METRONOM = "metronom_enabled";
	}

	/**
	 * Class containing the view details values for all functions
	 */
	public class ViewDetails {
		public static final int BASIC = 0;
		public static final int EXPERT = 1;
		public static final int GAME = 2;
		public static final int ZEN = 3;
		public static final int MEDITATION = 4;
		public static final int GLG_HA = 5;
		public static final int GLG_RFT = 6;
		public static final int GLG_RT1 = 7;
		public static final int GLG_ET = 8;
		public static final int GLG_RT2 = 9;
		public static final int GLG_EHA = 10;
		public static final int GLG_PMR = 11;
		public static final int GLG_IAQ = 12;
		public static final int GLG_EEA = 13;
		
	}

	public static String sl9;
	private static String mp3Directory;

	public static String getNAME()
	{
		// Only a package name containing "glg" switches to sl9; a null sl9 is logged and still
		// returned, so callers can receive null here.
		if (strpackage.contains("glg"))
		{
			if (sl9==null)
				Log.e(APP_LOG_PREFIX,"SL9 is null!!");
			return sl9;
		}
		return NAME;
	}

	public static void setNAME(String NAME)
	{
		Settings.NAME = NAME;
	}

	public static String appDirectory;

	public static String getUserDirectory() {

		// appDirectory must be set before this is called; getNAME() decides the last path part, so
		// its package switch applies here too.
		String userDir = appDirectory + "/" + getNAME();
		return userDir;
	}


	public static String getOutboxDirectory() {
		return appDirectory+"/outbox";
	}
	public static String getSentDirectory() {
		return appDirectory+"/sent";
	}

	// directory that, when set, overrides the default mp3 lookup path
	public static void setMp3Directory(String mp3Directory) {
		Settings.mp3Directory = mp3Directory;
	}

	public static String getMp3Directory(Context context) {
		// Returns the root of the app-specific external files folder, which getMp3Files() extends
		// with a subfolder.
		return context.getApplicationContext().getExternalFilesDir("").getAbsolutePath();
	}

	public static String getExternalMp3Directory()
	{
		return mp3Directory;
	}

	public static String[] getMp3Files(Context context,String directory)
	{
		// Once setMp3Directory() has been given a non-null path, it replaces this one and the
		// directory argument is ignored.
		String externalPath=getMp3Directory(context)+"/"+directory+"/";
		String mp3Path=getExternalMp3Directory();
		Log.i(Settings.APP_LOG_PREFIX,"getMp3Files path = "+externalPath+", "+context.getExternalFilesDir("").getAbsolutePath());
		File path=new File(mp3Path!=null?mp3Path:externalPath);

		// If the chosen path does not exist, the result is this empty array rather than null.
		String[] list=new String[0];
		if (path.exists()) {
			list = path.list();
			Log.i(Settings.APP_LOG_PREFIX,"getMp3Files exists - list = "+list.length);

		}
		return list;
	}

	public static int getResonantTestLength() {
		// Testing mode shortens the resonant test length tenfold, from 150 to 15.
		if (isTesting)
			return 15;
		else
			return 150;
	}

	public static String getNick() {
		// Reads NAME directly, so unlike getNAME() it never returns sl9.
		return NAME;
	}

	public static int measure_index=0;

    public static String sensor_type_key = "";

    public static String bluetooth_sensor_key = "";
	public static String sensor_type_value_polar="POLAR";
	public static String sensor_type_value_zephyr="ZEPHYR";

	public static boolean AUTOSEND=true;

	public static boolean TIME_WINDOW_ENABLED = false;
	public static boolean PROGRAM_ENABLED = false;
	public static boolean VIEW_DETAILS_ENABLED = false;
	public static boolean HISTORY_ENABLED = false;
	public static boolean METRONOM_ENABLED = false;
	public static boolean isZen=false;
	public static boolean isTesting=false;
	public static boolean isRRLog;

	public static boolean DATA_LOG = false;
    public static int length=120;
	public static File selectedFile;

	public static double timeMaxHf=0;
	public static double timeMaxLf=0;
	public static double crashTime=150;
	public static boolean isExpert =false;
	public static int score=0;
	public static int USER_AGE=0;
	public static int hrvLenght=0;
	public static boolean CONTEST = true;

	public static String strversion = "1.34";
	public static String version = "34";
	/**
	 * Holds one of the ProgramType string codes.
	 */
	public static String programType = ProgramType.GENERAL_MEASURE;
	public static String duration = "3300";
	public static int currentLevel = -1;
	public static String GUID;
	public static String EMAIL;
	public static String domain = "http://www.hrv-service.example";

}
