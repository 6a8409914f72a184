/*
 * Runs one command at a time against a camera over a framed request and reply stream, and reports
 * the outcome through a Handler. sendCommand stores the code and starts a worker thread. run opens
 * a socket if it was given no streams, then lets execute turn the code into one or more exchanges
 * that fill the shared settings object. Each exchange writes a 4-byte header and a payload, then
 * reads a reply framed the same way. The running flag, guarded by this object's lock, stops a
 * second command from starting before the first has posted its message.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs one numbered command as camera frames on a worker thread and posts what 1 with the filled
 * CameraSettings, or what 65535 when the exchange fails.
 */
public class CameraCommand implements Runnable {
	Handler handler;
	WebcamInfo webcamInfo;
	DataOutputStream outStream;
	DataInputStream inStream;
	Socket socket;
	/**
	 * One object is reused by every command and posted as the message's obj. Fields set by earlier
	 * commands remain, and a receiver holding it sees later changes.
	 */
	CameraSettings settings = new CameraSettings();
	String fileName = "";
	int intParam = 0;
	int command = 0;
	boolean running = false;

	public CameraCommand(Handler handler, WebcamInfo webcamInfo, DataOutputStream outStream, DataInputStream inStream) {
		this.handler = handler;
		this.webcamInfo = webcamInfo;
		this.outStream = outStream;
		this.inStream = inStream;
	}

	// opens its own socket to host:port on the first command
	public CameraCommand(Handler handler, String deviceId, String host, int port) {
		this.handler = handler;
		webcamInfo = new WebcamInfo();
		webcamInfo.setUid(deviceId);
		webcamInfo.setIp(host);
		webcamInfo.setMediaPort(port);
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public void setIntParam(int value) {
		intParam = value;
	}

	/**
	 * Returns 0 when the command was started, 1 while another one is still waiting for its reply.
	 */
	public synchronized int sendCommand(int code) {
		// A busy call is refused rather than queued: the caller gets 1 and the code is dropped.
		if (running) {
			return 1;
		}
		// The flag is set under the lock before the thread starts, so two concurrent calls cannot
		// both pass the check.
		running = true;
		command = code;
		new Thread(this).start();
		return 0;
	}

	public void run() {
		// The failure message is the default. Only a completed execute replaces it with what 1.
		Message message = handler.obtainMessage(65535);
		try {
			// Streams given to the first constructor are used as they are. Otherwise a socket is
			// opened with a 5 s connect timeout, and because outStream is then non-null, later
			// commands reuse it.
			if (outStream == null) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(webcamInfo.getIp(), webcamInfo.getMediaPort()), 5000);
				outStream = new DataOutputStream(socket.getOutputStream());
				inStream = new DataInputStream(socket.getInputStream());
			}
			execute(command);
			message = handler.obtainMessage(1, settings);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// running is cleared before the message is sent, so a handler reacting to the reply can
		// start the next command at once.
		synchronized (this) {
			running = false;
		}
		message.sendToTarget();
	}

	void execute(int code) throws IOException {
		byte[] reply;
		switch (code) {
			case 256:
				settings.lockStatus = isOk(exchange(0xFF, 0x07, new byte[0]));
				break;
			case 768:
				String user = webcamInfo.getUser();
				String password = webcamInfo.getSecret();
				// The payload is a length-prefixed user followed by a length-prefixed password.
				// For example, user "ab" and password "123" give 7 bytes: 2,'a','b',3,'1','2','3'.
				byte[] auth = new byte[2 + user.length() + password.length()];
				auth[0] = (byte) user.length();
				System.arraycopy(user.getBytes("ASCII"), 0, auth, 1, user.length());
				auth[1 + user.length()] = (byte) password.length();
				System.arraycopy(password.getBytes("ASCII"), 0, auth, 2 + user.length(), password.length());
				settings.passwordStatus = isOk(exchange(0xFF, 0x03, auth));
				break;
			case 512:
				// Reply byte 0 is the status that isOk reads, and byte 1 carries the card status.
				settings.sdStatus = exchange(0, 0x12, new byte[0])[1];
				break;
			case 2048:
				settings.fileOpResult = isOk(exchange(0, 0xA2, fileName.getBytes("ASCII")));
				break;
			case 2304:
			case 2560:
				// The payload is the file name's bytes followed by one flag byte: 1 for 2304 and 0
				// for 2560. For example, "ABC" with 2304 gives 'A','B','C',1.
				byte[] protect = new byte[fileName.length() + 1];
				System.arraycopy(fileName.getBytes("ASCII"), 0, protect, 0, fileName.length());
				protect[fileName.length()] = (byte) (code == 2304 ? 1 : 0);
				settings.fileOpResult = isOk(exchange(0, 0xA3, protect));
				break;
			case 1280:
				settings.fileOpResult = isOk(exchange(0, 0x51, new byte[0]));
				break;
			case 1792:
				// intParam is sent as two big-endian bytes. For example, 300 goes out as
				// 0x01,0x2C.
				settings.fileOpResult = isOk(exchange(0, 0x55, new byte[]{(byte) (intParam >> 8), (byte) intParam}));
				break;
			case 1024:
			case 3328:
			case 3840:
			case 4096:
			case 4608:
			case 5120:
			case 5632:
			case 6144:
				// Only the low byte of intParam is sent, so 300 goes out as 0x2C. setterOpcode
				// picks the opcode for each code.
				settings.fileOpResult = isOk(exchange(0, setterOpcode(code), new byte[]{(byte) intParam}));
				break;
			// Reads every setting with one exchange per value, in this order. Any IOException
			// stops the rest, and run then posts 65535.
			case 32768:
				settings.sdStatus = exchange(0, 0x12, new byte[0])[1];
				reply = exchange(0, 0x15, new byte[0]);
				// The interval is a 16-bit big-endian value in reply bytes 1 and 2. For example,
				// 0x01,0x2C gives 300.
				settings.recordInterval = (reply[1] & 255) << 8 | (reply[2] & 255);
				settings.modeValue = exchange(0, 0x20, new byte[0])[1] & 255;
				settings.frequency = exchange(0, 0x1B, new byte[0])[1] & 255;
				settings.brightness = exchange(0, 0x1E, new byte[0])[1] & 255;
				settings.contrast = exchange(0, 0x1C, new byte[0])[1] & 255;
				settings.saturation = exchange(0, 0x1D, new byte[0])[1] & 255;
				settings.recordTime = exchange(0, 0x21, new byte[0])[1] & 255;
				reply = exchange(0, 0x27, new byte[0]);
				// The label is everything in the reply after the status byte.
				settings.label = new String(reply, 1, reply.length - 1, "ASCII");
				break;
			default:
				// An unknown code ends in the 65535 message from run.
				throw new IOException("unknown command " + code);
		}
	}

	/**
	 * Maps each setter command to its opcode. Any unlisted code falls through to 0x66, the same as
	 * 6144.
	 */
	static int setterOpcode(int code) {
		switch (code) {
			case 1024:
				return 0x65;
			case 3328:
				return 0x60;
			case 3840:
				return 0x5B;
			case 4096:
				return 0x5E;
			case 4608:
				return 0x5C;
			case 5120:
				return 0x5D;
			case 5632:
				return 0x61;
			case 6144:
			default:
				return 0x66;
		}
	}

	static int isOk(byte[] reply) {
		// Accepts a zero byte or the ASCII character '0' as success, and any other status gives 0.
		// An empty reply throws, which run turns into 65535.
		return (reply[0] == 0 || reply[0] == '0') ? 1 : 0;
	}

	// reply payload: its first byte is the status, 0 or '0' meaning OK
	byte[] exchange(int marker, int opcode, byte[] payload) throws IOException {
		// The header is the marker, the opcode, then the payload length as two big-endian bytes.
		// For example, a 3-byte payload with opcode 0xA2 starts 00 A2 00 03.
		byte[] request = new byte[4 + payload.length];
		request[0] = (byte) marker;
		request[1] = (byte) opcode;
		request[2] = (byte) (payload.length >> 8);
		request[3] = (byte) payload.length;
		System.arraycopy(payload, 0, request, 4, payload.length);
		outStream.write(request);
		outStream.flush();
		byte[] header = new byte[4];
		// readFully blocks until every byte has arrived and throws EOFException if the stream ends
		// first. Reply header bytes 0 and 1 are never checked.
		inStream.readFully(header);
		// The reply length comes from header bytes 2 and 3, so it ranges from 0 to 65535.
		byte[] reply = new byte[(header[2] & 255) << 8 | (header[3] & 255)];
		inStream.readFully(reply);
		return reply;
	}
}
