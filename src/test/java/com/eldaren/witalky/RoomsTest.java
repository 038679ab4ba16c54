/*
 * Robolectric tests of the nearby-rooms screen and the room screen. They cover what a scan lists
 * and how it refreshes, and creating a room with its hotspot, listener and service. They also
 * cover refusing a taken room name, and the peer rows' online and unread marks. Last come the
 * menu's chat, help, change-mode and sign-out actions. Each test starts from resetApp.
 */
package com.eldaren.witalky;

import static com.eldaren.witalky.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

	@Before
	public void freshApp() throws Exception {
		resetApp();
	}

	/**
	 * Builds the row fresh from the adapter, so it reflects the data at call time.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.TxtRecMsg)).getText().toString().trim();
	}

	/**
	 * The resource id an ImageView's drawable was made from, which tells the on and off avatars
	 * apart.
	 */
	private static int drawableOf(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void nearbyRoomsAreListedAndRefreshedAndBackSignsOut() {
		// Only the Witalky_ network is listed, and its suffix becomes the owner's name in the row.
		scanFinds("Witalky_Bob", "HomeNet");
		CreateConnection rooms = signIn("Ann");
		idle(2600);
		ListView list = (ListView) rooms.findViewById(R.id.LstSSID);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Join Bob's room", rowText(list, 0));

		scanFinds("Witalky_Bob", "Witalky_Carl");
		// The list refreshes by itself within 9 s of a new scan.
		idle(9000);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Join Carl's room", rowText(list, 1));

		// Back signs out: the name is cleared, Wi-Fi is turned off and the sign-in screen opens.
		rooms.onBackPressed();
		assertEquals("", DataClass.getmName());
		assertFalse(wifi().isWifiEnabled());
		assertNotNull(open(FirstSettings.class));
		assertTrue(rooms.isFinishing());
	}

	@Test
	public void createRoomRaisesHotspotListenerAndService() throws Exception {
		scanFinds("Witalky_Bob");
		HandlerActivity room = createRoom("Ann");
		assertTrue(DataClass.getmWifiApManager().isWifiApEnabled());
		// The hotspot's SSID is Witalky_ followed by the user's name.
		assertEquals("Witalky_Ann", wifi().getWifiApConfiguration().SSID);
		assertEquals("My Room", room.getSupportActionBar().getTitle());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WiTalky.class.getName(), service.getComponent().getClassName());
		// connect succeeds, so the room's listener is up.
		connect().close();
	}

	@Test
	public void listenerWaitsQuietlyWhileThePortIsTaken() throws Exception {
		CreateConnection rooms = signIn("Ann");
		// Another listener holds the port while the room is created.
		try (Peer other = new Peer("Other", "")) {
			rooms.findViewById(R.id.CreateRoom).performClick();
			idle(1300);
			assertNotNull(open(HandlerActivity.class));
			Thread.sleep(500);
			// While it waits for the port, the room's listener must use under 100 ms of CPU per
			// second.
			long cpu = cpuMillisPerSecondIn(ListenAndGetSockets.class);
			assertTrue(cpu + " ms", cpu < 100);
		}
		// Once the port is free the listener takes it.
		assertEquals("Okay;Ann", send("MSG", "hi", "Bob"));
	}

	@Test
	public void createRoomIsRefusedWhenARoomHasTheName() {
		// A scanned room named Witalky_Ann clashes with the room Ann would create.
		scanFinds("Witalky_Ann");
		CreateConnection rooms = signIn("Ann");
		rooms.findViewById(R.id.CreateRoom).performClick();
		idle(1300);
		assertEquals("This room is already exist,choose another room name!", ShadowToast.getTextOfLatestToast());
		// The hotspot stays down after the refusal.
		assertFalse(DataClass.getmWifiApManager().isWifiApEnabled());
		assertNotNull(open(FirstSettings.class));
	}

	@Test
	public void roomScreenShowsPeersMarksAndMenu() {
		HandlerActivity room = createRoom("Ann");
		ClientData bob = new ClientData("127.0.0.1", "Bob");
		ClientData carl = new ClientData("localhost", "Carl");
		// Carl is two steps offline and has unread messages.
		carl.setOnline(-2);
		carl.setHasOffline(true);
		DataClass.Add2Client(bob);
		DataClass.Add2Client(carl);
		// Unread broadcasts switch the menu's broadcast icon.
		DataClass.getmMyBroadCastClient().setHasOffline(true);
		idle(3000);

		ListView list = (ListView) room.findViewById(R.id.LstConversations);
		// Only the two peers are listed.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bob", rowText(list, 0));
		assertEquals(R.drawable.avataron, drawableOf(row(list, 0), R.id.userimg));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.ImgMessage).getVisibility());
		// Carl's offline state shows the off avatar, and his unread flag shows the message icon.
		assertEquals(R.drawable.avataroff, drawableOf(row(list, 1), R.id.userimg));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ImgMessage).getVisibility());
		RoboMenu menu = new RoboMenu(room);
		room.onCreateOptionsMenu(menu);
		assertEquals(R.drawable.groupmessagnew,
				shadowOf(menu.findItem(R.id.menu_broad).getIcon()).getCreatedFromResId());

		// A row tap opens the chat with that peer's IP, and the broadcast item opens it with "BR".
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("127.0.0.1", nextActivity().getStringExtra("IP"));
		shadowOf(room).clickMenuItem(R.id.menu_broad);
		assertEquals("BR", nextActivity().getStringExtra("IP"));
		shadowOf(room).clickMenuItem(R.id.menu_help);
		assertNotNull(open(HelpActivity.class));

		// Change mode keeps the name and goes back to searching rooms.
		shadowOf(room).clickMenuItem(R.id.menu_change_mode);
		assertEquals("Ann", DataClass.getmName());
		// Change mode clears the peers and swaps the hotspot for Wi-Fi.
		assertTrue(DataClass.getmClients().isEmpty());
		assertFalse(DataClass.getmWifiApManager().isWifiApEnabled());
		assertTrue(wifi().isWifiEnabled());
		assertNotNull(open(CreateConnection.class));
		assertTrue(room.isFinishing());
	}

	@Test
	public void signOutResetsEverything() {
		HandlerActivity room = createRoom("Ann");
		shadowOf(room).clickMenuItem(R.id.menu_sign_out);
		// Sign out clears the name, ends the login, turns both radios off and closes the room.
		assertEquals("", DataClass.getmName());
		assertFalse(DataClass.getIsClientLogin());
		assertFalse(DataClass.getmWifiApManager().isWifiApEnabled());
		assertFalse(wifi().isWifiEnabled());
		assertTrue(room.isFinishing());
	}
}
