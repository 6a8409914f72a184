/*
 * Turns Message codes into state changes and UI updates on the shared Socket_Player. Many cases
 * read player.currentCommand to tell which request a reply answers and copy player.settingValue
 * into the matching field. They then set currentCommand back to 0xc0 so the click listeners accept
 * new taps, or send a follow-up through player.dispatcher. Several cases stop the timer and start
 * player.resetRunnable on a new thread. Cases 510 and 515 close the static socket streams and then
 * start HotResetTask or ChannelResetTask.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class MessageHandler2 extends Handler {
   
	/**
	 * Every case reads or writes this player. Its currentCommand is the same field the click
	 * listeners test against 0xc0.
	 */
	final Socket_Player player;
	
	MessageHandler2(Socket_Player player) {
		this.player = player;
	}
	
	@Override
	public void handleMessage(Message msg) {
    	// msg.what picks the case; a value without a case does nothing here and only reaches
    	// super.handleMessage.
    	switch (msg.what) {
    	
    	//DDNS进程成功返回
    	case 517:
    		// 192 is 0xc0, the idle value the other cases write in hex, so the buttons accept
    		// commands again.
    		player.currentCommand = 192;
    		Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_ddns_done), Toast.LENGTH_LONG).show();
    		break;
    		
    	// closeRunnable runs on a new thread so this handler returns at once; each button is
    	// disabled only if its view exists.
    	case 239:	
    		
    		(new Thread(player.closeRunnable)).start();
    		
    		if(player.shotButton != null)
    			player.shotButton.setEnabled(false);
			if(player.snapshotButton != null)
				player.snapshotButton.setEnabled(false);
			if (player.albumButton != null)
				player.albumButton.setEnabled(false);
    		
    		break;
    		
    	// 238 and 241 act the same way: the timer is stopped before the reset thread starts.
    	case 238:
    		
    		player.stopTimer();
    		(new Thread(player.resetRunnable)).start();
    		
    		break;
    		
    	case 241:
    		player.stopTimer();
    		(new Thread(player.resetRunnable)).start();
    		
    		break;
    		
    	//拍照成功
    	case 247:
    		// Only 0x3051 and 0x3059 get a toast. The shutter sound, timer stop and reset thread
    		// below run for any command.
    		if (player.currentCommand == 0x3051) //单拍
    		{
    			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_snapshotok), Toast.LENGTH_LONG).show();
    		} 	
    		else if (player.currentCommand == 0x3059)	//抓拍
    		{	
    			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_burstshotok), Toast.LENGTH_LONG).show();	//抓拍OK
    			// With snapping set, the capture, snapshot and mode buttons refuse taps and show a
    			// toast instead.
    			player.snapping = true;
    		}	
    		
    		player.playShutterSound(1);
    		player.stopTimer();
    		(new Thread(player.resetRunnable)).start();
    		
    		break;
    	
    	//录像按钮OK
    	case 244:
 		
    		// Button images change only for 0x3012 or connectionType 0x02; the queued-command step
    		// below runs either way.
    		if (player.currentCommand == 0x3012 || player.connectionType == 0x02) {
    			// While recording, the button shows the stop image; otherwise it shows the start
    			// image.
    			if (player.recordingStatus) {
    				// recordConfirmed is consumed, so the sound plays once per time it is set.
    				if (player.recordConfirmed) {
    					player.recordConfirmed = false;
    					player.playShutterSound(2);
    				}
    				
    				if(player.shotButton != null)
    					player.shotButton.setImageResource(R.drawable.btn_recstop);
    				
    				// Recording in mode 2 moves captureMode back to 1, the same two values
    				// ModeSwitchClickListener toggles.
    				if (player.captureMode == 2)	//由camera模式切换到video模式
    				{
    					player.captureMode = 1;
    					if(player.modeButton != null)
        					player.modeButton.setImageResource(R.drawable.mode_video);
    				}	
    			} else {	
    				if (player.recordConfirmed) {
    					player.playShutterSound(2);
    					player.recordConfirmed = false;
    				}
    				
    				if(player.shotButton != null)
    					player.shotButton.setImageResource(R.drawable.btn_recstart);
    			}
    		}
    			
    		// A queued follow-up needs both nextCommand and nextParam to be nonzero. For example,
    		// nextCommand 0x3054 with nextParam 0 sets idle and leaves both values queued. A full
    		// pair is moved into the current slots, cleared and sent.
    		if (player.nextCommand == 0 || player.nextParam == 0)
    			player.currentCommand = 0xc0;
    		else {
    			player.currentCommand = player.nextCommand;
    			player.commandParam = player.nextParam;
    			player.nextCommand = 0;
    			player.nextParam = 0;
    			player.dispatcher.send();
    		}
    		
    		// The connected SSID is recorded only in netLinkMode 0 over connectionType 0x01. A
    		// null SSID keeps the previous pendingSsid, and pendingCode moves from 0 to 1 but
    		// keeps any other value.
    		if (player.netLinkMode == 0 && player.connectionType == 0x01)
    		{
    			player.wifiHelper.refreshConnectionInfo();
    			if (player.wifiHelper.getConnectedSsid() != null)
    				player.pendingSsid = player.wifiHelper.getConnectedSsid();
    			
    			if (player.pendingCode == 0)
    				player.pendingCode = 1;
    			
    			player.logMessage(2, "curWorkSSID=" + player.pendingSsid);
    		}
    		
    		break;
    		
    	//执行命令出错
    	case 508:
    		Toast.makeText(player.getApplicationContext(), "\u53c2\u6570\u4e0d\u652f\u6301", Toast.LENGTH_SHORT).show();
    		player.currentCommand = 0xc0;
    		
    		break;
    		
    	//恢复默认设置成功
    	case 516:
    		player.currentCommand = 0xc0;
    		
    		// versionIndex 1 closes the activity after the toast; any other value stays on the
    		// player.
    		if (player.versionIndex == 1)
    		{
    			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_nvramdefaultok_restart), Toast.LENGTH_LONG).show();
    			player.finishActivity();
    		} else {	
    			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_nvramdefaultok), Toast.LENGTH_LONG).show();
    		}	
    		
    		break;
    		
    	case 537:
    		player.currentCommand = 0xc0;
    		Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_numbersetting_ok), Toast.LENGTH_LONG).show();
    		
    		break;
    		
    	//连接服务器超时	
    	case 24577:
			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_stun_serveroffline), Toast.LENGTH_LONG).show();
			// 24577 and 24578 close the player; 24834 and 24581 below only show a toast.
			player.finish();
			break;
			
		//注册超时	
    	case 24578:
 			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_stun_regoffline), Toast.LENGTH_SHORT).show();
 			player.finish();
 			break;
 			
 		//已注册到服务器
    	case 24834:
    		Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_stun_regonline), Toast.LENGTH_SHORT).show();
    		
    		break;
    		
    	//探听包超时
    	case 24581:
    		Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_stun_retryframe), Toast.LENGTH_SHORT).show();
    		
    		break;
    	
    	case 251:
    		if (player.currentCommand == 0x3054)
    		{
    			boolean rebuildDecoders = false;
    			// Switching between modes 2 and 3 keeps the decoders. Any other change, such as 1
    			// to 2, or a repeat of the same value, such as 2 to 2, rebuilds them.
    			if ((player.videoMode == 2 && player.settingValue == 3)
    					|| (player.videoMode == 3 && player.settingValue == 2))
    			{
    				rebuildDecoders = false;
    			} else {
    				rebuildDecoders = true;
    			}	
    			
    			// settingValue carries the value reported for the current command. Each branch here
    			// and in 252 stores it in a different field.
    			player.videoMode = player.settingValue;	//录像分辨率
    			
    			player.updateWhiteBalanceIcon();
    			
    			// initDecoders runs after videoMode holds the new value and the icon has been
    			// refreshed.
    			if (rebuildDecoders)
    				player.initDecoders();		
    		}
    		
    		if (player.currentCommand == 0x3062)
    		{
    			player.snapMode = player.settingValue;	//抓拍分辨率
    			player.updateWhiteBalanceIcon();
    		}
    			
    		if (player.currentCommand == 0x305F){	//格式化
    			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_sdcardformatok), Toast.LENGTH_LONG).show();
    		}
    			
    		// Every 251 reply ends with the timer stopped and resetRunnable started, whichever
    		// command it answered.
    		player.stopTimer();
    		(new Thread(player.resetRunnable)).start();
    		
    		break;
    	case 252:
    		
    		if (player.currentCommand == 0x301E)
    		{
                // These three dialogs open with the reported value, and currentCommand still
                // returns to idle after the chain.
                player.showSeekBarDialog(player.getResources().getString(R.string.set_bright), 15, player.settingValue);	//亮度
    		} else if (player.currentCommand == 0x301C) {	
                player.showSeekBarDialog(player.getResources().getString(R.string.set_contrast), 15, player.settingValue);	//对比度
    		} else if (player.currentCommand == 0x301D) {
                player.showSeekBarDialog(player.getResources().getString(R.string.set_satur), 15, player.settingValue);	//饱和度
    		} else if (player.currentCommand == 0x3014) {	
    			player.videoMode = player.settingValue;
    			
    			// Only the first 0x3014 reply while initialized is set can turn a value of 1 into
    			// 2 and send 0x3054 through setCurrentCommand. videoMode has already stored the 1.
    			if (player.initialized) {
    				if (player.settingValue == 1) {
    					player.settingValue = 2;
    					player.setCurrentCommand(0x3054);	//录像分辨率
    				}
    				
    				player.initialized = false;
    			}
    			
    			player.updateWhiteBalanceIcon();		
    		} else if (player.currentCommand == 0x3022) {	//抓拍分辨率
    			player.snapMode = player.settingValue;
    			player.updateWhiteBalanceIcon();			
    		} else if (player.currentCommand == 0x3023) {	//白平衡
    			player.whiteBalance = player.settingValue;
    			player.updateWhiteBalanceIcon();
    		} else if (player.currentCommand == 0x3010) {	//帧率
    			// The value is divided by 5 before display, so a reported 25 opens at 5.
    			player.showSeekBarDialog(player.getResources().getString(R.string.set_frate), 5, player.settingValue / 5);
    		} else if (player.currentCommand == 0x3015) {	
    			boolean matched = false;
    			// A value not found in recordTimeOptions falls back to index 0.
    			for(int i = 0; i < Socket_Player.recordTimeOptions.length; ++i)
    			{
    				// The loop does not break, so duplicate entries in recordTimeOptions would
    				// each open a dialog.
    				if (player.settingValue == Socket_Player.recordTimeOptions[i])	//码流
    				{
    					player.showOptionDialog(3, i);
    					matched = true;
    				}
    			}
    			
    			if (!matched)	
    				player.showOptionDialog(3, 0);
    		} else if (player.currentCommand == 0x301B) {	//画质
    			// 100 maps to index 0 and 120 to index 1; any other value opens no dialog.
    			if (player.settingValue == 100)
    				player.showOptionDialog(4, 0);
    			else if (player.settingValue == 120)
    				player.showOptionDialog(4, 1);
    		} else if (player.currentCommand == 0x3026) {}	
    		else if (player.currentCommand == 0x3016) {	//探测参数
    			// The motion reply is stored and 0x3018 is sent at once with 24, which is 0x3018 &
    			// 0xfff. The break skips the idle reset because that request is now pending.
    			player.motionFlag = player.motionEnable;		
    			player.motionLevel = player.settingValue;
    			player.currentCommand = 0x3018;
    			player.commandParam = 24;
    			player.dispatcher.send();
    			break;
    		} else if (player.currentCommand == 0x3018) {	
    			// The second reply completes the detection dialog. The break leaves currentCommand
    			// at 0x3018, so the capture and snapshot buttons keep reporting busy.
    			player.irFlag = player.settingValue;
    			
    			player.showDetectionDialog(player.motionFlag, player.irFlag, 30, player.motionLevel);
    			break;
    		}
    		
    		player.currentCommand = 0xc0;
    		
    		break;
    	
    	case 509:
    		
    		// A 509 reply for any other command leaves currentCommand unchanged.
    		if (player.currentCommand == 0x30A0) {	//软件版本
    			AboutDialog d = new AboutDialog(player, player.getText(R.string.dialog_AboutMe).toString(), player.getResources().getString(R.string.version_name), player.firmwareVersion);
    			d.setCanceledOnTouchOutside(true);
				d.show();
    			
	    		player.currentCommand = 0xc0;
	    		
    		} else if (player.currentCommand == 0x40A0) {
    			// deviceType starts at 1. A 16-character version ending in F also sets
    			// resolutionType 3, and one starting with 4 sets deviceType 2. Other lengths leave
    			// resolutionType untouched.
    			Socket_Player.deviceType = 1;	
    			
    			if (player.firmwareVersion.length() == 16)
    			{
    				if (player.firmwareVersion.substring(15, 16).equals("F"))
    				{
    					player.logMessage(2, "support Full HD");
    					Socket_Player.resolutionType = 3;
    				}	
    					
    				if (player.firmwareVersion.substring(0, 1).equals("4"))
    					Socket_Player.deviceType = 2;
    			}
    			
    			player.currentCommand = 0xc0;
    		}
    		
    		break;
    	
    	//修改密码成功
    	case 519:
    		// arg1 48 and 49 both store the new password. Any reply ends the command (idle).
    		if (msg.arg1 == 48)
    		{
    			// Any other arg1 stores nothing and shows no toast.
    			player.webcamDatabase.updatePassword(player.p2pId, player.cameraPassword);
    			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_changepassword_ok), Toast.LENGTH_LONG).show();
    		} else if (msg.arg1 == 49) {	
    			player.webcamDatabase.updatePassword(player.p2pId, player.cameraPassword);
    			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_changepassword_ok), Toast.LENGTH_LONG).show();	
    		}
    		player.currentCommand = 0xc0;
    		break;
    		
    	//密码验证结果
    	case 518:
    		// Only 49 closes the player. An unknown arg1 sets sessionState 3 and shows the same
    		// toast but stays, and removeCommand(0x3f03) runs for every value.
    		if (msg.arg1 == 48) {	
    			player.logMessage(3, "mima ok");
    			player.sessionState = 2;
    		} else if (msg.arg1 == 49) {	
    			player.sessionState = 3;
    			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.wificonfig_tip_errorpassword), Toast.LENGTH_LONG).show();
    			player.finish();
    		} else if (msg.arg1 == 50) {
    			player.sessionState = 4;
    		} else {
    			player.sessionState = 3;
    			Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.wificonfig_tip_errorpassword), Toast.LENGTH_LONG).show();
    		}
    		
    		player.removeCommand(0x3f03);
    		
    		break;	
    		
    	//解码成功
    	case 1538:
    		player.videoView.restartDecoder();
    		break;
    	
    	case 534:
    		// Messages 534, 240 and 129 share this completion sequence: result RESULT_OK with
    		// launchIntent, the idle command, connectDone and the timer.
    		player.setResult(Activity.RESULT_OK, player.launchIntent);
    		player.currentCommand = 0xc0;
    		player.sessionState = 2;
    		player.connectDone = true;
    		player.startTimer();
    		
    		player.shotButton.setEnabled(true);
    		player.snapshotButton.setEnabled(true);
    		
    		if (player.albumButton != null) {	
    			player.albumButton.setEnabled(true);
    		}
    			
    		// connecting is cleared, so the control check thread starts once per connection.
    		if (player.connecting) {
    			// 0x3053 stays as currentCommand, so if it is still set when message 248 arrives,
    			// 248 resends it with parameter 0x053.
    			player.currentCommand = 0x3053;
    			new Thread(player.rootCheckRunnable).start();
    			player.connecting = false;
    		}
    		
    		break;
    		
    	case 535:
    		// sessionState 3 matches the wrong-password result of message 518.
    		player.sessionState = 3;
    		(new Thread(player.closeRunnable)).start();
    		
    		Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.wificonfig_tip_errorpassword), Toast.LENGTH_LONG).show();	
    		
    		player.shotButton.setEnabled(false);
    		
    		if (player.albumButton != null) {	
    			player.albumButton.setEnabled(false);
    		}
    		
    		break;
    		
    	case 1537:
    		player.updateVideoLayout();
    		break;
    		
    	case 1539:
    		player.videoView.restartRender();
    		// videoCodec changes only when iconView exists.
    		if (player.iconView != null) {	
    			player.iconView.setVisibility(View.GONE);
    			Socket_Player.videoCodec = "MJPG";
    		}
    		
    		break;
    		
    	case 1540:
    		//保存照片
    		if(player.videoView != null && player.videoView.snapshot != null) {
    			Log.e(player.logTag,"update snap:"+player.videoView.snapshot.getHeight());
    			// The snapshot is saved under player.p2pId only when both videoView and its
    			// snapshot exist.
    			player.saveSnapshot(player.p2pId, player.videoView.snapshot);
    		}    			
    		
    		break;
    		
    	case 1541:
    		//显示 图片
			if(player.videoView != null && player.videoView.snapshot != null) {
        		// The same snapshot.png is overwritten each time. If the file cannot be written,
        		// the error is printed, no viewer opens and the player stays.
        		String path = player.getApplicationContext().getExternalFilesDir(null).getPath() + "/snapshot.png";
        		
        		try {
        			FileOutputStream fOut = new FileOutputStream(path);
        			// PNG is lossless, so the quality value 100 has no effect.
        			player.videoView.snapshot.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        			fOut.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        			break;
        		}
        		
        		// The viewer gets read permission on the FileShareProvider URI, and the player
        		// finishes right after startActivity.
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.addCategory(Intent.CATEGORY_DEFAULT);
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		intent.setDataAndType(FileShareProvider.getUri(new File(path)), "image/*");
        		player.startActivity(intent);
    		  	player.finish();
    		}
			
    		break;
    		
    	case 240:
    		// While still connecting, the login starts instead of marking the connection done.
    		if (player.connecting) {
    			new Thread(player.authRunnable).start();
    		} else {
    			player.setResult(Activity.RESULT_OK, player.launchIntent);
    			player.currentCommand = 0xc0;
    			player.connectDone = true;
    			player.startTimer();
    			player.shotButton.setEnabled(true);
    			player.snapshotButton.setEnabled(true);
    			
    			if (player.albumButton != null) {	
    				player.albumButton.setEnabled(true);
    			}
    		}
    		
    		break;
    		
    	//p2p连接完毕
    	case 129:
    		// Clearing connecting here sends later 240 messages to the completion branch and stops
    		// 534 from starting rootCheckRunnable.
    		player.logMessage(2, "msg p2p_connected");
    		player.setResult(Activity.RESULT_OK, player.launchIntent);
    		player.currentCommand = 0xc0;
    		player.connectDone = true;
    		player.connecting = false;
    		player.startTimer();
    		player.shotButton.setEnabled(true);
    		player.snapshotButton.setEnabled(true);
    		
    		if (player.albumButton != null)
    			player.albumButton.setEnabled(true);
    		
    		// Record and capture clicks only act while rootGranted is true.
    		player.rootGranted = true;
    		
    		break;
    		
    	//Root成功
    	case 248:
    		// A pending command is resent with its low 12 bits, for example 0x3051 with 0x051
    		// (81); an idle 0xc0 sends nothing.
    		if (player.currentCommand != 0xc0)	//当前有其它命令需执行
    		{
    			player.commandParam = player.currentCommand & 0xfff;
    			player.dispatcher.send();
    		}
    		
    		if (player.currentCommand == 0x3051 || player.currentCommand == 0x3059)	
    		{
    			// The shutter sound plays here for 0x3051 and 0x3059; message 247 also plays it.
    			player.playShutterSound(1);
    		}
    		
    		player.rootGranted = true;
    		player.logMessage(2, "root OK");
    		
    		break;
    	
    	//Root失败
    	case 249:
    		// With rootGranted false, record and capture clicks show the root-failure toast.
    		player.rootGranted = false;
    		Toast.makeText(player.getApplicationContext(), player.getResources().getString(R.string.tip_rootfail), Toast.LENGTH_LONG).show();
    		player.currentCommand = 0xc0;
    		
    		break;
    		
    	case 510:
    		player.currentCommand = 0xc0;
    		
    		player.stopTimer();
    		
    		try {
    			// The one-second sleep blocks this handler's thread before the streams close. An
    			// exception from any close skips the remaining closes and is only printed.
    			Thread.sleep(1000L);
    			if (Socket_Player.outputStream != null) {	
    				Socket_Player.outputStream.close();
    				Socket_Player.outputStream = null;
    			}
    			
    			if (Socket_Player.inputStream != null) {	
    				Socket_Player.inputStream.close();
    				Socket_Player.inputStream = null;
    			}
    			
    			if (Socket_Player.socket != null) {	
    				Socket_Player.socket.close();
    				Socket_Player.socket = null;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}		
    		// destroySurface runs even if a close failed.
    		player.videoView.destroySurface(null);
    		
    		if (player.netLinkMode == 0)	//wifi模式
    			player.saveWifiSettings();
    		
    		// HotResetTask reconnects Wi-Fi behind a progress dialog and then restarts or closes
    		// the player.
    		new HotResetTask(MessageHandler2.this).execute(new Object[0]);
    		
    		break;
    		
    	case 513: {
    		player.albumRequested = 0;
    		
    		//定位到文件列表界面
    		Intent intent = new Intent(player.getApplicationContext(), ListFile.class);
    		Bundle bundle = new Bundle();
    		// ListFile receives webcamInfo under selNc, netLinkMode under WifiRouter, and
    		// DebugMode as the string 1 or 0.
    		bundle.putSerializable("selNc", player.webcamInfo);
    		bundle.putInt("WifiRouter", player.netLinkMode);	
    		
    		if (player.debugMode)
    			bundle.putString("DebugMode", "1");
    		else
    			bundle.putString("DebugMode", "0");
    		
    		intent.putExtras(bundle);
    		player.startActivity(intent);
    		break;
    	}
    		
    	case 514:
    		int wifiChannel = Socket_Player.responseBuffer[162];
    		
    		// Channels 0 through 14 open option dialog 6 at that index and leave the command
    		// pending; any other value returns to idle.
    		if (wifiChannel < 0 || wifiChannel > 14) {
    			player.currentCommand = 0xc0;
    		} else {
    			player.showOptionDialog(6, wifiChannel);
    		}	
    		
    		break;
    		
    	case 515:
    		player.currentCommand = 0xc0;
    		player.stopTimer();
    		
    		// Unlike message 510, these closes run without the one-second sleep.
    		try {
    			if (Socket_Player.outputStream != null) {	
    				Socket_Player.outputStream.close();
    				Socket_Player.outputStream = null;
    			}
    			
    			if (Socket_Player.inputStream != null) {	
    				Socket_Player.inputStream.close();
    				Socket_Player.inputStream = null;
    			}
    			
    			if (Socket_Player.socket != null) {	
    				Socket_Player.socket.close();
    				Socket_Player.socket = null;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		// apStatus is set to 1 before ChannelResetTask starts, so its success test for 2
    		// cannot pass on a value left from an earlier run.
    		player.apStatus = 1;
    		player.videoView.destroySurface(null);
    		new ChannelResetTask(MessageHandler2.this).execute(new Object[0]);
    		
    		break;
    	}
    	
    	
    	
    	// super.handleMessage runs after every case, including the early breaks in 252 and 1541.
    	super.handleMessage(msg);
    }
	
}
