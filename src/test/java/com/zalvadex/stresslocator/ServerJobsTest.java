/*
 * Runs the app's server jobs end to end against the local HrvServiceStub: ranking a measured
 * result, registering and checking user IDs, posting a contest entry and showing the history. The
 * tests press the same buttons and call the same methods as the app, then poll the main looper
 * with await until a background job's result shows up on the stub, in preferences, in a folder or
 * on screen. setUp makes sure the stub exists and MainActivity has been set up once before any
 * test runs. Some tests stop the stub or change Global.domain, and they put it back before they
 * finish.
 */
package com.zalvadex.stresslocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.control.StressLocatorHttpClient;
import com.zalvadex.stresslocator.utils.IPostAction;
import com.zalvadex.stresslocator.utils.UserTool;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivityBasic;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocator.view.activity.common.HistoryActivity;
import com.zalvadex.stresslocator.view.activity.common.MainActivity;
import com.zalvadex.stresslocator.view.activity.common.SettingsActivityV2;
import com.zalvadex.stresslocatorcommon.model.DataToServer;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hrvservice.HrvServiceStub;

/** The jobs that talk to the server: sending a result, contest, history, registration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest {
    /**
     * The shared stub. It records each post as a map of form fields and each registration keyed by
     * e-mail.
     */
    private HrvServiceStub server;

    @Before
    public void setUp() {
        // TestServer starts the stub once per JVM and points Settings.domain at it. On every call
        // it also resets the app folder and clears FileProvider's cache, so each test gets fresh
        // external storage.
        server = TestServer.get();
        // Gives every media source an empty MediaInfo, so a sound the screens play does not fail
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Each test begins after one MainActivity has been created, started and resumed.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Polls up to 200 times, 50 ms apart, which is about 10 s, and runs the main looper's queued
     * work each time. The final idle and assert make a job that never finishes fail the test
     * instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** A measured basic screen: generator source fed with RR intervals. */
    private ChartsActivityBasic measured() {
        // Starts the app's controller with source 7. The loop then feeds it through the event
        // source directly, so no device is needed.
        OxiApp.start(null, 7);
        ChartsActivityBasic charts = Robolectric.buildActivity(ChartsActivityBasic.class).setup().get();
        for (int i = 0; i < 150; i++) {
            // Feeds 150 intervals cycling 800, 820, … 920 ms (i % 7 steps by 20), enough beats for
            // the rank button to have a result to send.
            OxiApp.oxiViewControl.getEventSource().updateRR(800 + (i % 7) * 20, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return charts;
    }

    private static int files(String dir) {
        String[] names = new File(dir).list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void rankButtonSendsResultOrQueuesItInOutbox() throws Exception {
        ChartsActivityBasic charts = measured();
        // Posts already recorded by earlier tests; the checks below index from here.
        int before = server.posts().size();
        // Locating first without a location permission gives the zero coordinates asserted below.
        charts.findViewById(R.id.locate_btn).performClick();
        charts.findViewById(R.id.RankButton1).performClick();
        await(() -> server.posts().size() == before + 1);
        Map<String, String> post = server.posts().get(before);
        assertEquals(Global.GUID, post.get("guid"));
        assertEquals("0.0", post.get("lat"));
        assertEquals("0.0", post.get("lon"));
        assertEquals(charts.getPackageName(), post.get("strpackage"));
        assertNotNull(post.get("hrvaray"));
        // The reliability field is sent as the string "1".
        assertEquals("1", post.get("reliability"));
        // A successful send leaves one file in the sent folder.
        await(() -> files(Global.getSentDirectory()) == 1);

        // with a location and no server: outbox first, the next start sends it
        Application app = RuntimeEnvironment.getApplication();
        // From here the locate step finds a GPS fix of 48.5, 17.25 through the shadow
        // LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(17.25);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        String domain = Global.domain;
        // Port 0 binds a free port. Closing the socket at the end of the try leaves a port with no
        // listener, so the send is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Global.domain = "http://127.0.0.1:" + closed.getLocalPort();
        }
        charts.locateStress(null);
        charts.findViewById(R.id.RankButton1).performClick();
        // The refused send is kept as one file in the outbox, not lost.
        await(() -> files(Global.getOutboxDirectory()) == 1);
        Global.domain = domain;
        // A new MainActivity, with the real domain back, sends the outbox. The result ends with
        // two sent files and an empty outbox, and the stub's second post carries the GPS
        // coordinates.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> files(Global.getSentDirectory()) == 2 && files(Global.getOutboxDirectory()) == 0);
        assertEquals(before + 2, server.posts().size());
        assertEquals("48.5", server.posts().get(before + 1).get("lat"));
        assertEquals("17.25", server.posts().get(before + 1).get("lon"));
    }

    /**
     * Records which IPostAction callback UserTool chose and the ID it passed. The await calls
     * below poll these fields.
     */
    private static class Outcome implements IPostAction {
        String ok, existing;
        boolean wrong, timedOut;
        public void ok(String sl9) { ok = sl9; }
        public void existingEmail(String sl9) { existing = sl9; }
        public void timeOut(IPostAction postAction) { timedOut = true; }
        public void wrongSl9() { wrong = true; }
    }

    @Test
    public void registerStoresNewIdAndCheckAcceptsOnlyTheKnownOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Stores a mixed-case e-mail and no sl9, so registerEmail treats this as a new user.
        prefs.edit().putString("Email", "Bea@Example.com").remove("sl9").commit();
        Outcome fresh = new Outcome();
        UserTool.registerEmail(main, fresh);
        await(() -> fresh.ok != null);
        assertEquals(server.registrations().get("bea@example.com"), fresh.ok);
        assertEquals(fresh.ok, prefs.getString("sl9", "-"));
        // Removes the preference keyed by the e-mail address itself before the ID checks.
        prefs.edit().remove("Bea@Example.com").commit();
        Outcome wrong = new Outcome();
        // An ID the stub never issued must reach wrongSl9, not ok.
        UserTool.checkSL9(main, "123456789", wrong);
        await(() -> wrong.wrong);
        Outcome right = new Outcome();
        UserTool.checkSL9(main, fresh.ok, right);
        await(() -> fresh.ok.equals(right.ok));
        // a known e-mail: the answer does not give its ID out
        Outcome known = new Outcome();
        UserTool.registerEmail(main, known);
        await(() -> known.existing != null);
        // Registering an e-mail the stub already knows calls existingEmail. Its argument must not
        // be the stored ID.
        assertNotEquals(fresh.ok, known.existing);

        // a new install with the same e-mail, from Main's Start: the ID must be confirmed
        prefs.edit().clear().commit();
        // as in a new process, where no screen has made the settings model yet
        Field model = SLSettingsModel.class.getDeclaredField("instance");
        // Clears the static singleton by reflection, so the next screen builds a new
        // SLSettingsModel from the cleared preferences.
        model.setAccessible(true);
        model.set(null, null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no age stored, Start opens the user dialog. Submitting a known e-mail then opens an
        // AlertDialog whose view is an EditText for the ID.
        again.startMeasure(null);
        Dialog user = ShadowDialog.getLatestDialog();
        ((EditText) user.findViewById(R.id.editName)).setText("Bea");
        ((EditText) user.findViewById(R.id.editEmail)).setText("Bea@Example.com");
        ((EditText) user.findViewById(R.id.editAge)).setText("40");
        user.findViewById(R.id.DialogButtonOK).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(fresh.ok);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A confirmed ID lets Start go on to SettingsActivityV2.
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(SettingsActivityV2.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(fresh.ok, prefs.getString("sl9", "-"));
        // The ID is also stored under "sl9" followed by the selected user's index, for example
        // "sl90" when user 0 is selected.
        assertEquals(fresh.ok, prefs.getString("sl9" + prefs.getInt("selected_user", 0), "-"));

        // no server: a time-out, not the last answer again
        prefs.edit().remove("Bea@Example.com").commit();
        // With the stub down, both calls must end in timeOut with ok left null.
        server.stop();
        try {
            Outcome register = new Outcome();
            UserTool.registerEmail(main, register);
            await(() -> register.timedOut);
            assertEquals(null, register.ok);
            Outcome check = new Outcome();
            UserTool.checkSL9(main, fresh.ok, check);
            await(() -> check.timedOut);
            assertEquals(null, check.ok);
        } finally {
            TestServer.restart();
        }
    }

    @Test
    public void contestPostGetsPlaceMedalAndRanking() throws Exception {
        // The stored name is sent as the contest "nick".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Name", "Zoe").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ChartsActivityBasic charts = measured();
        // Builds the contest entry from the measured screen's info panel and data. The charts
        // activity receives the result dialog.
        StressLocatorHttpClient.contest(new DataToServer(1, charts.infoPanel,
                OxiApp.oxiViewControl.getOxiData(), 7), charts);
        // Polls until the latest dialog is the contest result, the one with a medal view.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.medal) != null);
        assertEquals("Zoe", server.posts().get(server.posts().size() - 1).get("nick"));
        Dialog result = ShadowDialog.getLatestDialog();
        // getCreatedFromResId shows which drawable the medal was built from: position1 for this
        // entry.
        assertEquals(R.drawable.position1, shadowOf(((ImageView) result.findViewById(R.id.medal))
                .getDrawable()).getCreatedFromResId());
        // The timestamp must be digits/digits/four-digit year, a space, then two-digit hours and
        // minutes.
        assertTrue(((TextView) result.findViewById(R.id.texttimestamp)).getText().toString()
                .matches("\\d+/\\d+/\\d{4} \\d\\d:\\d\\d"));

        ContestActivity contest = Robolectric.buildActivity(ContestActivity.class).setup().get();
        TextView ranking = contest.findViewById(R.id.html_text);
        // ContestActivity loads the ranking from the stub. This install's line is marked "(you)"
        // with the score from Global.score.
        await(() -> ranking.getText().toString().contains("Zoe - " + Global.score + " (you)"));
    }

    @Test
    public void historyShowsThisInstallsResultAndSharesIt() throws Exception {
        ChartsActivityBasic charts = measured();
        charts.locateStress(null);
        charts.findViewById(R.id.RankButton1).performClick();
        // Waits for the first post carrying this install's GUID, then reads that post's pulse to
        // find it in the history.
        await(() -> server.posts().stream().anyMatch(p -> Global.GUID.equals(p.get("guid"))));
        String pulse = server.posts().get(server.posts().size() - 1).get("pulse");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // history() only starts an Intent. The test builds HistoryActivity from that Intent
        // itself.
        main.history(null);
        Intent next = shadowOf(main).getNextStartedActivity();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
        TextView html = history.findViewById(R.id.html_text_history);
        await(() -> html.getText().toString().contains("Heart rate " + pulse));

        history.shareResult(null);
        Intent chooser = shadowOf(history).getNextStartedActivity();
        // shareResult starts a chooser; the ACTION_SEND Intent is wrapped in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text begins with the history text shown on screen.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(html.getText().toString()));
    }
}
