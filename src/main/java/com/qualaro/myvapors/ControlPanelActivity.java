/*
 * Lets the user edit five vaping settings: nicotine level, puffs per cigarette, a sleep timeout, a
 * daily puff limit and a cigarette price. Values are read at start from default SharedPreferences
 * and from the shared GlobalContext system data. Three CustSeekBars drive the first three values;
 * while one is dragged, a floating label view is added to the content group at the margins that
 * bar computed in its last draw, and it is removed when the drag stops. doneClicked encodes the
 * sleep timeout and puff limit into the system data byte array, passes it to
 * GlobalContext.setSystemData, saves every value to preferences and closes the screen. A receiver
 * registered between onResume and onPause resets the Bluetooth button when a disconnect is
 * broadcast.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class ControlPanelActivity extends Activity {

	/**
	 * Working copies of the settings: onCreate loads them, the seek bars and update methods change
	 * them, and doneClicked saves them. cig is a 1-based puff count, while its seek bar shows
	 * cig-1.
	 */
	int myPlans = 1;
	int cig = 1;
	int nicotine = 1;
	int myCigarettePrice = 1;
	
	/**
	 * Sleep timeout held as a seek bar progress in 0..177, not as the device byte; fixSleepMode
	 * and doneClicked convert between the two forms.
	 */
	int sleepmode = 1;
	
	/**
	 * Floating label view inflated once and shared by all three bars; it is in mViewGroup only
	 * between a drag's start and stop, so it must be removed before it is added again.
	 */
	View mView;
	ViewGroup mViewGroup;
	
	/**
	 * Adds getLeft of this view and of each ancestor, stopping at the direct child of the root
	 * view, which gives the x offset inside the root.
	 */
	private int getRelativeLeft(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getLeft();
	    else
	        return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}
	
	/**
	 * Same parent walk as getRelativeLeft, summing getTop instead.
	 */
	private int getRelativeTop(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getTop();
	    else
	        return myView.getTop() + getRelativeTop((View) myView.getParent());
	}
	
	void setLabel(SeekBar seekbar, int progress) {
		
	}
	
	/**
	 * The top of the window's visible display frame is stored in the bar as the status bar height,
	 * which its onDraw subtracts when placing the floating label. The label's text view is then
	 * filled using the same rules as the bar's own label.
	 */
	void setLabel(CustSeekBar seekbar, View view, boolean change) {
		Rect rectangle= new Rect();
		int progress = seekbar.getProgress();
		Window window= this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		seekbar.setStatusBarHeight(rectangle.top);

TextView txt = (TextView)view.findViewById(R.id.labelTxt);
if(seekbar.mMode == 0)
	txt.setText(String.format("%d", progress));
else if(seekbar.mMode == 1)
	txt.setText(String.format("%d", progress+1));
else {
	// Progress maps to a duration in four bands: 0..58 are 1..59 minutes, 59..117 scale onto 1..23
	// hours, 118..176 onto 1..10 days, and anything higher reads never. Example: progress 117
	// gives (59*23+58)/59 = 23 hr, and 118 gives (10+58)/59 = 1 day.
	if(progress>=0 && progress<=58)
		txt.setText(String.format("%d", progress+1)+getResources().getString(R.string.min));
	else if(progress>=59 && progress<=117)
		txt.setText(String.format("%d", ((progress-58)*23+58)/59)+getResources().getString(R.string.hr));
	else if(progress>=118 && progress<=176)
		txt.setText(String.format("%d", ((progress-117)*10+58)/59)+getResources().getString(R.string.day));
	else txt.setText(getResources().getString(R.string.never));
}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controlpanel);
		
		final GlobalContext global = (GlobalContext)this.getApplicationContext();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Puff count, nicotine and price come from preferences, with defaults parsed from string
		// resources; sleep time and the daily limit are taken from GlobalContext's system data
		// instead.
		cig = prefs.getInt(this.getResources().getString(R.string.pref_key_puff2cig), Integer.parseInt(this.getResources().getString(R.string.pref_key_puff2cig_def)));
		nicotine = prefs.getInt(this.getResources().getString(R.string.pref_key_nicotine), Integer.parseInt(this.getResources().getString(R.string.pref_key_nicotine_def)));
		this.sleepmode = fixSleepMode(global.mSysData.sleepTime);
		myPlans = global.mSysData.maxDailyPuffs;
		myCigarettePrice = prefs.getInt(this.getResources().getString(R.string.pref_key_mycigaretteprice), Integer.parseInt(this.getResources().getString(R.string.pref_key_mycigaretteprice_def)));
		
		// Inflated without a parent so it can be attached to and detached from the content group
		// on every drag.
		this.mView = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.label, null, false);
		mViewGroup = (ViewGroup)this.findViewById(R.id.content);
		
		final EditText et = (EditText)findViewById(R.id.myplansTxt);
		et.addTextChangedListener(new TextWatcher() {

			@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
public void afterTextChanged(Editable s) {
// Clamps the typed value to 1..9999, which still fits in the two bytes doneClicked writes. The
// replace call fires this watcher again, which then parses an in-range value and leaves it alone;
// empty or non-numeric text is not touched here.
try {
int val = Integer.parseInt(s.toString());
if(val > 9999) s.replace(0, s.length(), "9999");
else if(val < 1) s.replace(0, s.length(), "1");
} catch(NumberFormatException ex) {
}
			}

		});
		
		final EditText et1 = (EditText)findViewById(R.id.mycigarettepriceTxt);
		et1.addTextChangedListener(new TextWatcher() {

			@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
public void afterTextChanged(Editable s) {
// Same clamp for the price, limited to 1..100.
try {
int val = Integer.parseInt(s.toString());
if(val > 100) s.replace(0, s.length(), "100");
else if(val < 1) s.replace(0, s.length(), "1");
} catch(NumberFormatException ex) {
}
			}

		});
		
		// The text fields are filled before the bars are set, because setProgress only calls the
		// listener when the value actually changes; a stored value equal to a bar's current
		// progress would otherwise leave its text unset.
		updateNicotine(nicotine);
		// cig is 1-based and the bar is 0-based, so 5 puffs becomes progress 4; a stored value of
		// 1 or less becomes 0.
		updateCigarette(cig>1?cig-1:0);
		updatePlans(myPlans);
		updatePrice(myCigarettePrice);
		
		CustSeekBar bar = (CustSeekBar)this.findViewById(R.id.seekBar1);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
public void onProgressChanged(SeekBar seekBar, int progress,
boolean fromUser) {
updateNicotine(progress);
setLabel((CustSeekBar)seekBar, mView, false);
			}

			@Override
public void onStartTrackingTouch(SeekBar seekBar) {
				// Uses the margins the bar computed in its last onDraw to put the floating label
				// over the thumb.
				mView.setLayoutParams(((CustSeekBar)seekBar).mParams);
mViewGroup.addView(mView);				
			}

			@Override
public void onStopTrackingTouch(SeekBar arg0) {
mViewGroup.removeView(mView);
			}
			
		});
		bar.setProgress(nicotine);
		
		CustSeekBar bar1 = (CustSeekBar)this.findViewById(R.id.seekBar2);
		// Mode 1 makes both labels show progress+1, so they match cig.
		bar1.setMode(1);
		bar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
public void onProgressChanged(SeekBar seekBar, int progress,
boolean fromUser) {
updateCigarette(progress);
setLabel((CustSeekBar)seekBar, mView, false);
			}

			@Override
public void onStartTrackingTouch(SeekBar seekBar) {
mView.setLayoutParams(((CustSeekBar)seekBar).mParams);
mViewGroup.addView(mView);		
			}

			@Override
public void onStopTrackingTouch(SeekBar arg0) {
mViewGroup.removeView(mView);
			}
			
		});
		bar1.setProgress(cig>1?cig-1:0);
		
		CustSeekBar bar2 = (CustSeekBar)this.findViewById(R.id.seekBar3);
		// Mode 2 makes both labels show the sleep-time bands instead of a number.
		bar2.setMode(2);
		bar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
public void onProgressChanged(SeekBar seekBar, int progress,
boolean fromUser) {
// Only kept as progress here; doneClicked turns it into the device byte.
sleepmode = progress;
setLabel((CustSeekBar)seekBar, mView, false);
			}

			@Override
public void onStartTrackingTouch(SeekBar seekBar) {
				mView.setLayoutParams(((CustSeekBar)seekBar).mParams);
mViewGroup.addView(mView);		
			}

			@Override
public void onStopTrackingTouch(SeekBar arg0) {
mViewGroup.removeView(mView);
			}
			
		});
		bar2.setProgress(sleepmode);
	}

	@Override
protected void onResume() {
		super.onResume();
		// Paired with the unregister call in onPause, so disconnect broadcasts are handled only
		// while this screen is resumed.
		registerReceiver(mServerUpdateReceiver, GlobalContext.makeServerUpdateIntentFilter());
		
		final GlobalContext global = (GlobalContext)this.getApplicationContext();
		ImageButton btn = (ImageButton)findViewById(R.id.bluetoothBtn);
		// Any mConnected value other than -1 shows the highlighted icon.
		btn.setImageResource(global.mConnected != -1 ? R.drawable.bluetooth_icon_hi : R.drawable.bluetooth_icon);
	}
	
	@Override
protected void onPause() {
		super.onPause();

		unregisterReceiver(mServerUpdateReceiver);
	}

	/**
	 * Turns the device sleep byte back into a progress value. Bytes 1..59 give progress 0..58,
	 * 60..82 scale onto 59..117, 83..92 onto 122..176, and anything else, including -1, gives 177.
	 * Example: byte 64 gives 5*59/23+58 = 12+58 = 70, which the label shows as 5 hr.
	 */
	public int fixSleepMode(byte time) {
	    int tmp;
        if(time >= 1 && time <= 59) tmp = (time&0xff)-1;
        else if(time >= 60 && time <= 82) tmp = ((time&0xff)-59)*59/23+58;
        else if(time >= 83 && time <= 92) tmp = ((time&0xff)-82)*59/10+117;
        else tmp = 177;
        return tmp;
	}
	
	public void updateNicotine(int progress) {
		this.nicotine = progress;
		TextView view = (TextView)findViewById(R.id.nicotineTxt);
		view.setText(getResources().getString(R.string.nicotine)+"  "+progress+getResources().getString(R.string.mgml));
	}
	
	public void updateCigarette(int progress) {
		// The bar is 0-based, so cig is one higher: progress 0 means 1 puff.
		this.cig = progress+1;
		TextView view = (TextView)findViewById(R.id.cigaretteTxt);
		view.setText(getResources().getString(R.string.cigarette2puffs)+Integer.toString(this.cig)+getResources().getString(R.string.puffs_setting));
	}

	public void updatePlans(int progress) {
		this.myPlans = progress;
		EditText view = (EditText)findViewById(R.id.myplansTxt);
		// Setting the text runs the clamping watcher added in onCreate.
		view.setText(String.format("%d", this.myPlans));
	}
	
	public void updatePrice(int progress) {
		this.myCigarettePrice = progress;
		EditText view = (EditText)findViewById(R.id.mycigarettepriceTxt);
		view.setText(String.format("%d", this.myCigarettePrice));
	}
	
	public void goToProduct(View view) {
		this.finish();
		Intent nextScreen = new Intent(getApplicationContext(), ProductActivity.class);
		startActivity(nextScreen);
	}
	
	public void goToBluetooth(View view) {
		this.finish();
		Intent nextScreen = new Intent(getApplicationContext(), BluetoothLeActivity.class);
		startActivity(nextScreen);
	}

	public void goToControlPanel(View view) {
		// The activity finishes on dismiss only when the dialog's selected value is 0..4; any
		// other value leaves this screen open.
		final myDialog dialog = new myDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
public void onDismiss(DialogInterface arg0) {
				if(dialog.selected>=0 && dialog.selected<=4)
ControlPanelActivity.this.finish();
			}
		});
		dialog.show();
	}

	public void goToeStore(View view) {
		this.finish();
		Intent nextScreen = new Intent(getApplicationContext(), AboutActivity.class);
		startActivity(nextScreen);
	}

	public void goToJoinUs(View view) {
		this.finish();
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsActivity.class);
		startActivity(nextScreen);
	}

	public void goTomyVapors(View view) {
		this.finish();
	}

	/**
	 * Commits the edits. It flashes the button and re-reads both text fields, then encodes the
	 * sleep time and daily limit into the shared system data and passes it to setSystemData.
	 * Finally it saves all five values to preferences and closes.
	 */
	public void doneClicked(View view) {
		final Button btn = (Button)view;
		btn.setTextColor(this.getResources().getColor(R.color.cyan));
		
		EditText eView = (EditText)findViewById(R.id.myplansTxt);
		try {
			this.myPlans = Integer.parseInt(eView.getText().toString());
		} catch(NumberFormatException ex) {
			// empty field: keep the current value
		}
		
		EditText eView1 = (EditText)findViewById(R.id.mycigarettepriceTxt);
		try {
			this.myCigarettePrice = Integer.parseInt(eView1.getText().toString());
		} catch(NumberFormatException ex) {
			// empty field: keep the current value
		}

		// Restores the white text 250 ms later, so the button flashes cyan briefly.
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override 
            public void run() {
                btn.setTextColor(ControlPanelActivity.this.getResources().getColor(R.color.white));
            }
        }, 250);
		
		final GlobalContext global = (GlobalContext)this.getApplicationContext();
		
		// Encodes progress as the byte fixSleepMode reads: minutes as 1..59, hours as 60..82, days
		// as 83..92 and never as -1, written to both data[13] and sleepTime. Example: progress 70
		// gives (12*23+58)/59+59 = 5+59 = 64.
		if(sleepmode>=0 && sleepmode<=58)
global.mSysData.data[13] = global.mSysData.sleepTime = (byte)(sleepmode+1);
		else if(sleepmode>=59 && sleepmode<=117)
global.mSysData.data[13] = global.mSysData.sleepTime = (byte)((((sleepmode-58)*23+58)/59)+59);
		else if(sleepmode>=118 && sleepmode<=176)
global.mSysData.data[13] = global.mSysData.sleepTime = (byte)((((sleepmode-117)*10+58)/59)+82);
		else global.mSysData.data[13] = global.mSysData.sleepTime = -1;

		// The daily limit is stored low byte first in data[8] and data[9]: 9999 (0x270F) becomes
		// 0x0F then 0x27, and bits above 16 are dropped.
		global.mSysData.data[8] = (byte)(this.myPlans&0xff);
		global.mSysData.data[9] = (byte)((this.myPlans&0xff00)>>8);
		global.mSysData.maxDailyPuffs = this.myPlans;
		// Called only after both edits are written into the array, so setSystemData receives them
		// together.
		global.setSystemData(global.mSysData.data);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(this.getResources().getString(R.string.pref_key_puff2cig), this.cig);
		editor.putInt(this.getResources().getString(R.string.pref_key_nicotine), this.nicotine);
		editor.putInt(this.getResources().getString(R.string.pref_key_myplans), this.myPlans);
		editor.putInt(this.getResources().getString(R.string.pref_key_mycigaretteprice), this.myCigarettePrice);
		// The byte is widened to int here, so never is saved as -1.
		editor.putInt(this.getResources().getString(R.string.pref_key_sleep_mode), global.mSysData.sleepTime);
		// commit writes synchronously, so the values are stored before finish runs.
		editor.commit();
		
		this.finish();
	}
	
	private final BroadcastReceiver mServerUpdateReceiver = new BroadcastReceiver() {
@Override
public void onReceive(Context context, Intent intent) {
final String action = intent.getAction();
// Only the disconnect action is handled; it switches the Bluetooth button back to the plain icon
// on the UI thread.
if (GlobalContext.ACTION_SERVER_DISCONNECTED.equals(action)) {
ControlPanelActivity.this.runOnUiThread(new Runnable() {
	@Override
public void run() {
		ImageButton btn = (ImageButton)findViewById(R.id.bluetoothBtn);
		btn.setImageResource(R.drawable.bluetooth_icon);
}
});
}
}
};
}
