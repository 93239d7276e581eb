/*
 * Sets up the test application as a phone with the BLE feature, an enabled Bluetooth adapter and
 * the network location provider on. Any bind to BluetoothLeService returns the binder of a service
 * Robolectric has created, so screens that bind it talk to the real service. Call phone() before
 * building such screens.
 */
package com.qualaro.myvapors;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part: a phone with BLE and network location on, that binds the app's real service. */
class Host {
	static GlobalContext phone() {
		GlobalContext app = (GlobalContext) RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		return app;
	}
}
