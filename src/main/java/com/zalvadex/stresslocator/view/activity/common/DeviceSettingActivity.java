/*
 * Lets the user pick the current sensor source, either from a stored device list or from paired
 * Bluetooth devices. onCreate first brings the stored list up to date with createDeviceList, then
 * copies it into list and shows it through StableArrayAdapter. That adapter displays translated
 * labels but returns raw codes through getCodeItem. Picking a stored entry saves it as the current
 * device and closes the screen. Picking a paired device adds it through add and saves it, but the
 * screen stays open. All changes go through the shared SLSettingsModel and take effect on commit.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DeviceSettingActivity extends Activity {

    /**
     * Stored list layout version; createDeviceList rebuilds the stored list only when the saved
     * version is lower than this.
     */
    private static final int DEVICE_LIST_VERSION = 2;

    /**
     * Raw device codes backing adapter, in stored slot order; add appends to it and remove
     * replaces it.
     */
    private ArrayList<String> list;
    /**
     * Names of bonded Bluetooth devices that pass the name filter in onCreate.
     */
    private ArrayList<String> pairedList;

    private ListView listview;
    private ListView pairedListview;
    private TextView selectedDevice;
    protected LinearLayout infoMenu;

    private StableArrayAdapter adapter;
    private StableArrayAdapter pairedAdapter;
    private SLSettingsModel settings;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Maps a stored device code to its display label, some from resources and some literal. An
     * unknown code comes back unchanged, so a Bluetooth device name such as "MyOxi" shows as
     * "MyOxi". code must be non-null because equals is called on it.
     */
    public static String translate(Activity activity, String code) {
        if(code.equals("Microphone")) {
            return activity.getResources().getString(R.string.microphone);
        } else if(code.equals("Camera")) {
            return activity.getResources().getString(R.string.camera);
        } else if(code.equals("Gatt")) {
            return activity.getResources().getString(R.string.gatt);
        } else if(code.equals("Generator")) {
            return activity.getResources().getString(R.string.no_sensor);
        } else if(code.equals("usb")) {
            return "USB StressLocator";
        } else if(code.equals("ble")) {
            return activity.getResources().getString(R.string.pulse_oximeter);
        } else if(code.equals("silent")) {
            return "Off";
        } else if(code.equals("gong")) {
            return "Gong Alert";
        } else {
            return code;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_setting_activity);

        // Fills preferences that are not yet set from R.xml.preferences before the settings model
        // reads them.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        settings = SLSettingsModel.getInstance(PreferenceManager.getDefaultSharedPreferences(this));

        selectedDevice = (TextView) findViewById(R.id.selected_device);

        String value = settings.getDevice();

        selectedDevice.setText(DeviceSettingActivity.translate(this, value));

        // Writes the stored list from R.array.devices before it is read below, unless the stored
        // list already has the current version.
        createDeviceList();

        int size = settings.getDeviceListSize();
        final String[] values = new String[size];
        for (int i = 0; i < values.length; ++i) {
            Log.d("STLOC-", "Name" + i + " - " + size + " = " + settings.getDevice(i));
            values[i] = settings.getDevice(i);
        }

        // Copied into a mutable ArrayList because add later appends to the same list the adapter
        // shows.
        list = new ArrayList<>();
        for (int i = 0; i < values.length; ++i) {
            list.add(values[i]);
        }

        adapter = new StableArrayAdapter(this, R.layout.simple_list_item, list);
        listview = (ListView) findViewById(R.id.listView1);
        listview.setAdapter(adapter);

        // chose
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // getCodeItem gives the raw code; getItem would give the translated label, which
                // is the wrong value to store.
                final String item=adapter.getCodeItem(position);

                // show the selected device
                selectedDevice.setText(DeviceSettingActivity.translate(DeviceSettingActivity.this,item));
                settings.setDevice(item);
                settings.commit();

                Log.d("STLOC-BT", "click on device:" + settings.getDevice());

                // Choosing from the stored list ends the screen, unlike choosing a paired device.
                finish();
            }

        });

        //paried devices
        pairedList = new ArrayList<>();

        // This local shadows the field adapter only from here on; the listener above still refers
        // to the field. It is null on hardware without Bluetooth, which leaves pairedList empty.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            Log.d("STLOC-BT", "Checking if BT device paired");
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // PAIRING_NAME "*" accepts every bonded device. Otherwise only names equal to
                    // PAIRING_NAME or "StressLocator" are listed.
                    if (Global.PAIRING_NAME.equals("*") || Global.PAIRING_NAME.equals(device.getName()) || "StressLocator".equals(device.getName())) {
                        pairedList.add(device.getName());
                        Log.d("STLOC-BT", "Device MAC adress: " + device.getAddress());
                    }
                }
            }
        }
        pairedAdapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, pairedList);
        pairedListview = (ListView) findViewById(R.id.ListView2);
        pairedListview.setAdapter(pairedAdapter);


        // chose
        pairedListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                final String item=pairedAdapter.getCodeItem(position);
                // Appends the device to the stored list if it is new; the current device is then
                // set again and committed here.
                add(item);

                // show the selected device
                selectedDevice.setText(DeviceSettingActivity.translate(DeviceSettingActivity.this, item));
                settings.setDevice(item);
                settings.commit();

                Log.d("STLOC-BT", "click on device:" + settings.getDevice());
            }
        });
        CheckBox cb = (CheckBox) findViewById(R.id.quick_connect);
        cb.setChecked(settings.isQuickConnect());
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Each toggle is committed at once, so the setting persists even if the screen is
                // left without another action.
                settings.setQuickConnect(isChecked);
                settings.commit();
            }
        });
        cb.setChecked(settings.isQuickConnect());
        Log.d("STLOC-settings", "size = " + settings.getDeviceListSize());
    }


    /**
     * Rebuilds the stored list from R.array.devices and stamps it with DEVICE_LIST_VERSION, so
     * later launches skip the rebuild. index fills slots without gaps. For example, an array of
     * [Microphone, Camera, Gatt] on API 17 gives slot 0 Microphone, slot 1 Camera and size 2.
     * Slots at or beyond the new size are not cleared, but the size keeps them from being read.
     */
    private void createDeviceList() {
        int currentVersion = settings.getDeviceListVersion();
        Log.i("STLOC-", "createDeviceList currentVersion = " + currentVersion);
        // The check uses >=, so a stored version equal to or above this one is also left
        // untouched.
        if (currentVersion >= DEVICE_LIST_VERSION) {
            return;
        }

        String[] values = getResources().getStringArray(R.array.devices);
        int index = 0;
        List<String> devices = new ArrayList<String>(values.length);
        for (int i = 0; i < values.length; i++) {
            if (!devices.contains(values[i])) {
                // Gatt is only offered from API 18, the first level with Bluetooth LE GATT
                // support.
                if (values[i].equals("Gatt")) {
                    if (Build.VERSION.SDK_INT >= 18) {
                        Log.i("STLOC-", "device value [" + i + "] = " + values[i]);
                        settings.setDevice(index, values[i]);
                        index++;
                    }
                } else {
                    Log.i("STLOC-", "device value [" + i + "] = " + values[i]);
                    settings.setDevice(index, values[i]);
                    index++;
                }
            }
        }
        settings.setDeviceListSize(index);

        settings.setDeviceListVersion(DEVICE_LIST_VERSION);
        settings.commit();
    }

    private int getInitNumberOfDevice() {
        return (isGattPossible())?3:2;
    }

    private boolean isGattPossible() {
        if (Build.VERSION.SDK_INT >= 18) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes item the current device, then appends it to the stored list and the shown list unless
     * a stored slot already holds it. For example, with size 3 and a new item, size becomes 4 and
     * slot 3 holds the item. On the duplicate path nothing is committed here; the caller commits.
     */
    public void add(String item) {
        int size = settings.getDeviceListSize();

        // set for sure this is the current device
        settings.setDevice(item);

        // to avoid duplications
        int i = 0;
        for (i = 0; i < size; ++i) {
            if (settings.getDevice(i).equals(item)) {
                return;
            }
        }

        settings.setDeviceListSize(size + 1);
        settings.setDevice(size, item);
        selectedDevice.setText(DeviceSettingActivity.translate(this, item));
        list.add(item);
        adapter.notifyDataSetChanged();
        settings.commit();
    }

    public void onRemove(View v) {
        Log.d("STLOC-settings", "selected = " + selectedDevice.getText().toString());
        // Passes the displayed label, not a code, which is why remove compares against translated
        // values.
        remove(selectedDevice.getText().toString());
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * Removes the entry whose label matches the selected device's displayed text by shifting later
     * entries up one slot. Example: with [A, B, C] and B selected, slot 1 gets C, slot 2 is removed,
     * the size becomes 2 and the list reads [A, C]. At least two entries must stay, Camera and
     * Microphone are never removed, and nothing is removed when no label matches.
     */
    public void remove(String item) {
        int size = settings.getDeviceListSize();
        // The guards compare against translated labels because item is display text, not a code.
        if (size < 2 || item.equals(translate(this, "Camera")) || item.equals(translate(this, "Microphone"))) {
            return;
        }

        // values mirrors the stored slots after the shift, for rebuilding the shown list below.
        final String[] values = new String[size];
        int i = 0;
        boolean isBelow = false;
        for (i = 0; i < values.length; ++i) {
            values[i] = settings.getDevice(i);
            // Once a match is found, isBelow stays true, so every later slot takes the value of
            // the slot after it.
            if (translate(this, values[i]).equals(item)) {
                isBelow = true;
            }
            if (isBelow) {
                if (values.length - 1 > i) {
                    values[i] = settings.getDevice(i + 1);
                    settings.setDevice(i, settings.getDevice(i + 1));
                } else {
                    // The final slot is dropped because its value has already moved up one place.
                    settings.removeDevice(i);
                }
            }
        }
        // No label matched, so no slot was written and the stored list is unchanged.
        if (!isBelow) {
            return;
        }
        // shrink the list and reset to the default device
        settings.setDeviceListSize(size - 1);
        // The current device is reset to the default even when the removed entry was not the
        // current one.
        settings.setDevice(SLSettingsModel.DEVICE_DEFAULT);
        selectedDevice.setText(translate(this, SLSettingsModel.DEVICE_DEFAULT));
        settings.commit();

        // list of all items
        list = new ArrayList<>();
        // Only the first values.length - 1 entries are used; the last array entry still holds the
        // old final value.
        for (i = 0; i < values.length - 1; ++i) {
            Log.d("STLOC-", "after remove Name" + i + " = " + values[i]);
            list.add(values[i]);
        }

        // A fresh adapter is built so its id map matches the shortened list.
        adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
        listview.setAdapter(adapter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only logs the result code to standard output; no state changes.
        System.out.println("result" + resultCode);
        if (resultCode == RESULT_OK)
            System.out.println(R.string.ok);
        if (resultCode == RESULT_CANCELED)
            System.out.println("NO");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with the menu left empty.
        return true;
    }


    /**
     * Holds raw device codes but shows translated labels: ArrayAdapter's default view renders
     * getItem, which is overridden to translate. Item ids come from a code-to-position map built
     * once in the constructor.
     */
    class StableArrayAdapter extends ArrayAdapter<String> {

        /**
         * Code-to-position map; when the same code appears twice, the later position overwrites
         * the earlier one.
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
            // Returns 0 when the looked-up value is not a key in mIdMap.
            String item = getItem(position);
            if (mIdMap == null) {
                return 0;
            }
            if (!mIdMap.containsKey(item)) {
                return 0;
            }
            return mIdMap.get(item);
        }

        @Override
        public String getItem(int position) {
            return DeviceSettingActivity.translate(DeviceSettingActivity.this,super.getItem(position));
        }

        /**
         * Returns the untranslated code, which is what must be stored in settings.
         */
        public String getCodeItem(int position) {
            return super.getItem(position);
        }
        @Override
        public boolean hasStableIds() {
            // Tells the ListView that getItemId values identify items across data changes.
            return true;
        }
    }

}
