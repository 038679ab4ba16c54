package com.eldaren.witalky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the tests share: a fresh app, the phone's radio, the user's steps and a peer phone. */
class TestSupport {

	/** DataClass is process-wide; each test starts from a fresh process's state. */
	static void resetApp() throws Exception {
		if (DataClass.getmListen() != null) {
			DataClass.getmListen().StopListening();
		}
		DataClass.reallySignOutExcludeWifi();
		for (String name : new String[] { "mWifiAPManager", "mWifiManager", "mListenManager" }) {
			Field field = DataClass.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		DataClass.MyBroadCastClient.setIsOpen(false);
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** What the next scan finds. */
	static void scanFinds(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2437));
		}
		shadowOf(wifi()).setScanResults(results);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> type) {
		Intent intent = nextActivity();
		assertTrue("expected " + type.getSimpleName() + " but got " + intent,
				intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** From the launcher's start: the intro, the nickname and Next; returns Nearby Rooms. */
	static CreateConnection signIn(String nickname) {
		FirstSettings first = Robolectric.buildActivity(FirstSettings.class).setup().get();
		idle(3000);
		first.findViewById(R.id.BtnHint).performClick();
		((EditText) first.findViewById(R.id.EditUser)).setText(nickname);
		first.findViewById(R.id.BtnSignin).performClick();
		return open(CreateConnection.class);
	}

	/** Signs in and creates a room; returns the room screen. */
	static HandlerActivity createRoom(String nickname) {
		CreateConnection rooms = signIn(nickname);
		rooms.findViewById(R.id.CreateRoom).performClick();
		idle(1300);
		return open(HandlerActivity.class);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue("timed out", condition.call());
	}

	/** The threads that are running the code of a class of the app's, such as ConnectionManager. */
	static List<Thread> threadsIn(Class<?> type) {
		List<Thread> threads = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().startsWith(type.getName())) {
					threads.add(entry.getKey());
					break;
				}
			}
		}
		return threads;
	}

	/** CPU time, in milliseconds, that the threads running a class's code take in one second. */
	static long cpuMillisPerSecondIn(Class<?> type) throws Exception {
		List<Thread> threads = threadsIn(type);
		ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
		long used = 0;
		for (Thread thread : threads) {
			used -= cpu.getThreadCpuTime(thread.getId());
		}
		Thread.sleep(1000);
		for (Thread thread : threads) {
			used += cpu.getThreadCpuTime(thread.getId());
		}
		return used / 1000000;
	}

	/** Sends one message to the app's listener as a peer named from; returns the app's answer. */
	static String send(String type, String body, String from) throws Exception {
		Socket socket = connect();
		try {
			OutputStream out = socket.getOutputStream();
			out.write(("Header;" + type + ";" + body.getBytes().length + ";" + from).getBytes());
			String answer = readSome(socket.getInputStream());
			if (answer.startsWith("Okay")) {
				out.write(body.getBytes());
			}
			return answer;
		} finally {
			socket.close();
		}
	}

	static Socket connect() throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", 1111);
			} catch (Exception e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	static String readSome(InputStream in) throws Exception {
		byte[] buffer = new byte[100];
		int read = in.read(buffer);
		return read < 0 ? "" : new String(buffer, 0, read);
	}

	/** A peer phone at 127.0.0.1:1111, in place of the app's own listener. */
	static class Peer implements AutoCloseable {
		/** Each message received, as its header, its body and "ended" once the sender has closed. */
		final List<String[]> received = new CopyOnWriteArrayList<String[]>();
		/** Bytes of a body that the peer takes before it drops the connection with a reset. */
		volatile int dropAfter = Integer.MAX_VALUE;
		private final ServerSocket server = new ServerSocket();

		/** name answers "Okay;name"; a NAME is answered with nameAnswer. */
		Peer(String name, String nameAnswer) throws Exception {
			DataClass.getmListen().StopListening();
			server.setReuseAddress(true);
			for (int i = 0;; i++) {
				try {
					server.bind(new InetSocketAddress("127.0.0.1", 1111));
					break;
				} catch (Exception e) {
					if (i == 50) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
			new Thread(() -> {
				try {
					while (true) {
						answer(server.accept(), name, nameAnswer);
					}
				} catch (Exception closed) {
				}
			}).start();
		}

		private void answer(Socket socket, String name, String nameAnswer) throws Exception {
			try {
				String header = readSome(socket.getInputStream());
				String[] fields = header.split(";");
				boolean isName = fields[1].equals("NAME");
				socket.getOutputStream().write((isName ? nameAnswer : "Okay;" + name).getBytes());
				byte[] body = new byte[isName ? 0 : Integer.parseInt(fields[2])];
				int wanted = Math.min(body.length, dropAfter);
				for (int read = 0, n = 0; read < wanted && n >= 0; read += n) {
					n = Math.max(socket.getInputStream().read(body, read, wanted - read), -1);
				}
				if (wanted < body.length) {
					socket.setSoLinger(true, 0);
					return;
				}
				String[] message = { header, new String(body), "open" };
				received.add(message);
				socket.setSoTimeout(3000);
				try {
					if (socket.getInputStream().read() < 0) {
						received.set(received.indexOf(message), new String[] { header, message[1], "ended" });
					}
				} catch (SocketTimeoutException stillOpen) {
				}
			} finally {
				socket.close();
			}
		}

		@Override
		public void close() throws Exception {
			server.close();
		}
	}
}
