/*
 * Dialog offering 52 week-of-year buttons near the top of the screen, preselecting the week that
 * contains the given date and storing the touched week in the public mSelected index, where 0
 * means week 1. Buttons are found by resource names item01 to item52, and each button's label is
 * its week number, which the touch handler parses back into the index. On touch down the previous
 * button is reset and the new one highlighted; on touch up the dialog closes.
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

public class WeekPicker extends Dialog {
	private Context mContext = null;
	
	/**
	 * Zero-based week index, so week 11 is stored as 10.
	 */
	public int mSelected = 0;
	
	public WeekPicker(Context context, int y, GlobalContext.Date date) {
		super(context, R.style.ThemeDialogCustom);
		this.mContext = context;
		WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
		wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		wmlp.x = 0;
		// The window sits at the top center, y pixels down from the top.
		wmlp.y = y;
		this.setContentView(R.layout.week_picker);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		Calendar c = Calendar.getInstance();
		// Builds the date from the year offset and the 1-based month; month 0 or less is treated
		// as the first month, while the day is passed through as given.
		c.set(2000 + date.year, (date.month > 0)? date.month - 1: 0, date.day);

        int MAX_WEEKS = 52;
		// WEEK_OF_YEAR follows the default locale's first-weekday and minimal-days rules, so one
		// date can fall in different weeks per locale. A result of 53 gives index 52, which the
		// loop below never reaches, so no button is highlighted.
		mSelected = (c.get(Calendar.WEEK_OF_YEAR) > 0)? c.get(Calendar.WEEK_OF_YEAR) - 1: 0;
		for (int i = 0; i < MAX_WEEKS; i++) {
	        // For i = 0 the name is item01; the English locale keeps the digits ASCII.
	        int btnId = context.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", i + 1), "id", context.getPackageName());
	        Button btn = (Button)this.findViewById(btnId);
	        if (null != btn) {
            	// The label doubles as the stored value, since the touch handler reads it back to
            	// get the index.
            	btn.setText(Integer.toString(i + 1));
	        	btn.setOnTouchListener(new View.OnTouchListener(){
	                public boolean onTouch(View v, MotionEvent event){
	                    switch(event.getAction()){
	                    	case MotionEvent.ACTION_DOWN:
	                    		{
		                    		Button btnSel = (Button)v;
	            		        	// Unhighlight the old week first so only one button looks
	            		        	// selected.
	            		        	setBtn(mSelected);
                            		// A label of 11 becomes index 10.
                            		mSelected = Integer.parseInt(btnSel.getText().toString()) - 1;
	                                setBtnHi(mSelected);
	                    		}
	                    		break;
	                    	case MotionEvent.ACTION_UP:
	                        	dismiss();
	                    		break;
	                    }
	                    // Returning false lets the button still run its own touch handling.
	                    return false;
	                }
	            });

	        	// Preselects the week computed from the date.
	        	if (mSelected == i) {
	        		setBtnHi(i);
	        	}
	        }
		}
		
    	TextView titleYear = (TextView)this.findViewById(R.id.titleYear);
    	// Year offset from 2000, so 15 shows as 2015.
    	titleYear.setText(String.format("%04d", 2000 + date.year));

    	TextView titleDate = (TextView)this.findViewById(R.id.titleDate);
    	// The title is the week-record string followed by the 1-based week, so index 10 shows 11.
    	titleDate.setText(context.getResources().getString(R.string.weekRecord) + " " + Integer.toString(mSelected + 1));
	}

	/**
	 * Selected look: white text, cyan fill, large bold text; nothing happens if the id finds no
	 * button.
	 */
	private void setBtnHi(int i) {
		int btnId = mContext.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", i + 1), "id", mContext.getPackageName());
        Button btn = (Button)this.findViewById(btnId);
        if (null != btn) {
	    	btn.setTextColor(mContext.getResources().getColor(R.color.white));
	    	btn.setBackgroundColor(mContext.getResources().getColor(R.color.cyan));
	    	btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.day_picker_item_text_size_large));
	    	btn.setTypeface(Typeface.DEFAULT_BOLD);
        }
	}
	
	/**
	 * Unselected look restoring the dark text, rectangle background, padding and normal text size.
	 */
	private void setBtn(int i) {
		int btnId = mContext.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", i + 1), "id", mContext.getPackageName());
        Button btn = (Button)this.findViewById(btnId);
        if (null != btn) {
        	btn.setTextColor(mContext.getResources().getColor(R.color.dark88));
	    	btn.setBackground(mContext.getResources().getDrawable(R.drawable.picker_item_rect));
	        btn.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.day_picker_item_text_padding_left), 
	        		mContext.getResources().getDimensionPixelSize(R.dimen.day_picker_item_text_padding_top), 0, 0);
	    	btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.day_picker_item_text_size));
	    	btn.setTypeface(Typeface.DEFAULT);
        }
	}
}
