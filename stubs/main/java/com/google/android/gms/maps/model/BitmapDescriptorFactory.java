/*
 * Stand-in for the Google Maps Android API's BitmapDescriptorFactory. The real API is not served:
 * it is a renderer behind Google Play services.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		// Needs no initialization; the real factory throws until maps are initialized.
		return new BitmapDescriptor(resourceId);
	}
}
