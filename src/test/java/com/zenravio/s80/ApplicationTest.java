/*
 * Boots GameApplication under Robolectric and checks the game shell's behaviour. It covers
 * commands queued from other threads and applied by the frame thread, restart and exit, painting
 * without a fatal status, relaunch in the same process, and a script error raising the fatal
 * status. It also covers device identifiers, network type and MAC, microphone recording to a file,
 * and the URL notifier. Each test boots its own activity, and the After method takes the latest
 * one through pause, stop and destroy.
 */
package com.zenravio.s80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaContext;
import adapter.AdaResource;
import adapter.Host;

import android.Manifest;
import android.content.Context;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sdk.agent.GameApplication;
import com.sun.net.httpserver.HttpServer;

import engine.ResourceChecker;
import engine.ScriptAssembler;
import engine.Settings;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	/**
	 * Holds the most recently booted activity, the one that close tears down.
	 */
	private ActivityController<GameApplication> controller;
	private GameApplication app;

	private void boot() {
		controller = Robolectric.buildActivity(GameApplication.class).setup();
		app = controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	@Test
	public void commandsFromOtherThreadsRunOnTheFrameThread() throws Exception {
		boot();
		// OS and Quality are filled at boot, Quality from the app's CPU level.
		assertEquals(1, Settings.getInt("OS"));
		assertEquals(app.getCpuLevel(), Settings.getInt("Quality"));
		// Each command is a name followed by name, type and value triples; it is queued from a
		// thread other than the frame thread.
		Thread sdk = new Thread(() -> app.putAction(new Object[] { "InitializeConfig", "Agent", "Number", "7",
				"AppWillCheckExit", "Boolean", "true", "UploadKey", "String", "key" }));
		sdk.start();
		sdk.join();
		// Two frames give the frame thread time to take the queued command and apply it.
		assertTrue(Host.runFrames(2));
		assertEquals(7, Settings.getInt("Agent"));
		assertTrue(Settings.getBoolean("AppWillCheckExit"));
		assertEquals("key", Settings.getString("UploadKey"));

		app.putAction(new Object[] { "RestartGame" });
		// Two restarts are queued back to back, and afterwards only one resource checker is
		// counted.
		app.putAction(new Object[] { "RestartGame" });
		assertTrue(Host.runFrames(2));
		assertEquals(1, ResourceChecker.getTotalCount());
		// A restart resets AppWillCheckExit and UploadKey but keeps Agent at 7.
		assertFalse(Settings.getBoolean("AppWillCheckExit"));
		assertEquals("", Settings.getString("UploadKey"));
		assertEquals(7, Settings.getInt("Agent"));

		app.putAction(new Object[] { "ExitGame" });
		// 200 ms of looper time lets the exit command finish the activity.
		Host.idle(200);
		assertTrue(app.isFinishing());
	}

	@Test
	public void theStartPaintsItsFramesWithoutAFatalError() throws Exception {
		// status is static, so it is reset to 0 before boot to keep an earlier test's value out of
		// the check.
		Application.status = 0;
		boot();
		AdaContext view = Host.view(app);
		Host.showSurface(view, 1280, 720);
		assertTrue(Host.runFrames(3));
		assertEquals(0, Application.status);
		view.surfaceDestroyed(view.getHolder());
	}

	@Test
	public void aRelaunchInTheSameProcessRunsOnlyItsOwnScenes() throws Exception {
		boot();
		assertTrue(Host.runFrames(2));
		// The first launch is destroyed by hand; close later destroys the second one.
		controller.pause().stop().destroy();
		boot();
		assertTrue(Host.runFrames(2));
		assertEquals(1, ResourceChecker.getTotalCount());
		assertEquals(1, ResourceChecker.getActiveCount());
	}

	@Test
	public void anEngineErrorOnTheFrameThreadReportsTheFatalStatus() throws Exception {
		// A start.cs in the update folder calls a native that does not exist; running it on the
		// frame thread sets status to 2.
		String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/update/";
		new java.io.File(dir).mkdirs();
		// assemble returns compiled files keyed by name, and start.cs is the only one.
		java.nio.file.Files.write(new java.io.File(dir + "start.cs").toPath(), ScriptAssembler.assemble(
				"file start.cs\nfunc Main_0\n    call NoSuchNative_0\n    pop\n    ret\nend\n").get("start.cs"));
		Application.status = 0;
		boot();
		assertTrue(Host.runFrames(2));
		assertEquals(2, Application.status);
	}

	@Test
	public void theUniqueIdIsKeptUntilTheDeviceChanges() {
		boot();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		assertEquals("356938035643809", app.getDeviceId2());
		String id = app.getUniqueId();
		// The id has 36 characters and stays the same across calls while the device id is
		// unchanged.
		assertEquals(36, id.length());
		assertEquals(id, app.getUniqueId());
		shadowOf(tm).setDeviceId("490154203237518");
		// A new device id gives a new unique id.
		assertNotEquals(id, app.getUniqueId());
	}

	@Test
	public void networkAndMacComeFromTheDevice() {
		boot();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set by reflection because the shadow's factory leaves it unset.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(mobile);
		// A connected mobile network reports type 1.
		assertEquals(1, app.getNetworkType());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf(wifi).setConnectionInfo(info);
		// The MAC is returned with dashes in place of colons.
		assertEquals("0a-1b-2c-3d-4e-5f", app.getMacAddress2());
	}

	@Test
	public void aRecordingReportsItsLevelAndIsSavedAsAdpcm() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every 16-bit little-endian sample is 0x1234, so the level read back is 0x1234.
				for (int i = 0; i + 1 < size; i += 2) {
					data[offset + i] = 0x34;
					data[offset + i + 1] = 0x12;
				}
				return size;
			}
		});
		boot();
		Application.AudioRecorder recorder = ((Application) app).new AudioRecorder();
		assertTrue(recorder.start2("voice.wav", 1f));
		Host.idle(100);
		assertEquals(0x1234, recorder.getLevel());
		assertTrue(recorder.stopAndSave());
		recorder.stop();
		InputStream saved = AdaResource.getFileContent("voice.wav");
		byte[] head = new byte[6];
		saved.read(head);
		saved.close();
		// Bytes 4 and 5 of the saved file hold the first sample, 0x34 0x12, after a four-byte
		// header.
		assertArrayEquals(new byte[] { 0, 0, 0x2B, 0x11, 0x34, 0x12 }, head);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void aRestartWaitsForTheReadInProgressAndAFailedReadFreesTheMic() throws Exception {
		// reading signals that a read is blocked in progress; go releases it.
		CountDownLatch reading = new CountDownLatch(1), go = new CountDownLatch(1);
		byte[] sample = { 0x34, 0x12 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// The values are captured before blocking, so the read in progress returns the old
				// sample 0x1234 even after the test changes the array.
				byte lo = sample[0], hi = sample[1];
				reading.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				for (int i = 0; i + 1 < size; i += 2) {
					data[offset + i] = lo;
					data[offset + i + 1] = hi;
				}
				// A zero low byte makes the read return ERROR, which the last part of the test
				// uses.
				return lo == 0 ? AudioRecord.ERROR : size;
			}
		});
		boot();
		Application.AudioRecorder recorder = ((Application) app).new AudioRecorder();
		assertTrue(recorder.start2("old.wav", 1f));
		reading.await();
		sample[0] = 0x78;
		sample[1] = 0x56;
		Thread restart = new Thread(() -> recorder.start2("new.wav", 1f));
		restart.start();
		// 200 ms lets the restart reach the point where it waits on the blocked read before go
		// releases it.
		Thread.sleep(200);
		go.countDown();
		restart.join();
		Host.idle(100);
		assertTrue(recorder.stopAndSave());
		InputStream saved = AdaResource.getFileContent("new.wav");
		byte[] head = new byte[6];
		saved.read(head);
		saved.close();
		// The new file starts with 0x5678, so no sample from the read that was blocked before the
		// restart went into it.
		assertArrayEquals(new byte[] { 0x78, 0x56 }, new byte[] { head[4], head[5] });

		// Every read now fails, so saving fails and the recorder releases the microphone, leaving
		// it uninitialized.
		sample[0] = 0;
		assertTrue(recorder.start2("new.wav", 1f));
		Host.idle(100);
		assertFalse(recorder.stopAndSave());
		AudioRecord mic = ReflectionHelpers.getField(recorder, "audioRecord");
		assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.getState());
		recorder.stop();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void theNotifierSendsEachQueuedUrl() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<String>();
		// Binding to port 0 on loopback picks a free port for the local HTTP server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen.add(exchange.getRequestURI().toString());
			// Status 204 with length -1 sends no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			boot();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			app.notifier.enqueue(base + "/login?id=1");
			app.notifier.enqueue(base + "/level?n=2");
			// Polls for up to 200 times 25 ms, five seconds, until both requests arrive; the list
			// must show them in the order they were queued.
			for (int i = 0; i < 200 && seen.size() < 2; i++)
				Thread.sleep(25);
			assertEquals(List.of("/login?id=1", "/level?n=2"), seen);
		} finally {
			server.stop(0);
		}
	}
}
