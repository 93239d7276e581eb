/*
 * Dialog that shows twelve month buttons near the top of the screen and records the touched month
 * in the public mSelected index, 0 for the first month through 11 for the last. Buttons are found
 * by the resource names item01 to item12, so the layout must use those ids; any that are missing
 * are skipped. Touching a button moves the highlight from the old selection to the new one through
 * setBtn and setBtnHi, and lifting the finger dismisses the dialog, after which the caller can
 * read mSelected.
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

public class MonthPicker extends Dialog {
	private Context mContext = null;
	
	/**
	 * Zero-based month index, read by the caller once the dialog is gone.
	 */
	public int mSelected = 0;
	
	public MonthPicker(Context context, int y, GlobalContext.Date date) {
		super(context, R.style.ThemeDialogCustom);
		this.mContext = context;
		WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
		// Anchors the window at the top center, shifted down by y pixels with x fixed at 0.
		wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		wmlp.x = 0;
		wmlp.y = y;
		this.setContentView(R.layout.month_picker);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		// Fully transparent window background, so only the layout's own drawing shows.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		// Converts the 1-based month to an index: month 3 gives 2, and 0 or a negative month falls
		// back to 0.
		mSelected = (date.month > 0)? date.month - 1: 0;
		for (int i = 0; i < 12; i++) {
	        // For i = 0 this builds the name item01; the English locale keeps the digits ASCII
	        // whatever the device language.
	        int btnId = context.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", i + 1), "id", context.getPackageName());
	        Button btn = (Button)this.findViewById(btnId);
	        if (null != btn) {
	        	btn.setText(context.getResources().getStringArray(R.array.month_short_arrays)[i]);
	        	btn.setOnTouchListener(new View.OnTouchListener(){
	                public boolean onTouch(View v, MotionEvent event){
	                    switch(event.getAction()){
	                    	case MotionEvent.ACTION_DOWN:
	                    		{
		                    		Button btnSel = (Button)v;
	            		        	// Restores the old selection's normal look before the index
	            		        	// changes.
	            		        	setBtn(mSelected);
	                        		// Recovers the index by comparing the button's label with each
	                        		// short month name; if two names were equal the last one wins,
	                        		// and if none matches mSelected keeps its old value and that
	                        		// button is highlighted again.
	                        		for (int i = 0; i < 12; i++) {
	                        			if (mContext.getResources().getStringArray(R.array.month_short_arrays)[i].equals(btnSel.getText().toString())) {
	                        				mSelected = i;
	                        			}
	                        		}
	                                setBtnHi(mSelected);
	                    		}
	                    		break;
	                    	case MotionEvent.ACTION_UP:
	                        	dismiss();
	                    		break;
	                    }
	                    // Returning false leaves the event to the button's own touch handling.
	                    return false;
	                }
	            });

	        	if (mSelected == i) {
	        		setBtnHi(i);
	        	}
	        }
		}
		
    	TextView titleYear = (TextView)this.findViewById(R.id.titleYear);
    	// Years are stored as an offset from 2000, so 15 prints as 2015.
    	titleYear.setText(String.format("%04d", 2000 + date.year));

    	TextView titleDate = (TextView)this.findViewById(R.id.titleDate);
    	// The title uses the long month name at the same index, so index 2 picks the third entry.
    	titleDate.setText(context.getResources().getStringArray(R.array.month_long_arrays)[mSelected]);
	}

	/**
	 * Highlighted style: white on cyan with the larger bold text; an id that resolves to no button
	 * leaves everything unchanged.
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
	 * Normal style that undoes setBtnHi: dark text, the rectangle background, fixed left and top
	 * padding and the regular text size.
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
