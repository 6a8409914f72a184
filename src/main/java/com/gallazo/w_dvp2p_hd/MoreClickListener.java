/*
 * Opens the more menu, dialog 5, only when no download thread exists; otherwise it shows a toast
 * and returns.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.Toast;

class MoreClickListener implements View.OnClickListener{
	final ListFile listFile;
	
	MoreClickListener(ListFile listFile) {
		this.listFile = listFile;
	}

	@Override
	public void onClick(View view) {
		if (listFile.downloadThread != null) {
			Toast.makeText(listFile.getApplicationContext(), "Download is running!",  Toast.LENGTH_LONG).show();
			return;
		}
		
		listFile.showDialog(5);
	}

}
