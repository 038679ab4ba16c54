package com.eldaren.witalky.stubs;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the phone's hotspot radio (soft AP). Robolectric's WifiManager shadow keeps the
 * hotspot configuration but has no hotspot to start or stop; this one gives the device that state.
 */
@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
	// WifiManager's WIFI_AP_STATE_DISABLED and WIFI_AP_STATE_ENABLED.
	private static final int DISABLED = 11;
	private static final int ENABLED = 13;

	private int apState = DISABLED;

	@Implementation
	protected boolean startSoftAp(WifiConfiguration config) {
		apState = ENABLED;
		return true;
	}

	@Implementation
	protected boolean stopSoftAp() {
		apState = DISABLED;
		return true;
	}

	@Implementation
	protected int getWifiApState() {
		return apState;
	}
}
