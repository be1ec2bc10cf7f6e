/*
 * Drives a measurement info panel on the screen. The constructor looks up the views, sets the
 * progress maxima, marks SpO2 as unavailable for some source types, reads name and age from the
 * default preferences, builds a StressAlg from the age and starts the shared ElementThread.
 * update(HrvResults) stores the latest results and feeds them to StressAlg. update(int) then
 * derives the display values on a worker thread and queues view/value pairs into linkedElements.
 * ElementThread applies those pairs on the UI thread, one every 100 ms. The IDataToServer getters
 * read hrvResults directly, so they need update(HrvResults) to have run first.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.IDataToServer;
import com.zalvadex.stresslocatorhrv.model.StressAlg;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressLint("NewApi")
public class ChartsActivityInfoPanel implements IDataToServer
{
	private ProgressBar glgIndexBar = null;
	private SLSettingsModel settings = null; // application settings model
	/**
	 * Moves by exactly one unit per update(int) call toward EI*100, so the shown index ramps
	 * rather than jumps.
	 */
	private int eiLevel = 0; // current index level for EI
	private int riLevel = 0; // current index level for RI

	private Activity activity;

	/**
	 * Set by ElementThread after the first caught exception, so only that first exception is
	 * logged for this panel.
	 */
	private boolean isShowedException = false;

	private HrvResults hrvResults = null;

	/**
	 * The last* fields cache the last values queued for display, so update(int) can skip unchanged
	 * values. They start at 0, so a first reading of 0 is never queued.
	 */
	private int lastHeartRate = 0;
	private int lastSpO2 = 0;
	private int lastSDNN = 0;

	private int lastConc = 0;
	private int lastRel = 0;

	/**
	 * Last physical stress index queued; a new one is queued only when StressAlg returns a
	 * different value.
	 */
	private int lastComputedPhysicalStress = 0;

	private boolean isExercise = false;

	/**
	 * Queue of pending view updates, filled by update(int) and drained one per 100 ms by
	 * ElementThread. NElement keeps Object identity, so two updates for the same view are both
	 * queued, in insertion order. The update threads add while ElementThread removes, so the queue
	 * is a concurrent one.
	 */
	Queue<NElement> linkedElements = new ConcurrentLinkedQueue<NElement>();
	/**
	 * Any of these views may be null when the current layout lacks the id; every use checks for
	 * null first.
	 */
	private ProgressBar hrMean;
	private ProgressBar physicalStress;
	private TextView relaxationText1;
	private TextView concentrationText1;
	private ProgressBar RelaxationBar1;
	private ProgressBar ConcentrationBar1;
	private ProgressBar SpO2Progress;
	private TextView textSpO2;
	private TextView textHrMean;
	private ProgressBar SDNNProgress;
	private TextView textsdnn;
	/**
	 * Written by the update(int) worker thread from hrvResults.spo2 and then compared against
	 * lastSpO2.
	 */
	private int SpO2;

	private StressAlg stressAlg;

	/**
	 * Source types 2, 4 and 6 get "unavailable" SpO2 text in the constructor; 4 also retitles the
	 * pleth chart. update(int) skips SpO2 only for type 2.
	 */
	private int sourceType;
	private TextView perc, relaxationText, concentrationText,
			textPhysicalStress;
	private ProgressBar ConcentrationBar, RelaxationBar;
	/**
	 * Static, so it is shared by all panels: startThread on a new panel tells the previous panel's
	 * thread to exit before starting its own.
	 */
	private static ElementThread elementThread;

	/**
	 * Pairs a view with the value to show in it. TextViews need a String and ProgressBars an
	 * Integer, because ElementThread casts by view class.
	 */
	private class NElement
	{
		private View view;
		private Object value;

		public NElement(View v, Object s)
		{
			view = v;
			value = s;
		}

		public View getView()
		{
			return view;
		}

		public Object getValue()
		{
			return value;
		}
	}

	public ChartsActivityInfoPanel(Activity activity, int sourceType)
	{
		isShowedException = false;

		this.activity = activity;
		this.sourceType = sourceType;

		relaxationText = (TextView) this.activity
				.findViewById(R.id.relaxationText);
		relaxationText1 = (TextView) this.activity
				.findViewById(R.id.relaxationText1);
		concentrationText = (TextView) this.activity
				.findViewById(R.id.concentrationText);
		concentrationText1 = (TextView) this.activity
				.findViewById(R.id.concentrationText1);
		ConcentrationBar = (ProgressBar) this.activity
				.findViewById(R.id.concentrationBar);
		ConcentrationBar1 = (ProgressBar) this.activity
				.findViewById(R.id.concentrationBar1);
		RelaxationBar = (ProgressBar) this.activity
				.findViewById(R.id.relaxationBar);
		RelaxationBar1 = (ProgressBar) this.activity
				.findViewById(R.id.relaxationBar1);
		physicalStress = (ProgressBar) this.activity
				.findViewById(R.id.progressBar1);
		textHrMean = (TextView) this.activity.findViewById(R.id.progress_HR);
		hrMean = (ProgressBar) this.activity.findViewById(R.id.progressBarHR);
		if (null != hrMean)
		{
			// With a maximum of 150, a heart rate of 150 or more fills the bar, since ProgressBar
			// clamps progress to its max.
			hrMean.setMax(150);
		}
		
		SpO2Progress = (ProgressBar) this.activity.findViewById(R.id.progressBarSpO2);
		if (null != SpO2Progress)
		{
			// The bar gets SpO2 - 50 (see update(int)), so it spans SpO2 from 50 to 100; for
			// example 97 shows as 47 of 50.
			SpO2Progress.setMax(50);
		}
		
		textSpO2 = (TextView) this.activity.findViewById(R.id.progress_SpO2);

		SDNNProgress = (ProgressBar) this.activity
				.findViewById(R.id.progressBarSDNN);
		if (null != SDNNProgress)
		{
			SDNNProgress.setMax(150);
		}

		textsdnn = (TextView) this.activity.findViewById(R.id.progress_SDNN);
		
		perc = (TextView) this.activity.findViewById(R.id.perc);

		// perc is cleared only when textSpO2 exists in the layout.
		if(sourceType == 2 || sourceType == 4 || sourceType == 6)
		{
			if (null != textSpO2)
			{
				textSpO2.setText(R.string.unavailable);
				perc.setText("");
			}
		}
		
		// Type 4 also gets the "unavailable" SpO2 text above; this block adds the pleth chart
		// title.
		if(sourceType == 4)
		{
			XYPlot plot = (XYPlot) this.activity.findViewById(R.id.plethChart);
			if(null != plot)
			{
				plot.setTitle(this.activity.getString(R.string.plethysmogram_unavailable));
			}
			textSpO2 = (TextView) this.activity.findViewById(R.id.progress_SpO2);
			if (null != textSpO2)
			{
				textSpO2.setText(R.string.unavailable);
				perc.setText("");
			}
		}
		

		textPhysicalStress = (TextView) this.activity
				.findViewById(R.id.progress_percent1);

		TextView name = (TextView) this.activity.findViewById(R.id.name_info);
		TextView age = (TextView) this.activity.findViewById(R.id.age_info);
		// With readAgain false, the XML defaults are written only if they have not been applied
		// before, so user-set values stay.
		PreferenceManager.setDefaultValues(this.activity,
				com.zalvadex.stresslocator.R.xml.preferences, false);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this.activity);

		settings = SLSettingsModel.getInstance(sp);

		if (null != name)
			name.setText(sp.getString("Name", ""));
		if (null != age)
			age.setText(sp.getString("Age", "-1"));

		// A missing Age gives -1; a stored age that is not numeric makes Integer.valueOf throw out
		// of the constructor.
		int iage = Integer.valueOf(sp.getString("Age", "-1"));

		stressAlg = new StressAlg(iage);

		// Started last, after all view fields are set, so the thread only ever sees looked-up
		// views.
		startThread();
	}

	public HrvResults getHrvResults()
	{
		return hrvResults;
	}

	/**
	 * The old thread stops at its next loop check, up to about 100 ms later.
	 */
	private void startThread()
	{
		linkedElements.clear();

		if (elementThread != null)
		{
			elementThread.exit();
		}

		elementThread = new ElementThread();
		elementThread.start();
	}

	// store new results and update the stress algorithm parameters
	public void update(HrvResults fetchedData)
	{
		// Setting hrvResults enables update(int) and the IDataToServer getters, which read it
		// without a null check.
		hrvResults = fetchedData;
		stressAlg.updateParameters(fetchedData);
	}

	@Override
	public int getHeartRate()
	{
		return hrvResults.currHeartRate;
	}

	@Override
	public int getSDNN()
	{
		return hrvResults.SDNN;
	}

	@Override
	public double getTP()
	{
		return hrvResults.TotalPower;
	}

	@Override
	public double getLFHF()
	{
		// Plain double division, so an HfPower of 0 yields Infinity or NaN rather than an
		// exception.
		return hrvResults.LfPower / hrvResults.HfPower;
	}

	@Override
	public double getEI()
	{
		return hrvResults.getEI();
	}

	@Override
	public double getRI()
	{
		return hrvResults.getRI();
	}

	@Override
	public double getSpO2()
	{
		return hrvResults.spo2;
	}

	@Override
	public double getVLF()
	{
		return hrvResults.VlfPower;
	}

	@Override
	public double getLF()
	{
		return hrvResults.LfPower;
	}

	@Override
	public double getHF()
	{
		return hrvResults.HfPower;
	}

	@Override
	public double getMF()
	{
		return hrvResults.MfPower;
	}

	@Override
	public double getVLFPeak()
	{
		return hrvResults.frMaxVlf;
	}

	@Override
	public double getLFPeak()
	{
		return hrvResults.frMaxLf;
	}

	@Override
	public double getHFPeak()
	{
		return hrvResults.frMaxHf;
	}

	@Override
	public double getBreathing()
	{
		return hrvResults.breathingMS;
	}

	@Override
	public double getQuality()
	{
		return hrvResults.quality;
	}

	@Override
	public String getLentgh()
	{
		// settings is set in the constructor; "120" is only a fallback.
		if (settings != null)
		{
			return settings.getLentgh() + "";
		}
		return "120";
	}

	@Override
	public String getYourCondition()
	{
		if (settings != null)
		{
			return settings.getYourCondition();
		}
		return "general_measure";
	}

	/**
	 * Does nothing until update(HrvResults) has run. Each call starts a new thread that computes
	 * the display values and queues only what should change on screen.
	 */
	public void update(final int previousMeasureState)
	{
		if (hrvResults != null)
		{
			new Thread()
			{
				public void run()
				{
					int PhyStress = stressAlg.computePhysicalStressIndex(); // result
																			// for
																			// physical
																			// stress

					int lfPeak = hrvResults.LfPeakRatio;
					// Clamping the ratio to at least 1 keeps the log at 0 or more. For example, a
					// ratio of 20 gives 15*ln(20) ≈ 44.9, which truncates to 44, and a ratio of 0
					// gives 0.
					if (lfPeak < 1)
						lfPeak = 1;
					int conc = (int) (15 * Math.log(lfPeak));
					int hfPeak = hrvResults.HfPeakRatio; // problem with =0
					if (hfPeak < 1)
						hfPeak = 1;
					int rel = (int) (15 * Math.log(hfPeak));
					Log.i("STLOC-", "hrvdata - conc = " + conc
							+ ", hrvResults.LfPeakRatio = "
							+ hrvResults.LfPeakRatio);

					double EI = hrvResults.getEI();
					double RI = hrvResults.getRI();

					// When the level equals the target it steps down, so it swings by one around
					// the target. For example, with EI 0.42 it alternates 41, 42, 41.
					if (eiLevel < EI * 100) // index pulses simulation for EI
					{
						eiLevel++;
					}
					else
					{
						eiLevel--;
					}
					if (riLevel < RI * 100) // index pulses simulation for RI
					{
						riLevel++;
					}
					else
					{
						riLevel--;
					}

					// Programs glg_rt1 and glg_rt2 show the RI level; every other program shows
					// the EI level.
					int aim = eiLevel;
					if (settings.getProgram().equals("glg_rt1")
							|| settings.getProgram().equals("glg_rt2"))
					{
						aim = riLevel;
					}

					if (glgIndexBar != null)
					{
						NElement el = new NElement(glgIndexBar, new Integer(
								aim));
						linkedElements.add(el);
					}

					// Both the heart rate text and the heart rate bar are queued only when the
					// rate changes, and the bar only inside the text-view branch.
					int heartRate = hrvResults.currHeartRate;

					// heartrate result
					if (textHrMean != null && heartRate != lastHeartRate)
					{
						Log.i("STLOC-", "textHrMean = "
								+ hrvResults.currHeartRate);
						lastHeartRate = hrvResults.currHeartRate;
						
						
						NElement el = new NElement(textHrMean,
								Integer.toString(hrvResults.currHeartRate));
						linkedElements.add(el);
						
						if (null != hrMean)
						{
							NElement el2 = new NElement(hrMean, new Integer(
									hrvResults.currHeartRate));
							linkedElements.add(el2);
						}
					}

					// For types 4 and 6 a valid reading replaces the "unavailable" text set in the
					// constructor.
					if (sourceType != 2)
					{
						SpO2 = (int) hrvResults.spo2;
						Log.i("STLOC-", "SPO2 = " + SpO2);
						// The text is queued on every call, while readings above 100 are skipped.
						if (textSpO2 != null && SpO2<=100)
						{
							Log.i("STLOC-", "SPO2text = " + SpO2);
							NElement spo2 = new NElement(textSpO2, ""
									+ Integer.toString(SpO2));
							linkedElements.add(spo2);
						}

						// The bar is queued only on change and offset by 50 to match its maximum
						// of 50.
						if (null != SpO2Progress && SpO2<=100 && lastSpO2 != SpO2)
						{
							lastSpO2 = SpO2;
							NElement el4 = new NElement(SpO2Progress,
									new Integer(SpO2 - 50));
							linkedElements.add(el4);
						}
					}
					// sdnn
					if (textsdnn != null)
					{
						// The SDNN text is queued on every call; the bar below is queued only when
						// SDNN changes.
						NElement sdnnel = new NElement(textsdnn, ""
								+ Integer.toString(hrvResults.SDNN));
						linkedElements.add(sdnnel);
					}

					if (SDNNProgress != null && lastSDNN != hrvResults.SDNN)
					{
						lastSDNN = hrvResults.SDNN;
						NElement el3 = new NElement(
								SDNNProgress,
								new Integer(hrvResults.SDNN));
						linkedElements.add(el3);
					}

					// In the biofeedback measure state the concentration and relaxation texts get
					// no " %" suffix.
					String sconc = "";
					String srel = "";
					if (previousMeasureState == ChartsActivity.MeasureState.IN_PROGRES_BIOFEEDBACK)
					{
						sconc = "";
						srel = "";
					}
					else
					{
						sconc = " %";
						srel = " %";
					}

					// Caps at 100, which a ratio of about 786 or more reaches, since 15*ln(786) ≈
					// 100.
					if (conc > 100)
						conc = 100;
					// conc & rel
					if (lastConc != conc)
					{
						lastConc = conc;

						if (ConcentrationBar != null)
						{
							NElement el6 = new NElement(ConcentrationBar,
									new Integer(conc));
							linkedElements.add(el6);
						}

						if (ConcentrationBar1 != null)
						{
							NElement el62 = new NElement(ConcentrationBar1,
									new Integer(conc));
							linkedElements.add(el62);
						}
						
						// concentration text
						if (concentrationText != null)
						{
							NElement elem4 = new NElement(concentrationText,
									Integer.toString(conc) + sconc);
							linkedElements.add(elem4);
						}
						// concentration text
						if (concentrationText1 != null)
						{
							NElement elem41 = new NElement(concentrationText1,
									Integer.toString(conc) + sconc);
							linkedElements.add(elem41);
						}
					}

					// Same cap as for conc; both bars and both texts are queued together when the
					// value changes.
					if (rel > 100)
						rel = 100;
					if (lastRel != rel)
					{
						lastRel = rel;
						if (RelaxationBar != null)
						{
							NElement el7 = new NElement(RelaxationBar,
									new Integer(rel));
							linkedElements.add(el7);
						}

						if (RelaxationBar1 != null)
						{
							NElement el72 = new NElement(RelaxationBar1,
									new Integer(rel));
							linkedElements.add(el72);
						}
						
						// relaxation text
						if (relaxationText != null)
						{
							NElement elem5 = new NElement(relaxationText,
									Integer.toString(rel) + srel);
							linkedElements.add(elem5);
						}
						// relaxation text
						if (relaxationText1 != null)
						{
							NElement elem51 = new NElement(relaxationText1,
									Integer.toString(rel) + srel);
							linkedElements.add(elem51);
						}
					}

					// The physical stress bar and its text are queued together, only when
					// StressAlg returns a new value.
					if (lastComputedPhysicalStress != PhyStress)
					{
						lastComputedPhysicalStress = PhyStress;
						if (physicalStress != null)
						{
							NElement el5 = new NElement(physicalStress,
									new Integer(PhyStress));
							linkedElements.add(el5);
						}
						if (textPhysicalStress != null)
						{
							NElement elem1 = new NElement(textPhysicalStress,
									Integer.toString(PhyStress) + " %");
							linkedElements.add(elem1);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * sending values
	 */
	@Override
	public int getSnsValue()
	{
		// These values are taken straight from hrvResults and need update(HrvResults) to have run
		// first.
		return hrvResults.LfNorm;
	}

	@Override
	public int getPnsValue()
	{
		return hrvResults.HfNorm;
	}

	@Override
	public int getPhysicalStressIndex()
	{
		// Recomputes the index on each call instead of returning lastComputedPhysicalStress.
		return stressAlg.computePhysicalStressIndex();
	}

	@Override
	public int getMentalStressIndex()
	{
		return stressAlg.computeMentalStressIndex();
	}

	@Override
	public int getConcentration()
	{
		// Of the getters, only this one and getRelaxation check for missing results; they return 0
		// in that case.
		if (hrvResults != null)
		{
			return hrvResults.LfPeakRatio;
		}
		else
			return 0;
	}

	@Override
	public int getRelaxation()
	{
		if (hrvResults != null)
		{
			return hrvResults.HfPeakRatio;
		}
		else
			return 0;
	}

	public void setIsExercise()
	{
	}

	/**
	 * Handles at most one queued item per 100 ms tick, so when update(int) queues faster than
	 * that, the backlog grows.
	 */
	class ElementThread extends Thread
	{
		private boolean isExit = false;
		private NElement next;

		public void run()
		{
			while (isExit == false)
			{
				try
				{
					// An interrupt is only printed; the loop keeps running until exit() is called.
					sleep(100);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				try
				{
					if (linkedElements.size() > 0)
					{
						// Takes the head of the queue and removes it through the same iterator.
						Iterator<NElement> it = linkedElements.iterator();
						if (it == null)
						{
							Log.e("STLOC-", "linkedElements.iterator = null");
							return;
						}
						try
						{
							next = it.next();
						}
						catch (NoSuchElementException e1)
						{
							return;
						}

						if (it == null)
							return;
						it.remove();

						final View view = next.getView();
						// A null view is dropped and the next tick takes the next item.
						if (view == null)
							continue;
						final Object value = next.getValue();

						// Matching uses the exact runtime class, so a subclass other than
						// AppCompatTextView falls through to the log branch. The value must be a
						// String for text views and an Integer for progress bars.
						if (view.getClass().equals(TextView.class))
						{
							activity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									((TextView) view).setText((String) value);
								}
							});
						}
						else if (view.getClass().equals(ProgressBar.class))
						{
							activity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									((ProgressBar) view)
											.setProgress((Integer) value);
								}
							});
						}
						else if (view.getClass().equals(AppCompatTextView.class))
						{
							activity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									((AppCompatTextView) view).setText((String) value);
								}
							});
						}
						else
						{
							Log.i("STLOC-", "NEEXISTUJICI TYP - "
									+ view.getClass().getName() + " value = "
									+ value);
						}
					}
				}
				catch (Exception e)
				{
					// Exceptions from any item are swallowed; only the first is logged.
					if (!isShowedException)
					{
						isShowedException = true;
						Log.e("STLOC-", "Exception = " + e.getMessage());
					}
				}
			}
		}

		/**
		 * Only sets a flag; the loop sees it after its current sleep.
		 */
		public void exit()
		{
			this.isExit = true;
		}
	}
}
