/*
 * Encodes the player's pending command into a byte frame and sends it over the player's shared
 * socket stream or hands it to the P2P client. Any reply is turned into player state changes or
 * handler messages. CommandSender starts one thread per send, and each run reads commandParam and
 * related fields from the player at that moment. It picks a frame layout and a reply size, then,
 * for a non-P2P link, blocks on a fixed-length read of the reply. Replies whose first byte is -1
 * map to handler codes by their command byte, while other replies update recording, storage,
 * battery, version or setting fields; an exception ends the run and sets currentCommand to 192.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Builds one frame from the player's commandParam and sends it. For a nonzero replyLength it reads
 * a fixed-size reply and posts the result to messageHandler. Frames start with a marker byte (0 or
 * -1) and the command byte. Bytes 2 and 3 then hold the payload length after the 4-byte header,
 * for example 0 and 76 for an 80-byte frame.
 */
public class CommandThread extends Thread {

    /**
     * The sender whose player supplies every input field, stream and handler that run uses.
     */
    final CommandSender owner;

    /**
     * The outgoing frame. Each branch allocates it at its exact size, so Java's zero fill leaves
     * any payload bytes that are not written at 0.
     */
    byte[] buffer;

    /**
     * Bytes of reply to read after sending. A value of 0 means no read; the branches that write
     * and return on their own also set it to 0.
     */
    int replyLength;

    public CommandThread(final CommandSender owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A Looper is prepared for this worker thread but never run, so the toast below is shown
        // through the UI thread.
        Looper.prepare();
        try {
            // Exact commandParam values are tested before the isExtendedCommand, isSetCommand and
            // isSettingCommand checks, so these codes always take the plain layouts here, whatever
            // those checks would say about them.
            if (this.owner.player.commandParam == 18) {
                this.buffer = new byte[4];
                this.buffer[0] = 0;
                this.buffer[1] = 18;
                this.buffer[2] = 0;
                this.buffer[3] = 0;
                // Six bytes come back: a 4-byte header and two payload bytes. Index 5 carries the
                // status that the reply handling below tests.
                this.replyLength = 6;
            } else if (this.owner.player.commandParam == 37) {
                this.buffer = new byte[4];
                this.buffer[0] = 0;
                this.buffer[1] = 37;
                this.buffer[2] = 0;
                this.buffer[3] = 0;
                // Fourteen bytes match the battery reply checked below: a header whose length byte
                // is 10, then 10 payload bytes.
                this.replyLength = 14;
            } else if (this.owner.player.commandParam == 81) {
                this.buffer = new byte[4];
                this.buffer[0] = 0;
                this.buffer[1] = 81;
                this.buffer[2] = 0;
                this.buffer[3] = 0;
                this.replyLength = 5;
            } else if (this.owner.player.commandParam == 89) {
                this.buffer = new byte[4];
                this.buffer[0] = 0;
                this.buffer[1] = 89;
                this.buffer[2] = 0;
                this.buffer[3] = 0;
                this.replyLength = 5;
            } else if (this.owner.player.commandParam == 338) {
                this.buffer = new byte[5];
                this.buffer[0] = 0;
                this.buffer[1] = 82;
                this.buffer[2] = 0;
                this.buffer[3] = 1;
                this.buffer[4] = 1;
                this.replyLength = 5;
            } else if (this.owner.player.commandParam == 82) {
                this.buffer = new byte[5];
                this.buffer[0] = 0;
                this.buffer[1] = 82;
                this.buffer[2] = 0;
                this.buffer[3] = 1;
                this.buffer[4] = 0;
                this.replyLength = 5;
            } else if (this.owner.player.commandParam == 160) {
                this.buffer = new byte[4];
                this.buffer[0] = 0;
                // 160 does not fit a signed byte, so it is written as 160 - 256 = -96, the value
                // the reply handling matches.
                this.buffer[1] = -96;
                this.buffer[2] = 0;
                this.buffer[3] = 0;
                // Only the 4-byte header is read at first. Its length byte then sizes a second
                // read for the version text.
                this.replyLength = 4;
            } else if (this.owner.player.isExtendedCommand(this.owner.player.commandParam)) {
                // The low byte picks the subcommand; for example 275 & 0xff gives 19.
                final int command = this.owner.player.commandParam & 0xff;
                if (command == 18) {
                    int n;
                    // Fixed 80-byte frame: the header, an SSID field at offsets 4 to 35, a
                    // password field from 36, then flag bytes at 70 and 71.
                    this.buffer = new byte[80];
                    Arrays.fill(this.buffer, (byte) 0);
                    this.buffer[0] = -1;
                    this.buffer[1] = 18;
                    this.buffer[2] = 0;
                    this.buffer[3] = 76;
                    // A string of 32 chars or more is skipped and leaves its field all zero. Each
                    // char keeps only its low 8 bits, and a 31-char password ends at offset 66,
                    // before the flag bytes.
                    if (this.owner.player.wifiSsid.length() < 32) {
                        n = 0;
                        while (n < this.owner.player.wifiSsid.length()) {
                            this.buffer[n + 4] = (byte) this.owner.player.wifiSsid.charAt(n);
                            n++;
                        }
                    }
                    if (this.owner.player.wifiPassword.length() < 32) {
                        n = 0;
                        while (n < this.owner.player.wifiPassword.length()) {
                            this.buffer[n + 36] = (byte) this.owner.player.wifiPassword.charAt(n);
                            n++;
                        }
                    }
                    this.buffer[70] = -2;
                    if (this.owner.player.netLinkMode == 1) {
                        this.buffer[71] = 49;
                    } else {
                        this.buffer[71] = 48;
                    }
                    this.replyLength = 0;
                    // This subcommand writes straight to the socket stream and returns before the
                    // connectionType check. It never goes through the P2P client and posts 510
                    // without reading any reply.
                    Socket_Player.outputStream.write(this.buffer);
                    Socket_Player.outputStream.flush();
                    Message message = new Message();
                    message.what = 510;
                    this.owner.player.messageHandler.sendMessage(message);
                    return;
                } else if (command == 19) {
                    this.buffer = new byte[4];
                    this.buffer[0] = -1;
                    this.buffer[1] = 19;
                    this.buffer[2] = 0;
                    this.buffer[3] = 0;
                    // 168 is the 4-byte header plus 164 data bytes. The reply handling copies
                    // those 164 bytes into Socket_Player.responseBuffer.
                    this.replyLength = 168;
                } else if (command == 20) {
                    Message message;
                    this.buffer = new byte[168];
                    this.buffer[0] = -1;
                    this.buffer[1] = 20;
                    this.buffer[2] = 0;
                    // The length byte is 164, written as 164 - 256 = -92 because it exceeds the
                    // signed byte range.
                    this.buffer[3] = -92;
                    // Sends back the 164 bytes held in responseBuffer, which a reply to subcommand
                    // 19 fills in the handling below. Like subcommand 18, it writes directly,
                    // posts 515 and reads nothing.
                    System.arraycopy(Socket_Player.responseBuffer, 0, this.buffer, 4, 164);
                    this.replyLength = 0;
                    Socket_Player.outputStream.write(this.buffer);
                    Socket_Player.outputStream.flush();
                    message = new Message();
                    message.what = 515;
                    this.owner.player.messageHandler.sendMessage(message);
                    return;
                } else if (command == 25) {
                    this.buffer = new byte[4];
                    this.buffer[0] = -1;
                    this.buffer[1] = 25;
                    this.buffer[2] = 0;
                    this.buffer[3] = 0;
                    this.replyLength = 5;
                } else if (command == 26) {
                    this.buffer = new byte[6];
                    this.buffer[0] = -1;
                    this.buffer[1] = 26;
                    this.buffer[2] = 0;
                    this.buffer[3] = 2;
                    // The payload is sendFlag and then the low 8 bits of sendIndex, so for example
                    // 300 goes out as 44.
                    this.buffer[4] = this.owner.player.sendFlag;
                    this.buffer[5] = (byte) this.owner.player.sendIndex;
                    this.replyLength = 5;
                } else if (command == 27) {
                    int n;
                    // 125 bytes: the header, scanCount at 4, then ssidTemp at 5 to 24,
                    // passwordTemp at 25 to 44 and modeTemp at 45 to 124. A value at its limit of
                    // 20, 20 or 80 chars fills its field exactly.
                    this.buffer = new byte[125];
                    this.buffer[0] = -1;
                    this.buffer[1] = 27;
                    this.buffer[2] = 0;
                    this.buffer[3] = 121;
                    this.buffer[4] = (byte) this.owner.player.scanCount;
                    // Here the limits are inclusive, so a 20-char value fills its field with no
                    // trailing zero. A longer value leaves its field zero.
                    if (this.owner.player.ssidTemp.length() <= 20) {
                        n = 0;
                        while (n < this.owner.player.ssidTemp.length()) {
                            this.buffer[n + 5] = (byte) this.owner.player.ssidTemp.charAt(n);
                            n++;
                        }
                    }
                    if (this.owner.player.passwordTemp.length() <= 20) {
                        n = 0;
                        while (n < this.owner.player.passwordTemp.length()) {
                            this.buffer[n + 25] = (byte) this.owner.player.passwordTemp.charAt(n);
                            n++;
                        }
                    }
                    if (this.owner.player.modeTemp.length() <= 80) {
                        n = 0;
                        while (n < this.owner.player.modeTemp.length()) {
                            this.buffer[n + 45] = (byte) this.owner.player.modeTemp.charAt(n);
                            n++;
                        }
                    }
                    this.replyLength = 5;
                } else if (command == 3) {
                    int n;
                    // The frame is 11 bytes plus the password length, and byte 3 holds that size
                    // minus the header. For example, an 8-char password gives a 19-byte frame with
                    // byte 3 = 15.
                    this.buffer = new byte[(this.owner.player.cameraPassword.length() + 11)];
                    this.buffer[0] = -1;
                    this.buffer[1] = 3;
                    this.buffer[2] = 0;
                    this.buffer[3] = (byte) (this.buffer.length - 4);
                    // A length byte of 5 precedes five fixed bytes. Byte 10 then holds the length
                    // of the password that starts at offset 11.
                    this.buffer[4] = 5;
                    this.buffer[5] = 97;
                    this.buffer[6] = 100;
                    this.buffer[7] = 109;
                    this.buffer[8] = 105;
                    this.buffer[9] = 110;
                    this.buffer[10] = (byte) this.owner.player.cameraPassword.length();
                    n = 0;
                    while (n < this.owner.player.cameraPassword.length()) {
                        this.buffer[n + 11] = (byte) this.owner.player.cameraPassword.charAt(n);
                        n++;
                    }
                    this.replyLength = 5;
                } else if (command == 4) {
                    int n;
                    // Same layout as subcommand 3 except for the command byte, so the reply
                    // handling tells the two apart only by response[1].
                    this.buffer = new byte[(this.owner.player.cameraPassword.length() + 11)];
                    this.buffer[0] = -1;
                    this.buffer[1] = 4;
                    this.buffer[2] = 0;
                    this.buffer[3] = (byte) (this.buffer.length - 4);
                    this.buffer[4] = 5;
                    this.buffer[5] = 97;
                    this.buffer[6] = 100;
                    this.buffer[7] = 109;
                    this.buffer[8] = 105;
                    this.buffer[9] = 110;
                    this.buffer[10] = (byte) this.owner.player.cameraPassword.length();
                    n = 0;
                    while (n < this.owner.player.cameraPassword.length()) {
                        this.buffer[n + 11] = (byte) this.owner.player.cameraPassword.charAt(n);
                        n++;
                    }
                    this.replyLength = 5;
                } else if (command == 33) {
                    int n;
                    // 17 bytes = 4-byte header + a length byte and 5 chars + a length byte and 6
                    // chars, which matches the length byte of 13.
                    this.buffer = new byte[17];
                    this.buffer[0] = -1;
                    this.buffer[1] = 33;
                    this.buffer[2] = 0;
                    this.buffer[3] = 13;
                    // Two length-prefixed fields: the first 5 chars of deviceNumber, then the first
                    // 6 of personNumber. Shorter strings make charAt throw, and the catch then
                    // resets currentCommand.
                    this.buffer[4] = 5;
                    for (n = 0; n < 5; n++) {
                        this.buffer[n + 5] = (byte) this.owner.player.deviceNumber.charAt(n);
                    }
                    this.buffer[10] = 6;
                    for (n = 0; n < 6; n++) {
                        this.buffer[n + 11] = (byte) this.owner.player.personNumber.charAt(n);
                    }
                    this.replyLength = 5;
                }
            } else if (this.owner.player.isSetCommand(this.owner.player.commandParam)) {
                // 85 sends settingValue as two bytes, high byte first, so for example 300 becomes
                // 0x01, 0x2C.
                if (this.owner.player.commandParam == 85) {
                    this.buffer = new byte[6];
                    this.buffer[0] = 0;
                    this.buffer[1] = (byte) this.owner.player.commandParam;
                    this.buffer[2] = 0;
                    this.buffer[3] = 2;
                    this.buffer[4] = (byte) ((this.owner.player.settingValue & 0xff00) / 256);
                    this.buffer[5] = (byte) (this.owner.player.settingValue & 0xff);
                    this.replyLength = 5;
                } else {
                    if (this.owner.player.commandParam == 83) {
                        int month;
                        int day;
                        int year;
                        this.buffer = new byte[11];
                        this.buffer[0] = 0;
                        this.buffer[1] = 83;
                        this.buffer[2] = 0;
                        this.buffer[3] = 7;
                        Calendar date = Calendar.getInstance();
                        year = date.get(Calendar.YEAR);
                        month = date.get(Calendar.MONTH);
                        day = date.get(Calendar.DAY_OF_MONTH);
                        int hour = date.get(Calendar.HOUR_OF_DAY);
                        int minute = date.get(Calendar.MINUTE);
                        int second = date.get(Calendar.SECOND);
                        // The year goes low byte first at index 4 and high byte at index 5, the
                        // opposite order from command 85 above.
                        this.buffer[5] = (byte) ((year & 0xff00) >> 8 & 0xff);
                        this.buffer[4] = (byte) (year & 0xff);
                        // Calendar months count from 0, so 1 is added and January goes out as 1.
                        this.buffer[6] = (byte) ((month + 1) & 0xff);
                        this.buffer[7] = (byte) (day & 0xff);
                        this.buffer[8] = (byte) (hour & 0xff);
                        this.buffer[9] = (byte) (minute & 0xff);
                        this.buffer[10] = (byte) (second & 0xff);
                        this.replyLength = 5;
                    } else {
                        // Any other set command uses a 5-byte frame whose length byte is 1.
                        this.buffer = new byte[5];
                        this.buffer[0] = 0;
                        this.buffer[1] = (byte) this.owner.player.commandParam;
                        this.buffer[2] = 0;
                        this.buffer[3] = 1;
                        // Other set commands send only the low byte of settingValue.
                        this.buffer[4] = (byte) this.owner.player.settingValue;
                        this.replyLength = 5;
                    }
                }
            } else if (this.owner.player.isSettingCommand(this.owner.player.commandParam)) {
                // Queries carry no payload. For 21 and 22 one more reply byte is read than for
                // other settings, and the reply handling decodes a second value from it.
                this.buffer = new byte[4];
                this.buffer[0] = 0;
                this.buffer[1] = (byte) this.owner.player.commandParam;
                this.buffer[2] = 0;
                this.buffer[3] = 0;
                if (this.owner.player.commandParam == 21 || this.owner.player.commandParam == 22) {
                    this.replyLength = 7;
                } else {
                    this.replyLength = 6;
                }
            } else {
                // A code that no branch matches sends nothing and leaves currentCommand unchanged.
                return;
            }
            // Type 2 hands the frame, its size and the reply size to the video view's P2P client. No
            // reply is parsed here.
            if (this.owner.player.connectionType == 2) {
                this.owner.player.videoView.stunClient.enqueuePacket(this.buffer, this.buffer.length, this.replyLength);
            } else {
                // Direct link: the frame is sent, then any reply is read, both on the player's
                // static streams.
                Socket_Player.outputStream.write(this.buffer);
                Socket_Player.outputStream.flush();
                if (this.replyLength > 0) {
                    Message message;
                    // The reply array is exactly replyLength long, so the checks below can only
                    // index up to replyLength - 1.
                    final byte[] response = new byte[this.replyLength];
                    // readFully blocks until exactly replyLength bytes arrive. End of stream throws
                    // and lands in the catch.
                    Socket_Player.inputStream.readFully(response);
                    // A first byte of -1 marks a reply to an extended subcommand. The command byte
                    // at index 1 then picks the handler code.
                    if (response[0] == -1) {
                        if (response[1] == 18) {
                            message = new Message();
                            message.what = 510;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (response[1] == 19) {
                            // Copies the 164 data bytes after the header, the same range that
                            // subcommand 20 sends back.
                            System.arraycopy(response, 4, Socket_Player.responseBuffer, 0, 164);
                            message = new Message();
                            message.what = 514;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (response[1] == 25) {
                            message = new Message();
                            message.what = 516;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (response[1] == 26) {
                            // A reply to subcommand 26 posts no message and only resets
                            // currentCommand to 192.
                            this.owner.player.currentCommand = 192;
                        } else if (response[1] == 27) {
                            message = new Message();
                            message.what = 516;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (response[1] == 3) {
                            message = new Message();
                            message.what = 518;
                            // arg1 gets the signed status byte at index 4, so a byte of 0xFF
                            // arrives as -1.
                            message.arg1 = response[4];
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (response[1] == 4) {
                            message = new Message();
                            message.what = 519;
                            message.arg1 = response[4];
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (response[1] == 33) {
                            message = new Message();
                            message.what = 537;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else {
                            // Any other extended reply posts 238, the same code posted below for a
                            // status byte of 49 on the plain commands.
                            message = new Message();
                            message.what = 238;
                            this.owner.player.messageHandler.sendMessage(message);
                        }
                    } else {
                        int highByte;
                        // Reply to command 18: index 5 is a status. 1, 2 and 6 set recording; 3
                        // marks the card unavailable; 4 marks it full and shows a toast; 5 sets
                        // snapping; 0 clears all four flags. Other values go on to the later
                        // checks.
                        if (response[1] == 18 && (response[5] == 1 || response[5] == 2 || response[5] == 6)) {
                            this.owner.player.recordingStatus = true;
                            this.owner.player.sdCardFull = false;
                            this.owner.player.sdCardUnavailable = false;
                            this.owner.player.snapping = false;
                        } else if (response[1] == 37 && response[4] == 0 && response[3] == 10) {
                            Socket_Player.batteryLevel = response[5];
                            if (this.owner.player.sdCardUnavailable || this.owner.player.sdCardFull) {
                                Socket_Player.pictureCount = 0;
                                Socket_Player.secondsRemaining = 0;
                            } else {
                                Socket_Player.pictureCount = this.owner.player.readIntAt(response, 10);
                                Socket_Player.secondsRemaining = this.owner.player.readIntAt(response, 6);
                            }
                            this.owner.player.currentCommand = 192;
                        } else if (response[1] == 18 && response[5] == 3) {
                            this.owner.player.recordingStatus = false;
                            this.owner.player.sdCardFull = false;
                            this.owner.player.snapping = false;
                            this.owner.player.sdCardUnavailable = true;
                        } else if (response[1] == 18 && response[5] == 0) {
                            this.owner.player.recordingStatus = false;
                            this.owner.player.sdCardFull = false;
                            this.owner.player.snapping = false;
                            this.owner.player.sdCardUnavailable = false;
                        } else if (response[1] == 18 && response[5] == 4) {
                            this.owner.player.recordingStatus = false;
                            this.owner.player.sdCardFull = true;
                            this.owner.player.snapping = false;
                            this.owner.player.sdCardUnavailable = false;
                            this.owner.player.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(owner.player.getApplicationContext(), "sd card no space", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (response[1] == 18 && response[5] == 5) {
                            this.owner.player.recordingStatus = false;
                            this.owner.player.sdCardFull = false;
                            this.owner.player.snapping = true;
                            this.owner.player.sdCardUnavailable = false;
                        } else if (((response[1] == 81) || (response[1] == 89)) && ((response[4] == 48) || (response[4] == 0))) {
                            message = new Message();
                            message.what = 247;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (((response[1] == 81) || (response[1] == 89)) && ((response[4] == 49) || (response[4] == 1))) {
                            message = new Message();
                            message.what = 238;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (response[1] == 82 && ((response[4] == 48) || (response[4] == 0))) {
                            this.owner.player.recordConfirmed = true;
                            message = new Message();
                            message.what = 241;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (response[1] == 82 && response[4] == 49) {
                            message = new Message();
                            message.what = 238;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (response[1] == -96) {
                            // The version text follows the header; its length is in byte 3
                            final int infoLength = response[3] & 0xff;
                            final byte[] info = new byte[infoLength];
                            Socket_Player.inputStream.readFully(info);
                            // A 17-byte text drops its first byte, keeping 16 chars, and sets
                            // versionIndex to 1. Any other length is kept whole and sets
                            // versionIndex to 0.
                            if (infoLength == 17) {
                                final byte[] infoBuffer = new byte[(infoLength - 1)];
                                System.arraycopy(info, 1, infoBuffer, 0, infoLength - 1);
                                this.owner.player.firmwareVersion = new String(infoBuffer, "ASCII");
                                this.owner.player.logMessage(1, "ver:" + this.owner.player.firmwareVersion);
                                this.owner.player.versionIndex = 1;
                            } else {
                                this.owner.player.firmwareVersion = new String(info, "ASCII");
                                this.owner.player.versionIndex = 0;
                            }
                            message = new Message();
                            message.what = 509;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (this.owner.player.isSetCommand(response[1]) && ((response[4] == 48) || (response[4] == 0))) {
                            message = new Message();
                            message.what = 251;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (this.owner.player.isSetCommand(response[1]) && ((response[4] == 49) || (response[4] == 1))) {
                            message = new Message();
                            message.what = 238;
                            this.owner.player.messageHandler.sendMessage(message);
                        } else if (this.owner.player.isSettingCommand(response[1])) {
                            // On status 0, reply 21 forms a 16-bit value from bytes 5 and 6, high
                            // byte first (0x01, 0x2C gives 300), and 22 stores byte 5 as
                            // settingValue and byte 6 as motionEnable. Others take byte 5
                            // sign-extended, so 0xC8 gives -56. Status 49 stores byte 5 the same
                            // way and posts 508; other statuses do nothing.
                            if (response[4] == 0) {
                                message = new Message();
                                message.what = 252;
                                if (response[1] == 21) {
                                    highByte = response[5] & 0xff;
                                    this.owner.player.settingValue = highByte * 256;
                                    this.owner.player.settingValue += response[6] & 0xff;
                                } else if (response[1] == 22) {
                                    this.owner.player.settingValue = response[5] & 0xff;
                                    this.owner.player.motionEnable = response[6] & 0xff;
                                } else {
                                    this.owner.player.settingValue = response[5];
                                }
                                this.owner.player.messageHandler.sendMessage(message);
                            } else {
                                if (response[4] == 49) {
                                    message = new Message();
                                    message.what = 508;
                                    this.owner.player.settingValue = response[5];
                                    this.owner.player.messageHandler.sendMessage(message);
                                }
                            }
                        }
                    }
                    // This runs after either branch above, so a reply with command byte 18 and
                    // byte 4 equal to 0 also posts 244 on top of whatever the chain already did.
                    if (response[1] == 18 && response[4] == 0) {
                        message = new Message();
                        message.what = 244;
                        this.owner.player.messageHandler.sendMessage(message);
                    }
                }
            }
        } catch (final Exception e) {
            // Any exception from building, sending or parsing ends the run here. currentCommand is
            // reset to 192 and no further message is posted.
            this.owner.player.currentCommand = 192;
            e.printStackTrace();
        }
    }
}
