/*
 * Lists nearby rooms and lets the user either join one as a client or create one by hosting a
 * hotspot, handing off to HandlerActivity and the WiTalky service once that succeeds. Every
 * runnable here is posted on handlers made when the activity is built, so they all run on that
 * thread and share the flag fields and DataClass without locking. Joining starts the one-second
 * timeout ticker and beAClient. beAClient posts mSendNameRunnable, which resends the name every 5
 * s and starts mCheckForName, which polls DataClass.getConfirmed() every 1.5 s. Confirmed is -1
 * while pending, 1 when accepted and 0 when the name is refused.
 */
package com.eldaren.witalky;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class CreateConnection extends SherlockActivity {
	/**
	 * Adapter over List; ReloadList calls notifyDataSetChanged after each refill.
	 */
	SSIDArrayAdapter mAdapter;
	private ListView MyListView;
	/**
	 * Snapshot of DataClass.getSSIDList(), rebuilt on each refresh; tapped row positions index
	 * into it.
	 */
	private ArrayList<String> List=new ArrayList<String>();
	Handler RelHandler=new Handler();
	private Context context=this;
	/**
	 * Number of timeout ticks so far in the current join attempt; reset on each tap.
	 */
	private int TimeoutCount=0;
	/**
	 * Set once an outcome is handled (accepted, refused or room already exists), which stops both
	 * mSendNameRunnable and mCheckForName.
	 */
	private boolean isNameReceived=false;
	/**
	 * Raised by mIsTimeout and consumed by mSendNameRunnable, which clears it while cleaning up.
	 */
	private boolean IsTimeout=false;
	private Handler mHandler = new Handler();
	private Handler mTimeoutHandler = new Handler();
	private Handler mServerHandler = new Handler();
	private ProgressDialog mDialog;
	/**
	 * Makes sure only one mCheckForName polling chain is started per join attempt.
	 */
	private boolean mCheckisRun=false; 

	/**
	 * Runs 1.2 s after Create is tapped. If no scanned room carries the chosen name, including
	 * when the scan list is empty, the device becomes the server with confirmed set to 1.
	 * Otherwise it signs out and returns to FirstSettings.
	 */
	Runnable CheckSSIDExistOrNot=new Runnable() {
		
		@Override
		public void run() {
			boolean isExist=false;
			for(int i=0;i<DataClass.getSSIDList().size();i++){
				String SSIDName = DataClass.getSSIDList().get(i);
				// Drops the 8-character "Witalky_" prefix of each scanned SSID before comparing
				// with the chosen name.
				SSIDName=SSIDName.substring(8, SSIDName.length());
				if(SSIDName.equals(DataClass.getmName())){
					isExist=true;
					break;
				}
				
			}
			if(!isExist){
				DataClass.setIsServer(true);
				DataClass.setIsClientLogin(true);
				DataClass.setConfirmed(1);	
				 beAServer();
			}else{
				isNameReceived=true;
				Toast.makeText(context, "This room is already exist,choose another room name!", Toast.LENGTH_LONG).show();
				DataClass.setisTriedToConnect(false);	
				DataClass.signOut();
				Intent mIntent=new Intent(getApplicationContext(),FirstSettings.class);
				startActivity(mIntent);
				if(mDialog!=null && mDialog.isShowing())
					mDialog.dismiss();
				MyFinish();
			}
			
		}
	};
	
	
	/**
	 * Refreshes the room list every 2500 ms. Rescheduling stops once the client is logged in or
	 * confirmed is 1. With an empty scan list the cleared List is still published, so the screen
	 * shows no rooms.
	 */
	Runnable ReloadList=new Runnable() {
		
		@Override
		public void run() {
			if(!DataClass.getIsClientLogin() && DataClass.getConfirmed()!=1 ){
			List.clear();
			if(DataClass.getSSIDList().size()!=0){
			for(int i=0;i<DataClass.getSSIDList().size();i++){
				List.add(DataClass.getSSIDList().get(i));
			}
			mAdapter.notifyDataSetChanged();
			RelHandler.postDelayed(ReloadList, 2500);
			}else{
				mAdapter.notifyDataSetChanged();
				RelHandler.postDelayed(ReloadList, 2500);
				}

			}
			
		}
	};
	
	/**
	 * Only ticks while confirmed is still pending, neither 1 nor 0. The post-increment compares
	 * the old count, so the 46th run, about 46 s after the tap, sets IsTimeout and stops
	 * rescheduling.
	 */
	Runnable mIsTimeout=new Runnable() {
		@Override
		public void run() {
		if(DataClass.getConfirmed()!=1 && DataClass.getConfirmed()!=0){
			// ticks once a second until the join attempt times out
			if(TimeoutCount++==45){
				if(DataClass.getConfirmed()!=1){
					IsTimeout=true;
				}
		}else	
			mTimeoutHandler.postDelayed(mIsTimeout, 1000);
			}
		}
	};
	
	/**
	 * On acceptance it opens HandlerActivity, starts the service and client, and finishes. On
	 * refusal it signs out and returns to FirstSettings. Otherwise it repolls only while the
	 * dialog is still showing, so dismissing the dialog ends polling.
	 */
	Runnable mCheckForName=new Runnable() {
		@Override
		public void run() {
			if(!isNameReceived && !IsTimeout){
				if(DataClass.getConfirmed()==1){
					if(!isNameReceived){
					isNameReceived=true;
					Intent mIntent=new Intent(getApplicationContext(), HandlerActivity.class);
					startActivity(mIntent);
					Intent nIntent=new Intent(getApplicationContext(),WiTalky.class);
					startService(nIntent);
					DataClass.setIsClientLogin(true);
					startClient();
					if(mDialog!=null && mDialog.isShowing())
						 mDialog.dismiss();
					if(!IsTimeout)
						MyFinish();
					}
				}
				else{
					if(DataClass.getConfirmed()==0){
						isNameReceived=true;
						Toast.makeText(context, "This name is reserved,choose another!", Toast.LENGTH_LONG).show();
						DataClass.setisTriedToConnect(false);
						DataClass.signOut();
						Intent mIntent=new Intent(getApplicationContext(),FirstSettings.class);
						startActivity(mIntent);
						MyFinish();
					}else
						if(mDialog!=null && mDialog.isShowing())
							   mHandler.postDelayed(mCheckForName,1500);
			}
			 
				
			
		}
		}
	};
	
	/**
	 * Builds the list and a progress dialog that the back key can't cancel, wires the join and
	 * create actions, and starts the periodic refresh.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createconnection);
		getSupportActionBar().setTitle("Nearby Rooms");
		MyListView=(ListView)findViewById(R.id.LstSSID);
		MyListView.setSelector(android.R.color.transparent);
		mAdapter=new SSIDArrayAdapter(getApplicationContext(), List);
		MyListView.setAdapter(mAdapter);
		 mDialog = new ProgressDialog(this);
		 mDialog.setCancelable(false);
		 mDialog.setIndeterminate(true);
		 mDialog.setMessage("Connecting...");
		 MyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					// Resets every per-attempt flag so a retry after a refusal or timeout starts
					// clean. Confirmed -1 is the pending value the ticker and poller wait on.
					DataClass.clearAllList();
					DataClass.setisTriedToConnect(true);
					DataClass.setIsServer(false);
					if(mDialog!=null)
						mDialog.show();
					IsTimeout=false;
					TimeoutCount=0;
					isNameReceived=false;
					mCheckisRun=false;
					DataClass.setConfirmed(-1);
					DataClass.setIsServer(false);
					// The row tapped is the one shown, from the list as of the last refresh.
					String SSIDSel=List.get(position);
					DataClass.setmMustConnectedSSID(SSIDSel);
					// The SSID without its first seven characters keeps the underscore, which
					// setmRoom strips.
					DataClass.setmRoom(SSIDSel.substring(7, SSIDSel.length()));
					// The timeout ticker is started before beAClient posts the first name send.
					mTimeoutHandler.postDelayed(mIsTimeout, 1000);
					beAClient();
				}
			});
			Button mCreate=(Button)findViewById(R.id.CreateRoom);
			mCreate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		  			   mDialog.setMessage("Creating...");
					   mDialog.show();
					   // Clears the previous result before CheckSSIDExistOrNot decides.
					   DataClass.setConfirmed(-1);
					   mServerHandler.postDelayed(CheckSSIDExistOrNot, 1200);
				}
			});
		RelHandler.post(ReloadList);
	}
	
	/**
	 * Each run first handles a timeout if one is flagged. Otherwise, while no outcome has arrived,
	 * it sends the name and reschedules itself in 5 s, even when no client is known yet.
	 */
	Runnable mSendNameRunnable=new Runnable() {
		@Override
		public void run() {
			Log.d("ON","SEND1");
			// A timeout is noticed here up to 5 s after the ticker flags it. The cleanup
			// reinitialises DataClass, turns the hotspot off, turns Wi-Fi on and rescans, and this
			// runnable is not rescheduled.
			if(IsTimeout){
				IsTimeout=false;
				if(mDialog!=null && mDialog.isShowing())
					mDialog.dismiss();
				DataClass.setisTriedToConnect(false);
				Toast.makeText(getApplicationContext(), "Joining timeout,Try again!", Toast.LENGTH_LONG).show();
				DataClass.signOut();
				DataClass.init();
				if(DataClass.getmWifiApManager().isWifiApEnabled())
					DataClass.getmWifiApManager().setWifiApEnabled(null, false);
				if(!DataClass.getmWifiManager().isWifiEnabled())
					DataClass.getmWifiManager().setWifiEnabled(true);
				MyStartScanWifi();
				
				
			}
			else
			if(!isNameReceived && DataClass.getConfirmed()!=1){
				
				Log.d("ON","SENDX");
				if(DataClass.getmClients().size()!=0){
				 	Log.d("ON","SEND2");
					// Sends the name to the first known client on port 1111. The constructor
					// starts the connection's own threads; run() does nothing.
					ConnectionManager cn=new ConnectionManager(null, DataClass.getmClients().get(0).getIP(), 1111, "NAME", " ",
							DataClass.getmName(), context, null, false);					
						cn.run();
						if(!mCheckisRun){	
							mCheckisRun=true;
							mHandler.postDelayed(mCheckForName,1500);
						}
				}
				mHandler.postDelayed(mSendNameRunnable,5000);
				
			}
		}
	};
	
	/**
	 * Restarts the listener with the hotspot off and Wi-Fi on, then posts the first name send at
	 * once. The return value is always false.
	 */
	public boolean beAClient() {
		DataClass.getmListen().StopListening();
		if (DataClass.getmWifiApManager().isWifiApEnabled())
			DataClass.getmWifiApManager().setWifiApEnabled(null, false);
		if (!DataClass.getmWifiManager().isWifiEnabled())
			DataClass.getmWifiManager().setWifiEnabled(true);
		DataClass.getmListen().ListenAndWait();
		mHandler.post(mSendNameRunnable);
		return false;
	}
	
	public void startClient(){
		
		DataClass.startClient();	
	}
	public void MyFinish(){
		finish();
	}
	/**
	 * Starts the server, drops any running hotspot and tries to raise a new one. On success it
	 * listens again, clears the lists, opens HandlerActivity, starts the service and finishes. On
	 * failure it only dismisses the dialog and stays on this screen. It returns false either way.
	 */
	public boolean beAServer(){
		DataClass.setIsClientLogin(true);
		 DataClass.startServer();
		 DataClass.getmListen().StopListening();
		 if (DataClass.getmWifiApManager().isWifiApEnabled())
				DataClass.getmWifiApManager().setWifiApEnabled(null, false);
		 if(CreateAndEnableAP()){
		 DataClass.getmListen().ListenAndWait();
		 Intent mIntent=new Intent();
		 mIntent.setClass(getApplicationContext(), HandlerActivity.class);
		 startActivity(mIntent);
		 Intent nIntent=new Intent(getApplicationContext(),WiTalky.class);
		 DataClass.clearAllList();
		 startService(nIntent);
		 if(mDialog!=null && mDialog.isShowing())
			 mDialog.dismiss();
		 finish();
		 }else{
			 if(mDialog!=null && mDialog.isShowing())
				 mDialog.dismiss();
		 }
		return false;
	}
	
	/**
	 * Builds a WPA/WPA2 pre-shared-key configuration allowing TKIP and CCMP. Its SSID is the fixed
	 * prefix plus DataClass.getmSSID(). Returns whatever setWifiApEnabled reports.
	 */
	public boolean CreateAndEnableAP(){
		boolean IsAPUp=false;
		// HTC devices start the hotspot with their own stored configuration
		if(Build.MANUFACTURER.contains("HTC")){
			IsAPUp=DataClass.getmWifiApManager().setWifiApEnabled(null, true);
		}else{
		WifiConfiguration wc=new WifiConfiguration();
		String SSIDPost=DataClass.getmSSID();
		wc.SSID="Witalky_"+SSIDPost;
		wc.preSharedKey="witalkapp123";
		wc.status =WifiConfiguration.Status.ENABLED;
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		IsAPUp=DataClass.getmWifiApManager().setWifiApEnabled(wc, true);
		}
		return IsAPUp;
	}
	public void MyStartScanWifi(){
		DataClass.getmWifiManager().startScan();
	}
	
	/**
	 * Removes the refresh and name-send callbacks before signing out, so neither runs against the
	 * reset DataClass.
	 */
	public void onBackPressed(){
		RelHandler.removeCallbacks(ReloadList);
		mHandler.removeCallbacks(mSendNameRunnable);
		DataClass.reallySignOut();
		DataClass.setMustSearchWifiOrLock(false);
		Intent mIntent=new Intent(getApplicationContext(),FirstSettings.class);
		startActivity(mIntent);
		finish();
		
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) { 
		
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.menu_home, menu);
		
        return super.onCreateOptionsMenu(menu);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home button takes the same cleanup path as the back key.
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
		}else if(item.getItemId()==R.id.menu_help){
			Intent mIntent=new Intent(getApplicationContext(),HelpActivity.class);
			startActivity(mIntent);
		}
		return super.onOptionsItemSelected(item);
	}
}
