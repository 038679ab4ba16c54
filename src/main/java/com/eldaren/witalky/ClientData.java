/*
 * Stores one peer's state: address, display name, message history, an online counter and whether
 * its chat screen is open. AddMsg and AddMsgBroadCast append to the history, and they play the
 * default notification sound for incoming messages while the screen is closed. getList hands out
 * the live list that ChatActivity polls, so appends show up there without any copy.
 */
package com.eldaren.witalky;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;

public class ClientData {

	private String IP="";
	
	private boolean ActivityisOpen=false;
	
	private String Name="";
	
	/**
	 * 0 means online; setOnline drives it below zero.
	 */
	private int OnlineState = 0;
	
	private boolean HasOffline = false;
	
	/**
	 * Kept so setIsOpen can stop a sound still playing.
	 */
	Ringtone ringtone;
	
	private ArrayList<SingleMessage> List = new ArrayList<SingleMessage>();
	
	/**
	 * Counter handed out and then advanced by AddMsgBroadCast.
	 */
	private int Number = 0;
	
	public ClientData(String _IP, String _Name) {
		IP = _IP;
		Name = _Name;		
	}
	
	public boolean getHasOffline() {
		return HasOffline;
	}
	
	/**
	 * Type "MSG" builds a text entry. Any other type is kept as the entry's FilePath and marks it
	 * as a file.
	 */
	public SingleMessage AddMsg(String _IP, String _Type, String _Msg, boolean _isMe, boolean _isBroadCast) {
		
			// An open screen clears the offline-unread flag; a closed one rings and sets it, but
			// only for messages not sent by us.
			if (ActivityisOpen) {
				HasOffline = false;
			} else {
				if (!_isMe) {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					ringtone = RingtoneManager.getRingtone(DataClass.getmContext(), notification);
					ringtone.play();
					HasOffline = true;
				}
			}
			
			String FilePath = "";
			boolean isMsg = true;
			
			if (_Type.equals("MSG")) {
				isMsg=true;
			} else {
				FilePath = _Type;
				isMsg=false;
			}
			
			
			SingleMessage mMessage = new SingleMessage(_Type, "", "", _Msg, FilePath, _isBroadCast, _isMe, isMsg);
			
			mMessage.setWhoSent(DataClass.getName4Client(_IP));
			List.add(mMessage);
			
			return mMessage;
	}
	
	
	/**
	 * Same recording as AddMsg, but returns the counter before incrementing it: 0 on the first
	 * call, 1 on the second.
	 */
	public int AddMsgBroadCast(String _IP, String _Type, String _Msg, boolean _isMe, boolean _isBroadCast) {
		
		
		if (ActivityisOpen) {
			HasOffline = false;
		} else {
			if (!_isMe) {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				ringtone = RingtoneManager.getRingtone(DataClass.getmContext(), notification);
				ringtone.play();
				HasOffline = true;
			}
		
		}
		
		
		
		String FilePath = "";
		boolean isMsg = true;
		
		if (_Type.equals("MSG")) {
			isMsg=true;
		} else {
			FilePath = _Type;
			isMsg=false;
		}
		
		SingleMessage mMessage = new SingleMessage(_Type, "", "", _Msg, FilePath, _isBroadCast, _isMe, isMsg);
		
		mMessage.setWhoSent(DataClass.getName4Client(_IP));
		List.add(mMessage);
		
		return Number++;
	}
	
	public void setHasOffline(boolean _HasOffline) {
		HasOffline = _HasOffline;
	}
	
	/**
	 * Any positive value resets to 0. Zero or negative values add up: from 0, two calls with -1
	 * give -2.
	 */
	public void setOnline(int _online) {
		if (_online>0) {
			OnlineState=0;
		} else {
		
			OnlineState = OnlineState +_online;
		}
	}
	
	public int getOnline() {
		return OnlineState;
	}
	
	public void setIP(String _IP) {
		IP = _IP;
	}
	
	public String getIP() {
		return IP;
	}
	
	public void setName(String _Name) {
		Name = _Name;
	}
	
	public String getName() {
		return Name;
	}
	
	public ArrayList<SingleMessage> getList() {
		return List;
	}
	
	public boolean getIsOpen() {
		return ActivityisOpen;
	}
	
	/**
	 * Stops a notification sound still playing before the flag changes; errors from stopping are
	 * ignored.
	 */
	public void setIsOpen(boolean _IsOpen) {
		try {
		if (ringtone!=null) {
			if (ringtone.isPlaying()) {
				ringtone.stop();
			}
		}
		} catch (Exception ex) {
			
		}
		
		ActivityisOpen = _IsOpen;
	}
	
	/**
	 * Empties the history in place and clears the unread flag; a polling ChatActivity sees the
	 * shrink and resets.
	 */
	public void clearList() {
		HasOffline = false;
		List.clear();
	}
}
