/*
 * Shows the clients held in DataClass as a list and refreshes it every 3 seconds between onStart
 * and onStop, using a runnable that reposts itself on mHandler. Tapping a row opens ChatActivity
 * with that client's IP, and the broadcast menu item opens it with "BR". ReloadClientListView
 * rebuilds the list in place and tracks whether the broadcast client has offline messages. When
 * that changes, it calls invalidateOptionsMenu so that onCreateOptionsMenu swaps the broadcast
 * icon. onCreate marks the client as logged in, and the refresh loop keeps running only while that
 * holds.
 */
package com.eldaren.witalky;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class HandlerActivity extends SherlockActivity {
	MyArrayAdapter mAdapter;
	boolean isFirstAuth = true;
	Context context = this;  
	Handler SendHandler = new Handler();
	Handler mHandler = new Handler();
	boolean IsInUse = false;
	boolean setToOffline = true;
	boolean BroadIsSetToHasOffline = false;
	private ListView MyListView;
	/**
	 * This is the same ArrayList object that is handed to mAdapter, so refreshes clear and refill
	 * it in place and then notify the adapter. Assigning a new list here would leave the adapter
	 * showing the old one.
	 */
	private ArrayList<ClientData> List = new ArrayList<ClientData>();
	
	/**
	 * This flag is set in onStop and cleared in onStart. A refresh run that finds it true does not
	 * repost itself, which ends the loop.
	 */
	boolean isClosed = false;
	boolean MenuIsOpen = false;

	// Refreshes the client list every 3 seconds while the activity is visible
	Runnable mClientForClientRunnable = new Runnable() {
		public void run() {
			try
			{
				if(!isClosed && DataClass.getIsClientLogin())
				{
					ReloadClientListView();
					mHandler.postDelayed(mClientForClientRunnable,3000);
				}
			}
			catch(Exception e)
			{
				// Any exception still reposts the run, so one failed refresh does not end the
				// loop. The next run checks isClosed and the login state again.
				mHandler.postDelayed(mClientForClientRunnable,3000);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The title shows the room owner's name when this device joined a room, and "My Room" when
		// it is the server.
		if(!DataClass.isServer())
			getSupportActionBar().setTitle(DataClass.getmRoom() + "'s Room");
		else
			getSupportActionBar().setTitle("My Room");
		
		// This is set before onStart posts the first refresh, because the loop runs only while
		// getIsClientLogin() is true.
		DataClass.setIsClientLogin(true);
		DataClass.setisTriedToConnect(true);
		
		//Init Listview
		MyListView = (ListView)findViewById(R.id.LstConversations);
		
		MyListView.setSelector(android.R.color.transparent);
		mAdapter = new MyArrayAdapter(getApplicationContext(), List);
		MyListView.setAdapter(mAdapter);
		
		MyListView.setDivider(null);
		
		MyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) { 
				
				Intent i = new Intent(getApplicationContext(),ChatActivity.class);
				// position indexes List directly, which matches the adapter's rows because both
				// share the same object.
				i.putExtra("IP", List.get(position).getIP());
				startActivity(i);
			}
		});
				
	}
	
	public void MyFinish()
	{
		finish();
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
	        MenuInflater inflater = new MenuInflater(getApplicationContext());
	        inflater.inflate(R.menu.handler_menu, menu);
	        
	        // The flag is updated by ReloadClientListView, which invalidates the menu so this
	        // method runs again and picks the matching icon.
	        if(BroadIsSetToHasOffline)
	        {
	        	menu.findItem(R.id.menu_broad).setIcon(R.drawable.groupmessagnew);
	        }
	        else
	        	menu.findItem(R.id.menu_broad).setIcon(R.drawable.groupmessage);
		}
	    catch(Exception e)
	    {
	    }
		// If inflating or setting the icon throws, the menu is left as far as it got, and super
		// still returns the result.
		return super.onCreateOptionsMenu(menu);
    }
	
	 @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      if (item.getItemId() == R.id.menu_change_mode) {
	    	  	DataClass.reallySignOutExcludeName();
	        	Intent i = new Intent(getApplicationContext(),CreateConnection.class);
		        startActivity(i);
		        // The activity finishes after starting CreateConnection, so pressing back does not
		        // return to this room.
		        MyFinish();
	      } 
	      else if (item.getItemId() == R.id.menu_help) {
	    	  Intent mIntent = new Intent(getApplicationContext(), HelpActivity.class);
		      startActivity(mIntent);
	      }  
	      else if(item.getItemId() == R.id.menu_sign_out)
	      {
	    	  DataClass.reallySignOut();
		        MyFinish();
	      }
	      else if(item.getItemId() == R.id.menu_broad)
	      {
	    	  Intent i = new Intent(getApplicationContext(),ChatActivity.class);
	  		  // The broadcast chat is opened with "BR" in place of a client IP.
	  		  i.putExtra("IP", "BR");
	  		  startActivity(i);
	      }
	      return super.onOptionsItemSelected(item);
	  }

	 
	@Override
	protected void onStop() {
		isClosed = true;
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		isClosed = false;
		// Posted immediately so the list fills without waiting 3 seconds; a run still pending from
		// before the stop is dropped, so one loop runs.
		mHandler.removeCallbacks(mClientForClientRunnable);
		mHandler.post(mClientForClientRunnable);
		super.onStart();
	}
	
	public void ReloadClientListView() {
			
		try
		{
			// The list is rebuilt from scratch on every refresh, so clients that are no longer in
			// DataClass drop out.
			List.clear();
			// When the DataClass list is null, List stays cleared and the adapter is not notified,
			// so the rows already shown remain.
			if(DataClass.getmClients() != null)
			{
				for(int i=0 ; i< DataClass.getmClients().size() ; i++)
				{
					String IP, Name;
					int OnlineState;
					boolean HasOffline;
					boolean isOpen;
					// The entry is checked for null before each field is read, and the client is
					// skipped if any check fails.
					if(DataClass.getmClients().get(i) != null)
						IP = DataClass.getmClients().get(i).getIP();
					else
						continue;
					if(DataClass.getmClients().get(i) != null)
						Name = DataClass.getmClients().get(i).getName();
					else
						continue;
					if(DataClass.getmClients().get(i) != null)
						OnlineState = DataClass.getmClients().get(i).getOnline();
					else
						continue;
					if(DataClass.getmClients().get(i) != null)
						HasOffline = DataClass.getmClients().get(i).getHasOffline();
					else
						continue;
					if(DataClass.getmClients().get(i) != null)
						isOpen = DataClass.getmClients().get(i).getIsOpen();
					else
						continue;
					// For example, a client with OnlineState -3 and a non-empty name and IP is
					// listed. One with -4, or with an empty name, is skipped.
					if(Name != null && !Name.equals("") && IP != null && !IP.equals("") && OnlineState >= -3)
					{
						// A new ClientData is built from the values read, so the list shows a
						// snapshot of this refresh.
						ClientData mClient = new ClientData(IP,Name);
						mClient.setIsOpen(isOpen);
						mClient.setHasOffline(HasOffline);
						mClient.setOnline(OnlineState);	
						List.add(mClient);
					}
				}
				mAdapter.notifyDataSetChanged();
				
				// The menu is rebuilt only when the broadcast client's offline flag differs from
				// the state currently shown.
				if(BroadIsSetToHasOffline)
				{
					if(!DataClass.getmMyBroadCastClient().getHasOffline())
					{
						BroadIsSetToHasOffline = false;
						invalidateOptionsMenu();			      
					}
				}
				else
				{
					if(DataClass.getmMyBroadCastClient().getHasOffline())
					{
						BroadIsSetToHasOffline = true;
						invalidateOptionsMenu();
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
	
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
