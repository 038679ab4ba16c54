/*
 * Robolectric tests of both sides of a room. ownerAnswersNames and the tick test check the owner's
 * listener and the WiTalky service against a neighbour table written to a temp file. The other
 * tests sign Ann in, tap Bob's scanned room and play Bob's side with send and a Peer. The table's
 * path goes into the witalky.arp system property, which getClientList reads. dropNeighbourTable
 * clears that property and deletes the file after each test.
 */
package com.eldaren.witalky;

import static com.eldaren.witalky.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {

	/**
	 * Set only by the tick test; null in the others, so cleanup skips it.
	 */
	private File arp;

	@Before
	public void freshApp() throws Exception {
		resetApp();
	}

	@After
	public void dropNeighbourTable() {
		System.clearProperty(WifiAPManager.ARP_PATH_SETTING);
		if (arp != null) {
			arp.delete();
		}
	}

	private static Callable<Boolean> named(String ip, String name) {
		// Polled by waitFor until the name the app holds for ip matches.
		return () -> DataClass.getName4Client(ip).equals(name);
	}

	@Test
	public void ownerAnswersNames() throws Exception {
		createRoom("Ann");
		DataClass.Add2Client(new ClientData("localhost", "Carl"));
		// A NAME request is refused when the name is the owner's or a peer's, and accepted
		// otherwise.
		assertEquals("CANCELNAME", send("NAME", " ", "Ann"));
		assertEquals("CANCELNAME", send("NAME", " ", "Carl"));
		assertEquals("OKAYNAME", send("NAME", " ", "Bob"));
	}

	@Test
	public void ownerTickSendsPeerListsAndLearnsNames() throws Exception {
		arp = File.createTempFile("arp", "");
		FileWriter table = new FileWriter(arp);
		// One complete entry, with flags 0x2 and a real hardware address, so getClientList yields
		// just 127.0.0.1.
		table.write("IP address       HW type     Flags       HW address            Mask     Device\n"
				+ "127.0.0.1        0x1         0x2         02:1a:11:f0:00:01     *        wlan0\n");
		table.close();
		System.setProperty(WifiAPManager.ARP_PATH_SETTING, arp.getPath());

		HandlerActivity room = createRoom("Ann");
		// The intent createRoom used to start WiTalky, so the service built here gets the same
		// start.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		try (Peer bob = new Peer("Bob", "")) {
			ServiceController<WiTalky> service = Robolectric.buildService(WiTalky.class, started).create()
					.startCommand(0, 1);
			// Lets the first tick run.
			idle(0);
			// The new client is sent the (empty) peer list and answers with its name.
			waitFor(named("127.0.0.1", "Bob"));
			// Bob's first message is an IP message from Ann. Its body is empty because no other
			// named peer is online.
			assertEquals("Header;IP;0;Ann", bob.received.get(0)[0]);

			// Carl, another peer of the room, is not on the hotspot's table any more.
			DataClass.Add2Client(new ClientData("localhost", "Carl"));
			idle(3000);
			waitFor(() -> bob.received.size() == 3);
			String bodies = bob.received.get(1)[1] + "|" + bob.received.get(2)[1];
			assertTrue(bodies, bodies.contains("localhost--!Carl;"));
			assertTrue(bodies, bodies.contains("127.0.0.1--!Bob;"));
			// Carl's connection answered "Okay;Bob" too, but that name is taken.
			assertEquals("Carl", DataClass.getName4Client("localhost"));
			// Bob, still on the table, is set back to 0. Carl, off it, has dropped one step to -1.
			assertEquals(0, DataClass.getOnlineForIP("127.0.0.1"));
			assertEquals(-1, DataClass.getOnlineForIP("localhost"));
			assertOnRoomScreen(room, "Bob");

			// Signing out ends the login, so the next tick stops the service.
			DataClass.reallySignOut();
			idle(3000);
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
		}
	}

	private static void assertOnRoomScreen(HandlerActivity room, String name) {
		ListView list = (ListView) room.findViewById(R.id.LstConversations);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.TxtRecMsg)).getText().toString().trim());
		assertEquals(R.drawable.avataron, shadowOf(((ImageView) row.findViewById(R.id.userimg))
				.getDrawable()).getCreatedFromResId());
	}

	/** Signs in and taps Bob's room, which the receiver joins. */
	private static CreateConnection tapBob() {
		// Bob's room is the only scan result, so it is row 0 of the list.
		scanFinds("Witalky_Bob");
		CreateConnection rooms = signIn("Ann");
		idle(2600);
		tap(rooms);
		// The tap adds the room's network, whose SSID is stored in quotes.
		assertEquals("\"Witalky_Bob\"", wifi().getConfiguredNetworks().get(0).SSID);
		return rooms;
	}

	private static void tap(CreateConnection rooms) {
		ListView list = (ListView) rooms.findViewById(R.id.LstSSID);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Idles 7 s after the tap for the join to go ahead.
		idle(7000);
	}

	/** Bob sends his peer list and answers the NAME that follows with nameAnswer. */
	private static void bobAnswers(String nameAnswer) throws Exception {
		// Bob's peer list reaches Ann's listener, which answers with her name. Ann then learns
		// Bob's name for 127.0.0.1.
		assertEquals("Okay;Ann", send("IP", "", "Bob"));
		waitFor(named("127.0.0.1", "Bob"));
		try (Peer bob = new Peer("Bob", nameAnswer)) {
			idle(5000);
			// Waits until the join has recorded an answer to its NAME request.
			waitFor(() -> DataClass.getConfirmed() != -1);
			// The NAME Ann sent carries her name.
			assertEquals("Header;NAME;1;Ann", bob.received.get(0)[0]);
		}
		idle(1500);
	}

	@Test
	public void acceptedNameOpensTheRoom() throws Exception {
		CreateConnection rooms = tapBob();
		bobAnswers("OKAYNAME");
		HandlerActivity room = open(HandlerActivity.class);
		assertEquals("Bob's Room", room.getSupportActionBar().getTitle());
		assertOnRoomScreen(room, "Bob");
		assertTrue(DataClass.getIsClientLogin());
		assertTrue(rooms.isFinishing());
	}

	@Test
	public void refusedNameReturnsToSignIn() throws Exception {
		tapBob();
		bobAnswers("CANCELNAME");
		assertEquals("This name is reserved,choose another!", ShadowToast.getTextOfLatestToast());
		assertNotNull(open(FirstSettings.class));
	}

	@Test
	public void joiningTimesOutAndCanBeTriedAgain() throws Exception {
		CreateConnection rooms = tapBob();
		// Bob's peer list arrives, but no one answers the NAME.
		send("IP", "", "Bob");
		waitFor(named("127.0.0.1", "Bob"));
		DataClass.getmListen().StopListening();
		// No toast by 37 s but one by 43 s, so the join timeout falls between them.
		idle(37000);
		assertNull(ShadowToast.getTextOfLatestToast());
		idle(6000);
		assertEquals("Joining timeout,Try again!", ShadowToast.getTextOfLatestToast());
		// The tried flag is cleared, so the same room can be tapped again.
		assertFalse(DataClass.getisTriedToConnect());

		tap(rooms);
		bobAnswers("OKAYNAME");
		assertNotNull(open(HandlerActivity.class));
	}

	private static void scanDone() {
		// Sends the scan-finished broadcast, so the screen handles the new results at once.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle(0);
	}

	@Test
	public void tapJoinsTheRoomShownAndAJoinedNetworkIsNotAddedAgain() throws Exception {
		scanFinds("Witalky_Bob");
		CreateConnection rooms = signIn("Ann");
		idle(2600);
		// A scan finds another room before the list shows it.
		scanFinds("Witalky_Carl", "Witalky_Bob");
		scanDone();
		tap(rooms);
		// The tap joins the room in the tapped row, not one that only the newer scan found.
		assertEquals("Witalky_Bob", DataClass.getmMustConnectedSSID());

		// Once on Bob's network, a scan adds no other copy of it.
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID("Witalky_Bob");
		shadowOf(wifi()).setConnectionInfo(joined);
		int networks = wifi().getConfiguredNetworks().size();
		scanDone();
		// No copy of the network is added while the device is already on that SSID.
		assertEquals(networks, wifi().getConfiguredNetworks().size());
	}
}
