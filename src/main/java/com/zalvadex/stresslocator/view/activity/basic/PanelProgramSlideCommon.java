/*
 * Holds the state shared by the slide panels and chooses the session screen that opens when a
 * slide is finished. startIntent branches on the view-details setting: BASIC, EXPERT, ZEN and
 * MEDITATION open activities of this app by class. GAME and the GLG modes either map the stored
 * program name through getIntent or use fixed action strings. A subclass must set activity and pfs
 * before startIntent runs; a mode that matches no branch opens nothing.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvadex.stresslocator.view.activity.experts.ChartsActivityExperts;
import com.zalvadex.stresslocator.view.activity.game.ChartsActivityRelax;
import com.zalvadex.stresslocator.view.activity.game.LevelActivityGame;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.Settings;

class PanelProgramSlideCommon {
	/**
	 * Set by the subclass constructors and setters, never created in this class.
	 */
	PanelSwitcher basicPanelSwitcher;
	Activity activity;
	SharedPreferences pfs;


	void startIntent(SLSettingsModel settings) {
		// For GAME, the three game programs open LevelActivityGame; every other program, including
		// the default measurement, gets a fixed action string.
		if (settings.getViewDetails() == Settings.ViewDetails.GAME) {
			String program = pfs.getString("program", "measurement");
			getIntent(program, activity);

			final Intent intent;
			if (program.equals("safetheastronauts") || program.equals("game") || program.equals("hrvdron"))
				intent = new Intent(activity, LevelActivityGame.class);
			else
				intent = new Intent("com.parrot.rollingspiderpiloting.DeviceListActivity");
			activity.startActivity(intent);
		} else if (settings.getViewDetails() == Settings.ViewDetails.BASIC) {
            final Intent intent = new Intent(activity, ChartsActivityBasic.class);
            activity.startActivity(intent);
        } else if (settings.getViewDetails() == Settings.ViewDetails.EXPERT) {
            final Intent intent = new Intent(activity, ChartsActivityExperts.class);
            activity.startActivity(intent);
        } else if (settings.getViewDetails() == Settings.ViewDetails.ZEN) {
			Log.d("STLOC-", "ZEN");
			final Intent intent = new Intent(activity, ChartsActivityZen.class);
			activity.startActivity(intent);
		} else if (settings.getViewDetails() == Settings.ViewDetails.MEDITATION) {
			Log.d("STLOC-", "MEDITATION");
			final Intent intent = new Intent(activity, ChartsActivityRelax.class);
			activity.startActivity(intent);
		} else if (settings.getViewDetails() == Settings.ViewDetails.GLG_HA) {
			Log.d("STLOC-", "GLG_HA");
			final Intent intent = getIntent(pfs.getString("program", "measurement"), activity);
			activity.startActivity(intent);
		} else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RFT) {
			Log.d("STLOC-", "GLG_RFT");
			final Intent intent = getIntent(pfs.getString("program", "measurement"), activity);
			activity.startActivity(intent);
		} else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RT1) {
			Log.d("STLOC-", "GLG_RT1");
			final Intent intent = getIntent(pfs.getString("program", "measurement"), activity);
			activity.startActivity(intent);
		} else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RT2) {
			Log.d("STLOC-", "GLG_RT2");
			final Intent intent = getIntent(pfs.getString("program", "measurement"), activity);
			activity.startActivity(intent);
		} else if (settings.getViewDetails() == Settings.ViewDetails.GLG_ET) {
			Log.d("STLOC-", "GLG_ET");
			final Intent intent = getIntent(pfs.getString("program", "measurement"), activity);
			activity.startActivity(intent);
		} else if (settings.getViewDetails() == Settings.ViewDetails.GLG_PMR) {
			Log.d("STLOC-", "GLG_PMR");
			final Intent intent = new Intent("com.zalvadex.stresslocatorglg.view.activity.ChartsActivityPMR");
			activity.startActivity(intent);
		}else if (settings.getViewDetails() == Settings.ViewDetails.GLG_EHA) {
			Log.d("STLOC-", "GLG_EHA");
			final Intent intent = new Intent("com.zalvadex.daas.QuestionActivity");
			activity.startActivity(intent);
		}else if (settings.getViewDetails() == Settings.ViewDetails.GLG_IAQ) {
			Log.d("STLOC-", "GLG_IAQ");
			final Intent intent = new Intent("com.zalvadex.iaq.QuestionActivity");
			activity.startActivity(intent);
		}else if (settings.getViewDetails() == Settings.ViewDetails.GLG_EEA) {
			Log.d("STLOC-", "GLG_EEA");
			final Intent intent = new Intent("com.zalvadex.eea.QuestionActivity");
			activity.startActivity(intent);
		}
	}

	/**
	 * Maps a program name to an intent with exact, case-sensitive matches. Game programs get an
	 * explicit class; GLG programs get an implicit action whose package depends on the trial flag,
	 * so glg_rft in trial mode gets the trial ChartsActivityGLGExperts action. Any other name
	 * falls back to a fixed device-list action. A null program would throw at the first equals;
	 * the callers here always pass a default of measurement.
	 */
	@NonNull
	public static Intent getIntent(String program, Activity activity) {
		Intent intent;

		if (program.equals("safetheastronauts") || program.equals("game") || program.equals("hrvdron")) {
			Log.d("STLOC-glg", "1 = " + program);
			intent = new Intent(activity, LevelActivityGame.class);

		} else {
			if (program.equals("glg_rt1") || program.equals("glg_rt2") || program.equals("glg_ha")) {
				Log.d("STLOC-glg", "2 = " + program);
				if(SLSettingsModel.getInstance().isTrial()) {
					intent = new Intent("com.zalvadex.stresslocatorglg.trial.view.activity.ChartsActivityGLG");
				} else {
					intent = new Intent("com.zalvadex.stresslocatorglg.resilienceadaptive.view.activity.ChartsActivityGLG");
				}
			} else if (program.equals("glg_rft") || program.equals("glg_et")) {
				Log.d("STLOC-glg", "3 = " + program);
				if(SLSettingsModel.getInstance().isTrial()) {
					intent = new Intent("com.zalvadex.stresslocatorglg.trial.view.activity.ChartsActivityGLGExperts");
				} else {
					intent = new Intent("com.zalvadex.stresslocatorglg.resilienceadaptive.view.activity.ChartsActivityGLGExperts");
				}
			} else {
				Log.d("STLOC-glg", "4 = " + program);
				intent = new Intent("com.parrot.sdksample.activity.DeviceListActivity");
			}
		}

		return intent;
	}

	public void setBasicPanelSwitcher(PanelSwitcher basicPanelSwitcher) {
		this.basicPanelSwitcher = basicPanelSwitcher;
	}

	public void setChartsActivityBasic(ChartsActivitySlides activity) {
		this.activity = activity;
	}
}
