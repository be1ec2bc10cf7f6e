/*
 * Feeds a scrolling table from a two-dimensional array, showing element [row + 1][column + 1] in
 * each cell, so an index of -1 reads the array's first row or column. Every cell is a horizontal
 * layout holding a single text view, which lets one view type serve all cells. Each new layout
 * also gets a details button whose handler opens a popup built by showCustomDialog. The popup's
 * title is the cell's value and its body is a fixed placeholder.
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

public class MatrixTableHeaderAdapter<T> extends BaseTableAdapter {

	/**
	 * Every column is 60 dp wide and every row 32 dp high; the constructor converts both to
	 * pixels.
	 */
	private static final int WIDTH_DIP = 60;
	private static final int HEIGHT_DIP = 32;

	private final Context context;
	private final int height;
	private final int width;
	/**
	 * The count methods read this without a null check, so it must hold at least one row before
	 * the table asks for its size.
	 */
	private T[][] table;

	public MatrixTableHeaderAdapter(Context context) {
		this(context, null);
	}

	public MatrixTableHeaderAdapter(Context context, T[][] data) {
		this.context = context;
		final Resources resources = context.getResources();
		// At a screen density of 1.5, these become 90 and 48 pixels.
		width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH_DIP,resources.getDisplayMetrics()));
		height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT_DIP, resources.getDisplayMetrics()));
		setInformation(data);
	}

	public void setInformation(T[][] data) {

		this.table = data;
		
	}

	@Override
	public int getRowCount() {
		// Row 0 is not counted, so a 6-row array yields 5 rows.
		return table.length - 1;
	}

	@Override
	public int getColumnCount() {
		// Taken from row 0 only; 3 elements there yield 2 columns.
		return table[0].length -1;
	}


	@Override
	public View getView(final int row, final int column, View convertView, ViewGroup parent) {
		LinearLayout layout;


		if (null == convertView) {
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			TextView tView;

			tView = new TextView(context);
			tView.setGravity(Gravity.CENTER_VERTICAL);

			if (column %2 == 0) {
				tView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			} else {
				tView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}


            ImageButton iButton;
            iButton = new ImageButton(context);
            iButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            iButton.setBackgroundResource(R.drawable.button_transparent);
            iButton.setPadding(0,0,0,0);


            context.getResources().getDrawable(R.drawable.details);
            iButton.setImageResource(R.drawable.details);
            iButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // row and column are the values from the getView call that built this layout.
                    Log.i("STLOC-", "iButton click = "+ column + " row = " + row + ", text = " + table[row + 1][column + 1].toString());

                    showCustomDialog(table[row + 1][column + 1].toString(),"Description...", 0, R.drawable.button_transparent);
                }
            });


			// Cells in non-negative rows get blue text with 5 pixels of right padding; negative
			// rows get black text and no padding.
			int padding;
			if (row >=0) {
				padding = 5;
			}
			else {
				padding = 0;
			}

			// the button is never added, so the text view is always the only child
			if (row < 0) {
				tView.setTextColor(Color.BLACK);
				layout.addView(tView);
			}
			else {

				tView.setPadding(0, 0, padding, 0);
				tView.setTextColor(Color.BLUE);
				layout.addView(tView);

			}
		} else {
			// A reused layout already holds its text view; only the text and typeface are updated
			// below.
			layout = ((LinearLayout)convertView);
		}
		final TextView textView = (TextView)layout.getChildAt(0);

		// the first row and column of the table hold the headers
		if (table.length > row + 1 && table[row + 1].length > column + 1) {

			// A leading asterisk makes the cell bold and remains in the shown text; cell strings
			// must be non-empty because charAt(0) is read.
			if (table[row + 1][column + 1].toString().charAt(0) == '*') {
				textView.setTypeface(null, Typeface.BOLD);	
			}
			textView.setText(table[row + 1][column + 1].toString());
		}

		return layout;

	}


	/**
	 * Shows a popup titled butText with textDownload as its body. moreText is a string resource,
	 * and 0 leaves the layout's own text. image is a drawable id, and 0 keeps the layout's own
	 * icon.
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
		// Opens a fixed web page with an ACTION_VIEW intent, then closes the popup.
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

		dialog.show();
	}


	/**
	 * Width and height are the same for every column and row.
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
		// One type for all cells, matching the 1 from getViewTypeCount.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}


}
