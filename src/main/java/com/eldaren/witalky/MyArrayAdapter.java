/*
 * Draws one row for each ClientData in the list it shares with HandlerActivity. Each row shows an
 * online or offline avatar, a message icon when that client has offline messages, and the client's
 * name.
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

public class MyArrayAdapter extends ArrayAdapter<ClientData> {
	private final Context context;
	private final ArrayList<ClientData> List;

	public MyArrayAdapter(Context context, ArrayList<ClientData> MyList) {
		super(context, R.layout.useritem, R.id.TxtRecMsg, MyList);
		this.context = context;
		this.List = MyList;
	}

	@Override
	public View getView(final int position, View convertview,
			final ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call, and convertview is not reused.
		View RowView = inflater.inflate(R.layout.useritem, parent, false);

		TextView mUserName = (TextView) RowView.findViewById(R.id.TxtRecMsg);
		
		if(DataClass.getIsScreenLarge())
			mUserName.setTextSize(21);
		
		ImageView mImageUser = (ImageView) RowView.findViewById(R.id.userimg);


		ClientData _mClient = List.get(position);
		
		if(_mClient != null)
		{
			try
			{
				// Only state 0 shows the online avatar. Any other value, including the negative
				// states that HandlerActivity keeps, shows the offline one.
				if(_mClient.getOnline() == 0)
					mImageUser.setImageDrawable(context.getResources().getDrawable(R.drawable.avataron));
				else
					mImageUser.setImageDrawable(context.getResources().getDrawable(R.drawable.avataroff));
			
				if(_mClient.getHasOffline())
				{
					((ImageView)RowView.findViewById(R.id.ImgMessage)).setVisibility(View.VISIBLE);
				}
				else
				{
					((ImageView)RowView.findViewById(R.id.ImgMessage)).setVisibility(View.GONE);
				}
				
				String mStr = _mClient.getName();

				mUserName.setText("     " + mStr);
				
			}
			catch(Exception e)
			{
				
			}
		}
		return RowView;

	}
}
