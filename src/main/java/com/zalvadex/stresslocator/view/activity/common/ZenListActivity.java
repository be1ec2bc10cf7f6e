/*
 * Keeps a list of named entries in the default SharedPreferences and lets the user pick, add or
 * remove them. Entries are stored under indexed keys: list_zen_size holds the count, ZenName0 to
 * ZenName(n-1) hold the names, and frMaxHf(i) and frMaxLf(i) hold two frequencies per entry, while
 * the plain ZenName key holds the selected name. Tapping an entry converts its frequencies into
 * Global.timeMaxHf and Global.timeMaxLf and sets Global.isZen. onAdd and onRemove take a View,
 * rewrite both the stored keys and the shown list, and build a fresh adapter each time.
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
import com.zalvadex.stresslocator.control.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZenListActivity extends Activity {

    protected LinearLayout infoMenu;

    /**
     * Indexed keys get the entry position appended; for example, NAME + 2 is "ZenName2".
     */
    public static final String LIST_SIZE = "list_zen_size";
    public static final String NAME = "ZenName";
    public static final String FR_MAX_HF = "frMaxHf";
    public static final String FR_MAX_HF_RELIABILITY = "frMaxHfReliability";
    public static final String FR_MAX_LF = "frMaxLf";
    public static final String FR_MAX_LF_RELIABILITY = "frMaxLfReliability";

    private ListView listview;

    @Override
    protected void onResume() {
        super.onResume();
    }

    private StableArrayAdapter adapter;


    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private TextView selectedZen;
    private ArrayList<String> list;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zenlist_activity);

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();


        selectedZen = (TextView) findViewById(R.id.selected_user);

        // With nothing stored the size is 0 and the list starts empty; a missing name slot shows
        // as "not exists".
        int size = prefs.getInt(LIST_SIZE, 0);
        String name = prefs.getString(NAME, "default");
        selectedZen.setText(name);

        listview = (ListView) findViewById(R.id.listView1);

        String[] names = new String[size];

        for (int i = 0; i < names.length; i++) {
            Log.d("STLOC-", "ZenName" + i + " - " + size + " = " + prefs.getString(NAME + i, "not exists"));
            names[i] = prefs.getString(NAME + i, "not exists");
        }

        list = new ArrayList<String>();
        for (int i = 0; i < names.length; ++i) {
            list.add(names[i]);
        }
        adapter = new StableArrayAdapter(this,
                android.R.layout.simple_list_item_1, list);
        listview.setAdapter(adapter);


        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, final View view,
                                                                    int position, long id) {
                                                // The clicked position doubles as the storage index
                                                // of the frequencies, so the list order must match
                                                // the stored indices, which onRemove preserves by
                                                // shifting later entries down.
                                                final String item = (String) parent.getItemAtPosition(position);
                                                selectedZen.setText(item);
                                                editor.putString(NAME, item);

                                                Global.isZen = true;
                                                // Each positive frequency becomes 1000 divided by
                                                // it; for example, a stored 0.25 gives 4000. A
                                                // missing or non-positive value reads as 0, clears
                                                // isZen and leaves the previous Global period
                                                // untouched.
                                                float frHf = prefs.getFloat(FR_MAX_HF + position, 0f);
                                                float frLf = prefs.getFloat(FR_MAX_LF + position, 0f);
                                                if (frHf > 0) {
                                                    Global.timeMaxHf = 1000f / frHf;
                                                } else {
                                                    Global.isZen = false;
                                                }
                                                if (frLf > 0) {
                                                    Global.timeMaxLf = 1000f / frLf;
                                                } else {
                                                    Global.isZen = false;
                                                }

                                                // Only the selected name is persisted here; the
                                                // Global values live in memory.
                                                editor.commit();
                                            }

                                        }
        );

        Log.d("STLOC-settings", "size = " + prefs.getInt(LIST_SIZE, 88));
    }


    /**
     * Appends an entry at index size with a fixed name and both frequencies set to 1, so selecting
     * it gives periods of 1000. The reliability values are written to unindexed keys, so every add
     * overwrites the same two keys. The new name is also stored and shown as the selection.
     */
    public void onAdd(View v) {
        int size = prefs.getInt(LIST_SIZE, 0);

        String name = "pohoda";

        editor.putString(NAME, "pohoda");

        editor.putInt(LIST_SIZE, size + 1);
        editor.putString(NAME + (size), name);
        float frMaxHf = 1;
        editor.putFloat(FR_MAX_HF + (size), frMaxHf);
        float frMaxHfReliability = 2;
        editor.putFloat(FR_MAX_HF_RELIABILITY, frMaxHfReliability);

        float frMaxLf = 1;
        editor.putFloat(FR_MAX_LF + (size), frMaxLf);
        float frMaxLfReliability = 2;
        editor.putFloat(FR_MAX_LF_RELIABILITY, frMaxLfReliability);

        Log.d("STLOC-", "ZenName" + (size) + " - " + name);
        selectedZen.setText(name);

        list.add(name);

        adapter = new StableArrayAdapter(this,
                android.R.layout.simple_list_item_1, list);
        listview.setAdapter(adapter);

        editor.commit();
    }

    /**
     * Removes the entry whose name equals the shown selection, and never goes below one entry.
     * From the match onward, each slot copies the name and frequencies of the next slot, and the
     * last slot's keys are removed. For example, A,B,C with B selected become A,C with a size of
     * 2. If no name matches, nothing is written.
     */
    public void onRemove(View v) {

        int size = prefs.getInt(LIST_SIZE, 0);
        if (size < 2) return;

        String[] names = new String[size];

        boolean lastChild = false;
        for (int i = 0; i < names.length; i++) {
            names[i] = prefs.getString(NAME + i, "not exists");
            if (names[i].equals(selectedZen.getText())) {
                lastChild = true;

            }
            if (lastChild) {
                if (names.length - 1 > i) {
                    // names is shifted in memory as well, so the rebuild below can simply drop the
                    // final slot.
                    names[i] = prefs.getString(NAME + (i + 1), "not exists");
                    editor.putString(NAME + i, prefs.getString(NAME + (i + 1), "def" + i));
                    editor.putFloat(FR_MAX_HF + i, prefs.getFloat(FR_MAX_HF + (i + 1), 0f));
                    editor.putFloat(FR_MAX_LF + i, prefs.getFloat(FR_MAX_LF + (i + 1), 0f));
                } else {
                    editor.remove(NAME + i);
                    editor.remove(FR_MAX_HF + i);
                    editor.remove(FR_MAX_LF + i);
                }
            }
        }
        if (!lastChild) return;
        editor.putInt(LIST_SIZE, size - 1);
        editor.commit();

        list = new ArrayList<String>();

        // Only names.length - 1 items are copied, which leaves out the stale last slot.
        for (int i = 0; i < names.length - 1; ++i) {
            Log.d("STLOC-", "after remove Name" + (i) + " = " + names[i]);
            list.add(names[i]);
        }


        adapter = new StableArrayAdapter(this,
                android.R.layout.simple_list_item_1, list);
        listview.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("result" + resultCode);

        if (resultCode == RESULT_OK) {
            // Prints the resource id number, not the string it names.
            System.out.println(R.string.ok);
        }
        if (resultCode == RESULT_CANCELED) {
            System.out.println("NO");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    /**
     * Gives each item an id equal to its index in the list passed to the constructor, looked up by
     * name, and reports those ids as stable. The activity builds a new adapter after every change,
     * so each id mapping only covers one list.
     */
    class StableArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                // With duplicate names, the later index overwrites the earlier one, so equal names
                // share one id.
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);

            if (mIdMap == null) {
                return 0;
            }
            // Items not present when the adapter was built get id 0.
            if (!mIdMap.containsKey(item)) {
                return 0;
            }

            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

}
