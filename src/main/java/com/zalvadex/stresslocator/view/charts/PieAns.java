/*
 * Draws a donut chart of the normalized LF and HF shares from an HrvResults object. Three segments
 * are added once: a transparent one fixed at 100, then LF in the given color, then HF in blue.
 * update rewrites only the LF and HF values and titles, then redraws. When LF and HF add to 100,
 * the transparent segment takes half the ring and the two shares split the other half.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;

import androidx.core.content.ContextCompat;

import com.androidplot.Plot;
import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.util.PixelUtils;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorhrv.model.HrvResults;

public class PieAns {

    private PieChart pie;
    private Segment s1;
    private Segment s2;
    private Segment s3;

    public PieAns(Activity ac){
        // Defaults the LF segment color to red.
        this(ac, Color.RED);
    }

    public PieAns(Activity ac, int color) {
        pie = ac.findViewById(R.id.AnsPieChart);
        // The segments are created before the null check, so update can set values even when the
        // layout has no pie.
        s1 = new Segment("",100);
        s2 = new Segment("%",50);
        s3 = new Segment("%", 50);

        // create an emboss mask filter
        float brightness = 1.0f;
        float ambient = 0.4f;
        float specular = 10;
        float blurRadius = 8.2f;
        // A single emboss filter, lit equally along all three axes, is shared by all three fills.
        EmbossMaskFilter emf = new EmbossMaskFilter(new float[] {brightness, brightness, brightness}, ambient, specular, blurRadius);

        SegmentFormatter sf2 = new SegmentFormatter();
        sf2.getFillPaint().setColor(Color.TRANSPARENT);
        sf2.getLabelMarkerPaint().setTextSize(PixelUtils.dpToPix(10));
        sf2.getFillPaint().setMaskFilter(emf);

        SegmentFormatter sf = new SegmentFormatter();
        sf.getFillPaint().setColor(color);
        sf.getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        sf.getFillPaint().setMaskFilter(emf);

        SegmentFormatter sf3 = new SegmentFormatter();
        sf3.getFillPaint().setColor(Color.BLUE);
        sf3.getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        sf3.getFillPaint().setMaskFilter(emf);

        if (pie == null)
            return;


        pie.setBorderStyle(Plot.BorderStyle.SQUARE, 0f, 0f);

        pie.addSeries(s1, sf2);
        pie.addSeries(s2, sf);
        pie.addSeries(s3, sf3);

        // Edges take the activity background color so that segment borders blend into the screen.
        sf2.getOuterEdgePaint().setColor(ContextCompat.getColor(ac, R.color.background_activity));
        sf.getOuterEdgePaint().setColor(ContextCompat.getColor(ac, R.color.background_activity));
        sf3.getOuterEdgePaint().setColor(ContextCompat.getColor(ac, R.color.background_activity));

        sf2.getInnerEdgePaint().setColor(ContextCompat.getColor(ac, R.color.background_activity));
        sf.getInnerEdgePaint().setColor(ContextCompat.getColor(ac, R.color.background_activity));
        sf3.getInnerEdgePaint().setColor(ContextCompat.getColor(ac, R.color.background_activity));

        pie.getBorderPaint().setColor(Color.TRANSPARENT);
        pie.getBackgroundPaint().setColor(Color.TRANSPARENT);


        pie.getRenderer(PieRenderer.class).setDonutSize(0.4f, PieRenderer.DonutMode.PERCENT);
    }

    public void update(HrvResults res){
        int LFnorm = res.LfNorm;
        int HFnorm = res.HfNorm;
        s2.setValue(LFnorm);
        s3.setValue(HFnorm);
        s2.setTitle(Integer.toString(LFnorm)+"%");
        // The HF title is 100 minus LF rather than HfNorm, so it shows the HF share only when the
        // two add to 100; for example, LF 62 gives the titles 62% and 38%.
        s3.setTitle(Integer.toString(100 - LFnorm)+"%");

        //refresh the graph
        if (pie != null)
            pie.redraw();
    }
}
