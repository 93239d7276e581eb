/*
 * Dialog that reuses the month-picker layout to offer twelve year buttons labelled 2014 to 2025
 * and stores the touched year in the public mSelected index, where 0 means 2014. The starting
 * index comes from the date's year offset from 2000 and is clamped to the last button. Buttons are
 * found by the names item01 to item12; touch down moves the highlight from the old selection to
 * the new one and touch up dismisses the dialog.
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

import java.util.Locale;

public class YearPicker extends Dialog {
	private Context mContext = null;
	
	/**
	 * Index counted from 2014, so 3 means 2017.
	 */
	public int mSelected = 0;
	
	public YearPicker(Context context, int y, GlobalContext.Date date) {
		super(context, R.style.ThemeDialogCustom);
		this.mContext = context;
		WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
		wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		wmlp.x = 0;
		wmlp.y = y;
		// The month layout supplies the twelve slots, item01 to item12, that the year buttons
		// fill.
		this.setContentView(R.layout.month_picker);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        int MAX_YEARS = 12;
		// Offset 15, the year 2015, gives index 1; any offset of 14 or below gives 0, the year
		// 2014.
		mSelected = (date.year > 14)? date.year - 14: 0;
		// Clamps to the last button: offset 30 would give 16 and becomes 11, the year 2025.
		if (mSelected + 1 > MAX_YEARS) mSelected = MAX_YEARS - 1;
		for (int i = 0; i < MAX_YEARS; i++) {
	        int btnId = context.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", i + 1), "id", context.getPackageName());
	        Button btn = (Button)this.findViewById(btnId);
	        if (null != btn) {
            	// The label is the full year, and the handler subtracts 2014 from it to get the
            	// index back.
            	btn.setText(Integer.toString(i + 2014));
	        	btn.setOnTouchListener(new View.OnTouchListener(){
	                public boolean onTouch(View v, MotionEvent event){
	                    switch(event.getAction()){
	                    	case MotionEvent.ACTION_DOWN:
	                    		{
		                    		Button btnSel = (Button)v;
	            		        	// Clear the old highlight before the index changes.
	            		        	setBtn(mSelected);
                            		// A label of 2017 becomes index 3.
                            		mSelected = Integer.parseInt(btnSel.getText().toString()) - 2014;
	                                setBtnHi(mSelected);
	                    		}
	                    		break;
	                    	case MotionEvent.ACTION_UP:
	                        	dismiss();
	                    		break;
	                    }
	                    // Returning false keeps the button's own touch handling running.
	                    return false;
	                }
	            });

	        	if (mSelected == i) {
	        		setBtnHi(i);
	        	}
	        }
		}
		
    	TextView titleYear = (TextView)this.findViewById(R.id.titleYear);
    	// Shows the date's own year even when the index was clamped, so offset 30 shows 2030 while
    	// the 2025 button is highlighted.
    	titleYear.setText(String.format("%04d", 2000 + date.year));
	}

	/**
	 * Selected look: white on cyan with large bold text.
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
	 * Unselected look: dark text, rectangle background, padding and normal text size.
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
