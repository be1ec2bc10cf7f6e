/*
 * Checks the screens that the main menu opens. Settings is reached through MainActivity's own
 * handler, and each test then acts on the opened screen and reads the next intent it started or
 * the preferences it wrote. Free and pro builds are told apart by the package name ending in
 * "pro", and the program test asserts a different result for each.
 */
package com.zalvadex.stresslocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivitySlides;
import com.zalvadex.stresslocator.view.activity.common.AboutActivity;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocator.view.activity.common.HistoryActivity;
import com.zalvadex.stresslocator.view.activity.common.MainActivity;
import com.zalvadex.stresslocator.view.activity.common.SettingsActivityV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, About, History and Contest screens as Main opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestServer.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Intent next(Activity a) {
        // Each call takes the next intent off the activity's started queue, so a second call sees
        // the following intent, or null when there is none.
        return shadowOf(a).getNextStartedActivity();
    }

    private SettingsActivityV2 openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.settings(null);
        Intent intent = next(main);
        assertEquals(SettingsActivityV2.class.getName(), intent.getComponent().getClassName());
        SettingsActivityV2 settings = Robolectric.buildActivity(SettingsActivityV2.class, intent).setup().get();
        // Runs the work that was posted during creation, so the preference fragment is attached
        // before findFragmentById is called.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void settingsShowsPreferencesAndOnlyTheFreeBuildRefusesPaidPrograms() {
        SettingsActivityV2 settings = openSettings();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        ListPreference program = (ListPreference) fragment.findPreference("program");
        assertNotNull(program);
        // Clears earlier dialogs so that getLatestDialog can only return one opened by the changes
        // below.
        ShadowDialog.reset();

        // Choosing the two-minute contest is free in both builds. It is stored as chosen, and no
        // dialog opens.
        program.setValue("contest2min");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("contest2min", prefs.getString("program", "-"));
        assertEquals(null, ShadowDialog.getLatestDialog());

        program.setValue("expert");
        shadowOf(Looper.getMainLooper()).idle();
        // A pro build keeps "expert" as chosen and shows no dialog, so the test ends there.
        if (settings.getPackageName().endsWith("pro")) {
            assertEquals("expert", prefs.getString("program", "-"));
            assertEquals(null, ShadowDialog.getLatestDialog());
            return;
        }
        // The free build sets the program back to "measurement" and opens the buy dialog, which
        // has an e-shop button.
        assertEquals("measurement", prefs.getString("program", "-"));
        Dialog buyPro = ShadowDialog.getLatestDialog();
        assertTrue(buyPro.isShowing());
        assertNotNull(buyPro.findViewById(R.id.DialogButtonEshop));
    }

    @Test
    public void debugTapSharesTheReportOnce() {
        SettingsActivityV2 settings = openSettings();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Finds the Debug preference by identity among the list's items and clicks its row.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == fragment.findPreference("Debug")) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, next(settings).getAction());
        // A second call must return null, which shows the tap started exactly one chooser intent.
        assertEquals(null, next(settings));
        // After the report is shared, the Debug flag is stored as false.
        assertFalse(prefs.getBoolean("Debug", true));
    }

    @Test
    public void startWithGeneratorOpensSlidesWithSensorPipeline() {
        prefs.edit().putString("Device", "Generator").commit();
        // Cleared so that the assertion below shows the start click created the sensor pipeline.
        OxiApp.oxiViewControl = null;
        SettingsActivityV2 settings = openSettings();
        View start = settings.findViewById(R.id.fab_image_button);
        // The start button must be visible and enabled before it is clicked.
        assertTrue(start.isShown() && start.isEnabled());
        start.performClick();
        assertEquals(ChartsActivitySlides.class.getName(), next(settings).getComponent().getClassName());
        assertNotNull(OxiApp.oxiViewControl);
    }

    @Test
    public void slidesOfProgressiveMuscleRelaxationWithoutALengthShowTheStartButton() {
        prefs.edit().putString("program", "glg_pmr").commit();
        ChartsActivitySlides slides = Robolectric.buildActivity(ChartsActivitySlides.class).setup().get();
        // For this program, with no "length" preference set, the slides still offer their start
        // button.
        assertNotNull(slides.findViewById(R.id.start_from_slide));
    }

    @Test
    public void aboutShowsNameVersionTextAndOpensLinks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.about(null);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(main)).setup().get();
        String title = ((TextView) about.findViewById(R.id.TextView01)).getText().toString();
        // The title must be longer than the app name plus one character, so something such as the
        // version follows the name.
        assertTrue(title, title.startsWith(about.getString(R.string.app_name)) && title.length() > about.getString(R.string.app_name).length() + 1);
        assertTrue(((TextView) about.findViewById(R.id.selectedUser)).getText().length() > 0);
        about.visitFB(null);
        // Each link handler starts a VIEW intent, and each check takes that intent off the queue.
        assertEquals(Intent.ACTION_VIEW, next(about).getAction());
        about.onCloud(null);
        assertEquals(Intent.ACTION_VIEW, next(about).getAction());
        about.onBug(null);
        assertEquals(Intent.ACTION_VIEW, next(about).getAction());
    }

    @Test
    public void historyAndContestOpenFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.history(null);
        // The test passes as long as History and Contest can be built and resumed from Main's
        // intents without throwing.
        Robolectric.buildActivity(HistoryActivity.class, next(main)).setup();
        main.contest(null);
        Robolectric.buildActivity(ContestActivity.class, next(main)).setup();
    }
}
