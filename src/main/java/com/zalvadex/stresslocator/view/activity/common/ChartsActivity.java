/*
 * Runs a live pulse-measurement screen. Samples arrive from one of several sources: the camera, an
 * RR-interval broadcast, or an oximeter byte stream decoded by DataParser and PackageParser. Each
 * sample is pushed to the shared oxi controller's event source, which calls back into this
 * activity to draw the plethysmogram, the timer pie, the info panel and the HRV results. init()
 * uses findViewById, so it needs the layout in place; it picks the source from settings, registers
 * the broadcast receiver at most once and builds the UI helpers. playOrStopMeasure switches
 * between startNewMeasure and stopMeasure. A Timer task ticks every 500 ms and, once the elapsed
 * seconds reach CURRENT_TIME_WINDOW, posts DONE to eventHandler, which shows the result buttons,
 * plays a gong and stops the data; results can then be ranked and uploaded.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.control.StressLocatorHttpClient;
import com.zalvadex.stresslocator.utils.ScreenLock;
import com.zalvadex.stresslocator.utils.UserTool;
import com.zalvadex.stresslocator.view.DetectingState;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.charts.PieTime;
import com.zalvadex.stresslocator.view.charts.PlethChart;
import com.zalvadex.stresslocatorcommon.model.DataToServer;
import com.zalvadex.stresslocatorcommon.model.OximeterData.DataParser;
import com.zalvadex.stresslocatorcommon.model.OximeterData.PackageParser;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiController;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.IOxiViewSubscriber;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ChartsActivity extends AppCompatActivity implements IOxiViewSubscriber, PackageParser.OnDataChangeListener {
    protected static final double deltaTime = 0.5;
    protected static final int EXTRA_WAIT_TIME = 3;

    /**
     * Label for whole elapsed seconds, looked up in init from total_time and rewritten by
     * timeHandler as "N s".
     */
    protected TextView time;
    private CameraSource cameraSource;
    protected Button playStop;
    protected Button locate;
    protected Button share;
    protected Button cloud;
    /**
     * 1 while the current run may still post DONE, 0 once it has been posted or exit() has run;
     * startCounter sets it back to 1, so each run posts DONE at most once.
     */
    private int lastCounterState = 1;
    /**
     * Wall-clock start of the current counter run in milliseconds; counterTime is measured from
     * it.
     */
    private long counterTimeStartMS = 0;
    /**
     * Gates the timer task: while false, ticks do nothing, so resetCounter can pause counting
     * without cancelling the Timer.
     */
    private boolean isCounterRunning = false;
    /**
     * True while mReceiver is registered; init checks it so repeated calls do not register twice,
     * and onDestroy checks it so unregistering happens only once.
     */
    private boolean isRegistered = false;

    /**
     * Extra seconds added to the pie total in startNewMeasure; with the default 0 the pie total
     * equals the measurement window.
     */
    public int restTime = 0;
    /**
     * Created on the first startCounter call and cancelled only in onDestroy.
     */
    Timer timer = null;
    CounterTimerTask counterTimerTask = null;

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it runs
     * on the main thread; any message refreshes the info panel and the pie.
     */
    protected Handler infoTextHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            infoTextHandlerFunction();
        }
    };

    /**
     * Posted by showCurrentOxiData each time sTime advances; it rewrites the label, then lets
     * onTimeUpdate refresh the hints.
     */
    Handler timeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if(time != null) {
                time.setText(Integer.toString(sTime) + " s");
            }
            onTimeUpdate();
        }

    };

    /**
     * Set by getRankAndSendDataToServer and read by sendDataToServer to choose a contest upload
     * over the ordinary locate-stress upload.
     */
    protected boolean isResultContest;
    /**
     * Runs on the Timer thread, first after 2 s and then every 500 ms; it computes elapsed seconds
     * and moves to the UI thread for the pie and the end-of-window check. Example: with a window
     * of 120, a tick at 120.3 s sets the pie to 120 and posts DONE, then sets lastCounterState to
     * 0, so ticks at 120.8 s and later post nothing.
     */
    class CounterTimerTask extends TimerTask {
        public void run() {
            if(isCounterRunning) {
                // Written here on the Timer thread and read on the UI thread below; the int cast
                // there truncates, so 59.9 s shows as 59.
                counterTime = (System.currentTimeMillis() - counterTimeStartMS) / 1000.0;
                if (pieTime != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pieTime.updateCounter(((int) counterTime));
                            // view details 1 and 6 never finish the measurement on time
                            if (counterTime >= CURRENT_TIME_WINDOW &&
                                    settings.getViewDetails() != 1 &&
                                    settings.getViewDetails() != 6 &&
                                    lastCounterState != 0)
                            {
                                Log.i("STLOC-", "send MeasureState.DONE");
                                eventHandler.sendEmptyMessage(MeasureState.DONE);
                                lastCounterState = 0;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Message codes for eventHandler and the values held in previousMeasureState.
     */
    public class MeasureState {
        public static final int DONE = 0;
        public static final int IN_PROGRES = 1;
        public static final int IN_PROGRES_BIOFEEDBACK = 2;
    }
    protected double counterTime = 0;

    /**
     * A small state machine on the main thread. DONE acts only when the previous state was
     * IN_PROGRES or IN_PROGRES_BIOFEEDBACK, so any DONE after the first is ignored. IN_PROGRES
     * only moves the state out of DONE. Other codes leave the state unchanged.
     */
    protected Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MeasureState.DONE:
                    if (previousMeasureState == MeasureState.IN_PROGRES ||
                            previousMeasureState == MeasureState.IN_PROGRES_BIOFEEDBACK)
                    {
                        onMeasureResult();
                        if (oxiData != null) {
                            // The gong plays on a separate thread because MediaPlayer.prepare()
                            // blocks while the asset loads; the data stops immediately, without
                            // waiting for the sound.
                            new Thread() {
                                public void run() {
                                    gong();
                                }
                            }.start();
                            oxiData.stop();
                        }
                    }
                    // Set even when nothing else happened, so the next IN_PROGRES message from
                    // startNewMeasure can move the state back.
                    previousMeasureState = MeasureState.DONE;
                    break;
                case MeasureState.IN_PROGRES:
                    if(previousMeasureState == MeasureState.DONE) {
                        previousMeasureState = MeasureState.IN_PROGRES;
                    }
                    break;
            }
        }
    };

    // charts
    public PlethChart plethChart = null;

    // main control object
    protected IOxiController oxiControl = null;								// link to oxicontrol singleton instance
    private IOxiObserver cameraOxi = null;									// event source used by the camera

    // UI panels controllers
    public ChartsActivityInfoPanel infoPanel = null;
    /**
     * Seconds of measured data taken from oxiData.getRealTime(); sTime is its truncated
     * whole-second copy shown to the user.
     */
    protected double msTime = 0;
    /**
     * Starts at IN_PROGRES, so the first DONE yields results even if no IN_PROGRES message was
     * posted before it.
     */
    protected int previousMeasureState = MeasureState.IN_PROGRES;
    public int sTime = 0;
    protected PieTime pieTime = null;
    protected boolean play = false;

    // supporting data
    protected IOxiData oxiData = null;
    protected IChartsActivityHints hints = null;
    protected IExerciseController exerciseController = null;
    protected ResultRatingHandler resultRatingHandler = null;


    // Resonance determining data
    protected int CURRENT_TIME_WINDOW = 120;								// measurement time window [seconds]
    /**
     * This value and the three below hold, for each band, the highest reliability seen after 90 s
     * together with the frequency reported with it.
     */
    protected double frMaxHfReliability = 0.0;								// maximal reliability of HF component
    protected double frMaxHf = 0.0;
    protected double frMaxLfReliability = 0.0;								// maximal reliability of LF component
    protected double frMaxLf = 0.0;

    protected int sourceType = 2;		// source of PPG signal (2 = camera)
    protected SLSettingsModel settings=null;									// application settings
    protected HrvControl hrvControl = null;									// link to HRVControl instance

    /**
     * Running sample time in seconds for oximeter and USB samples, advanced by a fixed step for
     * each sample; it becomes the sample time except under the ISRAEL protocol.
     */
    private double usbtime = 0.0;
    /**
     * Incremented for every OxiBtData built on any path and stamped on it, so it counts samples
     * received, not samples forwarded.
     */
    private int readCounter = 0;
    /**
     * Wall-clock milliseconds of the first wave sample; ISRAEL timestamps are measured from it,
     * and it stays 0 until that first sample arrives.
     */
    private long lastTime = 0;
    /**
     * Number of wave samples received; its parity decides which ISRAEL samples are forwarded.
     */
    private long nTime = 0;

    /**
     * This value and usbspo2 are the last known pulse and SpO2 from USB broadcasts; an intent that
     * omits either keeps the previous value.
     */
    private int usbpulse = 60;
    private int usbspo2 = 99;


    /**
     * Created in init for source types 3 and 8; its packets go to mPackageParser, which calls back
     * onSpO2ParamsChanged and onSpO2WaveChanged on this activity.
     */
    private DataParser mDataParser;
    private PackageParser mPackageParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs from infoTextHandler on the main thread and relies on init having created infoPanel and
     * pieTime.
     */
    protected void infoTextHandlerFunction() {
        infoPanel.update(previousMeasureState);
        pieTime.update();
    }

    /**
     * Hook that runs after each whole-second tick; subclasses may override it, and this version
     * only refreshes the hints when they exist.
     */
    protected void onTimeUpdate() {
        if(hints != null) {
            hints.update();
        }
    }

    /**
     * Skipped in expert mode, for the two named programs, and when the finish alert is "silent";
     * otherwise it plays the bundled gong asset once. IO failures are only logged.
     */
    public void gong() {
        if (Settings.isExpert || settings.getProgram().equals("glg_rt1") || settings.getProgram().equals("glg_rt2"))
        {
            return;
        }

        String gn = getSettings().getFinnishAlert();
        Log.d("STLOC-","finnishAlert == "+gn);
        if(gn.equals("silent"))
        {
            return;
        }

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd("gong.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.start();
        }catch (IOException e){
            Log.e("STLOC-","finnishAlert exception - "+e.toString());
        }
    }

    /**
     * Also marks the state DONE, so a later DONE message does nothing; the null checks cover
     * layouts without these buttons.
     */
    protected void onMeasureResult() {
        previousMeasureState = MeasureState.DONE;
        if(share != null)
        {
            share.setVisibility(View.VISIBLE);
        }
        if(locate != null)
        {
            locate.setVisibility(View.VISIBLE);
        }
        if(cloud != null)
        {
            cloud.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse of onMeasureResult, run when a new measurement starts so old result actions are
     * hidden.
     */
    protected void onRestartMeasure()
    {
        if(share != null)
        {
            share.setVisibility(View.GONE);
        }
        if(locate != null)
        {
            locate.setVisibility(View.GONE);
        }
        if(cloud != null)
        {
            cloud.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the chart lazily, and only when the layout holds the plethChart view; otherwise it
     * returns null and the sample callbacks skip all chart work. init also creates plethChart
     * without that check, so after init this returns the existing chart.
     */
    public PlethChart getPlethChart() {
        if(plethChart == null) {
            XYPlot plethysmogram = (XYPlot) findViewById(R.id.plethChart);
            if(plethysmogram != null) {
                plethChart = new PlethChart(this, sourceType);
            }
            else
            {
                Log.d("STLOC-","PLETHYSMOGRAM == NULL!!!");
            }
        }
        return plethChart;
    }

    /**
     * The controller is fetched first because subscribing and the camera source need it. Source
     * setup comes next, then the UI helpers, then the result buttons are hidden, and last the
     * unavailable labels are applied. When OxiApp.oxiViewControl is null no source is set up, but
     * the UI objects are still built.
     */
    public void init()
    {
        oxiControl = OxiApp.oxiViewControl;
        Log.d("STLOC-","lockOrientation");
        ScreenLock.lockOrientation(ChartsActivity.this);
        // Trial packages hide the three info buttons.
        if(getPackageName().contains("trial"))
        {
            View buttonView = findViewById(R.id.imageButtonInfoPleth);
            if(buttonView != null) {
                buttonView.setVisibility(View.GONE);
            }
            buttonView = findViewById(R.id.ButtonInfoAns);
            if(buttonView != null) {
                buttonView.setVisibility(View.GONE);
            }
            buttonView = findViewById(R.id.ImageButtonInfoPsd);
            if(buttonView != null) {
                buttonView.setVisibility(View.GONE);
            }

        }
        // Source codes handled here: 2 is the camera with its surface view, 6 is an RR-interval
        // broadcast, and 3 and 8 are byte streams through DataParser; any other value clears
        // cameraSource.
        sourceType = getSettings().getSourceType();
        if(oxiControl != null)
        {
            oxiControl.subscribeData(this);
            if(sourceType==2) {
                View surfaceView = findViewById(R.id.surfaceView1);
                if(surfaceView != null) {
                    surfaceView.setVisibility(View.VISIBLE);
                }

                // The camera writes its samples into the controller's event source.
                cameraOxi = oxiControl.getEventSource();

                cameraSource = new CameraSource(cameraOxi, this);
            }else if(sourceType == 6)
            {
                Log.i("STLOC-", "Register APP");
                IntentFilter intentFilter = new IntentFilter("com.example.bluetooth.le.RR_DATA");
                if(!isRegistered) {
                    isRegistered=true;
                    ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            }else if(sourceType == 3) {
                Log.i("STLOC-", "Register USBAPP");
                // The package parser is created on the first packet with this activity as its
                // listener, so parsed values come back through onSpO2ParamsChanged and
                // onSpO2WaveChanged.
                mDataParser = new DataParser(DataParser.Protocol.AUTO, new DataParser.onPackageReceivedListener() {
                    @Override
                    public void onPackageReceived(int[] packetBuffer) {
                        if (mPackageParser == null)
                            mPackageParser = new PackageParser(ChartsActivity.this);
                        mPackageParser.parseAuto(mDataParser, packetBuffer);
                    }
                });
                mDataParser.start();
                if(!isRegistered) {
                    isRegistered=true;
                    ContextCompat.registerReceiver(this, mReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            } else if(sourceType == 8) {
                Log.i("STLOC-", "Register BLE");
                mDataParser = new DataParser(DataParser.Protocol.AUTO, new DataParser.onPackageReceivedListener() {
                    @Override
                    public void onPackageReceived(int[] packetBuffer) {
                        if (mPackageParser == null)
                            mPackageParser = new PackageParser(ChartsActivity.this);
                        mPackageParser.parseAuto(mDataParser, packetBuffer);
                    }
                });
                mDataParser.start();
                if(!isRegistered) {
                    isRegistered=true;
                    ContextCompat.registerReceiver(this, mReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            } else {
                cameraSource = null;
            }
        }
        //activity does not turn off the screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The null checks keep objects across repeated init calls, so a second call does not
        // replace panels that already hold state.
        if (infoPanel == null)
            infoPanel = new ChartsActivityInfoPanel(this, sourceType);

        if (exerciseController == null)
            exerciseController = new ExerciseController(this, infoPanel);

        if (plethChart == null)
            plethChart = new PlethChart(this, sourceType);

        time = (TextView) findViewById(R.id.total_time);

        if (pieTime == null)
            pieTime = new PieTime(this);

        playStop = (Button) findViewById(R.id.play_stop_btn);
        share = (Button) findViewById(R.id.share_btn);
        locate = (Button) findViewById(R.id.locate_btn);
        cloud = (Button) findViewById(R.id.cloud_btn);

        if(resultRatingHandler == null)
        {
            resultRatingHandler = new ResultRatingHandler(this);
        }
        if(share != null)
        {
            share.setVisibility(View.GONE);
        }
        if(locate != null)
        {
            locate.setVisibility(View.GONE);
        }
        if(cloud != null)
        {
            cloud.setVisibility(View.GONE);
        }

        zephyrTest();
    }
    /**
     * GATT state and data actions; of these, mReceiver acts only on ACTION_SPO2_DATA_AVAILABLE,
     * whose bytes it feeds to mDataParser.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_SPO2_DATA_AVAILABLE");
        return intentFilter;
    }
    /** Sources without a plethysmogram show it as unavailable. **/
    private void zephyrTest() {
        // Source types 4, 6 and 7 have no plethysmogram, so the chart title and the SpO2 text get
        // "unavailable" labels; onResume applies this again.
        if (sourceType == 4 ||
                sourceType == 6 ||
                sourceType == 7) {
            XYPlot XYplot = (XYPlot) this.findViewById(R.id.plethChart);
            if (XYplot != null) {
                XYplot.setTitle(getString(R.string.plethysmogram_unavailable));
            }

            TextView progress_SpO2 = (TextView) this.findViewById(R.id.progress_SpO2);
            if (progress_SpO2 != null) {
                progress_SpO2.setText(R.string.unavailable);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Uses the stored length from settings.
     */
    public void startExcersise(View view) {
        startExcersise(view, getSettings().getLentgh());
    }

    public void startExcersise(View view, int secondsLength) {

    }

    /**
     * Chooses between two store listings based on sourceType and Global.PAIRING_NAME, then opens
     * the chosen one in a browser intent.
     */
    public void safeAstronauts(View view) {
        String safeAstronautsLink = "https://play.google.com/store/apps/details?id=com.zalvadex.safeastronauts";
        if(sourceType != 1 || Global.PAIRING_NAME != "StressLocator")
        {
            safeAstronautsLink = "https://play.google.com/store/apps/details?id=com.zalvadex.safeastronautslight";
        }
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( safeAstronautsLink ) );
        startActivity(browse);
    }

    /**
     * The length comes from settings, so a run started here uses the last stored length.
     */
    public void playOrStopMeasure(View view) {
        int currentSeconds = getSettings().getLentgh();
        playOrStopMeasure(view, currentSeconds);
    }

    /**
     * The play flag picks the branch. When starting, the old data and the pie are reset before
     * startNewMeasure, and the result buttons are hidden afterwards.
     */
    public void playOrStopMeasure(View view, int seconds) {
        if(playStop != null) {
            playStop.setVisibility(View.VISIBLE);
        }
        if (play) {
            Log.i("STLOC-", "STOP - playOrStopMeasure");
            stopMeasure();
        } else {
            Log.i("STLOC-", "PLAY - playOrStopMeasure");
            resetMeasure();
            startNewMeasure(seconds);
            onRestartMeasure();
        }
    }
    /**
     * The task and the Timer are created only once, and later calls just restart the clock; this
     * matters because a TimerTask cannot be scheduled twice. Setting lastCounterState to 1 lets
     * DONE be posted again.
     */
    public void startCounter()
    {
        com.zalvadex.stresslocatorcommon.utils.Log.d("STLOC-","startCounter");
        if(counterTimerTask == null) {
            counterTimerTask = new CounterTimerTask();
        }
        if (timer == null) {
            // Set the schedule function
            timer = new Timer();
            timer.schedule(counterTimerTask, 2000, 500);
        }
        isCounterRunning = true;
        counterTimeStartMS = System.currentTimeMillis();
        counterTime = 0;
        lastCounterState = 1;
    }
    /**
     * Pauses the task and zeroes counterTime; startNewMeasure calls startCounter right after this,
     * so counting restarts from 0.
     */
    public void resetCounter() {
        counterTime = 0;
        isCounterRunning = false;
        counterTimeStartMS = System.currentTimeMillis();
        com.zalvadex.stresslocatorcommon.utils.Log.d("STLOC-","resetCounter");
    }

    /**
     * closeMeasure runs first so minutes are recorded and RR data is sent while oxiData is still
     * usable; the receiver is unregistered only if it was registered, avoiding
     * IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        closeMeasure(null);
        if(oxiData != null) {
            oxiData.stop();
        }
        if (timer != null) {
            timer.cancel();
        }
        if(isRegistered) {
            isRegistered = false;
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * Sets the button back to play, stops the controller and, for source 2, the camera. With hints
     * present, the counter restarts if counterTime is 0. Without a controller the screen is left
     * through onBackPressed.
     */
    public void stopMeasure() {
        com.zalvadex.stresslocatorcommon.utils.Log.d("STLOC-","stopMeasure");
        play = false;
        playStop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_menu_play_clip);
        playStop.setText(R.string.start_measure);
        if (oxiControl != null) {
            oxiControl.stopMeasure();
        }
        // RR data is sent only when logging and sending are both enabled.
        if (getSettings().isRRLog() && getSettings().isSendRRData()) {
            Tools.sendRRData(oxiData, this);
        }

        Log.d("STLOC-SYSTEM", "Stop Measure");
        if (cameraSource != null && sourceType == 2) {
            cameraSource.cameraStop();
        }

        if(hints != null) {
            hints.updateDetectingHintState(DetectingState.RESETCOUNTER);
            hints.hideDetectingHint();

            if(counterTime==0) {
                startCounter();
            }
        }
        exerciseController.setExeStop(true);
        if (oxiControl == null)
            onBackPressed();
    }

    /**
     * Without a controller the activity leaves at once. Otherwise the window is stored in settings
     * and in the shared HrvControl, and the pie total is set to window plus restTime (120 + 0 =
     * 120). Then IN_PROGRES is posted, the controller and, for source 2, the camera start, and the
     * counter restarts from zero.
     */
    public void startNewMeasure(int seconds) {
        if (oxiControl == null) {
            Log.d("STLOC-SYSTEM", "Start Measurement - oxiViewControl == null");
            onBackPressed();
            return;
        }

        CURRENT_TIME_WINDOW = seconds;
        getSettings().setLength(CURRENT_TIME_WINDOW);
        OxiApp.hrvControl.setLength(CURRENT_TIME_WINDOW);
        pieTime.setTime(CURRENT_TIME_WINDOW + restTime);
        // Sent as a message rather than set directly, so the state change is handled on the main
        // thread in order with any pending DONE.
        eventHandler.sendEmptyMessage(MeasureState.IN_PROGRES);

        play = true;
        if(playStop != null) {
            playStop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_menu_stop);
            playStop.setText(R.string.stop_measure);
        }
        Tools.updateMeasureCounter(this);
        oxiControl.startMeasure();
        Log.d("STLOC-SYSTEM", "Start Measurement - " + cameraSource);
        if (cameraSource != null && sourceType == 2) {
            cameraSource.cameraStart();
        }

        if(hints != null) {
            hints.showDetectingHint();
        }
        exerciseController.setExeStop(false);
        resetCounter();
        if(counterTime==0) {
            startCounter();
        }
    }

    public void onBackPressed(View view) {
        onBackPressed();
    }

    /**
     * Only messages longer than 20 characters that contain a line break are shown; "OK" or any
     * single-line text is dropped.
     */
    public void showDialog(String message) {
        if (message.length() > 20 && message.contains("\n")) {
            Tools.showResultDialog(message, this);
        }
    }
    /** Implementation of IOxiViewSubscriber **/

    @Override
    public void showCurrentOxiData(long ad) {
        // For each sample, msTime is refreshed from oxiData, sTime advances when msTime exceeds
        // sTime + 1, and the value ad is plotted. Example: with sTime 10, msTime 11.0 changes
        // nothing, while 11.2 sets sTime to 11 and posts timeHandler.
        if(getPlethChart()!=null) {
            if (oxiData != null) {
                msTime = oxiData.getRealTime();
            }

            if (msTime > sTime + 1) {
                sTime = (int)msTime;
                timeHandler.sendEmptyMessage(0);
            }
            getPlethChart().update(ad);
        }
    }
    /** Process received Oxidata (IOxidata is the object, which sends
     * events to charts and which holds received data) **/
    @Override
    public void showNextPulse(IOxiData oxiData, IHrvData hrv_data) {
        // The latest data object is kept; resetMeasure, closeMeasure, eventHandler and
        // sendDataToServer act on it, and they skip it while it is still null before the first
        // pulse.
        this.oxiData = oxiData;
        if(getPlethChart()!=null) {
            Log.i("STLOC-","BTLE: show peakTime()");
            getPlethChart().peakTime();
            // The info panel and pie refresh is posted to infoTextHandler so it runs on the main
            // thread.
            infoTextHandler.sendEmptyMessage(0);
            if(this.oxiData.getTime() != 0.0) {
                if (pieTime != null) {
                }
            }
        }
    }

    @Override
    public synchronized void updateHrvCharts(HrvControl hrvControl) {
        // Synchronized; hrvControl is stored for later uploads. After 90 s each band keeps its
        // most reliable reading, so reliabilities 0.4, 0.7 and 0.5 leave the 0.7 reading and its
        // frequency. The panel updates only once oxiData exists.
        HrvResults result = hrvControl.getHrvResults();
        this.hrvControl = hrvControl;
        if(sTime > 90) {
            if (result.frMaxHfReliability > frMaxHfReliability) {
                frMaxHfReliability = result.frMaxHfReliability;
                frMaxHf = result.frMaxHf;
            }
            if (result.frMaxLfReliability > frMaxLfReliability) {
                frMaxLfReliability = result.frMaxLfReliability;
                frMaxLf = result.frMaxLf;
            }
        }

        if(oxiData != null) {
            infoPanel.update(result);
        }
    }

    protected void resetMeasure() {
        // Clears the data and the pie; playOrStopMeasure calls this before startNewMeasure.
        if (oxiData != null) {
            oxiData.restartMeasure();
        }
        if (pieTime != null) {
            pieTime.reset();
        }
    }


    @Override
    public void hasNextNN() {
        // An NN interval arriving switches the detecting hint to OK.
        Log.i("STLOC-","BTLE: IOxiViewSubscriber - hasNextNN");
        if(hints != null) {
            hints.updateDetectingHintState(DetectingState.OK);
        }
    }

    public void locateStress(View view) {
        // Upload path without the contest flag.
        getRankAndSendDataToServer(false);
    }

    public void exit(View view) {
        // Sets lastCounterState to 0 so a later tick does not post DONE. It then stops the
        // exercise and the controller, restarts the data, and brings the launch activity forward
        // with CLEAR_TOP. Unlike onBackPressed, it does not call closeMeasure.
        Log.i("STLOC-", "exit()");

        lastCounterState = 0;
        if(exerciseController != null)
        {
            exerciseController.setExeStop(true);
        }
        if(oxiControl != null)
        {
            oxiControl.exitMeasure();
        }
        if(oxiData != null)
        {
            oxiData.restartMeasure();
        }
        Context context = getBaseContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onPause()
    {
        // The camera is released on pause; any exception is swallowed so pausing cannot fail here.
        super.onPause();
        try{
            System.out.println("PAUSE");
            if(cameraSource!=null && sourceType==2) {
                cameraSource.cameraStop();
            }
        }
        catch(Exception e) {

        }
    }
    @Override
    protected void onStop() {
        super.onStop();


    }
    @Override
    public void onResume() {
        // Reapplies the unavailable labels for sources without a plethysmogram.
        super.onResume();
        zephyrTest();
    }
    public void closeMeasure(View view)
    {
        // Adds whole minutes of sTime to the counter, so 150 s adds 2 and 59 s adds 0. It stops
        // the data, sends the RR log when enabled, then exits the controller and the exercise.
        // Back, onDestroy and buttons all reach it, so it can run more than once per screen.
        Log.d("STLOC-Charts","closeMeasure() - sTime = "+sTime+ " minutestFrom = "+getSettings().getMinutesFromLastResonancyTest());
        getSettings().addMinutesFromLastResonancyTest(sTime/60);
        if(oxiData != null) {
            oxiData.stop();

            if (getSettings().isRRLog() && getSettings().isSendRRData()) {
                Tools.sendRRData(oxiData, this);
            }
        }

        if(oxiControl != null) {
            oxiControl.exitMeasure();
        }
        if(exerciseController != null) {
            exerciseController.setExit();
        }
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called. Instead the exercise exits, the camera stops, the
        // measurement closes and the launch activity is started with CLEAR_TOP when an intent
        // exists.
        exerciseController.setExit();
        try{
            if(cameraSource !=null && sourceType==2) {
                cameraSource.cameraStop();
            }
        }
        catch(Exception r)
        {

        }
        closeMeasure(null);
        Log.d("STLOC-SYSTEM", "Back Key");
        Context context = getBaseContext();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );

        if(intent != null) {
            // The Intent will have the Activity Task with FLAG_ACTIVITY_CLEAR_TOP if the Activity exists in the current Context, such as the current Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public void snapAndShare(View view) {
        Tools.snapAndShare(this, view);
    }


    public void report(View view)
    {
        Tools.shareForDeveloper(this);
    }

protected void getRankAndSendDataToServer(boolean isForContest)
{
    // Stores the destination for sendDataToServer, then asks resultRatingHandler for a rank.
    isResultContest = isForContest;
    resultRatingHandler.queryRank();
}
public void sendDataToServer(int rank)
{
    // Email registration runs first, then the method returns silently when there are no HRV
    // results. Contest uploads always go out with a toast; ordinary uploads go out only when the
    // panel holds results.
    UserTool.registerEmail(this, null);

    if(hrvControl==null){
        return;
    }

    HrvResults result = hrvControl.getHrvResults();
    if(result==null){
        return;
    }

    infoPanel.update(result);
    if(isResultContest)
    {
        StressLocatorHttpClient.contest(new DataToServer(rank, infoPanel, oxiData, sourceType), this);
        Toast.makeText(getApplicationContext(), "Result sending to contest!", Toast.LENGTH_LONG).show();
    }else {
        if (infoPanel.getHrvResults() != null) {
            StressLocatorHttpClient.locateStress(new DataToServer(rank, infoPanel, oxiData, sourceType), this);
        }
    }
}

    @Override
    public void disconnect() {
        // Called through IOxiViewSubscriber when the oximeter link is lost; it only shows a toast.
        Toast.makeText(getApplicationContext(), "Oximeter disconnected!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSpO2ParamsChanged() {
        // Builds one sample from the parsed parameters: rr is rrInterval divided by 1000, plus
        // pulse, SpO2 and the read counter, and under ISRAEL the wall-clock seconds since
        // lastTime. The sample goes to the event source, and the battery button is updated on the
        // UI thread: a value up to 100 shows "N%", and a larger one hides the button.
        if(oxiControl != null)
        {
            IOxiObserver oxiObs = oxiControl.getEventSource();
            if(oxiObs == null){
                return;
            }
            OxiBtData obtd = new OxiBtData();
            obtd.signalStrenght=0;
            obtd.rr = mPackageParser.getOxiParams().rrInterval / 1000.0;
            obtd.pulse = mPackageParser.getOxiParams().getPulseRate();
            obtd.spO2 = mPackageParser.getOxiParams().getSpo2();
            obtd.readCounter = readCounter++;
            // Under other protocols the time stays at the OxiBtData default.
            if(mDataParser.mCurProtocol == DataParser.Protocol.ISRAEL) {
                obtd.time = (double) (System.currentTimeMillis() - lastTime) / 1000;
            }

            Log.d("STLOC-ad","onSpO2ParamsChanged - rr = " + obtd.rr + ", time = " + obtd.time);
            oxiObs.updateOxiData(obtd);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mPackageParser.getOxiParams().getBattery() <= 100) {
                        Button batteryButton = (Button) findViewById(R.id.battery_btn);
                        if (batteryButton != null) {
                            batteryButton.setText(mPackageParser.getOxiParams().getBattery() + "%");
                            batteryButton.setVisibility(View.VISIBLE);
                        }
                    }else {
                        Button batteryButton = (Button) findViewById(R.id.battery_btn);
                        if (batteryButton != null) {
                            batteryButton.setVisibility(View.GONE);
                        }
                    }
                }
            });

        }
    }

    @Override
    public void onSpO2WaveChanged(long wave) {
        // Turns one wave sample into an OxiBtData with rr 0 and the current pulse and SpO2, then
        // forwards it. Samples arriving before init has set up a source do nothing once the event
        // source is null.
        if(oxiControl != null)
        {
            IOxiObserver oxiObs = oxiControl.getEventSource();
            if(oxiObs == null){
                return;
            }
            OxiBtData obtd = new OxiBtData();
            obtd.signalStrenght=0;
            // Step per sample: source 3 uses 0.0197 and source 8 uses 0.01 under standard
            // protocols, and both use 0.005 under ISRAEL. For example, 100 standard samples on
            // source 8 advance usbtime by 1.0.
            if(sourceType==3) {
                if(mDataParser.mCurProtocol == DataParser.Protocol.ISRAEL) {
                    usbtime+=0.005;
                }else {
                    usbtime += 0.0197;
                }
            }
            else {
                if(mDataParser.mCurProtocol == DataParser.Protocol.ISRAEL) {
                    usbtime+=0.005;
                }else {
                    usbtime += 0.01;
                }
            }
            if(lastTime == 0) {
                lastTime = System.currentTimeMillis();
            }
            nTime++;
            // Under ISRAEL the wall clock since the first sample is used; usbtime still
            // accumulates but is not read on this path.
            if(mDataParser.mCurProtocol == DataParser.Protocol.ISRAEL) {
                obtd.time = (double) (System.currentTimeMillis() - lastTime) / 1000;
            }else {
                obtd.time = usbtime;
            }
            obtd.ad = wave;
            obtd.rr = 0.0;
            obtd.pulse = mPackageParser.getOxiParams().getPulseRate();
            obtd.spO2 = mPackageParser.getOxiParams().getSpo2();
            obtd.readCounter = readCounter++;
            // ISRAEL protocol: only every second sample is passed on
            if(mDataParser.mCurProtocol == DataParser.Protocol.ISRAEL) {
                // nTime counts every sample, but only even ones are forwarded: of samples 1 to 4,
                // only 2 and 4 pass. readCounter still increments for each, so forwarded ISRAEL
                // samples differ by 2 in readCounter.
                if(nTime % 2 == 0) {
                    oxiObs.updateOxiData(obtd);
                }
            }else {
                oxiObs.updateOxiData(obtd);
            }

        }
    }

    /**
     * Handles the RR broadcast for source 6, single USB samples, and raw oximeter bytes; each
     * branch checks its own action, and lastHR is passed along with every RR value.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        private int lastHR = 0;
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.RR_DATA".equals(action) && oxiControl != null) {
                IOxiObserver oxiObs = oxiControl.getEventSource();
                if(oxiObs == null){
                    return;
                }
                String rrData = intent.getStringExtra("com.example.bluetooth.le.RR_DATA_INT");
                if(rrData == null){
                    return;
                }
                // The string is split on semicolons, empty entries are skipped and non-numbers are
                // logged; "812;;790;abc" forwards 812 and 790 and logs abc.
                String[] rrList = rrData.split(";");
                for(int i=0;i<rrList.length;i++)
                {
                    if(rrList[i].length()>0)
                    {
                        try {
                            oxiObs.updateRR(Integer.parseInt(rrList[i]),lastHR);
                        } catch (NumberFormatException e) {
                            Log.w("STLOC-", "invalid RR value: " + rrList[i]);
                        }
                    }
                }
            }
            if ("com.example.bluetooth.le.USB_RR_DATA".equals(action) && oxiControl != null) {
                IOxiObserver oxiObs = oxiControl.getEventSource();
                if(oxiObs == null){
                    return;
                }
                // The value defaults to 0 when the extra is missing.
                int value=intent.getIntExtra("com.example.bluetooth.le.USB_RR_DATA_INT", 0);

                OxiBtData obtd = new OxiBtData();
                obtd.signalStrenght=0;

                usbtime+=0.0197;
                if(lastTime == 0) {
                    lastTime = System.currentTimeMillis();
                }
                nTime++;

                obtd.time = usbtime;
                obtd.ad = value;
                // -1 marks an absent extra, so the stored values, starting at 60 and 99, are
                // reused.
                int pr = intent.getIntExtra("com.example.bluetooth.le.USB_PR_DATA_INT", -1);
                int spo = intent.getIntExtra("com.example.bluetooth.le.USB_SPO2_DATA_INT", -1);

                if(pr > -1){
                    usbpulse = pr;
                }
                if(spo > -1){
                    usbspo2 = spo;
                }

                obtd.pulse = usbpulse;
                obtd.spO2 = usbspo2;
                obtd.readCounter = readCounter++;
                oxiObs.updateOxiData(obtd);
            }
            if ("com.example.bluetooth.le.ACTION_SPO2_DATA_AVAILABLE".equals(action)) {
                // Raw bytes are appended to mDataParser and ignored until init has created it.
                byte[] byteArray = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (byteArray != null && mDataParser != null) {
                    mDataParser.add(byteArray);
                }
            }
        }
    };

    public SLSettingsModel getSettings()
    {
        // The settings singleton is created lazily from the default shared preferences, so every
        // read through this method works even before init.
        if(settings == null) {
            settings = SLSettingsModel.getInstance(PreferenceManager.getDefaultSharedPreferences(this));
        }
        return settings;
    }
}
