/*
 * Shows one conversation with a peer, or the broadcast conversation when the "IP" extra is "BR".
 * It sends typed text or an attached file and opens a tapped file entry in a viewer chosen by its
 * extension. onCreate wires the views, resolves the title and the shared message list through
 * getNameForIP, then starts mRunnable. mRunnable copies that shared list into the adapter's list
 * once per second. Sends go through sendMsg, which routes to one peer or to every peer still
 * counted online. The lifecycle callbacks flag this IP as open or closed in DataClass.
 */
package com.eldaren.witalky;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

public class ChatActivity extends SherlockActivity {

	public Context context = this;
	private String IP;
	private String Name;
	private ListView MyListView;
	/**
	 * Holds MainList's size as seen at the previous poll; mRunnable compares against it to tell
	 * growth (scroll to the end) from shrinkage (reset).
	 */
	private int ChatReadIndex = 0; // How many lines of chat you're reading
	private Handler mHandler = new Handler();
	private Handler mScrollHandler = new Handler();
	/**
	 * Backing list of mAdapter; mRunnable clears it and refills it from MainList on every tick.
	 */
	private ArrayList<SingleMessage> List = new ArrayList<SingleMessage>(); // list of conversations
	MyChatArrayAdapter mAdapter;
	/**
	 * Cleared in onDestroy; the next mRunnable tick then stops rescheduling itself.
	 */
	private boolean isRunning = true;
	/**
	 * Path picked in FileDialog; the empty string means nothing is attached, which the send button
	 * checks first.
	 */
	private String AttachedFile = "";
	/**
	 * Starts empty so polling works even when getNameForIP never assigns it; otherwise it is the
	 * client's own list object from getList, so messages appended there appear on the next poll.
	 */
	private ArrayList<SingleMessage> MainList = new ArrayList<SingleMessage>();
	
	
	
	/**
	 * Selects position MainList.size(), one past the last index, to bring the end of the
	 * conversation into view; any exception is ignored.
	 */
	Runnable mScrollRunnable = new Runnable() {
		  public void run() {
			 try {
				if (MyListView!=null) {
					
					if (MainList!=null)
					MyListView.setSelection(MainList.size());
					
				}
			} catch (Exception ex) {
				 /* Do nothing... */
			}
		  }

	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.chat);

		MyListView = (ListView)findViewById(R.id.LstConversations);
		MyListView.setDivider(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		MyListView.setSelector(android.R.color.transparent);
		
		final ImageButton mBtnAttach = (ImageButton)findViewById(R.id.BtnAttach);
		final EditText mEdit = (EditText)findViewById(R.id.EditMsg);
		
		final Button mBtnRemove = (Button)findViewById(R.id.BtnRemove);
		
		// Drops the pending attachment: resets AttachedFile to empty and hides the path text,
		// image and remove button.
		mBtnRemove.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v)
		    {
		    	AttachedFile = "";
		    	final TextView mTxtAttach = (TextView)findViewById(R.id.TxtAttach);
		    	final Button mBtnRemove = (Button)findViewById(R.id.BtnRemove);
		    	final  ImageView mImgAttach = (ImageView)findViewById(R.id.ImgAttach);
		    	mImgAttach.setVisibility(View.GONE);
		    	mBtnRemove.setVisibility(View.GONE);
		    	mTxtAttach.setText("");
		    	mTxtAttach.setVisibility(View.GONE);
		    }
		});
		
		
		mEdit.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	// Returning false lets the EditText still handle the touch itself; the scroll to
	        	// the end runs 500 ms later.
	        	mScrollHandler.postDelayed(mScrollRunnable, 500);
	            return false;
	        }
	    }); 
		
		mBtnAttach.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v)
		    {
		    	
		    	startFileManager();
		    }
		});
		
		
		// The adapter reads List, not MainList, so the view only changes when mRunnable copies
		// entries across.
		mAdapter = new MyChatArrayAdapter(getApplicationContext(), List);
        MyListView.setAdapter(mAdapter); 
		MyListView.setClickable(true);
		MyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> AdapterView, View view, int position,long id){
		    	// Any exception is swallowed here, including the one startActivity throws when no
		    	// installed app handles the chosen type.
		    	try {
		    		Log.d("Alo", "1");
			    	 Log.d("Alo", "2");
			    	 // List is rebuilt from MainList in order, so the tapped position indexes the
			    	 // same entry.
			    	 SingleMessage mMessage = List.get(position);
			    	 
			    	 // Only file entries open; a tap on a plain text message does nothing.
			    	 if (!mMessage.getIsMessage()) {
				    	 String FilePath = mMessage.getFilePath();
				    	 // Type also starts as the whole path; the extension is cut from it
				    	 // further down.
				    	 String Type = mMessage.getFilePath();
					     Log.d("Alo", mMessage.getMessage());
					     
					     
							// Own files open only once getPercentage reaches 100; received ones
							// only once getDelivery is true.
							if (mMessage.getIsMe()) {
								if (mMessage.getPercentage()!=100) {
									 Log.d("Alo", "3");
									 return;
								}
							} else {
								if (!mMessage.getDelivery()) {
									Log.d("Alo", "2");
									return;
								}
							}
							
							if (Type.indexOf(".")==-1) {
								 Log.d("Alo", "4");
							     Intent intent = new Intent();
							     intent.setAction(android.content.Intent.ACTION_VIEW);
							     File file = new File(FilePath);
							     intent.setDataAndType(Uri.fromFile(file), "*/*");
							     startActivity(intent);
							} else {
								 // Takes the text after the last dot and lowercases it, e.g.
								 // "/sdcard/Photo.JPG" gives "jpg".
								 Type = Type.substring(Type.lastIndexOf(".")+1, Type.length()).toLowerCase();
								 Log.d("Alo", Type);
								
								 if (Type.equals("jpeg") || Type.equals("jpg") || Type.equals("png")) {
								     Log.d("Alo", "5");
								     Intent intent = new Intent();
								     intent.setAction(android.content.Intent.ACTION_VIEW);
								     File file = new File(FilePath);
								     intent.setDataAndType(Uri.fromFile(file), "image/*");
								     startActivity(intent);
								     Log.d("Alo", "5.5");
								 } else {
									 
									 if (Type.equals("mp4") || Type.equals("avi") || Type.equals("flv") || Type.equals("wmv")) {
									     Log.d("Alo", "6");
									     Intent intent = new Intent();
									     intent.setAction(android.content.Intent.ACTION_VIEW);
									     File file = new File(FilePath);
									     intent.setDataAndType(Uri.fromFile(file), "video/*");
									     startActivity(intent);
									 } else {							
										 
											if (Type.equals("mp3") || Type.equals("wma")) {
												Log.d("Alo", "7");
											     Intent intent = new Intent();
											     intent.setAction(android.content.Intent.ACTION_VIEW);
											     File file = new File(FilePath);
											     intent.setDataAndType(Uri.fromFile(file), "audio/*");
											     startActivity(intent);
											} else {
											
											
											
												if (Type.equals("html")) {
													Log.d("Alo", "8");
												     Intent intent = new Intent();
												     intent.setAction(android.content.Intent.ACTION_VIEW);
												     File file = new File(FilePath);
												     intent.setDataAndType(Uri.fromFile(file), "text/html");
												     startActivity(intent);
												} else {
													
													if (Type.equals("apk")) { 
													    Intent intent = new Intent(Intent.ACTION_VIEW);
													    File file = new File(FilePath);
													    intent.setDataAndType(android.net.Uri.fromFile(file), "application/vnd.android.package-archive");
													    startActivity(intent);
													    
													} else {
														if (Type.equals("pdf")) {
														    Log.d("Alo", "9");
														    Intent intent = new Intent();
														    intent.setAction(android.content.Intent.ACTION_VIEW);
														    File file = new File(FilePath);
														    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
														    startActivity(intent);
														} else {
														    Intent intent = new Intent();
														    intent.setAction(android.content.Intent.ACTION_VIEW);
														    File file = new File(FilePath);
														    intent.setDataAndType(Uri.fromFile(file), "*/*");
														    startActivity(intent);
														}
													}
												}
											}
									 }
								 }
								

							}
			    	 }
		    	} catch (Exception ex)  {
		    		 
		    	} 
		    	
		    	
		    }
		});
		
		Intent mIntent = getIntent();
		if (mIntent!=null)
			if (mIntent.hasExtra("IP")) {
				IP = mIntent.getExtras().getString("IP");
				
				Name = getNameForIP();
				getSupportActionBar().setTitle(Name);
				
			}
		
		Button mBtn = (Button)findViewById(R.id.BtnSendBroadCast);
		
		
		mBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v)
		    {
		    	// A pending attachment wins over typed text: its path goes as the type with an
		    	// empty body, and ClientData treats any type other than "MSG" as a file path.
		    	if (!AttachedFile.equals("")) {    
		    		sendMsg(AttachedFile, "");
		    		AttachedFile = "";
		    		
					final TextView mTxtAttach = (TextView)findViewById(R.id.TxtAttach);
					final Button mBtnRemove = (Button)findViewById(R.id.BtnRemove);
					final  ImageView mImgAttach = (ImageView)findViewById(R.id.ImgAttach);
					mImgAttach.setVisibility(View.GONE);
					mBtnRemove.setVisibility(View.GONE);
					mTxtAttach.setText("");
					mTxtAttach.setVisibility(View.GONE);
		    	} else {
			    	EditText mEdit = (EditText)findViewById(R.id.EditMsg);
			    	
			    	// Empty text shows a toast instead of sending.
			    	if (mEdit.getText().toString().length()>0) {

			    		sendMsg("MSG",mEdit.getText().toString());	   
			    		mEdit.setText("");
			    		

			    		
			    	} else {
			    		Toast.makeText(getApplicationContext(), "Enter a message to send", Toast.LENGTH_LONG).show();
			    	}
		    }
		    }
		});
		
		
		// Starts the one-second poll loop right away.
		mHandler.post(mRunnable);
	}

	@Override
	protected void onStop() {
		
		// Marks this IP closed in DataClass when the activity leaves view; onStart and onResume
		// set it back to open.
		DataClass.setIsOpenForIP(false, IP);
		
		super.onStop();
	}

	
	
	
	@Override
	protected void onStart() {
		DataClass.setIsOpenForIP(true, IP);
		super.onStart();
	}

	@Override
	protected void onPause() {
		DataClass.setIsOpenForIP(false, IP);
		
		super.onPause();
	}
	
	
	@Override
	protected void onResume() {
		DataClass.setIsOpenForIP(true, IP);
		super.onResume();
	}
	
	/**
	 * Uses request code 1 and starts browsing at /sdcard; directories may be picked as well.
	 */
	public void startFileManager() {
	    Intent intent = new Intent(getBaseContext(), FileDialog.class);
	    intent.putExtra(FileDialog.START_PATH, "/sdcard");

	    //can user select directories or not
	    intent.putExtra(FileDialog.CAN_SELECT_DIR, true);

	    startActivityForResult(intent, 1);
	}

	
	 @Override
	 public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
	 // Any OK result, whatever its request code, is read as a picked path and shown as the pending
	 // attachment; the request code only picks the log line.
	 if (resultCode == RESULT_OK) {
		 
	  if (requestCode == 1) {
	   System.out.println("Saving...");
	  }
	  else if (requestCode == 2) {
	   System.out.println("Loading...");
	  }
	  
	  String filePath = data.getStringExtra(FileDialog.RESULT_PATH);

		final TextView mTxtAttach = (TextView)findViewById(R.id.TxtAttach);
		final  ImageView mImgAttach = (ImageView)findViewById(R.id.ImgAttach);
		mTxtAttach.setText(filePath);
		mTxtAttach.setVisibility(View.VISIBLE);
		Button mBtn = (Button)findViewById(R.id.BtnRemove);
		mBtn.setVisibility(View.VISIBLE);
		mImgAttach.setVisibility(View.VISIBLE);
		
		AttachedFile = filePath;
	 }
	 }
	
	
	public void sendMsg(String _Type, String _Msg ) {
		// The "BroadCast" title routes to the broadcast path. Otherwise the message is first
		// recorded as our own (isMe true, not broadcast) and then sent to port 1111. run() is
		// called directly, so it executes on the calling UI thread.
		if (Name.equals("BroadCast")) {
			sendMsgBroadcast(_Type, _Msg);
		} else {
				SingleMessage mMessage = DataClass.AddMsg2Client(IP, _Type, _Msg, true, false);
				ConnectionManager cnMsg = new ConnectionManager(null, IP, 1111, _Type, _Msg, DataClass.getmName(), getApplicationContext(), mMessage, false);
				cnMsg.run();
		}
	}
	
	/**
	 * Records the message once, stores the current online count on it, then sends one copy to each
	 * client whose getOnline is above -4, with the type prefixed by "BroadCast!X!". With
	 * setOnline(-1) calls from 0, a client is still sent to at -3 and skipped from the fourth call
	 * on.
	 */
	public void sendMsgBroadcast(String _Type, String _Msg) {
		try {
			String mName = DataClass.getmName();
			// When this device is the server, the sender name is the network SSID rather than the
			// user name.
			if (DataClass.isServer()) {
				mName = DataClass.getmSSID();
			}
							
			SingleMessage mMessage = DataClass.AddMsg2BroadCast(IP, _Type, _Msg, true, true);
 			mMessage.setNumberBroadCast(DataClass.howManyOnline());
			
			for (int i=0; i<DataClass.getmClients().size(); i++) {
				
				if (DataClass.getmClients().get(i).getOnline()>-4) {
 					ConnectionManager cn = new ConnectionManager(null, DataClass.getmClients().get(i).getIP(), 1111, "BroadCast!X!" + _Type, _Msg, mName, getApplicationContext(), mMessage, true);
					cn.run();
				}
			}
			
		} catch (Exception ex) {
			
		}
	}
	

	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		  
		   	new MenuInflater(getApplicationContext()).inflate(R.menu.menu_chat,menu);

		  return super.onCreateOptionsMenu(menu);
	    	
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	try {
		    	// Home finishes the activity and help opens HelpActivity; either way the item also
		    	// goes to super.
		    	if (android.R.id.home == item.getItemId()) {	
		    		finish();
		    	} else if (R.id.menu_help==item.getItemId()) {
		    		Intent mIntent = new Intent(getApplicationContext(), HelpActivity.class);
		    		startActivity(mIntent);
		    	} 
	    	} catch (Exception ex) {
	    		
	    	}
	    	
	    	return super.onOptionsItemSelected(item);

	    }
	
	
	
	/**
	 * "BR" selects the broadcast client; any other IP is looked up linearly. A match also points
	 * MainList at that client's list and marks it open. Returns "Unknown" on no match or on an
	 * exception, and then MainList stays the empty initial list.
	 */
	public String getNameForIP() {
		
		try {
			if (!IP.equals("BR")) {
				for (int i=0; i<DataClass.getmClients().size(); i++) {
					if (DataClass.getmClients().get(i).getIP().equals(IP)) {
						MainList = DataClass.getmClients().get(i).getList();
						DataClass.getmClients().get(i).setIsOpen(true);
						return DataClass.getmClients().get(i).getName();
					}
				}
				return "Unknown";
				
				
				
			} else {
				
				
				
				MainList = DataClass.getmMyBroadCastClient().getList();
				DataClass.getmMyBroadCastClient().setIsOpen(true);
				return DataClass.getmMyBroadCastClient().getName();
				
			}
		} catch (Exception ex) {
			return "Unknown";
		}
	}
	
	     /**
	      * Each tick rebuilds List from MainList, scrolls to the end only if MainList grew, and
	      * reposts itself after 1000 ms. Once isRunning is false it clears mHandler and does not
	      * repost, which ends the loop.
	      */
	     Runnable mRunnable = new Runnable() 
	     {
	    	
	         @Override
	         public void run() 
	         {
	        	 
	        	 
	        	 
	        	if (!isRunning) {
	        		if (mHandler!=null) {
	        			mHandler = null;
	        		}
	        	} else {
	        		
	        	 List.clear();
	        	 
	         	
	         	 // The copy is skipped when MainList shrank. Example: ChatReadIndex 5 and MainList
	         	 // cleared to 0 leave List empty, and ChatReadIndex becomes 0 below.
	         	 if (MainList.size()>=ChatReadIndex)
	         	 for (int j=0;j<MainList.size(); j++) {
	         		 SingleMessage Msg = MainList.get(j);
	     			 
	     			 List.add(Msg);
	             	 mAdapter.notifyDataSetChanged();
	         	 }
	         	 
	         	 // The jump happens only on growth, so a user who scrolled up keeps their place
	         	 // while nothing new arrives.
	         	 if (MainList.size()>ChatReadIndex)
	         		MyListView.setSelection(List.size());
	           
	         	 if (MainList.size()<ChatReadIndex) {
	         		 ChatReadIndex = 0;
	         		 List.clear();
	          		 mAdapter.notifyDataSetChanged();
	           
	         	 }

	         	// Remembers this tick's size for the next comparison.
	         	ChatReadIndex = MainList.size();
	         	
	         	mHandler.postDelayed(mRunnable, 1000);
	           
	        	}
	         }
	     };
	
	
 	@Override
 	protected void onDestroy() {
		isRunning = false;		
		try {	
		DataClass.setIsOpenForIP(false, IP);
		} catch (Exception ex) {
			
		}		
 		super.onDestroy();
 	}

 	
 	/**
 	 * Returns the constant -1; it reads neither list.
 	 */
 	public int getSizeOfList() {
		return -1;
 	}


}
