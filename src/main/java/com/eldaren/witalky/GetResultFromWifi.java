/*
 * Handles Wi-Fi scan results, but only when the device is not a server and the search flag is set.
 * Before any connection attempt, it rebuilds the shared SSID list from networks whose names start
 * with a fixed prefix and scans again after 6 seconds. After an attempt, it looks for the target
 * SSID. If the target is absent, it marks all clients offline and rescans after 2 seconds. If the
 * target is present and not yet joined, it adds a WPA/WPA2 configuration, enables it and records
 * the room name.
 */
package com.eldaren.witalky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;

import java.util.List;

public class GetResultFromWifi extends BroadcastReceiver {

	/**
	 * Rescans are posted here. Each posted scan produces another broadcast, so the loop continues
	 * until a branch returns without posting.
	 */
	private Handler ScanHandler = new Handler();
	Runnable mScan = new Runnable() { // 再次异步搜索无线网络

		@Override
		public void run() {
			if (DataClass.getmWifiManager() != null) {
				DataClass.getmWifiManager().startScan();
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (!DataClass.isServer()) {
				if (DataClass.mustWifiSearchOrLock()) {
					if (DataClass.getmWifiManager() != null) {
						List<ScanResult> ScanList = DataClass.getmWifiManager()
								.getScanResults();// 获取扫描结果。
						if (ScanList != null) {
							if (!DataClass
									.getisTriedToConnect()) {// 如果没有尝试过连接。
								// Cleared first, so networks that have disappeared since the last
								// scan drop out of the list.
								DataClass.clearSSIDList();

								for (ScanResult scanResult : ScanList) {
									if (scanResult != null) {
										if (scanResult.SSID != null) {
											if (scanResult.SSID
													.startsWith("Witalky_")) { // 只对Witalky_开头的网络感兴趣
												DataClass.add2SSIDList(scanResult.SSID); // 添加到SSIDList中
											}
										}
									}
								}
								ScanHandler.postDelayed(mScan, 6000); // 6秒后再次搜索无线网络
							} else {// 尝试过连接。
								// Only the target SSID matters on this path, and the SSID list is
								// left unchanged.
								boolean IsAnyOneHere = false;
								if (DataClass.getmWifiManager() != null) {
									for (ScanResult scanResultOld : ScanList) {
										if (scanResultOld != null) {
											if (scanResultOld.SSID != null) {
												if (DataClass
														.getmMustConnectedSSID()
														.equals(scanResultOld.SSID)) {
													IsAnyOneHere = true;// 搜索到了
												}
											}
										}
									}
								}

								if (IsAnyOneHere == false) { // 没有搜索到目标
									DataClass.setOffAll();
									ScanHandler.postDelayed(mScan, 2000); // 2秒后再次搜索无线网络
									return;
								}

								String CurrentSSID;
								if (DataClass.getmWifiManager()
										.getConnectionInfo() == null) { // 读取当前的连接的Wifi名称
									CurrentSSID = null;
								} else {
									CurrentSSID = DataClass.getmWifiManager()
											.getConnectionInfo().getSSID();
								}

								// Already on the target network, so no new configuration is added.
								// Android 4.2 and later give the SSID in double quotes.
								if (CurrentSSID != null
										&& (CurrentSSID.equals(DataClass
												.getmMustConnectedSSID()) || CurrentSSID.equals("\""
												+ DataClass.getmMustConnectedSSID() + "\""))) {// 如果当前网络就是目标
																			// 返回。
									return;
								}

								// 开始创建Wifi配置
								WifiConfiguration wc = new WifiConfiguration();

								// Android expects a plain-text SSID wrapped in double quotes.
								wc.SSID = "\"" + DataClass.getmMustConnectedSSID()
										+ "\"";
								wc.preSharedKey = "\"WIFI_PASSPHRASE\"";
								wc.status = WifiConfiguration.Status.ENABLED;
								// Allowing TKIP and CCMP with both WPA and RSN lets the
								// configuration match either WPA or WPA2 personal.
								wc.allowedGroupCiphers
										.set(WifiConfiguration.GroupCipher.TKIP);
								wc.allowedGroupCiphers
										.set(WifiConfiguration.GroupCipher.CCMP);
								wc.allowedProtocols
										.set(WifiConfiguration.Protocol.WPA);
								wc.allowedKeyManagement
										.set(WifiConfiguration.KeyMgmt.WPA_PSK);
								wc.allowedPairwiseCiphers
										.set(WifiConfiguration.PairwiseCipher.TKIP);
								wc.allowedPairwiseCiphers
										.set(WifiConfiguration.PairwiseCipher.CCMP);
								wc.allowedProtocols
										.set(WifiConfiguration.Protocol.RSN);

								// Every client is set to -1 before the device changes network.
								// Passing true to enableNetwork disables the other configured
								// networks, so the device joins this one.
								DataClass.setOffAll();
								// Add the new wifi config.
								int netId = DataClass.getmWifiManager().addNetwork(
										wc);
								// Enable the network.
								DataClass.getmWifiManager().enableNetwork(netId,
										true);
								// The room is the target SSID after its first underscore, so
								// "Net_Hall" gives "Hall".
								DataClass.setmRoom(DataClass
										.getmMustConnectedSSID());
								return;
							}
						} else {
							// The scan gave no result list, so it retries after 2 seconds.
							ScanHandler.postDelayed(mScan, 2000); // 2秒后再次搜索无线网络
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}
}
