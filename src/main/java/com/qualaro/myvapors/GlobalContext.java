/*
 * Keeps process-wide state for one Bluetooth LE device and its stored usage records. Connecting
 * binds BluetoothLeService and listens to its GATT broadcasts. Service discovery then loads saved
 * records, sends the phone clock and asks for system data. That reply starts location updates,
 * record notifications, a battery read and requests for missing records, and the first battery
 * reply finishes setup and starts one-minute battery polling. Commands are byte frames with header
 * 0xAA and an additive checksum in the last byte, written to characteristic 1. Each accepted
 * record is appended to three per-device files under DAT (.dat records, .loc positions, .idx
 * device indices) that must stay aligned entry by entry, and the chart, location and count methods
 * reread .dat and filter records by their packed dates through cmpDate.
 */
package com.qualaro.myvapors;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A single instance lives for the whole process, so its public fields are shared state between
 * screens and the Bluetooth callbacks. The Handler and the broadcast receiver deliver work on the
 * main thread, and nothing here takes a lock.
 */
public class GlobalContext extends Application {
	// Activity Request codes
	public static final String MYVAPORS_PREF = "com.qualaro.myvapors.preference";
	/**
	 * Folder names are resolved under the application's data directory by createDirIfNotExists;
	 * record files in this class are read and written only in dataFolder.
	 */
	public static final String dataFolder = "DAT";
	public static final String hexFolder = "Hex";
	public static final String cigFolder = "CIG";
	public static final String rvwaFolder = "RVW";
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    public static final int REQUEST_ENABLE_BT = 3;
    public static final int DIALOG_FALSE = 4;
    public static final int DIALOG_TRUE = 5;
	/*
	 *  Server characteristics 
	 * */
	public final static String ACTION_SERVER_CONNECTED = "com.qualaro.myvapors.ACTION_SERVER_CONNECTED";
	public final static String ACTION_SERVER_DISCONNECTED = "com.qualaro.myvapors.ACTION_SERVER_DISCONNECTED";
	public final static String ACTION_GOT_DATA = "com.qualaro.myvapors.ACTION_GOT_DATA";
	public final static String ACTION_GOT_DATA_FINISHED = "com.qualaro.myvapors.ACTION_GOT_DATA_FINISHED";
	public final static String ACTION_GOT_SYS_DATA = "com.qualaro.myvapors.ACTION_GOT_SYS_DATA";
	public final static String ACTION_REFLESH = "com.qualaro.myvapors.ACTION_REFLESH";
	public final static String ACTION_REFLESH_BATTERY = "com.qualaro.myvapors.ACTION_REFLESH_BATTERY";
	public final static String EXTRA_DATA = "com.qualaro.myvapors.EXTRA_DATA";

	/**
	 * Mode values for setChartData, setLoc and getTotalRecordPuffs; each of those methods handles
	 * only some of them and leaves its output untouched for the others.
	 */
	public static final byte BAR_CHART_VOLTAGE_MONTH = 0;
    public static final byte BAR_CHART_VOLTAGE_WEEK = 1;
    public static final byte BAR_CHART_VOLTAGE_DAY = 2;
    public static final byte BAR_CHART_RESISTANCE_MONTH = 3;
    public static final byte BAR_CHART_RESISTANCE_WEEK = 4;
    public static final byte BAR_CHART_RESISTANCE_DAY = 5;
    public static final byte BAR_CHART_WATTAGE_MONTH = 6;
    public static final byte BAR_CHART_WATTAGE_WEEK = 7;
    public static final byte BAR_CHART_WATTAGE_DAY = 8;
	public static final byte SCATTER_CHART_PUFFS_HOUR = 9;
	public static final byte SCATTER_CHART_PUFFS_MONTH = 10;
	public static final byte SCATTER_CHART_PUFFS_WEEK = 11;
	public static final byte SCATTER_CHART_PUFFS_DAY = 12;
	public static final byte SCATTER_CHART_PUFFS_YEAR = 13;
	public static final byte AVERAGE = 14;

	/**
	 * Decodes eight bytes as a big-endian IEEE double, the ByteBuffer default, matching
	 * toByteArray.
	 */
	public static double toDouble(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getDouble();
	}

	/**
	 * Same decoding from a slice of the array; len must be at least 8 or getDouble throws
	 * BufferUnderflowException.
	 */
	public static double toDouble(byte[] bytes, int offset, int len) {
		return ByteBuffer.wrap(bytes, offset, len).getDouble();
	}

	public static void debugLog(String str){
		Log.e("com.qualaro.myvapors", str);
	}
	
	/**
	 * Bytes per Record and per .dat entry: a packed date in bytes 0-4, with flag bits 0x80 and
	 * 0x40 above the seconds in byte 4, then bytes 5 and 6 that the chart code reads as resistance
	 * and voltage in tenths, and byte 7 used as a weight in tenths.
	 */
	public static final byte RECORD_LEN = 8;
	/**
	 * Bytes per .loc entry: latitude, then longitude, as two big-endian doubles.
	 */
	public static final byte LOC_LEN = 16;
	/**
	 * Start of the 8-byte record inside a characteristic-2 payload; bytes 6-7 before it carry the
	 * record index and bytes 8-9 the daily puff count, both little-endian.
	 */
	public static final int DATA_OFFSET = 10;
    /*
	 * Bluetooth
	 * */
    public BluetoothLeService mBluetoothLeService;
    /**
     * Target address handed to BluetoothLeService.connect once the service is bound.
     */
    public String mDeviceAddress;
    /**
     * Address that names the files under DAT. It is loaded from preferences in init and on
     * disconnect, and replaced by mDeviceAddress once services are discovered; while it is null,
     * createRecords and addRecords do nothing.
     */
    public String mDeviceAddressConnected;
    public String mDeviceName;
	/**
	 * False until the first battery reply after a connection. startConnection clears it, and the
	 * system-data and battery branches of readData use it to run their one-time setup.
	 */
	public boolean mInit= false;
	/**
	 * -1 means no link; otherwise it holds the idx given to startConnection, copied in when GATT
	 * reports connected. readBattery, setSystemData and the receiver check it before using the
	 * service.
	 */
	public int mConnected = -1;
	public int mConnectingIdx = -1;
	public boolean mCancel = false;
	/**
	 * Counts records appended during this process only; readRecords does not add to it.
	 */
	public int mTotalRecords = 0;
	/**
	 * Records known for the connected device, kept in the same order as the .dat and .idx files so
	 * that a list position maps to an index entry.
	 */
	public List<Record> mRecord = new ArrayList<Record>();
	/**
	 * Device record indices loaded from the .idx file by readIndex; tryReadRecords requests only
	 * indices missing from this list.
	 */
	public List<Integer> mIndex = new ArrayList<Integer>();
	/**
	 * Distinct positions filled by setLoc for the selected date range.
	 */
	public List<LatLng> mLatLng = new ArrayList<LatLng>();
	/**
	 * Mirror of the device's system data; its data array is patched in place and written back
	 * whole by setSystemData.
	 */
	public sysData mSysData = new sysData(this);
	static final String ACTION_GATT_CONNECTED = "com.qualaro.myvapors.ACTION_GATT_CONNECTED";
	static final String ACTION_GATT_DISCONNECTED = "com.qualaro.myvapors.ACTION_GATT_DISCONNECTED";
	static final String ACTION_GATT_SERVICES_DISCOVERED = "com.qualaro.myvapors.ACTION_GATT_SERVICES_DISCOVERED";
	static final String ACTION_DATA_AVAILABLE = "com.qualaro.myvapors.ACTION_DATA_AVAILABLE";
	static final String ACTION_DATA_WRITTEN = "com.qualaro.myvapors.ACTION_DATA_WRITTEN";
	public static final byte SCHEDULE_READ_BATTERY = 0;
	public static final byte SCHEDULE_READ_BATTERY_WAIT = 1;
	public static final byte SCHEDULE_READ_RECORDS_WAIT = 2;
	public byte mSchedule = 0;
	public byte mSendState = 0;
	/**
	 * One minute in milliseconds between battery reads.
	 */
	public static final int BATTERY_POLLING_TIME = 1000 * 60 * 1;
	/**
	 * Clock values last sent by setTime. A received record dated after them updates the daily puff
	 * count and the resistance in readData.
	 */
	public byte mYear = 0;
	public byte mMonth = 0;
	public byte mDay = 0;
	public byte mHour = 0;
	public byte mMin = 0;
	public byte mSec = 0;
	/**
	 * Allowed power range in watts, recomputed by updateVoltage from the resistance; these
	 * defaults apply until system data arrives.
	 */
	public double mPowerMax = 10;
	public double mPowerMin = 5;
	/**
	 * Values of the first byte of the EXTRA_CHARACTERISTIC extra, which selects the readData
	 * branch.
	 */
	public static final byte READCMD_SYSTEM_DATA = 0;
	public static final byte READCMD_BATTERY = 1;
	public static final byte READCMD_RECORDS = 2;
	public static final byte READCMD_ALL_RECORDS = 3;

    /**
     * Filter for the broadcasts sent by BluetoothLeService; it is registered only from
     * startConnection until disconnect.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_DATA_WRITTEN);
        return intentFilter;
    }
    
    /**
     * Filter for the app-level broadcasts this class emits through broadcastUpdate, for screens
     * that follow connection and data changes.
     */
    public static IntentFilter makeServerUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SERVER_CONNECTED);
        intentFilter.addAction(ACTION_SERVER_DISCONNECTED);
        intentFilter.addAction(ACTION_GOT_DATA);
        intentFilter.addAction(ACTION_GOT_SYS_DATA);
        intentFilter.addAction(ACTION_GOT_DATA_FINISHED);
        intentFilter.addAction(ACTION_REFLESH);
        intentFilter.addAction(ACTION_REFLESH_BATTERY);
        return intentFilter;
    }

	/**
	 * Only sends the request; the value comes back through ACTION_DATA_AVAILABLE and is handled by
	 * the READCMD_BATTERY branch of readData.
	 */
	public void readBattery() {
		if(mConnected != -1 && mBluetoothLeService != null)
			mBluetoothLeService.readCharacteristic(BluetoothLeService.UUID_SERVICE_BATTERY,
					BluetoothLeService.UUID_CHARACTERISTIC_BATTERY);
	}

	/**
	 * Created while the Application is constructed, so it uses the main looper and the polling
	 * runnable runs on the main thread.
	 */
	private Handler handler = new Handler();
	// Polls the battery level while the service is bound
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
            // Reschedules itself every BATTERY_POLLING_TIME; once the service reference is gone it
            // stops rescheduling.
            if(mBluetoothLeService != null){
			    readBattery();
			    handler.postDelayed(this, BATTERY_POLLING_TIME);
            }
            else
                handler.removeCallbacks(runnable);
		}
	};
	
	/**
	 * Five-byte frame with header 0xAA and zeros before the checksum, written to characteristic 1.
	 */
	public void sendReadSystemData(BluetoothLeService mService){
		byte [] buf = new byte[5];
		buf [0]= (byte) 0xAA;
		setCrc(buf);
        mService.writeCharacteristic(BluetoothLeService.UUID_SERVICE
        		, BluetoothLeService.UUID_CHARACTERISTIC1
        		, buf);
	}

    /**
     * Bound by startConnection. When the binder arrives, the service is initialized and asked to
     * connect to mDeviceAddress, which leads to the GATT broadcasts handled by
     * mGattUpdateReceiver.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged; the connect call below still runs.
            if (!mBluetoothLeService.initialize()) {
                Log.e("GlobalContext", "Unable to initialize Bluetooth");
            }
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference stops the battery runnable at its next run and makes
            // readBattery a no-op.
            mBluetoothLeService = null;
        }
    };
	
    /**
     * Handles various events fired by the Service.
     * ACTION_GATT_CONNECTED: connected to a GATT server.
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
     * ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
     *                        or notification operations.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_GATT_CONNECTED.equals(action)) {
                // Marks the link as up using the index saved by startConnection.
                mConnected = mConnectingIdx;
                debugLog("ACTION_GATT_CONNECTED");
        		broadcastUpdate(ACTION_SERVER_CONNECTED);
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
            	// Tears down the binding, the receiver, polling and location updates.
            	disconnect();
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            	// Saved records are loaded first so that duplicates can be detected. The clock is
            	// sent next, then characteristic-3 notifications are enabled before system data is
            	// requested; the system-data reply drives the rest of setup.
            	if(mConnected != -1){
                	debugLog("ACTION_GATT_SERVICES_DISCOVERED");
                	mDeviceAddressConnected = mDeviceAddress;
            		// readRecords builds its file name from mDeviceAddressConnected, so the
            		// assignment above must come first.
            		readRecords();
    				mSendState = 0;
            		setTime(mBluetoothLeService);
                    mBluetoothLeService.setCharacteristicNotification(
                    		BluetoothLeService.UUID_SERVICE
                    		, BluetoothLeService.UUID_CHARACTERISTIC3, true);
                    sendReadSystemData(mBluetoothLeService);
            	}
            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                if(mConnected != -1){
                	readData(intent);
                }
            }
        }
    };

	/**
	 * Decodes the packed date at offset and compares it field by field with the given clock
	 * values, returning 1, -1 or 0. Byte 0 holds the year in its low 7 bits and the day's 16 bit
	 * in its top bit. Byte 1 holds the month in its high nibble and the day's low bits below.
	 * Bytes 2-3 are hour and minute, and the low 6 bits of byte 4 are seconds. Example: 0x98 0x3F
	 * gives year 24, month 3, day 16 + 15 = 31.
	 */
	public int cmpDate(byte[] buf, int offset, byte year1, byte mon1, byte day1, byte hour1, byte min1, byte sec1) {
		byte year, mon, day, hour, min, sec;
		year = (byte) (0x007F & buf[0 + offset]);
		mon = (byte) ((0x00FF & buf[1 + offset]) >> 4);
		day = (byte) (((0x00FF & buf[0 + offset]) >> 7) * 16
				+ (0x00FF & buf[1 + offset] & 0x000F));
		hour = buf[2 + offset];
		min = buf[3 + offset];
		sec = (byte) (0x003F & buf[4 + offset]);
		
		// Fields are compared as unsigned values through the 0xFF masks. Seconds use only their
		// low 6 bits, so the flag bits in byte 4 never affect order.
		if ((0xFF & year) > (0xFF & year1))
			return 1;
		else if ((0xFF & year) < (0xFF & year1))
			return -1;
		else {
			if ((0xFF & mon) > (0xFF & mon1))
				return 1;
			else if ((0xFF & mon) < (0xFF & mon1))
				return -1;
			else {
				if ((0xFF & day) > (0xFF & day1))
					return 1;
				else if ((0xFF & day) < (0xFF & day1))
					return -1;
				else {
					if ((0xFF & hour) > (0xFF & hour1))
						return 1;
					else if ((0xFF & hour) < (0xFF & hour1))
						return -1;
					else {
						if ((0xFF & min) > (0xFF & min1))
							return 1;
						else if ((0xFF & min) < (0xFF & min1))
							return -1;
						else {
							if ((0x3F & sec) > (0x3F & sec1))
								return 1;
							else if ((0x3F & sec) < (0x3F & sec1))
								return -1;
							else
								return 0;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads resistance and power in tenths and derives the voltage as sqrt(P*R), rounded to 0.1 V
	 * and clamped to 3-5 V. Power is then bounded to what 3-5 V allows: at most 25/R capped at 10
	 * W, and at least 9/R raised to 5 W. Example: resistance byte 15 and power byte 80 give R 1.5,
	 * P 8.0, voltage 3.5, max 16.7 capped to 10 and min 6.0, so power stays 8.0.
	 */
	public void updateVoltage(){
		double resistance = (0x00FF & mSysData.resistance) / 10.0;
		double power = (0x00FF & mSysData.power)/ 10.0;
		// The voltage uses the power as read, before the power clamping further down.
		double voltage = Math.round(10.0 * Math.sqrt(power * resistance)) / 10.0;
		if( voltage < 3 )
			voltage = 3;
		else if(voltage > 5)
			voltage = 5;
		// A zero resistance would divide by zero, so the 10 W and 5 W defaults are used instead.
		mPowerMax = (resistance == 0) ? 10 : 
			Math.round(10.0 * (5*5/resistance)) / 10.0;
		mPowerMin = (resistance == 0) ? 5 : 
			Math.round(10.0 * (3*3/resistance)) / 10.0;
		if(mPowerMin < 5)
			mPowerMin = 5;
		if(mPowerMax > 10)
			mPowerMax = 10;
		if(power < mPowerMin)
			power = mPowerMin;
		if(power > mPowerMax)
			power = mPowerMax;
		// Writes back only when something changed, storing tenths in data byte 10 (voltage) and
		// byte 11 (power); repeated calls with the same inputs send nothing.
		if( (0x00FF & mSysData.power) != (10.0 * power) || (0x00FF & mSysData.voltage) != (10 * voltage) ){
			mSysData.power = mSysData.data[11] = (byte) (10 * power);
			mSysData.voltage = mSysData.data[10] = (byte) (10 * voltage);
			setSystemData(mSysData.data);
		}
	}
	
	/**
	 * Window of the outstanding record request: the next expected index and how many are still
	 * due. Both are -1 when nothing is pending.
	 */
	public int mReadStart, mReadCnt;
	
	/**
	 * Scans indices from mReadStart up to puffsEEpromIndex, finds the first run missing from
	 * mIndex and requests only that run. Example: start 0, puffsEEpromIndex 6, mIndex {0,1,4}:
	 * indices 2 and 3 form a run, index 4 ends it, so getRecords(2, 2) is sent and the window
	 * becomes 2/2.
	 */
	public void tryReadRecords(){
	    int startTmp = 0, cntTmp = 0;
	    int start = mReadStart;
	    // Reset first so that, when nothing is missing, the window stays -1 and readData stops
	    // chaining requests.
	    mReadStart = mReadCnt = -1;
	    for(int i = start; i < mSysData.puffsEEpromIndex; i ++)
	    		if(!mIndex.contains(i)){
	    			if(cntTmp == 0)
	    				startTmp = i;
	    			cntTmp++;
	    		}
	    		else if(cntTmp > 0){
			    	getRecords(mBluetoothLeService, startTmp, cntTmp);
			    	mReadStart = startTmp;
			    	mReadCnt = cntTmp;
			    	cntTmp = 0;
			    	break;
	    		}
		// A run that reaches the end index has no present index to close it, so it is requested
		// here.
		if(cntTmp > 0){
	    	getRecords(mBluetoothLeService, startTmp, cntTmp);
	    	mReadStart = startTmp;
	    	mReadCnt = cntTmp;
		}
	}
	
    /**
     * Dispatches on the first byte of the extra to battery, record and system-data handling; each
     * branch fetches its value from the service with getCharacteristicValue.
     */
    public void readData(final Intent intent){
    	byte readCmd = intent.getByteArrayExtra(BluetoothLeService.EXTRA_CHARACTERISTIC)[0];
    	switch(readCmd){
    	case READCMD_BATTERY:
        	byte[] infoBat = mBluetoothLeService.getCharacteristicValue(
        			BluetoothLeService.UUID_SERVICE_BATTERY
        			, BluetoothLeService.UUID_CHARACTERISTIC_BATTERY);
        	if(infoBat != null){
        		debugLog("ACTION_GOT_BATTERY");
        		mSysData.batteryRemain = 0xFF & infoBat[0];
        		// Values above 100 are clamped to a percentage.
        		if(mSysData.batteryRemain > 100)
        			mSysData.batteryRemain = 100;
         		// The first battery reply after connecting completes setup: record files are made,
         		// screens are told loading finished, and polling begins. Later replies only
         		// refresh the battery display.
         		if(!mInit){
        			createRecords();
        			mInit = true;
            		broadcastUpdate(ACTION_GOT_DATA_FINISHED);
            		handler.postDelayed(runnable, BATTERY_POLLING_TIME);
        		}
        		else
        			broadcastUpdate(ACTION_REFLESH_BATTERY);
        	}
    		break;
    	case READCMD_RECORDS:
    		byte[] dataInfo = mBluetoothLeService.getCharacteristicValue(
    				BluetoothLeService.UUID_SERVICE, BluetoothLeService.UUID_CHARACTERISTIC2);
        	// checkRecords validates the date at DATA_OFFSET; a record that fails it is dropped
        	// without moving the read window.
        	if(dataInfo != null && checkRecords(dataInfo)){
        		double lng = 0.0, lat = 0.0;
        		LocationManager locationManager;
        		Location location;
        		// The position is the last known network fix, then the GPS fix, else 0,0; nothing
        		// here waits for a new fix.
        		locationManager= (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        		if(location != null){
        			lng = location.getLongitude();
        			lat = location.getLatitude();
        		}
        		else{
        			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        			if(location != null){
        				lng = location.getLongitude();
        				lat = location.getLatitude();
        			};
        		}
        		boolean canAdd;
        		Record record = new Record(dataInfo, DATA_OFFSET);
    	        // Equality is by the 8 data bytes, so an identical record counts as already
    	        // stored.
    	        canAdd = !mRecord.contains(record);
    	        // Little-endian index from bytes 6-7; for example 0x2C 0x01 gives 300.
    	        int index = (0xFF & dataInfo[6]) + (0xFF & dataInfo[7]) * 256;
    	        // Advances the window only when the expected index arrives; when the last one is
    	        // in, the next missing run is requested. Example: window 2/2, index 2 gives 3/1,
    	        // then index 3 gives 4/0 and triggers tryReadRecords from 4.
    	        if(mReadStart != -1 && mReadCnt != -1){
    	        	if(index == mReadStart){
    	        		mReadStart++;
    	        		mReadCnt--;
    	        	}
    	        	if(mReadCnt == 0)
    	        		tryReadRecords();
    	        }
    	       	// A new record is stored. A known record is stored again only when the .idx entry
    	       	// at its list position holds a different index. canAdd short-circuits, so
    	       	// checkIndex never receives the -1 that indexOf returns for a missing record.
    	       	if(canAdd || index != checkIndex(mRecord.indexOf(record))){
    	       		mTotalRecords ++;
    	       		mRecord.add(record);
    	       		// Writes .dat, .loc and .idx together so that their entries stay aligned.
    	       		addRecords(record, lat, lng, index);
                    broadcastUpdate(ACTION_GOT_DATA);
                    // Updates system data
                    if(cmpDate(record.data, 0, mYear, mMonth, mDay, mHour, mMin, mSec) > 0){
                		// use new daily puffs
                		mSysData.dailyPuffs = (0xFF & dataInfo[8]) + (0xFF & dataInfo[9]) * 256;
                		// Only records dated after the clock sent by setTime reach this point.
                		// System-data bytes 6-7 receive the same little-endian count as
                		// dailyPuffs, so the array written back by updateVoltage carries it.
                		mSysData.data[6] = dataInfo[8];
                		mSysData.data[7] = dataInfo[9];
                		// Payload byte 15 is record byte 5, so the resistance becomes that of the
                		// newest record before updateVoltage recomputes the power limits.
                		mSysData.resistance = mSysData.data[12] = dataInfo[15];
                        updateVoltage();
                    }
                    broadcastUpdate(ACTION_REFLESH);
                } 
        	}
    		break;
    	// 3 equals READCMD_ALL_RECORDS; this branch reads the system-data characteristic.
    	case 3:
	        byte[] sysInfo = mBluetoothLeService.getCharacteristicValue(
	        	BluetoothLeService.UUID_SERVICE, BluetoothLeService.UUID_CHARACTERISTIC3);
        	if(sysInfo != null){
        		debugLog("ACTION_GOT_SYSDATA");
				mSysData.setSysData(sysInfo);
                broadcastUpdate(ACTION_GOT_SYS_DATA);
                // Write daily puffs and sleep time to settings
        		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        		SharedPreferences.Editor editor = sharedPref.edit();
        		editor.putInt(getResources().getString(R.string.pref_key_myplans), mSysData.maxDailyPuffs);
        		editor.putInt(getResources().getString(R.string.pref_key_sleep_mode), mSysData.sleepTime);
        		editor.commit();
        		// Re-derives the voltage and power limits from the new resistance and power,
        		// writing back only on a change.
        		updateVoltage();
        		// mInit becomes true only in the battery branch, so a second system-data reply
        		// that arrives before that would run this setup again.
        		if(!mInit){
            		LocationManager locationManager;
            		locationManager= (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            		// Asks for updates every 5 ms with no distance limit. The listener ignores
            		// them, and record positions come from getLastKnownLocation instead.
            		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 0, mLocationListener);
            		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5, 0, mLocationListener);
                    // Record notifications on characteristic 2 are enabled before any record
                    // request is written.
                    mBluetoothLeService.setCharacteristicNotification(
                            BluetoothLeService.UUID_SERVICE
                            , BluetoothLeService.UUID_CHARACTERISTIC2, true);
                	// The battery reply is what sets mInit and starts polling.
                	readBattery();
        			mReadStart = mReadCnt = -1;
                    // With saved records, only missing indices are requested, starting totalPuffs
                    // below puffsEEpromIndex (500 and 120 give 380, clamped to 0). With no saved
                    // records, the whole history is requested.
                    if(mSysData.totalPuffs > 0){
                    	if(mRecord.size() != 0){
                    		readIndex();
                    		mReadStart = (int) (mSysData.puffsEEpromIndex - mSysData.totalPuffs);
                    		if(mReadStart < 0)
                    			mReadStart = 0;
                    		tryReadRecords();
                    	}
                    	else
                    		getAllRecords(mBluetoothLeService);
                    }
        		}
        	}
    		break;
    	}
    }
    
    /**
     * Ignored while connected. Binds the service, creating it if needed, and registers for its
     * broadcasts; the bind result goes to mServiceConnection, which connects to mDeviceAddress.
     */
    public void startConnection(Context context, int idx){
    	if(mConnected == -1){
    		mSchedule = SCHEDULE_READ_BATTERY;
    		mInit = false;
    	    mConnectingIdx = idx;
    	    mCancel = false;
            Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
            // Set before binding so that disconnect and onTerminate know there is something to
            // unbind and unregister.
            mBound = true;
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());      	    
    	}
    }
    /**
     * Guarded by mBound so that unbindService and unregisterReceiver run once, since both throw
     * IllegalArgumentException when repeated. It runs on a GATT disconnect and from onTerminate.
     */
    public void disconnect(){
    	if(mBound){
        	mBound = false;
            mConnected = -1;
            mCancel = true;
            if(mBluetoothLeService != null)
            	mBluetoothLeService.disconnect();
            // Screens hear of the disconnect before the service is unbound.
            broadcastUpdate(ACTION_SERVER_DISCONNECTED);
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            handler.removeCallbacks(runnable);
    		LocationManager locationManager;
    		locationManager= (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    		locationManager.removeUpdates(mLocationListener);
            // Falls back to the saved device address, so later file reads use that device's files.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            mDeviceAddressConnected = sharedPref.getString(this.getResources().getString(R.string.pref_key_device_address),
            			this.getResources().getString(R.string.pref_key_device_address_def));
    	}
    }
    /**
     * Writes the whole system-data array to characteristic 4; skipped without notice when not
     * connected.
     */
    public void setSystemData(byte[] data){
    	if(mConnected != -1)
            mBluetoothLeService.writeCharacteristic(
            		BluetoothLeService.UUID_SERVICE
            		, BluetoothLeService.UUID_CHARACTERISTIC4
            		, data);   		
    }
    /**
     * Broadcasts carry no extras; receivers read the new state from this object.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    
    public String getRootPath(){
    	return this.getApplicationInfo().dataDir;
    }
    /**
     * Creates the folder under the data directory; returns false only when it was missing and
     * mkdirs failed.
     */
    public boolean createDirIfNotExists(String path) {
        boolean ret = true;

        File file = new File(this.getRootPath(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
            	debugLog("Cannot create folder " + path);
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Runs from onCreate. It makes the folders and restores the plan and sleep time from
     * preferences, with defaults parsed from resources. Power starts at floor(10 * mPowerMin),
     * which is 50 tenths with the initial 5 W.
     */
    public void init(){
        this.createDirIfNotExists(dataFolder);
        this.createDirIfNotExists(hexFolder);
        this.createDirIfNotExists(cigFolder);
        this.createDirIfNotExists(rvwaFolder);
        this.createRecords();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mSysData.maxDailyPuffs = sharedPref.getInt(this.getResources().getString(R.string.pref_key_myplans),
				Integer.parseInt(this.getResources().getString(R.string.pref_key_myplans_def)));
		mSysData.sleepTime = (byte) sharedPref.getInt(this.getResources().getString(R.string.pref_key_sleep_mode),
				Integer.parseInt(this.getResources().getString(R.string.pref_key_sleep_mode_def)));
		mSysData.power = (byte) Math.floor(10*mPowerMin);
		mDeviceAddressConnected = sharedPref.getString(this.getResources()
				.getString(R.string.pref_key_device_address), 
				this.getResources().getString(R.string.pref_key_device_address_def));
    }
    /**
     * Cuts at the last dot only when the dot is not the first character: "a.b.c" gives "a.b", and
     * ".cfg" stays as it is.
     */
    public String removeExtension(String in){
    	if (in == null) {
    		return null;
    	}
    	int p = in.lastIndexOf(".");
    	if (p > 0) {
    		in = in.substring(0, p);
    	}
    	return in;
    }
    
	/**
	 * True from startConnection until disconnect; guards teardown.
	 */
	private boolean mBound = false;
    @Override
    public void onCreate() {
		super.onCreate();
    	init();
    }
    @Override
    public void onTerminate() {
    	super.onTerminate();
    	disconnect();
    	if(mBound){
        	mBound = false;
            unbindService(mServiceConnection);
    	}
    }
    /**
     * Eight-bit additive checksum over the whole buffer, stored in its last byte. The last byte is
     * part of the sum, so it must be zero on entry, as it is in the freshly allocated buffers
     * here. Example: AA 02 00 00 00 sums to 0xAC.
     */
    public static void setCrc(byte[] buf){
    	int crc = 0;
    	for(int i = 0; i < buf.length; i ++)
    		crc += 0xFF & buf[i];
    	buf[buf.length - 1] = (byte) (0xFF & crc);
    }
    /**
     * Five-byte frame with header 0xAA, command 2 and a checksum, written to characteristic 1.
     */
    public static void getAllRecords(BluetoothLeService mService){
    	byte [] buf = new byte[5];
    	buf[0] = (byte) 0xAA;
    	buf[1] = (byte) 2;
    	debugLog("getAllRecords");
    	setCrc(buf);
    	
        mService.writeCharacteristic(BluetoothLeService.UUID_SERVICE
        		, BluetoothLeService.UUID_CHARACTERISTIC1
        		, buf);    	
    }
    /**
     * Eleven-byte frame: header, command 1, then 2, with the index and count little-endian at
     * bytes 4-7 and the checksum in byte 10. Example: index 300 and count 2 give 2C 01 02 00 at
     * bytes 4-7.
     */
    public static void getRecords(BluetoothLeService mService, int index, int cnt){
    	byte [] buf = new byte[11];
    	buf[0] = (byte) 0xAA;
    	buf[1] = (byte) 1;
    	buf[2] = (byte) 2;
    	buf[4] = (byte) (0xFF & index);
    	buf[5] = (byte) (0xFF & (index >> 8));
    	buf[6] = (byte) (0xFF & cnt);
    	buf[7] = (byte) (0xFF & (cnt >> 8));
    	setCrc(buf);
    	
        mService.writeCharacteristic(BluetoothLeService.UUID_SERVICE
        		, BluetoothLeService.UUID_CHARACTERISTIC1
        		, buf);
    }
    /**
     * Same header bytes as getRecords in a 15-byte frame carrying only the index; bytes 6-7 stay
     * zero.
     */
    public static void getRecord(BluetoothLeService mService, int index){
    	byte [] buf = new byte[15];
    	buf[0] = (byte) 0xAA;
    	buf[1] = (byte) 1;
    	buf[2] = (byte) 2;
    	buf[4] = (byte) (0xFF & index);
    	buf[5] = (byte) (0xFF & (index >> 8));
    	setCrc(buf);
    	
        mService.writeCharacteristic(BluetoothLeService.UUID_SERVICE
        		, BluetoothLeService.UUID_CHARACTERISTIC1
        		, buf);
    }
    /**
     * Sends the phone clock as command 3 with year % 2000, the 1-based month, day, hour, minute
     * and second in bytes 4-9; 2024 is sent as 24. The same values are kept in mYear through mSec
     * for readData's newer-than-clock test.
     */
    public void setTime(BluetoothLeService mService){
    	byte [] buf = new byte[11];
    	buf[0] = (byte) 0xAA;
    	buf[1] = (byte) 3;
    	buf[2] = (byte) 6;
    	Calendar c = Calendar.getInstance();
    	mYear = buf[4] = (byte) (0xFF & (c.get(Calendar.YEAR) % 2000));
    	mMonth = buf[5] = (byte) (0xFF & (1 + c.get(Calendar.MONTH)) );
    	mDay = buf[6] = (byte) (0xFF & c.get(Calendar.DAY_OF_MONTH));
    	mHour = buf[7] = (byte) (0xFF & c.get(Calendar.HOUR_OF_DAY)) ;
    	mMin = buf[8] = (byte) (0xFF & c.get(Calendar.MINUTE));
    	mSec = buf[9] = (byte) (0xFF & c.get(Calendar.SECOND));
    	setCrc(buf);
    	
        mService.writeCharacteristic(BluetoothLeService.UUID_SERVICE
        		, BluetoothLeService.UUID_CHARACTERISTIC1
        		, buf);
    }
    /**
     * Checks that the date of a received record is valid
     */
    public boolean checkRecords(byte[] data){
    	return sysData.checkDateValid(data, DATA_OFFSET);
    }

    public int getRecordsTotal(){
    	return mTotalRecords;
    }

    /**
     * Makes sure the three per-device files exist under DAT: .dat with 8-byte records, .loc with
     * 16-byte positions and .idx with 2-byte indices, one entry per record in each. Creation
     * failures are only printed.
     */
    public void createRecords(){
    	if(mDeviceAddressConnected != null){
    		File file = new File(getRootPath() + "/" + dataFolder,
    				mDeviceAddressConnected + ".dat");
    		File fileLoc = new File(getRootPath() + "/" + dataFolder,
    				mDeviceAddressConnected + ".loc");
    		File fileIdx = new File(getRootPath() + "/" + dataFolder,
    				mDeviceAddressConnected + ".idx");
    		if(!file.exists()){
    			try {
					file.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
    		}
    		if(!fileLoc.exists()){
    			try {
					fileLoc.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
    		}
    		if(!fileIdx.exists()){
    			try {
					fileIdx.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
    		}
    	}
    }
    
    public static class ReadCmd {
    	int start;
    	int cnt;
    	int received;
    	ReadCmd(int start, int cnt){
    		this.start = start;
    		this.cnt = cnt;
    		this.received = 0;
    	}
    }
    
    /**
     * One 8-byte record copied out of a buffer that must hold offset + 8 bytes. It is compared by
     * content, so List.contains and indexOf find equal bytes.
     */
    public static class Record {
        byte[] data = new byte[RECORD_LEN];
        Record(byte[] buf, int offset){
        	System.arraycopy(buf, offset, this.data, 0, RECORD_LEN);
        }
        @Override
        public boolean equals(Object o) {
        	if (o instanceof Record) {
        		Record rc = (Record) o;
                return Arrays.equals(rc.data, this.data);
        	}
        	else {
        		return false;
        	}
        } 
    }
    
    /**
     * Replaces mRecord with the device's .dat file in file order. The count comes from available()
     * / RECORD_LEN, so a trailing partial record is ignored.
     */
    public void readRecords(){
    	File file = new File(getRootPath() + "/" + dataFolder,
				mDeviceAddressConnected + ".dat");
    	if(file.exists()){
    		try {
    			byte [] buf = new byte[RECORD_LEN];
    	        mRecord.clear();
    	        FileInputStream os = new FileInputStream(file);
    	        int len = os.available() / RECORD_LEN;
    	        for(int i = 0; i < len ; i ++)
    	        	if(os.read(buf, 0, RECORD_LEN) == RECORD_LEN)
    	        		mRecord.add(new Record(buf, 0));
    	        os.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Replaces mIndex with the little-endian indices from the .idx file, two bytes each.
     */
    public void readIndex(){
    	File file = new File(getRootPath() + "/" + dataFolder,
				mDeviceAddressConnected + ".idx");
    	if(file.exists()){
    		try {
    			byte [] buf = new byte[2];
    	        mIndex.clear();
    	        FileInputStream os = new FileInputStream(file);
    	        int len = os.available() / 2;
    	        for(int i = 0; i < len ; i ++)
    	        	if(os.read(buf, 0, 2) == 2)
    	        		mIndex.add( (0xFF & buf[0]) + (0xFF & buf[1]) * 256);
    	        os.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public static byte[] toByteArray(double value) {
        byte[] bytes = new byte[8];
        ByteBuffer.wrap(bytes).putDouble(value);
        return bytes;
    }
    
    /**
     * Returns the index stored in entry idx of the .idx file, or -1 when the file is shorter.
     * Example: idx 3 skips 6 bytes and reads bytes 6-7.
     */
    public int checkIndex(int idx) {
    	int ret = -1;
    	File fileIdx = new File(getRootPath() + "/" + dataFolder,
				mDeviceAddressConnected + ".idx");
    	// Ensures the file exists before it is opened below.
    	createRecords();
    	if (fileIdx.exists()) {
    			final byte buffer[] = new byte[2];
    			try {
    				FileInputStream os = new FileInputStream(fileIdx);
    				if(fileIdx.length() / 2 > idx){
    					os.skip(idx * 2);
    					if(os.read(buffer) == 2){
    						// Index entries are stored low byte first
    						ret = (0xFF & buffer[0]) + (0xFF & buffer[1]) * 256;
    					}
    				}
    				os.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	return ret;
    }
    /**
     * Appends one entry to each of the three files so that the k-th record, position and index
     * stay in step. An IOException partway through leaves the earlier appends in place.
     */
    public void addRecords(Record record, double lat, double lng, int idx){
    	if(mDeviceAddressConnected != null){
    		File file = new File(getRootPath() + "/" + dataFolder,
    				mDeviceAddressConnected + ".dat");
    		File fileLoc = new File(getRootPath() + "/" + dataFolder,
    				mDeviceAddressConnected + ".loc");
    		File fileIdx = new File(getRootPath() + "/" + dataFolder,
    				mDeviceAddressConnected + ".idx");
    		createRecords();
    		if(file.exists() && fileLoc.exists() && fileIdx.exists()){
    			byte[] buffer = new byte[2];
    			try {
    				FileOutputStream os = new FileOutputStream(file, true);
    				FileOutputStream osLoc = new FileOutputStream(fileLoc, true);
    				FileOutputStream osIdx = new FileOutputStream(fileIdx, true);
    				os.write(record.data);
    				osLoc.write(toByteArray(lat));
    				osLoc.write(toByteArray(lng));
    				// Stored low byte first; 300 becomes 2C 01.
    				buffer[0] = (byte) (0xFF & idx);
    				buffer[1] = (byte) (0xFF & (idx >> 8));
    				osIdx.write(buffer);
    				os.close();
    				osLoc.close();
    				osIdx.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * Full comparison of two packed dates, decoded as in the other cmpDate and returning 1, -1 or
     * 0; sortList uses it.
     */
    public int cmpDate(byte[] buf, int offset, byte[] buf1, int offset1) {
    	byte year, mon, day, hour, min, sec;
    	byte year1, mon1, day1, hour1, min1, sec1;
    	year = (byte) (0x007F & buf[0 + offset]);
    	mon = (byte) ((0x00FF & buf[1 + offset]) >> 4);
    	day = (byte) (((0x00FF & buf[0 + offset]) >> 7) * 16
    			+ (buf[1 + offset] & 0x000F));
    	hour = buf[2 + offset];
    	min = buf[3 + offset];
    	sec = (byte) (0x003F & buf[4 + offset]);

    	year1 = (byte) (0x007F & buf1[0 + offset1]);
    	mon1 = (byte) ((0x00FF & buf1[1 + offset1]) >> 4);
    	day1 = (byte) (((0x00FF & buf1[0 + offset1]) >> 7) * 16
    			+ (buf1[1 + offset1] & 0x000F));
    	hour1 = buf1[2 + offset1];
    	min1 = buf1[3 + offset1];
    	sec1 = (byte) (0x003F & buf1[4 + offset1]);

    	if (year > year1)
    		return 1;
    	else if (year < year1)
    		return -1;
    	else {
    		if (mon > mon1)
    			return 1;
    		else if (mon < mon1)
    			return -1;
    		else {
    			if (day > day1)
    				return 1;
    			else if (day < day1)
    				return -1;
    			else {
    				if (hour > hour1)
    					return 1;
    				else if (hour < hour1)
    					return -1;
    				else {
    					if (min > min1)
    						return 1;
    					else if (min < min1)
    						return -1;
    					else {
    						if ((0x3F & sec) > (0x3F & sec1))
    							return 1;
    						else if ((0x3F & sec) < (0x3F & sec1))
    							return -1;
    						else
    							return 0;
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Compares the date of a record with the given date; a month or day of 0 matches any value.
     */
    public static int cmpDate(byte[] buf, int offset, byte year1, byte mon1,
			byte day1) {
		byte year, mon, day;
		year = (byte) (0x007F & buf[0 + offset]);
		mon = (byte) ((0x00FF & buf[1 + offset]) >> 4);
		day = (byte) (((0x00FF & buf[0 + offset]) >> 7) * 16 + (buf[1 + offset] & 0x000F));

		if ((0xFF & year) > (0xFF & year1))
			return 1;
		else if ((0xFF & year) < (0xFF & year1))
			return -1;
		else {
			// Example: a March 2024 record compared with (24, 0, 0) returns 0 here, so it matches
			// anywhere in that year.
			if ((0xFF & mon1) == 0)
				return 0;
			if ((0xFF & mon) > (0xFF & mon1))
				return 1;
			else if ((0xFF & mon) < (0xFF & mon1))
				return -1;
			else {
				// A day of 0 matches any day within the month that is already equal.
				if ((0xFF & day1) == 0)
					return 0;
				if ((0xFF & day) > (0xFF & day1))
					return 1;
				else if ((0xFF & day) < (0xFF & day1))
					return -1;
				else {
					return 0;
				}
			}
		}
	}
    
    /**
     * Plain year, month and day in the units of the packed encoding: year from 7 bits, month from
     * the high nibble.
     */
    public static class Date{
    	Date(byte year, byte month, byte day) {
			super();
			this.year = year;
			this.month = month;
			this.day = day;
		}
		byte year;
    	byte month;
    	byte day;
    }
    
    /**
     * Walks the .dat file from its last record back. The first record whose date matches before,
     * with a month or day of 0 acting as a wildcard, wins. Otherwise the latest date among records
     * earlier than before is returned, or null when there are none.
     */
    public Date getLatestRecord(Date before, boolean selectall){
    	Date ret = null;
    	byte lastyear = 0, lastmonth = 1, lastday = 1;
    	boolean got = false;
    	File file = new File(getRootPath() + "/" + dataFolder,
    			mDeviceAddressConnected + ".dat");
		long len = 0;
    	if(file.exists()){
    		try {    	
    	        FileInputStream os = new FileInputStream(file);
    	        // The whole file is read in one call, and the record count comes from the bytes
    	        // that call returned.
    	        byte[] outBuf = new byte[ (int) file.length()];
    	        len = os.read(outBuf) / RECORD_LEN;
    	        if(len > 0){
    	        	for (long i = 0; i < len; i ++){
    	        		int result = cmpDate(outBuf, (int) ( (len - 1 - i) * RECORD_LEN), before.year, before.month, before.day);
    	        		if( result == 0){
    	            		ret = new Date( (byte) (0x007F & outBuf[(int) ( (len - 1 - i) * RECORD_LEN )]), 
    	            						(byte) ((0x00FF & outBuf[1 + (int) ( (len - 1 - i) * RECORD_LEN )]) >> 4), 
    	            						(byte) (((0x00FF & outBuf[(int) ( (len - 1 - i) * RECORD_LEN )]) >> 7) * 16
    	            	    			   + (outBuf[1 + (int) ( (len - 1 - i) * RECORD_LEN )] & 0x000F)) ); 
    	        			break;
    	        		}
    	        		else if(result < 0){
    	        			// Keeps the latest earlier date seen, starting from (0, 1, 1); got
    	        			// shows that at least one was found.
    	        			if( cmpDate(outBuf, (int) ( (len - 1 - i) * RECORD_LEN), lastyear, lastmonth, lastday) >= 0){
				        	   got = true;
				        	   lastyear = (byte) (0x007F & outBuf[(int) ( (len - 1 - i) * RECORD_LEN )]);
				        	   lastmonth = (byte) ((0x00FF & outBuf[1 + (int) ( (len - 1 - i) * RECORD_LEN )]) >> 4);
				        	   lastday = (byte) (((0x00FF & outBuf[(int) ( (len - 1 - i) * RECORD_LEN )]) >> 7) * 16
				    			   + (outBuf[1 + (int) ( (len - 1 - i) * RECORD_LEN )] & 0x000F));
    	        			}
    	        		}
    	        	}
    	        }
    	        os.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	if(ret == null && got)
    		ret = new Date(lastyear, lastmonth, lastday);
    	return ret;
    }
    
    /**
     * range is the number of boundary dates used by the week and day scatter modes; the other
     * modes read only the first one or two entries.
     */
    public static class DateRange{
    	byte range = 0;
    	byte year = 0;
    	byte month = 0;
    	byte day = 0;
    }
    
    /**
     * Result of setChartData: the largest bin, avg as a sum rather than a mean, the count, and the
     * totals for records flagged 0x80 and 0x40 in byte 4.
     */
    static public class ChartInfo {
    	double maxPuff;
    	double avg;
    	double count;
    	double mvrVVCnt, mvrVWCnt;
    }
    
    /**
     * Adds the .dat records that fall in chartRange into chart bins for the given mode. Each
     * record weighs 1, byte 7 / 10 with mvrType 1, or V*V/R times byte 7 / 10 with mvrType 2. Bins
     * are added to and never cleared, so chart must start zeroed; chartLen bounds the maxPuff scan
     * and the wattage bins.
     */
    public ChartInfo setChartData(int mode, DateRange[]chartRange,  double[] chart, int chartLen, byte mvrType, boolean selectall){
    	ChartInfo ret = new ChartInfo();
    	double last = 0, avg = 0.0, count = 0.0, mvrVVCnt = 0.0, mvrVWCnt = 0.0;
    	File file = new File(getRootPath() + "/" + dataFolder,
    			mDeviceAddressConnected + ".dat");
    	if(file.exists()){
    		try {    	
    	        FileInputStream os = new FileInputStream(file);
    	        byte[] outBuf = new byte[ (int) file.length()];
    	        int len = os.read(outBuf) / RECORD_LEN;
    	        if(len > 0){
    	        	// Month modes pass 0 as the day, so only year and month are bounded. Bins are
    	        	// byte 6 minus 30, giving 21 bins for 3.0-5.0 V.
    	        	if(mode == BAR_CHART_VOLTAGE_MONTH){
						for (int i = 0; i < len; i++) {
    	            	   	if(cmpDate( outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, (byte) 0) >= 0 &&
    	            	   			cmpDate( outBuf, i * RECORD_LEN, chartRange[1].year, chartRange[1].month, (byte) 0) <= 0 &&
    	            	   			outBuf[6 + i * RECORD_LEN] >= 30 && outBuf[6 + i * RECORD_LEN] <= 50){
    	            	   		last = 1;
	    	            	   	if ( mvrType == 1) {
	    	            	   	   	last = outBuf[7 + i * RECORD_LEN] / 10.0;
	    						}
	    						else if ( mvrType == 2) {
	    							if(outBuf[5 + i * RECORD_LEN] < 15 || outBuf[5 + i * RECORD_LEN] > 55)
	    								continue;
	    							// Example: byte 6 = 40, byte 5 = 20 and byte 7 = 15 give 4.0 *
	    							// 2.0 * 1.5 = 12.
	    							last = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN])
	    									* (outBuf[7 + i * RECORD_LEN] / 10.0);
	    						}
	    						chart[outBuf[6 + i * RECORD_LEN] - 30] += last;
	    						// avg sums the raw byte-6 values in tenths, and count holds how
	    						// many were added.
	    						avg += outBuf[6 + i * RECORD_LEN];
	    						count ++;
	    						if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
	    							mvrVVCnt++;
	    						} else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
	    							mvrVWCnt++;
	    						}
            				}
        	        	}
        	        }
					else if(mode == BAR_CHART_VOLTAGE_WEEK || mode == BAR_CHART_VOLTAGE_DAY){
						for (int i = 0; i < len; i++) {
    	            	   	if(cmpDate( outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, chartRange[0].day) >= 0 &&
    	            	   			cmpDate( outBuf, i * RECORD_LEN, chartRange[1].year, chartRange[1].month, chartRange[1].day) <= 0 &&
    	            	   			outBuf[6 + i * RECORD_LEN] >= 30 && outBuf[6 + i * RECORD_LEN] <= 50){
    	            	   		last = 1;
	    	            	   	if ( mvrType == 1) {
	    	            	   	   	last = outBuf[7 + i * RECORD_LEN] / 10.0;
	    						}
	    						else if ( mvrType == 2) {
	    							if(outBuf[5 + i * RECORD_LEN] < 15 || outBuf[5 + i * RECORD_LEN] > 55)
	    								continue;
	    							last = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN])
	    									* (outBuf[7 + i * RECORD_LEN] / 10.0);
	    						}
	    						chart[outBuf[6 + i * RECORD_LEN] - 30] += last;
	    						avg += outBuf[6 + i * RECORD_LEN];
	    						count ++;
	    						if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
	    							mvrVVCnt++;
	    						} else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
	    							mvrVWCnt++;
	    						}
            				}
        	        	}
        	        }
					else if(mode == BAR_CHART_RESISTANCE_MONTH){
						for (int i = 0; i < len; i++) {
    	            	   	if(cmpDate( outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, (byte) 0) >= 0 &&
    	            	   			cmpDate( outBuf, i * RECORD_LEN, chartRange[1].year, chartRange[1].month, (byte) 0) <= 0 &&
    	            	   			outBuf[5 + i * RECORD_LEN] >= 15 && outBuf[5 + i * RECORD_LEN] <= 55){
    	            	   		last = 1;
	    	            	   	if ( mvrType == 1) {
	    	            	   	   	last = outBuf[7 + i * RECORD_LEN] / 10.0;
	    						}
	    						else if ( mvrType == 2) {
	    							if(outBuf[6 + i * RECORD_LEN] < 30 || outBuf[6 + i * RECORD_LEN] > 50)
	    								continue;
	    							last = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN])
	    									* (outBuf[7 + i * RECORD_LEN] / 10.0);
	    						}
	    						// Resistance bins are two tenths wide: a byte 5 of 22 goes to bin
	    						// 3, and 55 to bin 20.
	    						chart[(outBuf[5 + i * RECORD_LEN] - 15) / 2 ] += last;
	    						avg += outBuf[5 + i * RECORD_LEN];
	    						count ++;
	    						if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
	    							mvrVVCnt++;
	    						} else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
	    							mvrVWCnt++;
	    						}
            				}
        	        	}
        	        }
					else if(mode == BAR_CHART_RESISTANCE_WEEK || mode == BAR_CHART_RESISTANCE_DAY){
						for (int i = 0; i < len; i++) {
    	            	   	if(cmpDate( outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, chartRange[0].day) >= 0 &&
    	            	   			cmpDate( outBuf, i * RECORD_LEN, chartRange[1].year, chartRange[1].month, chartRange[1].day) <= 0 &&
    	            	   			outBuf[5 + i * RECORD_LEN] >= 15 && outBuf[5 + i * RECORD_LEN] <= 55){
    	            	   		last = 1;
	    	            	   	if ( mvrType == 1) {
	    	            	   	   	last = outBuf[7 + i * RECORD_LEN] / 10.0;
	    						}
	    						else if ( mvrType == 2) {
	    							if(outBuf[6 + i * RECORD_LEN] < 30 || outBuf[6 + i * RECORD_LEN] > 50)
	    								continue;
	    							last = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN])
	    									* (outBuf[7 + i * RECORD_LEN] / 10.0);
	    						}
	    						chart[(outBuf[5 + i * RECORD_LEN] - 15) / 2 ] += last;
	    						avg += outBuf[5 + i * RECORD_LEN];
	    						count ++;
	    						if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
	    							mvrVVCnt++;
	    						} else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
	    							mvrVWCnt++;
	    						}
            				}
        	        	}
        	        }
					else if(mode == BAR_CHART_WATTAGE_MONTH){
						for (int i = 0; i < len; i++) {
	    	            	if(cmpDate( outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, (byte) 0) >= 0 &&
	    	            			cmpDate( outBuf, i * RECORD_LEN, chartRange[1].year, chartRange[1].month, (byte) 0) <= 0 &&
	    	            			outBuf[6 + i * RECORD_LEN] >= 30 && outBuf[6 + i * RECORD_LEN] <= 50 &&
	    	            			outBuf[5 + i * RECORD_LEN] >= 15 && outBuf[5 + i * RECORD_LEN] <= 55){
	    	            		// wattage = V * V / R
	    	            		double wattage = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN]);
	    	            		// Wattage is rounded to the nearest watt and stored in bin watt -
	    	            		// 1, so only 1 to chartLen watts fit. Example: byte 6 = 40 and
	    	            		// byte 5 = 20 give 8.0 W in bin 7.
	    	            		if(wattage > 0.0 && Math.round(wattage) <= chartLen){
	    	            			last = 1;
	    	            			if ( mvrType == 1) {
	    	            				last = outBuf[7 + i * RECORD_LEN] / 10.0;
	    	            			}
	    	            			else if ( mvrType == 2) {
	    	            				last = wattage * (outBuf[7 + i * RECORD_LEN] / 10.0);
	    	            			}
	    	            			chart[(int) Math.round(wattage) - 1] += last;
	    	            			// Unlike the other modes, avg sums watts and count sums the
	    	            			// weights.
	    	            			avg += wattage;
	    	            			count += last;
	    	            			if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
	    	            				mvrVVCnt += last;
	    	            			} else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
	    	            				mvrVWCnt += last;
	    	            			}
	    	            		}
	            			}
	        	        }
					}
					else if(mode == BAR_CHART_WATTAGE_WEEK || mode == BAR_CHART_WATTAGE_DAY){
						for (int i = 0; i < len; i++) {
	    	            	if(cmpDate( outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, chartRange[0].day) >= 0 &&
	    	            			cmpDate( outBuf, i * RECORD_LEN, chartRange[1].year, chartRange[1].month, chartRange[1].day) <= 0 &&
	    	            			outBuf[6 + i * RECORD_LEN] >= 30 && outBuf[6 + i * RECORD_LEN] <= 50 &&
	    	            			outBuf[5 + i * RECORD_LEN] >= 15 && outBuf[5 + i * RECORD_LEN] <= 55){
	    	            		double wattage = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN]);
	    	            		if(wattage > 0.0 && Math.round(wattage) <= chartLen){
	    	            			last = 1;
	    	            			if ( mvrType == 1) {
	    	            				last = outBuf[7 + i * RECORD_LEN] / 10.0;
	    	            			}
	    	            			else if ( mvrType == 2) {
	    	            				last = wattage * (outBuf[7 + i * RECORD_LEN] / 10.0);
	    	            			}
	    	            			chart[(int) Math.round(wattage) - 1] += last;
	    	            			avg += wattage;
	    	            			count += last;
	    	            			if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
	    	            				mvrVVCnt += last;
	    	            			} else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
	    	            				mvrVWCnt += last;
	    	            			}
	    	            		}
	            			}
	        	        }
					}
					else if(mode == SCATTER_CHART_PUFFS_HOUR){
		    	        for (int i = 0; i < len; i ++){
	    	            	// Hour mode keeps records from the single day in chartRange[0] and
	    	            	// bins them by byte 2, the hour, so chart needs 24 slots.
	    	            	if(cmpDate(outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, chartRange[0].day) == 0){
	    	            		byte j = outBuf[2 + i * RECORD_LEN];
				    	        last = 1;
				    	        if ( mvrType == 1) {
				    	        	last = outBuf[7 + i * RECORD_LEN] / 10.0;
								}
								else if ( mvrType == 2) {
	    							if(outBuf[6 + i * RECORD_LEN] < 30 || outBuf[6 + i * RECORD_LEN] > 50 ||
	    									outBuf[5 + i * RECORD_LEN] < 15 || outBuf[5 + i * RECORD_LEN] > 55)
	    								continue;
	    							last = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN])
	    									* (outBuf[7 + i * RECORD_LEN] / 10.0);
								}
		    	            	chart[j] += last;
				    	        count ++;
								if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
					        		mvrVVCnt++;
			        			}
								else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
					        		mvrVWCnt++;
			        			}
				    	        avg += last;
	    	            	}
		    	        }
		    		}
	    	        else if ( mode == SCATTER_CHART_PUFFS_MONTH ){
	    	        	// Bins count months from the start: a start of (24, 11) and a record in
	    	        	// (25, 2) give 302 - 299 = bin 3.
	    	        	int month = chartRange[0].year * 12 + chartRange[0].month;
		    	        for (int i = 0; i < len; i ++){
		    	        	if(cmpDate(outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, chartRange[0].day) >= 0 && 
		    	        			cmpDate(outBuf, i * RECORD_LEN, chartRange[1].year, chartRange[1].month, chartRange[1].day) <= 0){
		    	        		byte year = (byte) (0x007F & outBuf[0 + i * RECORD_LEN]);
		    	        		byte mon = (byte) ((0x00FF & outBuf[1 + i * RECORD_LEN]) >> 4);
		    	        		int now = year * 12 + mon;
		    	        		last = 1;
				    	        if ( mvrType == 1)
				    	        	last = outBuf[7 + i * RECORD_LEN] / 10.0;
								else if ( mvrType == 2) {
	    							if(outBuf[6 + i * RECORD_LEN] < 30 || outBuf[6 + i * RECORD_LEN] > 50 ||
	    									outBuf[5 + i * RECORD_LEN] < 15 || outBuf[5 + i * RECORD_LEN] > 55)
	    								continue;
	    							last = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN])
	    									* (outBuf[7 + i * RECORD_LEN] / 10.0);
								}
				    	        chart[now - month] += last;
				    	        count ++;
								if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
					        		mvrVVCnt++;
			        			}
								else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
					        		mvrVWCnt++;
			        			}
				    	        avg += last;
		    	        	}
						}
	    	        }
	    	        else if ( mode == SCATTER_CHART_PUFFS_WEEK ){
	    	        	// chartRange holds range boundary dates. A record between the first and
	    	        	// the last goes into bin j, where boundary j <= date < boundary j + 1. The
	    	        	// j + 1 lookup reads chartRange[range] for the last slot, so the array
	    	        	// needs range + 1 entries.
	    	        	byte range = chartRange[0].range;
		    	        for (int i = 0; i < len; i ++){
		    	        	if(cmpDate(outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, chartRange[0].day) >= 0 && 
		    	        			cmpDate(outBuf, i * RECORD_LEN, chartRange[range - 1].year, chartRange[range - 1].month, chartRange[range - 1].day) <= 0){	    	        		
				    	        for (byte j = 0; j < range; j ++){
				    	        	if(cmpDate(outBuf, i * RECORD_LEN, chartRange[j].year, chartRange[j].month, chartRange[j].day) >= 0 && 
				    	        			cmpDate(outBuf, i * RECORD_LEN, chartRange[j + 1].year, chartRange[j + 1].month, chartRange[j + 1].day) < 0){
								    	        last = 1;
								    	        if ( mvrType == 1) {
								    	        	last = outBuf[7 + i * RECORD_LEN] / 10.0;
												}
												else if ( mvrType == 2) {
					    							if(outBuf[6 + i * RECORD_LEN] < 30 || outBuf[6 + i * RECORD_LEN] > 50 ||
					    									outBuf[5 + i * RECORD_LEN] < 15 || outBuf[5 + i * RECORD_LEN] > 55)
					    								continue;
					    							last = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN])
					    									* (outBuf[7 + i * RECORD_LEN] / 10.0);
												}
								    	        chart[j] += last;
								    	        count ++;
												if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
									        		mvrVVCnt++;
							        			}
												else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
									        		mvrVWCnt++;
							        			}
								    	        avg += last;
								    	        break;
				    	        			}
				    	        	}
		    	        	}
		    	        }
	    	        }
	    	        else if ( mode == SCATTER_CHART_PUFFS_DAY ){
	    	        	// Day mode compares each record's date exactly with each of the range
	    	        	// dates and adds it to that date's bin.
	    	        	byte range = chartRange[0].range;
		    	        for (int i = 0; i < len; i ++){
		    	        	if(cmpDate(outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, chartRange[0].day) >= 0 &&
		    	        			cmpDate(outBuf, i * RECORD_LEN, chartRange[range - 1].year, chartRange[range - 1].month, chartRange[range - 1].day) <= 0){
		    	        		for (byte j = 0; j < range; j ++){
					    	        	if(cmpDate(outBuf, i * RECORD_LEN, chartRange[j].year, chartRange[j].month, chartRange[j].day) == 0){
									    	        last = 1;
									    	        if ( mvrType == 1){
				    	        						last = outBuf[7 + i * RECORD_LEN] / 10.0;
												}
												else if ( mvrType == 2) {
					    							if(outBuf[6 + i * RECORD_LEN] < 30 || outBuf[6 + i * RECORD_LEN] > 50 ||
					    									outBuf[5 + i * RECORD_LEN] < 15 || outBuf[5 + i * RECORD_LEN] > 55)
					    								continue;
					    							last = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN])
					    									* (outBuf[7 + i * RECORD_LEN] / 10.0);
												}
								    	        chart[j] += last;
								    	        count ++;
								    	        if ((outBuf[4 + i * RECORD_LEN] & 0x80) > 0) {
						                    	   mvrVVCnt++;
					            					}
												else if ((outBuf[4 + i * RECORD_LEN] & 0x40) > 0) {
						                    	   mvrVWCnt++;
				            					}
									    	        avg += last;
						    	        	}
					    	        	}
		    	        		}
		    	        }
	    	        }
	    	        else if ( mode == AVERAGE ){
		    	        // AVERAGE fills no bins; it only sums the weights of valid records in
		    	        // range into avg.
		    	        for (int i = 0; i < len; i ++){
	    	            	if(cmpDate( outBuf, i * RECORD_LEN, chartRange[0].year, chartRange[0].month, chartRange[0].day) >= 0 &&
	    	            			cmpDate( outBuf, i * RECORD_LEN, chartRange[1].year, chartRange[1].month, chartRange[1].day) <= 0){
    	            		   if(outBuf[6 + i * RECORD_LEN] >= 30 && outBuf[6 + i * RECORD_LEN] <= 50 &&
   	            				   outBuf[5 + i * RECORD_LEN] >= 15 && outBuf[5 + i * RECORD_LEN] <= 55){
				    	        last = 1;
				    	        if ( mvrType == 1) {
			    	        	   last = outBuf[7 + i * RECORD_LEN] / 10.0;
								}
								else if ( mvrType == 2) {
									last = outBuf[6 + i * RECORD_LEN] / 10.0 * ((double) outBuf[6 + i * RECORD_LEN] / outBuf[5 + i * RECORD_LEN])
											* (outBuf[7 + i * RECORD_LEN] / 10.0);
								}
		    	            	avg += last;
    	            		   }
	    	            	}
	    	            }
	    	        }
	            }
    	        os.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	float validCnt = 0;
        // maxPuff becomes the largest of the first chartLen bins, and stays 0 when all of them are
        // empty.
        for(int i = 0; i < chartLen; i ++){
        	if(chart[i] > ret.maxPuff)
        		ret.maxPuff = chart[i];
        	if(chart[i] > 0)
        		validCnt++;
        }
        ret.avg = avg;
        ret.count = count;
        ret.mvrVVCnt = mvrVVCnt;
        ret.mvrVWCnt = mvrVWCnt;
    	return ret;
    }
    
	/**
	 * Every callback is empty; registering the listener only keeps location updates requested
	 * while connected.
	 */
	public class MyLocationListener implements LocationListener{
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
	}    
	public MyLocationListener mLocationListener = new MyLocationListener();
	/**
	 * Sorts mRecord in place by the full packed date, using cmpDate with its sign reversed.
	 */
	public void sortList(){		
		Collections.sort(mRecord, new Comparator<Record>() {
	        @Override
	        public int compare(Record lhs, Record rhs) {
	            // newest first
	            return cmpDate(lhs.data, 0, rhs.data, 0) * -1;
	        } 
	    });
	}
    /**
     * Collects distinct positions of records that pass the mode's date filter by reading .dat and
     * .loc side by side. skip counts records passed since the last read, so the .loc stream jumps
     * straight to the matching entry. Example: records 0 and 1 fail and 2 matches, so 32 bytes are
     * skipped and entry 2 is read, leaving the stream at entry 3.
     */
    public void setLoc(int mode, DateRange[] chartRange, boolean selectall){
    	mLatLng.clear();
    	File file = new File(getRootPath() + "/" + dataFolder,
    			mDeviceAddressConnected + ".dat");
    	File fileLoc = new File(getRootPath() + "/" + dataFolder,
    			mDeviceAddressConnected + ".loc");
    	if(file.exists() && fileLoc.exists()){
    		try {    	
    			byte[] buf = new byte[RECORD_LEN];
    			byte[] bufLoc = new byte[LOC_LEN];
    			FileInputStream os = new FileInputStream(file);
    			FileInputStream osLoc = new FileInputStream(fileLoc);
    			int len = os.available() / RECORD_LEN;
    			if(len > 0){
    				if(mode == SCATTER_CHART_PUFFS_MONTH){
    					int skip = 0;
    					for(int i = 0; i < len; i ++)
    						if(os.read(buf, 0, RECORD_LEN) == RECORD_LEN){
    							if(cmpDate(buf, 0, chartRange[0].year, chartRange[0].month, (byte) 0) != 0)
    								skip++;
    							else{
    								osLoc.skip(skip * LOC_LEN);
    								if(osLoc.read(bufLoc, 0, LOC_LEN) == LOC_LEN){
    									LatLng latLng = new LatLng(toDouble(bufLoc, 0, LOC_LEN / 2), toDouble(bufLoc, LOC_LEN / 2, LOC_LEN / 2));
    									if(!mLatLng.contains(latLng))
    										mLatLng.add(latLng);
    								}
    								skip = 0;
    							}
    						}
    				}	
    				else if(mode == SCATTER_CHART_PUFFS_WEEK){
    					int skip = 0;
    					for(int i = 0; i < len; i ++)
    						if(os.read(buf, 0, RECORD_LEN) == RECORD_LEN){
    							// Week mode keeps records no later than chartRange[0] and no
    							// earlier than chartRange[1].
    							if(cmpDate( buf, 0, chartRange[0].year, chartRange[0].month, chartRange[0].day) > 0)
    								skip++;
    							else if(cmpDate( buf, 0, chartRange[1].year, chartRange[1].month, chartRange[1].day) < 0)
    								skip++;
    							else{
    								osLoc.skip(skip * LOC_LEN);
    								if(osLoc.read(bufLoc, 0, LOC_LEN) == LOC_LEN){
    									LatLng latLng = new LatLng(toDouble(bufLoc, 0, LOC_LEN / 2), toDouble(bufLoc, LOC_LEN / 2, LOC_LEN / 2));
    									if(!mLatLng.contains(latLng))
    										mLatLng.add(latLng);
    								}
    								skip = 0;
    							}
    						}
    				}
    				else if(mode == SCATTER_CHART_PUFFS_DAY){
    					int skip = 0;
    					for(int i = 0; i < len; i ++)
    						if(os.read(buf, 0, RECORD_LEN) == RECORD_LEN){
    							if(cmpDate( buf, 0, chartRange[0].year, chartRange[0].month, chartRange[0].day) != 0)
    								skip++;
    							else{
    								osLoc.skip(skip * LOC_LEN);
    								if(osLoc.read(bufLoc, 0, LOC_LEN) == LOC_LEN){
    									LatLng latLng = new LatLng(toDouble(bufLoc, 0, LOC_LEN / 2), toDouble(bufLoc, LOC_LEN / 2, LOC_LEN / 2));
    									if(!mLatLng.contains(latLng))
    										mLatLng.add(latLng);
    								}
    								skip = 0;
    							}
    						}
    				}
    				else if(mode == SCATTER_CHART_PUFFS_YEAR){
    					int skip = 0;
    					for(int i = 0; i < len; i ++)
    						if(os.read(buf, 0, RECORD_LEN) == RECORD_LEN){
    							// Year mode matches on the year only, through the zero-month
    							// wildcard.
    							if(cmpDate( buf, 0, chartRange[0].year, (byte) 0, (byte) 0) != 0)
    								skip++;
    							else{
    								osLoc.skip(skip * LOC_LEN);
    								if(osLoc.read(bufLoc, 0, LOC_LEN) == LOC_LEN){
    									LatLng latLng = new LatLng(toDouble(bufLoc, 0, LOC_LEN / 2), toDouble(bufLoc, LOC_LEN / 2, LOC_LEN / 2));
    									if(!mLatLng.contains(latLng))
    										mLatLng.add(latLng);
    								}
    								skip = 0;
    							}
    						}
    				}
    			}
    			os.close();
    			osLoc.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * Counts records that pass the same kinds of filters: month and year by wildcard, week from
     * chartRange[0] to chartRange[1] inclusive, and day exactly. Other modes return 0, as does a
     * missing file.
     */
    public int getTotalRecordPuffs(int mode, DateRange[] chartRange, boolean selectall){
    	int total = 0;
    	File file = new File(getRootPath() + "/" + dataFolder,
    			mDeviceAddressConnected + ".dat");
    	if(file.exists()){
    		try {    	
    			byte[] buf = new byte[RECORD_LEN];
    			FileInputStream os = new FileInputStream(file);
    			int len = os.available() / RECORD_LEN;
    			if(len > 0){
    				if(mode == SCATTER_CHART_PUFFS_MONTH){
    					for(int i = 0; i < len; i ++)
    						if(os.read(buf, 0, RECORD_LEN) == RECORD_LEN){
    							if(cmpDate(buf, 0, chartRange[0].year, chartRange[0].month, (byte) 0) == 0)
    								total++;
    						}
    				}	
    				else if(mode == SCATTER_CHART_PUFFS_WEEK){
    					for(int i = 0; i < len; i ++)
    						if(os.read(buf, 0, RECORD_LEN) == RECORD_LEN){
    							if(cmpDate( buf, 0, chartRange[0].year, chartRange[0].month, chartRange[0].day) >= 0 &&
    									cmpDate( buf, 0, chartRange[1].year, chartRange[1].month, chartRange[1].day) <= 0)
    								total++;
    						}
    				}
    				else if(mode == SCATTER_CHART_PUFFS_DAY){
    					for(int i = 0; i < len; i ++)
    						if(os.read(buf, 0, RECORD_LEN) == RECORD_LEN){
    							if(cmpDate( buf, 0, chartRange[0].year, chartRange[0].month, chartRange[0].day) == 0)
    								total++;
    						}
    				}
    				else if(mode == SCATTER_CHART_PUFFS_YEAR){
    					for(int i = 0; i < len; i ++)
    						if(os.read(buf, 0, RECORD_LEN) == RECORD_LEN){
    							if(cmpDate( buf, 0, chartRange[0].year, (byte) 0, (byte) 0) == 0)
    								total++;
    						}
    				}
    			}
    			os.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return total;
    }
}
