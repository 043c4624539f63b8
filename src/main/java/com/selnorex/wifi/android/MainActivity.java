/*
 * Runs a push-to-talk voice link over a plain TCP socket between two devices. Unless restored from
 * saved state, onCreate queues init, which listens on portNumber and accepts one peer, while the
 * Connect button dials the IP and port typed by the user instead. Either way the socket's streams
 * land in the shared input and output fields and ReadAudio starts playing whatever arrives.
 * Holding the talk button records raw 16-bit stereo PCM at 44100 Hz and writes it to output until
 * release, and a stream failure on either side calls reset, which closes the sockets and listens
 * again.
 */
package com.selnorex.wifi.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.android.padashihelper.network.ThreadPool.ConnectionThreadPool;
import com.applivewire.wokitoki.R;
import com.navdrawer.SimpleSideDrawer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class MainActivity extends Activity {
	/**
	 * Streams of whichever socket connected last, the accepted client or the dialled host; init
	 * and ConnectServer both overwrite them, and the sender and the player both use them.
	 */
	OutputStream output;
	InputStream input;
	ServerSocket serverSocket;
	Socket clientSocket;
	Socket hostSocket = null;
	EditText textArea;
	EditText textWrite;
	/**
	 * Set in onCreate and read by SharedPanel to reach SharedPreferences, so those helpers only
	 * work once an activity has been created.
	 */
	static Context context;
	/**
	 * Listen port for init, also shown on screen next to the local IP.
	 */
	int portNumber = 12353;
	/**
	 * Cleared when the activity is re-created from saved state, so a restore does not open a
	 * second server socket on the same port.
	 */
	Boolean IsCreateSocket;
	String responseLine;
	Button sndBtn;
	AudioTrack at;

	private static final int RECORDING_RATE = 44100;
	/**
	 * Minimum capture buffer in bytes for this rate and format; each chunk sent on the socket is
	 * exactly this size, and the recorder's own buffer is ten times it.
	 */
	private static int BUFFER_SIZE = AudioRecord.getMinBufferSize(RECORDING_RATE, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	private AudioRecord recorder = null;

	private boolean currentlySendingAudio = false;
	private Button sendAudioButton;
	private SimpleSideDrawer mNav;
	private boolean isBack;
	NotificationManager nm;
	PowerManager.WakeLock mWakeLock;

	private static final int CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	private static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int NOTIFICATION_ID = 10001;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		context = this;
		setContentView(R.layout.activity_main);
		textArea = findViewById(R.id.edt);
		textArea.setFocusable(false);
		textArea.setLinksClickable(true);
		textArea.setAutoLinkMask(Linkify.WEB_URLS);
		Linkify.addLinks(textArea, Linkify.WEB_URLS);

		textWrite = findViewById(R.id.edt_write);

		IsCreateSocket = true;
		if (icicle != null) {
			// onSaveInstanceState always stores false, so any restored instance skips init.
			IsCreateSocket = icicle.getBoolean("socket");
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created unheld; only the screen switch in setUpSetting acquires or releases it.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		if (IsCreateSocket)
			init();

		Intra();

	}

	/**
	 * Hides the splash layers after five seconds: a queued task sleeps, then hops to the UI thread
	 * to build the rest of the screen.
	 */
	private void Intra() {
		ConnectionThreadPool.getInstance().AddTask(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						SetupUi();
					}
				});
			}
		});
	}

	/**
	 * Also called from onConfigurationChanged, so each call builds a new drawer and sets fresh
	 * listeners on the same views.
	 */
	private void SetupUi() {
		findViewById(R.id.intra_img).setVisibility(View.GONE);
		findViewById(R.id.intra_lay).setVisibility(View.GONE);
		findViewById(R.id.intra_lay_bg).setVisibility(View.GONE);

		isBack = true;
		mNav = new SimpleSideDrawer(this);
		mNav.setLeftBehindContentView(R.layout.left_drawar);
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNav.toggleLeftDrawer();

			}
		});

		mNav.setRightBehindContentView(R.layout.right_drawar);
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNav.toggleRightDrawer();

			}
		});
		mNav.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				help();

			}
		});

		// isDo stays false while the talk button is held, so a repeated ACTION_DOWN cannot start a
		// second recording before ACTION_UP.
		isDo = true;
		isExit = false;
		// With no non-loopback IPv4 address, getLocalIPAddress returns null and getDottedDecimalIP
		// throws on its length, which leads into the access-point branch below.
		try {
			((TextView) findViewById(R.id.ip_port)).setText("IP " + getDottedDecimalIP(getLocalIPAddress()) + "  Port " + portNumber);
		} catch (Exception e1) {
			String info = "";
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiApControl aW = new WifiApControl(wifiManager);
			if (!WifiApControl.isApSupported()) {
				info = "Wifi-Direct not Supported";
			}
			if (!aW.isWifiApEnabled()) {
				info = "Enable Wifi-Direct ,Please Wait";
				// Turns the access point on and starts ShowIpThread, which replaces the info text
				// with the address once one exists.
				aW.setWifiApEnabled(aW.getWifiApConfiguration(), true);
				ShowIpThread(aW);
				textArea.append("\nSYSTEM-> Wifi Direct Disabled \n");
			}
			((TextView) findViewById(R.id.ip_port)).setText(info);
		}
		Button TicTocBtn = findViewById(R.id.tic_toc);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "finger.ttf");
		TicTocBtn.setTypeface(myTypeface);
		TicTocBtn.setOnTouchListener(new View.OnTouchListener() {
			// ################ TALK
			// Button################################
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					if (isDo) {
						setFlashLight(Color.BLUE);
						WriteAudio();
						v.setSelected(true);
					}
					isDo = false;
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					StopWriteAudio();
					v.setSelected(false);
					// nm is set by setFlashLight on press; cancelling removes the notification it
					// posted.
					nm.cancel(NOTIFICATION_ID);
					isDo = true;
				}

				// Returning false leaves the event unconsumed, so the button still gets its normal
				// press handling.
				return false;
			}
		});

		Button ConnectBtn = findViewById(R.id.connect);
		ConnectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// ConnectServer opens a blocking socket, so it is queued on the pool rather than
				// run in the click handler.
				ConnectionThreadPool.getInstance().AddTask(new Runnable() {

					@Override
					public void run() {

						ConnectServer();
					}
				});

			}
		});
		setUpSetting();
	}

	private void setUpSetting() {
		Switch swScreen = findViewById(R.id.sw_screen);
		swScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Acquire and release follow the switch state, so each release matches an
					// earlier acquire.
					mWakeLock.acquire();
				} else {
					mWakeLock.release();
				}

			}
		});

		Switch swBack = findViewById(R.id.sw_back);
		swBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// While this switch is on, onBackPressed ignores the back key.
					isBack = false;
				} else {
					isBack = true;
				}
			}
		});
		final AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Speaker on and music stream at full volume by default; turning the speaker switch on
		// only switches the speakerphone off.
		audiomanager.setSpeakerphoneOn(true);
		audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		Switch swSpeaker = findViewById(R.id.sw_speaker);
		swSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					audiomanager.setSpeakerphoneOn(true);
					audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				} else {
					audiomanager.setSpeakerphoneOn(false);
				}
			}
		});
	}

	/**
	 * A port field that is not a number throws NumberFormatException, a subclass of
	 * IllegalArgumentException, and is handled by the second catch; an out-of-range port lands
	 * there too.
	 */
	protected void ConnectServer() {
		Msg("Try Connect tServer ");

		String hostIP = ((EditText) findViewById(R.id.edt_ip)).getText().toString().trim();
		try {
			Integer SetPort = Integer.parseInt(((EditText) findViewById(R.id.edt_port)).getText().toString().trim());
			hostSocket = new Socket(hostIP, SetPort);
			// A timeout of 0 makes reads on this socket block with no time limit.
			hostSocket.setSoTimeout(0);
		} catch (UnknownHostException e) {
			Msg(" SYSTEM>>UNKONWN HOST " + hostIP + "\n");
			return;
		} catch (IOException | IllegalArgumentException e) {
			Msg(" SYSTEM>>Couldn't get I/O for the connection to HOST " + hostIP + "\n");
			return;
		}

		System.out.println("CONNECT888" );

		try {
			input = hostSocket.getInputStream();
			output = hostSocket.getOutputStream();
		} catch (IOException e) {
			System.out.println("SOCKET DISSCONECT");
			Msg("Error Connect Server");
			return;
		}
		Msg("Connected Server Successfully");
		// Playback starts as soon as the streams exist; sending waits for the talk button.
		ReadAudio();

	}

	// ##################### SAVED INSTATE

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		// Always false, so a re-created activity does not call init again.
		icicle.putBoolean("socket", false);
		super.onSaveInstanceState(icicle);

	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SetupUi();

	}

	// ###################### SHOW IP THREAD
	private void ShowIpThread(final WifiApControl aW) {
		ConnectionThreadPool.getInstance().AddTask(new Runnable() {

			@Override
			public void run() {
				// Spins until the access point reports enabled and an IPv4 address exists, then
				// waits five more seconds before showing the address.
				while (!aW.isWifiApEnabled() || getLocalIPAddress() == null) {

				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						((TextView) findViewById(R.id.ip_port)).setText("IP " + getDottedDecimalIP(getLocalIPAddress()) + "  Port " + portNumber);

					}
				});

			}
		});

	}

	// ######################## REGION SOCKET
	public void init() {
		// Each call listens anew and accepts exactly one peer; reset calls it again after a
		// failure to wait for the next connection.
		ConnectionThreadPool.getInstance().AddTask(new Runnable() {

			@Override
			public void run() {
				try {
					serverSocket = new ServerSocket(portNumber);
					serverSocket.setSoTimeout(0);

					Msg("CONNECTION READY");
					// Blocks the pool task until a peer connects.
					clientSocket = serverSocket.accept();
					clientSocket.setSoTimeout(0);

					output = clientSocket.getOutputStream();
					input = clientSocket.getInputStream();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							textArea.append(" \nSYSTEM-> SOCKET START \n");
						}
					});
					ReadAudio();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	public void Write(String str) {


	}

	/**
	 * Sets the flag first, then queues a task that replaces any existing recorder, starts
	 * capturing and loops while the flag holds, sending each buffer.
	 */
	public synchronized void WriteAudio() {

		currentlySendingAudio = true;
		ConnectionThreadPool.getInstance().AddTask(new Runnable() {

			@Override
			public void run() {
				// if we currently have a recorder, kill it..
				if (recorder != null) {
					recorder.stop();
					recorder.release();
					recorder = null;
					Msg("###SPACE CLREAD###");
				}

				// create a new recorder
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDING_RATE, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
						BUFFER_SIZE * 10);
				if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
					recorder.startRecording();

				Msg("###START TALK###");
				byte[] buffer = new byte[BUFFER_SIZE];
				try {
					// send the audio data each time it is recorded until the talk button is released
					while (currentlySendingAudio) {

						// The full BUFFER_SIZE bytes are written on each pass, matching the chunk
						// size the peer's ReadAudio reads into its 16000-byte buffer.
						recorder.read(buffer, 0, buffer.length);
						if (output != null)
							output.write(buffer, 0, buffer.length);
						if (output != null)
							output.flush();
						System.out.println(buffer.length);
					}
				} catch (Exception e) {
					// Any failure here, such as a write to a closed socket, drops the connection
					// and starts listening again.
					reset();
				}
			}
		});
	}

	/**
	 * Clearing the flag ends the sending loop at its next check; the recorder is stopped here too
	 * so the microphone is freed on release.
	 */
	public synchronized void StopWriteAudio() {
		currentlySendingAudio = false;
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
			Msg("###STOP TALK###");
		}

	}


	
	 public void Read() {
	 }
	 

	/**
	 * Builds a streaming AudioTrack with the same rate, channels and encoding as the sender, so
	 * received bytes play as they are, then queues a task that feeds it from input.
	 */
	public void ReadAudio() {
		int intSize = AudioTrack.getMinBufferSize(RECORDING_RATE, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);//44100
		at = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RECORDING_RATE, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);
		if (at != null) {
			at.play();
			// Play the track
		}
		ConnectionThreadPool.getInstance().AddTask(new Runnable() {

			@Override
			public void run() {
				try {
					byte[] byt = new byte[16000];
					int count;
					// play only the bytes actually received
					while ((count = input.read(byt)) != -1) {
							at.write(byt, 0, count);

					}

				} catch (IOException e) {
					reset();
				}

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWakeLock.isHeld())
			mWakeLock.release();

		// exit sets isExit before finish, so here cleanup and System.exit only run when the
		// activity is destroyed some other way.
		if (!isExit) {
			currentlySendingAudio = false;
			try {
				if (input != null) {
					input.close();
					input = null;
				}
				if (output != null) {
					output.close();
					output = null;
				}
				if (serverSocket != null) {
					serverSocket.close();
				}
				if (clientSocket != null) {
					clientSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (at != null) {
				at.stop();
				at.release();
			}
			System.exit(0);
		}

	}

	/**
	 * Returns the first valid, non-loopback, IPv4 address of the device.
	 * 
	 * @return Returns the first valid, non-loopback IPv4 address the device, or <code>null</code> if it does not have one.
	 */
	private byte[] getLocalIPAddress() {
		try {
			// Iterate Device's NetworkInterfaces...
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				// Iterate all IP address associated with each NetworkInterface
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					// Check it's loopback and then if its IPv4 address.
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
						// Found it! - return it..
						return inetAddress.getAddress();
					}
				}
			}
		} catch (SocketException | NullPointerException ex) {
			// Intentional fall through...
		}

		return null;
	}

	private String getDottedDecimalIP(byte[] ipAddr) {
		String ipAddrStr = "";
		for (int i = 0; i < ipAddr.length; i++) {
			if (i > 0) {
				ipAddrStr += ".";
			}
			ipAddrStr += ipAddr[i] & 0xFF;
		}
		return ipAddrStr;
	}

	private boolean isDo;
	boolean isExit;

	public void send(View v) {

	}

	/**
	 * Closes streams and sockets, stops the track, shuts down the pool and sets isExit before
	 * finish so onDestroy skips its own cleanup.
	 */
	public void exit(View v) {
		currentlySendingAudio = false;
		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (serverSocket != null) {
				serverSocket.close();
			}
			if (clientSocket != null) {
				clientSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (at != null) {
			at.stop();
			at.release();
		}
		ConnectionThreadPool.getInstance().ShutDown();
		isExit = true;
		finish();
	}

	public void help() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://talkapp.example/app/help"));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);

	}

	/**
	 * Synchronized so a failure seen by the sender and one seen by the player run one after the
	 * other.
	 */
	public synchronized void reset() {
		Msg("***RESET CONNECTION****");
		try {
			if (clientSocket != null)
				clientSocket.close();
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		init();
	}

	// ************************** general

	public void Msg(final String str) {
		// Posts to the UI thread, so any pool task can log to textArea.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				textArea.append("SYSTEM->" + str + "\n");
			}
		});
	}

	@Override
	public void onBackPressed() {
		// isBack is false while the back switch is on, which swallows the back key.
		if (isBack)
			super.onBackPressed();

	}

	// #########################3 notifaction
	@SuppressWarnings("deprecation")
	private void setFlashLight(int color) {
		// Kept in nm for the release handler; posts under NOTIFICATION_ID a notification with no
		// defaults that asks for the LED to blink 1000 ms on and 100 ms off.
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification();

		notif.defaults = 0;

		notif.ledARGB = Color.RED;
		notif.flags = Notification.FLAG_SHOW_LIGHTS;
		notif.ledOnMS = 1000;
		notif.ledOffMS = 100;
		nm.notify(NOTIFICATION_ID, notif);
	}
}
