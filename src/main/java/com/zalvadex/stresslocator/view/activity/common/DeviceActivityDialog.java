/*
 * Shows a dialog offering a Bluetooth oximeter for purchase. Its OK button only dismisses the
 * dialog. Its shop button opens the shop page through buyIntent and then dismisses the dialog.
 * buyIntent can also be called on its own.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;

public class DeviceActivityDialog {

    public static void howPairDeviceDialog(Activity activity) {
    }

    public static void buyOximeter(Activity activity) {
        // Declared final so both anonymous click listeners below can capture and dismiss the same
        // dialog.
        final Dialog dialog = new Dialog(activity);

        dialog.setContentView(R.layout.charts_dialog_buyoxi);
        dialog.setTitle("Buy bluetooth oximeter");

        Button button = (Button) dialog.findViewById(R.id.DialogButtonOK);
        // if button is clicked, close the custom dialog
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The button variable is reused for the second button; the listener already attached to
        // the OK button stays in place.
        button = (Button) dialog.findViewById(R.id.DialogButtonEshop);
        // if button is clicked, open the shop and close the custom dialog
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceActivityDialog.buyIntent(activity);
                dialog.dismiss();
            }
        });
        dialog.show();

    }
    public static void buyIntent(Activity activity) {
        String shop_url=activity.getString(R.string.shop_url);
        // Builds the address by plain concatenation: the shop_url string resource, then
        // "?strpackage=", then Global.strpackage.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shop_url+"?strpackage="+Global.strpackage));
        activity.startActivity(browserIntent);
    }

}
