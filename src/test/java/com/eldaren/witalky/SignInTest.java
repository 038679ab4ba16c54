/*
 * Robolectric tests of the first screen: the intro delay, setting the radios for searching, the
 * hidden nickname field, how a nickname becomes the user and room name, and larger text on large
 * screens. Each test starts from resetApp.
 */
package com.eldaren.witalky;

import static com.eldaren.witalky.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void freshApp() throws Exception {
		resetApp();
	}

	@Test
	public void introThenNicknameOpensNearbyRooms() {
		// Wi-Fi starts off, so the test can see the screen turn it on.
		wifi().setWifiEnabled(false);
		FirstSettings first = Robolectric.buildActivity(FirstSettings.class).setup().get();
		// The main panel stays hidden during the intro and shows after 3 s.
		assertEquals(View.GONE, first.findViewById(R.id.RltMain).getVisibility());
		idle(3000);
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgwitalky).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.RltMain).getVisibility());
		// The radios are set for searching rooms: hotspot off, Wi-Fi on.
		assertTrue(wifi().isWifiEnabled());
		assertFalse(DataClass.getmWifiApManager().isWifiApEnabled());

		EditText nickname = (EditText) first.findViewById(R.id.EditUser);
		assertEquals(View.GONE, nickname.getVisibility());
		first.findViewById(R.id.BtnHint).performClick();
		// The hint button reveals the nickname field.
		assertEquals(View.VISIBLE, nickname.getVisibility());

		nickname.setText("Ann Li");
		first.findViewById(R.id.BtnSignin).performClick();
		// The space becomes a dot in both the user name and the SSID.
		assertEquals("Ann.Li", DataClass.getmName());
		assertEquals("Ann.Li", DataClass.getmSSID());
		assertNotNull(open(CreateConnection.class));
		assertTrue(first.isFinishing());
	}

	@Test
	public void emptyNicknameStays() {
		FirstSettings first = Robolectric.buildActivity(FirstSettings.class).setup().get();
		idle(3000);
		first.findViewById(R.id.BtnHint).performClick();
		first.findViewById(R.id.BtnSignin).performClick();
		// An empty nickname starts no activity and keeps the screen open.
		assertNull(nextActivity());
		assertFalse(first.isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenGetsBiggerText() {
		scanFinds("Witalky_Bob");
		CreateConnection rooms = signIn("Ann");
		idle(2600);
		ListView list = (ListView) rooms.findViewById(R.id.LstSSID);
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.TxtRecMsg);
		// Dividing the pixel size by scaledDensity gives the text size in sp, expected to be 21.
		assertEquals(21f, row.getTextSize() / rooms.getResources().getDisplayMetrics().scaledDensity, 0.01);
	}
}
