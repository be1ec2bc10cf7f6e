/*
 * Turns three indices read from the upper panel into text and smiley icons, and writes the
 * heart-rate-variability figures of a result object as HTML into one text view. showResultsText
 * reads physical stress, concentration and relaxation from the panel, not from its argument, so
 * the panel must hold current values before the call. The argument only feeds the statistics
 * block. Every band test uses half-open integer ranges, so each view is set exactly once per call.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivityInfoPanel;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.HrvResults;

public class ResultTextSwitcher {
	private TextView physicalText;
	private TextView mentalText;
	
	private ImageView physicalSmiley;
	private ImageView relaxSmiley;
	private ImageView concentrationSmiley;

	private TextView hrvStatistics;

	// reference to the upper panel
	// that is used to obtain the information states to be showned here
	private ChartsActivityInfoPanel upperPanel;

	/**
	 * Views are looked up once here, so the activity's layout must be set first. An id that is not
	 * found leaves its field null, and the later setter call on it fails.
	 */
	public ResultTextSwitcher(final Activity activity, final ChartsActivityInfoPanel upperPanel ) {
		this.upperPanel = upperPanel;

		physicalText = (TextView) activity.findViewById(R.id.physical_info_text);
		mentalText = (TextView) activity.findViewById(R.id.conc_relax_info_text);

		physicalSmiley = (ImageView) activity.findViewById(R.id.physicalSmiley);
		relaxSmiley = (ImageView) activity.findViewById(R.id.relaxSmiley);
		concentrationSmiley = (ImageView) activity.findViewById(R.id.concentrationSmiley);

		hrvStatistics = (TextView) activity.findViewById(R.id.html_text_statistics);
	}

	public void showResultsText(HrvResults results) {
		// displaying the correct info for physical state:
		int pwsi = upperPanel.getPhysicalStressIndex();
		// The bands are 95 and above, 90 to 94, 60 to 89, 40 to 59, and below 40. The two lowest
		// share a smiley but differ in text. For example, 72 falls in the third band and shows
		// physicalState3.
		if (pwsi>=95) {
			physicalText.setText(R.string.physicalState1);
			physicalSmiley.setImageResource(R.drawable.smiley_good_green);
		}
		if (pwsi<95 && pwsi >=90) {
			physicalText.setText(R.string.physicalState2);
			physicalSmiley.setImageResource(R.drawable.smiley_good_blue);
		}
		if (pwsi<90 && pwsi >=60) {
			physicalText.setText(R.string.physicalState3);
			physicalSmiley.setImageResource(R.drawable.smiley_mid_blue);
		}
		if (pwsi<60 && pwsi >=40) {
			physicalText.setText(R.string.physicalState4);
			physicalSmiley.setImageResource(R.drawable.smiley_bad);
		}
		if (pwsi<40) {
			physicalText.setText(R.string.physicalState5);
			physicalSmiley.setImageResource(R.drawable.smiley_bad);
		}


		// displaying the correct info for concentration/relaxation state:
		int concentration = upperPanel.getConcentration();
		int relaxation = upperPanel.getRelaxation();
		// The mental text comes from a four-by-four grid: the first digit of the string name is
		// the concentration band and the second is the relaxation band, both split at 20, 40 and
		// 70. For concentration 45 and relaxation 75, the third block and its fourth inner test
		// match, giving conc_relax_34.
		if (concentration < 20) {
			concentrationSmiley.setImageResource(R.drawable.smiley_bad);
			if (relaxation < 20) {
				mentalText.setText(R.string.conc_relax_11);
			}
			if (relaxation < 40 && relaxation >= 20) {
				mentalText.setText(R.string.conc_relax_12);
			}
			if (relaxation < 70 && relaxation >= 40) {
				mentalText.setText(R.string.conc_relax_13);
			}
			if (relaxation >= 70) {
				mentalText.setText(R.string.conc_relax_14);
			}
		}

		if (concentration < 40 && concentration >= 20) {
			concentrationSmiley.setImageResource(R.drawable.smiley_mid_blue);
			if (relaxation < 20) {
				mentalText.setText(R.string.conc_relax_21);
			}
			if (relaxation < 40 && relaxation >= 20) {
				mentalText.setText(R.string.conc_relax_22);
			}
			if (relaxation < 70 && relaxation >= 40) {
				mentalText.setText(R.string.conc_relax_23);
			}
			if (relaxation >= 70) {
				mentalText.setText(R.string.conc_relax_24);
			}
		}

		if (concentration < 70 && concentration >= 40) {
			concentrationSmiley.setImageResource(R.drawable.smiley_good_blue);
			if (relaxation < 20) {
				mentalText.setText(R.string.conc_relax_31);
			}
			if (relaxation < 40 && relaxation >= 20) {
				mentalText.setText(R.string.conc_relax_32);
			}
			if (relaxation < 70 && relaxation >= 40) {
				mentalText.setText(R.string.conc_relax_33);
			}
			if (relaxation >= 70) {
				mentalText.setText(R.string.conc_relax_34);
			}
		}

		if (concentration >= 70) {
			concentrationSmiley.setImageResource(R.drawable.smiley_good_green);
			if (relaxation < 20) {
				mentalText.setText(R.string.conc_relax_41);
			}
			if (relaxation < 40 && relaxation >= 20) {
				mentalText.setText(R.string.conc_relax_42);
			}
			if (relaxation < 70 && relaxation >= 40) {
				mentalText.setText(R.string.conc_relax_43);
			}
			if (relaxation >= 70) {
				mentalText.setText(R.string.conc_relax_44);
			}
		}

		// The relaxation smiley uses the same four bands as the grid columns, independent of
		// concentration.
		if (relaxation < 20) {
			relaxSmiley.setImageResource(R.drawable.smiley_bad);
		}
		if (relaxation < 40 && relaxation >= 20) {
			relaxSmiley.setImageResource(R.drawable.smiley_mid_blue);
		}
		if (relaxation < 70 && relaxation >= 40) {
			relaxSmiley.setImageResource(R.drawable.smiley_good_blue);
		}
		if (relaxation >= 70) {
			relaxSmiley.setImageResource(R.drawable.smiley_good_green);
		}

		Log.d("STLOC-", "Hrv result lfNorm = " + results.LfNorm + ", hfnorm = " + results.HfNorm);

		// powers are scaled from s^2 to ms^2
		hrvStatistics.setText(Html.fromHtml("<b>HRmin</b> = "+results.hrMin+"<br><b>HRmax</b> = "+results.hrMax
				+"<br><b>HRmax - HRMin = </b> = "+String.format("%.1f", results.hrMax - results.hrMin)
				+"<br><b>SDNN</b> = "+ results.SDNN
				+"<br><b>mean HeartRate</b> = "+ results.meanHeartRate
				+"<br><b>quality</b> = "+ results.quality
				+" %<br><b>LF [ms2]</b> = "+ results.LfPower * 1e6
				+" <br><b>HF [ms2]</b> = "+ results.HfPower * 1e6
				+" <br><b>VLF [ms2]</b> = "+ results.VlfPower * 1e6
				+" <br><b>TP [ms2]</b> = "+ results.TotalPower * 1e6
				+" <br><b>coherence</b> = "+results.coherence+" <br>"));

	}
}
