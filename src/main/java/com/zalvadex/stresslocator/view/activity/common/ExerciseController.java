/*
 * Runs a breathing exercise screen: a coach image scales down over the exhale time and back up
 * over the inhale time, and a background thread plays a metronome sample once per breathing cycle.
 * The two-argument constructor reads the breathing settings from shared preferences, prepares
 * three media players from assets, and wires the volume button and the seek bar. It then starts
 * the animation and, when the metronome is enabled, the sound thread. The seek bar saves a new
 * duration and sets isNewDuration, so the next restartAnimation call recomputes the timings
 * through setScalers. setExeStop pauses or resumes the animation, setExerciseOnline gates the
 * sound loop, and setExit ends the loop and frees the players.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.AnimationImageView;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

import java.io.IOException;
import java.util.Vector;

public class ExerciseController implements IExerciseController {
	private boolean isExerciseOnline = false;
	private volatile boolean exit = false;
	private boolean exeStop = false;
	private Vector<MediaPlayer> mp = new Vector<MediaPlayer>(3);
	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class; each
	 * message restarts the animation on the instance set by the two-argument constructor.
	 */
	static Handler animationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("STLOC-ZEN", "handleMessage");
			ExerciseController.getInstance().restartAnimation();
		}
	};
	/**
	 * Set by the seek bar and cleared by restartAnimation, which then reloads the phase lengths
	 * into the scalers.
	 */
	protected boolean isNewDuration = false;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * The constructor picks the type from settings.getCurrentBreathing(): values below 1 give
	 * regular breathing, anything else gives breathing with holds.
	 */
	private static final int BREATH_REGULAR = 0;
	private static final int BREATH_HOLDING = 1;
	public int breathingType = BREATH_REGULAR;
	private SLSettingsModel settings = null;
	private ChartsActivityInfoPanel infoPanel;
	private long lastTime = 0;

	/**
	 * Polls every 5 ms while offline or stopped. Otherwise it plays one sample per full breathing
	 * cycle, then pauses and rewinds it. The loop ends only through setExit(); any exception also
	 * ends it. It releases the players when it ends.
	 */
	private Thread soundThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				getDuration();
				Log.d("STLOC--Thread1", "EC - soundThread");
				int soundIndex = 0;
				while (!isExit()) {
					if (!isExerciseOnline() || isExeStop()) {
						Thread.sleep(5);
					} else {
						final int index;
						// Pick the metronome sample by the stronger of concentration and relaxation
						if (infoPanel != null) {
							int x = Math.max(infoPanel.getConcentration(),
									infoPanel.getRelaxation());
							// Example: concentration 30 and relaxation 55 give x = 55, so sample 2
							// plays; with no info panel the previous index, initially 0, is kept.
							if (x < 20) {
								soundIndex = 0;
							} else if (x < 50) {
								soundIndex = 1;
							} else if (x >= 50) {
								soundIndex = 2;
							}
						}
						// Copied into a final local so the playback runnable can read it.
						index = soundIndex;
						// Playback starts on its own short thread while this loop sleeps one full
						// cycle, then stops and rewinds the sample for the next beat.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								mp.get(index).start();
							}
						});
						t.start();
						// For regular breathing at 3100 ms per phase, this is 3100 + 3100 + 0 + 0
						// = 6200 ms.
						int duration = getDuration();
						Thread.sleep(duration);
						if (mp.get(index).isPlaying()) {
							mp.get(index).pause();
						}
						mp.get(index).seekTo(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (MediaPlayer player : mp) {
				player.release();
			}
		}
	});
	private int duration;
	public final Activity activity;

	public ExerciseController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Sums the four phase lengths in milliseconds. All of them are 0 until the constructor assigns
	 * them.
	 */
	public int getDuration() {
		return durationInhale + durationExhale + hold1 + hold2;
	}

	public ExerciseController(Activity activity,
			ChartsActivityInfoPanel infoPanel) {
		Log.i("STLOC-ZEN", "ExerciseController");
		// Only this constructor sets the shared instance used by animationHandler.
		instance = this;
		this.activity = activity;
		this.infoPanel = infoPanel;
		this.infoPanel.setIsExercise();
		PreferenceManager.setDefaultValues(this.activity, R.xml.preferences,
				false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
		settings = SLSettingsModel.getInstance(prefs);
		if (settings.getCurrentBreathing() < 1) {
			breathingType = BREATH_REGULAR;
		} else {
			breathingType = BREATH_HOLDING;
		}
		editor = prefs.edit();
		mp.add(0, new MediaPlayer());
		mp.add(1, new MediaPlayer());
		mp.add(2, new MediaPlayer());
		final AudioManager audio = (AudioManager) this.activity
				.getSystemService(Context.AUDIO_SERVICE);
		if (audio != null) {
			volumeMax = audio
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			currentVolume = audio
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Maps the stream volume onto the button's four levels, 0 to 3. For example, 7 of 15
			// gives 28 / 15 = 1, and full volume gives 4, which is clamped to 3.
			soundVolume = currentVolume * 4 / volumeMax;
			if (soundVolume > 3) {
				soundVolume = 3;
			}
		}
		try {
			// Loads metronom0.mp3 to metronom2.mp3 into players 0 to 2. An IOException stops
			// loading the remaining files, and an invalid descriptor leaves that player
			// unprepared.
			for (int i = 0; i < 3; i++) {
				AssetFileDescriptor fd = this.activity.getAssets().openFd(
						"metronom" + Integer.toString(i) + ".mp3");
				Log.d("STLOC-FILE",
						"metronom" + fd.getFileDescriptor().valid() + " - "
								+ Integer.toString(i) + ".mp3");
				if (fd.getFileDescriptor().valid()) {
					mp.get(i).setDataSource(fd.getFileDescriptor(),
							fd.getStartOffset(), fd.getLength());
					mp.get(i).prepare();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageCoach = (AnimationImageView) this.activity
				.findViewById(R.id.obrazek);
		buttonSound = (ImageButton) this.activity
				.findViewById(R.id.proImageButton1);
		if (buttonSound != null) {
			if (audio != null && buttonSound != null) {
				buttonSound.setVisibility(View.VISIBLE);
			}
			showVolume();
			buttonSound.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!Global.METRONOM_ENABLED) {
						Tools.showCustomDialog(R.string.metronom, 0, activity);
					} else {
						// Cycles the level 0, 1, 2, 3, 0. The stream volume is level × max / 3;
						// with a maximum of 15, level 2 gives 10 and level 3 gives exactly 15.
						soundVolume++;
						if (soundVolume > 3) {
							soundVolume = 0;
						}
						showVolume();
						int streamVolume = soundVolume * volumeMax / 3;
						if (streamVolume > volumeMax) {
							streamVolume = volumeMax;
						}
						if (audio != null) {
							Log.i("STLOC-ZEN", "ExerciseController");
							audio.setStreamVolume(
									AudioManager.STREAM_MUSIC, streamVolume, 0);
						}
					}
				}
			});
		}
		seekBar = (SeekBar) this.activity.findViewById(R.id.seekBar1);
		textBreathing = (TextView) this.activity
				.findViewById(R.id.textViewTime);
		// Falls back to "3100" when no duration has been stored.
		Global.duration = prefs.getString("duration", "3100");

		scalerExhale = new ScaleAnimation(1, 0.1f, 1, 0.1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		durationExhale = getDuration();
		if (Global.isZen) {
			durationExhale = (int) (Global.timeMaxLf / 2.0);
		}

		hold1 = 0;
		hold2 = 0;

		scalerExhale.setRepeatCount(0);

		scalerInhale = new ScaleAnimation(1, 10f, 1, 10f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scalerInhale.setRepeatCount(0);

		durationInhale = getDuration();
		Log.i("STLOC-ZEN", "isZen = " + Global.isZen + "timeMaxHf = "
				+ Global.timeMaxHf + ", timeMaxLf = " + Global.timeMaxLf);
		if (Global.isZen) {
			durationInhale = (int) (Global.timeMaxHf / 2.0);
		}

		// Recomputes all four phase lengths from the settings, replacing the values assigned
		// above, and applies them to both scalers.
		setScalers();

		// The set shares one linear interpolator. The exhale scaler waits hold1 ms, and the inhale
		// scaler starts after exhale + hold1 + hold2, so hold2 is the pause between them.
		animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new LinearInterpolator());
		animationSet.setRepeatCount(0);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				Log.i("STLOC-ZEN", "onAnimationEnd2 " + arg0);
				// The set does not repeat. When it ends, it restarts only if a new duration is
				// pending, and it picks up the new timings.
				if (isNewDuration) {
					restartAnimation();
				}
			}
		});
		animationSet.addAnimation(scalerExhale);
		animationSet.addAnimation(scalerInhale);
		if (imageCoach != null) {
			Log.i("STLOC-ZEN", "III - imageCoach = " + imageCoach.getWidth());
			restartAnimation();

			if (breathingType == BREATH_REGULAR) {
				// This inverts duration = 2980 + 45 × progress; 3100 ms gives (3100 − 2980) / 45 =
				// 2 by integer division.
				seekBar.setProgress((durationExhale - 2980) / 45);
			} else {

				int breath = settings.getCurrentBreathing();
				// Breaths per minute n = breath + 4, and progress is (44000 / n − 2980) / 45
				// computed in one expression. For breath 2, n = 6 gives 26120 / 270 = 96, which
				// the listener turns back into 7300 ms and 44000 / 7300 = 6 per minute.
				int x = (44000 - (breath + 4) * 2980) / ((breath + 4) * 45);
				seekBar.setProgress(x);
			}
			if (textBreathing != null) {
				if (breathingType == BREATH_REGULAR) {
					// Dividing milliseconds by 500 gives twice the phase length in seconds, so
					// 3100 ms shows 6.2 sec.
					textBreathing.setText(String.format(" %.1f sec",
							(float) durationExhale / 500));
				} else {
					textBreathing.setText(String.format(" %d/min",
							settings.getCurrentBreathing() + 4));
				}
			}

			Log.i("STLOC-SEEK", "INIT SEEKBAR");
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// In zen mode, seek bar moves change nothing.
					if (Global.isZen) {
						return;
					}
					int duration = 2980 + 45 * progress;
					Global.duration = Integer.toString(duration);
					isNewDuration = true;
					Log.i("STLOC-SEEK", "onProgressChanged = " + duration);
					if (textBreathing != null) {
						if (breathingType == BREATH_REGULAR) {
							textBreathing.setText(String.format(" %.1f sec",
									(float) duration / 500));
						} else {
							// Integer division turns the duration into breaths per minute, stored
							// minus 4 to match the offset the label adds.
							int breath = 44000 / duration;
							settings.setCurrentBreathing(breath - 4);
							settings.commit();
							textBreathing
									.setText(String.format(" %d/min", breath));
						}
					}

					// Save setting - for both
					settings.setBreathingDuration(duration);
					settings.commit();

				}
			});

			if (Global.METRONOM_ENABLED) {
				Log.i("STLOC-ZEN", "New Thread");
				// Started only when the coach image exists and the metronome is enabled. Otherwise
				// only setExit frees the players.
				soundThread.start();
			}
		}

	}

	private ImageView imageCoach;
	private int currentVolume;
	private int soundVolume;
	private ImageButton buttonSound;
	private SeekBar seekBar;
	private TextView textBreathing;
	private ScaleAnimation scalerExhale;
	private int durationExhale;

	private int hold1;
	private int hold2;

	private ScaleAnimation scalerInhale;
	private int durationInhale;
	private AnimationSet animationSet;
	private int volumeMax;

	public boolean isExerciseOnline() {
		return isExerciseOnline;
	}

	@Override
	public void setExerciseOnline(boolean isExerciseOnline) {
		this.isExerciseOnline = isExerciseOnline;
		Log.d("STLOC-Exercise", "" + isExerciseOnline);
	}

	public boolean isExit() {
		return exit;
	}

	@Override
	public void setExit() {
		this.exit = true;
		// A running sound thread releases the players itself when it ends.
		if (!soundThread.isAlive()) {
			for (MediaPlayer player : mp) {
				player.release();
			}
		}
	}

	public boolean isExeStop() {
		return exeStop;
	}

	@Override
	public void setExeStop(boolean exeStop) {
		Log.i("STLOC-ZEN", "setExeStop: " + exeStop);
		this.exeStop = exeStop;
		// Resuming goes through animationHandler so the restart runs on that handler's looper.
		if (exeStop) {
			// Resuming does not restore the cancelled position; the set starts over from the
			// beginning.
			animationSet.cancel();
		} else {
			animationHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Clearing first makes startAnimation replay the set from its start even if it is still
	 * running.
	 */
	protected void restartAnimation() {
		if (isNewDuration) {
			isNewDuration = false;
			setScalers();
		}
		if (imageCoach != null) {
			imageCoach.clearAnimation();
			imageCoach.startAnimation(animationSet);
			Log.i("STLOC-ZEN", "Restart - imageCoach = " + imageCoach.getWidth());
		}
	}

	/**
	 * Regular breathing uses the stored duration for both inhale and exhale with no holds. Holding
	 * breathing reads per-rate values, with hold1, the wait before exhaling, taken from getHold2
	 * and hold2 from getHold1.
	 */
	private void setScalers() {
		if (breathingType == BREATH_REGULAR) {
			durationInhale = Integer.parseInt(settings.getBreathingDuration());
			durationExhale = durationInhale;
			hold1 = 0;
			hold2 = 0;
		} else if (breathingType == BREATH_HOLDING) {
			int breath = settings.getCurrentBreathing();
			durationExhale = settings.getExhale(breath);
			durationInhale = settings.getInhale(breath);
			hold1 = settings.getHold2(breath);
			hold2 = settings.getHold1(breath);
		}

		scalerExhale.setStartOffset(hold1);
		scalerExhale.setDuration(durationExhale);
		Log.i("STLOC-ZEN", "isZen = " + Global.isZen + "durationExhale = "
				+ durationExhale + ", durationInhale = " + durationInhale
				+ ", hold2 = " + hold2 + ", hold1 = " + hold1);
		// In zen mode, only the inhale length is overridden here, after the exhale scaler is
		// already set.
		if (Global.isZen) {
			durationInhale = (int) (Global.timeMaxHf / 2.0);
		}
		scalerInhale.setDuration(durationInhale);
		// Example: exhale 4000, hold1 1000 and hold2 2000 run the exhale from 1000 to 5000 ms and
		// start the inhale at 7000 ms.
		scalerInhale.setStartOffset(durationExhale + hold1 + hold2);
	}

	/**
	 * Returns the most recent instance built with an info panel, or null if none has been built.
	 */
	protected static ExerciseController getInstance() {
		return instance;
	}

	protected static ExerciseController instance;

	private void showVolume() {
		if (buttonSound == null) {
			return;
		}
		// Picks the icon for levels 0 to 3; any other value leaves the current image.
		switch (soundVolume) {
		case 0:
			buttonSound.setImageResource(R.drawable.mute);
			break;
		case 1:
			buttonSound.setImageResource(R.drawable.sound0);
			break;
		case 2:
			buttonSound.setImageResource(R.drawable.sound1);
			break;
		case 3:
			buttonSound.setImageResource(R.drawable.sound2);
			break;
		}
	}
}
