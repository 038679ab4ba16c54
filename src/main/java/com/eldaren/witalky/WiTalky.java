package com.eldaren.witalky;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * The room service, started once the user is in a room. For the room owner it keeps the room
 * every 3 seconds: it finds the hotspot's clients, tracks who is online and sends each online
 * client the peer list. It stops once the user has left the room.
 */
public class WiTalky extends Service {

	private Handler mHandler = new Handler();

	Runnable mRoomRunnable = new Runnable() {
		@Override
		public void run() {
			if (!DataClass.getIsClientLogin()) {
				stopSelf();
				return;
			}
			if (DataClass.isServer()) {
				keepRoom();
			}
			mHandler.postDelayed(mRoomRunnable, 3000);
		}
	};

	private void keepRoom() {
		ArrayList<ClientData> mClients = DataClass.getmClients();
		// Every peer goes one step offline, and those still on the hotspot come back online.
		DataClass.setOffAll();
		for (String mIP : DataClass.getmWifiApManager().getClientList()) {
			int mIndex = -1;
			for (int i = 0; i < mClients.size(); i++) {
				if (mClients.get(i).getIP().equals(mIP)) {
					mIndex = i;
				}
			}
			if (mIndex == -1) {
				// Its name comes with its "Okay;<name>" answer or its NAME.
				DataClass.Add2Client(new ClientData(mIP, ""));
			} else {
				DataClass.setOnline(mIndex);
			}
		}
		// Each online peer gets the other named online peers as <IP>--!<Name>; the owner is the
		// sender itself.
		for (ClientData mTo : new ArrayList<ClientData>(mClients)) {
			if (mTo.getOnline() > -4) {
				String mBody = "";
				for (ClientData mPeer : mClients) {
					if (mPeer != mTo && mPeer.getOnline() > -4 && !mPeer.getName().equals("")) {
						mBody = mBody.concat(mPeer.getIP() + "--!" + mPeer.getName() + ";");
					}
				}
				new ConnectionManager(null, mTo.getIP(), 1111, "IP", mBody, DataClass.getmSSID(),
						getApplicationContext(), null, false).run();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.removeCallbacks(mRoomRunnable);
		mHandler.post(mRoomRunnable);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
