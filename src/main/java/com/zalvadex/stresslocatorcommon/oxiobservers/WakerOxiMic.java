/*
 * Captures 16-bit mono microphone audio at 8000 Hz on a worker thread and turns it into a smoothed
 * loudness envelope, published to observers as OxiBtData. The constructor starts the thread in the
 * stopped state. oxiStart opens the AudioRecord and clears the stop flag. The run loop then reads
 * blocks of up to 1000 samples, averages every 200 clipped magnitudes, low-pass filters the
 * averages and notifies observers. oxiStop releases the recorder and oxiExit ends the loop.
 * addListener has to supply the HrvControl before start, stop or exit, since each of them calls
 * into it.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;

import java.util.Observable;

public class WakerOxiMic extends Observable implements IOxiObserver, Runnable{
    /**
     * Both flags are volatile because the worker thread polls them while caller threads set them.
     */
    private volatile boolean isStop = true;
    private volatile boolean exit = false;

    public static byte[] dataL;
    private static Thread thread;
    private HrvControl hrvControl = null;

    /**
     * The worker runs from construction on. While stopped it only sleeps 1 s per pass until
     * oxiStart clears the stop flag.
     */
    public WakerOxiMic(){
        setExit(false);
        setStop(true);
        // The thread field is static, so a second instance replaces the reference that oxiExit
        // later joins.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void oxiStop() {
        // Only acts while running, so repeated stop calls do nothing.
        if(!isStop()) {
            setStop(true);
            isRecording = false;
            recorder.stop();
            recorder.release();

            // The recorder is cleared after release, and the run loop reads it into a local, so a
            // read racing this stop sees null and reads nothing.
            recorder = null;
            hrvControl.hrvStop();
        }
    }

    @Override
    public void oxiExit() {
        setExit(true);
        hrvControl.hrvExit();
        try {
            // Waits at most 100 ms, while the loop may be in its 1 s sleep or a blocking read, so
            // the thread can still be alive after this returns.
            thread.join(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void oxiStart() {
        if(isStop()) {

            // Start recorder
            int BufferElements2Rec = SAMPLE_SIZE;
            int BytesPerElement = 2; // 2 bytes in 16bit format

            // The buffer size is 2 bytes × 1000 elements = 2000 bytes, exactly one read of sData.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, BytesPerElement * BufferElements2Rec);
            recorder.startRecording();

            isRecording = true;
            // The stop flag is cleared only after the recorder exists and isRecording is set, so
            // the loop never reads before the recorder is ready.
            setStop(false);
            hrvControl.hrvStart();
        }
    }

    @Override
    public void updateOxiData(OxiBtData oxiData) {

    }

    @Override
    public void addOxiObserver(OxiResponseHandler ecgResp) {
        this.addObserver(ecgResp);
    }

    @Override
    public void addListener(HrvControl hrv) {
        hrvControl = hrv;
    }

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private volatile boolean isRecording = false;

    public volatile AudioRecord recorder = null;

    static final int SAMPLE_SIZE = 1000;
    final short[] sData = new short[SAMPLE_SIZE];

    double tempAvg = 0;
    int myIndex = 0;

    /**
     * Each output point covers this many input samples.
     */
    int numberOfSamplesAveraged = 200;

    /**
     * newDataArray holds the capped averages and editedArray the filtered outputs, both indexed by
     * myIndex.
     */
    private double[] newDataArray = new double[SAMPLE_SIZE];
    private double[] editedArray = new double[SAMPLE_SIZE];

    private double time = 0;

    @Override
    public void updateRR(int RR, int AMP){
    }

    @Override
    public void run() {
        while(!isExit()){
            // The flag is checked again after the sleep, so a start during the sleep is picked up
            // in the same pass.
            if(isStop()){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(!isStop()){
                if(isRecording) {

                    // read on a short[] returns the count of shorts read, or a negative error code
                    // that leaves the loop below empty. oxiStop may release and clear recorder at
                    // any time, so it is read once and a cleared one reads nothing.
                    AudioRecord rec = recorder;
                    int samplesRead = rec != null ? rec.read(sData, 0, SAMPLE_SIZE) : 0;

                    for (int i = 0; i < samplesRead; i++) {
                        short sample = sData[i];
                        if (sample > 1500)
                            sample = 1500;
                        if (sample < -1500)
                            sample = -1500;

                        // The sum carries across reads, because it is reset only when an output is
                        // produced.
                        tempAvg += Math.abs(sample);

                        // Fires at i = 0, 200, 400, 600 and 800, giving 5 outputs per full read.
                        // The output at i = 0 uses samples 801 to 999 of the previous read plus
                        // sample 0, so each window spans 200 samples when reads are full.
                        if (i % numberOfSamplesAveraged == 0) {

                            // Wraps at 999 so myIndex + 1 below stays within editedArray. The last
                            // output moves to slot 0, so the filter goes on from it.
                            if (myIndex > SAMPLE_SIZE - 2) {
                                editedArray[0] = editedArray[myIndex];
                                myIndex = 0;
                            }

                            // For example, 200 samples each of magnitude 500 sum to 100000, which
                            // averages to 500.
                            tempAvg /= numberOfSamplesAveraged;
                            //saving avg into new data array

                            if(tempAvg > SAMPLE_SIZE )
                                newDataArray[myIndex] = SAMPLE_SIZE;
                            else
                                newDataArray[myIndex] = tempAvg;

                            // Each step stands for 200 samples at 8000 Hz, which is 200 / 8000 =
                            // 0.025 s.
                            time += 0.025;
                            // Low-pass filter: Y[i] = Y[i - 1] * 0.9048 + X[i] * 0.09516
                            editedArray[myIndex + 1] = editedArray[myIndex] * 0.9048 + newDataArray[myIndex] * 0.09516;

                            OxiBtData oData = new OxiBtData();
                            // The filtered value is truncated to int.
                            oData.ad = (int) editedArray[myIndex + 1];
                            oData.time = time;
                            setChanged();
                            // Observers run synchronously on this worker thread, so slow handlers
                            // delay the next read.
                            notifyObservers(oData);

                            tempAvg = 0;
                            myIndex++;
                        }
                    }
                }
            }
        }
    }

    public boolean isStop() {
        return isStop;
    }

    public void setStop(boolean stop) {
        isStop = stop;
    }

    public boolean isExit() {
        return exit;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }
}
