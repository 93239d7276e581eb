/*
 * Stand-in for the Google Maps Android API's BitmapDescriptor. The real API is not served: it is
 * a renderer behind Google Play services. This one names the drawable resource of the image.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	/**
	 * The real BitmapDescriptor exposes no resource id.
	 */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
