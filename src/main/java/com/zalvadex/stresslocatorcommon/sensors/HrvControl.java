/*
 * Turns beat-to-beat interval series from an IOxiData source into heart rate variability results
 * and hands them to a subscriber. Each computation converts the intervals to an array and builds a
 * timeseries spanning the first to last interval time. It resamples the array onto that series,
 * takes a power spectral density, then fills a fresh HrvResults with spectral, SDNN/mean-rate and
 * min/max figures plus SpO2, pulse and quality read from the source. insert() does this under a
 * lock for the current window and, in expert mode, for an older window as well, then notifies the
 * subscriber; expertHistoryRecompute() runs over all intervals and generate() over built-in sample
 * data. Stop and exit flags sit behind synchronized accessors, and results are read back through
 * plain getters.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.HrvData;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.HrvVector;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class HrvControl {

    /**
     * Receives updateHrvCharts(this) after an insert() whose current window had more than three
     * intervals, so it can read the new results back through the getters.
     */
    private IOxiViewSubscriber oxiView;
    /**
     * Current window fetched from oxiData; insert() clears it before returning and generate()
     * clears it after computing.
     */
    private Vector<HrvVector> rrIntervalsVector;
    /**
     * Older window used only in expert mode, fetched with getOldRrIntervals(10) and cleared within
     * the same insert() call.
     */
    private Vector<HrvVector> rrIntervalsVectorOld;
    /**
     * Array form of the last window that had more than three intervals; shorter windows leave it
     * untouched, so it can be older than the latest insert().
     */
    private double[][] hrvArray;
    private double[][] hrvArrayOld;
    private IOxiData oxiData;
    private HrvResults hrvResults;
    private HrvResults hrvResultsOld;
    /**
     * Spectrum of the resampled series from the last successful computation, exposed as is by
     * getPowerSpectralDensity().
     */
    private double[][] powerSpectralDensity;
    private double[][] powerSpectralDensityOld;

    private int PSI;
    private boolean exit = false;
    private boolean isStop = true;
    private final AtomicBoolean isPulse = new AtomicBoolean(false);
    /**
     * Held for the whole of insert(), including the subscriber callback, so two inserts never
     * overlap and the callback sees one finished result set.
     */
    ReentrantLock lock = new ReentrantLock();

    /**
     * Stays at -1 until a window with more than three intervals is processed, then holds the
     * realTime of that window's last interval; getSignalStatus() reports WAITING while it is
     * negative.
     */
    private double lasttime = -1;
    private double lasttimeOld = -1;

    /**
     * Replaced by a new HrvData at every computation, so the instance passed to the constructor is
     * only kept until the first result.
     */
    public IHrvData hrvData;
    public IHrvData hrvDataOld;

    /**
     * Leaves oxiData null, so insert(), expertHistoryRecompute(), getSignalStatus() and
     * setLength() need the two-argument constructor instead.
     */
    public HrvControl() {
        this.setExit(false);
        this.setStop(true);
    }

    /**
     * hrvDataOld gets its own HrvData up front, so the expert path has an instance before its
     * first computation; both flags start as not exited and stopped.
     */
    public HrvControl(IOxiData oxiData, IHrvData hrvData) {
        this.hrvData = hrvData;
        this.hrvDataOld = new HrvData();
        this.oxiData = oxiData;
        this.setExit(false);
        this.setStop(true);
    }

    public void addOxiView(IOxiViewSubscriber oxiView) {
        this.oxiView = oxiView;
    }

    /**
     * Recomputes the current result set from every interval oxiData holds rather than from the
     * latest window. Unlike insert(), it takes no lock, skips the older window, does not notify
     * the subscriber and does not clear the vector.
     */
    public void expertHistoryRecompute() {
        rrIntervalsVector = oxiData.getAllIntervals();
        Log.d("STLOC-history", "IOxiViewSubscriber - HrvControl updateHrvCharts oxiData.getRrIntervals() : " + this.rrIntervalsVector.size() );
        // With fewer than four intervals, the previous results, lasttime and the global length all
        // stay as they were.
        if (rrIntervalsVector.size() > 3 ) {
            // Writes the shared static Settings.length from the source's total time, truncated to
            // a whole number, before any analysis runs.
            Settings.length=(int)oxiData.getTime();
            hrvData = new HrvData();
            hrvArray = hrvData.convertVectorToArray(rrIntervalsVector);
            lasttime = rrIntervalsVector.lastElement().realTime;
            // The target timeseries spans the first to last interval time, and the int casts below
            // truncate both values. With the sample in generate(), min 2.58 and max 120.56 give d
            // 117.98, so get_new4HzTimeseries receives 117 and 2.
            double max = rrIntervalsVector.lastElement().time;
            double min = rrIntervalsVector.firstElement().time;
            double d = (max) - (min);

            double[][] tmpTimeseries = hrvData.get_new4HzTimeseries((int) d, (int) min);
            // resample maps the interval array onto the generated timeseries, and fft_PSD works on
            // that resampled series, not on hrvArray.
            double[][] resampled = hrvData.resample(hrvArray, tmpTimeseries);
            powerSpectralDensity = hrvData.fft_PSD(resampled);

            // Each computation allocates a fresh HrvResults, so an object obtained earlier from
            // getHrvResults() keeps its old values.
            hrvResults = new HrvResults();
            hrvResults.spo2 = oxiData.getSpO2();
            hrvResults.currHeartRate = (int) oxiData.getPulse();
            hrvResults.quality = oxiData.getQuality();

            // These three calls write their own figures into the same hrvResults; the spectral one
            // uses the spectrum, while the other two use the raw interval array.
            hrvData.computeSpectralResults(powerSpectralDensity, hrvResults);
            hrvData.ComputeSDNNandMeanHR(hrvArray, hrvResults);
            hrvData.computeHrMinMax(hrvArray, hrvResults);
            android.util.Log.d("STLOC-", "hrvResults = " + hrvResults.getCompleteLine());
        }
    }

    /**
     * Processes the newest window and, in expert mode, an older one, then notifies the subscriber.
     * OxiResponseHandler calls it when oxiData reports a new NN interval, and the finally block
     * releases the lock even if an analysis step throws.
     */
    public void insert() {

        lock.lock();
        try {
        rrIntervalsVector = oxiData.getRrIntervals();
        Log.d("STLOC-history", "IOxiViewSubscriber - HrvControl updateHrvCharts oxiData.getRrIntervals() : " + rrIntervalsVector.size() );
        // Same four-interval minimum as the other paths; below it the previous results stay in
        // place, but the vector is still cleared at the end.
        if (rrIntervalsVector.size() > 3) {
            hrvData = new HrvData();
            hrvArray = hrvData.convertVectorToArray(rrIntervalsVector);
            lasttime = rrIntervalsVector.lastElement().realTime;
            double max = rrIntervalsVector.lastElement().time;
            double min = rrIntervalsVector.firstElement().time;
            double d = (max) - (min);

            double[][] tmpTimeseries = hrvData.get_new4HzTimeseries((int) d, (int) min);
            double[][] resampled = hrvData.resample(hrvArray, tmpTimeseries);
            powerSpectralDensity = hrvData.fft_PSD(resampled);

            hrvResults = new HrvResults();
            hrvResults.spo2 = oxiData.getSpO2();
            // Heart rate and SpO2 come from the source's current readings, not from the intervals
            // just analysed.
            hrvResults.currHeartRate = (int) oxiData.getPulse();
            hrvResults.quality = oxiData.getQuality();

            hrvData.computeSpectralResults(powerSpectralDensity, hrvResults);
            hrvData.ComputeSDNNandMeanHR(hrvArray, hrvResults);
            hrvData.computeHrMinMax(hrvArray, hrvResults);
            android.util.Log.d("STLOC-", "hrvResults = " + hrvResults.getCompleteLine());
        }
            // Expert mode adds a second result set for an older stretch of data; Settings.isExpert
            // is read once per call, so toggling it takes effect on the next insert().
            if(Settings.isExpert){
            rrIntervalsVectorOld = oxiData.getOldRrIntervals(10);
            Log.d("STLOC-history", "IOxiViewSubscriber - HrvControl updateHrvCharts oxiData.getRrIntervals() : " + rrIntervalsVector.size() );
            if (rrIntervalsVectorOld.size() > 3) {
                hrvDataOld = new HrvData();
                hrvArrayOld = hrvData.convertVectorToArray(rrIntervalsVectorOld);
                lasttimeOld = rrIntervalsVectorOld.lastElement().realTime;
                double maxOld = rrIntervalsVectorOld.lastElement().time;
                double minOld = rrIntervalsVectorOld.firstElement().time;
                double dOld = (maxOld) - (minOld);

                double[][] tmpTimeseriesOld = hrvDataOld.get_new4HzTimeseries((int) dOld, (int) minOld);
                double[][] resampledOld = hrvDataOld.resample(hrvArrayOld, tmpTimeseriesOld);
                powerSpectralDensityOld = hrvDataOld.fft_PSD(resampledOld);

                hrvResultsOld = new HrvResults();
                hrvResultsOld.spo2 = oxiData.getSpO2();
                // Unlike the current window, the heart rate here comes from the pulse stored in
                // the older window's last interval, while SpO2 and quality are still the live
                // readings.
                hrvResultsOld.currHeartRate = (int) rrIntervalsVectorOld.lastElement().pulse;
                hrvResultsOld.quality = oxiData.getQuality();
                hrvDataOld.computeSpectralResults(powerSpectralDensityOld, hrvResultsOld);
                hrvDataOld.ComputeSDNNandMeanHR(hrvArrayOld, hrvResultsOld);
                hrvDataOld.computeHrMinMax(hrvArrayOld, hrvResultsOld);
                android.util.Log.d("STLOC-", "hrvResultsOld = " + hrvResultsOld.getCompleteLine());
            }
            // Cleared whether or not it was long enough, so every expert call fetches the older
            // window afresh.
            rrIntervalsVectorOld.clear();
        }



        // The subscriber hears about a change only when the current window was analysed; an
        // expert-only update with a short current window produces no callback.
        if (rrIntervalsVector.size() > 3) {
            if (oxiView != null) {
                oxiView.updateHrvCharts(this);
            }
        }
        // Cleared even when the window was too short, so every insert() discards the vector it
        // fetched.
        rrIntervalsVector.clear();
    } finally {
        lock.unlock();
    }

    }

    /**
     * Generate fake HRV data
     */
    public void generate() {

        // Builds results from the embedded sample series without touching oxiData. Settings.length
        // is first set globally to 120, close to the sample's last time of 120.56.
        Settings.length=120;
        this.rrIntervalsVector = new Vector<HrvVector>(1);
        hrvData = new HrvData();
        // Each line holds time;interval;third value, and the parser below reads only the first two
        // columns.
        String tmp= "2.579999999999989;0.939999999;98\n" +
                "3.519999999999969;0.93999999999998;98\n" +
                "4.4499999999999496;0.9299999999999806;98\n" +
                "5.37999999999993;0.9299999999999802;98\n" +
                "6.339999999999909;0.9599999999999795;98\n" +
                "7.319999999999888;0.9799999999999791;98\n" +
                "9.289999999999846;0.9899999999999789;98\n" +
                "10.259999999999826;0.9699999999999793;98\n" +
                "11.219999999999805;0.9599999999999795;98\n" +
                "12.129999999999786;0.9099999999999806;98\n" +
                "13.069999999999766;0.93999999999998;98\n" +
                "13.929999999999747;0.8599999999999817;98\n" +
                "14.77999999999973;0.8499999999999819;98\n" +
                "15.67999999999971;0.8999999999999808;98\n" +
                "16.55999999999979;0.8800000000000789;98\n" +
                "17.379999999999917;0.8200000000001282;98\n" +
                "18.17000000000004;0.7900000000001235;98\n" +
                "19.020000000000174;0.8500000000001329;98\n" +
                "19.970000000000322;0.9500000000001485;98\n" +
                "21.860000000000618;0.9400000000001469;98\n" +
                "22.790000000000763;0.9300000000001454;98\n" +
                "23.700000000000905;0.9100000000001423;99\n" +
                "25.540000000001193;0.9300000000001454;99\n" +
                "26.440000000001334;0.9000000000001407;99\n" +
                "27.37000000000148;0.9300000000001454;99\n" +
                "30.19000000000192;0.9600000000001501;98\n" +
                "31.14000000000207;0.9500000000001485;98\n" +
                "32.06000000000219;0.9200000000001225;98\n" +
                "32.950000000002014;0.8899999999998229;98\n" +
                "33.82000000000184;0.8699999999998269;98\n" +
                "34.67000000000167;0.8499999999998309;98\n" +
                "35.49000000000151;0.8199999999998369;98\n" +
                "36.39000000000133;0.8999999999998209;98\n" +
                "37.35000000000114;0.959999999999809;98\n" +
                "38.270000000000955;0.919999999999817;98\n" +
                "39.16000000000078;0.8899999999998229;98\n" +
                "41.01000000000041;0.959999999999809;98\n" +
                "41.87000000000024;0.8599999999998289;98\n" +
                "42.78000000000006;0.909999999999819;98\n" +
                "43.71999999999987;0.939999999999813;99\n" +
                "44.649999999999686;0.929999999999815;99\n" +
                "45.54999999999951;0.8999999999998209;99\n" +
                "46.49999999999932;0.949999999999811;99\n" +
                "47.40999999999914;0.909999999999819;99\n" +
                "48.28999999999896;0.8799999999998249;99\n" +
                "49.18999999999878;0.8999999999998209;99\n" +
                "50.0999999999986;0.909999999999819;99\n" +
                "50.94999999999843;0.8499999999998309;98\n" +
                "51.839999999998255;0.8899999999998229;98\n" +
                "52.78999999999807;0.949999999999811;98\n" +
                "53.71999999999788;0.929999999999815;98\n" +
                "54.6199999999977;0.8999999999998209;98\n" +
                "55.48999999999753;0.8699999999998269;98\n" +
                "56.409999999997346;0.919999999999817;98\n" +
                "57.25999999999718;0.8499999999998309;98\n" +
                "58.119999999997006;0.8599999999998289;98\n" +
                "58.98999999999683;0.8699999999998269;98\n" +
                "59.86999999999666;0.8799999999998249;98\n" +
                "60.69999999999649;0.8299999999998349;98\n" +
                "61.599999999996314;0.8999999999998209;98\n" +
                "62.53999999999613;0.939999999999813;98\n" +
                "63.43999999999595;0.8999999999998209;97\n" +
                "64.36999999999603;0.9300000000000779;97\n" +
                "65.2899999999965;0.9200000000004707;97\n" +
                "66.16999999999695;0.8800000000004502;97\n" +
                "67.03999999999739;0.8700000000004451;97\n" +
                "67.94999999999786;0.9100000000004655;97\n" +
                "68.8099999999983;0.86000000000044;97\n" +
                "69.64999999999873;0.8400000000004297;97\n" +
                "70.47999999999915;0.8300000000004246;97\n" +
                "71.33999999999959;0.86000000000044;97\n" +
                "72.13;0.7900000000004042;97\n" +
                "72.97000000000043;0.8400000000004297;97\n" +
                "73.85000000000088;0.8800000000004502;98\n" +
                "75.57000000000176;0.8400000000004297;98\n" +
                "76.48000000000222;0.9100000000004655;98\n" +
                "77.44000000000271;0.9600000000004911;98\n" +
                "78.42000000000321;0.9800000000005014;98\n" +
                "79.34000000000368;0.9200000000004707;98\n" +
                "80.22000000000413;0.8800000000004502;98\n" +
                "81.1300000000046;0.9100000000004655;98\n" +
                "82.01000000000505;0.8800000000004502;98\n" +
                "82.87000000000549;0.86000000000044;98\n" +
                "83.6800000000059;0.8100000000004144;98\n" +
                "84.51000000000633;0.8300000000004246;98\n" +
                "85.37000000000677;0.86000000000044;98\n" +
                "86.2000000000072;0.8300000000004246;98\n" +
                "87.05000000000763;0.8500000000004349;98\n" +
                "87.91000000000807;0.86000000000044;98\n" +
                "88.78000000000851;0.8700000000004451;98\n" +
                "89.64000000000895;0.86000000000044;97\n" +
                "90.56000000000942;0.9200000000004707;97\n" +
                "91.52000000000992;0.9600000000004911;97\n" +
                "92.45000000001039;0.9300000000004758;97\n" +
                "93.39000000001087;0.9400000000004809;97\n" +
                "94.36000000001137;0.9700000000004962;97\n" +
                "95.30000000001185;0.9400000000004809;97\n" +
                "96.23000000001232;0.9300000000004758;97\n" +
                "97.12000000001278;0.8900000000004553;97\n" +
                "98.03000000001325;0.9100000000004655;97\n" +
                "99.00000000001374;0.9700000000004962;97\n" +
                "99.91000000001421;0.9100000000004655;97\n" +
                "101.79000000001517;0.9700000000004962;98\n" +
                "102.74000000001566;0.950000000000486;98\n" +
                "103.6200000000161;0.8800000000004502;98\n" +
                "104.53000000001657;0.9100000000004655;98\n" +
                "105.47000000001705;0.9400000000004809;98\n" +
                "106.31000000001748;0.8400000000004297;98\n" +
                "107.19000000001793;0.8800000000004502;98\n" +
                "108.1100000000184;0.9200000000004707;98\n" +
                "109.02000000001887;0.9100000000004655;98\n" +
                "109.88000000001931;0.86000000000044;98\n" +
                "110.79000000001977;0.9100000000004655;98\n" +
                "111.73000000002025;0.9400000000004809;98\n" +
                "112.6000000000207;0.8700000000004451;98\n" +
                "113.46000000002114;0.86000000000044;98\n" +
                "114.3500000000216;0.8900000000004553;98\n" +
                "115.26000000002206;0.9100000000004655;98\n" +
                "116.14000000002251;0.8800000000004502;98\n" +
                "117.04000000002297;0.9000000000004604;98\n" +
                "117.96000000002344;0.9200000000004707;98\n" +
                "118.80000000002387;0.8400000000004297;98\n" +
                "119.67000000002432;0.8700000000004451;98\n" +
                "120.56000000002477;0.8900000000004553;98\n";

        String[] lines =tmp.split("\n");
        for (int i=0;i<lines.length;i++) {
            String[] vars = lines[i].split(";");
            double xms = Double.parseDouble(vars[1]);
            double x = Double.parseDouble(vars[0]);
            // Beats per minute derived from the interval in seconds, for example 60 / 0.94 gives
            // about 63.8.
            double pulse = 60/xms;
            // The time column is passed as both of the last two constructor arguments.
            HrvVector vector = new HrvVector(pulse,xms,x, x);
            rrIntervalsVector.addElement(vector);
        }

        Log.d("STLOC-history", "IOxiViewSubscriber - HrvControl updateHrvCharts oxiData.getRrIntervals() : " + rrIntervalsVector.size() );
        if (rrIntervalsVector.size() > 3) {
            hrvArray = hrvData.convertVectorToArray(rrIntervalsVector);
            lasttime = rrIntervalsVector.lastElement().realTime;
            double max = rrIntervalsVector.lastElement().time;
            double min = rrIntervalsVector.firstElement().time;
            double d = (max) - (min);

            double[][] tmpTimeseries = hrvData.get_new4HzTimeseries((int) d, (int) min);
            double[][] resampled = hrvData.resample(hrvArray, tmpTimeseries);
            powerSpectralDensity = hrvData.fft_PSD(resampled);

            hrvResults = new HrvResults();
            // SpO2 and quality are fixed at 98 and 100, currHeartRate is left at its default, and
            // the subscriber is not notified.
            hrvResults.spo2 = 98;
            hrvResults.quality = 100;
            hrvData.computeSpectralResults(powerSpectralDensity, hrvResults);
            hrvData.ComputeSDNNandMeanHR(hrvArray, hrvResults);
            hrvData.computeHrMinMax(hrvArray, hrvResults);
            android.util.Log.d("STLOC-", "hrvResults = " + hrvResults.getCompleteLine());
        }
        rrIntervalsVector.clear();

    }


    /**
     * Only clears the stop flag read through isStop(); no computation starts here. The
     * synchronized block takes the same monitor as the synchronized setter.
     */
    public void hrvStart() {
        synchronized (this) {
            this.setStop(false);
        }
    }

    public void hrvStop() {
        synchronized (this) {
            this.setStop(true);
        }
    }

    /**
     * Sets the exit flag only; the stop flag and any computed results stay as they are.
     */
    public void hrvExit() {
        this.setExit(true);

    }

    synchronized public void setIsPulseTrue() {
        this.isPulse.set(true);
    }


    public int getPSI() {
        return this.PSI;
    }

    /**
     * Returns the object from the last computation itself; because each run allocates a new one,
     * its values do not change afterwards.
     */
    public HrvResults getHrvResults() {
        return hrvResults;
    }

    /**
     * Null until an expert-mode insert() processes an older window with more than three intervals.
     */
    public HrvResults getHrvResultsOld() {
        return hrvResultsOld;
    }

    public double getLasttime(){
        return lasttime;
    }

    public double[][] getPowerSpectralDensity() {
        return this.powerSpectralDensity;
    }

    public double[][] getHrvArray() {
        return this.hrvArray;
    }

    synchronized public boolean isStop() {
        return isStop;
    }

    synchronized public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    synchronized public boolean isExit() {
        return exit;
    }

    synchronized public void setExit(boolean exit) {
        this.exit = exit;
    }

    /**
     * Reports WAITING until a computation has set lasttime, then LOST_SIGNAL when more than 3 time
     * units have passed since the last pulse, else DETECTED. For example, realTime 50 and last
     * pulse 46.5 differ by 3.5, so the signal counts as lost; a gap of exactly 3 still counts as
     * detected. oxiData is read before the lasttime check, so it must be set even while waiting.
     */
    public SignalStatus getSignalStatus() {
        double realTime = oxiData.getRealTime();
        double lastPulseTime = oxiData.getLastPulseTime();
        if (lasttime < 0) return SignalStatus.WAITING;
        if ((realTime - lastPulseTime) > 3)
            return SignalStatus.LOST_SIGNAL;

        return SignalStatus.DETECTED;
    }

    /**
     * Forwards to oxiData only; Settings.length, which expertHistoryRecompute() and generate()
     * write, is not changed here.
     */
    public void setLength(int i){
        oxiData.setLength(i);
    }
}
