/*
 * Shows a level picker with six radio buttons, checking the level saved as current_level and
 * disabling those above the saved max_level unless the program preference is hrvdron. onNext
 * stores the checked level back as current_level and opens the next screen by program: the game
 * charts activity for the two game programs, otherwise an activity named by an action string.
 * unlock opens the store listing through an ACTION_VIEW intent.
 */
package com.zalvadex.stresslocator.view.activity.game;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;

public class LevelActivityGame extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.game_level);
            
            TextView hiddenText = (TextView)findViewById(R.id.hiddenText);
            boolean pro = false;
            if (hiddenText != null && hiddenText.getText().equals("pro")) {
            	pro = true;
            }
            
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            String levelString = sharedPrefs.getString("current_level", "0");
            // Both levels are stored as strings; parseInt throws on a non-numeric value, and
            // missing keys give 0.
            int level = Integer.parseInt(levelString);
            
            String maxLevelString = sharedPrefs.getString("max_level", "0");
            int limit = Integer.parseInt(maxLevelString);
            Log.d("STLOC-level", "max = " + limit + ", curr = " + level);
            
            String programString = PreferenceManager.getDefaultSharedPreferences(this).getString("program", "measurement");
            boolean hrvdron = false;
            if (programString.equals("hrvdron")) {
            	hrvdron = true;
            }


            ViewGroup group = (ViewGroup)findViewById(R.id.radioGroupLevel);
            
            for(int i=0; i<6; i++){
                    RadioButton rbn = new RadioButton(this);
                    // Ids 0–5 equal the stored level numbers while labels show i+1 (id 2 reads as
                    // level 3), so getCheckedRadioButtonId in onNext returns the level directly.
                    rbn.setId(i);
                    rbn.setText(getString(R.string.level) + " " + Integer.toString(i+1));
                    rbn.setTextSize(12);
                    rbn.setChecked((i == level));
                    // Levels above the reached maximum are locked unless the program is hrvdron
                    if (!hrvdron && i>limit) {
                    	rbn.setEnabled(false);
                    	// setAlpha exists only from API 11, so older devices get a disabled button
                    	// without fading.
                    	if(Build.VERSION.SDK_INT >= 11) {
                    		rbn.setAlpha(.5f);
                    	}
                    }
                    group.addView(rbn);
            }
    }

	public void onNext(View view) {
		RadioGroup group = (RadioGroup)findViewById(R.id.radioGroupLevel);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
		// Returns -1 when no button is checked, which is then saved as "-1".
		int checked = group.getCheckedRadioButtonId();
		Log.d("STLOC-level", "checked = " + checked);
		editor.putString("current_level", "" + checked);
        // commit writes synchronously, so the next screen reads the new level.
        editor.commit();
        
        String programString = sharedPrefs.getString("program", "measurement");

        Intent intent;
        if (programString.equals("safetheastronauts") || programString.equals("game")) {
        	intent = new Intent(this, ChartsActivityGame.class);        
        } else {
        	// This implicit intent names another app's activity; startActivity throws
        	// ActivityNotFoundException when nothing handles it.
        	intent = new Intent("com.parrot.rollingspiderpiloting.MainActivity");
        }
		startActivity(intent);
	}
	
	public void unlock(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zalvadex.safeastronautspay"));
        startActivity(intent);
	}
}
