/*
 * Lets the person manage several user profiles kept in the default shared preferences through
 * MultiUsersManager: pick the active user from a list, and edit, add or remove one. onCreate
 * builds the manager and the list adapter. Each change goes through the manager, and refresh then
 * rebinds the adapter to the manager's current list and rewrites the selected-user label. Adding
 * and editing both open UserTool.editUserInfo, whose IUserDialogCLose callback does the follow-up
 * work once the dialog closes. The remove button is shown only while more than one user exists.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.utils.IUserDialogCLose;
import com.zalvadex.stresslocator.utils.UserTool;
import com.zalvadex.stresslocatorcommon.model.MultiUsersManager;
import com.zalvadex.stresslocatorcommon.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MultiUsersSettingActivity extends Activity {
    private MultiUsersManager muManager;
    private ListView listview;
    private StableArrayAdapter adapter;
    private TextView selectedUser;
    private Button buttonDelete;
    protected LinearLayout infoMenu;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiusers_activity);
        // The false flag applies the XML defaults only if they have never been applied before, so
        // values the user already stored are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        muManager = new MultiUsersManager(PreferenceManager.getDefaultSharedPreferences(this));
        selectedUser = (TextView) findViewById(R.id.selected_user);
        buttonDelete = (Button) findViewById(R.id.buttonRemove);
        // With a single user, or none, nothing may be removed, so the remove button is hidden from
        // the start.
        if(muManager.getSize() <= 1) {
            buttonDelete.setVisibility(View.GONE);
        }
        Button buttonEdit = (Button) findViewById(R.id.buttonEdit);

        String user = muManager.getSelectedUser().getName();
        selectedUser.setText(user);

        listview = (ListView) findViewById(R.id.listView1);
        // The adapter starts on the manager's list, so a row's position is the same as that user's
        // index in the manager.
        adapter = new StableArrayAdapter(this, R.layout.simple_list_item, muManager.getList());

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The tapped position is passed as the user index, so that row becomes the
                // selected user and the label follows it.
                muManager.selectUserToPreferences(position);
                selectedUser.setText(muManager.getSelectedUser().getName());
            }
        });

        int size = muManager.getSize();
        // Only for this package name is the edit dialog opened at once; closing it refreshes the
        // list and leaves the activity through onBackPressed.
        if(this.getPackageName().equals("com.zalvadex.stresslocatorglg")) {
            UserTool.editUserInfo(
                    muManager,
                    this,
                    new IUserDialogCLose() {
                        @Override
                        public void dialogClosed() {
                            // here is called when Editing User info is finished
                            refresh();
                            onBackPressed();
                            Log.d("STLOC-settings", "size = " + muManager.getSize());
                        }
                    }
            );
        }

        Log.d("STLOC-settings", "size = " + size);
        muManager.logList();
    }

    public void onRemove(View view) {
        muManager.removeSelectedUser();
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // Called after the removal, so it receives the reduced user count together with an editor
        // for the same default preferences.
        AppEULA.remove(this.muManager.getSize(), editor, this);

        // The adapter is rebound to the manager's new list, so positions and ids match the users
        // that remain after the removal.
        adapter.setNewList(muManager.getList());
        listview.setAdapter(adapter);
        if(muManager.getSize() <= 1) {
            buttonDelete.setVisibility(View.GONE);
        }
        selectedUser.setText(muManager.getSelectedUser().getName());
        refresh();
        adapter.notifyDataSetChanged();
        muManager.logList();
    }

    public void onBack(View view) {
        finish();
    }

    public void onEdit(View view) {
        UserTool.editUserInfo(
                muManager,
                this,
                new IUserDialogCLose() {
                    @Override
                    public void dialogClosed() {
                        // here is called when Editing User info is finished
                        selectedUser.setText(muManager.getSelectedUser().getName());
                        refresh();
                        Log.d("STLOC-settings", "size = " + muManager.getSize());
                    }
                }
        );
    }

    public void onAdd(View view) {
        // A placeholder user with empty fields, -1 and false is appended first, so it already
        // exists in the manager when the editor dialog opens.
        muManager.add(new User("", Integer.valueOf(-1), "", "other", "", false));

        UserTool.editUserInfo(
                    muManager,
                    this,
                    new IUserDialogCLose() {
                        @Override
                        public void dialogClosed() {
                            // here is called when Editing User info is finished
                            refresh();
                            muManager.logList();

                            // Once the dialog closes, a fresh random GUID is stored with setGuid
                            // for the new user, the last in the list.
                            String newGUID = UUID.randomUUID().toString();
                            Log.d("STLOC-GUID" + muManager.getSize(), "GUID: " + newGUID);
                            // With three users after the add, size - 1 = 2 points at the appended
                            // placeholder.
                            muManager.setGuid(muManager.getSize() - 1, newGUID);

                            // The user count has just grown, so the remove button may have to
                            // reappear.
                            if(muManager.getSize() <= 1) {
                                buttonDelete.setVisibility(View.GONE);
                            } else {
                                buttonDelete.setVisibility(View.VISIBLE);
                            }
                            refresh();
                        }
                    }
            );
        muManager.logList();
    }

    /**
     * Invalidates the root layout, rebinds the adapter to the manager's current list and rewrites
     * the selected name, so any change made through the manager shows up. The dialog callbacks and
     * onRemove rely on it.
     */
    private void refresh() {
        ViewGroup layout = (ViewGroup) findViewById(R.id.multiusers_layout_root);
        layout.invalidate();
        adapter.setNewList(muManager.getList());
        listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        selectedUser.setText(muManager.getSelectedUser().getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only prints the result code to standard output; no state is changed.
        System.out.println("result" + resultCode);
        if (resultCode == RESULT_OK) {
            System.out.println(R.string.ok);
        }
        if (resultCode == RESULT_CANCELED) {
            System.out.println("NO");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items leaves the options menu empty.
        return true;
    }

    /**
     * Adapter that keeps its own reference to the user list and maps each user to its index, so
     * ids stay tied to users while setNewList swaps the list.
     */
    class StableArrayAdapter extends ArrayAdapter<User> {
        HashMap<User, Integer> mIdMap = new HashMap<>();
        private List<User> objects;

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<User> objects) {
            super(context, textViewResourceId, objects);
            setNewList(objects);
        }

        /**
         * Swaps in the new list and rebuilds the id map from scratch. A user equal to an earlier
         * one overwrites that index, because HashMap keeps one entry per key.
         */
        public void setNewList(List<User> objects) {
            this.objects = objects;
            mIdMap.clear();
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Nullable
        @Override
        public User getItem(int position) {
            // A position past the end gives null instead of an exception.
            if(position < objects.size()) {
                return objects.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        /**
         * The id is the index stored in mIdMap for this user, found through User's equals and
         * hashCode. For the list [A, B, C], position 1 gives 1. A user that is not in the map
         * gives 0.
         */
        @Override
        public long getItemId(int position) {
            User u = getItem(position);
            String item = u.getName();
            Log.d("STLOC-settings", "item = " + item + ", position = " + position);
            if(mIdMap == null)
                return 0;
            if(!mIdMap.containsKey(u))
                return 0;
            return mIdMap.get(u);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
