/*
 * Shows a month of day buttons for the given date in a dialog placed at vertical offset py, and
 * lets the user pick one day. The constructor finds the weekday of the 1st and the month length.
 * It picks a taller layout when the grid needs more than 35 cells, then labels, enables and wires
 * one button per day. A touch-down moves the highlight from the old day to the touched one through
 * setBtn and setBtnHi, and a touch-up dismisses the dialog. mSelected then holds the zero-based
 * chosen day, and mOffset maps each day to its cell.
 */
package com.qualaro.myvapors;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class DayPicker extends Dialog
{
	/**
	 * Zero-based day of the month, e.g. day 15 is stored as 14.
	 */
	public int mSelected = 0;
	/**
	 * Empty cells before day 1, from DAY_OF_WEEK (Sunday = 1): a month starting on Sunday gives 0,
	 * on Saturday gives 6.
	 */
	public int mOffset = 0;

	private Context mContext;

	public DayPicker(Context context, int py, GlobalContext.Date date) 
	{
		super(context, R.style.ThemeDialogCustom);
		mContext = context;
		
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 0;   //x position
        wmlp.y = py;   //y position
		
    	Calendar c = Calendar.getInstance();
    	
    	// The year is held as an offset from 2000 and the month as 1-based, and a month of 0 falls
    	// back to January.
    	c.set(2000+date.year, date.month > 0 ? date.month-1 : 0, 1);
    	mOffset = c.get(Calendar.DAY_OF_WEEK)-1;
    	
    	c.clear();
    	c.set(2000+date.year, date.month > 0 ? date.month-1 : 0, 1);
    	// Days in the month, e.g. 29 for February 2024.
    	int total = c.getActualMaximum(Calendar.DAY_OF_MONTH); 
		
		// 35 cells is five rows of seven; a month starting on Saturday (offset 6) with 31 days
		// needs 37 cells, so it gets day_picker1.
		setContentView(mOffset+total > 35 ? R.layout.day_picker1 : R.layout.day_picker);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		mSelected = date.day > 0 ? date.day-1 : 0;
		
		for (int i = 0; i < total; i++)
		{
			// Day i+1 sits in cell item(i+1+mOffset), e.g. offset 3 puts day 1 in item04; an id
			// missing from the layout yields no view and is skipped.
			int id = context.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", i+1+mOffset), "id", context.getPackageName());
			Button btn = (Button)findViewById(id);
			if (btn != null)
			{
				btn.setText(Integer.toString(i+1));
				btn.setEnabled(true);
				
				btn.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						switch (event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
							Button btnSel = (Button)v;
							// Restore the old day's normal look, then read the new zero-based
							// index back from the button's label.
							setBtn(mSelected);
							mSelected = Integer.parseInt(btnSel.getText().toString())-1;
							setBtnHi(mSelected);
							break;
						case MotionEvent.ACTION_UP:
							dismiss();
							break;
						}
						// Returning false lets the button's own press handling go on as well.
						return false;
					}
				});
				
				// Only a day inside the month gets the initial highlight.
				if (mSelected == i)
				{
					setBtnHi(i);
				}
			}
		}
		
		TextView titleYear = (TextView)findViewById(R.id.titleYear);
		titleYear.setText(String.format("%04d", 2000+date.year));
		
		TextView titleDate = (TextView)findViewById(R.id.titleDate);
		// The month name is indexed the same 1-based way as the calendar above.
		titleDate.setText(context.getResources().getStringArray(R.array.month_long_arrays)[date.month > 0 ? date.month-1 : 0] + " " + Integer.toString(date.day));
	}
	
	/**
	 * Gives the button of zero-based day i the selected look: white bold large text on cyan.
	 */
	private void setBtnHi(int i)
	{
		int id = mContext.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", i+1+mOffset), "id", mContext.getPackageName());
		
		Button btn = (Button)findViewById(id);
		if (btn != null)
		{
			btn.setTextColor(mContext.getResources().getColor(R.color.white));
			btn.setBackgroundColor(mContext.getResources().getColor(R.color.cyan));
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.day_picker_item_text_size_large));
			btn.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}
	
	/**
	 * Gives the button of zero-based day i back its normal look, with the item drawable, left and
	 * top padding and regular text.
	 */
	private void setBtn(int i)
	{
		int id = mContext.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", i+1+mOffset), "id", mContext.getPackageName());
		
		Button btn = (Button)findViewById(id);
		if (btn != null)
		{
			btn.setTextColor(mContext.getResources().getColor(R.color.dark88));
			btn.setBackground(mContext.getResources().getDrawable(R.drawable.picker_item_rect));
			btn.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.day_picker_item_text_padding_left), 
					mContext.getResources().getDimensionPixelSize(R.dimen.day_picker_item_text_padding_top), 0, 0);	
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.day_picker_item_text_size));
			btn.setTypeface(Typeface.DEFAULT);
		}
	}

}
