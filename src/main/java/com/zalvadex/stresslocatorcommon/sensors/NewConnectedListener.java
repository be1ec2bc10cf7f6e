/*
 * Receives packets from a Zephyr HxM belt over a Bluetooth connection and forwards beat-to-beat
 * intervals to a WakerOxiHxM. On Connected, a ZephyrProtocol is built on the client's comms and a
 * packet listener is attached to it. For heart-rate packets, the listener compares a beat counter
 * byte with the previous packet's value to learn how many new beats arrived. It then decodes that
 * many timestamp differences and passes each one, together with the heart rate, to the waker.
 * addWaker must be called before the first such packet.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.os.Bundle;
import android.os.Handler;

import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiHxM;
import com.zalvadex.stresslocatorcommon.utils.Log;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

public class NewConnectedListener extends ConnectListenerImpl {

    /**
     * Message ID compared with each packet's getMsgID(); packets with any other ID are ignored.
     */
    private int HR_SPD_DIST_PACKET = 0x26;
    private WakerOxiHxM wakerOxiHxM;

    private HRSpeedDistPacketInfo HRSpeedDistPacket = new HRSpeedDistPacketInfo();
    public NewConnectedListener(Handler handler, Handler handler1) {

        super(handler, null);
    }

    @Override
    public void Connected(ConnectedEvent<BTClient> eventArgs) {
        Log.d("STLOC-BT", String.format("Connected to BioHarness %s.", eventArgs.getSource().getDevice().getName()));

        //Creates a new ZephyrProtocol object and passes it the BTComms object
        ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms());

        // The previous and current counter bytes live in this listener's own fields, so each
        // connection starts from 0 and its first packet counts nRR itself as the beat difference.
        _protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {
            private byte lastNRR;
            private byte nRR;

            @Override
            public void ReceivedPacket(ZephyrPacketEvent eventArgs) {
                ZephyrPacketArgs msg = eventArgs.getPacket();

                if (HR_SPD_DIST_PACKET == msg.getMsgID()) {
                    byte[] DataArray = msg.getBytes();

                    byte HRate = HRSpeedDistPacket.GetHeartRate(DataArray);
                    byte batteryInd = HRSpeedDistPacket.GetBatteryChargeInd(DataArray);

                    // Packets of 13 bytes or fewer carry no counter or timestamps here; for those,
                    // only the rate, battery and speed logging runs.
                    if (DataArray.length>13) {
                        lastNRR=nRR;
                        nRR = DataArray[12];
                        // Counters are signed bytes, so a jump above 60 is treated as a wrap and
                        // folded back: lastNRR 126 to nRR -128 gives 254, then 255 - 254 = 1 beat.
                        // If the folded value is still above 60, as with a raw difference of 100
                        // giving 155, the count falls back to 4.
                        int countDiff = Math.abs(nRR - lastNRR);
                        if (countDiff > 60) {
                            countDiff = (255 - Math.abs(countDiff));
                            if (countDiff > 60)
                                countDiff = 4;
                        }
                        countDiff = Math.abs(countDiff);
                        // One new interval per beat counted since the last packet.
                        int indexLastPacket = countDiff;

                        short[] beatTimestamps = new short[15];
                        for (int i = 0; i < beatTimestamps.length; i++) {
                            if (14 + 2 * i < DataArray.length) {
                                int offset = 14 + 2* i;

                                // Each timestamp is two bytes, low byte first: slot i reads bytes
                                // 13+2i and 14+2i, for up to 15 slots while the array is long
                                // enough. The short cast keeps the value within 16 bits.
                                beatTimestamps[i] = (short) (((DataArray[offset] & 0xff) << 8) + (DataArray[offset-1] & 0xff));

                                // Only differences between the first countDiff+1 slots are
                                // forwarded, for example countDiff 2 sends ts[1]-ts[0] and
                                // ts[2]-ts[1]; a countDiff of 0 sends nothing.
                                if (i > 0 && i <= indexLastPacket) {
                                    int delka = beatTimestamps[i] - beatTimestamps[i-1];
                                    // wakerOxiHxM is dereferenced without a check, so addWaker()
                                    // must run before any packet with a counter change arrives.
                                    NewConnectedListener.this.wakerOxiHxM.newData(delka,HRate);
                                }
                            }
                        }
                    }

                    Bundle mBundle = new Bundle();
                    Log.d("STLOC-BT", "Heart Rate is " + HRate);
                    Log.d("STLOC-BT", "Battery is " + batteryInd);
                    double instantSpeed = HRSpeedDistPacket.GetInstantSpeed(DataArray);
                    mBundle.putString("InstantSpeed", String.valueOf(instantSpeed));
                    Log.d("STLOC-BT","Instant Speed is "+instantSpeed);

                }
            }
        });
    }

    public void addWaker(WakerOxiHxM waker){
        this.wakerOxiHxM = waker;
    }
}
