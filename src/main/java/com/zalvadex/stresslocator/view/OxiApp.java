/*
 * Sets up a measurement and exposes its controllers through two static fields. Both start paths
 * build one HrvData, wrap it in an OxiData for the resource, and give both to a response handler
 * and an HrvControl. They then pass all of these to a new OxiViewControl and call prepareMeasure.
 * The public overload differs only in that it passes its Bluetooth handle along for the remaining
 * resources.
 */
package com.zalvadex.stresslocator.view;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiBt;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorcommon.sensors.OxiViewControl;
import com.zalvadex.stresslocatorhrv.model.HrvData;
import com.zalvadex.stresslocatorhrv.model.OxiData;

/**
 * Initializer class
 *
 */
public class OxiApp {

    /**
     * Every start call replaces both fields, so they point at the latest measurement.
     */
    public static HrvControl hrvControl;
    public static OxiViewControl oxiViewControl;


    /**
     * Prepares a measurement; resources 2, 5, 6 and 8 are started without a Bluetooth connection.
     */
    public static void start(IOxiBt bt, int resource) {
        if (resource == 2) {
            start(2);
        } else if (resource == 5) {
            start(5);
        } else if (resource == 6) {
            start(6);
        } else if (resource == 8) {
            start(8);
        } else {

            HrvData hrvData = new HrvData();
            OxiData oxiData = new OxiData(hrvData, resource);
            OxiResponseHandler oxiResponseHandler = new OxiResponseHandler(oxiData, hrvData);

            // Both static fields are assigned before prepareMeasure runs.
            hrvControl = new HrvControl(oxiData, hrvData);
            oxiViewControl = new OxiViewControl(oxiData, hrvControl, oxiResponseHandler, bt);
            oxiViewControl.prepareMeasure(resource);
        }
    }


    /**
     * Prepares a measurement without a Bluetooth connection.
     *
     * @param resource data used for the measurement
     */
    private static void start(int resource) {
        HrvData hrvData = new HrvData();
        OxiData oxiData = new OxiData(hrvData, resource);
        OxiResponseHandler oxiResponseHandler = new OxiResponseHandler(oxiData, hrvData);

        hrvControl = new HrvControl(oxiData, hrvData);
        oxiViewControl = new OxiViewControl(oxiData, hrvControl, oxiResponseHandler, null);
        oxiViewControl.prepareMeasure(resource);
    }
}
