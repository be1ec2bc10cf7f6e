package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;

/**
 * Shows the app name with its version and the about text. It also offers links to the Facebook
 * page and the support pages.
 */
public class AboutActivity extends Activity {

	private final int duration = 3; // seconds
	private final int sampleRate = 8000;
	private final int numSamples = duration * sampleRate;
	private final double sample[] = new double[numSamples];
	private final double freqOfTone = 440; // hz
	Handler handler = new Handler();
	private int minBufferSize = 512;
	private final byte generatedSnd[] = new byte[2 * numSamples];

	/**
	 * Fills generatedSnd with 3 s of a 440 Hz sine at 8000 samples/s. One period is 8000/440 ≈
	 * 18.18 samples. The buffer is 24000 samples × 2 bytes = 48000 bytes.
	 */
	void genTone(){
		// fill out the array
		for (int i = 0; i < numSamples; ++i) {
			sample[i] = Math.sin(2 * Math.PI * i / (sampleRate/freqOfTone));
		}

		// convert to 16 bit pcm sound array
		// assumes the sample buffer is normalised.
		int idx = 0;
		for (final double dVal : sample) {
			// scale to maximum amplitude
			short val = (short) ((dVal * 32767));
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			// The short is sign-extended to int, so the mask keeps only bits 8–15 before the shift
			// yields the high byte.
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		TextView aboutVersion = (TextView) findViewById(R.id.TextView01);
		// The null checks let the layout omit either view.
		if (aboutVersion != null) {
			aboutVersion.setText(getText(R.string.app_name) + " " + Global.strversion);
		}
		TextView aboutText = (TextView) findViewById(R.id.selectedUser);
		if (aboutText != null) {
            aboutText.setText(Html.fromHtml(getString(R.string.about_stresslocator)));
        }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	/**
	 * Method to open Facebook page and make using the same. If facebook appp not installed, simply open browser
	 * for facebook
	 */
	public static Intent getOpenFacebookIntent(Context context) {

		// getPackageInfo throws when the Facebook app is missing. Any exception falls back to the
		// web page.
		try {
			context.getPackageManager()
			.getPackageInfo("com.facebook.katana"
					, 0); //Checks if FB is even installed.
			return new Intent(Intent.ACTION_VIEW
					, Uri.parse("fb://profile/000000000000000"));
			//Trys to make intent with FB's URI
		} catch (Exception e) {
			return new Intent(Intent.ACTION_VIEW
					, Uri.parse("https://www.facebook.com/exampleapp"));
			//catches and opens a url to the desired page
		}
	}
	public void visitFB(View v) {
		getOpenFacebookIntent(this); // sets general intent.... not needed for some things.
		startActivity(getOpenFacebookIntent(this));
	}

	public void onCloud(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.vendor.example/registration-to-server/"));
		startActivity(intent);
	}
	
	public void onBug(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.vendor.example/support/android-applications/support-app/"));
		startActivity(intent);
	}
}
