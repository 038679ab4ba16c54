/*
 * Holds the app's shared chat and network state in static fields. This includes the client list,
 * one broadcast entry, the user's name and SSID, the room, the target SSID, the scanned SSID list
 * and several connection flags. Activities and the Wi-Fi scan receiver read and write these
 * through static getters and setters, so every caller sees the same values. setContext must run
 * before init, because init builds the Wi-Fi manager, the socket listener on port 1111 and the
 * hotspot manager from the stored context. The sign-out methods each reset a different part of
 * this state, stop the listener and, in two of them, also switch the radios.
 */
package com.eldaren.witalky;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class DataClass {
	// public data
	public static ArrayList<ClientData> mClients = new ArrayList<ClientData>();
	/**
	 * Entry for messages meant for everyone. setIsOpenForIP reaches it through the IP string "BR"
	 * rather than by searching mClients.
	 */
	public static ClientData MyBroadCastClient = new ClientData("BR",
			"BroadCast");

	// static data
	private static WifiAPManager mWifiAPManager;
	private static WifiManager mWifiManager;
	private static ListenAndGetSockets mListenManager;
	private static Context mContext;
	private static String mName;
	private static String mSSID;
	private static String mRoom;
	private static boolean IsServer = false;
	/**
	 * Empty means no target. Once a connection has been tried, the scan receiver compares scanned
	 * SSIDs against this value.
	 */
	private static String MustConnectedSSID = "";
	/**
	 * Reset to -1 by every sign-out. FirstSettings skips the name screen when it reads 1.
	 */
	private static int isConfirmed = -1;
	/**
	 * The scan receiver rebuilds this from each scan while no connection has been tried.
	 * getSSIDList returns this list itself, not a copy.
	 */
	private static ArrayList<String> SSIDList = new ArrayList<String>();
	private static boolean isRan = false;
	private static boolean isClientLogin = false;
	private static boolean OnceConnected = false;
	private static boolean isTriedToConnect = false;
	private static boolean isConnecting = false;
	/**
	 * The scan receiver ignores every broadcast while this is false.
	 */
	private static boolean MustWifiSearchOrLock = false;
	private static boolean IsScreenLarge = false;

	/**
	 * Replaces the list object instead of clearing it, so lists obtained earlier from getmClients
	 * keep their old entries.
	 */
	public static void initClients() {
		mClients = new ArrayList<ClientData>();
	}

	/**
	 * Keeps mName, mSSID and mRoom. It stops the listener, turns the hotspot off, turns Wi-Fi on
	 * and starts a scan, so the receiver rebuilds the SSID list. The search flag is set before the
	 * scan so the receiver acts on its results.
	 */
	public static void reallySignOutExcludeName() {
		isTriedToConnect = false;
		if (mClients != null) {
			mClients.clear();
		}
		if (MyBroadCastClient != null) {
			MyBroadCastClient.clearList();
		}
		IsServer = false;
		MustConnectedSSID = "";
		isConfirmed = -1;
		if (SSIDList != null) {
			SSIDList.clear();
		}
		isRan = false;
		isClientLogin = false;
		OnceConnected = false;
		isConnecting = false;
		setMustSearchWifiOrLock(true);
		setisTriedToConnect(false);
		if (mListenManager != null) {
			mListenManager.StopListening();
		}
		// Both manager getters return null until init has run, so this method needs init to have
		// run first.
		if (getmWifiApManager().isWifiApEnabled()) {
			getmWifiApManager().setWifiApEnabled(null, false);
		}

		if (!getmWifiManager().isWifiEnabled()) {
			getmWifiManager().setWifiEnabled(true);
		}
		getmWifiManager().startScan();
	}

	/**
	 * Clears the room and the same session state as the other sign-outs, but keeps mName and
	 * mSSID. It leaves the hotspot, Wi-Fi and both search flags as they are.
	 */
	public static void reallySignOutExcludeWifi() {
		mRoom = "";
		isTriedToConnect = false;
		if (mClients != null) {
			mClients.clear();
		}
		if (MyBroadCastClient != null) {
			MyBroadCastClient.clearList();
		}
		IsServer = false;
		MustConnectedSSID = "";
		isConfirmed = -1;
		if (SSIDList != null) {
			SSIDList.clear();
		}
		isRan = false;
		isClientLogin = false;
		OnceConnected = false;
		isConnecting = false;
		if (mListenManager != null) {
			mListenManager.StopListening();
		}
	}

	public static boolean getIsScreenLarge() {
		return IsScreenLarge;
	}

	public static void setIsScreenLarge(boolean _isLarge) {
		IsScreenLarge = _isLarge;
	}

	/**
	 * Unlike the other sign-outs, it keeps the SSID list, name, SSID and room. It has no null
	 * checks, so mClients and MyBroadCastClient must be non-null.
	 */
	public static void signOut() {
		mClients.clear();
		MyBroadCastClient.clearList();
		IsServer = false;
		MustConnectedSSID = "";
		isConfirmed = -1;
		isTriedToConnect = false;
		isRan = false;
		isClientLogin = false;
		OnceConnected = false;
		isConnecting = false;

		if (mListenManager != null) {
			mListenManager.StopListening();
		}
	}

	/**
	 * Full reset that also blanks name and SSID, but not mRoom. It then turns off both the hotspot
	 * and Wi-Fi, so init must have run first.
	 */
	public static void reallySignOut() {
		isTriedToConnect = false;
		if (mClients != null) {
			mClients.clear();
		}
		if (MyBroadCastClient != null) {
			MyBroadCastClient.clearList();
		}
		IsServer = false;
		MustConnectedSSID = "";
		isConfirmed = -1;
		if (SSIDList != null) {
			SSIDList.clear();
		}
		mName = "";
		mSSID = "";
		isRan = false;
		isClientLogin = false;
		OnceConnected = false;
		isConnecting = false;

		if (mListenManager != null) {
			mListenManager.StopListening();
		}
		if (getmWifiApManager().isWifiApEnabled()) {
			getmWifiApManager().setWifiApEnabled(null, false);
		}
		if (getmWifiManager().isWifiEnabled()) {
			getmWifiManager().setWifiEnabled(false);
		}

	}

	public static void setMustSearchWifiOrLock(boolean _Must) {
		MustWifiSearchOrLock = _Must;
	}

	public static boolean isConnecting() {
		return isConnecting;
	}

	public static void setisConnecting(boolean _isConnecting) {
		isConnecting = _isConnecting;
	}

	public static boolean getIsClientLogin() {
		return isClientLogin;
	}

	public static void setIsClientLogin(boolean _ClientLogin) {
		isClientLogin = _ClientLogin;
	}

	public static void add2SSIDList(String _SSID) {
		SSIDList.add(_SSID);
	}

	/**
	 * The IP "BR" addresses the broadcast entry. Any other IP updates every client with that IP,
	 * not just the first one. Opening clears the offline mark and closing leaves it as it is. Any
	 * exception, for example from a null IP, is swallowed.
	 */
	public static void setIsOpenForIP(boolean _IsOpen, String _IP) {
		try {
			if (_IP.equals("BR")) {
				if (_IsOpen) {
					MyBroadCastClient.setHasOffline(false);
				}
				MyBroadCastClient.setIsOpen(_IsOpen);
			} else {
				for (int i = 0; i < getmClients().size(); i++) {
					if (mClients.get(i).getIP().equals(_IP)) {
						if (_IsOpen) {
							mClients.get(i).setHasOffline(false);
						}
						mClients.get(i).setIsOpen(_IsOpen);
					}
				}
			}
		} catch (Exception e) {

		}
	}

	public static ArrayList<String> getSSIDList() {
		return SSIDList;
	}

	public static void clearSSIDList() {
		SSIDList.clear();
	}

	public static String getmRoom() {
		return mRoom;
	}

	public static String getmMustConnectedSSID() {
		return MustConnectedSSID;
	}

	public static void setmMustConnectedSSID(String _Must) {
		MustConnectedSSID = _Must;
	}

	/**
	 * Keeps the text after the first underscore, so "Net_Hall" gives "Hall". Without an
	 * underscore, indexOf returns -1 and the whole string is kept. A null argument throws.
	 */
	public static void setmRoom(String _room) {
		mRoom = _room.substring(_room.indexOf("_") + 1, _room.length());
	}

	public static void startServer() {
	}

	public static boolean isTriedToConnect() {
		return isTriedToConnect;
	}

	public static int getConfirmed() {
		return isConfirmed;
	}

	public static void setConfirmed(int _Confirmed) {
		isConfirmed = _Confirmed;
	}

	public static void setisTriedToConnect(boolean _Sign) {
		isTriedToConnect = _Sign;
	}

	public static boolean getisTriedToConnect() {
		return isTriedToConnect;
	}

	public static boolean mustWifiSearchOrLock() {
		return MustWifiSearchOrLock;
	}

	/**
	 * Each object is built only while its field is null, then reused. If mContext is still null,
	 * the first step throws, the catch swallows it, and the remaining fields stay null.
	 */
	public static void init() {
		try {
			if (mWifiManager == null) {
				mWifiManager = (WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE);
			}
			if (mListenManager == null) {
				mListenManager = new ListenAndGetSockets(1111, mContext);
			}
			if (mWifiAPManager == null) {
				mWifiAPManager = new WifiAPManager(mContext);
			}
		} catch (Exception e) {

		}
	}

	public static ListenAndGetSockets getmListen() {
		return mListenManager;
	}

	/**
	 * Sets every client's online value to -1. The scan receiver calls this when the target network
	 * is missing and again just before it joins that network.
	 */
	public static void setOffAll() {
		try {
			if (mClients != null) {
				for (int i = 0; i < mClients.size(); i++) {
					mClients.get(i).setOnline(-1);
					if (mClients.get(i).getOnline() == -4) {
						mClients.get(i).clearList();
						mClients.get(i).setHasOffline(false);
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * An out-of-range index is swallowed and nothing changes.
	 */
	public static void setOnline(int _index) {
		try {
			mClients.get(_index).setOnline(1);
		} catch (Exception e) {

		}
	}

	public static Context getmContext() {
		return mContext;
	}

	public static WifiManager getmWifiManager() {
		return mWifiManager;
	}

	/**
	 * The returned message is marked broadcast whatever _isBroadCast says. Returns null if adding
	 * the message throws.
	 */
	public static SingleMessage AddMsg2BroadCast(String _IP, String _Type,
			String _Msg, boolean _isMe, boolean _isBroadCast) {
		try {
			SingleMessage mSingleMessage = MyBroadCastClient.AddMsg(_IP, _Type,
					_Msg, _isMe, _isBroadCast);
			mSingleMessage.setIsBroadCast(true);
			return mSingleMessage;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds the message to the first client whose IP matches and returns it. Returns null when no
	 * client matches or the lookup throws.
	 */
	public static SingleMessage AddMsg2Client(String _IP, String _Type,
			String _Msg, boolean _isMe, boolean _isBroadCast) {
		try {
			for (int i = 0; i < mClients.size(); i++) {
				if (mClients.get(i).getIP().equals(_IP)) {
					return mClients.get(i).AddMsg(_IP, _Type, _Msg, _isMe,
							_isBroadCast);
				}
			}
		} catch (Exception e) {

		}

		return null;
	}

	public static WifiAPManager getmWifiApManager() {
		return mWifiAPManager;
	}

	public static void setContext(Context _context) {
		mContext = _context;
	}

	public static void clearList() {
		try {
			mClients.clear();
		} catch (Exception e) {

		}
	}

	/**
	 * Also empties the broadcast entry, which clearList leaves alone.
	 */
	public static void clearAllList() {
		try {
			mClients.clear();
			MyBroadCastClient.clearList();
		} catch (Exception e) {

		}
	}

	public static void Add2Client(ClientData _mClient) {
		try {
			mClients.add(_mClient);
		} catch (Exception e) {

		}
	}

	public static ArrayList<ClientData> getmClients() {
		return mClients;
	}

	public static ClientData getmMyBroadCastClient() {
		return MyBroadCastClient;
	}

	/**
	 * Returns "Me" for a null name or for this device's own SSID. Only the first client with this
	 * name is considered. If that client's online value is above -4, its IP is returned. Otherwise
	 * the client is reset (messages and offline mark cleared, value set to 0) and "" is returned.
	 * "" is also returned when no client matches.
	 */
	public static String isAlreadyInList(String _Name) {
		if (_Name == null) {
			return "Me";
		}
		try {
			if (getmSSID().equals(_Name)) {
				return "Me";
			}

			for (int i = 0; i < mClients.size(); i++) {
				if (mClients.get(i).getName().equals(_Name)) {
					if (mClients.get(i).getOnline() > -4) {
						return mClients.get(i).getIP();
					} else {
						mClients.get(i).setHasOffline(false);
						mClients.get(i).clearList();
						mClients.get(i).setOnline(0);
						return "";
					}

				}
			}
		} catch (Exception e) {

		}
		return "";
	}

	/**
	 * Returns the first matching client's value, or -1 when none matches or the lookup throws.
	 */
	public static int getOnlineForIP(String _IP) {
		try {
			for (int i = 0; i < getmClients().size(); i++) {
				if (mClients.get(i).getIP().equals(_IP)) {
					return mClients.get(i).getOnline();
				}
			}
		} catch (Exception e) {

		}
		return -1;
	}

	public static void startClient() {
	}

	/**
	 * Anything above -4 counts, so the -1 written by setOffAll and the 0 written by
	 * isAlreadyInList both count here. Null entries are skipped, and an exception returns the
	 * count reached so far.
	 */
	public static int howManyOnline() {
		int howMany = 0;
		try {
			for (int i = 0; i < mClients.size(); i++) {
				if ((mClients.get(i) != null)
						&& mClients.get(i).getOnline() > -4) {
					howMany++;
				}
			}
		} catch (Exception e) {

		}
		return howMany;
	}

	/**
	 * The broadcast entry is checked first. The result is true if it or any client has its offline
	 * mark set.
	 */
	public static boolean hasAnybodyOffline() {
		if (!MyBroadCastClient.getHasOffline()) {
			for (int i = 0; i < mClients.size(); i++) {
				if (mClients.get(i).getHasOffline()) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public static boolean isServer() {
		return IsServer;
	}

	/**
	 * Setting the role, to either value, also clears isRan.
	 */
	public static void setIsServer(boolean _isServer) {
		try {
			isRan = false;
			IsServer = _isServer;
		} catch (Exception e) {

		}
	}

	/**
	 * Renames every client with this IP, not only the first one.
	 */
	public static void setName4Client(String _IP, String _Name) {
		try {
			for (int i = 0; i < mClients.size(); i++) {
				if (mClients.get(i).getIP().equals(_IP)) {
					mClients.get(i).setName(_Name);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The first match wins. Returns "Unknown" when nothing matches or the lookup throws.
	 */
	public static String getName4Client(String _IP) {
		try {
			for (int i = 0; i < mClients.size(); i++) {
				if (mClients.get(i).getIP().equals(_IP)) {
					return mClients.get(i).getName();
				}
			}
		} catch (Exception e) {

		}
		return "Unknown";
	}

	public static String getmName() {
		return mName;
	}

	public static String getmSSID() {
		return mSSID;
	}

	public static void setmName(String _mName) {
		mName = _mName;
	}

	/**
	 * isAlreadyInList compares names against this value to recognise this device itself.
	 */
	public static void setmSSID(String _mSSID) {
		mSSID = _mSSID;
	}

}
