/*
 * Shows a three-button rating panel over the charts screen and passes the chosen rating to
 * ChartsActivity.sendDataToServer. queryRank adds the panel to the charts root layout, dropping
 * any earlier one, and wires buttons 1 to 3. onRatingChanged sends the rank and removes the panel.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zalvadex.stresslocator.R;

public class ResultRatingHandler {
    private ChartsActivity chartsActivity;
    private LayoutInflater layoutInflater ;
    private FrameLayout rootChartsLayout;
    private Activity activity;
    private View rankPanel;
    /**
     * Set by the first queryRank, so later calls know a panel may already be attached and must
     * remove it first.
     */
    private boolean isInit = false;

    public ResultRatingHandler(ChartsActivity chartsActivity ){
        this.chartsActivity = chartsActivity;
        this.activity = chartsActivity;
        layoutInflater = (LayoutInflater) activity.getSystemService
                (Activity.LAYOUT_INFLATER_SERVICE);
        this.rootChartsLayout = (FrameLayout)activity.findViewById(R.id.charts_layout_root);
    }

    public void queryRank() {
        if(isInit) {
            rootChartsLayout.removeView(rankPanel);
        }
        isInit = true;
        // init dialog
        this.rankPanel = layoutInflater.inflate(R.layout.charts_hint_rating_measure,
                (ViewGroup) activity.findViewById(R.id.rating_hint));
        rootChartsLayout.addView(
                rankPanel
        );
        // The buttons are looked up after the panel is added, once they are part of the activity's
        // view tree.
        ImageButton button = (ImageButton)activity.findViewById(R.id.RankButton1);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onRatingChanged(1);
            }
        });
        button = (ImageButton)activity.findViewById(R.id.RankButton2);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onRatingChanged(2);
            }
        });
        button = (ImageButton)activity.findViewById(R.id.RankButton3);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onRatingChanged(3);
            }
        });
    }

    /**
     * rank is 1, 2 or 3, coming from the panel buttons; the panel is removed after the send call
     * returns.
     */
    public void onRatingChanged(int rank) {
        chartsActivity.sendDataToServer(rank);
        rootChartsLayout.removeView(rankPanel);
        Log.d("STLOC-RANK", "user rank: " + rank);
    }

}
