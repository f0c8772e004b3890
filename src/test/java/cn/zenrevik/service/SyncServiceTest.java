/*
 * Drives the service end to end over TCP: each test starts it with the START broadcast, sends one
 * request framed as a two-byte opcode, a four-byte body length and the body, and reads until the
 * service closes, expecting a status byte and the job's reply. The service is stopped after each
 * test unless the test did so itself.
 */
package cn.zenrevik.service;

import static cn.zenrevik.proto.WireFormatTest.fileBody;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import cn.zenrevik.SyncHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Each job through the running service: START broadcast, receiver, SyncService, port 10086. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	private ServiceController<SyncService> service;

	@Before
	public void start() {
		service = SyncHost.start();
	}

	@After
	public void stop() {
		if (service != null) {
			SyncHost.stop(service);
		}
	}

	private static Socket connect() throws Exception {
		// Refusals are retried every 100 ms while the service may not be listening yet; the 51st
		// refusal is rethrown.
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", SyncContext.DEFAULT_SERVER_PORT);
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Sends one request and returns all that comes back before the service closes. */
	private static byte[] call(int op, byte[] body) throws Exception {
		try (Socket socket = connect()) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// DataOutputStream writes big-endian, the order in which IOUtils reads the opcode and
			// length.
			out.writeShort(op);
			out.writeInt(body.length);
			out.write(body);
			out.flush();
			return readAll(socket.getInputStream());
		}
	}

	private static byte[] reply(int status, byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Status is one byte: 0 for success, 128 for the failures these tests provoke.
		out.write(status);
		for (byte[] part : parts) {
			out.write(part);
		}
		return out.toByteArray();
	}

	private static byte[] utf8(String text) throws Exception {
		return text.getBytes("utf-8");
	}

	private static byte[] ints(int... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int value : values) {
			out.writeInt(value);
		}
		return bytes.toByteArray();
	}

	@Test
	public void echoSendsTheTextBack() throws Exception {
		// Non-ASCII text checks that the body comes back byte for byte.
		assertArrayEquals(reply(0, utf8("héllo, 世界")), call(1, utf8("héllo, 世界")));
	}

	@Test
	public void checkReportsInstalledAppAndItsVersion() throws Exception {
		// This body gets flag 1 and the four-byte int 1; an empty one gets flag 0 and nothing
		// more.
		assertArrayEquals(reply(0, new byte[] {1}, ints(1)), call(2, utf8("Zenrevik Sync__cn.zenrevik")));
		assertArrayEquals(reply(0, new byte[] {0}), call(2, new byte[0]));
	}

	@Test
	public void optionReportsStorageAndDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the shadow's block size, 1000 total blocks give 4000 and 400 available blocks give
		// 1600; 2400 is their difference, and the 700 free blocks do not show.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 700, 400);
		assertArrayEquals(reply(0, new byte[] {0}, ints(4000, 1600, 2400),
				utf8(Build.MANUFACTURER + "__" + Build.DEVICE)), call(3, new byte[0]));
	}

	@Test
	public void queryCountsCopiesOfASong() throws Exception {
		File music = new File(SyncContext.musicFilePath);
		music.mkdirs();
		// Only a.mp3 and a(1).mp3 count: ab.mp3, aa.mp3 and a.wma differ in base name or
		// extension.
		for (String name : new String[] {"a.mp3", "a(1).mp3", "ab.mp3", "aa.mp3", "a.wma"}) {
			new File(music, name).createNewFile();
		}
		assertArrayEquals(reply(0, new byte[] {2}), call(4, utf8("a.mp3")));
		// A numbered name is matched on its base, so a(3).mp3 counts the same two files.
		assertArrayEquals(reply(0, new byte[] {2}), call(4, utf8("a(3).mp3")));
	}

	@Test
	public void syncUploadsIntoTheFlaggedFolder() throws Exception {
		byte[] song = new byte[10000];
		Arrays.fill(song, 5000, 10000, (byte) 7);
		assertArrayEquals(reply(0), call(5, fileBody("song.mp3", 0, song)));
		assertArrayEquals(song, Files.readAllBytes(new File(SyncContext.musicFilePath, "song.mp3").toPath()));

		// Flag 1 sends the file to the lyrics folder instead of the music folder.
		assertArrayEquals(reply(0), call(5, fileBody("song.lrc", 1, utf8("[00:01]歌"))));
		assertArrayEquals(utf8("[00:01]歌"),
				Files.readAllBytes(new File(SyncContext.lyricsPath, "song.lrc").toPath()));

		// A name climbing out of the music folder is refused, and nothing lands in its parent.
		assertArrayEquals(reply(128, utf8("invalid file name")), call(5, fileBody("../x.mp3", 0, song)));
		assertFalse(new File(new File(SyncContext.musicFilePath).getParentFile(), "x.mp3").exists());

		// a folder in the way of the upload: the file cannot land, and the peer is told so
		new File(SyncContext.musicFilePath, "album.mp3/cover").mkdirs();
		// The file cannot be renamed onto the non-empty folder of the same name, and the reply
		// says so.
		assertArrayEquals(reply(128, utf8("rename failed for album.mp3")), call(5, fileBody("album.mp3", 0, song)));
	}

	@Test
	public void exitAndAnEmptyConnectionGetNoReply() throws Exception {
		// Opcode 0, and a connection closed before any header, both end with the service closing
		// without a status byte.
		assertArrayEquals(new byte[0], call(0, new byte[0]));
		try (Socket socket = connect()) {
			socket.shutdownOutput();
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void stopBroadcastClosesThePort() throws Exception {
		connect().close();
		SyncHost.stop(service);
		service = null;
		// the JDK may still take a connection while a closed server socket's accept winds down
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", SyncContext.DEFAULT_SERVER_PORT).close();
			} catch (ConnectException expected) {
				break;
			}
			if (i == 20) {
				fail("the port is still open");
			}
			Thread.sleep(100);
		}

		// a service that could not listen, the port being taken, stops all the same
		try (ServerSocket taken = new ServerSocket(SyncContext.DEFAULT_SERVER_PORT)) {
			// Start and stop must both return without throwing while this socket holds the port.
			SyncHost.stop(SyncHost.start());
		}
	}

	@Test
	public void stopWhileARequestComesInEndsItsHandlerCleanly() throws Exception {
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions escaping any thread, the service's included, are collected instead of
		// printed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try (final Socket socket = connect()) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeShort(1);
			// Declares ten bytes but sends three, so the handler is left waiting for seven more
			// when STOP arrives.
			out.writeInt(10);
			out.write(utf8("abc"));
			out.flush();
			Thread.sleep(500);
			// the peer closes once the service has shut its side of the connection
			Thread peer = new Thread(() -> {
				try {
					readAll(socket.getInputStream());
					socket.close();
				} catch (Exception e) {
					crashes.add(e);
				}
			});
			peer.start();
			SyncHost.stop(service);
			service = null;
			// Joins the peer, then waits so a handler thread failing late still reports into
			// crashes.
			peer.join();
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		// An empty ArrayList equals an empty CopyOnWriteArrayList under List.equals, and a failure
		// shows the crashes.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void bindHandsTheRunningService() {
		SyncService running = service.get();
		// The binder hands out the very instance the controller created.
		assertSame(running, ((SyncService.LocalBinder) running.onBind(new Intent())).getService());
	}
}
