/*
 * Scans for Bluetooth LE devices with the legacy scan API and lists each one's name, address and
 * signal strength. It starts a connection through the application's GlobalContext when the user
 * taps a row, or when the device saved in default shared preferences shows up while nothing is
 * connected. A connect attempt stops the scan, holds a partial wake lock, shows a cancelable
 * progress dialog and arms a ten-second timeout; dismissing the dialog releases the lock, cancels
 * the timeout and resumes scanning unless the screen is paused. Broadcasts from GlobalContext
 * update the dialog and icon, and when data loading finishes the connected device is saved to
 * preferences and the screen closes. Most changes to the adapter's three parallel lists happen
 * inside a synchronized block on the adapter object.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Scans for BLE devices, lists them and connects to the one the user picks
 * (or to the last remembered device when it shows up again).
 */
public class BluetoothLeActivity extends Activity {
	/**
	 * Created in setAdapter; it is both the list's data and the monitor object for the
	 * synchronized blocks around list changes.
	 */
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private BluetoothAdapter mBluetoothAdapter=null;
	private boolean mScanning;
	/**
	 * True from onPause until onResume; the dialog's dismiss listener reads it so a screen in the
	 * background does not restart scanning.
	 */
	private boolean mPaused;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	public Context mContext=this;
	/**
	 * Row index of the device being connected, set in connectDevice and read by the timeout
	 * runnable; -1 before any connect.
	 */
	int pos=-1;
	
	/**
	 * The timeout is posted and removed through this same handler instance, which is what lets the
	 * dismiss listener cancel it.
	 */
	private Handler mHandlerTime=new Handler();
	// Connection timeout: forgets the remembered device and drops it from the list.
	private Runnable runnable=new Runnable(){
		@Override
		public void run() {
			GlobalContext gc=(GlobalContext) getApplicationContext();
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mContext);
			String prefsName = prefs.getString(getResources().getString(R.string.pref_key_device_name), getResources().getString(R.string.pref_key_device_name_def));
			String prefsAddr = prefs.getString(getResources().getString(R.string.pref_key_device_address), getResources().getString(R.string.pref_key_device_address_def));
			// Clearing the saved name and address makes the length check in addDevice fail, so the
			// device that timed out is not reconnected automatically when it is scanned again.
			if(prefsAddr!=null&&prefsAddr.length()>0){
				if(prefsName.equals(mLeDeviceListAdapter.getDeviceName(pos))&&prefsAddr.equals(mLeDeviceListAdapter.getDeviceAddress(pos))){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(getResources().getString(R.string.pref_key_device_name), "");
					editor.putString(getResources().getString(R.string.pref_key_device_address), "");
					editor.commit();
				}
			}
			// Acts only while the connect dialog is still up. Dismissing it fires the dismiss
			// listener, which restarts the scan unless the screen is paused.
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
				gc.disconnect();
				synchronized (mLeDeviceListAdapter) {
					// The row is found by the address copied to GlobalContext in connectDevice,
					// not by pos, and it is removed before the list is redrawn.
					mLeDeviceListAdapter.removeDevice((int)mLeDeviceListAdapter.getItemIdxByAddr(gc.mDeviceAddress));
					mLeDeviceListAdapter.notifyDataSetChanged();
				}
				
			}
		}
	};
	/**
	 * Reacts to GlobalContext broadcasts; it receives them only between the register call in
	 * onResume and the unregister call in onPause.
	 */
	private final BroadcastReceiver mServerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (GlobalContext.ACTION_SERVER_CONNECTED.equals(action)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mProgressDialog!=null){
							mProgressDialog.setMessage(context.getResources().getString(R.string.connected));
						}
					}
                });
            } else if (GlobalContext.ACTION_SERVER_DISCONNECTED.equals(action)) {
            	runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	ImageButton bt=(ImageButton)findViewById(R.id.bluetoothBtn);
        				bt.setImageResource(R.drawable.bluetooth_icon);
                    	mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            } else if (GlobalContext.ACTION_GOT_SYS_DATA.equals(action)) {
            } else if (GlobalContext.ACTION_GOT_DATA_FINISHED.equals(action)) {
            	GlobalContext gc=(GlobalContext) getApplicationContext();
            	// In this code, mConnected equal to -1 means no link, so a finish broadcast that
            	// arrives after a disconnect is ignored.
            	if(gc.mConnected==-1) return;
            	SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = prefs.edit();
            	synchronized (mLeDeviceListAdapter) {
            		// The connected row is found by address, and its name and address become the
            		// remembered device that addDevice reconnects to later.
            		int idx=(int)mLeDeviceListAdapter.getItemIdxByAddr(gc.mDeviceAddress);
            		editor.putString(getResources().getString(R.string.pref_key_device_name), mLeDeviceListAdapter.getDeviceName(idx));
					editor.putString(getResources().getString(R.string.pref_key_device_address), mLeDeviceListAdapter.getDeviceAddress(idx));
				}
				editor.commit();
				// Dismissing runs the dismiss listener, which releases the wake lock and cancels
				// the timeout before the screen closes.
				mProgressDialog.dismiss();
				finish();
            } else if (GlobalContext.ACTION_REFLESH.equals(action)) {
            }
        }
    };
	public int ttt=0;
	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
							new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// Scan results are handed to the UI thread, so the adapter changes and the redraw
			// happen on the thread that draws the ListView.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (mLeDeviceListAdapter) {
						mLeDeviceListAdapter.addDevice(device.getName(), device.getAddress(), rssi);
						mLeDeviceListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code matches the enable-Bluetooth request sent from onResume. Scanning starts
		// only if the user agreed.
		if (requestCode == GlobalContext.REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			scanLeDevice(true);
		}
	}
	/**
	 * Order matters: the scan stops first, then pos and the GlobalContext name and address are
	 * set, because the timeout runnable and the finish broadcast read them later.
	 */
	void connectDevice(int position){
		GlobalContext gc=(GlobalContext) getApplicationContext();
		scanLeDevice(false);
		pos=position;
		gc.mDeviceName=mLeDeviceListAdapter.getDeviceName(position);
		gc.mDeviceAddress=mLeDeviceListAdapter.getDeviceAddress(position);
		
		GlobalContext.debugLog("connectDevice");
		gc.startConnection(getBaseContext(), position);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is released only in the dismiss listener, so cancel, timeout and finish
		// must all end by dismissing the dialog.
		final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Tag");
		wl.acquire();
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(getResources().getString(R.string.connecting));
		mProgressDialog.setMessage(getResources().getString(R.string.plswait));
		mProgressDialog.setCancelable(true);
		// Back or a touch outside cancels the dialog; cancelling also dismisses it, so the dismiss
		// listener runs after this disconnect.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GlobalContext gc=(GlobalContext) getApplicationContext();
				gc.disconnect();
				GlobalContext.debugLog("onCancel:");
			}});
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				wl.release();
				GlobalContext.debugLog("onDismiss:");
				mHandlerTime.removeCallbacks(runnable);
				// A paused screen scans again only when it resumes.
				if(!mPaused)
					scanLeDevice(true);
			}});
		
		mProgressDialog.show();
		// 1000 ms times 10 gives 10000 ms before the timeout runnable checks whether the dialog is
		// still showing.
		mHandlerTime.postDelayed(runnable, 1000*10);
	}
	void setAdapter(){
		ListView List1=(ListView)findViewById(R.id.listView1); 
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        List1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				GlobalContext gc=(GlobalContext) getApplicationContext();
				synchronized (mLeDeviceListAdapter) {
					// A tap connects only when nothing is connected and the list has rows; while a
					// link exists, a tap on any row disconnects it.
					if(gc.mConnected==-1&&mLeDeviceListAdapter.getCount()>0){
						connectDevice(position);
					}else{
						gc.disconnect();
					}
				}
			}});
        List1.setAdapter(mLeDeviceListAdapter);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothle);
        
        mHandler=new Handler();
		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }else{
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
			// The list adapter is built only when LE is supported, and it is built before the
			// adapter null check returns.
			setAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        mPaused=true;
        scanLeDevice(false);
        // Pairs with the register call in onResume; each pause undoes exactly one resume.
        unregisterReceiver(mServerUpdateReceiver);
    }
    /**
     * setCancelable(false) means the back key cannot close this prompt; yes opens location
     * settings and no cancels.
     */
    public void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getResources().getString(R.string.gps_disabled))
	           .setCancelable(false)
	           .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
    @Override
    protected void onResume() {
        super.onResume();
        mPaused=false;
        registerReceiver(mServerUpdateReceiver,GlobalContext.makeServerUpdateIntentFilter());
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // Only the network location provider is checked, and the prompt does not block scanning,
        // which continues below.
        if ( !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
        	buildAlertMessageNoGps();
        }
		// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
		// fire an intent to display a dialog asking the user to grant permission to enable it.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, GlobalContext.REQUEST_ENABLE_BT);
		}else{
			scanLeDevice(true);
		}
		GlobalContext gc=(GlobalContext) getApplicationContext();
		ImageButton bt=(ImageButton)findViewById(R.id.bluetoothBtn);
		bt.setImageResource(gc.mConnected!=-1?R.drawable.bluetooth_icon_hi:R.drawable.bluetooth_icon);
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mContext);
		String prefsName = prefs.getString(getResources().getString(R.string.pref_key_device_name), getResources().getString(R.string.pref_key_device_name_def));
		String prefsAddr = prefs.getString(getResources().getString(R.string.pref_key_device_address), getResources().getString(R.string.pref_key_device_address_def));
		// While connected, the saved device is added with rssi 0 so it is listed even if it is not
		// seen in the scan; getView shows 0 as N/A, and the auto-connect in addDevice is skipped
		// because mConnected is not -1.
		if(gc.mConnected!=-1){
			synchronized (mLeDeviceListAdapter) {
				mLeDeviceListAdapter.addDevice(prefsName, prefsAddr, 0);
				mLeDeviceListAdapter.notifyDataSetChanged();
			}
		}
    }
    public void goToProduct(View view) {
      	 finish();
        Intent nextScreen = new Intent(getApplicationContext(), ProductActivity.class);
    	 startActivity(nextScreen);
   }
    public void goToBluetooth(View view) {
   }
    public void goToControlPanel(View view) {
    	 // The screen closes only when the dialog ends with selected between 0 and 4 inclusive;
    	 // any other value keeps it open.
    	 final myDialog dialog=new myDialog(this);
	      dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if(dialog.selected>=0&&dialog.selected<=4){
					      finish();
					}
				}
	    	  
	      });
	      dialog.show();
   }
    public void goToeStore(View view) {
    	finish();
        Intent nextScreen = new Intent(getApplicationContext(), AboutActivity.class);
   	 startActivity(nextScreen);
   }
    public void goToJoinUs(View view) {
    	finish();
        Intent nextScreen = new Intent(getApplicationContext(), JoinUsActivity.class);
   	 startActivity(nextScreen);
   }
    public void goTomyVapors(View view) {
   	 finish();
   }
    /**
     * Stopping needs the same callback object that started the scan, which is why mLeScanCallback
     * is a field.
     */
    @SuppressWarnings("deprecation")
	private void scanLeDevice(final boolean enable) {
		// Without Bluetooth there is nothing to scan.
		if (mBluetoothAdapter == null) return;
		if (enable) {
			 mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			 mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter{
    	private ArrayList<String> mLeDevicesName=new ArrayList<String>();
    	private ArrayList<String> mLeDevicesAddress=new ArrayList<String>();
    	private ArrayList<Integer> mRssis=new ArrayList<Integer>();
    	private LayoutInflater mInflator;
    	public LeDeviceListAdapter(){
    		mInflator = BluetoothLeActivity.this.getLayoutInflater();
    	}
    	public void addDevice(String deviceName, String deviceAddress, int rssi) {
    		// Devices are unique by address; a repeat sighting only updates the signal strength.
    		if(!mLeDevicesAddress.contains(deviceAddress)) {
    			mLeDevicesName.add(deviceName);mLeDevicesAddress.add(deviceAddress);mRssis.add(rssi);
    			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(mContext);
    			String prefsName = prefs.getString(getResources().getString(R.string.pref_key_device_name), getResources().getString(R.string.pref_key_device_name_def));
    			String prefsAddr = prefs.getString(getResources().getString(R.string.pref_key_device_address), getResources().getString(R.string.pref_key_device_address_def));
    			GlobalContext gc=(GlobalContext) getApplicationContext();
    			// Reconnect automatically to the remembered device.
    			if(gc.mConnected==-1&&prefsAddr!=null&&prefsAddr.length()>0&&prefsName.equals(deviceName)&&prefsAddr.equals(deviceAddress)){
    				// Because the device was just appended, this is the last row, index size minus
    				// one, which connectDevice then uses.
    				int index=mLeDevicesAddress.indexOf(deviceAddress);
    				connectDevice(index);
    			}
    		} else {
    	    	int index=mLeDevicesAddress.indexOf(deviceAddress);
    	    	// No redraw happens here; the scan callback calls notifyDataSetChanged after
    	    	// addDevice.
    	    	if(rssi!=mRssis.get(index)) {
    	    		mRssis.set(index, rssi);
    	    	}
    	    }
    	}
        public void removeDevice(int position){
        	mLeDevicesName.remove(position);mLeDevicesAddress.remove(position);mRssis.remove(position);
        }
    	public String getDeviceName(int position){
        	return mLeDevicesName.get(position);
        }
    	public String getDeviceAddress(int position){
        	return mLeDevicesAddress.get(position);
        }
        public int getRssi(int position){
        	return mRssis.get(position);
        }
    	public void clear() {
    		mLeDevicesName.clear();mLeDevicesAddress.clear();mRssis.clear();
    	}
        
    	@Override
    	public int getCount() {
    		return mLeDevicesAddress.size();
    	}
    	@Override
    	public Object getItem(int arg0) {
    		return null;
    	}
    	@Override
    	public long getItemId(int position) {
    		// Row ids are just positions, so they shift when removeDevice deletes an earlier row.
    		return position;
    	}
    	@Override
    	public View getView(int i, View view, ViewGroup viewgroup) {
    		// General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.mylistl, null);
            }
            TextView deviceAddress = (TextView) view.findViewById(R.id.myList_item_2);
            TextView deviceName = (TextView) view.findViewById(R.id.myList_item_1);
            TextView deviceStrength = (TextView) view.findViewById(R.id.myList_item_3);
            ImageView image=(ImageView) view.findViewById(R.id.connectIcon);
            // Rows alternate in color: odd rows such as 1 and 3 get white, and even rows get
            // resource 0, which clears the background left on a reused view.
            if (i%2!= 0){
                view.setBackgroundResource(R.color.white);
            }else{
                view.setBackgroundResource(0);
            }
            int rssi=getRssi(i);
            String devName=mLeDevicesName.get(i);
            // An empty or null name, which a scanned device can report, falls back to the
            // unknown-device text.
            if (devName != null && devName.length() > 0) deviceName.setText(devName);
            else deviceName.setText(R.string.unknown_device);
            deviceAddress.setText(mLeDevicesAddress.get(i));
            // An rssi of -67 shows as "-67dBm"; 0 is the value onResume uses for the saved device,
            // and it shows as N/A.
            deviceStrength.setText(rssi==0?"N/A":rssi+"dBm");
            GlobalContext gc=(GlobalContext) getApplicationContext();
            // Only the row whose address matches the connected address gets the connected icon,
            // and only while mConnected is not -1.
            image.setImageResource(gc.mConnected!=-1&&mLeDevicesAddress.indexOf(gc.mDeviceAddress)==i?R.drawable.connected_icon:R.drawable.disconnected_icon);
            return view;
    	}
    	public long getItemIdxByAddr(String str) {
			// ArrayList.indexOf returns the first match or -1, widened to long; callers cast the
			// result back to int.
			return mLeDevicesAddress.indexOf(str);
		}
    }
}
