/*
 * Keeps a list of user profiles in SharedPreferences. Each profile field is stored under a key
 * with the list index appended ("Name0", "Age0", ...), and the selected user's fields are copied
 * under the bare keys ("Name", "Age", ...). The entry count lives under "list_size" and the
 * selected index under "selected_user". The constructor loads the list, seeding entry 0 from the
 * bare keys when the list is empty. add, updateUser, removeSelectedUser and
 * selectUserToPreferences then change the indexed entries, the bare copy and the in-memory list
 * together, and commit. getiSelectedUser reads the index from preferences on each call, so it
 * reflects the last commit.
 */
package com.zalvadex.stresslocatorcommon.model;

import android.content.SharedPreferences;

import com.zalvadex.stresslocatorcommon.utils.Log;

import java.util.ArrayList;
import java.util.UUID;

public class MultiUsersManager {
    /**
     * Built from the bare keys; getUser returns this same object for the selected index, so the
     * matching list entry and this field are one object.
     */
    private User selectedUser = new User();
    private SharedPreferences prefs;
    /**
     * One editor shared by every method: puts stay pending until commit(), and reads through prefs
     * do not see them before that.
     */
    private SharedPreferences.Editor editor;
    /**
     * Mirrors "list_size"; add and removeSelectedUser change the field and the stored value
     * together.
     */
    private int size = 0;
    private ArrayList<User> list;

    public User getSelectedUser() {
        return selectedUser;
    }

    public MultiUsersManager(SharedPreferences prefs) {
        this.prefs = prefs;
        editor = prefs.edit();
        size = prefs.getInt("list_size", 0);
        // The new GUID is committed at once because prefs only returns values after a commit;
        // without it, the read further down would still give "-".
        if (prefs.getString("GUID", "-").equals("-")) {
            editor.putString("GUID", UUID.randomUUID().toString());
            editor.commit();
        }
        selectedUser.setName(prefs.getString(SLSettingsModel.USER, "default"));
        selectedUser.setEmail(prefs.getString("Email", "no email"));
        // Age becomes 30 when the key is missing and 29 when the stored text is not an integer,
        // such as "abc".
        int age = 29;
        try {
            age = Integer.parseInt(prefs.getString("Age", "30"));
        } catch (Exception e) {

        }
        selectedUser.setAge(age);
        selectedUser.setGuid(prefs.getString("GUID", "-"));
        selectedUser.setSl9(prefs.getString("sl9", "-"));
        selectedUser.setGender(prefs.getString("Gender", "-"));
        selectedUser.setAnonymized(prefs.getBoolean("Anonym", false));
        User[] users;
        if (size == 0) {
            // first start: store the current user as the only list entry
            users = new User[1];
            users[0] = selectedUser;
            editor.putString("Name" + 0, selectedUser.getName());
            editor.putString("Email" + 0, selectedUser.getEmail());
            editor.putString("Age" + 0, selectedUser.getAge() + "");
            editor.putString("GUID" + 0, selectedUser.getGuid());
            editor.putString("sl9" + 0, selectedUser.getSl9());
            editor.putString("Gender" + 0, selectedUser.getGender());
            editor.putBoolean("Anonym" + 0, selectedUser.isAnonymized());
            editor.putInt("selected_user", 0);
            editor.putInt("list_size", 1);
            // After this commit "selected_user" is 0, so getUser(0) in the loop below returns
            // selectedUser itself; a fresh editor is then taken for later puts.
            editor.commit();
            editor = prefs.edit();
            size = users.length;
        } else {
            users = new User[size];
        }
        // Every slot is filled again through getUser: the selected index gets selectedUser and
        // every other index gets a new User built from its indexed keys.
        for (int i = 0; i < users.length; i++) {
            users[i] = getUser(i);
            Log.d("STLOC-", "USER - " + "Name" + i + " - " + size + " = " + prefs.getString("Name" + i, "not exists") + ", age = " + users[i].getAge());
        }
        list = new ArrayList<>();
        for (int i = 0; i < users.length; i++) {
            list.add(users[i]);
        }
        Log.d("STLOC-", "USER - size = " + prefs.getInt("list_size", 88));
        logList();

    }

    public void logList() {
        for (int i = 0; i < list.size(); i++) {
            User user = list.get(i);
            Log.d("STLOC-UserDialog", "USER - loglist(" + i + "): " + user.getEmail() + "," + user.getGender() + "," + user.getGuid() + "," + user.getName() + "," + user.getSl9());
        }
    }

    /**
     * A new User built here comes from the keys ending in i, using "X" for a missing name, "-" for
     * other missing text and the same 30/29 age fallback as the constructor; changing it does not
     * store anything.
     */
    public User getUser(int i) {
        if (getiSelectedUser() == i) return selectedUser;
        else {
            User user = new User();
            user.setName(prefs.getString("Name" + i, "X"));
            int age = 29;
            try {
                age = Integer.parseInt(prefs.getString("Age" + i, "30"));
            } catch (Exception e) {

            }
            user.setAge(age);
            user.setGuid(prefs.getString("GUID" + i, "-"));
            user.setSl9(prefs.getString("sl9" + i, "-"));
            user.setGender(prefs.getString("Gender" + i, "-"));
            user.setEmail(prefs.getString("Email" + i, "-"));
            user.setAnonymized(prefs.getBoolean("Anonym" + i, false));
            return user;
        }
    }

    public void selectUserToPreferences(int i) {
        // An index past the end is clamped to the last entry: with 3 entries, i = 5 becomes 2.
        if (list.size() <= i) {
            i = list.size() - 1;
        }
        if (list.get(i) == null) {
            selectedUser = getUser(i);
        } else selectedUser = list.get(i);
        // Copies the chosen profile to the bare keys, plus "GenderList", and records its index,
        // all in one commit.
        editor.putString("Name", selectedUser.getName());
        Log.d("STLOC-", "USER - selectUserToPreferences = " + selectedUser.toString());
        editor.putString("Email", selectedUser.getEmail());
        editor.putString("Age", "" + selectedUser.getAge());
        editor.putString("GUID", selectedUser.getGuid());
        editor.putString("sl9", selectedUser.getSl9());
        editor.putString("Gender", selectedUser.getGender());
        editor.putString("GenderList", selectedUser.getGender());
        editor.putBoolean("Anonym", selectedUser.isAnonymized());
        editor.putInt("selected_user", i);
        editor.commit();
        Log.d("STLOC-", "USER - selectUserToPreferences (get) = " + prefs.getString("Name", "uuu"));
    }

    public void add(User u) {
        // Names that are not 2 to 29 letters only are cleaned: at 30 or more characters they are
        // cut to the first 29, then / \ & ' and double quotes become '-'. For example "O'Brien"
        // becomes "O-Brien"; spaces and digits stay.
        if (!u.getName().matches("[a-zA-Z]+") || (u.getName().length() >= 30 || u.getName().length() <= 1)) {
            if (u.getName().length() >= 30) {
                u.setName(u.getName().substring(0, 29));
            }
            u.setName(u.getName().replace("/", "-").replace("\\", "-").replace("&", "-").replace("'", "-").replace("\"", "-"));
        }
        // Ages outside 0 to 110 are replaced by 30.
        if (u.getAge() < 0 || u.getAge() > 110) {
            u.setAge(30);
        }
        editor.putString("Name", u.getName());
        editor.putString("Email", u.getEmail());
        editor.putString("Age", Integer.toString(u.getAge()));
        editor.putString("sl9", u.getSl9());
        editor.putString("Gender", u.getGender());
        editor.putBoolean("Anonym", u.isAnonymized());
        // Every added user gets a fresh random GUID, replacing any GUID already on u.
        u.setGuid(UUID.randomUUID().toString());
        editor.putString("GUID", u.getGuid());
        // The new user is written at index size and becomes selected: with 2 entries its keys are
        // "Name2" and so on, list_size becomes 3 and selected_user 2.
        editor.putInt("list_size", size + 1);
        editor.putInt("selected_user", size);
        editor.putString("Name" + size, u.getName());
        editor.putString("GUID" + size, u.getGuid());
        editor.putString("Email" + size, u.getEmail());
        editor.putString("Age" + size, Integer.toString(u.getAge()));
        editor.putString("sl9" + size, u.getSl9());
        editor.putString("Gender" + size, u.getGender());
        editor.putBoolean("Anonym" + size, u.isAnonymized());
        editor.commit();
        Log.d("STLOC-" + u.getName(), "USER - " + "Name" + size + " - " + u.getName());
        size++;
        selectedUser = u;
        list.add(selectedUser);
        logList();
    }

    /**
     * Overwrites the bare keys and the entry at the stored selected index with u's fields; the
     * GUID keys, the list and the selectedUser field are not touched.
     */
    public void updateUser(User u) {
        editor.putString("Name", u.getName());
        editor.putString("Email", u.getEmail());
        editor.putString("Age", Integer.toString(u.getAge()));
        editor.putString("sl9", u.getSl9());
        editor.putString("Gender", u.getGender());
        editor.putBoolean("Anonym", u.isAnonymized());
        editor.putString("Name" + getiSelectedUser(), u.getName());
        editor.putString("Email" + getiSelectedUser(), u.getEmail());
        editor.putString("Age" + getiSelectedUser(), Integer.toString(u.getAge()));
        editor.putString("sl9" + getiSelectedUser(), u.getSl9());
        editor.putString("Gender" + getiSelectedUser(), u.getGender());
        editor.putBoolean("Anonym" + getiSelectedUser(), u.isAnonymized());
        editor.commit();

    }

    public void removeSelectedUser() {
        // Size is re-read from preferences; with fewer than two entries nothing is removed, so at
        // least one profile remains.
        size = prefs.getInt("list_size", 0);
        if (size < 2) return;
        User[] users = new User[size];
        for (int i = 0; i < users.length; i++) {
            users[i] = getUser(i);
        }
        Log.d("STLOC-", "USER - selectedUser" + selectedUser + ", selected id = " + getiSelectedUser());
        // from the selected user on, shift every following entry one position down
        boolean begin = false;
        for (int i = 0; i < users.length; i++) {
            // The selected user is located by GUID, not by the stored index.
            if (users[i].getGuid().equals(selectedUser.getGuid())) begin = true;

            if (begin) {
                if (users.length - 1 > i) {
                    users[i] = users[i + 1];
                    // Values are read through prefs, which still hold the committed data while the
                    // puts are pending, so slot i+1 is read unchanged. Example: with 3 entries and
                    // index 1 selected, slot 1 takes slot 2's values and slot 2's keys are
                    // removed.
                    editor.putString("Name" + i, prefs.getString("Name" + (i + 1), "def" + i));
                    editor.putString("Email" + i, prefs.getString("Email" + (i + 1), "def" + i));
                    editor.putString("Age" + i, prefs.getString("Age" + (i + 1), i + ""));
                    editor.putString("GUID" + i, prefs.getString("GUID" + (i + 1), i + ""));
                    editor.putString("sl9" + i, prefs.getString("sl9" + (i + 1), i + ""));
                    editor.putString("Gender" + i, prefs.getString("Gender" + (i + 1), i + ""));
                    editor.putBoolean("Anonym" + i, prefs.getBoolean("Anonym" + (i + 1), false));
                } else {
                    editor.remove("Name" + i);
                    editor.remove("Email" + i);
                    editor.remove("Age" + i);
                    editor.remove("GUID" + i);
                    editor.remove("sl9" + i);
                    editor.remove("Gender" + i);
                    editor.remove("Anonym" + i);
                }
            }
        }
        editor.putInt("list_size", size - 1);
        editor.commit();
        size--;
        list = new ArrayList<>();
        // The list is rebuilt from the first size slots of the shifted array, leaving out the last
        // slot, and the first user then becomes selected.
        for (int i = 0; i < size; i++) {
            Log.d("STLOC-", "USER - after remove Name" + i + " = " + users[i].getName());
            list.add(users[i]);
        }
        selectUserToPreferences(0);
    }

    public ArrayList<User> getList() {
        return list;
    }

    public int getSize() {
        return size;
    }

    /**
     * Writes guid under both the indexed key and the bare GUID key in one commit.
     */
    public void setGuid(int index, String guid) {
        getUser(index).setGuid(guid);
        editor.putString("GUID" + index, guid);
        editor.putString("GUID", guid);
        editor.commit();
    }

    public void clearList() {
        // Removes the indexed keys for indices 0 to 9 and the bare copy, and sets selected_user to
        // -1; the size field and the in-memory list are not changed here.
        for (int i = 0; i < 10; i++) {
            editor.remove("Name" + i);
            editor.remove("Email" + i);
            editor.remove("Age" + i);
            editor.remove("GUID" + i);
            editor.remove("sl9" + i);
            editor.remove("Gender" + i);
            editor.remove("Anonym" + i);
        }
        editor.remove("Name");
        editor.remove("Email");
        editor.remove("Age");
        editor.remove("GUID");
        editor.remove("sl9");
        editor.remove("Gender");
        editor.remove("Anonym");
        editor.putInt("list_size", 0);
        editor.putInt("selected_user", -1);
        editor.commit();
    }

    /**
     * Returns 0 when the key is missing.
     */
    public int getiSelectedUser() {
        return prefs.getInt("selected_user", 0);
    }
}
