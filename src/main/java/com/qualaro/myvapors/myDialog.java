/*
 * Menu dialog pinned to the top-left corner that lists six navigation items, each tied by addItem
 * to an index from 0 to 5. Clicking an item records its index, turns its label white and closes
 * the dialog after 250 ms; the chosen action runs later in onStop, once the dialog has stopped.
 * Indexes 1 to 4 start an activity, 5 shows an alert with the Google Play services open-source
 * license text, and 0 or no choice only closes the menu.
 */
package com.qualaro.myvapors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class myDialog extends Dialog {
	/**
	 * -1 means nothing was clicked; onStop acts only on 1 to 5.
	 */
	int           selected = -1;

	public myDialog(Context context) {
		super(context, R.style.ThemeDialogCustom);

		WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
		wmlp.gravity = Gravity.LEFT | Gravity.TOP;
		wmlp.x = 0;
		wmlp.y = 0;
		this.setContentView(R.layout.mydialog);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		addItem(0, R.id.home_item, R.id.homeTxt);
		addItem(1, R.id.setting_item, R.id.settingTxt);
		addItem(2, R.id.map_item, R.id.mapTxt);
		addItem(3, R.id.time_item, R.id.timeTxt);
		addItem(4, R.id.record_item, R.id.recordTxt);
		addItem(5, R.id.licence_item, R.id.licenceTxt);
	}
	
	/**
	 * The layout id must exist in the content view, otherwise the lookup gives null and
	 * setOnClickListener throws.
	 */
	void addItem(final int idx, int layoutId, final int txtId) {
	   LinearLayout layout = (LinearLayout)findViewById(layoutId);
	   layout.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View view) {
				selected = idx;
			   TextView text = (TextView)findViewById(txtId);
			   // The white label marks the choice during the short delay before closing.
			   text.setTextColor(getContext().getResources().getColor(R.color.white));
			   delayClose();
		   }
		});
	}
	
	public void delayClose() {
		// The Handler is bound to the calling thread's looper, here the UI thread that runs the
		// click.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		        dismiss();
		    }
		}, 250);
	}
	
	protected void onStop() {
		// Runs after dismissal, so the new screen opens only once the menu has gone.
		if(selected == 1) {
			Intent nextScreen = new Intent(getContext().getApplicationContext(), ControlPanelActivity.class);
			getContext().startActivity(nextScreen);
		}
		if(selected == 2) {
			Intent nextScreen = new Intent(getContext().getApplicationContext(), MapActivity.class);
			getContext().startActivity(nextScreen);
		}
		if(selected == 3) {
			Intent nextScreen = new Intent(getContext().getApplicationContext(), ClockActivity.class);
			getContext().startActivity(nextScreen);
		}
		if(selected == 4) {
			Intent nextScreen = new Intent(getContext().getApplicationContext(), StatisticActivity.class);
			getContext().startActivity(nextScreen);
		}
		// Google Play Licence Dialog 
		if(selected == 5) {
			// The text comes from Google Play services and becomes the alert's message.
			String LicenseInfo = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getContext());
			AlertDialog LicenseDialog = new AlertDialog.Builder(getContext()).create();
			LicenseDialog.setTitle(getContext().getResources().getString(R.string.googleplaytext));
			LicenseDialog.setMessage(LicenseInfo);
			LicenseDialog.setCancelable(true);
			LicenseDialog.setCanceledOnTouchOutside(true);
			LicenseDialog.show();
		}
		super.onStop();
	}
}
