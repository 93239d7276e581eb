/*
 * Stand-in for the Google Maps Android API's UiSettings. The real API is not served: it is a
 * renderer behind Google Play services. This one only keeps the flags it is given.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	/**
	 * Starts false here; the real UiSettings has the compass on by default.
	 */
	private boolean compass;
	private boolean zoomControls;

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public boolean isCompassEnabled() {
		return compass;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}
}
