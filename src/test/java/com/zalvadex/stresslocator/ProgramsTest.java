/*
 * Drives the app's programs under Robolectric, from the settings screen through the slides to each
 * program's own chart screen, then checks what that screen shows while synthetic beats arrive. The
 * state the tests share is the default preferences, the beat clock t and a list that records every
 * media player created. feed pushes beats into the app's event source and moves the main looper
 * clock in step with them. tick and started give the app's real-time threads time to run before
 * the assertions read views, preferences or the test server's recorded posts. Tests that change
 * Global.crashTime put it back in a finally block.
 */
package com.zalvadex.stresslocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivityBasic;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivityZen;
import com.zalvadex.stresslocator.view.activity.basic.ResultTextSwitcher;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocator.view.activity.common.ZenListActivity;
import com.zalvadex.stresslocator.view.activity.experts.ChartsActivityExperts;
import com.zalvadex.stresslocator.view.activity.game.ChartsActivityGame;
import com.zalvadex.stresslocator.view.activity.game.ChartsActivityRelax;
import com.zalvadex.stresslocator.view.activity.game.LevelActivityGame;
import com.zalvadex.stresslocator.view.activity.common.BreathingListActivity;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocator.view.activity.common.SettingsActivityV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each program runs from the start button to its result on RR intervals fed through the GATT source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The measurement counter reads System.currentTimeMillis(); instrumenting the charts' package puts it on the looper clock.
@Config(instrumentedPackages = "com.zalvadex.stresslocator.view.activity.common")
public class ProgramsTest {
    private SharedPreferences prefs;
    /**
     * Stream time in seconds of the next beat. JUnit 4 builds a new instance for each test method,
     * so it starts at 0 in every test and keeps growing across that test's feed calls.
     */
    private double t;
    /**
     * Holds the shadow of every player the app creates. It is copy-on-write so that streams over
     * it can run while the gong's thread adds players.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Obtained before every test, so that screens which post results find the server already
        // there.
        TestServer.get();
        // Every data source gets an empty MediaInfo, so any sound the app loads can be prepared
        // and played without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The "Gatt" device matches the source that feed writes to, and a length of 120 s is what
        // the measurement, time ring and contest checks count against.
        prefs.edit().putString("Device", "Gatt").putString("length", "120").commit();
    }

    /** The screen a click or a program opened next, created and resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from) throws Exception {
        // Fails here, rather than with a null pointer later, when the click or program started no
        // activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        // The intent only names the class. It is loaded by that name so the activity can be built
        // with this same intent and its extras.
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        // setup() runs create, start and resume, so the returned screen is already laid out and
        // clickable.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Settings' start button, then the slide's start button: the program's own screen. */
    private <T extends Activity> T start(String program) throws Exception {
        // Settings reads the program from the preferences when its start button is pressed, so the
        // value must be committed first.
        prefs.edit().putString("program", program).commit();
        Activity settings = Robolectric.buildActivity(SettingsActivityV2.class).setup().get();
        settings.findViewById(R.id.fab_image_button).performClick();
        Activity slides = open(settings);
        slides.findViewById(R.id.start_from_slide).performClick();
        return open(slides);
    }

    /** RR 800 ms +-40 ms at 0.1 Hz and +-25 ms at 0.25 Hz (mean HR 75) fed by the GATT source while the clock runs. */
    private void feed(int seconds) {
        double end = t + seconds;
        while (t < end) {
            // The next whole second of stream time. Beats are generated until t passes it, and
            // only then does the looper clock move by one second.
            double second = Math.floor(t) + 1;
            while (t < second) {
                // Sum of a 0.1 Hz and a 0.25 Hz wave around 0.8 s. At t = 0 this gives rr = 0.8.
                // At t = 0.8 it gives about 0.8 + 0.019 + 0.024 = 0.843, which takes t to 1.643
                // and past the first second.
                double rr = 0.8 + 0.04 * Math.sin(2 * Math.PI * 0.1 * t) + 0.025 * Math.sin(2 * Math.PI * 0.25 * t);
                t += rr;
                // Converted to units of 1/1024 s, so 0.8 s becomes 819 after rounding.
                OxiApp.oxiViewControl.getEventSource().updateRR((int) Math.round(rr * 1024), 0);
            }
            // Runs whatever the app posted for this second, including timers that are due, before
            // the next second's beats are sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The counter's timer thread ticks in real time; let it see the advanced clock. */
    private static void tick() throws InterruptedException {
        Thread.sleep(2600);
        // Runs on the main thread whatever the timer thread posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Players playing or played to the end (the clock may run on), once the gong's thread has had its time. */
    private long started() throws InterruptedException {
        // PLAYBACK_COMPLETED counts too, because the looper clock may have moved past the end of a
        // short sound before this check runs.
        java.util.function.Predicate<ShadowMediaPlayer> played = p -> p.getState() == ShadowMediaPlayer.State.STARTED
                || p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
        // Polls for up to about 10 s and stops as soon as one player has played. When none ever
        // plays, as the silent and left-measurement tests expect, it returns 0 after the full
        // wait.
        for (int i = 0; i < 100 && players.stream().noneMatch(played); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return players.stream().filter(played).count();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void measurementEndsAfterLengthWithResults() throws Exception {
        ChartsActivityBasic charts = start("measurement");
        // Right after the start, the hint's close button is on screen.
        assertTrue(charts.findViewById(R.id.hint_time_close_button).isShown());
        feed(60);
        // Every non-digit is stripped from the label, so text around the number does not matter.
        assertEquals(75, Integer.parseInt(text(charts, R.id.progress_HR).replaceAll("\\D", "")), 7); // live beat, RR 735..865 ms
        tick();
        // Both segments of the time pie are checked, which means elapsed and remaining time are
        // each near half.
        for (Segment half : ((PieChart) charts.findViewById(R.id.TimePie)).getSeriesSet()) {
            assertEquals(60, half.getValue().doubleValue(), 10); // about 60 s of 120 on the time ring
        }
        assertEquals(View.GONE, charts.findViewById(R.id.panel_results).getVisibility());
        // Takes the total to 125 s, past the 120 s length set in setUp, so the measurement must
        // have ended and its results panel must now show.
        feed(65);
        tick();
        assertEquals(View.VISIBLE, charts.findViewById(R.id.panel_results).getVisibility());
        assertFalse(text(charts, R.id.physical_info_text).isEmpty());
        assertFalse(text(charts, R.id.conc_relax_info_text).isEmpty());
        String stats = text(charts, R.id.html_text_statistics);
        // The regex takes the digits after "mean HeartRate = " anywhere in the multi-line text. If
        // that phrase is missing, parseInt fails on the whole text.
        assertEquals(75, Integer.parseInt(stats.replaceAll("(?s).*mean HeartRate = (\\d+).*", "$1")), 1);
        assertNotNull(((ImageView) charts.findViewById(R.id.physicalSmiley)).getDrawable());
        // Exactly one player plays, which is the end-of-measurement sound.
        assertEquals(1, started());
    }

    @Test
    public void gongPlaysUnlessFinishAlertIsSilent() throws Exception {
        // Charts are built here without the settings path, so the app is started directly first.
        OxiApp.start(null, 6);
        ChartsActivityBasic charts = Robolectric.buildActivity(ChartsActivityBasic.class).setup().get();
        prefs.edit().putString("finnishAlert", "silent").commit();
        charts.gong();
        // Reads the player states at once, without polling through started(), because with the
        // silent alert no player is expected to start.
        assertEquals(0, players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).count());
        prefs.edit().putString("finnishAlert", "gong").commit();
        charts.gong();
        assertEquals(1, started());
    }

    @Test
    public void aLeftMeasurementNeverEndsAndFreesItsPlayers() throws Exception {
        prefs.edit().putString("program", "measurement").commit();
        Activity settings = Robolectric.buildActivity(SettingsActivityV2.class).setup().get();
        settings.findViewById(R.id.fab_image_button).performClick();
        Activity slides = open(settings);
        slides.findViewById(R.id.start_from_slide).performClick();
        // The chart activity is built through a controller and not through open(), so the test can
        // drive its pause, stop and destroy by hand.
        ActivityController<ChartsActivityBasic> charts = Robolectric.buildActivity(ChartsActivityBasic.class, shadowOf(slides).getNextStartedActivity()).setup();
        feed(10);
        // Leaves after 10 s, well short of the 120 s length.
        charts.pause().stop().destroy();
        // Destroying the screen must have released every player it created, leaving each one in
        // the END state.
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
        // Moves the clock past where the measurement would have ended, then lets the timer thread
        // run, so that a still-running timer would sound the gong.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        tick();
        assertEquals(0, started());
    }

    /** The button under the given label text, anywhere in the screen. */
    static View button(Activity a, int label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Matches views by their visible text in the current locale, so the label's resource
        // string must match the button text exactly.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match, and throws IndexOutOfBoundsException when no view carries the
        // label.
        return found.get(0);
    }

    @Test
    public void breathingListSeedsPicksAddsAndRemoves() {
        BreathingListActivity list = Robolectric.buildActivity(BreathingListActivity.class).setup().get();
        ListView view = list.findViewById(R.id.listView1);
        // On a first start the list is filled with 11 built-in entries.
        assertEquals(11, view.getCount());
        assertEquals("Breath Holding 7/min", view.getItemAtPosition(3));
        // The position and id passed are both 3. No view is passed, because the list's click
        // listener uses only the position.
        view.performItemClick(null, 3, 3);
        assertEquals(3, prefs.getInt("current_breathing", -1));
        assertEquals("Breath Holding 7/min", text(list, R.id.selected_user));

        button(list, R.string.add).performClick();
        assertEquals(12, view.getCount());
        // The new entry is added at the end, at index 11, and the stored size follows it.
        assertEquals("pohoda", view.getItemAtPosition(11));
        assertEquals(12, prefs.getInt("list_breathing_size", 0));

        // Selects index 3 again, so that remove deletes "Breath Holding 7/min".
        view.performItemClick(null, 3, 3);
        button(list, R.string.remove).performClick();
        assertEquals(11, view.getCount());
        // Every later entry moves down one place, so the old index 4 is now index 3.
        assertEquals("Breath Holding 8/min", view.getItemAtPosition(3));
        assertEquals(11, prefs.getInt("list_breathing_size", 0));
        assertEquals(2200, prefs.getInt("inhale3", 0)); // 8/min's phases moved with its name
        assertEquals(4500, prefs.getInt("exhale3", 0));

        button(list, R.string.remove).performClick(); // the shown name is gone: nothing to remove
        assertEquals(11, view.getCount());
        assertEquals(11, prefs.getInt("list_breathing_size", 0));
    }

    @Test
    public void zenListRemoveKeepsEachEntrysTimes() {
        // Three Zen entries are seeded by index, each with its own peak frequencies, so that a
        // removal which moved only the names would pair "b" with the wrong times.
        prefs.edit().putInt("list_zen_size", 3).putString("ZenName0", "a").putString("ZenName1", "b").putString("ZenName2", "c")
                .putFloat("frMaxHf0", 0.2f).putFloat("frMaxHf1", 0.25f).putFloat("frMaxHf2", 0.3f)
                .putFloat("frMaxLf0", 0.08f).putFloat("frMaxLf1", 0.1f).putFloat("frMaxLf2", 0.12f).commit();
        ZenListActivity list = Robolectric.buildActivity(ZenListActivity.class).setup().get();
        ListView view = list.findViewById(R.id.listView1);
        // Selects "a" at index 0 and removes it, which moves "b" and its times to index 0.
        view.performItemClick(null, 0, 0);
        button(list, R.string.remove).performClick();
        button(list, R.string.remove).performClick(); // the shown name is gone: nothing to remove
        assertEquals(2, view.getCount());
        assertEquals(2, prefs.getInt("list_zen_size", 0));
        view.performItemClick(null, 0, 0);
        assertEquals("b", text(list, R.id.selected_user));
        // Entry "b" has frMaxHf 0.25 Hz, which gives 1000 / 0.25 = 4000 ms. Its frMaxLf of 0.1 Hz
        // gives 10000 ms for timeMaxLf.
        assertEquals(1000 / 0.25f, Global.timeMaxHf, 0.01);
        assertEquals(1000 / 0.1f, Global.timeMaxLf, 0.01);
    }

    private static double number(String text) {
        // Parses what follows the last '=', trimmed. If the label has no '=', lastIndexOf returns
        // -1 and the whole text is parsed.
        return Double.parseDouble(text.substring(text.lastIndexOf('=') + 1).trim());
    }

    @Test
    public void zenFindsPeaksNamesThemAndTheListSetsBreathingTimes() throws Exception {
        ChartsActivityZen zen = start("zen");
        feed(95);
        // The low-frequency peak should sit near the 0.1 Hz wave that feed puts into the beats.
        assertEquals(0.1, number(text(zen, R.id.LMax)), 0.02);
        // The high-frequency peak should sit near feed's 0.25 Hz wave.
        assertEquals(0.25, number(text(zen, R.id.HMax)), 0.03);
        feed(90);
        tick();
        // Once the program ends, it shows the found frequencies in a toast and asks for a name in
        // a dialog whose view is an EditText.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("frHf = "));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("calm");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the saving that the OK click posted, before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first saved Zen entry goes to index 0.
        assertEquals("calm", prefs.getString("ZenName0", ""));
        float lf = prefs.getFloat("frMaxLf0", 0), hf = prefs.getFloat("frMaxHf0", 0);
        assertEquals(0.1, lf, 0.02);
        assertEquals(0.25, hf, 0.03);

        ZenListActivity list = Robolectric.buildActivity(ZenListActivity.class).setup().get();
        ListView view = list.findViewById(R.id.listView1);
        assertEquals("calm", view.getItemAtPosition(0));
        // Both fields are cleared so the assertions below can only pass if the click on the list
        // sets them.
        Global.timeMaxLf = Global.timeMaxHf = 0;
        view.performItemClick(null, 0, 0);
        // The list turns a stored frequency into a time as 1000 / frequency. With lf near 0.1 Hz
        // that is about 10000 ms.
        assertEquals(1000 / lf, Global.timeMaxLf, 0.01);
        assertEquals(1000 / hf, Global.timeMaxHf, 0.01);
    }

    @Test
    public void breathingSeekBarSavesDurationAndMetronomeAsksForPro() throws Exception {
        ChartsActivityBasic charts = start("breathing");
        ((SeekBar) charts.findViewById(R.id.seekBar1)).setProgress(40);
        assertEquals("4780", prefs.getString("duration", ""));
        // In this build, pressing the metronome button opens a dialog with an OK button instead of
        // the metronome.
        charts.findViewById(R.id.proImageButton1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.DialogButtonOK));
    }

    @Test
    public void meditationStartsAtOnceItsBarFollowsLfNormAndTextsSwap() throws Exception {
        // This program's screen is reached at once from the slides' start button, with no level or
        // tutorial step between.
        ChartsActivityRelax relax = start("meditation");
        feed(60);
        ProgressBar bar = relax.findViewById(R.id.rocketBar1);
        // The rocket bar shows 100 minus LfNorm from the live HRV results, within 1 for rounding.
        assertEquals(100 - OxiApp.hrvControl.getHrvResults().LfNorm, bar.getProgress(), 1);
        assertEquals(Integer.toString(bar.getProgress()), text(relax, R.id.rocketBarText1));
        // Each title button swaps the shown meditation text for its own instruction.
        button(relax, R.string.meditation_breathing_title).performClick();
        assertEquals(relax.getString(R.string.meditation_breathing), text(relax, R.id.meditation_text));
        button(relax, R.string.meditation_sensing_title).performClick();
        assertEquals(relax.getString(R.string.meditation_sensing), text(relax, R.id.meditation_text));
    }

    private static int smiley(Activity a, int id) {
        // Returns the drawable resource id the ImageView's current image was built from, which
        // lets the test compare it with R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resultTextsFollowPhysicalBandsAndConcentrationRelaxationGrid() {
        OxiApp.start(null, 6);
        ChartsActivityBasic charts = Robolectric.buildActivity(ChartsActivityBasic.class).setup().get();
        // The switcher and the info panel are driven by hand with made-up results, so no
        // measurement has to run.
        ResultTextSwitcher switcher = new ResultTextSwitcher(charts, charts.infoPanel);
        HrvResults results = new HrvResults();
        results.meanHeartRate = 75;
        int[] physical = {R.string.physicalState5, R.string.physicalState4, R.string.physicalState3,
                R.string.physicalState2, R.string.physicalState1};
        int[] smileys = {R.drawable.smiley_bad, R.drawable.smiley_mid_blue, R.drawable.smiley_good_blue,
                R.drawable.smiley_good_green};
        java.util.Set<Integer> bandsSeen = new java.util.HashSet<>();
        // Goes through SDNN 1 to 150 and checks that the text and smiley match the stress index
        // the panel computed.
        for (int sdnn = 1; sdnn <= 150; sdnn++) {
            results.SDNN = sdnn;
            charts.infoPanel.update(results);
            switcher.showResultsText(results);
            int index = charts.infoPanel.getPhysicalStressIndex();
            // Maps the panel's index to a band. For example, an index of 70 gives band 2, which
            // expects physicalState3 and the smiley_mid_blue image.
            int band = index >= 95 ? 4 : index >= 90 ? 3 : index >= 60 ? 2 : index >= 40 ? 1 : 0;
            bandsSeen.add(band);
            assertEquals("SDNN " + sdnn, charts.getString(physical[band]), text(charts, R.id.physical_info_text));
            // Bands 0 and 1 both expect smiley_bad, because the band minus one is clamped to 0.
            assertEquals(smileys[Math.max(band - 1, 0)], smiley(charts, R.id.physicalSmiley));
        }
        // All five bands must have occurred, so the SDNN range is wide enough to cover each one.
        assertEquals(5, bandsSeen.size());

        // The four peak-ratio levels pick the rows and columns of the grid. Each level also
        // indexes the smiley array directly.
        int[] levels = {19, 20, 40, 70};
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                results.LfPeakRatio = levels[c];
                results.HfPeakRatio = levels[r];
                charts.infoPanel.update(results);
                switcher.showResultsText(results);
                // The expected text is looked up by name. LfPeakRatio 40 with HfPeakRatio 19
                // expects "conc_relax_31", with smiley_good_blue for concentration and smiley_bad
                // for relaxation.
                int name = charts.getResources().getIdentifier("conc_relax_" + (c + 1) + (r + 1), "string",
                        charts.getPackageName());
                assertEquals(charts.getString(name), text(charts, R.id.conc_relax_info_text));
                assertEquals(smileys[c], smiley(charts, R.id.concentrationSmiley));
                assertEquals(smileys[r], smiley(charts, R.id.relaxSmiley));
            }
        }
    }

    @Test
    public void levelsAboveMaxLevelAreLockedExceptForHrvdron() {
        prefs.edit().putString("max_level", "2").putString("program", "game").commit();
        RadioGroup levels = Robolectric.buildActivity(LevelActivityGame.class).setup().get()
                .findViewById(R.id.radioGroupLevel);
        assertEquals(6, levels.getChildCount());
        for (int i = 0; i < 6; i++) {
            // With max_level "2", the children at indexes 0 to 2 (levels 1 to 3) are enabled and
            // levels 4 to 6 are disabled.
            assertEquals("level " + (i + 1), i <= 2, levels.getChildAt(i).isEnabled());
        }
        prefs.edit().putString("program", "hrvdron").commit();
        levels = Robolectric.buildActivity(LevelActivityGame.class).setup().get().findViewById(R.id.radioGroupLevel);
        // For the "hrvdron" program, the sixth level is enabled even though max_level is still 2.
        assertTrue(levels.getChildAt(5).isEnabled());
    }

    /** The game's level screen with level 1 chosen and Next pressed. */
    private LevelActivityGame levelOneChosen() throws Exception {
        prefs.edit().putString("max_level", "1").putString("current_level", "0").commit();
        LevelActivityGame levels = start("game");
        ((RadioButton) levels.findViewById(1)).setChecked(true);
        button(levels, R.string.next).performClick();
        return levels;
    }

    @Test
    public void gameRunsFromLevelToScoreAndSendsTheResult() throws Exception {
        LevelActivityGame levels = levelOneChosen();
        // Pressing Next saves the chosen level before the game opens.
        assertEquals("1", prefs.getString("current_level", ""));
        double crash = Global.crashTime;
        // crashTime is a static shared by all tests, so it is put back in the finally block below.
        Global.crashTime = 6; // the game's clock counts real timer ticks: end it after 10 s
        try {
            ChartsActivityGame game = open(levels);
            // Counted before the game runs, so that only the post made by the OK click is counted.
            int posts = TestServer.get().posts().size();
            // Stops as soon as the OK button appears, after at most 12 seconds of beats and real
            // time.
            for (int i = 0; i < 12 && game.findViewById(R.id.buttonOK) == null; i++) {
                feed(1);
                Thread.sleep(1000);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(game.getString(R.string.lunar_crash), text(game, R.id.selectedUser));
            // Counts the dialogs already shown, so the wait below can tell when the dialog with
            // the server's answer opens.
            int dialogs = ShadowDialog.getShownDialogs().size();
            game.findViewById(R.id.buttonOK).performClick();
            // the post's answer shows in a dialog
            for (int i = 0; i < 50 && ShadowDialog.getShownDialogs().size() == dialogs; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The OK click must have sent exactly one post.
            assertEquals(posts + 1, TestServer.get().posts().size());
        } finally {
            Global.crashTime = crash;
        }
    }

    @Test
    public void gameLeftAndResumedWithoutPulseStillEndsInACrash() throws Exception {
        LevelActivityGame levels = levelOneChosen();
        double crash = Global.crashTime;
        Global.crashTime = 6;
        try {
            ChartsActivityGame game = Robolectric.buildActivity(ChartsActivityGame.class,
                    shadowOf(levels).getNextStartedActivity()).setup().pause().resume().get();
            // No beats are fed here. The loop only waits in real time for up to 14 s, for the
            // crash screen's OK button.
            for (int i = 0; i < 14 && game.findViewById(R.id.buttonOK) == null; i++) {
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(game.getString(R.string.lunar_crash), text(game, R.id.selectedUser));
        } finally {
            Global.crashTime = crash;
        }
    }

    @Test
    public void contestSendsTheResultWithNickThenOpensContest() throws Exception {
        ChartsActivityBasic charts = start("contest2min");
        int posts = TestServer.get().posts().size();
        // Takes the two-minute contest past its end.
        feed(125);
        tick();
        charts.findViewById(R.id.RankButton1).performClick();
        // The post is sent off the main thread, so this polls for up to about 5 s until the server
        // has recorded one more.
        for (int i = 0; i < 50 && TestServer.get().posts().size() == posts; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(posts + 1, TestServer.get().posts().size());
        // The new post is the one at index posts, the first one added after the count was taken.
        assertTrue(TestServer.get().posts().get(posts).containsKey("nick"));
        charts.findViewById(R.id.contest_button).performClick();
        // The contest button starts the contest screen. The check reads only the intent and does
        // not build the screen.
        assertEquals(ContestActivity.class.getName(),
                shadowOf(charts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expertChartsFollowLiveAndTheUserStopsIt() throws Exception {
        ChartsActivityExperts expert = start("expert");
        assertTrue(expert.findViewById(R.id.hint_time_close_button).isShown()); // the tutorial unless "skip" is set
        feed(60);
        int sdnn = OxiApp.hrvControl.getHrvResults().SDNN;
        assertEquals(33, sdnn, 8); // sqrt((40^2 + 25^2) / 2) ms
        assertEquals("SDNN: " + sdnn + "ms", text(expert, R.id.SDNN_value));
        // While a measurement runs, the button offers to stop it. After a click it offers to start
        // again, and the share button shows.
        Button playStop = expert.findViewById(R.id.play_stop_btn);
        assertEquals(expert.getString(R.string.stop_measure), playStop.getText().toString());
        playStop.performClick();
        assertEquals(expert.getString(R.string.start_measure), playStop.getText().toString());
        assertEquals(View.VISIBLE, expert.findViewById(R.id.share_btn).getVisibility());
    }
}
