/*
 * Turns a raw byte stream into fixed frames on a background thread and passes each frame, as an
 * int array, to the onPackageReceivedListener given at construction. add() converts incoming bytes
 * to 0–255 and queues them. start() launches a ParseRunnable that blocks on the queue and frames
 * bytes according to mCurProtocol, and stop() sets a flag that is checked once per loop pass.
 * BERRY and ISRAEL frames begin with 0x55 0xAA, and BCI frames begin with a byte whose bit 7 is
 * set. In AUTO mode bytes are only counted; after 61 of them the mode switches to BCI or ISRAEL,
 * so bytes seen during detection never reach the listener.
 */
package com.zalvadex.stresslocatorcommon.model.OximeterData;

import com.zalvadex.stresslocatorcommon.utils.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class DataParser {
    public String TAG = this.getClass().getSimpleName();
    /**
     * nAutoTest, count55 and countAa are the AUTO-mode tally of bytes read and of 0x55 and 0xAA
     * bytes seen; they persist across loop passes and are reset together once a protocol is
     * chosen.
     */
    private int nAutoTest = 0;
    private int count55 = 0;
    private int countAa = 0;
    /**
     * Full frame lengths including the two-byte 0x55 0xAA header, so BERRY reads 16 more bytes
     * after the header and ISRAEL reads 10.
     */
    private int BERRY_LEN = 18;
    private int ISRAEL_LEN = 12;
    public enum Protocol{
        BCI, BERRY, ISRAEL, AUTO,
    }
    /**
     * Read by PackageParser.parseAuto to pick a decoder, and rewritten by the parse thread when
     * AUTO detection finishes.
     */
    public Protocol mCurProtocol;

    // buffer
    private LinkedBlockingQueue<Integer> bufferQueue = new LinkedBlockingQueue<>(256);
    private boolean isStop = false;

    public DataParser(Protocol protocol, onPackageReceivedListener listener){
        this.mCurProtocol = protocol;
        this.mListener = listener;
    }

    // Thread
    private ParseRunnable mParseRunnable;
    private onPackageReceivedListener mListener;

    /**
     * Creates and starts a new parse thread on every call and clears the flag that stop() sets.
     */
    public void start(){
        mParseRunnable = new ParseRunnable();
        isStop = false;
        new Thread(mParseRunnable).start();
    }

    public void stop(){
        // The thread sees this flag only between frames, and it may stay blocked in take() until
        // more bytes arrive.
        isStop = true;
    }

    /**
     * Each byte is widened to 0–255 before queueing, because markers such as 0xAA are negative as
     * Java bytes (0xAA is -86) and would never match the int comparisons in the parser.
     */
    public void add(byte[] raw){
        for(byte data : raw){
            try {
                // put waits for free space instead of dropping the byte when the queue is full.
                bufferQueue.put(toUnsignedInt(data));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class ParseRunnable implements Runnable {
        int dat;
        int[] packageData;
        @Override
        public void run() {
            while(!isStop) {
                switch (mCurProtocol) {
                    case AUTO:
                        dat = getData();
                        nAutoTest++;
                        if (dat == 0x55) {
                            count55++;
                        }
                        if (dat == 0xAA) {
                            countAa++;
                        }
                        Log.i("STLOC-", "nAutoTest: " + nAutoTest + ", n55: " + count55 + ", naa: " + countAa);
                        // The check first passes at the 61st byte read in AUTO mode.
                        if (nAutoTest > 60) {
                            // With 10 of each marker, or with at most one of either, the stream is
                            // taken as BCI; with, say, 5 of 0x55 and 4 of 0xAA it is taken as
                            // ISRAEL.
                            if (((count55 >= 9) && (countAa >= 9)) || (count55 <= 1) || (countAa <= 1)) {
                                mCurProtocol = Protocol.BCI;
                                Log.i("STLOC-", "nAutoTest - BCI");
                            } else {
                                mCurProtocol = Protocol.ISRAEL;
                                Log.i("STLOC-", "nAutoTest - ISRAEL");
                            }
                            nAutoTest = 0;
                            count55 = 0;
                            countAa = 0;
                        }
                        break;

                    case BERRY:
                        dat = getData();
                        if (dat == 0x55) {
                            // The byte after 0x55 is consumed whether or not it is 0xAA; on a
                            // mismatch the next loop pass starts scanning after it.
                            dat = getData();
                            if (dat == 0xAA) {
                                packageData = new int[BERRY_LEN];
                                packageData[0] = 0x55;
                                packageData[1] = 0xAA;
                                for (int i = 2; i < BERRY_LEN; i++) {
                                    packageData[i] = getData();
                                }
                                mListener.onPackageReceived(packageData);
                            }
                        }
                        break;

                    case BCI:
                        dat = getData();
                        packageData = new int[5];
                        // A byte with bit 7 set starts a frame and the next four bytes are read
                        // into it; a later byte that also has bit 7 set is still consumed, but its
                        // slot stays 0.
                        if ((dat & 0x80) > 0) {
                            packageData[0] = dat;
                            for (int i = 1; i < packageData.length; i++) {
                                dat = getData();
                                if ((dat & 0x80) == 0) {
                                    packageData[i] = dat;
                                }
                            }
                            mListener.onPackageReceived(packageData);
                        }
                        break;

                    case ISRAEL:
                        dat = getData();
                        if (dat == 0x55) {
                            dat = getData();
                            if (dat == 0xAA) {
                                packageData = new int[ISRAEL_LEN];
                                packageData[0] = 0x55;
                                packageData[1] = 0xAA;
                                for (int i = 2; i < ISRAEL_LEN; i++) {
                                    packageData[i] = getData();
                                }
                                mListener.onPackageReceived(packageData);
                            }
                        }
                        break;

                    default:
                        break;

                }
            }
        }
    }

    public interface onPackageReceivedListener{
        void onPackageReceived(int[] packageData);
    }

    /**
     * Blocks until a byte is queued; if the thread is interrupted it returns 0, which the framing
     * code treats as an ordinary byte.
     */
    private int getData(){
        int dat = 0;
        try {
            dat = bufferQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return dat;
    }

    private int toUnsignedInt(byte raw){
        return (raw&0xFF);
    }
}
