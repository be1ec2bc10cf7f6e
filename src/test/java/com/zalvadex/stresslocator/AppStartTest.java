/*
 * Starts MainActivity under Robolectric. The first test checks the launcher target, the flavour's
 * application class, the permission dialog and a GUID that survives a second launch. The second
 * test checks that a viewed file sets the sl9 preference only when its text carries one.
 */
package com.zalvadex.stresslocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.zalvadex.stresslocator.view.activity.common.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The app starts from its launcher intent, in the flavour the build's manifest names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private Application app;

    @Before
    public void setUp() {
        // TestServer.get() runs before each test, ahead of any activity launch.
        TestServer.get();
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup drives the activity through create, start and resume, so dialogs shown at start
        // already exist when this returns.
        return controller.setup().get();
    }

    @Test
    public void startsFromLauncherWithPermissionExplanationAndKeepsGuid() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // The flavour comes from the package name: one ending in "pro" must run StressLocatorPro,
        // any other StressLocatorFree.
        String flavour = app.getPackageName().endsWith("pro") ? "pro" : "free";
        assertEquals("com.zalvadex.stresslocator.view.StressLocator" + (flavour.equals("pro") ? "Pro" : "Free"),
                app.getClass().getName());

        MainActivity main = launch(launcher);
        // getLatestDialog returns the last dialog shown, which on a first launch must be the
        // permission explanation.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.permission_explation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Screens.save(main, flavour + "-main");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The first launch must have written a GUID in place of the "-" default, and the second
        // launch of the same app must keep that value rather than make a new one.
        String guid = prefs.getString("GUID", "-");
        assertNotEquals("-", guid);
        launch(launcher);
        assertEquals(guid, prefs.getString("GUID", "-"));
    }

    @Test
    public void viewIntentStoresSl9OnlyWhenItCarriesOne() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A file reading "hello" must leave sl9 at its "-" default. A file reading "sl9=123456789"
        // must store 123456789, the text after "sl9=". Both launches share the preferences, so the
        // second assertion sees only the second file's effect.
        File plain = File.createTempFile("key", ".txt");
        Files.write(plain.toPath(), "hello".getBytes());
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(plain)));
        assertEquals("-", prefs.getString("sl9", "-"));

        File key = File.createTempFile("key", ".txt");
        Files.write(key.toPath(), "sl9=123456789".getBytes());
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(key)));
        assertEquals("123456789", prefs.getString("sl9", "-"));
    }
}
