/*
 * Gives typed get and set access to app settings held in SharedPreferences: the chosen input
 * device and device list, the running program, measurement length, breathing patterns,
 * resonant-frequency test data and several flags. One shared instance is kept, and
 * getInstance(prefs) binds it to a preferences object and a new editor. Getters read prefs
 * directly, while most setters only put into the editor, so their values are neither stored nor
 * visible to getters until commit() runs. The "list_size" and "Name" plus index keys are the same
 * ones MultiUsersManager writes. A few values live only in fields of the instance and are never
 * stored.
 */
package com.zalvadex.stresslocatorcommon.model;

import android.content.SharedPreferences;

import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.util.Date;
import java.util.Locale;

public class SLSettingsModel {

    /**
     * The bare "Name" key, which MultiUsersManager fills with the selected user's name.
     */
    public static final String USER = "Name";
    /**
     * Public and not final, so other code can change the fallback device that getDevice and
     * getSourceType use.
     */
    public static String DEVICE_DEFAULT = "Camera";
    private static final String PROGRAM = "program";
    private static SLSettingsModel instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * An in-memory length override; -1 means none is set, and only values above 0 take effect in
     * getLentgh.
     */
    private int temporaryLength = -1;
    /**
     * These flags and pairNumber exist only in this instance and are not written to preferences by
     * their setters, except pairNumber, which setPairNumber also puts into the editor.
     */
    private boolean resonantFrequencyTest = true;
    private boolean sendRRData = true;
    private String pairNumber;

    private SLSettingsModel() {
    }

    /**
     * Creates the instance on the first call; every call rebinds it to the given prefs and a new
     * editor, so puts left uncommitted on the old editor are not written by a later commit().
     */
    public static SLSettingsModel getInstance(SharedPreferences prefs) {
        if (instance == null) {
            instance = new SLSettingsModel();
        }
        instance.setPrefs(prefs);
        return instance;
    }

    /**
     * Returns null until getInstance(prefs) has been called once.
     */
    public static SLSettingsModel getInstance() {
        return instance;
    }

    private void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
        editor = prefs.edit();
    }

    public String getDevice() {
        return prefs.getString("Device", DEVICE_DEFAULT);
    }

    public void setDevice(String device) {
        editor.putString("Device", device);
        Log.d("STLOC-INFO", "Device:" + device);
    }

    /**
     * A missing program gives "no" here, whereas getViewDetails, isContest and isBreathing treat a
     * missing program as "measurement".
     */
    public String getProgram() {
        return prefs.getString(PROGRAM, "no");
    }

    /**
     * Devices are stored as "Device0", "Device1" and so on, with their count under
     * "list_dev_size"; removeDevice does not change that count.
     */
    public int getDeviceListSize() {
        return prefs.getInt("list_dev_size", 0);
    }

    public void setDeviceListSize(int size) {
        editor.putInt("list_dev_size", size);
    }

    public void setDevice(int i, String device) {
        editor.putString("Device" + i, device);
    }

    public void setDeviceListVersion(int version) {
        editor.putInt("device_list_version", version);
    }

    public int getDeviceListVersion() {
        return prefs.getInt("device_list_version", 0);
    }

    public String getDevice(int i) {
        return prefs.getString("Device" + i, "not exists");
    }

    public void removeDevice(int i) {
        editor.remove("Device" + i);
    }

    /**
     * These helpers share "list_size" and the "Name" plus index keys with MultiUsersManager, and
     * touch only the name key, not the other fields of an entry.
     */
    public int getUserListSize() {
        return prefs.getInt("list_size", 0);
    }

    public void setUserListSize(int size) {
        editor.putInt("list_size", size);
    }

    public void setUser(int i, String name) {
        editor.putString("Name" + i, name);
    }

    public String getUser(int i) {
        return prefs.getString("Name" + i, "not exists");
    }

    public void removeUser(int i) {
        editor.remove("Name" + i);
    }

    /**
     * The only commit in this class; every setter's value stays pending until this is called.
     */
    public void commit() {
        editor.commit();
        Log.d("STLOC-INFO", "Device commit");
    }

    public int getViewDetails() {
        // A missing program counts as "measurement". Several programs share BASIC, and any
        // unlisted program maps to GAME. "glg_rt2" is checked before "glg_et", so the order of the
        // checks does not follow the numbers.
        String strActivity = prefs.getString(PROGRAM, "measurement");
        Log.d("STLOC-INFO", "strActivity:" + strActivity);
        if (strActivity.equals("measurement")) return Settings.ViewDetails.BASIC;
        if (strActivity.equals("contest2min")) return Settings.ViewDetails.BASIC;
        if (strActivity.equals("expert")) return Settings.ViewDetails.EXPERT;
        if (strActivity.equals("breathing")) return Settings.ViewDetails.BASIC;
        if (strActivity.equals("zen")) return Settings.ViewDetails.ZEN;
        if (strActivity.equals("meditation")) return Settings.ViewDetails.MEDITATION;
        if (strActivity.equals("glg_ha")) return Settings.ViewDetails.GLG_HA;
        if (strActivity.equals("glg_rft")) return Settings.ViewDetails.GLG_RFT;
        if (strActivity.equals("glg_rt1")) return Settings.ViewDetails.GLG_RT1;
        if (strActivity.equals("glg_rt2")) return Settings.ViewDetails.GLG_RT2;
        if (strActivity.equals("glg_et")) return Settings.ViewDetails.GLG_ET;
        if (strActivity.equals("glg_eha")) return Settings.ViewDetails.GLG_EHA;
        if (strActivity.equals("glg_pmr")) return Settings.ViewDetails.GLG_PMR;
        if (strActivity.equals("glg_iaq")) return Settings.ViewDetails.GLG_IAQ;
        if (strActivity.equals("glg_eea")) return Settings.ViewDetails.GLG_EEA;
        return Settings.ViewDetails.GAME;
    }

    public void setProgram(String program) {
        editor.putString(PROGRAM, program);
    }

    /**
     * A missing program counts as measurement and gives false, contest2min gives true, and the
     * other named programs give false. After that, any name containing "glg" gives false and any
     * other name gives true.
     */
    public boolean isContest() {
        String strActivity = prefs.getString(PROGRAM, "measurement");
        Log.d("STLOC-INFO", "3strActivity:" + strActivity);
        if (strActivity.equals("measurement")) return false;
        if (strActivity.equals("contest2min")) return true;
        if (strActivity.equals("expert")) return false;
        if (strActivity.equals("breathing")) return false;
        if (strActivity.equals("zen")) return false;
        if (strActivity.equals("meditation")) return false;
        return !strActivity.contains("glg");
    }

    /**
     * False only for measurement (including a missing program), expert and zen. True for
     * contest2min, breathing and every unchecked name, such as "meditation" or "glg_ha".
     */
    public boolean isBreathing() {
        String strActivity = prefs.getString(PROGRAM, "measurement");
        Log.d("STLOC-INFO", "1strActivity:" + strActivity);
        if (strActivity.equals("measurement")) return false;
        if (strActivity.equals("contest2min")) return true;
        if (strActivity.equals("expert")) return false;
        if (strActivity.equals("breathing")) return true;
        return !strActivity.equals("zen");
    }

    public boolean isSkipWizard() {
        return prefs.getBoolean("skip", false);
    }

    public String getUser() {
        return prefs.getString(USER, "not exists");
    }

    public String getEmail() {
        return prefs.getString("Email", "-");
    }

    /**
     * Maps the device name to a source code: Camera 2 (also the default), usb 3, Microphone 5,
     * Gatt 6, Generator 7, ble 8, and "stresslocator" or "berrymed" in any letter case 1. Any
     * other name gives 4, and only those two names are compared case-insensitively.
     */
    public int getSourceType() {
        String device = prefs.getString("Device", DEVICE_DEFAULT);

        if (device.equals("Camera")) return 2;
        else if (device.equals("Microphone")) return 5;
        else if (device.toLowerCase(Locale.getDefault()).equals("stresslocator") || device.toLowerCase(Locale.getDefault()).equals("berrymed"))
            return 1;
        else if (device.equals("Gatt")) return 6;
        else if (device.equals("Generator")) return 7;
        else if (device.equals("usb")) return 3;
        else if (device.equals("ble")) return 8;
        else return 4;

    }

    /**
     * Precedence: testing mode gives 30, a contest gives 120, then a positive temporaryLength,
     * then the stored "length" text with default "120". Because the stored value is text, a
     * non-number throws NumberFormatException.
     */
    public int getLentgh() {
        if (Settings.isTesting) return 30;
        if (isContest()) return 120;
        if (temporaryLength > 0) return temporaryLength;
        String lengthStr = prefs.getString("length", "120");
        Log.d("STLOC-INFO", "length = " + lengthStr);
        return Integer.parseInt(lengthStr);
    }

    /**
     * Sets both the shared Settings.length and the in-memory override without storing anything; a
     * value of 0 or below leaves getLentgh using the stored length.
     */
    public void setLength(int length) {
        Settings.length = length;
        temporaryLength = length;
    }

    public String getYourCondition() {
        String condition = prefs.getString("your_condition", "general_measure");
        Log.d("STLOC-INFO", "2strActivity:" + condition);
        return condition;
    }

    public boolean isQuickConnect() {
        return prefs.getBoolean("quick_connect", false);
    }

    public void setQuickConnect(boolean change) {
        editor.putBoolean("quick_connect", change);
    }

    public boolean isSkipSlide() {
        return prefs.getBoolean("skip_slide", false);
    }

    public boolean isRRLog() {
        return prefs.getBoolean("RRlog", false);
    }

    /**
     * Breathing patterns are indexed like devices: a name plus inhale, exhale, hold1 and hold2
     * times under keys ending in i, with their count under "list_breathing_size". Missing values
     * read as "" and 0.
     */
    public void setBreathing(int i, String breathing) {
        editor.putString("breathing_name" + i, breathing);
    }

    public String getBreathing(int i) {
        return prefs.getString("breathing_name" + i, "");
    }

    public void setCurrentBreathing(int i) {
        editor.putInt("current_breathing", i);
    }

    /**
     * -1 when no current pattern has been set.
     */
    public int getCurrentBreathing() {
        return prefs.getInt("current_breathing", -1);
    }

    public void setInhale(int i, int milliseconds) {
        editor.putInt("inhale" + i, milliseconds);
    }

    public void setExhale(int i, int milliseconds) {
        editor.putInt("exhale" + i, milliseconds);
    }

    public void setHold1(int i, int milliseconds) {
        editor.putInt("hold1" + i, milliseconds);
    }

    public void setHold2(int i, int milliseconds) {
        editor.putInt("hold2" + i, milliseconds);
    }

    public int getInhale(int i) {
        return prefs.getInt("inhale" + i, 0);
    }

    public int getExhale(int i) {
        return prefs.getInt("exhale" + i, 0);
    }

    public int getHold1(int i) {
        return prefs.getInt("hold1" + i, 0);
    }

    public int getHold2(int i) {
        return prefs.getInt("hold2" + i, 0);
    }

    public int getBreathingListSize() {
        return prefs.getInt("list_breathing_size", 0);
    }

    public void setBreathingListSize(int size) {
        editor.putInt("list_breathing_size", size);
    }

    /**
     * Kept as text, so setBreathingDuration writes the int as a string; the default is "3000".
     */
    public String getBreathingDuration() {

        String duration = prefs.getString("duration", "3000");
        Log.d("STLOC-INFO", "getBreathingDuration:" + duration);
        return duration;
    }

    public void setBreathingDuration(int duration) {
        Log.d("STLOC-INFO", "setBreathingDuration:" + duration);
        editor.putString("duration", duration + "");
    }

    public void setMp3Path(String path) {
        Log.d("STLOC-INFO", "setMp3Path:" + path);
        editor.putString("mp3Path", path);
    }

    /**
     * Reading has a side effect: the value, which is null when nothing is stored, is passed on to
     * Settings.setMp3Directory.
     */
    public String getMp3Path() {
        String mp3path = prefs.getString("mp3Path", null);
        Settings.setMp3Directory(mp3path);
        return mp3path;
    }

    public void setResonantFrequencyCount(int i) {
        Log.d("STLOC-INFO", "setResonantFrequencyCount:" + i);
        editor.putInt("resonantFrTestCount", i);
    }

    public int getResonantFrequencyCount() {
        return prefs.getInt("resonantFrTestCount", 0);
    }

    /**
     * Besides the frequency, stores the current time in milliseconds as text and resets the minute
     * counter to 0; all of this still needs commit().
     */
    public void setResonantFrequency(String frequency) {
        Log.d("STLOC-INFO", "setResonantFrequency:" + frequency);
        editor.putString("resonantFrequency", frequency);
        Date currentTime = new Date();
        editor.putString("resonantFrTestDate", currentTime.getTime() + "");
        editor.putInt("resonantFrTestMinute", 0);
    }

    /**
     * Adds to the committed count, not a pending one: if 10 is committed and 5 and then 3 are
     * added without a commit in between, 13 is pending, not 18.
     */
    public void addMinutesFromLastResonancyTest(int minutes) {
        int actual = prefs.getInt("resonantFrTestMinute", 0);
        editor.putInt("resonantFrTestMinute", actual + minutes);
    }

    public int getMinutesFromLastResonancyTest() {
        return prefs.getInt("resonantFrTestMinute", 0);
    }

    /**
     * The milliseconds since the stored time are divided by 86,400,000 and truncated, so 36 hours
     * gives 1. With nothing stored it counts from 0, the start of Unix time; non-numeric text
     * throws NumberFormatException.
     */
    public int getDaysFromLastResonancyTest() {
        String lastTime = prefs.getString("resonantFrTestDate", "0");
        Date myDate = new Date(Long.parseLong(lastTime));
        Date nowDate = new Date();
        int days = (int) ((nowDate.getTime() - myDate.getTime()) / (24 * 60 * 60 * 1000));
        return days;
    }

    public Date getDateOfLastResonancyTest() {
        // With nothing stored this gives -1, one millisecond before the start of Unix time.
        String lastTime = prefs.getString("resonantFrTestDate", "-1");
        return new Date(Long.parseLong(lastTime));
    }

    public String getResonantFrequency() {
        // Commas are turned into dots so values such as "5,5" can be parsed.
        String frequency = prefs.getString("resonantFrequency", "5.5").replace(",", ".");
        Log.d("STLOC-INFO", "getResonantFrequency:" + frequency);
        return frequency;
    }

    public int getResonantDuration() {
        // 60000 is divided by the stored value and cut to an int: the default 5.5 gives 10909.09,
        // so 10909. A stored 0 gives infinity, which the cast turns into Integer.MAX_VALUE.
        double duration = 60000 / Double.parseDouble(prefs.getString("resonantFrequency", "5.5").replace(",", "."));
        Log.d("STLOC-INFO", "Duration resonant:" + duration);
        return (int) duration;
    }

    public void setResonantFrequencyTest(boolean resonantFrequencyTest) {
        this.resonantFrequencyTest = resonantFrequencyTest;
    }

    public boolean isResonantFrequencyTest() {
        return resonantFrequencyTest;
    }

    public String getFinnishAlert() {
        String alert = prefs.getString("finnishAlert", "no");
        Log.d("STLOC-INFO", "getFinnishAlert:" + alert);
        return alert;
    }

    public void setFinnishAlert(String alert) {
        editor.putString("finnishAlert", alert);
    }

    public boolean isSendRRData() {
        return sendRRData;
    }

    public void setSendRRData(boolean sendRRData) {
        this.sendRRData = sendRRData;
    }

    public void setSl9(String sl9) {
        editor.putString("sl9", sl9);
    }

    public boolean isTrial() {
        return prefs.getBoolean("trial", false);
    }

    public boolean isLogPlethysmogram() {
        return prefs.getBoolean("plethysmogram", false);
    }

    /**
     * Kept in the field and put into the editor; getPairNumber reads preferences, so it returns
     * the new value only after commit(), and "00" when nothing is stored.
     */
    public void setPairNumber(String pairNumber) {
        this.pairNumber = pairNumber;
        editor.putString("pairNumber", pairNumber);
    }

    public String getPairNumber() {
        return prefs.getString("pairNumber", "00");
    }

    public boolean isDrum() {
        return prefs.getBoolean("drum", false);
    }
}
