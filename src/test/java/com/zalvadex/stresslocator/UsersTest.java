/*
 * Drives user-facing screens through Robolectric and checks what they leave in the default
 * SharedPreferences. The screens covered are the user info dialog and its checks, adding,
 * selecting and removing users, the device list, sharing a chart as PNG, the shop link, the EULA
 * and mailing the RR log. Each test builds its own activities after setUp has prepared the server
 * stub. The submit and awaitClosed helpers fill the user dialog and wait for the background
 * registration that closes it. Preferences carry over between steps of a test, so each step's
 * asserts rely on the steps before it.
 */
package com.zalvadex.stresslocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivityBasic;
import com.zalvadex.stresslocator.view.activity.common.AppEULA;
import com.zalvadex.stresslocator.view.activity.common.DeviceActivityDialog;
import com.zalvadex.stresslocator.view.activity.common.DeviceSettingActivity;
import com.zalvadex.stresslocator.view.activity.common.MainActivity;
import com.zalvadex.stresslocator.view.activity.common.MultiUsersSettingActivity;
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
import java.nio.file.Files;
import java.util.Collections;

/** User info dialog, multiple users, device list, share/buy/EULA. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsersTest {
    /**
     * The app's default preferences, which the screens read and write under keys such as "Name",
     * "Email", "GUID0" and "Device".
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Starts or reuses the server stub and resets the storage folder. Registration in the user
        // dialog needs the stub.
        TestServer.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Fills the three text fields and presses OK. Validation results show at once in the dialog's
     * alert view; registration finishes later.
     */
    private static void submit(Dialog d, String name, String email, String age) {
        ((EditText) d.findViewById(R.id.editName)).setText(name);
        ((EditText) d.findViewById(R.id.editEmail)).setText(email);
        ((EditText) d.findViewById(R.id.editAge)).setText(age);
        d.findViewById(R.id.DialogButtonOK).performClick();
    }

    /** Idles the main looper until the dialog closes (registration runs on a background thread). */
    private static void awaitClosed(Dialog d) throws InterruptedException {
        // Sleeps before each idle, up to 200 × 50 ms, so the registration thread can post its
        // result to the main looper.
        for (int i = 0; i < 200 && d.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(d.isShowing());
    }

    @Test
    public void startMeasureWithoutAgeAsksForUserAndValidatesInput() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startMeasure(null);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView alert = d.findViewById(R.id.alert);
        // Each row is name, e-mail, age and the expected alert: an e-mail without a domain, an age
        // of 200 and an empty name. Each must leave the dialog open with the alert visible.
        String[][] bad = {{"Anna", "anna@", "30", main.getString(R.string.emailNotValid)},
                {"Anna", "anna@example.com", "200", main.getString(R.string.age_required_to_assess_the_level_of_stress_)},
                {"", "anna@example.com", "30", "Please, fill the name."}};
        for (String[] in : bad) {
            submit(d, in[0], in[1], in[2]);
            assertEquals(in[3], alert.getText().toString());
            assertEquals(View.VISIBLE, alert.getVisibility());
            assertTrue(d.isShowing());
        }
        // an anonymized ID that the server rejects is neither saved nor registered
        ((CheckBox) d.findViewById(R.id.checkBoxAnonymization)).setChecked(true);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("987654321");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Resubmits with whatever e-mail the dialog shows now. The stub rejects 987654321, and the
        // rejection arrives from a background thread, so the loop below polls for "Wrong ID" for
        // up to about 10 s.
        submit(d, "Anna", ((EditText) d.findViewById(R.id.editEmail)).getText().toString(), "30");
        for (int i = 0; i < 200 && !"Wrong ID".contentEquals(alert.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Wrong ID", alert.getText().toString());
        assertTrue(d.isShowing());
        // The rejected ID must not be stored as sl9.
        assertNotEquals("987654321", prefs.getString("sl9", "-"));
        ((CheckBox) d.findViewById(R.id.checkBoxAnonymization)).setChecked(false);
        // With anonymization off and valid input, the fields are saved at once. The dialog closes
        // only after registration, so awaitClosed comes last.
        submit(d, "Anna", "anna@example.com", "30");
        assertEquals("Anna", prefs.getString("Name", "-"));
        assertEquals("30", prefs.getString("Age", "-"));
        assertEquals("anna@example.com", prefs.getString("Email", "-"));
        awaitClosed(d);
    }

    @Test
    public void multipleUsersAddSelectAndRemoveButNeverTheLast() throws Exception {
        // One stored user, Anna, so the list starts with a single entry.
        prefs.edit().putString("Name", "Anna").putString("Age", "30").putString("Email", "anna@example.com")
                .putString("Gender", "female").commit();
        MultiUsersSettingActivity act = Robolectric.buildActivity(MultiUsersSettingActivity.class).setup().get();
        View remove = act.findViewById(R.id.buttonRemove);
        ListView list = act.findViewById(R.id.listView1);
        // With one user the remove button is hidden, and pressing it anyway keeps the count at 1:
        // the last user is never removed.
        assertEquals(View.GONE, remove.getVisibility());
        remove.performClick();
        assertEquals(1, list.getAdapter().getCount());

        act.onAdd(null);
        Dialog d = ShadowDialog.getLatestDialog();
        submit(d, "Bob", "bob@example.com", "40");
        awaitClosed(d);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, remove.getVisibility());
        // The new user becomes current. Their GUID is stored as both "GUID" and "GUID1" and
        // differs from Anna's "GUID0".
        assertEquals(prefs.getString("GUID", "-"), prefs.getString("GUID1", "+"));
        assertNotEquals(prefs.getString("GUID0", "-"), prefs.getString("GUID1", "-"));
        assertEquals("Bob", prefs.getString("Name", "-"));

        // Selecting row 0 copies Anna's stored fields and GUID0 back into the current keys.
        list.performItemClick(null, 0, 0);
        assertEquals("Anna", prefs.getString("Name", "-"));
        assertEquals("30", prefs.getString("Age", "-"));
        assertEquals("anna@example.com", prefs.getString("Email", "-"));
        assertEquals("female", prefs.getString("Gender", "-"));
        assertEquals(prefs.getString("GUID0", "+"), prefs.getString("GUID", "-"));
        // editing shows the stored gender
        act.onEdit(null);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) edit.findViewById(R.id.radioButtonFemale)).isChecked());
        edit.dismiss();

        // Removes the selected user, Anna, leaving Bob current. With one user left, the button
        // hides again.
        remove.performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", prefs.getString("Name", "-"));
        assertEquals(View.GONE, remove.getVisibility());
    }

    @Test
    public void deviceListOffersSourcesAndBondedDevices() {
        // One bonded device named "StressLocator" should fill the second list, ListView2, with one
        // row.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("StressLocator");
        shadowOf(bt).setBondedDevices(Collections.singleton(device));
        DeviceSettingActivity act = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        SLSettingsModel settings = SLSettingsModel.getInstance();
        ListView sources = act.findViewById(R.id.listView1);
        ListView bonded = act.findViewById(R.id.ListView2);
        // The built-in sources. The added device is counted on top of these.
        int builtIn = sources.getAdapter().getCount();
        assertTrue(builtIn > 0);
        assertEquals(1, bonded.getAdapter().getCount());

        // Picking the bonded device selects it and appends it to the settings' device list.
        bonded.performItemClick(null, 0, 0);
        assertEquals("StressLocator", prefs.getString("Device", "-"));
        assertEquals(builtIn + 1, settings.getDeviceListSize());
        // Removing the added device resets the selection to DEVICE_DEFAULT, shown with the camera
        // label. A second remove with nothing added leaves the list size unchanged.
        act.onRemove(null);
        assertEquals(builtIn, settings.getDeviceListSize());
        assertEquals(SLSettingsModel.DEVICE_DEFAULT, prefs.getString("Device", "-"));
        assertEquals(act.getString(R.string.camera), ((TextView) act.findViewById(R.id.selected_device)).getText().toString());
        act.onRemove(null);
        assertEquals(builtIn, settings.getDeviceListSize());

        bonded.performItemClick(null, 0, 0);
        assertEquals(builtIn + 1, sources.getCount());
        // The device is added again, then "ble" is selected and the screen reopened. The added
        // entry must still be listed.
        prefs.edit().putString("Device", "ble").commit();
        DeviceSettingActivity again = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        ListView kept = again.findViewById(R.id.listView1);
        assertEquals(builtIn + 1, kept.getCount()); // the added device stays on reopening
        again.onRemove(null); // shown as the oximeter's label
        // With "ble" selected, the remove takes the count back to builtIn. "StressLocator" is now
        // the last entry and no entry is "ble".
        assertEquals(builtIn, kept.getCount());
        assertEquals("StressLocator", settings.getDevice(builtIn - 1));
        for (int i = 0; i < builtIn; i++) {
            assertFalse("ble".equals(settings.getDevice(i)));
        }

        CheckBox quick = act.findViewById(R.id.quick_connect);
        boolean before = settings.isQuickConnect();
        // The checkbox toggles the quick-connect setting in the shared settings model.
        quick.performClick();
        assertEquals(!before, settings.isQuickConnect());

        // Picking a built-in source stores its name and closes the screen.
        sources.performItemClick(null, 1, 1);
        assertEquals(settings.getDevice(1), prefs.getString("Device", "-"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void shareWritesPngAndBuyOpensShop() throws Exception {
        // Charts plays sounds, and ShadowMediaPlayer needs MediaInfo for each source or it fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        OxiApp.start(null, 7);
        ChartsActivityBasic charts = Robolectric.buildActivity(ChartsActivityBasic.class).setup().get();
        charts.snapAndShare(null);
        Intent chooser = shadowOf(charts).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The snapshot goes to StressLocator/<user name>/Screen on external storage. The test
        // takes the first file there.
        File dir = new File(Environment.getExternalStorageDirectory(), "StressLocator/" + Global.getNAME() + "/Screen");
        File png = dir.listFiles()[0];
        byte[] head = Files.readAllBytes(png.toPath());
        // The first two bytes of the PNG signature, 0x89 and 'P', show the file was written as
        // PNG.
        assertEquals((byte) 0x89, head[0]);
        assertEquals('P', head[1]);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.buy(null);
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The shop link is the shop_url string with the package name added as the strpackage query
        // parameter.
        assertEquals(main.getString(R.string.shop_url) + "?strpackage=" + main.getPackageName(), shop.getDataString());
        DeviceActivityDialog.buyOximeter(main);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.DialogButtonEshop));
    }

    @Test
    public void eulaMustBeAcceptedAndRemoveAsksAgain() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new AppEULA(main).show();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        // The EULA can't be dismissed with back; only its buttons close it.
        assertFalse(shadowOf(eula).isCancelable());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
        // reset clears the latest-dialog record, so a null afterwards means the second show opened
        // no dialog once the EULA was accepted.
        ShadowDialog.reset();
        new AppEULA(main).show();
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Clearing the acceptance for user 0 makes the next show open the EULA again.
        AppEULA.remove(0, prefs.edit(), main);
        new AppEULA(main).show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void reportAndRrLogAreMailedThroughFileProvider() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // RRlog on makes the end of a measurement mail the RR intervals.
        prefs.edit().putBoolean("RRlog", true).commit();
        OxiApp.start(null, 6);
        ChartsActivityBasic charts = Robolectric.buildActivity(ChartsActivityBasic.class).setup().get();
        // A 120 s window with 12 intervals alternating 800 and 820 ms. stopMeasure ends it early,
        // and that starts the mail chooser.
        charts.startNewMeasure(120);
        for (int i = 0; i < 12; i++) {
            OxiApp.oxiViewControl.getEventSource().updateRR(800 + 20 * (i % 2), 0);
        }
        charts.stopMeasure();
        Intent rr = shadowOf(charts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, rr.getAction());
        Uri rrFile = rr.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // Attachments are content URIs from the app's FileProvider authority, not file paths.
        assertEquals(charts.getString(R.string.authority), rrFile.getAuthority());
        assertTrue(rrFile.getPath().contains("R_R_intervals_"));

        charts.report(null);
        Intent report = shadowOf(charts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The report attaches two files.
        assertEquals(2, report.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        prefs.edit().putBoolean("RRlog", false).commit();
    }
}
