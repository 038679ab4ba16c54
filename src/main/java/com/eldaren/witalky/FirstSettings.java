/*
 * Shows the first screen, where the user enters a nickname. If the shared confirmed value is
 * already 1, it goes straight to HandlerActivity. Otherwise it stores the application context,
 * runs DataClass.init, sets the search flags, switches from hotspot to Wi-Fi and starts a scan,
 * then shows the logo and form in timed steps. The sign-in button stores the entered name as both
 * user name and SSID and opens CreateConnection.
 */
package com.eldaren.witalky;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FirstSettings extends Activity {

	Handler mHandler = new Handler();
	Context mcontext = this;

	boolean MenuIsOpen = false;

	public void MyStartScanWifi() {
		// 开始无线网络扫描

		DataClass.getmWifiManager().startScan();

	}

	/**
	 * Turns the hotspot off and Wi-Fi on, then starts a scan. It needs DataClass.init to have run
	 * first and always returns false.
	 */
	public boolean beAClient() {

		if (DataClass.getmWifiApManager().isWifiApEnabled()) {
			DataClass.getmWifiApManager().setWifiApEnabled(null, false);
		}
		if (!DataClass.getmWifiManager().isWifiEnabled()) {
			DataClass.getmWifiManager().setWifiEnabled(true);
		}
		MyStartScanWifi();
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstsettings);
		
		try {
			// setBackground is available only from API 16, so older versions use
			// setBackgroundDrawable. Any failure leaves the layout's default background.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				((RelativeLayout) findViewById(R.id.RltFirst))
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.loginbackground));
			} else {
				((RelativeLayout) findViewById(R.id.RltFirst))
						.setBackground(getResources().getDrawable(
								R.drawable.loginbackground));
			}
			
			
		} catch (Exception e) {
			
		}
		
		// Already confirmed, so the name screen is skipped and closed.
		if (DataClass.getConfirmed() == 1) {
			Intent mIntent = new Intent(getApplicationContext(),
					HandlerActivity.class);
			startActivity(mIntent);
			finish();
		} else {

			// Must come before init, which builds the Wi-Fi and listener objects from this
			// context.
			DataClass.setContext(getApplicationContext());
			// The adapters use bigger text and narrower bubbles on large screens.
			DataClass.setIsScreenLarge((getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
			DataClass.init();
			// Both flags are set before beAClient starts the scan, so the receiver rebuilds the
			// SSID list from its results.
			DataClass.setMustSearchWifiOrLock(true);
			DataClass.setisTriedToConnect(false);
			beAClient();
			((ImageView) findViewById(R.id.imgwitalky))
					.setVisibility(View.GONE);
			// The logo stays hidden, fades in at 100 ms, moves at 1800 ms, and the form fades in
			// at 2900 ms.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					((ImageView) findViewById(R.id.imgwitalky))
							.setVisibility(View.VISIBLE);

					Animation mScaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(),  
							R.anim.justfadein);
					((ImageView) findViewById(R.id.imgwitalky))
							.startAnimation(mScaleAnimation);
				}
			}, 100);

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					((ImageView) findViewById(R.id.imgwitalky))
							.setVisibility(View.VISIBLE);

					Animation mScaleAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), 
							R.anim.translate);
					((ImageView) findViewById(R.id.imgwitalky))
							.startAnimation(mScaleAnimation);
				}
			}, 1800);
			
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					((RelativeLayout) findViewById(R.id.RltMain))
							.setVisibility(View.VISIBLE);
					Animation mScaleAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), 
							R.anim.justfadein);
					((RelativeLayout) findViewById(R.id.RltMain))
							.startAnimation(mScaleAnimation);
				}
			}, 2900);

			Button mNextButton = (Button) findViewById(R.id.BtnSignin);
			Button mBtnHint = (Button) findViewById(R.id.BtnHint);
			// Swaps the hint button for the name field, focuses it and asks for the soft keyboard.
			mBtnHint.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText mEditNick = (EditText) findViewById(R.id.EditUser);
					((Button) findViewById(R.id.BtnHint))
							.setVisibility(View.GONE);
					mEditNick.setVisibility(View.VISIBLE);
					mEditNick.setFocusableInTouchMode(true);
					mEditNick.setFocusable(true);
					mEditNick.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext()
							.getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(mEditNick, InputMethodManager.SHOW_IMPLICIT);
				}
			});

			mNextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText mEdit = (EditText) findViewById(R.id.EditUser);

					// Every space becomes a dot, so "my name" is stored as "my.name". An empty
					// field does nothing.
					if ((mEdit.getText()) != null) {
						String mName = mEdit.getText().toString();
						if (!(mName == null || mName.equals(""))) {

							// 空格替换为点
							if (mName.indexOf(" ") != -1) {
								mName = mName.replace(" ", ".");
							}

							// The same string becomes both the name and the SSID. This screen
							// closes once CreateConnection starts.
							DataClass.setmName(mName);
							DataClass.setmSSID(mName);
							Intent mIntent = new Intent(getApplicationContext(),
									CreateConnection.class);
							startActivity(mIntent);
							MyFinish();
						}
					}
				}
			});

		}
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	public void MyFinish() {
		finish();
	}

}
