/*
 * Exercises the STUN client's peer find, relay live view, sound playback, password failure and
 * packet handling against CameraStandIn and StunServerStandIn on 127.0.0.1. Each test starts the
 * server and registers the camera under both its remark and DEFAULT_KEY. It then drives StunClient
 * directly or through Socket_Player or AboutActivity, and polls with await, which also runs the
 * main looper so Handler messages land in messages. setUp's system properties point the server and
 * host lookups at loopback. Clients are stopped with stopAll or stopFind so their sockets and
 * threads do not outlive the test.
 */
package com.gallazo.stun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.gallazo.w_dvp2p_hd.AboutActivity;
import com.gallazo.w_dvp2p_hd.Frame;
import com.gallazo.w_dvp2p_hd.FrameQueue;
import com.gallazo.w_dvp2p_hd.R;
import com.gallazo.w_dvp2p_hd.Socket_Player;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.CameraStandIn;
import standin.StunServerStandIn;

/** The P2P features of com.gallazo.stun against the camera and STUN/relay stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class StunP2pTest {
	static final String DEFAULT_KEY = "123456789ABCDEF0"; // StunClient's key when it is given none (AboutActivity)
	final CameraStandIn camera = new CameraStandIn("127.0.0.1", 0, -1);
	final StunServerStandIn server = new StunServerStandIn();
	/**
	 * Each Handler message is stored as "what obj", so assertions compare plain strings such as
	 * "24579 null"; the list tolerates reads while the looper adds.
	 */
	final List<String> messages = new CopyOnWriteArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			messages.add(m.what + " " + m.obj);
		}
	};

	@Before
	public void setUp() throws Exception {
		System.setProperty("stun.server", "127.0.0.1");
		System.setProperty("stun.host", "127.0.0.1");
		camera.start();
	}

	@After
	public void tearDown() {
		server.stop();
		camera.stop();
	}

	/**
	 * Registers two names for the same camera TCP port: the camera's remark, used by the player
	 * and find tests, and DEFAULT_KEY, which a client given no id looks up.
	 */
	void startServer(StunServerStandIn s) throws Exception {
		s.start();
		s.register(camera.getRemark(), "127.0.0.1", camera.getTcpPort());
		s.register(DEFAULT_KEY, "127.0.0.1", camera.getTcpPort());
	}

	/**
	 * Polls for up to 20 seconds. Each round idles the main looper so posted Handler messages run,
	 * then sleeps 50 ms; once the deadline passes, the assertion fails the test with "timed out".
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void findMarksRegisteredCameraOnlineAndUnknownOffline() throws Exception {
		startServer(server);
		StunClient client = new StunClient(handler);
		client.addId(camera.getRemark());
		client.addId("XXUNKNOWN00000000001");
		// Expected: 24834 with the server's key for the registered camera, 24578 for the unknown
		// id, then 24579 when the round ends. The unknown id is reported as its characters 2
		// through 17, "UNKNOWN000000000".
		client.startFind(1);
		await(() -> messages.contains("24579 null"));
		client.stopFind();
		assertArrayEquals(new String[] {"127.0.0.1", "127.0.0.1"}, client.getServer()); // List1's SERVERLIST
		assertEquals(Arrays.asList("24834 " + StunServerStandIn.key(camera.getRemark()), "24578 UNKNOWN000000000", "24579 null"), messages);

		messages.clear();
		client.findPort = 61889; // above 32767, so held as a negative short
		// 61889 - 65536 gives -3647, and the same camera must still be found in this second round.
		client.addId(camera.getRemark());
		client.startFind(1);
		await(() -> messages.contains("24579 null"));
		client.stopFind();
		assertEquals(Arrays.asList("24834 " + StunServerStandIn.key(camera.getRemark()), "24579 null"), messages);
	}

	/**
	 * Opens the live view in nettype 0 with the camera's remark as P2P id and the given password;
	 * setup() runs create through resume, which starts the connection.
	 */
	Socket_Player startPlayer(String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Socket_Player.class)
				.putExtra("nettype", 0).putExtra("stkp2pid", camera.getRemark()).putExtra("stkp2ppass", password);
		return Robolectric.buildActivity(Socket_Player.class, intent).setup().get();
	}

	@Test
	public void liveViewThroughRelayShowsFramesAndCarriesCommands() throws Exception {
		startServer(server);
		Socket_Player player = startPlayer(camera.getPassword());
		StunClient client = player.videoView.stunClient;
		// Waits until the queue's head frame starts with bytes 0xFF 0xD8; videoLock is held so the
		// frame is not swapped out while it is read.
		await(() -> {
			synchronized (client.videoLock) {
				Frame f = player.videoView.videoQueue.peekFrame();
				return f != null && (f.data[0] & 0xFF) == 0xFF && (f.data[1] & 0xFF) == 0xD8;
			}
		});
		// The same state the sound test waits for before it sends media.
		assertEquals(23, client.state);
		// 129 starts the status polls; the 0xA0 reply comes back through the relay to handleResponse
		await(() -> camera.getFirmwareVersion().equals(player.firmwareVersion));
		client.stopAll();
	}

	@Test
	public void aSoundFrameInOneChunkIsPlayedWhileTwoOthersAreIncomplete() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			startServer(server);
			StunClient client = startPlayer(camera.getPassword()).videoView.stunClient;
			await(() -> client.state == 23);
			byte[] sound = new byte[640];
			Arrays.fill(sound, (byte) 0x5A);
			try (DatagramSocket out = new DatagramSocket()) {
				// the first chunks of two frames of 2000 bytes, then a whole frame of 640 bytes
				for (int frameNo = 1000; frameNo <= 1002; frameNo++) {
					// Only get(0), the first packet, is sent per frame. The 2000-byte bodies span
					// more packets, so frames 1000 and 1001 never complete, while frame 1002
					// carries a 652-byte unit (12 + 640) that must still be played.
					byte[] d = StunServerStandIn.mediaPackets(0x700A, client.transactionId, unit(6, frameNo == 1002 ? sound : new byte[2000]), frameNo).get(0);
					out.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), client.socket.getLocalPort()));
				}
			}
			// ISO-8859-1 maps each byte to one char, so contains() here is a byte-sequence search
			// over everything written to the track.
			String mark = new String(sound, StandardCharsets.ISO_8859_1);
			await(() -> {
				synchronized (played) {
					return new String(played.toByteArray(), StandardCharsets.ISO_8859_1).contains(mark);
				}
			});
			client.stopAll();
		} finally {
			// The listener is registered on ShadowAudioTrack itself, so it is removed in finally
			// even when the test fails.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void wrongPasswordGives518FailureAndClosesPlayer() throws Exception {
		startServer(server);
		Socket_Player player = startPlayer("wrong");
		// The player finishes on its own; afterwards its sessionState is 3 and the client is back
		// at state 0.
		await(player::isFinishing);
		assertEquals(3, player.sessionState);
		assertEquals(0, player.videoView.stunClient.state);
		player.videoView.stunClient.stopAll();
	}

	@Test
	public void aboutP2pTestShowsFrame() throws Exception {
		// With the relay off, the About screen's P2P test must still show a frame; its image is
		// expected to be 320 pixels wide.
		server.setRelay(false);
		startServer(server);
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		ImageView view = about.get().findViewById(R.id.P2PTestView1);
		await(() -> view.getDrawable() != null);
		assertEquals(320, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		about.destroy();
	}

	static byte[] receive(DatagramSocket s, DatagramPacket p) throws Exception {
		// setData resets the length to the full 1500-byte buffer; without it, the next receive
		// would be cut to the previous datagram's length. copyOf then trims the result to what
		// arrived.
		p.setData(new byte[1500]);
		s.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	static String hex(byte[] b, int from, int to) {
		StringBuilder sb = new StringBuilder();
		// Two lowercase hex digits per byte, from inclusive, to exclusive.
		for (int i = from; i < to; i++) sb.append(String.format("%02x", b[i]));
		return sb.toString();
	}

	@Test
	public void bindLookupAndPunchAreBuiltAndParsed() throws Exception {
		StunServerStandIn answers = new StunServerStandIn("127.0.0.1", 0);
		startServer(answers);
		try (DatagramSocket fake = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3478))) {
			fake.setSoTimeout(10000);
			StunClient client = new StunClient(handler);
			client.source = new FrameQueue();
			client.start2();
			DatagramPacket p = new DatagramPacket(new byte[0], 0);
			byte[] bind = receive(fake, p);
			assertEquals("00010008", hex(bind, 0, 4));
			assertEquals("0003000400000000", hex(bind, 20, 28));
			byte[] reply = answers.answer(bind, (InetSocketAddress) p.getSocketAddress());
			fake.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));

			byte[] lookup = receive(fake, p);
			// 42 bytes = the 20-byte header plus 22 more: 4 bytes before the key, the 16-byte key
			// and 2 trailing bytes.
			assertEquals(42, lookup.length);
			// The lookup carries bytes 4 to 20 of the bind request over unchanged.
			assertArrayEquals(Arrays.copyOfRange(bind, 4, 20), Arrays.copyOfRange(lookup, 4, 20));
			assertEquals("20010016", hex(lookup, 0, 4));
			assertEquals("60020012" + hex(DEFAULT_KEY.getBytes(), 0, 16) + "0004", hex(lookup, 20, 42));
			// Learned from the bind reply before the lookup was sent.
			assertEquals(8888, client.mappedEndpoint.port);
			assertEquals(0x7f000001, client.mappedEndpoint.address);
			reply = answers.answer(lookup, (InetSocketAddress) p.getSocketAddress());
			fake.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));

			byte[] punch = receive(fake, p);
			assertEquals(50, punch.length);
			// 50 bytes = 20 + 30. After the key come 0x22b8 = 8888 and 0x7f000001, the mapped
			// endpoint the client learned from the bind reply.
			assertEquals("6003001a" + hex(DEFAULT_KEY.getBytes(), 0, 16) + "00040001" + "22b8" + "7f000001", hex(punch, 20, 50));
			int relayPort = answers.getEndpointPort(DEFAULT_KEY);
			// The port is held as a signed short, so it is masked with 0xFFFF before it is
			// compared with the int port.
			assertEquals(relayPort, client.peerEndpoint.port & 0xFFFF);
			reply = answers.answer(punch, (InetSocketAddress) p.getSocketAddress());
			fake.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			await(() -> (client.relayEndpoint.port & 0xFFFF) == relayPort && client.state >= 21 && messages.contains("24834 null"));
			client.stopAll();
		} finally {
			answers.stop();
		}
	}

	/** A camera media unit: 12-byte header (byte 1 the kind, 5 video or 6 sound; bytes 8-11 the length), then the data. */
	static byte[] unit(int kind, byte[] data) {
		byte[] unit = new byte[12 + data.length];
		unit[0] = (byte) 0xFF;
		unit[1] = (byte) kind;
		unit[3] = 8;
		// The body length goes into bytes 8 to 11 through ByteUtil.intToBytes.
		System.arraycopy(ByteUtil.intToBytes(data.length), 0, unit, 8, 4);
		System.arraycopy(data, 0, unit, 12, data.length);
		return unit;
	}

	@Test
	public void mediaChunksAreReassembledIntoOneFrame() throws Exception {
		StunClient client = new StunClient(handler);
		client.source = new FrameQueue();
		client.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		new Random().nextBytes(client.transactionId);
		// Setting state 23 directly lets ReceiveThread accept media without the bind, lookup and
		// punch exchange.
		client.state = 23;
		ReceiveThread thread = new ReceiveThread(client);
		thread.start();
		byte[] jpeg = new byte[3000];
		new Random().nextBytes(jpeg);
		jpeg[0] = (byte) 0xFF;
		jpeg[1] = (byte) 0xD8;
		byte[] unit = unit(5, jpeg);
		List<byte[]> packets = StunServerStandIn.mediaPackets(0x7009, client.transactionId, unit, 7);
		// Reversed, so the last chunk arrives first and reassembly must follow chunk positions
		// rather than arrival order.
		Collections.reverse(packets);
		// Frame 8 with an all-zero txid goes out first and must be dropped, or a second frame
		// would reach the queue.
		packets.add(0, StunServerStandIn.mediaPackets(0x7009, new byte[16], unit, 8).get(0)); // another session's txid
		try (DatagramSocket out = new DatagramSocket()) {
			for (byte[] d : packets) out.send(new DatagramPacket(d, d.length, client.socket.getLocalSocketAddress()));
		}
		await(() -> client.source.size() > 0);
		// Gives any stray frame time to arrive before the queue size is checked as exactly 1.
		Thread.sleep(200);
		assertEquals(1, client.source.size());
		assertArrayEquals(jpeg, client.source.peekFrame().data);
		// Closing the socket unblocks the pending receive, so join can return.
		thread.stopReceiving();
		client.socket.close();
		thread.join();
	}
}
