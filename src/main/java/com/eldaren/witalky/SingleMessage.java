/*
 * Holds one chat entry, either text or a file, along with its delivery and progress state. For a
 * broadcast, delivery compares the number of acknowledgements with the recipient count. Progress
 * of our own broadcast file is computed from bytes transferred to all recipients. Otherwise, the
 * stored flag and percentage are returned. Calling setPercentage(100) also marks the entry
 * delivered.
 */
package com.eldaren.witalky;

public class SingleMessage {

	private String Type = "";
	private String Situation = "";
	private String Time = "";
	private String WhoSent = "";
	private String Message = "";
	private int Percentage = 0;
	private boolean IsBroadCast = false;
	private boolean ISMe = false;
	private boolean IsMessage = true;
	private boolean isDelivered = false;
	private long MsgSize=0;
	private long AllTransfered=0;
	/**
	 * add2Delivery raises this count by one. With 3 recipients, a broadcast reads as delivered
	 * only after 3 calls. With 0 recipients it reads as delivered at once.
	 */
	private int NumberDelivered = 0;
	private int NumberOfBroad = 0;
	private String FilePath;
	
	public void setDelivery(boolean _Delivered)
	{
		isDelivered = _Delivered;
	}
	
	public void setMsgSize(long _Size)
	{
		MsgSize = _Size;
	}
	public void setNumberBroadCast(int _Number)
	{
		NumberOfBroad= _Number;
	}
	
	public void add2Delivery()
	{
		NumberDelivered++;
	}
	
	public boolean getDelivery()
	{
		if(IsBroadCast)
			return (NumberOfBroad == NumberDelivered);
		return isDelivered;
	}
	
		public boolean getIsMessage() {
		return IsMessage;
	}

	public void setIsMessage(boolean _IsMessage) {
		IsMessage = _IsMessage;
	}

	public SingleMessage(String _Type, String _Time, String _WhoSent,
			String _Msg, String _FilePath,boolean _IsBroadCast,boolean _IsMe,boolean _IsMessage) {
		Type = _Type;
		Time = _Time;
		WhoSent = _WhoSent;
		Message = _Msg;
		IsBroadCast = _IsBroadCast;
		FilePath = _FilePath;
		ISMe = _IsMe;
		IsMessage = _IsMessage;
	}

	public boolean getIsMe() {
		return ISMe;
	}

	public void setIsMe(boolean _IsMe) {
		ISMe = _IsMe;
	}

	public boolean getIsBroadCast() {
		return IsBroadCast;
	}

	public void setIsBroadCast(boolean _IsBroadCast) {
		IsBroadCast = _IsBroadCast;
	}

	public String getType() {
		return Type;
	}

	public String getSituation() {
		return Situation;
	}

	public String getMessage() {
		return Message;
	}
	
	public String getFilePath() {
		return FilePath;
	}

	public String getTime() {
		return Time;
	}

	public String getWhoSent() {
		return WhoSent;
	}

	public int getPercentage() {
		// For our own broadcast, progress covers all recipients. For example, MsgSize 1000, 4
		// recipients and 2000 transferred give 50. An empty file or no recipients give the
		// percentage set at the end of the send instead.
		if(IsBroadCast && ISMe && MsgSize * NumberOfBroad != 0)
		{
			// The 100.0 makes the division floating-point, and the cast then truncates. For
			// example, 1999 of 2000 bytes gives 99.95 and returns 99, so 100 is reached only when
			// every byte is counted.
			double Per = (AllTransfered * 100.0) / (MsgSize * NumberOfBroad) ;
			return (int)Per;
		}
		
		return Percentage;
	}

	public void setType(String _Type) {
		Type = _Type;
	}

	public void setSituation(String _Sit) {
		Situation = _Sit;
	}

	public void setTime(String _Time) {
		Time = _Time;
	}

	public void setWhoSent(String _Who) {
		WhoSent = _Who;
	}

	public void setFilePath(String _FPath) {
		FilePath = _FPath;
	}

	public void setMessage(String _Msg) {
		Message = _Msg;
	}

	public void add2AllTransfered(long _Transfered)
	{
		AllTransfered = AllTransfered + _Transfered;
	}
	
	public void setPercentage(int _Per) {
		Percentage  = _Per;
		// Reaching exactly 100 sets the delivered flag. Lower values never clear it.
		if(Percentage == 100)
			setDelivery(true);
	}
}
