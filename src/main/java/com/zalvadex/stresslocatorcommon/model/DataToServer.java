/*
 * Copies one measurement's results into public fields as text, all in the constructor. Integer and
 * double results from an IDataToServer are converted with toString, and the rating and program
 * type are copied in. The duration is read from the static Settings.duration, and the interval
 * vector from IOxiData is written as a JSON string with Gson. Only SOURCE_TYPE stays numeric.
 */
package com.zalvadex.stresslocatorcommon.model;

import com.google.gson.Gson;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.IDataToServer;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.Settings;

public class DataToServer {

    public String HEART_RATE;
    public String CONC_INDEX;
    public String REL_INDEX;
    public String MENT_INDEX;
    public String PHYS_INDEX;
    public String PNS;
    public String SNS;
    public String SDNN;
    public String TP;
    public String LFHF;

    public String EI;
    public String RI;
    public String SpO2;
    public String VLF;
    public String LF;
    public String HF;
    public String MF;
    public String VLFPeak;
    public String LFPeak;
    public String HFPeak;
    public String Breathing;
    public String Quality;
    public String LENGTH;
    public String PROGRAM_TYPE;
    public String MEASURE_RATING;
    public String DURATION;
    public String HRV_ARRAY;
    public int SOURCE_TYPE;

    public DataToServer(int measurementRating, IDataToServer result, IOxiData arrayData, int sourceOfData) {
        SOURCE_TYPE=sourceOfData;
        // Integer results become decimal strings such as "72"; double results keep the
        // Double.toString form, so 45 becomes "45.0".
        HEART_RATE = Integer.toString(result.getHeartRate());
        CONC_INDEX = Integer.toString(result.getConcentration());
        REL_INDEX = Integer.toString(result.getRelaxation());
        MENT_INDEX = Integer.toString(result.getMentalStressIndex());
        PHYS_INDEX = Integer.toString(result.getPhysicalStressIndex());
        PNS = Integer.toString(result.getPnsValue());
        SNS = Integer.toString(result.getSnsValue());
        SDNN = Double.toString(result.getSDNN());
        TP = Double.toString(result.getTP());
        LFHF = Double.toString(result.getLFHF());
        EI = Double.toString(result.getEI());
        RI = Double.toString(result.getRI());
        SpO2 = Double.toString(result.getSpO2());
        VLF = Double.toString(result.getVLF());
        LF = Double.toString(result.getLF());
        HF = Double.toString(result.getHF());
        MF = Double.toString(result.getMF());
        VLFPeak = Double.toString(result.getVLFPeak());
        LFPeak = Double.toString(result.getLFPeak());
        HFPeak = Double.toString(result.getHFPeak());
        Breathing = Double.toString(result.getBreathing());
        Quality = Double.toString(result.getQuality());
        // String concatenation turns whatever getLentgh() returns into text.
        LENGTH = result.getLentgh() + "";
        PROGRAM_TYPE = result.getYourCondition();
        MEASURE_RATING = Integer.toString(measurementRating);
        // Read when the object is built, so a later change to Settings.duration does not reach
        // this object.
        DURATION = Settings.duration;
        Gson gson = new Gson();
        // Without array data, the field holds an empty string instead of JSON.
        if (arrayData != null) {
            HRV_ARRAY = gson.toJson(arrayData.getAllIntVector());
        } else
            HRV_ARRAY = "";
        // Logs the whole JSON text, whose length grows with the vector.
        Log.d("STLOC-","HRV_ARRAY = "+HRV_ARRAY);
    }
}
