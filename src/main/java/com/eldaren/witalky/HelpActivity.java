package com.eldaren.witalky;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Help screen, opened from every screen's menu: how to create or join a room, chat, broadcast and
 * send files, and where received files go.
 */
public class HelpActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
