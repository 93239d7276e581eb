/*
 * Shows a map with one marker per recorded location for today, this week, this month or this year.
 * mRunnable builds a date range from mMode and the current date, has global.setLoc fill
 * global.mLatLng, draws those points and empties the list. It runs on each resume, on each refresh
 * broadcast and when a period button changes mMode, and it does nothing if the map could not be
 * created. onCreate sets up the map and centers it on the last known location. The receiver also
 * resets the Bluetooth icon on disconnect.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;

public class MapActivity extends Activity 
{	
	// Google Map
	private GoogleMap googleMap;
	/**
	 * Period shown: 0 day, 1 week, 2 month, 3 year, as set by BtnPressed.
	 */
	int mMode = 0;
	boolean mQuit = false;
	
	/**
	 * Created on the UI thread, so posted runnables run there and may touch the map.
	 */
	Handler mHandler = new Handler();
	
	// Call backs from Bluetooth Service
	private final BroadcastReceiver mServerUpdateReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			
			if (GlobalContext.ACTION_SERVER_DISCONNECTED.equals(action)) 
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						ImageButton btn = (ImageButton)findViewById(R.id.bluetoothBtn);
						btn.setImageResource(R.drawable.bluetooth_icon);
					}
				});
			}
			
			if (GlobalContext.ACTION_REFLESH.equals(action)) 
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						// Dropping a pending redraw before posting keeps bursts of refreshes from
						// queuing duplicate redraws.
						mHandler.removeCallbacks(mRunnable);
						mHandler.post(mRunnable);
					}
				});
			}
		}
	};
	
	Runnable mRunnable = new Runnable()
	{
		@Override
		public void run() 
		{	
			GlobalContext global = (GlobalContext)getApplicationContext();

			// Each span's chart mode tells setLoc which records to read.
			int command = GlobalContext.SCATTER_CHART_PUFFS_DAY;
			// Only the week mode fills the second entry.
			GlobalContext.DateRange[] chartRange = new GlobalContext.DateRange[2];
			Calendar c = Calendar.getInstance();
			
			// No map was created: there is nothing to draw on.
			if (googleMap == null)
			{
				return;
			}
			// Markers from the previous period are removed before new ones are drawn.
			googleMap.clear();
			
			// Every entry exists before a mode fills it; a mode outside 0-3 sends default ranges.
			for (int i = 0; i < chartRange.length; i++)
			{
				chartRange[i] = new GlobalContext.DateRange();
			}
			
			if (mMode == 0)
			{
				// location read for the current day
				command = GlobalContext.SCATTER_CHART_PUFFS_DAY;
				// One date: the year as two digits (2024 gives 24) and the month made 1-based from
				// Calendar's 0-based month.
				chartRange[0].range = 1;
				chartRange[0].year = (byte)(c.get(Calendar.YEAR)%2000);
				chartRange[0].month = (byte)(c.get(Calendar.MONTH)+1);
				chartRange[0].day = (byte)c.get(Calendar.DATE);
			}
			else if (mMode == 1)
			{
				int i = 0;
				
				// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7.
				int offset = c.get(Calendar.DAY_OF_WEEK);
				
				// location read from today back to the start of the week (Monday)
				command = GlobalContext.SCATTER_CHART_PUFFS_WEEK;
				// Range 2 uses both entries: [0] is today and [1] is the Monday that starts this
				// week.
				chartRange[0].range = 2;
				chartRange[0].year = (byte)(c.get(Calendar.YEAR)%2000);
				chartRange[0].month = (byte)(c.get(Calendar.MONTH)+1);
				chartRange[0].day = (byte)c.get(Calendar.DATE);
				
				// Days back to Monday: Wednesday (4) gives -2, Monday (2) gives 0, and Sunday (1)
				// gives -6, the previous Monday.
				i = offset == 1 ? -6 : 2 - offset;
				c.add(Calendar.DATE, i);
				chartRange[1].year = (byte)(c.get(Calendar.YEAR)%2000);
				chartRange[1].month = (byte)(c.get(Calendar.MONTH)+1);
				chartRange[1].day = (byte)c.get(Calendar.DATE);
			}
			else if (mMode == 2)
			{
				// location read for the current month
				command = GlobalContext.SCATTER_CHART_PUFFS_MONTH;
				chartRange[0].range = 1;
				chartRange[0].year = (byte)(c.get(Calendar.YEAR)%2000);
				chartRange[0].month = (byte)(c.get(Calendar.MONTH)+1);
				// The day is zeroed, so only year and month name the span.
				chartRange[0].day = 0;
			}
			else if (mMode == 3)
			{
				// location read for the current year
				command = GlobalContext.SCATTER_CHART_PUFFS_YEAR;
				chartRange[0].range = 1;
				chartRange[0].year = (byte)(c.get(Calendar.YEAR)%2000);
				// Month and day are zeroed, so only the year names the span.
				chartRange[0].month = 0;
				chartRange[0].day = 0;
			}
						
			// Fills global.mLatLng with the points read for the chosen span.
			global.setLoc(command, chartRange, true);			
			
			for (int i = 0; i < global.mLatLng.size(); i++)
			{
				// create marker
				MarkerOptions markerOpt = new MarkerOptions().position(global.mLatLng.get(i));
				markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.anno));
				googleMap.addMarker(markerOpt);
			}
			// Emptied after drawing so the next run starts from an empty list.
			global.mLatLng.clear();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		// Any failure here is printed and ignored; googleMap may then stay null, and mRunnable
		// returns at once.
		try 
		{
			// Loading map
			initializeMap();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Paired with unregisterReceiver in onPause.
		registerReceiver(mServerUpdateReceiver, GlobalContext.makeServerUpdateIntentFilter());
		
		GlobalContext global = (GlobalContext)getApplicationContext();
		ImageButton btn = (ImageButton)findViewById(R.id.bluetoothBtn);
		btn.setImageResource(global.mConnected != -1 ? R.drawable.bluetooth_icon_hi : R.drawable.bluetooth_icon);
		
		// Markers are redrawn on each return to the screen.
		mHandler.post(mRunnable);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		unregisterReceiver(mServerUpdateReceiver);
		
		// A redraw still queued is dropped so it does not run while paused.
		mHandler.removeCallbacks(mRunnable);
	}
	

	private void initializeMap() 
	{
		if (googleMap == null) 
		{
			// getMap can return null, which is checked next, leaving the map unset.
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
			
			// check if map is created successfully or not
			if (googleMap != null) 
			{
				// Enabling MyLocation in Google Map
				googleMap.setMyLocationEnabled(true);
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				
				// Without a last known fix from either provider, the camera goes to 0, 0.
				double longitude = 0.0;
				double latitude = 0.0;
				// Getting LocationManager object from System Service LOCATION_SERVICE
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// Last known location from the network provider, falling back to GPS
				Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null)
				{
					longitude =	location.getLongitude();
					latitude =	location.getLatitude();
				}
				else
				{
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (location != null)
					{
						longitude =	location.getLongitude();
						latitude =	location.getLatitude();
					}
				}
				
				// Getting current location lat-long
				LatLng myCurrentLocation = new LatLng(latitude, longitude);

				// adding compass
				googleMap.getUiSettings().setCompassEnabled(true);
				//adding zoom
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				// Animate the camera to myCurrentLocation with a zoom of 10.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myCurrentLocation, 10));
			}
		}
	}
	
	public void goToProduct(View view)
	{
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), ProductActivity.class);
		startActivity(nextScreen);
	}
	
	public void goToBluetooth(View view)
	{
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), BluetoothLeActivity.class);
		startActivity(nextScreen);
	}
	
	public void goToControlPanel(View view)
	{
		// After the dialog closes, this screen finishes only when the dialog's selected value is
		// between 0 and 4.
		final myDialog dialog = new myDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0) 
			{
				if (dialog.selected >= 0 && dialog.selected <= 4)
				{
					finish();
				}
			}
		});
		dialog.show();
	}
	
	public void goToeStore(View view)
	{
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), AboutActivity.class);
		startActivity(nextScreen);
	}
	
	public void goToJoinUs(View view)
	{
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsActivity.class);
		startActivity(nextScreen);
	}
	
	public void goTomyVapors(View view)
	{
		finish();
	}
	
	public void setSpinnerTxt(int position)
	{	
	}

	public void dropDownClicked(View view)
	{
	}
	
	/**
	 * Maps the pressed button to a mode: year 3, month 2, week 1, and any other view, such as the
	 * day button, 0.
	 */
	public void BtnPressed(View view)
	{
		Button yearBtn = (Button)findViewById(R.id.yearBtn);
		Button monthBtn = (Button)findViewById(R.id.monthBtn);
		Button weekBtn = (Button)findViewById(R.id.weekBtn);
		Button dayBtn = (Button)findViewById(R.id.dayBtn);
		
		int i = 0;
		if (view == yearBtn)
		{
			i = 3;
		}
		else if (view == monthBtn)
		{
			i = 2;
		}
		else if (view ==weekBtn)
		{
			i = 1;
		}
		
		// Pressing the button of the period already shown changes nothing.
		if (i != mMode)
		{
			yearBtn.setTextColor(getResources().getColor(view == yearBtn ? R.color.cyan : R.color.grey136));
			yearBtn.setBackground(view == yearBtn ? getResources().getDrawable(R.drawable.round_rect) : null);
			// Padding is set again after the background change, since setting a background can
			// change a view's padding.
			yearBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding));
			
			monthBtn.setTextColor(getResources().getColor(view == monthBtn ? R.color.cyan : R.color.grey136));
			monthBtn.setBackground(view == monthBtn ? getResources().getDrawable(R.drawable.round_rect) : null);
			monthBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding));
			
			weekBtn.setTextColor(getResources().getColor(view == weekBtn ? R.color.cyan : R.color.grey136));
			weekBtn.setBackground(view == weekBtn ? getResources().getDrawable(R.drawable.round_rect) : null);
			weekBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding));
			
			dayBtn.setTextColor(getResources().getColor(view == dayBtn ? R.color.cyan : R.color.grey136));
			dayBtn.setBackground(view == dayBtn ? getResources().getDrawable(R.drawable.round_rect) : null);
			dayBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding), 
					getResources().getDimensionPixelSize(R.dimen.clock_button_padding));
			
			mMode = i;
			// Called from a click on the UI thread, this runs the redraw at once with the new
			// mMode.
			runOnUiThread(mRunnable);
		}
	}
}
