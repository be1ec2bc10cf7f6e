/*
 * Shows a countdown or count-up timer as a two-segment donut, with a number in a text view. The
 * total comes from SLSettingsModel, or 120 when settings are not initialized, and setTime can
 * change it later. updateCounter moves the segments and stores the elapsed time, and update then
 * writes the text from that stored time, so the text changes only when update is called. direction
 * decides which segment grows: in DOWN the blue s1 fills with elapsed time and the text counts
 * down, and in UP the gray s2 fills and the text counts up.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

public class PieTime {

    public static final int UP = 0;
    public static final int DOWN = 1;
    private PieChart pie;
    private Segment s1;
    private Segment s2;
    private TextView textTime;
    private int direction = DOWN;
    private int MAX_TIME;
    private int time;

    public PieTime(Activity ac) {
        Log.d("STLOC-", "PieTime::PieTime");
        SLSettingsModel settings = SLSettingsModel.getInstance();
        if (settings == null) {
            Log.e("STLOC-oxiData", "settings not initialized!");
            // Fallback total used when settings are missing.
            MAX_TIME = 120;
        } else {
            MAX_TIME = settings.getLentgh();
        }
        pie = ac.findViewById(R.id.TimePie);

        // Returning here leaves textTime, s1 and s2 null; updateSameTime and setDirection use them
        // directly, so they need the pie to exist.
        if (pie == null)
            return;

        Typeface tf = Typeface.createFromAsset(ac.getAssets(), "digital-7.ttf");

        textTime = ac.findViewById(R.id.progress_Time);
        textTime.setTypeface(tf);
        textTime.setText(Integer.toString(MAX_TIME));
        s1 = new Segment("",1);
        s2 = new Segment("", MAX_TIME);
        // s1 starts at 0.001 rather than 0, which gives a near-empty blue segment beside a full
        // gray one.
        s1.setValue(0.001);
        s2.setValue(MAX_TIME);

        SegmentFormatter sf = new SegmentFormatter();
        sf.getFillPaint().setColor(Color.BLUE);
        SegmentFormatter sf2 = new SegmentFormatter();
        sf2.getFillPaint().setColor(Color.GRAY);

        pie.addSeries(s1, sf);
        pie.addSeries(s2, sf2);
        pie.getPieWidget().setSize(new SizeMetrics(1f, SizeLayoutType.FILL, 1f, SizeLayoutType.FILL));
        pie.getBorderPaint().setColor(Color.TRANSPARENT);
        pie.getBackgroundPaint().setColor(Color.TRANSPARENT);
        pie.getRenderer(PieRenderer.class).setDonutSize(0.6f, PieRenderer.DonutMode.PERCENT);
        pie.setPadding(0, 0, 0, 0);
        pie.setPlotMargins(0, 0, 0, 0);
        pie.setPlotPadding(0, 0, 0, 0);
        pie.getPieWidget().setMargins(0,0,0,0);
        pie.redraw();
    }

    /**
     * Splits a fixed total of 300, not MAX_TIME, between the segments, with the same direction
     * swap as updateCounter.
     */
    public void updateSameTime(int youAreAtIt) {
        Log.d("STLOC-", "PieTime - updateSameTime - " + youAreAtIt);
        if (direction == DOWN) {
            s1.setValue(youAreAtIt);
            s2.setValue(300 - youAreAtIt);
        } else {
            s2.setValue(youAreAtIt);
            s1.setValue(300 - youAreAtIt);
        }
        pie.redraw();
    }

    /**
     * Example in DOWN with MAX_TIME 120: addToTime 30 gives s1 30 and s2 90; at 120 or more, s1
     * becomes 120 and s2 0.001 whatever the direction.
     */
    public void updateCounter(int addToTime) {
        if (s1 == null || s2 == null)
            return;

        if (MAX_TIME - addToTime <= 0) {
            s1.setValue(MAX_TIME);
            s2.setValue(0.001);
            pie.redraw();
        } else {
            if (direction == DOWN) {
                if (s1 != null)
                    s1.setValue(addToTime);
                if (s2 != null)
                    s2.setValue(MAX_TIME - addToTime);
                if (pie != null)
                    pie.redraw();
            } else {
                if (s2 != null)
                    s2.setValue(addToTime);
                if (s1 != null)
                    s1.setValue(MAX_TIME - addToTime);
                if (pie != null)
                    pie.redraw();
            }
        }
        time = addToTime;
    }

    public void update() {
        Log.d("STLOC-", "PieTime - update - " + time);
        if (textTime != null){
            // In DOWN the text shows the ok string once elapsed time reaches MAX_TIME, and
            // otherwise the seconds left; in UP it shows the elapsed time and never the ok string.
            if (MAX_TIME - time <= 0 && direction == DOWN) {
                textTime.setText(R.string.ok);
            } else if (direction == DOWN) {
                textTime.setText(Integer.toString(MAX_TIME - time));
            } else
                textTime.setText(Integer.toString(time));
        }
    }

    /**
     * Always restores the DOWN layout (s1 nearly empty, s2 full, text at MAX_TIME) whatever the
     * direction, and leaves the stored time unchanged.
     */
    public void reset() {
        Log.d("STLOC-", "PieTime - reset - " + time);
        if(textTime != null) textTime.setText(Integer.toString(MAX_TIME));
        if (s1 != null)
            s1.setValue(0.001);
        if (s2 != null)
            s2.setValue(MAX_TIME);
        if (pie != null)
            pie.redraw();
    }

    /**
     * Sets the segments already in the pie, when there is one, back to an empty ring.
     */
    public void setTime(int maxTime) {
        Log.d("STLOC-", "PieTime - setTime - " + maxTime);
        // The stored time is not cleared and the pie is not redrawn here, so the new segment
        // values appear on the next redraw.
        MAX_TIME = maxTime;

        if(textTime != null) {
            if (direction == DOWN)
                textTime.setText(Integer.toString(MAX_TIME));
            else
                textTime.setText(Integer.toString(0));
        }

        // In UP, s1 takes the full MAX_TIME, which matches what updateCounter gives s1 at zero
        // elapsed time in that mode.
        if (direction == DOWN) {
            if (s1 != null) {
                s1.setValue(0.001);
            }
            if (s2 != null) {
                s2.setValue(MAX_TIME);
            }
        } else {
            if (s2 != null) {
                s2.setValue(0.001);
            }
            if (s1 != null){
                s1.setValue(MAX_TIME);
            }
        }
    }

    /**
     * Changes only the mode and, for UP, the text; the segments keep their values until the next
     * update call.
     */
    public void setDirection(int direction) {
        this.direction = direction;
        if(direction == UP){
           textTime.setText("0");
        }
        Log.d("STLOC-", "PieTime - setDirection = " + direction);
    }

}
