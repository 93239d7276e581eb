/*
 * Runs one GATT connection for the app and puts its requests in a single line. connect opens the
 * link, and the callback starts service discovery once the link is up. Reads, writes and
 * notification switches all pass through one queue, and the next request starts only when the
 * previous one's completion callback arrives. Every value that is read or notified is stored per
 * characteristic UUID before ACTION_DATA_AVAILABLE is broadcast, so a receiver can fetch it with
 * getCharacteristicValue. Callers bind through LocalBinder and must call initialize before
 * connect.
 */
package com.qualaro.myvapors;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Manages the GATT connection to the device and tells GlobalContext what happens on it through
 * broadcasts (the actions of GlobalContext.makeGattUpdateIntentFilter).
 */
public class BluetoothLeService extends Service {
	/**
	 * One byte telling GlobalContext.readData what arrived: 1 the battery level, 2 a record packet
	 * (characteristic 2), 3 the system data (characteristic 3).
	 */
	final static String EXTRA_CHARACTERISTIC = "com.qualaro.myvapors.CHARACTERISTIC";

	/*
	 * The device's own service: 1 takes commands, 2 notifies record packets, 3 notifies the system
	 * data, 4 takes the system data. Its real UUIDs are not known; these are fixed choices in the
	 * 16-bit range FFF0..FFF4 of the Bluetooth base UUID.
	 */
	public final static UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHARACTERISTIC1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHARACTERISTIC2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHARACTERISTIC3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHARACTERISTIC4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	// The standard Battery Service and its Battery Level
	public final static UUID UUID_SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHARACTERISTIC_BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	// Client Characteristic Configuration, written to turn notifications on or off
	private final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Last value seen for each characteristic UUID. The GATT callbacks write it and
	 * getCharacteristicValue reads it, and both sides take the lock on this map.
	 */
	private final HashMap<UUID, byte[]> mValues = new HashMap<UUID, byte[]>();
	// BLE runs one GATT request at a time: each waits here until the one before it completes.
	private final LinkedList<Object[]> mRequests = new LinkedList<Object[]>();
	/**
	 * True while a request has been handed to BluetoothGatt and its completion callback has not
	 * yet arrived; it is guarded by the mRequests lock. connect and disconnect reset it so that a
	 * request lost with the old link cannot hold up the queue.
	 */
	private boolean mBusy = false;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// status is not checked, so the new state alone decides. Service discovery starts only
			// here, so getCharacteristic returns null until ACTION_GATT_SERVICES_DISCOVERED has
			// been sent, and reads, writes and notification switches do nothing before then.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(GlobalContext.ACTION_GATT_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(GlobalContext.ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcastUpdate(GlobalContext.ACTION_GATT_SERVICES_DISCOVERED);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed read skips only the broadcast; the queue still moves on, so one failure
			// never stalls the requests behind it.
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcastUpdate(characteristic);
			nextRequest();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications are not queued requests, so this callback does not call nextRequest.
			broadcastUpdate(characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// ACTION_DATA_WRITTEN goes out whatever the status, and the queue moves on.
			broadcastUpdate(GlobalContext.ACTION_DATA_WRITTEN);
			nextRequest();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only notification switches write descriptors, and no broadcast follows their
			// completion.
			nextRequest();
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
		UUID uuid = characteristic.getUuid();
		// Any other characteristic, such as 1 or 4, is reported with the byte 0.
		byte what = 0;
		if (UUID_CHARACTERISTIC_BATTERY.equals(uuid))
			what = GlobalContext.READCMD_BATTERY;
		else if (UUID_CHARACTERISTIC2.equals(uuid))
			what = GlobalContext.READCMD_RECORDS;
		else if (UUID_CHARACTERISTIC3.equals(uuid))
			what = 3; // readData's case for the system data
		// The value is stored before the broadcast is sent, so a receiver that calls
		// getCharacteristicValue at once gets this value and not the previous one.
		synchronized (mValues) {
			mValues.put(uuid, characteristic.getValue());
		}
		final Intent intent = new Intent(GlobalContext.ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_CHARACTERISTIC, new byte[] { what });
		sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Takes the adapter of the BluetoothManager; false when there is none.
	 */
	public boolean initialize() {
		// The manager is looked up once and then kept, while the adapter is taken again on every
		// call.
		if (mBluetoothManager == null)
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null)
			return false;
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the GATT server of the device at that address. The result arrives as
	 * ACTION_GATT_CONNECTED, after which the services are discovered.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null)
			return false;
		// The device is looked up before the lock is taken, so an address the adapter rejects
		// fails here and leaves the old connection untouched.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		synchronized (mRequests) {
			// The old connection is closed and its pending requests are dropped, because they
			// refer to characteristics of that connection. autoConnect false asks for a direct
			// connection.
			if (mBluetoothGatt != null)
				mBluetoothGatt.close();
			mRequests.clear();
			mBusy = false;
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		}
		return true;
	}

	public void disconnect() {
		synchronized (mRequests) {
			mRequests.clear();
			mBusy = false;
			// The GATT object is disconnected but not closed; the next connect closes it.
			if (mBluetoothGatt != null)
				mBluetoothGatt.disconnect();
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
		if (mBluetoothGatt == null)
			return null;
		BluetoothGattService gattService = mBluetoothGatt.getService(service);
		// Null when there is no connection, when discovery has not found the service, or when the
		// service lacks that characteristic.
		return gattService == null ? null : gattService.getCharacteristic(characteristic);
	}

	/**
	 * The value arrives as ACTION_DATA_AVAILABLE.
	 */
	public void readCharacteristic(UUID service, UUID characteristic) {
		BluetoothGattCharacteristic c = getCharacteristic(service, characteristic);
		if (c != null)
			queueRequest(c, null);
	}

	public void writeCharacteristic(UUID service, UUID characteristic, byte[] value) {
		BluetoothGattCharacteristic c = getCharacteristic(service, characteristic);
		// The copy lets the caller reuse its array at once without changing the bytes that the
		// queue writes later.
		if (c != null)
			queueRequest(c, value.clone());
	}

	/**
	 * Turns notifications on or off here and on the device, through its client configuration
	 * descriptor.
	 */
	public void setCharacteristicNotification(UUID service, UUID characteristic, boolean enabled) {
		BluetoothGattCharacteristic c = getCharacteristic(service, characteristic);
		if (c == null)
			return;
		// The local switch takes effect at once, while the device's side changes only when the
		// queued descriptor write reaches the front of the queue.
		mBluetoothGatt.setCharacteristicNotification(c, enabled);
		BluetoothGattDescriptor descriptor = c.getDescriptor(UUID_CLIENT_CONFIG);
		if (descriptor != null)
			queueRequest(descriptor, enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	}

	/**
	 * The last value read or notified on that characteristic, or null.
	 */
	public byte[] getCharacteristicValue(UUID service, UUID characteristic) {
		synchronized (mValues) {
			// The lookup uses the characteristic UUID alone; the service argument plays no part in
			// it.
			return mValues.get(characteristic);
		}
	}

	/**
	 * A request is a characteristic to read (no value), a characteristic to write or a descriptor
	 * to write.
	 */
	private void queueRequest(Object target, byte[] value) {
		synchronized (mRequests) {
			// Each entry is {target, value}, and a null value marks a read.
			mRequests.add(new Object[] { target, value });
			// A request starts at once only when the queue is idle, which keeps one request in
			// flight.
			if (!mBusy)
				startNextRequest();
		}
	}

	private void nextRequest() {
		synchronized (mRequests) {
			// Every completion callback calls this, whether the request failed or not, to free the
			// link for the next request.
			mBusy = false;
			startNextRequest();
		}
	}

	// A request that cannot start is dropped, and the next one is tried.
	private void startNextRequest() {
		// mBusy takes the return value of each BluetoothGatt call, so the loop ends as soon as one
		// request is accepted. With no connection, the requests stay queued until connect or
		// disconnect clears them.
		while (!mBusy && mBluetoothGatt != null && !mRequests.isEmpty()) {
			Object[] request = mRequests.poll();
			byte[] value = (byte[]) request[1];
			if (request[0] instanceof BluetoothGattDescriptor) {
				BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) request[0];
				// The value is set on the descriptor object just before the write, so two queued
				// switches of the same descriptor each write their own value.
				descriptor.setValue(value);
				mBusy = mBluetoothGatt.writeDescriptor(descriptor);
			} else if (value == null) {
				mBusy = mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) request[0]);
			} else {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) request[0];
				characteristic.setValue(value);
				mBusy = mBluetoothGatt.writeCharacteristic(characteristic);
			}
		}
	}
}
