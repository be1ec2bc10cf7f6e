/*
 * Pulls bytes from a USB serial driver on its own thread and posts each non-empty read to a
 * Handler as a SerialUSBService.MESSAGE_READ message, with the byte count in arg1 and the buffer
 * as obj. An empty or failed read makes the loop close and reopen the driver.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.os.Handler;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.zalvadex.stresslocatorcommon.sensors.SerialUSBService;

import java.io.IOException;

public class UsbRecvRunnable implements Runnable {
    private UsbSerialDriver driver;
    private Handler mHandler;

    public UsbRecvRunnable(UsbSerialDriver driver, Handler mHandler) {
        this.driver = driver;
        this.mHandler = mHandler;
    }

    @Override
    public void run() {
        try {
            // A failed open is only logged; the first empty read then takes the reopen path.
            driver.open();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs until the thread is interrupted, then closes the driver.
        while (!Thread.currentThread().isInterrupted()) {
            // A new array is allocated on each pass because the posted one is read later on the
            // Handler's thread.
            byte[] buffer = new byte[32];
            int n = 0;
            try {
                // 200 ms timeout; on IOException n stays 0, so the reopen branch runs.
                n = driver.read(buffer, 200);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (n > 0) {
                mHandler.obtainMessage(SerialUSBService.MESSAGE_READ, n, -1, buffer).sendToTarget();
            } else {
                // nothing read: reopen the driver; if that fails, wait a read's time before the
                // next try
                try {
                    driver.close();
                    driver.open();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        // sleep clears the interrupt flag when it throws, so the loop test would
                        // not see the interrupt; breaking here ends the loop instead.
                        break;
                    }
                }
            }
        }
        try {
            driver.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
