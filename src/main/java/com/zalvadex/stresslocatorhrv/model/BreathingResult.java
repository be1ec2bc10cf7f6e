/*
 * Collects HRV results for four breathing-pace trials and reduces them to the trial with the
 * highest MF or LF power, the lowest quality, and a semicolon-separated report row. Callers fill
 * every slot with setHrvResult for indexes 0 to size()-1 before using the search, quality or line
 * methods, because those read each slot and getLine reads the first four directly. getHeader gives
 * the column names that match getLine.
 */
package com.zalvadex.stresslocatorhrv.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BreathingResult {


    /**
     * Breath cycle lengths in milliseconds: 60000/9231 ≈ 6.5, 10000 gives 6.0, 10909 ≈ 5.5 and
     * 12000 gives 5.0 breaths per minute, matching the column labels in getHeader.
     */
    String[] breathTable = {"9231", "10000", "10909", "12000"};
    /**
     * One slot per breathTable entry, null until setHrvResult fills it.
     */
    HrvResults[] hrArr = new HrvResults[breathTable.length];
    private final String time;

    public BreathingResult() {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Creation timestamp in a fixed-width form, so getLine can take the date as the first 10
        // characters and the time from position 11.
        time = sdf.format(currentTime);
    }

    public int size() {
        return breathTable.length;
    }

    public int getDuration(int index) {
        return Integer.parseInt(breathTable[index]);
    }

    public void setHrvResult(HrvResults result, int index) {
        hrArr[index] = result;
    }

    public HrvResults getHrvResult(int i) {
        return hrArr[i];
    }

    /**
     * Returns breathingMS of the result with the largest MfPower; the strict comparison keeps the
     * earliest index on ties, e.g. MfPower values 2, 5, 5, 1 pick index 1.
     */
    public float getResonantFrequency() {
        double maxMf = hrArr[0].MfPower;
        float idx = hrArr[0].breathingMS;
        for (int i = 0; i < hrArr.length; i++) {
            if (maxMf < hrArr[i].MfPower) {
                maxMf = hrArr[i].MfPower;
                idx = hrArr[i].breathingMS;
            }
        }
        return idx;
    }

    /**
     * Same search as getResonantFrequency, but returns the winning index instead of its
     * breathingMS.
     */
    public int getResonantFrequencyIndex() {
        double maxMf = hrArr[0].MfPower;
        int idx = 0;
        for (int i = 0; i < hrArr.length; i++) {
            if (maxMf < hrArr[i].MfPower) {
                maxMf = hrArr[i].MfPower;
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Same search as getResonantFrequency, but ranks the results by LfPower.
     */
    public float getPeakFrequency() {
        double maxMf = hrArr[0].LfPower;
        float idx = hrArr[0].breathingMS;
        for (int i = 0; i < hrArr.length; i++) {
            if (maxMf < hrArr[i].LfPower) {
                maxMf = hrArr[i].LfPower;
                idx = hrArr[i].breathingMS;
            }
        }
        return idx;
    }

    public int getPeakFrequencyIndex() {
        double maxMf = hrArr[0].LfPower;
        int idx = 0;
        for (int i = 0; i < hrArr.length; i++) {
            if (maxMf < hrArr[i].LfPower) {
                maxMf = hrArr[i].LfPower;
                idx = i;
            }
        }
        return idx;
    }

    public HrvResults[] getHrvResults() {
        return hrArr;
    }

    /**
     * Smallest quality across all slots, truncated to int and returned as a decimal string.
     */
    public String getLowestQuality() {
        int quality = (int) hrArr[0].quality;
        for (int i = 0; i < hrArr.length; i++) {
            if (quality > hrArr[i].quality) {
                quality = (int) hrArr[i].quality;
            }
        }
        return "" + quality;
    }

    public String getLine() {
        // Splits "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-dd;HH:mm:ss;".
        String resultLine = time.substring(0, 10) + ";" + time.substring(11) + ";";
        resultLine += "10;";
        // Breaths per minute of the peak-LF trial, e.g. breathingMS 10909 gives 60000/10909 ≈ 5.5;
        // String.format uses the default locale, so the decimal mark may be a comma.
        resultLine += String.format("%.1f", ((float) (60000.0 / (float) getHrvResult(getPeakFrequencyIndex()).breathingMS))) + ";";

        resultLine += HrvResults.format(hrArr[0].meanHeartRate) + ";" + HrvResults.format(hrArr[0].SDNN) + ";";
        // MF power is scaled by 1,000,000 for the ms2 column.
        resultLine += HrvResults.format(hrArr[0].MfPower * 1000000) + ";" + HrvResults.format(hrArr[0].MfPower / hrArr[0].LfPower) + ";";
        resultLine += hrArr[0].quality + ";";

        resultLine += HrvResults.format(hrArr[1].meanHeartRate) + ";" + HrvResults.format(hrArr[1].SDNN) + ";";
        resultLine += HrvResults.format(hrArr[1].MfPower * 1000000) + ";" + HrvResults.format(hrArr[1].MfPower / hrArr[1].LfPower) + ";";
        resultLine += hrArr[1].quality + ";";

        resultLine += HrvResults.format(hrArr[2].meanHeartRate) + ";" + HrvResults.format(hrArr[2].SDNN) + ";";
        resultLine += HrvResults.format(hrArr[2].MfPower * 1000000) + ";" + HrvResults.format(hrArr[2].MfPower / hrArr[2].LfPower) + ";";
        resultLine += hrArr[2].quality + ";";

        resultLine += HrvResults.format(hrArr[3].meanHeartRate) + ";" + HrvResults.format(hrArr[3].SDNN) + ";";
        resultLine += HrvResults.format(hrArr[3].MfPower * 1000000) + ";" + HrvResults.format(hrArr[3].MfPower / hrArr[3].LfPower) + ";";
        // The row ends with a newline, so rows can be written one after another below getHeader.
        resultLine += hrArr[3].quality + ";\n";
        return resultLine;
    }

    public String getHeader() {
        return "Date;Time;Duration [min];Selected frequency;" +
                "(6.5) HR;(6.5) SDNN;(6.5) MF [ms2];(6.5) MF/LF [%];(6.5) Quality;" +
                "(6.0) HR;(6.0) SDNN;(6.0) MF [ms2];(6.0) MF/LF;(6.0) Quality;" +
                "(5.5) HR;(5.5) SDNN;(5.5) MF [ms2];(5.5) MF/LF;(5.5) Quality;" +
                "(5.0) HR;(5.0) SDNN;(5.0) MF [ms2];(5.0) MF/LF;(5.0) Quality\n";
    }


}
