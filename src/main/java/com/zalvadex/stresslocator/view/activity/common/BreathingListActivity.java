/*
 * Keeps a list of named breathing patterns in the default shared preferences and shows the names
 * in a ListView. onCreate seeds a default set when fewer than two entries are stored, and a tap
 * records the position as the current pattern through the settings model. onAdd and onRemove
 * instead edit the indexed preference keys directly through the shared editor. Both then rebuild
 * the adapter from the in-memory list so the view matches the stored slots.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Breathing list activity of application.<br><br>
 * 
 * 
 */
public class BreathingListActivity extends Activity {

	protected LinearLayout infoMenu;

	private TextView selectedBreathing;
	/**
	 * NAME alone holds the shown current name, while NAME and the four phase keys get a slot index
	 * appended, such as "inhale2" for slot 2. LIST_SIZE holds the slot count.
	 */
	public static final String NAME = "breathing_name";
	public static final String INHALE = "inhale";
	public static final String HOLD1 = "hold1";
	public static final String EXHALE = "exhale";
	public static final String HOLD2 = "hold2";
	public static final String LIST_SIZE = "list_breathing_size";

	private ListView listview;
	private ArrayList<String> list;
	private SharedPreferences prefs;
	/**
	 * One editor is kept for the activity, so onAdd and onRemove stage and commit through the same
	 * object.
	 */
	private SharedPreferences.Editor editor;

	private SLSettingsModel settings;
	// default breath holding exercises: rate per minute;inhale;hold1;exhale;hold2
	String bhold[] = {"5;3600;600;7200;600",
					"6;3000;500;6000;500",
					"7;2500;400;5100;400",
					"8;2200;300;4500;300",
					"9;1900;300;4000;300",
					"10;1800;300;3600;300",
					"11;1600;200;3200;200",
					"12;1500;200;3000;200",
					"13;1300;200;2800;200",
					"14;1200;200;2500;200"};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.breathinglist_activity);

		PreferenceManager.setDefaultValues(BreathingListActivity.this, R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(BreathingListActivity.this);
		settings = SLSettingsModel.getInstance(prefs);
		editor = prefs.edit();

		selectedBreathing  = (TextView) findViewById(R.id.selected_user);
		// This is 0 when no size has been stored yet, which sends the code into the default
		// seeding below.
		int listSize = prefs.getInt(LIST_SIZE, 0);
		String primaryName = prefs.getString(NAME, "default");
		selectedBreathing.setText(primaryName);

		listview = (ListView) findViewById(R.id.listView1);
		String[] breathingNames = new String[listSize];

		// add default breathings if no breathing is in the list
		if (listSize <= 1){
			// With zero or one stored entry, the whole list is rebuilt as eleven entries: a
			// regular entry at index 0 followed by the ten timed patterns at indices 1 to 10.
			// Index 0 becomes current.
			breathingNames = new String[bhold.length+1];
			breathingNames[0] = "Regular breathing";
			settings.setBreathing(0, breathingNames[0]);
			settings.setCurrentBreathing(0);
			for (int i = 0; i < bhold.length; i++) {
				// The fields are rate, inhale, hold1, exhale and hold2. "5;3600;600;7200;600"
				// gives the name "Breath Holding 5/min", and its phases total 12000, which goes
				// into 60000 exactly 5 times, matching the rate.
				String tempBH[] = bhold[i].split(";");
				String tempString = "Breath Holding "+tempBH[0]+"/min";
				settings.setBreathing(i+1, tempString);
				breathingNames[i+1] = tempString;
				settings.setInhale(i+1, Integer.parseInt(tempBH[1]));
				settings.setHold1(i+1, Integer.parseInt(tempBH[2]));
				settings.setExhale(i+1, Integer.parseInt(tempBH[3]));
				settings.setHold2(i+1, Integer.parseInt(tempBH[4]));
			}
			listSize = bhold.length+1;
			settings.setBreathingListSize(listSize);
			settings.commit();
		}
		// Names are read back from the settings model for every index, in both the seeded and the
		// stored case.
		for (int i = 0; i < breathingNames.length; i++) {
			Log.d("STLOC-", NAME+i + " - "+ listSize + " = " + settings.getBreathing(i));
			breathingNames[i] = settings.getBreathing(i);
		}

		list = new ArrayList<String>();
		for (int i = 0; i < breathingNames.length; ++i) {
			list.add(breathingNames[i]);
		}
		
		adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list); // list of breathings
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() { //  if screen is touched
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final String item = (String) parent.getItemAtPosition(position);
				selectedBreathing.setText(item);
				// The list position is stored as the current index, so the list order must match
				// the stored slot order.
				settings.setCurrentBreathing(position);
				settings.commit();
			}
		});
		Log.d("STLOC-settings", "size = " + prefs.getInt(LIST_SIZE, 88));
	}

	public void onBack(View v) {
		onBackPressed();
	}

    public void onAdd(View v) {
		// The new slot index equals the old count, so with 11 entries the new one goes in slot 11
		// and the count becomes 12.
		int size = prefs.getInt(LIST_SIZE, 0);

		// The new name is also written as the current name and shown in the header.
		editor.putString(NAME, "pohoda");
		editor.putInt(LIST_SIZE, size+1);
		editor.putString(NAME+(size), "pohoda");

		editor.putInt(INHALE+size, 1000);
		editor.putInt(HOLD2+size, 2000);
		editor.putInt(EXHALE+size, 1000);
		editor.putInt(HOLD1+size, 2000);
		Log.d("STLOC-", NAME+size + " - pohoda");
		selectedBreathing.setText("pohoda");

		list.add("pohoda");
		// A fresh adapter is built so that its id map includes the added name.
		adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
		listview.setAdapter(adapter);
		editor.commit();
    }

    /**
     * Removes the entry whose name matches the shown current name. Each later entry's name and
     * phase values move down one slot and the last slot's keys are removed. If no name matches,
     * nothing is removed.
     */
    public void onRemove(View v) {
		int size = prefs.getInt(LIST_SIZE, 0);

		// do nothing if only 1 entry has left
		if (size < 2) {
			return;
		}

		String[] names = new String[size];
		boolean deleting = false;
		for (int i = 0; i < names.length; i++) {
			names[i] = prefs.getString(NAME+i, "not exists"); 
			// For example, with slots A, B, C and B shown, slot 1 takes C's name and phases and
			// slot 2's keys are removed. The count becomes 2 and the list shows A and C.
			if(names[i].equals(selectedBreathing.getText())) {
				deleting = true;
			}
			// Once the first match is found, every later slot takes the next slot's name and phases.
			if (deleting == true) {
				if(names.length - 1 > i) {
					names[i] = prefs.getString(NAME+(i+1), "not exists");
					editor.putString(NAME+i, prefs.getString(NAME+(i+1), "def" + i));
					editor.putInt(INHALE+i, prefs.getInt(INHALE+(i+1), 0));
					editor.putInt(HOLD1+i, prefs.getInt(HOLD1+(i+1), 0));
					editor.putInt(EXHALE+i, prefs.getInt(EXHALE+(i+1), 0));
					editor.putInt(HOLD2+i, prefs.getInt(HOLD2+(i+1), 0));

				} else {
					editor.remove(NAME+i);
					editor.remove(INHALE+i);
					editor.remove(HOLD1+i);
					editor.remove(EXHALE+i);
					editor.remove(HOLD2+i);
				}
				
			} 
		}
		if (!deleting) {
			return;
		}
		// The size and the shifted slots are committed together, and only after a match; without
		// one, no puts were staged before the early return.
		editor.putInt(LIST_SIZE, size-1);
		editor.commit();
		
		list = new ArrayList<String>();
		for (int i = 0; i < names.length-1; ++i) {
			Log.d("STLOC-", "after remove Name"+i+ " = "+names[i]);
			list.add(names[i]);
		}
		adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
		listview.setAdapter(adapter);
    }
    
    class StableArrayAdapter extends ArrayAdapter<String> {

        /**
         * Maps each name to its position; a repeated name keeps the last position written.
         */
        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId,
            List<String> objects) {
          super(context, textViewResourceId, objects);
          for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
          }
        }

        @Override
        public long getItemId(int position) {
          final String item = getItem(position);
          if (mIdMap == null)
        	  return 0;
          // Positions whose name is not in the map get id 0.
          if (!mIdMap.containsKey(item))
        	  return 0;
          return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
          // Ids depend on the names captured at construction, which is why onAdd and onRemove
          // build a new adapter after each change.
          return true;
        }

      }

    private StableArrayAdapter adapter;
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		System.out.println("result"+resultCode);
		if (resultCode ==  RESULT_OK) {
			System.out.println(R.string.ok);
		}
		if (resultCode == RESULT_CANCELED) {
			System.out.println("NO"); 

		}
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
