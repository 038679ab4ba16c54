/*
 * Lists the network names returned by DataClass.getSSIDList(), each as a "Join <name>'s room" row
 * with a Wi-Fi avatar. The text comes from the DataClass list, while the row count comes from the
 * list passed to the constructor.
 */
package com.eldaren.witalky;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SSIDArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> List;

	public SSIDArrayAdapter(Context context, ArrayList<String> MyList) {
		super(context, R.layout.useritem, R.id.TxtRecMsg, MyList);
		this.context = context;
		this.List = MyList;
	}
	
	@Override
	public View getView(final int position, View convertview,
			final ViewGroup parent) {
		
		View RowView = null;
		try
		{
		
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			 RowView = inflater.inflate(R.layout.ssid_item, parent, false);
	
			TextView mUserName = (TextView) RowView.findViewById(R.id.TxtRecMsg);
			
			if(DataClass.getIsScreenLarge())
				mUserName.setTextSize(21);
			
			ImageView mImgView = (ImageView) RowView.findViewById(R.id.userimg);
			
			mImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.wifiavatar));
	
	
			// The entry is read by position from DataClass.getSSIDList(), not from List, so both
			// lists need the same order and length.
			String mStr = DataClass.getSSIDList().get(position);
			// Strip the 8-character SSID prefix and show the room owner's name
			mStr = "Join " +  mStr.substring( 8, mStr.length() ).concat("'s room");
	
			mUserName.setText(mStr);
			
		}
		catch(Exception e)
		{
			
		}
		return RowView;

	}
}
