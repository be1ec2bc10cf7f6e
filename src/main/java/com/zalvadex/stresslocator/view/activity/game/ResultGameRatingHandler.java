/*
 * Shows a result panel over the charts screen after a game and passes a rating back to the owning
 * ChartsActivity. queryRank inflates the panel into the root FrameLayout, sets the success or
 * crash text and wires the OK button. Pressing the button calls onRatingChanged, which hands the
 * rating to the activity's sendDataToServer and then detaches the panel. The isInit and rankPanel
 * fields carry the current panel from one call to the next.
 */
package com.zalvadex.stresslocator.view.activity.game;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;

public class ResultGameRatingHandler {
    /**
     * Stays false until the first queryRank, so that call skips removing a panel that was never
     * added.
     */
    private boolean isInit = false;
    private LayoutInflater layoutInflater;
    private FrameLayout rootChartsLayout;
    private Activity activity;
    private ChartsActivity chartsActivity;
    private View rankPanel;

    public ResultGameRatingHandler(ChartsActivity activity) {
        this.chartsActivity = activity;
        this.activity = chartsActivity;
        layoutInflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        rootChartsLayout = (FrameLayout) this.activity.findViewById(R.id.charts_layout_root);
    }

    /**
     * Shows the result panel. success picks the success or crash text, and secondsLeft is not
     * read here. Each call replaces the earlier panel, so at most one is attached to the root
     * layout.
     */
    public void queryRank(boolean success, int secondsLeft) {
        if(isInit){
            rootChartsLayout.removeView(rankPanel);
        }
        isInit = true;
        rankPanel = layoutInflater.inflate(R.layout.charts_hint_game_score,
                (ViewGroup)activity.findViewById(R.id.charts_hint_game_score) );
        rootChartsLayout.addView(rankPanel);
        // The lookup runs after addView, so the activity search finds the TextView inside the
        // newly attached panel; the OK button is found the same way.
        TextView tvUser = (TextView)activity.findViewById(R.id.selectedUser);
        if(success)
            tvUser.setText(R.string.lunar_success);
        else
            tvUser.setText(R.string.lunar_crash);
        Button button = (Button) activity.findViewById(R.id.buttonOK);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK button always reports rating 1.
                onRatingChanged(1);
            }
        });
    }

    public void onRatingChanged(int ratingId) {
        // The rating reaches the activity before the panel is removed from the root layout.
        chartsActivity.sendDataToServer(ratingId);

        rootChartsLayout.removeView( rankPanel );
        Log.d("STLOC-RANK", "user rank: " + ratingId);
    }

}
