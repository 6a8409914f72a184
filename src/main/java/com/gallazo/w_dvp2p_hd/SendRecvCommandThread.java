/*
 * Does one request and reply with the device on its own thread. nextStep on the shared playback
 * picks one of four fixed command frames and the length of its reply. The frame is written to the
 * static output stream and exactly that many bytes are read back. A status reply (second byte
 * 0x12) sets the recording, noSpace, noSdCard and snapping flags. Snapshot and record replies
 * become handler messages. Any exception, including a failed read, resets curStep to 192.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Message;
import android.util.Log;
import android.widget.Toast;

/**
 * Sends one command chosen by nextStep, reads a reply of fixed length and updates the
 * playback flags.
 */
public class SendRecvCommandThread extends Thread {

	/**
	 * The only route to the shared playback flags, streams and handler.
	 */
	final TransferTaskStarter launcher;
	
	public SendRecvCommandThread(TransferTaskStarter starter){
		launcher = starter;
	}
	
	public void run() {
		Log.d(launcher.playback.tag,"SendRecvSTKCommand.run");
		// Every sending branch sets this to 5 or 6. It stays 0 only on the early-return path.
		int replySize = 0;

		byte[] bufSend;
		byte[] bufRecv;

		try {

			Log.d(
					launcher.playback.tag,
					"m_bNoSDCard ="
							+ Boolean.toString(launcher.playback.noSdCard)
							+ ",m_bNoSpace ="
							+ Boolean.toString(launcher.playback.noSpace));

			// send data
			if (launcher.playback.nextStep == 194) {
				Log.d(launcher.playback.tag,
						"fill bufSend, CMD_REMOTE_STATUS");
				// send data
				replySize = 6;
				// The status request is a 4-byte frame, and its reply is 6 bytes, so byte 5 can
				// carry the state.
				bufSend = new byte[4];
				bufSend[0] = 0x0;
				bufSend[1] = 0x12;
				bufSend[2] = 0x0;
				bufSend[3] = 0x0;
			} else if (launcher.playback.nextStep == 197) {
				Log.d(launcher.playback.tag,
						"fill bufSend, CMD_SNAPSHOT");
				// send data
				replySize = 5;
				bufSend = new byte[4];
				bufSend[0] = 0x0;
				bufSend[1] = 0x51;
				bufSend[2] = 0x0;
				bufSend[3] = 0x0;
			} else if (launcher.playback.nextStep == 198) {
				Log.d(launcher.playback.tag,
						"fill bufSend, CMD_REC_START");
				// send data
				replySize = 5;
				// Start and stop share command byte 0x52 and a 5-byte frame. Only the last byte
				// differs: 1 to start, 0 to stop.
				bufSend = new byte[5];
				bufSend[0] = 0x0;
				bufSend[1] = 0x52;
				bufSend[2] = 0x0;
				bufSend[3] = 0x1;
				bufSend[4] = 0x1;
			} else if (launcher.playback.nextStep == 199) {
				Log.d(launcher.playback.tag,
						"fill bufSend, CMD_REC_STOP");
				// send data
				replySize = 5;
				bufSend = new byte[5];
				bufSend[0] = 0x0;
				bufSend[1] = 0x52;
				bufSend[2] = 0x0;
				bufSend[3] = 0x1;
				bufSend[4] = 0x0;
			} else {
				// Any other nextStep sends nothing and reads nothing.
				return;
			}

			for (int m = 0; m < bufSend.length; m++) {
				Log.d(launcher.playback.tag,
						"bufSend222[" + m + "] = "
								+ Integer.toHexString(bufSend[m]));

			}
			RTSP_AV_Playback.outputStream.write(bufSend);
			RTSP_AV_Playback.outputStream.flush();
			Log.i("2222d", "sent id");
			// This is always true here, because each branch that reaches the write has set a
			// positive size.
			if (replySize > 0) {
				bufRecv = new byte[replySize];
				// Blocks until replySize bytes arrive. An early end of stream throws into the
				// catch, which resets curStep.
				RTSP_AV_Playback.inputStream.readFully(bufRecv);

				if (replySize == 6) {
					Log.i("2222d", "rec=" + bufRecv[5]);
				}
				for (int m = 0; m < replySize; m++) {
					Log.d(launcher.playback.tag,
							"bufRecv[" + m + "] = "
									+ Integer.toHexString(bufRecv[m]));
				}

				// For a status reply the state byte at index 5 decides. 1, 2 or 6 mean recording,
				// 3 no SD card, 0 idle, 4 no space and 5 snapping. Each branch writes all four
				// flags, so a flag left over from an earlier reply is cleared. A 5-byte reply
				// whose second byte is 0x12 makes bufRecv[5] throw, which ends in the catch.
				if ((bufRecv[1] == 0x12)
						&& ((bufRecv[5] == 1) || (bufRecv[5] == 2) || (bufRecv[5] == 6))) {
					launcher.playback.recording = true;
					launcher.playback.noSpace = false;
					launcher.playback.noSdCard = false;
					launcher.playback.snapping = false;
					Log.i(launcher.playback.tag,
							"0x12, " + bufRecv[5]);
				} else if ((bufRecv[1] == 0x12)&&(bufRecv[5] == 3)) {
					Log.i(launcher.playback.tag,
							"0x12, " + "0x3" + " ,noSD");
					launcher.playback.recording = false;
					launcher.playback.noSpace = false;
					launcher.playback.snapping = false;
					launcher.playback.noSdCard = true;				
				} else if ((bufRecv[1] == 0x12)&&(bufRecv[5] == 0)){
					Log.i(launcher.playback.tag,
							"0x12, " + "0x0" + ", idle");
					launcher.playback.recording = false;
					launcher.playback.noSpace = false;
					launcher.playback.snapping = false;
					launcher.playback.noSdCard = false;					
				} else if((bufRecv[1] == 0x12)&&(bufRecv[5] == 4)){
					Log.i(launcher.playback.tag,
							"0x12, " + "0x4" + ", noSpace");
					launcher.playback.recording = false;
					launcher.playback.noSpace = true;
					launcher.playback.snapping = false;
					launcher.playback.noSdCard = false;
					// a toast needs a running Looper, so it is shown from the UI thread
					launcher.playback.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(launcher.playback.getApplicationContext(),
									"sd card no space",
									Toast.LENGTH_LONG).show();
						}
					});
				} else if ((bufRecv[1] == 0x12)&&(bufRecv[5] == 5)){
					Log.i(launcher.playback.tag,
							"0x12, " + "0x4" + ", Snapping");
					launcher.playback.recording = false;
					launcher.playback.noSpace = false;
					launcher.playback.snapping = true;
					launcher.playback.noSdCard = false;
				} else if ((bufRecv[1] == 0x51) && (bufRecv[4] == 0x30)) {
					Log.i(launcher.playback.tag,
							"0x51, " + "0x30, snapshot success");
					Message message = new Message();
					message.what = 247;
					launcher.playback.handler.sendMessage(message);
					
				} else if ((bufRecv[1] == 0x51) && (bufRecv[4] == 0x31)) {
					Message message = new Message();
					message.what = 238;
					launcher.playback.handler.sendMessage(message);
				} else if ((bufRecv[1] == 0x52) && (bufRecv[4] == 0x30)) {
					Log.d(launcher.playback.tag, "send stop/start rec cmd success, m_bRecording ="
							+ launcher.playback.recording);
					launcher.playback.notifyRecordState = true;
					Message message = new Message();
					message.what = 241;
					launcher.playback.handler.sendMessage(message);
				} else if ((bufRecv[1] == 0x52) && (bufRecv[4] == 0x31)) {
					Log.d(launcher.playback.tag, "send stop/start rec cmd failed" );
					Message message = new Message();
					message.what = 238;
					launcher.playback.handler.sendMessage(message);
				}

				// This check stands apart from the chain above. A status reply with byte 4 equal
				// to 0 posts 244 as well as updating the flags.
				if ((bufRecv[1] == 0x12) && (bufRecv[4] == 0)) {
					Message message = new Message();
					message.what = 244;
					launcher.playback.handler.sendMessage(message);
				}

			}
			Log.d(launcher.playback.tag,"SendRecvSTKCOmmand close");

		} catch (Exception e) {
			Log.e("dsds11", "SendRecvSTKCommand failed");
			// The click listeners act only when curStep is 192 or 194, so this reset lets them
			// accept clicks again.
			launcher.playback.curStep = 192;
			e.printStackTrace();
		}
	}
	
}
