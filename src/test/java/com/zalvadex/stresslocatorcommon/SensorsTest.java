package com.zalvadex.stresslocatorcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.TestServer;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.common.SettingsActivityV2;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiGenerator;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiViewSubscriber;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each source, started as the app starts it, turns a stand-in device's beats into a heart rate. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /** Records the heart rate of every beat the measurement reports. */
    static class View implements IOxiViewSubscriber {
        volatile double hr;
        volatile int beats;
        public void showCurrentOxiData(long ad) {}
        public void showNextPulse(IOxiData oxiData, IHrvData hrvData) { hr = oxiData.getCurrentPulse(); beats++; }
        public void updateHrvCharts(HrvControl hrvControl) {}
        public void hasNextNN() {}
        public void disconnect() {}
    }

    @Before
    public void setUp() {
        TestServer.get();
    }

    /** Picks the device in the preferences and presses the start button of the settings screen. */
    private SettingsActivityV2 pressStart(String device) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Device", device).commit();
        SettingsActivityV2 settings = Robolectric.buildActivity(SettingsActivityV2.class).setup().get();
        settings.findViewById(R.id.fab_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Starts the measurement as the charts screen does, with a 120 s window. */
    private static View measure() {
        OxiApp.hrvControl.setLength(120);
        View view = new View();
        OxiApp.oxiViewControl.subscribeData(view);
        OxiApp.oxiViewControl.startMeasure();
        return view;
    }

    @Test
    public void generatorBeatsEvery800msGive75Bpm() throws Exception {
        pressStart("Generator");
        assertTrue(OxiApp.oxiViewControl.getEventSource() instanceof WakerOxiGenerator);
        View view = measure();
        for (int i = 0; i < 300 && view.beats < 6; i++) Thread.sleep(100);
        OxiApp.oxiViewControl.exitMeasure();
        assertTrue(view.beats >= 6);
        assertEquals(75, view.hr, 3);
    }
}
