/*
 * Robolectric tests of the chat screen. Each test starts from a reset app with Ann's room and Bob
 * at the loopback address. It opens ChatActivity from the intent the room screen starts, and
 * drives it through its views. What Ann sends comes back through her own listener, so tests look
 * in Bob's message list for both the sent entry and the received copy. Background sends are
 * awaited with waitFor. Source files are written under /sdcard/WitalkyTest and checked where they
 * are saved under /sdcard/Witalky. removeFiles deletes both sets after each test.
 */
package com.eldaren.witalky;

import static com.eldaren.witalky.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/** Ann owns the room and Bob, at 127.0.0.1, has joined it: what Ann sends there her own listener receives. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Source files the tests write. removeFiles deletes them, their folder and the received copies
	 * after each test.
	 */
	private static final File SOURCE = new File("/sdcard/WitalkyTest/photo.jpg");
	/**
	 * Checked to arrive unchanged as the saved copy's file name.
	 */
	private static final String LONG_NAME =
			"Holiday photos from the lake house with the whole family, summer two thousand twelve.jpg";
	private static final File LONG_NAMED = new File("/sdcard/WitalkyTest/" + LONG_NAME);
	/**
	 * Given a 16 MiB length in the drop case, so the transfer is still running when the peer stops
	 * reading after 64 KiB.
	 */
	private static final File LARGE = new File("/sdcard/WitalkyTest/film.mp4");
	/**
	 * Set by roomWithBob. bob is the very object passed to Add2Client, so its list shows what the
	 * app records for 127.0.0.1.
	 */
	private HandlerActivity room;
	private ClientData bob;
	/**
	 * Kept so a test can take the open chat through pause, stop and destroy.
	 */
	private ActivityController<ChatActivity> chatController;

	@Before
	public void roomWithBob() throws Exception {
		resetApp();
		room = createRoom("Ann");
		bob = new ClientData("127.0.0.1", "Bob");
		DataClass.Add2Client(bob);
		// Idles 3000 ms so the room screen has picked up Bob before a test taps its first row.
		idle(3000);
	}

	@After
	public void removeFiles() {
		// Files come before their folder in this array, since File.delete removes only empty
		// directories. A file that is already gone just makes delete return false.
		for (File file : new File[] { SOURCE, LONG_NAMED, LARGE, SOURCE.getParentFile(),
				new File("/sdcard/Witalky/photo.jpg"), new File("/sdcard/Witalky/photo-1.jpg"),
				new File("/sdcard/Witalky/" + LONG_NAME) }) {
			file.delete();
		}
		// The received folder is removed only when empty. list gives null when the folder doesn't
		// exist.
		String[] left = new File("/sdcard/Witalky").list();
		if (left != null && left.length == 0) {
			new File("/sdcard/Witalky").delete();
		}
	}

	private ChatActivity openChat(String ip) {
		// "BR" opens the broadcast chat from the menu. Any other ip assumes that peer is row 0 of
		// the room list.
		if (ip.equals("BR")) {
			shadowOf(room).clickMenuItem(R.id.menu_broad);
		} else {
			ListView peers = (ListView) room.findViewById(R.id.LstConversations);
			peers.performItemClick(null, 0, 0);
		}
		Intent intent = nextActivity();
		// Checks the room screen put the expected IP extra in the intent before the chat is built
		// from it.
		assertEquals(ip, intent.getStringExtra("IP"));
		chatController = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		return chatController.get();
	}

	private static void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.EditMsg)).setText(text);
		// The send button is tapped whatever the text, so an empty field tests the no-text path,
		// or sends just the attachment.
		chat.findViewById(R.id.BtnSendBroadCast).performClick();
	}

	/** Attaches a file as FileDialog hands it back. */
	private static void attach(ChatActivity chat, File file) {
		// Tapping attach makes the chat start its chooser. That started intent is then answered
		// with RESULT_OK and the path, as FileDialog's choose would.
		chat.findViewById(R.id.BtnAttach).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("RESULT_PATH", file.getPath()));
	}

	private static Callable<Boolean> sizeIs(List<?> list, int size) {
		// Polled by waitFor, since sending and receiving run off the test thread.
		return () -> list.size() == size;
	}

	private static View chatRow(Activity chat, int position) {
		// Idles first, so the adapter reflects the latest messages before the row is built.
		idle(1000);
		ListView list = (ListView) chat.findViewById(R.id.LstConversations);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void privateTextIsDeliveredAndOneToAClosedChatMarksThePeer() throws Exception {
		ChatActivity chat = openChat("127.0.0.1");
		type(chat, "hello");
		// Two entries are expected: the sent one at 0 and the copy Ann's own listener received at
		// 1.
		waitFor(sizeIs(bob.getList(), 2));
		SingleMessage sent = bob.getList().get(0);
		assertTrue(sent.getIsMe());
		// The delivery mark is awaited on its own, as it can be set after the entry is added.
		waitFor(() -> sent.getDelivery());
		assertEquals("hello", bob.getList().get(1).getMessage());
		assertEquals(View.VISIBLE, chatRow(chat, 0).findViewById(R.id.TxtDelivered).getVisibility());
		assertFalse(bob.getHasOffline());

		// Once the chat is destroyed, a MSG from Bob must set his unread flag. The room list then
		// shows it as the message icon on his row.
		chatController.pause().stop().destroy();
		assertEquals("Okay;Ann", send("MSG", "are you there?", "Bob"));
		waitFor(() -> bob.getHasOffline());
		idle(3000);
		ListView peers = (ListView) room.findViewById(R.id.LstConversations);
		assertEquals(View.VISIBLE,
				peers.getAdapter().getView(0, null, peers).findViewById(R.id.ImgMessage).getVisibility());
	}

	@Test
	public void broadcastIsReceivedUnderTheSendersNameAndDelivered() throws Exception {
		ChatActivity chat = openChat("BR");
		// Broadcasts are recorded in the app's broadcast client, not in Bob's list, which the last
		// assert checks stays empty.
		List<SingleMessage> broadcasts = DataClass.getmMyBroadCastClient().getList();
		type(chat, "hi all");
		waitFor(sizeIs(broadcasts, 2));
		SingleMessage received = broadcasts.get(1);
		assertTrue(received.getIsBroadCast());
		assertEquals("hi all", received.getMessage());
		waitFor(() -> broadcasts.get(0).getDelivery());
		TextView who = (TextView) chatRow(chat, 1).findViewById(R.id.TxtWho);
		assertEquals("Bob", who.getText().toString());
		assertTrue(bob.getList().isEmpty());
	}

	@Test
	public void fileIsChosenSentSavedAndOpened() throws Exception {
		SOURCE.getParentFile().mkdirs();
		// 300 KiB of seeded random bytes, so each received copy can be compared byte for byte with
		// the source.
		byte[] data = new byte[300 * 1024];
		new Random(7).nextBytes(data);
		Files.write(SOURCE.toPath(), data);

		ChatActivity chat = openChat("127.0.0.1");
		chat.findViewById(R.id.BtnAttach).performClick();
		Intent choose = shadowOf(chat).peekNextStartedActivity();
		// The chooser starts at /sdcard and offers the select-folder button.
		assertEquals("/sdcard", choose.getStringExtra("START_PATH"));
		FileDialog dialog = open(FileDialog.class);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.BtnSelectDir).getVisibility());
		ListView files = dialog.getListView();
		// Walks the real chooser: tap the test folder, then the photo, finding each by its row
		// label, where folders end in "/".
		for (String name : new String[] { "WitalkyTest/", "photo.jpg" }) {
			for (int i = 0; i < files.getAdapter().getCount(); i++) {
				if (files.getAdapter().getItem(i).equals(name)) {
					files.performItemClick(null, i, i);
					break;
				}
			}
		}
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent chosen = shadowOf(dialog).getResultIntent();
		assertEquals(SOURCE.getPath(), chosen.getStringExtra("RESULT_PATH"));

		// Attached, then removed: Send with no text sends nothing.
		shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, chosen);
		TextView attached = (TextView) chat.findViewById(R.id.TxtAttach);
		assertEquals(SOURCE.getPath(), attached.getText().toString());
		chat.findViewById(R.id.BtnRemove).performClick();
		assertEquals(View.GONE, attached.getVisibility());
		// With the attachment removed and no text, Send only shows a toast.
		type(chat, "");
		assertEquals("Enter a message to send", ShadowToast.getTextOfLatestToast());
		assertTrue(bob.getList().isEmpty());

		// The same file is sent twice: the second copy is saved with a -1 suffix rather than over
		// the first.
		for (String saved : new String[] { "/sdcard/Witalky/photo.jpg", "/sdcard/Witalky/photo-1.jpg" }) {
			shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, chosen);
			type(chat, "");
			int count = bob.getList().size();
			// Waits until the received entry exists and its transfer has reached 100 percent.
			waitFor(() -> bob.getList().size() == count + 1 && bob.getList().get(count).getPercentage() == 100);
			SingleMessage copy = bob.getList().get(count);
			assertEquals(saved, copy.getFilePath());
			assertTrue(Arrays.equals(data, Files.readAllBytes(new File(saved).toPath())));
		}
		// The first sent entry has also reached 100.
		assertEquals(100, bob.getList().get(0).getPercentage());

		idle(1000);
		ListView list = (ListView) chat.findViewById(R.id.LstConversations);
		// Tapping the sent file's row opens it with ACTION_VIEW, an image type and the source
		// path.
		list.performItemClick(null, 0, 0);
		Intent view = nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(SOURCE.getPath(), view.getData().getPath());
	}

	@Test
	public void textReachesAPeerWithNoNameAndAChatWithAGonePeerOpens() throws Exception {
		ChatActivity chat = openChat("127.0.0.1");
		// Counts ConnectionManager threads first, so the test can later wait until the ones it
		// starts have ended.
		int connections = threadsIn(ConnectionManager.class).size();
		// A peer with an empty name still gets the text. Try-with-resources closes it before the
		// next send.
		try (Peer nameless = new Peer("", "")) {
			type(chat, "hello");
			waitFor(sizeIs(nameless.received, 1));
			assertEquals("hello", nameless.received.get(0)[1]);
			waitFor(() -> bob.getList().get(0).getDelivery());
		}
		// No one takes this one: its connection gives up.
		type(chat, "anyone there?");
		Thread.sleep(500); // its thread is under way
		waitFor(() -> threadsIn(ConnectionManager.class).size() <= connections);
		// The unanswered message keeps no delivery mark.
		assertFalse(bob.getList().get(1).getDelivery());

		// A chat for a peer who is not in the room any more opens empty.
		Intent gone = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("IP", "localhost");
		// "localhost" is not a peer of this room, so the chat has nothing to list.
		ChatActivity empty = Robolectric.buildActivity(ChatActivity.class, gone).setup().get();
		idle(2000);
		assertEquals(0, ((ListView) empty.findViewById(R.id.LstConversations)).getAdapter().getCount());
	}

	@Test
	public void longNamedFileArrivesAndFileConnectionsEnd() throws Exception {
		LONG_NAMED.getParentFile().mkdirs();
		// 1000 bytes keep this transfer short.
		byte[] data = new byte[1000];
		new Random(9).nextBytes(data);
		Files.write(LONG_NAMED.toPath(), data);
		ChatActivity chat = openChat("127.0.0.1");
		attach(chat, LONG_NAMED);
		type(chat, "");
		// Entry 1 is the received copy; entry 0 is the sent one.
		waitFor(() -> bob.getList().size() == 2 && bob.getList().get(1).getPercentage() == 100);
		File saved = new File("/sdcard/Witalky/" + LONG_NAME);
		assertEquals(saved.getPath(), bob.getList().get(1).getFilePath());
		assertTrue(Arrays.equals(data, Files.readAllBytes(saved.toPath())));

		// Baseline thread count for the drop case below.
		int connections = threadsIn(ConnectionManager.class).size();
		try (Peer carl = new Peer("Carl", "")) {
			Files.write(SOURCE.toPath(), data);
			attach(chat, SOURCE);
			type(chat, "");
			waitFor(sizeIs(carl.received, 1));
			// Waits until Carl's record of the transfer reads "ended", showing the file connection
			// finished.
			waitFor(() -> carl.received.get(0)[2].equals("ended"));

			// The peer drops a large file midway: the sender stops.
			try (RandomAccessFile large = new RandomAccessFile(LARGE, "rw")) {
				large.setLength(16 * 1024 * 1024);
			}
			// Carl stops reading after 64 KiB of the 16 MiB file.
			carl.dropAfter = 64 * 1024;
			attach(chat, LARGE);
			type(chat, "");
			Thread.sleep(500); // its thread is under way
			waitFor(() -> threadsIn(ConnectionManager.class).size() <= connections);
			// Entries 0 and 1 belong to the long-named file and entry 2 to the file Carl took, so
			// entry 3 is the large file's, left below 100.
			assertTrue(bob.getList().get(3).getPercentage() < 100);
		}
	}
}
