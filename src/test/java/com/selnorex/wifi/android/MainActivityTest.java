/*
 * Drives MainActivity under Robolectric through its real network side, with real sockets on port
 * 12353, which the app shows as its listening port. start() registers an AudioTrack listener that
 * gathers every played byte into played, builds the activity, and polls until the intro is hidden
 * and the log reports the connection ready. waitFor idles the main looper between checks, so log
 * lines and visibility changes posted by background threads become visible to the test. After each
 * test, exit closes any peer socket, exits the activity if it is still running, and waits until
 * the port can be bound again, so the next test's activity can listen.
 */
package com.selnorex.wifi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.applivewire.wokitoki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Eight distinct bytes, so an exact byte-for-byte match shows they were played unchanged and
	 * in order.
	 */
	private static final byte[] VOICE = {1, 2, 3, 4, 5, 6, 7, 8};

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Filled by the AudioTrack listener registered in start(). Because waitForPlayed compares the
	 * whole buffer, any other audio played during a test would make it fail.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Set by tests that open a connection; exit() closes it before exiting the activity.
	 */
	private Socket peer;

	/** Starts the app as Android does and waits out the intro. */
	private void start() {
		// Registered before the activity is built, so audio written as soon as it starts is still
		// captured.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Both conditions are needed: the intro is gone and the app is listening, so tests can
		// connect right away.
		waitFor(() -> activity.findViewById(R.id.intra_lay_bg).getVisibility() == View.GONE
				&& log().contains("SYSTEM->CONNECTION READY"));
	}

	@After
	public void exit() throws Exception {
		if (peer != null) {
			// the peer leaves first, so the app's reader ends instead of resetting and listening again
			peer.close();
			// Gives the app's reader time to see the close before exit() runs.
			Thread.sleep(300);
		}
		// Skipped when the test already finished the activity itself, as exitFinishesAndFreesPort
		// does.
		if (activity != null && !activity.isFinishing()) {
			activity.exit(null);
		}
		// Every test waits here, so the next start() can bind the same port.
		waitForPortFree();
	}

	/** A closed listener frees its port once the thread blocked in accept has woken. */
	private void waitForPortFree() {
		waitFor(() -> {
			// The bind succeeds only once no socket holds the port. Try-with-resources closes the
			// probe at once, so the probe itself never keeps the port busy.
			try (ServerSocket free = new ServerSocket(12353)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	private String log() {
		return ((EditText) activity.findViewById(R.id.edt)).getText().toString();
	}

	private void waitFor(BooleanSupplier done) {
		// Polls about every 20 ms for up to 15 s. On timeout it fails with the current log text,
		// so the message shows what the app reported.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() >= end) {
				fail("timed out; log: " + log());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void waitForPlayed(byte[] bytes) {
		// Waits for at least as many bytes as expected, then requires exact equality, so extra
		// bytes also fail.
		waitFor(() -> played.size() >= bytes.length);
		assertTrue(Arrays.equals(bytes, played.toByteArray()));
	}

	private View drawer(int widget) {
		// A drawer's layout is taken to be the parent of a widget inside it; its visibility is
		// what the toggle buttons change.
		return (View) activity.findViewById(widget).getParent();
	}

	/**
	 * The address the app is expected to show: the first non-loopback IPv4 address in interface
	 * enumeration order.
	 */
	private static String firstIPv4() throws Exception {
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(intf.getInetAddresses())) {
				if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
					return address.getHostAddress();
				}
			}
		}
		throw new AssertionError("this machine has no IPv4 address");
	}

	@Test
	public void startShowsAddressAfterIntro() throws Exception {
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.intra_img).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.intra_lay).getVisibility());
		assertEquals("IP " + firstIPv4() + "  Port 12353", ((TextView) activity.findViewById(R.id.ip_port)).getText().toString());
	}

	@Test
	public void listenPlaysWhatPeerSends() throws Exception {
		start();
		// Connecting to the app's own listener puts the test on the remote side of the call.
		peer = new Socket("127.0.0.1", 12353);
		peer.getOutputStream().write(VOICE);
		waitFor(() -> log().contains("SYSTEM-> SOCKET START"));
		waitForPlayed(VOICE);
	}

	@Test
	public void connectPlaysWhatServerSendsAndReportsFailures() throws Exception {
		start();
		int closedPort;
		// Binding port 0 picks a free port, and closing it at once leaves a port where nothing
		// listens, so the app's connect is refused.
		try (ServerSocket nobody = new ServerSocket(0)) {
			closedPort = nobody.getLocalPort();
		}
		((EditText) activity.findViewById(R.id.edt_ip)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.edt_port)).setText(String.valueOf(closedPort));
		activity.findViewById(R.id.connect).performClick();
		waitFor(() -> log().contains("SYSTEM-> SYSTEM>>Couldn't get I/O for the connection to HOST 127.0.0.1"));

		((EditText) activity.findViewById(R.id.edt_ip)).setText("no.such.host.invalid");
		activity.findViewById(R.id.connect).performClick();
		waitFor(() -> log().contains("SYSTEM-> SYSTEM>>UNKONWN HOST no.such.host.invalid"));

		// Bound to loopback with a backlog of one. accept() blocks until the click makes the app
		// connect.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			((EditText) activity.findViewById(R.id.edt_ip)).setText("127.0.0.1");
			((EditText) activity.findViewById(R.id.edt_port)).setText(String.valueOf(server.getLocalPort()));
			activity.findViewById(R.id.connect).performClick();
			peer = server.accept();
			waitFor(() -> log().contains("SYSTEM->Connected Server Successfully"));
			peer.getOutputStream().write(VOICE);
			waitForPlayed(VOICE);
		}
	}

	@Test
	public void talkStreamsMicrophoneToPeer() throws Exception {
		// Each read fills its slice with a running counter modulo 251, so byte i of the whole
		// stream equals i % 251 across read boundaries; for example, byte 251 wraps back to 0. The
		// 5 ms pause paces the recording loop.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int next;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (byte) (next++ % 251);
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the recording thread can still see it.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		start();
		peer = new Socket("127.0.0.1", 12353);
		waitFor(() -> log().contains("SOCKET START"));
		View talk = activity.findViewById(R.id.tic_toc);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// Pressing the talk view starts streaming; releasing it at 272 stops it. While talking,
		// the view is selected and notification 10001 is shown.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> log().contains("###START TALK###"));
		assertTrue(talk.isSelected());
		assertNotNull(shadowOf(nm).getNotification(10001));
		byte[] heard = new byte[1000];
		// readFully blocks until exactly 1000 bytes arrive, which must be the first recorded bytes
		// in order.
		new DataInputStream(peer.getInputStream()).readFully(heard);
		for (int i = 0; i < heard.length; i++) {
			assertEquals((byte) (i % 251), heard[i]);
		}

		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> log().contains("###STOP TALK###"));
		assertFalse(talk.isSelected());
		assertNull(shadowOf(nm).getNotification(10001));
	}

	@Test
	public void drawersToggleAndHelpOpensBrowser() {
		start();
		View left = drawer(R.id.help);
		View right = drawer(R.id.sw_screen);
		// Both drawers start hidden, and each press of their button flips visibility.
		assertEquals(View.GONE, left.getVisibility());
		activity.findViewById(R.id.btn_left).performClick();
		assertEquals(View.VISIBLE, left.getVisibility());
		activity.findViewById(R.id.btn_left).performClick();
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		activity.findViewById(R.id.btn_right).performClick();
		assertEquals(View.VISIBLE, right.getVisibility());
		activity.findViewById(R.id.btn_right).performClick();
		assertEquals(View.GONE, right.getVisibility());

		activity.findViewById(R.id.help).performClick();
		// The help widget must start a VIEW intent for the help page.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://talkapp.example/app/help", browser.getDataString());
	}

	@Test
	public void settingsSwitches() {
		start();
		// Each click on the screen switch flips whether the most recently created wake lock is
		// held.
		activity.findViewById(R.id.sw_screen).performClick();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		activity.findViewById(R.id.sw_screen).performClick();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// With the back switch turned on, a back press must leave the activity running.
		activity.findViewById(R.id.sw_back).performClick();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The first click turns the speaker off. After the music volume is lowered to 1, the
		// second click turns it on and raises music volume to its maximum.
		activity.findViewById(R.id.sw_speaker).performClick();
		assertFalse(audio.isSpeakerphoneOn());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		activity.findViewById(R.id.sw_speaker).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void exitFinishesAndFreesPort() throws Exception {
		start();
		ArrayList<View> exit = new ArrayList<>();
		// The exit control is found by its label text rather than by id.
		activity.getWindow().getDecorView().findViewsWithText(exit, activity.getString(R.string.exit), View.FIND_VIEWS_WITH_TEXT);
		exit.get(0).performClick();
		assertTrue(activity.isFinishing());
		waitForPortFree();
	}

	@Test
	public void rotateKeepsActivityAndDrawers() {
		start();
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric recreates the activity on a configuration change unless the activity handles
		// that change itself, so assertSame shows it was kept. The drawer and wake-lock checks
		// then confirm its views still respond.
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());

		activity.findViewById(R.id.btn_right).performClick();
		assertEquals(View.VISIBLE, drawer(R.id.sw_screen).getVisibility());
		activity.findViewById(R.id.sw_screen).performClick();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void sharedPanelStoresStrings() {
		start();
		// A one-key read and a group-plus-key read both return what was written. An unknown key in
		// a known group reads back as an empty string, not null.
		SharedPanel.Write("name", "alice");
		SharedPanel.Write("peers", "last", "127.0.0.1");
		assertEquals("alice", SharedPanel.Read("name"));
		assertEquals("127.0.0.1", SharedPanel.Read("peers", "last"));
		assertEquals("", SharedPanel.Read("peers", "unknown"));
	}

	@Test
	public void wifiApControlAnswersWhereThePlatformLacksACall() {
		// No activity is needed; the wrapper only uses the manager.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration config = new WifiConfiguration();
		wifi.setWifiApConfiguration(config);
		WifiApControl control = new WifiApControl(wifi);
		// Robolectric's WifiManager lacks at least one of the other two hidden methods, so support
		// is reported false and setWifiApEnabled answers false. getWifiApConfiguration is found,
		// and returns the configuration set above.
		assertFalse(WifiApControl.isApSupported());
		assertFalse(control.setWifiApEnabled(config, true));
		assertSame(config, control.getWifiApConfiguration());
	}
}
