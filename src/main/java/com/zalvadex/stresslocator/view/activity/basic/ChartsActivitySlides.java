/*
 * Shows the introduction slide before a session, choosing its layout and instruction text from the
 * view-details setting, then hands its buttons to the slide panels. onCreate first inflates one of
 * three layouts: the astronaut layout for GAME, the GLG layout with a single instruction string
 * for most GLG modes, or the plain slides layout otherwise. Only after a layout is set does it
 * build the PanelSwitcher and both slide panels, because their constructors find their buttons in
 * the current content view. It ends by asking the switcher to show the program panel.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.Settings;

public class ChartsActivitySlides extends Activity {

    private LinearLayout physicalResult;
    private Button contestButton;
    /**
     * Passed to both slide panels; the first panel calls it to move to the second slide when its
     * next button is tapped.
     */
    private PanelSwitcher basicPanelSwitcher = null;

    private ResultTextSwitcher resultTextSwitcher = null;
    private PanelProgramSlide selector = null;
    private PanelProgramSlide1 selector1 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The settings singleton is fetched with the same preferences that the program and PMR
        // length keys below are read from.
        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        SLSettingsModel settings = SLSettingsModel.getInstance(pfs);

        // GAME has its own layout, and its text0 is replaced only for the drone programs, so any
        // other program, including the default measurement, keeps the text from the layout.
        if (settings.getViewDetails() == Settings.ViewDetails.GAME) {
            setContentView(R.layout.activity_slides_astronauts);
            String program = pfs.getString("program", "measurement");
            TextView text = (TextView) findViewById(R.id.text0);
            if (program.equals("dron")) {
                // The device named "Generator" gets the drone description without HRV; any other
                // device gets the HRV variant.
                if (settings.getDevice().equals("Generator")) {
                    text.setText(R.string.dron_piloting_desc);
                } else {
                    text.setText(R.string.dron_piloting_hrv_desc);
                }
            } else if (program.equals("hrvdron")) {
                text.setText(R.string.dron_hrv_desc);
            }
        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_HA) {

            setGlgContent(getResources().getString(R.string.instruction_HA));

        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RFT) {
            // The resonant-frequency test flag picks one of two instruction strings within the
            // same GLG_RFT mode.
            if (SLSettingsModel.getInstance().isResonantFrequencyTest()) {
                setGlgContent(getResources().getString(R.string.instruction_RFA));
            } else {
                setGlgContent(getResources().getString(R.string.instruction_RFT));
            }
        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RT1) {

            setGlgContent(getResources().getString(R.string.instruction_RT1));

        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RT2) {

            setGlgContent(getResources().getString(R.string.instruction_RT2));

        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_ET) {

            setGlgContent(getResources().getString(R.string.instruction_ET));

        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_EHA) {
            setGlgContent(getResources().getString(R.string.instruction_EHA));

        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_PMR) {

            // Matching ignores case. An unset value or one matching none of the three gets the
            // plain slides layout, like any value without its own branch.
            String program = pfs.getString("length_glg_pmr", "nothing");
            if (program != "nothing") {
                if (program.toLowerCase().equals("introduction")) setGlgContent(getResources().getString(R.string.instruction_PMR_introduction));
                else if (program.toLowerCase().equals("training")) setGlgContent(getResources().getString(R.string.instruction_PMR_training));
                else if (program.toLowerCase().equals("autogenictraining")) setGlgContent(getResources().getString(R.string.instruction_AT_training));
                else setContentView(R.layout.activity_slides);
            } else setContentView(R.layout.activity_slides);
        }else if (settings.getViewDetails() == Settings.ViewDetails.GLG_IAQ) {
            setGlgContent(getResources().getString(R.string.instruction_IAQ));
            Log.d("STLOC-", "GLG_IAQ_setglgcontent");

        } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_EEA) {
            setGlgContent(getResources().getString(R.string.instruction_EEA));
            Log.d("STLOC-", "GLG_EEA_setglgcontent");

        } else {
            // Every mode without a branch above, including BASIC, EXPERT, ZEN and MEDITATION, gets
            // the plain slides layout.
            setContentView(R.layout.activity_slides);
        }




        // The view lookups below run after this call and search whichever layout the branches
        // above set.
        super.onCreate(savedInstanceState);

        physicalResult = (LinearLayout) findViewById(R.id.physical_layout);
        contestButton =  (Button)findViewById(R.id.contest_button);
        // In a fresh activity all three fields start null, so each helper is created here; the
        // checks keep any existing instance.
        if (basicPanelSwitcher == null)
            basicPanelSwitcher = new PanelSwitcher(this);

        if (selector == null) {
            selector = new PanelProgramSlide(this, basicPanelSwitcher);
        } else {
            selector.setBasicPanelSwitcher(basicPanelSwitcher);
            selector.setChartsActivityBasic(this);
        }
        if (selector1 == null) {
            selector1 = new PanelProgramSlide1(this, basicPanelSwitcher);
        }
        // Runs last, after both panels have attached their button listeners.
        basicPanelSwitcher.showProgramPanel();
    }

    /**
     * Inflates the shared GLG slide layout and writes the given instruction into its text0 view;
     * every GLG branch in onCreate uses this, except a PMR value that matches none of its three
     * names.
     */
    private void setGlgContent(String text) {
        setContentView(R.layout.activity_slides_glg);
        TextView textv = (TextView) findViewById(R.id.text0);
        textv.setText(text);
    }
}
