/*
 * Builds and maintains the app's preference screen, kept in sync with the shared SharedPreferences
 * store and the SLSettingsModel singleton. The host must call setActivity before onCreate, because
 * onCreate, onResume and the change callback all look up views through the stored activity.
 * onCreate trims the screen for trial builds, wires the alert and debug entries, and records
 * whether all three assessments are current. onResume refills every visible summary from stored
 * values, and onSharedPreferenceChanged keeps summaries and per-user copies current while the
 * fragment is registered between onResume and onPause.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.utils.Log;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "STLOC-SettingsFragment ";

    ImageButton fab;
	/**
	 * Host activity, set by setActivity and needed before onCreate; onResume replaces it with
	 * getActivity().
	 */
	protected Activity activity = null;
	/**
	 * Set only by the two-argument setActivity, so every use checks for null first.
	 */
	private SettingsActivityV2 settingsActivityV2 = null;
	/**
	 * The cast makes the product long arithmetic: 6*7*24*60*60*1000 = 3,628,800,000 ms, more than
	 * an int can hold.
	 */
	Long sixWeeks = (long) 6*7*24*60*60*1000;
	LinearLayout scanLayout;

	public void setActivity(Activity parentActivity) {
		activity = parentActivity;
		fab = activity.findViewById(R.id.fab_image_button);
		Log.d(TAG, "visible scan");
	}
	public void setActivity(Activity parentActivity, SettingsActivityV2 settingsActivity) {
		activity = parentActivity;
		settingsActivityV2 = settingsActivity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
        fab = activity.findViewById(R.id.fab_image_button);
        Log.d(TAG, "visible scan");
		SLSettingsModel settings = SLSettingsModel.getInstance(PreferenceManager.getDefaultSharedPreferences(activity));
        settings.getViewDetails();

		// Preferences must be inflated before any findPreference call below, or each lookup
		// returns null.
		addPreferencesFromResource(R.xml.preferences);
		SLSettingsModel model = SLSettingsModel.getInstance();
		Log.d(TAG, "onCreate settings.isTrial() = " + model.isTrial());
		// Trial builds drop glg_rt1 from the screen and from top_category, plus the dass and drum
		// entries.
		if (model.isTrial()) {
			getPreferenceScreen().removePreference(findPreference("glg_rt1"));
			PreferenceCategory category = (PreferenceCategory) findPreference("top_category");
			category.removePreference(findPreference("glg_rt1"));
			category.removePreference(findPreference("dass"));
			PreferenceCategory categoryFirstCategory = (PreferenceCategory) findPreference("first_category");
			categoryFirstCategory.removePreference(findPreference("drum"));
			Log.d(TAG, "removePreference(findPreference(\"glg_rt1a2\")" + model.isTrial());
		}
		// These three categories are removed for every build, not just trial.
		getPreferenceScreen().removePreference(findPreference("second_category"));
		getPreferenceScreen().removePreference(findPreference("invisible_category"));
		getPreferenceScreen().removePreference(findPreference("invisible_paid_services"));

		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		SharedPreferences settingsPreferences = getPreferenceManager().getSharedPreferences();
		settings = SLSettingsModel.getInstance(settingsPreferences);
		// Pushes the stored "Gender" value into the GenderList picker; the change callback copies
		// the picker back into "Gender", so the two keys stay equal.
		String gender = settingsPreferences.getString("Gender", "other");


		ListPreference listGenderList = (ListPreference)findPreference("GenderList");
		if (listGenderList != null) {
			Log.d(TAG, "Gender = " + gender);
			listGenderList.setValue(gender); // Male / Female etc...
		}

		ListPreference listfinnishAlert = (ListPreference)findPreference("finnishAlert");
		if (listfinnishAlert != null) {
			Log.d(TAG, "finnishAlert = " + listfinnishAlert.getEntry());
			// Writes the choice through to the settings model and commits it; returning true lets
			// the ListPreference store the new value as well.
			listfinnishAlert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Log.d(TAG, "finnishAlert = " + preference.toString() + ", new value = " + newValue);
					SLSettingsModel.getInstance().setFinnishAlert(newValue.toString());
					SLSettingsModel.getInstance().commit();
					Log.d(TAG, "finnishAlert settings(2) = " + SLSettingsModel.getInstance().getFinnishAlert());
					return true;
				}
			});
			// The summary is set once here; later changes reach onSharedPreferenceChanged, whose
			// last branch sets it from the translated stored value.
			listfinnishAlert.setSummary(listfinnishAlert.getEntry());
			Log.d(TAG, "finnishAlert settings = " + SLSettingsModel.getInstance().getFinnishAlert());

		}

        Preference debug = findPreference("Debug");
        // Returning false leaves the click unhandled, so the checkbox still toggles and the change
        // callback then clears it.
        debug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Tools.shareForDeveloper(activity);
                return false;
            }
        });


		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

		// Runs before the completion check so stale assessments are already flagged red when the
		// flag is saved.
		lastTimeMeasuredCheck();

		// The outcome is stored under "allThreeAssessmentsCompleted" so code outside this fragment
		// can read it.
		if (allThreeAssessmentsCompleted()) {

			Log.d("STLOC-", "All three assessments completed");
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("allThreeAssessmentsCompleted", true);
			editor.apply();
		}
		else {
			Log.d("STLOC-", "All three assessments NOT completed");
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("allThreeAssessmentsCompleted", false);
			editor.apply();
		}

	}


	/**
	 * Colours the whole summary red and sets it bold italic; both spans cover 0 to length.
	 */
	void setRedAndBoldSummary(String summary, Preference preference) {
		Spannable redItalicText = new SpannableString(summary);
		redItalicText.setSpan(new ForegroundColorSpan(Color.RED), 0, redItalicText.length(), 0);
		redItalicText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, redItalicText.length(), 0);
		preference.setSummary(redItalicText);

	}
	/**
	 * Each of the three assessments is flagged with the doFirst text when its timestamp is 0
	 * (never done) or at least sixWeeks old; e.g. last done 43 days ago is past the 42-day limit,
	 * so it is flagged.
	 */
	void lastTimeMeasuredCheck() {
		Log.d(TAG, "lastTimeMeasuredCheck");
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

		Preference eha ;
		Long lastdid_eha = preferences.getLong("lastdid_eha", 0);
		if (System.currentTimeMillis() - lastdid_eha >= sixWeeks || lastdid_eha == 0) {
			Log.d(TAG, "lastTimeMeasuredCheck eha");

			eha = findPreference("glg_eha");
			if (eha != null) {
				setRedAndBoldSummary(getResources().getString(R.string.doFirst), eha);
			}
		}


		Long lastdid_ha = preferences.getLong("lastdid_ha", 0);
		if (System.currentTimeMillis() - lastdid_ha >= sixWeeks || lastdid_ha == 0) {
			Log.d(TAG, "lastTimeMeasuredCheck ha");
			Preference ha = findPreference("glg_ha");
			if (ha != null) {
				setRedAndBoldSummary(getResources().getString(R.string.doFirst), ha);
			}
		}

		Long lastdid_iaq = preferences.getLong("lastdid_iaq", 0);

		if (System.currentTimeMillis() - lastdid_iaq >= sixWeeks || lastdid_iaq == 0) {
			Log.d(TAG, "lastTimeMeasuredCheck iaq");
			Preference iaq = findPreference("glg_iaq");
			if (iaq != null) {
				setRedAndBoldSummary(getResources().getString(R.string.doFirst), iaq);
			}
		}

	}

	/**
	 * Uses the same staleness test as lastTimeMeasuredCheck but returns false at the first stale
	 * assessment whose preference is on the screen; a stale one whose preference is absent does
	 * not block true.
	 */
	Boolean allThreeAssessmentsCompleted() {
		Log.d(TAG, "allThreeAssessmentsCompleted method");
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

		Preference eha ;
		Long lastdid_eha = preferences.getLong("lastdid_eha", 0);
		if (System.currentTimeMillis() - lastdid_eha >= sixWeeks || lastdid_eha == 0) {
			Log.d(TAG, "lastTimeMeasuredCheck eha");

			eha = findPreference("glg_eha");
			if (eha != null) {
				return false;
			}
		}


		Long lastdid_ha = preferences.getLong("lastdid_ha", 0);
		if (System.currentTimeMillis() - lastdid_ha >= sixWeeks || lastdid_ha == 0) {
			Log.d(TAG, "lastTimeMeasuredCheck ha");
			Preference ha = findPreference("glg_ha");
			if (ha != null) {
				return false;
			}
		}

		Long lastdid_iaq = preferences.getLong("lastdid_iaq", 0);

		if (System.currentTimeMillis() - lastdid_iaq >= sixWeeks || lastdid_iaq == 0) {
			Log.d(TAG, "lastTimeMeasuredCheck iaq");
			Preference iaq = findPreference("glg_iaq");
			if (iaq != null) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume - SettingsFragment");
		super.onResume();

        // onPause unregisters the listener, so it is registered again here on each resume.
        fab = activity.findViewById(R.id.fab_image_button);
        Log.d(TAG, "visible scan");

		SLSettingsModel settings = SLSettingsModel.getInstance(PreferenceManager.getDefaultSharedPreferences(activity));
        settings.getViewDetails();
		scanLayout = (LinearLayout) activity.findViewById(R.id.scanLayout);
		// Makes the host's scan area visible while the settings are shown.
		scanLayout.setVisibility(View.VISIBLE);

		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

		Preference pair = findPreference("pref_device");

		String device = settings.getDevice();
		// Translate
		activity = getActivity();
		// Shows the stored device through DeviceSettingActivity.translate rather than the raw
		// value.
		pair.setSummary(DeviceSettingActivity.translate(activity, device));
		Log.d(TAG, "currentDevice = " + device);

		Preference sstype = findPreference("program");
		// Free packages allow only "measurement" or "contest2min"; any other stored program is
		// reset to the first list entry.
		if (Global.strpackage.contains("free")) {
			ListPreference list = (ListPreference)sstype;

			String value = list.getValue();
			if (value != null ) {
				Log.d(TAG, "value = " + value);
				if (!(value.equals("measurement") || value.equals("contest2min"))) {
					list.setValueIndex(0);
				}
			}

		}


		EditTextPreference editDeviceID = (EditTextPreference)findPreference("pairNumber");
		if (editDeviceID!= null) {
			// The title shows the stored pair number after an "AR" prefix.
			editDeviceID.setTitle(getString(R.string.device_id_is) + " AR" + editDeviceID.getText());
			Log.d(TAG, "pairNumber = " + editDeviceID.getEditText());
			editDeviceID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Saves the new number into the settings model, commits it and refreshes the
					// host's Bluetooth display when a SettingsActivityV2 was given.
					String pairNumber = (String) newValue;
					Log.d(TAG, "pairNumber onPreferenceChange = " + pairNumber);
					preference.setTitle("Device id is AR" + newValue);
					settings.setPairNumber(pairNumber);
					settings.commit();
					if (settingsActivityV2 != null) {
						settingsActivityV2.showBluetoothState();
					}

					return true;
				}
			});
		}

		Preference currentBreathing = findPreference("current_breathing");
		if (currentBreathing != null) {
			currentBreathing.setSummary(settings.getBreathing(settings.getCurrentBreathing()));

		}

		Preference currentUser = findPreference("current_user");
		if (currentUser != null) {
			currentUser.setTitle(settings.getUser());
			currentUser.setSummary("");
		}

		Preference curprogram = findPreference("program");
		if (curprogram != null) {

			// "Contest" is the fallback when no program is stored; getActivitySummary maps it to
			// its display label.
			String program = preferences.getString("program", "Contest");

			String str = getActivitySummary(program);
			curprogram.setSummary(str);
		}

		settings.setLength(-1);

		Preference length = findPreference("length");
		if (length != null) {
			String value = getPreferenceManager().getSharedPreferences().getString("length", "120");
			// Stored as seconds and shown in whole minutes by integer division: "120" gives "2
			// min.", "90" gives "1 min.".
			length.setSummary(Integer.parseInt(value) / 60 + " min.");
		}
		lastTimeMeasuredCheck();

        // Refills these summaries from storage, shown as "-" when a key has never been set.
        showEditTextSummary("Age");
        showEditTextSummary("Name");
		showEditTextSummary("Email");
		showListSummary("GenderList");

		// Without a SettingsActivityV2 there is no Bluetooth state to show.
		if (settingsActivityV2 == null) {
			return;
		}

		settingsActivityV2.showBluetoothState();
	}

	/**
	 * Does nothing when the key is not on the screen, such as a removed entry.
	 */
	void showEditTextSummary(String key) {
		EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
		if(editTextPreference == null) {
			return;
		}
		Log.d(TAG, "showEditTextSummary key = " + key + ", value = " + editTextPreference.getText());
		editTextPreference.setSummary(getPreferenceManager().getSharedPreferences().getString(key, "-"));
	}
	void showListSummary(String key) {
        ListPreference listPreference = (ListPreference) findPreference(key);
        if(listPreference == null)
                return;
        listPreference.setSummary(getPreferenceManager().getSharedPreferences().getString(key, "-"));
    }

	/**
	 * Returns "" when detached, since resources cannot be read without an activity.
	 */
	protected String getActivitySummary(String value) {
		if(this.getActivity()==null){
			return "";
		}
		// The two arrays are parallel: the label at the position where the value is found in
		// activityValues is returned from activity.
		List<String> values = Arrays.asList(getResources().getStringArray(R.array.activityValues));
		List<String> summaries = Arrays.asList(getResources().getStringArray(R.array.activity));
		int idx = values.indexOf(value);

		// unknown values fall back to the first entry
		if (idx < 0) {
			idx = 0;
		}
		return summaries.get(idx);

	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// Stop listening for changes while paused
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

		SharedPreferences.Editor editor = preferences.edit();

		// Uses the stored activity, so setActivity must have run before any preference changes.
		fab = activity.findViewById(R.id.fab_image_button);
		Log.d(TAG, "visible scan");
		SLSettingsModel settings = SLSettingsModel.getInstance(preferences);
		settings.getViewDetails();

		Log.d(TAG, "onSharedPreferenceChanged(1) key= " + key);
		if (key.equals("GenderList")) {
			Log.d(TAG, "changed GenderList");
			// The gender is also stored per user: with selected_user 3 it goes to "Gender3" as
			// well as "Gender".
			int selected_user = preferences.getInt("selected_user", 0);
			ListPreference listGenderList = (ListPreference)pref;
			if (listGenderList != null) {
				editor.putString("Gender", listGenderList.getValue());
				editor.putString("Gender" + selected_user, listGenderList.getValue());
				Log.d(TAG, "Set Gender = " + listGenderList.getValue());
			}
			editor.commit();
		}
		if (pref instanceof ListPreference || pref instanceof EditTextPreference) {
			String summary = sharedPreferences.getString(key, "");
			int selected_user = preferences.getInt("selected_user", 0);
			if (key.equals("Name") || key.equals("Email") || key.equals("Age")) {

				Log.d(TAG, "User Set " + key +  selected_user + preferences.getString(key,"-"));
				// saved settings per user
				editor.putString(key + selected_user, preferences.getString(key,"-"));
				editor.commit();
			}

			if (key.equals("length")) {
				// A missing length falls back to "0", which shows as "0 min.".
				pref.setSummary(Integer.parseInt(sharedPreferences.getString(key, "0")) / 60 + " min.");
			}
			else if (key.equals("program")) {
				if (Global.strpackage.contains("free")) {
					ListPreference list = (ListPreference)pref;

					String value = list.getValue();
					if (value != null ) {
						Log.d(TAG, "value = " + value);
						// In free packages a disallowed program is reset to the first entry and a
						// dialog shows the entry that was applied.
						if (!(value.equals("measurement") || value.equals("contest2min"))) {
							list.setValueIndex(0);
							Tools.showCustomDialog(0, 0, activity, list.getEntry().toString());

						}
					}

				}

				String str = getActivitySummary(summary);

				pref.setSummary(str);

			} else {
				// All other list and text keys, finnishAlert among them, show the translated
				// stored value as their summary.
				String str = DeviceSettingActivity.translate(activity, summary);
				pref.setSummary(str);
			}

		}

		if (pref instanceof CheckBoxPreference) {
			// process checkbox
			// The click listener shares; the tick it leaves is only cleared here.
			if (key.equals("Debug")) {
				((CheckBoxPreference) pref).setChecked(false);
			}
		}
	}
}
