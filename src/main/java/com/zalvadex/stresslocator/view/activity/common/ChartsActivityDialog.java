/*
 * Wires the info buttons in a host activity's layout to popup dialogs that explain each chart or
 * index. Although it extends Activity, it is constructed directly with a host activity. It uses
 * that host for view lookups, dialog creation and launching intents, and refresh rebinds
 * everything to a new host. Each dialog starts with its extra text, shop button and advertisement
 * hidden; the More button reveals them. showOximeterDisconnected warns the user and can leave the
 * screen through the host's back handling.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.experts.ChartsActivityExperts;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

public class ChartsActivityDialog extends Activity{
	private Activity activity;
	private Button concentrationIndexButton, relaxationIndexButton, physicalStressButton;
    private Button concentrationIndexButtonExercise, relaxationIndexButtonExercise;
	private ImageButton plethysmogramButton, hrvButton, psdButton, pulseButton;
	private Button ansButton;
	/**
	 * Static, so it is shared by every instance. Each refresh overwrites it, and dialogs always
	 * open on the most recently refreshed host.
	 */
	private static Context context;
	private SharedPreferences prefs;
    
    public ChartsActivityDialog(Activity context) {

        // With readAgain false, defaults from the preferences XML are applied only if they have
        // not been applied before, so values the user has already saved stay as they are.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit();
        refresh(context);
	}
    
    /**
     * A value of 0 for text, moreText or imgId leaves that view's content as the layout defines
     * it. For example, the physical stress dialog passes 0 for moreText, so More reveals the
     * layout's own text.
     */
    private void showCustomDialog(String title, int text, int moreText, int imgId) {
		// custom dialog
    	final Dialog dialog = new Dialog(context, R.style.popup_theme);
    	dialog.setContentView(R.layout.charts_dialog_universal);
    	dialog.setTitle(title);
    	
    	// set the custom dialog text
    	TextView textDownload = (TextView) dialog
    			.findViewById(R.id.textDownload);

    	if(text!=0)
    	textDownload.setText(text);
    	
    	final TextView more_text = (TextView) dialog
			.findViewById(R.id.more_text);

		if(moreText!=0)
    	more_text.setText(moreText);
		// Hidden even when moreText was set; only the More button shows it.
		more_text.setVisibility(View.GONE);

    	textDownload.setTextColor(Color.WHITE);   	
    	ImageView imageDownload = (ImageView) dialog.findViewById(R.id.image);
    	if(imgId!=0)
    	imageDownload.setImageResource(imgId);
    	
    	// if button is clicked, close the custom dialog
    	Button dialogButtonOK = (Button) dialog.findViewById(R.id.DialogButtonOK);
    	dialogButtonOK.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
    		}
    	});
		// Add call to the activity
		final Button buttonEshop = (Button) dialog.findViewById(R.id.DialogButtonEshop);
		// The shop button starts hidden and becomes visible only after More is pressed.
		buttonEshop.setVisibility(View.GONE);
			buttonEshop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.eshop.example/shop/home/10-stresslocator-oxi.html"));
					// Launched through the host activity so the browser opens from the host's
					// task.
					activity.startActivity(intent);
					dialog.dismiss();
				}
			});

        final TextView advertisement_text = (TextView) dialog.findViewById(R.id.text_advertisement);
        advertisement_text.setText(R.string.advertisement);
        advertisement_text.setVisibility(View.GONE);

		final Button buttonMore = (Button) dialog.findViewById(R.id.DialogButtonMore);
		buttonMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reveals the three hidden views and hides itself. This cannot be undone within
				// one dialog, but each call opens a fresh dialog.
				buttonEshop.setVisibility(View.VISIBLE);
				more_text.setVisibility(View.VISIBLE);
                advertisement_text.setVisibility(View.VISIBLE);
				buttonMore.setVisibility(View.GONE);
			}
		});

    	dialog.show();
	}

    /**
     * Follows the same More/shop pattern as showCustomDialog, but uses a fixed layout with no
     * text, image or extra-text view to fill.
     */
    private void showAnsDialog() {
            // custom dialog
        final Dialog dialog = new Dialog(context, R.style.popup_theme);
        dialog.setContentView(R.layout.charts_dialog_ans_info);
        dialog.setTitle("ANS balance");

        // if button is clicked, close the custom dialog
        Button dialogButtonOK = (Button) dialog.findViewById(R.id.DialogButtonOK);
        dialogButtonOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Add call to the activity
        final Button buttonEshop = (Button) dialog.findViewById(R.id.DialogButtonEshop);
        buttonEshop.setVisibility(View.GONE);
        buttonEshop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.eshop.example/shop/home/10-stresslocator-oxi.html"));
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });

        final TextView advertisement_text = (TextView) dialog.findViewById(R.id.text_advertisement);
        advertisement_text.setText(R.string.advertisement);
        advertisement_text.setVisibility(View.GONE);

        final Button buttonMore = (Button) dialog.findViewById(R.id.DialogButtonMore);
        buttonMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonEshop.setVisibility(View.VISIBLE);
                advertisement_text.setVisibility(View.VISIBLE);
                buttonMore.setVisibility(View.GONE);
            }
        });

        dialog.show();
    }
    
    /**
     * Public so the host can call it when the oximeter connection drops.
     */
    public void showOximeterDisconnected()
	{
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.charts_dialog_oxi_disconnected);
		dialog.setTitle("Warning");
		Button dialogButtonEXIT = (Button) dialog
				.findViewById(R.id.DialogButtonEXIT);
		// EXIT casts the host to ChartsActivityExperts, so that button works only while the host
		// is that class; any other host throws ClassCastException on the cast.
		dialogButtonEXIT.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				((ChartsActivityExperts)activity).onBackPressed();
			}
		});
		Button dialogButtonOK = (Button) dialog.findViewById(R.id.DialogButtonOK);
		dialogButtonOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

    /**
     * Rebinds to a new host. Any lookup returns null when that host's layout lacks the button, so
     * every listener is attached behind a null check.
     */
    public void refresh(Activity context) {
        this.activity = context;
		SLSettingsModel.getInstance(PreferenceManager.getDefaultSharedPreferences(activity));
		
		// Updates the static context that every dialog constructor in this class uses.
		ChartsActivityDialog.context = context;
		concentrationIndexButton = (Button) activity.findViewById(R.id.ButtonInfoConcentrationIndex);
		relaxationIndexButton =  (Button) activity.findViewById(R.id.ButtonInfoRelaxationIndex);
		physicalStressButton = (Button) activity.findViewById(R.id.ButtonInfoPhysicalStress);
        concentrationIndexButtonExercise = (Button) activity.findViewById(R.id.ButtonInfoConcentrationIndexExercise);
        relaxationIndexButtonExercise =  (Button) activity.findViewById(R.id.ButtonInfoRelaxationIndexExercise);
		plethysmogramButton = (ImageButton) activity.findViewById(R.id.imageButtonInfoPleth);
         ansButton = (Button) activity.findViewById(R.id.ButtonInfoAns);
        prefs.getBoolean("skip_first_info", false);
        // physical stress
		if(physicalStressButton!=null) {
			physicalStressButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showCustomDialog("Physical Index",
							R.string.physical_stress_info, 0,
							R.drawable.physical_stress);				
				}
			});
		}
		
		// relaxation index
		OnClickListener relaxationIndexListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCustomDialog("Relaxation Index",
						R.string.relaxation_index,
						R.string.relaxation_index_info,
						R.drawable.rel_index);				
			}
		};
        // One listener serves both the normal and the exercise relaxation buttons, so both open
        // the same dialog.
        if (relaxationIndexButton != null) relaxationIndexButton.setOnClickListener(relaxationIndexListener);
        if (relaxationIndexButtonExercise != null) relaxationIndexButtonExercise.setOnClickListener(relaxationIndexListener);

		// concentration index
		OnClickListener concentrationIndexListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCustomDialog("Concentration Index",
						R.string.concentration_index,
						R.string.concentration_index_info,
						R.drawable.con_index);			
			}
		};
        // Likewise, one concentration listener serves both variants of the button.
        if (concentrationIndexButton != null) concentrationIndexButton.setOnClickListener(concentrationIndexListener);
        if (concentrationIndexButtonExercise != null) concentrationIndexButtonExercise.setOnClickListener(concentrationIndexListener);

		// plethysmogram
		if(plethysmogramButton!=null) {
			plethysmogramButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					showCustomDialog("Plethysmogram", R.string.plethysmogram,
							R.string.plethysmogram_info,
							R.drawable.plethysmogram);
				}
			});
		}

        // ans balance
        if(ansButton!=null) {
            ansButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    showAnsDialog();
                }
            });
        }
		
		
		// The chart buttons are looked up after the index buttons but follow the same rule: they
		// are wired only when present in the host layout.
		hrvButton = (ImageButton) activity.findViewById(R.id.ImageButtoninfoHrv);
		
		psdButton = (ImageButton) activity.findViewById(R.id.ImageButtonInfoPsd);

		pulseButton = (ImageButton) activity.findViewById(R.id.ImageButtoninfoPulse);
		if(pulseButton!=null) {
			pulseButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showCustomDialog("Pulse chart",R.string.pulse_chart_info,0,R.drawable.pulsechart);
				}
			});
		}
		
		if(hrvButton!=null)
		{
			hrvButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showCustomDialog("Hrv chart", R.string.hrv_chart_info,0,R.drawable.hrvchart);
				}
			});
		}
		
		if(psdButton!=null) {
		psdButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCustomDialog("Power spectral density", R.string.psd_chart_info,0,R.drawable.psdchart);
			}
		});
		}
    }
}
