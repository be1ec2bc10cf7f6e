package com.zalvadex.stresslocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.control.StressLocatorHttpClient;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivityBasic;
import com.zalvadex.stresslocator.view.activity.common.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hrvservice.HrvServiceStub;

/** The jobs that talk to the server: sending a result, contest, history, registration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest {
    private HrvServiceStub server;

    @Before
    public void setUp() {
        server = TestServer.get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Robolectric.buildActivity(MainActivity.class).setup();
    }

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
        OxiApp.start(null, 7);
        ChartsActivityBasic charts = Robolectric.buildActivity(ChartsActivityBasic.class).setup().get();
        for (int i = 0; i < 150; i++) {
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
        int before = server.posts().size();
        charts.findViewById(R.id.locate_btn).performClick();
        charts.findViewById(R.id.RankButton1).performClick();
        await(() -> server.posts().size() == before + 1);
        Map<String, String> post = server.posts().get(before);
        assertEquals(Global.GUID, post.get("guid"));
        assertEquals("0.0", post.get("lat"));
        assertEquals("0.0", post.get("lon"));
        assertEquals(charts.getPackageName(), post.get("strpackage"));
        assertNotNull(post.get("hrvaray"));
        assertEquals("1", post.get("reliability"));
        await(() -> files(Global.getSentDirectory()) == 1);
    }
}
