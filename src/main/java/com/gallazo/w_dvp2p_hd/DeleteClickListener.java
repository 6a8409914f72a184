/*
 * Delete-button handler: a tap asks ListFile to show dialog 3.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
	final ListFile listFile;
	
	DeleteClickListener(ListFile listFile) {
		this.listFile = listFile;
	}
	
	@Override
	public void onClick(View v) {
		listFile.showDialog(3);		
	}

}
