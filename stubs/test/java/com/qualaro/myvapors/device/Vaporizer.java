/*
 * Stand-in for the myVapors vaporizer, the Bluetooth LE device the app syncs with. Not the device
 * rebuilt: a plain peer that Robolectric's own Bluetooth shadows reach, holding the system data,
 * records and battery level its caller gives it. Once installed it advertises its name and address
 * with an rssi to BluetoothAdapter.startLeScan callbacks (every second, while not connected), takes
 * the GATT connection that BluetoothDevice.connectGatt opens to its address, and answers what the
 * app writes and reads. Everything it says reaches the app's own BluetoothGattCallback posted on the
 * main looper; notification packets one connection interval (INTERVAL_MS) apart.
 *
 *   Vaporizer v = new Vaporizer("myVapors", "00:11:22:33:44:55", -60);
 *   v.sysData = ...; v.records.add(...); v.battery = 80;
 *   v.install();
 */
package com.qualaro.myvapors.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.qualaro.myvapors.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Vaporizer {
	public static final long INTERVAL_MS = 20;
	public static final long ADVERTISING_MS = 1000;
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String name;
	public final String address;
	public int rssi;
	/** The 20 bytes that sysData.setSysData reads. */
	public byte[] sysData = new byte[20];
	/** 8-byte records; the one at position i has the device index i. */
	public final List<byte[]> records = new ArrayList<byte[]>();
	public int battery;
	/** yy mm dd hh mi ss as the last setTime command gave them; null before. */
	public byte[] clock;
	/** Every command written to characteristic 1 with a valid checksum, in order. */
	public final List<byte[]> commands = new ArrayList<byte[]>();
	/** Out of range: no advertising, and a connection attempt is never answered. */
	public boolean inRange = true;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private BluetoothGatt gatt; // the open connection, null when none
	private BluetoothGattCallback app; // the callback the app gave to connectGatt
	private final Set<UUID> notifying = new HashSet<UUID>();
	// A request whose answer is still on its way: like Android's BluetoothGatt, which refuses a
	// second read or write meanwhile, the stand-in drops one that comes then (no effect, no answer).
	private boolean busy;
	private long nextSlot;

	public Vaporizer(String name, String address, int rssi) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
	}

	/** Brings the vaporizer in range of this host's default BluetoothAdapter. */
	public Vaporizer install() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
		handler.post(advertise);
		return this;
	}

	public boolean isConnected() {
		return gatt != null;
	}

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (inRange && gatt == null) {
				// Flags, then the complete local name
				byte[] n = name.getBytes();
				// A legacy BLE advertisement carries at most 31 bytes. This record is 5 bytes plus
				// the name's length with no cap, so a name over 26 bytes gives a record that no
				// real advertiser could send.
				byte[] scanRecord = new byte[5 + n.length];
				scanRecord[0] = 2; scanRecord[1] = 0x01; scanRecord[2] = 0x06;
				scanRecord[3] = (byte) (n.length + 1); scanRecord[4] = 0x09;
				System.arraycopy(n, 0, scanRecord, 5, n.length);
				for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
					callback.onLeScan(device, rssi, scanRecord);
			}
			handler.postDelayed(this, ADVERTISING_MS);
		}
	};

	private void onConnectGatt(BluetoothGatt newGatt) {
		if (!inRange)
			return;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		app = shadow.getGattCallback();
		shadow.setGattCallback(air);
		BluetoothGattService own = new BluetoothGattService(BluetoothLeService.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE, notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		own.addCharacteristic(characteristic(BluetoothLeService.UUID_CHARACTERISTIC1, write));
		own.addCharacteristic(characteristic(BluetoothLeService.UUID_CHARACTERISTIC2, notify));
		own.addCharacteristic(characteristic(BluetoothLeService.UUID_CHARACTERISTIC3, notify));
		own.addCharacteristic(characteristic(BluetoothLeService.UUID_CHARACTERISTIC4, write));
		BluetoothGattService batteryService = new BluetoothGattService(BluetoothLeService.UUID_SERVICE_BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		batteryService.addCharacteristic(characteristic(BluetoothLeService.UUID_CHARACTERISTIC_BATTERY, BluetoothGattCharacteristic.PROPERTY_READ));
		// ShadowBluetoothGatt answers no read of a characteristic that holds no value
		batteryService.getCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_BATTERY).setValue(new byte[1]);
		shadow.addDiscoverableService(own);
		shadow.addDiscoverableService(batteryService);
		shadow.allowCharacteristicNotification(own.getCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC2));
		shadow.allowCharacteristicNotification(own.getCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC3));
		gatt = newGatt;
		notifying.clear();
		busy = false;
		shadow.notifyConnection(address);
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
		if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
			c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	/*
	 * ShadowBluetoothGatt reports each request here at once; the device acts on it and its answer
	 * travels to the app's callback through the main looper.
	 */
	private final BluetoothGattCallback air = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt)
				gatt = null;
			handler.post(() -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			handler.post(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (busy)
				return;
			UUID c = d.getCharacteristic().getUuid();
			if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
				notifying.add(c);
			else
				notifying.remove(c);
			answer(() -> app.onDescriptorWrite(g, d, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (busy)
				return;
			byte[] value = c.getValue().clone();
			answer(() -> app.onCharacteristicWrite(g, c, status));
			if (BluetoothLeService.UUID_CHARACTERISTIC1.equals(c.getUuid()))
				command(value);
			else if (BluetoothLeService.UUID_CHARACTERISTIC4.equals(c.getUuid()))
				sysData = Arrays.copyOf(value, 20);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (busy)
				return;
			byte[] level = { (byte) battery };
			answer(() -> {
				c.setValue(level);
				app.onCharacteristicRead(g, c, level, status);
			});
		}
	};

	private void answer(Runnable callback) {
		busy = true;
		handler.post(() -> {
			busy = false;
			callback.run();
		});
	}

	private void command(byte[] b) {
		int sum = 0;
		for (int i = 0; i < b.length - 1; i++)
			sum += 0xFF & b[i];
		if (b.length < 5 || (0xFF & b[0]) != 0xAA || (0xFF & sum) != (0xFF & b[b.length - 1]))
			return;
		commands.add(b);
		switch (b[1]) {
		case 0: // read the system data
			notify(BluetoothLeService.UUID_CHARACTERISTIC3, sysData.clone());
			break;
		case 1: // records index .. index+count-1
			if (b.length < 11)
				break;
			int start = (0xFF & b[4]) | (0xFF & b[5]) << 8;
			int count = (0xFF & b[6]) | (0xFF & b[7]) << 8;
			for (int i = start; i < start + count && i < records.size(); i++)
				notify(BluetoothLeService.UUID_CHARACTERISTIC2, packet(i));
			break;
		case 2: // all records
			for (int i = 0; i < records.size(); i++)
				notify(BluetoothLeService.UUID_CHARACTERISTIC2, packet(i));
			break;
		case 3: // set the clock
			if (b.length >= 11)
				clock = Arrays.copyOfRange(b, 4, 10);
			break;
		}
	}

	/*
	 * Bytes 6-7 the record's index and 8-9 the daily puffs (as in the system data), both low byte
	 * first, 10-17 the record; byte 0 is AA, byte 1 the command code 2, the last byte the sum.
	 */
	private byte[] packet(int index) {
		byte[] p = new byte[20];
		p[0] = (byte) 0xAA;
		p[1] = 2;
		p[6] = (byte) index;
		p[7] = (byte) (index >> 8);
		p[8] = sysData[6];
		p[9] = sysData[7];
		System.arraycopy(records.get(index), 0, p, 10, 8);
		int sum = 0;
		for (int i = 0; i < p.length - 1; i++)
			sum += 0xFF & p[i];
		p[19] = (byte) sum;
		return p;
	}

	// One notification a connection interval, sent only while the app has them turned on.
	private void notify(UUID uuid, byte[] value) {
		if (!notifying.contains(uuid))
			return;
		BluetoothGatt g = gatt;
		BluetoothGattCharacteristic c = g.getService(BluetoothLeService.UUID_SERVICE).getCharacteristic(uuid);
		nextSlot = Math.max(nextSlot, SystemClock.uptimeMillis()) + INTERVAL_MS;
		handler.postAtTime(() -> {
			if (gatt == g) {
				c.setValue(value);
				app.onCharacteristicChanged(g, c, value);
			}
		}, nextSlot);
	}
}
