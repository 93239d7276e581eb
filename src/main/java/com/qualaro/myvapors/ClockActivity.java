/*
 * Lists stored puff records held by the application-wide GlobalContext. The list is capped at the
 * most recent 50, 200 or 300 entries, chosen with three buttons. onCreate captures today's and
 * yesterday's dates as year-offset, month and day bytes, loads and sorts the records, and attaches
 * MyAdapter, which decodes each record's packed bytes into a date label, a time and two
 * one-decimal values. A broadcast receiver is live only between onResume and onPause; it reloads
 * the list when new data arrives and resets the Bluetooth icon on disconnect. Most navigation
 * handlers finish this activity before starting another screen.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class ClockActivity extends Activity {

	int vaporDensity = 0;
	GlobalContext global;
	
	byte mYear = 0;
	byte mMonth = 0;
	byte mDay = 0;
	byte mPrevYear = 0;
	byte mPrevMonth = 0;
	byte mPrevDay = 0;
	
	/**
	 * Upper bound on the number of rows getCount reports; only 50, 200 or 300 are ever assigned.
	 */
	int mMode = 50;	// Show last 50 records
	MyAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock);
		
		// get today's date
		Calendar c = Calendar.getInstance();
		// The year is stored as an offset from 2000 so it fits a byte and compares with the 7-bit
		// year decoded in getView, e.g. 2024 becomes 24; the month is made 1-based because
		// Calendar.MONTH is zero-based.
		mYear = (byte) (c.get(Calendar.YEAR) % 2000);
		mMonth = (byte) (c.get(Calendar.MONTH) + 1);
		mDay = (byte) c.get(Calendar.DAY_OF_MONTH);
		
		// get yesterday's date
		c.add(Calendar.DATE, -1);
		mPrevYear = (byte) (c.get(Calendar.YEAR) % 2000);
		mPrevMonth = (byte) (c.get(Calendar.MONTH) + 1);
		mPrevDay = (byte) c.get(Calendar.DAY_OF_MONTH);
		
		global = (GlobalContext)getApplicationContext();
		// Records are loaded and sorted before the adapter is attached, and the sorted order
		// decides which records fall inside the first mMode positions.
		global.readRecords();
		global.sortList();
		ListView list = (ListView) findViewById(R.id.listView1);
		adapter = new MyAdapter(this);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
			}
		});
		list.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed; onPause unregisters the same receiver, so the two calls
		// must stay paired.
		registerReceiver(mServerUpdateReceiver, GlobalContext.makeServerUpdateIntentFilter());
		
		GlobalContext global = (GlobalContext)getApplicationContext();
		ImageButton btn = (ImageButton) findViewById(R.id.bluetoothBtn);
		// Any mConnected value other than -1 shows the highlighted icon.
		btn.setImageResource(global.mConnected != -1?
								R.drawable.bluetooth_icon_hi
								: R.drawable.bluetooth_icon);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mServerUpdateReceiver);
	}
	
	public void goToProduct(View view) {
		this.finish();
		Intent nextScreen = new Intent(getApplicationContext(),
				ProductActivity.class);
		startActivity(nextScreen);
	}

	public void goToBluetooth(View view) {
		this.finish();
		Intent nextScreen = new Intent(getApplicationContext(),
				BluetoothLeActivity.class);
		startActivity(nextScreen);
	}

	public void goToControlPanel(View view) {
		final myDialog dialog = new myDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Only a selection from 0 to 4 closes this screen; any other value left on the
				// dialog keeps it open.
				if (dialog.selected >= 0 && dialog.selected <= 4) {
					ClockActivity.this.finish();
				}

			}
		});
		dialog.show();
	}

	public void goToeStore(View view) {
		this.finish();
		Intent nextScreen = new Intent(getApplicationContext(),
				AboutActivity.class);
		startActivity(nextScreen);
	}

	public void goToJoinUs(View view) {
		this.finish();
		Intent nextScreen = new Intent(getApplicationContext(),
				JoinUsActivity.class);
		startActivity(nextScreen);
	}
	
	public void goTomyVapors(View view) {
		this.finish();
	}

	public void setSpinnerTxt(int position) {
	}
	
	public void dropDownClicked(View view) {
	}
	
	public void lastPuffsBtnPressed(View view) {
		int [] PuffsBtnIds = { R.id.last50PuffsBtn, 
								R.id.last200PuffsBtn,
								R.id.last300PuffsBtn };

		Button last50 = (Button) findViewById(PuffsBtnIds[0]);
		Button last200 = (Button) findViewById(PuffsBtnIds[1]);
		Button last300 = (Button) findViewById(PuffsBtnIds[2]);
		int newMode = 50;
		
		// Any view other than the 50 and 200 buttons selects 300.
		if(view == last50)
			newMode = 50;
		else if(view == last200)
			newMode = 200;
		else
			newMode = 300;
		
		// The pressed button gets cyan text and the round_rect background, and the other two get
		// grey text and no background. Padding is reapplied after each setBackground because
		// changing the background can replace the view's padding.
		if(newMode != mMode) {
				last50.setTextColor(getResources().getColor(view == last50? R.color.cyan : R.color.grey136));
				last50.setBackground(view == last50? 
										getResources().getDrawable(R.drawable.round_rect)
										: null);
				last50.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
									getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
									getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
									getResources().getDimensionPixelSize(R.dimen.clock_button_padding));

				last200.setTextColor(getResources().getColor(view == last200? R.color.cyan : R.color.grey136));
				last200.setBackground(view == last200? 
										getResources().getDrawable(R.drawable.round_rect)
										: null);
				last200.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
									getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
									getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
									getResources().getDimensionPixelSize(R.dimen.clock_button_padding));

				last300.setTextColor(getResources().getColor(view == last300? R.color.cyan : R.color.grey136));
				last300.setBackground(view == last300? 
										getResources().getDrawable(R.drawable.round_rect)
										: null);
				last300.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
									getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
									getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
									getResources().getDimensionPixelSize(R.dimen.clock_button_padding));
				
			mMode = newMode;
			// Makes the ListView call getCount again, so the new cap takes effect.
			adapter.notifyDataSetChanged();
		}
	}

	public class MyAdapter extends BaseAdapter {
	    private LayoutInflater myInflater;

	    public MyAdapter(Context c){
	        myInflater = LayoutInflater.from(c);
	    }
	    
	    public int getCount() {
	    	// Returns the smaller of the record count and mMode, e.g. 120 records show 50 rows in
	    	// mode 50 but all 120 in mode 200 or 300.
	    	return global.mRecord.size() > mMode? mMode : global.mRecord.size();
	    }

	    public Object getItem(int position) {
	        return global.mRecord.get(position);
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	            View view = myInflater.inflate(R.layout.clocklist, null);
	            TextView Item1  = (TextView) view.findViewById(R.id.clocklist_item_1);
	            TextView Item2  = (TextView) view.findViewById(R.id.clocklist_item_2);
	            TextView Item3  = (TextView) view.findViewById(R.id.clocklist_item_3);
	            TextView Item4  = (TextView) view.findViewById(R.id.clocklist_item_4);
	            
	            byte [] data = global.mRecord.get(position).data;
	            
	            // Even rows are white and odd rows grey248, giving alternating stripes.
	            if(position % 2 == 0)
					view.setBackgroundColor(getResources().getColor(R.color.white));
				else
					view.setBackgroundColor(getResources().getColor(R.color.grey248));

	            // When data is null the row keeps the inflated layout's text and only its
	            // background is set.
	            if (data != null) {
	                // The year is bits 0 to 6 of byte 0 and the month is the high nibble of byte
	                // 1. The day is the low nibble of byte 1 plus 16 when bit 7 of byte 0 is set.
	                // For example, bytes 0x98 and 0x3C give year 24, month 3 and day 16 + 12 = 28.
	                byte year = (byte) (data[0] & 0x7F);
	                byte mon = (byte) ((data[1] & 0xFF) >> 4);
	                byte date = (byte) ((((data[0] & 0xFF) >> 7) * 16) + (data[1] & 0x0F));
	                // Both bytes are read unsigned, and the value is byte 6 squared divided by ten
	                // times byte 5, e.g. 40 and 20 give 1600 / 200 = 8.0. The division is done in
	                // float, so a zero byte 5 yields Infinity instead of throwing.
	                float power = (float)((data[6] & 0xFF) * (data[6] & 0xFF)) / ((data[5] & 0xFF) * 10);
	                // Today and yesterday come from onCreate, so these labels stay fixed until the
	                // activity is created again.
	                if(year == mYear && mon == mMonth && date == mDay)
	                	Item1.setText(getResources().getString(R.string.today));
	                else if(year == mPrevYear && mon == mPrevMonth && date == mPrevDay)
	                	Item1.setText(getResources().getString(R.string.yesterday));
	                else
	                	Item1.setText(String.format("%02d/%02d", 
	                								mon,
	                								date));
	                Item2.setText(String.format("%02d:%02d", data[2], data[3]));
	                // Byte 7 is read as a signed value and shown in tenths, e.g. 35 shows as 3.5;
	                // Locale.ENGLISH keeps a dot as the decimal separator.
	                Item3.setText(String.format(Locale.ENGLISH, "%.01f",(float) data[7]/10));
	                Item4.setText(String.format(Locale.ENGLISH, "%.01f", power));
	            }
	        return view;
	    }
	}
	
	// Handles events broadcast by the application:
	// ACTION_SERVER_DISCONNECTED: the device disconnected, reset the bluetooth icon.
	// ACTION_GOT_DATA: new records arrived, reload and refresh the list.
    private final BroadcastReceiver mServerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if (GlobalContext.ACTION_SERVER_DISCONNECTED.equals(action)) {
            	// runOnUiThread ensures the view is touched on the UI thread; when called from the
            	// main thread it runs at once.
            	ClockActivity.this.runOnUiThread(new Runnable() {
					public void run() {
				    	ImageButton btn = (ImageButton) findViewById(R.id.bluetoothBtn);
				    	btn.setImageResource(R.drawable.bluetooth_icon);
					}
				});
            } else if (GlobalContext.ACTION_GOT_DATA.equals(action)) {
            	// Reload the records and refresh the list.
            	ClockActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						GlobalContext global = (GlobalContext)getApplicationContext();
						// Repeats the load-and-sort sequence from onCreate before notifying the
						// adapter, so rows reflect the new records in sorted order.
						global.readRecords();
						global.sortList();
						adapter.notifyDataSetChanged();
					}
				});
            }
        }
    };

}
