/*
 * Decodes frames produced by DataParser into oximeter readings and waveform points, reported
 * through the OnDataChangeListener given at construction. parse handles 5-value BCI frames,
 * parseIsrael handles 12-value ISRAEL frames, and parseAuto picks between them from the
 * DataParser's current protocol. For ISRAEL, infrared samples go into a 400-slot ring whose
 * tracked minimum and maximum scale each sample to a 0–200 wave value. Decoded readings are kept
 * in a single OxiParams, which is also used to tell a repeated packet from a new reading and is
 * exposed by getOxiParams. modifyBluetoothName builds a rename command and writes it over a BLE
 * characteristic.
 */
package com.zalvadex.stresslocatorcommon.model.OximeterData;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvadex.stresslocatorcommon.sensors.BluetoothLeService;
import com.zalvadex.stresslocatorcommon.utils.Log;

public class PackageParser {

    private OxiParams mOxiParams;
    //Israel
    private double minIrda = 500000000;
    /**
     * nMinIrda and nMaxIrda count samples since each extreme was last set; once a count passes
     * IRDA_BUF_MAX, that extreme is rescanned from the ring, so overwritten values stop counting.
     */
    private int nMinIrda = 0;
    private double maxIrda = -500000000;
    private int nMaxIrda = 0;
    private int nIrdaBuffer = 0;
    public static int IRDA_BUF_MAX = 400;
    /**
     * Ring of the latest IRDA_BUF_MAX samples; iIrda is the next slot to write and nIrda the total
     * number ever stored.
     */
    private long[] irdaBuffer = new long[IRDA_BUF_MAX];
    private int iIrda = 0;
    private int nIrda = 0;
    private double lastAd = -1;
    private double correction = 0;
    private int resultAd = 0;

    public PackageParser(OnDataChangeListener l){
        this.mOnDataChangeListener = l;
        mOxiParams = new OxiParams();
    }
    public void parse(int[] raw){
        int spO2 = raw[4];
        // Bit 6 of raw[2] becomes bit 7 of the rate: raw[2] = 0x40 and raw[3] = 0x10 give 0x80 |
        // 0x10 = 144.
        int pulseRate = ((raw[2] & 0x40) << 1) | raw[3];
        int pi = raw[0] & 0x0F;
        if(!((spO2 == mOxiParams.getSpo2())&&(pulseRate == mOxiParams.getPulseRate())&&(pi == mOxiParams.getPi()))){
            mOxiParams.update(spO2, pulseRate, pi);
        }
        // The wave value is forwarded on every packet, while OxiParams changes only when a value
        // differs; no params callback is made here.
        mOnDataChangeListener.onSpO2WaveChanged(raw[1]);
    }

    public void parseAuto(DataParser dataParser, int[] raw){
        // AUTO returns without decoding, so frames that arrive before detection settles are
        // dropped; BERRY has no case and is ignored as well.
        switch(dataParser.mCurProtocol){
            case BCI:
                parse(raw);
                break;
            case ISRAEL:
                parseIsrael(raw);
                break;
            case AUTO:
                return;
        }
    }

    public void parseIsrael(int[] raw){
        // 22-bit little-endian sample using the low 6 bits of raw[4]: 0x10, 0x27, 0x01 give
        // 0x012710 = 75536.
        long irda = (raw[2]&0xFF)|((raw[3]&0xFF)<<8)|((raw[4]&0x3F)<<16);
        // Only packets with raw[5] equal to 0 add a sample and can emit a wave point; other
        // packets still pass through the reading logic below.
        if(raw[5] == 0) {
            irdaBuffer[iIrda++] = irda;
            nIrda++;
            if (iIrda >= IRDA_BUF_MAX) iIrda = 0;
            if (irda < minIrda) {
                minIrda = irda;
                nMinIrda = 0;
                setIrdaMax();
            }
            if (irda > maxIrda) {
                maxIrda = irda;
                nMaxIrda = 0;
                setIrdaMin();
            }
            nMaxIrda++;
            nMinIrda++;
            if (nMaxIrda > IRDA_BUF_MAX) {
                setIrdaMax();
                nMaxIrda = 0;
            }
            if (nMinIrda > IRDA_BUF_MAX) {
                setIrdaMin();
                nMinIrda = 0;
            }
        }
        // Until the ring fills, only slots 0 to nIrda-1 hold samples, so the average covers just
        // those.
        int count = (nIrda>IRDA_BUF_MAX)?IRDA_BUF_MAX:nIrda;
        long total = 0;
        for(int i=0; i<count; i++){
            total += irdaBuffer[i];
        }
        // no samples buffered yet when the first packets are flagged
        long avg = (count > 0) ? (total/count) : 0;
        long ad = 0;
        int spO2 = raw[6];
        int prStat = raw[7];
        int battery = raw[8];
        int prl = raw[9];
        int prh = (raw[10]&0xFF)<<8;
        // The interval is the 16-bit value raw[10]:raw[9] doubled: 0x01 and 0x90 give 400, so pr
        // is 800.
        int pr = (prh|prl) * 2;
        int sampleCount = raw[11];
        // A packet that repeats the stored SpO2 and interval, or that carries an interval of 2000
        // or more, is treated as a wave sample; otherwise it is taken as a change of readings.
        if(((spO2==mOxiParams.getSpo2())&&(pr==mOxiParams.rrInterval)) || (pr >= 2000)) {
            // Equal extremes would divide by zero in the scaling below, so both are rescanned and
            // the maximum is raised by 1.
            if(maxIrda==minIrda){
                setIrdaMax();
                setIrdaMin();
                nMaxIrda = nMinIrda = 0;
                maxIrda += 1;
            }
            // Scales inversely to 0–200: with min 1000 and max 3000, a sample of 1500 gives 200 -
            // 50 = 150, the minimum gives 200 and the maximum gives 0.
            ad = (long) (200.0-((irda-minIrda)*200.0/(maxIrda-minIrda)));
            resultAd = (int) -(irda - avg);
            lastAd = irda;
            if(raw[5] == 0) {
                mOnDataChangeListener.onSpO2WaveChanged(ad);
            }
        } else {
            Log.d("STLOC-", "ISRAEL - spo2 = " + spO2 + ", rr = " + pr + ", sampleIndex = " + sampleCount);
            if (pr < 2000) {
                mOxiParams.update(spO2, pr, sampleCount, prStat, battery);
                mOnDataChangeListener.onSpO2ParamsChanged();
            }
        }
    }

    private void setIrdaMax(){
        maxIrda = irdaBuffer[0];
        for(int i=0; i<IRDA_BUF_MAX; i++){
            if(maxIrda<irdaBuffer[i]) maxIrda = irdaBuffer[i];
        }
    }

    private void setIrdaMin(){
        minIrda = irdaBuffer[0];
        for(int i=0; i<IRDA_BUF_MAX; i++){
            if(minIrda>irdaBuffer[i]) minIrda = irdaBuffer[i];
        }
    }

    public OxiParams getOxiParams(){
        return mOxiParams;
    }

    /**
     * Sends 0x00, the name length, then the name bytes, so "Oxi" becomes 00 03 'O' 'x' 'i';
     * nothing is sent if the service or the characteristic is null.
     */
    public static void modifyBluetoothName(BluetoothLeService mBluetoothLeService, BluetoothGattCharacteristic mTxCharacteristic, String name){
        if((mBluetoothLeService!=null)&&(mTxCharacteristic!=null)){
            // getBytes uses the platform default charset, and the length must fit the single byte
            // at buffer[1].
            byte[] txBuffer = name.getBytes();
            byte[] buffer = new byte[txBuffer.length+2];
            buffer[0] = 0x00;
            buffer[1] = (byte) txBuffer.length;
            System.arraycopy(txBuffer, 0, buffer, 2, txBuffer.length);
            mBluetoothLeService.write(mTxCharacteristic, buffer);
        }
    }

    public interface OnDataChangeListener {
        void onSpO2ParamsChanged();
        void onSpO2WaveChanged(long raw);
    }

    private OnDataChangeListener mOnDataChangeListener;

    /**
     * Latest readings: BCI frames fill spo2, pulseRate and pi, while ISRAEL frames fill every
     * field except pi.
     */
    public class OxiParams{
        private int spo2;
        private int pulseRate;
        private int pi;
        private int status;
        /**
         * Stays 127 until the first ISRAEL reading arrives.
         */
        private int battery = 127;
        public int rrInterval;
        public int sampleIndex;

        private void update(int spo2, int pulseRate, int pi){
            this.spo2 = spo2;
            this.pulseRate = pulseRate;
            this.pi = pi;
        }

        public int getSpo2(){
            return this.spo2;
        }

        public int getBattery(){
            return this.battery;
        }

        public int getPulseRate(){
            return this.pulseRate;
        }

        public int getPi(){
            return this.pi;
        }

        public void update(int spo2, int prInt, int sampleIdx, int stat, int batt){
            this.spo2 = spo2;
            // Converts the interval in ms to beats per minute, so 800 gives 75; outside 1 to 1999
            // the previous rate is kept.
            if((prInt > 0)&&(prInt < 2000)) this.pulseRate = (60000 / prInt);
            this.sampleIndex = sampleIdx;
            this.rrInterval = prInt;
            this.status = stat;
            this.battery = batt;
        }
    }
}
