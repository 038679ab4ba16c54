/*
 * Moves one text message, peer list, name request or file between two devices over a non-blocking
 * SocketChannel. It acts as sender when the constructor gets no channel and as receiver when it
 * gets an accepted one. The sender connects, WaitForConnect writes a semicolon-separated header,
 * and ConnectionOPS waits for the receiver's "Okay;<name>" reply before writing the text body or
 * handing a file to SendFileRunnable. The receiver's ConnectionOPS parses the header, replies,
 * then reads the body in slices of at most ChunkSize, storing text through DataClass or appending
 * it to a file. The channel, selector, Type, MsgSize and progress counters are fields shared by
 * these threads, which start one another in that order.
 */
package com.eldaren.witalky;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class ConnectionManager {
	/**
	 * The channel and selector are shared by every runnable below; the paths that end a transfer
	 * close both and clear the three thread fields.
	 */
	private SocketChannel ConnectionChannel; 
	private Selector ConnectionSelector;
	private FileInputStream mFileStream;
	
	int ResponseWait=0;
	
	byte[] FileData;
	byte[] MustSend;
	byte[] SendRest;
	
	/**
	 * ISender picks which half of ConnectionOPS runs and is true only when the constructor opened
	 * the channel itself. HeaderReceived switches the receiver from header parsing to body
	 * reading. ResponseReceived stops the sender reading replies once the body or file send has
	 * begun.
	 */
	private boolean ISender=false;
	private boolean HeaderReceived=false;
    private boolean ResponseReceived=false;
    
    /**
     * MsgSize is the body length in bytes announced in the header. AllRec counts bytes received.
     * CurrentSent counts bytes of fully written chunks, and AllSent counts every byte written, for
     * progress.
     */
    private long MsgSize=0;
	private String ReceivedMsg="";
	private String MsgBody;
    
	long AllRec=0;
	long CurrentSent=0;
	long AllSent=0;
	
	/**
	 * 256 KiB is the largest body slice read or written in one step. For example, a 600000-byte
	 * file goes out as 262144, 262144 and 75712 bytes.
	 */
	private int ChunkSize=(1024*256);
	
	/**
	 * AmountMustSend is the size of the chunk held in MustSend, and SentInLastTry is how much of
	 * it has been written so far. Equal values mean no chunk is pending.
	 */
	int AmountMustSend=0;
	int SentInLastTry=0;
	
	String mName="";
	/**
	 * Counts 100 ms polls of finishConnect; after 150 of them, about 15 seconds, the channel is
	 * closed.
	 */
	int TryToConnect=0;
	
	/**
	 * Target address for a sender, left empty when the constructor gets an empty IP. It is used
	 * for the online check while sending a file and to record the receiver's name.
	 */
	String ToIP="";
	
	boolean isBroadCast=false;
	
	int MessageIndex=-1;
	
	Context context;
	
	
	/**
	 * Receiver setup: records the peer address, which is the key for every DataClass client
	 * lookup. It then switches to non-blocking mode, which a selector registration requires, and
	 * starts ConnectionOPS.
	 */
	Runnable mRunnableStartReceive=new Runnable(){
		@Override
		public void run() {
			try{
				ConnectionChannel.configureBlocking(true);

				IPAddress=ConnectionChannel.socket().getInetAddress();

				ConnectionChannel.configureBlocking(false);
				ConnectionSelector=Selector.open();
				ConnectionChannel.register(ConnectionSelector, ConnectionChannel.validOps());
							
				mThread.start();
				
			}catch(IOException e){
				e.printStackTrace();
			}
		}		
	};
	
	/**
	 * A non-blocking connect may return before the link exists. WaitForConnect is started even
	 * when connect throws, and it then sees the failure through finishConnect.
	 */
	Runnable mRunnableConnectStart=new Runnable(){
		@Override
		public void run() {
			
			try{
				ConnectionChannel.connect(new InetSocketAddress(mIP, mPort));
				
										
			}catch(IOException e){
				e.printStackTrace();
			}

			mThreadWait.start();
		}		
	};	
	
	
	Runnable WaitForConnect=new Runnable(){

		@Override
		public void run() {
			boolean Finish=true;
			
			while(Finish){
				try{
					// finishConnect returns false while the connect is still pending, so the else
					// branch polls every 100 ms until TryToConnect passes 150.
					if(ConnectionChannel.finishConnect()){
						if(ConnectionChannel.socket().isConnected()){
							
							// Header;[BroadCast!X!]<type>;<size>;<name>
							String Header="Header;";
							
							// For example, "Header;BroadCast!X!MSG;5;Ann" announces a five-byte
							// broadcast text from Ann.
							if(isBroadCast){
								Header=Header.concat("BroadCast!X!");
							}
							
							// On the server the SSID is sent as the sender's name.
							String Name=DataClass.getmName();
							if(DataClass.isServer()){
								Name=DataClass.getmSSID();
							}
							
							if(Type.equals("MSG") || Type.equals("IP") || Type.equals("NAME")){
								Header=Header.concat(Type).concat(";").concat(String.valueOf(MsgSize)).concat(";").concat(Name);
							}else{
								// Only the bare file name matters, because the receiver keeps just
								// the part after the last slash. For example, "/x/y/pic.jpg" is
								// announced as "/sdcard/pic.jpg".
								String TypeFile="/sdcard/";
								String FileName=Type.substring(Type.lastIndexOf("/")+1, Type.length());				
								TypeFile=TypeFile.concat(FileName);
								Header=Header.concat(TypeFile).concat(";").concat(String.valueOf(MsgSize)).concat(";").concat(Name);
							}
							
							byte[] SendGood=Header.getBytes();
							
							ByteBuffer mBytes=ByteBuffer.allocate(SendGood.length);
							mBytes.put(SendGood);					
							mBytes.flip();
							
							if(ConnectionChannel.socket().isConnected()){
								// ConnectionOPS starts only after the whole header went out in one
								// write; otherwise the loop builds and writes the header again.
								if(ConnectionChannel.write(mBytes)==SendGood.length){
									mThread.start();
									return;
								}
							}
							continue;
						}
					}else{
						if(TryToConnect++<150){
							Thread.sleep(100);
							continue;
						}else{
							try{
								ConnectionChannel.close();
								ConnectionSelector.close();
								mThread=null;
								mThreadFile=null;
								mThreadWait=null;
								return;
							}catch(Exception e){
								return;
							}
						}
					}
				}catch(Exception e){
					// The connection failed: give up below
				}
				// Connection failed, or finished but socket is not connected: give up
				Finish=false;
				try{
					ConnectionChannel.close();
					ConnectionSelector.close();
					mThread=null;
					mThreadFile=null;
					mThreadWait=null;
				}catch(Exception e){
					
				}
			}	
		}		
	};
	
	
	/**
	 * Drives both sides of the exchange from selector events. The receiver first reads a header,
	 * then the body. The sender reads the reply, then writes text itself or calls SendFile and
	 * returns, leaving the channel to the file thread.
	 */
	Runnable ConnectionOPS=new Runnable(){

		
		@Override
		public void run() {
			boolean Finish=true;
			
			while(Finish){
				int NumRead=0;
				
				try{
					ConnectionSelector.select();
					
					Set<SelectionKey> keys=ConnectionSelector.selectedKeys();
					Iterator<SelectionKey> it=keys.iterator();
					while(it.hasNext()){
						SelectionKey SelKey=it.next();
						// Selected keys must be removed by hand, or the same key is reported again
						// by the next select.
						it.remove();
						
						if(SelKey.isValid()&&SelKey.isReadable()){
							if(!ISender){
								if(HeaderReceived){
									long ForNowSize=0;
									
									// Reads no more than the bytes still owed, so a read never
									// takes data past the announced size. For example, with
									// MsgSize 600000 and AllRec 524288, the buffer is 75712 bytes.
									if((MsgSize-AllRec)>ChunkSize){
										ForNowSize=ChunkSize;
									}else{
										ForNowSize=(MsgSize-AllRec);
									}
									
									ByteBuffer mBytes=ByteBuffer.allocate((int)ForNowSize);
									
									NumRead=ConnectionChannel.read(mBytes);
									
									if(NumRead != -1){
										// Text types collect bytes in ReceivedMsg and are stored
										// only once AllRec reaches MsgSize.
										if(Type.equals("MSG") || Type.equals("IP")){
											byte[] mBytesArray=new byte[NumRead];
											for(int i=0;i<NumRead;i++){
												mBytesArray[i]=mBytes.get(i);
											}
											
											// One char a byte until the whole text is in, so a character split
											// across reads is decoded whole
											String GetData=new String(mBytesArray, "ISO-8859-1");
											
											ReceivedMsg=ReceivedMsg.concat(GetData);
											
											AllRec=AllRec+NumRead;
											
											if(AllRec==MsgSize){
												// Turns the one-char-per-byte text back into the
												// original bytes and decodes them with the platform
												// charset, the same one the sender's getBytes used.
												ReceivedMsg=new String(ReceivedMsg.getBytes("ISO-8859-1"));
												if(Type.equals("MSG")){
													if(isBroadCast){
														// A broadcast entry is tagged with the sender's
														// name, looked up by the peer address.
														mMessage=DataClass.AddMsg2BroadCast(IPAddress.getHostAddress(),Type, ReceivedMsg, ISender,true);
														mMessage.setIsBroadCast(true);
														mMessage.setWhoSent(DataClass.getName4Client(IPAddress.getHostAddress()));
													}else{
														mMessage=DataClass.AddMsg2Client(IPAddress.getHostAddress(),Type, ReceivedMsg, ISender,false);
														mMessage.setIsBroadCast(false);
													}
													
													ConnectionChannel.close();
													ConnectionSelector.close();
													mThread=null;
													mThreadFile=null;
													mThreadWait=null;
													return;
												}
												
												if(Type.equals("IP")){
													String [] IPs=ReceivedMsg.split(";");
													
													// Every client is marked off first. isInDataClass
													// then marks online only those still listed, so
													// peers missing from the list stay off.
													DataClass.setOffAll();
													
													// The sender of the list is kept as a client too,
													// named after the current room.
													if(!isInDataClass(IPAddress.getHostAddress(), DataClass.getmRoom())){
														DataClass.Add2Client(new ClientData(IPAddress.getHostAddress(),DataClass.getmRoom()));
													}
													
													
													// Each entry has the form <IP>--!<Name>
													for(int i=0;i<IPs.length;i++){
														if((IPs[i].length())>6){
															if(!(isInDataClass(IPs[i].substring(0, IPs[i].indexOf("--!")), IPs[i].substring(IPs[i].indexOf("--!")+3, IPs[i].length())))){
																DataClass.Add2Client(new ClientData(IPs[i].substring(0, IPs[i].indexOf("--!")), IPs[i].substring(IPs[i].indexOf("--!")+3, IPs[i].length())));
															}
														}
													}
														
													ConnectionChannel.close();
													ConnectionSelector.close();
													mThread=null;
													mThreadFile=null;
													mThreadWait=null;
													return;
												}												
											}
										}else{
											// A NAME body is not stored; the channel is just
											// closed.
											if(Type.equals("NAME")){
												ConnectionChannel.close();
												ConnectionSelector.close();
												return;
											}else{
												
												if(NumRead != -1){
													AllRec=AllRec+NumRead;
													
													// The first chunk creates the message entry with
													// empty text, so progress can be shown while the
													// file arrives.
													if(mMessage==null){
														if(isBroadCast){
															mMessage=DataClass.AddMsg2BroadCast(IPAddress.getHostAddress(),Type, "", ISender, true);
															mMessage.setIsBroadCast(true);
															mMessage.setWhoSent(DataClass.getName4Client(IPAddress.getHostAddress()));
														}else{
															mMessage=DataClass.AddMsg2Client(IPAddress.getHostAddress(),Type, "", ISender, false);
															mMessage.setIsBroadCast(false);
														}
													}
													
													// Integer percentage; for example, 262144 of 1048576
													// bytes gives 25.
													mMessage.setPercentage((int)(AllRec*100/MsgSize));
													
													byte[] mBytesArray=new byte[NumRead];
													for(int i=0;i<NumRead;i++){
														mBytesArray[i]=mBytes.get(i);
													}
													
													// Opened in append mode and closed after each chunk,
													// so the file on disk grows slice by slice.
													FileOutputStream out=new FileOutputStream(mFile, true);
													out.write(mBytesArray);
													out.flush();
													out.close();
													
													if(AllRec==MsgSize){
														mFile=null;
														ConnectionChannel.close();
														ConnectionSelector.close();
														mThread=null;
														mThreadFile=null;
														mThreadWait=null;
														return;
													}
												}else{
													ConnectionChannel.close();
													ConnectionSelector.close();
													mThread=null;
													mThreadFile=null;
													mThreadWait=null;
													return;
												}
												
											}
										}
									}else{
										ConnectionChannel.close();
										ConnectionSelector.close();
										mThread=null;
										mThreadFile=null;
										mThreadWait=null;
										return;
									}	
								}else{
									// Room for a header with a long file name and sender name
									ByteBuffer mBytes=ByteBuffer.allocate(1024);
									
									NumRead=ConnectionChannel.read(mBytes);
									
									if(NumRead != -1){
										byte[] mBytesArray=new byte[NumRead];
										for(int i=0;i<NumRead;i++){
											mBytesArray[i]=mBytes.get(i);
										}
										
										// Header layout is
										// "Header;[BroadCast!X!]<type>;<size>;<name>". For
										// example, "Header;BroadCast!X!MSG;12;Bob" gives
										// isBroadCast true, Type "MSG", MsgSize 12 and mName
										// "Bob".
										String GetData=new String(mBytesArray);
										
										if(GetData.startsWith("Header")){
											String Header=GetData;
											
											String [] RecInfo=Header.split(";");											
											Type=RecInfo[1];
											
											if(Type.startsWith("BroadCast!X!")){
												isBroadCast=true;
												Type=Type.substring(Type.indexOf("!X!")+3, Type.length());
												
											}
											
											MsgSize=Long.parseLong(RecInfo[2]);
											
											mName=RecInfo[3];												
											
											if(Type.equals("MSG") || Type.equals("IP") || Type.equals("NAME")){
												if(Type.equals("NAME")){
													boolean NameIsIn=false;
													String NameRet=DataClass.isAlreadyInList(mName);
													
													// NameIsIn ends true only when isAlreadyInList
													// returns a non-empty string that differs from the
													// peer's address. In that case CANCELNAME is sent;
													// otherwise the name is stored for the peer and
													// OKAYNAME is sent.
													if(!(NameRet.equals(IPAddress.getHostAddress()))){
														NameIsIn=true;
													}
													if(NameRet.equals("")){
														NameIsIn=false;
													}												
													
													if(NameIsIn){
														String Send2Cancel="CANCELNAME";
														
														byte[] SendCancel=Send2Cancel.getBytes();												
														
														ByteBuffer mBytes2=ByteBuffer.allocate(SendCancel.length);
														mBytes2.put(SendCancel);
														mBytes2.flip();
														
														if(ConnectionChannel.write(mBytes2)==SendCancel.length){												
															ConnectionChannel.close();
															ConnectionSelector.close();
															mThread=null;
															mThreadFile=null;
															mThreadWait=null;
															return;
														}
													}else{
														DataClass.setName4Client(IPAddress.getHostAddress(), mName);
														
														String Send2Okay="OKAYNAME";
														
														byte[] SendOkay=Send2Okay.getBytes();												
														
														ByteBuffer mBytes2=ByteBuffer.allocate(SendOkay.length);
														mBytes2.put(SendOkay);
														mBytes2.flip();
														
														if(ConnectionChannel.write(mBytes2)==SendOkay.length){												
															ConnectionChannel.close();
															ConnectionSelector.close();
															mThread=null;
															mThreadFile=null;
															mThreadWait=null;
															return;
														}
													}
												}
											}else{
												// Incoming files always land in /sdcard/Witalky
												// under the announced bare name, and the folder is
												// created on first use.
												String FileName=Type.substring(Type.lastIndexOf("/")+1, Type.length());
												Type="/sdcard/Witalky/".concat(FileName);
												
												File WitalkyFolder=new File("/sdcard/Witalky");

												if(!WitalkyFolder.exists()){
													WitalkyFolder.mkdir();
												}
												
												mFile=new File(Type);
												
												int NameIndex=1;
												
												String ChangedType=Type;
												
												// Append -1, -2, ... until the file name is free
												while(mFile.isFile()){
													// The suffix is built from the unchanged name, so it
													// replaces rather than stacks. For example, "a.txt"
													// tries "a-1.txt", then "a-2.txt", and a name
													// without a dot becomes "a-1".
													int IndexOfDot=ChangedType.lastIndexOf(".");

													if(Type.indexOf(".")!=-1){
														
														String FirstPart=ChangedType.substring(0, IndexOfDot);
														String SecondPart="";
														if(IndexOfDot+1<ChangedType.length()){
															SecondPart=ChangedType.substring(IndexOfDot+1, ChangedType.length());
														}
														Type=FirstPart.concat("-"+NameIndex++).concat("."+SecondPart);
													}else{
														Type=ChangedType.concat("-"+NameIndex++);
													}			
													mFile=new File(Type);
												}
												mFile.createNewFile();
												
												
											}		
											
											// From here on, each readable event is body data.
											HeaderReceived=true;												
													
											// The "Okay;<name>" reply tells the sender to start
											// the body and gives it the receiver's name.
											String ToRespons="Okay;";
											
											String Name=DataClass.getmName();
											if(DataClass.isServer()){
												Name=DataClass.getmSSID();
											}
											
											ToRespons=ToRespons.concat(Name);												
													
											byte[] SendGood=ToRespons.getBytes();
											
											ByteBuffer mBytes3=ByteBuffer.allocate(SendGood.length);
											mBytes3.put(SendGood);					
											mBytes3.flip();
											
											ConnectionChannel.write(mBytes3); 										
												
										}																								
									}else{
										ConnectionChannel.close();
										ConnectionSelector.close();
										mThread=null;
										mThreadFile=null;
										mThreadWait=null;
										return;
									}
								}
							}else{
								if(!ResponseReceived){
									// Replies are short: OKAYNAME, CANCELNAME or "Okay;<name>", so
									// 100 bytes is enough.
									ByteBuffer mBytes=ByteBuffer.allocate(100);
									
									NumRead=ConnectionChannel.read(mBytes);
									
									if(NumRead != -1){
										byte[] mBytesArray=new byte[NumRead];
										for(int i=0;i<NumRead;i++){
											mBytesArray[i]=mBytes.get(i);
										}
										
										String GetData=new String(mBytesArray);
										if(GetData.equals("OKAYNAME")){
											ConnectionChannel.close();
											ConnectionSelector.close();
											
											// DataClass is told whether the requested name was
											// accepted (1) or refused (0).
											DataClass.setConfirmed(1);
											
											mThread=null;
											mThreadFile=null;
											mThreadWait=null;
											
											return;
										}
										
										if(GetData.equals("CANCELNAME")){
											ConnectionChannel.close();
											ConnectionSelector.close();
											
											DataClass.setConfirmed(0);
											
											mThread=null;
											mThreadFile=null;
											mThreadWait=null;
											return;
										}
										
										if(GetData.startsWith("Okay")){
											String [] NameResponse=GetData.split(";");
											
											if(NameResponse.length>1){
												if(!(NameResponse[1].equals(""))){
													// Only a server records the receiver's name. It uses
													// the same taken-by-another-host test as the NAME
													// header check, keyed by ToIP.
													if(DataClass.isServer()){
														boolean NameIsInF=false;
														String NameRetF=DataClass.isAlreadyInList(NameResponse[1]);
														
														if(!(NameRetF.equals(ToIP))){
															NameIsInF=true;
														}
														
														if(NameRetF.equals("")){
															NameIsInF=false;
														}
														
														if(!(NameIsInF)){
															DataClass.setName4Client(ToIP, NameResponse[1]);
														}	
													}
												}
											}											
												
													
											if(Type.equals("MSG") || Type.equals("IP") || Type.equals("NAME")){
												ResponseReceived=true;		
												String ToRespons=MsgBody;
												
												byte[] SendGood=ToRespons.getBytes();
												
												ByteBuffer mBytes2=ByteBuffer.allocate(SendGood.length);
												mBytes2.put(SendGood);					
												mBytes2.flip();	
												
												// MsgSize is the byte length of MsgBody computed in
												// the constructor, so equality means the whole body
												// went out in one write.
												if(ConnectionChannel.write(mBytes2)==MsgSize){	
													ConnectionChannel.close();
													ConnectionSelector.close();
													
													// A direct message is marked delivered, while a
													// broadcast adds one to its delivery count.
													if(!mMessage.getIsBroadCast()){
														mMessage.setDelivery(true);
													}else{
														mMessage.add2Delivery();
													}
													
													mThread=null;
													mThreadFile=null;
													mThreadWait=null;
													return;
												}else{
													Thread.sleep(600);
												}
											}else{
												// SendFile starts the file thread and sets
												// ResponseReceived; this thread then returns, so
												// only the file thread writes to the channel.
												SendFile();
												return;
											}
										}
									}else{
										ConnectionChannel.close();
										ConnectionSelector.close();
										mThread=null;
										mThreadFile=null;
										mThreadWait=null;
										return;
									}
								}
							}
						}						
					}
					
					// The key is registered for all valid ops, so select wakes whenever the socket
					// is writable; the short sleep keeps this loop from spinning.
					Thread.sleep(10);
				}catch(Exception e){
					// If closing fails the loop keeps running
					try{
						ConnectionSelector.close();
						ConnectionChannel.close();
						mThread=null;
						mThreadFile=null;
						mThreadWait=null;
						Finish=false;
					}catch(Exception e1){
						continue;
					}
				}
			}
		}		
	};
	
	/**
	 * Streams the file in chunks of up to ChunkSize. Each chunk is read into MustSend and written
	 * until every byte of it is out, and a partial write is finished on later passes before the
	 * next chunk is read. The loop runs only while DataClass.getOnlineForIP(ToIP) stays at or
	 * above -3.
	 */
	Runnable SendFileRunnable=new Runnable(){
		
		@Override
		public void run() {
			boolean Finish=true;
			
			while(true){
				try{

					while(Finish&&DataClass.getOnlineForIP(ToIP)>=-3){

						
						// Resends the unwritten tail of the pending chunk. For example, if 100000
						// of 262144 bytes went out, SendRest holds the last 162144 bytes starting
						// at index 100000.
						if(SentInLastTry!=AmountMustSend){
							SendRest=new byte[AmountMustSend-SentInLastTry];
							
							int SendCounter=0;
							for(int i=SentInLastTry;i<AmountMustSend;i++){
								SendRest[SendCounter++]=MustSend[i];
							}									
							ByteBuffer Holder=ByteBuffer.allocate((AmountMustSend-SentInLastTry));								
							Holder.put(SendRest);
							
							Holder.flip();
							
							int NowSent=ConnectionChannel.write(Holder);
							
							SentInLastTry=SentInLastTry+NowSent;
							AllSent=AllSent+NowSent;
							
							if(mMessage!=null){
								if(mMessage.getIsBroadCast()){
									mMessage.add2AllTransfered(NowSent);
								}else{
									mMessage.setPercentage((int)(AllSent*100/MsgSize));
								}
							}	
							
							// The chunk counts toward CurrentSent only once all of it is written;
							// otherwise the next try comes after 200 ms.
							if(SentInLastTry==AmountMustSend){
								CurrentSent=CurrentSent+AmountMustSend;
								SentInLastTry=0;
							}else{
								Thread.sleep(200);
								continue;
							}
						}else{
							// Reached on the first pass, when both counters are 0, and after a
							// chunk completes.
							SentInLastTry=0;
							SendRest=null;
							MustSend=null;
						}

						// This also ends an empty file at once, since MsgSize and CurrentSent are
						// both 0 on the first pass.
						if(MsgSize==CurrentSent){							
							mMessage.setPercentage(100);
							MustSend=null;
							SendRest=null;
							ConnectionChannel.close();
							ConnectionSelector.close();
							mThread=null;
							mThreadFile=null;
							mThreadWait=null;
							return;
						}

						MustSend=null;
						SendRest=null;								
						
						if((MsgSize-CurrentSent)>ChunkSize){
							AmountMustSend=ChunkSize;
						}else{
							AmountMustSend=(int) (MsgSize-CurrentSent);
						}
						MustSend=new byte[AmountMustSend];												
					
						SentInLastTry=0;

						// The file stream position advances with each read, so consecutive chunks
						// follow the file in order.
						mFileStream.read(MustSend, 0, AmountMustSend);									
						
						ByteBuffer mByteBuffer=ByteBuffer.allocate(AmountMustSend);
						
						mByteBuffer.put(MustSend);
						mByteBuffer.flip();	

						SentInLastTry=ConnectionChannel.write(mByteBuffer);			
						
						AllSent=AllSent+SentInLastTry;

						if(mMessage!=null){
							if(mMessage.getIsBroadCast()){
								mMessage.add2AllTransfered(SentInLastTry);
							}else{
								mMessage.setPercentage((int)(AllSent*100/MsgSize));
							}
						}	
						
						if(SentInLastTry!=AmountMustSend){
							Thread.sleep(200);
							continue;
						}else{
							MustSend=null;
							SendRest=null;
							CurrentSent=CurrentSent+(AmountMustSend);	

							// After the last chunk the file stream is closed. The channel itself
							// is closed on the next pass by the MsgSize==CurrentSent check near
							// the top of the loop.
							if(CurrentSent<MsgSize){
								MustSend=null;
								Thread.sleep(200);
								continue;
							}else{
								FileData=null;
								mFile=null;
								mFileStream.close();
								mFileStream=null;							
							}
						}
											

						if(MsgSize==CurrentSent){
							MustSend=null;
							SendRest=null;
							mMessage.setPercentage(100);							
							ConnectionSelector.close();
							mThread=null;
							mThreadFile=null;
							mThreadWait=null;
						}								
					}
					return;
				}catch(Exception e1){
					e1.printStackTrace();
					// The peer dropped the connection: close it and stop
					try{
						ConnectionChannel.close();
						ConnectionSelector.close();
						mFileStream.close();
					}catch(Exception e2){
					}
					return;
				}
			}
		}		
	};
		

	/**
	 * These fields must stay below the Runnable fields, because field initializers run in textual
	 * order and would otherwise hand null runnables to the threads. Each thread can be started
	 * only once.
	 */
	Thread mThread=new Thread(ConnectionOPS);
	Thread mThreadWait=new Thread(WaitForConnect);
	
	Thread mThreadFile=new Thread(SendFileRunnable);	
	
	SingleMessage mMessage;
	String mIP;
	int mPort;
	
	
	
	public void run(){
	}
	
	/**
	 * Linear search of DataClass clients by IP. On a match it marks the client online, overwrites
	 * its name with _Name and returns true. It returns false when there is no match or the lookup
	 * throws.
	 */
	public boolean isInDataClass(String _IP, String _Name){
		try{
			for(int i=0;i<DataClass.getmClients().size();i++){
				if(_IP.equals(DataClass.getmClients().get(i).getIP())){
					DataClass.getmClients().get(i).setOnline(1);
					DataClass.getmClients().get(i).setName(_Name);
					return true;
				}
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	private String Type;
	File mFile;
	InetAddress IPAddress;
	/**
	 * Type holds the sender's full local path here. Opening the stream before setting
	 * ResponseReceived and starting the file thread means a missing file only closes the channel.
	 */
	private void SendFile(){
		try{
			mFile=new File(Type);
			
			mFileStream=new FileInputStream(mFile);
			
			ResponseReceived=true;	

			mThreadFile.start();
		}catch(Exception e){
			try{
				ConnectionChannel.close();
				ConnectionSelector.close();
			}catch(Exception e1){
			}
		}
	}
	
	/**
	 * A non-null channel makes this a receiver, whose Type, MsgSize and name come later from the
	 * header. A null channel makes it a sender that opens and connects its own channel.
	 */
	public ConnectionManager(SocketChannel _SocketChannel,String _IP,int _Port, String _Type,String _MsgBody,String _mName,Context _context,SingleMessage _mMessage,boolean _isBroadCast){
		mIP=_IP;
		mPort=_Port;
		context=_context;
		
		Type=_Type;
		MsgBody=_MsgBody;
		mName=_mName;
		mMessage=_mMessage;
		
		if(!_IP.equals("")){
			ToIP=_IP;
		}		
		
		try{

			if(_SocketChannel!=null){
				ISender=false;
				ConnectionChannel=_SocketChannel;

				new Thread(mRunnableStartReceive).start();
			}else{
				// Strips the broadcast prefix, so "BroadCast!X!MSG" becomes "MSG" with isBroadCast
				// set, matching how the header is built.
				if(Type.startsWith("BroadCast!X!")){
					isBroadCast=true;
					Type=Type.substring(Type.indexOf("!X!")+3, Type.length());
				}										
				
				if(Type.equals("MSG") || Type.equals("IP") || Type.equals("NAME")){
					// Size is counted in bytes of the platform charset, not characters. For
					// example, "héllo" is 6 bytes in UTF-8.
					MsgSize=MsgBody.getBytes().length;
				}else{
					try{
						mFile=new File(Type);
						// File.length returns 0 for a file that does not exist.
						MsgSize=mFile.length();
						mMessage.setMsgSize(MsgSize);
						mFile=null;

					}catch(Exception e){
					}
				}
				
				ISender=true;
				// The channel is registered with the selector before the connect starts, so
				// ConnectionOPS can use the selector as soon as the header is written.
				ConnectionChannel=SocketChannel.open();
				ConnectionChannel.configureBlocking(false);
				
				ConnectionSelector=Selector.open();
				ConnectionChannel.register(ConnectionSelector, ConnectionChannel.validOps());
				
				new Thread(mRunnableConnectStart).start();
			}				

			
		}catch(Exception e){
			e.printStackTrace();
		}

	}	
}
