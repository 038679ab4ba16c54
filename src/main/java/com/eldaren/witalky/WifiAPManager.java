package com.eldaren.witalky;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * The phone's hotspot (soft AP), through WifiManager's hidden hotspot methods, and the clients
 * that joined it.
 */
public class WifiAPManager {
	/**
	 * The kernel's neighbour table, where the hotspot's clients show up. The system property
	 * witalky.arp points it at another file.
	 */
	public static final String ARP_PATH_SETTING = "witalky.arp";

	private final WifiManager mWifiManager;

	public WifiAPManager(Context _context) {
		mWifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
	}

	private Object call(String _Method, Class<?>[] _Types, Object... _Args) throws Exception {
		return WifiManager.class.getMethod(_Method, _Types).invoke(mWifiManager, _Args);
	}

	/**
	 * getWifiApState gives 10 to 14, in the order of WIFI_AP_STATE.
	 */
	public WIFI_AP_STATE getWifiApState() {
		try {
			int mState = (Integer) call("getWifiApState", new Class<?>[0]);
			return WIFI_AP_STATE.values()[mState % 10];
		} catch (Exception e) {
			return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
		}
	}

	public boolean isWifiApEnabled() {
		return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
	}

	/**
	 * Turns the hotspot on with this configuration (null keeps the stored one), or off. The
	 * station Wi-Fi goes off first, as the radio can't be both.
	 */
	public boolean setWifiApEnabled(WifiConfiguration _Config, boolean _Enabled) {
		try {
			if (!_Enabled) {
				return (Boolean) call("stopSoftAp", new Class<?>[0]);
			}
			mWifiManager.setWifiEnabled(false);
			Class<?>[] mTypes = { WifiConfiguration.class };
			if (_Config != null) {
				call("setWifiApConfiguration", mTypes, _Config);
			}
			return (Boolean) call("startSoftAp", mTypes, _Config);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The IPs of the hotspot's clients: complete entries (flags 0x2) with a real hardware address.
	 */
	public ArrayList<String> getClientList() {
		ArrayList<String> mClientIPs = new ArrayList<String>();
		try {
			BufferedReader mReader = new BufferedReader(new FileReader(
					System.getProperty(ARP_PATH_SETTING, "/proc/net/arp")));
			try {
				// The first line holds the column names.
				String mLine = mReader.readLine();
				while ((mLine = mReader.readLine()) != null) {
					String[] mFields = mLine.trim().split(" +");
					if (mFields.length >= 4 && mFields[2].equals("0x2")
							&& mFields[3].matches("..:..:..:..:..:..")
							&& !mFields[3].equals("00:00:00:00:00:00")) {
						mClientIPs.add(mFields[0]);
					}
				}
			} finally {
				mReader.close();
			}
		} catch (Exception e) {
		}
		return mClientIPs;
	}
}
