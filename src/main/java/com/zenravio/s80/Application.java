/*
 * Hosts a game engine inside an Android activity and answers the engine's native calls with
 * device, network, audio and platform data. The engine calls invokeFunction, which switches on the
 * hash code of the function name and fills the returned Variant. Commands from the platform side
 * arrive through putAction and are queued, then replayed in beforeFrameProcess. Two worker threads
 * run alongside: HttpNotifier sends queued URLs one at a time, and AudioRecorder captures 16-bit
 * mono microphone PCM and saves it ADPCM-encoded to a file. Lifecycle callbacks are forwarded to
 * the Platform as named actions, and onDestroy stops both workers.
 */
package com.zenravio.s80;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaManager;
import adapter.AdaResource;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import common.BlendState;
import common.LinkedDeque;
import common.ObjectList;

import engine.Settings;
import engine.detail.Variant;

import extend.DataStore;

import game.AdpcmEncoder;
import game.GameApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.UUID;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplication implements Actionable {

	/**
	 * putAction and beforeFrameProcess share this queue, and both lock on it.
	 */
	private LinkedDeque queue = new LinkedDeque();

	private Platform platform;
	private GameApp gameManager;
	private AudioRecorder recorder;
	public HttpNotifier notifier;

	/**
	 * Any Variant that is not an array gives null, so doAction then receives null arguments.
	 */
	private Object[] toObjects(Variant v) {
		// type 5 holds an array
		if (v.getType() != 5)
			return null;
		ObjectList array = v.getArray();
		Object[] objs = new Object[array.size()];
		for (int i = 0; i < array.size(); i++)
			objs[i] = ((Variant) array.get(i)).toString();
		return objs;
	}

	/**
	 * Every element must be a String, or the cast throws ClassCastException.
	 */
	private Variant toValue(Object[] objs) {
		ObjectList list = new ObjectList();
		for (int i = 0; i < objs.length; i++) {
			list.add(new Variant((String) objs[i]));
		}
		return new Variant(list);
	}

	/**
	 * Returns 0 when no network is connected, 1 for a mobile link and 2 for Wi-Fi; any other
	 * connected kind also gives 0.
	 */
	public int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		int type = 0;
		if (network != null && network.isConnected()) {
			String type_name = network.getTypeName();
			type = 0;
			if (type_name.equalsIgnoreCase("MOBILE"))
				type = 1;
			if (type_name.equalsIgnoreCase("WIFI"))
				type = 2;
		}
		return type;
	}

	/**
	 * Starts at 0 and is read back through invokeFunction; onFatalError sets it to 2.
	 */
	public static int status;

	/**
	 * All arguments are ignored; a fatal error only records status 2.
	 */
	protected void onFatalError(int error_code, String error_text,
			boolean can_restart, String rms_path) {
		status = 2;
	}

	/**
	 * args[0] names the command, and unknown names are ignored.
	 */
	public void handleCommand(Object[] args) {
		String command = (String) args[0];

		if (command.equals("InitializeConfig")) {
			// After the name, entries come in triples of key, type and value. For example,
			// "Volume","Number","80" stores the int 80 under Volume. A type other than the three
			// listed is skipped.
			for (int i = 1; i < args.length; i += 3) {
				String key = (String) args[i + 0];
				String type = (String) args[i + 1];
				String value = (String) args[i + 2];
				if (type.equals("Boolean")) {
					Settings.putBoolean(key, Boolean.parseBoolean(value));
				} else if (type.equals("Number")) {
					// A value that is not an integer, such as "1.5", makes parseInt throw
					// NumberFormatException, which leaves this loop and propagates out of
					// beforeFrameProcess.
					Settings.putInt(key, Integer.parseInt(value));
				} else if (type.equals("String")) {
					Settings.putString(key, value);
				}
			}
		} else if (command.equals("RestartGame")) {
			gameManager.restart();
		} else if (command.equals("ExitGame")) {
			gameManager.exitApplication();
		}

	}

	/**
	 * Keeps a random UUID in DataStore, paired with an MD5 of the UUID plus the serial and
	 * telephony ID. The stored id is therefore returned only while that hash still matches this
	 * device.
	 */
	public String getUniqueId() {
		String deviceId = Build.SERIAL + getDeviceId2();
		try {
			// With no stored record, a fresh UUID is generated, stored with its hash and returned.
			if (!DataStore.selectData("uniqueid")) {
				String uid = UUID.randomUUID().toString();
				DataStore.putValue("md5",
						new Variant(new String(BlendState.md5(uid + deviceId))));
				DataStore.putValue("uid", new Variant(uid));
				DataStore.saveData();
				return uid;
			}
			DataStore.loadData();
			String md5 = DataStore.getValue("md5").getString();
			String uid = DataStore.getValue("uid").getString();
			String md5_2 = BlendState.md5(uid + deviceId);
			// On a mismatch the record is deleted, so the recursive call takes the fresh-record
			// path. Any exception yields the empty string.
			if (!md5_2.equals(md5)) {
				DataStore.deleteData();
				return getUniqueId();
			}
			return uid;
		} catch (Exception ex) {
		}
		return "";
	}

	@Override
	public void beforeFrameProcess() {
		// Commands run in arrival order while the lock is held, so putAction blocks until the
		// drain finishes.
		synchronized (queue) {
			while (queue.size() > 0)
				handleCommand((Object[]) queue.removeFirst());
		}
	}

	/**
	 * A missing service, a refused permission or an ID shorter than 15 characters all end in the
	 * fifteen-zero fallback. The throw only routes the short case into that catch.
	 */
	public String getDeviceId2() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			if (deviceId == null || deviceId.length() < 15)
				throw new RuntimeException();
			return deviceId;
		} catch (Exception ex) {
		}
		return "000000000000000";
	}

	/**
	 * Colons become hyphens; any failure, including a null address, returns the all-zero
	 * hyphenated form.
	 */
	public String getMacAddress2() {
		try {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String mac = info.getMacAddress();
			return mac.replaceAll(":", "-");
		} catch (Exception ex) {
		}
		return "00-00-00-00-00-00";
	}

	/**
	 * Reads cpu0's maximum frequency in kHz and divides it to get MHz. A result of 1300 or more
	 * gives 1 and one under 1100 gives 0. In between, for example 1200000 giving 1200, the result
	 * is 1 only on API 14 or later. Any failure returns 1.
	 */
	public int getCpuLevel() {
		try {
			InputStream inputStream = null;
			ProcessBuilder builder;
			builder = new ProcessBuilder(new String[] { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" });
			inputStream = builder.start().getInputStream();
			byte[] buf = new byte[24];
			String text = "";
			while (inputStream.read(buf) != -1)
				text += new String(buf);
			inputStream.close();
			// trim strips the newline and the zero bytes left in the unfilled part of buf.
			int f = Integer.parseInt(text.trim()) / 1000;
			if (f >= 1300)
				return 1;
			if (f < 1100)
				return 0;
			return android.os.Build.VERSION.SDK_INT >= 14 ? 1 : 0;
		} catch (Exception ex) {
		}
		return 1;
	}

	@Override
	protected void exitConfirm() {
		// When AppWillCheckExit is set, the platform receives an Exit action instead of the
		// inherited exit handling.
		if (Settings.getBoolean("AppWillCheckExit")) {
			platform.doAction("Exit", null);
		} else
			super.exitConfirm();
	}

	@Override
	public AdaManager getAdaManager(AdaContext ctx) {
		Settings.putInt("Quality", getCpuLevel());
		Settings.putInt("OS", 1);
		return gameManager = new GameApp(this, ctx);
	}

	@Override
	public void initMoudle() {
		platform = new Platform(this, this);
		notifier = new HttpNotifier();
	}

	class HttpNotifier implements Runnable {
		private LinkedList<String> urls;
		private boolean running;
		private Thread thread;

		public HttpNotifier() {
			urls = new LinkedList<String>();
			running = true;
			thread = new Thread(this);
			thread.start();
		}

		private void notifyUrl(String url) {
			System.out.println("notify url " + url);
			AdaDownloader.httpNotify(url);
			System.out.println("notify ok");
		}

		/**
		 * Wakes a waiting worker, which then sees running cleared and exits; any URLs still queued
		 * are dropped.
		 */
		public void stop() {
			running = false;
			synchronized (urls) {
				urls.notify();
			}
		}

		public void enqueue(String url) {
			synchronized (urls) {
				urls.addLast(url);
				urls.notify();
			}
		}

		@Override
		public void run() {
			System.out.println("httpNotify start");
			while (running) {
				String url = null;
				try {
					synchronized (urls) {
						if (urls.size() > 0) {
							url = urls.removeFirst();
						} else
							urls.wait();
					}
				} catch (Exception ex) {
				}
				if (url != null)
					notifyUrl(url);
			}
			System.out.println("httpNotify stop");
		}
	}

	class AudioRecorder implements Runnable {
		private int audioSource = MediaRecorder.AudioSource.MIC;
		private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		private int sampleRate = 11025;
		/**
		 * This is 30 seconds of audio at 11025 * 16 / 8 = 22050 bytes per second, which gives
		 * 661500 bytes.
		 */
		private int maxBytes = 30 * ((sampleRate * 16) / 8);
		private boolean running, recording;
		private AudioRecord audioRecord;
		private ByteArrayOutputStream pcmBuffer;
		private int bufferSize;
		private byte[] readBuffer;
		private String filePath;
		private Thread thread;
		private float volume;

		public AudioRecorder() {
			running = true;
			// Twice the platform minimum, used both as the AudioRecord buffer and as the size of
			// each read.
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
					audioFormat) * 2;
			pcmBuffer = new ByteArrayOutputStream(maxBytes);
			readBuffer = new byte[bufferSize];
			thread = new Thread(this);
			thread.start();
		}

		private void readChunk() throws Exception {
			synchronized (this) {
				// Not recording, the thread sleeps until start2 or stop notifies. Returning lets
				// run() recheck running; running is read under the lock, so a stop() that came
				// first is not waited for.
				if (!recording) {
					if (running)
						this.wait();
					return;
				}
				int n = audioRecord.read(readBuffer, 0, readBuffer.length);
				// A read that would bring the buffer to maxBytes is discarded, so the buffer stays
				// under that size until stopAndSave.
				if (pcmBuffer.size() + n >= maxBytes)
					return;
				// A read of zero or a negative error code ends the recording and lets go of the
				// microphone, since stopAndSave then returns before its release.
				if (n < 1) {
					recording = false;
					audioRecord.release();
					return;
				}
				pcmBuffer.write(readBuffer, 0, n);
			}
		}

		public int getLevel() {
			// Little-endian PCM value of the first two bytes of the last read, e.g. 0x34, 0x12
			// gives 4660.
			int r = readBuffer[1] & 0xFF;
			r <<= 8;
			r |= readBuffer[0] & 0xFF;
			return r;
		}

		/**
		 * Returns false and clears filePath if the AudioRecord cannot be created or started.
		 */
		public boolean start2(String path, float _volume) {
			// Under the reader's lock, so a read in progress ends before its recorder is released.
			try {
				synchronized (this) {
					if (audioRecord != null) {
						audioRecord.release();
					}
					audioRecord = new AudioRecord(audioSource, sampleRate,
							channelConfig, audioFormat, bufferSize);
					audioRecord.startRecording();
					pcmBuffer.reset();
					filePath = path;
					volume = _volume;
				}
			} catch (Exception ex) {
				filePath = null;
				return false;
			}
			// recording is set only after the new recorder has started; notify wakes the thread
			// waiting in readChunk.
			synchronized (this) {
				recording = true;
				notify();
			}
			return true;
		}

		/**
		 * recording is cleared first so readChunk stops reading, and the lock waits for any read
		 * in progress. The whole PCM buffer is then encoded at the given volume and written to
		 * filePath. The finally block releases the recorder even when encoding or writing fails.
		 */
		public boolean stopAndSave() {
			if (!recording || filePath == null)
				return false;
			recording = false;
			try {
				synchronized (this) {
					byte[] adpcmBuffer;
					adpcmBuffer = new AdpcmEncoder().encode(
							pcmBuffer.toByteArray(), sampleRate, volume);
					AdaResource.setFileContent(filePath, adpcmBuffer, false);
				}
			} catch (Exception ex) {
				return false;
			} finally {
				audioRecord.release();
				audioRecord = null;
				filePath = null;
			}
			return true;
		}

		/**
		 * run calls stopAndSave after its loop ends, so joining here waits until an active
		 * recording has been saved.
		 */
		public void stop() {
			running = false;
			try {
				synchronized (this) {
					notify();
				}
				thread.join();
			} catch (Exception ex) {
			}
		}

		@Override
		public void run() {
			System.out.println("Recording start");
			while (running) {
				try {
					readChunk();
				} catch (Exception ex) {
				}
			}
			stopAndSave();
			System.out.println("Recording stop");
		}
	}

	// functions are dispatched by the hash code of their name
	@Override
	public boolean invokeFunction(String name, Object params, Object returnValue) {
		// params is a Variant array and returnValue is the Variant to fill. The method returns
		// false when the hash matches no case.
		Variant[] args = (Variant[]) params;
		Variant ret = (Variant) returnValue;
		switch (name.hashCode()) {
		case 491580797:
			ret.setString(getUniqueId());
			return true;
		case -1257113030:
			ret.setNumber(getCpuLevel());
			return true;
		case -1626702538:
			ret.setNumber(platform.getState());
			return true;
		case -65120089:
			platform.doAction(args[0].getString(), toObjects(args[1]));
			return true;
		case -542156326:
			ret.assign(toValue(platform.getResult()));
			return true;
		case -672117178:
			if (recorder == null)
				recorder = new AudioRecorder();
			// The recorder is created on the first start. The second argument is a percentage, so
			// 80 becomes a volume of 0.8f.
			ret.setBoolean(recorder.start2(args[0].getString(),
					args[1].getInt() * 0.01f));
			return true;
		case -1990370973:
			notifier.enqueue(args[0].getString());
			return true;
		case 1716809025:
			// The level and stop cases handle a null recorder, returning 0 and false before any
			// recording has started.
			ret.setNumber(recorder != null ? recorder.getLevel() : 0);
			return true;
		case 44414001:
			ret.setNumber(5);
			return true;
		case -849777381:
			ret.setString("");
			return true;
		case -1972506140:
			ret.setBoolean(recorder != null && recorder.stopAndSave());
			return true;
		case 2142093539:
			ret.setString(getResources().getConfiguration().locale
					.getLanguage());
			return true;
		case 2054217684:
			onFatalError(args[0].getInt(), args[1].getString(),
					args[2].getBoolean(), args[3].getString());
			return true;
		case 472058909:
			ret.setString(getDeviceId2());
			return true;
		case -2031559549:
			ret.setNumber(getNetworkType());
			return true;
		case 1958493066:
			ret.setString(getMacAddress2());
			return true;
		case 1482933689:
			ret.setNumber(status);
			return true;
		}
		return false;
	}

	@Override
	public void putAction(Object[] args) {
		// Commands are queued instead of run here, and beforeFrameProcess replays them on the
		// engine's frame loop.
		synchronized (queue) {
			queue.addLast(args);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the request code, the result code and the Intent as a three-element array.
		if (platform != null)
			platform.doAction("Result", new Object[] { requestCode, resultCode,
					data });
	}

	@Override
	public void onDestroy() {
		// Destroy is sent first. The notifier is then stopped and the recorder joined, which saves
		// any active recording, before the activity is torn down.
		if (platform != null)
			platform.doAction("Destroy", null);
		if (notifier != null) {
			notifier.stop();
			notifier = null;
		}
		if (recorder != null) {
			recorder.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Like the other lifecycle forwarders below, this calls super first and then sends the
		// event name to the platform.
		super.onNewIntent(intent);
		if (platform != null)
			platform.doAction("Intent", new Object[] { intent });
	}

	@Override
	public void onPause() {
		super.onPause();
		if (platform != null)
			platform.doAction("Pause", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (platform != null)
			platform.doAction("Resume", null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (platform != null)
			platform.doAction("Start", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (platform != null)
			platform.doAction("Stop", null);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (platform != null)
			platform.doAction("Restart", null);
	}
}
