/*
 * Renders each SingleMessage of a chat as a bubble. Sent messages sit on the right with the send
 * bubble and a delivery mark. Received messages sit on the left, with a sender label for
 * broadcasts. File messages replace the text with the file name and show a percentage, or at 100
 * either "Delivered" or the save folder.
 */
package com.eldaren.witalky;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyChatArrayAdapter extends ArrayAdapter<SingleMessage> {
	private final Context context;
	private final ArrayList<SingleMessage> List;

	public MyChatArrayAdapter(Context context, ArrayList<SingleMessage> MyList) {
		super(context, R.layout.listitem, R.id.TxtRecMsg, MyList);
		this.context = context;
		this.List = MyList;
	}
	
	/**
	 * This field is reassigned in every getView call and is used only within that call.
	 */
	private LinearLayout wrapper;
	
	@Override
	public View getView(final int position, View convertview,
			final ViewGroup parent) {
		String Msg = "";

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View RowView = inflater.inflate(R.layout.listitem, parent, false);

		RelativeLayout mRel = (RelativeLayout)RowView.findViewById(R.id.Container);

		
		TextView mMsg = (TextView)RowView.findViewById(R.id.TxtRecMsg);
		
		// Large screens get larger text and a maximum width of 385 pixels.
		if(DataClass.getIsScreenLarge())
		{
			mMsg.setTextSize(21);
			mMsg.setMaxWidth(385);
		}

		SingleMessage mMessage = List.get(position);
		Msg = mMessage.getMessage();
		
		wrapper = (LinearLayout) RowView.findViewById(R.id.wrapper);
		
		
		if(mMessage.getIsMe())
		{
			
			mRel.setBackgroundResource(R.drawable.bubblesend);
			wrapper.setGravity(Gravity.RIGHT);
			
			// For our own broadcast, getDelivery is true only once every recipient has been
			// counted as delivered.
			if(mMessage.getDelivery())
			{
				TextView mDelivered;
				ImageView mImgDelivered;
				
				mDelivered = (TextView)RowView.findViewById(R.id.TxtDelivered);
				mImgDelivered = (ImageView)RowView.findViewById(R.id.ImgDelivery);
				mDelivered.setVisibility(View.VISIBLE);
				mImgDelivered.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(mMessage.getIsBroadCast())
			{
				TextView mWho = (TextView)RowView.findViewById(R.id.TxtWho);
				// A broadcast file gets " sent" after the sender, so a sender "X" shows "X sent"
				// above the file name.
				if(mMessage.getIsMessage())
					mWho.setText(mMessage.getWhoSent());
				else
					mWho.setText(mMessage.getWhoSent() + " sent");
					
				mWho.setVisibility(View.VISIBLE);
				if(DataClass.getIsScreenLarge())
					mWho.setTextSize(17);
			}
			mRel.setBackgroundResource(R.drawable.bubblerec);
			wrapper.setGravity(Gravity.LEFT);
		}

		// This branch runs after the direction branch, so for files it sets the delivery text and
		// may show views that the branch above left hidden.
		if(!mMessage.getIsMessage()) //FILE
		{
			int Per = mMessage.getPercentage();
			TextView mDelivered;
			ImageView mImgDelivered;
			
			mDelivered = (TextView)RowView.findViewById(R.id.TxtDelivered);
			if(DataClass.getIsScreenLarge())
				mDelivered.setTextSize(17);
			
			mImgDelivered = (ImageView)RowView.findViewById(R.id.ImgDelivery);
			
			// Only exactly 100 counts as finished. Lower values show a text such as "42%" without
			// the delivery image.
			if(Per == 100)
			{
				if(mMessage.getIsMe())
					mDelivered.setText("Delivered");
				else
					mDelivered.setText("Saved in " + "/sdcard/witalky");
				mDelivered.setVisibility(View.VISIBLE);
				mImgDelivered.setVisibility(View.VISIBLE);
			}
			else
			{
				mDelivered.setText(Per + "%");
				mDelivered.setVisibility(View.VISIBLE);
			}
			String mPath = mMessage.getFilePath();
			// Only the text after the last '/' is shown, so "/sdcard/witalky/a.jpg" shows "a.jpg".
			// A path with no '/' shows whole.
			mMsg.setText(mPath.subSequence(mPath.lastIndexOf("/")+1, mPath.length()));
			((ImageView)RowView.findViewById(R.id.ImgisFile)).setVisibility(View.VISIBLE);
		}
		else
			mMsg.setText(Msg);

		return RowView;

	}
}
