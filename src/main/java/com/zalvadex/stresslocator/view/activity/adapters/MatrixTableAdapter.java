/*
 * Feeds a scrolling table from a two-dimensional array, showing element [row + 1][column + 1] in
 * each cell, so an index of -1 reads the array's first row or column. Even columns get a single
 * black text view, and odd columns get a details button followed by blue text; the two layouts
 * have separate view types. Tapping a button cuts the neighbouring text at its first space, maps
 * that key to a description string in getDesc and shows it in a popup built by showCustomDialog.
 */
package com.zalvadex.stresslocator.view.activity.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

public class MatrixTableAdapter<T> extends BaseTableAdapter {

	/**
	 * Every column is 60 dp wide and every row 32 dp high; the constructor converts both to pixels
	 * once.
	 */
	private static final int WIDTH_DIP = 60;
	private static final int HEIGHT_DIP = 32;

	private final Context context;
	private final int height;
	private final int width;
	/**
	 * May be null, in which case the table reports no rows or columns; the column count comes from
	 * row 0 alone.
	 */
	private T[][] table;

	public MatrixTableAdapter(Context context) {
		this(context, null);
	}

	public MatrixTableAdapter(Context context, T[][] data) {
		this.context = context;
		final Resources resources = context.getResources();
		// applyDimension multiplies by the screen density: at 2.0, 60 dp becomes 120 pixels and 32
		// dp becomes 64.
		width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH_DIP,resources.getDisplayMetrics()));
		height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT_DIP, resources.getDisplayMetrics()));
		setInformation(data);
	}

	/**
	 * Only replaces the array reference; no change notification is sent from here.
	 */
	public void setInformation(T[][] data) {

		this.table = data;
		
	}

	@Override
	public int getRowCount() {
		if (table == null )return 0;
		// Row 0 of the array is not counted, so a 4-row array yields 3 rows.
		return table.length - 1;
	}

	@Override
	public int getColumnCount() {
		if (table == null )return 0;
		// Likewise, a row 0 of 5 elements yields 4 columns.
		return table[0].length -1;
	}


	@Override
	public View getView(final int row, final int column, View convertView, ViewGroup parent) {
		LinearLayout layout;


		// A layout is built only when none is offered for reuse; a reused one already has the
		// children for its column kind.
		if (null == convertView) {
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			TextView tView;

			tView = new TextView(context);
			tView.setGravity(Gravity.CENTER_VERTICAL);

			// Odd-column text fills the space left after the button; even-column text just wraps
			// its content.
			if (column %2 == 0) {
				tView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			} else {
				tView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}


            // A button is made for each new layout but is attached only in odd columns.
            ImageButton iButton;
            iButton = new ImageButton(context);
            iButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            iButton.setBackgroundResource(R.drawable.button_transparent);
            iButton.setPadding(0,0,0,0);
            context.getResources().getDrawable(R.drawable.details);
            iButton.setImageResource(R.drawable.details);
            iButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // A recycled layout shows another cell than the one it was built for, so the
                    // text is read from the text view beside the button. A cell like "LF/HF 2.1"
                    // gives the key "LF/HF"; a cell without a space is its own key.
                    String text = ((TextView) ((ViewGroup) v.getParent()).getChildAt(1)).getText().toString();
                    Log.i("STLOC-", "iButton click, text = " + text);
                                // the description is looked up by the cell text up to the first space
                                showCustomDialog(text, getDesc(text.indexOf(" ") < 0 ? text : text.substring(0, text.indexOf(" "))), 0, R.drawable.button_transparent);
                        }
            });
            // When the package name contains "trial", the button is set to GONE, so it takes no
            // space and the text moves left.
            if (context.getPackageName().contains("trial"))
            {
                iButton.setVisibility(View.GONE);
            }


			// Odd-column text keeps 5 pixels clear at its right edge.
			int padding = 5;

			if (column % 2 == 0) {
				tView.setTextColor(Color.BLACK);
				layout.addView(tView);	
			}
			else {

				tView.setPadding(0, 0, padding, 0);
				tView.setTextColor(Color.BLUE);
                layout.addView(iButton);
				layout.addView(tView);

			}
		} else {
			layout = ((LinearLayout)convertView);
		}

		// in odd columns the text view follows the details button
		final TextView textView = (TextView)layout.getChildAt(column % 2 == 0 ? 0 : 1 );

		// the first row and column of the table hold the headers
		if (table.length > row + 1 && table[row + 1].length > column + 1) {

			// A leading asterisk makes the cell bold and stays in the shown text; cell strings
			// must be non-empty because charAt(0) is read.
			if (table[row + 1][column + 1].toString().charAt(0) == '*') {
				textView.setTypeface(null, Typeface.BOLD);	
			}
			textView.setText(table[row + 1][column + 1].toString());
		}

		return layout;

	}

	// the order matters: "LF/" and "VLF" have to be matched before "LF"
	private String getDesc( String test) {
		if (test.contains("SDNN"))
			return getResources().getString(R.string.desc_SDNN);
		if (test.contains("HR"))
			return getResources().getString(R.string.desc_HR);
		if (test.contains("TP"))
			return getResources().getString(R.string.desc_TP);
		if (test.contains("LF/"))
			return getResources().getString(R.string.desc_LFHF);
		if (test.contains("EI"))
			return getResources().getString(R.string.desc_EI);
		if (test.contains("RI"))
			return getResources().getString(R.string.desc_RI);
		if (test.contains("SpO2"))
			return getResources().getString(R.string.desc_SPO2);
		if (test.contains("VLF"))
			return getResources().getString(R.string.desc_VLF);
		if (test.contains("LF"))
			return getResources().getString(R.string.desc_LF);
		if (test.contains("HF"))
			return getResources().getString(R.string.desc_HF);
		if (test.contains("MF"))
			return getResources().getString(R.string.desc_MFRF);
		// A key that matches no pattern, such as "pNN50", is shown as its own description.
		return test;
	}

	private Resources getResources() {
		return context.getResources();
	}

	/**
	 * Shows a popup titled butText with textDownload as its body. moreText is a string resource
	 * shown by the More button, and 0 hides that button. image is a drawable id, and 0 keeps the
	 * layout's own icon.
	 */
	private void showCustomDialog(String butText, String textDownload, int moreText, int image)
	{

		final Dialog dialog = new Dialog(context, R.style.popup_theme);
		dialog.setContentView(R.layout.charts_dialog_universal);
		dialog.setTitle(butText);

		TextView downloadText = (TextView) dialog.findViewById(R.id.textDownload);
		if (textDownload != null)
			downloadText.setText(textDownload);

		final TextView more_text = (TextView) dialog.findViewById(R.id.more_text);
		if (moreText != 0)
			more_text.setText(moreText);
		// The extra text, the advertisement and the shop button start hidden; pressing More
		// reveals them together and then hides More itself.
		more_text.setVisibility(View.GONE);


		downloadText.setTextColor(0xFFFFFFFF);

		ImageView  icon = (ImageView) dialog.findViewById(R.id.image);
		if (image != 0)
			icon.setImageResource(image);

		Button buttonOK = (Button) dialog.findViewById(R.id.DialogButtonOK);
		buttonOK.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		final Button buttonEshop = (Button) dialog.findViewById(R.id.DialogButtonEshop);
		buttonEshop.setVisibility(View.GONE);
		// Opens a fixed web page through an ACTION_VIEW intent, then closes the popup.
		buttonEshop.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.shop.example/shop/home/product.html"));
				context.startActivity(i);
				dialog.dismiss();
			}
		});

		final TextView advertisement_text = (TextView) dialog.findViewById(R.id.text_advertisement);
		advertisement_text.setText(R.string.advertisement);
		advertisement_text.setVisibility(View.GONE);

		final Button buttonMore  = (Button) dialog.findViewById(R.id.DialogButtonMore);
		buttonMore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				buttonEshop.setVisibility(View.VISIBLE);
				more_text.setVisibility(View.VISIBLE);
				advertisement_text.setVisibility(View.VISIBLE);
				buttonMore.setVisibility(View.GONE);
			}
		});
		if (moreText == 0)
		{
			buttonMore.setVisibility(View.GONE);
		}

		dialog.show();
	}


	/**
	 * Every column has the same width and every row the same height; the index arguments are
	 * ignored.
	 */
	@Override
	public int getWidth(int column) {
		return width;
	}

	@Override
	public int getHeight(int row) {
		return height;
	}

	@Override
	public int getItemViewType(int row, int column) {
		// Even columns hold one text view and odd ones a details button before it, so a recycled
		// layout comes back only for a column of its own kind.
		return column % 2 == 0 ? 0 : 1;
	}

	/**
	 * Two types, matching the 0 and 1 returned by getItemViewType.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
