/*
 * Runs a biofeedback game screen on top of the charts activity, in which a rocket drawn by a
 * LunarView climbs as HRV results improve and as time passes. A java.util.Timer ticks every 500
 * ms. On the UI thread each tick advances the game clock mytime, the time-driven climb ctime and
 * the signal status, then checks for the game's end. updateHrvCharts adds the HRV-driven climb
 * lunarPos and picks the game phase. showCurrentOxiData turns the oxi clock into seconds in sTime
 * and posts to timeHandler, which calls onTimeUpdate. When the game ends, the score and level
 * unlock are stored, results go to the rank handler, and the timer is cancelled so it does not
 * tick again.
 */
package com.zalvadex.stresslocator.view.activity.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.SignalStatus;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;

import java.util.Timer;
import java.util.TimerTask;

public class ChartsActivityGame extends ChartsActivity {
    /**
     * Seconds added to mytime on every tick; it matches the 500 ms timer period.
     */
    protected static final double deltaTime = 0.5;
    private LunarView mLunarView;
    protected ResultGameRatingHandler resultGameRatingHandler = null;
    /**
     * Game clock in seconds, counted by timer ticks rather than by the oxi clock; it drives the
     * climb-rate switch, the pie counter and the end check.
     */
    protected double mytime = 0;
    Timer timerGame;
    MyTimerTask myTimerTaskGame;
    /**
     * Set by onPause so that onResume knows the timer was cancelled and must be rebuilt.
     */
    private boolean timerPaused = false;
    /**
     * Posted from showCurrentOxiData whenever sTime moves on; it shows the whole seconds of mytime
     * (not sTime) and runs the per-second hooks.
     */
    Handler timeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            time.setText(Integer.toString((int) mytime) + " s");
            onTimeUpdate();
        }

    };
    /**
     * Receives the rocket percentage (0 to 100) in arg1 from updateHrvCharts and shows it in the
     * bar and its label.
     */
    final Handler handler =
            new Handler() {
                public void handleMessage(Message msg) {
                    int value = msg.arg1;
                    barText.setText(value + "");
                    rocketBar.setProgress(value);
                }
            };
    private int currentLevel;
    /**
     * Highest total HRV score seen so far; only rises above it move the rocket.
     */
    private int lastConc;
    /**
     * HRV-driven part of the rocket position, added to the time-driven ctime to place the rocket.
     */
    private float lunarPos;
    private LinearLayout physicalResult;
    private Button contestButton;
    final Handler handlerDebug =
            new Handler() {
                public void handleMessage(Message msg) {
                }
            };
    private ProgressBar rocketBar;
    private TextView barText;

    public ChartsActivityGame() {
        super();
    }

    public void showCurrentOxiData(long y) {
        if (this.getPlethChart() != null) {

            if (oxiData != null) msTime = oxiData.getRealTime();
            // Fires once the oxi clock passes the stored second by more than one, e.g. sTime 3 and
            // msTime 4.2 give sTime 4 and one time update.
            if (msTime > sTime + 1) {
                sTime = (int) msTime;
                timeHandler.sendEmptyMessage(0);
            }
            this.getPlethChart().update(y);
            if (y == Integer.MAX_VALUE)
                Log.d("STLOC-INFO", "ad" + y);
        }
    }

    protected void getRankAndSendDataToServer(boolean contest) {
        this.isResultContest = contest;
        // queryRank receives whether phase 2 was reached and the whole seconds left before the
        // crash time; with no pulse received yet the oxi clock still stands at 0.
        resultGameRatingHandler.queryRank(phase >= 2, (int) (Global.crashTime - (oxiData != null ? oxiData.getRealTime() : 0)));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.charts_activity_game1);
        Log.d("STLOC-", "Game onCreate");

        super.init();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The level is kept as a string preference; a missing key gives level 0.
        currentLevel = Integer.parseInt(prefs.getString("current_level", "0"));
        Global.currentLevel = currentLevel;
        // Levels 0 to 2 keep the second exercise panel; higher levels hide it.
        if (currentLevel <= 2) {
        } else {
            LinearLayout panel = (LinearLayout) findViewById(R.id.panel_exercise2);
            panel.setVisibility(View.INVISIBLE);
        }

        playStop.setVisibility(View.INVISIBLE);

        physicalResult = (LinearLayout) this.findViewById(R.id.physical_layout);
        contestButton = (Button) this.findViewById(R.id.contest_button);

        rocketBar = (ProgressBar) findViewById(R.id.rocketBar1);
        barText = (TextView) findViewById(R.id.rocketBarText1);

        mLunarView = (LunarView) findViewById(R.id.lunar);
        // The drawing thread has to exist before getThread() is used by startLunar and by the
        // timer.
        mLunarView.createThread();
        // Get the text view and set the text and make visible
        TextView textView = (TextView) findViewById(R.id.textDownload);
        if (textView != null) {
            textView.setText("");
            textView.setVisibility(View.VISIBLE);
            // Register the TextView for updates from LunarView
            mLunarView.setTextView(textView);
        }


        timerGame = new Timer();
        myTimerTaskGame = new MyTimerTask();
        mytime = 0;
        // The first tick comes 2 s after start, then every 500 ms, each adding deltaTime to
        // mytime.
        timerGame.schedule(myTimerTaskGame, 2000, 500);

        if (resultGameRatingHandler == null)
            resultGameRatingHandler = new ResultGameRatingHandler(this);

        // The game starts right away: the phase is reset and playOrStopMeasure(null) starts the
        // lunar thread and a new measurement.
        phase = 0;
        // start game
        playOrStopMeasure(null);
        if (pieTime != null)
            pieTime.setTime((int) Global.crashTime);
    }

    //////////////////////////////////////////////////////////////////////////
    public void onResume() {
        super.onResume();
        // The timer cancelled at pause ticks again; after the game's end myTimerTaskGame is null.
        if (timerPaused && myTimerTaskGame != null) {
            timerGame = new Timer();
            myTimerTaskGame = new MyTimerTask();
            timerGame.schedule(myTimerTaskGame, 500, 500);
        }
        timerPaused = false;
    }
    //////////////////////////////////////////////////////////////////////////

    public void exit(View v) {
        mytime = 0;
        // Stops the game ticks before the superclass leaves the screen.
        timerGame.cancel();
        super.exit(v);
    }

    public void onPause() {
        // A cancelled Timer can't schedule again, which is why onResume builds a new Timer and
        // task.
        timerGame.cancel();
        timerPaused = true;
        super.onPause();
    }

//////////////////////////////////////////////////////////////////////////

    public void startExcersise(View view, int value) {
        // Resets the previous measurement before starting one of the given length.
        playStop.setVisibility(View.INVISIBLE);
        super.resetMeasure();
        super.startNewMeasure(value);
        // Marks the run as biofeedback so that onMeasureResult takes its biofeedback branch.
        previousMeasureState = MeasureState.IN_PROGRES_BIOFEEDBACK;


    }

    public void playOrStopMeasure(View view) {
        // Starts the rocket animation, then a measurement whose length comes from the settings.
        startLunar();
        startExcersise(view, getSettings().getLentgh());
        asyncTaskUpdateProgress task = new asyncTaskUpdateProgress();
        task.execute();
    }

    private void startLunar() {
        if (mLunarView != null)
            mLunarView.getThread().doStart();
    }

    //////////////////////////////////////////////////////////////////////////

    public void playOrStopMeasure(View view, int value) {
        // This two-argument form passes straight to the superclass and doesn't start the rocket.
        super.playOrStopMeasure(view, value);
    }

    protected void onRestartMeasure() {
        // Before a restart the physical result panel comes back and the contest button is hidden.
        if (physicalResult != null) {
            physicalResult.setVisibility(View.VISIBLE);
        }
        if (contestButton != null) {
            contestButton.setVisibility(View.GONE);
        }
        super.onRestartMeasure();
    }

    protected void onMeasureResult() {
        // Stops the measurement first, then sends the result according to how it ran. A
        // biofeedback run in contest mode is always ranked and offers the contest button; any
        // other run is sent only when AUTOSEND is on.
        super.stopMeasure();
        switch (previousMeasureState) {
            case MeasureState.IN_PROGRES_BIOFEEDBACK:
                if (physicalResult != null)
                    physicalResult.setVisibility(View.GONE);
                if (Global.CONTEST) {
                    getRankAndSendDataToServer(true);
                    contestButtonShow();
                }
                if (!Global.CONTEST && Global.AUTOSEND)
                    getRankAndSendDataToServer(false);
                break;
            case MeasureState.IN_PROGRES:
                if (Global.AUTOSEND)
                    getRankAndSendDataToServer(false);
                break;
            default:
                break;
        }
        super.onMeasureResult();
    }

    private void contestButtonShow() {
        if (contestButton != null) {
            contestButton.setVisibility(View.VISIBLE);
            final ChartsActivityGame con = this;
            // The click closes the measurement before opening the contest screen.
            contestButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeMeasure(null);
                    final Intent intent = new Intent(con, ContestActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    protected void onTimeUpdate() {
        mLunarView.getThread().setTime(sTime);
        // Between 40 and 44 s the rocket shows a warning text. From 44 to 46 s lastSignalStatus is
        // reset, so the next tick sees a changed status and replaces the warning with the pulse
        // status text.
        if (sTime > 40 && sTime < 44) {
            mLunarView.getThread().setText("Meteority se blizi!");
        }
        if (sTime > 44 && sTime < 46) {
            lastSignalStatus = SignalStatus.UNKNOWN;
        }
        super.onTimeUpdate();
    }

    public void showNextPulse(IOxiData oxiData0, IHrvData ibi) {
        // Stores the latest pulse data, whose real time is read by the timer, by updateHrvCharts
        // and by the end-of-game ranking.
        this.oxiData = oxiData0;
        if (this.getPlethChart() != null) {
            this.getPlethChart().peakTime();
            infoTextHandler.sendEmptyMessage(0);
            if (this.oxiData.getTime() != 0)
                if (pieTime != null) {
                }
        }
    }

    /**
     * Game phase: 0 ready, 1 flying, 2 arrived (set in updateHrvCharts), 3 set by the timer when
     * the game ends before crashTime + 2.
     */
    private int phase = 0;

    ///////////////////////////////////////////////////////////////////
    private SignalStatus lastSignalStatus = SignalStatus.UNKNOWN;
    private HrvControl hrvControl = null;
    private double ctime = 0;
    /**
     * Oxi-clock second at which phase 2 was first reached; 0 means not yet.
     */
    private int phase2time = 0;
    private SignalStatus signalStatus = SignalStatus.UNKNOWN;
    /**
     * Rocket position in percent, lunarPos + ctime capped at 100; it is also the base of the
     * score.
     */
    private float percentOfStarting=0;
    class MyTimerTask extends TimerTask {

        public void run() {
            // The work runs on the UI thread so that view and text updates happen there.
            ChartsActivityGame.this.runOnUiThread(new Runnable() {
                public void run() {
                    mytime += deltaTime;
                    // Uses the status read on the previous tick, because signalStatus is refreshed
                    // only further below.
                    if (signalStatus == SignalStatus.DETECTED) {
                        // after the first 30 s the rocket climbs at a per-level rate
                        double deltaCrash;
                        // With a pulse, the first 30 s climb 0.5 per tick, about 30 points in all.
                        // After that the rate drops by level, e.g. level 2 adds 0.5 × 0.16 = 0.08
                        // per tick, and levels above 5 add nothing.
                        if (mytime > 30)
                            switch (currentLevel) {
                                case 0:
                                    deltaCrash = 0.41;
                                    break;
                                case 1:
                                    deltaCrash = 0.24;
                                    break;
                                case 2:
                                    deltaCrash = 0.16;
                                    break;
                                case 3:
                                    deltaCrash = 0.14;
                                    break;
                                case 4:
                                    deltaCrash = 0.08;
                                    break;
                                case 5:
                                    deltaCrash = 0.05;
                                    break;
                                default:
                                    deltaCrash = 0;
                                    break;
                            }
                        else
                            deltaCrash = 1;
                        ctime += deltaTime * deltaCrash;
                        mLunarView.getThread().setPosition((int) (ctime + lunarPos));
                    }

                    mLunarView.getThread().setTime(sTime);

                    if(oxiData!=null&&pieTime!=null)
                    pieTime.updateCounter((int) (mytime));

                    // WAITING holds until updateHrvCharts has supplied an HrvControl.
                    signalStatus = SignalStatus.WAITING;
                    if (hrvControl != null)
                        signalStatus = hrvControl.getSignalStatus();

                    // The game ends 4 s after crashTime, or 5 s after reaching phase 2 unless the
                    // measurement is already DONE. phase2time comes from the oxi clock, while
                    // mytime comes from ticks.
                    if ((mytime > Global.crashTime + 4) ||
                            (phase == 2 && mytime > phase2time + 5 && previousMeasureState!=MeasureState.DONE) ) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChartsActivityGame.this);
                        int gradlevel = Integer.parseInt(prefs.getString("max_level", "0"));
                        Log.d("STLOC-game", "game = " + gradlevel + ", curr = " + currentLevel + " end time=" + mytime);
                        // Base score is the percentage plus 60 per level, e.g. 80 % at level 1
                        // gives 140.
                        Global.score = (int) percentOfStarting + Global.currentLevel * 60;
                        // An end this early can only come through the phase 2 condition, and it
                        // adds the seconds left before crashTime, e.g. crashTime 120, mytime 100,
                        // level 1 gives 100 + 20 + 60 = 180.
                        if (mytime < Global.crashTime + 2) {
                            Global.score = (int) (percentOfStarting + Global.crashTime -mytime) + Global.currentLevel * 60;
                            // Unlocks the next level only when playing the highest unlocked level;
                            // because gradlevel + 1 must stay below 6, max_level never goes past
                            // 5.
                            if ((gradlevel + 1 < 6) && (currentLevel == gradlevel)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("max_level", "" + (currentLevel + 1));
                                editor.commit();
                            }
                            phase = 3;
                        }
                        onMeasureResult();
                        stopMeasure();
                        // Cancelling the timer keeps the end block from running again on the next
                        // tick, and dropping the task keeps onResume from starting it again.
                        timerGame.cancel();
                        myTimerTaskGame = null;
                    }
                    // Status text is shown only when the status changes, which is why
                    // onTimeUpdate's reset forces it to show again.
                    if (lastSignalStatus != signalStatus) {
                        lastSignalStatus = signalStatus;
                        switch (signalStatus) {
                            case DETECTED:
                                mLunarView.getThread().setText("PULSE DETECTED!");
                                break;
                            case WAITING:
                                mLunarView.getThread().setText("WAITING FOR PULSE!");
                                break;
                            case LOST_SIGNAL:
                                mLunarView.getThread().setText("LOST PULSE!");
                                break;
                        }
                    }
                }
            });
        }
    }

    public void updateHrvCharts(HrvControl hr) {
        // Locks on the activity while it updates the shared game fields.
        synchronized (this) {
            this.hrvControl = hr;
            int con = 0;
            int rel = 0;
            int total = 0;
            int dconst = 0;
            if (hr != null) {
                HrvResults result = hr.getHrvResults();
                if (result != null) {
                    // Peak ratios below 1 are raised to 1 so that their logarithm is never
                    // negative. Each ratio gives 15 × ln(ratio), e.g. LF 2.0 gives 10 and HF 3.0
                    // gives 16, a total of 26.
                    double low = result.LfPeakRatio;
                    if (low < 1)
                        low = 1;
                    double top = result.HfPeakRatio;
                    if (top < 1)
                        top = 1;
                    con = (int) (Math.log(low) * 15);
                    rel = (int) (Math.log(top) * 15);
                    total = con + rel;
                }
                // dconst is the gain over the best total so far; drops and jumps of more than 20
                // count as 0, e.g. lastConc 20 and total 26 give 6. Without an HrvControl it stays
                // 0.
                dconst = total - lastConc;
                if (dconst < 0)
                    dconst = 0;
                if (total - lastConc > 20)
                    dconst = 0;
            }

            if ((signalStatus == SignalStatus.DETECTED) && (lunarPos + dconst > 0)) {
                // currentLevel / 2 is integer division, e.g. level 3 gives (4.5 − 1) × 0.3 = 1.05
                // per point, so a gain of 6 adds 6.3, and level 0 gives 1.35 per point.
                lunarPos += (4.5 - currentLevel / 2) * 0.3 * dconst;
            }

            if (total > lastConc) {
                lastConc = total;
            }

            // f is used only in the text built for handlerDebug, with -1 meaning no oxi data yet.
            double f = -1;
            if (oxiData != null) f = oxiData.getRealTime();

            Message msg = handler.obtainMessage();
            // The cap holds the bar and the rocket at 100 even when lunarPos + ctime grows past
            // it.
            percentOfStarting = (float) (lunarPos + ctime);
            if (percentOfStarting > 100) percentOfStarting = 100.0f;
            msg.arg1 = (int) percentOfStarting;
            handler.sendMessage(msg);

            Message msg2 = handlerDebug.obtainMessage();
            msg2.obj = "lPos = " + lunarPos + ", con = " + con + ", rel = " + rel + "ctime="+ctime+", f="+f;
            handlerDebug.sendMessage(msg2);
            mLunarView.getThread().setPosition((int) percentOfStarting);
            // Once flying, the rocket never returns to ready, and once it has reached 100 % the
            // phase stays at 2 even if the percentage falls.
            if (sTime < 20 && phase < 1) {
                phase = 0;
                mLunarView.getThread().setPhase(LunarView.PHASE_READY);
            } else if (percentOfStarting < 100 && phase < 2) {
                phase = 1;
                mLunarView.getThread().setPhase(LunarView.PHASE_FLYING);
            } else {
                phase = 2;
                // phase2time is taken only on the first entry into phase 2, so the 5-second end
                // delay counts from arrival.
                if (phase2time == 0) phase2time = (int) oxiData.getRealTime();
                mLunarView.getThread().setPhase(LunarView.PHASE_ARRIVED);
            }
            // The base charts are updated after the game state, still inside the lock.
            super.updateHrvCharts(hr);
        }
    }
///////////////////////////////////////////////////////////////////

    public class asyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> {

        int progress;

        protected void onPreExecute() {
            progress = 0;
        }

        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(Void result) {
        }

    }
}
