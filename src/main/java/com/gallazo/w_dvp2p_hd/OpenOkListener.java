/*
 * Turns Wi-Fi off and asks for mobile data through networkHelper. It then opens a share chooser
 * for the downloaded file, sent as a JPEG through FileShareProvider.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * OK of the "switch to mobile data" dialog: leaves Wi-Fi for mobile data, then shares localFile.
 */
class OpenOkListener implements DialogInterface.OnClickListener {
	final ListFile listFile;

	OpenOkListener(ListFile listFile) {
		this.listFile = listFile;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int position) {
		listFile.networkHelper.setWifi(false);
		listFile.networkHelper.invokeConnectivityMethod("setMobileDataEnabled", true);
		Intent sendIntent = new Intent("android.intent.action.SEND");
		sendIntent.setType("image/jpeg");
		// The flag passes read permission on the content Uri to the chosen app, which could not
		// open it otherwise.
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.putExtra("android.intent.extra.STREAM", FileShareProvider.getUri(listFile.localFile));
		sendIntent.putExtra("android.intent.extra.SUBJECT", "Demo Camera");
		listFile.startActivity(Intent.createChooser(sendIntent, listFile.getResources().getString(R.string.tip_send)));
	}
}
